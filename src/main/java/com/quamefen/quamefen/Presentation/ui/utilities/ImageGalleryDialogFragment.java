/*
 * Full-screen dialog that shows a list of image URLs as swipeable pages with a dot indicator.
 * setup supplies the URLs and the starting page, and onSaveInstanceState and onCreate carry them
 * across recreation. onCreateView builds a pager whose adapter makes one ItemImageFragment per
 * URL, and each page loads its image with Glide. The back button dismisses the dialog.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryDialogFragment extends DialogFragment {

    private List<String> urlImages;
    private ViewPager vp_image_gallery;
    private CirclePageIndicator vp_indicator;
    private int position;

    public static ImageGalleryDialogFragment newInstance() {
        ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
        return fragment;
    }

    /**
     * Must be called before the view is created. Both values are kept in the saved state, so a
     * gallery recreated after a rotation or a process restore shows the same images.
     */
    public void setup(List<String> urlImages, int position){
        this.urlImages=urlImages;
        this.position = position;
    }

    @Override
    public void onStart() {
        // getDialog is null when this fragment is shown as plain embedded content rather than as a
        // dialog, and then there is no window to size.
        if (getDialog() == null) {
            return;
        }
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Sized before super.onStart, which shows the dialog, so it opens filling the screen.
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar and a transparent background
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // requestFeature works only before the window's content is set, which DialogFragment does
        // after this method returns.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            urlImages = savedInstanceState.getStringArrayList("urlImages");
            position = savedInstanceState.getInt("position");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies into an ArrayList because the Bundle stores an ArrayList; urlImages must be
        // non-null here, so setup has to run before the state is saved.
        outState.putStringArrayList("urlImages", new ArrayList<>(urlImages));
        outState.putInt("position", position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_gallery_fragment, container, false);

        // Taps outside the images do not close the gallery; only the back button or the system
        // Back key do.
        getDialog().setCanceledOnTouchOutside(false);

        vp_image_gallery =  v.findViewById(R.id.vp_image_gallery);

        vp_indicator =  v.findViewById(R.id.vp_indicator);

        v.findViewById(R.id.bt_back).setOnClickListener(v1 -> dismiss());

        setupViewPager();

        return v;
    }


    private void setupViewPager() {
        // The child fragment manager ties the page fragments to this dialog, and the state adapter
        // lets off-screen pages be destroyed and later restored from their saved state.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Here position is the page index and shadows the field; e.g. with three URLs,
                // page 2 gets urlImages.get(2).
                final ItemImageFragment fragment = new ItemImageFragment();
                fragment.setUrlImage(urlImages.get(position));
                return fragment;
            }

            @Override
            public int getCount() {
                return urlImages.size();
            }
        };
        vp_image_gallery.setAdapter(adapter);

        vp_indicator.setViewPager(vp_image_gallery);
        // Opens the pager on the page given to setup; with position 1 the second image shows
        // first.
        vp_indicator.setCurrentItem(position);
    }


    /**
     * A static nested class with an implicit no-arg constructor, which the system needs to
     * recreate the page after a restore.
     */
    public static class ItemImageFragment extends Fragment{

        private String urlImage;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_fragment_photoview, container, false);

            final ImageView iv_image = (ImageView)v.findViewById(R.id.iv_image);
            // A page restored after a rotation or a process restore takes its URL from the saved state.
            if (savedInstanceState != null) urlImage = savedInstanceState.getString("urlImage");

            // An empty or null URL leaves a blank page and skips Glide.
            if(TextUtils.isEmpty(urlImage)){
                return v;
            }

            Glide.with(getActivity()).load(urlImage).into(iv_image);
            return v;
        }

        public void setUrlImage(String urlImage) {
            this.urlImage = urlImage;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("urlImage", urlImage);
        }
    }



}
