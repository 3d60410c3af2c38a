/*
 * Supplies a pager with one page per photo URL. Each page is a PhotoFragment that shows the image
 * with Glide, or a route map for the URL "ruta". setup must supply the URL list and click listener
 * before the pager asks for pages. The constructors can attach a route, which every page receives,
 * and a news item that decides which photo goes first. Pages save their URL, position, route and
 * news item when recreated, and the adapter hands its listener back to restored pages.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Starts empty, so getCount returns 0 until setup supplies the list.
     */
    private List<String> urlPhotos = new ArrayList<>();
    private Ruta newRoute;
    private New mNew;

    private Listener listener;
    public PhotosFragmentAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
    }
    public PhotosFragmentAdapter(FragmentManager supportFragmentManager, Ruta nRoute) {
        super(supportFragmentManager);
        this.newRoute = nRoute;
    }
    public PhotosFragmentAdapter(FragmentManager supportFragmentManager, Ruta nRoute, New nNew) {
        super(supportFragmentManager);
        this.newRoute = nRoute;
        this.mNew = nNew;
    }

    /**
     * Keeps the caller's list itself, so getCount follows later changes to it.
     */
    public void setup(List<String> urlPhotos, Listener listener){
        this.urlPhotos = urlPhotos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PhotoFragment getItem(int position) {
        PhotoFragment photoFragment = new PhotoFragment();
        photoFragment.setup(this.urlPhotos.get(position), position, listener);
        if(this.newRoute != null) photoFragment.setNewRoute(this.newRoute);
        if(this.mNew != null){
            if(!this.mNew.hasPlaceholder()){
                // The first two photos are swapped when the news item has its own image
                if(position == 0 && this.urlPhotos.size() > 1){
                    photoFragment.setNew(this.mNew);
                    photoFragment.setup(this.urlPhotos.get(1), position, listener);
                } else if(position == 1){
                    photoFragment.setup(this.urlPhotos.get(0), position, listener);
                }
            }

        }
        return photoFragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super returns the fragment the fragment manager already holds for this position, and
        // calls getItem only when there is none.
        PhotoFragment photoFragment = (PhotoFragment) super.instantiateItem(container, position);
        // A page the fragment manager restored (rotation, process restore) has no listener of its own
        if (photoFragment.listener == null) photoFragment.listener = listener;
        return photoFragment;
    }

    @Override
    public int getCount() {
        return urlPhotos.size();
    }

    /**
     * One pager page. Its fields are filled through setup, setNewRoute and setNew before it is
     * attached, or from saved state after recreation.
     */
    public static class PhotoFragment extends Fragment{

        private PlaceMapFragment placeMapFragment;
        private String urlPhoto;
        private Listener listener;
        private int position;
        private ImageView iv_photo;
        private Ruta newRoute;
        private New mNew;
        /**
         * When true, a "ruta" page shows its image instead of the route map. It is not saved with
         * the instance state; only onCreateView and setNew set it.
         */
        private boolean hasPlaceholder = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A page restored after a rotation or a process restore takes its values from the saved
            // state, and its listener from the adapter.
            if (savedInstanceState != null) {
                urlPhoto = savedInstanceState.getString("urlPhoto");
                position = savedInstanceState.getInt("position");
                // Keys and types match those written in onSaveInstanceState.
                newRoute = (Ruta) savedInstanceState.getSerializable("newRoute");
                mNew = (New) savedInstanceState.getSerializable("mNew");
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("urlPhoto", urlPhoto);
            outState.putInt("position", position);
            outState.putSerializable("newRoute", newRoute);
            outState.putSerializable("mNew", mNew);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup container_base = (ViewGroup) inflater.inflate(R.layout.photo_fragment, container, false);
            iv_photo = container_base.findViewById(R.id.iv_photo);
            // A null or empty URL leaves the page blank and without click handling.
            if(this.urlPhoto != null && !this.urlPhoto.isEmpty()){
                // The literal "ruta" marks the map page. It shows the route map unless
                // hasPlaceholder is already true, or a news item without its own placeholder is
                // set; in those cases the image view is shown instead.
                if(this.urlPhoto.equals("ruta")) {
                    if(mNew != null){
                        if(!mNew.hasPlaceholder()) {
                            hasPlaceholder = true;
                            iv_photo.setVisibility(View.VISIBLE);
                        }
                    }
                    if(!hasPlaceholder){
                        placeMapFragment = PlaceMapFragment.getInstance();
                        replaceFragment(R.id.map_fragment, placeMapFragment);
                        // The route is handed over after the replace is committed. Commit runs
                        // asynchronously, so the map fragment can receive the route before its
                        // view exists.
                        placeMapFragment.setNewRouteFromNew(this.newRoute);
                        iv_photo.setVisibility(View.GONE);
                    }
                } else iv_photo.setVisibility(View.VISIBLE);
                iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(getActivity()).load(urlPhoto).into(iv_photo);
                // Reports the position given in setup, which can differ from the index of the URL
                // shown. The listener is read at the tap: a restored page gets it from the adapter
                // after its view is made.
                iv_photo.setOnClickListener(v -> {
                    if(listener!=null) listener.onImageClick(position);
                });
            }

            return container_base;
        }

        private void setNewRoute(Ruta newRoute) {
            this.newRoute = newRoute;
        }
        private void setNew(New mNew){
            this.mNew = mNew;
            // A null news item makes a "ruta" page show the image view instead of the map.
            if(mNew == null) hasPlaceholder = true;
        }
        private void setup(String urlPhoto, int position, Listener listener) {
            this.urlPhoto = urlPhoto;
            this.position = position;
            this.listener = listener;
        }

        protected void replaceFragment(int containerViewId, Fragment fragment) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Pops every entry from the child back stack first; the replace itself is not added to
            // the back stack.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment,
                    fragment.getClass().getSimpleName()).commit();
        }
    }
    /**
     * Receives the page position given to setup when a photo is tapped.
     */
    public interface Listener {

        void onImageClick(int position);
    }
}
