/*
 * Keeps everything the map should show in fields and redraws the whole overlay list from them in
 * render(), which most setters end with. Overlays are never edited one by one, so only the latest
 * values matter, not the order of setter calls. Without a view, setters only store state, and
 * initViews later draws it. onDestroyView drops the view, so the next view starts from the same
 * fields. A requested centre waits in focus until a render with a view consumes it.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.Place;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserLoc;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.BitmapHelper;
import com.quamefen.quamefen.R;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map on osmdroid's MapView: markers for places, points and meeting users, the route and the
 * user's track as polylines, and the user's marker titled with the distance travelled. Create it
 * through getInstance(): PlaceMapFragment_ fills maxSize, pathWidth, blue and bitmapHelper and runs
 * the show* calls on the UI thread. Everything set before the map view exists is kept and drawn
 * once the view is created.
 */
public class PlaceMapFragment extends Fragment {

    /**
     * Callback for taps on Place markers; Listener2 serves the Punto markers, both the list and
     * the single poi.
     */
    public interface Listener {
        void onPlaceClick(Place place);
    }

    public interface Listener2 {
        void onPlaceClick(Punto punto);
    }

    /**
     * Filled by PlaceMapFragment_. maxSize bounds every marker bitmap, pathWidth is the stroke of
     * both lines, and blue tints the user's marker and is the line colour until setupViews
     * supplies another.
     */
    protected float maxSize;
    protected float pathWidth;
    protected int blue;
    protected BitmapHelper bitmapHelper;

    private MapView mapView;
    private MyLocationNewOverlay myLocationOverlay;
    private boolean showMyLocation;
    /**
     * Read on every touch by the listener set in onCreateView, so a change takes effect without a
     * re-render.
     */
    private boolean userInteraction = true;
    private boolean navigationControls = true;
    // Resolved colour of the route and the track; 0 until setupViews, then blue is used.
    private int color;
    /**
     * Applied at creation and again whenever a focus is consumed, so a later focus resets any zoom
     * the user has made.
     */
    private double zoom = 13;
    private GeoPoint focus;

    private Ruta route;
    private Punto poi;
    private Listener2 poiListener;
    /**
     * The lists start empty so render can iterate them without null checks; callers must not pass
     * null lists.
     */
    private List<? extends Place> places = new ArrayList<>();
    private Listener placesListener;
    private List<? extends Punto> points = new ArrayList<>();
    private Listener2 pointsListener;
    /**
     * Drawable id for place and point markers, where 0 means ic_place_50dp; a loaded urlIcon takes
     * precedence over it.
     */
    private int pointsIcon;
    private String iconUrl;
    /**
     * Scaled bitmap loaded from iconUrl; null while loading or when no URL is set.
     */
    private Bitmap urlIcon;
    private List<? extends UserLoc> users = new ArrayList<>();
    private List<GeoPoint> track = new ArrayList<>();
    // Number of track points already drawn; 0 makes the next drawUserRoute start over.
    private int lastIndexRoute;
    private GeoPoint userPosition;
    private String distanceText;

    public static PlaceMapFragment getInstance() {
        return PlaceMapFragment_.builder().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // The osmdroid configuration has to be loaded before the MapView is built; its user agent,
        // sent with tile requests, is the app's package name.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        mapView = new MapView(context);
        mapView.setMultiTouchControls(true);
        // Consuming the touches keeps the map still while interaction is off.
        mapView.setOnTouchListener((v, event) -> !userInteraction);
        LatLong center = MyConfig.getCenterMallorca();
        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
        return mapView;
    }

    /**
     * Expects the view to exist. It reapplies a disableNavigationControls call made earlier,
     * starts a URL icon load that needed the view, and draws the stored state.
     */
    protected void initViews() {
        if (!navigationControls) {
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        }
        loadUrlIcon();
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With mapView null, every setter only stores state. The location overlay is bound to the
        // old view, so render builds a new one for the next view.
        mapView.onDetach();
        mapView = null;
        myLocationOverlay = null;
    }

    /**
     * color is a resolved colour (not a resource id) for the route and the user's track.
     */
    public void setupViews(int color) {
        this.color = color;
        render();
    }

    public void showPlace(Place place, boolean showUserMarker, int iconIdInt, Listener listener) {
        showPlaces(Collections.singletonList(place), showUserMarker, iconIdInt, listener);
    }

