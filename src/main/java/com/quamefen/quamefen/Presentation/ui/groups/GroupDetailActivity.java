/*
 * Shows one group passed in the launching intent and sends the user on from it. onCreate reads the
 * Group and the showSubscribeButton flag, fills the header and a one-column member list, and uses
 * the flag to show either the join button or the new-meeting button. onCreateOptionsMenu uses the
 * same flag for the chat item, and shows the edit item only when the stored user's id equals the
 * group's admin id. Taps pass the same Group object on to AddMeetingActivity or EditGroupActivity,
 * or build a Chat for ChatDetailActivity. subscribe posts the join request asynchronously; when a
 * body comes back it hides the button and sets the reloadGroups preference.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.chats.ChatDetailActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsAdapter;
import com.quamefen.quamefen.Presentation.ui.friends.UserDetailActivity;
import com.quamefen.quamefen.Presentation.ui.meetings.AddMeetingActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A group's image, title, description and members, from the "group" extra. With
 * "showSubscribeButton" (a group found by search) it offers to join; otherwise the group's chat
 * and a new meeting for it, and for its admin the edit screen.
 */
public class GroupDetailActivity extends BaseActivity {

    /**
     * Set once in onCreate from the intent and then read by the menu, the click handlers and
     * subscribe, so onCreate must run before any of them, since each dereferences it.
     */
    private Group group;
    /**
     * Defaults to false when the extra is absent, so a plain launch shows chat and new meeting
     * instead of the join button.
     */
    private boolean showSubscribeButton;
    /**
     * Kept as a field because subscribe's response callback hides it after a successful answer.
     */
    private TextView subscribe_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);

        group = (Group) getIntent().getSerializableExtra("group");
        showSubscribeButton = getIntent().getBooleanExtra("showSubscribeButton", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM alone replaces the title with the custom_toolbar layout set next;
        // the up arrow is then switched on separately.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The shared custom toolbar also carries filter and SOS icons that have no use on this
        // screen, so they are hidden.
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        ImageView iv_group = findViewById(R.id.iv_group);
        TextView title_tv = findViewById(R.id.title_tv);
        TextView description_tv = findViewById(R.id.description_tv);
        TextView new_meeting_tv = findViewById(R.id.new_meeting_tv);
        RecyclerView rv_values = findViewById(R.id.rv_values);
        subscribe_tv = findViewById(R.id.subscribe_tv);

        title_tv.setText(group.getTitulo());
        description_tv.setText(group.getDescripcion());
        // As in the group lists: the remote image for a non-empty URL, otherwise logo_menu.
        if (group.getImagen() != null && !group.getImagen().equals("")) {
            Glide.with(this).load(group.getImagen()).into(iv_group);
        } else {
            Picasso.with(this).load(R.drawable.logo_menu).centerInside().fit().into(iv_group);
        }

        // A group with a null user list shows an empty list instead of failing; the click lambda
        // indexes this same final list, so adapter positions match members.
        final ArrayList<NewUser> members = group.getUsers() != null ? group.getUsers() : new ArrayList<>();
        // A span count of 1 makes the grid a single column.
        rv_values.setLayoutManager(new GridLayoutManager(this, 1));
        // A member opens as in the user search: a private profile on the request screen.
        rv_values.setAdapter(new FriendsAdapter(this, members, false, (view, position) -> {
            NewUser member = members.get(position);
            // Example: getPrivado "1" opens UserDetailActivity; "0", null or any other value opens
            // FriendDetailActivity. Calling equals on the constant keeps a null getPrivado from
            // throwing.
            Intent intent = new Intent(this, "1".equals(member.getPrivado()) ? UserDetailActivity.class : FriendDetailActivity.class);
            intent.putExtra("user", member);
            startActivity(intent);
        }));

        // The join button and the new-meeting button are exclusive: for either flag value exactly
        // one of them is visible.
        subscribe_tv.setVisibility(showSubscribeButton ? View.VISIBLE : View.GONE);
        subscribe_tv.setOnClickListener(v -> subscribe());

        new_meeting_tv.setVisibility(showSubscribeButton ? View.GONE : View.VISIBLE);
        new_meeting_tv.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddMeetingActivity.class);
            intent.putExtra("group", group);
            startActivity(intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        // The chat item follows the same rule as new meeting, so a group reached from search
        // offers only joining.
        menu.findItem(R.id.action_chat).setVisible(!showSubscribeButton);
        // Precondition: a stored user with a non-null id, because equals is called on that id; a
        // null adminId simply hides the item.
        menu.findItem(R.id.action_edit).setVisible(UserService.getNewUser(this).getId().equals(group.getAdminId()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the edit and meeting screens receive the group as the Serializable extra "group".
        if (item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(this, EditGroupActivity.class);
            intent.putExtra("group", group);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.action_chat) {
            // The group's chat has the group's id, as ChatDetailActivity reads it back.
            JsonObject buddy = new JsonObject();
            buddy.addProperty("name", group.getTitulo());
            buddy.addProperty("avatarUrl", group.getImagen());
            JsonObject chat = new JsonObject();
            chat.addProperty("id", group.getId());
            chat.addProperty("group", true);
            chat.add("buddy", buddy);
            Intent intent = new Intent(this, ChatDetailActivity.class);
            // Gson maps the JsonObject onto Chat, so the property names id, group and buddy must
            // match Chat's JSON mapping or those values arrive empty.
            intent.putExtra("chat", new Gson().fromJson(chat, Chat.class));
            startActivity(intent);
            return true;
        }
        // Any other item, such as the up arrow, goes to the superclass handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The join request AddGroupActivity sends: the server answers with a "Message", and the user's
     * group list is flagged for reload.
     */
    private void subscribe() {
        // The body carries the stored user's id, the group id, and two fixed values that are sent
        // as they are.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", UserService.getNewUser(this).getId());
        jsonObject.addProperty("groupId", group.getId());
        jsonObject.addProperty("lang", "es");
        jsonObject.addProperty("clon", 1);

        // Both callbacks dismiss the progress indicator, so it is cleared on every outcome.
        showProgress();
        Call<JsonObject> call = new RestClient().getApiService().sendRequestPrivateGroup(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // Retrofit leaves the body null for a non-2xx reply; the error body goes to
                // parseErrorMessage and nothing else changes, so the button stays for a retry.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                subscribe_tv.setVisibility(View.GONE);
                // commit writes synchronously, so reloadGroups is stored before the dialog
                // appears.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GroupDetailActivity.this).edit();
                editor.putBoolean("reloadGroups", true);
                editor.commit();
                try {
                    // The Gson object is re-parsed with org.json to read "Message"; a reply
                    // without that key throws JSONException, which is only printed, so no dialog
                    // shows although the button is already hidden and the flag already set.
                    showAlertDialog(new JSONObject(response.body().toString()).getString("Message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                // A network failure is only logged; the button stays visible.
                Log.e("onFailure", t.toString());
            }
        });
    }
}
