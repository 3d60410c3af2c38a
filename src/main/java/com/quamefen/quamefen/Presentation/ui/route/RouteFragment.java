/*
 * Shows one route's details and the actions on it. The route comes either as a Ruta in the "route"
 * argument or from getRouteDetail by id and clone, and populateNewRouteValues then fills the text,
 * photos, stats and score icons. It shows edit and delete only when the route's owner id matches
 * the stored user. newRoute is the state that all click handlers share: favourite, map, comments,
 * start, share, edit and delete read it, and favourite and edit change it after a successful
 * request. Editing runs through a dialog whose score icons write the score field, sends a
 * multipart request, then updates newRoute locally and repaints it. The description is collapsed
 * and expanded by makeTextViewResizable and addClickablePartTextViewResizable, which call each
 * other through the clickable label.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.RouteStats;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.CommentFragment;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.RecyclerViewAdapter;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses BaseFragment's showProgress, dismissProgress, addDetailFragment and parseErrorMessage, and
 * overrides its colour hooks colorScoreSelected and colorScoreUnselected.
 */
public class RouteFragment extends BaseFragment {

    protected ImageView fav_iv, share_iv;
    protected RecyclerView rv_values;
    protected ViewPager vp_photos;
    protected TextView tv_name, tv_distance, tv_positive_cumulative_slope, tv_description, tv_comments_count, bt_map, bt_ibp;
    protected TextView bt_routes, edit_tv, delete_tv;
    protected Button bt_inscription;
    protected TextView tv_services, tv_ranking, tv_title_score;
    private RecyclerViewAdapter<RouteStats, RankingViewGroup> adapter;
    protected TagGroup tag_group;
    protected View rv_values_header, tv_towns;
    protected ImageView iv_score_0, iv_score_1, iv_score_2, iv_score_3, iv_score_4, iv_score_5, loader_iv;
    protected TextView bt_comments;
    protected View vg_anchor, vg_line_below;
    /**
     * Score tint colours: setScore uses white for unselected icons through colorScoreUnselected,
     * and uses grey_semi_translucent for selected icons and for tintGray.
     */
    protected int white, grey_semi_translucent;
    protected TextView tv_ibp;
    protected FloatingActionButton initRoute_fb;
    protected TextView tv_desnivel;
    /**
     * Public so the label's ClickableSpan, which runs in a static context, can read the current
     * labels through the fragment reference. Both become " " for descriptions shorter than 60
     * characters.
     */
    public String viewLessString, viewMoreString;
    protected  TextView tv_av_speed;
    protected TextView tv_time;
    private LinearLayout ll_desnivel, ll_av_speed, ll_time;
    /**
     * Event data from the "routeEvent" argument. When its inscripcion is non-empty, bt_inscription
     * is shown and opens that address.
     */
    private Evento.RutaEvento rEvent;

    protected String share_message;
    protected String share_poi_message;

    /**
     * The route on screen. It is null until the "route" argument or a getRoute response sets it,
     * and getRoute replaces it with the fetched copy. The favourite flag and the edited title,
     * description, level and photos are written into this same object.
     */
    private Ruta newRoute;
    /**
     * Kept from onCreateOptionsMenu so setTitlePlaceForShare can reach the share item. It is null
     * before the menu is created.
     */
    private Menu menu;
    /**
     * Level sent by the edit request. editRoute seeds it from the route's nivel, and each tap on a
     * dialog score icon overwrites it with 1 to 6.
     */
    private int score;
    protected RelativeLayout description_title_rl;

    private Route route;
    /**
     * Number of lines the collapsed description keeps. The collapse label reads it back through
     * the fragment reference.
     */
    private int MAX_LINES = 5;

