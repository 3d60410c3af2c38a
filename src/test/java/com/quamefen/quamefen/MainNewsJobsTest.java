/*
 * Drives the main screen and the news screens end to end against the in-process backend. Each test
 * logs a seeded user in, builds MainActivity, taps, types and swipes views, then checks both what
 * the screen shows and what the server's store holds. The helpers chain together: main logs in and
 * builds the activity, screen returns the fragment in the host container after idling, feed waits
 * for the first page of the news list, and row scrolls until a row shows a given text. Robolectric
 * does not launch started activities, so next reads the intent and open builds the target activity
 * from it. Some tests hold the server's monitor to keep an answer back while they leave a screen,
 * and reflection reaches listeners and callbacks that have no public trigger.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatsFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsFragment;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingsFragment;
import com.quamefen.quamefen.Presentation.ui.news.*;
import com.quamefen.quamefen.Presentation.ui.profile.NewProfileFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.video.*;
import com.quamefen.quamefen.Presentation.ui.weather.WeatherFragment;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;

import backend.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Main screen, SOS, location filter, Garmin, news feed, likes, share, detail, comments, publish, video. */
public class MainNewsJobsTest extends AppTestCase {

    /**
     * Runs only what is already queued on the main looper and never waits for the network; waitFor
     * is the helper for that.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity main(String email) {
        // The login comes before the activity is built, so the screen starts with this user
        // already stored.
        logIn(email);
        // Location is granted up front so the screen starts on the permitted path. The SOS test
        // for a late grant builds the activity without main() to cover the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup runs the fragment transactions and posts queued during start and
        // resume.
        idle();
        return a;
    }

    private static Fragment screen(FragmentActivity a) {
        idle();
        // Idling first lets pending fragment transactions commit, so the fragment returned is the
        // current screen and not the previous one.
        return a.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    private static void drawer(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void tab(MainActivity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        idle();
    }

    /** The progress dialog shown last (the platform's dialog fragments); its answer dismisses it. */
    private static android.app.Fragment lastDialog(Activity a) {
        idle();
        List<android.app.Fragment> dialogs = a.getFragmentManager().getFragments();
        // The newest fragment is the last one. An empty list makes this throw, so call it only
        // after a dialog has been shown.
        return dialogs.get(dialogs.size() - 1);
    }

