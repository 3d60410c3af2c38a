/*
 * Shows the stored user's favorite points and routes in two-column grids. onCreateView finds the
 * views, hides every section title and list, shows the empty message while results is 0, and then
 * starts getFavorites. getFavorites posts a JSON request through RestClient; the response is
 * parsed with Gson into Favorites. Each non-empty points or routes section is made visible, its
 * size is added to results and its adapter is built. updateViews then swaps the empty message for
 * the scroll view. Tapping an item opens a PoiFragment or RouteFragment through addDetailFragment,
 * with the item in the arguments.
 */
package com.quamefen.quamefen.Presentation.ui.favorites;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Favorites;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntoItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PuntosAdapter;
import com.quamefen.quamefen.Presentation.ui.dashboard.RutasAdapter;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesFragment extends BaseFragment {


    private TextView routes_title_tv;
    private RecyclerView routes_rv;
    private TextView points_title_tv;
    private RecyclerView points_rv;
    private TextView events_title_tv;
    private RecyclerView events_rv;
    private TextView travels_title_tv;
    private RecyclerView travels_rv;
    private TextView empty_tv;
    private RecyclerView.Adapter mRoutesAdapter;
    private RecyclerView.Adapter mPointsAdapter;
    private RecyclerView.Adapter mEventsAdapter;
    private RecyclerView.Adapter mTravelsAdapter;
    private GridLayoutManager mLayoutManager;
    private ScrollView scroll;
    /**
     * Running count of favorite items received, only ever increased here. For example, 3 points
     * plus 2 routes give 5, and updateViews then shows the scroll view.
     */
    private int results = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_favorites, container, false);

        routes_title_tv = root.findViewById(R.id.routes_title_tv);
        routes_rv = root.findViewById(R.id.routes_rv);
        points_title_tv = root.findViewById(R.id.points_title_tv);
        points_rv = root.findViewById(R.id.points_rv);
        events_title_tv = root.findViewById(R.id.events_title_tv);
        events_rv = root.findViewById(R.id.events_rv);
        travels_title_tv = root.findViewById(R.id.travels_title_tv);
        travels_rv = root.findViewById(R.id.travels_rv);
        empty_tv = root.findViewById(R.id.empty_tv);
        scroll = root.findViewById(R.id.scroll);

        routes_title_tv.setText(R.string.rutas);
        points_title_tv.setText(R.string.puntos);
        events_title_tv.setText(R.string.eventos);
        travels_title_tv.setText(R.string.viajes);


        // All sections start hidden. A section is made visible only when the response has at least
        // one item for it.
        routes_title_tv.setVisibility(View.GONE);
        points_title_tv.setVisibility(View.GONE);
        events_title_tv.setVisibility(View.GONE);
        travels_title_tv.setVisibility(View.GONE);



        routes_rv.setVisibility(View.GONE);
        points_rv.setVisibility(View.GONE);
        events_rv.setVisibility(View.GONE);
        travels_rv.setVisibility(View.GONE);

        // updateViews runs before the request so the empty message shows while results is still 0.
        // The asynchronous response calls it again.
        updateViews();
        getFavorites();
        return root;
    }

    private void updateViews() {
        if(results == 0){
            scroll.setVisibility(View.GONE);
            empty_tv.setVisibility(View.VISIBLE);

        }else{
            scroll.setVisibility(View.VISIBLE);
            empty_tv.setVisibility(View.GONE);

        }

    }

    private void getFavorites() {
        NewUser usuario = UserService.getNewUser(getActivity());
        // Stays null when no user is stored. Gson's addProperty then sends idusuario as JSON null.
        String usuarioId = null;
        if (usuario != null && usuario.getId() != null) {
            usuarioId = usuario.getId();
        }
        if (usuarioId == null && usuario != null) {
            usuarioId = UserService.getNewUser(getActivity()).getId();
        }

        JsonObject json = new JsonObject();
        try {
            // Request body: the user id, the language "es" and clon set to 1.
            json.addProperty("idusuario", usuarioId);
            json.addProperty("lang", "es");
            json.addProperty("clon", 1);


        } catch (JsonIOException e) {
            e.printStackTrace();
        }


        // The progress indicator is dismissed at the start of both callbacks, so it clears on
        // success, on an empty body and on failure.
        showProgress();
        RestClient mRestClient = new RestClient();
        Call<JsonObject> call;
        call = mRestClient.getApiService().getFavorites(json);

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // Retrofit gives a null body for unsuccessful responses. This returns before
                // updateViews, so the screen keeps its current state.
                if (response.body() == null) {
                    return;
                }

                // The JsonObject body is turned back into text and parsed again into the Favorites
                // type.
                String pois = response.body().toString();

                Type type = new TypeToken<Favorites>() {
                }.getType();

                Gson gson = new Gson();
                Favorites sections = gson.fromJson(pois, type);

                // Points are handled before routes. An empty or missing list leaves its section
                // hidden and adds nothing to results.
                if (sections != null) {
                    if (sections.getPuntos() != null && sections.getPuntos().size() > 0) {
                        results += sections.getPuntos().size();
                        points_title_tv.setVisibility(View.VISIBLE);
                        points_rv.setVisibility(View.VISIBLE);
                        refreshDataPoints(sections.getPuntos());
                    }
                    if (sections.getRutas() != null && sections.getRutas().size() > 0) {
                        results += sections.getRutas().size();
                        routes_title_tv.setVisibility(View.VISIBLE);
                        routes_rv.setVisibility(View.VISIBLE);

                        refreshDataRoutes(sections.getRutas());
                    }

                }
                // Runs after both sections, so the empty message disappears if either section had
                // items.
                updateViews();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();

                // A failed call is only logged, so the empty message stays shown.
                Log.e("onFailure", t.toString());
            }
        });

    }



    /**
     * Returns if the view was never created. The adapter is built only on the first call; later
     * calls keep the existing adapter and the list it was given. Each grid gets its own
     * GridLayoutManager, and the shared field keeps only the most recent one.
     */
    public void refreshDataPoints(final ArrayList<Punto> options) {

        if (points_rv == null) {
            return;
        }
        if (mPointsAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);

            points_rv.setLayoutManager(mLayoutManager);



            // The click handler reads the point at the clicked position from the same list given
            // to the adapter. It passes the point under "poi" and the poi type ordinal under key
            // "1".
            mPointsAdapter = new PuntosAdapter(getActivity(), options, 0, true, new PuntoItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean isButton) {
                    Punto poi = options.get(position);

                    Bundle arguments = new Bundle();
                    arguments.putInt("1", TypePlace.poi.ordinal());
                    arguments.putSerializable("poi", poi);

                    PoiFragment fragment = new PoiFragment();
                    fragment.setArguments(arguments);

                    addDetailFragment(fragment);

                }
            });
            points_rv.setAdapter(mPointsAdapter);
        }

    }

    public void refreshDataRoutes(final ArrayList<Ruta> options) {

        if (routes_rv == null) {
            return;
        }
        if (mRoutesAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);

            routes_rv.setLayoutManager(mLayoutManager);



            // Mirrors the points setup: it is built once and uses a two-column grid.
            mRoutesAdapter = new RutasAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Ruta route = options.get(position);
                    int clon = 0;
                    if (route.getClon() != null) {
                        clon = Integer.parseInt(route.getClon());
                    }

                    Bundle arguments = new Bundle();
                    arguments.putInt("1", TypePlace.route.ordinal());
                    arguments.putSerializable("routeId", route.getId());
                    // The clone value is sent as text. A route with a null clone yields the string
                    // "null" through the concatenation.
                    arguments.putSerializable("idclon", "" + route.getClon());


                    RouteFragment fragment = RouteFragment_.builder().build();
                    fragment.setArguments(arguments);

                    addDetailFragment(fragment);



                }
            });
            routes_rv.setAdapter(mRoutesAdapter);
        }

    }
}
