/*
 * Robolectric tests drive the app's profile, statistics, passport and friends screens and then
 * check both what the screens show and what the test server's store holds. Each test logs a seeded
 * user in and opens a screen, usually MainActivity through a drawer item. It then clicks, types,
 * moves focus and presses dialog buttons, running the main looper or waiting on a condition so
 * asynchronous answers are handled before it asserts. The tests share `server` and the
 * "quamefen.server" system property. Several tests point that property at an unreachable port or a
 * local HttpServer, then set it back to server.url(). The row helpers lay RecyclerViews out at a
 * fixed size so that rows exist before they are clicked.
 */
package com.quamefen.quamefen;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.friends.AddFriendActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.friends.UserDetailActivity;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.profile.ProvinceSelectorActivity;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, statistics, passport, friends and other users; against the replacement backend. */
public class ProfileJobsTest extends AppTestCase {

    /**
     * Fine location is granted before setup(), so MainActivity's create, start and resume already
     * run with the permission held.
     */
    private ActivityController<MainActivity> main(int drawerItem) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) c.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Selecting the drawer item only queues the fragment change; running the looper here lets
        // it take effect before the caller looks for views in host_fragment.
        idle();
        return c;
    }

    /**
     * setup() runs create, start, resume and visible; the controller is dropped, so tests that
     * later need pause or resume build their own controller instead.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Robolectric's main looper does not run posted tasks by itself; this runs every task queued
     * so far, including handler messages posted by click listeners.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list under root, laid out so its rows exist. */
    private static RecyclerView list(View root) {
        // Accepts either a RecyclerView itself or a root holding one with id rv_values, so the
        // same helper serves activity roots, fragment views and bare lists.
        RecyclerView rv = root instanceof RecyclerView ? (RecyclerView) root : root.findViewById(R.id.rv_values);
        // A detached or unlaid list has no view holders, and findViewHolderForAdapterPosition then
        // returns null. An exact 1080 by 6000 measure and layout binds every row that fits, and
        // after scrollToPosition it binds the rows around the new position.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(6000, EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    private RecyclerView rows(View root, int count) {
        // The condition looks the list up and lays it out again on each check because the adapter
        // can be replaced on reload. The count must match exactly, so a list still showing a
        // previous page, or one with extra rows, keeps it waiting.
        waitFor(() -> list(root).getAdapter() != null && list(root).getAdapter().getItemCount() == count);
        return list(root);
    }

    private static View row(RecyclerView rv, int position, int id) {
        // Throws NullPointerException for a position that was not laid out, so callers go through
        // list() or rows() first. An id of 0 returns the whole row, which is what row clicks need.
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    private static AlertDialog alert() {
        // Running the looper first makes a dialog shown from a posted task count as the latest.
        // The result is null when no platform AlertDialog has been shown.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button (handed on through the dialog's handler). */
    private static void press(Dialog d, int which) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        // The button click reaches the dialog's listener through a handler message, so the looper
        // must run before the caller checks the result.
        idle();
    }

    private JsonObject user(String id) {
        // Reads the live record from the server store; after a test removes the user it returns
        // whatever the store yields for an absent id.
        return server.store().get("users", id);
    }

    /** Waits until the screen's progress dialog is gone: the answer it waited for has been handled. */
    private void answered(Activity a) {
        // Looks only in the platform fragment manager, not the support one, so it sees only
        // dialogs the screens add there.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("") == null);
    }

    private static String s(JsonObject o, String k) {
        // An absent key makes o.get return null and this throws NullPointerException, so a field
        // the server dropped fails the test at once.
        return o.get(k).getAsString();
    }

    @Test
    public void myProfileNewsAndData() {
        logIn("ana@quamefen.test");
        ActivityController<MainActivity> c = main(R.id.nav_profile);
        MainActivity a = c.get();
        View host = a.findViewById(R.id.host_fragment);
        // Ana's profile opens on the news tab with exactly two items, her route and her wall post.
        RecyclerView rv = rows(host, 2);
        assertTrue(visibleTexts(rv).containsAll(List.of("Formentor al amanecer", "Hoy 60 km por el Pla")));
        // like my route
        row(rv, 0, R.id.likes_ll).performClick();
        // The like is checked in the store, not on screen: some record under key "ruta:2" must now
        // belong to user 1 with accion "1".
        waitFor(() -> server.store().where("likes", "key", "ruta:2").anyMatch(l -> s(l, "idusuario").equals("1") && s(l, "accion").equals("1")));
        // share it to another app, then edit it
        row(rv, 0, R.id.shares_iv).performClick();
        // The share dialog's negative button hands the route to another app; the started intent
        // carries the route's web link as EXTRA_TEXT.
        press(alert(), BUTTON_NEGATIVE);
        assertEquals(server.url() + "web/ruta-2", next(a).getStringExtra(Intent.EXTRA_TEXT));
        row(rv, 0, R.id.shares_iv).performClick();
        // The neutral button of the same dialog starts PublishActivity in edit mode; the intent is
        // reused to open that screen directly.
        press(alert(), BUTTON_NEUTRAL);
        Intent edit = next(a);
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));
        PublishActivity publish = open(PublishActivity.class, edit);
        ((EditText) publish.findViewById(R.id.et_comment)).setText("Formentor con niebla");
        publish.findViewById(R.id.publish_tv).performClick();
        // the list reloads with the new text
        waitFor(() -> visibleTexts(list(host)).contains("Formentor con niebla"));
        // remove my wall post
        row(list(host), 1, R.id.shares_iv).performClick();
        // Row 1 is the wall post; its dialog's positive button is labelled eliminarMuro, and
        // pressing it removes news "2" from the store and a row from the list.
        AlertDialog d = alert();
        assertEquals(a.getString(R.string.eliminarMuro), d.getButton(BUTTON_POSITIVE).getText().toString());
        press(d, BUTTON_POSITIVE);
        rows(host, 1);
        assertNull(server.store().get("news", "2"));

        // my data
        click(a, R.id.datos_tv);
        assertEquals("Ana", text(a, R.id.input_name));
        // The data tab saves a field when it loses focus, so the name is only sent once focus
        // moves to the description, which is why the wait follows that move.
        focus(a, R.id.input_name);
        type(a, R.id.input_name, "Ana María");
        focus(a, R.id.input_description);
        waitFor(() -> s(user("1"), "nombre").equals("Ana María"));
        type(a, R.id.input_description, "Ciclista y corredora");
        // Focusing the date field opens a DatePickerDialog. Months are zero-based, so
        // updateDate(1988, 2, 5) means 5 March 1988: stored as "1988-03-05" and shown as
        // "05/03/1988". Leaving the description also saved it.
        focus(a, R.id.input_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1988, 2, 5);
        press(date, BUTTON_POSITIVE);
        waitFor(() -> s(user("1"), "fechanac").equals("1988-03-05"));
        assertEquals("Ciclista y corredora", s(user("1"), "descripcion"));
        assertEquals("05/03/1988", text(a, R.id.input_date));
        focus(a, R.id.input_sport);
        // Focusing the sport field shows a list dialog; item 1 is saved as "Senderismo".
        shadowOf(alert()).clickOnItem(1);
        waitFor(() -> s(user("1"), "deportefavorito").equals("Senderismo"));
        // municipality: country, region, province, town; saved, then sent on the profile's resume
        focus(a, R.id.input_location);
        // Focusing the location field starts ProvinceSelectorActivity. That intent opens the
        // selector here, because starting an activity does not run it under Robolectric.
        ProvinceSelectorActivity p = open(ProvinceSelectorActivity.class, next(a));
        // Four levels: country, region, province and town. The first level lists one row and row 0
        // is tapped; each later level lists two rows and row 1 is tapped.
        for (int level = 0; level < 4; level++) row(rows(root(p), level == 0 ? 1 : 2), level == 0 ? 0 : 1, 0).performClick();
        // After the town tap exactly one dialog is showing, the confirmation whose positive button
        // finishes the selector.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        press(alert(), BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        // The chosen town is only sent when the profile resumes, so a pause and resume stands in
        // for returning from the selector.
        c.pause().resume();
        waitFor(() -> s(user("1"), "idmunicipio").equals("7"));
        assertEquals("Cadaqués", text(a, R.id.input_location));
        // kept by a later edit
        focus(a, R.id.input_gender);
        shadowOf(alert()).clickOnItem(0);
        waitFor(() -> s(user("1"), "genero").equals("Hombre"));
        // Saving gender afterwards must not clear the municipality set before it.
        assertEquals("7", s(user("1"), "idmunicipio"));
        // The locally stored user must reflect every edit, not only the last one.
        NewUser stored = UserService.getNewUser(a);
        assertEquals("Ana María|Senderismo|Hombre|Cadaqués", String.join("|", stored.getNombre(), stored.getDeportefavorito(), stored.getGenero(), stored.getNombremunicipio()));
    }

    @Test
    public void myProfileOutlivesErrorAnswers() {
        logIn("ana@quamefen.test");
        MainActivity a = main(R.id.nav_profile).get();
        View host = a.findViewById(R.id.host_fragment);
        RecyclerView rv = rows(host, 2);
        JsonObject me = user("1");
        // The removed record is kept in `me` so it can be put back later; with it and route 2
        // gone, the statistics request and the route request both get error answers.
        server.store().t("users").remove(me);
        server.store().t("routes").remove(server.store().get("routes", "2"));
        click(a, R.id.estadisticas_tv);
        // the route of my news item is gone
        row(rv, 0, 0).performClick();
        answered(a);
        server.store().t("users").add(me);
        click(a, R.id.estadisticas_tv);
        // Three statistics rows after the user is restored show that the error answers left the
        // screen usable.
        rows(host, 3);
    }

    /** My profile's data tab, opened from the drawer. */
    private MainActivity myData(String email) {
        logIn(email);
        MainActivity a = main(R.id.nav_profile).get();
        click(a, R.id.datos_tv);
        return a;
    }

    private static void focus(Activity a, int id) {
        // The data tab reacts to focus changes, so tests move focus rather than clicking to make a
        // field save.
        a.findViewById(id).requestFocus();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void search(Activity a, String query) {
        ((SearchView) a.findViewById(R.id.search_view)).setQuery(query, false);
    }

    private static String text(Activity a, int id) {
        return text(root(a), id);
    }

    private static String text(View v, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // not under the view.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String alertText() {
        // Each alert() call also runs the looper, so the dialog shown from the answer's handler
        // can appear while waiting.
        waitFor(() -> alert() != null && alert().isShowing());
        return shadowOf(alert()).getMessage().toString();
    }

    private MainActivity changePassword(String old, String pass, String confirm) {
        MainActivity a = myData("ana@quamefen.test");
        // Tapping tv_changePassword shows the password section, and the three fields are filled in
        // before tv_updatePassword submits them.
        a.findViewById(R.id.tv_changePassword).performClick();
        type(a, R.id.input_oldPassword, old);
        type(a, R.id.input_newPassword, pass);
        type(a, R.id.input_confirmPassword, confirm);
        a.findViewById(R.id.tv_updatePassword).performClick();
        return a;
    }

    @Test
    public void changeMyPassword() {
        MainActivity a = changePassword("ana12345", "bici2024", "bici2024");
        assertEquals("Contraseña cambiada", alertText());
        assertEquals("bici2024", s(user("1"), "clave"));
        // On success the three password fields are emptied, so their concatenation is an empty
        // string, and the section is hidden.
        assertEquals("", text(a, R.id.input_oldPassword) + text(a, R.id.input_newPassword) + text(a, R.id.input_confirmPassword));
        assertEquals(View.GONE, a.findViewById(R.id.ll_changePassword).getVisibility());
    }

    @Test
    public void privateProfileSwitch() {
        MainActivity a = myData("ana@quamefen.test");
        click(a, R.id.switch_private);
        assertEquals("Tu perfil es privado", alertText());
        assertEquals("1", s(user("1"), "privado"));
        assertEquals("1", UserService.getNewUser(a).getPrivado());
        // opened again it shows the switch on and sends nothing; a tap makes it public
        MainActivity b = myData("ana@quamefen.test");
        // myData builds a new MainActivity, which must read the private flag from the stored user
        // rather than from the previous screen.
        assertTrue(((CompoundButton) b.findViewById(R.id.switch_private)).isChecked());
        click(b, R.id.switch_private);
        waitFor(() -> "0".equals(UserService.getNewUser(b).getPrivado()));
        // Exactly two AlertDialogs shown in the whole test proves that reopening the tab with the
        // switch on sent nothing; only the two taps produced a message.
        assertEquals(List.of("Tu perfil es privado", "Tu perfil es público"), ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog).map(d -> shadowOf((AlertDialog) d).getMessage().toString()).collect(Collectors.toList()));
    }

    @Test
    public void changeAndViewMyPhoto() throws Exception {
        MainActivity a = myData("ana@quamefen.test");
        File photo = new File(a.getCacheDir(), "yo.png");
        // A small file in the app's cache dir stands as the chosen picture; its bytes are compared
        // later with what the server received.
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3});
        click(a, R.id.user_iv);
        // The photo dialog's negative button asks for a picture through ACTION_GET_CONTENT,
        // started for a result.
        press(ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result is fed back with the file's Uri, which makes the screen upload it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> s(user("1"), "imagen").equals(server.url() + "img/u1"));
        // The upload is stored under "u1" in the server's files and must match the file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.store().files.get("u1"));
        assertEquals(server.url() + "img/u1", UserService.getNewUser(a).getImagen());
        // view it
        click(a, R.id.user_iv);
        // The neutral button of the same dialog shows the photo in a popup whose content's first
        // child is the ImageView.
        press(ShadowDialog.getLatestDialog(), BUTTON_NEUTRAL);
        Dialog popup = ShadowDialog.getLatestDialog();
        View image = ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(popup.isShowing() && image instanceof ImageView);
        // the new photo (Glide keeps its request on the view)
        assertTrue(image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("model=" + server.url() + "img/u1,"));
    }

    @Test
    public void myStatisticsBySportToTheRoute() {
        logIn("ana@quamefen.test");
        MainActivity a = main(R.id.nav_profile).get();
        click(a, R.id.estadisticas_tv);
        RecyclerView rv = rows(a.findViewById(R.id.host_fragment), 3);
        // The first row totals cycling: time, distance and a speed, all formatted as shown.
        assertTrue(visibleTexts(rv).containsAll(List.of("Ciclismo", "04:51:40", "83.7 km", "61 km/h")));
        row(rv, 0, R.id.detail_bt).performClick();
        // The controller is kept so the detail screen can later be paused and resumed.
        ActivityController<StadisticsDetailActivity> dc = Robolectric.buildActivity(StadisticsDetailActivity.class, next(a)).setup();
        StadisticsDetailActivity d = dc.get();
        rv = rows(root(d), 2);
        assertTrue(visibleTexts(rv).containsAll(List.of("Cap de Formentor", "02:08:20")));
        // a route edit, after which the reload brings nothing for this sport: the rows shown stay and still open
        server.store().t("activities").forEach(x -> x.addProperty("iddeporte", "9"));
        // commit writes synchronously, so the resume just after already sees routeEdited and
        // reloads.
        PreferenceManager.getDefaultSharedPreferences(d).edit().putBoolean("routeEdited", true).commit();
        dc.pause().resume();
        answered(d);
        // rv is still the list captured before the reload; its row 0 must still open the route
        // detail fragment in host_fragment.
        row(rv, 0, 0).performClick();
        waitFor(() -> d.getSupportFragmentManager().findFragmentById(R.id.host_fragment) != null);
        assertTrue(visibleTexts(d.findViewById(R.id.host_fragment)).containsAll(List.of("Cap de Formentor", "38.6 Km", "620 m")));
    }

    /** Logs in on the login screen (keeps the app's settings), opens the drawer's passport item. */
    private MainActivity passport(String email, String password) {
        // Logging in through LoginActivity with a null intent stores the user via UserService; the
        // wait ends once that stored user exists.
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.bt_login);
        waitFor(() -> UserService.getNewUser(login) != null);
        MainActivity a = open(MainActivity.class, null);
        // Menu item 0 must be the visible passport entry before it is selected.
        MenuItem item = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(0);
        assertTrue(item.isVisible() && item.getTitle().toString().equals("Pasaporte"));
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item.getItemId(), 0);
        idle();
        return a;
    }

    @Test
    public void passportStatusAndActivation() {
        MainActivity a = passport("ana@quamefen.test", "ana12345");
        assertEquals(View.VISIBLE, a.findViewById(R.id.inactive_ll).getVisibility());
        type(a, R.id.code_et, "VERANO31");
        click(a, R.id.send_tv);
        // A valid code shows the end date in a toast and swaps the inactive layout for the active
        // one.
        assertEquals("Pasaporte activo hasta el 2031-08-31", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.active_ll).getVisibility());
        assertEquals("Pasaporte válido hasta 2031-08-31 VERANO31", text(a, R.id.date_tv) + " " + text(a, R.id.code_tv));
        // The second record of the passports table must now belong to user 1, and the user record
        // carries the end date.
        assertEquals("1", s(server.store().t("passports").get(1), "idusuario"));
        assertEquals("2031-08-31 VERANO31", s(user("1"), "passportDateFinish") + " " + UserService.getNewUser(a).getPassportCode());
        // a user whose passport is active sees it at once
        MainActivity pau = passport("pau@quamefen.test", "pau12345");
        assertEquals(View.VISIBLE, pau.findViewById(R.id.active_ll).getVisibility());
        assertEquals("PASS-2024", text(pau, R.id.code_tv));
    }

    @Test
    public void passportAnsweredByAnErrorPageOrLeftBeforeItsAnswer() throws Exception {
        MainActivity a = passport("ana@quamefen.test", "ana12345");
        type(a, R.id.code_et, "VERANO31");
        // a gateway's HTML error page instead of the server's answer
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", x -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
            x.sendResponseHeaders(502, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        gateway.start();
        // The app's base URL is read from this property here, so the next send goes to the
        // gateway.
        System.setProperty("quamefen.server", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
        click(a, R.id.send_tv);
        answered(a);
        // The gateway is stopped and the property restored before asserting, so later requests
        // reach the test server again.
        gateway.stop(0);
        System.setProperty("quamefen.server", server.url());
        assertEquals(View.VISIBLE, a.findViewById(R.id.inactive_ll).getVisibility());
        // sent again, and the screen left before the answer
        click(a, R.id.send_tv);
        // Leaving the screen before the answer arrives must not break its handling; the server
        // still records the code.
        a.onBackPressed();
        answered(a);
        assertEquals("VERANO31", s(user("1"), "passportCode"));
    }

    @Test
    public void passportCodeRefusedByTheServer() {
        MainActivity a = passport("ana@quamefen.test", "ana12345");
        // Each pair is a code and the toast expected for it: unknown, expired and already used.
        for (String[] c : new String[][] {{"NOEXISTE", "El código no es válido"}, {"INVIERNO20", "El código ha caducado"}, {"PASS-2024", "El código ya se ha usado"}}) {
            // Clearing the toasts makes toast() read only this round's message.
            ShadowToast.reset();
            type(a, R.id.code_et, c[0]);
            click(a, R.id.send_tv);
            assertEquals(c[1], toast());
        }
        // After three refusals the passport stays inactive and no code is stored on the server or
        // locally.
        assertEquals(View.VISIBLE, a.findViewById(R.id.inactive_ll).getVisibility());
        assertEquals("", s(user("1"), "passportCode"));
        assertTrue(UserService.getNewUser(a).getPassportCode().isEmpty());
    }

    private boolean follows(String from, String to, String pending) {
        // True if any follow from `from` to `to` has the given pendiente flag; tests below use "0"
        // for an accepted follow and "1" for a request still waiting.
        return server.store().where("follows", "idusuarioemisor", from).anyMatch(f -> s(f, "idusuariodestino").equals(to) && s(f, "pendiente").equals(pending));
    }

    /** The names listed on a friends tab. */
    private List<String> tab(MainActivity a, int tabId, int count) {
        // Each tab reloads the list, so the row count must reach exactly `count` before names are
        // read from tv_name.
        a.findViewById(tabId).performClick();
        RecyclerView rv = rows(a.findViewById(R.id.host_fragment), count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) names.add(text(row(rv, i, 0), R.id.tv_name));
        return names;
    }

    @Test
    public void friendsFollowersFollowingRequestsSearch() throws Exception {
        logIn("ana@quamefen.test");
        MainActivity a = main(R.id.nav_friends).get();
        View host = a.findViewById(R.id.host_fragment);
        rows(host, 2);
        // The badge counts one request sent by Ana and not yet answered.
        assertEquals("1", text(a, R.id.badge_notification));
        assertEquals(List.of("Luis Pons Ferrer", "Pau Mas Vila"), tab(a, R.id.amigos_tv, 2));
        // "mas v" matches Pau Mas Vila, so the search goes over the full name and ignores case.
        search(a, "mas v");
        assertEquals(List.of("Pau Mas Vila"), tab(a, R.id.amigos_tv, 1));
        // remove a follower found by the search
        row(list(host), 0, R.id.delete_tv).performClick();
        // The confirm message is romperAmistad followed by the first name and " ?".
        assertEquals(a.getString(R.string.romperAmistad) + " Pau ?", alertText());
        press(alert(), BUTTON_POSITIVE);
        rows(host, 0);
        // Removing a follower deletes user 4's accepted follow of user 1.
        waitFor(() -> !follows("4", "1", "0"));
        search(a, "");
        // Clearing the search shows the one friend left.
        rows(host, 1);
        // stop following
        assertEquals(List.of("Luis Pons Ferrer"), tab(a, R.id.followed_tv, 1));
        assertEquals(a.getString(R.string.dejarDeSeguir), text(row(list(host), 0, 0), R.id.delete_tv));
        row(list(host), 0, R.id.delete_tv).performClick();
        press(alert(), BUTTON_POSITIVE);
        rows(host, 0);
        waitFor(() -> !follows("1", "2", "0"));
        // Stopping following removes only Ana's follow of user 2; user 2's follow of Ana stays.
        assertTrue(follows("2", "1", "0"));
        // withdraw my request
        assertEquals(List.of("Marta Roig Serra"), tab(a, R.id.solicitudes_tv, 1));
        // Tapping a sent request shows solicitud_enviada; its negative button withdraws the
        // request.
        row(list(host), 0, 0).performClick();
        assertEquals(a.getString(R.string.solicitud_enviada), alertText());
        press(alert(), BUTTON_NEGATIVE);
        rows(host, 0);
        waitFor(() -> !follows("1", "3", "1"));
        // a pull to refresh without network: its spinner stops
        SwipeRefreshLayout srl = a.findViewById(R.id.srl_values);
        // Port 1 on loopback refuses connections, so the refresh request fails.
        System.setProperty("quamefen.server", "http://127.0.0.1:1/");
        srl.setRefreshing(true);
        // setRefreshing does not call the listener, so the private mListener is read by reflection
        // and its onRefresh called as a pull would; the spinner must stop after the failure.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        waitFor(() -> !srl.isRefreshing());
    }

    @Test
    public void receivedRequestsAcceptedOrRejected() {
        logIn("marta@quamefen.test");
        MainActivity a = main(R.id.nav_friends).get();
        View host = a.findViewById(R.id.host_fragment);
        rows(host, 1);
        // Marta has two requests waiting, so the badge shows 2.
        assertEquals("2", text(a, R.id.badge_notification));
        assertEquals(List.of("Ana García Vidal", "Pau Mas Vila"), tab(a, R.id.solicitudes_tv, 2));
        row(list(host), 0, 0).performClick();
        assertEquals(a.getString(R.string.solicitud_recibida), alertText());
        // The positive button accepts, turning Ana's request into an accepted follow.
        press(alert(), BUTTON_POSITIVE);
        assertEquals("Solicitud aceptada", alertText());
        assertEquals(List.of("Pau Mas Vila"), tab(a, R.id.solicitudes_tv, 1));
        assertTrue(follows("1", "3", "0"));
        row(list(host), 0, 0).performClick();
        // The negative button rejects, and Pau's pending follow of Marta is removed.
        press(alert(), BUTTON_NEGATIVE);
        assertEquals("Solicitud rechazada", alertText());
        waitFor(() -> !follows("4", "3", "1"));
        // The friends tab now lists Ana, just accepted, and Luis.
        assertEquals(List.of("Ana García Vidal", "Luis Pons Ferrer"), tab(a, R.id.amigos_tv, 2));
    }

    /** Waits for a dialog (AppCompat or platform) showing the text. */
    private void dialogShows(String text) {
        // ShadowDialog tracks every dialog, AppCompat ones included, which getLatestAlertDialog
        // would miss.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
    }

    /** Friends screen → add friend. */
    private AddFriendActivity addFriend(String email) {
        logIn(email);
        MainActivity a = main(R.id.nav_friends).get();
        click(a, R.id.add_friend_tv);
        AddFriendActivity add = open(AddFriendActivity.class, next(a));
        // Five users are listed before any search.
        rows(root(add), 5);
        return add;
    }

    /** Searches the users and opens the one found. */
    private Intent pick(AddFriendActivity add, String query) {
        search(add, query);
        // The query must narrow the list to exactly one row before it is tapped.
        row(rows(root(add), 1), 0, 0).performClick();
        return next(add);
    }

    @Test
    public void findAUserAndAskToFollow() {
        AddFriendActivity add = addFriend("joan@quamefen.test");
        Intent i = pick(add, "ROIG");
        // Marta's profile opens UserDetailActivity, where a request is sent, and the store then
        // holds a pending follow from user 5 to user 3.
        assertEquals(UserDetailActivity.class.getName(), i.getComponent().getClassName());
        UserDetailActivity d = open(UserDetailActivity.class, i);
        assertEquals("Marta Roig Serra", text(d, R.id.tv_name));
        click(d, R.id.tv_request);
        dialogShows("Solicitud enviada");
        assertTrue(follows("5", "3", "1"));
        // a public user opens his profile
        i = pick(add, "pau m");
        // Pau's profile opens FriendDetailActivity, and the intent carries him as the serializable
        // "user" extra.
        assertEquals(FriendDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("4", ((NewUser) i.getSerializableExtra("user")).getId());
    }

    /** Another user's profile, opened from the friends list of the user logged in with the email. */
    private FriendDetailActivity friendProfile(String email, int index) {
        logIn(email);
        MainActivity a = main(R.id.nav_friends).get();
        // The friends list must show exactly two rows; `index` picks which one opens.
        row(rows(a.findViewById(R.id.host_fragment), 2), index, 0).performClick();
        return open(FriendDetailActivity.class, next(a));
    }

    @Test
    public void anotherUsersProfileNewsStatisticsAndFollow() {
        FriendDetailActivity d = friendProfile("ana@quamefen.test", 1);
        assertEquals("Pau Mas Vila|Cicloturista|0 seguidores", text(d, R.id.name_tv) + "|" + text(d, R.id.description_tv) + "|" + text(d, R.id.followers_tv));
        View v = root(d);
        assertTrue(visibleTexts(rows(v, 2)).containsAll(List.of("¡Me apunto a la marxa!", "Rodaje suave por Girona")));
        click(d, R.id.estadisticas_tv);
        RecyclerView rv = rows(v, 3);
        assertTrue(visibleTexts(rv).containsAll(List.of("Ciclismo", "02:38:20", "57.0 km")));
        row(rv, 0, R.id.detail_bt).performClick();
        Intent stats = next(d);
        // The detail intent carries the profile's owner as the "friend" extra, so the statistics
        // shown are his.
        assertEquals("4", ((NewUser) stats.getSerializableExtra("friend")).getId());
        assertTrue(visibleTexts(rows(root(open(StadisticsDetailActivity.class, stats)), 1)).contains("02:38:20"));
        // follow him
        click(d, R.id.request_friend_tv);
        // Following a public profile is accepted at once, so the store holds follow 1 to 4 with
        // pendiente "0".
        dialogShows("Ahora sigues a Pau");
        assertTrue(follows("1", "4", "0"));
    }

    @Test
    public void aProfileAfterHisRouteAndAccountAreGone() {
        FriendDetailActivity d = friendProfile("ana@quamefen.test", 0);
        // the error answers open nothing and keep his rows
        server.store().t("routes").removeIf(r -> s(r, "id").equals("1"));
        row(rows(root(d), 2), 1, 0).performClick();
        answered(d);
        server.store().t("users").removeIf(u -> s(u, "id").equals("2"));
        // The "refreshNews" broadcast reloads the profile after user 2 is removed; the following
        // tap also ends in an error answer.
        LocalBroadcastManager.getInstance(d).sendBroadcast(new Intent("refreshNews"));
        answered(d);
        row(rows(root(d), 2), 1, 0).performClick();
        answered(d);
        // None of the error answers started an activity.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void profileFromANewsComment() {
        logIn("ana@quamefen.test");
        MainActivity a = main(R.id.nav_profile).get();
        row(rows(a.findViewById(R.id.host_fragment), 2), 1, 0).performClick();
        NewDetailActivity n = open(NewDetailActivity.class, next(a));
        RecyclerView comments = n.findViewById(R.id.comments_rv);
        // The news detail lists one comment; it is laid out so its avatar exists.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        list(comments);
        // The avatar opens the commenter's profile as a fragment inside the news screen; the
        // looper run commits it.
        row(comments, 0, R.id.av_iv).performClick();
        idle();
        View f = n.getSupportFragmentManager().findFragmentById(R.id.host_fragment).getView();
        assertEquals("Luis Pons Ferrer|Senderista", text(f, R.id.name_tv) + "|" + text(f, R.id.description_tv));
        assertTrue(visibleTexts(rows(f, 2)).containsAll(List.of("Mallorca en 5 días", "Gran día por la Serra")));
        f.findViewById(R.id.estadisticas_tv).performClick();
        assertTrue(visibleTexts(rows(f, 3)).containsAll(List.of("Senderismo", "03:53:20", "12.4 km")));
    }

    @Test
    public void aProfileFromACommentPagesOnAndOutlivesErrorAnswers() {
        // Twenty-five copies of news 1 give Luis 27 items, so his first page is full at 25 rows
        // and a second page exists.
        for (int i = 0; i < 25; i++) server.store().add("news", server.store().get("news", "1").deepCopy());
        logIn("ana@quamefen.test");
        MainActivity a = main(R.id.nav_profile).get();
        row(rows(a.findViewById(R.id.host_fragment), 2), 1, 0).performClick();
        NewDetailActivity n = open(NewDetailActivity.class, next(a));
        RecyclerView comments = n.findViewById(R.id.comments_rv);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        row(list(comments), 0, R.id.av_iv).performClick();
        idle();
        View f = n.getSupportFragmentManager().findFragmentById(R.id.host_fragment).getView();
        // after the statistics tab, and a page asked without network, the news page on
        rows(f, 25);
        f.findViewById(R.id.estadisticas_tv).performClick();
        f.findViewById(R.id.noticias_tv).performClick();
        // With the server unreachable, scrolling to the last row asks for the next page and that
        // request fails.
        System.setProperty("quamefen.server", "http://127.0.0.1:1/");
        rows(f, 25).scrollToPosition(24);
        list(f);
        answered(n);
        System.setProperty("quamefen.server", server.url());
        // After restoring the server, scrolling to the top and back to the end asks for the page
        // again, and 27 rows arrive.
        list(f).scrollToPosition(0);
        list(f).scrollToPosition(24);
        list(f);
        // his route is gone: its error answer opens nothing
        server.store().t("routes").removeIf(r -> s(r, "id").equals("1"));
        rows(f, 27).scrollToPosition(0);
        list(f);
        answered(n);
        // Route 1 is gone, so tapping row 1 only brings an error answer.
        row(list(f), 1, 0).performClick();
        answered(n);
        // his posts are gone: the reload empties the list; then he is: its error answers
        server.store().t("news").removeIf(p -> s(p, "idusuario").equals("2"));
        LocalBroadcastManager.getInstance(n).sendBroadcast(new Intent("refreshNews"));
        rows(f, 0);
        server.store().t("users").removeIf(u -> s(u, "id").equals("2"));
        LocalBroadcastManager.getInstance(n).sendBroadcast(new Intent("refreshNews"));
        answered(n);
    }

    @Test
    public void passwordChecksAndWrongOldPassword() {
        // Mismatched new passwords are refused on the device with passwordsNotMatch.
        MainActivity a = changePassword("ana12345", "bici2024", "bici2025");
        assertEquals(a.getString(R.string.passwordsNotMatch), alertText());
        alert().dismiss();
        type(a, R.id.input_oldPassword, "mala");
        type(a, R.id.input_confirmPassword, "bici2024");
        a.findViewById(R.id.tv_updatePassword).performClick();
        // A wrong current password is refused by the server; the stored password stays, and the
        // section stays open with the typed text kept.
        assertEquals("La contraseña actual no es correcta", toast());
        assertEquals("ana12345", s(user("1"), "clave"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_changePassword).getVisibility());
        assertEquals("malabici2024", text(a, R.id.input_oldPassword) + text(a, R.id.input_newPassword));
    }

    @Test
    public void emptyNameRefusedByTheServer() {
        MainActivity a = myData("ana@quamefen.test");
        focus(a, R.id.input_name);
        // Emptying the name and moving focus sends the empty name; the server refuses it, and both
        // the store and the local user keep "Ana".
        type(a, R.id.input_name, "");
        focus(a, R.id.input_surname);
        assertEquals("El nombre no puede estar vacío", alertText());
        assertEquals("Ana", s(user("1"), "nombre"));
        assertEquals("Ana", UserService.getNewUser(a).getNombre());
    }

    /** Scrolls a news list to its end until all pages of 25 arrived. */
    private void scrollPages(View root) {
        // Each step scrolls to the last row, which asks for the next page: 25, then 50, then the
        // last 10 for 60.
        for (int count : new int[] {25, 50, 60}) {
            rows(root, count).scrollToPosition(count - 1);
            list(root);
        }
        // Row 59, the last, is the original "Hoy 60 km por el Pla".
        assertEquals("Hoy 60 km por el Pla", text(row(list(root), 59, 0), R.id.tv_description));
    }

    @Test
    public void newsOfAProfileLoadPageAfterPage() {
        // Fifty-eight copies of news 2, each with its own comment, plus Ana's two items make 60.
        for (int i = 1; i <= 58; i++)
            server.store().add("news", server.store().get("news", "2").deepCopy()).addProperty("comentario", "Salida " + i);
        logIn("ana@quamefen.test");
        MainActivity me = main(R.id.nav_profile).get();
        View host = me.findViewById(R.id.host_fragment);
        // the news list, back from the statistics tab
        rows(host, 25);
        click(me, R.id.estadisticas_tv);
        rows(host, 3);
        click(me, R.id.noticias_tv);
        scrollPages(host);
        // the empty page after the last keeps the news
        answered(me);
        assertEquals(60, list(host).getAdapter().getItemCount());
        // Ana's profile as Luis sees it
        FriendDetailActivity d = friendProfile("luis@quamefen.test", 0);
        // a look at the statistics tab does not stop the paging
        rows(root(d), 25);
        click(d, R.id.estadisticas_tv);
        click(d, R.id.noticias_tv);
        scrollPages(root(d));
    }
}
