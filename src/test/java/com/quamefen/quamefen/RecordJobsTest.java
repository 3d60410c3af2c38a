package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.miguelbcr.io.rx_gps_service.lib.RxGpsService;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J31-J33: record a route with GPS, save it, meeting mode; fixes fed through the shadow LocationManager. */
public class RecordJobsTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private StartRouteFragment screen;
    private double lat = 39.7667, lng = 2.715;

    @After
    public void stopGps() {
        if (RxGpsService.instance() != null) RxGpsService.stopService(app);
    }

    // ---- driving the screen

    private void openMain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn("ana@quamefen.test");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The record screen from the bottom bar: the sport is asked, the switch starts in auto mode. */
    private void openRecord(String sport) {
        openMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_notifications);
        waitFor(() -> (screen = (StartRouteFragment) main.getSupportFragmentManager().findFragmentByTag("HOME")) != null
                && screen.isResumed() && dialogWith(sport) != null);
        ListView items = ((androidx.appcompat.app.AlertDialog) dialogWith(sport)).getListView();
        int pos = texts(items).indexOf(sport);
        items.performItemClick(items.getAdapter().getView(pos, null, items), pos, pos);
    }

    /** The meeting's play button in the meetings list (drawer). */
    private void openMeeting(String title) {
        openMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_meetings, 0);
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> (list[0] = main.findViewById(R.id.rv_values)) != null && list[0].getChildCount() > 0);
        for (int i = 0; i < list[0].getChildCount(); i++) {
            if (visibleTexts(list[0].getChildAt(i)).contains(title)) list[0].getChildAt(i).findViewById(R.id.iv_play).performClick();
        }
        waitFor(() -> (screen = (StartRouteFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StartRouteFragment).findFirst().orElse(null)) != null && screen.isResumed());
    }

    /** The service the app asked for, run as Android would run it. */
    private RxGpsService startGps() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RxGpsService.class.getName(), started.getComponent().getClassName());
        RxGpsService gps = Robolectric.buildService(RxGpsService.class, started).create().startCommand(0, 1).get();
        idle();
        return gps;
    }

    /** A GPS fix 3 s after the previous one, moved north by metres (about), at speed m/s. */
    private void fix(double metres, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        lat += metres / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(100);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private void moving(int fixes) {
        for (int i = 0; i < fixes; i++) fix(i == 0 ? 0 : 15, 5);
    }

    private void idle() {
        waitFor(() -> true);
        waitFor(() -> true);
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String dashboard() {
        return text(R.id.tv_time) + " " + text(R.id.tv_distance_traveled) + " " + text(R.id.tv_speed);
    }

    /** The dashboard comes through an io thread: waits for it before comparing. */
    private void shows(String expected) {
        try {
            waitFor(() -> dashboard().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, dashboard());
        }
    }

    private static List<String> texts(View v) {
        return visibleTexts(v);
    }

    private static List<String> texts(ListView items) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.add(items.getAdapter().getItem(i).toString());
        return out;
    }

    /** The newest dialog showing the text (in its views or its list). */
    private static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            if (texts(d.getWindow().getDecorView()).contains(text)) return d;
            if (d instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) d).getListView() != null
                    && texts(((androidx.appcompat.app.AlertDialog) d).getListView()).contains(text)) return d;
        }
        return null;
    }

    private void press(String dialogText, int button) {
        Dialog d = dialogWith(dialogText);
        assertNotNull(dialogText, d);
        ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        idle();
    }

    private MapView map() {
        return find(screen.getView(), MapView.class);
    }

    private static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    private <T> List<T> overlays(Class<T> c) {
        return map().getOverlays().stream().filter(c::isInstance).map(c::cast).collect(Collectors.toList());
    }

    private void stopAndSave() {
        view(R.id.ib_stop).performClick();
        idle();
        press(main.getString(R.string.save_route), DialogInterface.BUTTON_POSITIVE);
    }

    // ---- J31

    @Test
    public void j31RecordPlayPauseStop() {
        openRecord("Ciclismo");
        assertNotNull(dialogWith(main.getString(R.string.modeOn)));
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        RxGpsService gps = startGps();
        assertTrue(gps.isChronoPlaying());
        moving(5);
        shows("0:00:15 60 m 18");
        assertEquals(5, overlays(Polyline.class).get(0).getPoints().size());
        // manual mode, pause: a move while paused is not counted
        view(R.id.switchAutoManual).performClick();
        idle();
        assertNotNull(dialogWith(main.getString(R.string.modeOff)));
        assertFalse(gps.isNavigationModeAuto());
        view(R.id.ib_play).performClick();
        fix(15, 5);
        shows("0:00:15 60 m 18");
        view(R.id.ib_play).performClick();
        fix(15, 5);
        fix(15, 5);
        shows("0:00:21 75 m 18");
        // stop, then delete
        view(R.id.ib_stop).performClick();
        idle();
        press(main.getString(R.string.save_route), DialogInterface.BUTTON_NEUTRAL);
        press(main.getString(R.string.ask_delete_route), DialogInterface.BUTTON_POSITIVE);
        assertNull(RxGpsService.instance());
        shows("00:00:00 0 m 0");
    }
}
