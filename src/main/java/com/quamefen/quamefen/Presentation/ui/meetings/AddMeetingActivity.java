/*
 * A form screen that creates a meeting, or edits and deletes one, depending on whether a Meeting
 * arrives in the "meeting" intent extra. The date, time, sport, route and image pickers write
 * values in server format into dateSelected, startHourSelected, endHourSelected, sportSelected,
 * routeSelected and filePathImage, kept apart from the text shown on screen. Saving turns those
 * fields and the typed text into multipart text parts and sends them through RestClient's API
 * service. A response with a body closes the screen, while an error body's "Message" is shown in a
 * dialog. onCreate ends by calling getRoutes, and the route picker does nothing until that call
 * has stored a non-empty route list.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One activity serves both modes: mMeeting being null means create, otherwise edit, and every
 * save, delete and prefill branch keys off that field.
 */
public class AddMeetingActivity extends BaseActivity {
    private Toolbar toolbar;
    /**
     * Edit texts for the form; date, hours, route and sport act as buttons that open pickers
     * rather than taking typed text.
     */
    private TextInputEditText name_et, description_et, date_et, startHour_et, endHour_et, participants_et, route_et, sport_et;
    private ImageView iv_meeting, route_iv;
    private Meeting mMeeting;
    private Group group;
    private TextView tv_save, difficulty_tv, distance_tv, tv_description, select_route_tv, delete_route_tv;
    private NewUser u;
    private TextView tv_title;
    private LinearLayout route_ll;
    private boolean isEditing = false;

    /**
     * Sport id sent to the server: -1 means none chosen and blocks saving, and 1, 2 and 3 match
     * the ciclismo, senderismo and running strings, both when prefilling and when picking.
     */
    private int sportSelected = -1;
    /**
     * Read once when the activity is built, so the fields below are fixed snapshots used only as
     * the pickers' starting values; MONTH is zero-based, as DatePickerDialog expects.
     */
    public final Calendar c = Calendar.getInstance();
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    final int minuto = c.get(Calendar.MINUTE);
    /**
     * Values actually sent when saving: dateSelected as yyyy-MM-dd, hours as HH:mm, and
     * filePathImage as the local path returned by the image picker; each stays null until set, and
     * the null check in save relies on that.
     */
    private String filePathImage, dateSelected, startHourSelected, endHourSelected;
    /**
     * Route sent with the meeting; null means an empty route id is sent.
     */
    private Ruta routeSelected;
    /**
     * Stays null until getRoutes receives a non-empty list, and obtenerRuta returns early while it
     * is null.
     */
    private ArrayList<Ruta> routes;

