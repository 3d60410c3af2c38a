/*
 * Shows one news item passed in the launching Intent: its title, like count and like state, a
 * photo or video pager, tabs built by NewFragmentsAdapter, and a button that opens the item the
 * news refers to. onCreate reads the "new" and "route" extras, fills the views, then builds the
 * tab pager. The type string ("ruta", "punto", "evento" or "viaje") picks the button label and, on
 * click, which loader runs. A route opens a RouteFragment at once, while a point, event or travel
 * is first fetched with Retrofit and parsed with Gson, then shown as a PoiFragment or a
 * TravelActivity. onPause hides the toolbar button and onStart shows it again with the label for
 * the type.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loicteillard.easytabs.EasyTabs;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.news.viewpager.NewFragmentsAdapter;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewDetailActivity extends BaseActivity {

    private ViewPager viewpager;
    private EasyTabs easyTabs;
    private Toolbar toolbar;
    /**
     * The news item read from the "new" extra in onCreate; the click listener, the tab setup and
     * the photo adapter all read it.
     */
    private New mNew;
    /**
     * Read from the "route" extra and passed only to PhotosFragmentAdapter; it is null when the
     * launching Intent did not set that extra.
     */
    private Ruta mRoute;
    private int MAX_LINES = 3;
    /**
     * Tab labels that show the comment and like counts; setupViewPagerFragments writes them
     * through setTab2Text and setTab3Text.
     */
    private TextView tab2_tv;
    private TextView tab3_tv;
    private ImageView likes_iv;
    /**
     * The item button inside the custom toolbar; showItem_tv below is a separate view in the
     * content layout that gets the same label.
     */
    private TextView show_item_tv;
    private TextView showItem_tv;
    private TextView likes_tv;
    private ViewPager vp_photos;
    /**
     * Play overlay on the photo pager, shown only for video news.
     */
    private FrameLayout play_fl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_detail);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        setSupportActionBar(toolbar);


        // DISPLAY_SHOW_CUSTOM replaces the default title display with the custom toolbar layout
        // set on the next line.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The custom toolbar layout carries filter and SOS icons that are hidden on this screen.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);
        show_item_tv = toolbar.findViewById(R.id.show_item_tv);

        play_fl = findViewById(R.id.play_fl);

        showItem_tv = findViewById(R.id.showItem_tv);
        likes_tv = findViewById(R.id.likes_tv);
        vp_photos = findViewById(R.id.vp_photos);
        likes_iv = findViewById(R.id.likes_iv);

        // Both extras are read as Serializable and cast; either may be null, and only a non-null
        // mNew fills the views below.
        mNew = (New) getIntent().getExtras().getSerializable("new");
        mRoute = (Ruta) getIntent().getExtras().getSerializable("route");

        if (mNew != null) {

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(mNew.getTitulo());
            }

            // Hidden first, then shown again only for video, so a non-video item never keeps the
            // overlay visible.
            play_fl.setVisibility(View.GONE);
            if (mNew.isVideo()) {

                play_fl.setVisibility(View.VISIBLE);
            }

            // For example, 12 likes shows "Likes 12".
            likes_tv.setText("Likes " + mNew.getLikes());

            // The photo pager only gets an adapter when an image path is present; with a null or
            // empty path it stays empty.
            if (mNew.getImagen() != null && !mNew.getImagen().equals("")) {

                List<String> photos = new ArrayList<>();
                // A route news with a placeholder gets the marker entry "ruta" ahead of its image,
                // so its list is ["ruta", image] and the image sits at position 1.
                if (mNew.getType().equals("ruta") && mNew.hasPlaceholder()) {

                    photos.add("ruta");
                }
                photos.add(mNew.getImagen());
                setUpViewPagerPhotos(photos);
            }

            // Starts from the unchecked icon and switches to the filled one only when the user's
            // recorded action is a like.
            likes_iv.setImageDrawable(getResources().getDrawable(R.drawable.like_unchecked));
            if (mNew.getUserAction() != null && mNew.getUserAction() == New.Interaccion.like) {

                likes_iv.setImageDrawable(getResources().getDrawable(R.drawable.like));
            }

            show_item_tv.setVisibility(View.VISIBLE);
            // Each known type labels both item views; any other type hides both.
            if (mNew.getType().equals("ruta")) {

                show_item_tv.setText(R.string.ruta);
                showItem_tv.setText(R.string.ruta);
            } else if (mNew.getType().equals("punto")) {

                show_item_tv.setText(R.string.punto);
                showItem_tv.setText(R.string.punto);
            } else if (mNew.getType().equals("evento")) {

                show_item_tv.setText(R.string.evento);
                showItem_tv.setText(R.string.evento);
            } else if (mNew.getType().equals("viaje")) {

                show_item_tv.setText(R.string.viaje);
                showItem_tv.setText(R.string.viaje);
            } else {

                showItem_tv.setVisibility(View.GONE);
                show_item_tv.setVisibility(View.GONE);
            }
        }

        show_item_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if idclon is null or empty the default value is 1
                int idclon = 1;
                // The value must be a base-10 integer string, because Integer.valueOf throws
                // NumberFormatException otherwise; for example "3" gives idclon 3.
                if (mNew.getIdclon() != null && !mNew.getIdclon().equals("")) {

                    idclon = Integer.valueOf(mNew.getIdclon());
                }

                // Same type order as the labelling above, so each label leads to the matching
                // loader.
                if (mNew.getType().equals("ruta")) {

                    getRoute(mNew.getIdItem(), idclon);
                } else if (mNew.getType().equals("punto")) {

                    getPoint(mNew.getIdItem(), idclon);
                } else if (mNew.getType().equals("evento")) {

                    getEvent(mNew.getIdItem(), idclon);
                } else if (mNew.getType().equals("viaje")) {

                    getTravel(mNew.getIdItem(), idclon);
                } else {

                    showItem();
                }
            }
        });

        tab2_tv = findViewById(R.id.tab2_tv);
        tab3_tv = findViewById(R.id.tab3_tv);

        // Runs after tab2_tv and tab3_tv are looked up, because it writes the counts into them.
        setupViewPagerFragments();
    }

    public void setTab2Text(String num_comments) {

        tab2_tv.setText(num_comments);
    }

    public void setTab3Text(String num_likes) {

        tab3_tv.setText(num_likes);
    }

    private void setupViewPagerFragments() {
        easyTabs = findViewById(R.id.easytabs);
        viewpager = findViewById(R.id.viewpager);
        // The adapter gets the same news item, so every tab page works on the item shown here.
        NewFragmentsAdapter adapter = new NewFragmentsAdapter(getSupportFragmentManager(), mNew);
        viewpager.setAdapter(adapter);
        easyTabs.setViewPager(viewpager);

        // Appending "" turns the int like count into a String; the comment count is already passed
        // as a String.
        setTab3Text(mNew.getLikes() + "");
        setTab2Text(mNew.getNumComments());
    }

    /**
     * The position handed to the click callback indexes into the same photos list, so the gallery
     * opens on the tapped entry.
     */
    protected void setUpViewPagerPhotos(final List<String> photos) {

        PhotosFragmentAdapter photosFragmentAdapter = new PhotosFragmentAdapter(getSupportFragmentManager(), mRoute, mNew);
        photosFragmentAdapter.setup(photos, position -> {

            // A video news opens VideoActivity with the image path as "url" instead of opening the
            // gallery; inside the lambda, this is still the activity.
            if (mNew.isVideo()) {

                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("url", mNew.getImagen());
                startActivity(intent);
            } else {

                ImageGalleryDialogFragment igdf = ImageGalleryDialogFragment.newInstance();
                igdf.setup(photos, position);
                igdf.setCancelable(true);
                igdf.show(getSupportFragmentManager(), igdf.getClass().getSimpleName());
            }
        });

        // Clears any adapter from an earlier call before the new one is attached.
        vp_photos.setAdapter(null);
        vp_photos.setAdapter(photosFragmentAdapter);
    }

    private void showItem() {

        if (!mNew.getType().equals("ruta") && !mNew.getType().equals("punto") && !mNew.getType().equals("evento")) {

            mNew.getType().equals("viaje");
        }
    }

    /**
     * Up navigation just finishes this activity, returning to whatever screen started it, and
     * returns true to mark the event handled.
     */
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // show_item_tv lives in the shared toolbar, so it is hidden while the activity is paused
        // and set up again in onStart.
        if (show_item_tv != null) {

            show_item_tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Repeats the label choice from onCreate for the toolbar button only; on first launch both
        // run one after the other with the same result.
        if (mNew != null && show_item_tv != null) {

            show_item_tv.setVisibility(View.VISIBLE);
            if (mNew.getType().equals("ruta")) {

                show_item_tv.setText(R.string.ruta);
            } else if (mNew.getType().equals("punto")) {

                show_item_tv.setText(R.string.punto);
            } else if (mNew.getType().equals("evento")) {

                show_item_tv.setText(R.string.evento);
            } else if (mNew.getType().equals("viaje")) {

                show_item_tv.setText(R.string.viaje);
            } else {

                show_item_tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * No request is made here: the route id and clone id go to a RouteFragment as arguments, which
     * is then added through addDetailFragment.
     */
    public void getRoute(String routeId, int idclon) {

        Bundle bundle = new Bundle();
        // Key "1" holds the place kind as a TypePlace ordinal.
        bundle.putInt("1", TypePlace.route.ordinal());
        bundle.putSerializable("routeId", routeId);
        // The clone id is stored as a String, for example 1 becomes "1".
        bundle.putSerializable("idclon", "" + idclon);
        RouteFragment routeFragment = RouteFragment_.builder().build();
        routeFragment.setArguments(bundle);
        addDetailFragment(routeFragment);
    }

    //recupera el punto
    public void getPoint(String pointId, int idclon) {

        // The current user's id is required for the point request; without one the method returns
        // without a request and shows no progress.
        String userId = null;
        NewUser user = UserService.getNewUser(this);
        if (user != null && user.getId() != null) {

            userId = user.getId();
        }

        if (userId == null) {

            user = UserService.getNewUser(this);
            if (user != null)
                userId = user.getId();
        }

        if (userId == null) {
            return;
        }

        Call<JsonObject> callPoint = new RestClient().getApiService().getPoint(pointId, userId, "0", "0", idclon);

        // Progress is shown before the asynchronous call; each callback branch below dismisses it.
        showProgress();

        callPoint.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Retrofit gives a null body for non-2xx responses: nothing opens then.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The JsonObject body is turned back into JSON text, and Gson maps it onto a Punto
                // that is passed to PoiFragment under "poi".
                String json = response.body().toString();
                Type founderSetType = new TypeToken<Punto>() {
                }.getType();
                Punto punto = new Gson().fromJson(json, founderSetType);
                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.poi.ordinal());
                bundle.putSerializable("poi", punto);
                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(bundle);
                addDetailFragment(poiFragment);

                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    //recupera el evento
    public void getEvent(String eventId, int idclon) {

        // Unlike the point and travel requests, this one sends no user id.
        Call<JsonObject> callEvent = new RestClient().getApiService().getEvent(eventId, "0", "0", idclon);

        showProgress();

        callEvent.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String json = response.body().toString();
                Type founderSetType = new TypeToken<Evento>() {
                }.getType();
                Evento event = new Gson().fromJson(json, founderSetType);
                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.route.ordinal());
                // The parsed Evento goes under "evento", not "poi", in the PoiFragment arguments.
                bundle.putSerializable("evento", event);
                PoiFragment poiFragment = new PoiFragment();
                poiFragment.setArguments(bundle);
                addDetailFragment(poiFragment);
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });

    }

    //recupera el viaje
    public void getTravel(final String travelId, int idclon) {

        // Without a stored user nothing is requested; the user's id is sent with the travel
        // request.
        NewUser user = UserService.getNewUser(this);
        if (user == null) {
            return;
        }
        Call<JsonObject> callTravel = new RestClient().getApiService().getTravel(travelId, user.getId(), "0", "0", idclon);

        showProgress();

        callTravel.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String json = response.body().toString();
                Type founderSetType = new TypeToken<Viaje>() {
                }.getType();
                Viaje travel = new Gson().fromJson(json, founderSetType);
                // NewDetailActivity.this is needed because inside the anonymous Callback, this
                // refers to the callback, not the activity.
                Intent intent = new Intent(NewDetailActivity.this, TravelActivity.class);
                // The travel opens in its own TravelActivity under the "viaje" extra, not as a
                // fragment in this screen.
                intent.putExtra("viaje", travel);
                startActivity(intent);
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });

    }
}
