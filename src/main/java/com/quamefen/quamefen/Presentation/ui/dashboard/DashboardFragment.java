/*
 * Shows a drill-down menu fetched from a REST service as a grid and, at a leaf option, lists its
 * points, routes, events or travels. Points can also appear on a map, in a web view or behind
 * list/map/booking tabs. onCreateView wires the tab and back buttons and calls getItemsMenu, whose
 * response reaches setupMenu and refreshDataMenu. Each option tap in refreshDataOptions pushes a
 * level onto optionsSelected and a category onto categoriesSelected until getResultsList starts a
 * request; the back handler pops those stacks to rebuild the earlier grid. All refreshData methods
 * share mAdapter and build a new adapter only when it is null, so callers null it first to swap
 * what the RecyclerView shows.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.NewItemMenu;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that owns the whole dashboard navigation state; the menu stacks, the shared adapter and
 * the paging counters live in its fields and are changed by the click listeners and the network
 * callbacks.
 */
public class DashboardFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected FrameLayout container_fl;
    protected FrameLayout separator_fl;
    protected TextView back_tv;
    /**
     * idpadre of the top-level menu item currently open; the back handler matches it against items
     * to restore the title, and option taps compare it with "1".
     */
    private String padreSeleccionado;
    /**
     * Id of the first option tapped after opening a top-level item; it is set only while null, so
     * deeper taps keep the first id until refreshDataMenu or the back handler clears it.
     */
    private String deporteSeleccionado;
    protected TextView title_tv;
    protected TextView reserva_tv;
    protected TextView listado_tv;
    protected TextView mapa_tv;
    protected LinearLayout options_ll;
    private CardView map_content;
    protected RecyclerView rv_values;
    /**
     * Shared adapter for rv_values; a null value tells the next refreshData call to build and
     * attach a new adapter, while a non-null value makes those calls do nothing.
     */
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    protected SwipeRefreshLayout srl_values;
    /**
     * Top-level menu from getItemsMenu; setupMenu and the back handler read items.size(), so they
     * depend on a successful menu load having filled it.
     */
    private ArrayList<NewItemMenu> items;
    /**
     * Stack of option lists, one per menu level entered; the last entry is the level whose grid is
     * showing, and null means the root menu.
     */
    private ArrayList<ArrayList<Opcion>> optionsSelected;
    private DashboardViewModel dashboardViewModel;
    private ArrayList<Ruta> mRoutes;
    private ArrayList<Punto> mPoints;
    /**
     * Stack of chosen options whose titles go into title_tv; getResultsList also pushes the leaf
     * option, and the back handler pops it again when leaving a result list.
     */
    private ArrayList<Opcion> categoriesSelected;
    protected FrameLayout map_fragment;
    protected TextView showMore_bt;
    private PlaceMapFragment placeMapFragment;

    /**
     * Starts at 1 because the first page (offset 0) is requested outside the scroll listener, so
     * the first scroll-triggered load asks for offset 1 * 20.
     */
    private int currentPage = 1;
    private boolean isLastPage = false;
    private int totalPage = 10;
    /**
     * Set by the scroll listener and cleared by the getRoutes and getPoints callbacks so one page
     * is fetched at a time.
     */
    private boolean isLoading = false;
    private int PAGE_RESULTS = 20;
    int itemCount = 0;
    private MainActivity mActivity;
    /**
     * True once getResultsList has switched from menu grids to a result list; the back handler
     * takes a different path in that state.
     */
    private boolean fromList = false;
    protected WebView webView;

    protected TextView filter_tv;
    protected TextView name_filter_tv;
    protected TextView create_bt;
    /**
     * Leaf option whose points or routes are shown; the pagination listener and refreshRoutes read
     * its id, and getPoints reads its icon, options flag and location flag.
     */
    private Opcion lastCatSelected;
    /**
     * Last known position taken from MainActivity; requests fall back to fixed coordinates when it
     * is null or its latitude is exactly 0.
     */
    private LatLong userLatLon;

    /**
     * Zoom level passed to the map each time points are drawn on it.
     */
    private int MAP_ZOOM = 5;

    /**
     * Binds the views, sets the initial tab colours, attaches the tab and back listeners, then
     * starts the menu request and attaches the map fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Obtains DashboardViewModel; nothing else in this class reads it.
        dashboardViewModel = ViewModelProviders.of(this).get(DashboardViewModel.class);
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        separator_fl = root.findViewById(R.id.separator_fl);
        reserva_tv = root.findViewById(R.id.reserva_tv);
        listado_tv = root.findViewById(R.id.listado_tv);
        mapa_tv = root.findViewById(R.id.mapa_tv);
        rv_values = root.findViewById(R.id.rv_values);
        srl_values = (SwipeRefreshLayout) root.findViewById(R.id.srl_values);
        srl_values.setOnRefreshListener(this);
        webView = root.findViewById(R.id.webView);
        map_fragment = root.findViewById(R.id.map_fragment);
        showMore_bt = root.findViewById(R.id.showMore_bt);
        back_tv = root.findViewById(R.id.back_tv);
        // Hidden at start because the root menu has no level to go back to.
        back_tv.setVisibility(View.GONE);
        title_tv = root.findViewById(R.id.title_tv);
        title_tv.setText(R.string.app_name);
        options_ll = root.findViewById(R.id.options_ll);
        map_content = root.findViewById(R.id.map_content);

        // Highlights the booking tab first; which content area is visible at start comes from the
        // layout, since no content visibility is set here.
        reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        reserva_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        // Booking tab: shows only the web view and hides the list, the map and the show-more
        // button.
        reserva_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                webView.setVisibility(View.VISIBLE);

                srl_values.setVisibility(View.GONE);
                map_fragment.setVisibility(View.GONE);
                map_content.setVisibility(View.GONE);
                showMore_bt.setVisibility(View.GONE);
            }
        });

        // List tab: shows only the swipe-refresh list.
        listado_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                srl_values.setVisibility(View.VISIBLE);

                webView.setVisibility(View.GONE);
                map_fragment.setVisibility(View.GONE);
                map_content.setVisibility(View.GONE);
                showMore_bt.setVisibility(View.GONE);
            }
        });

        // Map tab: shows the map container, its card and the show-more button, and hides the list
        // and web view.
        mapa_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                mapa_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                map_fragment.setVisibility(View.VISIBLE);
                map_content.setVisibility(View.VISIBLE);
                showMore_bt.setVisibility(View.VISIBLE);

                srl_values.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }
        });

        // Back navigation has two modes: leaving a result list (fromList) to rebuild the grid it
        // came from, or stepping up one menu level inside the grids.
        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving a result list clears the cached routes and points and the adapter, so
                // the refreshDataOptions call below builds a fresh menu adapter.
                if (fromList) {
                    mRoutes = null;
                    mPoints = null;
                    fromList = false;
                    mAdapter = null;
                    options_ll.setVisibility(View.GONE);
                    srl_values.setVisibility(View.VISIBLE);

                    webView.setVisibility(View.GONE);
                    map_fragment.setVisibility(View.GONE);
                    map_content.setVisibility(View.GONE);
                    showMore_bt.setVisibility(View.GONE);

                    // An empty stack means the leaf was reached straight from the top-level items,
                    // so the root menu is rebuilt.
                    if (optionsSelected.size() == 0) {
                        setupMenu();
                        return;
                    }
                    ArrayList<Opcion> op = optionsSelected.get(optionsSelected.size()-1);
                    // With one level left, if that level's first option has several children, the
                    // level is popped, the option becomes the current category, and its children
                    // are shown; otherwise the root menu returns.
                    if (optionsSelected.size() == 1) {
                        Opcion opSelected = optionsSelected.get(optionsSelected.size()-1).get(0);
                        if (opSelected.getOptions() != null && opSelected.getOptions().size() > 1) {
                            // Tenemos varias opciones
                            optionsSelected.remove(optionsSelected.size()-1);
                            title_tv.setText(opSelected.getTitulo());
                            if (categoriesSelected == null) {
                                categoriesSelected = new ArrayList<>();
                            }
                            categoriesSelected.add(opSelected);
                            refreshDataOptions(opSelected.getOptions());
                        } else {
                            // Solo tenemos esta opcion
                            optionsSelected = null;
                            back_tv.setVisibility(View.INVISIBLE);
                            setupMenu();
                        }
                        return;
                    }
                    // Drops trailing levels holding a single option, which the downward walk in
                    // refreshDataOptions passed through without showing. Example: [A with 3, B
                    // with 1, C with 1] loses C and then B, ending as [A], and A's options are
                    // shown.
                    while (op.size() == 1 && optionsSelected.size() > 1) {
                        // Quitamos las capas que son 1
                        op = optionsSelected.get(optionsSelected.size()-2);
                        optionsSelected.remove(optionsSelected.size()-1);
                    }
                    op = optionsSelected.get(optionsSelected.size()-1);

                    // Pops the leaf category pushed by getResultsList so the title falls back to
                    // the category above it.
                    if (categoriesSelected != null) {
                        categoriesSelected.remove(categoriesSelected.size()-1);
                        if (categoriesSelected.size() > 0) {
                            if (categoriesSelected.get(categoriesSelected.size()-1) != null) {
                                title_tv.setText(categoriesSelected.get(categoriesSelected.size()-1).getTitulo());
                            }
                        } else {
                            // Estamos en la rama principal
                            if (items.size() == 1) {
                                back_tv.setVisibility(View.GONE);
                                title_tv.setText(items.get(0).getName());

                                if (items.get(0).getOptions() != null) {
                                    if (items.get(0).getOptions().size() == 1) {
                                        Opcion opSelected = items.get(0).getOptions().get(0);
                                        op = opSelected.getOptions();
                                        if (op != null) {
                                            refreshDataOptions(op);
                                            return;
                                        }
                                    } else if (items.get(0).getOptions().size() > 1) {
                                        op = items.get(0).getOptions();
                                        if (op != null) {
                                            refreshDataOptions(op);
                                            return;
                                        }
                                    }

                                }
                            } else {
                                // With several top-level items, the title goes back to the name of
                                // the item whose idpadre matches the open parent.
                                if (padreSeleccionado != null) {
                                    for (NewItemMenu newItemMenu : items) {
                                        if (newItemMenu.getIdpadre().equals(padreSeleccionado)) {
                                            title_tv.setText(newItemMenu.getName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached when none of the earlier branches returned; shows the level left at
                    // the top of the stack.
                    refreshDataOptions(op);
                } else {
                    // Inside the menu grids: step back one level when more than one is stacked,
                    // otherwise go to the root menu.
                    if (optionsSelected != null) {
                        if (optionsSelected.size() > 1) {
                            boolean gerRealValues = true;
                            mAdapter = null;
                            // The level below the top is the one to show again.
                            ArrayList<Opcion> op = optionsSelected.get(optionsSelected.size() - 2);

                            // When that level has a single option and more levels lie under it,
                            // one more level is skipped. Example: a stack of 3 where index 1 has
                            // one option shows index 0 and drops the top entry.
                            if (op.size() == 1 && optionsSelected.size() > 2) {
                                op = optionsSelected.get(optionsSelected.size() - 3);
                                optionsSelected.remove(optionsSelected.size() - 1);
                            } else if (op.size() == 1 && optionsSelected.size() == 2) {
                                op = optionsSelected.get(0);
                                mAdapter = null;
                                optionsSelected = null;

                                if (op.size() > 1) {
                                    if (op.get(0).getOptions().size() > 1) {
                                        refreshDataOptions(op);
                                    }
                                }
                                // A single-option root level has nothing worth showing, so the
                                // root menu is rebuilt; otherwise the parent item's name is
                                // restored.
                                if (op.size() == 1) {
                                    // Volvemos al menu principal
                                    mAdapter = null;
                                    optionsSelected = null;
                                    back_tv.setVisibility(View.INVISIBLE);
                                    setupMenu();
                                } else {
                                    if (padreSeleccionado != null) {
                                        for (NewItemMenu newItemMenu : items) {
                                            if (newItemMenu.getIdpadre().equals(padreSeleccionado)) {
                                                title_tv.setText(newItemMenu.getName());
                                            }
                                        }
                                    }
                                }
                                // Stops the category pop and the second refresh below, because
                                // this branch has already chosen the view.
                                gerRealValues = false;
                            } else if (op.size() == 1) {
                                mAdapter = null;
                                optionsSelected = null;

                                if (op.get(0).getOptions().size() <= 1) {
                                    setupMenu();
                                    return;
                                }
                                refreshDataOptions(op);
                            }

                            // Normal step back: pop the current category, show the captured level,
                            // then pop the top entry of the stack.
                            if (gerRealValues) {
                                if (categoriesSelected != null) {
                                    categoriesSelected.remove(categoriesSelected.size() - 1);
                                    if (categoriesSelected.size() > 0) {
                                        if (categoriesSelected.get(categoriesSelected.size() - 1) != null) {
                                            title_tv.setText(categoriesSelected.get(categoriesSelected.size() - 1).getTitulo());
                                        }
                                    } else {
                                        // Estamos en la rama principal
                                        if (items.size() == 1) {
                                            back_tv.setVisibility(View.GONE);
                                            title_tv.setText(items.get(0).getName());

                                            if (items.get(0).getOptions() != null) {
                                                if (items.get(0).getOptions().size() == 1) {
                                                    Opcion opSelected = items.get(0).getOptions().get(0);
                                                    op = opSelected.getOptions();
                                                    if (op != null) {
                                                        refreshDataOptions(op);
                                                        return;
                                                    }
                                                } else if (items.get(0).getOptions().size() > 1) {
                                                    op = items.get(0).getOptions();
                                                    if (op != null) {
                                                        refreshDataOptions(op);
                                                        return;
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                                // op was captured before the pop, so removing the top entry
                                // afterwards does not change what is shown.
                                refreshDataOptions(op);
                                optionsSelected.remove(optionsSelected.size() - 1);

                                // Back at the item's root level (one entry, or two when the first
                                // is a single auto-pushed option), the recorded first option is
                                // cleared so the next tap records it again.
                                if (optionsSelected.size() == 1 ||
                                        (optionsSelected.size() == 2 && optionsSelected.get(0).size() == 1)) {
                                    deporteSeleccionado = null;

                                    // A single top-level item has no item grid to return to, so
                                    // the menu is rebuilt; with several items the back button
                                    // stays visible under the parent's name.
                                    if (items.size() == 1) {
                                        back_tv.setVisibility(View.INVISIBLE);
                                        setupMenu();
                                    } else {
                                        back_tv.setVisibility(View.VISIBLE);
                                        title_tv.setText("");

                                        if (padreSeleccionado != null) {
                                            for (NewItemMenu newItemMenu : items) {
                                                if (newItemMenu.getIdpadre().equals(padreSeleccionado)) {
                                                    title_tv.setText(newItemMenu.getName());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            mAdapter = null;
                            optionsSelected = null;
                            back_tv.setVisibility(View.INVISIBLE);
                            setupMenu();
                        }
                        return;
                    }
                }
            }
        });

        // The menu request is asynchronous; Retrofit on Android delivers its callback later on the
        // main thread, so mActivity below is already set when setupMenu runs.
        getItemsMenu();
        mActivity = (MainActivity) getActivity();
        userLatLon = mActivity.getLastLatLong();
        // The map fragment is attached on every view creation, before any points exist, so later
        // calls only need to add places to it.
        initPlaceMapFragment();
        return root;
    }

    /**
     * Pull-to-refresh only stops the spinner; no data is reloaded here.
     */
    @Override
    public void onRefresh() {
        srl_values.setRefreshing(false);
    }

    /**
     * Requests the top-level menu for the stored country, ccaa and province (empty strings when
     * unset) and hands a non-empty result to setupMenu.
     */
    public void getItemsMenu() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String countrySelected = preferences.getString("countrySelected", "");
        String ccaaSelected = preferences.getString("ccaaSelected", "");
        String provinceSelected = preferences.getString("provinceSelected", "");

        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getMenu("es", provinceSelected, ccaaSelected, countrySelected, 1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (srl_values.isRefreshing()) {
                    srl_values.setRefreshing(false);
                }
                // A missing body, such as an error response, leaves the previous menu in place.
                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();

                // Gson needs a TypeToken to keep the List element type, which is erased at
                // runtime.
                Type listType = new TypeToken<List<NewItemMenu>>() {
                }.getType();
                ArrayList<NewItemMenu> newItemMenus = new Gson().fromJson(json, listType);
                // An empty or null list leaves items unchanged, so setupMenu is not run on it.
                if (newItemMenus != null && newItemMenus.size() > 0) {
                    items = newItemMenus;
                    setupMenu();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Returns the screen to the root menu: shows the list area, hides map, tabs and web view, and
     * clears all navigation state before choosing the layout.
     */
    public void setupMenu() {
        options_ll.setVisibility(View.GONE);
        map_fragment.setVisibility(View.GONE);
        map_content.setVisibility(View.GONE);
        showMore_bt.setVisibility(View.GONE);
        srl_values.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        optionsSelected = null;
        padreSeleccionado = null;
        mRoutes = null;
        mPoints = null;
        fromList = false;
        mAdapter = null;

        // With only one top-level item its grid is skipped: the item's option list is pushed and
        // shown, and when it holds a single option that option's children are pushed and shown
        // instead. Example: item with [X], X with [a, b, c] gives the stack [[X], [a, b, c]] and a
        // grid of a, b, c.
        if (items.size() == 1) {
            NewItemMenu item = items.get(0);
            mAdapter = null;
            if (optionsSelected == null) {
                optionsSelected = new ArrayList<>();
            }
            optionsSelected.add(item.getOptions());
            ArrayList<Opcion> op = item.getOptions();
            if (op.size() == 1) {
                optionsSelected.add(op.get(0).getOptions());
                op = op.get(0).getOptions();
            }
            title_tv.setText(item.getName());
            refreshDataOptions(op);
            // Set after the refresh so option taps in the new grid see this item as the open
            // parent.
            padreSeleccionado = item.getIdpadre();
        } else {
            title_tv.setText(R.string.app_name);
            refreshDataMenu();
        }
        // Back stays hidden at the root even in the single-item case, because there is no lower
        // screen.
        back_tv.setVisibility(View.GONE);
    }

    /**
     * Builds the top-level item grid when no adapter is attached; returns early if the
     * RecyclerView is not bound.
     */
    public void refreshDataMenu() {
        if (rv_values == null) {
            return;
        }

        deporteSeleccionado = null;
        if (mAdapter == null) {
            // One item uses a single column so it fills the width; otherwise two columns.
            if (items.size() == 1) {
                mLayoutManager = new GridLayoutManager(getActivity(), 1);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
            }
            rv_values.setHasFixedSize(true);
            rv_values.setLayoutManager(mLayoutManager);
            // Tapping an item pushes its option list (plus the children of a single option, as in
            // setupMenu), shows that level and records the item as the open parent.
            mAdapter = new NewMenuAdapter(getActivity(), items, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    showProgress();
                    NewItemMenu item = items.get(position);

                    // Nulled before refreshDataOptions so a new options adapter replaces this item
                    // grid.
                    mAdapter = null;
                    if (optionsSelected == null) {
                        optionsSelected = new ArrayList<>();
                    }
                    optionsSelected.add(item.getOptions());

                    ArrayList<Opcion> op = item.getOptions();
                    if (op.size() == 1) {
                        optionsSelected.add(op.get(0).getOptions());
                        op = op.get(0).getOptions();
                    }
                    back_tv.setVisibility(View.VISIBLE);
                    refreshDataOptions(op);
                    title_tv.setText(item.getName());
                    padreSeleccionado = item.getIdpadre();
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Shows a grid of options when no adapter is attached; a null list does nothing beyond
     * dismissing the progress started by the tap that led here.
     */
    public void refreshDataOptions(final ArrayList<Opcion> options) {
        dismissProgress();
        if (options == null) {
            return;
        }

        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_values.setLayoutManager(mLayoutManager);
            // Each tap either descends into the option's children, opens its URL in a web view, or
            // asks getResultsList for its content.
            mAdapter = new NewMenuAdapter(getActivity(), null, options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    back_tv.setVisibility(View.VISIBLE);

                    showProgress();
                    Opcion opcion = options.get(position);

                    // Cleared so a stale leaf from an earlier list is not used until
                    // getResultsList sets the new one.
                    lastCatSelected = null;
                    // Only the first option tapped under an item is recorded;
                    // MyConfig.hasAssistance() runs when that id and the parent id are both "1".
                    if (deporteSeleccionado == null) {
                        deporteSeleccionado = opcion.getId();
                        if (padreSeleccionado != null) {
                            if (padreSeleccionado.equals("1")) {
                                if (deporteSeleccionado.equals("1")) {
                                    MyConfig.hasAssistance();
                                }
                            }
                        }
                    }

                    // Option with children: walks down through chains of single-child options,
                    // pushing each one-element level, and shows the first level with several
                    // choices.
                    if (opcion.getOptions() != null) {
                        mAdapter = null;
                        if (optionsSelected == null) {
                            optionsSelected = new ArrayList<>();
                        }
                        // If the lone child has no children of its own, the top stack entry is
                        // popped and that child's results are requested directly.
                        while (opcion.getOptions().size() == 1) {
                            Opcion op = opcion.getOptions().get(0);
                            if (op.getOptions() != null) {
                                optionsSelected.add(opcion.getOptions());
                                opcion = op;
                            } else {
                                optionsSelected.remove(optionsSelected.size()-1);
                                getResultsList(op);
                                return;
                            }
                        }

                        // Pushes the level about to be shown and makes the option the current
                        // category. Example: P with [Q] and Q with [r, s] pushes [Q], moves to Q,
                        // then pushes [r, s] and titles the grid Q.
                        optionsSelected.add(opcion.getOptions());

                        if (categoriesSelected == null) {
                            categoriesSelected = new ArrayList<>();
                        }

                        categoriesSelected.add(opcion);
                        title_tv.setText(opcion.getTitulo());

                        refreshDataOptions(opcion.getOptions());
                    } else {
                        // Leaf with resource type 6 or no options flag: a non-empty URL opens in a
                        // WebViewFragment; otherwise, and for every other leaf, the results list
                        // is requested.
                        if (opcion.getResourceType() == 6 || !opcion.isHasOptions()) {
                            if (opcion.getUrl() != null) {
                                if (!opcion.getUrl().equals("")) {
                                    dismissProgress();
                                    Bundle bundle = new Bundle();
                                    // The int under key "1" carries the TypePlace ordinal that
                                    // tells the opened fragment what kind of place it shows.
                                    bundle.putInt("1", TypePlace.poi.ordinal());
                                    bundle.putString("url", opcion.getUrl());

                                    WebViewFragment webViewFragment = new WebViewFragment();
                                    webViewFragment.setArguments(bundle);
                                    mActivity.addFragment(webViewFragment);
                                    return;
                                }
                            }
                        }
                        getResultsList(opcion);
                    }
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Clears this fragment's child back stack, then puts the map fragment from
     * PlaceMapFragment.getInstance() into the map container, tagged with its simple class name.
     */
    private void initPlaceMapFragment() {
        placeMapFragment = PlaceMapFragment.getInstance();
        placeMapFragment.setupViews(getResources().getColor(R.color.color_bg));
        FragmentManager mFragmentManager = getChildFragmentManager();
        mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.map_fragment, placeMapFragment, placeMapFragment.
                getClass().getSimpleName()).commit();
    }

    /**
     * Pushes the leaf as a category, marks that a result list is showing, and starts the request
     * chosen by the option's type string; an unmatched type starts no request.
     */
    public void getResultsList(Opcion opcion) {
        if (categoriesSelected == null) {
            categoriesSelected = new ArrayList<>();
        }
        categoriesSelected.add(opcion);
        dismissProgress();
        fromList = true;
        if (opcion.getType().equals("punto")) {
            // Only point and route lists paginate, so only they keep the leaf and reset the page
            // counter.
            lastCatSelected = opcion;
            currentPage = 1;
            // Obtenemos la lista de POIS
            title_tv.setText(opcion.getTitulo());
            // Offset 0 fetches the first page; later pages come from the scroll listener.
            getPoints(opcion.getId(), opcion.isHasOptions(), opcion.getResourceType(), 0);
        } else if (opcion.getType().equals("ruta")) {
            lastCatSelected = opcion;
            currentPage = 1;
            // Obtenemos la lista de rutas
            title_tv.setText(opcion.getTitulo());
            getRoutes(opcion.getId(), 1, 0);
        } else if (opcion.getType().equals("evento")) {
            // Es un evento
            title_tv.setText(opcion.getTitulo());
            getEvents(opcion.getId());
        } else if (opcion.getType().equals("viaje")) {
            // Es un viaje
            title_tv.setText(opcion.getTitulo());
            getTravels(opcion.getId());
        }
    }

    /**
     * Fetches one page of routes for an option, starting at the given offset, and passes clon
     * through to the service.
     */
    public void getRoutes(String id, int clon, int page) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        NewUser user = UserService.getNewUser(getActivity());
        String countrySelected = preferences.getString("countrySelected", "");
        String ccaaSelected = preferences.getString("ccaaSelected", "");
        String provinceSelected = preferences.getString("provinceSelected", "");

        // The flag is "1" when any of the three stored place filters is set and "0" when all three
        // are empty.
        String heMenu = "1";
        if (countrySelected.equals("") && ccaaSelected.equals("") && provinceSelected.equals("")) {
            heMenu = "0";
        }

        // Fixed coordinates used when no usable location is known.
        String latitud = "39.62261494";
        String longitud = "2.98965454";
        if (userLatLon != null && userLatLon.getLatitude() != 0) {
            latitud = "" + userLatLon.getLatitude();
            longitud = "" + userLatLon.getLongitude();
        }

        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getRoutes(page, id,
                user.getId(), provinceSelected, ccaaSelected, countrySelected, heMenu, latitud, longitud, clon);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // Cleared first so the scroll listener can load again whatever the response holds.
                isLoading = false;
                dismissProgress();
                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();
                Type listType = new TypeToken<List<Ruta>>() {
                }.getType();
                ArrayList<Ruta> rutas = new Gson().fromJson(json, listType);

                if (rutas != null) {
                    // An empty page changes nothing, so the list and adapter stay as they were.
                    if (rutas.size() > 0) {

                        // Later pages are appended to mRoutes; the RutasAdapter was built on that
                        // same list, so notifyDataSetChanged shows the new routes.
                        if (mRoutes != null) {
                            mRoutes.addAll(rutas);
                            mAdapter.notifyDataSetChanged();
                            ArrayList<String> filters = new ArrayList<>();
                            for (Ruta ruta : mRoutes) {
                                if (!filters.contains(ruta.getTerreno())) {
                                    filters.add(ruta.getTerreno());
                                    if (ruta.getIdusuario() != null) {
                                        if (!ruta.getIdusuario().equals("")) {
                                        }
                                    }
                                }
                            }

                            int filterNumber = filters.size();
                        } else {
                            // First page: the list becomes mRoutes and gets a new two-column
                            // layout, a scroll listener for routes, and a new adapter.
                            mRoutes = rutas;
                            ArrayList<String> filters = new ArrayList<>();
                            for (Ruta ruta : mRoutes) {
                                if (!filters.contains(ruta.getTerreno())) {
                                    filters.add(ruta.getTerreno());
                                    if (ruta.getIdusuario() != null) {
                                        if (!ruta.getIdusuario().equals("")) {
                                        }
                                    }
                                }
                            }
                            int filterNumber = filters.size();

                            mAdapter = null;
                            mLayoutManager = new GridLayoutManager(getActivity(), 2);
                            rv_values.setLayoutManager(mLayoutManager);
                            setupPagination(mLayoutManager, false);
                            refreshDataRoutes(mRoutes);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                isLoading = false;
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Shows only the routes whose terrain equals the given text exactly, in a new adapter on the
     * current layout manager.
     */
    public void applyTerrainFilter(String text) {
        ArrayList<Ruta> rutasFiltradas = new ArrayList<>();
        for (Ruta ruta : mRoutes) {
            if (text.equals(ruta.getTerreno())) {
                rutasFiltradas.add(ruta);
            }
        }
        // The adapter is rebuilt on the filtered copy, so pages appended to mRoutes later are not
        // added to it.
        mAdapter = null;
        refreshDataRoutes(rutasFiltradas);
    }

    /**
     * Attaches a route adapter over the given list when none is attached, without changing the
     * layout manager, so callers set it first.
     */
    public void refreshDataRoutes(final ArrayList<Ruta> options) {

        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new RutasAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Ruta routeSelected = options.get(position);
                    // Routes without a clon value are opened with 1; a present value is parsed as
                    // a decimal int.
                    int clon = 1;
                    if (routeSelected.getClon() != null) {
                        clon = Integer.parseInt(routeSelected.getClon());
                    }
                    getRoute(routeSelected.getId(), clon);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Opens the route screen through MainActivity, passing the route id and clon as strings with
     * the route TypePlace ordinal under key "1".
     */
    public void getRoute(String routeId, int clon) {
        Bundle bundle = new Bundle();
        bundle.putInt("1", TypePlace.route.ordinal());
        bundle.putSerializable("routeId", routeId);
        bundle.putSerializable("idclon", "" + clon);
        RouteFragment routeFragment = RouteFragment_.builder().build();
        routeFragment.setArguments(bundle);
        mActivity.addFragment(routeFragment);
    }

    /**
     * Fetches travels for an option in one request at offset 0 with the same place filters and
     * location as the other requests, without pagination.
     */
    public void getTravels(String id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new Gson();
        NewUser user = UserService.getNewUser(getActivity());
        String countrySelected = preferences.getString("countrySelected", "");
        String ccaaSelected = preferences.getString("ccaaSelected", "");
        String provinceSelected = preferences.getString("provinceSelected", "");

        String heMenu = "1";
        if (countrySelected.equals("") && ccaaSelected.equals("") && provinceSelected.equals("")) {
            heMenu = "0";
        }

        showProgress();

        String latitud = "39.62261494";
        String longitud = "2.98965454";
        if (userLatLon != null && userLatLon.getLatitude() != 0) {
            latitud = "" + userLatLon.getLatitude();
            longitud = "" + userLatLon.getLongitude();
        }

        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getTravels(0, id,
                user.getId(), provinceSelected, ccaaSelected, countrySelected, heMenu, latitud, longitud, 1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();
                Type listType = new TypeToken<List<Viaje>>() {
                }.getType();
                ArrayList<Viaje> viajesLista = new Gson().fromJson(json, listType);
                // The adapter is replaced only when travels arrive, so an empty answer leaves the
                // previous list on screen.
                if (viajesLista != null && viajesLista.size() > 0) {
                    mAdapter = null;
                    refreshDataTravels(viajesLista);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Attaches a scroll listener that loads the next page of points or routes, chosen by isPoi,
     * for whatever lastCatSelected is when the load fires.
     */
    public void setupPagination(final RecyclerView.LayoutManager mLayoutManager, boolean isPoi) {
        // Each load requests offset currentPage * PAGE_RESULTS and then increments the page. The
        // first page goes out with offset 0 and currentPage 1, so later loads ask for 20, 40, 60.
        // isLoading set here is cleared in the onResponse and onFailure of getRoutes and
        // getPoints.
        rv_values.addOnScrollListener(new PaginationListener((GridLayoutManager) mLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isLoading = true;

                // When the tab bar is visible the next page is also drawn on the map, because
                // getPoints uses this flag to decide that.
                boolean hasCats = options_ll.getVisibility() == View.VISIBLE ? true : false;
                if (isPoi) {
                    getPoints(lastCatSelected.getId(), hasCats, lastCatSelected.getResourceType(), currentPage * PAGE_RESULTS);
                } else {
                    getRoutes(lastCatSelected.getId(), 1, currentPage * PAGE_RESULTS);
                }
                currentPage++;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
    }

    /**
     * Reloads routes from offset 0 only when a route list is showing; nulling mRoutes makes
     * getRoutes take its first-page path and rebuild the adapter.
     */
    public void refreshRoutes() {
        if (mRoutes != null) {
            currentPage = 1;
            mRoutes = null;
            getRoutes(lastCatSelected.getId(), 1, 0);
        }
    }

    /**
     * Fetches one page of points for an option, then either merges it into the shown list or sets
     * up the layout chosen by resourceType.
     */
    public void getPoints(String id, boolean hasCats, int resourceType, int page) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        NewUser user = UserService.getNewUser(getActivity());

        String userId = null;
        if (user != null) {
            if (user.getId() != null) {
                userId = user.getId();
            }
        }
        if (userId == null) {
            user = UserService.getNewUser(getActivity());
            if (user != null) {
                userId = user.getId();
            }
        }
        // Without a user id no request is made and no progress is shown.
        if (userId == null) {
            return;
        }

        String countrySelected = preferences.getString("countrySelected", "");
        String ccaaSelected = preferences.getString("ccaaSelected", "");
        String provinceSelected = preferences.getString("provinceSelected", "");

        // The flag is "1" when any stored place filter is set and "0" when all three are empty.
        String heMenu = "1";
        if (countrySelected.equals("") && ccaaSelected.equals("") && provinceSelected.equals("")) {
            heMenu = "0";
        }

        showProgress();
        String latitud = "39.62261494";
        String longitude = "2.98965454";
        if (userLatLon != null && userLatLon.getLatitude() != 0) {
            latitud = "" + userLatLon.getLatitude();
            longitude = "" + userLatLon.getLongitude();
        }

        RestClient restClient = new RestClient();
        Call<JsonArray> call = null;
        // An offset of -1 is sent as 0.
        if (page == -1) {
            page = 0;
        }
        // Resource type 2 uses the map endpoint and hides the show-more button until the response
        // decides otherwise.
        if (resourceType == 2) {
            // Mapa pleno
            showMore_bt.setVisibility(View.GONE);
            call = restClient.getApiService().getMapPoints(page, id,
                    userId, provinceSelected, ccaaSelected, countrySelected, heMenu, latitud, longitude, 1);
        } else {
            call = restClient.getApiService().getPoints(page, id,
                    userId, provinceSelected, ccaaSelected, countrySelected, heMenu, latitud, longitude, 1);
        }
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                isLoading = false;
                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();
                Type listType = new TypeToken<List<Punto>>() {
                }.getType();
                ArrayList<Punto> points = new Gson().fromJson(json, listType);
                if (points != null) {
                    // A later page: points already in mPoints are skipped by equals, so a repeated
                    // page adds nothing.
                    if (mPoints != null && points.size() > 0) {
                        for (Punto punto : points) {
                            if (!mPoints.contains(punto)) {
                                mPoints.add(punto);
                            }
                        }
                        // A page shorter than PAGE_RESULTS means no more points. Example: 20 rows
                        // keeps show-more as it is, 7 rows hides it.
                        if (points.size() != PAGE_RESULTS) {
                            showMore_bt.setVisibility(View.GONE);
                        }

                        // mPoints is the list the PuntosAdapter was built on, so the merged points
                        // appear after this call.
                        mAdapter.notifyDataSetChanged();
                        // Only the new page's points are sent to the map, and only when the tab
                        // bar was visible at load time.
                        if (hasCats) {
                            if (placeMapFragment == null) {
                                placeMapFragment = PlaceMapFragment.getInstance();
                            }

                            placeMapFragment.applyZoom(MAP_ZOOM);
                            placeMapFragment.resetIcon();
                            if (lastCatSelected != null) {
                                if (lastCatSelected.getImagen_menu() != null) {
                                    if (!lastCatSelected.getImagen_menu().equals("")) {
                                        String path = lastCatSelected.getImagen_menu();
                                        placeMapFragment.setRutaIcono(path);
                                    }
                                }
                            }

                            // Map taps open a point's button URL in a web view when it has one,
                            // otherwise its detail screen.
                            placeMapFragment.showNewPlaces(points, true, 0, place -> {
                                if (place instanceof Punto) {
                                    if (!place.getBtn1url().isEmpty()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("1", TypePlace.poi.ordinal());
                                        bundle.putString("url", place.getBtn1url());
                                        WebViewFragment webViewFragment = new WebViewFragment();
                                        webViewFragment.setArguments(bundle);
                                        mActivity.addFragment(webViewFragment);
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("1", TypePlace.poi.ordinal());
                                        bundle.putSerializable("poi", place);
                                        PoiFragment poiFragment = new PoiFragment();
                                        poiFragment.setArguments(bundle);
                                        mActivity.addFragment(poiFragment);
                                    }
                                }
                            });
                        }
                    } else if (points.size() > 0) {
                        // First page: the map is drawn when the caller passed hasCats, unless the
                        // resource type below sets showMap differently.
                        boolean showMap = hasCats;
                        // A single point in a plain list opens its detail screen straight away,
                        // and its leaf category is popped so the title matches the screen
                        // underneath.
                        if (points.size() == 1 && resourceType == 0) {
                            // Cargar el POI
                            Bundle bundle = new Bundle();
                            bundle.putInt("1", TypePlace.poi.ordinal());
                            bundle.putSerializable("poi", points.get(0));
                            boolean showLocation = true;
                            if (lastCatSelected != null) {
                                showLocation = lastCatSelected.isShowLocation();
                            }
                            bundle.putBoolean("showLocation", showLocation);
                            PoiFragment poiFragment = new PoiFragment();
                            poiFragment.setArguments(bundle);
                            mActivity.addFragment(poiFragment);

                            categoriesSelected.remove(categoriesSelected.size() - 1);
                            if (categoriesSelected.size() > 0) {
                                if (categoriesSelected.get(categoriesSelected.size() - 1) != null) {
                                    title_tv.setText(categoriesSelected.get(categoriesSelected.size() - 1).getTitulo());
                                }
                            } else {
                                if (items.size() == 1) {
                                    back_tv.setVisibility(View.GONE);
                                    title_tv.setText(items.get(0).getName());
                                }
                            }
                            return;
                        }

                        // Forces a new adapter for the first page.
                        mAdapter = null;
                        if (lastCatSelected != null) {
                            // The tab bar follows the leaf's options flag first; the resource type
                            // branches below override it.
                            options_ll.setVisibility(lastCatSelected.isHasOptions() ? View.VISIBLE : View.GONE);
                            separator_fl.setVisibility(lastCatSelected.isHasOptions() ? View.VISIBLE : View.GONE);
                        }

                        // Resource type picks the layout: 0 list only; 1 list with all three tabs;
                        // 2 map only; 3 list with list and map tabs; 4 like 3 with one column; 5
                        // one column with map and booking tabs and the web view shown. Any other
                        // value keeps the previous layout manager and visibilities.
                        if (resourceType == 0) {
                            // Listado completo
                            mLayoutManager = new GridLayoutManager(getActivity(), 2);
                            showMap = false;
                            options_ll.setVisibility(View.GONE);
                            map_fragment.setVisibility(View.GONE);
                            map_content.setVisibility(View.GONE);
                            showMore_bt.setVisibility(View.GONE);
                            srl_values.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                        } else if (resourceType == 1) {
                            // Listado con mapa
                            mLayoutManager = new GridLayoutManager(getActivity(), 2);
                            showMap = true;
                            options_ll.setVisibility(View.VISIBLE);
                            listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                            listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                            mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                            reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                            listado_tv.setVisibility(View.VISIBLE);
                            mapa_tv.setVisibility(View.VISIBLE);
                            reserva_tv.setVisibility(View.VISIBLE);

                            map_fragment.setVisibility(View.GONE);
                            map_content.setVisibility(View.GONE);
                            showMore_bt.setVisibility(View.GONE);
                            srl_values.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                        } else if (resourceType == 2) {
                            // Mapa
                            mLayoutManager = new GridLayoutManager(getActivity(), 2);
                            showMap = true;
                            options_ll.setVisibility(View.GONE);
                            map_fragment.setVisibility(View.VISIBLE);
                            map_content.setVisibility(View.VISIBLE);
                            showMore_bt.setVisibility(View.VISIBLE);
                            srl_values.setVisibility(View.GONE);
                            webView.setVisibility(View.GONE);
                        } else if (resourceType == 3) {
                            // Listado con mapa sin reserva
                            mLayoutManager = new GridLayoutManager(getActivity(), 2);
                            showMap = true;
                            options_ll.setVisibility(View.VISIBLE);
                            listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                            listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                            mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                            reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                            listado_tv.setVisibility(View.VISIBLE);
                            mapa_tv.setVisibility(View.VISIBLE);
                            reserva_tv.setVisibility(View.GONE);

                            map_fragment.setVisibility(View.GONE);
                            map_content.setVisibility(View.GONE);
                            showMore_bt.setVisibility(View.GONE);
                            srl_values.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                        } else if (resourceType == 4) {
                            // Listado con mapa sin reserva, una columna
                            mLayoutManager = new GridLayoutManager(getActivity(), 1);
                            showMap = true;
                            options_ll.setVisibility(View.VISIBLE);
                            listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                            listado_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                            mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                            reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            reserva_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                            listado_tv.setVisibility(View.VISIBLE);
                            mapa_tv.setVisibility(View.VISIBLE);
                            reserva_tv.setVisibility(View.GONE);

                            map_fragment.setVisibility(View.GONE);
                            map_content.setVisibility(View.GONE);
                            showMore_bt.setVisibility(View.GONE);
                            srl_values.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                        } else if (resourceType == 5) {
                            // Vista Reserva
                            mLayoutManager = new GridLayoutManager(getActivity(), 1);
                            showMap = true;
                            options_ll.setVisibility(View.VISIBLE);
                            reserva_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                            reserva_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                            mapa_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            mapa_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                            listado_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                            listado_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                            listado_tv.setVisibility(View.GONE);
                            mapa_tv.setVisibility(View.VISIBLE);
                            reserva_tv.setVisibility(View.VISIBLE);

                            map_fragment.setVisibility(View.GONE);
                            map_content.setVisibility(View.GONE);
                            showMore_bt.setVisibility(View.GONE);
                            srl_values.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }

                        rv_values.setLayoutManager(mLayoutManager);
                        // The adapter receives this same list, so later pages merged into mPoints
                        // show up in it.
                        mPoints = points;
                        // Adds a points scroll listener for the pages after this one.
                        setupPagination(mLayoutManager, true);
                        // The leaf decides whether point items show their location; without a leaf
                        // it defaults to true.
                        boolean showLocation = true;
                        if (lastCatSelected != null) {
                            showLocation = lastCatSelected.isShowLocation();
                        }
                        refreshDataPoints(points, resourceType, showLocation);
                        // True for resource types 1 to 5; type 0 and a single point in a list skip
                        // the map.
                        if (showMap) {
                            if (placeMapFragment == null) {
                                placeMapFragment = PlaceMapFragment.getInstance();
                            }

                            placeMapFragment.applyZoom(MAP_ZOOM);
                            placeMapFragment.resetIcon();
                            if (lastCatSelected != null) {
                                if (lastCatSelected.getImagen_menu() != null) {
                                    if (!lastCatSelected.getImagen_menu().equals("")) {
                                        String path = lastCatSelected.getImagen_menu();
                                        placeMapFragment.setRutaIcono(path);
                                    }
                                }
                            }

                            placeMapFragment.showNewPlaces(points, true, 0, place -> {
                                if (place instanceof Punto) {
                                    // Only on the full map does a point with a button URL open
                                    // that URL; in the other layouts map taps always open the
                                    // detail screen.
                                    if (resourceType == 2) {
                                        if (!place.getBtn1url().isEmpty()) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("1", TypePlace.poi.ordinal());
                                            bundle.putString("url", place.getBtn1url());
                                            WebViewFragment webViewFragment = new WebViewFragment();
                                            webViewFragment.setArguments(bundle);
                                            mActivity.addFragment(webViewFragment);
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("1", TypePlace.poi.ordinal());
                                            bundle.putSerializable("poi", place);
                                            PoiFragment poiFragment = new PoiFragment();
                                            poiFragment.setArguments(bundle);
                                            mActivity.addFragment(poiFragment);
                                        }
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("1", TypePlace.poi.ordinal());
                                        bundle.putSerializable("poi", place);
                                        PoiFragment poiFragment = new PoiFragment();
                                        poiFragment.setArguments(bundle);
                                        mActivity.addFragment(poiFragment);
                                    }
                                }
                            });
                        }
                    } else {
                        // An empty first page hides the show-more button and leaves the previous
                        // view unchanged.
                        showMore_bt.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                isLoading = false;
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Attaches a point adapter over the given list when none is attached; the caller sets the
     * layout manager first.
     */
    public void refreshDataPoints(final ArrayList<Punto> options, int resourceType, boolean showLocation) {
        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new PuntosAdapter(getActivity(), options, resourceType, showLocation, new PuntoItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean isButton) {
                    Punto punto = options.get(position);
                    // A tap on the item's button opens its URL in a web view and does nothing when
                    // the URL is null or empty; any other tap opens the detail screen.
                    if (isButton) {
                        String buttonUrl = punto.getBtn1url();
                        if (buttonUrl != null && !buttonUrl.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("1", TypePlace.poi.ordinal());
                            bundle.putString("url", buttonUrl);
                            WebViewFragment webViewFragment = new WebViewFragment();
                            webViewFragment.setArguments(bundle);
                            mActivity.addFragment(webViewFragment);
                        }
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("1", TypePlace.poi.ordinal());
                    bundle.putSerializable("poi", punto);
                    bundle.putBoolean("showLocation", showLocation);
                    PoiFragment poiFragment = new PoiFragment();
                    poiFragment.setArguments(bundle);
                    mActivity.addFragment(poiFragment);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Fetches events for an option in one request with the place filters but no location or
     * offset, and shows them only when some arrive.
     */
    public void getEvents(String id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Gson gson = new Gson();
        NewUser user = UserService.getNewUser(getActivity());
        String countrySelected = preferences.getString("countrySelected", "");
        String ccaaSelected = preferences.getString("ccaaSelected", "");
        String provinceSelected = preferences.getString("provinceSelected", "");

        String heMenu = "1";
        if (countrySelected.equals("") && ccaaSelected.equals("") && provinceSelected.equals("")) {
            heMenu = "0";
        }

        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getEvents(id,
                user.getId(), provinceSelected, ccaaSelected, countrySelected, heMenu, 1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }
                String json = response.body().toString();
                Type listType = new TypeToken<List<Evento>>() {
                }.getType();
                ArrayList<Evento> eventos = new Gson().fromJson(json, listType);
                if (eventos != null && eventos.size() > 0) {
                    mAdapter = null;
                    refreshDataEvents(eventos);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Attaches a two-column event grid when no adapter is attached; a tap opens PoiFragment with
     * the event under "evento" and the route TypePlace ordinal under key "1".
     */
    public void refreshDataEvents(final ArrayList<Evento> options) {
        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new EventosAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("1", TypePlace.route.ordinal());
                    bundle.putSerializable("evento", options.get(position));
                    PoiFragment poiFragment = new PoiFragment();
                    poiFragment.setArguments(bundle);
                    mActivity.addFragment(poiFragment);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Attaches a two-column travel grid when no adapter is attached; a tap starts TravelActivity
     * with the chosen travel under the extra "viaje".
     */
    public void refreshDataTravels(final ArrayList<Viaje> options) {
        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_values.setLayoutManager(mLayoutManager);
            mAdapter = new ViajesAdapter(getActivity(), options, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Viaje viajeSelected = options.get(position);
                    Intent mIntent = new Intent(getActivity(), TravelActivity.class);
                    mIntent.putExtra("viaje", viajeSelected);
                    startActivity(mIntent);
                }
            });
            rv_values.setAdapter(mAdapter);
        }
    }
}
