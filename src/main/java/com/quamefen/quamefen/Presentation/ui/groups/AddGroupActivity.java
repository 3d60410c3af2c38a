/*
 * Screen with two tabs: a search tab listing groups from the server with a title filter, and a
 * create tab where the user enters a name and description, picks friends, sets public or private
 * and may attach an image. onCreate builds both tabs and calls getAllGroups, whose callbacks
 * always go on to getFriends, so groups load first and friends second. mOriginalGroups holds the
 * full group list and mGroups the list on screen, while mFriendsSelected is handed to the friends
 * adapter and toggled by its clicks. createGroup sends a multipart request built from the fields,
 * that selection and filePathImage (set by loadImage), and on success stores a reload flag and
 * closes.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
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
import com.google.gson.JsonIOException;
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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddGroupActivity extends BaseActivity {

    // MARK: - Attributes
    private Toolbar toolbar;
    /**
     * mAdapter shows mGroups in rv_values and mAdapter2 shows mFriends in rv_values2; setting one
     * to null makes the matching refresh method build a new adapter instead of notifying the old
     * one.
     */
    private RecyclerView.Adapter mAdapter, mAdapter2;
    private RecyclerView rv_values, rv_values2;
    private SearchView searchView;
    private TextInputEditText name_et, description_et;
    private TextView search_tv, create_tv, create_group_tv;
    private Switch public_switch;
    private ImageView iv_group;

    // layouts
    private LinearLayout search_ll, create_ll;

    // arrays
    private ArrayList<NewUser> mFriends, mFriendsSelected;
    /**
     * mOriginalGroups is the unfiltered list from the server; mGroups is what the groups adapter
     * shows, and it is the same list object whenever no filter is active.
     */
    private ArrayList<Group> mGroups, mOriginalGroups;

    // current user
    private NewUser currentUser;

    // update images
    private String filePathImage;

    // flags
    private boolean isPublic = false;
    /**
     * isCreating is true while a create request is in flight, so further taps on create_group_tv
     * are ignored until a callback clears it.
     */
    private boolean isCreating = false;

    // MARK: - Activity life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // custom_toolbar carries location, SOS and friends-filter icons that this screen hides.
        View view = toolbar.findViewById(R.id.location_filter_iv);
        view.setVisibility(View.GONE);

        view = toolbar.findViewById(R.id.sos_iv);
        view.setVisibility(View.GONE);

        view = toolbar.findViewById(R.id.friends_filter_iv);
        view.setVisibility(View.GONE);

        // init
        mFriendsSelected = new ArrayList<>();
        // Read once here; the load methods still fall back to reading the stored user again when
        // this has no id.
        currentUser = UserService.getNewUser(this);

        // fields
        name_et = findViewById(R.id.name_et);
        description_et = findViewById(R.id.description_et);
        rv_values = (RecyclerView) findViewById(R.id.rv_values);
        rv_values2 = (RecyclerView) findViewById(R.id.rv_values_2);
        searchView = (SearchView) findViewById(R.id.search_view);
        search_tv = (TextView) findViewById(R.id.search_tv);
        create_tv = (TextView) findViewById(R.id.create_tv);
        create_group_tv = (TextView) findViewById(R.id.create_group_tv);

        search_ll = (LinearLayout) findViewById(R.id.search_ll);
        create_ll = (LinearLayout) findViewById(R.id.create_ll);
        iv_group = (ImageView) findViewById(R.id.iv_group);
        public_switch = (Switch) findViewById(R.id.public_switch);
        // The switch only records its state; createGroup reads isPublic when it builds the
        // request.
        public_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                isPublic = isChecked;
            }
        });

        // show placeholder group image
        Picasso.with(this)
                .load(R.drawable.empty_img)
                .centerInside()
                .fit()
                .into(iv_group);

        // The screen starts on the search tab, with the same styling and visibility that the
        // search_tv listener applies.
        search_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        search_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        create_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        create_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        search_ll.setVisibility(View.VISIBLE);
        create_ll.setVisibility(View.GONE);

        // listeners
        search_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                search_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                create_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                create_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                search_ll.setVisibility(View.VISIBLE);
                create_ll.setVisibility(View.GONE);
            }
        });

        // Mirror of the search tab listener: it highlights create_tv and shows only create_ll.
        create_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                create_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                search_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                search_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                create_ll.setVisibility(View.VISIBLE);
                search_ll.setVisibility(View.GONE);
            }
        });

        iv_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTakeImage(iv_group);
            }
        });

        create_group_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Example: with titles "Running" and "Chess", typing "ru" leaves only "Running"
                // (case-insensitive contains), while "r" or an empty query restores the full list;
                // mAdapter is nulled so refreshDataPublicGroups builds a new adapter over the new
                // mGroups object.
                mGroups = new ArrayList<>();
                if (newText.length() > 1) {
                    // Before the groups have loaded, a query of two or more characters leaves
                    // mGroups as a new empty list and redraws nothing.
                    if (mOriginalGroups != null) {
                        for (Group group: mOriginalGroups){
                            if (group.getTitulo().toLowerCase().contains(newText.toLowerCase())) {
                                mGroups.add(group);
                            }
                        }
                        mAdapter = null;
                        refreshDataPublicGroups();
                    }

                } else {
                    mGroups = mOriginalGroups;
                    mAdapter = null;
                    refreshDataPublicGroups();
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        // groups
        getAllGroups();
    }

    // MARK: - ToolBar Actionbar
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // MARK: - Methods
    public void createGroup() {

        // Blocks a second create while one request is pending; both callbacks reset the flag.
        if (isCreating){
            return;
        }

        // select if the group is private or public
        String isPrivate;
        // The server field means private, so the switch is inverted: public on sends "false",
        // public off sends "true".
        if ( isPublic == true ) {
            isPrivate = "false";
        } else {
            isPrivate = "true";
        }

        // convert friends array to string
        Gson friendsGson = new Gson();
        // The selected NewUser objects are serialized whole into one JSON array string and sent as
        // a single text part; an empty selection becomes "[]".
        String friendsSelected = friendsGson.toJson(mFriendsSelected);

        // request body
        RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), currentUser.getId());
        RequestBody groupName = RequestBody.create(MediaType.parse("text/plain"), name_et.getText().toString());
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), description_et.getText().toString());
        RequestBody privateRB = RequestBody.create(MediaType.parse("text/plain"), isPrivate);
        RequestBody friendsSelectedRB = RequestBody.create(MediaType.parse("text/plain"), friendsSelected);
        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), "es");
        // Every part is plain text, including the constant language and "clon" values that the
        // other requests also send.
        RequestBody clonRB = RequestBody.create(MediaType.parse("text/plain"), "1");

        // encapsuling in a map
        HashMap<String, RequestBody> map = new HashMap<>();

        // if group image is set, create the file and send it
        if (!TextUtils.isEmpty(filePathImage)) {
            // create the RequestBody for preparing the File, mime type guessed from the file name
            RequestBody requestFile = RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(filePathImage)), new File(filePathImage));

            // add "file" label and file name to the request and finally the requestFile object
            map.put("file\"; filename=\"image", requestFile);
        }

        // show progress
        showProgress();

        // services connection
        RestClient restClient = new RestClient();
        // With no image the map stays empty and only the text parts go out; otherwise the MIME
        // type is guessed from the file extension and the key "file\"; filename=\"image" puts a
        // filename into the part's Content-Disposition, so the image goes up as a file part named
        // file.
        Call<JsonObject> call = restClient.getApiService().createGroup( userId,
                groupName,
                description,
                privateRB,
                friendsSelectedRB,
                lang,
                clonRB,
                map);

        // The flag is set only after the call is built, just before enqueue, and the onResponse
        // and onFailure callbacks below clear it again.
        isCreating = true;

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // dismiss progress
                dismissProgress();

                isCreating = false;

                // On an error response the screen stays open with its fields intact, so the user
                // can correct them and try again.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                } else {

                    // flag groups for reload
                    if ( response.body() != null ) {
                        // Stores reloadGroups=true in the default shared preferences; commit
                        // writes synchronously, so the flag is saved before finish closes this
                        // screen.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddGroupActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("reloadGroups", true);
                        editor.commit();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isCreating = false;
                // dismiss progress
                dismissProgress();

                // A failure shows the raw throwable text and leaves the screen open for another
                // attempt.
                showAlertDialog(t.toString());

                // log error
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Same flow as getAllGroups but against the getPublicGroups endpoint: it takes the id from
     * currentUser or else the stored user, replaces the group list on a non-empty answer, and then
     * chains to getFriends.
     */
    public void getPublicGroups() {
        String id = null;
        if (currentUser != null && currentUser.getId() != null) {
            id = currentUser.getId();
        }

        // Fallback to the user that UserService has stored when the field has no id.
        if (id == null) {
            // get user saved
            id = UserService.getNewUser(this).getId();
        }

        // services connection
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getPublicGroups(id, "es", 1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // An error answer has no body: read as no groups.
                String json = response.body() != null ? response.body().toString() : null;
                Type listType = new TypeToken<List<Group>>(){}.getType();
                // Gson returns null for null input, so an error answer leaves groups null; both a
                // null and an empty result keep whatever list was shown before.
                ArrayList<Group> groups = new Gson().fromJson(json, listType);
                if (groups != null && groups.size() > 0) {
                    mOriginalGroups = groups;
                    mGroups = mOriginalGroups;
                    mAdapter = null;
                    refreshDataPublicGroups();
                }
                dismissProgress();
                // Friends are fetched from both callbacks, so the friend list loads even when the
                // group request fails.
                getFriends();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                // log error
                Log.e("onFailure", t.toString());
                getFriends();
            }
        });
    }

    /**
     * Loads the groups for the search tab, filling mOriginalGroups and mGroups, then starts
     * getFriends; it is the first request made from onCreate.
     */
    public void getAllGroups() {
        // get current user
        String id = null;
        if (currentUser != null && currentUser.getId() != null) {
            id = currentUser.getId();
        }

        if (id == null) {
            // get user saved
            id = UserService.getNewUser(this).getId();
        }

        // services connection
        RestClient restClient = new RestClient();
        // Same "es" language and clon value 1 as every other request here.
        Call<JsonArray> call = restClient.getApiService().getAllGroups(id, "es", 1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // An error answer has no body: read as no groups.
                String json = response.body() != null ? response.body().toString() : null;
                Type listType = new TypeToken<ArrayList<Group>>(){}.getType();
                ArrayList<Group> groups = new Gson().fromJson(json, listType);

                // An empty array is treated like no answer: the previous list and adapter stay as
                // they are.
                if (groups != null && groups.size() > 0) {
                    mOriginalGroups = groups;
                    mGroups = mOriginalGroups;
                    mAdapter = null;
                    refreshDataPublicGroups();
                }
                dismissProgress();
                // Runs after the group answer is handled, so the two loads never overlap.
                getFriends();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                // log error
                Log.e("onFailure", t.toString());
                getFriends();
            }
        });
    }

    /**
     * The first call, or a call after mAdapter was nulled, builds a GroupsAdapter over the current
     * mGroups; any other call only notifies the existing adapter. GridLayoutManager with span 1
     * gives a single-column list.
     */
    public void refreshDataPublicGroups() {
        if (rv_values != null) {
            if (mAdapter == null) {
                // layout manager for the adapter
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this,1);
                rv_values.setLayoutManager(gridLayoutManager);
                mAdapter = new GroupsAdapter(this, mGroups, new ItemClickListener() {
                    public void onItemClick(View view, final int position) {
                        // send current group
                        final Group mGroup = mGroups.get(position);

                        // privado "1" marks a private group: the user confirms, then a join
                        // request is sent; any other value opens GroupDetailActivity with the
                        // subscribe button enabled.
                        if ( mGroup.getPrivado().equals("1")) {
                            // ask before sending a join request
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddGroupActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.grupo_privado);
                            builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User clicked OK button
                                    dialog.dismiss();
                                    sendRequestToPrivateGroup( mGroup );
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User cancelled the dialog
                                    dialog.cancel();
                                }
                            });
                            builder.show();

                        } else {
                            // open group detail
                            Intent intent = new Intent(AddGroupActivity.this, GroupDetailActivity.class);
                            intent.putExtra("group", mGroup);
                            intent.putExtra("showSubscribeButton", true);
                            startActivity(intent);
                        }
                    }
                });
                // setHasFixedSize tells the RecyclerView that content changes do not resize it.
                rv_values.setHasFixedSize(true);
                rv_values.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the stored user's id and the group's id to sendRequestPrivateGroup and shows the
     * server's "Message" field in a dialog.
     */
    public void sendRequestToPrivateGroup( Group group ) {

        // Reads the stored user again; the local variable shadows the currentUser field.
        NewUser currentUser = UserService.getNewUser(this);

        // JSON object
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("userId", currentUser.getId());
            jsonObject.addProperty("groupId", group.getId());
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("clon", 1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // show progress
        showProgress();

        // services connection
        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().sendRequestPrivateGroup(jsonObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // dismiss progress
                dismissProgress();

                // An error response only dismisses the progress indicator; the user sees no
                // message.
                if (response.body() != null ) {
                    String json = response.body().toString();
                    JSONObject jsonObject = null;

                    try {
                        jsonObject = new JSONObject(json);
                        // A missing "Message" key throws JSONException, which is only printed, so
                        // no dialog appears.
                        String Message = jsonObject.getString("Message");
                        // show message
                        showAlertDialog(Message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Unlike createGroup, a failure here is only logged, and the user sees no message.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // dismiss progress
                dismissProgress();

                // log error
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Last step of the load chain: it fetches the current user's friends for the selection list on
     * the create tab.
     */
    public void getFriends() {
        // get current user
        String id = null;
        if (currentUser != null && currentUser.getId() != null) {
            id = currentUser.getId();
        }

        if (id == null) {
            // get user saved
            id = UserService.getNewUser(this).getId();
        }

        // services connection
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getFriends(id, "es", 1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // An error answer has no body: read as no friends.
                String json = response.body() != null ? response.body().toString() : null;
                Type listType = new TypeToken<List<NewUser>>(){}.getType();
                // A null body gives a null list, and a null or empty result keeps the previous
                // friend list.
                ArrayList<NewUser> newUsers = new Gson().fromJson(json, listType);
                if (newUsers != null && newUsers.size() > 0) {
                    // mFriends is replaced only when the server returns at least one friend, and
                    // refreshDataFriends then shows the list.
                    mFriends = newUsers;
                    mAdapter = null;
                    refreshDataFriends();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                // log error
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Builds the FriendSelectorAdapter on the first call, giving it mFriends and the shared
     * mFriendsSelected, and notifies it on later calls.
     */
    public void refreshDataFriends() {
        if (rv_values2 != null) {

            if (mAdapter2 == null) {

                // layout manager for the adapter
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this,1);
                rv_values2.setLayoutManager(gridLayoutManager);
                mAdapter2 = new FriendSelectorAdapter(this, mFriends, mFriendsSelected, new ItemClickListener() {

                    public void onItemClick(View view, final int position) {
                        // send current partner
                        final NewUser currentUser = mFriends.get(position);
                        // select and unselect user
                        boolean exist = false;
                        int i = 0;
                        int index = 0;
                        // Toggle by id rather than by object identity. Example: with selection [A,
                        // B], clicking B finds index 1 and removes it, while clicking C finds
                        // nothing and appends C. If an id appeared twice, index would end at the
                        // last match.
                        for (NewUser newUser : mFriendsSelected) {
                            if (newUser.getId().equals(currentUser.getId()) ) {
                                exist = true;
                                index = i;
                            }
                            i++;
                        }
                        if (exist){
                            mFriendsSelected.remove(index);
                        } else {
                            // The adapter was handed this same mFriendsSelected list when it was
                            // built, and createGroup serializes it later.
                            mFriendsSelected.add(currentUser);
                        }
                    }
                });
                rv_values2.setHasFixedSize(true);
                rv_values2.setAdapter(mAdapter2);
            } else {
                mAdapter2.notifyDataSetChanged();
            }
        }
    }

    private void showDialogTakeImage(final ImageView imageView) {
        // The title and widget tint use the theme's colorPrimary, with colorPrimaryDefault passed
        // as the other colour argument.
        int primaryColor = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);

        // Positive opens the camera, negative opens the gallery, and neutral just closes the
        // dialog; both picking paths end in loadImage with the same ImageView.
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
                .onPositive((dialog, which) -> launchCamera(imageView))
                .negativeText(R.string.gallery)
                .onNegative((dialog, which) -> pickImage(imageView))
                .show();
    }

    private void launchCamera(ImageView imageView) {
        RxPaparazzo.takeImage(AddGroupActivity.this)
                .usingCamera()
                .subscribe(response -> {
                    // A cancelled or failed capture leaves the current image and filePathImage
                    // unchanged.
                    if (response.resultCode() != RESULT_OK) {
                        return;
                    }
                    loadImage(imageView, response.data());
                });
    }

    private void pickImage(ImageView imageView) {
        RxPaparazzo.takeImage(AddGroupActivity.this)
                .usingGallery()
                .subscribe(response -> {
                    // Same rule for the gallery: only an OK result replaces the image.
                    if (response.resultCode() != RESULT_OK) {
                        return;
                    }
                    loadImage(imageView, response.data());
                });
    }

    private void loadImage(ImageView iv, String filePath) {
        filePathImage = filePath;
        iv.setTag(filePath);
        Picasso.with(this)
                .load("file://" + filePath)
                .into(iv);
    }


}
