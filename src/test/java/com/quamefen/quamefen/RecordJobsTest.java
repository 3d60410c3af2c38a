/*
 * Drives the route-recording screen end to end under Robolectric. Each test logs in, opens
 * MainActivity and reaches StartRouteFragment either from the bottom bar or from a meeting's play
 * button. It then answers the sport and mode dialogs, builds the GPS service the app asked to
 * start, and feeds it fixes through the shadow LocationManager. Each fix first moves the main
 * looper's clock 3 s and moves the shared lat field north. Screen figures arrive through an io
 * thread, so checks wait on the dashboard texts, then on map overlays, dialogs and the fake
 * server's routes, activities and locations tables. The order is fixed: open the screen, press the
 * mode dialog, then startGps, and only then any fix.
 */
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Record a route with GPS, save it, meeting mode; fixes fed through the shadow LocationManager. */
public class RecordJobsTest extends AppTestCase {
    /**
     * One application object serves the permission grants, the started-service queue, the location
     * manager and the cache directory, so all of them share its shadow state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Set inside the waitFor lambdas of openRecord and openMeeting; view(), text() and map() all
     * read through it, so they only work after one of those has returned.
     */
    private StartRouteFragment screen;
    /**
     * Position of the next fix; fix() only ever adds to lat, and
     * meetingModeSendsMyPositionAndShowsTheOthers compares the stored latitude against this field.
     */
    private double lat = 39.7667, lng = 2.715;

    @After
    public void stopGps() {
        // RxGpsService.instance() is static, so a service left running would carry over into the
        // next test; it is stopped only when one exists.
        if (RxGpsService.instance() != null) RxGpsService.stopService(app);
    }

    // ---- driving the screen

    private void openMain() {
        // Location permissions are granted before the activity is built, so the screen never stops
        // on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn("ana@quamefen.test");
        // animations off, as on a test device: each frame moves Robolectric's clock 15 ms, so the progress dialog's
        // endless flip (shown in a meeting at the first point, until the server answers) ran the chrono on by seconds
        android.animation.ValueAnimator.setDurationScale(0);
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist once this returns.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The record screen from the bottom bar: the sport is asked, the switch starts in auto mode. */
    private void openRecord(String sport) {
        openMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_notifications);
        // The assignment inside the condition keeps the fragment tagged HOME in screen; the loop
        // goes on until it is also resumed, since its views are needed next.
        waitFor(() -> (screen = (StartRouteFragment) main.getSupportFragmentManager().findFragmentByTag("HOME")) != null
                && screen.isResumed());
        pickSport(sport);
    }

    private void pickSport(String sport) {
        waitFor(() -> dialogWith(sport) != null);
        ListView items = ((androidx.appcompat.app.AlertDialog) dialogWith(sport)).getListView();
        // Rows are matched by the adapter's item text; the position found is passed both as
        // position and as row id to the click.
        int pos = texts(items).indexOf(sport);
        items.performItemClick(items.getAdapter().getView(pos, null, items), pos, pos);
    }

