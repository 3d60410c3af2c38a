/*
 * Extends PlaceMapFragment with resource loading, view lookup and delayed dispatch of its
 * map-drawing calls. onCreate installs this fragment's notifier while init_ fills dimensions,
 * color and the bitmap helper and registers this fragment as a listener. onViewCreated then fires
 * the notifier, which calls initViews once the content view exists. Each show call and the disable
 * call is posted to the UI thread after 500 ms and then runs the superclass version.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.Domain.Place;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserLoc;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.BitmapHelper_;
import com.quamefen.quamefen.R;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaceMapFragment_ extends PlaceMapFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    /**
     * Per-fragment notifier; listeners registered during onCreate attach to it and are fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_ and the superclass onCreate, so
        // registrations land on this fragment's notifier and the previous one is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because every lookup goes
        // through the stored content view.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view reference makes later lookups return null instead of views from a
        // destroyed layout.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity, which is the case during onCreate; getDimension returns both
        // sizes as float pixel values.
        Resources resources_ = this.getActivity().getResources();
        maxSize = resources_.getDimension(R.dimen._30dp);
        pathWidth = resources_.getDimension(R.dimen._2dp);
        blue = ContextCompat.getColor(getActivity(), R.color.blue);
        bitmapHelper = BitmapHelper_.getInstance_(getActivity());
        // Registers on whichever notifier is current, which onCreate has set to this fragment's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass finishes, when the content view is already stored, so
        // initViews can find its views through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initViews();
    }

    @Override
    public void showPlace(final Place place, final boolean showUserMarker, final int iconIdInt, final Listener listener) {
        // Runs after 500 ms on the UI thread under an empty id. The arguments are final so the
        // delayed task sees the values given here; for example, a call at time t draws the place
        // at t plus 500 ms.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.showPlace(place, showUserMarker, iconIdInt, listener);
            }
        }, 500L);
    }

    @Override
    public void showNewPlace(final Ruta place, final Punto punto, final boolean showUserMarker, final String iconIdInt, final Listener2 listener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.showNewPlace(place, punto, showUserMarker, iconIdInt, listener);
            }
        }, 500L);
    }

    @Override
    public void showPlaces(final List<? extends Place> places, final boolean showUserMarker, final int iconIdInt, final Listener listener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.showPlaces(places, showUserMarker, iconIdInt, listener);
            }
        }, 500L);
    }

    @Override
    public void showNewPlaces(final List<? extends Punto> places, final boolean showUserMarker, final int iconIdInt, final Listener2 listener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.showNewPlaces(places, showUserMarker, iconIdInt, listener);
            }
        }, 500L);
    }
    @Override
    public void showUsersPoints(final List<? extends UserLoc> places, final boolean showUserMarker, final int iconIdInt, final Listener2 listener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.showUsersPoints(places, showUserMarker, iconIdInt, listener);
            }
        }, 500L);
    }

    @Override
    public void showUserPoint(final UserLoc place, final boolean showUserMarker, final String iconIdInt, final Listener2 listener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.showUserPoint(place, showUserMarker, iconIdInt, listener);
            }
        }, 500L);
    }

    @Override
    public void disableNavigationControls() {
        // Delayed by the same 500 ms as the show calls before the superclass disables the
        // controls.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaceMapFragment_.super.disableNavigationControls();
            }
        }, 500L);
    }

    /**
     * Collects arguments through FragmentBuilder; build returns this subclass typed as
     * PlaceMapFragment, so callers get the delayed behaviour.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PlaceMapFragment> {

        @Override
        public PlaceMapFragment build() {
            PlaceMapFragment_ fragment_ = new PlaceMapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