    public void showPlaces(List<? extends Place> places, boolean showUserMarker, int iconIdInt, Listener listener) {
        this.places = places;
        placesListener = listener;
        pointsIcon = iconIdInt;
        // OR-ing means one request turns the location overlay on for good; a later false does not
        // turn it off.
        showMyLocation |= showUserMarker;
        // The focus goes to a single place, or to the centre of the box around several. Places
        // with no LatLong are skipped, and an empty list leaves the focus alone.
        List<GeoPoint> positions = new ArrayList<>();
        for (Place place : places) {
            if (place.getLatLong() != null) positions.add(toGeoPoint(place.getLatLong()));
        }
        focusOn(positions);
        render();
    }

    /**
     * Shows the route and/or the point; the map centres on the point, else on the route's start.
     */
    public void showNewPlace(Ruta place, Punto punto, boolean showUserMarker, String iconIdInt, Listener2 listener) {
        // A null argument keeps the current route or point instead of clearing it.
        if (place != null) route = place;
        if (punto != null) poi = punto;
        poiListener = listener;
        showMyLocation |= showUserMarker;
        // The point wins even when its text coordinates fail to parse. For example, latitud "abc"
        // gives null, so the focus stays as it was and the route start is not tried.
        GeoPoint start = punto != null ? toGeoPoint(punto.getLatitud(), punto.getLongitud()) : routeStart(place);
        if (start != null) focus = start;
        render();
    }

    public void showNewPlaces(List<? extends Punto> places, boolean showUserMarker, int iconIdInt, Listener2 listener) {
        points = places;
        pointsListener = listener;
        pointsIcon = iconIdInt;
        showMyLocation |= showUserMarker;
        List<GeoPoint> positions = new ArrayList<>();
        for (Punto punto : places) {
            // Text coordinates: an unparseable pair is left out of the focus here and also gets no
            // marker in render.
            GeoPoint position = toGeoPoint(punto.getLatitud(), punto.getLongitud());
            if (position != null) positions.add(position);
        }
        focusOn(positions);
        render();
    }

    /**
     * Only stores the users and the location flag. The focus does not move, and the markers built
     * in render have no click action.
     */
    public void showUsersPoints(List<? extends UserLoc> places, boolean showUserMarker, int iconIdInt, Listener2 listener) {
        users = places;
        showMyLocation |= showUserMarker;
        render();
    }

    public void showUserPoint(UserLoc place, boolean showUserMarker, String iconIdInt, Listener2 listener) {
        showUsersPoints(Collections.singletonList(place), showUserMarker, 0, listener);
    }

    /**
     * Hides the map's zoom buttons (the screens that call it have their own how-to-arrive button).
     */
    public void disableNavigationControls() {
        navigationControls = false;
        if (mapView != null) {
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        }
    }

    public void setNewRoute(Ruta newRoute) {
        // Null clears the route; its start, when found, becomes the focus.
        route = newRoute;
        GeoPoint start = routeStart(newRoute);
        if (start != null) focus = start;
        render();
    }

    /**
     * The route of a news item, shown as a still picture inside the photos pager.
     */
    public void setNewRouteFromNew(Ruta newRoute) {
        setUserInteraction(false);
        setNewRoute(newRoute);
    }

    public void setNewPoi(Punto punto) {
        poi = punto;
        render();
    }

    public void resetLastIndexRoute() {
        // Does not redraw: the current track stays on screen until the next drawUserRoute rebuilds
        // it from its full list.
        lastIndexRoute = 0;
    }

    public void setUserInteraction(boolean enabled) {
        userInteraction = enabled;
    }

    public void setEnabled(boolean enabled) {
        setUserInteraction(enabled);
        if (mapView != null) mapView.setEnabled(enabled);
    }

    /**
     * Draws the whole track again.
     */
    public void drawPathUser(List<LatLong> waypoints) {
        lastIndexRoute = 0;
        drawUserRoute(waypoints);
    }