    /** The meeting's play button in the meetings list (drawer). */
    private void openMeeting(String title) {
        openMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_meetings, 0);
        // A one-slot array lets the lambda store the list it found, since a local captured by a
        // lambda must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> (list[0] = main.findViewById(R.id.rv_values)) != null && list[0].getChildCount() > 0);
        for (int i = 0; i < list[0].getChildCount(); i++) {
            // Every row whose visible texts contain the title gets its play button clicked.
            if (visibleTexts(list[0].getChildAt(i)).contains(title)) list[0].getChildAt(i).findViewById(R.id.iv_play).performClick();
        }
        // The meeting opens the record screen under no known tag, so it is found by type among the
        // fragments.
        waitFor(() -> (screen = (StartRouteFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StartRouteFragment).findFirst().orElse(null)) != null && screen.isResumed());
    }

    /** The service the app asked for, run as Android would run it. */
    private RxGpsService startGps() {
        // Takes the intent the app started the service with; the assertion makes sure the next
        // queued service is the GPS one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RxGpsService.class.getName(), started.getComponent().getClassName());
        // Builds the real service from that intent and runs create and onStartCommand (flags 0,
        // start id 1), as the system would.
        RxGpsService gps = Robolectric.buildService(RxGpsService.class, started).create().startCommand(0, 1).get();
        idle();
        return gps;
    }

    /** A GPS fix 3 s after the previous one, moved north by metres (about), at speed m/s. */
    private void fix(double metres, float speed) {
        // The clock moves before the fix, so the chrono counts 3 s per fix: five fixes read as
        // 0:00:15 on the dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // About 111195 m per degree of latitude, so 15 m moves lat by roughly 0.000135 degrees;
        // longitude never changes.
        lat += metres / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(100);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both wall time and elapsed-realtime are stamped from the moved clocks, so every fix is
        // newer than the one before.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** Fixes 15 m apart at 5 m/s; returns once the screen has the distance (stats reach it through an io thread). */
    private void moving(int fixes) {
        String before = text(R.id.tv_distance_traveled);
        // The first fix does not move, so n fixes give n-1 steps of 15 m.
        for (int i = 0; i < fixes; i++) fix(i == 0 ? 0 : 15, 5);
        // Expected distance builds on the current reading: from "30 m", moving(3) waits for "60
        // m".
        int metres = Integer.parseInt(before.split(" ")[0]) + 15 * (fixes - 1);
        waitFor(() -> text(R.id.tv_distance_traveled).equals(metres + " m"));
    }

    private void idle() {
        // Runs waitFor twice with a condition already met, so whatever waitFor processes before
        // checking, and any work that queues in turn, gets a second pass.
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
        // Joins time, distance and speed with spaces, for example "0:00:15 60 m 18"; after a reset
        // the screen reads "00:00:00 0 m 0".
        return text(R.id.tv_time) + " " + text(R.id.tv_distance_traveled) + " " + text(R.id.tv_speed);
    }

    /** The dashboard comes through an io thread: waits for it before comparing. */
    private void shows(String expected) {
        try {
            waitFor(() -> dashboard().equals(expected));
        } catch (AssertionError e) {
            // If the wait runs out, the comparison is repeated as assertEquals so the failure
            // shows both strings.
            assertEquals(expected, dashboard());
        }
    }

    private static List<String> texts(View v) {
        return visibleTexts(v);
    }

    private static List<String> texts(ListView items) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's items rather than child views, so rows that were never laid out are
        // included too.
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.add(items.getAdapter().getItem(i).toString());
        return out;
    }

    /** The newest dialog showing the text (in its views or its list). */
    private static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so when several match, the one on top wins; dialogs
        // no longer showing are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            // A dialog matches on any visible text in its window, or, for an appcompat
            // AlertDialog, on an item of its list.
            if (texts(d.getWindow().getDecorView()).contains(text)) return d;
            if (d instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) d).getListView() != null
                    && texts(((androidx.appcompat.app.AlertDialog) d).getListView()).contains(text)) return d;
        }
        return null;
    }

    private void press(String dialogText, int button) {
        Dialog d = dialogWith(dialogText);
        // The dialog text doubles as the failure message when no dialog shows it.
        assertNotNull(dialogText, d);
        ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        idle();
    }

    private MapView map() {
        return find(screen.getView(), MapView.class);
    }

    /**
     * Depth-first search of the view tree, returning the first view of the type, or null when none
     * is found.
     */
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
        // Keeps the map's overlays of one type, in the map's own order.
        return map().getOverlays().stream().filter(c::isInstance).map(c::cast).collect(Collectors.toList());
    }

    private void stopAndSave() {
        // Stop opens the save-route question, and its positive button goes on to the saving flow.
        view(R.id.ib_stop).performClick();
        idle();
        press(main.getString(R.string.save_route), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void recordPlayPauseStop() {
        openRecord("Ciclismo");
        assertNotNull(dialogWith(main.getString(R.string.modeOn)));
        // The auto-mode question is answered yes; the service is requested only after this.
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        RxGpsService gps = startGps();
        assertTrue(gps.isChronoPlaying());
        moving(5);
        shows("0:00:15 60 m 18");
        // One polyline point per fix: five fixes, five points.
        assertEquals(5, overlays(Polyline.class).get(0).getPoints().size());
        // manual mode, pause: a move while paused is not counted
        view(R.id.switchAutoManual).performClick();
        idle();
        assertNotNull(dialogWith(main.getString(R.string.modeOff)));
        assertFalse(gps.isNavigationModeAuto());
        // In manual mode the first click pauses, so the next 15 m fix leaves the dashboard as it
        // was.
        view(R.id.ib_play).performClick();
        fix(15, 5);
        shows("0:00:15 60 m 18");
        // A second click resumes. Only 15 of the next 30 m count, giving 75 m; time becomes 15 + 2
        // × 3 = 21 s; speed 2 m/s × 3.6 = 7.2 shows as 7.
        view(R.id.ib_play).performClick();
        fix(15, 5);
        fix(15, 2);
        shows("0:00:21 75 m 7");
        // the ride's average (75 m in 21 s) and maximum (just under 5 m/s), not the current speed (2 m/s)
        assertEquals("12 km/h 17 km/h", text(R.id.tv_speed_average) + " " + text(R.id.tv_speed_max));
        // stop, then delete
        view(R.id.ib_stop).performClick();
        idle();
        // The neutral button of the save question leads to the delete confirmation.
        press(main.getString(R.string.save_route), DialogInterface.BUTTON_NEUTRAL);
        press(main.getString(R.string.ask_delete_route), DialogInterface.BUTTON_POSITIVE);
        // Deleting stops the service and the dashboard resets.
        assertNull(RxGpsService.instance());
        shows("00:00:00 0 m 0");
    }

    @Test
    public void autoModeStopsTheChronoWhileStillAndGoesOnWhenMoving() {
        openRecord("Ciclismo");
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        RxGpsService gps = startGps();
        assertTrue(gps.isNavigationModeAuto());
        // Three fixes: 2 × 15 = 30 m in 9 s, and 5 m/s × 3.6 = 18 km/h.
        moving(3);
        shows("0:00:09 30 m 18");
        fix(0, 0);
        assertFalse(gps.isChronoPlaying());
        // With zero speed the play button shows its play icon, as after a pause.
        assertEquals(R.drawable.ic_play_arrow_24dp, shadowOf(((android.widget.ImageView) view(R.id.ib_play)).getDrawable()).getCreatedFromResId());
        String still = dashboard();
        // A second still fix changes nothing on the dashboard.
        fix(0, 0);
        assertEquals(still, dashboard());
        // A moving fix restarts the chrono by itself in auto mode.
        fix(15, 5);
        assertTrue(gps.isChronoPlaying());
        fix(15, 5);
        // the move made while still is not counted
        shows("0:00:15 45 m 18");
    }

    @Test
    public void hikingRecordsWithTheWalkingThresholds() {
        openRecord("Senderismo");
        press(main.getString(R.string.modeOnTrekking), DialogInterface.BUTTON_POSITIVE);
        startGps();
        // 1.3 m/s: under the cycling threshold of auto mode (1.6 m/s), over the walking one (1.0 m/s)
        for (int i = 0; i < 3; i++) fix(i == 0 ? 0 : 10, 1.3f);
        // Two 10 m steps count, giving 20 m, so the walking speed keeps recording.
        waitFor(() -> text(R.id.tv_distance_traveled).equals("20 m"));
    }

    @Test
    public void lockScreenDisablesTheControlsUntilUnlocked() {
        openRecord("Senderismo");
        View lock = view(R.id.fab_lock);
        // A long click toggles the lock; the same views and the map are checked disabled, then
        // enabled after the second toggle.
        lock.performLongClick();
        for (int id : new int[] {R.id.ib_play, R.id.ib_stop, R.id.vg_screen_lock, R.id.content_map}) assertFalse(view(id).isEnabled());
        assertFalse(map().isEnabled());
        lock.performLongClick();
        for (int id : new int[] {R.id.ib_play, R.id.ib_stop, R.id.vg_screen_lock, R.id.content_map}) assertTrue(view(id).isEnabled());
        assertTrue(map().isEnabled());
    }

    @Test
    public void nearbyPlacesShowOnTheMapAndOpenThePoint() throws Exception {
        openRecord("Ciclismo");
        RecyclerView places = (RecyclerView) view(R.id.rv_values);
        waitFor(() -> places.getAdapter() != null);
        // The list is measured and laid out by hand at 1080 by 300 so it creates row views to read
        // and click.
        places.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        places.layout(0, 0, 1080, 300);
        assertEquals("Restaurantes", texts(places.getChildAt(0)).get(0));
        places.getChildAt(0).performClick();
        // Markers reach the map after a short delay, so the clock moves 500 ms before they are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Marker> markers = overlays(Marker.class);
        assertEquals(List.of("Es Raconet", "Ca'n Joan"), markers.stream().map(Marker::getTitle).collect(Collectors.toList()));
        // The marker's listener sits in a private osmdroid field; it is read by reflection and
        // called as a tap on the marker would.
        java.lang.reflect.Field click = Marker.class.getDeclaredField("mOnMarkerClickListener");
        click.setAccessible(true);
        ((Marker.OnMarkerClickListener) click.get(markers.get(1))).onMarkerClick(markers.get(1), map());
        idle();
        Fragment poi = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PoiFragment).findFirst().get();
        // The opened point screen gets the chosen place as a serialized argument, its id "8" in
        // the server data.
        assertEquals("8", ((com.quamefen.quamefen.Domain.Punto) poi.getArguments().getSerializable("poi")).getId());
    }

    private void recordAndOpenTheForm() {
        openRecord("Ciclismo");
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        startGps();
        moving(5);
        stopAndSave();
    }

    private Dialog form() {
        Dialog d = dialogWith(main.getString(R.string.create_route));
        assertNotNull(d);
        return d;
    }

    private void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void saveTheNewRouteThenPublish() throws Exception {
        recordAndOpenTheForm();
        Dialog d = form();
        type(d, R.id.et_title, "Sóller al alba");
        type(d, R.id.et_body, "Subida tranquila");
        // Ticking the box stores publico as 1; tapping iv_score_2 is stored as nivel 3.
        d.findViewById(R.id.cb_is_public).performClick();
        d.findViewById(R.id.iv_score_2).performClick();
        d.findViewById(R.id.bt_add_photo).performClick();
        idle();
        // The negative button of the attach question opens a content picker, checked below as
        // ACTION_GET_CONTENT.
        press(main.getString(R.string.attach_image_from), DialogInterface.BUTTON_NEGATIVE);
        File photo = new File(app.getCacheDir(), "alba.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is faked as if it returned the cached file's Uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        int before = server.store().t("routes").size();
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogWith(main.getString(R.string.compartir_ruta_popup)) != null);
        assertEquals(before + 1, server.store().t("routes").size());
        JsonObject route = server.store().t("routes").get(before);
        // 60 m is stored as 0.06 km, and the track holds 5 points, one per fix.
        assertEquals("Sóller al alba|Subida tranquila|1|3|1|1|0.06|5", String.join("|", s(route, "nombre"), s(route, "descripcion"),
                s(route, "publico"), s(route, "nivel"), s(route, "iddeporte"), s(route, "idusuario"), s(route, "distancia"),
                String.valueOf(route.getAsJsonArray("ruta").size())));
        // The altitude set on every fix (100) is stored under "hight".
        assertEquals(100, route.getAsJsonArray("ruta").get(4).getAsJsonObject().get("hight").getAsDouble(), 0);
        String url = route.getAsJsonArray("fotos").get(0).getAsJsonObject().get("imagen").getAsString();
        // The uploaded file is found by the last segment of its URL and keeps the 5 bytes written
        // above.
        assertEquals(5, server.store().files.get(url.substring(url.lastIndexOf('/') + 1)).length);
        JsonObject activity = server.store().where("activities", "idruta", s(route, "id")).findFirst().get();
        // The activity records the 15 s of chrono and the same 0.06 km.
        assertEquals("15 0.06", s(activity, "tiempo") + " " + s(activity, "distancia_recorrida"));
        shows("00:00:00 0 m 0");
        press(main.getString(R.string.compartir_ruta_popup), DialogInterface.BUTTON_POSITIVE);
        Intent publish = shadowOf(main).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        Ruta shared = (Ruta) publish.getSerializableExtra("route");
        // The publish screen receives the saved route with the server's id.
        assertEquals(s(route, "id") + " Sóller al alba", shared.getId() + " " + shared.getTitle());
    }

    @Test
    public void tooLittleDataOrNoTitleSavesNothing() {
        openRecord("Ciclismo");
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        startGps();
        // A single fix gives no distance, so saving only asks to accept that there is too little
        // data.
        fix(0, 5);
        stopAndSave();
        press(main.getString(R.string.ask_not_enough_data_send_route), DialogInterface.BUTTON_POSITIVE);
        assertNull(dialogWith(main.getString(R.string.create_route)));
        // Play starts recording again, and three fixes give 30 m.
        view(R.id.ib_play).performClick();
        moving(3);
        stopAndSave();
        int before = server.store().t("routes").size();
        ((androidx.appcompat.app.AlertDialog) form()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Without a title the form shows an error message, and the routes table keeps its size.
        assertEquals("Falta el título de la ruta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(before, server.store().t("routes").size());
        // The recording is kept, so the form can still be completed.
        assertTrue(text(R.id.tv_distance_traveled).equals("30 m"));
    }

    @Test
    public void meetingWithoutRouteSavesTheRecordingToTheMeeting() {
        // Without a planned route, the meeting first asks for the sport.
        server.store().get("meetings", "2").remove("idrutaprevista");
        openMeeting("Formentor");
        pickSport("Ciclismo");
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        startGps();
        moving(3);
        stopAndSave();
        int before = server.store().t("routes").size();
        Dialog d = form();
        type(d, R.id.et_title, "Subida al faro");
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogWith(main.getString(R.string.compartir_ruta_popup)) != null);
        JsonObject route = server.store().t("routes").get(before);
        // 30 m is stored as 0.03 km; publico is 0 because the box was not ticked.
        assertEquals("Subida al faro 0 0.03", s(route, "nombre") + " " + s(route, "publico") + " " + s(route, "distancia"));
        JsonObject activity = server.store().where("activities", "idruta", s(route, "id")).findFirst().get();
        // The activity carries the meeting id 2, user 1 and 9 s.
        assertEquals("2 1 9", s(activity, "idquedada") + " " + s(activity, "idusuario") + " " + s(activity, "tiempo"));
    }

    @Test
    public void routeAlreadyMadeSendsTheRouteDone() {
        // This meeting keeps its planned route, so no sport is asked and the mode question comes
        // first.
        openMeeting("Formentor");
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        startGps();
        moving(3);
        // Counted before stopping, because saving here sends an activity for route 2 straight
        // away, with no form.
        long before = server.store().where("activities", "idruta", "2").count();
        stopAndSave();
        waitFor(() -> server.store().where("activities", "idruta", "2").count() == before + 1);
        JsonObject activity = server.store().t("activities").get(server.store().t("activities").size() - 1);
        // the figures recorded (the route's own are 7800 s and 38.6 km), the distance in km
        assertEquals("1 2 9 0.03", String.join(" ", s(activity, "idusuario"), s(activity, "idruta"), s(activity, "tiempo"),
                s(activity, "distancia_recorrida")));
        assertNull(dialogWith(main.getString(R.string.create_route)));
        shows("00:00:00 0 m 0");
    }

    @Test
    public void meetingModeSendsMyPositionAndShowsTheOthers() {
        // Another user's position is stored for meeting 2 before the screen opens, so it shows as
        // a marker.
        JsonObject pau = new JsonObject();
        pau.addProperty("idUser", "4");
        pau.addProperty("idquedada", "2");
        pau.addProperty("lat", 39.9);
        pau.addProperty("lon", 3.1);
        server.store().add("locations", pau);
        openMeeting("Formentor");
        // Opening the meeting posts user 1's own location before any GPS fix.
        waitFor(() -> server.store().where("locations", "idUser", "1").findFirst().isPresent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Marker other = overlays(Marker.class).stream().filter(m -> "Pau".equals(m.getTitle())).findFirst().get();
        assertEquals(39.9, other.getPosition().getLatitude(), 1e-9);
        press(main.getString(R.string.modeOn), DialogInterface.BUTTON_POSITIVE);
        startGps();
        fix(0, 5);
        // Exact equality holds because the fix's latitude is the same double that is sent and
        // stored.
        waitFor(() -> server.store().where("locations", "idUser", "1").anyMatch(l -> l.get("lat").getAsDouble() == lat));
        // Still two rows for the meeting: user 1's row is updated by the new fix, not added again.
        assertEquals(2, server.store().where("locations", "idquedada", "2").count());
    }

    private static String s(JsonObject o, String k) {
        // A missing key gives "", and numbers come back as text, so 0.06 compares as "0.06".
        return o.get(k) == null ? "" : o.get(k).getAsString();
    }
}
