// Stands in for RxGpsService (not served): working replacement. A foreground Service that listens to the platform
// LocationManager with the builder's settings; onRouteStatsUpdates() emits RouteStats on every fix and every second
// of chrono: time played, distance (fixes and segments faster than the limit, and segments shorter than the minimum
// distance, are left out), max / min / average / current speed, way points and the last point. In auto navigation mode the chrono plays
// while the speed reaches the set threshold and stops below it, telling the listener.
package com.miguelbcr.io.rx_gps_service.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fuck_boilerplate.rx_paparazzo.entities.PermissionDeniedException;
import com.google.android.gms.location.LocationRequest;
import com.miguelbcr.io.rx_gps_service.lib.entities.LatLong;
import com.miguelbcr.io.rx_gps_service.lib.entities.LatLongDetailed;
import com.miguelbcr.io.rx_gps_service.lib.entities.RouteStats;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class RxGpsService extends Service implements LocationListener {

    public interface Listener {
        NotificationCompat.Builder notificationServiceStarted(Context context);

        void onServiceAlreadyStarted();

        void onNavigationModeChanged(boolean navigationModeAuto);
    }

    private static final int NOTIFICATION_ID = 4001;
    private static Builder settings;
    private static RxGpsService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BehaviorSubject<RouteStats> routeStats = BehaviorSubject.create();
    private final List<LatLong> latLongs = new ArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            emit();
            handler.postDelayed(this, 1000);
        }
    };
    private Builder builder;
    private boolean started, permissionDenied, navigationModeAuto, chronoPlaying, newSegment;
    private long chronoMillis, chronoStartedAt;
    private double distance;
    private float speed, speedMax, speedMin;
    private Location lastFix, lastPoint;
    private LatLongDetailed currentLocation = new LatLongDetailed(0, 0, 0, 0, 0, false);

    public static RxGpsService instance() {
        return instance;
    }

    public static Builder builder(Activity activity) {
        return new Builder(activity);
    }

    public static void stopService(Context context) {
        if (instance != null) instance.stop();
        context.stopService(new Intent(context, RxGpsService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            builder = settings;
            startForeground(NOTIFICATION_ID, builder.listener.notificationServiceStarted(this).build());
            requestLocationUpdates();
            builder.listener.onServiceAlreadyStarted();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void requestLocationUpdates() {
        boolean gps = builder.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        permissionDenied = !granted(Manifest.permission.ACCESS_FINE_LOCATION) && (gps || !granted(Manifest.permission.ACCESS_COARSE_LOCATION));
        if (permissionDenied) return;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The platform LocationManager is used directly: GPS for PRIORITY_HIGH_ACCURACY and the
        // network provider for any other priority, where a LocationRequest would leave that choice
        // to the fused provider. The update period is fastestInterval when it is above zero, else
        // interval. For example, interval 5000 and fastestInterval 1000 ask for a fix every 1000
        // ms. With the fused provider, interval is the desired rate and fastestInterval only a
        // cap.
        locationManager.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                builder.fastestInterval > 0 ? builder.fastestInterval : builder.interval, 0, this, Looper.getMainLooper());
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void stop() {
        if (instance != this) return;
        instance = null;
        handler.removeCallbacks(tick);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        stopForeground(true);
        routeStats.onCompleted();
    }

    /**
     * Emits on the main thread. Without the location permission it emits PermissionDeniedException.
     */
    public Observable<RouteStats> onRouteStatsUpdates() {
        if (permissionDenied) {
            return Observable.<RouteStats>error(new PermissionDeniedException(Manifest.permission.ACCESS_FINE_LOCATION))
                    .observeOn(AndroidSchedulers.mainThread());
        }
        return routeStats.asObservable();
    }

    public void setNavigationModeAuto(boolean navigationModeAuto) {
        this.navigationModeAuto = navigationModeAuto;
    }

    public boolean isNavigationModeAuto() {
        return navigationModeAuto;
    }

    /**
     * The first fix after (re)playing starts a new segment: no distance is counted for the time the chrono stood.
     */
    public void playChrono() {
        if (chronoPlaying) return;
        chronoPlaying = true;
        newSegment = true;
        chronoStartedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, 1000);
    }

    public void stopChrono() {
        if (!chronoPlaying) return;
        chronoMillis += SystemClock.elapsedRealtime() - chronoStartedAt;
        chronoPlaying = false;
        handler.removeCallbacks(tick);
    }

    public boolean isChronoPlaying() {
        return chronoPlaying;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (builder.debugMode) Log.d("RxGpsService", location.toString());
        // A fix that could only be reached faster than the limit (or a repeated one) is left out altogether.
        float fixSpeed = lastFix == null ? 0 : speedBetween(lastFix, location);
        if (!(fixSpeed <= builder.discardSpeedsAbove)) return;
        lastFix = location;
        speed = location.hasSpeed() ? location.getSpeed() : fixSpeed;

        if (navigationModeAuto && (speed >= builder.speedMinModeAuto) != chronoPlaying) {
            boolean moving = !chronoPlaying;
            if (moving) playChrono();
            else stopChrono();
            builder.listener.onNavigationModeChanged(moving);
        }

        boolean checkPoint = false, add = false;
        if (chronoPlaying) {
            if (lastPoint == null || newSegment) {
                add = true;
            } else {
                float segment = lastPoint.distanceTo(location);
                float segmentSpeed = speedBetween(lastPoint, location);
                if (segment >= builder.minDistanceTraveled && segmentSpeed <= builder.discardSpeedsAbove) {
                    double before = distance;
                    distance += segment;
                    speedMax = Math.max(speedMax, segmentSpeed);
                    speedMin = speedMin == 0 ? segmentSpeed : Math.min(speedMin, segmentSpeed);
                    checkPoint = builder.stageDistance > 0 && (long) (distance / builder.stageDistance) > (long) (before / builder.stageDistance);
                    add = true;
                }
            }
        }
        currentLocation = new LatLongDetailed(location.getLatitude(), location.getLongitude(), location.getAltitude(),
                speed, location.getTime(), checkPoint);
        if (add) {
            lastPoint = location;
            newSegment = false;
            latLongs.add(builder.detailedWaypoints ? currentLocation
                    : new LatLong(location.getLatitude(), location.getLongitude(), location.getAltitude()));
        }
        emit();
    }

    // Metres per second between two fixes, by their elapsed-realtime clock (NaN or infinite when no time passed).
    private static float speedBetween(Location from, Location to) {
        return from.distanceTo(to) / ((to.getElapsedRealtimeNanos() - from.getElapsedRealtimeNanos()) / 1e9f);
    }

    private void emit() {
        long seconds = (chronoMillis + (chronoPlaying ? SystemClock.elapsedRealtime() - chronoStartedAt : 0)) / 1000;
        LatLong last = latLongs.isEmpty() ? new LatLong(0, 0, 0) : latLongs.get(latLongs.size() - 1);
        routeStats.onNext(new RouteStats(seconds, Math.round(distance), speedMax, speedMin,
                seconds > 0 ? (float) (distance / seconds) : 0, speed, last, currentLocation, new ArrayList<>(latLongs)));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public static class Builder {
        private final Context context;
        private Listener listener;
        private boolean debugMode, detailedWaypoints;
        private float speedMinModeAuto, discardSpeedsAbove = Float.MAX_VALUE;
        private int stageDistance, minDistanceTraveled, priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        private long interval, fastestInterval;

        private Builder(Activity activity) {
            context = activity.getApplicationContext();
        }

        public Builder withDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder withSpeedMinModeAuto(float speedMinModeAuto) {
            this.speedMinModeAuto = speedMinModeAuto;
            return this;
        }

        public Builder withStageDistance(int stageDistance) {
            this.stageDistance = stageDistance;
            return this;
        }

        public Builder withDiscardSpeedsAbove(float discardSpeedsAbove) {
            this.discardSpeedsAbove = discardSpeedsAbove;
            return this;
        }

        public Builder withMinDistanceTraveled(int minDistanceTraveled) {
            this.minDistanceTraveled = minDistanceTraveled;
            return this;
        }

        public Builder withPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder withInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder withFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        public Builder withDetailedWaypoints(boolean detailedWaypoints) {
            this.detailedWaypoints = detailedWaypoints;
            return this;
        }

        /**
         * The service starts in the foreground; once it runs, it calls listener.onServiceAlreadyStarted().
         */
        public void startService(Listener listener) {
            this.listener = listener;
            settings = this;
            ContextCompat.startForegroundService(context, new Intent(context, RxGpsService.class));
        }
    }
}
