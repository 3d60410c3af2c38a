/*
 * Final subclass of BaseFragment wired into the AndroidAnnotations view helpers. onCreate fills
 * the white color, onCreateView and onDestroyView track the current view for internalFindViewById,
 * and onViewCreated notifies listeners registered on this fragment's notifier. Instances come from
 * builder(), which copies the collected arguments into a new BaseFragment_.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.quamefen.quamefen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BaseFragment_
        extends BaseFragment
        implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ runs, so registrations made during init go
        // to this fragment's notifier; the previous one is then restored for other components.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null whenever no view exists, that is before onCreateView or after
        // onDestroyView.
        View _view = contentView_;
        if (_view == null) {
            return null;
        } else {
            return _view.findViewById(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference stops the destroyed view from being held while the fragment
        // instance lives on.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Runs in onCreate, after attachment, so getActivity is available here.
        white = ContextCompat.getColor(getActivity(), R.color.white);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BaseFragment_.FragmentBuilder_ builder() {
        return new BaseFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<BaseFragment_.FragmentBuilder_, BaseFragment>
    {


        @Override
        public BaseFragment build() {
            BaseFragment_ fragment_ = new BaseFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
