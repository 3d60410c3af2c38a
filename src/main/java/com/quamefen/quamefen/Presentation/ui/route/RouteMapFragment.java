/*
 * Shows one saved route on an embedded map, with its recorded stats, categorized places and the
 * social actions of the news item it came from: like, comment, favorite and share. The route's
 * owner can also edit or delete it. onCreate picks the route and news item from the arguments, or
 * from a one-shot UserService slot. onCreateView builds the map child fragment and wires the
 * toolbar icons, and onResume fills in the stats and sets the listeners. Network actions go
 * through RestClient's API service and show a progress indicator until the callback runs.
 * Successful calls change newRoute and mNew in place so the screen stays in step without a reload.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewCategorizedPlacesRoute;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.decorators.DividerItemDecoration;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Depends on BaseFragment for the progress indicator, parseErrorMessage and addDetailFragment, and
 * on a MainActivity host for the toolbar icons it borrows.
 */
public class RouteMapFragment extends BaseFragment {
    protected TextView tv_speed;
    protected TextView tv_speed_average;
    protected TextView tv_speed_min;
    protected TextView tv_speed_min_title;
    protected TextView tv_speed_max;
    protected TextView tv_time;
    protected TextView bt_how_to_arrive;
    protected View
            ib_stop,
            ib_menu,
            vg_screen_lock,
            vg_velocity_current,
            vg_velocity_stats,
            vg_separator_stop, content_map;
    protected ImageView ib_play, fab_lock, like_iv, comment_iv, fav_iv, share_iv;
    protected TextView like_tv;
    protected TextView tv_slope, tv_distance_traveled;
    protected LinearLayout vg_data;
    protected RecyclerView rv_values;
    protected CardView options_cv;
    /**
     * Colour filter for unselected level stars in the edit dialog; tintGray applies it with
     * SRC_ATOP.
     */
    protected int grey_semi_translucent;
    /**
     * The route being shown. It is set in onCreate before any view exists, so onCreateView and
     * onResume can rely on it being resolved already. Favorite and edit successes change it in
     * place.
     */
    private Ruta newRoute;
    /**
     * News item the route was opened from. When null, onCreateView hides the options card and the
     * like count is not filled in.
     */
    private New mNew;
    /**
     * Created on the first refreshCategorizedPois call and kept. Later calls leave the adapter and
     * its list as they are.
     */
    private RecyclerView.Adapter mAdapter;
    private Menu menu;
    private ImageView delete_iv;
    private ImageView edit_iv;
    private ImageView sos_iv;
    /**
     * Map child fragment created in onCreateView. onResume and the place-list clicks use it, so
     * they must run after the view is built.
     */
    private PlaceMapFragment placeMapFragment;
    /**
     * Route level sent by the edit upload. editRoute seeds it and the star listeners in
     * handleScore overwrite it.
     */
    private int score;
    private Route route;

    /**
     * Pops the whole child back stack first, so the map never stacks on an earlier entry. It then
     * replaces the container's content, tagged with the fragment's simple class name.
     */
    protected void replaceFragment(int container, Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Inflates the layout, binds the view fields, takes over toolbar icons when hosted by
     * MainActivity and embeds the map with the route drawn on it. Data is filled in later by
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_map_fragment, container, false);

        like_tv = (TextView) view.findViewById(R.id.like_tv);
        like_iv = (ImageView)view.findViewById(R.id.like_iv);
        comment_iv = (ImageView)view.findViewById(R.id.comment_iv);
        fav_iv = (ImageView)view.findViewById(R.id.fav_iv);
        share_iv = (ImageView)view.findViewById(R.id.share_iv);
        options_cv = (CardView)view.findViewById(R.id.options_cv);
        bt_how_to_arrive = (TextView) view.findViewById(R.id.bt_how_to_arrive);
        tv_speed = (TextView) view.findViewById(R.id.tv_speed);
        tv_speed_average = (TextView) view.findViewById(R.id.tv_speed_average);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_slope = (TextView) view.findViewById(R.id.tv_slope);
        tv_distance_traveled = (TextView) view.findViewById(R.id.tv_distance_traveled);
        tv_speed_max = (TextView) view.findViewById(R.id.tv_speed_max);
        tv_speed_min = (TextView) view.findViewById(R.id.tv_speed_min);
        vg_data = (LinearLayout) view.findViewById(R.id.vg_data);

