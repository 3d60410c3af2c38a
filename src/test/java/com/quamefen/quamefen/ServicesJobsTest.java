/*
 * Drives the main activity through the services catalogue and its detail screens under
 * Robolectric, checking both what the screens show and what the inherited server's store records:
 * favourites, likes, comments, analytics hits and edits. Each test builds a logged-in activity
 * through main(), then navigates with small helpers: services() opens the drawer entry, tap()
 * clicks rows found by their visible text, top() waits for the newest fragment of a class, and
 * waitFor() polls until asynchronous answers arrive. Several tests add, copy or remove rows in the
 * server store before or during a run to shape the data the app receives.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.CommentFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiMapFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.weather.WeatherFragment;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Services catalogue, maps, route / point / event / travel detail, comments, web page, favourites, weather. */
public class ServicesJobsTest extends AppTestCase {

    /**
     * Logs in and grants fine location before the activity is built, runs it through the full
     * lifecycle with setup(), and returns only once LocationsService reports a non-empty location
     * list, so filters and catalogue screens have places to work with.
     */
    private MainActivity main() {
        logIn("ana@quamefen.test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !LocationsService.getLocations(a).isEmpty());
        return a;
    }

    /** The services screen from the drawer, its menu loaded. */
    private RecyclerView services(MainActivity a) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_services, 0);
        // The drawer action swaps fragments, so top() waits until the dashboard's view exists
        // before the list is looked up in it.
        RecyclerView rv = top(a, DashboardFragment.class).getView().findViewById(R.id.rv_values);
        // Menu rows come from the server, so the adapter can be null or empty for a while after
        // the fragment's view appears.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** Applies the location filter (country, region, province) and waits for the menu to reload. */
    private void filter(MainActivity a, RecyclerView menu, String... places) {
        a.findViewById(R.id.location_filter_iv).performClick();
        // Each tap reads the filter list as it stands after the previous tap, so places must be
        // given in the order the list offers them.
        for (String place : places) tap(a.findViewById(R.id.filter_rv), place);
        // The filtered menu arrives as a new adapter, so a change of adapter identity marks the
        // end of the reload; comparing rows would not work because a filtered menu can keep the
        // same rows, as the Girona case in the paging test shows.
        Object unfiltered = menu.getAdapter();
        a.findViewById(R.id.apply_filter_tv).performClick();
        waitFor(() -> menu.getAdapter() != unfiltered);
    }

    /** The newest fragment of the class on the activity's screen, once its view exists. */
    private <T extends Fragment> T top(FragmentActivity a, Class<T> c) {
        // A one-element array lets the lambda both store the match and test it, since locals
        // captured by a lambda must be effectively final.
        Object[] f = new Object[1];
        // Only fragments whose view is already created count; reduce((x, y) -> y) keeps the last
        // in the manager's list, so with several instances of the class the newest one wins.
        waitFor(() -> (f[0] = a.getSupportFragmentManager().getFragments().stream().filter(x -> c.isInstance(x) && x.getView() != null)
                .reduce((x, y) -> y).orElse(null)) != null);
        return c.cast(f[0]);
    }

