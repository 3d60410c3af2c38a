/*
 * Edits an existing group passed in the launching intent under "group". onCreate fills the name,
 * description and public switch from that group and seeds the selected-member list from its users.
 * It then fetches the user's friends into a single-column selectable list that shares that
 * selection list. Tapping the image offers camera or gallery and keeps the chosen file path.
 * Tapping the create label sends all fields, the serialized members and the optional image as one
 * multipart edit request; on success it raises a "reloadGroups" preference flag and closes.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendSelectorAdapter;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditGroupActivity extends BaseActivity {
    private Toolbar toolbar;
    private Group group;
    /**
     * mFriends holds the server's friend list; mFriendsSelected holds the members that editGroup
     * submits and is the list passed to the adapter.
     */
    private ArrayList<NewUser> mFriends,mFriendsSelected;
    /**
     * Stays null until a non-empty friend list arrives; refreshDataFriends builds the adapter when
     * null and otherwise only notifies it.
     */
    private RecyclerView.Adapter mAdapter;
    private NewUser user;
    private TextInputEditText name_et,descriptionn_et;
    private Switch public_switch;
    /**
     * Mirrors the switch; editGroup inverts it into the "privado" text field.
     */
    private boolean isPublic=false;
    private ImageView iv_group;
    /**
     * Set only by loadImage; while null or empty, editGroup sends no image part.
     */
    private String filePathImage;
    private TextView create_group_tv;
    private RecyclerView rv_values;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        // Created before the group is read so the selection is a non-null empty list when the
        // group or its users are absent.
        mFriendsSelected = new ArrayList<>();
        user = UserService.getNewUser(this);

        // A null group leaves the form at its defaults and the selection empty.
        group = (Group)getIntent().getSerializableExtra("group");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        //Views
        rv_values=findViewById(R.id.rv_values);
        create_group_tv=findViewById(R.id.create_group_tv);
        name_et=findViewById(R.id.name_et);
        descriptionn_et=findViewById(R.id.description_et);
        iv_group=findViewById(R.id.iv_group);
        public_switch=findViewById(R.id.public_switch);
        public_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isPublic=b;
            }
        });
        // Placeholder image until loadImage replaces it with a picked file.
        Picasso.with(EditGroupActivity.this).load(R.drawable.empty_img).centerInside().fit().into(iv_group);
        iv_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTakeImage(iv_group);
            }
        });
        create_group_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editGroup();
            }
        });
        if(group!=null){
            if(group.getUsers()!=null){
                // Replaces the empty list with the group's own list object, so later toggles
                // modify that list.
                mFriendsSelected=group.getUsers();
            }
            if(group.getTitulo()!=null){
                name_et.setText(group.getTitulo());
            }
            if(group.getDescripcion()!=null){
                descriptionn_et.setText(group.getDescripcion());
            }
            // A "privado" value of "0" maps to public (switch on), any other string to private;
            // setChecked fires the listener above, which stores the same value again.
            isPublic = group.getPrivado().equals("0") ? true : false;
            public_switch.setChecked(isPublic);

        }

        // Runs after the selection is seeded, so the adapter is built with the group's current
        // members.
        getFriends();
    }

    public void editGroup(){
        // Outgoing privacy is the text "true" or "false", not the "0" form read in onCreate; for
        // example switch on gives "false".
        String privado = isPublic ? "false" : "true";
        String id_grupo = group.getId();
        String id_user = user.getId();
        // The whole member list becomes one JSON array string sent as a plain-text part.
        String usuarios = new Gson().toJson(mFriendsSelected);
        RequestBody rb_grupo_id = RequestBody.create(MediaType.parse("text/plain"), id_grupo);
        RequestBody rb_user_id = RequestBody.create(MediaType.parse("text/plain"), id_user);
        RequestBody rb_titulo = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody rb_descripcion = RequestBody.create(MediaType.parse("text/plain"), descriptionn_et.getText().toString());
        RequestBody rb_privado = RequestBody.create(MediaType.parse("text/plain"), privado);
        RequestBody rb_Users = RequestBody.create(MediaType.parse("text/plain"), usuarios);
        // Language and "cp" are fixed to "es" and "1" for every edit.
        RequestBody rb_idioma = RequestBody.create(MediaType.parse("text/plain"), "es");
        RequestBody rb_cp = RequestBody.create(MediaType.parse("text/plain"), "1");
        HashMap<String, RequestBody> imageSend = new HashMap<>();


        if (!TextUtils.isEmpty(filePathImage)) {
            // The MIME type is guessed from the file extension, for example a ".jpg" path gives
            // image/jpeg.
            RequestBody rb = RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(filePathImage)),
                    new File(filePathImage));
            // The key embeds a quoted filename so that, written into the part name, the header
            // reads name="file"; filename="image".
            imageSend.put("file\"; filename=\"image", rb);
        }
        // The progress shown here is dismissed in both callbacks.
        showProgress();
        Call<JsonObject> call =  new RestClient().getApiService().editGroup(rb_user_id,rb_grupo_id,rb_titulo,rb_descripcion,rb_privado,rb_Users,rb_idioma,rb_cp,imageSend);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                JsonObject body = response.body();
                // A null body covers non-success responses; the error body is parsed and the
                // screen stays open so the user can retry.
                if (body == null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                if (body != null) {
                    // Flags another screen to reload its groups; commit writes synchronously
                    // before finish closes this activity.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EditGroupActivity.this);
                    SharedPreferences.Editor e = pref.edit();
                    e.putBoolean("reloadGroups", true);
                    e.commit();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // Transport failures are shown to the user as the raw exception text and logged.
                showAlertDialog(t.toString());
                Log.e("onFailure",t.toString());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Hides dashboard actions that have no meaning on this edit screen.
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen without sending anything.
        finish();
        return true;
    }

    public void getFriends() {

        // Requests the logged-in user's friends with language "es"; progress is dismissed on every
        // callback path.
        Call<JsonArray> call =  new RestClient().getApiService().getFriends(user.getId(), "es",1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                // The body is re-serialized and parsed with a TypeToken because a generic list
                // type cannot be passed to Gson as a plain class.
                String json= response.body().toString();
                Type type = new TypeToken<List<NewUser>>() {}.getType();
                ArrayList<NewUser> friends = new Gson().fromJson(json,type);
                // A missing or empty list leaves mFriends and the adapter untouched, so no friend
                // list appears.
                if(friends!=null && friends.size() > 0) {
                    mFriends = friends;
                    // Clearing the adapter forces refreshDataFriends to build a new one bound to
                    // the new list instead of notifying the old one.
                    mAdapter = null;
                    refreshDataFriends();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure",t.toString());
            }
        });
    }

    public void refreshDataFriends() {

        // Guards against a list view that was not found in the layout.
        if (rv_values == null) {
            return;
        }

        if (mAdapter == null) {
            // One column makes the grid a plain vertical list.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            rv_values.setLayoutManager(layoutManager);
            mAdapter = new FriendSelectorAdapter(this, mFriends, mFriendsSelected, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // This local user is the tapped friend and hides the logged-in user field
                    // inside the listener.
                    NewUser user = mFriends.get(position);
                    boolean existe=false;
                    int x=0;
                    int pos=0;
                    // toggles selection; the last matching entry is removed
                    for(NewUser selected : mFriendsSelected){
                        // Matches by id, not object identity, because selected users may come from
                        // the group rather than this friend list; with selection [A, B, A],
                        // tapping A gives x = 2, leaving [A, B].
                        if(selected.getId().equals(user.getId())) {
                            existe = true;
                            x = pos;
                        }
                        pos++;
                    }
                    // x is an int, so this removes by index, not by object.
                    if(existe)
                        mFriendsSelected.remove(x);
                    else
                        mFriendsSelected.add(user);

                }
            });
            // Fixed size lets the list skip re-measuring itself when items change.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showDialogTakeImage(final ImageView img){
        // Uses the theme's primary color, falling back to the default color resource when the
        // attribute is not set.
        int color = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
        // Positive button opens the camera, negative opens the gallery, neutral just cancels; both
        // sources end in loadImage with the same ImageView.
        new MaterialDialog.Builder(this).backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, which) -> launchCamera(img))
                .negativeText(R.string.gallery)
                .onNegative((dialog, which) -> pickImage(img))
                .show();
    }

    private void launchCamera(ImageView img) {
        RxPaparazzo.takeImage(this)
                .usingCamera()
                .subscribe(response -> {
                    // A cancelled or failed capture returns early, keeping any previously chosen
                    // path.
                    if (response.resultCode() != Activity.RESULT_OK)
                        return;

                    loadImage(img, response.data());
                });
    }

    private void pickImage(ImageView img) {
        RxPaparazzo.takeImage(this)
                .usingGallery()
                .subscribe(response -> {
                    // As with the camera, only a successful pick replaces the stored path.
                    if (response.resultCode() != Activity.RESULT_OK)
                        return;

                    loadImage(img, response.data());
                });
    }

    private void loadImage(ImageView img, String filePath) {
        // Stored before loading so editGroup uploads the same file that is shown; the tag also
        // carries the path on the view.
        filePathImage = filePath;
        img.setTag(filePathImage);
        Picasso.with(this)
                .load("file://" + filePathImage)
                .into(img);
    }
}
