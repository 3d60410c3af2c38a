/*
 * Extends RouteFragment so its string and color fields are filled from resources before
 * RouteFragment.onCreate runs. It supplies the fragment_route layout when the superclass returns
 * no view, and notifies view listeners once the view exists. Fragments made through builder() get
 * the builder's arguments. The content view is held only between onCreateView and onDestroyView.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RouteFragment_
    extends RouteFragment
    implements HasViews
{

    /**
     * Null outside the view lifecycle, in which case internalFindViewById returns null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Returns a builder whose build() creates this subclass, so the hooks below run.
     */
    public static RouteFragment_.FragmentBuilder_ builder() {
        return new RouteFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current while init_ and super.onCreate run, so listeners
        // registered during them attach to it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so RouteFragment's onCreate already sees the resource fields.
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
        // A view from the superclass takes priority. The fallback inflates with attachToRoot false
        // because the fragment manager attaches the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_route, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference after the view is destroyed, so later lookups return null and the
        // old hierarchy is not kept.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity; getActivity() is called during onCreate.
        Resources resources_ = this.getActivity().getResources();
        share_message = resources_.getString(R.string.share_message);
        share_poi_message = resources_.getString(R.string.share_poi_message);
        white = ContextCompat.getColor(getActivity(), R.color.white);
        grey_semi_translucent = ContextCompat.getColor(getActivity(), R.color.grey_semi_translucent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so listeners run against a fully created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RouteFragment_.FragmentBuilder_, RouteFragment>
    {


        @Override
        public RouteFragment build() {
            // Arguments collected by the builder are set before the fragment is returned.
            RouteFragment_ fragment_ = new RouteFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
