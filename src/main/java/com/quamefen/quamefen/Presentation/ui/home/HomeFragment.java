/*
 * Shows a paged news feed, fetched from a REST service either for everything or only for followed
 * users, with a swipe refresh and a local "refreshNews" broadcast that both restart it from the
 * first page. getNews sends the id of the last shown item and an offset. Its callback builds a new
 * adapter and scroll pager on the first non-empty answer after mNews was set to null, and merges
 * later answers into the same list. mNews, currentPageNews, isLastPageNews, isLoadingNews and
 * isFilter are shared by the tab clicks, the scroll listener and every callback, so nulling mNews
 * before getNews(0, ...) is what makes the next answer replace the list. Taps on an item open its
 * detail, a route map, its author's profile, a share dialog, or send a like or unlike.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.NewCommentsActivity;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment_;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs inside MainActivity, which it casts from getActivity and uses to show the news filter, tint
 * the toolbar and push the route map fragment.
 */
public class HomeFragment extends BaseFragment {

    private HomeViewModel homeViewModel;
    private RecyclerView rv_values;
    private LinearLayout empty_ll;
    /**
     * Null means the next refreshDataNews builds a new NewsAdapter around mNews. Otherwise that
     * call only notifies the existing adapter.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Null means nothing is shown yet, so the next non-empty answer becomes the whole list. When
     * not null, its last element's id is sent as the anchor of the next request.
     */
    private ArrayList<New> mNews;
    /**
     * mLayoutManager_news is replaced by a new one-column grid each time the list is rebuilt.
     */
    private GridLayoutManager mLayoutManager, mLayoutManager_news;
    private SwipeRefreshLayout srl_values;
    /**
     * Multiplied by PAGE_RESULTS_NEWS to get the next offset. It starts at 1 because the first
     * page is requested with offset 0.
     */
    private int currentPageNews = 1;
    /**
     * Set when a later page comes back empty. Cleared by every request for offset 0.
     */
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    /**
     * True from a scroll-triggered request until its answer or failure arrives.
     */
    private boolean isLoadingNews = false;
    /**
     * The offset step between pages: 25, 50, 75 and so on.
     */
    private int PAGE_RESULTS_NEWS = 25;
    private FrameLayout marginTop_fl;
    private MainActivity mainActivity;
    private TextView all_tv, follow_tv, publish_tv;
    /**
     * True selects the followed feed (getNewsFriends), false the all feed. It starts true, so the
     * first load asks for followed news.
     */
    private boolean isFilter = true;
    /**
     * Allows exactly one automatic switch to the all feed when the very first followed page is
     * empty.
     */
    private boolean isFirstLoad = true;

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so refresh broadcasts
     * only arrive while the fragment is started.
     */
    public BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        marginTop_fl = root.findViewById(R.id.marginTop_fl);
        empty_ll = root.findViewById(R.id.empty_ll);
        // Stays hidden until the followed feed answers with nothing.
        empty_ll.setVisibility(View.GONE);

        int visible = View.VISIBLE;
        // The top spacer is shown only when MyConfig asks for the background image.
        if (!MyConfig.showBgImage()) {
            visible = View.GONE;
        }
        marginTop_fl.setVisibility(visible);

        mainActivity = (MainActivity) getActivity();

