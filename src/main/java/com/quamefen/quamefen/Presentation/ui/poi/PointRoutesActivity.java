/*
 * Shows, in a two-column grid, either the routes or the points attached to an event, a point or a
 * travel passed in the launching Intent, and opens a detail screen for the tapped item. onCreate
 * reads the extras and fills the grid once. A tap calls getRoute or getPoint. Each fetches details
 * from the REST service asynchronously, parses the JSON with Gson and adds RouteFragment_ or
 * PoiFragment over R.id.host_fragment on the back stack. onSupportNavigateUp pops those fragments
 * before it closes the activity.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntoItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntosAdapter;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PointRoutesActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Each of these comes from the Intent extra of the same name and may be null; onCreate checks
     * each one in turn.
     */
    private Evento evento;
    private Punto poi;
    private Viaje travel;

    private RecyclerView rv_values;
    private GridLayoutManager mLayoutManager;
    /**
     * Built once, by whichever refresh method runs first. While it is non-null, later refresh
     * calls change nothing, so the grid keeps the first list it was given.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Read from the "showPois" extra; it only matters for a travel, where it picks its points over
     * its routes.
     */
    private boolean showPois = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set View
        setContentView(R.layout.activity_point_routes);

        // Custom Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);

        rv_values = (RecyclerView) findViewById(R.id.rv_values);
        this.evento = (Evento) getIntent().getSerializableExtra("evento");
        this.poi = (Punto) getIntent().getSerializableExtra("poi");
        this.travel = (Viaje) getIntent().getSerializableExtra("travel");
        this.showPois = getIntent().getBooleanExtra("showPois", false);
        // The three checks are not exclusive, but only the first refresh call builds an adapter,
        // so the first source present wins: with both an event and a point in the Intent, the
        // event's routes are shown.
        if (this.evento != null && this.evento.getRutas() != null){
            refreshDataRoutes(evento.getRutas());
        }
        if (this.poi != null && this.poi.getRutas() != null){
            refreshDataRoutes(this.poi.getRutas());
        }
        // A travel is shown only when its routes list is non-null, even when showPois then shows
        // its points instead.
        if (this.travel != null && this.travel.getRutas() != null){
            if (showPois){
                refreshDataPois(this.travel.getPuntos());
            } else {
                refreshDataRoutes(this.travel.getRutas());
            }
        }
    }

    public void refreshDataRoutes(ArrayList<Evento.RutaEvento> options) {
        // If the layout has no list view, nothing is shown.
        if (rv_values == null) return;

        if (this.mAdapter == null) {
            mLayoutManager = new GridLayoutManager(this, 2);
            rv_values.setLayoutManager(mLayoutManager);
            // The click listener reads from the same list object the adapter shows, so the
            // position the adapter reports indexes this list directly.
            mAdapter = new PointRoutesAdapter(this, options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Evento.RutaEvento clickedRuta = options.get(position);
                    getRoute(clickedRuta);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }


    public void refreshDataPois(ArrayList<Punto> options) {
        if (rv_values == null) return;

        if (this.mAdapter == null) {
            mLayoutManager = new GridLayoutManager(this, 2);
            rv_values.setLayoutManager(mLayoutManager);
            // The arguments 1 and true are passed to PuntosAdapter as they stand. The isButton
            // flag is ignored, so any tap on a cell opens the point.
            mAdapter = new PuntosAdapter(this, options, 1, true, new PuntoItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean isButton) {
                    Punto clickedPoi = options.get(position);
                    // Only the id is sent on, and getPoint fetches the full point again from the
                    // server.
                    getPoint(clickedPoi.getId());
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    public void getRoute(Evento.RutaEvento rutaEvento){
        //Call to the API to get the Route details and go to the Route Fragment afterwards
        // Get user logged
        NewUser user = UserService.getNewUser(this);
        // Needs the user stored by UserService for its id. The reply arrives later on the
        // callback, so the grid stays usable while the request runs.
        Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(rutaEvento.getIdruta(), user.getId(), 1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                //If the call was correct we will have a list of routes
                if (response.body() == null) return;
                // The JsonArray is turned back into text and parsed again by Gson into a list of
                // Ruta. A TypeToken is used because a generic list type cannot be named by a class
                // literal.
                String strResponse = response.body().toString();
                Type listRuta = new TypeToken<List<Ruta>>() {
                }.getType();
                ArrayList<Ruta> resultRuta = new Gson().fromJson(strResponse, listRuta);
                // An empty array leaves the screen as it is. When several routes come back, only
                // the first is used. The fragment gets that full route together with the clicked
                // RutaEvento.
                if (resultRuta != null && resultRuta.size() > 0) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("route", resultRuta.get(0));
                    arguments.putSerializable("routeEvent", rutaEvento);
                    Fragment fragment = RouteFragment_.builder().build();
                    fragment.setArguments(arguments);
                    // Set new Fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.host_fragment, fragment);
                    // The back-stack entry makes getBackStackEntryCount() non-zero, which
                    // onSupportNavigateUp checks before removing the top fragment. The answer may
                    // come after the state was saved (screen in the background or rotated).
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // Network and conversion failures are only logged; nothing on screen changes.
                Log.e("onFailure", t.toString());
            }
        });
    }

    //Call to the api to get the point details and go to the poifragment afterwards
    public void getPoint(String id){
        String lSearchType = "0";
        String lLocationType = "0";
        // Get user logged
        NewUser user = UserService.getNewUser(this);
        // The clon sent with the request comes from MyConfig.getClon().
        int clon = MyConfig.getClon();
        Call<JsonObject> call = new RestClient().getApiService().getPoint(id, user.getId(), lSearchType, lLocationType, clon );
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) return;
                String strResponse = response.body().toString();
                //First get the point selected so that we can send it to the pointFragment
                Type point = new TypeToken<Punto>() {
                }.getType();
                // The reply is a single JSON object, so it is parsed straight into one Punto with
                // no list step.
                Punto lPunto = new Gson().fromJson(strResponse, point);
                Bundle arguments = new Bundle();
                // The place type is stored under the key "1" as the ordinal of TypePlace.poi, next
                // to the point under "poi".
                arguments.putInt("1", TypePlace.poi.ordinal());
                arguments.putSerializable("poi", lPunto);
                Fragment fragment = new PoiFragment();
                fragment.setArguments(arguments);
                // Set new Fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.host_fragment, fragment);
                // The answer may come after the state was saved, as with the routes.
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are only logged, as in getRoute.
                Log.e("onFailure", t.toString());
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // With nothing on the back stack, Up closes the activity.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            //Remove current fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The last entry of getFragments() is taken as the one on top. Only a BaseFragment
            // there is popped. Any other top fragment lets the activity finish, even with
            // back-stack entries left.
            Fragment oldFragment = getSupportFragmentManager().getFragments()
                    .get(getSupportFragmentManager().getFragments().size()-1);
            if (oldFragment instanceof BaseFragment){
                fragmentManager.popBackStack();
                // Returning false after popping the fragment keeps the activity open.
                return false;
            }
        }
        // Returning true tells the support action bar that Up was handled.
        this.finish();
        return true;
    }
}