    /** Each row of a list: the adapter's own row view, bound to its item. */
    private static List<View> rowViews(RecyclerView rv) {
        // Rows are built outside the list's own layout, with a fresh holder created and bound per
        // position, so every item is reachable even when the list was never measured or scrolled;
        // clicks on these views go through the listeners the adapter set at bind time.
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // Asking the view type per position keeps lists with mixed row types bound to holders
            // of the matching type.
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            rows.add(h.itemView);
        }
        return rows;
    }

    private static List<String> rows(RecyclerView rv) {
        // One string per row, its visible texts joined by single spaces, which is what the tests
        // match with startsWith or contains.
        return rowViews(rv).stream().map(v -> String.join(" ", visibleTexts(v))).collect(Collectors.toList());
    }

    /** Taps the row whose texts start with the text, else the first that holds it. */
    private static void tap(RecyclerView rv, String text) {
        List<View> views = rowViews(rv);
        // Two passes: a row starting with the text wins over an earlier row that merely mentions
        // it; only if no row starts with it does the second pass accept a row that contains it.
        for (boolean start : new boolean[] {true, false}) {
            for (View row : views) {
                String texts = String.join(" ", visibleTexts(row));
                if (start ? texts.startsWith(text) : texts.contains(text)) {
                    row.performClick();
                    return;
                }
            }
        }
        // The failure message lists every row string so the test output shows what the screen
        // held.
        throw new AssertionError(text + " not in " + rows(rv));
    }

    /** Waits for a list under the view to show the text in a row, and gives the list. */
    private RecyclerView listWith(View root, int id, String text) {
        RecyclerView rv = root.findViewById(id);
        // List contents arrive from the server after the view exists, so this polls until some row
        // holds the text; callers then tap or count on a populated list.
        waitFor(() -> rv.getAdapter() != null && rows(rv).stream().anyMatch(r -> r.contains(text)));
        return rv;
    }

    /** A place of the catalogue opened from its list: menu, option(s), then the row. */
    private void open(MainActivity a, String... path) {
        RecyclerView menu = services(a);
        // Every element but the last is tapped on the same menu list, which swaps its contents in
        // place as each option is chosen; for example "Rutas", "Ciclismo", "Montaña" are three
        // taps on one list before the final name is looked up.
        for (int i = 0; i < path.length - 1; i++) tap(menu, path[i]);
        // The last element is an item row, tapped on the dashboard's current list only after
        // waiting for it to show up there.
        tap(listWith(top(a, DashboardFragment.class).getView(), R.id.rv_values, path[path.length - 1]), path[path.length - 1]);
    }

    private View point(MainActivity a, String option, String name) {
        open(a, "Servicios", option, name);
        // Checking the name before returning makes every caller start from the detail of the point
        // it asked for.
        View v = top(a, PoiFragment.class).getView();
        assertEquals(name, text(v, R.id.tv_name));
        return v;
    }

    private String loaded(FragmentActivity a) {
        WebView w = top(a, WebViewFragment.class).getView().findViewById(R.id.webView);
        // Robolectric's WebView fetches nothing; its shadow only records the last URL the fragment
        // asked it to load.
        return shadowOf(w).getLastLoadedUrl();
    }

    private boolean analytics(String key, String id) {
        // Matches a hit whose given id field equals the id and whose idUser is "1", the user id
        // the tests compare against for the logged-in user.
        return server.store().t("analytics").stream().anyMatch(h -> h.get(key).getAsString().equals(id) && h.get("idUser").getAsString().equals("1"));
    }

    private static void button(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The newest dialog may be an AndroidX or a framework AlertDialog depending on the screen
        // that built it; which is one of the DialogInterface.BUTTON_ constants.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
    }

    private boolean favorite(String type, String id) {
        // Matches a favourites row of user 1 by type and item id; the types used in these tests
        // are ruta, punto, evento and viaje.
        return server.store().where("favorites", "idusuario", "1").anyMatch(f -> f.get("tipo").getAsString().equals(type)
                && f.get("iditem").getAsString().equals(id));
    }

    private static List<Marker> markers(Fragment host) {
        // The PlaceMapFragment among the host's child fragments has the osmdroid MapView as its
        // view; get() throws if the host has no such child.
        MapView map = (MapView) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaceMapFragment).findFirst().get().getView();
        List<Marker> markers = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) markers.add((Marker) o);
        return markers;
    }

    private static void tapMarker(Marker m) throws Exception {
        // Marker has no public way to fire its click listener, so the private listener field is
        // read by reflection and called with a null map view; this depends on osmdroid keeping
        // that field name.
        java.lang.reflect.Field f = Marker.class.getDeclaredField("mOnMarkerClickListener");
        f.setAccessible(true);
        ((Marker.OnMarkerClickListener) f.get(m)).onMarkerClick(m, null);
    }

    /** Lets the map calls that the map fragment defers by half a second run. */
    private static boolean later() {
        // 600 ms of main-looper time covers the half-second delay with margin; returning true lets
        // it lead an && inside waitFor, so every poll first advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return true;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void catalogueByLocationFilterWithPaging() {
        for (int i = 0; i < 22; i++) {
            // Twenty-two copies of route 6 with numbered names push the matching routes past one
            // 20-row page, so the load of a second page can be checked.
            JsonObject copy = server.store().get("routes", "6").deepCopy();
            copy.addProperty("nombre", "Via Girona " + i);
            server.store().add("routes", copy);
        }
        MainActivity a = main();
        RecyclerView menu = services(a);
        // The three top-level rows are the same before and after filtering: the filter replaces
        // the adapter, not these labels.
        assertEquals(List.of("Rutas", "Servicios", "Agenda"), rows(menu));
        filter(a, menu, "España", "Cataluña", "Girona");
        assertEquals(List.of("Rutas", "Servicios", "Agenda"), rows(menu));
        // Rutas has one option left in Girona (Ciclismo): its options show at once
        tap(menu, "Rutas");
        assertEquals(List.of("Carretera", "Montaña"), rows(menu));
        tap(menu, "Carretera");
        // The first page holds 20 rows, so the list is complete only after the next page is
        // fetched.
        waitFor(() -> rows(menu).size() == 20);
        assertTrue(rows(menu).get(0).startsWith("Vies Verdes"));
        // Vuelta a la Serra must be missing from the first page of the filtered list, which shows
        // the filter reached this option's list.
        assertFalse(String.join(" ", rows(menu)).contains("Vuelta a la Serra"));
        // the next page comes by offset when the list is scrolled to its end
        int exactly = View.MeasureSpec.EXACTLY;
        // A RecyclerView that was never measured and laid out does not move on scrollBy, so the
        // end-of-list trigger would never fire without a fixed size.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
        menu.layout(0, 0, 480, 800);
        // Scrolls on every poll because the next page arrives asynchronously; 23 rows in all means
        // the second page brought 3, and the last copy, number 21, lands at index 22.
        waitFor(() -> {
            menu.scrollBy(0, 5000);
            return menu.getAdapter().getItemCount() == 23;
        });
        assertTrue(rows(menu).get(22).startsWith("Via Girona 21"));
    }

    @Test
    public void pagingGoesOnAfterAPageLostToTheNetwork() {
        for (int i = 0; i < 60; i++) {
            // Sixty extra copies each of route 6 and point 1 give both the route list and the
            // point list several pages.
            server.store().add("routes", server.store().get("routes", "6").deepCopy());
            server.store().add("points", server.store().get("points", "1").deepCopy());
        }
        MainActivity a = main();
        // The same lost-page check runs on a route list and on a point list.
        for (String[] path : new String[][] {{"Rutas", "Ciclismo", "Carretera"}, {"Servicios", "Alojamiento"}}) {
            RecyclerView list = services(a);
            for (String option : path) tap(list, option);
            waitFor(() -> list.getAdapter().getItemCount() == 20);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            // Cleared so that the only onFailure entry looked for is the one from the failed page
            // request.
            ShadowLog.clear();
            // A closed local port makes the next page request fail; the test relies on the
            // property being read again per request, since switching it back later must take
            // effect without rebuilding the activity.
            System.setProperty("quamefen.server", "http://127.0.0.1:1/");
            waitFor(() -> {
                // Stops as soon as a failure is logged under the tag onFailure, scrolling to the
                // end until then to trigger the page request.
                if (!ShadowLog.getLogsForTag("onFailure").isEmpty()) return true;
                list.scrollBy(0, 5000);
                return false;
            });
            System.setProperty("quamefen.server", server.url());
            // scrolled back up a little and down to the end again
            waitFor(() -> {
                // Scrolling up and then down again reaches the end of the list anew, which must
                // ask for the lost page once more; more than 20 rows proves paging did not stay
                // stuck after the failure.
                list.scrollBy(0, -200);
                list.scrollBy(0, 5000);
                return list.getAdapter().getItemCount() > 20;
            });
        }
    }

    /** A row bound to an item with a photo, then reused for one without: it keeps no photo. */
    private void reusedRow(RecyclerView rv, String withPhoto, String without) {
        // Waits for the item without a photo, so both items are on the list before their positions
        // are taken.
        waitFor(() -> rv.getAdapter() != null && rows(rv).stream().anyMatch(r -> r.startsWith(without)));
        List<String> rows = rows(rv);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        // One holder of the first row's view type is bound twice, the way RecyclerView reuses one
        // view for different items.
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(0));
        ImageView image = h.itemView.findViewById(R.id.iv_image);
        // A real size is given before binding so the image view has non-zero bounds when the photo
        // is loaded into it.
        h.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        h.itemView.layout(0, 0, 480, 400);
        ad.bindViewHolder(h, rows.indexOf(rows.stream().filter(r -> r.startsWith(withPhoto)).findFirst().get()));
        // The photo loads asynchronously; waiting for it proves the holder really showed a photo
        // before it is bound again.
        waitFor(() -> image.getDrawable() != null);
        ad.bindViewHolder(h, rows.indexOf(rows.stream().filter(r -> r.startsWith(without)).findFirst().get()));
        // Checked right after the second bind with no wait, so the adapter must clear the image at
        // bind time when the item has no photo.
        assertNull(image.getDrawable());
    }

    @Test
    public void rowsOfItemsWithoutPhotosShowNoEarlierPhoto() {
        // An empty fotos array on one route, point, event and travel gives each list an item
        // without a photo.
        for (String[] t : new String[][] {{"routes", "5"}, {"points", "2"}, {"events", "2"}, {"travels", "2"}})
            server.store().get(t[0], t[1]).add("fotos", new com.google.gson.JsonArray());
        MainActivity a = main();
        // Each path is menu options followed by two item names, one with a photo and one without,
        // both on the same list.
        String[][] lists = {{"Rutas", "Ciclismo", "Carretera", "Vuelta a la Serra", "Costa del Garraf"},
                {"Servicios", "Alojamiento", "Hotel Sóller Bike", "Hostal Palma Centro"},
                {"Agenda", "Eventos", "Marxa Cicloturista Serra", "Trail Tramuntana"}, {"Agenda", "Viajes", "Mallorca en 5 días", "Costa Brava en bici"}};
        for (String[] path : lists) {
            RecyclerView menu = services(a);
            // path.length - 2 leaves out the two item names, which reusedRow uses.
            for (int i = 0; i < path.length - 2; i++) tap(menu, path[i]);
            reusedRow(menu, path[path.length - 2], path[path.length - 1]);
        }
    }

    @Test
    public void aListCategoryWithOnePointInTheAreaOpensItDirectly() {
        MainActivity a = main();
        RecyclerView menu = services(a);
        filter(a, menu, "España", "Cataluña", "Barcelona");
        tap(menu, "Servicios");
        // Barcelona's Servicios menu offers only these two options after the filter.
        assertEquals(List.of("Restaurantes", "Turismo"), rows(menu));
        // The area has a single restaurant, so tapping the option skips the list and opens that
        // point's detail at once.
        tap(menu, "Restaurantes");
        assertEquals("La Bicicleta", text(top(a, PoiFragment.class).getView(), R.id.tv_name));
    }

    @Test
    public void mapOfPointsMarkerOpensItsPoint() throws Exception {
        MainActivity a = main();
        RecyclerView menu = services(a);
        tap(menu, "Servicios");
        tap(menu, "Fuentes");
        DashboardFragment d = top(a, DashboardFragment.class);
        // Markers are added after the map fragment's delay, so each poll first advances the clock;
        // the Fuentes option has two points.
        waitFor(() -> later() && markers(d).size() == 2);
        assertTrue(d.getView().findViewById(R.id.map_fragment).isShown());
        // Titles are sorted so the check does not depend on the order of the map's overlays.
        assertEquals("Font de sa Teula Font des Noguer", markers(d).stream().map(Marker::getTitle).sorted().collect(Collectors.joining(" ")));
        tapMarker(markers(d).stream().filter(m -> m.getTitle().equals("Font des Noguer")).findFirst().get());
        PoiFragment p = top(a, PoiFragment.class);
        assertEquals("Font des Noguer", text(p.getView(), R.id.tv_name));
    }

    @Test
    public void routeDetailFavouriteShareEditMapDelete() {
        MainActivity a = main();
        open(a, "Rutas", "Ciclismo", "Montaña", "Cap de Formentor");
        RouteFragment r = top(a, RouteFragment.class);
        View v = r.getView();
        waitFor(() -> text(v, R.id.tv_name).equals("Cap de Formentor"));
        // Distance is shown with one decimal and a Km suffix.
        assertEquals("38.6 Km", text(v, R.id.tv_distance));
        // score 4 of 6: four marks in the selected colour, the rest plain
        int grey = ContextCompat.getColor(a, R.color.grey_semi_translucent), white = ContextCompat.getColor(a, R.color.white);
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP), ((ImageView) v.findViewById(R.id.iv_score_3)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP), ((ImageView) v.findViewById(R.id.iv_score_4)).getColorFilter());
        // favourite
        v.findViewById(R.id.fav_iv).performClick();
        // The favourite is sent to the server asynchronously, so the store is polled.
        waitFor(() -> favorite("ruta", "2"));
        // share to another app: the route's permalink
        v.findViewById(R.id.share_iv).performClick();
        // The negative button of the share dialog shares to another app; the positive one
        // publishes to the wall, as routeOfANewsItemOnItsMap shows.
        button(DialogInterface.BUTTON_NEGATIVE);
        Intent share = next(a);
        assertEquals(Intent.ACTION_SEND + " http://www.routeshare.example/ruta/ruta-2", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // edit my route: title, score, public
        assertTrue(v.findViewById(R.id.edit_tv).isShown());
        v.findViewById(R.id.edit_tv).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_title)).setText("Formentor al alba");
        String body = "Salida al alba desde el puerto, subida al faro y vuelta por la costa.";
        ((EditText) edit.findViewById(R.id.et_body)).setText(body);
        // Tapping score mark 4 stores nivel 5, as the store check below shows: marks count from
        // zero and levels from one.
        edit.findViewById(R.id.iv_score_4).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(v, R.id.tv_name).equals("Formentor al alba"));
        JsonObject edited = server.store().get("routes", "2");
        // Name and level are read from the store, so the edit must have reached the server, not
        // just the screen.
        assertEquals("Formentor al alba 5", edited.get("nombre").getAsString() + " " + edited.get("nivel").getAsString());
        // view more shows the new description
        TextView description = v.findViewById(R.id.tv_description);
        // The description is collapsed after a deferred layout pass, hence later() in each poll;
        // the Ver más link is the first ClickableSpan in the text and is fired through its
        // onClick.
        waitFor(() -> later() && text(v, R.id.tv_description).endsWith("Ver más"));
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        waitFor(() -> later() && text(v, R.id.tv_description).equals(body + " Ver menos"));
        // its map with the track
        v.findViewById(R.id.bt_map).performClick();
        RouteMapFragment m = top(a, RouteMapFragment.class);
        // The first child fragment's view is the MapView; the track is a Polyline overlay added
        // once the route data has arrived.
        MapView map = (MapView) m.getChildFragmentManager().getFragments().get(0).getView();
        waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        // editing from the map (toolbar icon): marks past the chosen score turn grey
        a.getToolbar().findViewById(R.id.friends_filter_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_score_1).performClick();
        // Choosing mark 1 turns mark 2 grey.
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_score_2)).getColorFilter());
        ShadowDialog.getLatestDialog().dismiss();
        // a new title alone keeps the route's level
        a.getToolbar().findViewById(R.id.friends_filter_iv).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_title)).setText("Formentor");
        button(DialogInterface.BUTTON_POSITIVE);
        // edited is the object the store holds, so this poll sees the server's write of the new
        // title.
        waitFor(() -> edited.get("nombre").getAsString().equals("Formentor"));
        // Saving with only the title changed leaves nivel at 5.
        assertEquals("5", edited.get("nivel").getAsString());
        // delete my route from its map: the map closes; the detail under it is refused (gone), then leaves once deleted
        a.getToolbar().findViewById(R.id.delete_iv).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting from the map removes the route from the store and takes the map fragment off
        // the screen.
        waitFor(() -> server.store().get("routes", "2") == null && !m.isAdded());
        v.findViewById(R.id.delete_tv).performClick();
        // Deleting again from the detail gets the server's not-found answer, shown as a toast, and
        // the detail stays.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ruta no encontrado", toast());
        // Putting the route back lets the next delete succeed, after which the detail fragment is
        // removed too.
        server.store().t("routes").add(edited);
        v.findViewById(R.id.delete_tv).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.store().get("routes", "2") == null && !r.isAdded());
    }

    @Test
    public void routeDetailLeftBeforeItsAnswerOrGoneFromTheServer() {
        MainActivity a = main();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        RecyclerView routes = listWith(top(a, FavoritesFragment.class).getView(), R.id.routes_rv, "Vuelta a la Serra");
        // the server answers once the screen is left
        synchronized (server) {
            tap(routes, "Vuelta a la Serra");
            top(a, RouteFragment.class);
            a.getSupportFragmentManager().popBackStackImmediate();
        }
        // The loading dialog must still close although its screen was left before the answer came.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // gone: the server's message, no loader; favourite and share have no route yet
        server.store().t("routes").remove(server.store().get("routes", "1"));
        tap(routes, "Vuelta a la Serra");
        assertEquals("Ruta no encontrado", toast());
        View r = top(a, RouteFragment.class).getView();
        // The loader is hidden after the error answer.
        assertFalse(r.findViewById(R.id.loader_iv).isShown());
        // With no route loaded, favourite and share are clicked only to show they do not crash;
        // nothing is asserted about them.
        r.findViewById(R.id.fav_iv).performClick();
        r.findViewById(R.id.share_iv).performClick();
    }

    @Test
    public void routeOfANewsItemOnItsMap() {
        MainActivity a = main();
        // A home row carrying a route opens the route map directly, with its options card shown.
        tap(listWith(top(a, HomeFragment.class).getView(), R.id.rv_values, "Vuelta a la Serra"), "Vuelta a la Serra");
        RouteMapFragment m = top(a, RouteMapFragment.class);
        View v = m.getView();
        assertTrue(v.findViewById(R.id.options_cv).isShown());
        // liked already (2 likes): tapping takes my like back
        assertEquals("2", text(v, R.id.like_tv));
        v.findViewById(R.id.like_iv).performClick();
        // The like count drops from 2 to 1 once the server has answered.
        waitFor(() -> text(v, R.id.like_tv).equals("1"));
        assertTrue(server.store().where("likes", "key", "ruta:1").anyMatch(l -> l.get("idusuario").getAsString().equals("1")
                && l.get("accion").getAsString().equals("2")));
        // a favourite already: tapping removes it
        assertTrue(favorite("ruta", "1"));
        v.findViewById(R.id.fav_iv).performClick();
        // Removing the favourite takes its row out of the store.
        waitFor(() -> !favorite("ruta", "1"));
        // share: publish to my wall
        v.findViewById(R.id.share_iv).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        Intent publish = next(a);
        // The positive share button starts PublishActivity with the route id in the idRuta extra.
        assertEquals(PublishActivity.class.getName() + " 1", publish.getComponent().getClassName() + " " + publish.getStringExtra("idRuta"));
        // how to arrive: navigation to the start of the track
        v.findViewById(R.id.bt_how_to_arrive).performClick();
        // The geo URI carries the track's start both as position and as query, so a navigation app
        // can route to it.
        assertEquals("geo:39.7667,2.715?q=39.7667,2.715", next(a).getDataString());
    }

    @Test
    public void pointAndEventDetail() {
        // Cleared so index 0 below is this test's first screen hit.
        Tracker.SENT.clear();
        MainActivity a = main();
        View v = point(a, "Alquiler de bicis", "Bici Rent Pollença");
        waitFor(() -> analytics("idpunto", "6"));
        // The screen name is the ga_screen_poi string formatted with the point's name.
        assertEquals(a.getString(R.string.ga_screen_poi, "Bici Rent Pollença"), Tracker.SENT.get(0).get("screenName"));
        v.findViewById(R.id.fav_iv).performClick();
        waitFor(() -> favorite("punto", "6"));
        v.findViewById(R.id.share_iv).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("punto-6", next(a).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Alquilar", text(v, R.id.bt_1));
        v.findViewById(R.id.bt_1).performClick();
        // Alquilar loads a page from the test server inside the app's web view fragment, built
        // from the point's id.
        assertEquals(server.url() + "web/alquiler-6", loaded(a));
        assertEquals(a.getString(R.string.alquiler), text(v, R.id.bt_rent));
        v.findViewById(R.id.bt_rent).performClick();
        // The rent button loads a booking platform URL built from the point's two keys.
        assertEquals("https://platform.yourentabike.com?platformApiKey=plt-rent-6&apikey=key-rent-6", loaded(a));
        // an event
        open(a, "Agenda", "Eventos", "Marxa Cicloturista Serra");
        View e = top(a, PoiFragment.class).getView();
        waitFor(() -> analytics("idevento", "1"));
        // An event hides the comments button but shows phone and e-mail.
        assertFalse(e.findViewById(R.id.bt_comments).isShown());
        assertTrue(e.findViewById(R.id.tv_phone).isShown() && e.findViewById(R.id.tv_email).isShown());
        e.findViewById(R.id.fav_iv).performClick();
        waitFor(() -> favorite("evento", "1"));
        assertEquals(a.getString(R.string.inscripcion), text(e, R.id.bt_rent));
        e.findViewById(R.id.bt_rent).performClick();
        // An event's rent button is relabelled for inscription and loads the event's sign-up page.
        assertEquals(server.url() + "web/inscripcion-marxa", loaded(a));
    }

    @Test
    public void aFavouriteAnsweredAfterThePointWasLeftIsKept() {
        MainActivity a = main();
        View v = point(a, "Alquiler de bicis", "Bici Rent Pollença");
        // The Punto in the fragment's arguments is the object the app updates when the favourite
        // answer comes; keeping a reference lets the test see that update after the fragment is
        // popped.
        Punto p = (Punto) top(a, PoiFragment.class).getArguments().getSerializable("poi");
        v.findViewById(R.id.fav_iv).performClick();
        a.getSupportFragmentManager().popBackStackImmediate();
        // The answer arrives after the point was left, and the flag must still be set to "1" on
        // the point.
        waitFor(() -> "1".equals(p.getFavorito()));
        assertTrue(favorite("punto", "6"));
    }

    @Test
    public void pointOnAMapAndNavigateToIt() {
        MainActivity a = main();
        point(a, "Alojamiento", "Hotel Sóller Bike").findViewById(R.id.bt_map).performClick();
        PoiMapFragment m = top(a, PoiMapFragment.class);
        waitFor(() -> later() && markers(m).size() == 1);
        assertEquals("Hotel Sóller Bike", markers(m).get(0).getTitle());
        m.getView().findViewById(R.id.bt_how_to_arrive).performClick();
        assertEquals("geo:39.7697,2.717?q=39.7697,2.717", next(a).getDataString());
    }

    private Dialog commentDialog(MainActivity a, String title, String body) {
        // Opens the comments of a fixed point, then the add dialog, and fills both fields; the
        // caller chooses a score and a button.
        point(a, "Alojamiento", "Hotel Sóller Bike").findViewById(R.id.bt_comments).performClick();
        View c = top(a, CommentFragment.class).getView();
        c.findViewById(R.id.add_comment_fb).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_title)).setText(title);
        ((EditText) d.findViewById(R.id.et_body)).setText(body);
        return d;
    }

    @Test
    public void commentWithAScoreOnAPoint() {
        MainActivity a = main();
        Dialog d = commentDialog(a, "Genial", "Taller propio y desayuno temprano.");
        d.findViewById(R.id.iv_score_3).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = listWith(top(a, CommentFragment.class).getView(), R.id.rv_values, "Taller propio");
        // Three rows after adding, with the new comment first.
        assertEquals(3, rows(list).size());
        assertTrue(rows(list).get(0).contains("Taller propio y desayuno temprano."));
        // Index 4 is the fifth valoraciones row, the new one after the four that are there before
        // any comment is added.
        JsonObject c = server.store().t("valoraciones").get(4);
        // Score mark 3 is stored as valoracion 4, the same offset as the route edit.
        assertEquals("poi 1 1 4 Genial", String.join(" ", c.get("tipo").getAsString(), c.get("idplace").getAsString(),
                c.get("idusuario").getAsString(), c.get("valoracion").getAsString(), c.get("titulo").getAsString()));
    }

    @Test
    public void commentWithNoTitleNorTextIsRefused() {
        MainActivity a = main();
        commentDialog(a, "", "");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Escribe un comentario".equals(ShadowToast.getTextOfLatestToast()));
        // The store still holds its four rows, so nothing was sent.
        assertEquals(4, server.store().t("valoraciones").size());
    }

    @Test
    public void aRefusedCommentIsToldAfterTheCommentsWereLeft() {
        MainActivity a = main();
        commentDialog(a, "", "");
        button(DialogInterface.BUTTON_POSITIVE);
        a.getSupportFragmentManager().popBackStackImmediate();
        // The refusal toast must still appear although the comment screen was popped before it was
        // shown.
        assertEquals("Escribe un comentario", toast());
    }

    @Test
    public void routesOfAnEventAndPointsOfATravel() {
        MainActivity a = main();
        open(a, "Agenda", "Eventos", "Marxa Cicloturista Serra");
        top(a, PoiFragment.class).getView().findViewById(R.id.bt_routes).performClick();
        // The routes button starts a separate activity; the intent the app fired is built into a
        // real PointRoutesActivity to go on with the test.
        PointRoutesActivity p = Robolectric.buildActivity(PointRoutesActivity.class, next(a)).setup().get();
        tap(listWith(p.getWindow().getDecorView(), R.id.rv_values, "Vuelta a la Serra"), "Vuelta a la Serra");
        View r = top(p, RouteFragment.class).getView();
        waitFor(() -> text(r, R.id.tv_name).equals("Vuelta a la Serra"));
        r.findViewById(R.id.bt_inscription).performClick();
        // Inscription from a route of the event opens the sign-up page in another app rather than
        // in the web view.
        assertEquals(server.url() + "web/inscripcion-marxa", next(p).getDataString());
        // the points of a travel: each one fetched when tapped
        open(a, "Agenda", "Viajes", "Mallorca en 5 días");
        TravelActivity t = Robolectric.buildActivity(TravelActivity.class, next(a)).setup().get();
        t.findViewById(R.id.bt_pois).performClick();
        PointRoutesActivity q = Robolectric.buildActivity(PointRoutesActivity.class, next(t)).setup().get();
        // a point removed since: its error answer opens nothing
        server.store().t("points").remove(server.store().get("points", "2"));
        tap(listWith(q.getWindow().getDecorView(), R.id.rv_values, "Ca'n Joan"), "Hostal Palma Centro");
        tap(listWith(q.getWindow().getDecorView(), R.id.rv_values, "Ca'n Joan"), "Ca'n Joan");
        View c = top(q, PoiFragment.class).getView();
        // The point detail shows its name and a comment count of 1.
        assertEquals("Ca'n Joan 1", text(c, R.id.tv_name) + " " + text(c, R.id.tv_comments_count));
    }

    @Test
    public void routesOfAnEventOneRemovedOneAnsweredInTheBackgroundThenUp() {
        logIn("ana@quamefen.test");
        // A copy of event 1 gets an extra route 99 that the store does not hold, and
        // PointRoutesActivity is built straight from it without going through the catalogue.
        JsonObject ev = server.store().get("events", "1").deepCopy();
        ev.getAsJsonArray("rutas").add(new Gson().fromJson("{idruta:'99',nombre:'Ruta retirada',imagen:''}", JsonObject.class));
        ActivityController<PointRoutesActivity> c = Robolectric.buildActivity(PointRoutesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PointRoutesActivity.class).putExtra("evento", new Gson().fromJson(ev, Evento.class))).setup();
        PointRoutesActivity p = c.get();
        RecyclerView rv = listWith(p.getWindow().getDecorView(), R.id.rv_values, "Ruta retirada");
        // a cell that showed the first route's picture, bound again to the route without one
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(h, 0);
        ImageView iv = h.itemView.findViewById(R.id.iv_image);
        // A red drawable is set directly after binding position 0, so no image loading has to be
        // waited for; binding position 1, whose imagen is empty, must clear it.
        iv.setImageDrawable(new ColorDrawable(Color.RED));
        ad.bindViewHolder(h, 1);
        assertEquals(null, iv.getDrawable());
        // the removed route's error answer opens nothing; the other one comes with the screen in the background
        tap(rv, "Ruta retirada");
        tap(rv, "Vuelta a la Serra");
        // The answer for the second route arrives while the activity is stopped; the route
        // fragment must still be pushed, shown by the back stack count, and be on screen after
        // resume.
        c.pause().stop();
        waitFor(() -> p.getSupportFragmentManager().getBackStackEntryCount() == 1);
        c.start().resume();
        top(p, RouteFragment.class);
        // Up closes the route, the next Up the screen
        p.onSupportNavigateUp();
        waitFor(() -> p.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertFalse(p.isFinishing());
        p.onSupportNavigateUp();
        assertTrue(p.isFinishing());
    }

    @Test
    public void travelDetail() {
        // a short description of just five lines (its labels are empty)
        server.store().get("travels", "1").addProperty("informacion", "Palma\nSóller\nPollença\nArtà\nAlcúdia");
        MainActivity a = main();
        open(a, "Agenda", "Viajes", "Mallorca en 5 días");
        TravelActivity t = Robolectric.buildActivity(TravelActivity.class, next(a)).setup().get();
        // Name, price and start date from the store are among the screen's visible texts.
        assertTrue(visibleTexts(t).containsAll(List.of("Mallorca en 5 días", "650", "2031-04-01")));
        assertTrue(t.findViewById(R.id.tv_phone).isShown() && t.findViewById(R.id.tv_email).isShown());
        waitFor(() -> analytics("idviaje", "1"));
        // favourite: stored for the travel
        t.findViewById(R.id.fav_iv).performClick();
        waitFor(() -> favorite("viaje", "1"));
        // User 1 has three favourites of all types once the travel is added.
        assertEquals(3, server.store().where("favorites", "idusuario", "1").count());
        t.findViewById(R.id.bt_moreInfo).performClick();
        // The more info dialog lists the travel's level and figures.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(List.of("Media", "320", "4200")));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_close).performClick();
        t.findViewById(R.id.tv_share).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("viaje-1", next(t).getStringExtra(Intent.EXTRA_TEXT));
        t.findViewById(R.id.tv_booking).performClick();
        // Booking loads the travel's booking page inside the app's web view fragment.
        assertEquals(server.url() + "web/reserva-viaje-1", loaded(t));
    }

    @Test
    public void webPageBackAndForward() {
        MainActivity a = main();
        tap(services(a), "Servicios");
        tap(top(a, DashboardFragment.class).getView().findViewById(R.id.rv_values), "Turismo");
        assertEquals(server.url() + "web/turismo", loaded(a));
        View v = top(a, WebViewFragment.class).getView();
        WebView w = v.findViewById(R.id.webView);
        // The back and forward buttons stay hidden while the web view has nowhere to go back to.
        assertFalse(v.findViewById(R.id.buttons_container).isShown());
        // the page shown, then a link followed inside it and loaded
        shadowOf(w).pushEntryToHistory(server.url() + "web/turismo");
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        w.loadUrl(server.url() + "web/turismo-rutas");
        shadowOf(w).pushEntryToHistory(server.url() + "web/turismo-rutas");
        waitFor(() -> v.findViewById(R.id.buttons_container).isShown());
        v.findViewById(R.id.back_tv).performClick();
        // Back and forward move the web view between the two history entries.
        assertEquals(server.url() + "web/turismo", w.getUrl());
        v.findViewById(R.id.forward_tv).performClick();
        assertEquals(server.url() + "web/turismo-rutas", w.getUrl());
    }

    @Test
    public void favouritesOpenTheirDetail() {
        MainActivity a = main();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        View f = top(a, FavoritesFragment.class).getView();
        RecyclerView points = listWith(f, R.id.points_rv, "Hotel Sóller Bike"), routes = listWith(f, R.id.routes_rv, "Vuelta a la Serra");
        // A product of 1 means each list holds exactly one row.
        assertEquals(1, rows(points).size() * rows(routes).size());
        tap(routes, "Vuelta a la Serra");
        View r = top(a, RouteFragment.class).getView();
        waitFor(() -> text(r, R.id.tv_name).equals("Vuelta a la Serra"));
        // Edit and delete are hidden on this route when it is opened from the favourites.
        assertFalse(r.findViewById(R.id.edit_tv).isShown() || r.findViewById(R.id.delete_tv).isShown());
        tap(points, "Hotel Sóller Bike");
        assertEquals("Hotel Sóller Bike", text(top(a, PoiFragment.class).getView(), R.id.tv_name));
    }

    @Test
    public void weatherForMyLocation() {
        // The device position the app reads for the weather screen in these tests.
        ShadowLocationServices.here = new double[] {41.95, 2.8};
        MainActivity a = main();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_weather);
        View w = top(a, WeatherFragment.class).getView();
        waitFor(() -> text(w, R.id.tv_address).equals("Girona"));
        // Five temperatures, one per day shown, each with a degree sign.
        assertEquals("16º 17º 19º 21º 22º", String.join(" ", text(w, R.id.tv_temperature_1), text(w, R.id.tv_temperature_2),
                text(w, R.id.tv_temperature_3), text(w, R.id.tv_temperature_4), text(w, R.id.tv_temperature_5)));
        // The first day is shown as a date, the following ones as full Spanish weekday names.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(w, R.id.tv_day_1));
        assertEquals(LocalDate.now().plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("es")), text(w, R.id.tv_day_2));
        // The icon is checked by the drawable resource it was created from, read through
        // Robolectric's drawable shadow.
        assertEquals(R.drawable.cloudy, shadowOf(((ImageView) w.findViewById(R.id.iv_ic_temperature_2)).getDrawable()).getCreatedFromResId());
    }
}
