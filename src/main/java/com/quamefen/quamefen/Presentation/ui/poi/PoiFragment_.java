/*
 * A final subclass of PoiFragment that fills its view and resource fields through the
 * AndroidAnnotations HasViews and OnViewChangedNotifier API. In onCreate it installs its own
 * notifier while init_ loads strings and a colour and registers this fragment, then it puts the
 * previous notifier back. onCreateView keeps the root view, and onViewCreated fires the notifier,
 * which calls onViewChanged to look up every view field by id. onDestroyView releases those
 * references again. builder() returns a FragmentBuilder_ that creates this subclass with the
 * builder's arguments.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quamefen.quamefen.R;

import me.gujun.android.taggroup.TagGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PoiFragment_
    extends PoiFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Belongs to this fragment alone; it collects the listeners registered in init_ and notifies
     * them in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Null before onCreateView and after onDestroyView; during those times every lookup through
     * internalFindViewById returns null.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static notifier makes the registration in init_ attach to this fragment's
        // notifier. init_ runs before super.onCreate, so the strings and colour are already set
        // when PoiFragment's onCreate runs. The earlier notifier is restored afterwards so other
        // components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; fragment_poi is inflated only when the parent returns null, and
        // it is not attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_poi, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Every field set in onViewChanged is cleared here, so the fragment holds no views after
        // its view is destroyed and before a new one is created.
        super.onDestroyView();
        contentView_ = null;
        iv_score_0 = null;
        iv_score_1 = null;
        iv_score_2 = null;
        iv_score_3 = null;
        iv_score_4 = null;
        iv_score_5 = null;
        vp_photos = null;
        tv_name = null;
        tv_description = null;
        tv_distance = null;
        tv_address = null;
        tv_comments_count = null;
        tv_services = null;
        bt_map = null;
        bt_routes = null;
        tag_group = null;
        bt_comments = null;
        vg_detail = null;
        iv_opened_closed = null;
        fav_iv = null;
        share_iv = null;
        tv_twitter = null;
        tv_instagram = null;
        tv_facebook = null;
        tv_email = null;
        tv_web = null;
        tv_phone = null;
        bt_rent = null;
        bt_1 = null;
        bt_2 = null;
        bt_3 = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() is called in onCreate, when the fragment is attached, so the resources are
        // available.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        send_email = resources_.getString(R.string.send_email);
        share_message = resources_.getString(R.string.share_message);
        share_poi_message = resources_.getString(R.string.share_poi_message);
        white = ContextCompat.getColor(getActivity(), R.color.white);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup searches contentView_; an id that is missing from the layout leaves its
        // field null.
        iv_score_0 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_0));
        iv_score_1 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_1));
        iv_score_2 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_2));
        iv_score_3 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_3));
        iv_score_4 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_4));
        iv_score_5 = ((ImageView) hasViews.internalFindViewById(R.id.iv_score_5));
        vp_photos = ((ViewPager) hasViews.internalFindViewById(R.id.vp_photos));
        tv_name = ((TextView) hasViews.internalFindViewById(R.id.tv_name));
        tv_description = ((TextView) hasViews.internalFindViewById(R.id.tv_description));
        tv_distance = ((TextView) hasViews.internalFindViewById(R.id.tv_distance));
        tv_address = ((TextView) hasViews.internalFindViewById(R.id.tv_address));
        tv_comments_count = ((TextView) hasViews.internalFindViewById(R.id.tv_comments_count));
        tv_services = ((TextView) hasViews.internalFindViewById(R.id.tv_services));
        bt_map = ((TextView) hasViews.internalFindViewById(R.id.bt_map));
        bt_routes = ((TextView) hasViews.internalFindViewById(R.id.bt_routes));
        tag_group = ((TagGroup) hasViews.internalFindViewById(R.id.tag_group));
        // No cast is written here; the type parameter of internalFindViewById is inferred from the
        // field's declared type.
        bt_comments = hasViews.internalFindViewById(R.id.bt_comments);
        vg_detail = hasViews.internalFindViewById(R.id.vg_detail);
        iv_opened_closed = ((ImageView) hasViews.internalFindViewById(R.id.iv_opened_closed));
        fav_iv = ((ImageView) hasViews.internalFindViewById(R.id.fav_iv));
        share_iv = ((ImageView) hasViews.internalFindViewById(R.id.share_iv));
        tv_twitter = ((ImageView) hasViews.internalFindViewById(R.id.tv_twitter));
        tv_instagram = ((ImageView) hasViews.internalFindViewById(R.id.tv_instagram));
        tv_facebook = ((ImageView) hasViews.internalFindViewById(R.id.tv_facebook));
        tv_email = ((ImageView) hasViews.internalFindViewById(R.id.tv_email));
        tv_web = ((ImageView) hasViews.internalFindViewById(R.id.tv_web));
        tv_phone = ((ImageView) hasViews.internalFindViewById(R.id.tv_phone));
        bt_rent = ((Button) hasViews.internalFindViewById(R.id.bt_rent));
        bt_1 = ((Button) hasViews.internalFindViewById(R.id.bt_1));
        bt_2 = ((Button) hasViews.internalFindViewById(R.id.bt_2));
        bt_3 = ((Button) hasViews.internalFindViewById(R.id.bt_3));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are bound only after super.onViewCreated returns, so the parent's view-creation
        // code sees them unset.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PoiFragment>
    {


        @Override
        public PoiFragment build() {
            // Builds this subclass rather than the plain PoiFragment, so the binding above takes
            // place. It uses the arguments the builder has collected.
            PoiFragment_ fragment_ = new PoiFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
