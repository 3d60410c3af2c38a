/*
 * Shows the detail screen for one trip (a Viaje) that arrives as the serializable "viaje" extra,
 * filling the views from its fields and wiring the actions on them. onCreate binds the views,
 * reads the extra and calls populateTravelValues. That method shows or hides each section
 * depending on whether the matching field is null, empty or has items, sends an analytics request,
 * and attaches handlers that open a WebViewFragment, start mail or dial intents, or start other
 * activities. The favourite icon and the delete branch of the share dialog call the REST service
 * through RestClient with Retrofit callbacks. The description is collapsed with a clickable label
 * by the static makeTextViewResizable and addClickablePartTextViewResizable pair, which call each
 * other on every tap.
 */
package com.quamefen.quamefen.Presentation.ui.travel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the trip in mTravel for the whole activity lifetime, and every handler reads that one
 * instance. A change made by the favourite callback is therefore seen by later clicks and by the
 * intents that pass the trip on.
 */
public class TravelActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ViewPager vp_photos;
    private TextView tv_name;
    private TextView tv_description;
    private TextView tv_distance;
    private TextView tv_address;
    private TextView tv_email;
    private TextView tv_phone;
    private TextView tv_web;
    private TextView tv_instagram;
    private TextView tv_facebook;
    /**
     * A TextView used as a button that opens the showMoreInfo popup. populateTravelValues hides it
     * when the difficulty is empty and the ramp is "0".
     */
    private  TextView bt_moreInfo;
    /**
     * Bound in onCreate, but populateTravelValues always sets it to GONE.
     */
    private Button bt_rent;
    /**
     * bt_1 to bt_3 are each shown only when their btnNurl is non-null and non-empty. On click, the
     * content of the url decides between a web page, a mail and a phone call.
     */
    private Button bt_1;
    private Button bt_2;
    private Button bt_3;

    /**
     * Public so the static span code can read it through the activity reference. Loaded from
     * resources in onCreate, it is replaced by "" when the description is shorter than 60
     * characters.
     */
    public String viewLessString;
    public String viewMoreString;
    /**
     * Number of description lines shown while collapsed. The span click handler reads it through
     * the activity when it collapses the text again.
     */
    private int MAX_LINES = 5;

    private TextView tv_services;
    private TextView tv_collaborators;
    private TagGroup tag_group;
    private TagGroup tag_group_collaborators;
    private TextView tv_comments_count;

    private TextView tv_booking;
    private ImageView fav_iv;
    private TextView tv_share;

    private TextView tv_dates;

    private  TextView bt_routes;
    private  TextView bt_pois;

    private TextView tv_price;
    private TextView dates_title_tv;
    private TextView price_title_tv;
    /**
     * Always set to GONE by populateTravelValues.
     */
    private View vg_detail;
    private ImageView iv_opened_closed;


    /**
     * Trip shown on this screen, set once from the intent extra. The favourite callback changes
     * its favorito field in place.
     */
    private Viaje mTravel;

    /**
     * Most recent more-info dialog, kept so the custom close label inside it can dismiss it.
     */
    private AlertDialog popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, otherwise every lookup returns
        // null.
        setContentView(R.layout.activity_travel);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM makes the action bar show the custom_toolbar view. The up arrow
        // enabled next is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These three icons belong to the shared custom toolbar layout and are hidden on this
        // screen.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        fav_iv = findViewById(R.id.fav_iv);
        vp_photos = findViewById(R.id.vp_photos);
        tv_name = findViewById(R.id.tv_name);
        tv_description = findViewById(R.id.tv_description);
        tv_distance = findViewById(R.id.tv_distance);
        tv_address = findViewById(R.id.tv_address);
        tv_email = findViewById(R.id.tv_email);
        tv_phone = findViewById(R.id.tv_phone);
        tv_web = findViewById(R.id.tv_web);
        tv_instagram = findViewById(R.id.tv_instagram);
        tv_facebook = findViewById(R.id.tv_facebook);
        tv_services = findViewById(R.id.tv_services);
        tag_group = findViewById(R.id.tag_group);
        tv_collaborators = findViewById(R.id.tv_collaborators);
        tag_group_collaborators = findViewById(R.id.tag_group_collaborators);
        bt_rent = findViewById(R.id.bt_rent);
        bt_routes = findViewById(R.id.bt_routes);
        tv_share = findViewById(R.id.tv_share);
        tv_booking = findViewById(R.id.tv_booking);
        tv_dates = findViewById(R.id.tv_dates);
        tv_price = findViewById(R.id.tv_price);
        dates_title_tv = findViewById(R.id.dates_title_tv);
        price_title_tv = findViewById(R.id.price_title_tv);
        vg_detail = findViewById(R.id.vg_detail);
        bt_pois = findViewById(R.id.bt_pois);
        bt_moreInfo = findViewById(R.id.bt_moreInfo);

        bt_1 = findViewById(R.id.bt_1);
        bt_2 = findViewById(R.id.bt_2);
        bt_3 = findViewById(R.id.bt_3);

        // The activity must be started with extras holding a Viaje under "viaje"; without them
        // this line throws and nothing below runs.
        mTravel = (Viaje) getIntent().getExtras().getSerializable("viaje");

        // Both labels are loaded before populateTravelValues, because that method may clear them
        // and passes viewMoreString to the collapse code.
        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);

        // Runs only after every view field is bound and mTravel is set, because it reads and
        // changes all of them directly.
        populateTravelValues();

        bt_moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreInfo();
            }
        });
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Toggles the favourite on the server, and changes the local flag and icon only after a
        // reply with a body.
        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewUser user = UserService.getNewUser(TravelActivity.this);
                String userId = null;
                // The id is taken from the stored user when both the user and its id are non-null.
                if (user != null && user.getId() != null) {
                    userId = user.getId();
                }
                if (userId == null)
                    userId = UserService.getNewUser(TravelActivity.this).getId();
                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("idusuario", userId);
                    jsonObject.addProperty("lang", "es");
                    jsonObject.addProperty("idviaje", mTravel.getId());
                    jsonObject.addProperty("idclon", mTravel.getClon());


                    // favorito is kept as the string "0" or "1", and the request asks for the
                    // opposite state. "0" sends true, any other non-null value sends false, and
                    // null sends true.
                    if (mTravel.getFavorito() != null) {
                        if (mTravel.getFavorito().equals("0"))
                            jsonObject.addProperty("favorito", true);
                        else
                            jsonObject.addProperty("favorito", false);
                    } else {
                        jsonObject.addProperty("favorito", true);
                    }

                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
                // The request runs asynchronously, and Retrofit on Android delivers the callback
                // on the main thread, so the icon can be changed inside it.
                new RestClient().getApiService()
                        .setFavorite(jsonObject)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // A reply without a body is ignored, leaving both the local flag
                                // and the icon as they were.
                                if (response.body() == null)
                                    return;
                                // The flag and icon are flipped only here, after the server
                                // answered, so the icon follows the last confirmed state. When
                                // favorito is null, nothing local changes even though the request
                                // was sent with true.
                                if (mTravel.getFavorito() != null) {
                                    if (mTravel.getFavorito().equals("0")) {
                                        mTravel.setFavorito("1");
                                        fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav_full));
                                    } else {
                                        mTravel.setFavorito("0");
                                        fav_iv.setImageDrawable(getResources().getDrawable(R.drawable.fav));
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // A failure is only logged, and the icon keeps its previous state.
                                Log.e("onFailure", t.toString());
                            }

                        });

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Reuses the point-of-interest detail menu and hides its email, call and share items.
        // Returning true lets the remaining items show.
        getMenuInflater().inflate(R.menu.menu_poi_detail, menu);

        menu.findItem(R.id.action_send_email).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        return true;
    }
    /** More info about Travel*/
    public void showMoreInfo() {
        // Builds a new dialog on each call from the popup_more_info_travel layout, filled with the
        // trip's difficulty, distance and ramp.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        View customView = LayoutInflater.from(this).inflate(R.layout.popup_more_info_travel, null);

        TextView difficulty = customView.findViewById(R.id.tv_difficulty);
        difficulty.setText(mTravel.getDificultad());

        TextView distance = customView.findViewById(R.id.tv_distance);
        distance.setText(mTravel.getDistancia());

        TextView ramp = customView.findViewById(R.id.tv_ramp);
        ramp.setText(mTravel.getDesnivel());

        TextView close = customView.findViewById(R.id.tv_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popup is assigned before show() at the end of this method, so it already holds
                // this dialog when the label is tapped.
                if (popup != null) {
                    popup.dismiss();
                }
            }
        });

        builder.setView(customView);
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The created dialog is stored before it is shown so the close label can dismiss it. A
        // later call replaces the reference with the new dialog.
        popup = builder.create();
        popup.show();
    }



    public void populateTravelValues() {
        // All three buttons start hidden, and each is shown below only when its url is non-null
        // and non-empty.
        bt_1.setVisibility(View.GONE);
        bt_2.setVisibility(View.GONE);
        bt_3.setVisibility(View.GONE);

        // An analytics request is sent every time the trip values are populated.
        analytics();

        // Routing at click time is by substring. A url containing "http" opens a WebViewFragment;
        // otherwise one containing "@" starts a mailto ACTION_SENDTO, and anything else dials
        // "tel:" plus the value. For example, a value holding both "http" and "@" opens the web
        // page, and a plain digit string such as 600123123 dials tel:600123123.
        if (mTravel.getBtn1url() != null) {
            if (!mTravel.getBtn1url().equals("")) {

                    bt_1.setVisibility(View.VISIBLE);
                    bt_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The url is read again from mTravel when the button is clicked, not
                            // captured when the handler is bound.
                            String url = mTravel.getBtn1url();
                            if (url.contains("http")) {
                                Bundle arguments = new Bundle();
                                // The fragment receives the ordinal of TypePlace.poi under the key
                                // "1" and the address under "url".
                                arguments.putInt("1", TypePlace.poi.ordinal());
                                arguments.putString("url", url);
                                Fragment fragment = new WebViewFragment();
                                fragment.setArguments(arguments);
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                // The fragment is added over android.R.id.content, covering this
                                // screen, and is put on the back stack so Back removes it. The
                                // home button handler removes it too.
                                ft.add(android.R.id.content, fragment);
                                ft.addToBackStack(null);
                                ft.commit();
                            }else if (url.contains("@")){
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto",url, null));
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + url));
                                startActivity(intent);
                            }

                        }
                    });


                }
            // The title is applied even when the url is empty, but in that case the button stays
            // hidden.
            if (mTravel.getBtn1titulo() != null) {
                bt_1.setText(mTravel.getBtn1titulo());
            }
        }

        // Same visibility and routing rules as bt_1, using the btn2 fields.
        if (mTravel.getBtn2url() != null) {
            if (!mTravel.getBtn2url().equals("")) {
                    bt_2.setVisibility(View.VISIBLE);
                    bt_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = mTravel.getBtn2url();
                            if (url.contains("http")) {
                                Bundle arguments = new Bundle();
                                arguments.putInt("1", TypePlace.poi.ordinal());
                                arguments.putString("url", url);
                                Fragment fragment = new WebViewFragment();
                                fragment.setArguments(arguments);
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(android.R.id.content, fragment);
                                ft.addToBackStack(null);
                                ft.commit();
                            }else if (url.contains("@")){
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto",url, null));
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + url));
                                startActivity(intent);
                            }

                        }
                    });
            }

            if (mTravel.getBtn2titulo() != null) {
                bt_2.setText(mTravel.getBtn2titulo());
            }
        }

        // Same visibility and routing rules as bt_1, using the btn3 fields.
        if (mTravel.getBtn3url() != null) {
            if (!mTravel.getBtn3url().equals("")) {
                    bt_3.setVisibility(View.VISIBLE);
                    bt_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = mTravel.getBtn3url();
                            if (url.contains("http")) {
                                Bundle arguments = new Bundle();
                                arguments.putInt("1", TypePlace.poi.ordinal());
                                arguments.putString("url", url);
                                Fragment fragment = new WebViewFragment();
                                fragment.setArguments(arguments);
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(android.R.id.content, fragment);
                                ft.addToBackStack(null);
                                ft.commit();
                            }else if (url.contains("@")){
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto",url, null));
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + url));
                                startActivity(intent);
                            }

                        }
                    });


                }
                // The title is set only when a btn3 url is present, matching the nesting of the
                // other two buttons.
                if (mTravel.getBtn3titulo() != null) {
                    bt_3.setText(mTravel.getBtn3titulo());
                }
            }

            // Both tag sections start hidden and are shown further down only when their lists have
            // items.
            tv_services.setVisibility(View.GONE);
            tv_collaborators.setVisibility(View.GONE);
            tag_group.setVisibility(View.GONE);
            tag_group_collaborators.setVisibility(View.GONE);


            vg_detail.setVisibility(View.GONE);

            // The more-info entry is hidden only when both conditions hold: the difficulty is ""
            // and the ramp is exactly "0". Any other combination keeps it visible.
            if (mTravel.getDificultad().equals("")&& mTravel.getDesnivel().equals("0")) {
                bt_moreInfo.setVisibility(View.GONE);
            }



        // The carousel receives the trip's list of photo and video urls.
        setUpViewPagerPhotos(mTravel.getUrlsFotos());

        tv_name.setText(mTravel.getTitulo());
        // The distance label is always blanked here.
        tv_distance.setText("");

        // Only the visibility of the email and phone views is changed here, when their fields are
        // non-empty.
        if (mTravel.getMail() != null) {
            if (!mTravel.getMail().equals(""))
                tv_email.setVisibility(View.VISIBLE);
        }

        if (mTravel.getTelefono() != null) {
            if (!mTravel.getTelefono().equals(""))
                tv_phone.setVisibility(View.VISIBLE);
        }


        // Tags come from getServiciosStrings, and the section is shown only for a non-null list
        // with at least one entry.
        if (mTravel.getServicios() != null && mTravel.getServicios().size() > 0) {
            tv_services.setVisibility(View.VISIBLE);
            tag_group.setVisibility(View.VISIBLE);
            tag_group.setTags(mTravel.getServiciosStrings());
        }

        if (mTravel.getColaboradores() != null && mTravel.getColaboradores().size() > 0) {
            tv_collaborators.setVisibility(View.VISIBLE);
            tag_group_collaborators.setVisibility(View.VISIBLE);
            tag_group_collaborators.setTags(mTravel.getColaboradoresStrings());
        }


        // The price title is hidden first and shown only together with a non-empty price.
        price_title_tv.setVisibility(View.GONE);
        if (mTravel.getPrecio() != null) {
            if (!mTravel.getPrecio().equals("")) {
                tv_price.setText(mTravel.getPrecio());
                price_title_tv.setVisibility(View.VISIBLE);
            }
        }

        // The dates title follows the same rule as the price title, using fecha.
        dates_title_tv.setVisibility(View.GONE);
        if (mTravel.getFecha() != null) {
            if (!mTravel.getFecha().equals("")) {
                tv_dates.setText(mTravel.getFecha());
                dates_title_tv.setVisibility(View.VISIBLE);
            }

        }

        // The text has to be in the view before makeTextViewResizable runs, because that method
        // stores it in the view's tag as the full text.
        tv_description.setText(mTravel.getInformacion());
        // Below 60 characters both labels become "", so the collapse code appends only a space and
        // no visible label. Because the activity fields are changed, later span clicks also use
        // the empty strings.
        if(mTravel.getInformacion().length()<60){
            viewLessString = "";
            viewMoreString = "";
        }
        // viewMore true makes the appended label expand the text when tapped.
        makeTextViewResizable(this, tv_description, MAX_LINES, viewMoreString, true);

        bt_rent.setVisibility(View.GONE);

        // The registration link always opens in a WebViewFragment with the same arguments as the
        // buttons, without checking the url scheme. The view is hidden when the url is null or
        // empty.
        if (mTravel.getUrlinscripcion() != null) {
            if (!mTravel.getUrlinscripcion().equals("")) {
                tv_booking.setVisibility(View.VISIBLE);
                tv_booking.setText(R.string.inscripcion);
                tv_booking.setOnClickListener(v -> {
                    String url = mTravel.getUrlinscripcion();
                    Bundle arguments = new Bundle();
                    arguments.putInt("1", TypePlace.poi.ordinal());
                    arguments.putString("url", url);
                    Fragment fragment = new WebViewFragment();
                    fragment.setArguments(arguments);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                });
            } else tv_booking.setVisibility(View.GONE);
        } else tv_booking.setVisibility(View.GONE);

        // Routes and points both open PointRoutesActivity with the whole trip as the "travel"
        // extra. The points button also adds showPois=true, and each button shows only when its
        // list has at least one item.
        bt_routes.setVisibility(View.GONE);
        if (mTravel.getRutas() != null ) {
            if(mTravel.getRutas().size()>0) {
                bt_routes.setVisibility(View.VISIBLE);
                bt_routes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TravelActivity.this, PointRoutesActivity.class);
                        intent.putExtra("travel", mTravel);
                        startActivity(intent);

                    }
                });
            }
        }
        bt_pois.setVisibility(View.GONE);
        if (mTravel.getPuntos() != null ) {
            if(mTravel.getPuntos().size()>0) {
                bt_pois.setVisibility(View.VISIBLE);
                bt_pois.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TravelActivity.this,PointRoutesActivity.class);
                        intent.putExtra("travel",mTravel);
                        intent.putExtra("showPois",true);
                        startActivity(intent);

                    }
                });
            }
        }

        // The full icon is set only for "1"; any other value keeps the drawable from the layout.
        if (mTravel.getFavorito() != null) {
            if (mTravel.getFavorito().equals("1"))
                fav_iv.setImageResource(R.drawable.fav_full);
        }
    }
    /**
     * Sends a view record for this trip without waiting for the result, since both callbacks are
     * empty. Only idviaje carries a value, the other ids are "", and clon is fixed at 1. A stored
     * user must exist, since getId() is called on it directly.
     */
    public void analytics(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("idUser", UserService.getNewUser(this).getId());
        jsonObject.addProperty("idpunto", "");
        jsonObject.addProperty("idruta", "");
        jsonObject.addProperty("idevento", "");
        jsonObject.addProperty("idviaje",mTravel.getId());
        jsonObject.addProperty("clon",1);

        new RestClient().getApiService()
                .analytics(jsonObject)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
    }


    //viewMore
    public static void makeTextViewResizable(final TravelActivity act, final TextView tv,
                                             final int maxLine, final String expandText, final boolean viewMore) {
        // The tag is set only on the first call, so it keeps the full original text. Later calls
        // reuse it, letting an expand restore text that an earlier collapse truncated.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        // Waits for layout so that getLayout() and getLineCount() hold real values. The listener
        // removes itself first, so each call cuts the text once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                String text;
                int lineEndIndex;

                // maxLine 0 keeps only the first line, shortened so the label fits. If that line
                // ends at 50 and the label has 9 characters, subSequence(0, 42) is kept and " "
                // plus the label is appended.
                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv
                            .getText()
                            .subSequence(0, lineEndIndex - expandText.length() + 1)
                            + " " + expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    // Cuts at the end of line maxLine - 1. With MAX_LINES 5, line index 4 ending
                    // at 300 and a 9-character label, the first 292 characters are kept before " "
                    // and the label.
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    // With an empty label the cut can pass the end when the text has just maxLine
                    // lines.
                    text = tv
                            .getText()
                            .subSequence(0, Math.min(lineEndIndex - expandText.length() + 1, tv.getText().length()))
                            + " " + expandText;
                } else {
                    // Reached for maxLine -1, used after an expand, and for text with fewer than
                    // maxLine lines. The whole laid-out text is kept and the label is appended.
                    lineEndIndex = tv.getLayout().getLineEnd(
                            tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex) + " "
                            + expandText;
                }
                // The plain cut text is set first, then read back and parsed with Html.fromHtml
                // before the spans are added.
                tv.setText(text);
                // LinkMovementMethod is what passes taps on to the ClickableSpan; without it the
                // label would not react.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(act, Html.fromHtml(tv.getText()
                                        .toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Makes the first occurrence of the label clickable and colours the last label-length
     * characters. A tap swaps between the expanded and collapsed forms.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final TravelActivity act, final Spanned strSpanned,
                                                                            final TextView tv, final int maxLine, final String spanableText,
                                                                            final boolean viewMore) {

        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        // The clickable span covers the first place the label text is found in the string.
        if (str.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // A tap restores the full text from the tag and then runs the layout step
                    // again. The expanded form uses -1 with the view-less label, and the collapsed
                    // form uses MAX_LINES with the view-more label, so each tap flips the state.
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    String viewLess = act.viewLessString;
                    String viewMoreText = act.viewMoreString;
                    if (viewMore) {
                        makeTextViewResizable(act, tv, -1, viewLess, false);
                    } else {
                        makeTextViewResizable(act, tv, act.MAX_LINES, viewMoreText, true);
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        // The label was appended at the end, so the last spanableText.length() characters are
        // coloured. The guard skips colouring when the text is no longer than the label.
        if (strSpanned.length() > spanableText.length()) {
            ssb.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.color_primary)), strSpanned.length() - spanableText.length(), strSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;

    }
    /** Carrousel*/
    protected void setUpViewPagerPhotos(final List<String> photosList) {
        // Sets up the photo pager. A tapped item opens as a video or in an image gallery dialog,
        // depending on its url.
        PhotosFragmentAdapter pagerAdapter = new PhotosFragmentAdapter(getSupportFragmentManager());


        pagerAdapter.setup(photosList, position -> {
            String element = photosList.get(position);
            // The check is a lowercase substring test, so "clip.MP4" counts as a video, and so
            // does any url with ".mov", ".mp4" or ".ogg" anywhere in it. Every other url opens the
            // gallery at the tapped position.
            if (element.toLowerCase().contains(".mov") || element.toLowerCase().contains(".mp4") || element.toLowerCase().contains(".ogg")) {
                Intent intent = new Intent(TravelActivity.this, VideoActivity.class);
                intent.putExtra("url", element);
                startActivity(intent);
            } else {
                ImageGalleryDialogFragment fragment = ImageGalleryDialogFragment.newInstance();
                fragment.setup(photosList, position);
                fragment.setCancelable(true);
                fragment.show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
            }
        });

        vp_photos.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // For the up arrow, the last entry of getFragments() is treated as the top fragment. If
        // the back stack is non-empty and that fragment is a WebViewFragment, it is removed and
        // the method returns false; otherwise the activity finishes.
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            boolean isWebViewOpened = false;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment fr = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
                if (fr instanceof WebViewFragment) {
                    ft.remove(fr).commit();
                    isWebViewOpened = true;
                }
            }

            if (!isWebViewOpened) {
                finish();
                return true;
            }

            return false;
        }

        // Items other than the up arrow go to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }
    /**
     * Offers two choices: share the slug with another app, or publish the trip to the wall or
     * remove it from the wall, depending on its shared flag.
     */
    private void share() {
        boolean isShared = false;
        String idviaje = "";
        // The id is filled in only when the shared flag is non-null, and the trip counts as shared
        // only when that flag is "1".
        if (mTravel!=null&& mTravel.getShared() != null) {
            idviaje = mTravel.getId();
            isShared = mTravel.getShared().equals("1");
        }
        final boolean shared = isShared;
        final String idviajef = idviaje;
        // The positive button reads "remove" for a shared trip and "publish" otherwise, matching
        // the branch it runs.
        int label = isShared? R.string.eliminarMuro:R.string.publicarMuro;
        new AlertDialog.Builder(this,R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the slug as plain text through ACTION_SEND, and does nothing when
                        // the trip or its slug is null.
                        if (mTravel != null && mTravel.getSlug() != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, mTravel.getSlug());
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);

                        }
                    }
                })
                .setPositiveButton(getResources().getString(label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A shared trip sends deleteShare with only idviaje and the user id filled
                        // in. The reply is not used, and the local shared flag is left unchanged.
                        if(shared) {
                            // The request is skipped when no stored user exists.
                            if(UserService.getNewUser(TravelActivity.this) != null) {
                                NewUser user = UserService.getNewUser(TravelActivity.this);
                                JsonObject jsonObject = new JsonObject();
                                try {

                                    jsonObject.addProperty("idUser", user.getId());
                                    jsonObject.addProperty("idruta", "");
                                    jsonObject.addProperty("idpunto", "");
                                    jsonObject.addProperty("idevento", "");
                                    jsonObject.addProperty("idgrupo", "");
                                    jsonObject.addProperty("idquedada", "");
                                    jsonObject.addProperty("idviaje", idviajef);
                                    jsonObject.addProperty("comentario", "");
                                    jsonObject.addProperty("idmuro", "");
                                    jsonObject.addProperty("lang", "es");
                                    jsonObject.addProperty("clon", 1);


                                } catch (JsonIOException e) {
                                    e.printStackTrace();
                                }
                                new RestClient().getApiService()
                                        .deleteShare(jsonObject)
                                        .enqueue(new Callback<JsonObject>() {
                                            @Override
                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                if (response.body() == null)
                                                    return;

                                            }
                                            @Override
                                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                            }
                                        });
                            }
                        }
                        else {

                            // A trip that is not shared goes to PublishActivity, passed as the
                            // "viaje" extra.
                            if (mTravel != null) {
                                Intent publishIntent = new Intent(TravelActivity.this, PublishActivity.class);
                                publishIntent.putExtra("viaje",mTravel);
                                startActivity(publishIntent);
                            }
                        }
                    }
                })
                .show();
    }

}
