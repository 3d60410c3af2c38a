/*
 * Shows a friend's profile (name, description and photo) above one RecyclerView that switches
 * between the friend's paginated news feed and their statistics. Loading starts in onCreateView
 * with getNews(0). Every getNews outcome then calls getUserStadistics, whose callback dismisses
 * the progress getNews showed, so both lists are requested when the screen opens. Both tabs share
 * rv_values and the mAdapter field: a null mAdapter makes refreshDataNews or refreshDataStadistics
 * build a new adapter, and otherwise they only notify the existing one. News rows lead to
 * shareItem, sendAction, a route map or a detail screen. A local "refreshNews" broadcast or a
 * removed share sets mNews to null and reloads from the first page.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsAdapter;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;
import com.quamefen.quamefen.Presentation.ui.profile.UserStadisticsAdapter;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment_;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendDetailFragment extends BaseFragment {
    private Toolbar toolbar;
    private TextView noticias_tv;
    private TextView estadisticas_tv;
    private TextView name_tv;
    private TextView description_tv;

    /**
     * Created in onCreateView and registered only between onStart and onStop. Because onStart runs
     * after onCreateView, the receiver is already set when it is registered. Each "refreshNews"
     * broadcast drops the loaded news and reloads the first page.
     */
    public BroadcastReceiver receiver;
    private ImageView user_iv;
    /**
     * Read from the "user" argument. Its id goes with every news and statistics request, so those
     * calls need it to be set.
     */
    private NewUser friend;

    /**
     * Null means no page is loaded yet, and getNews then treats the next reply as a first page
     * that rebuilds the adapter. When it is non-null, new replies are appended to it.
     */
    private ArrayList<New> mNews;
    private RecyclerView rv_values;
    /**
     * Holds whichever adapter is currently on rv_values, news or statistics. Null tells the
     * refresh methods to create a new one instead of notifying.
     */
    private RecyclerView.Adapter mAdapter;

    private ArrayList<UserStadistics> mStadistics;

    /**
     * Created with the first news page and handed to the pagination listener. The news tab
     * reattaches this same manager, so the scroll listener watches the list that is actually
     * shown.
     */
    private GridLayoutManager mLayoutManager_news;

    /**
     * The next offset is currentPageNews * PAGE_RESULTS_NEWS. The first scroll load asks for
     * offset 1 * 25 = 25, and then the page count becomes 2, so the next load asks for 50.
     * isLoadingNews is set when a load starts and cleared in both getNews callbacks, so the
     * listener does not fire twice for one page.
     */
    private int currentPageNews = 1;
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    private boolean isLoadingNews = false;
    private int PAGE_RESULTS_NEWS = 25;

    public FriendDetailFragment() {

    }

    /**
     * The two parameters are not stored and the arguments bundle stays empty. The caller must
     * still put the "user" entry that onCreateView reads.
     */
    public static FriendDetailFragment newInstance(String param1, String param2) {
        FriendDetailFragment fragment = new FriendDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, here
        // those with the "refreshNews" action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("refreshNews"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_detail, container, false);

        // getArguments() must be non-null here. A missing "user" key leaves friend null, and the
        // header block below is then skipped.
        friend = (NewUser) getArguments().getSerializable("user");
        mNews = new ArrayList<New>();
        rv_values = (RecyclerView) view.findViewById(R.id.rv_values);
        name_tv = (TextView) view.findViewById(R.id.name_tv);
        description_tv = (TextView) view.findViewById(R.id.description_tv);
        noticias_tv = (TextView) view.findViewById(R.id.noticias_tv);
        estadisticas_tv = (TextView) view.findViewById(R.id.estadisticas_tv);
        user_iv = (ImageView) view.findViewById(R.id.user_iv);

        //  PRIMERO SE MUESTRAN LAS NOTICIAS

        noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_login_button));
        noticias_tv.setTextColor(getResources().getColor(R.color.color_bg));
        estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_shadow_rounded_bordered));
        estadisticas_tv.setTextColor(getResources().getColor(R.color.color_primary));

        noticias_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_login_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_bg));
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_shadow_rounded_bordered));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_primary));
                // Clearing the adapter makes refreshDataNews build and attach a NewsAdapter
                // instead of notifying the statistics adapter that is currently on rv_values. The
                // list takes back the layout manager the news pagination watches.
                mAdapter = null;
                rv_values.setLayoutManager(mLayoutManager_news);
                // mNews is null while a reload is pending. Giving it an empty list keeps
                // refreshDataNews from building a NewsAdapter over null.
                if (mNews == null) {
                    mNews = new ArrayList<>();
                }
                refreshDataNews();
            }
        });

        estadisticas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_login_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_bg));
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_shadow_rounded_bordered));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_primary));
                // The statistics view always gets a new adapter and its own layout manager in
                // refreshDataStadistics. This leaves mLayoutManager_news untouched for when the
                // news tab comes back.
                mAdapter = null;
                // If getUserStadistics has not filled mStadistics yet, the tab is built over an
                // empty list and shows no rows.
                if (mStadistics == null) {
                    mStadistics = new ArrayList<>();
                }
                refreshDataStadistics();
            }
        });

        if(friend != null) {
            name_tv.setText(friend.getNombre() +" "+ friend.getApellidos());
            description_tv.setText(friend.getDescripcion());
            // A null or empty image URL falls back to the bundled placeholder drawable. Only a
            // non-empty URL is loaded with Glide.
            if (friend.getImagen() != null) {
                if (!friend.getImagen().equals("")) {
                    Glide.with(getActivity()).load(friend.getImagen()).into(user_iv);
                }else {
                    Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(user_iv);
                }
            }else {
                Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(user_iv);
            }

            user_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen popup opens only when there is a real image URL, so tapping
                    // the placeholder does nothing.
                    if(friend.getImagen() != null && !friend.getImagen().equals("")){
                        List<String> mImageRes = Arrays.asList(friend.getImagen());
                        final ImagePopup imagePopup = new ImagePopup(getActivity());
                        imagePopup.setBackgroundColor(Color.BLACK);  // Optional
                        imagePopup.setFullScreen(true); // Optional
                        imagePopup.initiatePopupWithGlide(friend.getImagen()); // Load Image from URL
                        imagePopup.viewPopup();
                    }
                }
            });
        }


        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With mNews null, the reply is handled as a first page. The list is replaced
                // instead of appended, and the page count restarts at 1.
                mNews = null;
                currentPageNews = 1;
                getNews(0);
            }
        };

        // The empty list created above is dropped so that the first getNews reply takes the
        // first-page path, which creates the layout manager, the pagination listener and the
        // adapter.
        mNews = null;
        currentPageNews = 1;
        getNews(0);

        return view;
    }



    // *** *** *** *** ***
    // LÓGICA DE LAS NOTICIAS
    // *** *** *** *** ***

    public void getNews(int secuenciaInicio)
    {
        // idItem is the id of the last loaded item, or "0" when nothing is loaded. It is sent with
        // the offset, so the first page goes out as offset 0 and idItem "0".
        String idItem = "0";
        if(mNews != null && mNews.size()>0){
            idItem = mNews.get(mNews.size()-1).getId();
        }
        // The logged-in user's id is sent alongside the friend's id, and the last argument is a
        // fixed 1.
        NewUser user = UserService.getNewUser(getActivity());
        Call<JsonArray> call = new RestClient().getApiService().getUserNews(secuenciaInicio,idItem,friend.getId(), user.getId(),1);
        // The progress shown here is dismissed only in getUserStadistics, which each callback
        // below calls. The indicator therefore stays up until the statistics request also ends.
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                isLoadingNews = false;
                // An error answer has no body: as on a failure, only the statistics follow.
                if (response.body() == null) {
                    getUserStadistics();
                    return;
                }
                String jsonREST = response.body().toString();
                Type listType = new TypeToken<List<New>>(){}.getType();
                ArrayList<New> tmp_news = new Gson().fromJson(jsonREST, listType);
                // On a later page, an empty reply leaves the list and the adapter untouched. When
                // mNews is null, even an empty reply is accepted as the first page.
                if(tmp_news!=null && (tmp_news.size()>0 || mNews == null)){
                    // A null list means this is the first page, even an empty one, so no row of
                    // an earlier list stays. The grid manager is created and the scroll
                    // pagination listener is attached only on this path.
                    if(mNews == null){
                        mNews = tmp_news;
                        mAdapter = null;
                        mLayoutManager_news = new GridLayoutManager(getActivity(), 1);
                        rv_values.setLayoutManager(mLayoutManager_news);
                        setupPaginationNews(mLayoutManager_news);
                        refreshDataNews();
                    }else {
                        // List.contains compares with New.equals, so an item already present from
                        // an earlier page is not added twice.
                        for (New item:tmp_news) {
                            if(!mNews.contains(item)){
                                mNews.add(item);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                }
                getUserStadistics();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                isLoadingNews = false;
                getUserStadistics();
                Log.e("onFailure", t.toString());
            }
        });

    }

    public void setupPaginationNews(RecyclerView.LayoutManager mLayoutManager_aux){
        // The cast requires a GridLayoutManager. getNews passes the one it has just created.
        PaginationListener paginationListener = new PaginationListener((GridLayoutManager) mLayoutManager_aux) {
            @Override
            protected void loadMoreItems() {
                // The flag blocks more triggers until the reply arrives. The offset uses the page
                // count before the increment that follows.
                isLoadingNews = true;
                getNews(currentPageNews * PAGE_RESULTS_NEWS);
                currentPageNews++;
            }

            @Override
            public boolean isLastPage() {
                return isLastPageNews;
            }

            @Override
            public boolean isLoading() {
                return isLoadingNews;
            }
        };

        rv_values.addOnScrollListener(paginationListener);
    }

    public void getUserStadistics(){
        // Requests the friend's statistics with a fixed language "es" and a fixed 1. The reply
        // replaces mStadistics only when it parses to a non-null list, so an error or a failure
        // keeps the previous figures.
        Call<JsonArray> call = new RestClient().getApiService().getUserStadistics(friend.getId(),"es" ,1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonREST = response.body().toString();
                Type listType = new TypeToken<ArrayList<UserStadistics>>(){}.getType();
                ArrayList<UserStadistics> tmp_data = new Gson().fromJson(jsonREST, listType);
                if(tmp_data != null){
                    mStadistics = tmp_data;
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshDataNews() {
        // rv_values is null until onCreateView binds it, so a call made earlier does nothing.
        if (rv_values == null) {
            return;
        }

        if (mAdapter == null) {
            // Built again after every mAdapter reset. The click listener reads the mNews field,
            // not a list captured here, so a tap always indexes the latest loaded list.
            mAdapter = new NewsAdapter(false,getActivity(), mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View view, int position, New.Interaccion interaccion, boolean shared, boolean information, boolean pendingDelete) {
                    // A reload that failed leaves the old rows on screen with no list behind them.
                    if (mNews == null) {
                        return;
                    }
                    New mNew = mNews.get(position);

                    // The flags are checked in order: shared, then information, then an
                    // interaction. Only a plain tap with none of them set goes on to open the
                    // item.
                    if(shared){

                        shareItem(mNew);
                        return;
                    }

                    if(information) return;
                    //  Interaccion
                    if (interaccion != null) {
                        sendAction(interaccion,mNew);
                        return;
                    }


                    // idclon is parsed as an integer and defaults to 1 when it is null or empty,
                    // so "3" gives 3. A value that Integer.valueOf cannot parse throws
                    // NumberFormatException.
                    int clon = 1;
                    if(mNew.getIdclon() == null || mNew.getIdclon().equals("")){
                        clon = 1;
                    }else {
                        clon = Integer.valueOf(mNew.getIdclon());
                    }
                    // A route needs its full detail first. The first Ruta in the reply is stored
                    // with UserService and passed, together with the news item, to a
                    // RouteMapFragment shown through addDetailFragment. An empty reply opens
                    // nothing and only dismisses the progress.
                    if (mNew.getType().equals("ruta")) {
                        NewUser user = UserService.getNewUser(getActivity());
                        Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(mNew.getIdItem(), user.getId(),clon);
                        showProgress();
                        call.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                if (response.body() == null) {
                                    dismissProgress();
                                    return;
                                }
                                String jsonREST = response.body().toString();
                                Type listType = new TypeToken<List<Ruta>>(){}.getType();
                                ArrayList<Ruta> tmp_routes = new Gson().fromJson(jsonREST, listType);
                                if(tmp_routes!=null && tmp_routes.size()>0){
                                    Ruta mRuta = tmp_routes.get(0);
                                    Bundle arguments = new Bundle();
                                    arguments.putSerializable("route", mRuta);
                                    arguments.putSerializable("new", mNew);
                                    UserService.setRouteForView(getActivity(), mRuta);
                                    RouteMapFragment routeMapFragment = RouteMapFragment_.builder().build();
                                    routeMapFragment.setArguments(arguments);
                                    addDetailFragment(routeMapFragment);
                                }
                                dismissProgress();
                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                                dismissProgress();
                                Log.e("onFailure", t.toString());
                            }
                        });
                    }else {
                        // Every type other than "ruta" opens NewDetailActivity with the item as
                        // the "new" extra.
                        Intent intent = new Intent(getActivity(),NewDetailActivity.class);
                        intent.putExtra("new",mNew);
                        startActivity(intent);
                    }
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void refreshDataStadistics() {
        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            // Each rebuild creates a new one-column grid manager. The news tab later puts
            // mLayoutManager_news back.
            GridLayoutManager mLayoutManager_aux = new GridLayoutManager(getActivity(), 1);

            rv_values.setLayoutManager(mLayoutManager_aux);
            mAdapter = new UserStadisticsAdapter(getActivity(), mStadistics, true, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    Intent intent = new Intent(getActivity(), StadisticsDetailActivity.class);
                    // optionSelected is 1-based, so the first row, at position 0, sends 1.
                    intent.putExtra("optionSelected", position+1);
                    intent.putExtra("friend", friend);
                    // The image comes from the mStadistics field at click time, so the position
                    // must be within the list the field holds then.
                    intent.putExtra("image",mStadistics.get(position).getImage());
                    startActivity(intent);
                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a dialog with two actions for one news item. One shares its web link to another app.
     * The other either publishes the item to the wall or removes it from there, depending on
     * whether it is already shared.
     */
    public void shareItem(New mNew)
    {
        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idviaje = "";
        String idMuro = "";
        String clonString = MyConfig.getClon()+"";

        String idclon = mNew.getIdclon();

        // Only one id is filled, chosen by type. Routes, points, events and trips use getIdItem, while
        // comments use getId. An unknown type leaves every id empty.
        if (mNew.getType().equals("ruta")) {
            idRuta = mNew.getIdItem();
        }else if (mNew.getType().equals("punto")) {
            idPunto = mNew.getIdItem();
        }else if (mNew.getType().equals("evento")) {
            idEvento = mNew.getIdItem();
        }else if (mNew.getType().equals("comentario")) {
            idMuro = mNew.getId();
        }else if (mNew.getType().equals("viaje")) {
            idviaje = mNew.getIdItem();
        }


        // getShared must be non-null. "1" means the item is already on the wall, so the positive
        // button becomes removal. Any other value offers publishing instead.
        final boolean shared = mNew.getShared().equals("1") ? true : false;
        int name = R.string.publicarMuro;
        if(shared) name = R.string.eliminarMuro;

        // Final copies let the dialog listeners below read the chosen ids, which were assigned in
        // the branches above.
        final String idRutaAux = idRuta;
        final String idPuntoAux = idPunto;
        final String idEventoAux = idEvento;
        final String idviajeAux = idviaje;
        final String idMuroAux = idMuro;

        new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // When the item has no web slug, the share intent carries empty
                                // text.
                                String cmpartirTexto = "";
                                if(mNew.getWebslug() != null && !mNew.getWebslug().equals("")){
                                    cmpartirTexto = mNew.getWebslug();
                                }
                                Intent share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_TEXT, cmpartirTexto);
                                share.setType("text/plain");
                                startActivity(share);

                            }
                        })
                .setPositiveButton( getResources().getString(name),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Removal sends deleteShare with the type's id, blank idgrupo,
                                // idquedada and comentario fields, and the item's idclon. Any HTTP
                                // reply, success or error, reloads the news from the first page so
                                // the item's shared state is fetched again. A network failure
                                // changes nothing on screen.
                                if(shared){
                                    NewUser user = UserService.getNewUser(getActivity());
                                    if(user != null){
                                        user = UserService.getNewUser(getActivity());
                                        JsonObject jsonParams = new JsonObject();
                                        try {
                                            jsonParams.addProperty("idUser", user.getId());
                                            jsonParams.addProperty("idruta", idRutaAux);
                                            jsonParams.addProperty("idpunto", idPuntoAux);
                                            jsonParams.addProperty("idevento", idEventoAux);
                                            jsonParams.addProperty("idviaje", idviajeAux);
                                            jsonParams.addProperty("idgrupo", "");
                                            jsonParams.addProperty("idquedada", "");
                                            jsonParams.addProperty("comentario", "");
                                            jsonParams.addProperty("idmuro", idMuroAux);
                                            jsonParams.addProperty("lang", "es");
                                            jsonParams.addProperty("clon", idclon);
                                        } catch (JsonIOException e) {
                                            e.printStackTrace();
                                        }

                                        Call<JsonObject> call = new RestClient().getApiService().deleteShare(jsonParams);
                                        call.enqueue(new Callback<JsonObject>() {
                                            @Override
                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                mNews = null;
                                                currentPageNews = 1;
                                                getNews(0);

                                                if (response.body() == null) {

                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<JsonObject> call, Throwable t) {

                                            }
                                        });

                                    }
                                }else {
                                    // Publishing is handed to PublishActivity with the item and
                                    // every id. Only the id that matches the item's type is
                                    // non-empty.
                                    Intent intent = new Intent(getActivity(),PublishActivity.class);
                                    intent.putExtra("new",mNew);
                                    intent.putExtra("idPunto",idPuntoAux);
                                    intent.putExtra("idRuta",idRutaAux);
                                    intent.putExtra("idEvento",idEventoAux);
                                    intent.putExtra("idMuro",idMuroAux);
                                    intent.putExtra("idviaje",idviajeAux);
                                    startActivity(intent);
                                }
                            }
                        }).show();

    }

    /**
     * Sends a like or unlike for one news item. The id slot is chosen from the type as in
     * shareItem, with comments using getId. The action code is 1 for like, 2 for unlike and 0 for
     * any other value.
     */
    public void sendAction(final New.Interaccion interaccion, final New item){

        NewUser user = UserService.getNewUser(getActivity());

        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idviaje = "";
        String idMuro = "";

        if (item.getType().equals("ruta")) {
            idRuta = item.getIdItem();
        }else if (item.getType().equals("punto")) {
            idPunto = item.getIdItem();
        }else if (item.getType().equals("evento")) {
            idEvento = item.getIdItem();
        }else if (item.getType().equals("viaje")) {
            idviaje = item.getIdItem();
        }else if (item.getType().equals("comentario")) {
            idMuro = item.getId();
        }

        int interaccionId = 0;
        if(interaccion == New.Interaccion.like ){
            interaccionId = 1;
        }else if (interaccion == New.Interaccion.unlike ){
            interaccionId = 2;
        }

        JsonObject jsonParams = new JsonObject();
        try {
            jsonParams.addProperty("idUser", user.getId());
            jsonParams.addProperty("idruta", idRuta);
            jsonParams.addProperty("idpunto", idPunto);
            jsonParams.addProperty("idevento", idEvento);
            jsonParams.addProperty("idviaje", idviaje);
            jsonParams.addProperty("accion", interaccionId);
            jsonParams.addProperty("lang", "es");
            // getIdclon is sent unchanged. Gson's addProperty stores a null string as JSON null
            // rather than as an empty string.
            jsonParams.addProperty("clon", item.getIdclon());
            jsonParams.addProperty("idmuro", idMuro);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        // Progress is shown before the request. A successful reply or a network failure dismisses
        // it, and an error reply is passed to parseErrorMessage.
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().sendAction(jsonParams);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves the body null for non-2xx responses. The error body's message is
                // then shown.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                // A network failure, besides being logged, also shows the throwable's text to the
                // user in an alert.
                showAlert( t.toString());
            }
        });
    }
}
