/*
 * Shows another user's profile: a header with name, description, photo and follower count, a paged
 * news feed, a statistics tab and a button that sends a follow request. onCreate reads the user
 * from the intent and starts getNews, and every answer or failure of getNews chains into
 * getUserStadistics, which is where the progress shown by getNews is dismissed. Both tabs share
 * one RecyclerView and one mAdapter field, and a null mAdapter makes the next refresh build the
 * adapter for the tab being shown. Setting mNews to null and the page counter to 1 before calling
 * getNews(0) marks a full reload. That reset is used by onCreate, the "refreshNews" local
 * broadcast and a deleted share.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsAdapter;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.profile.StadisticsDetailActivity;
import com.quamefen.quamefen.Presentation.ui.profile.UserStadisticsAdapter;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment_;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calls showProgress, dismissProgress, addDetailFragment, parseErrorMessage and showAlertDialog
 * without defining them, so they come from the BaseActivity chain.
 */
public class FriendDetailActivity extends BaseActivity {

    /**
     * Null and empty mean different things: null tells getNews to replace the list and rebuild the
     * adapter, while an empty list is a loaded feed with no items.
     */
    private ArrayList<New> mNews;
    /**
     * Holds either the NewsAdapter or the UserStadisticsAdapter, whichever tab last built it; the
     * tab listeners null it so the matching refresh method builds a new one.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Pages of news already requested; the next scroll load asks for skip = currentPageNews *
     * PAGE_RESULTS_NEWS and then increments it.
     */
    private int currentPageNews = 1;
    /**
     * Reported to the pagination listener through isLastPage; the shown code only reads it.
     */
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    private GridLayoutManager mLayoutManager_news;
    /**
     * Page size used to turn the page counter into the skip offset sent to getUserNews.
     */
    private int PAGE_RESULTS_NEWS = 25;
    /**
     * Set true by loadMoreItems before a request and false in both getNews callbacks, so the
     * listener sees a load in flight through isLoading.
     */
    private boolean isLoadingNews = false;
    private RecyclerView rv_values;
    private Toolbar toolbar;
    private TextView request_friend_tv;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so a "refreshNews"
     * broadcast reloads the feed only while the screen is started.
     */
    public BroadcastReceiver receiver;



    private TextView name_tv;
    private TextView description_tv;
    private TextView noticias_tv;
    private TextView estadisticas_tv;
    private TextView followers_tv;
    private ImageView user_iv;
    /**
     * The profile being shown, read from the "user" extra; its id keys the news, statistics and
     * follow requests.
     */
    private NewUser friend;