    /**
     * Inflates the layout, binds the views and attaches the click handlers, then reads the
     * arguments. Handlers are attached before any route exists, so those that use newRoute either
     * run only on controls shown after population or check for null first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_route, container, false);

        fav_iv = (ImageView) view.findViewById(R.id.fav_iv);
        rv_values = (RecyclerView) view.findViewById(R.id.rv_values);
        vp_photos = (ViewPager) view.findViewById(R.id.vp_photos);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_description = (TextView) view.findViewById(R.id.tv_description);
        tv_distance = (TextView) view.findViewById(R.id.tv_distance);
        tv_positive_cumulative_slope = (TextView) view.findViewById(R.id.tv_positive_cumulative_slope);
        tag_group = (TagGroup) view.findViewById(R.id.tag_group);
        bt_routes = (TextView) view.findViewById(R.id.bt_routes);
        bt_inscription = (Button) view.findViewById(R.id.bt_inscription);
        tv_services = (TextView) view.findViewById(R.id.tv_services);
        tv_ranking = (TextView) view.findViewById(R.id.tv_ranking);
        tv_title_score = (TextView) view.findViewById(R.id.tv_title_score);
        tv_comments_count = (TextView) view.findViewById(R.id.tv_comments_count);
        rv_values_header = view.findViewById(R.id.rv_values_header);
        tv_towns = view.findViewById(R.id.tv_towns);
        tag_group = (TagGroup) view.findViewById(R.id.tag_group);
        this.iv_score_0 = (ImageView) view.findViewById(R.id.iv_score_0);
        this.iv_score_1 = (ImageView) view.findViewById(R.id.iv_score_1);
        this.iv_score_2 = (ImageView) view.findViewById(R.id.iv_score_2);
        this.iv_score_3 = (ImageView) view.findViewById(R.id.iv_score_3);
        this.iv_score_4 = (ImageView) view.findViewById(R.id.iv_score_4);
        this.iv_score_5 = (ImageView) view.findViewById(R.id.iv_score_5);
        this.loader_iv = (ImageView) view.findViewById(R.id.loader_iv);
        this.initRoute_fb = (FloatingActionButton) view.findViewById(R.id.initRoute_fb);
        this.tv_desnivel = (TextView) view.findViewById(R.id.tv_desnivel);
        this.tv_av_speed = (TextView) view.findViewById(R.id.tv_av_speed);
        this.tv_time = (TextView) view.findViewById(R.id.tv_time);
        this.ll_desnivel = (LinearLayout) view.findViewById(R.id.ll_desnivel);
        this.ll_av_speed = (LinearLayout) view.findViewById(R.id.ll_av_speed);
        this.ll_time = (LinearLayout) view.findViewById(R.id.ll_time);
        this.description_title_rl = (RelativeLayout) view.findViewById(R.id.description_title_rl);
        this.tv_ibp = (TextView) view.findViewById(R.id.tv_ibp);
        this.bt_ibp = (TextView) view.findViewById(R.id.bt_ibp);
        this.edit_tv = (TextView) view.findViewById(R.id.edit_tv);
        this.delete_tv = (TextView) view.findViewById(R.id.delete_tv);
        this.share_iv = (ImageView) view.findViewById(R.id.share_iv);

        // The share icon opens the same choice dialog as the share menu action.
        this.share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Hidden until populateNewRouteValues finds that the route's owner id equals the stored
        // user's id.
        this.edit_tv.setVisibility(View.GONE);
        this.delete_tv.setVisibility(View.GONE);


        this.edit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRoute();
            }
        });

        // Delete asks for confirmation first, and only the positive button calls deleteRoute. The
        // action_delete menu item builds the same dialog.
        this.delete_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                alertDialog.setTitle(R.string.eliminar_ruta);
                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton(R.string.si,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteRoute();
                            }
                        });
                // Setting Negative "NO" Button
                alertDialog.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                // Showing Alert Message
                alertDialog.show();
            }
        });

        this.bt_comments = (TextView) view.findViewById(R.id.bt_comments);
        // The ranking header, comments button, anchor and separator all start hidden. showRanking
        // hides the header again when there is no ranking data.
        this.rv_values_header.setVisibility(View.GONE);
        this.bt_comments.setVisibility(View.GONE);
        this.vg_anchor = view.findViewById(R.id.vg_anchor);
        this.vg_line_below = view.findViewById(R.id.vg_line_below);
        this.vg_anchor.setVisibility(View.GONE);
        this.vg_line_below.setVisibility(View.GONE);

        this.bt_map = (TextView) view.findViewById(R.id.bt_map);
        // Stores newRoute through UserService.setRouteForView before the map fragment is built.
        // The fragment is then added in the way the host activity supports. PointRoutesActivity
        // gets a direct transaction into host_fragment that is added to the back stack.
        // MainActivity, or any other BaseActivity, gets addFragment. Any other activity does
        // nothing.
        bt_map.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("route", newRoute);
                UserService.setRouteForView(getActivity(),newRoute);
                RouteMapFragment routeMapFragment = RouteMapFragment_.builder().build();
                if (getActivity() instanceof PointRoutesActivity) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.host_fragment, routeMapFragment);
                    ft.addToBackStack(null);
                    ft.commit();
               }else  if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).addFragment(routeMapFragment);
               }else {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).addFragment(routeMapFragment);
                    }
                }
            }
        });

        // Opens CommentFragment with newRoute as its "route" argument through BaseFragment's
        // addDetailFragment.
        bt_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("route", newRoute);
                String title = getActivity().getResources().getString(R.string.comments);
                CommentFragment placeCommentsFragment = new CommentFragment();
                placeCommentsFragment.setArguments(bundle);
                addDetailFragment(placeCommentsFragment);
            }
        });

        // StartRouteFragment gets newRoute twice: as the "route" argument and through
        // UserService.setRouteForView. It also gets a true flag under the key "1".
        this.initRoute_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("1", true);
                bundle.putSerializable("route", newRoute);
                UserService.setRouteForView(getActivity(), newRoute);
                StartRouteFragment startRouteFragment = new StartRouteFragment();
                startRouteFragment.setArguments(bundle);
                addDetailFragment(startRouteFragment);
            }
        });

        // Arguments are required, because a null bundle fails on the next line. Keys read are
        // "route" (a Ruta), "routeId", "idclon" and "routeEvent".
        Bundle bundle = getArguments();
        Ruta route = (Ruta) bundle.getSerializable("route");
        String routeId = bundle.getString("routeId");
        String idclone = bundle.getString("idclon");

        rEvent = (Evento.RutaEvento) bundle.getSerializable("routeEvent");

        int clon;

        // The clone number comes from "idclon" when it is present and non-empty, and defaults to
        // 1. For example "3" gives 3, while a non-numeric value throws NumberFormatException.
        if ((idclone != null) && !idclone.equals("")) {

            clon = Integer.valueOf(idclone);

        } else {
            clon = 1;
        }

        // Both sources may be given. The argument route is painted at once and the loader hidden,
        // then a non-empty routeId shows the loader again. In that case the fetched route replaces
        // the first one when the response arrives.
        if (route != null) {
            this.newRoute = route;
            populateNewRouteValues(route);
            this.loader_iv.setVisibility(View.GONE);
        }
        if ((routeId != null && !routeId.equals(""))) {
            this.loader_iv.setVisibility(View.VISIBLE);
            getRoute(routeId, clon);
        }

        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened with only a route id, there is no route to mark until getRoute answers.
                if (newRoute == null) return;
                NewUser user = UserService.getNewUser(getActivity());

                // The user id comes from the stored user. The second lookup repeats the same
                // UserService call when the first gave no id.
                String userID = null;
                if (user != null && user.getId() != null) {
                    userID = user.getId();
                }
                if (userID == null) {
                    NewUser newUser = UserService.getNewUser(getActivity());
                    userID = newUser.getId();
                }

                // The request body carries the user, the route, the clone and the requested
                // favourite state. The language is fixed to "es".
                JsonObject params = new JsonObject();
                try {
                    params.addProperty("idusuario", userID);
                    params.addProperty("lang", "es");
                    params.addProperty("idruta", newRoute.getId());
                    // "0" requests favourite=true, and any other non-null value requests false. A
                    // null value also requests true, and the success branch below treats it as "0".
                    if (newRoute.getFavorito() != null) {
                        if (newRoute.getFavorito().equals("0")) {
                            params.addProperty("favorito", true);
                        } else {
                            params.addProperty("favorito", false);
                        }
                    } else {
                        params.addProperty("favorito", true);
                    }
                    params.addProperty("idclon", newRoute.getClon());
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }

                // Progress is shown before enqueueing and is dismissed first in both callbacks,
                // whatever the outcome.
                showProgress();
                Call<JsonObject> call = new RestClient().getApiService().setFavorite(params);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        // The response may arrive after the fragment is detached. Returning here
                        // avoids getResources and view updates on a detached fragment.
                        if (!isAdded()) return;
                        JsonObject jsonObject = response.body();
                        // An empty body leaves the local flag and the icon unchanged.
                        if (jsonObject == null) {

                        } else {
                            // The local flag and icon change only after the server answers with a
                            // body. For example a null or "0" flag becomes "1" with the full icon,
                            // and "1" becomes "0" with the outline icon.
                            if (newRoute.getFavorito() == null || newRoute.getFavorito().equals("0")) {
                                newRoute.setFavorito("1");
                                fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                            } else {
                                newRoute.setFavorito("0");
                                fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A failed call only logs, so the favourite state on screen stays as it
                        // was.
                        dismissProgress();
                        String error = t.toString();
                        Log.e("onFailure", error);
                    }
                });
            }
        });





        // Resets the labels to their full strings. For a short argument route,
        // populateNewRouteValues has already set them to " "; the layout listener it registered
        // keeps the " " label it captured, but later label clicks read these fields.
        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Fetches the route detail by id, stored user id and clone number, so a user must be stored.
     * The response is a JSON array, and only its first element is used.
     */
    public void getRoute( String routeId,int clon) {
        NewUser user = UserService.getNewUser(getActivity());
        Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(routeId, user.getId(), clon);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (!isAdded()) return;
                // A missing body hides the loader and hands the error body to BaseFragment's
                // parseErrorMessage. newRoute is left as it was.
                if (response.body() == null) {
                    loader_iv.setVisibility(View.GONE);
                    parseErrorMessage(response.errorBody());
                    return;
                }
                String jsonResponse = response.body().toString();
                // A TypeToken is needed because List<Ruta> loses its element type at runtime. Gson
                // builds an ArrayList for a List type, which makes the assignment below work.
                Type type = new TypeToken<List<Ruta>>() {
                }.getType();
                ArrayList<Ruta> listRoutes = new Gson().fromJson(jsonResponse, type);
                // An empty or null list changes nothing, so the loader stays visible.
                if (listRoutes != null && listRoutes.size() > 0) {
                    Ruta rs = listRoutes.get(0);
                    newRoute = rs;
                    populateNewRouteValues(rs);
                    loader_iv.setVisibility(View.GONE);
                 }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {

                // A failed request only logs, so the loader keeps spinning.
                dismissProgress();

                String error = t.toString();
                Log.e("onFailure", error);
            }
        });
    }

    /**
     * Fills every view from the route. It runs for the argument route, after a fetch and after an
     * edit. Because of that it first resets the visibility of anything it might have shown on an
     * earlier call, and only then shows what this route has.
     */
    private void populateNewRouteValues(Ruta route) {

        setUpRecyclerView();
        setUpViewPagerPhotos(route.getFotos());

        // Made visible again further down only when the event carries a non-empty inscripcion.
        this.bt_inscription.setVisibility(View.INVISIBLE);
        this.tv_name.setText(route.getTitle());
        // The distance string is shown as given plus a unit, for example "12.5" becomes "12.5 Km".
        this.tv_distance.setText(route.getDistancia() + " Km");
        this.tv_title_score.setText(route.getDificultad());

        // A null comment list counts as zero.
        if (route.getComentarios() != null) {
            this.tv_comments_count.setText(String.valueOf(route.getComentarios().size()));
        } else {
            this.tv_comments_count.setText("0");
        }

        this.description_title_rl.setVisibility(View.GONE);
        // bt_ibp is shown only when MyConfig.showIbpButton() is true, while tv_ibp is always
        // hidden.
        this.bt_ibp.setVisibility(MyConfig.showIbpButton() ? View.VISIBLE : View.GONE);
        //ibp
        this.tv_ibp.setVisibility(View.GONE);
        if (MyConfig.showIbpButton() && route.getIbplevel() != null) {
            route.getIbplevel().equals("");
        }
        //desnivel

        this.ll_desnivel.setVisibility(View.GONE);

        // A non-empty desnivel goes into tv_desnivel, for example "350" becomes "350 m". Its row,
        // ll_desnivel, is made visible only in the stats branch below.
        this.tv_positive_cumulative_slope.setVisibility(View.GONE);
        if (route.getDesnivel() != null) {
            if (!route.getDesnivel().equals("")) {
                this.tv_desnivel.setText(route.getDesnivel() + " m");
                this.tv_desnivel.setVisibility(View.VISIBLE);
            }
        }

        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);
        this.tv_description.setText((route.getDescripcion()));
        // A new description: makeTextViewResizable keeps it as the full text
        this.tv_description.setTag(null);

        // descripcion must be non-null here. For text under 60 characters both labels become a
        // single space, so the view-more and view-less labels are not shown as words.
        if (route.getDescripcion().length() < 60) {
            viewLessString = " ";
            viewMoreString = " ";
        }
        makeTextViewResizable(this, tv_description, MAX_LINES, viewMoreString, true);


        this.ll_av_speed.setVisibility(View.GONE);
        this.ll_time.setVisibility(View.GONE);

        // Only the first stats entry is used. When present, it also overrides the desnivel text
        // set above with its slope.
        if (route.getRouteStats() != null && route.getRouteStats().size() > 0) {
            NewRouteStats newRouteStats = route.getRouteStats().get(0);

            this.tv_desnivel.setText(route.getRouteStats().get(0).getSlope() + " m");
            this.tv_time.setText(route.getRouteStats().get(0).getTime());

            // The average speed string must parse as a double, and the result is truncated, not
            // rounded. For example "17.8" shows "17 km/h".
            int speed = (int) Double.parseDouble(newRouteStats.getSpeedAverage());
            this.tv_av_speed.setText(speed + " km/h");
            if (newRouteStats.getTime() != null) {
                // The time string is taken as seconds and split into hours, minutes and seconds.
                // For example "3725.4" becomes 3725, which gives hours 1, minutes (3725 % 3600) /
                // 60 = 2 and seconds 3725 % 60 = 5, shown as "01:02:05".
                int total_seconds = (int) Float.valueOf(newRouteStats.getTime()).floatValue();
                int hours = total_seconds / 3600;
                int minutes = (total_seconds % 3600) / 60;
                int seconds = (total_seconds) % 60;

                String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                this.tv_time.setText(timeString);
            }

            this.ll_av_speed.setVisibility(View.VISIBLE);
            this.ll_desnivel.setVisibility(View.VISIBLE);
            this.ll_time.setVisibility(View.VISIBLE);
        }

        // A non-empty nivel must be an integer, and it sets how many score icons are tinted as
        // selected.
        if(route.getNivel() != null){
            if (!route.getNivel().equals("")){

                setScore(Integer.valueOf(route.getNivel()));

            }
        }
        //Towns
        this.tv_towns.setVisibility(View.GONE);
        this.tag_group.setVisibility(View.GONE);

        // The inscription listener captures the event, so launchWeb receives the inscripcion
        // address current at click time.
        if (rEvent != null) {
            if (rEvent.getInscripcion() != null) {
                if (!rEvent.getInscripcion().equals("")) {
                    this.bt_inscription.setVisibility(View.VISIBLE);
                    this.bt_inscription.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchWeb(rEvent.getInscripcion());
                        }
                    });
                }
            }
        }

        // Only "1" sets the full icon, and there is no else branch. After a repaint the icon keeps
        // what it showed before, which the favourite click updates itself.
        if (route.getFavorito() != null) {
            if(route.getFavorito().equals("1")){
                fav_iv.setImageResource(R.drawable.fav_full);
            }
        }

        // A stored user is required. In every caller the parameter is newRoute itself, so this
        // owner check looks at the same route.
        NewUser user = UserService.getNewUser(getActivity());
        String userIdNew = user.getId();
        if (newRoute != null) {
            if (newRoute.getIdusuario() != null) {
                if (newRoute.getIdusuario().equals(userIdNew)) {
                    this.edit_tv.setVisibility(View.VISIBLE);
                    this.delete_tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Tints the ranking background with the theme's primary colour. A non-empty list fills
     * rv_values through NewRouteStatsAdapter in a vertical linear layout, while a null or empty
     * list hides both the list and its header.
     */
    public void showRanking(ArrayList<NewRouteStats> rankingList) {
        if (this.tv_ranking != null) {
            this.tv_ranking.getBackground().setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault), PorterDuff.Mode.SRC_ATOP);
        }
        if (this.rv_values != null) {

            if ((rankingList != null) && (rankingList.isEmpty() == false)) {
                this.rv_values.setVisibility(View.VISIBLE);
                this.rv_values.setHasFixedSize(true);
                rv_values.setLayoutManager(new LinearLayoutManager(getActivity()));
                NewRouteStatsAdapter statAdapter = new NewRouteStatsAdapter(getActivity(), rankingList);
                rv_values.setAdapter(statAdapter);
            } else {
                this.rv_values_header.setVisibility(View.GONE);
                this.rv_values.setVisibility(View.GONE);

            }
        }
    }

    private void launchWeb(String uri) {

        if (uri != null && !uri.isEmpty()) {
            if (!uri.contains("http")) {
                uri = "http://" + uri;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(browserIntent);
        }
    }

    /**
     * Handles the delete, edit and share actions and returns true for them. Other items go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The same confirmation as the delete_tv handler: only "yes" reaches deleteRoute.
            case (R.id.action_delete):
                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
                alertDialog.setTitle(R.string.eliminar_ruta);
                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton(R.string.si,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteRoute();
                            }
                        });
                // Setting Negative "NO" Button
                alertDialog.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                // Showing Alert Message
                alertDialog.show();

                break;
            case (R.id.action_edit):
                editRoute();
                break;
            case (R.id.action_share):
                share();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * newRoute must be set. The delete control appears only after populateNewRouteValues has run,
     * at which point newRoute holds the shown route. The body sends the clone under "clon",
     * whereas the favourite request uses "idclon".
     */
    private void deleteRoute() {
        NewUser user = UserService.getNewUser(getActivity());

        String userID = null;
        if (user != null && user.getId() != null) {
            userID = user.getId();
        }
        if (userID == null) {
            NewUser newUser = UserService.getNewUser(getActivity());
            userID = newUser.getId();
        }

        JsonObject params = new JsonObject();
        try {
            params.addProperty("idusuario", userID);
            params.addProperty("lang", "es");
            params.addProperty("idruta", newRoute.getId());
            params.addProperty("clon", newRoute.getClon());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().deleteRoute(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // After a successful delete, the enclosing activity's back handling leaves the
                // detail screen. An error body goes to parseErrorMessage.
                if (!isAdded()) return;
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    parseErrorMessage(response.errorBody());
                } else {
                    // The route is gone: leave its screen.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                String error = t.toString();
                // The toast needs an attached fragment, but the log entry is written either way.
                if (isAdded()) Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                Log.e("onFailure", error);
            }
        });
    }

    /**
     * Score starts at the route's level each time, so sending without tapping a score icon keeps
     * it. The title and description are prefilled from the current route.
     */
    private void editRoute() {
        // For example a nivel of "4" seeds score 4, and a null or empty nivel seeds 0. Any other
        // non-numeric value throws NumberFormatException.
        this.score = TextUtils.isEmpty(newRoute.getNivel()) ? 0 : Integer.valueOf(newRoute.getNivel());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ViewGroup nullParent = null;
        // Inflated without a parent, because the dialog's customView call adds it to the dialog's
        // own layout.
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.create_route_dialog, nullParent);
        final ImageView ivPreview = (ImageView) container.findViewById(R.id.iv_preview);
        Spinner spinnerGround = (Spinner) container.findViewById(R.id.spinner_ground);
        Spinner spinnerCategories = (Spinner) container.findViewById(R.id.spinner_categories);
        View ivGround = (View) container.findViewById(R.id.iv_ground);
        View ivCategories = (View) container.findViewById(R.id.iv_categories);
        View btAddPhoto = (View) container.findViewById(R.id.bt_add_photo);
        View viewPhoto = (View) container.findViewById(R.id.view_photo);

        EditText etTitle = (EditText) container.findViewById((R.id.et_title));
        EditText etBody = (EditText) container.findViewById((R.id.et_body));
        etTitle.setText(newRoute.getTitle());
        etBody.setText(newRoute.getDescripcion());

        // Either picking path ends in loadImage, which stores the chosen file path in ivPreview's
        // tag. The send button reads the path from that tag.
        btAddPhoto.setOnClickListener((View v) -> {
            showDialogTakeImage(ivPreview);
        });
        handleScore(container);
        // Runs once the container's message queue reaches it. Tapping the icons next to the
        // spinners opens their dropdowns.
        container.post(() -> {
            ivGround.setOnClickListener((v) -> {
                spinnerGround.performClick();//for arrow
            });
            ivCategories.setOnClickListener((v) -> {
                spinnerCategories.performClick();
            });
        });

        int primaryColor = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        // autoDismiss is off, so each button handler dismisses the dialog itself.
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(primaryColor)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryColor)
                .title(R.string.create_route)
                .customView(container, true)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    String title = ((EditText) container.findViewById(R.id.et_title)).getText().toString();
                    String body = ((EditText) container.findViewById(R.id.et_body)).getText().toString();
                    boolean isPublic = ((CheckBox) container.findViewById(R.id.cb_is_public)).isChecked();
                    // The tag is null when no image was chosen, and editRoute then sends no file
                    // part.
                    String imagePath = (String) ivPreview.getTag();
                    dialog.dismiss();
                    editRoute(title, body, imagePath, isPublic);
                }).show();

    }

    /**
     * Camera is the positive button, gallery the negative one, and cancel the neutral one. The
     * first two lead to loadImage through RxPaparazzo.
     */
    private void showDialogTakeImage(ImageView ivPreview) {
        int primaryColor = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(primaryColor)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryColor)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, action) -> {
                    launchCamera(ivPreview);
                })
                .negativeText(R.string.gallery)
                .onNegative((dialog, action) -> {
                    pickImage(ivPreview);
                })
                .show();
    }

    private void launchCamera(ImageView ivPreview) {

        // RxPaparazzo is started from this fragment, so targetUI() gives back this fragment and
        // loadImage puts the picture into the preview. Cancelled or failed captures are ignored.
        RxPaparazzo.takeImage(this)
                .usingCamera()
                .subscribe((response) -> {
                    if (response.resultCode() == Activity.RESULT_OK) {
                        response.targetUI().loadImage(ivPreview, response.data());
                    }
                });
    }

    private void pickImage(ImageView ivPreview) {

        RxPaparazzo.takeImage(this)
                .usingGallery()
                .subscribe(response -> {
                    if (response.resultCode() == Activity.RESULT_OK) {
                        response.targetUI().loadImage(ivPreview, response.data());
                    }
                });
    }

    //HERE BACK SETTING IMAGE TO PREVIEW
    private void loadImage(ImageView ivPreview, String path) {

        // The tag carries the local path to the send handler, while Picasso shows the file as a
        // preview.
        ivPreview.setTag(path);
        Picasso.with(getContext())
                .load("file://" + path)
                .into(ivPreview);
    }

    /**
     * Sends every field as a text/plain multipart part. The score goes as its decimal string, for
     * example 3 becomes "3". isPublic is serialised by Gson, giving "true" or "false".
     */
    private void editRoute(String title, String body, String imagePath, boolean isPublic) {


        Gson gson = new Gson();
       NewUser newUser = UserService.getNewUser(getActivity());

        String idRouteToEdit = newRoute.getId();
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), idRouteToEdit);
        RequestBody idusuario = RequestBody.create(MediaType.parse("text/plain"), newUser.getId());
        RequestBody nombre = RequestBody.create(MediaType.parse("text/plain"), title);
        RequestBody descripcion = RequestBody.create(MediaType.parse("text/plain"), body);
        RequestBody nivel = RequestBody.create(MediaType.parse("text/plain"), score + "");
        String jsonPublic = gson.toJson(isPublic);
        RequestBody esPublica = RequestBody.create(MediaType.parse("text/plain"), jsonPublic);
        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), "es");
        String clon1 = newRoute.getClon();
        RequestBody clon = RequestBody.create(MediaType.parse("text/plain"), clon1);


        // The image part's key embeds a filename parameter. When it is placed into a form-data
        // name="..." header, the part is then sent as a file named image. Its content type is
        // guessed from the path's extension, for example ".jpg" gives image/jpeg.
        HashMap<String, RequestBody> fileImage = new HashMap<>();
        if (!TextUtils.isEmpty(imagePath)) {
            fileImage.put("file\"; filename=\"image", RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(imagePath)), new File(imagePath)));
        }
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().editRoute(idusuario, id, nombre, descripcion, lang, clon, esPublica, nivel, fileImage);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // When there is no body, the error body is read as JSON and its "Message" is
                // shown. Parse or read failures are only printed.
                if (response.body() == null) {
                    String message = null;
                    try {
                        JSONObject reader = new JSONObject(response.errorBody().string());
                        message = reader.getString("Message");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (response.body() != null) {
                        try {
                            String res = response.body().toString();
                            JSONObject jsonObjectRoute = new JSONObject(res);
                            // The response's "foto" string is parsed as an ImagenRuta and put at
                            // the front of the photo list, so the new image becomes the first
                            // page. A missing "foto" throws JSONException and skips only this
                            // photo step.
                            String photo = jsonObjectRoute.getString("foto");

                            Type type = new TypeToken<Ruta.ImagenRuta>() {
                            }.getType();
                            Ruta.ImagenRuta imagenRuta = new Gson().fromJson(photo, type);
                            if (imagenRuta != null) {
                                ArrayList<Ruta.ImagenRuta> fotosObjects = newRoute.getFotosObjects();
                                fotosObjects.add(0, imagenRuta);
                                newRoute.setFotos(fotosObjects);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The local route takes the sent title, description and level, then the
                        // whole screen is repainted from it.
                        newRoute.setNombre(title);
                        newRoute.setDescripcion(body);
                        newRoute.setNivel(score + "");
                        populateNewRouteValues(newRoute);

                        // Records that a route was edited under "routeEdited" in the default
                        // preferences. commit writes synchronously.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("routeEdited", true);
                        editor.commit();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Shows the error text from the request's exception in a toast and logs it.
                String error = t.toString();
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                Log.e("onFailure", error);
            }
        });

    }

    /**
     * Binds the six score icons in the edit dialog. Tapping icon i sets score to i + 1, tints
     * icons 0 to i orange and the rest gray. For example, tapping iv_score_3 gives score 4 with
     * the first four icons highlighted. The icons start untinted whatever score was seeded.
     */
    private void handleScore(final ViewGroup container) {
        ImageView ivScore0 = (ImageView) container.findViewById(R.id.iv_score_0);
        ImageView ivScore1 = (ImageView) container.findViewById(R.id.iv_score_1);
        ImageView ivScore2 = (ImageView) container.findViewById(R.id.iv_score_2);
        ImageView ivScore3 = (ImageView) container.findViewById(R.id.iv_score_3);
        ImageView ivScore4 = (ImageView) container.findViewById(R.id.iv_score_4);
        ImageView ivScore5 = (ImageView) container.findViewById(R.id.iv_score_5);

        ivScore0.setOnClickListener((v) -> {
            score = 1;
            tintOrange(ivScore0);
            tintGray(ivScore1);
            tintGray(ivScore2);
            tintGray(ivScore3);
            tintGray(ivScore4);
            tintGray(ivScore5);
        });
        ivScore1.setOnClickListener((v) -> {
            score = 2;
            tintOrange(ivScore0);
            tintOrange(ivScore1);
            tintGray(ivScore2);
            tintGray(ivScore3);
            tintGray(ivScore4);
            tintGray(ivScore5);
        });
        ivScore2.setOnClickListener((v) -> {
            score = 3;
            tintOrange(ivScore0);
            tintOrange(ivScore1);
            tintOrange(ivScore2);
            tintGray(ivScore3);
            tintGray(ivScore4);
            tintGray(ivScore5);
        });
        ivScore3.setOnClickListener((v) -> {
            score = 4;
            tintOrange(ivScore0);
            tintOrange(ivScore1);
            tintOrange(ivScore2);
            tintOrange(ivScore3);
            tintGray(ivScore4);
            tintGray(ivScore5);
        });
        ivScore4.setOnClickListener((v) -> {
            score = 5;
            tintOrange(ivScore0);
            tintOrange(ivScore1);
            tintOrange(ivScore2);
            tintOrange(ivScore3);
            tintOrange(ivScore4);
            tintGray(ivScore5);
        });
        ivScore5.setOnClickListener((v) -> {
            score = 6;
            tintOrange(ivScore0);
            tintOrange(ivScore1);
            tintOrange(ivScore2);
            tintOrange(ivScore3);
            tintOrange(ivScore4);
            tintOrange(ivScore5);
        });
    }

    private void tintGray(ImageView iv) {
        // SRC_ATOP keeps the icon's shape and alpha but replaces its colour.
        iv.setColorFilter(grey_semi_translucent, PorterDuff.Mode.SRC_ATOP);
    }

    private void tintOrange(ImageView iv) {
        // Uses the theme's colorPrimary, falling back to the grey_semi_translucent resource when
        // the attribute cannot be resolved.
        iv.setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey_semi_translucent), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Shows the popup_ibp layout as an AlertDialog's content view. Its neutral button listener
     * does nothing.
     */
    protected void bt_ibp() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ViewGroup nullParent = null;
        View view = inflater.inflate(R.layout.popup_ibp, nullParent);
        dialog.setView(view);
        dialog.setNeutralButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        dialog.show();
    }

    private void share() {
        // Opened with only a route id, there is nothing to share until getRoute answers.
        if (newRoute == null) return;
       // getShared must be non-null. "1" means the route is already published, so the positive
       // button then removes it, and any other value makes the positive button open
       // PublishActivity.
       final boolean isShared = newRoute.getShared().equals("1");
        int resString = isShared ? R.string.eliminarMuro : R.string.publicarMuro;

        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle(getResources().getString(R.string.app_name)).setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Sharing to another app prefers a permalink that joins a fixed web prefix
                        // with the slug. Only when the slug is null or empty does it send the
                        // webslug text instead. With neither, nothing is sent.
                        if (newRoute != null) {
                            boolean slugSent = false;
                            if (newRoute.getSlug() != null && !newRoute.getSlug().equals("")) {
                                slugSent = true;
                                String routePermalink = "http://www.routeshare.example/ruta/" + newRoute.getSlug();

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, routePermalink);
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                            }

                            if (!slugSent) {
                                if (newRoute.getWebslug() != null && !newRoute.getWebslug().equals("")) {
                                    String webSlug = newRoute.getWebslug();
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, webSlug);
                                    shareIntent.setType("text/plain");
                                    startActivity(shareIntent);
                                }
                            }
                        }
                    }
                }).setPositiveButton(getResources().getString(resString), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
             // Removal needs a stored user. Every id that does not apply is sent as an empty
             // string.
             if (isShared) {
                 NewUser user;
                 if (UserService.getNewUser(getActivity()) != null) {
                     user = UserService.getNewUser(getActivity());

                     JsonObject params = new JsonObject();
                     try {

                         params.addProperty("idUser", user.getId());
                         params.addProperty("idruta", newRoute.getId());
                         params.addProperty("idpunto", "");
                         params.addProperty("idevento", "");
                         params.addProperty("idgrupo", "");
                         params.addProperty("idquedada", "");
                         params.addProperty("idviaje", "");
                         params.addProperty("comentario", "");
                         params.addProperty("idmuro", "");
                         params.addProperty("lang", "es");
                         params.addProperty("clon", newRoute.getClon());
                     } catch (JsonIOException e) {
                         e.printStackTrace();
                     }

                     Call<JsonObject> call = new RestClient().getApiService().deleteShare(params);

                     // Neither callback changes newRoute or the screen.
                     call.enqueue(new Callback<JsonObject>() {
                         @Override
                         public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                             JsonObject jsonObject = response.body();
                             if (jsonObject == null) {

                             }
                         }

                         @Override
                         public void onFailure(Call<JsonObject> call, Throwable t) {

                         }
                     });
                 }
             }else {
                 // Publishing goes to PublishActivity with the serializable route under "route".
                 Intent intent = new Intent(getActivity(), PublishActivity.class);
                 intent.putExtra("route",newRoute);
                 startActivity(intent);
             }
            }
        }).show();
    }

    /**
     * Saves the menu for setTitlePlaceForShare and hides the edit, delete and share items. Those
     * actions are reached through edit_tv, delete_tv and share_iv instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_route_detail, menu);
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item_edit = menu.findItem(R.id.action_edit);
        MenuItem item_delete = menu.findItem(R.id.action_delete);
        MenuItem item_share = menu.findItem(R.id.action_share);

        item_edit.setVisible(false);
        item_delete.setVisible(false);
        item_share.setVisible(false);
    }

    protected void bt_start_route() {
    }

    /**
     * setScore uses this for icons above the score.
     */
    @Override
    protected int colorScoreUnselected() {
        return white;
    }

    /**
     * setScore uses this for icons up to the score.
     */
    @Override
    protected int colorScoreSelected() {
        return grey_semi_translucent;
    }

    /**
     * Truncates the text view to maxLine lines and appends expandText as a clickable label. The
     * full text is kept in the view's tag on the first call after the tag was cleared
     * (populateNewRouteValues clears it for each description), so the label's later calls still
     * expand back to that text. The work waits for a layout pass because line ends are unknown
     * before then.
     */
    public static void makeTextViewResizable(final RouteFragment act, final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {

            String text;
            int lineEndIndex;
            ViewTreeObserver obs = tv.getViewTreeObserver();
            if (expandText != null) {
                // Removes itself first, because the setText calls below trigger another layout
                // that would otherwise run it again.
                obs.removeGlobalOnLayoutListener(this);
                // With maxLine 0, the text is cut at the end of the first line, leaving room for
                // the label.
                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                }
                else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    // Text with at least maxLine lines is cut so the label fits on the last kept
                    // line. For example, with maxLine 5, line index 4 ending at 300 and a
                    // 9-character label, the text keeps indices 0 to 292 (300 - 9 + 1) and then
                    // adds " " and the label.
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                }
                else {
                    // Shorter text, or a negative maxLine such as the -1 used when expanding,
                    // keeps everything and only adds the label.
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                }
                tv.setText(text);
                // LinkMovementMethod is what lets the ClickableSpan added next receive taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(act,Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
            }
        });
    }

    /**
     * Makes the first occurrence of the label clickable and colours the text's last label-length
     * characters with color_primary. The click restores the full text from the tag and calls
     * makeTextViewResizable again with the opposite label and line limit.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final RouteFragment act, final Spanned strSpanned,
                                                                            final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Setting the view's own layout params requests a new layout, which is what
                    // fires the listener registered by the call below.
                    tv.setLayoutParams(tv.getLayoutParams());
                    // The tag still holds the full description saved on the first truncation, so
                    // both expanding and collapsing start from the whole text.
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // Expanding appends the view-less label with no line limit, and collapsing
                    // re-truncates to MAX_LINES with the view-more label.
                    String viewLessString = act.viewLessString;
                    String viewMoreString = act.viewMoreString;
                    if (viewMore) {
                        makeTextViewResizable(act,tv, -1, viewLessString, false);
                    } else {
                        makeTextViewResizable(act,tv, act.MAX_LINES, viewMoreString, true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        // Skipped when the text is no longer than the label, since there is no range before the
        // label to exclude from the colour span.
        if (strSpanned.length() > spanableText.length()){
            ssb.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.color_primary)), strSpanned.length() - spanableText.length(), strSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;

    }


    /**
     * An empty title is ignored. Otherwise the menu must already exist, and the share item's
     * action provider must be a ShareActionProvider, which then receives a plain-text ACTION_SEND.
     */
    protected void setTitlePlaceForShare(String titlePlace, boolean isAvailabilitySMS) {
        if (titlePlace.isEmpty()) {
            return;
        }

        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(this.menu.findItem(R.id.action_share));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, titlePlace);
        sendIntent.setType("text/plain");
        shareActionProvider.setShareIntent(sendIntent);
    }

    /**
     * Builds a new photo adapter whose tap callback gets the page position. Addresses containing
     * .mov, .mp4 or .ogg in any case open VideoActivity, for example "clip.MP4". Any other address
     * opens the gallery dialog at that position.
     */
    protected void setUpViewPagerPhotos(final List<String> photoUrls) {
        PhotosFragmentAdapter adapter = new PhotosFragmentAdapter(getChildFragmentManager());
        adapter.setup(photoUrls, position -> {
            String url = photoUrls.get(position);

            if (url.toLowerCase().contains(".mov") || url.toLowerCase().contains(".mp4") || url.toLowerCase().contains(".ogg")) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                ImageGalleryDialogFragment imageGalleryDialogFragment = ImageGalleryDialogFragment.newInstance();
                imageGalleryDialogFragment.setup(photoUrls, position);
                imageGalleryDialogFragment.setCancelable(true);
                imageGalleryDialogFragment.show(getActivity().getSupportFragmentManager(), imageGalleryDialogFragment.getClass().getSimpleName());
            }

        });
        // Detaches the previous adapter before attaching the new one. This happens on every
        // populateNewRouteValues call, including after an edit adds a photo.
        this.vp_photos.setAdapter(null);
        this.vp_photos.setAdapter(adapter);
    }

    /**
     * Resets all six icons to the unselected colour, then selects the first score of them. For
     * example score 3 selects icons 0 to 2; score 0 or below selects none, and 6 or more selects
     * all.
     */
    protected void setScore(int score) {
        this.tintUnselected(this.iv_score_0);
        this.tintUnselected(this.iv_score_1);
        this.tintUnselected(this.iv_score_2);
        this.tintUnselected(this.iv_score_3);
        this.tintUnselected(this.iv_score_4);
        this.tintUnselected(this.iv_score_5);

        if (score >= 1) {
            this.tintSelected(this.iv_score_0);
        }
        if (score >= 2) {
            this.tintSelected(this.iv_score_1);
        }
        if (score >= 3) {
            this.tintSelected(this.iv_score_2);
        }
        if (score >= 4) {
            this.tintSelected(this.iv_score_3);
        }
        if (score >= 5) {
            this.tintSelected(this.iv_score_4);
        }
        if (score >= 6) {
            this.tintSelected(this.iv_score_5);
        }
    }

    private void tintUnselected(ImageView iv) {
        // The colour comes from the overridable colorScoreUnselected hook.
        iv.setColorFilter(this.colorScoreUnselected(), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintSelected(ImageView iv) {
        // The colour comes from the overridable colorScoreSelected hook.
        iv.setColorFilter(this.colorScoreSelected(), PorterDuff.Mode.SRC_ATOP);
    }

    private void setUpRecyclerView() {
    }

}
