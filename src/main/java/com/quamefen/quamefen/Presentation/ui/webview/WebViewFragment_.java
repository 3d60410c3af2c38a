/*
 * Extends WebViewFragment with the AndroidAnnotations hooks for view lookup and building. onCreate
 * installs its own OnViewChangedNotifier around init_ and the parent's onCreate, then restores the
 * previous notifier. onCreateView keeps the parent's view for internalFindViewById, and
 * onViewCreated notifies listeners once that view exists. FragmentBuilder_ creates this subclass
 * with the builder's arguments.
 */
package com.quamefen.quamefen.Presentation.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewFragment_
    extends WebViewFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static WebViewFragment_.FragmentBuilder_ builder() {
        return new WebViewFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier registers any view-change listeners created during init_ and
        // super.onCreate with this fragment; restoring it leaves the shared static notifier as it
        // was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The shown parent always returns its inflated layout, so this fallback is not taken with
        // it.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_web_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Runs before the parent's onCreate and needs getActivity() to be non-null, which holds
        // once the fragment is attached.
        white = ContextCompat.getColor(getActivity(), R.color.white);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, WebViewFragment>
    {


        @Override
        public WebViewFragment build() {
            WebViewFragment_ fragment_ = new WebViewFragment_();
            // args is the bundle collected by FragmentBuilder, so a "url" entry added there
            // reaches onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