    private AlertDialog dialog() {
        // Both checks are needed: the latest recorded dialog can be one that was already
        // dismissed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The feed of the news screen, once loaded. */
    private RecyclerView feed(MainActivity a) {
        RecyclerView rv = screen(a).getView().findViewById(R.id.rv_values);
        // The adapter can be null before the first answer arrives, and an empty adapter means no
        // page has come in yet.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** The row of the feed that shows the text. */
    private static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and given 50 ms of looper time, so the list lays it out
            // and it has a view holder to inspect. In the feed, scrolling to the last row can also
            // ask for the next page.
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            // The match is exact against one TextView's whole text, not a substring of it.
            if (vh != null && visibleTexts(vh.itemView).contains(text)) return vh.itemView;
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private JsonObject news(String id) {
        // Returns null when the store holds no news with that id.
        return server.store().get("news", id);
    }

    /** A text post stored by the server for the user. */
    private void post(String user, String text, long time) {
        // A deep copy of news 6 gives the new post every field a stored post has, and leaves news
        // 6 itself unchanged; only the author, text and timestamp differ.
        JsonObject n = news("6").deepCopy();
        n.addProperty("idusuario", user);
        n.addProperty("comentario", text);
        n.addProperty("timestamp", time);
        server.store().add("news", n);
    }

    @Test
    public void drawerAndBottomBarSwitchScreens() {
        MainActivity a = main("ana@quamefen.test");
        assertTrue(screen(a) instanceof HomeFragment);
        // Each pair is a drawer menu id and the fragment class it must put in the host. The last
        // pair returns to the news screen, so the bottom bar loop starts from there.
        Object[][] drawer = {{R.id.nav_services, DashboardFragment.class}, {R.id.nav_profile, NewProfileFragment.class},
                {R.id.nav_friends, FriendsFragment.class}, {R.id.nav_groups, GroupsFragment.class}, {R.id.nav_chats, ChatsFragment.class},
                {R.id.nav_meetings, MeetingsFragment.class}, {R.id.nav_favorites, FavoritesFragment.class}, {R.id.nav_news, HomeFragment.class}};
        for (Object[] d : drawer) {
            drawer(a, (Integer) d[0]);
            // The class must match exactly; a subclass of the expected fragment would fail.
            assertEquals(d[1], screen(a).getClass());
        }
        // The notifications item is expected to open StartRouteFragment.
        Object[][] bottom = {{R.id.navigation_dashboard, DashboardFragment.class}, {R.id.navigation_notifications, StartRouteFragment.class},
                {R.id.navigation_weather, WeatherFragment.class}, {R.id.navigation_home, HomeFragment.class}};
        for (Object[] b : bottom) {
            tab(a, (Integer) b[0]);
            assertEquals(b[1], screen(a).getClass());
            // the weather answer is shown before leaving (a report reaching a left screen stops the app)
            if (b[1] == WeatherFragment.class) waitFor(() -> screen(a).getView().findViewById(R.id.rl_root).getVisibility() == View.VISIBLE);
        }
        // the weather screen left before its report comes (the server holds it back till then): the late answer is dropped
        android.app.Fragment progress;
        // While this thread holds the server's monitor, the weather request cannot be answered.
        // The tab is therefore left while its progress dialog is still up.
        synchronized (server) {
            tab(a, R.id.navigation_weather);
            // The progress fragment is captured while it is still attached, so its later removal
            // can be observed.
            progress = lastDialog(a);
            tab(a, R.id.navigation_home);
        }
        // Once the monitor is released, the late answer may only dismiss the progress dialog; the
        // test passes when that fragment is detached.
        waitFor(() -> !progress.isAdded());
    }

    @Test
    public void municipalitiesAnsweredWithAServerErrorAreLeftOut() throws Exception {
        // An array so the anonymous list can increment the count it shares with the test's waits.
        int[] calls = {0};
        // The municipalities table is replaced by a copy whose stream() fails on most calls. Each
        // request that reads the table counts as one call.
        server.store().tables.put("municipios", new ArrayList<>(server.store().t("municipios")) {
            @Override
            public Stream<JsonObject> stream() {
                // the first and the third request fail on the server
                if (calls[0]++ != 1) throw new IllegalStateException("base de datos caída");
                return super.stream();
            }
        });
        // The first screen makes one request, and it fails.
        main("ana@quamefen.test");
        waitFor(() -> calls[0] == 1);
        // A second screen makes two more requests: one passes and one fails, bringing the count to
        // 3.
        MainActivity b = main("ana@quamefen.test");
        waitFor(() -> calls[0] == 3 && !LocationsService.getLocations(b).isEmpty());
        // The extra wall-clock time and the idle let any late answer land before the check.
        Thread.sleep(300);
        idle();
        // The list fed by the failing request stays empty even though the other list was filled.
        assertTrue(LocationsService.getAllLocations(b).isEmpty());
    }

    @Test
    public void feedFriendsFirstTabsPagingAndRefresh() {
        // Thirty posts by user 2, with timestamps falling by one each, so Salida 1 is the newest
        // of them.
        for (int i = 1; i <= 30; i++) post("2", "Salida " + i, 1700000000 - i);
        MainActivity a = main("ana@quamefen.test");
        RecyclerView rv = feed(a);
        // mine and those of whom I follow (Luis), newest first, 25 a page
        assertEquals(25, rv.getAdapter().getItemCount());
        assertTrue(visibleTexts(rv.findViewHolderForAdapterPosition(0).itemView).contains("Formentor al amanecer"));
        rv.scrollToPosition(24);
        // Scrolling to the last row of the page asks for the next one; 25 + 9 = 34 means the
        // second page brought 9 rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 34);
        // Row 22 only exists on the second page, so finding it proves the page's rows were
        // appended.
        row(rv, "Salida 22");
        // the end of the feed: its empty page keeps the list (it was replaced by everyone's news, then emptied)
        rv.scrollToPosition(33);
        // There is no condition to wait for here, only 1.5 s of wall-clock time so that an answer
        // to the scroll at the end can arrive; the count must not change.
        long answered = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(34, rv.getAdapter().getItemCount());
        // everyone's news: Pau's video is the newest; Marta's (private) stays hidden; a first page pages again
        screen(a).getView().findViewById(R.id.all_tv).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 25 && visibleTexts(rv.getChildAt(0)).contains("Rodaje suave por Girona"));
        rv.scrollToPosition(24);
        // A count above 25 shows that paging also works on this tab.
        waitFor(() -> rv.getAdapter().getItemCount() > 25);
        // a new post is there after "refreshNews" (sent when a post is published)
        post("5", "Recién publicado", 1800000000);
        // The screen listens for this action on the local broadcast manager, and the broadcast
        // makes it reload its feed.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("refreshNews"));
        waitFor(() -> visibleTexts(rv.getChildAt(0)).contains("Recién publicado"));
    }

    @Test
    public void feedFallsBackToEveryonesNewsWhenFriendsHaveNone() {
        // Every post by user 3 is removed, leaving this user's friends' feed empty so the screen
        // has to fall back.
        server.store().t("news").removeIf(n -> n.get("idusuario").getAsString().equals("3"));
        MainActivity a = main("marta@quamefen.test");
        RecyclerView rv = feed(a);
        assertEquals(7, rv.getAdapter().getItemCount());
        assertTrue(visibleTexts(rv.getChildAt(0)).contains("Rodaje suave por Girona"));
    }

    @Test
    public void aFailedPageOrRefreshIsAskedForAgainAndItsRowsStillOpen() throws Exception {
        for (int i = 1; i <= 30; i++) post("2", "Salida " + i, 1700000000 - i);
        MainActivity a = main("ana@quamefen.test");
        RecyclerView rv = feed(a);
        // The port is kept because the app stays pointed at this address; the restarted server has
        // to listen on the same one.
        int port = server.port();
        // The server is stopped before the scroll, so the page request fails.
        server.stop();
        rv.scrollToPosition(24);
        // A failed request must still dismiss its progress dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // the server is back: the page is asked for again
        server = BackendServer.start(port);
        // The restarted server starts from its own store, so the thirty posts are added again.
        for (int i = 1; i <= 30; i++) post("2", "Salida " + i, 1700000000 - i);
        // Scrolling back to the top and down again makes the list reach its end anew, which asks
        // for the failed page once more.
        rv.scrollToPosition(0);
        idle();
        rv.scrollToPosition(24);
        waitFor(() -> rv.getAdapter().getItemCount() == 34);
        // a failed pull to refresh stops its spinner; the rows still shown open their posts
        server.stop();
        SwipeRefreshLayout srl = screen(a).getView().findViewById(R.id.srl_values);
        // The spinner is shown first, as a pull would show it. The refresh listener is private, so
        // it is read by reflection and called directly.
        srl.setRefreshing(true);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        // The spinner must stop even though the refresh failed.
        waitFor(() -> !srl.isRefreshing());
        row(rv, "Mallorca en 5 días").performClick();
        // The rows already shown keep their data: the tapped row opens post 5.
        assertEquals("5", ((New) next(a).getSerializableExtra("new")).getId());
    }

    @Test
    public void longPostsFoldToTheirOwnTextAndARowShowsNoEarlierUser() {
        // lines of their own: the host's default graphics break text at its newlines only
        String mine = "Ruta <dura> & larga:\n" + "subida hasta el collado\n".repeat(4), other = "Bajada rápida\n" + "por el bosque de hayas\n".repeat(4);
        // These two posts have the highest timestamps, so the first one is row 0 and the second is
        // row 1.
        post("1", mine, 1800000002);
        post("1", other, 1800000001);
        // Luis left: his posts come without a user
        server.store().t("users").removeIf(u -> u.get("id").getAsString().equals("2"));
        MainActivity a = main("ana@quamefen.test");
        RecyclerView rv = feed(a);
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(0);
        TextView description = vh.itemView.findViewById(R.id.tv_description);
        ImageView avatar = vh.itemView.findViewById(R.id.iv_image);
        // a new row folds its long text, markup shown as written
        waitFor(() -> description.getText().toString().endsWith("Ver más") && avatar.getDrawable() != null);
        // The angle brackets and ampersand come through unchanged, so the text is not read as
        // markup.
        assertTrue(description.getText().toString().startsWith("Ruta <dura> & larga:\nsubida"));
        // the row shown again for the other post unfolds to that post's text
        rv.getAdapter().bindViewHolder(vh, 1);
        waitFor(() -> description.getText().toString().startsWith("Bajada") && description.getText().toString().endsWith("Ver más"));
        Spanned folded = (Spanned) description.getText();
        // The first clickable span in the folded text is the fold link, and clicking it unfolds
        // the text.
        folded.getSpans(0, folded.length(), ClickableSpan.class)[0].onClick(description);
        waitFor(() -> description.getText().toString().endsWith("Ver menos"));
        // Unfolded, the row shows the whole post followed by the label that folds it again.
        assertEquals(other + "Ver menos", description.getText().toString());
        // and for Luis's post: no user, no avatar, no followers
        rv.getAdapter().bindViewHolder(vh, 3);
        assertEquals("Mallorca en 5 días", text(vh.itemView, R.id.tv_name));
        assertEquals("", text(vh.itemView, R.id.followers_tv));
        assertNull(avatar.getDrawable());
        // The share dialog for that post offers publishing it on the wall.
        assertEquals(a.getString(R.string.publicarMuro), share(rv, "Mallorca en 5 días").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    private String like(String key, String user) {
        // Looks up this user's vote on the key: "1" after a like, "2" after an unlike, and null
        // when no vote is stored.
        return server.store().where("likes", "key", key).filter(l -> l.get("idusuario").getAsString().equals(user))
                .map(l -> l.get("accion").getAsString()).findFirst().orElse(null);
    }

    @Test
    public void likeAndUnlike() {
        MainActivity a = main("ana@quamefen.test");
        View r = row(feed(a), "Mallorca en 5 días");
        r.findViewById(R.id.likes_ll).performClick();
        // The count changes as soon as the like is tapped, before the server has answered.
        assertEquals("1", text(r, R.id.tv_likes));
        waitFor(() -> "1".equals(like("viaje:1", "1")));
        r.findViewById(R.id.unlikes_iv).performClick();
        // Unliking a liked post moves the vote, giving 0 likes and 1 unlike.
        assertEquals("0 1", text(r, R.id.tv_likes) + " " + text(r, R.id.tv_unnlikes));
        waitFor(() -> "2".equals(like("viaje:1", "1")));
        // Tapping unlike a second time withdraws the vote, so the server's row is deleted.
        r.findViewById(R.id.unlikes_iv).performClick();
        assertEquals("0", text(r, R.id.tv_unnlikes));
        waitFor(() -> like("viaje:1", "1") == null);
    }

    private AlertDialog share(RecyclerView rv, String text) {
        // The reset keeps dialog() from returning a dialog that an earlier share left behind.
        ShadowAlertDialog.reset();
        row(rv, text).findViewById(R.id.shares_iv).performClick();
        return dialog();
    }

    private static String target(Intent i) {
        // An explicit intent is identified by its target class, and an implicit one by its action
        // and shared text.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDialogAnotherAppPublishEditAndRemove() {
        MainActivity a = main("luis@quamefen.test");
        RecyclerView rv = feed(a);
        // The negative button shares to another app, and the shared text is the item's web address
        // on this server.
        share(rv, "Vuelta a la Serra").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Intent.ACTION_SEND + " " + server.url() + "web/ruta-1", target(next(a)));
        // Marta's point is not on my wall yet: publish it
        AlertDialog d = share(rv, "La Bicicleta");
        assertEquals(a.getString(R.string.publicarMuro), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent publish = next(a);
        // The publish screen receives the point's id 10 and edit set to false.
        assertEquals(PublishActivity.class.getName() + " 10 false", target(publish) + " " + publish.getStringExtra("idPunto") + " " + publish.getBooleanExtra("edit", false));
        share(rv, "Vuelta a la Serra").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent edit = next(a);
        // The neutral button edits the post: news 1 with edit set to true.
        assertEquals("1 true", ((New) edit.getSerializableExtra("new")).getId() + " " + edit.getBooleanExtra("edit", false));
        // my own travel post: remove it from my wall
        d = share(rv, "Mallorca en 5 días");
        assertEquals(a.getString(R.string.eliminarMuro), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the post deletes news 5 on the server and leaves 4 rows in the list.
        waitFor(() -> news("5") == null && rv.getAdapter().getItemCount() == 4);
    }

    @Test
    public void sosNearTheCentreSendsTheLocationAndTypedPhoneOrCalls() throws Exception {
        // The position is set before main(), so the first location lookup already sees it.
        ShadowLocationServices.here = new double[] {39.5696, 2.6502};
        MainActivity a = main("ana@quamefen.test");
        a.findViewById(R.id.sos_iv).performClick();
        idle();
        // Picks the location option of the SOS bottom sheet.
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_location).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.input)).setText("600111222");
        // The reset makes the next dialog() wait for the confirmation instead of returning the
        // phone input dialog.
        ShadowAlertDialog.reset();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Se ha enviado la ubicación correctamente. Si no contactamos con usted en breve, llámenos. ",
                shadowOf(dialog()).getMessage().toString());
        // The server stores the alert asynchronously, so the test waits until one row with the
        // typed phone exists.
        waitFor(() -> server.store().t("sos").size() == 1 && server.store().t("sos").get(0).get("phone").getAsString().equals("600111222"));
        JsonObject sos = server.store().t("sos").get(0);
        // The coordinates are JSON numbers, so they print without quotes.
        assertEquals("39.5696 2.6502 Fit&Play", sos.get("latitude") + " " + sos.get("longitude") + " " + sos.get("app").getAsString());
        // call the clinic: the call permission is asked first
        a.findViewById(R.id.sos_iv).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_call).performClick();
        // Without the call permission, tapping call asks for it with request code 50 instead of
        // calling.
        assertEquals(50, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.sos_iv).performClick();
        idle();
        // With the permission granted, the same tap starts the call intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_call).performClick();
        Intent call = next(a);
        assertEquals(Intent.ACTION_CALL + " tel:900000000", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void sosAwayFromTheCentreDialsMyEmergencyNumberOr112() throws Exception {
        // A position away from the centre, so SOS dials instead of showing the bottom sheet.
        ShadowLocationServices.here = new double[] {41.9794, 2.8214};
        MainActivity a = main("ana@quamefen.test");
        a.findViewById(R.id.sos_iv).performClick();
        // The stored user's emergency number is dialled, not called directly.
        Intent dial = next(a);
        assertEquals(Intent.ACTION_DIAL + " tel:061", dial.getAction() + " " + dial.getDataString());
        // The activity stays the same, so this shows that the stored user is read again at tap
        // time; this user leads to 112.
        logIn("luis@quamefen.test");
        a.findViewById(R.id.sos_iv).performClick();
        assertEquals("tel:112", next(a).getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sosOnceLocationIsGrantedLaterAndReceiversOnlyWhileStarted() throws Exception {
        ShadowLocationServices.here = new double[] {41.9794, 2.8214};
        // Unlike main(), this leaves the location permission ungranted.
        logIn("ana@quamefen.test");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // started without the location permission: a chat push finds no receiver of this screen
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("Chat_message"));
        idle();
        a.findViewById(R.id.sos_iv).performClick();
        // The first SOS tap asks for location with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.sos_iv).performClick();
        assertEquals("tel:061", next(a).getDataString());
        // The first activity is taken down fully before the second one is checked.
        c.pause().stop().destroy();
        // with it: each receiver registered once while the screen is started, and none once it is gone
        c = Robolectric.buildActivity(MainActivity.class).setup();
        // A full stop and restart: if a receiver were registered on every start, it would appear
        // twice.
        c.pause().stop().restart().resume();
        Field f = LocalBroadcastManager.class.getDeclaredField("mActions");
        f.setAccessible(true);
        // mActions maps each action to the receivers registered for it.
        Map<String, List<?>> actions = (Map<String, List<?>>) f.get(LocalBroadcastManager.getInstance(a));
        assertEquals(1, actions.get("Social").size());
        c.pause().stop().destroy();
        // After destroy the entry is gone, since unregistering the last receiver of an action
        // removes its key.
        assertNull(actions.get("Social"));
    }

    @Test
    public void locationFilterDrillDownAppliedToTheServices() {
        MainActivity a = main("ana@quamefen.test");
        // The filter needs the location tree, so the test waits until it has been loaded.
        waitFor(() -> !LocationsService.getAllLocations(a).isEmpty());
        tab(a, R.id.navigation_dashboard);
        View dashboard = screen(a).getView();
        waitFor(() -> visibleTexts(dashboard).size() > 0);
        RecyclerView menu = dashboard.findViewById(R.id.rv_values);
        // The current adapter is kept, so the reload can be detected as a new adapter instance.
        RecyclerView.Adapter<?> unfiltered = menu.getAdapter();
        a.findViewById(R.id.location_filter_iv).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_view_filters).getVisibility());
        RecyclerView places = a.findViewById(R.id.filter_rv);
        // Each tap drills one level down, from country to region to province.
        row(places, "España").performClick();
        row(places, "Cataluña").performClick();
        row(places, "Girona").performClick();
        assertEquals(a.getString(R.string.provinciaSeleccionada) + " Girona", text(a, R.id.selection_filter_tv));
        a.findViewById(R.id.apply_filter_tv).performClick();
        // The ids of the three chosen levels are stored as preference strings: 1, 9 and 17.
        assertEquals("1 9 17", String.join(" ", List.of("countrySelected", "ccaaSelected", "provinceSelected").stream()
                .map(k -> PreferenceManager.getDefaultSharedPreferences(a).getString(k, "")).toArray(String[]::new)));
        idle();
        // the catalogue reloads with only what lies in Girona (or leads to a web page)
        waitFor(() -> menu.getAdapter() != unfiltered);
        row(menu, "Servicios").performClick();
        // The exact list includes the back label, so any service outside the filter would make it
        // fail.
        waitFor(() -> visibleTexts(dashboard).equals(List.of("Atrás", "Servicios", "Alojamiento", "Talleres", "Turismo")));
    }

