/*
 * Shows the signed-in user's profile in three tabs on one screen. A paged news list and a
 * statistics list take turns in the same RecyclerView, and the third tab is a scrollable form of
 * the user's data. News loads in steps of 25 by offset, keyed on the id of the last item held. It
 * reloads from offset 0 on creation, on a "refreshNews" local broadcast (heard only between
 * onStart and onStop) and after a share is withdrawn. Edits made through pickers or by leaving a
 * text field change the working copy newUser, which updateUser then sends and whose reply is
 * stored through UserService; the private switch, the password panel and the camera or gallery
 * photo upload each send their own request.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.UpdateUser;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.home.NewItemClickListener;
import com.quamefen.quamefen.Presentation.ui.home.NewsAdapter;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailActivity;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteMapFragment_;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.MyConfig;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnFocusChangeListener so that the name, surname and description fields share
 * onFocusChange, which sends an update when one of them loses focus with changed text; a View
 * holds only one focus listener, so fields given their own listener later in onCreateView stop
 * using this one.
 */
public class NewProfileFragment extends BaseFragment implements View.OnFocusChangeListener {
    //RECYCLER
    private GridLayoutManager mLayoutManager;
    /**
     * Holds whichever adapter is on rv_values, news or statistics; setting it to null is what
     * makes refreshDataNews or refreshDataStadistics build a fresh adapter instead of notifying
     * the one in place, which may belong to the other tab.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * The one list view that the news and statistics tabs both fill; the data tab hides it and
     * shows data_sv instead.
     */
    private RecyclerView rv_values;

    /**
     * Null means no news is held; getNews then treats the next reply as a first page, so resetting
     * it to null together with currentPageNews = 1 is how each reload starts over.
     */
    private ArrayList<New> mNews;
    /**
     * Cached statistics, null until getStadistics parses a reply; after that the statistics tab
     * redraws from this list without a new request.
     */
    private ArrayList<UserStadistics> mStadistics;
    /**
     * Counts pages requested; the next offset is currentPageNews * PAGE_RESULTS_NEWS, so after the
     * first page (offset 0) scrolling asks for 25, then 50, then 75.
     */
    private int currentPageNews = 1;
    private boolean isLastPageNews = false;
    private int totalPageNews = 10;
    /**
     * True from loadMoreItems until the reply or failure arrives; PaginationListener reads it
     * through isLoading, so no second page starts while one is pending.
     */
    private boolean isLoadingNews = false;
    /**
     * Offset step between news pages, read only in loadMoreItems.
     */
    private int PAGE_RESULTS_NEWS = 25;

    /**
     * The layout manager the news pagination listener was built on; the news tab reinstalls this
     * same instance because refreshDataStadistics puts its own layout manager on rv_values.
     */
    private GridLayoutManager mLayoutManager_news;

    private TextView noticias_tv;
    private TextView datos_tv;
    private TextView estadisticas_tv;

    private ImageView user_iv;
    private EditText input_name;
    private EditText input_surname;
    private EditText input_description;
    private EditText input_date;
    private EditText input_login;
    private EditText input_sport;
    private EditText input_gender;
    private EditText input_location;
    private EditText input_oldPassword;
    private EditText input_newPassword;
    private EditText input_confirmPassword;

    private Switch switch_private;
    /**
     * True only while showUser sets the switch, so the switch listener can tell a redraw from a
     * user toggle.
     */
    private boolean showingUser = false;

    private TextView tv_changePassword;
    private TextView tv_updatePassword;

    private LinearLayout ll_changePassword;

    private ScrollView data_sv;
    private LinearLayout data_ll;

    /**
     * Whether the password panel is open; kept on the fragment so onCreateView can restore it, and
     * set back to false after a 200 reply in updatePassword.
     */
    private boolean showChangePasswordView = false;

    /**
     * Captured once when the fragment object is built, so the date picker opens on that day rather
     * than on the stored birth date; month is 0-based as Calendar gives it.
     */
    public final Calendar c = Calendar.getInstance();
    final int month = c.get(Calendar.MONTH);
    final int day = c.get(Calendar.DAY_OF_MONTH);
    final int year = c.get(Calendar.YEAR);
    /**
     * 1-based choice from the sport dialog: list indexes 0, 1 and 2 become 1, 2 and 3.
     */
    private int sportSelected;
    /**
     * Working copy of the signed-in user that the pickers and onFocusChange edit before each
     * updateUser; it is reloaded from UserService in onCreateView and in onResume when userUpdated
     * is set, but not from updateUser's own reply.
     */
    private NewUser newUser;
    /**
     * Local path of the last photo chosen, written by loadImage just before updateUserImage reads
     * it.
     */
    private String filePathImage;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so any input has to
     * travel in the arguments bundle set by newInstance.
     */
    public NewProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewProfileFragment.
     */
    public static NewProfileFragment newInstance(String param1, String param2) {
        NewProfileFragment fragment = new NewProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registration is paired with onStop, so refresh broadcasts sent while the fragment is stopped
     * are not heard; the receiver is built in onCreate, which runs before the first onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("refreshNews"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the same receiver object from the same LocalBroadcastManager it was
        // registered with in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both string arguments stay null when the fragment was made without arguments.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Each "refreshNews" broadcast drops the held list and reloads from offset 0; because
        // mNews is null, the reply takes the first-page branch of getNews, which builds a new
        // adapter and layout manager.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNews = null;
                currentPageNews = 1;
                getNews(0);
            }
        };