        // Toolbar changes need the MainActivity host. Under any other host, sos_iv, delete_iv and
        // edit_iv stay null, and onPause and onResume check for that.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.tintToolbar();
            mainActivity.showNewsFilter(false);
            Toolbar toolbar = mainActivity.getToolbar();
            // The SOS icon is hidden while a route is shown. onPause puts it back as MyConfig
            // decides.
            sos_iv = toolbar.findViewById(R.id.sos_iv);
            sos_iv.setVisibility(View.GONE);

            delete_iv = (ImageView) toolbar.findViewById(R.id.delete_iv);
            delete_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeletePopup();
                }
            });

            // The toolbar's friends-filter icon is reused as the edit button by swapping its
            // drawable. onPause swaps back to the filter icon.
            edit_iv = toolbar.findViewById(R.id.friends_filter_iv);
            edit_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.edit));
            edit_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editRoute();
                }
            });
            // Both icons start hidden. onResume shows them only when the signed-in user owns the
            // route.
            delete_iv.setVisibility(View.GONE);
            edit_iv.setVisibility(View.GONE);
        }

        // The like count comes from the news item, so without one the whole options card is
        // hidden.
        if(mNew != null){
            String cantidad = "" + mNew.getLikes();
            like_tv.setText(cantidad);
        }else{
            options_cv.setVisibility(View.GONE);
        }

        // The map is replaced before the route is drawn, so showNewPlace works on the fragment
        // that is now in the container.
        placeMapFragment = PlaceMapFragment.getInstance();
        replaceFragment(R.id.map_fragment, placeMapFragment);
        if (newRoute != null) {
            // Draws the route with its own id, then turns off navigation controls so the map acts
            // only as a viewer.
            placeMapFragment.showNewPlace(newRoute, null, true, newRoute.getId(), null);
            placeMapFragment.disableNavigationControls();

            // Directions are wired only when a start latitude is present. Both start coordinates
            // must parse as doubles, for example "40.41" gives 40.41, or parseDouble throws here.
            if(!newRoute.getLat_inicio().isEmpty()){
                double latitud = Double.parseDouble(newRoute.getLat_inicio());
                double longitud = Double.parseDouble(newRoute.getLong_inicio());

                bt_how_to_arrive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        placeMapFragment.navigateTo(latitud, longitud);
                    }
                });
            }
        }

        return view;
    }

    /**
     * Resolves which route to show. Bundle arguments take priority; otherwise the route left in
     * UserService for viewing is used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The "route" and "new" keys must hold a Ruta and a New as Serializables, or the casts
            // fail.
            newRoute = (Ruta) bundle.getSerializable("route");
            mNew = (New) bundle.getSerializable("new");
        }

        if(newRoute == null){
            // The stored route is cleared right after it is read, so it is shown only once and a
            // later screen does not pick it up by mistake.
            newRoute = UserService.getRouteForView(getActivity());
            UserService.setRouteForView(getActivity(), null);
        }
    }

    /**
     * Edit and delete start hidden and are shown only when the route's idusuario equals the
     * signed-in user's id. A route with no owner id keeps them hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_route_detail, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem edit = menu.findItem(R.id.action_edit);
        edit.setVisible(false);
        MenuItem delete = menu.findItem(R.id.action_delete);
        delete.setVisible(false);

        NewUser user = UserService.getNewUser(getActivity());
        // getNewUser must return a user here, since getId is called without a null check.
        String idUsuario = user.getId();

        if(newRoute != null && newRoute.getIdusuario() != null){
            if(newRoute.getIdusuario().equals(idUsuario)){
                if(menu != null && edit != null){
                    edit.setVisible(true);
                    delete.setVisible(true);
                }
            }
        }
    }

    /**
     * The menu's edit and delete run the same handlers as the toolbar icons. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_edit:
                editRoute();
                return true;
            case R.id.action_delete:
                showDeletePopup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for confirmation. Only the positive button deletes; the dialog is dismissed before the
     * request starts.
     */
    private void showDeletePopup(){
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        alt_bld.setTitle(R.string.eliminar_ruta);
        alt_bld.setPositiveButton(R.string.si,
                (dialog, id) -> {
                    dialog.dismiss();
                    deleteRoute();
                });

        alt_bld.setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
        alt_bld.show();
    }

    /**
     * Asks the server to delete the route for the signed-in user. On success the screen is closed
     * by a back press.
     */
    private void deleteRoute(){
        NewUser user = UserService.getNewUser(getActivity());
        String idUsuario = null;
        if (user != null && user.getId() != null) {
            idUsuario = user.getId();
        }

        if(idUsuario == null){
            idUsuario = UserService.getNewUser(getActivity()).getId();
        }

        // The body names the user, a fixed "es" language, the route id and the route's clon.
        JsonObject body = new JsonObject();
        try {
            body.addProperty("idusuario", idUsuario);
            body.addProperty("lang", "es");
            body.addProperty("idruta", this.newRoute.getId());
            body.addProperty("clon", newRoute.getClon());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        new RestClient().getApiService().deleteRoute(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // The response can arrive after the user has left. isAdded guards every UI step
                // after the progress indicator is dismissed.
                if (!isAdded()) return;
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                } else {
                    // The route is gone: leave its map.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                if (isAdded()) showAlert(t.toString());
            }
        });
    }

    /**
     * When hosted by MainActivity, puts the shared toolbar back as other screens expect: filter
     * icon restored, SOS shown as MyConfig says, edit and delete hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (edit_iv != null) {
            edit_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filter_user));
            sos_iv.setVisibility(MyConfig.showSosButton() ?
                    View.VISIBLE : View.INVISIBLE);
            edit_iv.setVisibility(View.GONE);
            delete_iv.setVisibility(View.GONE);
        }
    }

    /**
     * Runs each time the screen returns. It re-tints the toolbar, refreshes the favorite icon and
     * owner icons, fills stats and places, passes the route to the map and re-attaches every
     * action listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.tintToolbar();
            mainActivity.showNewsFilter(false);
        }

        // Undoes the SOS visibility that onPause restored.
        if(sos_iv != null){
            sos_iv.setVisibility(View.GONE);
        }

        if(newRoute != null){
            if(newRoute.getFavorito() != null){
                // A favorito of "0" shows the empty star and any other non-null value shows the
                // full one. A null value leaves the layout's default icon.
                if(newRoute.getFavorito().equals("0")){
                    fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                }else{
                    fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                }
            }

            NewUser nu = UserService.getNewUser(getActivity());
            String idUser = nu.getId();

            if(newRoute != null && newRoute.getIdusuario() != null){
                if(newRoute.getIdusuario().equals(idUser)){
                    // Owner icons exist only under a MainActivity host, where onCreateView found
                    // them.
                    if(edit_iv!= null){
                        delete_iv.setVisibility(View.VISIBLE);
                        edit_iv.setVisibility(View.VISIBLE);
                        edit_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.edit));
                    }
                }
            }

            // The place strip is set up only when the route has at least one category.
            if(newRoute.getCategorizedPlacesRoutes() != null && newRoute.getCategorizedPlacesRoutes().size() > 0){
                refreshCategorizedPois(newRoute.getCategorizedPlacesRoutes());
            }

            if(newRoute.getRouteStats() != null ){
                NewRouteStats newRouteStats ;
                // Only the first stats entry is shown. An empty or missing stats list hides the
                // whole data block instead.
                if(newRoute.getRouteStats().size() > 0){
                    newRouteStats = newRoute.getRouteStats().get(0);
                    if(tv_speed != null){
                        // The slope string is parsed and truncated toward zero, for example "12.7"
                        // shows "12 m" and "-3.9" shows "-3 m".
                        int desnivel = (int)Double.valueOf(newRouteStats.getSlope()).doubleValue();
                        tv_slope.setText(desnivel + " m");
                        tv_distance_traveled.setText(newRouteStats.getDistance() + " km");
                        // Average and maximum speed are truncated the same way, for example "23.9"
                        // shows "23 km/h". Each must be a numeric string or parsing throws.
                        int speed = (int)Double.parseDouble(newRouteStats.getSpeedAverage());
                        tv_speed_average.setText(speed + " km/h");
                        int speedMax = (int)Double.parseDouble(newRouteStats.getSpeedMax());
                        tv_speed_max.setText(speedMax + " km/h");
                        tv_time.setText(newRouteStats.getTime());
                        if(newRouteStats.getTime() != null){
                            // The time holds seconds as a number string. For "3725.6", tiempo is
                            // 3725, which gives 1 hour, 3725 % 3600 / 60 = 2 minutes and 3725 % 60
                            // = 5 seconds, so "01:02:05". This overwrites the raw text set just
                            // above.
                            int tiempo = (int)Float.valueOf(newRouteStats.getTime()).floatValue();
                            int hours = tiempo / 3600;
                            int minutes = tiempo % 3600 / 60;
                            int seconds = tiempo % 60;
                            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            tv_time.setText(timeString);
                        }
                    }
                }else{
                    vg_data.setVisibility(View.GONE);
                }
            }else{
                vg_data.setVisibility(View.GONE);
            }

            if(mNew != null){
                placeMapFragment.setNewRoute(newRoute);
            }else{
                placeMapFragment.setNewRoute(newRoute);
            }

            // Applies the track colour resolved by BaseApp.getColor from colorPrimaryDark with
            // trackColor as the fallback, after the route has been handed to the map.
            placeMapFragment.setupViews(BaseApp.getColor(getContext(), R.attr.colorPrimaryDark, R.color.trackColor));
        }

        if(mNew != null){
            // Only a stored like changes the icon here. Any other state keeps the layout's default
            // drawable.
            if(mNew.getUserAction() != null && mNew.getUserAction() == New.Interaccion.like){
                like_iv.setImageDrawable(getResources().getDrawable(R.drawable.like));
            }
        }

        // The like count and the comment icon both open the news detail screen with the news item
        // and the route.
        like_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newsDetail = new Intent(getActivity(), NewDetailActivity.class);
                newsDetail.putExtra("new", mNew);
                newsDetail.putExtra("route",  newRoute);
                startActivity(newsDetail);
            }
        });

        like_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current state: unlike when already liked, like
                // otherwise. The icon and count change in sendAction's callback, not here.
                if(mNew.getUserAction() != null && mNew.getUserAction() == New.Interaccion.like){
                    sendAction(New.Interaccion.unlike, mNew);
                }else{
                    sendAction(New.Interaccion.like, mNew);
                }
            }
        });

        comment_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newsDetail = new Intent(getActivity(), NewDetailActivity.class);
                newsDetail.putExtra("new", mNew);
                newsDetail.putExtra("route",  newRoute);
                startActivity(newsDetail);
            }
        });

        // Toggles the route as a favorite of the signed-in user.
        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewUser user = UserService.getNewUser(getActivity());
                String idUsuario = null;
                if (user != null && user.getId() != null) {
                    idUsuario = user.getId();
                }

                if(idUsuario == null){
                    idUsuario = UserService.getNewUser(getActivity()).getId();
                }

                JsonObject body = new JsonObject();
                try {
                    body.addProperty("idusuario", idUsuario);
                    body.addProperty("lang", "es");
                    body.addProperty("idruta", newRoute.getId());
                    // A favorito of "0" or null asks to add the favorite (true). Any other value
                    // asks to remove it (false).
                    if(newRoute.getFavorito() != null){
                        if(newRoute.getFavorito().equals("0")){
                            body.addProperty("favorito", true);
                        }else{
                            body.addProperty("favorito", false);
                        }
                    }else{
                        body.addProperty("favorito", true);
                    }

                    // Unlike deleteRoute, this call sends the route's clon under the key "idclon".
                    body.addProperty("idclon", newRoute.getClon());
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }

                showProgress();
                new RestClient().getApiService().setFavorite(body).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        // The local flag and icon flip only on a successful body. Failures are
                        // only logged, so the icon keeps its old state.
                        if (response.body() != null) {
                            // A missing value was sent as true, as "0" is.
                            if(newRoute.getFavorito() == null || newRoute.getFavorito().equals("0")){
                                newRoute.setFavorito("1");
                                fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                            }else{
                                newRoute.setFavorito("0");
                                fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        Log.e("onFailure", t.toString());
                    }
                });
            }
        });

        share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem(mNew);
            }
        });
    }

    /**
     * Sets up the horizontal strip of place categories once. Tapping a category zooms the map and
     * draws that category's places; tapping a place opens its detail.
     */
    private void refreshCategorizedPois(ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes) {
        // Without the list view there is nothing to fill, so the method does nothing.
        if (rv_values == null) return;
        rv_values.setVisibility(View.VISIBLE);
        if (mAdapter == null) {
            rv_values.setHasFixedSize(true);
            rv_values.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            rv_values.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, R.drawable.list_divider_white));
            mAdapter = new NewCategorizedPlacesAdapter(getActivity(), categorizedPlacesRoutes, (view, position, extra) -> {
                NewCategorizedPlacesRoute categorized = categorizedPlacesRoutes.get(position);
                List<Punto> puntos = categorized.getAssociatedPlaces();
                // Zoom level 9 is set before redrawing, then the route is drawn again with id "0"
                // and the category's places are laid over it.
                placeMapFragment.applyZoom(9f);

                placeMapFragment.showNewPlace(newRoute, null, true, "0", null);
                // Each place marker loads its full record by id. The route's clon must be a
                // decimal integer string for parseInt.
                placeMapFragment.showNewPlaces(puntos, false, 0, punto ->
                        getPoint(punto.getId(), (Integer.parseInt(newRoute.getClon())))
                );
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Shows the message in a themed dialog titled with the app name, with a single Ok button that
     * only closes it.
     */
    @Override
    public void showAlert(String message) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Offers two choices for the news item: send its web link to another app, or publish it to the
     * wall or remove it from there, depending on whether it is already shared.
     */
    public void shareItem(New mNew){
        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idMuro = "";
        String clon = MyConfig.getClon() + "";
        String idClon = mNew.getIdclon();
        String idviaje = "";

        // Exactly one id is filled, chosen by the item type; the others stay "". A "comentario"
        // uses the news item's own id rather than its item id. An unknown type leaves all of them
        // empty.
        if(mNew.getType().equals("ruta")){
            idRuta = mNew.getIdItem();
        }else if(mNew.getType().equals("punto")){
            idPunto = mNew.getIdItem();
        }else if(mNew.getType().equals("evento")){
            idEvento = mNew.getIdItem();
        }else if(mNew.getType().equals("comentario")){
            idMuro = mNew.getId();
        }else if(mNew.getType().equals("viaje")){
            idviaje = mNew.getIdItem();
        }

        String shared = mNew.getShared();
        // getShared must not be null. Only "1" counts as already shared.
        boolean isShared = shared.equals("1");

        // Final copies so the dialog's anonymous listeners can capture these values.
        String finalIdPunto = idPunto;
        String finalIdEvento = idEvento;
        String finalIdMuro = idMuro;
        String finalClon = idClon;
        String finalIdRuta = idRuta;
        String finalIdviaje = idviaje;
        boolean finalIsShared = isShared;
        // The negative button always shares to another app. The positive button's label and action
        // depend on isShared.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String webslug;
                        // A missing or empty web slug shares an empty text.
                        if (mNew.getWebslug() != null && !mNew.getWebslug().equals("")) {
                            webslug = mNew.getWebslug();
                        } else {
                            webslug = "";
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, webslug);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                })
                .setPositiveButton(getResources().getString(isShared ? R.string.eliminarMuro : R.string.publicarMuro), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Already shared: asks the server to remove the wall post, sending empty
                        // strings for group, meetup and comment. The clon sent is the news item's
                        // idclon.
                        if(finalIsShared) {

                            if (UserService.getNewUser(getActivity()) != null) {
                                NewUser user = UserService.getNewUser(getActivity());

                                JsonObject body = new JsonObject();
                                try {
                                    body.addProperty("idUser", user.getId());
                                    body.addProperty("idruta", finalIdRuta);
                                    body.addProperty("idpunto", finalIdPunto);
                                    body.addProperty("idevento", finalIdEvento);
                                    body.addProperty("idgrupo", "");
                                    body.addProperty("idquedada", "");
                                    body.addProperty("idviaje", finalIdviaje);
                                    body.addProperty("comentario", "");
                                    body.addProperty("idmuro", finalIdMuro);
                                    body.addProperty("lang", "es");
                                    body.addProperty("clon", finalClon);
                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }

                                new RestClient().getApiService().deleteShare(body).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (response.body() == null) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                    }
                                });
                            }
                        }else{
                            // Not shared yet: opens PublishActivity with the news item and all id
                            // extras, the empty ones included.
                            Intent publishActivity = new Intent(getActivity(), PublishActivity.class);
                            publishActivity.putExtra("new",  mNew);
                            publishActivity.putExtra("idPunto", finalIdPunto);
                            publishActivity.putExtra("idRuta", finalIdRuta);
                            publishActivity.putExtra("idEvento", finalIdEvento);
                            publishActivity.putExtra("idMuro", finalIdMuro);
                            publishActivity.putExtra("idviaje", finalIdviaje);
                            startActivity(publishActivity);
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the edit dialog prefilled with the route's title and description. Sending passes the
     * entered values to the four-argument editRoute.
     */
    private void editRoute() {
        // The score starts at the route's level each time the dialog opens, so it is kept when no
        // star is tapped; taps set 1 to 6.
        score = TextUtils.isEmpty(newRoute.getNivel()) ? 0 : Integer.valueOf(newRoute.getNivel());
        // Inflated with no parent because the dialog takes the view as its custom content.
        final ViewGroup modalContent =
                (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.create_route_dialog, null);
        final ImageView iv_preview = (ImageView) modalContent.findViewById(R.id.iv_preview);
        final Spinner spinner = (Spinner) modalContent.findViewById(R.id.spinner_ground);
        final Spinner spinner_categories = (Spinner) modalContent.findViewById(R.id.spinner_categories);
        final View iv_ground_logo = modalContent.findViewById(R.id.iv_ground);
        final View iv_categories = modalContent.findViewById(R.id.iv_categories);
        final View bt_add_photo =  modalContent.findViewById(R.id.bt_add_photo);
        final View view_photo = modalContent.findViewById(R.id.view_photo);
        final EditText et_title = (EditText) modalContent.findViewById(R.id.et_title);
        final EditText et_body = (EditText) modalContent.findViewById(R.id.et_body);

        et_title.setText(newRoute.getTitle());
        et_body.setText(newRoute.getDescripcion());

        // The chosen image ends up in iv_preview, whose tag the positive button reads as the photo
        // path.
        modalContent.findViewById(R.id.bt_add_photo).setOnClickListener(v -> showDialogTakeImage(iv_preview));
        handleScore(modalContent);
        // Posting delays the icon listeners until the view has been laid out. Each icon then opens
        // its spinner by simulating a click.
        modalContent.post(() -> {
            iv_ground_logo.setOnClickListener(v -> spinner.performClick());
            iv_categories.setOnClickListener(v -> spinner_categories.performClick());
        });
        int significant_color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        // autoDismiss is off, so the dialog closes only through the explicit dismiss calls in the
        // two button handlers.
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)

                .titleColor(significant_color)
                .contentColorRes(R.color.grey)
                .widgetColor(significant_color)

                .title(R.string.create_route)
                .customView(modalContent, true)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    // Values are read when Send is pressed, not when the dialog opens, so the
                    // user's edits are included.
                    String title = ((EditText) modalContent.findViewById(R.id.et_title)).getText().toString();
                    String body = ((EditText) modalContent.findViewById(R.id.et_body)).getText().toString();
                    boolean isPublic = ((CheckBox) modalContent.findViewById(R.id.cb_is_public)).isChecked();
                    // A null tag means no photo was chosen, and the upload then has no file part.
                    String photoPath = (String) iv_preview.getTag();
                    dialog.dismiss();
                    editRoute(title, body, photoPath, isPublic);
                })
                .show();
    }

    /**
     * Lets the user pick the camera or the gallery for the route photo. The neutral button only
     * cancels.
     */
    private void showDialogTakeImage(ImageView imageView) {
        int significant_color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)

                .titleColor(significant_color)
                .contentColorRes(R.color.grey)
                .widgetColor(significant_color)

                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, which) -> launchCamera(imageView))
                .negativeText(R.string.gallery)
                .onNegative((dialog, which) -> pickImage(imageView))
                .show();
    }

    /**
     * Only a RESULT_OK result loads the image into the preview. A cancelled capture leaves it
     * unchanged.
     */
    private void launchCamera(ImageView imageView) {
        RxPaparazzo.takeImage(this)
                .usingCamera()
                .subscribe(result -> {
                    if (result.resultCode() == Activity.RESULT_OK) {
                        result.targetUI().loadImage(imageView, result.data());
                    }
                });
    }

    private void pickImage(ImageView imageView) {
        RxPaparazzo.takeImage(this)
                .usingGallery()
                .subscribe(result -> {
                    if (result.resultCode() == Activity.RESULT_OK) {
                        result.targetUI().loadImage(imageView, result.data());
                    }
                });
    }

    private void loadImage(ImageView imageView, String path) {
        imageView.setTag(path);
        Picasso.with(getContext())
                .load("file://" + path)
                .into(imageView);
    }

    /**
     * Star i sets score to i + 1 and tints stars 0 to i orange and the rest gray. For example,
     * tapping iv_score_2 sets score 3 with the first three stars orange.
     */
    private void handleScore(ViewGroup modalContent) {
        ImageView iv_score0 = (ImageView) modalContent.findViewById(R.id.iv_score_0);
        ImageView iv_score1 = (ImageView) modalContent.findViewById(R.id.iv_score_1);
        ImageView iv_score2 = (ImageView) modalContent.findViewById(R.id.iv_score_2);
        ImageView iv_score3 = (ImageView) modalContent.findViewById(R.id.iv_score_3);
        ImageView iv_score4 = (ImageView) modalContent.findViewById(R.id.iv_score_4);
        ImageView iv_score5 = (ImageView) modalContent.findViewById(R.id.iv_score_5);
        iv_score0.setOnClickListener(v -> {
            score = 1;
            tintOrange(iv_score0); tintGray(iv_score1);
            tintGray(iv_score2); tintGray(iv_score3);
            tintGray(iv_score4); tintGray(iv_score5);
        });
        iv_score1.setOnClickListener(v -> {
            score = 2;
            tintOrange(iv_score0); tintOrange(iv_score1);
            tintGray(iv_score2); tintGray(iv_score3);
            tintGray(iv_score4); tintGray(iv_score5);
        });
        iv_score2.setOnClickListener(v -> {
            score = 3;
            tintOrange(iv_score0); tintOrange(iv_score1);
            tintOrange(iv_score2); tintGray(iv_score3);
            tintGray(iv_score4); tintGray(iv_score5);
        });
        iv_score3.setOnClickListener(v -> {
            score = 4;
            tintOrange(iv_score0); tintOrange(iv_score1);
            tintOrange(iv_score2); tintOrange(iv_score3);
            tintGray(iv_score4); tintGray(iv_score5);
        });
        iv_score4.setOnClickListener(v -> {
            score = 5;
            tintOrange(iv_score0); tintOrange(iv_score1);
            tintOrange(iv_score2); tintOrange(iv_score3);
            tintOrange(iv_score4); tintGray(iv_score5);
        });
        iv_score5.setOnClickListener(v -> {
            score = 6;
            tintOrange(iv_score0); tintOrange(iv_score1);
            tintOrange(iv_score2); tintOrange(iv_score3);
            tintOrange(iv_score4); tintOrange(iv_score5);
        });
    }

    /**
     * SRC_ATOP recolours the image's visible pixels and keeps its transparent areas.
     */
    private void tintGray(ImageView image) {
        image.setColorFilter(grey_semi_translucent, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Uses the theme's colorPrimary, or grey_semi_translucent when BaseApp.getColor falls back to
     * it.
     */
    private void tintOrange(ImageView image) {
        image.setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey_semi_translucent), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Uploads the edit as multipart text parts plus an optional image. On success it updates the
     * local route and sets a preference flag so other screens know a route changed.
     */
    private void editRoute(String title, String body, String photoPath, boolean isPublic) {
        Gson gson = new Gson();
        NewUser user = UserService.getNewUser(getActivity());

        RequestBody idruta = RequestBody.create(MediaType.parse("text/plain"), newRoute.getId());
        RequestBody idUser = RequestBody.create(MediaType.parse("text/plain"), user.getId());
        RequestBody txtTitle = RequestBody.create(MediaType.parse("text/plain"), title);
        RequestBody txtBody = RequestBody.create(MediaType.parse("text/plain"), body);
        // score is sent as decimal text, for example 4 becomes "4".
        RequestBody txtScore = RequestBody.create(MediaType.parse("text/plain"), score + "");
        // Gson writes a boolean as "true" or "false".
        RequestBody txtIsPublic = RequestBody.create(MediaType.parse("text/plain"), gson.toJson(isPublic));
        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), "es");
        RequestBody clon = RequestBody.create(MediaType.parse("text/plain"), newRoute.getClon());

        HashMap<String, RequestBody> files = new HashMap<>();
        // The image part is added only for a non-empty path. Its MIME type is guessed from the
        // file name extension.
        if (!TextUtils.isEmpty(photoPath)) {
            RequestBody reqFileBody = RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(photoPath)), new File(photoPath));
            // The quotes in the key end the part name and add a filename when the key is written
            // into the part's header.
            files.put("file\"; filename=\"image", reqFileBody);
        }

        showProgress();
        new RestClient().getApiService().editRoute(idUser, idruta, txtTitle, txtBody, lang, clon, txtIsPublic, txtScore, files).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // An error body is expected to be JSON with a "Message" field, shown as a toast.
                // Parse or read failures are only printed. No local fields change on this path.
                if (response.body() == null) {
                    try {
                        String errores = response.errorBody().string();
                        JSONObject reader = new JSONObject(errores);
                        String errorMessage = reader.getString("Message");
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body() != null) {
                    try {
                        JSONObject reader = new JSONObject(response.body().toString());
                        // The success body must carry "foto". A JSONException skips the photo
                        // step, but the title, description and level below are still updated.
                        String fotos = reader.getString("foto");
                        Type fotoType = new TypeToken<Ruta.ImagenRuta>() {}.getType();
                        Gson gson = new Gson();
                        Ruta.ImagenRuta nuevaFoto = gson.fromJson(fotos, fotoType);

                        if (nuevaFoto != null) {
                            ArrayList<Ruta.ImagenRuta> fotosObj = newRoute.getFotosObjects();
                            // The new photo goes first in the route's photo list.
                            fotosObj.add(0, nuevaFoto);
                            newRoute.setFotos(fotosObj);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    newRoute.setNombre(title);
                    newRoute.setDescripcion(body);
                    newRoute.setNivel(score + "");

                    // commit writes the flag synchronously before the callback returns.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("routeEdited", true);
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Toast.makeText(getActivity(), t.toString(), Toast.LENGTH_SHORT).show();
                Log.e("onFailure", t.toString());
            }
        });
    }

    private void setUpRecyclerView() {
    }

    /**
     * Loads one place's full record and opens it in a PoiFragment detail view. The progress
     * indicator is dismissed on every path.
     */
    public void getPoint(String idPunto, int clon) {
        NewUser user = UserService.getNewUser(getActivity());
        Call<JsonObject> call = new RestClient().getApiService().getPoint(idPunto, user.getId(), "0", "0", clon);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // An empty body ends the call after the error is reported, and no detail view
                // opens.
                if (response.body() == null) {
                    dismissProgress();
                    parseErrorMessage(response.errorBody());
                    return;
                }
                String jsonResponse = response.body().toString();
                Type puntoType = new TypeToken<Punto>(){}.getType();
                Gson gson = new Gson();
                Punto selectedPoi = gson.fromJson(jsonResponse, puntoType);

                Bundle bundle = new Bundle();
                // The detail fragment receives the place type as TypePlace.poi's ordinal under key
                // "1" and the parsed place under "poi".
                bundle.putInt("1", TypePlace.poi.ordinal());

                bundle.putSerializable("poi", selectedPoi);
                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(bundle);
                addDetailFragment(poiFragment);
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Sends a like (accion 1) or unlike (accion 2) for the news item's target. Any other
     * interaction sends 0. On success the shown news item's like state and count flip.
     */
    public void sendAction(New.Interaccion interaccion, New mNew){
        NewUser user = UserService.getNewUser(getActivity());

        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idViaje = "";
        String idMuro = "";

        // As in shareItem, one id is filled by item type and a "comentario" uses the news item's
        // own id.
        if(mNew.getType().equals("ruta")){
            idRuta = mNew.getIdItem();
        }else if(mNew.getType().equals("punto")){
            idPunto = mNew.getIdItem();
        }else if(mNew.getType().equals("evento")){
            idEvento = mNew.getIdItem();
        }else if(mNew.getType().equals("viaje")){
            idViaje = mNew.getIdItem();
        }else if(mNew.getType().equals("comentario")){
            idMuro = mNew.getId();
        }

        int accion = 0;

        if(interaccion == New.Interaccion.like){
            accion = 1;
        }else if(interaccion == New.Interaccion.unlike){
            accion = 2;
        }

        JsonObject body = new JsonObject();
        try {
            body.addProperty("idUser", user.getId());
            body.addProperty("idruta", idRuta);
            body.addProperty("idpunto", idPunto);
            body.addProperty("idevento", idEvento);
            body.addProperty("idviaje", idViaje);
            body.addProperty("accion", accion);
            body.addProperty("lang", "es");
            // The clon sent is the news item's idclon.
            body.addProperty("clon", mNew.getIdclon());
            body.addProperty("idmuro", idMuro);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        new RestClient().getApiService().sendAction(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // Sets "refreshNews" so the news list knows it must reload.
                if (response.body() != null) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("refreshNews", true);
                    editor.commit();

                    // The displayed like state belongs to the news item this fragment shows
                    New shownNew = RouteMapFragment.this.mNew;
                    // The flip follows the shown item's current state, not the interaction that
                    // was sent. For example, a liked item with 4 likes becomes unliked with 3, and
                    // an unliked one with 4 becomes liked with 5.
                    if(shownNew.getUserAction() != null && shownNew.getUserAction() == New.Interaccion.like){
                        like_iv.setImageDrawable(getResources().getDrawable(R.drawable.like_unchecked));
                        shownNew.setUserAction(New.Interaccion.none);
                        int likes = shownNew.getLikes() - 1;
                        shownNew.setLikes(likes);
                        like_tv.setText(likes +"");
                    }else{
                        like_iv.setImageDrawable(getResources().getDrawable(R.drawable.like));
                        shownNew.setUserAction(New.Interaccion.like);
                        int likes = shownNew.getLikes() + 1;
                        shownNew.setLikes(likes);
                        like_tv.setText(likes +"");
                    }
                }else{
                    // Server errors leave the icon and count unchanged.
                    parseErrorMessage(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                // A network failure is also logged under "onFailure" before the alert is shown.
                showAlert(t.toString());
            }
        });
    }

}