    /**
     * Builds the toolbar and the form, prefills it in edit mode, wires every listener and then
     * starts the route download; the listeners read fields such as mMeeting and group, so those
     * are assigned before any listener can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_meeting);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom toolbar carries its own icons; the filter icons are hidden here, and sos_iv
        // is kept in a local so edit mode can turn it into the delete button.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        ImageView sos_iv = toolbar.findViewById(R.id.sos_iv);
        sos_iv.setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        // The current user's id goes into every create, edit, delete and route request.
        u = UserService.getNewUser(this);

        // The meeting's presence chooses edit mode, while group, when present, supplies the group
        // id and overrides the meeting's own group id in every request.
        mMeeting = (Meeting) getIntent().getSerializableExtra("meeting");
        group = (Group) getIntent().getSerializableExtra("group");

        route_ll = findViewById(R.id.route_ll);
        // The route detail panel stays hidden until showRouteSelected has a route to display.
        route_ll.setVisibility(View.GONE);

        name_et = findViewById(R.id.name_et);
        description_et = findViewById(R.id.description_et);
        date_et = findViewById(R.id.date_et);
        startHour_et = findViewById(R.id.startHour_et);
        endHour_et = findViewById(R.id.endHour_et);
        participants_et = findViewById(R.id.participants_et);
        route_et = findViewById(R.id.route_et);
        sport_et = findViewById(R.id.sport_et);

        tv_title = findViewById(R.id.tv_title);
        select_route_tv = findViewById(R.id.select_route_tv);
        delete_route_tv = findViewById(R.id.delete_route_tv);
        tv_description = findViewById(R.id.tv_description);
        tv_save = findViewById(R.id.save_tv);

        difficulty_tv = findViewById(R.id.difficulty_tv);
        distance_tv = findViewById(R.id.distance_tv);

        iv_meeting = findViewById(R.id.iv_meeting);
        route_iv = findViewById(R.id.route_iv);
        // Placeholder image until the user picks or takes a photo; a placeholder alone sends no
        // file.
        Picasso.with(this).load(R.drawable.empty_img).centerInside().fit().into(iv_meeting);

        // Edit mode: copies the meeting into the views and also into the server-format fields, so
        // an unchanged form can be saved again.
        if (mMeeting != null) {
            tv_save.setText(R.string.update);
            name_et.setText(mMeeting.getTitulo());
            description_et.setText(mMeeting.getDescripcion());
            // Only the ids "1", "2" and "3" are recognised; any other id leaves sportSelected at
            // -1, so saving shows "Select sport" until the user picks one.
            if (mMeeting.getIddeporte() != null) {
                if (mMeeting.getIddeporte().equals("1")) {
                    sportSelected = 1;
                    sport_et.setText(R.string.ciclismo);
                } else if (mMeeting.getIddeporte().equals("2")) {
                    sportSelected = 2;
                    sport_et.setText(R.string.senderismo);
                } else if (mMeeting.getIddeporte().equals("3")) {
                    sportSelected = 3;
                    sport_et.setText(R.string.running);
                }
            }
            if (mMeeting.getMaxparticipantes() != null) {
                participants_et.setText(mMeeting.getMaxparticipantes());
            }
            // Empty strings are still displayed but not stored, so the null check in save keeps
            // blocking until a time is picked.
            if (mMeeting.getHorafinprevista() != null) {
                endHour_et.setText(mMeeting.getHorafinprevista());
                if (!mMeeting.getHorafinprevista().equals("")) {
                    endHourSelected = mMeeting.getHorafinprevista();
                }
            }
            if (mMeeting.getHorainicio() != null) {
                startHour_et.setText(mMeeting.getHorainicio());
                if (!mMeeting.getHorainicio().equals("")) {
                    startHourSelected = mMeeting.getHorainicio();
                }
            }

            // The meeting holds the date as dd/MM/yyyy for display, but requests need yyyy-MM-dd,
            // so it is parsed and re-formatted; if parsing fails, dateSelected stays null and
            // saving reports empty fields.
            if (mMeeting.getFechaquedada() != null) {
                date_et.setText(mMeeting.getFechaquedada());
                if (!mMeeting.getFechaquedada().equals("")) {
                    try {
                        String fechaStr = mMeeting.getFechaquedada();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        Date fecha = dateFormat.parse(fechaStr);
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                        dateSelected = fmt.format(fecha);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }
            // A stored route is restored both as the selection and in the visible route panel.
            if (mMeeting.getRuta() != null) {
                routeSelected = mMeeting.getRuta();
                showRouteSelected();
            }
            // In edit mode the SOS icon becomes a delete button, and the delete request only runs
            // after the user confirms in the dialog.
            sos_iv.setImageResource(R.drawable.eliminar_quedada);
            sos_iv.setVisibility(View.VISIBLE);
            sos_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AddMeetingActivity.this);
                    alert.setTitle(R.string.app_name);
                    alert.setMessage(R.string.eliminar_quedada);
                    alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteMeeting();
                        }
                    });
                    // The negative button has no action; the dialog simply closes and the meeting
                    // is kept.
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }

                    });
                    AlertDialog aDialog = alert.create();
                    aDialog.show();
                }
            });
        } else {
            tv_save.setText(R.string.guardar);
        }

        // Tapping the image opens the camera or gallery choice; the result lands in filePathImage
        // through loadImage.
        iv_meeting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogTakeImage(iv_meeting);
            }
        });

        // Chooses the request by mode: a new meeting is created, an existing one is edited by id.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMeeting == null) {
                    createQuedada();
                } else {
                    editQuedada();
                }
            }
        });

        // The picker fields follow one pattern: drop focus from the other fields, hide the
        // keyboard, and when this field gains focus, clear that focus at once and open the picker.
        // Clearing its own focus lets the next tap fire onFocusChange again, and losing focus only
        // runs the clean-up part.
        date_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    date_et.clearFocus();
                    obtenerFecha();
                }
            }
        });

        // Same pattern as the date field; the true flag makes the picked time go into
        // startHourSelected.
        startHour_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    startHour_et.clearFocus();
                    obtenerHora(startHour_et, true);
                }
            }
        });

        // Same pattern; the false flag makes the picked time go into endHourSelected.
        endHour_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    endHour_et.clearFocus();
                    obtenerHora(endHour_et, false);
                }
            }
        });

        // Opens the route list on focus, using the same clear-and-reopen pattern so repeated taps
        // keep working.
        route_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                if (hasFocus) {
                    route_et.clearFocus();
                    obtenerRuta();
                }
            }
        });

        // A second way into the route list, as a plain click with no focus tricks needed.
        select_route_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                obtenerRuta();
            }
        });

        // Removing the route clears the selection, so later saves send an empty route id, and the
        // field goes back to its placeholder text.
        delete_route_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeSelected = null;
                route_ll.setVisibility(View.GONE);
                route_et.setText(getResources().getText(R.string.placeholderRuta));
            }
        });

        // Same focus pattern as the other pickers; the sport dialog sets both sportSelected and
        // the displayed name.
        sport_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (name_et.hasFocus()) {
                    name_et.clearFocus();
                }
                if (description_et.hasFocus()) {
                    description_et.clearFocus();
                }
                if (participants_et.hasFocus()) {
                    participants_et.clearFocus();
                }
                if (startHour_et.hasFocus()) {
                    startHour_et.clearFocus();
                }
                if (endHour_et.hasFocus()) {
                    endHour_et.clearFocus();
                }
                if (route_et.hasFocus()) {
                    route_et.clearFocus();
                }
                if (date_et.hasFocus()) {
                    date_et.clearFocus();
                }
                closeKeyboard();
                if (hasFocus) {
                    sport_et.clearFocus();
                    obtenerDeporte();
                }
            }
        });

        // Runs asynchronously, so the route picker may open with no list if it is tapped before
        // this call finishes.
        getRoutes();
    }

    /**
     * Hides the soft keyboard only when the input method is accepting text; when no view has
     * focus, a new View is made just so there is a view to take a window token from.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            View view = this.getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fills the route panel from routeSelected and does nothing when it is null. Only the first
     * photo is loaded, and a route with no photos leaves whatever image the panel already showed.
     */
    public void showRouteSelected() {
        if (routeSelected == null) {
            return;
        }
        route_ll.setVisibility(View.VISIBLE);
        route_et.setText(routeSelected.getTitle());
        distance_tv.setText(routeSelected.getDistancia());
        difficulty_tv.setText(routeSelected.getDificultad());
        if (routeSelected.getFotos() != null) {
            if (routeSelected.getFotos().size() > 0) {
                Glide.with(this).load(routeSelected.getFotos().get(0)).into(route_iv);
            }
        }
    }