        rv_values = root.findViewById(R.id.rv_values);
        all_tv = root.findViewById(R.id.all_tv);
        all_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the tab already active does nothing. Otherwise getNews(0, false)
                // flips isFilter, which nulls mNews so the answer replaces the list, and the fonts
                // mark this tab bold.
                if (!isFilter) return;
                getNews(0, false);
                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_bold);
                all_tv.setTypeface(typeface);
                typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_medium);
                follow_tv.setTypeface(typeface);
            }
        });
        follow_tv = root.findViewById(R.id.follow_tv);
        follow_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the all tab: it acts only when the all feed is active, and it loads
                // the followed feed from offset 0.
                if (isFilter) return;
                getNews(0, true);
                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_bold);
                follow_tv.setTypeface(typeface);
                typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_medium);
                all_tv.setTypeface(typeface);
            }
        });
        publish_tv = root.findViewById(R.id.publish_tv);
        publish_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PublishActivity.class);
                startActivity(i);
            }
        });

        srl_values = root.findViewById(R.id.srl_values);
        srl_values.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing mNews and the page counter makes the answer rebuild the list from its
                // first page on the current tab.
                mNews = null;
                currentPageNews = 1;
                getNews(0, isFilter);
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The first request goes out here while isFilter is still true, so the initial feed is the
        // followed one.
        super.onCreate(savedInstanceState);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any "refreshNews" broadcast reloads like a swipe refresh, keeping the current
                // tab.
                mNews = null;
                currentPageNews = 1;
                getNews(0, isFilter);
            }
        };

        mNews = null;
        currentPageNews = 1;
        getNews(0, isFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The register here and the unregister in onStop must stay paired on the same receiver
        // instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("refreshNews"));
        if(mainActivity != null){
            mainActivity.showNewsFilter(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        if(mainActivity != null){
            mainActivity.showNewsFilter(false);
        }
    }

    /**
     * Called on each list rebuild with the GridLayoutManager just set on rv_values. A manager of
     * another type would throw on the cast. The overrides hand the listener the paging state kept
     * in this fragment's fields.
     */
    public void setupPaginationNews(final RecyclerView.LayoutManager layoutManager) {
        rv_values.addOnScrollListener(new PaginationListener((GridLayoutManager) layoutManager) {
            @Override
            protected void loadMoreItems() {
                isLoadingNews = true;
                // The offset is computed before the increment: with currentPageNews 1 the request
                // asks for offset 25, then 50, then 75. isLoadingNews stays true until the answer
                // or the failure clears it, so the listener does not ask twice meanwhile.
                getNews(currentPageNews * PAGE_RESULTS_NEWS, isFilter);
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

    /**
     * page is an item offset (0, 25, 50...) rather than a page number, and filter picks the feed.
     * Changing the feed nulls mNews, so the answer replaces the list instead of merging into it.
     * For example, going from followed to all calls getNews(0, false): isFilter becomes false,
     * mNews becomes null, and currentPageNews goes back to 1.
     */
    public void getNews(int page, boolean filter) {
        boolean isFilterOld = isFilter;
        if (filter != isFilterOld) mNews = null;
        isFilter = filter;
        // A first page starts paging again, from its second page (also when the tab changes).
        if (page == 0) {
            isLastPageNews = false;
            currentPageNews = 1;
        }
        // The request is tied to the stored user's id.
        NewUser user = UserService.getNewUser(getActivity());
        String idUser = null;
        if (user != null && user.getId() != null) idUser = user.getId();
        if (idUser == null) idUser = UserService.getNewUser(getActivity()).getId();
        // Each of the two callbacks dismisses this progress.
        showProgress();
        // With no list the anchor is "0". With a list it is the id of the last item shown, so
        // later pages follow from there.
        String idLast = "0";
        if (mNews != null && mNews.size() > 0) idLast = mNews.get(mNews.size() - 1).getId();
        Call<JsonArray> call_news = new RestClient().getApiService().getNews("es", idUser, idLast, 1, page);
        // When filter is true the followed-feed call replaces the all-news call, and only the
        // chosen call is enqueued.
        if (filter) call_news = new RestClient().getApiService().getNewsFriends("es", idUser, idLast, 1, page);

        call_news.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // These resets run on every answer, even one without a body, so the spinner, the
                // pager lock and the empty notice never stay stuck.
                dismissProgress();
                empty_ll.setVisibility(View.GONE);
                isLoadingNews = false;
                if (srl_values.isRefreshing()) srl_values.setRefreshing(false);
                // A missing body leaves the list as it is.
                if (response.body() == null) return;
                Gson gson = new Gson();
                String json = response.body().toString();
                Type type = new TypeToken<List<New>>() {
                }.getType();
                // Gson fills an ArrayList of New from the array's text form.
                ArrayList<New> news = gson.fromJson(json, type);
                if (news != null) {
                    if (news.size() > 0) {
                        // A null mNews after a reset or tab change means this answer is a fresh
                        // first page. The list, the layout manager and the pager are all replaced,
                        // and mAdapter is nulled so refreshDataNews builds a new adapter.
                        if (mNews == null) {
                            mNews = news;
                            mAdapter = null;
                            mLayoutManager_news = new GridLayoutManager(getActivity(), 1);
                            rv_values.setLayoutManager(mLayoutManager_news);
                            setupPaginationNews(mLayoutManager_news);
                            refreshDataNews();
                        } else {
                            // Items already present, as judged by New's equality through contains,
                            // are skipped. The rest are appended to the list the adapter already
                            // holds, so one notify is enough to show them.
                            for (New _new : news) {
                                if (mNews.contains(_new)) continue;
                                mNews.add(_new);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } else if (page > 0) {
                        // An empty later page: no more news, the list stays and paging stops.
                        isLastPageNews = true;
                    } else {
                        // The first empty first page switches once to the all feed and marks its
                        // tab bold. Later empty answers never fall back again.
                        if (isFirstLoad) {
                            // Example: the first load asks for the followed feed and gets an empty
                            // array. isFirstLoad becomes false, getNews(0, false) switches to the
                            // all feed, and the tab fonts change to match.
                            isFirstLoad = false;
                            getNews(0, false);
                            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_bold);
                            all_tv.setTypeface(typeface);
                            typeface = ResourcesCompat.getFont(getActivity(), R.font.poppins_medium);
                            follow_tv.setTypeface(typeface);
                        } else {
                            //No hay mas noticias
                            mNews = new ArrayList<>();
                            mAdapter = null;
                            refreshDataNews();
                            if (filter) empty_ll.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                // Cleared as on an answer, so pagination can ask again and the spinner stops.
                isLoadingNews = false;
                if (srl_values.isRefreshing()) srl_values.setRefreshing(false);
                // A failure only logs, and the current list stays on screen.
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Does nothing until onCreateView has set rv_values. With mAdapter null it builds a new
     * adapter on the current mNews; otherwise it only notifies the adapter of changes.
     */
    public void refreshDataNews() {
        if (rv_values == null) return;
        if (mAdapter == null) {
            // A reload nulls mNews while the adapter still shows this list.
            final ArrayList<New> shown = mNews;
            NewItemClickListener listener = new NewItemClickListener() {
                @Override
                public void onItemClick(View view, int position, New.Interaccion interaccion, boolean isShare, boolean isUserClick, boolean isComments) {
                    // position indexes the list the adapter was built with.
                    New mNew = shown.get(position);
                    // The tap kinds are checked in order: share, then author, then like or unlike,
                    // and otherwise the item is opened.
                    if (isShare) {
                        shareItem(mNew);
                    } else if (isUserClick) {
                        showUser(mNew);
                    } else {
                        if (interaccion != null) {
                            sendAction(interaccion, mNew);
                        } else {

                            // The clone id defaults to 1 when it is null or empty, and other
                            // values are parsed as integers. For example, "3" gives 3, while a
                            // non-numeric value makes Integer.valueOf throw NumberFormatException.
                            int idClon = 1;
                            if (mNew.getIdclon() != null && !mNew.getIdclon().equals(""))
                                idClon = Integer.valueOf(mNew.getIdclon());

                            // Routes need their full detail fetched before anything opens. Other
                            // item types open at once with just the news item.
                            if (mNew.getType().equals("ruta")) {
                                NewUser user = UserService.getNewUser(getActivity());
                                Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(mNew.getIdItem(), user.getId(), idClon);
                                showProgress();
                                call.enqueue(new Callback<JsonArray>() {
                                    @Override
                                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                        // Without a body the progress is dismissed and nothing
                                        // opens.
                                        if (response.body() == null) {
                                            dismissProgress();
                                            return;
                                        }
                                        String json = response.body().toString();
                                        Type type = new TypeToken<List<Ruta>>() {
                                        }.getType();
                                        ArrayList<Ruta> mRoutes = new Gson().fromJson(json, type);

                                        // Only the first route of the answer is used. An empty
                                        // answer opens nothing but still reaches the dismiss
                                        // below.
                                        if (mRoutes != null && mRoutes.size() > 0) {
                                            Ruta ruta = mRoutes.get(0);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("route", ruta);
                                            bundle.putSerializable("new", mNew);
                                            // The route is stored through UserService as well as
                                            // passed in the bundle and extras.
                                            UserService.setRouteForView(getActivity(), ruta);

                                            // A comments tap opens NewDetailActivity with both the
                                            // item and the route. Any other tap pushes the map
                                            // fragment into MainActivity with the same pair as
                                            // arguments.
                                            if (isComments) {
                                                Intent i = new Intent(getActivity(), NewDetailActivity.class);
                                                i.putExtra("new", mNew);
                                                i.putExtra("route", ruta);
                                                startActivity(i);
                                            } else {
                                                RouteMapFragment mapFragment = RouteMapFragment_.builder().build();
                                                mapFragment.setArguments(bundle);

                                                ((MainActivity) getActivity()).addFragment(mapFragment);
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
                                // For items that are not routes, the comments flag picks between
                                // the comments screen and the detail screen.
                                Intent i = new Intent(getActivity(), isComments ? NewCommentsActivity.class : NewDetailActivity.class);
                                i.putExtra("new", mNew);
                                startActivity(i);
                            }
                        }
                    }
                }
            };
            // The adapter is given the mNews list object itself, which is why appends in the merge
            // branch show up after notifyDataSetChanged.
            mAdapter = new NewsAdapter(true, getActivity(), mNews, listener);
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showUser(New mNew) {
        // The toolbar is tinted before the profile opens, and only when the activity cast
        // succeeded.
        if (mainActivity != null) mainActivity.tintToolbar();
        NewUser data = mNew.getUser();

        Intent i = new Intent(getActivity(), FriendDetailActivity.class);
        i.putExtra("user", data);
        startActivity(i);
    }

    /**
     * The item type decides which single id is filled; the others stay empty strings. Routes,
     * points, events and trips use getIdItem, while comments use getId.
     */
    public void shareItem(final New mNew) {
        String clon = MyConfig.getClon() + "";
        // The clone id goes into the delete payload unparsed, unlike the integer default used when
        // opening routes.
        final String idClon = mNew.getIdclon();
        String idRuta = "", idPunto = "", idEvento = "", idMuro = "", idViaje = "";
        if (mNew.getType().equals("ruta")) idRuta = mNew.getIdItem();
        else if (mNew.getType().equals("punto")) idPunto = mNew.getIdItem();
        else if (mNew.getType().equals("evento")) idEvento = mNew.getIdItem();
        else if (mNew.getType().equals("comentario")) idMuro = mNew.getId();
        else if (mNew.getType().equals("viaje")) idViaje = mNew.getIdItem();

        // A shared value of "1" means this item is already shared. The main button then removes
        // the share instead of opening the publish screen, and its label changes to match.
        final boolean isShared = mNew.getShared().equals("1");
        int text = R.string.publicarMuro;
        if (isShared) text = R.string.eliminarMuro;

        NewUser usuario = UserService.getNewUser(getActivity());

        // The item's owner also gets an Edit button (an item without a user has no owner). Apart
        // from that, both dialogs offer the same choices.
        if (mNew != null && mNew.getUser() != null && mNew.getUser().getId().equals(usuario.getId())) {

            // Final copies let the anonymous dialog listeners capture the ids chosen above.
            final String finalIdRuta1 = idRuta;
            final String finalIdPunto1 = idPunto;
            final String finalIdEvento1 = idEvento;
            final String finalIdMuro1 = idMuro;
            final String finalIdViaje = idViaje;
            // Sharing to another app sends the item's web slug as plain text. With no slug, the
            // text sent is empty.
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle(getResources().getString(R.string.app_name)).setMessage(R.string.queQuieresHacer).setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String shareBody = "";
                    // ESTE CONDICIONAL YA ME INDICA SIOE LE AVIA PUESTO UNA URL PERSONALIZADA
                    if (mNew.getWebslug() != null && !mNew.getWebslug().equals("")) {
                        shareBody = mNew.getWebslug();
                    }
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    sharingIntent.setType("text/plain");
                    startActivity(sharingIntent);
                }
            }).setPositiveButton(getResources().getString(text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Undoing a share posts every id field; only the one matching the item type
                    // holds a value, and the fields with no matching id are sent as empty strings.
                    if (isShared) {
                        // Si estoy compartiendo un compartido hay que eliminar el mio
                        NewUser new_usuario = UserService.getNewUser(getActivity());

                        if (new_usuario != null) {
                            // eliminar
                            NewUser user = UserService.getNewUser(getActivity());
                            JsonObject data = new JsonObject();
                            try {
                                data.addProperty("idUser", user.getId());
                                data.addProperty("idruta", finalIdRuta1);
                                data.addProperty("idpunto", finalIdPunto1);
                                data.addProperty("idevento", finalIdEvento1);
                                data.addProperty("idgrupo", "");
                                data.addProperty("idquedada", "");
                                data.addProperty("idviaje", finalIdViaje);
                                data.addProperty("comentario", "");
                                data.addProperty("idmuro", finalIdMuro1);
                                data.addProperty("lang", "es");
                                data.addProperty("clon", idClon);

                            } catch (JsonIOException e) {
                                e.printStackTrace();
                            }
                            RestClient cliente = new RestClient();
                            Call<JsonObject> deleteShareCall = cliente.getApiService().deleteShare(data);
                            deleteShareCall.enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                    // Any answer to the delete, even one without a body, reloads
                                    // the current feed from offset 0 so the removed share
                                    // disappears. A failure is ignored and the feed stays as it
                                    // is.
                                    mNews = null;
                                    currentPageNews = 1;
                                    getNews(0, isFilter);

                                    JsonObject j = response.body();
                                    if (j == null) {
                                    } else {
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                }
                            });

                        }

                    } else {
                        // When the item is not yet shared, the publish screen opens with the item
                        // and its type-specific id so it can be shared to the user's wall.
                        Intent i = new Intent(getActivity(), PublishActivity.class);
                        i.putExtra("new", mNew);
                        i.putExtra("idPunto", finalIdPunto1);
                        i.putExtra("idRuta", finalIdRuta1);
                        i.putExtra("idEvento", finalIdEvento1);
                        i.putExtra("idMuro", finalIdMuro1);
                        i.putExtra("idviaje", finalIdViaje);
                        startActivity(i);
                    }
                }
            }).setNeutralButton(getResources().getString(R.string.editar), new DialogInterface.OnClickListener() {
                // The same extras as the publish path plus edit set to true, so the publish screen
                // edits the owner's existing share.
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Editar
                    // Coger el id del propio compartido y mandarlo a publish con el paramaetro edit
                    Intent i = new Intent(getActivity(), PublishActivity.class);
                    i.putExtra("new", mNew);
                    i.putExtra("idPunto", finalIdPunto1);
                    i.putExtra("idRuta", finalIdRuta1);
                    i.putExtra("idEvento", finalIdEvento1);
                    i.putExtra("idMuro", finalIdMuro1);
                    i.putExtra("idviaje", finalIdViaje);
                    i.putExtra("edit", true);
                    startActivity(i);
                }
            }).show();

        } else {

            // For items the user does not own, the dialog has the same share, publish and remove
            // behaviour as above, but no edit button.
            final String finalIdRuta = idRuta;
            final String finalIdPunto = idPunto;
            final String finalIdEvento = idEvento;
            final String finalIdMuro = idMuro;
            final String finalIdViaje = idViaje;
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle(getResources().getString(R.string.app_name)).setMessage(R.string.queQuieresHacer).setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String shareBody = "";
                    // ESTE CONDICIONAL YA ME INDICA SIOE LE AVIA PUESTO UNA URL PERSONALIZADA
                    if (mNew.getWebslug() != null && !mNew.getWebslug().equals("")) {
                        shareBody = mNew.getWebslug();
                    }

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    sharingIntent.setType("text/plain");
                    startActivity(sharingIntent);
                }
            }).setPositiveButton(getResources().getString(text), new DialogInterface.OnClickListener() {
                // Same as the owner branch: remove the share if it is already shared, otherwise
                // open the publish screen.
                public void onClick(DialogInterface dialog, int whichButton) {

                    if (isShared) {
                        // Si estoy compartiendo un compartido hay que eliminar el mio
                        NewUser new_usuario = UserService.getNewUser(getActivity());

                        if (new_usuario != null) {
                            // eliminar
                            NewUser user = UserService.getNewUser(getActivity());

                            JsonObject data = new JsonObject();
                            try {
                                data.addProperty("idUser", user.getId());
                                data.addProperty("idruta", finalIdRuta);
                                data.addProperty("idpunto", finalIdPunto);
                                data.addProperty("idevento", finalIdEvento);
                                data.addProperty("idviaje", finalIdViaje);
                                data.addProperty("idgrupo", "");
                                data.addProperty("idquedada", "");
                                data.addProperty("comentario", "");
                                data.addProperty("idmuro", finalIdMuro);
                                data.addProperty("lang", "es");
                                data.addProperty("clon", idClon);

                            } catch (JsonIOException e) {
                                e.printStackTrace();
                            }
                            RestClient cliente = new RestClient();
                            Call<JsonObject> deleteShareCall = cliente.getApiService().deleteShare(data);
                            deleteShareCall.enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                    // As in the owner branch, any answer reloads the feed, and a
                                    // failure changes nothing.
                                    mNews = null;
                                    currentPageNews = 1;
                                    getNews(0, isFilter);

                                    JsonObject j = response.body();
                                    if (j == null) {
                                    } else {
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                }
                            });

                        }

                    } else {
                        Intent i = new Intent(getActivity(), PublishActivity.class);
                        i.putExtra("new", mNew);
                        i.putExtra("idPunto", finalIdPunto);
                        i.putExtra("idRuta", finalIdRuta);
                        i.putExtra("idEvento", finalIdEvento);
                        i.putExtra("idMuro", finalIdMuro);
                        i.putExtra("idviaje", finalIdViaje);
                        startActivity(i);
                    }
                }
            }).show();
        }
    }

    /**
     * Posts a like or unlike for one feed item. The payload carries only the id that matches the
     * item type.
     */
    public void sendAction(New.Interaccion interaccion, New mNew) {

        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new Gson();

        NewUser usuario = UserService.getNewUser(getActivity());

        String mIdRuta = "";
        String mIdPunto = "";
        String mIdEvento = "";
        String mIdMuro = "";
        String mIdViaje = "";

        if (mNew.getType().equals("ruta")) mIdRuta = mNew.getIdItem();
        else if (mNew.getType().equals("punto")) mIdPunto = mNew.getIdItem();
        else if (mNew.getType().equals("evento")) mIdEvento = mNew.getIdItem();
        else if (mNew.getType().equals("viaje")) mIdViaje = mNew.getIdItem();
        else if (mNew.getType().equals("comentario")) mIdMuro = mNew.getId();

        // like maps to action 1 and unlike to 2. Any other interaction is sent as 0.
        int accion = 0;
        if (interaccion == New.Interaccion.like) accion = 1;
        else if (interaccion == New.Interaccion.unlike) accion = 2;

        JsonObject data = new JsonObject();
        try {
            data.addProperty("idUser", usuario.getId());
            data.addProperty("idruta", mIdRuta);
            data.addProperty("idpunto", mIdPunto);
            data.addProperty("idevento", mIdEvento);
            data.addProperty("idviaje", mIdViaje);
            data.addProperty("accion", accion);
            data.addProperty("lang", "es");
            // The clone id is sent exactly as stored on the item, whether null, empty or numeric.
            data.addProperty("clon", mNew.getIdclon());
            data.addProperty("idmuro", mIdMuro);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        // A successful answer dismisses this progress. A failure dismisses it and shows the error
        // text in an alert.
        showProgress();
        RestClient cliente = new RestClient();
        Call<JsonObject> sendActionCall = cliente.getApiService().sendAction(data);
        sendActionCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body shows the error body's message.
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
                showAlert(t.toString());
            }
        });
    }
}