    /**
     * Registers the receiver for "refreshNews"; onCreate runs before onStart, so the receiver
     * field is already set here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("refreshNews"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Builds the toolbar, tabs and header from the friend extra, then starts the first news load
     * with the pagination state reset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);

        // Taken as a Serializable extra and cast, so the sender must put a NewUser under "user".
        friend = (NewUser) getIntent().getSerializableExtra("user");

        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Swaps the default action bar content for the custom toolbar layout while keeping the up
        // arrow.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The custom toolbar carries location, SOS and friends-filter icons that have no use on
        // this screen.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        mNews = new ArrayList<>();


        rv_values =  findViewById(R.id.rv_values);
        name_tv = findViewById(R.id.name_tv);
        description_tv = findViewById(R.id.description_tv);
        noticias_tv = findViewById(R.id.noticias_tv);
        estadisticas_tv = findViewById(R.id.estadisticas_tv);
        user_iv = findViewById(R.id.user_iv);
        request_friend_tv = findViewById(R.id.request_friend_tv);
        followers_tv = findViewById(R.id.followers_tv);

        // The news tab starts selected, which matches the feed loaded at the end of onCreate.
        noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        // With sports options off, both tab buttons are hidden and the list only ever shows news.
        if (!MyConfig.showSportsOptions()){
            noticias_tv.setVisibility(View.GONE);
            estadisticas_tv.setVisibility(View.GONE);
        }

        noticias_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                // Both tabs share one RecyclerView and one mAdapter field. Clearing it forces the
                // refresh below to build an adapter for this tab's list instead of notifying the
                // other tab's adapter. The list takes back the layout manager the news pagination
                // watches, which the statistics tab replaced.
                mAdapter = null;
                rv_values.setLayoutManager(mLayoutManager_news);
                if (mNews == null) {
                    mNews = new ArrayList<>();
                }
                refreshDataNews();
            }
        });

        // Selecting statistics nulls mAdapter so refreshDataStadistics builds its own adapter and
        // layout manager; if the statistics request has not answered yet, the list shown is the
        // empty one created here.
        estadisticas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                mAdapter = null;
                if (mStadistics == null) {
                    mStadistics = new ArrayList<>();
                }
                refreshDataStadistics();
            }
        });

        // Sends a follow request for the user on this screen, using the logged-in user as the
        // requester.
        request_friend_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(friend);
            }
        });

        // The header is only filled when the extra held a user.
        if (friend != null){
            name_tv.setText(friend.getNombre() + " " + friend.getApellidos());
            description_tv.setText(friend.getDescripcion());

            // A null or empty image string shows the local placeholder through Picasso; any other
            // value is loaded by Glide as an image source.
            if (friend.getImagen() != null ) {
                if (!friend.getImagen().equals("")) {
                    Glide.with(this).load(friend.getImagen()).into(user_iv);
                }else {
                    Picasso.with(this)
                            .load(R.drawable.empty_img)
                            .centerInside()
                            .fit()
                            .into(user_iv);
                }
            } else {
                Picasso.with(this)
                        .load(R.drawable.empty_img)
                        .centerInside()
                        .fit()
                        .into(user_iv);
            }

            // The count is prefixed to the localized label, e.g. 12 followers gives "12 " followed
            // by the followers string.
            if (friend.getFollowers() != null){
                String followersTitle = getResources().getString(R.string.followers);
                followers_tv.setText(friend.getFollowers() + " "+followersTitle);
            }

            // The full-screen black popup opens only when the user has a non-empty image; taps on
            // the placeholder do nothing.
            user_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friend.getImagen() != null) {
                        if (!friend.getImagen().equals("")) {
                            List<String> images = Arrays.asList(friend.getImagen());

                            ImagePopup imagePopup = new ImagePopup(FriendDetailActivity.this);
                            imagePopup.setBackgroundColor(Color.BLACK);
                            imagePopup.setFullScreen(true);
                            imagePopup.initiatePopupWithGlide(friend.getImagen());
                            imagePopup.viewPopup();
                        }

                    }
                }
            });
        }

        // Reloads the news from the first page when a broadcast arrives
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNews = null;
                currentPageNews = 1;
                getNews(0);
            }
        };

        // First load: a null list and page 1 make getNews send the cursor "0" and install whatever
        // comes back as a new list.
        mNews = null;
        currentPageNews = 1;
        getNews(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);

        return true;
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Loads one page of the friend's news. The last loaded item's id goes as the idLast cursor,
     * or "0" when nothing is loaded yet. A null mNews marks a fresh load: the response replaces
     * the list and the adapter is rebuilt. Otherwise new items are appended.
     */
    public void getNews(int skip) {
        // The cursor is the id of the last item shown, e.g. after a first page of 25 items it is
        // the 25th item's id; with no items it stays "0".
        String idLast = "0";
        if (mNews != null && mNews.size() > 0) {
            idLast = mNews.get(mNews.size() - 1).getId();
        }
        // The logged-in user's id goes with the friend's id, and the clon value sent is fixed at
        // 1.
        NewUser user = UserService.getNewUser(this);
        int clon = 1;

        Call<JsonArray> call = new RestClient().getApiService().getUserNews(skip, idLast, friend.getId(), user.getId(), clon);

        // This progress is dismissed by getUserStadistics, which every path of this callback
        // calls, so the spinner stays until the statistics answer.
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                // Cleared first so the pagination listener can ask for the next page whatever this
                // answer holds.
                isLoadingNews = false;
                // An error answer has no body: as on a failure, only the statistics follow.
                if (response.body() == null) {
                    getUserStadistics();
                    return;
                }
                // The JsonArray body is turned back into text and parsed by Gson into a list of
                // New.
                String jsonInString = response.body().toString();

                Type listType = new TypeToken<List<New>>() {
                }.getType();
                ArrayList<New> data = new Gson().fromJson(jsonInString, listType);

                // An append page with zero items changes nothing, while a reset with zero items
                // still installs the empty list, e.g. after deleting the only shared post the old
                // rows are replaced by an empty feed.
                if (data != null && (data.size() > 0 || mNews == null)) {
                    // A null list means a reset, from onCreate, the broadcast or a deleted share.
                    // The layout manager, scroll pagination and adapter are all set up again for
                    // the new list, even an empty one, so no row of the old list stays.
                    if (mNews == null) {
                        mNews = data;

                        //Create the linear layout using the layout manager
                        mAdapter = null;
                        mLayoutManager_news = new GridLayoutManager(FriendDetailActivity.this, 1);
                        rv_values.setLayoutManager(mLayoutManager_news);

                        //Set the pagination
                        setupPaginationNews(mLayoutManager_news);

                        refreshDataNews();


                    } else {
                        // Items already in the list, as judged by contains, are skipped so
                        // overlapping pages do not show twice.
                        for (New newItem : data) {
                            if (mNews.contains(newItem) == false) {
                                mNews.add(newItem);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // Statistics are fetched again after each news page, and that call ends the
                // progress started above.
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


    /**
     * The cast needs a GridLayoutManager; every caller in this class passes the one made in
     * getNews.
     */
    public void setupPaginationNews(RecyclerView.LayoutManager layoutManager) {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

        rv_values.addOnScrollListener(new PaginationListener(gridLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // Trace: with currentPageNews at 1, the request uses skip 25 and the counter
                // becomes 2; the next scroll load uses skip 50.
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
        });
    }





    private ArrayList<UserStadistics> mStadistics;
    /**
     * Fetches the friend's statistics with language "es" and 1 as the last argument. A parsed
     * non-null list replaces mStadistics, but the adapter is not notified here, so the tab shows
     * the new list when it is next built. All three paths dismiss the progress.
     */
    public void getUserStadistics() {

        Call<JsonArray> call = new RestClient().getApiService().getUserStadistics(friend.getId(), "es", 1);

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonInString = response.body().toString();
                Type listType = new TypeToken<ArrayList<UserStadistics>>() {
                }.getType();
                ArrayList<UserStadistics> mData = new Gson().fromJson(jsonInString, listType);
                if (mData != null) {
                    mStadistics = mData;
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




    /**
     * Does nothing until the RecyclerView is bound; otherwise builds a NewsAdapter over mNews when
     * mAdapter is null, or notifies the existing adapter.
     */
    public void refreshDataNews() {

        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            // The click callback routes by what was touched: the image opens the share dialog, an
            // interaction sends a like or unlike, and any other tap opens the item's detail.
            mAdapter = new NewsAdapter(false, this, mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View v, final int position, New.Interaccion interaccion, boolean touchImage, boolean touchUser, boolean comentarios) {
                    // A reload that failed leaves the old rows on screen with no list behind them.
                    if (mNews == null) {
                        return;
                    }
                    // The adapter position indexes mNews directly, so the adapter must be showing
                    // this same list.
                    final New mNew = mNews.get(position);
                    if (touchImage) {

                        shareItem(mNew);

                    } else if (touchUser) {

                        // Taps on the user are ignored here

                    } else {
                        if (interaccion != null) {

                            sendAction(interaccion, mNew);

                        } else {
                            // The item's idclon is parsed as an int when present, e.g. "3" gives
                            // 3; null or empty falls back to 1.
                            int clon = 1;
                            if (mNew.getIdclon() != null && !mNew.getIdclon().equals("")) {
                                clon = Integer.valueOf(mNew.getIdclon());
                            }
                            // Route news need the full route first, so its detail is fetched
                            // before any screen opens.
                            if (mNew.getType().equals("ruta")) {

                                NewUser user = UserService.getNewUser(FriendDetailActivity.this);
                                Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(mNew.getIdItem(), user.getId(), clon);

                                showProgress();
                                call.enqueue(new Callback<JsonArray>() {
                                    @Override
                                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                                        if (response.body() == null) {
                                            dismissProgress();
                                            return;
                                        }
                                        String jsonInString = response.body().toString();

                                        Type listType = new TypeToken<List<Ruta>>() {
                                        }.getType();

                                        ArrayList<Ruta> mData = new Gson().fromJson(jsonInString, listType);

                                        // Only the first route in the answer is used; an empty or
                                        // unparsable answer opens nothing.
                                        if (mData != null && mData.size() > 0) {

                                            Ruta route = mData.get(0);

                                            Bundle arguments = new Bundle();
                                            arguments.putSerializable("route", route);
                                            arguments.putSerializable("new", mNew);

                                            // The route is stored through UserService before
                                            // either screen opens, so the opened screen can read
                                            // it from there as well as from its arguments.
                                            UserService.setRouteForView(FriendDetailActivity.this, route);

                                            // A tap on comments opens the news detail with the
                                            // route attached; any other tap adds the route map
                                            // fragment over this screen.
                                            if (comentarios) {
                                                Intent nextScreen = new Intent(FriendDetailActivity.this, NewDetailActivity.class);
                                                nextScreen.putExtra("new", mNew);
                                                nextScreen.putExtra("route", route);

                                                startActivity(nextScreen);
                                            } else {
                                                RouteMapFragment fragment = RouteMapFragment_.builder().build();
                                                fragment.setArguments(arguments);

                                                addDetailFragment(fragment);
                                            }
                                        }

                                        dismissProgress();
                                    }

                                    @Override
                                    public void onFailure(Call<JsonArray> call, Throwable t) {
                                        dismissProgress();
                                        Log.e("onFailure", t.toString());
                                    }
                                });

                            } else {
                                // Every type other than "ruta" opens the news detail with only the
                                // news item.
                                Intent nextScreen = new Intent(FriendDetailActivity.this, NewDetailActivity.class);
                                nextScreen.putExtra("new", mNew);

                                startActivity(nextScreen);
                            }
                        }
                    }
                }
            });
            // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
            // it can skip relayout on those changes.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {

            mAdapter.notifyDataSetChanged();
        }
    }






    /**
     * Builds the statistics adapter over mStadistics when mAdapter is null, otherwise notifies the
     * current adapter.
     */
    public void refreshDataStadistics() {

        if (rv_values == null) {
            // The statistics tab sets its own single-column grid. The news tab takes back the
            // layout manager made when the first news page arrived.
            return;
        }
        if (mAdapter == null) {
            // The statistics list gets a new one-column grid, replacing the news layout manager
            // until the news tab restores it.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(layoutManager);

            mAdapter = new UserStadisticsAdapter(this, mStadistics, true, new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Intent nextScreen = new Intent(FriendDetailActivity.this, StadisticsDetailActivity.class);
                    // The option is one-based, e.g. tapping the first row sends 1, together with
                    // the friend and that row's image.
                    nextScreen.putExtra("optionSelected", position+1);
                    nextScreen.putExtra("friend", friend);
                    nextScreen.putExtra("image", mStadistics.get(position).getImage());
                    startActivity(nextScreen);


                }
            });

            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }






    /**
     * Fetches a point of interest by id for the logged-in user, sending "0" for the two position
     * arguments. The parsed Punto goes under "poi" and the place type's ordinal under key "1" to a
     * PoiFragment added as a detail. A null body only dismisses the progress.
     */
    public void getPoint(String idPoi, final int clon) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();

        NewUser user = UserService.getNewUser(this);
        Call<JsonObject> call = new RestClient().getApiService().getPoint(idPoi, user.getId(), "0", "0", clon);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonInString = response.body().toString();

                Type type = new TypeToken<Punto>() {
                }.getType();

                Punto punto = new Gson().fromJson(jsonInString, type);

                Bundle arguments = new Bundle();
                arguments.putInt("1", TypePlace.poi.ordinal());
                arguments.putSerializable("poi", punto);

                PoiFragment fragment = new PoiFragment();
                fragment.setArguments(arguments);

                addDetailFragment(fragment);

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
     * Fetches a travel by id with the same "0" placeholders and opens TravelActivity with the
     * parsed Viaje under "viaje"; a null body or failure only dismisses the progress.
     */
    public void getTravel(String idTravel, final int clon) {

        NewUser user = UserService.getNewUser(this);
        Call<JsonObject> call = new RestClient().getApiService().getTravel(idTravel, user.getId(), "0", "0", clon);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonInString = response.body().toString();

                Type type = new TypeToken<Viaje>() {
                }.getType();

                Viaje viaje = new Gson().fromJson(jsonInString, type);

                Intent nextScreen = new Intent(FriendDetailActivity.this, TravelActivity.class);
                nextScreen.putExtra("viaje", viaje);
                startActivity(nextScreen);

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
     * Fetches an event by id, without the user id, and shows it in a PoiFragment with the parsed
     * Evento under "evento" and the route type's ordinal under key "1".
     */
    public void getEvent(String idEvent, final int clon) {

        NewUser user = UserService.getNewUser(this);
        Call<JsonObject> call = new RestClient().getApiService().getEvent(idEvent, "0", "0", clon);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String jsonInString = response.body().toString();

                Type type = new TypeToken<Evento>() {
                }.getType();

                Evento evento = new Gson().fromJson(jsonInString, type);

                Bundle arguments = new Bundle();
                arguments.putInt("1", TypePlace.route.ordinal());
                arguments.putSerializable("evento", evento);

                PoiFragment fragment = new PoiFragment();
                fragment.setArguments(arguments);

                addDetailFragment(fragment);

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
     * Opens a dialog with two choices: send the item's web link to another app, or publish or
     * remove the share on the user's wall, depending on whether the item is already shared.
     */
    public void shareItem(final New mNew) {
        final String clon = "" + MyConfig.getClon();
        final String idclon = mNew.getIdclon();

        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idViaje = "";
        String idMuro = "";

        // Only the id matching the item's type is filled. All the others are sent as empty
        // strings. Comments use the news id itself, not the item id.
        if (mNew.getType().equals("ruta")) {
            idRuta = mNew.getIdItem();
        } else if (mNew.getType().equals("punto")) {
            idPunto = mNew.getIdItem();
        } else if (mNew.getType().equals("evento")) {
            idEvento = mNew.getIdItem();
        } else if (mNew.getType().equals("comentario")) {
            idMuro = mNew.getId();
        } else if (mNew.getType().equals("viaje")) {
            idViaje = mNew.getIdItem();
        }

        // Only "1" counts as shared; any other value leads to the publish path.
        final boolean shared = mNew.getShared().equals("1");

        // The positive button label follows the shared state, so the same button reads publish or
        // remove.
        int idRes = R.string.publicarMuro;
        if (shared) {
            idRes = R.string.eliminarMuro;
        }

        // The five ids are reassigned in the branches above, so final copies are needed for the
        // anonymous dialog listeners to capture them.
        final String id_Ruta = idRuta;
        final String id_Punto = idPunto;
        final String id_Evento = idEvento;
        final String id_Viaje = idViaje;
        final String id_Muro = idMuro;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertDialog
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The link sent is the item's webslug, or an empty text when it has none.
                        String originalUrl = "";
                        if (mNew.getWebslug() != null && !mNew.getWebslug().equals("")) {
                            originalUrl = mNew.getWebslug();
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, originalUrl);
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                    }
                })
                .setPositiveButton(getResources().getString(idRes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (shared) {
                            //Delete publication
                            NewUser user = UserService.getNewUser(FriendDetailActivity.this);
                            // Nothing is sent when no logged-in user is stored.
                            if (user != null) {
                                // The delete body carries every id field; group, meeting and
                                // comment text are always empty, and clon comes from the item's
                                // own idclon.
                                JsonObject main = new JsonObject();

                                try {
                                    main.addProperty("idUser", user.getId());
                                    main.addProperty("idruta", id_Ruta);
                                    main.addProperty("idpunto", id_Punto);
                                    main.addProperty("idevento", id_Evento);
                                    main.addProperty("idviaje", id_Viaje);
                                    main.addProperty("idgrupo", "");
                                    main.addProperty("idquedada", "");
                                    main.addProperty("comentario", "");
                                    main.addProperty("idmuro", id_Muro);
                                    main.addProperty("lang", "es");
                                    main.addProperty("clon", idclon);
                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }


                                Call<JsonObject> call = new RestClient().getApiService().deleteShare(main);

                                // Any answer, success or error, reloads the feed from the first
                                // page so the removed share disappears; a failure leaves the list
                                // as it is.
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

                        } else {
                            //Publish
                            Intent nextScreen = new Intent(FriendDetailActivity.this, PublishActivity.class);
                            // The item and all five ids go to the publish screen; at most one id
                            // is non-empty, chosen by the item's type.
                            nextScreen.putExtra("new", mNew);
                            nextScreen.putExtra("idPunto", id_Punto);
                            nextScreen.putExtra("idRuta", id_Ruta);
                            nextScreen.putExtra("idEvento", id_Evento);
                            nextScreen.putExtra("idMuro", id_Muro);
                            nextScreen.putExtra("idviaje", id_Viaje);
                            startActivity(nextScreen);
                        }
                    }
                })
                .show();

    }

    /**
     * Sends a like or unlike for a news item. The body names the item through the id field
     * matching its type and carries the action code, language "es" and the item's idclon.
     */
    public void sendAction(New.Interaccion interaccion, New mNew) {

        NewUser user = UserService.getNewUser(this);

        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idViaje = "";
        String idMuro = "";

        if (mNew.getType().equals("ruta")) {
            idRuta = mNew.getIdItem();
        } else if (mNew.getType().equals("punto")) {
            idPunto = mNew.getIdItem();
        } else if (mNew.getType().equals("evento")) {
            idEvento = mNew.getIdItem();
        } else if (mNew.getType().equals("viaje")) {
            idViaje = mNew.getIdItem();
        } else if (mNew.getType().equals("comentario")) {
            idMuro = mNew.getId();
        }

        // Codes: like gives 1, unlike gives 2, any other interaction leaves 0.
        int accion = 0;
        if (interaccion == New.Interaccion.like) {
            accion = 1;
        } else if (interaccion == New.Interaccion.unlike) {
            accion = 2;
        }

        JsonObject main = new JsonObject();
        try {
            main.addProperty("idUser", user.getId());
            main.addProperty("idruta", idRuta);
            main.addProperty("idpunto", idPunto);
            main.addProperty("idevento", idEvento);
            main.addProperty("idviaje", idViaje);
            main.addProperty("accion", accion);

            main.addProperty("lang", "es");
            main.addProperty("clon", mNew.getIdclon());
            main.addProperty("idmuro", idMuro);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }


        // The progress is dismissed directly only on a body or a failure; the error-body path
        // hands off to parseErrorMessage.
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().sendAction(main);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A response with no body is reported with the error body's message.
                if (response.body() == null) {

                    parseErrorMessage(response.errorBody());
                } else {

                    dismissProgress();
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is logged and also shown to the user with the exception text.
                dismissProgress();
                Log.e("onFailure", t.toString());

                showAlertDialog(t.toString());
            }
        });
    }

    /**
     * Opens the route screen by id without fetching it here; the clon number is passed as text,
     * e.g. 2 becomes "2", under "idclon".
     */
    public void getRouteDetail(String idRoute, final int clon) {

        Bundle arguments = new Bundle();

        arguments.putInt("1", TypePlace.route.ordinal());
        arguments.putSerializable("routeId", idRoute);
        arguments.putSerializable("idclon", "" + clon);

        RouteFragment fragment = RouteFragment_.builder().build();
        fragment.setArguments(arguments);

        addDetailFragment(fragment);
    }

    /**
     * Opens a new instance of this same screen for the item's author, passed under the "user"
     * extra that onCreate reads.
     */
    private void showUser(New mNew) {
        NewUser user = mNew.getUser();
        Intent nextScreen = new Intent(this, FriendDetailActivity.class);
        nextScreen.putExtra("user", user);
        startActivity(nextScreen);
    }

    /**
     * Asks the server to add the given user as a partner of the logged-in user, then shows the
     * server's answer in an alert.
     */
    public void sendRequest(NewUser friend) {

        NewUser user = UserService.getNewUser(this);


        JsonObject main = new JsonObject();
        try {
            // The body names the requester and the target by id, with language "es" and clon fixed
            // at 1.
            main.addProperty("userId", user.getId());
            main.addProperty("partnerId", friend.getId());
            main.addProperty("lang", "es");
            main.addProperty("clon", 1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }


        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().requestFollower(main);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // An answer with no body is passed to parseErrorMessage as its error body.
                if (response.body() == null) {

                    parseErrorMessage(response.errorBody());
                } else {

                    dismissProgress();

                    try {

                        String jsonInString = response.body().toString();

                        // The alert shows the "Message" field of the answer; if that field is
                        // missing, the JSONException is printed and no alert appears, though the
                        // progress is already dismissed.
                        JSONObject jsonObj = new JSONObject(jsonInString);

                        String message = jsonObj.getString("Message");

                        showAlertDialog(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures dismiss the progress, log the exception and show its text in an alert.
                dismissProgress();
                Log.e("onFailure", t.toString());

                showAlertDialog(t.toString());
            }
        });
    }


}