    /**
     * Adds to the track the waypoints that came after the last drawn one.
     */
    public void drawUserRoute(List<LatLong> waypoints) {
        // Expects the same list to grow between calls. With 5 points drawn and 8 passed, indices 5
        // to 7 are appended and the count becomes 8. A list shorter than the count, or a count of
        // 0, rebuilds the track from index 0.
        if (lastIndexRoute == 0 || waypoints.size() < lastIndexRoute) {
            track = new ArrayList<>();
            lastIndexRoute = 0;
        }
        for (int i = lastIndexRoute; i < waypoints.size(); i++) {
            track.add(toGeoPoint(waypoints.get(i)));
        }
        lastIndexRoute = waypoints.size();
        render();
    }

    /**
     * Moves the user's marker; forceUpdate also centres the map on it.
     */
    public void updateUserLocation(LatLong latLong, String distanceText, boolean forceUpdate) {
        // latLong must not be null, because toGeoPoint reads it directly.
        userPosition = toGeoPoint(latLong);
        this.distanceText = distanceText;
        if (forceUpdate) focus = userPosition;
        render();
    }

    /**
     * Puts the user's marker at latLong without a distance; (0,0) or null removes it.
     */
    public void resetUserPosition(LatLong latLong) {
        // A (0,0) position is treated as no fix and removes the marker, as null does.
        boolean none = latLong == null || (latLong.getLatitude() == 0 && latLong.getLongitude() == 0);
        userPosition = none ? null : toGeoPoint(latLong);
        distanceText = "";
        render();
    }

    public void clearRoute() {
        track = new ArrayList<>();
        lastIndexRoute = 0;
        render();
    }

    /**
     * Point markers go back to the default icon.
     */
    public void resetIcon() {
        // No redraw: markers keep the old image until the next render. A download still running is
        // discarded, because its URL no longer matches.
        iconUrl = null;
        urlIcon = null;
    }

    public void applyZoom(float zoom) {
        this.zoom = zoom;
        if (mapView != null) mapView.getController().setZoom(this.zoom);
    }

    /**
     * Point markers take the image at url as their icon.
     */
    public void setRutaIcono(String url) {
        // Without a view, the load waits for initViews. Until the download finishes, the next
        // render uses the drawable icon.
        iconUrl = url;
        urlIcon = null;
        loadUrlIcon();
    }

