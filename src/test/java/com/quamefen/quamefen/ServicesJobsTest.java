package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J19-J30: services catalogue, maps, route / point / event / travel detail, comments, web page, favourites, weather. */
public class ServicesJobsTest extends AppTestCase {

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
        DashboardFragment f = top(a, DashboardFragment.class);
        RecyclerView rv = f.getView().findViewById(R.id.rv_values);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** The newest fragment of the class on the activity's screen, once its view exists. */
    private <T extends Fragment> T top(FragmentActivity a, Class<T> c) {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            a.getSupportFragmentManager().getFragments().stream().filter(c::isInstance).map(c::cast)
                    .filter(f -> f.getView() != null).forEach(found::add);
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }

    /** Each row of a list as the screen shows it: the adapter's own row view, bound to the item. */
    private static List<View> rowViews(RecyclerView rv) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            rows.add(h.itemView);
        }
        return rows;
    }

    private static List<String> rows(RecyclerView rv) {
        return rowViews(rv).stream().map(v -> String.join(" ", visibleTexts(v))).collect(Collectors.toList());
    }

    /** Taps the row whose texts start with the text. */
    private static void tap(RecyclerView rv, String text) {
        for (View row : rowViews(rv)) {
            if (String.join(" ", visibleTexts(row)).startsWith(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows(rv));
    }

    /** Waits for a list under the view to show the text in a row, and gives the list. */
    private RecyclerView listWith(View root, int id, String text) {
        RecyclerView rv = root.findViewById(id);
        waitFor(() -> rv.getAdapter() != null && rows(rv).stream().anyMatch(r -> r.startsWith(text)));
        return rv;
    }

    private static void button(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
    }

    private Intent started(Activity a) {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private JsonObject row(String table, String id) {
        return server.store().get(table, id);
    }

    private boolean favorite(String type, String id) {
        return server.store().where("favorites", "idusuario", "1").anyMatch(f -> f.get("tipo").getAsString().equals(type)
                && f.get("iditem").getAsString().equals(id));
    }

    private static List<Marker> markers(Fragment host) {
        MapView map = (MapView) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaceMapFragment).findFirst().get().getView();
        List<Marker> markers = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) markers.add((Marker) o);
        return markers;
    }

    private static void tapMarker(Marker m) throws Exception {
        java.lang.reflect.Field f = Marker.class.getDeclaredField("mOnMarkerClickListener");
        f.setAccessible(true);
        ((Marker.OnMarkerClickListener) f.get(m)).onMarkerClick(m, null);
    }

    /** Lets the map calls that the map fragment defers by half a second run. */
    private static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return true;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void j19CatalogueByLocationFilterWithPaging() {
        for (int i = 0; i < 22; i++) {
            JsonObject copy = row("routes", "6").deepCopy();
            copy.addProperty("nombre", "Via Girona " + i);
            server.store().add("routes", copy);
        }
        MainActivity a = main();
        RecyclerView menu = services(a);
        assertEquals(List.of("Rutas", "Servicios", "Agenda"), rows(menu));
        // the location filter: country, region, province
        a.findViewById(R.id.location_filter_iv).performClick();
        RecyclerView filter = a.findViewById(R.id.filter_rv);
        tap(filter, "España");
        tap(filter, "Cataluña");
        tap(filter, "Girona");
        Object unfiltered = menu.getAdapter();
        a.findViewById(R.id.apply_filter_tv).performClick();
        waitFor(() -> menu.getAdapter() != unfiltered);
        assertEquals(List.of("Rutas", "Servicios", "Agenda"), rows(menu));
        // Rutas has one option left in Girona (Ciclismo): its options show at once
        tap(menu, "Rutas");
        assertEquals(List.of("Carretera", "Montaña"), rows(menu));
        tap(menu, "Carretera");
        waitFor(() -> rows(menu).size() == 20);
        assertTrue(rows(menu).get(0).startsWith("Vies Verdes"));
        assertFalse(String.join(" ", rows(menu)).contains("Vuelta a la Serra"));
        // the next page comes by offset when the list is scrolled to its end
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);
        waitFor(() -> {
            menu.scrollBy(0, 5000);
            return menu.getAdapter().getItemCount() == 23;
        });
        assertTrue(rows(menu).get(22).startsWith("Via Girona 21"));
    }

    @Test
    public void j20MapOfPointsMarkerOpensItsPoint() throws Exception {
        MainActivity a = main();
        RecyclerView menu = services(a);
        tap(menu, "Servicios");
        tap(menu, "Fuentes");
        DashboardFragment d = top(a, DashboardFragment.class);
        waitFor(() -> later() && markers(d).size() == 2);
        assertTrue(d.getView().findViewById(R.id.map_fragment).isShown());
        assertEquals("Font de sa Teula Font des Noguer", markers(d).stream().map(Marker::getTitle).sorted().collect(Collectors.joining(" ")));
        tapMarker(markers(d).stream().filter(m -> m.getTitle().equals("Font des Noguer")).findFirst().get());
        PoiFragment p = top(a, PoiFragment.class);
        assertEquals("Font des Noguer", text(p.getView(), R.id.tv_name));
    }

    @Test
    public void j21RouteDetailFavouriteShareEditMapDelete() {
        MainActivity a = main();
        RecyclerView menu = services(a);
        tap(menu, "Rutas");
        tap(menu, "Ciclismo");
        tap(menu, "Montaña");
        tap(listWith(top(a, DashboardFragment.class).getView(), R.id.rv_values, "Cap de Formentor"), "Cap de Formentor");
        RouteFragment r = top(a, RouteFragment.class);
        View v = r.getView();
        waitFor(() -> text(v, R.id.tv_name).equals("Cap de Formentor"));
        assertEquals("38.6 Km", text(v, R.id.tv_distance));
        // score 4 of 6: four marks in the selected colour, the rest plain
        int grey = ContextCompat.getColor(a, R.color.grey_semi_translucent), white = ContextCompat.getColor(a, R.color.white);
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP), ((ImageView) v.findViewById(R.id.iv_score_3)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP), ((ImageView) v.findViewById(R.id.iv_score_4)).getColorFilter());
        // favourite
        v.findViewById(R.id.fav_iv).performClick();
        waitFor(() -> favorite("ruta", "2"));
        // share to another app: the route's permalink
        v.findViewById(R.id.share_iv).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        Intent share = started(a);
        assertEquals(Intent.ACTION_SEND + " http://www.routeshare.example/ruta/ruta-2", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // edit my route: title, score, public
        assertTrue(v.findViewById(R.id.edit_tv).isShown());
        v.findViewById(R.id.edit_tv).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_title)).setText("Formentor al alba");
        edit.findViewById(R.id.iv_score_4).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(v, R.id.tv_name).equals("Formentor al alba"));
        assertEquals("Formentor al alba 5", row("routes", "2").get("nombre").getAsString() + " " + row("routes", "2").get("nivel").getAsString());
        // its map with the track
        v.findViewById(R.id.bt_map).performClick();
        RouteMapFragment m = top(a, RouteMapFragment.class);
        MapView map = (MapView) m.getChildFragmentManager().getFragments().get(0).getView();
        waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        a.getSupportFragmentManager().popBackStackImmediate();
        // delete my route
        v.findViewById(R.id.delete_tv).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row("routes", "2") == null);
    }
}
