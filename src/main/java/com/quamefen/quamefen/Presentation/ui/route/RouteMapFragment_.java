/*
 * Extends RouteMapFragment so two of its color fields are filled from resources before
 * RouteMapFragment.onCreate runs. It falls back to inflating route_map_fragment when the
 * superclass returns no view, and notifies registered view listeners after the view is created.
 * The content view is held only while the fragment's view exists, and builder() yields instances
 * of this subclass with their arguments set.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RouteMapFragment_
    extends RouteMapFragment
    implements HasViews
{

    /**
     * Null before onCreateView and after onDestroyView; internalFindViewById then returns null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static RouteMapFragment_.FragmentBuilder_ builder() {
        return new RouteMapFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ and super.onCreate run, listener registrations go to this fragment's
        // notifier; the earlier notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Colors are resolved before super.onCreate, which needs an attached activity for
        // getActivity().
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; otherwise the layout is inflated without
        // attaching, since the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.route_map_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the destroyed hierarchy is not kept and lookups return null.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        white = ContextCompat.getColor(getActivity(), R.color.white);
        grey_semi_translucent = ContextCompat.getColor(getActivity(), R.color.grey_semi_translucent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are notified only after the superclass has finished its own view setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RouteMapFragment_.FragmentBuilder_, RouteMapFragment>
    {


        @Override
        public RouteMapFragment build() {
            // Builder arguments are set on the new instance before it is returned.
            RouteMapFragment_ fragment_ = new RouteMapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
