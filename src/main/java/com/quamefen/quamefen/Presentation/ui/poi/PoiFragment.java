/*
 * Shows the detail screen for either a point of interest or an event, taken from the "poi" or
 * "evento" argument; when both are present only the point is used. onCreateView binds the views,
 * stores the item in newPoi or evento, and fills the screen through populateNewPoiValues or
 * populateNewEventoValues. The click handlers later read these two fields to decide what to open
 * or send. Favorite toggling, wall sharing and view analytics are posted as JSON through
 * RestClient, and the favorite icon changes only after a reply. The description is collapsed to
 * MAX_LINES lines with a tappable label by makeTextViewResizable and
 * addClickablePartTextViewResizable, which call each other to switch between collapsed and
 * expanded.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Poi;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.GoogleAnalyticsService;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;

import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PoiFragment extends BaseFragment {

    /**
     * Used as a Bundle key, not a value: showWebview stores the ordinal of TypePlace.poi under it
     * for the web view fragment.
     */
    public static final String ARG_TYPE_PLACE = "1";

    private Menu menu;

    protected ImageView fav_iv;
    protected ImageView share_iv;
    protected ViewPager vp_photos;
    protected TextView tv_name;
    protected TextView tv_description;
    protected TextView tv_distance;
    protected TextView tv_address;
    protected ImageView tv_email;
    protected ImageView tv_phone;
    protected ImageView tv_web;
    protected ImageView tv_twitter;
    protected ImageView tv_instagram;
    protected ImageView tv_facebook;
    protected TextView tv_services;
    protected TagGroup tag_group;
    protected Button bt_rent;
    protected TextView bt_routes;
    protected View vg_detail;
    private Poi poi;
    /**
     * The point being shown, set once in onCreateView from the "poi" argument. When it is non-null
     * it wins over evento in every handler that checks both.
     */
    private Punto newPoi;
    /**
     * Read from the "showLocation" argument and true when absent; false hides the map button and
     * the distance.
     */
    private boolean showLocation;
    /**
     * The event being shown. It is read from the arguments only when no point was passed, so it
     * stays null whenever newPoi is set.
     */
    private Evento evento;
    protected View bt_comments;

    protected TextView tv_comments_count;
    protected TextView bt_map;
    protected Button bt_1;
    protected Button bt_2;
    protected Button bt_3;
    protected String share_message;
    protected String share_poi_message;
    protected String send_email;

    protected ImageView iv_score_0;
    protected ImageView iv_score_1;
    protected ImageView iv_score_2;
    protected ImageView iv_score_3;
    protected ImageView iv_score_4;
    protected ImageView iv_score_5;
    protected ImageView iv_opened_closed;

    /**
     * Labels for the collapsed and expanded description. They are public so the static resize
     * helpers can read them through the fragment reference, and populateNewPoiValues empties both
     * for short descriptions.
     */
    public String viewLessString;
    public String viewMoreString;
    protected int white;
    /**
     * Number of description lines shown while collapsed; the expand/collapse click handler reads
     * it again to collapse back.
     */
    private int MAX_LINES = 5;
    private GoogleAnalyticsService googleAnalytics;

    /**
     * Opens a URL inside the app by adding a WebViewFragment as a detail fragment, with the place
     * type and the URL in its arguments. The custom buttons, the rental button and the event
     * registration button use it.
     */
    public void showWebview(String url) {
        Bundle b = new Bundle();
        b.putInt(ARG_TYPE_PLACE, TypePlace.poi.ordinal());
        b.putString("url", url);
        WebViewFragment f = new WebViewFragment();
        f.setArguments(b);
        addDetailFragment(f);
    }


    /**
     * Inflates the layout, binds the views and fills them from the arguments. The getArguments
     * result is dereferenced, so the fragment must be created with an arguments Bundle. The item
     * fields are assigned before the populate methods run, because those methods and their
     * analytics calls read newPoi and evento and not only their parameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poi, container, false);

        googleAnalytics = new GoogleAnalyticsService();
        fav_iv = (ImageView) v.findViewById(R.id.fav_iv);
        share_iv = (ImageView) v.findViewById(R.id.share_iv);
        vp_photos = (ViewPager) v.findViewById(R.id.vp_photos);
        tv_name = (TextView) v.findViewById(R.id.tv_name);
        tv_description = (TextView) v.findViewById(R.id.tv_description);
        tv_distance = (TextView) v.findViewById(R.id.tv_distance);
        tv_address = (TextView) v.findViewById(R.id.tv_address);
        tv_email = (ImageView) v.findViewById(R.id.tv_email);
        tv_phone = (ImageView) v.findViewById(R.id.tv_phone);
        tv_web = (ImageView) v.findViewById(R.id.tv_web);
        tv_twitter = (ImageView) v.findViewById(R.id.tv_twitter);
        tv_instagram = (ImageView) v.findViewById(R.id.tv_instagram);
        tv_facebook = (ImageView) v.findViewById(R.id.tv_facebook);
        tv_services = (TextView) v.findViewById(R.id.tv_services);
        tag_group = (TagGroup) v.findViewById(R.id.tag_group);
        bt_rent = (Button) v.findViewById(R.id.bt_rent);
        bt_routes = (TextView) v.findViewById(R.id.bt_routes);

        vg_detail = v.findViewById(R.id.vg_detail);
        bt_comments = v.findViewById(R.id.bt_comments);
        tv_comments_count = (TextView) v.findViewById(R.id.tv_comments_count);
        bt_map = (TextView) v.findViewById(R.id.bt_map);
        bt_1 = (Button) v.findViewById(R.id.bt_1);
        bt_2 = (Button) v.findViewById(R.id.bt_2);
        bt_3 = (Button) v.findViewById(R.id.bt_3);

        Bundle args = getArguments();
        // The point is tried first and the event is read only if no point was passed, so at most
        // one of the two populate methods runs.
        newPoi = (Punto) args.getSerializable("poi");
        if (newPoi != null)
            populateNewPoiValues(newPoi);
        else {
            evento = (Evento) args.getSerializable("evento");
            if (evento != null)
                populateNewEventoValues(evento);
        }

        // This runs after the populate step, so hiding the map button and the distance here
        // overrides whatever the populate method set.
        showLocation = args.getBoolean("showLocation", true);
        if (!showLocation) {
            bt_map.setVisibility(View.GONE);
            tv_distance.setVisibility(View.GONE);
        }

        // For a point the map opens as a detail fragment inside this screen; for an event it opens
        // PointRoutesActivity with the event as an extra. Nothing happens if neither item is set.
        bt_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newPoi != null) {
                    Bundle b = new Bundle();
                    b.putSerializable("poi", newPoi);
                    PoiMapFragment f = new PoiMapFragment();
                    f.setArguments(b);
                    addDetailFragment(f);
                } else {
                    if (evento != null) {
                        Intent i = new Intent(getActivity(), PointRoutesActivity.class);
                        i.putExtra("evento", evento);
                        startActivity(i);
                    }
                }
            }
        });
        // Opens the comments fragment with the current point in its arguments; for events
        // populateNewEventoValues hides this button.
        bt_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle b = new Bundle();
                b.putSerializable("poi", newPoi);
                String title = getActivity().getResources().getString(R.string.comments);

                CommentFragment f = new CommentFragment();
                f.setArguments(b);
                addDetailFragment(f);
            }
        });


        // The share icon and the share menu item open the same dialog.
        share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });


        // Builds the favorite request for whichever item is shown. The value sent is the inverse
        // of the stored flag: "0" sends true, any other non-null value sends false, and null sends
        // true. Example: with favorito "0" the request carries true, and after a reply with a body
        // the flag becomes "1" and the full heart icon is shown.
        fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user id comes from the stored user; a second lookup is made only when the
                // first result had no id.
                String userId = null;
                NewUser u = UserService.getNewUser(getActivity());
                if (u != null && u.getId() != null)
                    userId = u.getId();

                if (userId == null)
                    userId = UserService.getNewUser(getActivity()).getId();

                // The JSON keys depend on the item kind: a point sends idpunto, an event sends
                // idevento, and each also sends its clon value.
                JsonObject j = new JsonObject();
                try {
                    if (newPoi != null) {
                        j.addProperty("idpunto", newPoi.getId());
                        j.addProperty("idclon", newPoi.getClon());
                        if (newPoi.getFavorito() != null) {
                            if (newPoi.getFavorito().equals("0"))
                                j.addProperty("favorito", true);
                            else
                                j.addProperty("favorito", false);
                        } else {
                            j.addProperty("favorito", true);
                        }
                    } else if (evento != null) {
                        j.addProperty("idevento", evento.getId());
                        j.addProperty("idclon", evento.getClon());

                        if (evento.getFavorito() != null) {
                            if (evento.getFavorito().equals("0"))
                                j.addProperty("favorito", true);
                            else
                                j.addProperty("favorito", false);
                        } else
                            j.addProperty("favorito", true);


                    }
                    // The user id and the language are added for both item kinds, and the language
                    // is fixed to "es".
                    j.addProperty("idusuario", userId);
                    j.addProperty("lang", "es");


                } catch (JsonIOException e1) {
                    e1.printStackTrace();
                }
                // The request is sent asynchronously, so the click returns at once; a failure is
                // only logged and leaves the flag and the icon unchanged.
                RestClient rc = new RestClient();
                rc.getApiService().setFavorite(j).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The local flag and icon change only after a response with a body. If the
                        // favorite value is null, the request is still sent but nothing is flipped
                        // locally. The else-if is reached only when newPoi is null. The icon is set
                        // by resource id, which needs no attached fragment if the user has left.
                        if (response.body() != null) {
                            if (newPoi != null) {
                                if (newPoi.getFavorito() != null) {
                                    if (newPoi.getFavorito().equals("0")) {
                                        newPoi.setFavorito("1");
                                        fav_iv.setImageResource(R.drawable.fav_full);
                                    } else {
                                        newPoi.setFavorito("0");
                                        fav_iv.setImageResource(R.drawable.fav);
                                    }
                                }
                            } else if (evento.getFavorito() != null) {
                                if (evento.getFavorito().equals("0")) {
                                    evento.setFavorito("1");
                                    fav_iv.setImageResource(R.drawable.fav_full);
                                } else {
                                    evento.setFavorito("0");
                                    fav_iv.setImageResource(R.drawable.fav);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("onFailure", t.toString());
                    }
                });
            }
        });

        // Lets this fragment add menu_poi_detail to the options menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Fills the screen from a point. Each optional view is first hidden or reset and is shown only
     * when its field is non-null and non-empty, so a point with no phone, web or services shows
     * none of those controls. Some click handlers read newPoi at click time and others read the
     * poi parameter. Both refer to the same object, because onCreateView passes newPoi here.
     */
    private void populateNewPoiValues(final Punto poi) {

        final String title = poi.getTitle();
        // Each fill sends two view records: a screen hit carrying the title through
        // GoogleAnalyticsService, and a backend record through analyticsPunto, which needs newPoi
        // already assigned.
        googleAnalytics.send(getActivity(), getString(R.string.ga_screen_poi, title));
        analyticsPunto();

        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);

        // The three custom buttons start hidden, and each is shown only when its URL is non-empty.
        bt_1.setVisibility(View.GONE);
        bt_2.setVisibility(View.GONE);
        bt_3.setVisibility(View.GONE);

        if (poi.getBtn1url() != null) {
            if (!poi.getBtn1url().equals("")) {
                bt_1.setVisibility(View.VISIBLE);

                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String btnUrl = newPoi.getBtn1url();
                        if (btnUrl.contains("http")) {
                            showWebview(btnUrl);
                        } else if (btnUrl.contains("@")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", btnUrl, null));
                            startActivity(Intent.createChooser(emailIntent, send_email));

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + btnUrl));
                            startActivity(callIntent);

                        }

                    }
                });
            }
            // The title is applied whenever the URL field is non-null, even if an empty URL left
            // the button hidden.
            if (poi.getBtn1titulo_es() != null)
                bt_1.setText(poi.getBtn1titulo_es());
        }
        if (poi.getBtn2url() != null) {
            if (!poi.getBtn2url().equals("")) {
                bt_2.setVisibility(View.VISIBLE);
                // Same dispatch as the first button, reading the second URL from newPoi at click
                // time.
                bt_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String btnUrl = newPoi.getBtn2url();
                        if (btnUrl.contains("http")) {
                            showWebview(btnUrl);
                        } else if (btnUrl.contains("@")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", btnUrl, null));
                            startActivity(Intent.createChooser(emailIntent, send_email));

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + btnUrl));
                            startActivity(callIntent);

                        }

                    }
                });
            }
            if (poi.getBtn2titulo_es() != null)
                bt_2.setText(poi.getBtn2titulo_es());

        }
        if (poi.getBtn3url() != null) {
            if (!poi.getBtn3url().equals("")) {
                bt_3.setVisibility(View.VISIBLE);
                // Same dispatch as the first button, reading the third URL from newPoi at click
                // time.
                bt_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String btnUrl = newPoi.getBtn3url();
                        if (btnUrl.contains("http")) {
                            showWebview(btnUrl);
                        } else if (btnUrl.contains("@")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", btnUrl, null));
                            startActivity(Intent.createChooser(emailIntent, send_email));

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + btnUrl));
                            startActivity(callIntent);

                        }

                    }
                });
            }
            if (poi.getBtn3titulo_es() != null)
                bt_3.setText(poi.getBtn3titulo_es());

        }
        setUpViewPagerPhotos(poi.getFotos());
        tv_name.setText(poi.getTitle());
        tv_distance.setText(poi.getDistancia());
        // Shows "0" first so that a point without a comment list still has a count; otherwise the
        // count is the size of the list.
        tv_comments_count.setText("0");
        if (poi.getComentarios() != null)
            tv_comments_count.setText(String.valueOf(poi.getComentarios().size()));

        tv_description.setText(poi.getDescripcion());

        // Short descriptions get no expand/collapse label
        if(poi.getDescripcion().length()<60) {
            viewLessString = "";
            viewMoreString = "";
        }

        // Truncation waits until the text view is laid out. The label passed is viewMoreString,
        // which is empty for short descriptions, so these end with only a space and nothing to
        // tap.
        makeTextViewResizable(this, tv_description, MAX_LINES, viewMoreString, true);
        tv_address.setVisibility(TextUtils.isEmpty(poi.getDireccion()) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(poi.getDireccion())) {
            // The address is decoded twice. The first pass turns entities into characters that may
            // themselves form markup, for example "&lt;b&gt;" into "<b>". The second pass renders
            // that markup.
            tv_address.setText(Html.fromHtml(Html.fromHtml(poi.getDireccion()).toString()));
        }

        // The email and phone icons are hidden when their field is empty. Their handlers read
        // newPoi, and sendEmail and call return early on an empty string.
        tv_email.setVisibility(TextUtils.isEmpty(poi.getEmail()) ? View.GONE : View.VISIBLE);
        SpannableString content = new SpannableString(TextUtils.isEmpty(poi.getEmail()) ? "" : poi.getEmail());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv_email.setOnClickListener(view -> sendEmail(newPoi.getEmail()));

        tv_phone.setVisibility(TextUtils.isEmpty(poi.getTelefono()) ? View.GONE : View.VISIBLE);
        tv_phone.setOnClickListener(view -> call(newPoi.getTelefono()));

        tv_web.setVisibility(TextUtils.isEmpty(poi.getWeb()) ? View.GONE : View.VISIBLE);
        SpannableString contentWeb = new SpannableString(TextUtils.isEmpty(poi.getWeb()) ? "" : poi.getWeb());
        contentWeb.setSpan(new UnderlineSpan(), 0, contentWeb.length(), 0);
        tv_web.setOnClickListener(view -> {
            googleAnalytics.send(getActivity(), getString(R.string.ga_screen_web_poi, title));
            launchWeb(poi.getWeb());
        });


        // Each social icon is shown only for a non-empty value and opens it through launchWeb.
        tv_instagram.setVisibility(TextUtils.isEmpty(poi.getInstagram()) ? View.GONE : View.VISIBLE);
        tv_instagram.setOnClickListener(view -> launchWeb(poi.getInstagram()));
        tv_facebook.setVisibility(TextUtils.isEmpty(poi.getFacebook()) ? View.GONE : View.VISIBLE);
        tv_facebook.setOnClickListener(view -> launchWeb(poi.getFacebook()));
        tv_twitter.setVisibility(TextUtils.isEmpty(poi.getTwitter()) ? View.GONE : View.VISIBLE);
        tv_twitter.setOnClickListener(view -> launchWeb(poi.getTwitter()));

        // With no services both the heading and the tag group are hidden; otherwise the services
        // list becomes the tags.
        if (poi.getServicios() == null || poi.getServicios().isEmpty()) {
            tv_services.setVisibility(View.GONE);
            tag_group.setVisibility(View.GONE);
        } else {
            tag_group.setTags(poi.getServicios());
        }
        bt_routes.setVisibility(View.GONE);

        // The routes button appears only when the point has at least one route, and it opens
        // PointRoutesActivity with the point.
        if (poi.getRutas() != null && poi.getRutas().size() > 0) {
            bt_routes.setVisibility(View.VISIBLE);
            bt_routes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), PointRoutesActivity.class);
                    i.putExtra("poi", newPoi);
                    startActivity(i);
                }
            });
        }

        // The rental button needs a non-empty yourentabike key. Its URL is built from both rental
        // keys as query parameters and opened in the in-app web view, after an analytics hit.
        if (poi.getYourentabike() != null) {
            if (!poi.getYourentabike().equals("")) {
                bt_rent.setVisibility(View.VISIBLE);
                bt_rent.setText(R.string.alquiler);
                bt_rent.setOnClickListener(view -> {
                    googleAnalytics.send(getActivity(), getString(R.string.ga_screen_web_poi, poi.getTitle()));
                    String urlViewer = "https://platform.yourentabike.com?platformApiKey=" + poi.getYourentabikeplt() + "&apikey=" + poi.getYourentabike();
                    showWebview(urlViewer);
                });
            } else
                bt_rent.setVisibility(View.GONE);
        } else
            bt_rent.setVisibility(View.GONE);

        // Only the value "1" switches the icon to the full heart; any other value leaves the
        // default icon from the layout.
        if(poi.getFavorito() != null) {
            if(poi.getFavorito().equals("1")) {
                fav_iv.setImageResource(R.drawable.fav_full);
            }
        }
        // Asks the activity to rebuild the options menu now that the item is known, which calls
        // onCreateOptionsMenu again.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Records a view of the current point on the backend. The JSON carries the user id and the id
     * of newPoi, empty strings for the route, event and trip ids, and clon 1. Replies and failures
     * are ignored, so this never changes the screen. It needs newPoi set and a stored user.
     */
    public void analyticsPunto () {
        JsonObject j = new JsonObject();
        j.addProperty("idUser", UserService.getNewUser(getActivity()).getId());
        j.addProperty("idpunto", newPoi.getId());
        j.addProperty("idruta", "");
        j.addProperty("idevento", "");
        j.addProperty("idviaje", "");
        j.addProperty("clon", 1);
        RestClient restClient = new RestClient();
        restClient.getApiService().analytics(j).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Same record as analyticsPunto but for an event: only idevento is filled, from the evento
     * field, which must already be assigned.
     */
    public void analyticsEvento () {

        JsonObject j = new JsonObject();

        j.addProperty("idUser", UserService.getNewUser(getActivity()).getId());
        j.addProperty("idpunto", "");
        j.addProperty("idruta", "");
        j.addProperty("idevento", evento.getId());
        j.addProperty("idviaje", "");
        j.addProperty("clon", 1);

        RestClient restClient = new RestClient();
        restClient.getApiService().analytics(j).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Fills the screen from an event. It mirrors populateNewPoiValues but hides the point-only
     * parts (details block, services, tags, comments, map and distance) and uses the registration
     * URL for the action button. Contact and social icons are hidden first and shown only for
     * non-empty values, so each icon's visibility depends only on the event.
     */
    private void populateNewEventoValues(final Evento evento) {

        final String title = evento.getTitle();


        analyticsEvento();
        viewLessString = getResources().getString(R.string.viewLess);
        viewMoreString = getResources().getString(R.string.viewMore);

        bt_1.setVisibility(View.GONE);
        bt_2.setVisibility(View.GONE);
        bt_3.setVisibility(View.GONE);

        tv_email.setVisibility(View.GONE);
        tv_phone.setVisibility(View.GONE);
        // Phone and email are checked for null and empty here, so the call and sendEmail helpers
        // get only non-empty values.
        if (evento.getTelefono() != null && !evento.getTelefono().equals("")) {
            tv_phone.setVisibility(View.VISIBLE);
            tv_phone.setOnClickListener(view -> call(evento.getTelefono()));
        }

        if (evento.getMail() != null && !evento.getMail().equals("")) {
            tv_email.setVisibility(View.VISIBLE);
            tv_email.setOnClickListener(view -> sendEmail(evento.getMail()));
        }

        if (evento.getBtn1url() != null) {
            if (!evento.getBtn1url().equals("")) {
                bt_1.setVisibility(View.VISIBLE);
                // Same URL dispatch as for points: "http" opens the web view, "@" opens email and
                // anything else the dialer. The handler reads the event captured as the parameter.
                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String btnUrl = evento.getBtn1url();

                        if (btnUrl.contains("http")) {
                            showWebview(btnUrl);
                        } else if (btnUrl.contains("@")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", btnUrl, null));
                            startActivity(Intent.createChooser(emailIntent, send_email));

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + btnUrl));
                            startActivity(callIntent);

                        }

                    }
                });
            }
            if (evento.getBtn1titulo_es() != null)
                bt_1.setText(evento.getBtn1titulo_es());
        }
        if (evento.getBtn2url() != null) {
            if (!evento.getBtn2url().equals("")) {
                bt_2.setVisibility(View.VISIBLE);
                // Same dispatch for the second event button.
                bt_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String btnUrl = evento.getBtn2url();

                        if (btnUrl.contains("http")) {
                            showWebview(btnUrl);
                        } else if (btnUrl.contains("@")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", btnUrl, null));
                            startActivity(Intent.createChooser(emailIntent, send_email));

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + btnUrl));
                            startActivity(callIntent);

                        }

                    }
                });
            }
            if (evento.getBtn2titulo_es() != null)
                bt_2.setText(evento.getBtn2titulo_es());

        }
        if (evento.getBtn3url() != null) {
            if (!evento.getBtn3url().equals("")) {
                bt_3.setVisibility(View.VISIBLE);
                // Same dispatch for the third event button.
                bt_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String btnUrl = evento.getBtn3url();

                        if (btnUrl.contains("http")) {
                            showWebview(btnUrl);
                        } else if (btnUrl.contains("@")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", btnUrl, null));
                            startActivity(Intent.createChooser(emailIntent, send_email));

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + btnUrl));
                            startActivity(callIntent);

                        }

                    }
                });
            }
            if (evento.getBtn3titulo_es() != null)
                bt_3.setText(evento.getBtn3titulo_es());

        }


        // The point-only sections are hidden before the shared views are filled.
        tv_services.setVisibility(View.GONE);
        vg_detail.setVisibility(View.GONE);
        bt_comments.setVisibility(View.GONE);
        bt_map.setVisibility(View.GONE);
        setUpViewPagerPhotos(evento.getUrlsFotos());
        tv_name.setText(evento.getTitle());
        // Events have no distance, so the text is cleared.
        tv_distance.setText("");

        tv_description.setText(evento.getInformacion());
        // Unlike points, event descriptions always keep the view-more label, whatever their
        // length.
        makeTextViewResizable(this, tv_description, MAX_LINES, viewMoreString, true);

        // A non-empty registration URL reuses the rental button with the registration label and
        // opens in the in-app web view.
        if (evento.getUrlinscripcion() != null) {
            if (!evento.getUrlinscripcion().equals("")) {
                bt_rent.setVisibility(View.VISIBLE);
                bt_rent.setText(R.string.inscripcion);
                bt_rent.setOnClickListener(view -> showWebview(evento.getUrlinscripcion()));
            } else
                bt_rent.setVisibility(View.GONE);
        } else
            bt_rent.setVisibility(View.GONE);

        if (evento.getFavorito() != null) {
            if (evento.getFavorito().equals("1")) {
                fav_iv.setImageResource(R.drawable.fav_full);
            }
        }

        bt_routes.setVisibility(View.GONE);
        // The routes button passes the event under "evento", the same key the map button uses.
        if (evento.getRutas() != null && evento.getRutas().size() > 0) {
            bt_routes.setVisibility(View.VISIBLE);
            bt_routes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), PointRoutesActivity.class);
                    i.putExtra("evento", evento);
                    startActivity(i);
                }
            });
        }

        tag_group.setVisibility(View.GONE);

        tv_web.setVisibility(View.GONE);
        tv_instagram.setVisibility(View.GONE);
        tv_facebook.setVisibility(View.GONE);
        tv_twitter.setVisibility(View.GONE);

        // The web icon records an analytics hit with the event title before it opens the address.
        if (evento.getWeb() != null && !evento.getWeb().equals("")) {
            tv_web.setVisibility(View.VISIBLE);
            tv_web.setOnClickListener(view -> {
                googleAnalytics.send(getActivity(), getString(R.string.ga_screen_web_poi, title));
                launchWeb(evento.getWeb());
            });
        }
        if (evento.getInstagram() != null && !evento.getInstagram().equals("")) {
            tv_instagram.setVisibility(View.VISIBLE);
            tv_instagram.setVisibility(TextUtils.isEmpty(evento.getInstagram()) ? View.GONE : View.VISIBLE);
            tv_instagram.setOnClickListener(view -> launchWeb(evento.getInstagram()));
        }
        if (evento.getFacebook() != null && !evento.getFacebook().equals("")) {
            tv_facebook.setVisibility(View.VISIBLE);
            tv_facebook.setVisibility(TextUtils.isEmpty(evento.getFacebook()) ? View.GONE : View.VISIBLE);
            tv_facebook.setOnClickListener(view -> launchWeb(evento.getFacebook()));
        }
        if (evento.getTwitter() != null && !evento.getTwitter().equals("")) {
            tv_twitter.setVisibility(View.VISIBLE);
            tv_twitter.setVisibility(TextUtils.isEmpty(evento.getTwitter()) ? View.GONE : View.VISIBLE);
            tv_twitter.setOnClickListener(view -> launchWeb(evento.getTwitter()));
        }


        getActivity().invalidateOptionsMenu();
    }

    private void launchWeb(String url) {

        if (TextUtils.isEmpty(url))
            return;
        if (!url.contains("http")) url = "http://" + url;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);

    }

    /**
     * Inflates the detail menu and hides the email, call and share items. Both branches hide the
     * same three items, so none of them shows for either item kind.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_poi_detail, menu);
        if (newPoi != null) {
            MenuItem item = menu.findItem(R.id.action_send_email);
            item.setVisible(false);
            item = menu.findItem(R.id.action_call);
            item.setVisible(false);
            item = menu.findItem(R.id.action_share);
            item.setVisible(false);
        } else {
            MenuItem item = menu.findItem(R.id.action_send_email);
            item.setVisible(false);
            item = menu.findItem(R.id.action_call);
            item.setVisible(false);
            item = menu.findItem(R.id.action_share);
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Share runs the same dialog as the share icon. The email and call items are consumed without
     * doing anything, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share:
                share();
                return true;
            case R.id.action_send_email:
                return true;
            case R.id.action_call:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Offers two choices in a dialog: share the item's link with another app, or post it to or
     * remove it from the user's wall. The positive label and action come from the shared flag. The
     * event is checked after the point, so the event's flag decides when both exist. Example: a
     * point with shared "1" shows the remove label and sends deleteShare with its id, while shared
     * "0" or null shows the publish label and opens PublishActivity.
     */
    private void share() {

        int alert_title_id = R.string.publicarMuro;
        boolean shareWall = false;
        String idpunto = "";
        String idevento = "";
        // The id is filled only when the shared flag is non-null; otherwise it stays an empty
        // string.
        if (newPoi != null) {
            if (newPoi.getShared() != null) {
                idpunto = newPoi.getId();
                if (newPoi.getShared().equals("1")) {
                    shareWall = true;
                    alert_title_id = R.string.eliminarMuro;
                } else {
                    shareWall = false;
                    alert_title_id = R.string.publicarMuro;
                }
            }
        }
        if (evento != null) {
            if (evento.getShared() != null) {
                idevento = evento.getId();
                if (evento.getShared().equals("1")) {
                    shareWall = true;
                    alert_title_id = R.string.eliminarMuro;
                } else {
                    shareWall = false;
                    alert_title_id = R.string.publicarMuro;
                }

            }
        }
        // Final copies are needed because the dialog's anonymous listeners can capture only
        // effectively final locals, and shareWall and the ids are reassigned above.
        boolean finalShareWall = shareWall;
        String finalIdpunto = idpunto;
        String finalIdevento = idevento;
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)


                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.queQuieresHacer)
                .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The point is shared as its slug and the event as its registration URL,
                        // both as plain text through ACTION_SEND; nothing is sent if that value is
                        // null.
                        if (newPoi != null) {
                            if (newPoi.getSlug() != null) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, newPoi.getSlug());
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                            }
                        }
                        if (evento != null) {
                            if (evento.getUrlinscripcion() != null) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, evento.getUrlinscripcion());
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                            }
                        }

                    }
                })
                .setPositiveButton(getResources().getString(alert_title_id), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal posts deleteShare with empty strings for the ids that are not
                        // used, language "es" and clon 1. The reply is ignored, so the local
                        // shared flag does not change. Nothing is sent when no user is stored.
                        if (finalShareWall) {
                            if (UserService.getNewUser(getActivity()) != null) {
                                NewUser user = UserService.getNewUser(getActivity());
                                JsonObject j = new JsonObject();
                                try {
                                    j.addProperty("idUser", user.getId());
                                    j.addProperty("idruta", "");
                                    j.addProperty("idpunto", finalIdpunto);
                                    j.addProperty("idevento", finalIdevento);
                                    j.addProperty("idgrupo", "");
                                    j.addProperty("idquedada", "");
                                    j.addProperty("idviaje", "");
                                    j.addProperty("comentario", "");
                                    j.addProperty("idmuro", "");
                                    j.addProperty("lang", "es");
                                    j.addProperty("clon", 1);

                                } catch (JsonIOException e1) {
                                    e1.printStackTrace();
                                }
                                RestClient restClient = new RestClient();
                                restClient.getApiService().deleteShare(j).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {

                                    }
                                });

                            }
                        } else {
                            // Publishing opens PublishActivity with the point under "poi" or the
                            // event under "event", a different key from the "evento" used
                            // elsewhere.
                            if (newPoi != null) {
                                Intent i = new Intent(getActivity(), PublishActivity.class);
                                i.putExtra("poi", newPoi);
                                startActivity(i);
                            }
                            if (evento != null) {
                                Intent i = new Intent(getActivity(), PublishActivity.class);
                                i.putExtra("event", evento);
                                startActivity(i);
                            }
                        }

                    }
                }).show();

    }

    /**
     * Opens a chooser for a mailto intent to the given address; an empty string returns without
     * starting anything.
     */
    private void sendEmail(String email) {

        if (email.isEmpty()) return;
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email, null));
        startActivity(Intent.createChooser(emailIntent, send_email));

    }

    /**
     * Opens the dialer with the number filled in through ACTION_DIAL, which does not place the
     * call itself; an empty string returns early.
     */
    private void call(String call) {
        if (call.isEmpty()) return;

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + call));
        startActivity(callIntent);

    }

    /**
     * Score colors used by tintUnselected and tintSelected; the unselected color is the white
     * field.
     */
    @Override
    protected int colorScoreUnselected() {
        return white;
    }

    /**
     * Selected stars take the theme's colorPrimary, and colorPrimaryDefault is passed to
     * BaseApp.getColor as the fallback resource.
     */
    @Override
    protected int colorScoreSelected() {
        return BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
    }

    // Truncates the text to maxLine lines once laid out and appends a clickable expand/collapse label
    public static void makeTextViewResizable(final PoiFragment act, final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        // The full text is stored in the tag only on the first call. Later collapse or expand
        // calls keep that original, because by then the view's text is truncated and carries the
        // label.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        // The layout is needed to know where lines end, so the work waits for the next global
        // layout pass.
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                // The listener removes itself first, so each call truncates once and not on every
                // later layout.
                obs.removeGlobalOnLayoutListener(this);
                String text;
                int lineEndIndex;
                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                }
                // Newlines become <br> because the text is parsed as HTML below, and HTML parsing
                // would otherwise fold them into spaces.
                text = text.replace("\n", "<br>");

                // The plain text is set, read back, parsed as HTML and replaced with the spanned
                // version. LinkMovementMethod is set so that taps reach the ClickableSpan the
                // helper adds.
                tv.setText(text);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(act, Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Turns the label inside the parsed text into a tap target and colors the end of the text. The
     * clickable span starts at the first place the label text occurs in the plain text.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final PoiFragment act, final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {

        String textoAux = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (textoAux.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Setting the same layout params again requests a new layout, which fires the
                    // listener registered by the next makeTextViewResizable call.
                    tv.setLayoutParams(tv.getLayoutParams());
                    // The full original text is restored from the tag before truncating again, so
                    // each switch starts from the whole description.
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();

                    String viewLessString = act.viewLessString;
                    String viewMoreString = act.viewMoreString;

                    // viewMore tells which state was shown. From collapsed the text expands with
                    // maxLine -1 and the view-less label; from expanded it collapses back to
                    // MAX_LINES with the view-more label. The labels are read from the fragment at
                    // click time, so labels that were emptied stay empty.
                    if (viewMore) {
                        makeTextViewResizable(act, tv, -1, viewLessString, false);
                    } else {
                        makeTextViewResizable(act, tv, act.MAX_LINES, viewMoreString, true);
                    }


                }
            }, textoAux.indexOf(spanableText), textoAux.indexOf(spanableText) + spanableText.length(), 0);

        }
        // The last label-length characters get the primary color. The label is appended at the
        // end, so this colors the label itself; a text no longer than the label gets no color.
        if (strSpanned.length() > spanableText.length()) {
            ssb.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.color_primary)), strSpanned.length() - spanableText.length(), strSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;

    }

    /**
     * Sets a plain-text share intent carrying the title on the share action provider of the menu's
     * share item. An empty title returns without touching the menu. The menu field must refer to
     * an inflated menu that contains action_share.
     */
    protected void setTitlePlaceForShare(final String title, boolean is_favorite_mode) {
        if (title.isEmpty()) return;


        ShareActionProvider sha = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, title);
        share.setType("text/plain");
        sha.setShareIntent(share);
    }

    /**
     * Builds a new photo adapter on the child fragment manager and handles taps on a page. The
     * tapped URL is checked, ignoring case, for ".mov", ".mp4" or ".ogg" anywhere in it. A match
     * opens VideoActivity; anything else opens the gallery dialog with the whole list at the
     * tapped position.
     */
    protected void setUpViewPagerPhotos(final List<String> photos) {
        PhotosFragmentAdapter photosFragmentAdapter = new PhotosFragmentAdapter(getChildFragmentManager());
        photosFragmentAdapter.setup(photos, position -> {
            String url = photos.get(position);
            if (url.toLowerCase().contains(".mov") || url.toLowerCase().contains(".mp4") || url.toLowerCase().contains(".ogg")) {
                Intent detailVideo = new Intent(getActivity(), VideoActivity.class);
                detailVideo.putExtra("url", url);
                startActivity(detailVideo);
            } else {
                ImageGalleryDialogFragment imageGalleryDialogFragment = ImageGalleryDialogFragment.newInstance();
                imageGalleryDialogFragment.setup(photos, position);
                imageGalleryDialogFragment.setCancelable(true);
                imageGalleryDialogFragment.show(getActivity().getSupportFragmentManager(), imageGalleryDialogFragment.getClass().getSimpleName());
            }
        });
        // The pager's adapter is cleared before the new one is set.
        vp_photos.setAdapter(null);
        vp_photos.setAdapter(photosFragmentAdapter);
    }

    /**
     * Resets all six stars to the unselected color, then colors the first userScore of them.
     * Example: 3 colors iv_score_0 to iv_score_2 and leaves the other three unselected; 0 or less
     * leaves all six unselected, and 6 or more selects all.
     */
    protected void setScore(int userScore) {

        tintUnselected(iv_score_0);
        tintUnselected(iv_score_1);
        tintUnselected(iv_score_2);
        tintUnselected(iv_score_3);
        tintUnselected(iv_score_4);
        tintUnselected(iv_score_5);
        if (userScore >= 1) tintSelected(iv_score_0);
        if (userScore >= 2) tintSelected(iv_score_1);
        if (userScore >= 3) tintSelected(iv_score_2);
        if (userScore >= 4) tintSelected(iv_score_3);
        if (userScore >= 5) tintSelected(iv_score_4);
        if (userScore >= 6) tintSelected(iv_score_5);


    }

    /**
     * SRC_ATOP paints the color only over the drawable's visible pixels, keeping its shape.
     */
    private void tintUnselected(ImageView iv_score) {
        iv_score.setColorFilter(colorScoreUnselected(), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintSelected(ImageView iv_score) {
        iv_score.setColorFilter(colorScoreSelected(), PorterDuff.Mode.SRC_ATOP);
    }


}
