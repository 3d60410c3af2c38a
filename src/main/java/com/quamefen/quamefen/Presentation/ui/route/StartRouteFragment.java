/*
 * Records a sports route on a map and saves it to the backend, either as a new route or as new
 * statistics for a route already being followed. Pressing play checks location permission and
 * starts an RxGpsService tracker, or resumes the one already running. Each stats update from the
 * tracker replaces routeStats and waypoints, is formatted by refreshDashboard, shown by
 * populateDashboard and drawn by drawUserPath. Stop, back and the dialogs read routeStats and
 * waypoints through isThereDataToSend to decide whether to save, discard or resume. The fragment
 * also loads categorized places near the user into a horizontal list, posts this user's position
 * to refresh other users' positions when a meeting is set, and offers an emergency sheet that can
 * send the last known location and start a phone call.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.fuck_boilerplate.rx_paparazzo.entities.PermissionDeniedException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.miguelbcr.io.rx_gps_service.lib.RxGpsService;
import com.quamefen.quamefen.Data.QuironRestClient;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewCategorizedPlacesRoute;
import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.RouteStats;
import com.quamefen.quamefen.Domain.RouteStatsFormatted;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.UserLoc;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.BitmapHelper;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.decorators.DividerItemDecoration;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * showProgress, dismissProgress, showAlert and addDetailFragment are called without being defined
 * here, so they come from BaseFragment, as does the doBack hook overridden below.
 */
public class StartRouteFragment extends BaseFragment {

    protected View content_map;
    protected View ib_menu;
    protected View vg_velocity_stats;
    protected View vg_velocity_current;
    protected View vg_screen_lock;
    protected ImageView fab_lock;
    protected ImageView ib_play;
    protected ImageView ib_stop;
    protected RecyclerView rv_values;
    protected TextView tv_time;
    protected TextView tv_distance_traveled;
    protected TextView tv_speed;
    protected TextView tv_speed_max;
    protected TextView tv_speed_min;
    protected TextView tv_speed_min_title;

    protected TextView tv_speed_average;
    protected TextView tv_slope;
    protected View vg_separator_stop;

    /**
     * Argument key. When its boolean is true, onCreateView calls resetMap(true), which stops any
     * running tracker and clears the dashboard before this screen is used.
     */
    public static final String ARG_DELETE_PREVIOUS_STARTED_ROUTE = "1";

    private BitmapHelper bitmapHelper;
    private Switch switchAutoManual;

    /**
     * When false, the switch listener skips its info dialogs for one change. resetMap sets it to
     * false around a programmatic setChecked(false), and the listener sets it back to true after
     * every change.
     */
    private boolean showSwitchDialogs;
    private boolean deletePreviousRouteIfStarted;
    /**
     * Set to true on each onCreateView. populateDashboard clears it once a non-empty location
     * arrives.
     */
    private boolean forceRefreshCategorizedPois;

    /**
     * Last position drawn or reported. updateUsersLocations and getCategorizedPlaces use fixed
     * fallback coordinates when it is null. resetRoutePath sets it to (0, 0), which
     * getCategorizedPlaces treats as unset because it tests latitude != 0.
     */
    private LatLong lastLatLong;
    private String lastDistanceFormatted;
    /**
     * Difficulty picked in the create-route dialog: 0 until a star is tapped, then 1 to 6 via
     * handleScore. createRoute sends it as the route's level.
     */
    private int score;
    private PlaceMapFragment placeMapFragment;
    private Subscription subscription;
    private Subscription subscriptionDashboard;
    /**
     * Raw stats from the tracker, with distance in metres and speeds in m/s. Each update replaces
     * it, and resetMap and prepareLocationService replace it with an all-zero instance.
     */
    private RouteStats routeStats;
    /**
     * Last formatted stats shown. createRoute falls back to its slope text when the raw slope
     * prints as "0.0".
     */
    private RouteStatsFormatted routeStatsFormatted;
    /**
     * Track points of the current recording. Each tracker update replaces the list, and
     * drawUserPath may drop its last element.
     */
    private List<LatLong> waypoints;

    private MaterialDialog dialogStop;
    private MaterialDialog dialogDelete;
    private MaterialDialog dialogNotDataEnoughToSend;
    private MaterialDialog dialogDataPendingToSend;
    private MaterialDialog dialogDataPendingToSendWhenExit;
    private MaterialDialog dialogSwitchOn;
    private MaterialDialog dialogSwitchOnTrekking;
    private MaterialDialog dialogSwitchOff;

    /**
     * False once a route to follow exists (argument, stored route or meeting route).
     * showDialogCommentAndSaveRoute then sends stats for that route instead of asking for data to
     * create a new one.
     */
    private boolean isCreatingRoute = false;
    private boolean isCycling = true;

    /**
     * Built only by the first refreshCategorizedPois call that gets a non-empty list. Later lists
     * are ignored while it is set.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Route being followed, if any. It is drawn on the map, gives the sport id in obtenerDeporte
     * and the start point in getCategorizedPlaces, and its id is used by sendRouteStats.
     */
    private Ruta newRoute;
    /**
     * Set only by sendRouteStats. populateDashboard fills the minimum-speed/pace field only while
     * it is non-null.
     */
    private Route route;

    /**
     * -1 until a sport is chosen. Otherwise it is 1, 2 or 3: from the route's sport id in
     * obtenerDeporte, or from the dialog position plus one. Value 2 switches the tracker
     * thresholds, the switch dialog and the pace display to trekking.
     */
    private int sportSelected = -1;
    private Menu menu;

    /**
     * Optional group outing passed as an argument. When set, its route can replace newRoute,
     * drawing and resume push this user's location, and createRoute uses the meeting upload call.
     */
    private Meeting meeting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        bitmapHelper = new BitmapHelper();
        // Assume a new route until one of the sources below supplies an existing one.
        isCreatingRoute = true;

        if (getArguments() != null) {
            this.deletePreviousRouteIfStarted = getArguments().getBoolean(ARG_DELETE_PREVIOUS_STARTED_ROUTE, false);
            this.meeting = (Meeting) getArguments().getSerializable("meeting");
            this.newRoute = (Ruta) getArguments().getSerializable("route");
        }

        // With no meeting, the stored route-for-view replaces any "route" argument, even when it
        // is null. With a meeting, the meeting's route wins if present; otherwise the argument
        // route stays.
        if (this.meeting == null) {
            this.newRoute = UserService.getRouteForView(getActivity());
        } else if (this.meeting.getRuta() != null) {
            this.newRoute = this.meeting.getRuta();
        }