        // The first page is requested from onCreate, so loading starts as soon as the fragment is
        // created instead of waiting for a tab tap.
        mNews = null;
        currentPageNews = 1;
        getNews(0);

    }



    /**
     * Inflates the profile layout, binds the fields and opens on the news tab with the data form
     * hidden. It then fills the form from the stored user and wires the pickers, tabs, password
     * panel and photo dialog.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        switch_private = (Switch) v.findViewById(R.id.switch_private);
        input_name =(EditText) v.findViewById(R.id.input_name);
        input_surname =(EditText) v.findViewById(R.id.input_surname);
        input_description =(EditText) v.findViewById(R.id.input_description);
        input_date =(EditText) v.findViewById(R.id.input_date);
        input_login =(EditText) v.findViewById(R.id.input_login);
        input_sport =(EditText) v.findViewById(R.id.input_sport);
        input_gender =(EditText) v.findViewById(R.id.input_gender);
        input_location =(EditText) v.findViewById(R.id.input_location);

        // Gives seven fields this class's onFocusChange; sport, gender, location and date get
        // their own listener further down, which replaces this one.
        input_name.setOnFocusChangeListener(this);
        input_surname.setOnFocusChangeListener(this);
        input_description.setOnFocusChangeListener(this);
        input_sport.setOnFocusChangeListener(this);
        input_date.setOnFocusChangeListener(this);
        input_gender.setOnFocusChangeListener(this);
        input_location.setOnFocusChangeListener(this);


        ll_changePassword = (LinearLayout) v.findViewById(R.id.ll_changePassword);
        input_newPassword =(EditText) v.findViewById(R.id.input_newPassword);
        input_oldPassword =(EditText) v.findViewById(R.id.input_oldPassword);
        input_confirmPassword =(EditText) v.findViewById(R.id.input_confirmPassword);
        tv_changePassword = (TextView) v.findViewById(R.id.tv_changePassword);
        tv_updatePassword = (TextView) v.findViewById(R.id.tv_updatePassword);

        // Applies the kept panel state to the newly inflated view.
        ll_changePassword.setVisibility(showChangePasswordView ? View.VISIBLE : View.GONE);
        tv_changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the panel between shown and gone and keeps whatever was typed in
                // it.
                showChangePasswordView = !showChangePasswordView;
                ll_changePassword.setVisibility(showChangePasswordView ? View.VISIBLE : View.GONE);
            }
        });

        // The mismatch check between the new and confirm fields happens inside updatePassword.
        tv_updatePassword.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                            updatePassword();
                                         }
                                     }
        );



        // setChecked fires this for user taps and for calls from code alike; only changes made
        // outside showUser reach setPrivateProfile, which sends the new state to the server.
        switch_private.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (!showingUser) setPrivateProfile(isChecked);
            }

        });


        user_iv = (ImageView)v.findViewById(R.id.user_iv);
        data_ll = (LinearLayout)v.findViewById(R.id.data_ll);
        data_sv = (ScrollView)v.findViewById(R.id.data_sv);
        // The data form starts hidden because the news tab is the one styled as selected below.
        data_sv.setVisibility(View.GONE);
        rv_values = (RecyclerView) v.findViewById(R.id.rv_values);

        noticias_tv = (TextView) v.findViewById(R.id.noticias_tv);
        datos_tv = (TextView) v.findViewById(R.id.datos_tv);
        estadisticas_tv = (TextView) v.findViewById(R.id.estadisticas_tv);

        // The selected tab gets bg_button_selected and the selected text colour, and the other two
        // get bg_button; each tab's click handler below repeats this with itself as the selected
        // one.
        noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        datos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        // With sports options off, the statistics tab is gone and only news and data remain.
        if (!MyConfig.showSportsOptions()){
            estadisticas_tv.setVisibility(View.GONE);
        }

        noticias_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                datos_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                // News already loaded is shown again through a new adapter and the news layout
                // manager that its pagination watches, because the statistics tab may have
                // replaced both. Otherwise the list is fetched from offset 0.
                if (mNews != null){
                    mAdapter = null;
                    rv_values.setLayoutManager(mLayoutManager_news);
                    refreshDataNews();
                }else {
                    mNews = null;
                    currentPageNews = 1;
                    getNews(0);
                }
                // Both list tabs show rv_values and hide the data form, the reverse of what the
                // data tab does.
                rv_values.setVisibility(View.VISIBLE);
                data_sv.setVisibility(View.GONE);
            }
        });

        // The data tab only swaps visibility; the form was filled in onCreateView and nothing is
        // fetched here.
        datos_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                datos_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                rv_values.setVisibility(View.GONE);
                data_sv.setVisibility(View.VISIBLE);

            }
        });

        estadisticas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estadisticas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                estadisticas_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                datos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                datos_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                noticias_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                noticias_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                // Cached statistics are redrawn through a new adapter, since mAdapter may hold the
                // news adapter; with no cache, getStadistics fetches them and builds the adapter
                // when they arrive.
                if (mStadistics != null){
                    mAdapter = null;
                    refreshDataStadistics();
                }else {
                    getStadistics();
                }
                rv_values.setVisibility(View.VISIBLE);
                data_sv.setVisibility(View.GONE);
            }
        });

        // The photo dialog offers camera, gallery or viewing the current photo; both capture paths
        // end in loadImage, which uploads the file.
        user_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTakeImage(user_iv);
            }
        });

        // newUser is the copy that the pickers and onFocusChange edit and send. It is read here
        // and again in onResume after a change, and fields are filled only when it exists.
        newUser = UserService.getNewUser(getActivity());

        if(newUser == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            Gson json = new Gson();
        }else {
            showUser(newUser);
        }



        // Turns the field into a picker. Focus is first taken from the other fields, then this
        // field drops its own focus. The next tap gains focus again and fires hasFocus true once
        // more, so the dialog opens on each tap; the sport choice itself is sent from
        // obtenerDeporte.
        input_sport.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (input_gender.hasFocus()){
                    input_gender.clearFocus();
                }
                if (input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if (input_surname.hasFocus()){
                    input_surname.clearFocus();
                }
                if (input_description.hasFocus()){
                    input_description.clearFocus();
                }
                if (input_date.hasFocus()){
                    input_date.clearFocus();
                }
                if (input_login.hasFocus()){
                    input_login.clearFocus();
                }
                if (input_location.hasFocus()){
                    input_location.clearFocus();
                }
                if (hasFocus) {
                    input_sport.clearFocus();
                    obtenerDeporte();
                }
            }
        });

        // Same picker pattern as the sport field, opening the gender dialog.
        input_gender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (input_sport.hasFocus()){
                    input_sport.clearFocus();
                }
                if (input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if (input_surname.hasFocus()){
                    input_surname.clearFocus();
                }
                if (input_description.hasFocus()){
                    input_description.clearFocus();
                }
                if (input_date.hasFocus()){
                    input_date.clearFocus();
                }
                if (input_login.hasFocus()){
                    input_login.clearFocus();
                }
                if (input_location.hasFocus()){
                    input_location.clearFocus();
                }
                if (hasFocus) {
                    input_gender.clearFocus();
                    obtenerGenero();
                }
            }
        });

        // Same picker pattern, but the place is chosen in ProvinceSelectorActivity; startActivity
        // returns at once, and a change reaches this screen only through onResume, which reloads
        // the stored user when the userUpdated preference is true.
        input_location.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (input_sport.hasFocus()){
                    input_sport.clearFocus();
                }
                if (input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if (input_surname.hasFocus()){
                    input_surname.clearFocus();
                }
                if (input_description.hasFocus()){
                    input_description.clearFocus();
                }
                if (input_date.hasFocus()){
                    input_date.clearFocus();
                }
                if (input_login.hasFocus()){
                    input_login.clearFocus();
                }
                if (input_gender.hasFocus()){
                    input_gender.clearFocus();
                }
                if (hasFocus) {
                    input_location.clearFocus();
                    Intent i = new Intent(getActivity(), ProvinceSelectorActivity.class);
                    startActivity(i);
                }

            }
        });

        // Same picker pattern, opening the date picker; the chosen date reaches the server from
        // onDateSet in obtenerFecha.
        input_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (input_sport.hasFocus()){
                    input_sport.clearFocus();
                }
                if (input_name.hasFocus()){
                    input_name.clearFocus();
                }
                if (input_surname.hasFocus()){
                    input_surname.clearFocus();
                }
                if (input_description.hasFocus()){
                    input_description.clearFocus();
                }
                if (input_location.hasFocus()){
                    input_location.clearFocus();
                }
                if (input_login.hasFocus()){
                    input_login.clearFocus();
                }
                if (input_gender.hasFocus()){
                    input_gender.clearFocus();
                }
                if (hasFocus) {
                    input_date.clearFocus();
                    obtenerFecha();
                }
            }
        });



        return v;
    }

    /**
     * Sends the private flag for the stored user. A reply with a body sets the switch, mirrors the
     * flag into newUser as "1" or "0", stores newUser through UserService and shows the server's
     * "Mensaje". A reply without a body shows the error body's "Mensaje", and a failure is only
     * logged; in both of these cases the switch keeps the state the user gave it.
     */
    public void setPrivateProfile(final boolean isPrivate){
        NewUser user = UserService.getNewUser(getActivity());
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idUser", user.getId());
            jsonObject.addProperty("privado", isPrivate);
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("clon", 1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        final Call<JsonObject> call = new RestClient().getApiService().updateUserPrivate(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Retrofit leaves body null for a non-2xx reply and puts the payload in errorBody;
                // an unreadable body or a missing "Mensaje" key is only printed, with no alert.
                if (response.body()==null){
                        try {
                            String json = response.errorBody().string();
                            JSONObject jsonObj = new JSONObject(json);
                            String message = jsonObj.getString("Mensaje");
                            showAlert(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    return;
                }

                if (response.body()!=null){

                    // After a user tap the switch already shows isPrivate, and setChecked notifies
                    // its listener only on an actual change, so this call sends no second request.
                    switch_private.setChecked(isPrivate);
                    if (isPrivate){
                        newUser.setPrivado("1");
                    }else {
                        newUser.setPrivado("0");
                    }
                    UserService.setNewUser(getActivity(),newUser);

                    // The Gson JsonObject is turned back into text and parsed with org.json to
                    // read "Mensaje"; if the key is absent the JSONException is caught, and the
                    // update stays stored but no message appears.
                    String json = response.body().toString();

                    try {
                        JSONObject jsonObj = null;

                       jsonObj = new JSONObject(json);
                        String message = jsonObj.getString("Mensaje");
                       showAlert(message);

                    } catch (JSONException e) {
                       e.printStackTrace();
                   }


                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Picks up a user changed elsewhere: when the userUpdated preference is true, the stored user
     * replaces newUser, is sent with updateUser and is drawn by showUser, and the flag is cleared
     * whether or not a user was stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("userUpdated",false)){
            // Assigning the field as well makes later picker and focus edits start from this fresh
            // copy.
            final NewUser user = newUser = UserService.getNewUser(getActivity());
            if (user!=null){
                updateUser(user);
                showUser(user);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("userUpdated", false);
            // commit writes synchronously, so the flag is already false when a later onResume
            // reads it.
            editor.commit();
        }



    }

    /**
     * Fills the data form from one user. The optional fields are blanked first so a previous
     * user's values do not remain when this one lacks them; name, surname, login and gender are
     * set as they are.
     */
    public void showUser(final NewUser user){
        input_description.setText("");
        input_date.setText("");
        input_location.setText("");
        input_sport.setText("");

        String nombre = user.getNombre();
        input_name.setText(nombre);
        String apellidos = user.getApellidos();
        input_surname.setText(apellidos);
        input_login.setText(user.getLogin());
        input_gender.setText(user.getGenero());

        if (user.getDescripcion()!=null){
            input_description.setText(user.getDescripcion());
        }
        if (user.getFechanac()!=null){
            input_date.setText(user.getFechanac());
        }
        // A stored sport of "1", "2" or "3" is shown as the ciclismo, senderismo or running
        // string; for example "2" shows senderismo. Any other text, such as the localized name
        // obtenerDeporte stores, is shown unchanged.
        if (user.getDeportefavorito()!=null){
            input_sport.setText(user.getDeportefavorito());
            if (user.getDeportefavorito().equals("1")){
                input_sport.setText(R.string.ciclismo);
            }else if (user.getDeportefavorito().equals("2")){
                input_sport.setText(R.string.senderismo);
            }else if (user.getDeportefavorito().equals("3")){
                input_sport.setText(R.string.running);
            }

        }
        // setChecked calls the listener set in onCreateView whenever the state actually changes;
        // showingUser makes it skip these changes, so drawing a user sends no setPrivateProfile
        // request.
        showingUser = true;
        switch_private.setChecked(false);
        if (user.getPrivado()!=null){
            if (user.getPrivado().equals("1")){
                switch_private.setChecked(true);
            }

        }
        showingUser = false;

        // The place field starts as a run of spaces, and only a non-empty nombremunicipio replaces
        // it.
        input_location.setText("            ");

        if (user.getNombremunicipio()!=null){

            if (!user.getNombremunicipio().equals("")){
                input_location.setText(user.getNombremunicipio());
            }


        }


        // A non-empty image URL loads through Glide; a null or empty one shows the empty_img
        // drawable through Picasso, so a user without a photo does not keep the previous image.
        if (user.getImagen()!= null){
            if (!user.getImagen().equals("")){
                Glide.with(getActivity()).load(user.getImagen()).into(user_iv);
            }else {
                Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(user_iv);
            }
        }else {
            Picasso.with(getActivity()).load(R.drawable.empty_img).centerInside().fit().into(user_iv);
        }

    }

    /**
     * Opens a date picker on the day the fragment was built, using the year, month and day fields;
     * onDateSet's parameters shadow those fields. Example: picking 5 March 1990 gives month 2 and
     * so mesActual 3. The field then shows "05/03/1990", while newUser gets "1990-03-05" and is
     * sent at once.
     */
    private void obtenerFecha(){
        DatePickerDialog recogerFecha = new DatePickerDialog(getActivity(), R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                //Esta variable lo que realiza es aumentar en uno el mes ya que comienza desde 0 = enero
                final int mesActual = month + 1;
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? "0" + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (mesActual < 10)? "0" + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado
                input_date.setText(diaFormateado + "/" + mesFormateado + "/" + year);

                // The stored form is year-month-day while the field shows day/month/year; showUser
                // prints getFechanac as stored, so after a redraw the field shows the stored form.
                newUser.setFechanac(year + "-" + mesFormateado + "-" + diaFormateado);
                updateUser(newUser);
            }
        },year, month, day);
        //Muestro el widget
        recogerFecha.show();
    }

    /**
     * Offers three sports as localized strings. The choice is written into newUser as the
     * localized name, not as the "1" to "3" code showUser also reads, and sent with updateUser;
     * dismissing the dialog changes nothing.
     */
    private void obtenerDeporte(){
        final CharSequence[] deporte = {getResources().getString(R.string.ciclismo),getResources().getString(R.string.senderismo),getResources().getString(R.string.running)};
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());

        dialogo1.setTitle(R.string.elige_deporte);
        dialogo1.setItems(deporte, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                sportSelected = id + 1;

                if (sportSelected == 1){
                    input_sport.setText(R.string.ciclismo);
                    newUser.setDeportefavorito(getActivity().getResources().getString(R.string.ciclismo));
                    updateUser(newUser);
                }else if(sportSelected == 2){
                    input_sport.setText(R.string.senderismo);
                    newUser.setDeportefavorito(getActivity().getResources().getString(R.string.senderismo));
                    updateUser(newUser);
                }
                else if(sportSelected == 3){
                    input_sport.setText(R.string.running);
                    newUser.setDeportefavorito(getActivity().getResources().getString(R.string.running));
                    updateUser(newUser);
                }
            }
        });

        dialogo1.show();
    }

    /**
     * Same flow for gender with two choices: index 0 stores the hombre string and index 1 the
     * mujer string, each sent at once with updateUser.
     */
    private void obtenerGenero(){
        final CharSequence[] genero = {getResources().getString(R.string.hombre),getResources().getString(R.string.mujer)};
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());

        dialogo1.setTitle(R.string.gender);
        dialogo1.setItems(genero, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {

                int selected = id + 1;

                if (selected == 1){
                    input_gender.setText(R.string.hombre);
                    newUser.setGenero(getActivity().getResources().getString(R.string.hombre));
                    updateUser(newUser);
                }else if(selected == 2){
                    input_gender.setText(R.string.mujer);
                    newUser.setGenero(getActivity().getResources().getString(R.string.mujer));
                    updateUser(newUser);
                }
            }
        });

        dialogo1.show();
    }

    //////////////////////////////////SETUP RECYCLERS/////////////////////////////

    public void getNews(int page) {

        // Fetches one news page for the stored user. page is an offset, 0 for a first page and
        // currentPageNews * 25 after that. firstRegister is the id of the last item held, or "0"
        // when nothing is held. The user id is passed twice and the last argument is 1.
        String firstRegister = "0";
        if (mNews!=null && mNews.size()>0){
            firstRegister = mNews.get(mNews.size()-1).getId();
        }

        final NewUser user = UserService.getNewUser(getActivity());
        final Call<JsonArray> call = new RestClient().getApiService().getUserNews(page,firstRegister, user.getId(), user.getId(),1);
        // showProgress is matched by dismissProgress in both onResponse and onFailure.
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                dismissProgress();
                // The loading flag is cleared before parsing, so the next scroll may ask for
                // another page even when this one fails to parse.
                isLoadingNews = false;
                if (response.body()!=null){

                    String json = response.body().toString();

                    // The TypeToken carries the element type New to Gson, which builds an
                    // ArrayList for a List target, so assigning the result to an ArrayList works.
                    Type founderSetType = new TypeToken<List<New>>(){}.getType();
                    try {
                        ArrayList<New> result = new Gson().fromJson(json, founderSetType);
                        // Setup refreshing recycler pages as user scrolls
                        if (result!= null && result.size() > 0) {

                            // First page: the reply becomes mNews, and a new one-column layout
                            // manager with a pagination listener on it is installed before the
                            // adapter is built.
                            if (mNews == null) {
                                mNews = result;
                                mAdapter = null;
                                mLayoutManager_news = new GridLayoutManager(getActivity(), 1);
                                rv_values.setLayoutManager(mLayoutManager_news);
                                setupPaginationNews(mLayoutManager_news);
                                refreshDataNews();
                            } else {
                                // Later pages append only the items contains does not find, which
                                // rests on New.equals; new items keep the order they arrive in.
                                for (New uNew : result) {
                                    if (!mNews.contains(uNew)) {
                                        mNews.add(uNew);
                                    }
                                }
                                // Notifies the adapter built on the first page so the appended
                                // items appear.
                                mAdapter.notifyDataSetChanged();
                            }
                            // Returning here keeps the empty-reply fallback below from running
                            // after a good page.
                            return;
                        }
                    }catch (Exception e){
                        // Any exception while parsing or appending is logged here and falls
                        // through to the fallback below.
                        Log.d("e",e.toString());
                    }
                }

                // A null body, an empty page or a parse error all end here. For the first page
                // mNews becomes an empty list and a new adapter is built over it; later pages keep
                // the news already loaded.
                if (mNews == null) {
                    mNews = new ArrayList<New>();
                    mAdapter = null;
                    refreshDataNews();
                }

            }
            // A failure leaves the list as it was; clearing the flag lets a later scroll request
            // again, and the page counter was already advanced in loadMoreItems.
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                isLoadingNews = false;
                Log.e("onFailure", t.toString());
            }
        });
    }


    /**
     * Attaches a PaginationListener built on the given layout manager cast to GridLayoutManager;
     * the three overrides below supply its next-page request, last-page state and loading state.
     */
    public void setupPaginationNews(RecyclerView.LayoutManager layoutManager) {

        rv_values.addOnScrollListener(new PaginationListener((GridLayoutManager)layoutManager) {
            @Override
            protected void loadMoreItems() {
                // The flag goes up before the request so a second scroll event does not start the
                // same page. The offset is taken before the counter moves: with currentPageNews at
                // 1 this asks for offset 25 and leaves the counter at 2.
                isLoadingNews = true;
                getNews(currentPageNews * PAGE_RESULTS_NEWS);
                currentPageNews += 1;
            }

            @Override
            public boolean isLastPage() {
                return isLastPageNews;
            }

            @Override
            public boolean isLoading() {
                return isLoadingNews;
            }
        });


    }

    /**
     * Builds the news adapter when mAdapter is null and otherwise only notifies the one in place;
     * it returns quietly while the view has not been created.
     */
    public void refreshDataNews() {

        if (rv_values==null) return;

        if (mAdapter == null) {
            // A click is routed by the first flag that applies: shareItem opens the share dialog,
            // goProfile opens the author's profile, an interaction goes to sendAction, and
            // otherwise the item is opened. The item is looked up in mNews by position at click
            // time.
            mAdapter = new NewsAdapter(true,getActivity(), mNews, new NewItemClickListener() {
                @Override
                public void onItemClick(View v, final int position, New.Interaccion interaccion, boolean shareItem, boolean goProfile, boolean goDetail) {

                    final New mNew = mNews.get(position);

                    if (shareItem){
                        shareItem(mNew);
                        return;
                    }

                    if (goProfile){
                        showUser(mNew);
                        return;
                    }

                    if (interaccion!=null){
                        sendAction(interaccion, mNew);
                        return;
                    }

                    // Items without an idclon use 1.
                    int idClon = 1;
                    if (mNew.getIdclon()!=null && !mNew.getIdclon().equals("")){
                        idClon = Integer.valueOf(mNew.getIdclon());
                    }

                    // A "ruta" item needs its route detail before anything opens. The route is
                    // stored with UserService.setRouteForView, then shown either in
                    // NewDetailActivity (goDetail) or as a RouteMapFragment added to MainActivity.
                    // Any other type opens NewDetailActivity with the item alone.
                    if (mNew.getType().equals("ruta")){
                        final NewUser user = UserService.getNewUser(getActivity());
                        // The request carries the item id, the stored user id and the idclon
                        // worked out above.
                        final Call<JsonArray> call = new RestClient().getApiService().getRouteDetail(mNew.getIdItem(),user.getId(), idClon);
                        showProgress();
                        call.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                // A reply without a body only closes the progress dialog and opens
                                // nothing; an empty route list below does the same.
                                if (response.body() == null) {
                                    dismissProgress();
                                    return;
                                }
                                String json = response.body().toString();
                                Type founderSetType = new TypeToken<List<Ruta>>(){}.getType();
                                ArrayList<Ruta> result = new Gson().fromJson(json, founderSetType);
                                if (result!=null && result.size() > 0) {
                                    Ruta ruta = result.get(0);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("route", ruta);
                                    bundle.putSerializable("new", mNew);
                                    UserService.setRouteForView(getActivity(),ruta);

                                    if (goDetail){
                                        Intent i = new Intent(getActivity(), NewDetailActivity.class);
                                        // Here NewDetailActivity gets the route as well as the
                                        // item, unlike the non-route branch.
                                        i.putExtra("new", mNew);
                                        i.putExtra("route", ruta);
                                        startActivity(i);
                                    }else {
                                        // The host activity has to be a MainActivity for this
                                        // cast; the bundle carries both the route and the news
                                        // item.
                                        RouteMapFragment nextFrag = RouteMapFragment_.builder().build();
                                        nextFrag.setArguments(bundle);
                                        ((MainActivity) getActivity()).addFragment(nextFrag);
                                    }
                                }
                                dismissProgress();
                            }
                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                                dismissProgress();
                                Log.e("onFailure", t.toString());
                            }
                        });
                    }else {
                        Intent i = new Intent(getActivity(), NewDetailActivity.class);
                        i.putExtra("new", mNew);
                        startActivity(i);
                    }

                }
            });
            // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter's
            // contents, which lets it skip some layout work when items change.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created in onCreate and registered only between onStart and onStop.
     */
    public BroadcastReceiver receiver;

    public void getRouteDetail(String id, int clon){
    }

    /**
     * Fetches a travel item for the stored user and opens TravelActivity with the parsed Viaje
     * under "viaje".
     */
    public void getTravel(String id, int clon){

        NewUser newUser = UserService.getNewUser(getActivity());
        final Call<JsonObject> call = new RestClient().getApiService().getTravel(id, newUser.getId(), "0","0",clon);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                String json = response.body().toString();
                Type founderSetType = new TypeToken<Viaje>(){}.getType();
                Viaje result = new Gson().fromJson(json, founderSetType);

                Intent intent = new Intent(getActivity(), TravelActivity.class);
                intent.putExtra("viaje", result);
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

    /**
     * This overload takes a New, so the news click listener's call picks it over
     * showUser(NewUser); it opens FriendDetailActivity with the item's author instead of redrawing
     * the form.
     */
    private void showUser(New mNew){
        NewUser user = mNew.getUser();

        Intent i = new Intent(getActivity(), FriendDetailActivity.class);
        i.putExtra("user", user);
        startActivity(i);


    }

    /**
     * Fetches a point for the stored user, parses it into a Punto and packs it in a bundle with
     * TypePlace.poi's ordinal under key "1".
     */
    public void getPoint(String id, int clon){
        NewUser newUser = UserService.getNewUser(getActivity());
        final Call<JsonObject> call = new RestClient().getApiService().getPoint(id, newUser.getId(), "0","0",clon);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                String json = response.body().toString();
                Type founderSetType = new TypeToken<Punto>(){}.getType();
                Punto result = new Gson().fromJson(json, founderSetType);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.poi.ordinal());
                bundle.putSerializable("poi",result);


                dismissProgress();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Works like getPoint for an event: the reply becomes an Evento packed with TypePlace.route's
     * ordinal, and the request carries the item id, two "0" values and clon but no user id.
     */
    public void getEvent(String id, int clon){

        NewUser newUser = UserService.getNewUser(getActivity());
        final Call<JsonObject> call = new RestClient().getApiService().getEvent(id, "0","0",clon);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                String json = response.body().toString();
                Type founderSetType = new TypeToken<Evento>(){}.getType();
                Evento result = new Gson().fromJson(json, founderSetType);

                Bundle bundle = new Bundle();
                bundle.putInt("1", TypePlace.route.ordinal());
                bundle.putSerializable("evento",result);


                dismissProgress();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Requests statistics for the stored user without a progress dialog. A reply without a body is
     * dropped silently, while a parsed list replaces the cache and forces a new statistics
     * adapter, even when the list is empty.
     */
    public void getStadistics(){

        final NewUser user = UserService.getNewUser(getActivity());
        // Statistics are asked for in "es" with 1 as the last argument, whatever the device
        // language.
        final Call<JsonArray> call = new RestClient().getApiService().getUserStadistics(user.getId(),"es",1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) return;
                String json = response.body().toString();
                Type founderSetType = new TypeToken<ArrayList<UserStadistics>>(){}.getType();
                ArrayList<UserStadistics> result = new Gson().fromJson(json, founderSetType);

                if (result!= null) {
                    mStadistics = result;
                    mAdapter = null;
                    refreshDataStadistics();
                }
            }
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * When mAdapter is null, builds the statistics adapter on its own one-column layout manager,
     * which replaces the news layout manager on rv_values; otherwise only notifies the adapter in
     * place.
     */
    public void refreshDataStadistics() {

        if (rv_values==null) return;

        if (mAdapter == null) {

            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(mLayoutManager);

            mAdapter = new UserStadisticsAdapter(getActivity(), mStadistics, true, new ItemClickListener(){
                @Override
                public void onItemClick(View v, int pos) {
                    // The detail screen gets a 1-based option, so the first row sends 1 and the
                    // third sends 3, together with that row's image.
                    Intent intent = new Intent(getActivity(), StadisticsDetailActivity.class);
                    intent.putExtra("optionSelected", pos+1);
                    intent.putExtra("image", mStadistics.get(pos).getImage());
                     startActivity(intent);


                }
            });
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwards the URI only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Callback for a host that wants a URI from this fragment; onButtonPressed is its only caller
     * here.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Runs when name, surname or description loses focus. The field's text is compared with
     * newUser's value, and only a difference edits newUser and sends it, so leaving a field
     * unchanged sends nothing. A null stored value never equals the text, so leaving an empty
     * field over a null name still sends an update with "".
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus){
            switch (v.getId()) {
                case R.id.input_name:
                    if (!input_name.getText().toString().equals(newUser.getNombre())){
                        newUser.setNombre(input_name.getText().toString());
                        updateUser(newUser);
                    }
                    break;
                case R.id.input_surname:
                    if (!input_surname.getText().toString().equals(newUser.getApellidos())){
                        newUser.setApellidos(input_surname.getText().toString());
                        updateUser(newUser);
                    }
                    break;
                case R.id.input_description:
                    if (!input_description.getText().toString().equals(newUser.getDescripcion())){
                        newUser.setDescripcion(input_description.getText().toString());
                        updateUser(newUser);
                    }
                    break;
                case R.id.input_date:
                    if (!input_date.getText().toString().equals(newUser.getFechanac())){
                        newUser.setFechanac(input_date.getText().toString());
                        updateUser(newUser);
                    }
                    break;
            }
        }
    }

    /**
     * The only local check is that the new and confirm passwords match; then the stored user id is
     * sent with the new and old passwords.
     */
    public void updatePassword(){


        NewUser user = UserService.getNewUser(getActivity());
        JsonObject jsonObject = new JsonObject();

        String newPassword = input_newPassword.getText().toString();
        String oldPassword = input_oldPassword.getText().toString();
        String confirmPassword = input_confirmPassword.getText().toString();

        if (!newPassword.equals(confirmPassword)){
            showAlert(getResources().getString(R.string.passwordsNotMatch));
            return;
        }


        try {
            jsonObject.addProperty("userId", user.getId());
            jsonObject.addProperty("pass", newPassword);
            jsonObject.addProperty("oldPass", oldPassword);
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("clon", 1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        final Call<JsonObject> call = new RestClient().getApiService().updatePassword(jsonObject);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                // parseErrorMessage from BaseFragment handles the error body of a non-2xx reply.
                if (response.body()==null){
                    parseErrorMessage(response.errorBody());
                }else {
                    String json = response.body().toString();
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        String mensaje = jsonObject.getString("Mensaje");
                        showAlert(mensaje);
                        // The server's message is shown for any reply with a body, but only an
                        // exact 200 clears the three fields and closes the panel.
                        if (response.code() == 200) {
                            input_newPassword.setText("");
                            input_oldPassword.setText("");
                            input_confirmPassword.setText("");

                            showChangePasswordView = false;
                            ll_changePassword.setVisibility(showChangePasswordView ? View.VISIBLE : View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure only closes the progress dialog, with no message, and the typed
                // passwords stay in place.
                dismissProgress();
            }
        });
    }

    /**
     * Sends the whole user as a Gson tree, wrapped in UpdateUser with the device language code
     * (such as "es" on a Spanish locale). A reply with a body is parsed as a NewUser and stored
     * through UserService, and the userUpdated flag is cleared; newUser itself is left as it was.
     */
    public void updateUser(NewUser user) {

        UpdateUser u = new UpdateUser(user, Locale.getDefault().getLanguage());
        Gson gson = new Gson();
        JsonElement element = gson.toJsonTree(u);

        showProgress();
        final Call<JsonObject> call = new RestClient().getApiService().updateUser(element);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                if (response.body()==null){
                    try {
                        // The error body's message is read under the "Message" key; an unreadable
                        // body or a missing key is only printed.
                        String json = response.errorBody().string();
                        JSONObject jsonObj = new JSONObject(json);
                        String message = jsonObj.getString("Message");
                        showAlert(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body()!=null){
                    String json = response.body().toString();
                    Type founderSetType = new TypeToken<NewUser>(){}.getType();
                    NewUser result = new Gson().fromJson(json, founderSetType);

                    // A body that parses to null leaves the stored user unchanged.
                    if (result!=null){
                        UserService.setNewUser(getActivity(),result);
                    }
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("userUpdated", false);
                editor.commit();

            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                // Failures are shown to the user as the throwable's text.
                showAlert(t.toString());
            }
        });
    }

    /**
     * Uploads the photo at filePathImage as multipart form data next to three text parts: the
     * stored user's id, "es" and "1". On success the "image" URL from the reply is written into
     * both the stored user and newUser.
     */
    public void updateUserImage() {

        NewUser u = UserService.getNewUser(getActivity());
        // Each value is its own text/plain part, so the server receives them as plain form fields
        // beside the file.
        RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), "es");
        RequestBody clon = RequestBody.create(MediaType.parse("text/plain"), "1");

        HashMap<String, RequestBody> params = new HashMap<>();
        RequestBody body = null;

        // With an empty path no file part is added, and the request still goes out with the three
        // text parts.
        if (!TextUtils.isEmpty(filePathImage)) {
            // The content type is guessed from the file name's extension, for example image/jpeg
            // for a path ending in .jpg.
            body = RequestBody.create(
                    MediaType.parse(URLConnection.guessContentTypeFromName(filePathImage)),
                    new File(filePathImage));
            // Retrofit places a part-map key inside name="...", so this key closes that quote and
            // adds a filename, producing name="file"; filename="image".
            params.put("file\"; filename=\"image", body);
        }

        showProgress();
        final Call<JsonObject> call = new RestClient().getApiService().updateUserImage(userId,lang,clon,params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                if (response.body()==null){
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObj = new JSONObject(json);
                        String message = jsonObj.getString("Message");
                        showAlert(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body()!=null){
                    try {
                        String json = response.body().toString();
                        JSONObject jsonObject = new JSONObject(json);
                        // getString throws when "image" is missing, and the catch then leaves the
                        // stored image unchanged.
                        String urlImage = jsonObject.getString("image");
                       // Only a non-empty URL replaces the stored image.
                       if (urlImage != null && !urlImage.equals("")){
                           u.setImagen(urlImage);
                           newUser.setImagen(urlImage);
                           UserService.setNewUser(getActivity(),u);
                       }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlert(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Shows the share dialog for a news item. The item's type picks which one id is filled: idItem
     * for ruta, punto, evento and viaje, or the item's own id for comentario, with the rest left
     * as "". The positive button withdraws a shared item or opens PublishActivity to publish it,
     * the negative button shares the web slug with another app, and the item's owner also gets an
     * edit button.
     */
    public void shareItem(final New mNew) {

        // This clon comes from MyConfig, while sendAction uses the item's own idclon.
        final String idClon = "" + MyConfig.getClon();
        String idRuta = "";
        String idPunto = "";
        String idEvento = "";
        String idMuro = "";
        String idViaje = "";
        // The ids are reassigned in the if chain, so they are not effectively final; the anonymous
        // listeners below can capture only these final copies.
        final String idMuroFinal;
        final String idPuntoFinal;

        if (mNew.getType().equals("ruta")){
            idRuta = mNew.getIdItem();
        }else if (mNew.getType().equals("punto")){
            idPunto = mNew.getIdItem();
        }
        else if (mNew.getType().equals("evento")){
            idEvento = mNew.getIdItem();
        }
        else if (mNew.getType().equals("comentario")){
            idMuro = mNew.getId();
        }else if (mNew.getType().equals("viaje")){
            idViaje = mNew.getIdItem();
        }

        idMuroFinal = idMuro;
        idPuntoFinal = idPunto;
        final String idRutaFinal = idRuta;
        final String idEventoFinal = idEvento;
        final String idViajeFinal = idViaje;

        // A shared value of "1" labels the positive button eliminarMuro and makes it withdraw the
        // share; any other value labels it publicarMuro and makes it open PublishActivity.
        final boolean shared = mNew.getShared().equals("1");
        final int labelDelete2 = shared ? R.string.eliminarMuro : R.string.publicarMuro;

        final NewUser newUser = UserService.getNewUser(getActivity());
        // The owner of the item also gets the edit option
        if (mNew!=null && mNew.getUser().getId().equals(newUser.getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.queQuieresHacer)
                    .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String urlShare = "";
                            // A missing or empty web slug shares an empty text.
                            if (mNew.getWebslug()!=null && !mNew.getWebslug().equals("")){
                                urlShare = mNew.getWebslug();
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, urlShare);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        }
                    })
                    .setPositiveButton(getResources().getString(labelDelete2), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {


                            if (shared){
                                NewUser user = UserService.getNewUser(getActivity());

                                if (user!=null){

                                    JsonObject jsonObject = new JsonObject();
                                    try {
                                        jsonObject.addProperty("idUser", user.getId());
                                        jsonObject.addProperty("idruta", idRutaFinal);
                                        jsonObject.addProperty("idpunto", idPuntoFinal);
                                        jsonObject.addProperty("idevento", idEventoFinal);
                                        jsonObject.addProperty("idgrupo", "");
                                        jsonObject.addProperty("idquedada", "");
                                        jsonObject.addProperty("idviaje", idViajeFinal);
                                        jsonObject.addProperty("comentario", "");
                                        jsonObject.addProperty("idmuro", idMuroFinal);
                                        jsonObject.addProperty("lang", "es");
                                        jsonObject.addProperty("clon", idClon);
                                    } catch (JsonIOException e) {
                                        e.printStackTrace();
                                    }

                                    final Call<JsonObject> call = new RestClient().getApiService().deleteShare(jsonObject);
                                    call.enqueue(new Callback<JsonObject>() {
                                        // Any reply, error or not, reloads the news from offset 0
                                        // so the list shows the change; a failure does nothing.
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                            mNews = null;
                                            currentPageNews = 1;
                                            getNews(0);

                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                        }
                                    });

                                }

                            }else {
                                Intent i = new Intent(getActivity(), PublishActivity.class);
                                i.putExtra("new", mNew);
                                i.putExtra("idPunto", idPuntoFinal);
                                i.putExtra("idRuta", idRutaFinal);
                                i.putExtra("idEvento", idEventoFinal);
                                i.putExtra("idMuro", idMuroFinal);
                                i.putExtra("idviaje", idViajeFinal);
                                startActivity(i);
                            }

                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.editar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {

                            // Editing opens PublishActivity with the same ids as publishing, plus
                            // edit set to true.
                            Intent i = new Intent(getActivity(), PublishActivity.class);
                            i.putExtra("new", mNew);
                            i.putExtra("idPunto", idPuntoFinal);
                            i.putExtra("idRuta", idRutaFinal);
                            i.putExtra("idEvento", idEventoFinal);
                            i.putExtra("idMuro", idMuroFinal);
                            i.putExtra("idviaje", idViajeFinal);
                            i.putExtra("edit", true);
                            startActivity(i);
                        }
                    });

            builder.show();


        }else {
            // Users other than the owner get the same dialog without the edit button.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.queQuieresHacer)
                    .setNegativeButton(getResources().getString(R.string.compartirEnOtraApp), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String urlShare = "";
                            if (mNew.getWebslug()!=null && !mNew.getWebslug().equals("")){
                                urlShare = mNew.getWebslug();
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, urlShare);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                            }
                    })
                    .setPositiveButton(getResources().getString(labelDelete2), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {


                            if (shared){
                                NewUser user = UserService.getNewUser(getActivity());

                                if (user!=null){

                                    JsonObject jsonObject = new JsonObject();
                                    try {
                                        jsonObject.addProperty("idUser", user.getId());
                                        jsonObject.addProperty("idruta", idRutaFinal);
                                        jsonObject.addProperty("idpunto", idPuntoFinal);
                                        jsonObject.addProperty("idevento", idEventoFinal);
                                        jsonObject.addProperty("idgrupo", "");
                                        jsonObject.addProperty("idquedada", "");
                                        jsonObject.addProperty("idviaje", idViajeFinal);
                                        jsonObject.addProperty("comentario", "");
                                        jsonObject.addProperty("idmuro", idMuroFinal);
                                        jsonObject.addProperty("lang", "es");
                                        jsonObject.addProperty("clon", idClon);
                                    } catch (JsonIOException e) {
                                        e.printStackTrace();
                                    }

                                    final Call<JsonObject> call = new RestClient().getApiService().deleteShare(jsonObject);
                                    call.enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                            mNews = null;
                                            currentPageNews = 1;
                                            getNews(0);

                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                        }
                                    });

                                }

                            }else {
                                Intent i = new Intent(getActivity(), PublishActivity.class);
                                i.putExtra("new", mNew);
                                i.putExtra("idPunto", idPuntoFinal);
                                i.putExtra("idRuta", idRutaFinal);
                                i.putExtra("idEvento", idEventoFinal);
                                i.putExtra("idMuro", idMuroFinal);
                                i.putExtra("idviaje", idViajeFinal);
                                startActivity(i);
                            }

                        }
                    });

            builder.show();
        }



    }

    /**
     * Sends a like or unlike for one news item. The type fills one id the same way as in
     * shareItem; like maps to action 1, unlike to 2 and any other interaction to 0. A reply with a
     * body is not used here.
     */
    public void sendAction(New.Interaccion interaccion, final New mNew) {
        String idRuta = "";
        String idViaje = "";
        String idPunto = "";
        String idEvento = "";
        String idMuro = "";
        final NewUser user = UserService.getNewUser(getActivity());

        if (mNew.getType().equals("ruta")){
            idRuta = mNew.getIdItem();
        }else if (mNew.getType().equals("punto")){
            idPunto = mNew.getIdItem();
        }else if (mNew.getType().equals("evento")){
            idEvento = mNew.getIdItem();
        }else if (mNew.getType().equals("viaje")){
            idViaje = mNew.getIdItem();
        }else if (mNew.getType().equals("comentario")){
            idMuro = mNew.getId();
        }

        int action = 0;
        if (interaccion == New.Interaccion.like) {

            action = 1;
        } else if (interaccion == New.Interaccion.unlike) {

            action = 2;
        }

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idUser", user.getId());
            jsonObject.addProperty("idruta", idRuta);
            jsonObject.addProperty("idpunto", idPunto);
            jsonObject.addProperty("idevento", idEvento);
            jsonObject.addProperty("idviaje", idViaje);
            jsonObject.addProperty("accion", action);
            jsonObject.addProperty("lang", "es");
            // clon is the item's idclon string as it stands; addProperty writes a null String as
            // JSON null.
            jsonObject.addProperty("clon", mNew.getIdclon());
            jsonObject.addProperty("idmuro", idMuro);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        final Call<JsonObject> call = new RestClient().getApiService().sendAction(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // parseErrorMessage handles a non-2xx reply; a failure below shows the throwable's
                // text.
                if (response.body()==null){
                    parseErrorMessage(response.errorBody());
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
                showAlert(t.toString());
            }
        });


    }

    //////////////////////////FOTOS!!!!!!//////////////////////
    private void showDialogTakeImage(final ImageView image_iv) {

        // The title and widget colours come from the theme's colorPrimary, falling back to
        // colorPrimaryDefault. Camera and gallery both lead to loadImage, and the third button
        // shows the current photo.
        final int color = BaseApp.getColor(getActivity(), R.attr.colorPrimary, R.color.colorPrimaryDefault);

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog1, which) -> {
                    launchCamera(image_iv);
                })
                .negativeText(R.string.gallery)
                .onNegative((dialog1, which) -> {
                    pickImage(image_iv);
                })
                .neutralText(R.string.verFoto)
                .onNeutral((dialog1, which) -> {
                    showUserImage();
                })
                .build();

        dialog.show();
    }

    private void showUserImage(){

        // Only a non-empty image URL on newUser opens the full-screen black popup, loaded through
        // Glide; otherwise nothing happens.
        if (newUser.getImagen()!=null && !newUser.getImagen().equals("")){
            List<String> images = Arrays.asList(newUser.getImagen());
            ImagePopup imagePopup = new ImagePopup(getActivity());
            imagePopup.setBackgroundColor(Color.BLACK);
            imagePopup.setFullScreen(true);

            imagePopup.initiatePopupWithGlide(newUser.getImagen());

            imagePopup.viewPopup();
        }
    }

    private void launchCamera(ImageView image_iv) {
        // A cancelled or failed capture returns a result other than RESULT_OK and is dropped; only
        // a good one passes its file path to loadImage.
        RxPaparazzo.takeImage(getActivity())
                .usingCamera()
                .subscribe(response -> {
                    // only continue if response was successful

                    if (response.resultCode() != Activity.RESULT_OK) {
                        return;
                    }
                    loadImage(image_iv , response.data());
                });
    }

    private void pickImage(ImageView image_iv) {

        // Same flow as launchCamera, but the image is picked from the gallery.
        RxPaparazzo.takeImage(getActivity())
                .usingGallery()
                .subscribe(response -> {
                    // only continue if response was successful

                    if (response.resultCode() != Activity.RESULT_OK) {
                        return;
                    }
                    loadImage(image_iv , response.data());
                });
    }

    private void loadImage(ImageView image_iv, String path) {

        filePathImage = path;
        updateUserImage();
        image_iv.setTag(path);
        Picasso.with(getActivity())
                .load("file://" + path)
                .into(image_iv);

    }

}
