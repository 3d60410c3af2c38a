/*
 * Hosts the app's main screen: a side drawer and a bottom bar pick fragments, which setFragment
 * swaps into host_fragment, and the toolbar switches between a tinted and a transparent background
 * to match. The showSportsOptions flag decides what the five bottom-bar items open, and clon can
 * add a custom first drawer entry. A cascading location filter (country, then region, then
 * province) lives in an overlay panel: taps fill the *Selected fields, applying writes their ids
 * to default SharedPreferences, and every attached DashboardFragment is told to reload. The SOS
 * button reads the last known location and, by distance from getCenterMallorca, either offers an
 * emergency sheet that posts the location through QuironRestClient or opens the dialer. It also
 * links or unlinks a Garmin account, sends the stored FCM token with the user id, and loads
 * location lists into LocationsService; onCreate skips those location-dependent steps when no
 * location permission is granted.
 */
package com.quamefen.quamefen.Presentation.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.GarminClient;
import com.quamefen.quamefen.Data.LocationsService;
import com.quamefen.quamefen.Data.QuironRestClient;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Clon;
import com.quamefen.quamefen.Domain.GarminResponse;
import com.quamefen.quamefen.Domain.ItemLocation;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.chats.ChatsFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PassportFragment;
import com.quamefen.quamefen.Presentation.ui.favorites.FavoritesFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsFragment;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.Presentation.ui.home.HomeFragment;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.MeetingsFragment;
import com.quamefen.quamefen.Presentation.ui.profile.ItemLocationsAdapter;
import com.quamefen.quamefen.Presentation.ui.profile.NewProfileFragment;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.Res;
import com.quamefen.quamefen.Presentation.ui.weather.WeatherFragment;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.quamefen.quamefen.Presentation.ui.utilities.MyConfig.callQuiron;
import static com.quamefen.quamefen.Presentation.ui.utilities.MyConfig.getCenterMallorca;
import static com.quamefen.quamefen.Presentation.ui.utilities.MyConfig.showBgImage;
import static com.quamefen.quamefen.Presentation.ui.utilities.MyConfig.showFilterLocation;
import static com.quamefen.quamefen.Presentation.ui.utilities.MyConfig.showSosButton;
import static com.quamefen.quamefen.Presentation.ui.utilities.MyConfig.showSportsOptions;

/**
 * addDetailFragment and updateLatLong are called here but not declared in this class, so they are
 * inherited from BaseActivity or its ancestors. Most view and filter fields are declared near the
 * end of the class.
 */
public class MainActivity extends BaseActivity {
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Read once in onCreate from UserService.getConfig and may be null there. The drawer listener
     * dereferences it only for nav_custom, which stays hidden unless clon supplied a title, so a
     * null clon never reaches that code through a visible item.
     */
    private Clon clon;
    /**
     * nav_custom is always drawer item 0. nav_meetings is assigned only when sports options are
     * off, and only so that it can be hidden.
     */
    private MenuItem nav_custom, nav_meetings;

    private Toolbar toolbar;
    private BottomNavigationView bottomNavView;
    /**
     * Both receivers are created at the end of onCreate, so they stay null when onCreate returned
     * early for lack of location permission.
     */
    public BroadcastReceiver receiver;
    public BroadcastReceiver receiverSocial;