    /**
     * Checks the date and both hours before the sport, so a form missing both reports "Empty
     * fields" first. Name, description and participant count are sent exactly as typed, even when
     * empty.
     */
    public void createQuedada() {
        if (dateSelected == null || startHourSelected == null || endHourSelected == null) {
            showAlertDialog("Empty fields");
            return;
        }
        if (sportSelected == -1) {
            showAlertDialog("Select sport");
            return;
        }
        // An empty string, not null, is sent when there is no route or group, because every part
        // must be built from a non-null string.
        String rutaID = "";
        if (routeSelected != null) {
            rutaID = routeSelected.getId();
        }
        String grupoID = "";
        if (mMeeting != null) {
            grupoID = mMeeting.getIdgrupo();
        }
        // A passed-in group wins over the meeting's own group id; with neither present the group
        // id is empty.
        if (group != null) {
            grupoID = group.getId();
        }
        RequestBody userID = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody titulo = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody descripcion = RequestBody.create(MediaType.parse("text/plain"), description_et.getText().toString());
        RequestBody fechaQuedada = RequestBody.create(MediaType.parse("text/plain"), dateSelected);
        RequestBody horaInicio = RequestBody.create(MediaType.parse("text/plain"), startHourSelected);
        RequestBody horaFin = RequestBody.create(MediaType.parse("text/plain"), endHourSelected);
        RequestBody deporteID = RequestBody.create(MediaType.parse("text/plain"), sportSelected + "");
        RequestBody groupID = RequestBody.create(MediaType.parse("text/plain"), grupoID);
        RequestBody numMaxParticipantes = RequestBody.create(MediaType.parse("text/plain"), participants_et.getText().toString());
        RequestBody routeID = RequestBody.create(MediaType.parse("text/plain"), rutaID);
        // Language id, locale and privacy are sent as fixed values on every create, as in edit.
        RequestBody languageID = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody locale = RequestBody.create(MediaType.parse("text/plain"), "es");
        RequestBody isPrivate = RequestBody.create(MediaType.parse("text/plain"), "1");

        // The map stays empty when no image was chosen, so the request then carries no file part.
        Map<String, RequestBody> map = new HashMap<>();

        if (!TextUtils.isEmpty(filePathImage)) {
            // The MIME type is guessed only from the file name's extension.
            String mimeType = URLConnection.guessContentTypeFromName(filePathImage);
            RequestBody file = RequestBody.create(MediaType.parse(mimeType), new File(filePathImage));
            // The key carries the multipart filename for the part
            map.put("file\"; filename=\"image", file);
        }

        showProgress();
        // The call is queued and its callbacks run later, so the activity must stay alive for
        // finish and the dialogs to take effect.
        new RestClient().getApiService().createQuedada(userID, titulo, descripcion, locale, map, routeID, deporteID, groupID, horaInicio, horaFin, fechaQuedada, numMaxParticipantes, languageID, isPrivate).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JSONObject jObjError = null;
                // A missing body means a non-success response; the error body is read as JSON with
                // a "Message" field, and if it is not such JSON the exception is only printed and
                // the user sees nothing beyond the progress being dismissed.
                if (response.body() == null) {
                    dismissProgress();
                    try {
                        jObjError = new JSONObject(response.errorBody().string());
                        String errorMessage = jObjError.getString("Message");
                        showAlertDialog(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Success closes the screen; the response content itself is not read.
                if (response.body() != null) {
                    finish();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Mirrors createQuedada but adds the meeting id and calls the edit endpoint; it is only
     * reached from save when mMeeting is non-null, which mMeeting.getId() below depends on.
     */
    public void editQuedada() {
        if (dateSelected == null || startHourSelected == null || endHourSelected == null) {
            showAlertDialog("Empty fields");
            return;
        }
        if (sportSelected == -1) {
            showAlertDialog("Select sport");
            return;
        }
        String rutaID = "";
        if (routeSelected != null) {
            rutaID = routeSelected.getId();
        }
        String grupoID = "";
        if (mMeeting != null) {
            grupoID = mMeeting.getIdgrupo();
        }
        if (group != null) {
            grupoID = group.getId();
        }
        // Identifies which meeting the server should update.
        RequestBody meetingID = RequestBody.create(MediaType.parse("text/plain"), mMeeting.getId());
        RequestBody userID = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody titulo = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody descripcion = RequestBody.create(MediaType.parse("text/plain"), description_et.getText().toString());
        RequestBody fechaQuedada = RequestBody.create(MediaType.parse("text/plain"), dateSelected);
        RequestBody horaInicio = RequestBody.create(MediaType.parse("text/plain"), startHourSelected);
        RequestBody horaFin = RequestBody.create(MediaType.parse("text/plain"), endHourSelected);
        RequestBody deporteID = RequestBody.create(MediaType.parse("text/plain"), sportSelected + "");
        RequestBody groupID = RequestBody.create(MediaType.parse("text/plain"), grupoID);
        RequestBody numMaxParticipantes = RequestBody.create(MediaType.parse("text/plain"), participants_et.getText().toString());
        RequestBody routeID = RequestBody.create(MediaType.parse("text/plain"), rutaID);
        RequestBody languageID = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody locale = RequestBody.create(MediaType.parse("text/plain"), "es");
        RequestBody isPrivate = RequestBody.create(MediaType.parse("text/plain"), "1");

        Map<String, RequestBody> map = new HashMap<>();

        // A new file is attached only if the user picked an image on this screen; otherwise the
        // map stays empty and no image is sent.
        if (!TextUtils.isEmpty(filePathImage)) {
            String mimeType = URLConnection.guessContentTypeFromName(filePathImage);
            RequestBody file = RequestBody.create(MediaType.parse(mimeType), new File(filePathImage));
            // The key carries the multipart filename for the part
            map.put("file\"; filename=\"image", file);
        }

        showProgress();
        // Same response handling as create: a body closes the screen, a missing body shows the
        // server's "Message".
        new RestClient().getApiService().editQuedada(meetingID, userID, titulo, descripcion, locale, map, routeID, deporteID, groupID, horaInicio, horaFin, fechaQuedada, numMaxParticipantes, languageID, isPrivate).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JSONObject jObjError = null;
                if (response.body() == null) {
                    dismissProgress();
                    try {
                        jObjError = new JSONObject(response.errorBody().string());
                        String errorMessage = jObjError.getString("Message");
                        showAlertDialog(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body() != null) {
                    finish();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Sends only the meeting, user, group and privacy parts. It is reached only from the delete
     * confirmation, which exists only in edit mode, so mMeeting is non-null here.
     */
    public void deleteMeeting() {
        String grupoID = "";
        if (mMeeting != null) {
            grupoID = mMeeting.getIdgrupo();
        }
        if (group != null) {
            grupoID = group.getId();
        }
        RequestBody meetingID = RequestBody.create(MediaType.parse("text/plain"), mMeeting.getId());
        RequestBody userID = RequestBody.create(MediaType.parse("text/plain"), u.getId());
        RequestBody groupID = RequestBody.create(MediaType.parse("text/plain"), grupoID);
        RequestBody isPrivate = RequestBody.create(MediaType.parse("text/plain"), "1");

        showProgress();
        // On success the activity finishes; on an error body the server's "Message" is shown and
        // the screen stays open.
        new RestClient().getApiService().deleteMeeting(meetingID, userID, groupID, isPrivate).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JSONObject jObjError = null;
                if (response.body() == null) {
                    dismissProgress();
                    try {
                        jObjError = new JSONObject(response.errorBody().string());
                        String errorMessage = jObjError.getString("Message");
                        showAlertDialog(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (response.body() != null) {
                    finish();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Returns silently while routes is null, whether it is still loading, failed or came back
     * empty. Titles are listed in the same order as routes, so the tapped index points straight
     * into the list.
     */
    private void obtenerRuta() {
        if(routes == null) {
            return;
        }
        ArrayList routesFixed = new ArrayList();
        for (Ruta r : routes) {
            routesFixed.add(r.getTitle());
        }
        String[] routeTitles = (String[]) routesFixed.toArray(new String[routesFixed.size()]);
        android.app.AlertDialog.Builder a_builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);
        a_builder.setTitle(R.string.ruta_propuesta);
        a_builder.setItems(routeTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaces any earlier selection and refreshes the route panel, so the new route's
                // id is what a later save sends.
                routeSelected = routes.get(which);
                if (routeSelected != null) {
                    showRouteSelected();
                }
            }
        });
        android.app.AlertDialog alert = a_builder.create();
        alert.show();
    }

    /**
     * Lists the three sports in id order, so the picked index plus one is the sport id.
     */
    private void obtenerDeporte() {
        String[] sports = {getResources().getString(R.string.ciclismo),getResources().getString(R.string.senderismo),getResources().getString(R.string.running)};
        android.app.AlertDialog.Builder a_builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);
        a_builder.setTitle(R.string.elige_deporte);
        a_builder.setItems(sports, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0, 1 or 2 becomes id 1, 2 or 3; tapping the second entry gives 2 and shows
                // senderismo.
                sportSelected = which + 1;
                if(sportSelected == 1) {
                    sport_et.setText(R.string.ciclismo);
                } else if (sportSelected == 2) {
                    sport_et.setText(R.string.senderismo);
                } else  if (sportSelected == 3) {
                    sport_et.setText(R.string.running);
                }

            }
        });
        android.app.AlertDialog alert = a_builder.create();
        alert.show();
    }

    /**
     * Opens a time picker starting at the time the activity was created, not the field's current
     * value. The picked time is zero-padded to HH:mm, shown in the given field and stored in the
     * start or end field chosen by isStartHour.
     */
    private void obtenerHora(TextInputEditText et, boolean isStartHour) {
        TimePickerDialog recogerHora = new TimePickerDialog(this, R.style.TimePicker, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                final String selectedHour;
                final String selectedMinute;
                // hourOfDay is 0 to 23 whatever clock style the dialog shows, so 9:05 becomes
                // "09:05" and 14:30 stays "14:30".
                if(hourOfDay < 10) {
                    selectedHour = String.valueOf("0"+hourOfDay);
                } else {
                    selectedHour = String.valueOf(hourOfDay);
                }
                if(minute < 10) {
                    selectedMinute = String.valueOf("0"+minute);
                } else {
                    selectedMinute = String.valueOf(minute);
                }
                et.setText(selectedHour + ":" + selectedMinute);
                if (isStartHour) {
                    startHourSelected = selectedHour + ":" + selectedMinute;
                } else {
                    endHourSelected = selectedHour + ":" + selectedMinute;
                }
            }
        }, hora, minuto, false);
        recogerHora.show();
    }

    /**
     * Opens a date picker starting at the date the activity was created. It shows the result as
     * dd/MM/yyyy and stores yyyy-MM-dd for the request.
     */
    private void obtenerFecha() {
        DatePickerDialog recogerFecha = new DatePickerDialog(this, R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                final String selectedYear = String.valueOf(year);
                // DatePicker months are zero-based, so month 0 with day 7 becomes "01" and "07",
                // shown as 07/01/ followed by the year and stored as the year followed by -01-07.
                final int monthTemp = month + 1;
                final String selectedMonth;
                final String selectedDay;
                if(dayOfMonth < 10) {
                    selectedDay = String.valueOf("0"+dayOfMonth);
                } else {
                    selectedDay = String.valueOf(dayOfMonth);
                }
                if(monthTemp < 10) {
                    selectedMonth = String.valueOf("0"+monthTemp);
                } else {
                    selectedMonth = String.valueOf(monthTemp);
                }
                date_et.setText(selectedDay + "/" + selectedMonth + "/" + selectedYear);
                dateSelected = selectedYear + "-" + selectedMonth + "-" + selectedDay;
            }
        },anio, mes, dia);
        recogerFecha.show();
    }

    /**
     * Offers camera as the positive button, gallery as the negative and cancel as the neutral;
     * both real choices end in loadImage on the same ImageView.
     */
    private void showDialogTakeImage(final ImageView iv) {
        int primaryColor = BaseApp.getColor(this, R.attr.colorPrimary,
                R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.white)
                .titleColor(primaryColor)
                .contentColorRes(R.color.grey)
                .widgetColor(primaryColor)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, which) -> launchCamera(iv))
                .negativeText(R.string.gallery)
                .onNegative((dialog, which) -> pickImage(iv))
                .show();
    }

    /**
     * A result other than RESULT_OK, such as a cancelled capture, leaves the current image and
     * filePathImage unchanged.
     */
    private void launchCamera(ImageView iv) {
        RxPaparazzo.takeImage(this)
                .usingCamera()
                .subscribe(response -> {
                    if (response.resultCode() != RESULT_OK)
                        return;
                    loadImage(iv, response.data());
                });
    }

    /**
     * Same handling as the camera path; only the image source differs.
     */
    private void pickImage(ImageView iv) {
        RxPaparazzo.takeImage(this)
                .usingGallery()
                .subscribe(response -> {
                    if (response.resultCode() != RESULT_OK)
                        return;
                    loadImage(iv, response.data());
                });
    }

    private void loadImage(ImageView iv, String filePathImage) {
        this.filePathImage = filePathImage;
        iv.setTag(filePathImage);
        Picasso.with(this)
                .load("file://" + filePathImage)
                .into(iv);
    }

    /**
     * The up arrow closes the screen without saving anything entered.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Loads the routes for the route picker. The region is taken from three saved preferences, and
     * isAutomatic becomes "1" when any of them is non-empty, so a saved province alone gives "1"
     * while all empty gives "0".
     */
    public void getRoutes() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        NewUser u = UserService.getNewUser(this);
        String country = prefs.getString("countrySelected", "");
        String autonomousC = prefs.getString("ccaaSelected", "");
        String province = prefs.getString("provinceSelected", "");
        String isAutomatic = "0";
        if (!country.equals("") || !autonomousC.equals("") || !province.equals("")) {
            isAutomatic = "1";
        }
        // The remaining arguments are fixed values passed as they are on every call.
        Call<JsonArray> call = new RestClient().getApiService().getRoutes(0, "4", u.getId(), province, autonomousC, country, isAutomatic, "39.62261494", "2.98965454", 1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The JsonArray is turned back into text and parsed by Gson into a list of Ruta,
                // with the TypeToken supplying the generic list type.
                String s = response.body().toString();
                Type listType = new TypeToken<List<Ruta>>() {
                }.getType();
                ArrayList<Ruta> list = new Gson().fromJson(s, listType);
                // An empty or null result leaves the previous list in place, so after a first
                // empty response routes stays null and the picker keeps doing nothing.
                if (list != null) {
                    if (list.size() > 0) {
                        routes = list;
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
    }
}