        if (this.newRoute != null) {
            isCreatingRoute = false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference key "isCycling" defaults to true when never written.
        isCycling = pref.getBoolean("isCycling", true);

        View rootView = inflater.inflate(R.layout.start_route_fragment, container, false);
        setHasOptionsMenu(true);
        content_map = rootView.findViewById(R.id.content_map);
        vg_screen_lock = rootView.findViewById(R.id.vg_screen_lock);
        vg_velocity_stats = rootView.findViewById(R.id.vg_velocity_stats);
        vg_velocity_current = rootView.findViewById(R.id.vg_velocity_current);
        fab_lock = rootView.findViewById(R.id.fab_lock);
        ib_play = rootView.findViewById(R.id.ib_play);
        ib_stop = rootView.findViewById(R.id.ib_stop);
        rv_values = rootView.findViewById(R.id.rv_values);
        tv_time = rootView.findViewById(R.id.tv_time);
        tv_distance_traveled = rootView.findViewById(R.id.tv_distance_traveled);
        tv_speed = rootView.findViewById(R.id.tv_speed);
        tv_speed_max = rootView.findViewById(R.id.tv_speed_max);
        tv_speed_min = rootView.findViewById(R.id.tv_speed_min);
        tv_speed_average = rootView.findViewById(R.id.tv_speed_average);
        tv_slope = rootView.findViewById(R.id.tv_slope);
        switchAutoManual = rootView.findViewById(R.id.switchAutoManual);

        // Fresh state for this view: zero stats, an empty track, and dialogs enabled. It is set
        // before populateDashboard below, which reads waypoints through drawUserPath.
        forceRefreshCategorizedPois = true;
        routeStats = new RouteStats(0, 0, 0, 0, 0, 0, new LatLong(0, 0), false);
        waypoints = new ArrayList<>();
        showSwitchDialogs = true;

        // The map child must exist before populateDashboard and setupLockScreen, which both call
        // into it.
        placeMapFragment = PlaceMapFragment.getInstance();
        placeMapFragment.setupViews(getResources().getColor(R.color.trackColor));
        if (newRoute != null) {
            placeMapFragment.setNewRoute(newRoute);
        }
        replaceFragment(R.id.map_fragment, placeMapFragment);
        // Seeds the dashboard with zeros. The (0, 0, 0) location counts as empty, so the map
        // position is not moved, and drawUserPath returns at once because waypoints is empty.
        populateDashboard(Observable.just(new RouteStatsFormatted("00:00:00",
                "0 m", "0",
                "0 km/h", "0 km/h", "0 km/h",
                "0", "0 m", new LatLong(0, 0, 0), false)));
        setupDialogs();
        setUpRecyclerView();
        setupLockScreen();

        // Starts with the current-speed panel. The summary panel is only shown by saveRoute, and
        // the places list is only shown by refreshCategorizedPois.
        vg_velocity_stats.setVisibility(View.GONE);
        vg_velocity_current.setVisibility(View.VISIBLE);
        rv_values.setVisibility(View.GONE);

        ib_play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both fine and coarse location must already be granted; otherwise the
                        // else branch asks for permission and nothing is started.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(
                                        getActivity(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED) {
                            // With a tracker running, play toggles between pause and resume. With
                            // no tracker, a new one starts only if no unsaved data is left;
                            // otherwise the user must save or discard first.
                            if (isGpsTrackerServiceStarted()) {
                                if (isChronoPlaying()) {
                                    stopListenForLocationUpdates();
                                } else {
                                    placeMapFragment.resetLastIndexRoute(); //(Re)activamos el pintado de la ruta
                                    continueRoute();
                                }
                            } else if (!isThereDataToSend()) {
                                placeMapFragment.resetLastIndexRoute(); //(Re)activamos el pintado de la ruta
                                startLocationService(false);
                            } else {
                                dialogDataPendingToSend.show();
                            }

                        } else {
                            // Request code 43211 is used when the platform says a rationale should
                            // be shown for either permission, and 4321 otherwise. Either way the
                            // same explanatory dialog runs first.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                requestLocationPermission(43211);
                            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                requestLocationPermission(43211);
                            } else {
                                requestLocationPermission(4321);
                            }
                        }

                    }
                });

        ib_stop.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stop pauses updates and the chronometer, lets the user save, continue or
                        // delete, and forces manual mode so auto mode cannot restart recording
                        // behind the dialog.
                        stopListenForLocationUpdates();
                        dialogStop.show();
                        setNavigationModeAuto(false);
                    }
                });

        // Runs after the views and map exist, because resetMap clears the map path and unchecks
        // the switch.
        if (deletePreviousRouteIfStarted) {
            resetMap(true);
        }

        // First places request, with the default sport "1" unless a sport is already known.
        // obtenerDeporte requests again once a sport is set.
        getCategorizedPlaces();

        return rootView;
    }

    /**
     * Shows an explanation, then asks only for ACCESS_FINE_LOCATION. The request goes through the
     * activity, so the result arrives at the activity's permission callback with the given
     * requestCode.
     */
    private void requestLocationPermission(final int requestCode) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.permiso_ubicacion)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                requestCode);
                    }
                }).show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, which creates placeMapFragment. So this only re-tints
        // the track with the theme's colorPrimaryDark when the field already holds a map.
        if (placeMapFragment != null)
            placeMapFragment.setupViews(BaseApp.getColor(getContext(), R.attr.colorPrimaryDark, R.color.trackColor));
    }

    protected void replaceFragment(int containerViewId, Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Clears the whole child back stack first, so the replaced container never sits above
        // stale detail entries. The fragment is tagged with its simple class name.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        fragmentManager.beginTransaction().replace(containerViewId, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Posts this user's position (or the fallback coordinates when none is known) with the meeting
     * id, and draws the user locations the server returns. meeting must be non-null; every caller
     * here checks that first.
     */
    public void updateUsersLocations() {
        double latitude;
        double longitude;
        if (lastLatLong != null) {
            latitude = lastLatLong.getLatitude();
            longitude = lastLatLong.getLongitude();
        } else {
            latitude = 39.6535;
            longitude = 2.83447;
        }

        NewUser u = UserService.getNewUser(getActivity());
        JsonObject params = new JsonObject();
        try {
            params.addProperty("idUser", u.getId());
            params.addProperty("idquedada", meeting.getId());
            params.addProperty("lat", latitude);
            params.addProperty("lon", longitude);
            params.addProperty("lang", "es");
            params.addProperty("clon", 1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // The progress indicator is dismissed in both callbacks, so each request ends with it
        // hidden.
        showProgress();

        RestClient restClient = new RestClient();

        Call<JsonArray> call = restClient.getApiService().updateLocation(params);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();

                if (response.body() == null) {
                    return;
                }

                String jresponse = response.body().toString();
                // An anonymous TypeToken subclass keeps the generic List<UserLoc> type so Gson can
                // build the elements.
                Type listType = new TypeToken<List<UserLoc>>() {
                }.getType();
                ArrayList<UserLoc> lst = new Gson().fromJson(jresponse, listType);

                if (lst != null && lst.size() > 0) {
                    placeMapFragment.showUsersPoints(lst, false, 0, place -> {
                    });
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
     * Resubscribes to the tracker if it kept running while the screen was away, then redraws the
     * stored track.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isGpsTrackerServiceStarted()) {
            continueRoute();
        }
        drawUserPathWithDelay(true);

        if (meeting != null) {
            updateUsersLocations();
        }

    }

    public void onStart() {
        super.onStart();
        isGpsTrackerServiceStarted();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both Rx subscriptions and pauses the chronometer so tracker emissions no longer
        // reach views of a destroyed fragment. The tracker service itself is not stopped here.
        stopListenForLocationUpdates();
    }

    @Override
    public boolean doBack() {
        // Elapsed time or unsaved distance both lead to the delete confirmation. Only a screen
        // with no recording closes the activity and forgets the stored route.
        if (routeStats != null && routeStats.getTime() > 0) {
            dialogDelete.show();
        } else if (isThereDataToSend()) {
            dialogDelete.show();
        } else {
            stopListenForLocationUpdates();
            getActivity().finish();
            UserService.setRouteForView(getActivity(), null);
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_route_start, menu);
        // Stored before initOptions because obtenerDeporte hands it to setupSwitchAutoManual.
        // Building the menu is what triggers the sport choice.
        this.menu = menu;

        initOptions();

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void initOptions() {

        this.obtenerDeporte();
    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        @IdRes int id = item.getItemId();
        // The call action goes through callButton, which shows the emergency sheet only under its
        // location and config conditions.
        if (id == R.id.action_call) {
            this.callButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bottom sheet with three actions: call directly, send the location with a typed phone number,
     * or send the location and then call.
     */
    public void showEmergencyOptions() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        final View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);

        LinearLayout call, location, location_call;
        call = sheetView.findViewById(R.id.fragment_history_bottom_sheet_call);
        location = sheetView.findViewById(R.id.fragment_history_bottom_sheet_location);
        location_call = sheetView.findViewById(R.id.fragment_history_bottom_sheet_location_call);

        call.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mBottomSheetDialog.dismiss();

                        Intent i = new Intent(Intent.ACTION_CALL);

                        i.setData(Uri.parse("tel:900000000"));

                        // Without CALL_PHONE the permission is requested with code 50 and nothing
                        // is dialed. The user has to tap again after granting it.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 50);
                            return;
                        }
                        startActivity(i);
                    }
                });

        location.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mBottomSheetDialog.dismiss();

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                        builder.setTitle("Introduce tu número de teléfono.");
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View classNameView =
                                inflater.inflate(R.layout.text_input_layout, (ViewGroup) getView(), false);
                        // The typed number is read when "Enviar" is pressed. An empty number still
                        // sends the location but skips the follow-up phone request.
                        final EditText input = (EditText) classNameView.findViewById(R.id.input);
                        builder.setView(classNameView);
                        builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String phone = input.getText().toString();
                                sendLocationToQuiron(phone, false);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });

        location_call.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBottomSheetDialog.dismiss();
                        sendLocationToQuiron("", true);

                    }
                });
        mBottomSheetDialog.show();
    }

    /**
     * Sends the last known location as text multipart fields. When call is true, it then dials,
     * whatever the response holds. When call is false, a successful response body is passed with
     * the phone number to sendPhoneToQuiron and a confirmation is shown.
     */
    public void sendLocationToQuiron(final String phone, final boolean call) {

        // Permission is only requested when both fine and coarse are missing. Having either one is
        // enough to continue.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        FusedLocationProviderClient fusedLocationClient;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // The last known location may be null, for example with no recent fix; then the callback
        // does nothing and no request is sent.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener() {

                    @Override
                    public void onSuccess(Object o) {

                        if (o != null) {
                            Location location = (Location) o;
                            if (location != null) {
                                String latString = location.getLatitude() + "";
                                String lngString = location.getLongitude() + "";

                                RequestBody _call = null;
                                RequestBody _phone = null;
                                RequestBody _lat = null;
                                RequestBody _lng = null;
                                RequestBody _type = null;

                                RequestBody _appName = null;
                                RequestBody _withErrors = null;

                                // The call part is sent as the literal "false"; the call parameter
                                // only decides what happens after the response. The type part is
                                // an empty string.
                                _call = RequestBody.create(MediaType.parse("text/plain"), "false");
                                _phone = RequestBody.create(MediaType.parse("text/plain"), phone.toString());
                                _lat = RequestBody.create(MediaType.parse("text/plain"), latString.toString());
                                _lng = RequestBody.create(MediaType.parse("text/plain"), lngString.toString());
                                _type = RequestBody.create(MediaType.parse("text/plain"), "");

                                _appName = RequestBody.create(MediaType.parse("text/plain"), MyConfig.getAppName().toString());
                                _withErrors = RequestBody.create(MediaType.parse("text/plain"), "false");

                                QuironRestClient restClient = new QuironRestClient();

                                restClient.getApiService().sendLocationQuiron(_call, _phone, _lat, _lng, _type, _appName, _withErrors).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> request, Response<ResponseBody> response) {
                                        // On the dialing path the response is not inspected, so
                                        // the call also starts after an error status.
                                        if (call) {

                                            Intent i = new Intent(Intent.ACTION_CALL);

                                            i.setData(Uri.parse("tel:900000000"));

                                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 50);
                                                return;
                                            }
                                            startActivity(i);

                                        } else if (response.body() != null) { // it's ok

                                            String jresponse = "";

                                            try {
                                                // ResponseBody.string() consumes the body, so it can
                                                // be read only once. Its text is used as the token
                                                // for the phone request.
                                                jresponse = response.body().string();

                                                if (phone != null && !phone.equals("")) {
                                                    sendPhoneToQuiron(jresponse, phone);
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                                    .setTitle(getResources().getString(R.string.app_name))
                                                    .setMessage(
                                                            "Se ha enviado la ubicación correctamente. " +
                                                                    "Si no contactamos con usted en breve, llámenos. ")
                                                    .show();
                                        } else {
                                            new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                                    .setTitle(getResources().getString(R.string.app_name))
                                                    .setMessage(
                                                            "Si no contactamos con usted en breve, llámenos. ")
                                                    .show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> request, Throwable t) {
                                        // A network failure is only logged: no dialog is shown
                                        // and, when call is true, no call is started.
                                        Log.e("onFailure", t.toString());
                                    }
                                });

                            }
                        }
                    }
                });
    }

    /**
     * Second request that pairs the typed phone with the token text from the location response.
     * Its result is only logged.
     */
    public void sendPhoneToQuiron(String accessToken, String phone) {
        QuironRestClient restClient = new QuironRestClient();
        RequestBody _accessTokenPhone = null;
        RequestBody _phone = null;

        _phone = RequestBody.create(MediaType.parse("text/plain"), phone);
        _accessTokenPhone = RequestBody.create(MediaType.parse("text/plain"), accessToken);

        restClient.getApiService().sendPhoneQuiron(_accessTokenPhone, _phone).enqueue(new Callback<JsonObject>() {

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

    public void callButton() {

        // Same permission rule as sendLocationToQuiron: it asks only when both location
        // permissions are missing.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        FusedLocationProviderClient fusedLocationClient;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener() {

                    @Override
                    public void onSuccess(Object o) {

                        if (o != null) {
                            Location location = (Location) o;
                            if (location != null) {

                                LatLong _locationMe = new LatLong(location.getLatitude(), location.getLongitude());

                                LatLong _mallorca = MyConfig.getCenterMallorca();
                                Location locationC = new Location("");
                                locationC.setLatitude(_mallorca.getLatitude());
                                locationC.setLongitude(_mallorca.getLongitude());

                                Location locationP = new Location("");
                                locationP.setLatitude(_locationMe.getLatitude());
                                locationP.setLongitude(_locationMe.getLongitude());

                                // distanceTo returns metres, so dividing by 1000 gives km. A fix
                                // 30 000 m from the configured centre gives 30 and shows the
                                // sheet; 70 000 m gives 70 and shows nothing.
                                float distance = (locationC.distanceTo(locationP)) / 1000;

                                if (MyConfig.callQuiron() && distance < 65) {

                                    showEmergencyOptions();
                                }
                            }
                        }
                    }
                });

    }

    /**
     * Picks the sport, then configures the list, the auto/manual switch and the places request for
     * it. A route with sport id "2" gives 2, "3" gives 3, and any other id gives 1. Without a
     * route sport, a dialog asks and position 0, 1 or 2 becomes 1, 2 or 3.
     */
    private void obtenerDeporte() {

        if (newRoute != null && newRoute.getIddeporte() != null) {

            if (newRoute.getIddeporte().equals("2"))//trekking
            {
                sportSelected = 2;
            } else if (newRoute.getIddeporte().equals("3")) {
                sportSelected = 3;
            } else {
                sportSelected = 1;
            }

            setUpRecyclerView();
            setupSwitchAutoManual(menu);
            getCategorizedPlaces();
        } else {

            final String[] items = new String[]{getResources().getString(R.string.ciclismo), getResources().getString(R.string.senderismo), getResources().getString(R.string.running)};

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            builder.setTitle(R.string.elige_deporte);
            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int pos) {

                    sportSelected = pos + 1;
                    setUpRecyclerView();

                    try {
                        // Exceptions from the switch setup are swallowed so the places request
                        // below still runs.
                        setupSwitchAutoManual(menu);

                    } catch (Exception e) {
                    }

                    getCategorizedPlaces();
                }
            });

            builder.show();
        }
    }

    /**
     * The listener shows an info dialog unless suppressed (a trekking variant when sportSelected
     * is 2), then updates the play icon and applies the mode to the tracker.
     */
    private void setupSwitchAutoManual(Menu menu) {
        switchAutoManual.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (showSwitchDialogs) {
                if (isChecked) {
                    if (sportSelected == 2) {
                        dialogSwitchOnTrekking.show();
                    } else {
                        try {
                            dialogSwitchOn.show();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    dialogSwitchOff.show();
                }
            }
            showSwitchDialogs = true;
            showHideButtonPlayVisibility(isChecked);
            setNavigationModeAuto(isChecked);
        });

        // Checked when no tracker runs yet, or when the running one is in auto mode. If setChecked
        // changes the state, the listener fires, and checking it with no tracker and no pending
        // data starts the tracker in auto mode.
        boolean isChecked = !isGpsTrackerServiceStarted() || isNavigationModeAuto();
        try {
            switchAutoManual.setChecked(isChecked);
        } catch (Exception e) {

        }
    }

    private void setupLockScreen() {
        // Just prepare the fab lock and unlock button here. We will disable everything on the screen using
        // the screen fab locked boolean.
        fab_lock.setOnClickListener(view -> {
            fab_lock.setClickable(false);

            if (fab_lock.getTag() != null) {
                boolean isScreenLocked = (boolean) fab_lock.getTag();
            }
            fab_lock.setClickable(true);
        });

        // The tag holds whether the screen is locked and reads as false when unset. The first long
        // press therefore passes false to every setEnabled/setClickable call, shows the closed
        // lock icon and stores true; the next long press reverses all of it.
        fab_lock.setOnLongClickListener(view -> {
            fab_lock.setClickable(false);

            boolean isScreenLocked = false;

            if (fab_lock.getTag() != null) {
                isScreenLocked = (boolean) fab_lock.getTag();
            }

            fab_lock.setImageResource(isScreenLocked ? R.drawable.ic_lock_open_24dp : R.drawable.ic_lock_24dp);
            changeScreenStatus(isScreenLocked);

            rv_values.setEnabled(isScreenLocked);
            rv_values.setClickable(isScreenLocked);

            ib_stop.setEnabled(isScreenLocked);
            ib_stop.setClickable(isScreenLocked);

            ib_play.setEnabled(isScreenLocked);
            ib_play.setClickable(isScreenLocked);

            fab_lock.setTag(!isScreenLocked);
            fab_lock.setClickable(true);
            // The map's own view and gestures follow the lock, not just the container views.
            placeMapFragment.getView().setClickable(isScreenLocked);
            placeMapFragment.getView().setEnabled(isScreenLocked);
            placeMapFragment.setUserInteraction(isScreenLocked);

            return true;
        });
    }

    /**
     * Enables or disables the map container, the lock overlay and the map fragment together.
     */
    private void changeScreenStatus(boolean enable) {
        content_map.setClickable(enable);
        content_map.setEnabled(enable);
        vg_screen_lock.setClickable(enable);
        vg_screen_lock.setEnabled(enable);
        placeMapFragment.setEnabled(enable);
    }

    protected void ib_menu() {
    }

    protected void vg_screen_lock() {
    }

    private void setUpRecyclerView() {
        // Horizontal list with white dividers. Each call adds another divider decoration to
        // rv_values.
        rv_values.setHasFixedSize(true);
        rv_values.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rv_values.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.HORIZONTAL, R.drawable.list_divider_white));
    }

    /**
     * Draws the track, moves the user marker and, during a meeting, refreshes other users'
     * positions. updateUserLocation forces the marker refresh; otherwise it happens only for the
     * first four points and at every 50th point.
     */
    public void drawUserPath(boolean updateUserLocation) {

        if (waypoints == null || waypoints.isEmpty()) return;
        if (waypoints.size() > 1) {

            // With CalculationByDistance working in the earth radius unit (km), a newest point
            // more than 10 from the previous one is dropped from the list before drawing.
            double distanceLimit = 10.0;
            LatLong A = waypoints.get(waypoints.size() - 2);
            LatLong B = waypoints.get(waypoints.size() - 1);

            double distance = CalculationByDistance(A, B);

            if (distance > distanceLimit) {
                waypoints.remove(waypoints.size() - 1);
            }
        }

        placeMapFragment.drawPathUser(waypoints);

        lastLatLong = waypoints.get(waypoints.size() - 1);
        // Never passes null text to the map; an unknown distance becomes "".
        this.lastDistanceFormatted = this.lastDistanceFormatted == null ? "" : this.lastDistanceFormatted;

        boolean update = updateUserLocation;

        if (waypoints != null) {
            // Example: 3 points gives true, 100 gives true, 51 keeps the caller's value.
            if (waypoints.size() < 5 || waypoints.size() % 50 == 0) {
                update = true;
            }
        }

        placeMapFragment.updateUserLocation(lastLatLong, this.lastDistanceFormatted, update);
        placeMapFragment.drawUserRoute(waypoints);

        // Sizes 1, 51, 101 and so on push this user's position and reload the others' positions.
        if (meeting != null && waypoints.size() % 50 == 1) {
            updateUsersLocations();
        }

    }

    /**
     * Haversine great-circle distance with R = 6371. It returns valueResult % 1000, which equals
     * the distance itself for values under 1000. kmInDec and meterInDec only appear in the log
     * line.
     */
    public double CalculationByDistance(LatLong StartP, LatLong EndP) {
        int R = 6371; // Radius of the earth in km
        double lat1 = StartP.getLatitude();
        double lat2 = EndP.getLatitude();
        double lon1 = StartP.getLongitude();
        double lon2 = EndP.getLongitude();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Central angle from the haversine term: for a = 0.25, sqrt gives 0.5, asin gives about
        // 0.5236, and c is about 1.047 rad, about 6671 in radius units.
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = R * c; // Distance in km
        double km = valueResult / 1;
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec = Integer.valueOf(newFormat.format(km));
        double meter = valueResult % 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value", "" + valueResult + "   KM  " + kmInDec
                + " Meter   " + meterInDec);

        return meter;
    }

    /**
     * Replaces any earlier dashboard subscription, then renders the stats on the main thread.
     * Callers pass Observable.just, so each call renders one value. It also moves the map marker
     * and calls drawUserPath(true) on every emission.
     */
    public void populateDashboard(Observable<RouteStatsFormatted> routeStatsObservable) {
        unsubscribeDashboard();
        subscriptionDashboard = routeStatsObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .subscribe(routeStatsFormatted -> {
                    this.routeStatsFormatted = routeStatsFormatted;

                    if (tv_speed != null) {
                        String speed_ = "0";
                        try {
                            // "18.0 km/h" splits to "18.0", which truncates to 18 and shows as
                            // "18". Text that does not parse is shown unchanged.
                            speed_ = "" + (int) Double.parseDouble(routeStatsFormatted.getSpeed().split(" ")[0]);
                            tv_speed.setText(speed_);
                        } catch (Exception e) {
                            tv_speed.setText(routeStatsFormatted.getSpeed());
                        }

                        tv_distance_traveled.setText(routeStatsFormatted.getDistance());
                        tv_time.setText(routeStatsFormatted.getTime());
                        tv_slope.setText(routeStatsFormatted.getSlope());

                        try {
                            String[] partes = routeStatsFormatted.getSpeedAverage().split(" ");
                            // Keeps the unit and truncates the number: "12.7 km/h" shows as "12
                            // km/h".
                            speed_ = ((int) Double.parseDouble(partes[0])) + " " + partes[1];
                            tv_speed_average.setText(speed_);
                        } catch (Exception e) {
                            tv_speed_average.setText(routeStatsFormatted.getSpeedAverage());
                        }

                        try {
                            String[] partes = routeStatsFormatted.getSpeedMax().split(" ");
                            speed_ = ((int) Double.parseDouble(partes[0])) + " " + partes[1];
                            tv_speed_max.setText(speed_);
                        } catch (Exception e) {
                            tv_speed_max.setText(routeStatsFormatted.getSpeedMax());
                        }

                        // The minimum-speed field is filled only once route is set. Non-cycling
                        // routes show an average labelled "Media:" instead.
                        if(route != null) {
                            if (route.getCiclismo()) {
                                tv_speed_min_title.setText(R.string.speed_min);
                                tv_speed_min.setText(routeStatsFormatted.getSpeedMin());
                            } else {
                                tv_speed_min_title.setText("Media:");

                                float _distance = routeStats.getDistance() / 1000f;
                                float _time = routeStats.getTime() / 60f;

                                if (_distance == 0) {
                                    if (sportSelected == 2) {
                                        tv_speed_min.setText("- min/km");
                                    } else {
                                        tv_speed_min.setText("- km/h");
                                    }
                                } else {
                                    // Pace in minutes per km: 1800 s and 3000 m give 30 / 3 = 10,
                                    // shown as "10 min/km" for trekking. Other sports show the
                                    // formatted minimum speed. Zero distance shows a dash instead
                                    // of dividing by zero.
                                    long _velocity = Math.round(_time / _distance);

                                    if (sportSelected == 2) {
                                        tv_speed_min.setText(String.valueOf(_velocity) + " min/km");
                                    } else {
                                        tv_speed_min.setText(routeStatsFormatted.getSpeedMin());
                                    }
                                }
                            }
                        }
                    }

                    // A (0, 0) location means no fix yet, so the marker and stored position are
                    // left as they are.
                    if (!isEmptyLatLong(routeStatsFormatted.getCurrentLocation())) {
                        LatLong latLong = routeStatsFormatted.getCurrentLocation();
                        String distanceFormatted = routeStatsFormatted.getDistance();


                        lastLatLong = latLong;
                        lastDistanceFormatted = distanceFormatted;

                        boolean update = false;

                        if (waypoints != null) {
                            if (waypoints.size() < 5 || waypoints.size() % 50 == 0) {
                                update = true;
                            }
                        }

                        placeMapFragment.updateUserLocation(lastLatLong, distanceFormatted, update);
                        if (!isEmptyLatLong(lastLatLong) && (forceRefreshCategorizedPois || routeStatsFormatted.isStageDistanceReached())) {
                            forceRefreshCategorizedPois = false;
                        }
                    }

                    drawUserPath(true);
                });
    }

    /**
     * Same parsing as populateDashboard, applied to zero values, without replacing
     * routeStatsFormatted. It also removes the drawn route from the map.
     */
    private void clearDashboard() {
        RouteStatsFormatted rsf = new RouteStatsFormatted("00:00:00",
                "0 m", "0",
                "0 km/h", "0 km/h", "0 km/h",
                "0", "0 m", new LatLong(0, 0, 0), false);

        String loc_speed = "0";

        try {
            loc_speed = "" + (int) Double.parseDouble(rsf.getSpeed().split(" ")[0]);
            tv_speed.setText(loc_speed);
        } catch (Exception e) {
            tv_speed.setText(rsf.getSpeed());
        }

        tv_distance_traveled.setText(rsf.getDistance());
        tv_time.setText(rsf.getTime());
        tv_slope.setText(rsf.getSlope());

        try {
            String[] partes = rsf.getSpeedAverage().split(" ");
            loc_speed = ((int) Double.parseDouble(partes[0])) + " " + partes[1];
            tv_speed_average.setText(loc_speed);
        } catch (Exception e) {
            tv_speed_average.setText(rsf.getSpeedAverage());
        }

        try {
            String[] partes = rsf.getSpeedMax().split(" ");
            loc_speed = ((int) Double.parseDouble(partes[0])) + " " + partes[1];
            tv_speed_max.setText(loc_speed);
        } catch (Exception e) {
            tv_speed_max.setText(rsf.getSpeedMax());
        }

        tv_speed_min.setText(rsf.getSpeedMin());

        placeMapFragment.clearRoute();

    }

    /**
     * Stops the tracker and listeners before clearing, so no late emission can refill routeStats
     * or waypoints after they are reset. resetRoutePath runs while lastLatLong still holds the old
     * position.
     */
    private void resetMap(boolean clearDashboard) {
        stopLocationService();
        stopListenForLocationUpdates();
        resetRoutePath();

        routeStats = new RouteStats(0, 0, 0, 0, 0, 0, new LatLong(0, 0), false);
        waypoints = new ArrayList<>();
        if (clearDashboard) clearDashboard();

        if (switchAutoManual != null) {
            // Dialogs are suppressed only around this programmatic change. The listener still
            // updates the play icon and calls setNavigationModeAuto(false).
            showSwitchDialogs = false;
            switchAutoManual.setChecked(false);
            showSwitchDialogs = true;
        }
    }

    /**
     * With a tracker, this only switches its mode. Without one, turning auto on starts a tracker
     * in auto mode when there is no unsaved data, and unsaved data shows the save-or-discard
     * dialog. Turning it off with no tracker and no data does nothing.
     */
    private void setNavigationModeAuto(boolean isAuto) {
        if (isGpsTrackerServiceStarted()) {
            RxGpsService.instance().setNavigationModeAuto(isAuto);
        } else if (isAuto && !isThereDataToSend()) {
            startLocationService(isAuto);
        } else if (isThereDataToSend()) {
            dialogDataPendingToSend.show();
        }
    }

    /**
     * Unsaved data needs both track points and a positive distance. Points with distance 0 do not
     * count, so play can start a fresh recording.
     */
    private boolean isThereDataToSend() {
        return waypoints != null
                && waypoints.size() > 0
                && routeStats != null
                && routeStats.getDistance() > 0;
    }

    private boolean isNavigationModeAuto() {
        return isGpsTrackerServiceStarted() && RxGpsService.instance().isNavigationModeAuto();
    }

    private void stopChono() {
        if (ib_play != null) {
            try {
                ib_play.setImageResource(R.drawable.ic_play_arrow_24dp);
            } catch (Exception e) {
                String err = e.getLocalizedMessage();
            }
        }
        // Calls into the tracker only while its instance exists. Stopping the service without this
        // check would not stop the chronometer first.
        if (isGpsTrackerServiceStarted()) RxGpsService.instance().stopChrono();
    }

    private void playChrono() {

        // With no sport chosen yet, the sport dialog is shown first; the route starts once a sport
        // is chosen (obtenerDeporte sets up the switch).
        if (sportSelected == -1) {
            obtenerDeporte();
        }

        // The icon shows pause only when a tracker exists, since only then does the chronometer
        // below start.
        if (ib_play != null) {
            ib_play.setImageResource(isGpsTrackerServiceStarted() ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24dp);
        }

        if (isGpsTrackerServiceStarted()) RxGpsService.instance().playChrono();
    }

    private boolean isChronoPlaying() {
        return isGpsTrackerServiceStarted() && RxGpsService.instance().isChronoPlaying();
    }

    /**
     * The tracker counts as running exactly when RxGpsService.instance() is non-null. Every
     * tracker call in this class is guarded by this check.
     */
    private boolean isGpsTrackerServiceStarted() {
        return RxGpsService.instance() != null;
    }

    /**
     * Ignores its argument and passes false, so during redraw the marker is forced only by the
     * point-count rule in drawUserPath.
     */
    protected void drawUserPathWithDelay(final boolean updateUserLocation) {
        if (!isGpsTrackerServiceStarted()) return;
        drawUserPath(false);
    }

    private void stopLocationService() {
        // The chronometer is stopped first because stopChono needs the instance that stopService
        // removes.
        stopChono();
        RxGpsService.stopService(getContext());
    }

    /**
     * Starts the tracker with sport-specific thresholds, or resumes listening when one already
     * runs. Cycling enters auto mode from 1.6 m/s, discards speeds above 150 / 3.6, about 41.7
     * m/s, needs 5 m of movement and allows updates every 3000 ms. Trekking uses 1.0 m/s, 30 /
     * 3.6, about 8.3 m/s, 8 m and 4000 ms. Both request updates every 5000 ms at high accuracy.
     */
    private void startLocationService(boolean isAutoMode) {
        if (!isGpsTrackerServiceStarted()) {
            float min_speed_cycling = 1.60f;
            float max_speed_cycling = 150.0F / 3.6F;
            int min_distance_cycling = 5;
            int minFastInterval = 3000;
            if (sportSelected == 2) { //trekking
                min_speed_cycling = 1.0f;
                max_speed_cycling = 30.0F / 3.6F;
                min_distance_cycling = 8;
                minFastInterval = 4000;
            }

            RxGpsService.builder(getActivity())
                    .withDebugMode(false)
                    .withSpeedMinModeAuto(min_speed_cycling)
                    .withStageDistance(0)
                    .withDiscardSpeedsAbove(max_speed_cycling)
                    .withMinDistanceTraveled(min_distance_cycling)
                    .withPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .withInterval(5000)
                    .withFastestInterval(minFastInterval)
                    .withDetailedWaypoints(false)
                    .startService(new RxGpsService.Listener() {

                        @Override
                        public NotificationCompat.Builder notificationServiceStarted(Context context) {
                            // The current time truncated to int is the PendingIntent request code.
                            // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending
                            // intent.
                            int requestID = (int) System.currentTimeMillis();

                            Intent notificationIntent = new Intent(context, MainActivity.class);
                            // Tapping the notification brings back the existing MainActivity
                            // instead of stacking a new one.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent intent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Bundle bundles = new Bundle();
                            bundles.putBoolean("extrasShowTime", true);
                            bundles.putString("extrasTextTime", context.getString(R.string.time_elapsed));
                            bundles.putBoolean("extrasShowDistance", true);
                            bundles.putString("extrasTextDistance", context.getString(R.string.distance_traveled_));
                            bundles.putString("extrasBigContentTitle", context.getString(R.string.route_details));

                            // Large icon tinted with the theme's primary colour, falling back to
                            // the default primary colour.
                            Bitmap bitmap = bitmapHelper.getBitmap(getContext(), R.drawable.ic_place_50dp);
                            bitmap = bitmapHelper.getTintedBitmap(bitmap, BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault));

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                    .setTicker(context.getString(R.string.app_name))
                                    .setContentTitle(context.getString(R.string.app_name))
                                    .setContentText(context.getString(R.string.route_started))
                                    .setSmallIcon(R.drawable.ic_place_50dp)
                                    .setLargeIcon(bitmap)
                                    .setContentIntent(intent)
                                    .setSound(null)
                                    .setExtras(bundles);

                            // From Android O on, a notification must belong to a channel. This one
                            // has minimum importance with vibration disabled, so the ongoing
                            // tracking notice stays quiet.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                String NOTIFICATION_CHANNEL_ID = "10009";

                                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "notifications_route_channel_name", NotificationManager.IMPORTANCE_MIN);

                                notificationChannel.setDescription("notifications_route_channel_description");
                                notificationChannel.setLightColor(Color.RED);
                                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                                notificationChannel.enableVibration(false);
                                if (mNotificationManager != null) {
                                    mNotificationManager.createNotificationChannel(notificationChannel);
                                }

                                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                            }

                            return notificationBuilder;
                        }

                        @Override
                        public void onServiceAlreadyStarted() {
                            // Resets the screen for a fresh recording and starts listening. Auto
                            // mode is applied afterwards so it acts on the running tracker.
                            prepareLocationService();
                            if (isAutoMode) {
                                setNavigationModeAuto(true);
                            }
                        }

                        @Override
                        public void onNavigationModeChanged(boolean navigationModeAuto) {
                            // The tracker reports its own mode changes, so auto resumes listening
                            // and manual pauses it.
                            if (navigationModeAuto) {
                                continueRoute();
                            } else {
                                stopListenForLocationUpdates();
                            }
                        }

                    });
        } else {
            continueRoute();
        }
    }

    /**
     * Clears stats, track, dashboard and map path before starting the chronometer and
     * subscription, so the first update draws on an empty screen.
     */
    protected void prepareLocationService() {
        routeStats = new RouteStats(0, 0, 0, 0, 0, 0, new LatLong(0, 0, 0), false);
        waypoints = new ArrayList<>();

        clearDashboard();
        resetRoutePath();
        playChrono();
        startListenForLocationUpdates();
    }

    /**
     * The field is nulled so startListenForLocationUpdates, which returns while a subscription
     * exists, can subscribe again.
     */
    private void unsubscribe() {
        if (subscription != null) {
            try {
                subscription.unsubscribe();
                subscription = null;
            } catch (Exception e) {
            }
        }
    }

    private void unsubscribeDashboard() {
        if (subscriptionDashboard != null) {
            try {
                subscriptionDashboard.unsubscribe();
                subscriptionDashboard = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * A (0, 0) position counts as "no fix", the same as null.
     */
    private boolean isEmptyLatLong(LatLong latLong) {
        return latLong == null || (latLong.getLatitude() == 0 && latLong.getLongitude() == 0);
    }

    private void resetRoutePath() {
        placeMapFragment.drawPathUser(new ArrayList<LatLong>());
        // The marker is reset using the position from before the reset; the stored position
        // becomes (0, 0) only after.
        placeMapFragment.resetUserPosition(lastLatLong);
        lastDistanceFormatted = "";
        lastLatLong = new LatLong(0, 0);
    }

    private void startListenForLocationUpdates() {
        // A new recording shows the current-speed panel. With unsaved data the panels keep their
        // state.
        if (!isThereDataToSend() && vg_velocity_stats != null) {
            vg_velocity_stats.setVisibility(View.GONE);
            vg_velocity_current.setVisibility(View.VISIBLE);
        }

        // Without this guard, repeated resume calls would stack subscriptions, and every update
        // would render several times.
        if (subscription != null || !isGpsTrackerServiceStarted()) return;

        subscription = RxGpsService.instance().onRouteStatsUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(routeStats -> {
                            // Each update converts the library's types into domain types and
                            // replaces the whole stats and track, rather than appending to them.
                            RouteStats rs = convertRouteStatsFrom(routeStats);
                            List<LatLong> latLongs = convertLatLongsFrom(routeStats.latLongs());
                            this.routeStats = rs;
                            this.waypoints = latLongs;

                            refreshDashboard(rs, latLongs);
                        }, throwable -> {

                            throwable.printStackTrace();

                            // On a stream error the chronometer stops and the field is cleared
                            // before continueRoute, because the null check above would otherwise
                            // block the resubscribe.
                            if (isGpsTrackerServiceStarted()) {
                                RxGpsService.instance().stopChrono();
                                subscription = null;
                                continueRoute();
                            }

                            // A denied permission stops the tracker and drops the subscription
                            // continueRoute just made, and tells the user location is required.
                            if (throwable instanceof PermissionDeniedException) {
                                stopLocationService();
                                unsubscribe();
                                Toast.makeText(getContext(), R.string.location_permissions_required, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
    }

    /**
     * Copies time, distance, the four speeds, the last point (with altitude) and the current
     * location's checkpoint flag.
     */
    private RouteStats convertRouteStatsFrom(com.miguelbcr.io.rx_gps_service.lib.entities.RouteStats oldRouteStats) {
        LatLong latLong = new LatLong(oldRouteStats.getLastLatLong().latitude(), oldRouteStats.getLastLatLong().longitude(), oldRouteStats.getLastLatLong().altitude());
        boolean checkPoint = oldRouteStats.currentLocation().isCheckPoint();
        return new RouteStats(oldRouteStats.time(), oldRouteStats.distance(),
                oldRouteStats.speedMax(), oldRouteStats.speedMin(), oldRouteStats.speedAverage(), oldRouteStats.speed(),
                latLong, checkPoint);
    }

    private List<LatLong> convertLatLongsFrom(List<com.miguelbcr.io.rx_gps_service.lib.entities.LatLong> oldLatLongs) {
        List<LatLong> latLongs = new ArrayList<>();
        for (com.miguelbcr.io.rx_gps_service.lib.entities.LatLong oldLatLong : oldLatLongs) {
            latLongs.add(new LatLong(oldLatLong.latitude(), oldLatLong.longitude(), oldLatLong.altitude()));
        }
        return latLongs;
    }

    public void refreshDashboard(RouteStats routeStats, List<LatLong> waypoints) {

        // Speeds arrive in m/s; 5 m/s × 3.6 gives "18.0 km/h". The rounded int value is not used
        // below.
        float speedMeterSecond = routeStats.getSpeed();
        // Later text keeps the float form, so 5 m/s reads "18.0 km/h".
        float speedInKmHours = speedMeterSecond * 3.6f;

        int speed = Math.round(speedInKmHours);
        String speedFormatted = speedInKmHours + " km/h";
        String sppedAverage = routeStats.getSpeedAverage() * 3.6f + " km/h";
        String sppedMax = routeStats.getSpeedMax() * 3.6f + " km/h";
        String sppedMin = routeStats.getSpeedMin() * 3.6f + " km/h";

        long timeInSeconds = routeStats.getTime();

        // 3725 s gives hours = 1 and leaves 125 s; minutes = 2 and seconds = 5, so the time reads
        // "1:02:05".
        int hours = (int) (timeInSeconds / 3600);
        timeInSeconds = timeInSeconds - hours * 3600;

        int minutes = (int) timeInSeconds / 60;
        int seconds = (int) (timeInSeconds - minutes * 60);

        // A negative remainder only arises from negative input and is shown as 0 seconds.
        seconds = seconds < 0 ? 0 : seconds;

        String timeFormatted = String.format("%01d:%02d:%02d", hours, minutes, seconds);

        String m = getResources().getString(R.string.m);
        String km = getResources().getString(R.string.km);

        float distance = routeStats.getDistance();
        String distanceFormatted = "0 " + m;
        // Below 1000 m the distance is rounded metres, such as 850.4 to "850 m". From 1000 m on it
        // is km with two decimals: 12345 m gives "12,35 km". The point is replaced with a comma
        // after locale formatting.
        if (distance < 1000) {
            distanceFormatted = String.valueOf(Math.round(distance)) + " " + m;
        } else {
            distance = distance / 1000;
            distanceFormatted = String.format("%.2f", distance).replace(".", ",") + " " + km;
        }

        // Always true here, so populateDashboard's refresh condition on the stage flag is always
        // met.
        boolean isStageDistanceReached = true;
        LatLong latLong = routeStats.getCurrentLocation();
        String slope = routeStats.getSlope() + " m";

        RouteStatsFormatted routeStatsFormatted = new RouteStatsFormatted(timeFormatted,
                distanceFormatted, speedFormatted,
                sppedAverage, sppedMax, sppedMin,
                "", slope, latLong, isStageDistanceReached);

        populateDashboard(Observable.just(routeStatsFormatted));
    }

    private void stopListenForLocationUpdates() {

        if (tv_speed != null) {
            tv_speed.getText().toString();
        }

        // Pauses without stopping the tracker service, so continueRoute can resume the same
        // recording.
        stopChono();
        unsubscribe();
        unsubscribeDashboard();
    }

    /**
     * Same play/pause logic as the play button listener, except the map's route drawing index is
     * not reset.
     */
    protected void ib_play() {
        if (isGpsTrackerServiceStarted()) {
            if (isChronoPlaying()) {
                stopListenForLocationUpdates();
            } else {
                continueRoute();
            }
        } else if (!isThereDataToSend()) {
            startLocationService(false);
        } else {
            dialogDataPendingToSend.show();
        }
    }

    protected void ib_stop() {
        stopListenForLocationUpdates();
        dialogStop.show();
        setNavigationModeAuto(false);
    }

    private void showHideButtonPlayVisibility(boolean isAutoMode) {
        // Pause icon while a tracker exists, play otherwise. The play button is always made
        // visible.
        ib_play.setImageResource(isGpsTrackerServiceStarted() ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24dp);
        ib_play.setVisibility(View.VISIBLE);
        if (vg_separator_stop != null)
            vg_separator_stop.setVisibility(View.VISIBLE);
    }

    private void saveRoute() {
        // With no distance recorded there is nothing to save. Otherwise the tracker is stopped for
        // good and the summary panel replaces the live speed.
        if (!isThereDataToSend()) {
            dialogNotDataEnoughToSend.show();
        } else {
            stopLocationService();
            vg_velocity_current.setVisibility(View.GONE);
            vg_velocity_stats.setVisibility(View.VISIBLE);
            showDialogCommentAndSaveRoute();
        }
    }

    private void deleteRoute() {
        dialogDelete.show();
    }

    /**
     * Subscribes before starting the chronometer, so no tick passes without a listener.
     */
    private void continueRoute() {
        startListenForLocationUpdates();
        playChrono();
    }

    private void setupDialogs() {
        // Theme primary colour, falling back to the default, for titles, widgets and the delete
        // button.
        int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

        dialogStop = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.black_light)
                .buttonsGravity(GravityEnum.END)
                .btnStackedGravity(GravityEnum.CENTER)
                .cancelable(false)
                .positiveText(R.string.save_route)
                .positiveColorRes(R.color.white)
                .onPositive((dialog, which) -> {
                    saveRoute();
                    dialogStop.dismiss();
                })
                .negativeText(R.string.continue_route)
                .negativeColorRes(R.color.white)
                .onNegative((dialog, which) -> {
                    // Continuing restores the mode shown on the switch, undoing the forced manual
                    // mode set when stop was pressed.
                    boolean isAutoManual = switchAutoManual != null && switchAutoManual.isChecked();
                    setNavigationModeAuto(isAutoManual);
                    continueRoute();
                })
                .neutralText(R.string.delete)
                .neutralColor(color)
                .onNeutral((dialog, which) -> {
                    deleteRoute();
                })
                .build();

        dialogDelete = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(false)
                .content(R.string.ask_delete_route)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Deleting clears everything and forgets the stored route but keeps the
                        // screen open; only doBack's no-data path closes the activity.
                        resetMap(true);
                        stopListenForLocationUpdates();
                        UserService.setRouteForView(getActivity(), null);
                    }
                })
                .negativeText(android.R.string.cancel)
                .build();

        dialogNotDataEnoughToSend = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(false)
                .content(R.string.ask_not_enough_data_send_route)
                .positiveText(android.R.string.ok)
                .build();

        dialogDataPendingToSend = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(false)
                .content(R.string.ask_data_pending_send_route)
                .positiveText(R.string.save_route)
                .onPositive((dialog, which) -> saveRoute())
                .negativeText(R.string.start_route)
                .onNegative((dialog, which) -> {
                    // Discarding the old data resets first, so isThereDataToSend is false when the
                    // new tracker starts.
                    resetMap(true);
                    startLocationService(false);
                })
                .neutralText(android.R.string.cancel)
                .build();

        dialogDataPendingToSendWhenExit = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.ask_data_pending_send_route_when_exit)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> saveRoute())
                .negativeText(R.string.delete_and_exit)
                .onNegative((dialog, which) -> {
                    // Resets before going back, so doBack then finds no time or data and closes
                    // the activity.
                    resetMap(true);
                    getActivity().onBackPressed();
                })
                .build();

        dialogSwitchOn = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(false)
                .title(R.string.titleOn)
                .content(R.string.modeOn)
                .positiveText(android.R.string.ok)
                .build();

        dialogSwitchOff = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(false)
                .title(R.string.titleOff)
                .content(R.string.modeOff)
                .positiveText(android.R.string.ok)
                .build();
        dialogSwitchOnTrekking = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(false)
                .title(R.string.titleOn)
                .content(R.string.modeOnTrekking)
                .positiveText(android.R.string.ok)
                .build();
    }

    /**
     * A followed route only gets new stats. A new route asks for title, description, visibility, a
     * photo and a difficulty first.
     */
    private void showDialogCommentAndSaveRoute() {
        if (!isCreatingRoute) {
            sendRouteStats(routeStats);
        } else {
            // Difficulty restarts at 0 each time the dialog opens, so a route saved without
            // tapping a star sends level 0.
            score = 0;

            ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.myDialogtheme);
            LayoutInflater inflater = LayoutInflater.from(cw);
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.create_route_dialog, null);

            ImageView iv_preview = viewGroup.findViewById(R.id.iv_preview);

            Spinner spinner_ground = viewGroup.findViewById(R.id.spinner_ground);
            Spinner spinner_categories = viewGroup.findViewById(R.id.spinner_categories);
            View iv_ground = viewGroup.findViewById(R.id.iv_ground);
            View iv_categories = viewGroup.findViewById(R.id.iv_categories);

            View bt_add_photo = (View) viewGroup.findViewById(R.id.bt_add_photo);
            bt_add_photo.setOnClickListener(view -> showDialogTakeImage(iv_preview));


            handleScore(viewGroup);

            // Posted to run after the layout exists; tapping either icon opens its spinner.
            viewGroup.post(() -> {
                iv_ground.setOnClickListener(view -> spinner_ground.performClick());
                iv_categories.setOnClickListener(view -> spinner_categories.performClick());
            });

            int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey);

            new MaterialDialog.Builder(cw)
                    .backgroundColorRes(R.color.white)
                    .titleColor(color)
                    .contentColorRes(R.color.color_text_over_bg)
                    .widgetColor(color)
                    .title(R.string.create_route)
                    .customView(viewGroup, true)
                    .autoDismiss(false)
                    .negativeText(android.R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .positiveText(R.string.send)
                    .onPositive((dialog, which) -> {
                        String title = ((EditText) viewGroup.findViewById(R.id.et_title)).getText().toString();
                        String description = ((EditText) viewGroup.findViewById(R.id.et_body)).getText().toString();
                        boolean isPublic = ((CheckBox) viewGroup.findViewById(R.id.cb_is_public)).isChecked();
                        // The photo path is the tag loadImage puts on the preview; it stays null
                        // when no image was picked.
                        String photoPath = (String) iv_preview.getTag();
                        dialog.dismiss();
                        createRoute(title, description, photoPath, isPublic);
                    })
                    .show();
        }
    }

    /**
     * Wraps the stats in a Route keyed by the followed route's id, which must parse as an integer.
     * The route is sent as a JSON string field, and a successful response resets the map for a new
     * recording.
     */
    private void sendRouteStats(final RouteStats routeStats) {

        NewUser u = UserService.getNewUser(getActivity());
        this.route = new Route(Integer.parseInt(this.newRoute.getId()), null, null, null, null, null, Collections.singletonList(routeStats));
        String json = new Gson().toJson(this.route);

        HashMap<String, Object> params = new HashMap<String, Object>() {

            {
                put("user_email", u.getLogin());
                put("user_id", u.getId());
                put("route_stats", json);
                put("lang", "es");
                put("clon", 1);
            }

        };

        showProgress();

        RestClient restClient = new RestClient();

        Call<JsonObject> call = restClient.getApiService().sendRouteStats(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();

                if (response.body() == null) {

                    String mensaje = "";

                    try {
                        // On an error status the server message is read from the error body's
                        // "Message" field. If the body is not JSON or lacks that field, nothing is
                        // shown.
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        mensaje = jObjError.getString("Message");
                        showAlert(mensaje);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                if (response.body() != null) {
                    resetMap(true);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                showAlert(t.toString());
                Log.e("onFailure", t.toString());

            }
        });

    }

    /**
     * Copy with speeds in km/h (m/s × 3.6, so 10 m/s becomes 36) and the location zeroed.
     */
    private RouteStats getRouteStatsKmH(RouteStats rs) {
        return new RouteStats(
                rs.getTime(),
                rs.getDistance(),
                rs.getSpeedMax() * 3.6f,
                rs.getSpeedMin() * 3.6f,
                rs.getSpeedAverage() * 3.6f,
                rs.getSpeed() * 3.6f,
                new LatLong(0, 0), false);
    }

    /**
     * Builds the multipart upload: user id, the route JSON with track, distance, slope, name,
     * description, level and sport, a stats JSON with speeds in km/h, visibility, language, and an
     * optional photo. A meeting swaps in the meeting upload call.
     */
    private void createRoute(String title, String description, String photoUrl, boolean isPublic) {
        Gson gson = new Gson();
        NewUser newUser = UserService.getNewUser(getActivity());
        RequestBody idUser = RequestBody.create(MediaType.parse("text/plain"), newUser.getId());
        RequestBody ruta_json;
        RequestBody route_stats_json;
        RequestBody is_public_json;
        RequestBody lang;
        RequestBody clon;

        Ruta r = new Ruta();

        LatLong latLongStart = (waypoints != null && waypoints.size() >= 1) ? new LatLong(waypoints.get(0).getLatitude(), waypoints.get(0).getLongitude(), waypoints.get(0).getHight()) : new LatLong(0, 0);
        LatLong latLongEnd = (waypoints != null && waypoints.size() > 1) ? new LatLong(waypoints.get(waypoints.size() - 1).getLatitude(), waypoints.get(waypoints.size() - 1).getLongitude(), waypoints.get(waypoints.size() - 1).getHight()) : new LatLong(0, 0);

        // waypoints must be non-null here; saveRoute only gets this far after isThereDataToSend
        // has confirmed it.
        ArrayList<LatLong> listlatlong = new ArrayList<LatLong>(waypoints);

        r.setRuta(listlatlong);

        r.setDistancia(String.valueOf(routeStats.getDistance()));
        String desnivel = String.valueOf(routeStats.getSlope());
        // A float slope of 0 prints as "0.0". The number before the unit in the last formatted
        // slope is used instead: "0 m" gives "0".
        if (desnivel.equals("0.0")) {
            desnivel = routeStatsFormatted.getSlope().split(" ")[0];
        }
        r.setDesnivel(desnivel);
        r.setNombre(title);
        r.setDescripcion(description);
        String score_string = score + "";
        r.setNivel(score_string);

        // With no sport chosen yet, the route is sent as sport "1".
        if (sportSelected != -1) {
            r.setIddeporte(sportSelected + "");
        } else {
            r.setIddeporte("1");
        }

        String rutaJson = gson.toJson(r);
        ruta_json = RequestBody.create(MediaType.parse("text/plain"), rutaJson);

        NewRouteStats newRouteStats = new NewRouteStats();
        newRouteStats.setDistance("" + routeStats.getDistance());
        newRouteStats.setTime("" + routeStats.getTime());

        newRouteStats.setSlope(desnivel);

        // Speeds are stored in m/s, so 5 m/s is sent as 18.0. Distance and time are sent
        // unconverted.
        float _speedMax = routeStats.getSpeedMax() * 3.6f;
        float _speedMin = routeStats.getSpeedMin() * 3.6f;

        newRouteStats.setSpeedAverage("" + (routeStats.getSpeedAverage() * 3.6f));
        newRouteStats.setSpeedMax("" + _speedMax);
        newRouteStats.setSpeedMin("" + _speedMin);

        String routeStatsJson = gson.toJson(newRouteStats);
        route_stats_json = RequestBody.create(MediaType.parse("text/plain"), routeStatsJson);

        // Gson serialises the boolean as the bare text true or false.
        String is_public = gson.toJson(isPublic);
        is_public_json = RequestBody.create(MediaType.parse("text/plain"), is_public);

        lang = RequestBody.create(MediaType.parse("text/plain"), "es");
        clon = RequestBody.create(MediaType.parse("text/plain"), "1");

        HashMap<String, RequestBody> fileParts = new HashMap<>();
        if (!TextUtils.isEmpty(photoUrl)) {
            String fileType = URLConnection.guessContentTypeFromName(photoUrl);
            File file = new File(photoUrl);
            RequestBody photo = RequestBody.create(MediaType.parse(fileType), file);
            // The map key carries an extra filename attribute, so the part header becomes
            // name="file"; filename="image". The content type is guessed from the path's
            // extension.
            fileParts.put("file\"; filename=\"image", photo);
        }

        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonObject> createRouteCall = restClient.getApiService().createRoute(idUser, ruta_json, route_stats_json, is_public_json, lang, clon, fileParts);

        if (meeting != null) {
            RequestBody id_meeting = RequestBody.create(MediaType.parse("text/plain"), meeting.getId());
            // The first Call is simply replaced: Retrofit sends nothing until enqueue, so only the
            // meeting upload goes out.
            createRouteCall = restClient.getApiService().sendMeeting(idUser, ruta_json, id_meeting, route_stats_json, is_public_json, lang, clon, fileParts);
        }

        createRouteCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                if (response.body() == null) {
                    String mensaje = "";
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        mensaje = jObjError.getString("Message");
                        showAlert(mensaje);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                if (response.body() != null) {
                    // Success resets the screen first, then offers sharing when the body holds
                    // both "id_ruta" and "nombre_ruta". If either key is missing, getString throws
                    // and the prompt is skipped.
                    resetMap(true);
                    String idRuta = "0";
                    String nombreRuta = "";

                    try {
                        String jsonrespuesta = response.body().toString();
                        JSONObject respuesta = new JSONObject(jsonrespuesta);
                        idRuta = respuesta.getString("id_ruta");
                        nombreRuta = respuesta.getString("nombre_ruta");

                        if (idRuta != null && nombreRuta != null) {
                            // Aquí pondremos el popup y la forma de compartir la ruta.
                            final String finalIdRuta = idRuta;
                            final String finalNombreRuta = nombreRuta;

                            new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.compartir_ruta_popup)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showShareRoute(finalIdRuta, finalNombreRuta);
                                        }
                                    })
                                    .show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                showAlert(t.toString());
                Log.e("onFailure", t.toString());

            }
        });
    }

    /**
     * Opens the publish screen with a Ruta carrying only the new id and name. Any exception is
     * swallowed, so a failure does nothing.
     */
    private void showShareRoute(String idRuta, String nombreRuta) {

        try {
            Ruta ruta = new Ruta();

            ruta.setId(idRuta);
            ruta.setNombre(nombreRuta);

            Intent intent = new Intent(getActivity(), PublishActivity.class);
            intent.putExtra("route", ruta);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Picks the photo source: camera or gallery. Cancel leaves the preview unchanged.
     */
    private void showDialogTakeImage(ImageView imageView) {
        int color = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

        new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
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

    private void launchCamera(ImageView imageView) {
        RxPaparazzo.takeImage(this)
                .usingCamera()
                .subscribe(response -> {
                    // Only a RESULT_OK response updates the preview. targetUI() is the fragment
                    // given to takeImage, so loadImage stores the returned path.
                    if (response.resultCode() == Activity.RESULT_OK) {
                        response.targetUI().loadImage(imageView, response.data());
                    }
                });
    }

    private void pickImage(ImageView imageView) {
        RxPaparazzo.takeImage(this)
                .usingGallery()
                .subscribe(response -> {
                    if (response.resultCode() == Activity.RESULT_OK) {
                        response.targetUI().loadImage(imageView, response.data());
                    }
                });
    }

    private void loadImage(ImageView imageView, String absolutePath) {
        // The tag is the photo path that the create dialog reads when sending.
        imageView.setTag(absolutePath);
        Picasso.with(getContext()).load("file://" + absolutePath).into(imageView);
    }

    @Override
    protected String getScreenNameForGoogleAnalytics() {
        return null;
    }

    /**
     * Requests places for the sport near the best known point: the last fix with non-zero
     * latitude, otherwise the followed route's non-empty start coordinates, otherwise fixed
     * fallback coordinates. A non-empty result fills the horizontal list.
     */
    public void getCategorizedPlaces() {

        double lat = 39.6535;
        double lng = 2.83447;

        String idDeporte = "1";
        if (sportSelected != -1) {
            idDeporte = sportSelected + "";
        }


        if (lastLatLong != null) {
            if (lastLatLong.getLatitude() != 0) {
                lat = lastLatLong.getLatitude();
                lng = lastLatLong.getLongitude();
            } else {
                if (newRoute != null && newRoute.getLat_inicio() != null && newRoute.getLong_inicio() != null && !newRoute.getLat_inicio().equals("") && !newRoute.getLong_inicio().equals("")) {
                    // Start coordinates are stored as strings; text that is not a number throws
                    // NumberFormatException here.
                    lat = Double.parseDouble(newRoute.getLat_inicio());
                    lng = Double.parseDouble(newRoute.getLong_inicio());
                }
            }

        } else {
            if (newRoute != null && newRoute.getLat_inicio() != null && newRoute.getLong_inicio() != null && !newRoute.getLat_inicio().equals("") && !newRoute.getLong_inicio().equals("")) {
                lat = Double.parseDouble(newRoute.getLat_inicio());
                lng = Double.parseDouble(newRoute.getLong_inicio());
            }
        }

        showProgress();

        RestClient restClient = new RestClient();

        Call<JsonArray> call = restClient.getApiService().getPlacesRoute(lat, lng, idDeporte, "es", 1);

        try {
            call.enqueue(new Callback<JsonArray>() {
                @Override
                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                    dismissProgress();

                    if (response.body() == null) {
                        return;
                    }

                    String jresponse = response.body().toString();

                    Type listType = new TypeToken<List<NewCategorizedPlacesRoute>>() {
                    }.getType();
                    ArrayList<NewCategorizedPlacesRoute> lst = new Gson().fromJson(jresponse, listType);

                    if (lst != null && lst.size() > 0) {
                        refreshCategorizedPois(lst);
                    }
                }

                @Override
                public void onFailure(Call<JsonArray> call, Throwable t) {

                    dismissProgress();
                    Log.e("onFailure", t.toString());

                }
            });
        } catch (JsonIOException e) {
            String err = e.toString();
        } catch (NullPointerException e) {
            String err = e.toString();
        }
    }

    /**
     * Only the first non-empty list builds the adapter and click handling. Later calls just make
     * the list visible again.
     */
    private void refreshCategorizedPois(final ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes) {

        if (rv_values == null) return;

        rv_values.setVisibility(View.VISIBLE);
        if (mAdapter == null) {
            rv_values.setHasFixedSize(true);
            rv_values.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
            rv_values.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.HORIZONTAL, R.drawable.list_divider_white));
            mAdapter = new NewCategorizedPlacesAdapter(getActivity(), categorizedPlacesRoutes, new ChatItemClickListener() {
                @Override
                public void onItemClick(View v, int pos, boolean isLongClick) {

                    // Tapping a category clears the icon, zooms out to level 10, shows the
                    // followed route, then shows that category's places with its icon. Tapping a
                    // place opens its detail fragment with "1" set to the poi ordinal.
                    List<Punto> lst = categorizedPlacesRoutes.get(pos).getAssociatedPlaces();
                    String _urlIcono = categorizedPlacesRoutes.get(pos).getUrlImage();

                    placeMapFragment.resetIcon();
                    placeMapFragment.applyZoom(10);
                    placeMapFragment.showNewPlace(newRoute, null, true, "0", null);
                    placeMapFragment.setRutaIcono(_urlIcono);

                    placeMapFragment.showNewPlaces(lst, false, 0, place -> {
                        Bundle args = new Bundle();
                        args.putInt("1", TypePlace.poi.ordinal());
                        args.putSerializable("poi", place);

                        PoiFragment f = new PoiFragment();
                        f.setArguments(args);
                        addDetailFragment(f);
                    });
                }
            });

            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * Six icons form a 1-to-6 scale: tapping icon k sets score k + 1 and tints icons 0..k in the
     * highlight colour and the rest grey. Tapping the third icon gives score 3 with three
     * highlighted icons.
     */
    private void handleScore(final ViewGroup viewGroup) {
        final ImageView score_0 = viewGroup.findViewById(R.id.iv_score_0);
        final ImageView score_1 = viewGroup.findViewById(R.id.iv_score_1);
        final ImageView score_2 = viewGroup.findViewById(R.id.iv_score_2);
        final ImageView score_3 = viewGroup.findViewById(R.id.iv_score_3);
        final ImageView score_4 = viewGroup.findViewById(R.id.iv_score_4);
        final ImageView score_5 = viewGroup.findViewById(R.id.iv_score_5);

        score_0.setOnClickListener(view -> {
            score = 1;

            tintOrange(score_0);

            tintGray(score_1);
            tintGray(score_2);
            tintGray(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });

        score_1.setOnClickListener(view -> {
            score = 2;

            tintOrange(score_0);
            tintOrange(score_1);

            tintGray(score_2);
            tintGray(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });

        score_2.setOnClickListener(view -> {
            score = 3;

            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);

            tintGray(score_3);
            tintGray(score_4);
            tintGray(score_5);
        });

        score_3.setOnClickListener(view -> {
            score = 4;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintOrange(score_3);

            tintGray(score_4);
            tintGray(score_5);
        });

        score_4.setOnClickListener(view -> {
            score = 5;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintOrange(score_3);
            tintOrange(score_4);

            tintGray(score_5);
        });

        score_5.setOnClickListener(view -> {
            score = 6;
            tintOrange(score_0);
            tintOrange(score_1);
            tintOrange(score_2);
            tintOrange(score_3);
            tintOrange(score_4);
            tintOrange(score_5);
        });
    }

    private void tintOrange(ImageView imageView) {
        // SRC_ATOP recolours only the icon's opaque pixels, so the star shape stays and its colour
        // changes.
        imageView.setColorFilter(getResources().getColor(R.color.color_text_over_bg), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintGray(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
    }
}