    /**
     * Cached wrapper returned by getResources; built on the first call and reused afterwards.
     */
    private Res res;

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public Resources getResources() {
        // Lazy creation means every later lookup in this activity (strings, colors, drawables)
        // goes through the same Res instance around the framework resources.
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setDisplayOptions replaces the whole flag set, so DISPLAY_SHOW_CUSTOM is the only one
        // left: the default title is dropped and the custom_toolbar layout set next is shown in
        // its place.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        sos_iv = findViewById(R.id.sos_iv);
        sos_iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callButton();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the toolbar layout when SOS is
        // turned off.
        sos_iv.setVisibility(showSosButton()?View.VISIBLE:View.INVISIBLE);

        // Clears the three stored filter ids on every creation, so filters applied in an earlier
        // session never carry over. This mirrors removeFilters, without the view and adapter
        // resets.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        editor.putString("countrySelected", null);
        editor.putString("ccaaSelected", null);
        editor.putString("provinceSelected", null);
        editor.commit();

        nav_view_filters = findViewById(R.id.nav_view_filters);
        location_filter_iv = findViewById(R.id.location_filter_iv);
        friends_filter_iv = findViewById(R.id.friends_filter_iv);
        bg_iv = findViewById(R.id.bg_iv);
        // The background image is GONE, not merely hidden, when showBgImage is false, so it takes
        // no layout space.
        bg_iv.setVisibility(showBgImage()?View.VISIBLE:View.GONE);

        filter_rv = findViewById(R.id.filter_rv);
        terrain_filter_rv = findViewById(R.id.terrain_filter_rv);
        bg_filter = findViewById(R.id.bg_filter);
        apply_filter_tv = findViewById(R.id.apply_filter_tv);
        terrain_filter_ll = findViewById(R.id.terrain_filter_ll);
        selection_filter_tv = findViewById(R.id.selection_filter_tv);
        delete_filter_tv = findViewById(R.id.delete_filter_tv);
        // The delete button appears only after the apply button stores at least one selected
        // level.
        delete_filter_tv.setVisibility(View.GONE);

        terrain_filter_ll.setVisibility(View.GONE);

        // Starts hidden. Later it is shown only when showFilterLocation() is true, locations has
        // been loaded, and a dashboard screen is on display.
        location_filter_iv.setVisibility(View.INVISIBLE);
        location_filter_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nav_view_filters.setVisibility(View.VISIBLE);
            }
        });

        // The friends toggle starts GONE and nothing in this class makes it visible again, so it
        // only acts if another component changes its visibility.
        friends_filter_iv.setVisibility(View.GONE);
        friends_filter_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap flips isFilterByFriends, swaps the icon to match and reloads the news
                // list from page 0 with the new flag. The flag is an activity field, so it
                // persists when a fresh HomeFragment replaces newsFragment.
                if (newsFragment != null) {
                    isFilterByFriends = !isFilterByFriends;
                    if (isFilterByFriends) {
                        friends_filter_iv.setImageDrawable(getResources().getDrawable(R.drawable.filter_location));
                    } else {
                        friends_filter_iv.setImageDrawable(getResources().getDrawable(R.drawable.filter_user));
                    }
                    newsFragment.getNews(0, isFilterByFriends);
                }
            }
        });

        delete_filter_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFilters();
            }
        });

        // Tapping the dimmed background closes the panel without applying, so tapped but unapplied
        // selections stay in the *Selected fields until the next apply or removeFilters.
        bg_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nav_view_filters.setVisibility(View.GONE);
            }
        });

        // Applying writes each level's id, or null when that level has no selection, and shows the
        // delete button if any level was chosen. For example, a country and a region but no
        // province store two ids plus a null, and the button becomes visible.
        apply_filter_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                // Reset first, so the button ends up visible only if one of the three branches
                // below turns it on.
                delete_filter_tv.setVisibility(View.GONE);

                if (countrySelected != null) {
                    editor.putString("countrySelected", countrySelected.getId());
                    delete_filter_tv.setVisibility(View.VISIBLE);
                } else {
                    editor.putString("countrySelected", null);
                }

                if (ccaaSelected != null) {
                    editor.putString("ccaaSelected", ccaaSelected.getId());
                    delete_filter_tv.setVisibility(View.VISIBLE);
                } else {
                    editor.putString("ccaaSelected", null);
                }

                if (provinceSelected != null) {
                    editor.putString("provinceSelected", provinceSelected.getId());
                    delete_filter_tv.setVisibility(View.VISIBLE);
                } else {
                    editor.putString("provinceSelected", null);
                }

                // commit writes synchronously, so the stored ids are in place before the
                // dashboards are asked to reload below.
                editor.commit();

                nav_view_filters.setVisibility(View.GONE);

                // Every attached DashboardFragment is refreshed, not just the one on display,
                // since the loop checks all fragments the manager holds.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DashboardFragment) {
                        ((DashboardFragment)fragment).getItemsMenu();
                    }
                }
            }
        });

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle draws the hamburger icon on the toolbar and, once registered as a drawer
        // listener, animates it as the drawer slides.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // syncState makes the icon match the drawer's current open or closed state; without it the
        // icon can show the wrong state on first draw.
        toggle.syncState();

        // The drawer opens on every creation, so the user lands on the menu with the news fragment
        // behind it.
        drawer.openDrawer(Gravity.START);

        NavigationView navigationView = findViewById(R.id.nav_view);

        // These five bottom-bar ids are the top-level destinations: onSupportNavigateUp shows the
        // drawer icon rather than an up arrow for them.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_garmin, R.id.navigation_notifications, R.id.navigation_weather)
                .setDrawerLayout(drawer)
                .build();

        bottomNavView = findViewById(R.id.bottom_nav_view);

        // One StartRouteFragment instance is kept and reused each time the route item is picked in
        // sports mode, instead of being created per selection like the other screens.
        startRouteFragment = new StartRouteFragment();
        nav_custom = navigationView.getMenu().getItem(0);
        nav_custom.setVisible(false);
        clon = UserService.getConfig(this);
        // Drawer item positions shift by one when the custom entry at index 0 is shown: 9 without
        // it, 10 with it. The meetings item is then found at indexMenuOffset - 2.
        int indexMenuOffset = 9;
        if (clon != null) {
            if (clon.getMenu0_titulo() != null) {
                indexMenuOffset = 10;
                nav_custom.setTitle(clon.getMenu0_titulo());
                nav_custom.setVisible(true);
                nav_custom.setIcon(null);
            }
            // With the custom entry visible the text override goes to item 1, the first regular
            // item; otherwise to item 0. Example: clon with menu0_titulo gives offsets 10 and 1,
            // so getText_menu_0 titles item 1.
            int textMenuOffset = (indexMenuOffset == 9) ? 0 : 1;
            if (clon.getText_menu_0() != null) {
                navigationView.getMenu().getItem(textMenuOffset).setTitle(clon.getText_menu_0());
            }
        }
        if (!showSportsOptions()) {
            // Worked positions: no custom title gives 9 - 2 = 7, a custom title gives 10 - 2 = 8,
            // so the same logical meetings item is hidden in both layouts.
            nav_meetings = navigationView.getMenu().getItem(indexMenuOffset-2);
            if (nav_meetings != null) {
                nav_meetings.setVisible(false);
            }
            // Without sports options the same five bottom items keep their ids but get new titles
            // and icons; the bottom-bar listener below maps those ids to the matching screens in
            // the same order.
            MenuItem navNewsItem = bottomNavView.getMenu().getItem(0);
            MenuItem navChatsItem = bottomNavView.getMenu().getItem(1);
            MenuItem navFriendsItem = bottomNavView.getMenu().getItem(2);
            MenuItem navGroupsItem = bottomNavView.getMenu().getItem(3);
            MenuItem navServicesItem = bottomNavView.getMenu().getItem(4);


            navNewsItem.setTitle(getResources().getString(R.string.noticias));
            navNewsItem.setIcon(R.drawable.noticias);

            navChatsItem.setTitle(getResources().getString(R.string.chat));
            navChatsItem.setIcon(R.drawable.chat);

            navFriendsItem.setTitle(getResources().getString(R.string.amigos));
            navFriendsItem.setIcon(R.drawable.amigos);

            navGroupsItem.setTitle(getResources().getString(R.string.grupos));
            navGroupsItem.setIcon(R.drawable.grupos);

            navServicesItem.setTitle(getResources().getString(R.string.services));
            navServicesItem.setIcon(R.drawable.services_tab);
        }

        // The header logo is hidden at start; nothing in this class shows it again.
        logo_menu_iv = navigationView.getHeaderView(0).findViewById(R.id.logo_menu_iv);
        logo_menu_iv.setVisibility(View.INVISIBLE);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The checks below are separate ifs, not else-ifs, but menu ids differ, so at most
                // one branch runs per tap.
                int id = item.getItemId();

                // The bottom bar and the location icon are hidden first; only the news and
                // services branches bring the bar back, and services may restore the icon.
                bottomNavView.setVisibility(View.GONE);

                location_filter_iv.setVisibility(View.INVISIBLE);

                if (id == R.id.nav_custom) {
                    // Passport mode wins over a URL when both are configured. If neither is set,
                    // the tap only hides the bottom bar and closes the drawer.
                    if (clon.isMenu0_passport()) {
                        PassportFragment fragment = new PassportFragment();
                        addDetailFragment(fragment);
                        tintToolbar();
                    } else if (clon.getMenu0_url() != null) {
                        Bundle bundle = new Bundle();
                        // The WebViewFragment gets the poi ordinal under key "1" together with the
                        // configured URL.
                        bundle.putInt("1", TypePlace.poi.ordinal());
                        bundle.putString("url", clon.getMenu0_url());
                        Fragment fragment = new WebViewFragment();
                        fragment.setArguments(bundle);
                        addDetailFragment(fragment);
                        tintToolbar();
                    }
                }

                if (id == R.id.nav_services) {
                    // Filters are cleared before the dashboard is reached. setSelectedItemId then
                    // goes through the bottom-bar listener, which builds the DashboardFragment in
                    // both modes: under the dashboard id with sports options, under the weather id
                    // without.
                    removeFilters();
                    if (showFilterLocation() && locations != null) {
                        location_filter_iv.setVisibility(View.VISIBLE);
                    }
                    if (showSportsOptions()) {
                        bottomNavView.setSelectedItemId(R.id.navigation_dashboard);
                        bottomNavView.setVisibility(View.VISIBLE);
                        tintToolbar();
                    } else {
                        bottomNavView.setSelectedItemId(R.id.navigation_weather);
                        bottomNavView.setVisibility(View.VISIBLE);
                        tintToolbar();
                    }

                }

                if (id == R.id.nav_news) {
                    // Selecting the home item through the bar runs the bottom listener, which
                    // creates a fresh HomeFragment and assigns it to newsFragment.
                    bottomNavView.setSelectedItemId(R.id.navigation_home);
                    bottomNavView.setVisibility(View.VISIBLE);
                    clearToolbar();
                }

                if (id == R.id.nav_profile) {
                    // Screens opened from the drawer replace the content without touching the
                    // bottom bar's selection, which was hidden above.
                    NewProfileFragment fragment = new NewProfileFragment();
                    setFragment(fragment);
                    tintToolbar();
                }

                if (id == R.id.nav_friends) {
                    FriendsFragment fragment = new FriendsFragment();
                    setFragment(fragment);
                    tintToolbar();
                }

                if (id == R.id.nav_groups) {
                    GroupsFragment fragment = new GroupsFragment();
                    setFragment(fragment);
                    tintToolbar();
                }

                if (id == R.id.nav_chats) {
                    ChatsFragment fragment = new ChatsFragment();
                    setFragment(fragment);
                    tintToolbar();
                }

                if (id == R.id.nav_meetings) {
                    MeetingsFragment fragment = new MeetingsFragment();
                    setFragment(fragment);
                    tintToolbar();
                }

                if (id == R.id.nav_favorites) {
                    FavoritesFragment fragment = new FavoritesFragment();
                    setFragment(fragment);
                    tintToolbar();
                }


                // Logout signs out of the Facebook login session, clears the app's user through
                // UserService, opens LoginActivity and finishes this activity so back does not
                // return here.
                if (id == R.id.nav_logout) {
                    LoginManager.getInstance().logOut();
                    UserService.logout(MainActivity.this);
                    Intent mainIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(mainIntent);
                    MainActivity.this.finish();
                }

                // Runs for every item, including logout, after the chosen screen has been set up.
                drawer.closeDrawer(Gravity.START);

                // Returning true marks the tapped item as the selected drawer entry.
                return true;
            }
        });

        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The icon is hidden on every bottom tap and shown again only by the dashboard
                // branches, once locations is loaded.
                location_filter_iv.setVisibility(View.INVISIBLE);
                // Without sports options the ids are reused with other meanings: home shows news,
                // dashboard chats, garmin friends, notifications groups, and weather the location
                // dashboard. The method returns here so the sports mapping below never runs.
                if (!showSportsOptions()) {
                    if (item.getItemId() == R.id.navigation_home) {
                        // newsFragment always points at the latest home instance, so the friends
                        // toggle reloads the list on screen.
                        newsFragment = new HomeFragment();
                        setFragment(newsFragment);
                        clearToolbar();
                    } else if (item.getItemId() == R.id.navigation_dashboard) {
                        ChatsFragment fragment = new ChatsFragment();
                        setFragment(fragment);
                        tintToolbar();
                    } else if (item.getItemId() == R.id.navigation_garmin) {
                        FriendsFragment fragment = new FriendsFragment();
                        setFragment(fragment);
                        tintToolbar();
                    } else if (item.getItemId() == R.id.navigation_notifications) {
                        GroupsFragment fragment = new GroupsFragment();
                        setFragment(fragment);
                        tintToolbar();
                    } else if (item.getItemId() == R.id.navigation_weather) {
                        removeFilters();
                        DashboardFragment fragment = new DashboardFragment();
                        setFragment(fragment);
                        tintToolbar();
                        if (showFilterLocation() && locations != null) {
                            location_filter_iv.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
                // Sports mapping: home shows news, dashboard the location dashboard, garmin the
                // Garmin link flow, notifications the shared route screen, and weather the weather
                // screen.
                if (item.getItemId() == R.id.navigation_home) {
                    newsFragment = new HomeFragment();
                    setFragment(newsFragment);
                    clearToolbar();
                } else if (item.getItemId() == R.id.navigation_dashboard) {
                    removeFilters();
                    DashboardFragment fragment = new DashboardFragment();
                    setFragment(fragment);
                    tintToolbar();
                    if (showFilterLocation() && locations != null) {
                        location_filter_iv.setVisibility(View.VISIBLE);
                    }
                } else if (item.getItemId() == R.id.navigation_garmin) {
                    // No fragment is set synchronously here: connectWithGarmin either shows a
                    // dialog or, after its network reply, swaps in a WebViewFragment.
                    connectWithGarmin();
                    tintToolbar();
                } else if (item.getItemId() == R.id.navigation_notifications) {
                    // The stored route for view is cleared before the shared StartRouteFragment is
                    // shown again, so it does not reopen the previous route.
                    UserService.setRouteForView(MainActivity.this, null);
                    setFragment(startRouteFragment);
                    tintToolbar();
                } else if (item.getItemId() == R.id.navigation_weather) {
                    WeatherFragment fragment = new WeatherFragment();
                    setFragment(fragment);
                    clearToolbar();
                }
                return true;
            }
        });

        // setFragment never adds to the back stack, so entries here come from screens pushed
        // through other paths, such as addDetailFragment.
        getSupportFragmentManager().addOnBackStackChangedListener(
            new FragmentManager.OnBackStackChangedListener()
            {
                @Override
                public void onBackStackChanged()
                {
                    // While any entry is stacked, the toolbar shows an up arrow whose tap pops
                    // like the back button.
                    if (getSupportFragmentManager().getBackStackEntryCount() >= 1)
                    {

                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onBackPressed();
                            }
                        });
                    }
                    else
                    {
                        // At the root the hamburger icon returns, its tap opens the drawer, and
                        // the bottom bar is shown again.
                        toggle.setDrawerIndicatorEnabled(true);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        toggle.syncState();
                        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                drawer.openDrawer(Gravity.START);
                            }
                        });
                        bottomNavView.setVisibility(View.VISIBLE);
                        // The location icon comes back only if a DashboardFragment is attached,
                        // showFilterLocation() is true and locations was loaded.
                        for (Fragment fragment: getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof DashboardFragment && showFilterLocation() && locations != null) {
                                location_filter_iv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });

        // News is the first screen; it is not selected through the bottom bar, so no bar item is
        // marked for it here.
        newsFragment = new HomeFragment();
        setFragment(newsFragment);

        // Needs either fine or coarse permission. Without both, the location client, the location
        // update, the filter lists, the receivers and the FCM token update are all skipped for
        // this creation.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        client = LocationServices.getFusedLocationProviderClient(this);
        updateLatLong();
        // Starts the async chain that fills locations, then loads all municipalities.
        getProvincesFilter();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The "message" extra is parsed as a Chat with Gson; a malformed or missing
                    // payload throws and is only printed, so the receiver never crashes the
                    // activity.
                    String message = intent.getStringExtra("message");
                    Type type = new TypeToken<Chat>() {
                    }.getType();
                    Chat chat = new Gson().fromJson(message, type);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        receiverSocial = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        // Runs only when onCreate got past the permission check.
        updateFcmToken();
    }

    /**
     * Sends the stored FCM token to the backend only when both a non-empty token under
     * "refreshedFcmToken" and a user id exist; otherwise returns without a request.
     */
    public void updateFcmToken() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String fcmToken = pref.getString("refreshedFcmToken", "");
        if (fcmToken.equals("")) return;
        String idusuario = null;
        NewUser newUser = UserService.getNewUser(getApplicationContext());
        if (newUser != null && newUser.getId() != null) idusuario = newUser.getId();
        if (idusuario == null) return;
        // Each value is wrapped as a text/plain part. The map only holds them until they are
        // passed positionally in the order idusuario, android, imei, lang; the token travels as
        // "imei" and lang is the constant "1".
        HashMap<String, RequestBody> mapParams = new HashMap<>();
        mapParams.put("idusuario", RequestBody.create(MediaType.parse("text/plain"), idusuario));
        mapParams.put("imei", RequestBody.create(MediaType.parse("text/plain"), fcmToken));
        mapParams.put("android", RequestBody.create(MediaType.parse("text/plain"), "android"));
        mapParams.put("lang", RequestBody.create(MediaType.parse("text/plain"), "1"));
        RestClient restClient = new RestClient();
        Call<JsonArray> responseCall = restClient.getApiService().updateToken(mapParams.get("idusuario"), mapParams.get("android"), mapParams.get("imei"), mapParams.get("lang"));

        // The reply is only logged; a failed update is not retried here.
        responseCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response != null) {
                    Log.e("onFailure", response.toString());
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }



    @Override
    public void onStart() {
        super.onStart();
        // The receivers listen only to local broadcasts in this process, on the "Chat_message" and
        // "Social" actions. onStop unregisters them. A creation without the location permission
        // made none.
        if (receiver == null) return;
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("Chat_message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverSocial,
                new IntentFilter("Social"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSocial);
    }

    /**
     * Every screen is swapped in with replace under the same tag "HOME" and never put on the back
     * stack, so the previous fragment is discarded rather than kept for back navigation. Commit is
     * asynchronous, so the new fragment is attached on a later frame, and like any commit it must
     * happen before the activity saves its state.
     */
    public void setFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.host_fragment, fragment, "HOME");
        // Marking it primary lets its child fragment manager handle back presses first.
        fragmentTransaction.setPrimaryNavigationFragment(fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    public void callButton() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 asks only for fine location, and this tap ends there without reading
            // a location.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // The client is made here when onCreate ran without the permission. getLastLocation
            // may succeed with a null location. In that case nothing happens: no sheet and no
            // dialer.
            if (client == null) client = LocationServices.getFusedLocationProviderClient(this);
            client.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    // Example: a location 30,000 m from the center gives 30 km, which is under 65,
                    // so the emergency sheet opens if callQuiron() is true; at 100 km, or with
                    // callQuiron() false, the dialer opens instead.
                    if (o != null) {
                        Location location = (Location) o;
                        if (location != null) {
                            // Both points are copied into Location objects so the platform
                            // distanceTo can compute the distance in meters.
                            LatLong origin = new LatLong(location.getLatitude(), location.getLongitude());
                            LatLong destination = getCenterMallorca();
                            Location locationCenterMallorca = new Location("");
                            locationCenterMallorca.setLatitude(destination.getLatitude());
                            locationCenterMallorca.setLongitude(destination.getLongitude());
                            Location currentLocation = new Location("");
                            currentLocation.setLatitude(origin.getLatitude());
                            currentLocation.setLongitude(origin.getLongitude());
                            float distanceInMeters = locationCenterMallorca.distanceTo(currentLocation);
                            float kilometers = distanceInMeters / 1000;

                            // Near Mallorca the emergency options are offered, elsewhere the dialer opens
                            if (callQuiron() && kilometers < 65) {
                                showEmergencyOptions();
                            } else {
                                NewUser newUser = UserService.getNewUser(MainActivity.this);
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                // ACTION_DIAL only pre-fills the dialer and needs no call
                                // permission. It uses the user's emergencias number, or the
                                // literal 112 when that is null or empty.
                                intent.setData(Uri.parse("tel:" + (TextUtils.isEmpty(newUser.getEmergencias()) ? "112" : newUser.getEmergencias())));
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a bottom sheet with three actions: call a fixed number, send the location with a
     * typed phone number, or send the location and then call.
     */
    public void showEmergencyOptions() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(MainActivity.this);
        final View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout call = sheetView.findViewById(R.id.fragment_history_bottom_sheet_call);
        LinearLayout location = sheetView.findViewById(R.id.fragment_history_bottom_sheet_location);
        LinearLayout locationCall = sheetView.findViewById(R.id.fragment_history_bottom_sheet_location_call);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The sheet is dismissed before any action, including one that ends in a
                // permission request.
                mBottomSheetDialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_CALL);

                intent.setData(Uri.parse("tel:" + "900000000"));

                // ACTION_CALL dials directly and needs CALL_PHONE. Without it, request code 50 is
                // raised and this tap places no call.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 50);
                    return;
                } else {
                    startActivity(intent);
                }
            }
        });

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                builder.setTitle("Introduce tu número de teléfono.");
                // The input layout is inflated against the content root only for layout
                // parameters; attachToRoot is false, so the dialog owns the view.
                View viewInflated = LayoutInflater.from(MainActivity.this).inflate(R.layout.text_input_layout, (ViewGroup) MainActivity.this.findViewById(android.R.id.content).getRootView(), false);

                final EditText input = (EditText) viewInflated.findViewById(R.id.input);
                builder.setView(viewInflated);

                builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String strPhone = input.getText().toString();
                        // Whatever was typed, including an empty string, is passed on;
                        // sendLocationToQuiron skips the follow-up phone request when it is empty.
                        sendLocationToQuiron(strPhone, false);
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        locationCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                // No phone number here: the location is sent and, once the server replies, the
                // call is placed.
                sendLocationToQuiron("", true);
            }
        });

        mBottomSheetDialog.show();
    }

    private void connectWithGarmin() {
        NewUser newUser = UserService.getNewUser(this);
        // A stored Garmin user id means the account is already linked, so a dialog offers Ok,
        // which just closes, or Logout, which unlinks through deleteGarminConnection, instead of
        // starting a new link.
        if (newUser.getIdusuario_garmin() != null && !newUser.getIdusuario_garmin().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(getResources().getString(R.string.app_name)).setMessage(R.string.garmin_conectado)
                    .setPositiveButton("Ok", null)
                    .setNegativeButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteGarminConnection();
                        }});
            builder.show();
            return;
        }
        GarminClient garminClient = new GarminClient();

        // Asks the backend for request-token text that is then used to build the authorization
        // page.
        Call<ResponseBody> responseCall = garminClient.getApiService().getGarminConnectUrl();
        responseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String body = response.body().string();
                        // The reply must contain both oauth token fields; otherwise nothing is
                        // shown and the tap on the Garmin item has no visible effect.
                        if (body.contains("oauth_token") && body.contains("oauth_token_secret")) {
                            // The raw body is appended as the query string, so it must already be
                            // in key=value form joined with &.
                            final String url = "https://connect.garmin.com/oauthConfirm?" + body;
                            WebViewFragment fragment = new WebViewFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            // The "garmin" flag tells the WebViewFragment this page is the Garmin
                            // authorization.
                            bundle.putBoolean("garmin", true);
                            fragment.setArguments(bundle);
                            setFragment(fragment);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    private void deleteGarminConnection() {
        NewUser newUser = UserService.getNewUser(this);
        String id = null;
        if (newUser != null && newUser.getId() != null) {
            id = newUser.getId();
        }
        if (id == null) {
            id = UserService.getNewUser(this).getId();
        }
        // The unlink request sends the user id, a fixed "es" language and empty token fields.
        final JsonObject json = new JsonObject();

        try {
            json.addProperty("idusuario", id);
            json.addProperty("lang", "es");
            json.addProperty("oauth_token", "");
            json.addProperty("oauth_token_secret", "");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        RestClient restClient = new RestClient();

        Call<JsonObject> responseCall = restClient.getApiService().deleteGarminConnection(json);
        responseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Non-2xx replies have a null body in Retrofit, so only successful replies are
                // parsed.
                if (response.body() != null) {
                    final String body = response.body().toString();

                    Type type1 = new TypeToken<GarminResponse>() {
                    }.getType();
                    // The JSON object is turned back into a string and parsed as GarminResponse.
                    GarminResponse garminResponse = new Gson().fromJson(body, type1);
                    if (garminResponse != null) {
                        // The stored user is updated only when the reply carries an oauth_token;
                        // otherwise the local Garmin id is kept, and connectWithGarmin still
                        // treats the account as linked.
                        if (garminResponse.getOauth_token() != null) {
                            NewUser newUser = UserService.getNewUser(MainActivity.this);
                            newUser.setGarmin_oauth_token(garminResponse.getOauth_token());
                            newUser.setGarmin_oauth_token_secret(garminResponse.getOauth_token_secret());
                            newUser.setIdusuario_garmin(garminResponse.getIdusuario_garmin());
                            UserService.setNewUser(MainActivity.this, newUser);
                        }
                    }
                }
            }


            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the NavController on host_fragment using the top-level set
        // from onCreate, and falls back to the default handling if that does not navigate.
        NavController navController = Navigation.findNavController(MainActivity.this, R.id.host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the press is ignored, so back on a root screen neither closes
        // the activity nor closes an open drawer.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            // The count is read after the pop. At one or zero entries, if a HomeFragment is
            // attached, the toolbar turns transparent again and showNewsFilter(true) is called.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                for (Fragment fragment: getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof HomeFragment) {
                        clearToolbar();
                        showNewsFilter(true);
                    }
                }
            }
        }
    }

    /**
     * Reads the last location and posts it to the QuironRestClient service. With call true it then
     * places the fixed call; otherwise it may forward the phone and shows a confirmation dialog.
     * Without location permission it only requests it.
     */
    public void sendLocationToQuiron(final String strPhone, final boolean call) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // client is set only in onCreate after its permission check or in callButton, so this
            // path expects one of them to have run first. A null location produces no request and
            // no dialog.
            client.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    if (o != null) {
                        Location location = (Location) o;
                        if (location != null) {
                            // Coordinates are sent as the default decimal text of the doubles, for
                            // example 39.5 becomes "39.5".
                            String lat_ = location.getLatitude() + "";
                            String lng_ = location.getLongitude() + "";

                            // Copied to a local because the callback's onResponse has its own
                            // parameter named call, which would shadow the boolean inside it.
                            boolean callQuiron_ = call;
                            // Fixed parts: both trip flags are "false", id is empty, and app is
                            // MyConfig.getAppName().
                            RequestBody isprogramedtrip = RequestBody.create(MediaType.parse("text/plain"), "false");
                            RequestBody phone = RequestBody.create(MediaType.parse("text/plain"), strPhone.toString());
                            RequestBody latitude = RequestBody.create(MediaType.parse("text/plain"), lat_.toString());
                            RequestBody longitude = RequestBody.create(MediaType.parse("text/plain"), lng_.toString());
                            RequestBody id = RequestBody.create(MediaType.parse("text/plain"), "");
                            RequestBody app = RequestBody.create(MediaType.parse("text/plain"), MyConfig.getAppName().toString());
                            RequestBody removeprogramedtrip = RequestBody.create(MediaType.parse("text/plain"), "false");

                            QuironRestClient quironRestClient = new QuironRestClient();

                            Call<ResponseBody> responseCall = quironRestClient.getApiService().sendLocationQuiron(isprogramedtrip, phone, latitude, longitude, id, app, removeprogramedtrip);
                            responseCall.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    // onResponse runs for any HTTP status, so the call is placed
                                    // even when the server reported an error; onFailure (no reply
                                    // at all) places no call.
                                    if (callQuiron_) {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:" + "900000000"));

                                        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 50);
                                            return;
                                        } else {
                                            startActivity(intent);
                                        }
                                    } else {
                                        // A null body, such as a non-2xx reply, leads to the
                                        // shorter message without the sent confirmation.
                                        if (response.body() != null) {
                                            try {
                                                // The body can be read only once. Its text serves as
                                                // the id of the follow-up phone request, which is
                                                // sent only when a phone number was typed.
                                                String body = response.body().string();
                                                if (strPhone != null && !strPhone.equals("")) {
                                                    sendPhoneToQuiron(body, strPhone);
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // The success dialog is shown even if reading the body
                                            // threw, since it follows the try block.
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                                            alertDialog.setMessage("Se ha enviado la ubicación correctamente. Si no contactamos con usted en breve, llámenos. ");
                                            alertDialog.show();
                                        } else {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
                                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                                            alertDialog.setMessage("Si no contactamos con usted en breve, llámenos. ");
                                            alertDialog.show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    Log.e("onFailure", t.toString());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the phone number as "name" and the text returned by the location request as "id"; the
     * reply is only logged.
     */
    public void sendPhoneToQuiron(final String body, final String strPhone) {
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), strPhone);
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), body);

        QuironRestClient quironRestClient = new QuironRestClient();

        Call<JsonObject> responseCall = quironRestClient.getApiService().sendPhoneQuiron(id, name);
        responseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("onResponse", response.toString());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Solid color_bg background, used for most screens reached from the drawer or the bottom bar.
     */
    public void tintToolbar() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
    }

    /**
     * Transparent background, used for the news and weather screens and when back returns to news.
     */
    public void clearToolbar() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Hiding also hides the location icon, but showing does not bring it back; the icon's own
     * rules decide that.
     */
    public void showBottomNavView(boolean show) {
        if (show) bottomNavView.setVisibility(View.VISIBLE);
        else {
            location_filter_iv.setVisibility(View.INVISIBLE);
            bottomNavView.setVisibility(View.GONE);
        }
    }

    /**
     * View references filled in onCreate; logo_menu_iv comes from the drawer header rather than
     * the activity layout.
     */
    private ImageView logo_menu_iv, location_filter_iv, friends_filter_iv, bg_iv, sos_iv;
    /**
     * Location client; null until onCreate passes the permission check or callButton creates it.
     */
    private FusedLocationProviderClient client;
    private FrameLayout nav_view_filters, host_fragment, filtersView;
    private RecyclerView filter_rv, terrain_filter_rv;
    private TextView bg_filter, apply_filter_tv, selection_filter_tv, delete_filter_tv, apply_terrain_filter_tv;
    private LinearLayout terrain_filter_ll;
    /**
     * mAdapter is the one adapter of filter_rv and is rebuilt for each filter level: setting it to
     * null makes the next refresh method create a new adapter instead of notifying the old one.
     */
    private RecyclerView.Adapter mAdapter, mTerrainsAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Country list from getProvincesFilter; null until a non-empty reply arrives, and the location
     * icon is never shown while it is null.
     */
    private ArrayList<ItemLocation> locations;
    private ArrayList<String> terrains;
    private String terrainSelected;
    /**
     * Latest HomeFragment, reloaded by the friends toggle.
     */
    private HomeFragment newsFragment;
    private boolean isFilterByFriends = false;

    /**
     * Selection chain of the filter panel: country, then region, then province, then municipality.
     * Only the first three are stored on apply.
     */
    private ItemLocation.Ccaa.Provincia.Municipio munSelected;
    private ItemLocation.Ccaa.Provincia provinceSelected;
    private ItemLocation.Ccaa ccaaSelected;
    private ItemLocation countrySelected;


    /**
     * Shared route screen, reused rather than recreated.
     */
    private StartRouteFragment startRouteFragment;




    /**
     * Loads the country-level location tree for the device language and the configured clon. A
     * non-empty reply is stored in LocationsService, kept in locations, shown in the filter list,
     * and then triggers getAllMunicipios.
     */
    public void getProvincesFilter() {
        String country = Locale.getDefault().toString();
        String lang = Locale.getDefault().getLanguage();

        RestClient restClient = new RestClient();
        Call<JsonArray> responseCall = restClient.getApiService().getMunicipios(lang, MyConfig.getClon());
        responseCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A null body returns at once, skipping the visibility check below.
                if (response.body() == null) return;
                String body = response.body().toString();
                Type type = new TypeToken<List<ItemLocation>>() {
                }.getType();
                ArrayList<ItemLocation> locationsTmp = new Gson().fromJson(body, type);
                if (locationsTmp != null && locationsTmp.size() > 0) {
                    LocationsService.setLocations(MainActivity.this, locationsTmp);
                    locations = locationsTmp;
                    refreshLocations();
                    getAllMunicipios();
                }
                // An empty list leaves locations unchanged; if none was ever loaded the location
                // icon is removed from the layout.
                if (locations == null) {
                    location_filter_iv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Fetches the full municipality list with the same language and clon and stores it through
     * LocationsService.setAllLocations; an empty or null reply leaves the stored data unchanged.
     */
    public void getAllMunicipios() {
        String country = Locale.getDefault().toString();
        String lang = Locale.getDefault().getLanguage();

        RestClient restClient = new RestClient();
        Call<JsonArray> responseCall = restClient.getApiService().getAllMunicipios(lang, MyConfig.getClon());
        responseCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) return;
                String body = response.body().toString();
                Type type = new TypeToken<List<ItemLocation>>() {
                }.getType();
                ArrayList<ItemLocation> locationsTmp = new Gson().fromJson(body, type);
                if (locationsTmp != null && locationsTmp.size() > 0) {
                    LocationsService.setAllLocations(MainActivity.this, locationsTmp);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Shows the country level of the filter. It builds a one-column adapter when mAdapter is null,
     * otherwise it only notifies the current adapter, which may belong to a deeper level.
     */
    public void refreshLocations() {
        if (filter_rv == null) return;

        if (mAdapter == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            filter_rv.setLayoutManager(layoutManager);

            // The adapter gets the country list with null for the deeper levels, which marks this
            // as the country view.
            mAdapter = new ItemLocationsAdapter(this, false, locations, null, null, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    countrySelected = locations.get(position);
                    // Clearing mAdapter before refreshCcaas forces it to build a new adapter for
                    // the regions of the tapped country.
                    mAdapter = null;
                    refreshCcaas(countrySelected.getCcaa());
                    // Once a filter has been applied (delete button visible), the name goes on a
                    // new line; otherwise after a space. Example: label "País" and name "Chile"
                    // give "País Chile" before any apply.
                    String withComa = (delete_filter_tv.getVisibility() == View.VISIBLE) ? "\n " : " ";
                    String text = getResources().getString(R.string.paisSeleccionado) + withComa + countrySelected.getNombre();
                    selection_filter_tv.setText(text);
                }
            });
            filter_rv.setHasFixedSize(true);
            filter_rv.setAdapter(mAdapter);
        } else {
            // This branch keeps the current adapter, so after removeFilters it is never taken:
            // removeFilters nulls mAdapter first.
            mAdapter.notifyDataSetChanged();
        }

        if (locations == null) {
            location_filter_iv.setVisibility(View.GONE);
        }
    }

    /**
     * Region level: the adapter gets the region list, and a tap stores the region and moves on to
     * its provinces the same way the country level does.
     */
    public void refreshCcaas(final ArrayList<ItemLocation.Ccaa> ccaas) {
        if (mAdapter == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            filter_rv.setLayoutManager(layoutManager);

            mAdapter = new ItemLocationsAdapter(this, false, locations, ccaas, null, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes the ccaas list passed in, which is the list this
                    // adapter displays.
                    ccaaSelected = ccaas.get(position);
                    mAdapter = null;
                    refreshProvincias(ccaaSelected.getProvincias());
                    String withComa = (delete_filter_tv.getVisibility() == View.VISIBLE) ? "\n " : " ";
                    String text = getResources().getString(R.string.ccaaSeleccionada) + withComa + ccaaSelected.getNombre();
                    selection_filter_tv.setText(text);
                }
            });
            filter_rv.setHasFixedSize(true);
            filter_rv.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Province level: a tap only stores provinceSelected and updates the label. mAdapter is not
     * cleared and no deeper list is opened, so the province is the last level picked here.
     */
    public void refreshProvincias(final ArrayList<ItemLocation.Ccaa.Provincia> provincias) {
        if (mAdapter == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            filter_rv.setLayoutManager(layoutManager);

            mAdapter = new ItemLocationsAdapter(this, false, locations, null, provincias, null, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    provinceSelected = provincias.get(position);
                    String withComa = (delete_filter_tv.getVisibility() == View.VISIBLE) ? "\n " : " ";
                    String text = getResources().getString(R.string.provinciaSeleccionada) + withComa + provinceSelected.getNombre();
                    selection_filter_tv.setText(text);
                }
            });
            filter_rv.setHasFixedSize(true);
            filter_rv.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Municipality level, built like the others; a tap only stores munSelected and updates no
     * label.
     */
    public void refreshMunicipios(final ArrayList<ItemLocation.Ccaa.Provincia.Municipio> mun) {
        if (mAdapter == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            filter_rv.setLayoutManager(layoutManager);

            mAdapter = new ItemLocationsAdapter(this, false, locations, null, null, mun, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    munSelected = mun.get(position);
                }
            });
            filter_rv.setHasFixedSize(true);
            filter_rv.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the filter: closes the panel, clears the label and all selections, clears the stored
     * ids, rebuilds the country list and reloads every attached dashboard.
     */
    public void removeFilters() {
        nav_view_filters.setVisibility(View.GONE);

        delete_filter_tv.setVisibility(View.GONE);
        selection_filter_tv.setText("");

        munSelected = null;
        provinceSelected = null;
        ccaaSelected = null;
        countrySelected = null;

        // Must be null before refreshLocations so the list goes back to the country level instead
        // of notifying a deeper-level adapter.
        mAdapter = null;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        editor.putString("countrySelected", null);
        editor.putString("ccaaSelected", null);
        editor.putString("provinceSelected", null);
        editor.commit();
        // Runs before the dashboards reload, so the panel already shows countries.
        refreshLocations();

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardFragment) {
                ((DashboardFragment)fragment).getItemsMenu();
            }
        }
    }

    /**
     * Called from onBackPressed when back returns to news; it does nothing in this class.
     */
    public void showNewsFilter(boolean show) {}
}