    @Test
    public void linkAndUnlinkGarmin() {
        MainActivity a = main("ana@quamefen.test");
        tab(a, R.id.navigation_garmin);
        waitFor(() -> screen(a) instanceof WebViewFragment);
        WebView web = screen(a).getView().findViewById(R.id.webView);
        // The sign-in page address carries the request token that the callback has to echo.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("connect.garmin.com", page.getHost());
        // Garmin's sign-in page sends the user back with the authorised token and a verifier
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://backend.partner-site.example/?oauth_token="
                + page.getQueryParameter("oauth_token") + "&oauth_verifier=v123", null);
        assertEquals("Garmin connected", toast());
        // The server stores a non-empty link id for user 1.
        String garminId = server.store().get("users", "1").get("idusuario_garmin").getAsString();
        assertFalse(garminId.isEmpty());
        // The locally stored user gets the same id, so the app does not need to ask again.
        assertEquals(garminId, UserService.getNewUser(a).getIdusuario_garmin());
        // linked: the Garmin tab offers to log out
        tab(a, R.id.navigation_home);
        tab(a, R.id.navigation_garmin);
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.garmin_conectado), shadowOf(d).getMessage().toString());
        // The negative button unlinks the account, which clears the id both locally and on the
        // server.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> UserService.getNewUser(a).getIdusuario_garmin().isEmpty());
        assertEquals("", server.store().get("users", "1").get("idusuario_garmin").getAsString());
        // linked again, but the screen is left before the answer (the server holds it back till then): it is dropped
        tab(a, R.id.navigation_home);
        tab(a, R.id.navigation_garmin);
        waitFor(() -> screen(a) instanceof WebViewFragment);
        WebView again = screen(a).getView().findViewById(R.id.webView);
        android.app.Fragment progress;
        // Holding the monitor keeps the link answer back until the tab has been left.
        synchronized (server) {
            shadowOf(again).getWebViewClient().onPageStarted(again, "https://backend.partner-site.example/?oauth_token="
                    + Uri.parse(shadowOf(again).getLastLoadedUrl()).getQueryParameter("oauth_token") + "&oauth_verifier=v1", null);
            progress = lastDialog(a);
            tab(a, R.id.navigation_home);
        }
        // The late answer must only close the progress dialog of the screen that was left.
        waitFor(() -> !progress.isAdded());
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // Makes sure the intent targets the expected class before building that activity with it.
        assertEquals(c.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    /** Opens what a tap on the post's row (or on its comments) starts, as the feed does. */
    private <T extends Activity> T fromFeed(Class<T> c, String email, String post, int view) {
        MainActivity a = main(email);
        RecyclerView rv = feed(a);
        // With all_tv, the test switches to everyone's news first; more than 6 rows shows that tab
        // has loaded.
        if (view == R.id.all_tv) {
            screen(a).getView().findViewById(R.id.all_tv).performClick();
            waitFor(() -> rv.getAdapter().getItemCount() > 6);
        }
        View r = row(rv, post);
        (view == R.id.comments_ll ? r.findViewById(view) : r).performClick();
        return open(c, next(a));
    }

    private static void swipe(RecyclerView rv, int position) throws Exception {
        // Giving the list 50 ms of looper time lets it lay out the holder that is about to be
        // swiped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < rv.getItemDecorationCount(); i++)
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper attaches itself as an item decoration, and its callback is
                // private. onSwiped is called directly as a left swipe.
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                ((ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i))).onSwiped(rv.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
    }

    private List<String> comments(String post) {
        // Gives each comment's author id and text, in the order the store holds them.
        return server.store().where("newcomments", "idnoticia", post).map(c -> c.get("idusuario").getAsString() + " "
                + c.get("comentario").getAsString()).collect(Collectors.toList());
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void newsDetailPageCommentsLikesAndLinkedItems() {
        // The h900dp qualifier makes the screen tall enough to lay out the comments and likes
        // lists in full.
        NewDetailActivity d = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Vuelta a la Serra", R.id.comments_ll);
        View page = d.findViewById(R.id.viewpager);
        RecyclerView comments = page.findViewById(R.id.comments_rv);
        // The post has two seeded comments.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);
        row(comments, "¡Qué vistas!");
        row(comments, "La haré el sábado");
        assertTrue(visibleTexts(page).containsAll(List.of("Vuelta a la Serra", "Gran día por la Serra", "Likes 2")));
        // The tab counters show 2 comments and 2 likes.
        assertEquals("2 2", text(d, R.id.tab2_tv) + " " + text(d, R.id.tab3_tv));
        RecyclerView likes = page.findViewById(R.id.likes_rv);
        waitFor(() -> likes.getAdapter() != null);
        // Tapping the like area opens the likes panel over the page.
        page.findViewById(R.id.like_ll).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.likes_fl).getVisibility());
        row(likes, "Ana García Vidal");
        row(likes, "Pau Mas Vila");
        page.findViewById(R.id.close_likes_tv).performClick();
        // a comment sent from the detail page
        ((EditText) page.findViewById(R.id.et_message)).setText("Yo también voy");
        page.findViewById(R.id.bt_send_message).performClick();
        waitFor(() -> comments.getAdapter().getItemCount() == 3);
        row(comments, "Yo también voy");
        // The new comment is stored third, with user 1 as its author.
        assertEquals("1 Yo también voy", comments("1").get(2));
        // the route the post links to, from the page's label and from the toolbar's
        page.findViewById(R.id.showItem_tv).performClick();
        waitFor(() -> screen(d) instanceof RouteFragment);
        // Popping the route lets the toolbar's label be tried from the same page.
        d.getSupportFragmentManager().popBackStackImmediate();
        d.findViewById(R.id.show_item_tv).performClick();
        waitFor(() -> screen(d) instanceof RouteFragment);
        // an event post's label opens its event
        NewDetailActivity e = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Marxa Cicloturista Serra", R.id.all_tv);
        e.findViewById(R.id.viewpager).findViewById(R.id.showItem_tv).performClick();
        waitFor(() -> screen(e) instanceof PoiFragment);
        assertEquals("1", ((Evento) screen(e).getArguments().getSerializable("evento")).getId());
        // a travel post opens its travel
        NewDetailActivity t = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Mallorca en 5 días", 0);
        assertEquals(t.getString(R.string.viaje), text(t, R.id.show_item_tv));
        t.findViewById(R.id.show_item_tv).performClick();
        Intent travel = next(t);
        assertEquals(TravelActivity.class.getName() + " 1", travel.getComponent().getClassName() + " " + ((Viaje) travel.getSerializableExtra("viaje")).getId());
    }

    @Test
    public void aLinkedTravelThatIsGoneOpensNothingAndClosesTheProgress() {
        NewDetailActivity t = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Mallorca en 5 días", 0);
        // The travel is removed after the page has opened, so both labels ask for an item that no
        // longer exists.
        server.store().t("travels").clear();
        for (View label : List.<View>of(t.findViewById(R.id.show_item_tv), t.findViewById(R.id.viewpager).findViewById(R.id.showItem_tv))) {
            label.performClick();
            // Each failed lookup must dismiss its progress dialog.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // Neither label starts an activity.
        assertNull(shadowOf(t).getNextStartedActivity());
    }

    @Test
    public void commentFromTheFeedAndDeleteMyComment() throws Exception {
        NewCommentsActivity c = fromFeed(NewCommentsActivity.class, "ana@quamefen.test", "Mallorca en 5 días", R.id.comments_ll);
        RecyclerView list = c.findViewById(R.id.comments_rv);
        ((EditText) c.findViewById(R.id.et_message)).setText("¡Qué envidia!");
        c.findViewById(R.id.bt_send_message).performClick();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        row(list, "¡Qué envidia!");
        // The message field is cleared after sending.
        assertEquals("", text(c, R.id.et_message));
        assertEquals(List.of("1 ¡Qué envidia!"), comments("5"));
        // Swiping one's own comment asks for confirmation, and the positive button deletes it both
        // on the server and in the list.
        swipe(list, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> comments("5").isEmpty() && list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void onlyMyOwnCommentsCanBeDeleted() throws Exception {
        NewCommentsActivity c = fromFeed(NewCommentsActivity.class, "ana@quamefen.test", "Hoy 60 km por el Pla", R.id.comments_ll);
        RecyclerView list = c.findViewById(R.id.comments_rv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // This comment belongs to user 2, so the swipe must show no dialog and leave it stored.
        swipe(list, 0);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("2 Bien hecho"), comments("2"));
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void aCommentWithoutAuthorShowsNoOneAndSwipingItDoesNothing() throws Exception {
        // A copy of comment 3 whose author, user 99, does not exist.
        JsonObject gone = server.store().get("newcomments", "3").deepCopy();
        gone.addProperty("idusuario", "99");
        server.store().add("newcomments", gone);
        NewDetailActivity d = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Hoy 60 km por el Pla", 0);
        RecyclerView comments = d.findViewById(R.id.viewpager).findViewById(R.id.comments_rv);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);
        // Position 1 is the authorless comment; swiping it shows nothing.
        swipe(comments, 1);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Luis's row shown again for it keeps neither his name nor his avatar
        RecyclerView.ViewHolder luis = comments.findViewHolderForAdapterPosition(0);
        ImageView avatar = luis.itemView.findViewById(R.id.av_iv);
        waitFor(() -> avatar.getDrawable() != null);
        comments.getAdapter().bindViewHolder(luis, 1);
        assertEquals("", text(luis.itemView, R.id.title_tv));
        assertNull(avatar.getDrawable());
        // The comments screen opened from the feed must also ignore the swipe on that comment.
        NewCommentsActivity c = fromFeed(NewCommentsActivity.class, "ana@quamefen.test", "Hoy 60 km por el Pla", R.id.comments_ll);
        RecyclerView list = c.findViewById(R.id.comments_rv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        swipe(list, 1);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Files go in the app's cache directory, so the screen can read them through a file URI.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Attach: camera / gallery, then video / photo for the gallery. */
    private static void attach(PublishActivity p, int galleryChoice) {
        // The first dialog's negative button picks the gallery; the second dialog's button then
        // picks video (positive) or photo (negative).
        p.findViewById(R.id.bt_add_photo).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(galleryChoice).performClick();
        idle();
    }

    private byte[] upload(JsonObject post) {
        // Strips the server's image prefix to find the uploaded file's key in the store.
        return server.store().files.get(post.get("imagen").getAsString().replace(server.url() + "img/", ""));
    }

    private JsonObject newest() {
        // The newest post is the last row appended to the table.
        return server.store().t("news").get(server.store().t("news").size() - 1);
    }

    @Test
    public void publishAPhotoOrATrimmedVideoAndEditMyPost() throws Exception {
        // Storage permissions are granted so adding an attachment goes straight to the pickers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = main("ana@quamefen.test");
        RecyclerView rv = feed(a);
        screen(a).getView().findViewById(R.id.publish_tv).performClick();
        PublishActivity p = open(PublishActivity.class, next(a));
        ((EditText) p.findViewById(R.id.et_comment)).setText("Subida al Puig Major");
        attach(p, DialogInterface.BUTTON_NEGATIVE);
        // Twelve arbitrary bytes are written to a file and returned as the gallery's pick; the
        // upload must equal them byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("photo.png", png))));
        idle();
        p.findViewById(R.id.publish_tv).performClick();
        // The screen finishes once the post has been published.
        waitFor(p::isFinishing);
        JsonObject post = newest();
        assertEquals("1 comentario Subida al Puig Major", post.get("idusuario").getAsString() + " " + post.get("type").getAsString() + " "
                + post.get("comentario").getAsString());
        assertTrue(Arrays.equals(png, upload(post)));
        // the feed reloads with it on top
        waitFor(() -> visibleTexts(rv.getChildAt(0)).contains("Subida al Puig Major"));

        // a video from the gallery goes through the trimmer
        screen(a).getView().findViewById(R.id.publish_tv).performClick();
        p = open(PublishActivity.class, next(a));
        attach(p, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(p).getNextStartedActivityForResult();
        // The chooser wraps the gallery intent, which asks for video.
        assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File video = file("ride.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        shadowOf(p).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // Picking a video starts the trimmer for a result instead of attaching the file directly.
        ShadowActivity.IntentForResult trim = shadowOf(p).getNextStartedActivityForResult();
        VideoTrimActivity trimmer = open(VideoTrimActivity.class, trim.intent);
        ((ViewGroup) trimmer.findViewById(R.id.timeLine)).getChildAt(1).performClick();
        assertTrue(trimmer.isFinishing());
        // The trimmer's result is handed back to the publish screen, as the system would hand it
        // back.
        shadowOf(p).receiveResult(trim.intent, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        p.findViewById(R.id.publish_tv).performClick();
        waitFor(p::isFinishing);
        post = newest();
        assertTrue(post.get("isVideo").getAsBoolean());
        // The upload keeps all 12 bytes that were written to the video file.
        assertEquals(12, upload(post).length);

        // edit my post from the share dialog
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        share(rv, "Hoy 60 km por el Pla").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        p = open(PublishActivity.class, next(a));
        assertEquals("Hoy 60 km por el Pla", text(p, R.id.et_comment));
        ((EditText) p.findViewById(R.id.et_comment)).setText("Hoy 70 km por el Pla");
        p.findViewById(R.id.publish_tv).performClick();
        waitFor(p::isFinishing);
        // Editing updates news 2 in place instead of adding a post.
        assertEquals("Hoy 70 km por el Pla", news("2").get("comentario").getAsString());
    }

    @Test
    public void anEmptyPostIsRefusedWithTheServersMessage() {
        MainActivity a = main("ana@quamefen.test");
        screen(a).getView().findViewById(R.id.publish_tv).performClick();
        PublishActivity p = open(PublishActivity.class, next(a));
        p.findViewById(R.id.publish_tv).performClick();
        // The refusal text is the server's own message, shown as a toast.
        assertEquals("Escribe algo o elige una foto", toast());
        assertFalse(p.isFinishing());
        // The store still holds its 8 seeded news, so nothing was added.
        assertEquals(8, server.store().t("news").size());
    }

    @Test
    public void addingAPhotoAsksForStorageAgainAfterADenial() {
        logIn("ana@quamefen.test");
        PublishActivity p = Robolectric.buildActivity(PublishActivity.class).setup().get();
        // The rationale flag makes the permission look as if it had been denied before.
        shadowOf(p.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        p.findViewById(R.id.bt_add_photo).performClick();
        // Both storage permissions are asked for again together.
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void playAVideoPost() {
        NewDetailActivity d = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Rodaje suave por Girona", R.id.all_tv);
        // The play overlay marks the post as a video.
        assertEquals(View.VISIBLE, d.findViewById(R.id.play_fl).getVisibility());
        ViewPager photos = d.findViewById(R.id.vp_photos);
        // The 50 ms let the pager lay out its first page before its image is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        photos.findViewById(R.id.iv_photo).performClick();
        VideoActivity v = open(VideoActivity.class, next(d));
        SimpleExoPlayer player = ((SimpleExoPlayerView) v.findViewById(R.id.idExoPlayerVIew)).getPlayer();
        // The player streams the video file from this server's image path.
        assertEquals(server.url() + "img/video8.mp4", ((ExtractorMediaSource) player.getMediaSource()).getUri().toString());
        assertTrue(player.getPlayWhenReady());
        v.findViewById(R.id.back_tv).performClick();
        // Back stops the player and resets it to idle before the screen finishes.
        assertEquals(SimpleExoPlayer.STATE_IDLE, player.getPlaybackState());
        assertFalse(player.getPlayWhenReady());
        assertTrue(v.isFinishing());
        // a rotation (or the system back) ends the screen: its player is released
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, v.getIntent()).setup();
        SimpleExoPlayer first = ((SimpleExoPlayerView) c.get().findViewById(R.id.idExoPlayerVIew)).getPlayer();
        // The first player must be released, which leaves it without a media source, while the
        // recreated screen starts a new player that plays.
        c.recreate();
        assertNull(first.getMediaSource());
        assertTrue(((SimpleExoPlayerView) c.get().findViewById(R.id.idExoPlayerVIew)).getPlayer().getPlayWhenReady());
    }

    @Test
    public void photoPagesAndTheGalleryKeepTheirImagesAfterARotation() {
        NewDetailActivity d = fromFeed(NewDetailActivity.class, "ana@quamefen.test", "Hoy 60 km por el Pla", R.id.all_tv);
        // A second controller with the same intent is used, so the screen can be recreated.
        ActivityController<NewDetailActivity> c = Robolectric.buildActivity(NewDetailActivity.class, d.getIntent()).setup();
        // rotated: the restored photo page opens the gallery, which keeps its images through another rotation
        c.recreate();
        idle();
        c.get().findViewById(R.id.vp_photos).findViewById(R.id.iv_photo).performClick();
        idle();
        c.recreate();
        idle();
        // After the rotation the gallery is found by its tag, the class's simple name.
        Fragment g = c.get().getSupportFragmentManager().findFragmentByTag(ImageGalleryDialogFragment.class.getSimpleName());
        ViewPager pages = g.getView().findViewById(R.id.vp_image_gallery);
        // The gallery still holds the post's single image.
        assertEquals(1, pages.getAdapter().getCount());
    }
}