    /**
     * Opens turn-by-turn navigation to the point, or any map app through a geo: URI.
     */
    public void navigateTo(double lat, double lng) {
        // Tries ACTION_VIEW with a navigation URI first. If no installed activity handles it, a
        // geo: URI with the same point as its query is used instead. If neither resolves,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
        if (intent.resolveActivity(requireContext().getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng));
        }
        startActivity(intent);
    }

    private void loadUrlIcon() {
        final String url = iconUrl;
        // A null or empty URL loads nothing, leaving the drawable icon in use.
        if (mapView == null || url == null || url.isEmpty()) return;
        // Glide.with(this) ties the request to the fragment's lifecycle.
        Glide.with(this).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Discards the result when iconUrl changed during the download, so a slow old
                // image cannot replace a newer choice.
                if (url.equals(iconUrl)) {
                    urlIcon = bitmapHelper.getScaledBitmap(resource, maxSize);
                    render();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Rebuilds every overlay from the state above and applies a pending focus.
     */
    private void render() {
        // With no view yet, the state is kept and initViews draws it later.
        if (mapView == null) return;
        // Info windows of the markers about to be discarded are closed first, so none stays open
        // on a removed marker.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.getOverlays().clear();
        int lineColor = color != 0 ? color : blue;
        int primary = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

        // osmdroid draws overlays in list order, so the lines go first and the markers land on top
        // of them; the location overlay is added last.
        if (route != null && route.getRuta() != null) {
            List<GeoPoint> routePoints = new ArrayList<>();
            for (LatLong latLong : route.getRuta()) routePoints.add(toGeoPoint(latLong));
            addLine(routePoints, lineColor);
        }
        addLine(track, lineColor);

        // One Drawable is shared by every place and point marker.
        Drawable pointIcon = urlIcon != null ? new BitmapDrawable(getResources(), urlIcon)
                : icon(pointsIcon != 0 ? pointsIcon : R.drawable.ic_place_50dp, primary);
        for (Place place : places) {
            if (place.getLatLong() == null) continue;
            addMarker(toGeoPoint(place.getLatLong()), place.getName(), pointIcon,
                    placesListener == null ? null : () -> placesListener.onPlaceClick(place));
        }
        for (Punto punto : points) {
            addMarker(toGeoPoint(punto.getLatitud(), punto.getLongitud()), punto.getTitle(), pointIcon,
                    pointsListener == null ? null : () -> pointsListener.onPlaceClick(punto));
        }
        // The single point always uses ic_place_50dp in the theme colour, never the URL icon.
        if (poi != null) {
            addMarker(toGeoPoint(poi.getLatitud(), poi.getLongitud()), poi.getTitle(), icon(R.drawable.ic_place_50dp, primary),
                    poiListener == null ? null : () -> poiListener.onPlaceClick(poi));
        }
        if (!users.isEmpty()) {
            Drawable userIcon = icon(R.drawable.ic_place_50dp, lineColor);
            for (UserLoc user : users) {
                // User coordinates are plain numbers, so unlike a Punto they need no parsing. The
                // marker's title is the user's name when present.
                addMarker(new GeoPoint(user.getLat(), user.getLon()),
                        user.getUsuario() != null ? user.getUsuario().getNombre() : null, userIcon, null);
            }
        }
        if (userPosition != null) {
            // Titled with distanceText. With no click action set, osmdroid's default tap handling
            // shows that title.
            addMarker(userPosition, distanceText, icon(R.drawable.ic_place_50dp, blue), null);
        }

        // Checked on every render. Without fine location permission no overlay is added and no
        // error is raised. The overlay is created and enabled once per view, then reused.
        if (showMyLocation && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (myLocationOverlay == null) {
                myLocationOverlay = new MyLocationNewOverlay(mapView);
                myLocationOverlay.enableMyLocation();
            }
            mapView.getOverlays().add(myLocationOverlay);
        }

        // Because centring waits for a view, a focus requested earlier still applies at the first
        // render.
        if (focus != null) {
            mapView.getController().setZoom(zoom);
            mapView.getController().setCenter(focus);
            focus = null;
        }
        mapView.invalidate();
    }

    private void addLine(List<GeoPoint> line, int lineColor) {
        // A line needs two points, so an empty or single-point track or route draws nothing.
        if (line.size() < 2) return;
        Polyline polyline = new Polyline();
        polyline.setPoints(line);
        polyline.getOutlinePaint().setColor(lineColor);
        polyline.getOutlinePaint().setStrokeWidth(pathWidth);
        mapView.getOverlays().add(polyline);
    }

    private void addMarker(GeoPoint position, String title, Drawable icon, Runnable onClick) {
        if (position == null) return;
        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setTitle(title);
        marker.setIcon(icon);
        // The bottom-centre anchor puts the pin's tip on the coordinate.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        if (onClick != null) {
            // A custom listener replaces osmdroid's default tap handling, so clickable markers do
            // not open their info window. Returning true marks the tap as consumed.
            marker.setOnMarkerClickListener((m, map) -> {
                onClick.run();
                return true;
            });
        }
        mapView.getOverlays().add(marker);
    }

    private Drawable icon(int drawableRes, int tint) {
        // Each call tints and scales a fresh bitmap.
        Bitmap bitmap = bitmapHelper.getTintedBitmap(bitmapHelper.getBitmap(getContext(), drawableRes), tint);
        return new BitmapDrawable(getResources(), bitmapHelper.getScaledBitmap(bitmap, maxSize));
    }

    private void focusOn(List<GeoPoint> positions) {
        if (positions.size() == 1) {
            focus = positions.get(0);
        } else if (positions.size() > 1) {
            // Only the centre is taken, not a zoom that fits the box. getCenterWithDateLine keeps
            // a box that crosses the 180° meridian centred correctly.
            focus = BoundingBox.fromGeoPoints(positions).getCenterWithDateLine();
        }
    }

    private static GeoPoint routeStart(Ruta ruta) {
        if (ruta == null) return null;
        // Prefers the first drawn route point and falls back to the start coordinates held as
        // text.
        if (ruta.getRuta() != null && !ruta.getRuta().isEmpty()) return toGeoPoint(ruta.getRuta().get(0));
        return toGeoPoint(ruta.getLat_inicio(), ruta.getLong_inicio());
    }

    private static GeoPoint toGeoPoint(LatLong latLong) {
        return new GeoPoint(latLong.getLatitude(), latLong.getLongitude());
    }

    /**
     * Coordinates held as text; null when they are missing or not numbers.
     */
    private static GeoPoint toGeoPoint(String lat, String lng) {
        try {
            return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }
}
