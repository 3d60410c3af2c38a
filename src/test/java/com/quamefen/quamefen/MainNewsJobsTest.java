package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatsFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsFragment;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingsFragment;
import com.quamefen.quamefen.Presentation.ui.profile.NewProfileFragment;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.weather.WeatherFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8-J18: main screen, SOS, location filter, Garmin, news feed, likes, share, detail, comments, publish, video. */
public class MainNewsJobsTest extends AppTestCase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's last known position, as the fused location service would give it. */
    private static class At extends FusedLocationProviderClient {
        final Location location = new Location("gps");

        At(Activity a, double lat, double lng) {
            super(a);
            location.setLatitude(lat);
            location.setLongitude(lng);
        }

        @Override
        public Task<Location> getLastLocation() {
            return Tasks.forResult(location);
        }
    }

    private MainActivity main(String email) {
        logIn(email);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void at(MainActivity a, double lat, double lng) throws Exception {
        Field f = MainActivity.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(a, new At(a, lat, lng));
    }

    private static Fragment screen(FragmentActivity a) {
        idle();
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

    private Intent next(Activity a) {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private String toast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private AlertDialog dialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The feed of the news screen, once loaded. */
    private RecyclerView feed(MainActivity a) {
        RecyclerView rv = screen(a).getView().findViewById(R.id.rv_values);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** The row of the feed that shows the text. */
    private static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            if (vh != null && visibleTexts(vh.itemView).contains(text)) return vh.itemView;
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private JsonObject news(String id) {
        return server.store().get("news", id);
    }

    @Test
    public void j8DrawerAndBottomBarSwitchScreens() {
        MainActivity a = main("ana@quamefen.test");
        assertTrue(screen(a) instanceof HomeFragment);
        Object[][] drawer = {{R.id.nav_services, DashboardFragment.class}, {R.id.nav_profile, NewProfileFragment.class},
                {R.id.nav_friends, FriendsFragment.class}, {R.id.nav_groups, GroupsFragment.class}, {R.id.nav_chats, ChatsFragment.class},
                {R.id.nav_meetings, MeetingsFragment.class}, {R.id.nav_favorites, FavoritesFragment.class}, {R.id.nav_news, HomeFragment.class}};
        for (Object[] d : drawer) {
            drawer(a, (Integer) d[0]);
            assertEquals(d[1], screen(a).getClass());
        }
        Object[][] bottom = {{R.id.navigation_dashboard, DashboardFragment.class}, {R.id.navigation_notifications, StartRouteFragment.class},
                {R.id.navigation_weather, WeatherFragment.class}, {R.id.navigation_home, HomeFragment.class}};
        for (Object[] b : bottom) {
            tab(a, (Integer) b[0]);
            assertEquals(b[1], screen(a).getClass());
        }
    }

    @Test
    public void j12FeedFriendsFirstTabsPagingAndRefresh() {
        for (int i = 1; i <= 30; i++) {
            JsonObject n = news("6").deepCopy();
            n.addProperty("idusuario", "2");
            n.addProperty("comentario", "Salida " + i);
            n.addProperty("timestamp", 1700000000 - i);
            server.store().add("news", n);
        }
        MainActivity a = main("ana@quamefen.test");
        RecyclerView rv = feed(a);
        // mine and those of whom I follow (Luis), newest first, 25 a page
        assertEquals(25, rv.getAdapter().getItemCount());
        assertTrue(visibleTexts(rv.findViewHolderForAdapterPosition(0).itemView).contains("Formentor al amanecer"));
        rv.scrollToPosition(24);
        waitFor(() -> rv.getAdapter().getItemCount() == 34);
        row(rv, "Salida 30");
        // everyone's news: Pau's video is the newest; Marta's (private) stays hidden
        screen(a).getView().findViewById(R.id.all_tv).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 25 && visibleTexts(rv.getChildAt(0)).contains("Rodaje suave por Girona"));
        // a new post is there after "refreshNews" (sent when a post is published)
        JsonObject n = news("6").deepCopy();
        n.addProperty("comentario", "Recién publicado");
        n.addProperty("timestamp", 1800000000);
        server.store().add("news", n);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("refreshNews"));
        waitFor(() -> visibleTexts(rv.getChildAt(0)).contains("Recién publicado"));
    }

    @Test
    public void feedFallsBackToEveryonesNewsWhenFriendsHaveNone() {
        server.store().t("news").removeIf(n -> n.get("idusuario").getAsString().equals("3"));
        MainActivity a = main("marta@quamefen.test");
        RecyclerView rv = feed(a);
        assertEquals(7, rv.getAdapter().getItemCount());
        assertTrue(visibleTexts(rv.getChildAt(0)).contains("Rodaje suave por Girona"));
    }
}
