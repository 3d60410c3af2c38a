/*
 * Shows one meeting passed in the launching Intent under the "meeting" key and lets the local user
 * join or leave it. onCreate fills the form fields, shows the route block only when the meeting
 * carries a route, and sets the registered flag from the participant list. That flag decides which
 * controls are visible: the check view and delete button, or the add button. addToMeeting and
 * cancelMeeting send the same JSON body to two different endpoints. Each one updates the flag and
 * the controls only when the reply is successful.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.User;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingDetailActivity extends BaseActivity {

    // Element Layout
    private Toolbar toolbar;
    private FrameLayout add_fl;
    private RelativeLayout delete_rl;
    private LinearLayout check_view_ll;
    private ImageView delete_iv;


    private TextInputEditText input_name;
    private TextInputEditText input_description;
    private TextInputEditText input_date;
    private TextInputEditText input_start_hour;
    private TextInputEditText input_end_hour;
    private TextInputEditText input_sport;

    /**
     * The stored user, loaded in onCreate; its id goes into both request bodies and is matched
     * against the meeting's participant list.
     */
    private NewUser user;
    /**
     * Read from the Intent extra; when it is null the fields stay empty and the screen starts in
     * the not-registered state.
     */
    private Meeting meeting;

    /**
     * True only when the local user's id appears in the meeting's user list, or after a join
     * request succeeds.
     */
    private boolean registered = false;

    // Route elements
    private LinearLayout route_ll;
    private ImageView route_iv;
    private TextView distance_tv;
    private TextView difficulty_tv;
    private TextView route_tv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_detail);

        // Toolbar setup
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM swaps the default title for the custom_toolbar layout; the lines
        // below hide three of that toolbar's icons on this screen.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        user = UserService.getNewUser(this);

        route_ll = findViewById(R.id.route_ll);
        // Hidden by default so that meetings without a route show no empty route block; it is made
        // visible further down only when getRuta() is non-null.
        route_ll.setVisibility(View.GONE);

        check_view_ll = findViewById(R.id.check_view_ll);
        add_fl = findViewById(R.id.add_fl);
        delete_rl = findViewById(R.id.delete_rl);
        input_name = findViewById(R.id.input_name);
        input_description = findViewById(R.id.input_description);
        input_date = findViewById(R.id.input_date);
        input_start_hour = findViewById(R.id.input_start_hour);
        input_end_hour = findViewById(R.id.input_end_hour);
        input_sport = findViewById(R.id.input_sport);

        route_iv = findViewById(R.id.route_iv);
        distance_tv = findViewById(R.id.distance_tv);
        difficulty_tv = findViewById(R.id.difficulty_tv);
        route_tv = findViewById(R.id.route_tv);

        // The value is read back as Serializable, so Meeting must implement Serializable;
        // MeetingsFragment puts it under the same "meeting" key.
        meeting = (Meeting) getIntent().getSerializableExtra("meeting");
        if(meeting != null){
            input_name.setText(meeting.getTitulo());
            input_description.setText(meeting.getDescripcion());
            input_date.setText(meeting.getFechaquedada());
            input_end_hour.setText(meeting.getHorafinprevista());
            input_start_hour.setText(meeting.getHorainicio());

            // Sport ids are compared as strings: "1", "2" and "3" pick the ciclismo, senderismo
            // and running strings, and any other id leaves the text unchanged.
            if(meeting.getIddeporte() != null){
                if(meeting.getIddeporte().equals("1")){
                    input_sport.setText(R.string.ciclismo);
                }else if(meeting.getIddeporte().equals("2")){
                    input_sport.setText(R.string.senderismo);
                }else if(meeting.getIddeporte().equals("3")){
                    input_sport.setText(R.string.running);
                }
            }

            input_sport.setText("0");
            if(meeting.getUsuarios() != null){
                String quantity = meeting.getUsuarios().size() + "";
                input_sport.setText(quantity);
            }

            if(meeting.getUsuarios() != null){
                // A match anywhere in the list sets registered; the loop does not stop at the
                // first hit, so a duplicate entry for the user changes nothing.
                for(User temp : meeting.getUsuarios()){
                    if(temp.getId().equals(user.getId())){
                        registered = true;
                    }
                }
            }

            if(meeting.getRuta() != null){
                route_ll.setVisibility(View.VISIBLE);
                route_tv.setText(meeting.getRuta().getTitle());
                distance_tv.setText(meeting.getRuta().getDistancia());
                difficulty_tv.setText(meeting.getRuta().getDificultad());

                // Only the first photo is loaded, and only when the list is non-empty; Glide loads
                // it asynchronously and ties the request to this activity's lifecycle.
                if(meeting.getRuta().getFotos() != null && meeting.getRuta().getFotos().size() > 0){
                    Glide.with(this)
                            .load(meeting.getRuta().getFotos().get(0))
                            .into(route_iv);
                }
            }

        }

        // Sets the first visible state of the controls from registered. The same three-way toggle
        // is repeated in both request callbacks, so a change to one must be made to all three.
        if(registered){
            check_view_ll.setVisibility(View.VISIBLE);
            delete_rl.setVisibility(View.VISIBLE);
            add_fl.setVisibility(View.GONE);
        }else{
            check_view_ll.setVisibility(View.GONE);
            delete_rl.setVisibility(View.GONE);
            add_fl.setVisibility(View.VISIBLE);
        }

        delete_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelMeeting();
            }
        });

        add_fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToMeeting();
            }
        });
    }

    /**
     * Builds the body from the user id, the meeting id, "es" and clon 1, shows the progress
     * indicator and posts through inscription. It depends on user and meeting having been set in
     * onCreate.
     */
    public void addToMeeting(){
        JsonObject json = new JsonObject();
        try {
            json.addProperty("idUser", user.getId());
            json.addProperty("idquedada", meeting.getId());
            json.addProperty("lang", "es");
            json.addProperty("clon", 1);
        } catch (JsonIOException ex) {
            ex.printStackTrace();
        }
        showProgress();
        // Each request creates its own RestClient.
        RestClient client = new RestClient();
        Call<JsonObject> call = client.getApiService().inscription(json);
        // enqueue sends the request in the background, and Retrofit on Android delivers the
        // callbacks on the main thread, so the callbacks can change views directly.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit calls onResponse for any HTTP reply, error statuses included, so the
                // screen switches to registered only on a successful one.
                dismissProgress();
                if (!response.isSuccessful()) return;

                registered = true;

                if(registered){
                    delete_rl.setVisibility(View.VISIBLE);
                    check_view_ll.setVisibility(View.VISIBLE);
                    add_fl.setVisibility(View.GONE);
                }else{
                    delete_rl.setVisibility(View.GONE);
                    check_view_ll.setVisibility(View.GONE);
                    add_fl.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();

                // A network or conversion failure is only logged; registered and the controls stay
                // as they were, so the user can tap add again.
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Sends the same body as addToMeeting to deleteInscription, so the server tells the two
     * actions apart only by endpoint.
     */
    public void cancelMeeting(){
        JsonObject json = new JsonObject();
        try {
            json.addProperty("idUser", user.getId());
            json.addProperty("idquedada", meeting.getId());
            json.addProperty("lang", "es");
            json.addProperty("clon", 1);
        } catch (JsonIOException ex) {
            ex.printStackTrace();
        }
        showProgress();
        RestClient client = new RestClient();
        Call<JsonObject> call = client.getApiService().deleteInscription(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                if (!response.isSuccessful()) return;

                // As with joining, only a successful reply switches the screen back to the
                // not-registered layout.
                registered = false;

                if(registered){
                    delete_rl.setVisibility(View.VISIBLE);
                    check_view_ll.setVisibility(View.VISIBLE);
                    add_fl.setVisibility(View.GONE);
                }else{
                    delete_rl.setVisibility(View.GONE);
                    check_view_ll.setVisibility(View.GONE);
                    add_fl.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();

                // As with joining, a failure is only logged and the layout stays in the registered
                // state.
                Log.e("onFailure", t.toString());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow closes this activity and returns to the list; returning true
        // marks the navigation as handled.
        finish();
        return true;
    }
}
