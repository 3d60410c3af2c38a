/*
 * Gives every screen test a fresh in-process backend and clears the static caches the app keeps
 * between tests, then offers helpers that drive the paused main looper. Before each test the
 * server starts, its address goes into the quamefen.server system property, and the cached
 * preferences and broadcast manager are dropped; after the test the server stops. Location lookups
 * go through a shadow whose position a test sets in a static field, reset to none before every
 * test. waitFor is the core of the helpers: next, toast and the subclasses' own waits all poll
 * through it, idling the main looper on each pass.
 */
package com.quamefen.quamefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.BackendServer;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the screen tests: the replacement backend runs in-process for each test and the app is pointed at it,
 * as the README's start does. Retrofit picks its Android platform (callbacks on the main looper) on a Dalvik VM only.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppTestCase.ShadowLocationServices.class)
public abstract class AppTestCase {
    static {
        // Set in the static initializer so the property is already in place by the time Retrofit
        // first decides its platform, before any test code runs.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // With 0 the port is left to the server; tests always read the address in use from url()
        // or port().
        server = BackendServer.start(0);
        // here is static, so a position set by an earlier test would otherwise carry over into
        // this one.
        ShadowLocationServices.here = null;
        // Set before any activity is built, so the app reaches this test's server and not a
        // previous one's.
        System.setProperty("quamefen.server", server.url());
        // BaseApp caches the preferences of the first application it saw; each test has a new one
        for (String field : new String[] {"sharedPreferences", "sharedPreferencesEditor"}) {
            java.lang.reflect.Field f = BaseApp.class.getDeclaredField(field);
            f.setAccessible(true);
            // Both are static fields, which is why the target object is null.
            f.set(null, null);
        }
        // LocalBroadcastManager keeps one instance for the process: the screens of earlier tests would stay registered
        java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        // With mInstance null, the next getInstance builds a new manager that has no receivers.
        f.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The device's last known position, as the fused location service would give it (null: none known). */
    private static class At extends FusedLocationProviderClient {
        /**
         * Null when no position is known, and the returned task then completes with null, as on a
         * device that has no fix.
         */
        final Location location;

        At(Activity a, double[] latLng) {
            super(a);
            // Index 0 holds the latitude and index 1 the longitude; the provider name only labels
            // the fix.
            location = latLng == null ? null : new Location("gps");
            if (location != null) {
                location.setLatitude(latLng[0]);
                location.setLongitude(latLng[1]);
            }
        }

        @Override
        public Task<Location> getLastLocation() {
            // Tasks.forResult returns a task that is already complete, so listeners get the
            // location without any background work.
            return Tasks.forResult(location);
        }
    }

    /**
     * The fused location service of a device with Play Services (this host has none, and its client would show the
     * "install Play Services" dialog): it knows the position here, none unless a test sets it.
     */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Latitude then longitude. It is static because the shadowed method is static and has no
         * instance to keep it in.
         */
        static double[] here;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity a) {
            // A new client is built on each call, so a change to here applies from the next lookup
            // on.
            return new At(a, here);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), or fails after 10 s. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because the server answers on its own threads; advancing
        // looper time alone would not give them time to run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // In PAUSED mode, posted work runs only when the looper is idled, so each pass
            // delivers whatever answers have been queued since the last one.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after idling, so one that already holds after the
            // first drain returns without any sleep.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                // The short sleep lets the server threads make progress before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the screen starts, once it has started one. */
    protected Intent next(Activity a) {
        // The one-element array keeps the intent the lambda found. getNextStartedActivity removes
        // the intent from Robolectric's queue, so calling it again after the wait would miss it.
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** The latest toast's text, once one has been shown. */
    protected String toast() {
        // A toast shown earlier in the same test also satisfies the wait, so this returns the
        // newest text, which is not always a new one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sets the text directly: the field's text watchers fire, but no key events are sent.
     */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Stores a seeded user as the logged-in one, as the app does after a login. */
    protected NewUser logIn(String email) {
        // The seeded row is found by its login. get() throws when no user has that login.
        JsonObject row = server.store().where("users", "login", email).findFirst().get();
        // The row's id selects the server's userView, and Gson maps that JSON onto NewUser.
        NewUser user = new com.google.gson.Gson().fromJson(server.store().userView(row.get("id").getAsString()), NewUser.class);
        UserService.setNewUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** The texts of the visible TextViews (buttons and fields included) under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE contributes nothing from its whole subtree, even from
        // children marked visible.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are skipped, so fields and labels that are not yet filled never show up as
        // blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first: a parent's own text comes before its children's, and children
                // follow their index, which gives layout order.
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static List<String> visibleTexts(Activity activity) {
        // Starting at the decor view covers the whole window, including the toolbar, and not only
        // the content view.
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
