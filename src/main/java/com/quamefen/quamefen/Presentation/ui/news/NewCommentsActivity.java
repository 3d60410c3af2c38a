/*
 * Shows the comments of the news item passed in the starting intent under the key "new", and lets
 * the signed-in user add comments and delete their own. onCreate reads that item and calls
 * getComments, which fetches the list and hands it to refreshDataComments. That method builds a
 * NewCommentsAdapter over the list together with a swipe-left delete handler. Sending
 * (sendComment) and deleting (removeComment) each post a JSON body and, on a server reply, call
 * getComments again, so the list is rebuilt from the server's data rather than edited in place.
 * The field comments is the list the adapter shows, and the click and swipe handlers index into
 * it.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewCommentsActivity extends BaseActivity {

    /**
     * The news item whose comments are shown; it is set once in onCreate, and every request reads
     * its id.
     */
    private New mNew;
    private Toolbar toolbar;

    private RecyclerView comments_rv;
    private EditText et_message;
    private TextView bt_send_message;

    private RecyclerView.Adapter mCommentsAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * The same list instance the current adapter displays, so positions reported by the adapter or
     * the swipe helper index into it directly.
     */
    private ArrayList<New.Comment> comments;

    /**
     * True while a send request is in flight; it blocks repeated taps from posting the same
     * comment twice and is reset in both callbacks.
     */
    private boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_comments);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_bg));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The shared custom toolbar layout carries filter and SOS icons that have no use on this
        // screen, so each one is hidden.
        ImageView img_location_filter_iv = (ImageView) toolbar.findViewById(R.id.location_filter_iv);
        img_location_filter_iv.setVisibility(View.GONE);

        ImageView img_friends_filters_iv = (ImageView) toolbar.findViewById(R.id.friends_filter_iv);
        img_friends_filters_iv.setVisibility(View.GONE);

        ImageView img_sos_iv = (ImageView) toolbar.findViewById(R.id.sos_iv);
        img_sos_iv.setVisibility(View.GONE);

        comments_rv = findViewById(R.id.comments_rv);
        et_message = findViewById(R.id.et_message);
        bt_send_message = findViewById(R.id.bt_send_message);

        // getExtras() returns null when the intent has no extras, so the caller must put a
        // serializable New under "new" or this line throws.
        mNew = (New) getIntent().getExtras().getSerializable("new");

        // The adapter is created only when this first load returns, so the list stays empty until
        // then.
        getComments();

        bt_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });
    }

    /**
     * Posts the typed text as a new comment on mNew with the fixed language "es"; the text is sent
     * as it is, with no check for empty input.
     */
    private void sendComment() {
        if(sending) return;
        sending = true;

        NewUser newUser = UserService.getNewUser(NewCommentsActivity.this);
        // The user id comes from the stored session user; the second lookup reads the same source
        // when the first yields no id.
        String idUserSession = null;
        if(newUser != null && newUser.getId() != null) idUserSession = newUser.getId();
        if(idUserSession == null) idUserSession = UserService.getNewUser(NewCommentsActivity.this).getId();

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idusuario", idUserSession);
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("idnoticia", mNew.getId());
            jsonObject.addProperty("comentario", et_message.getText().toString());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // Each of the two callbacks dismisses this progress indicator, so it is never left showing
        // after the call ends.
        showProgress();

        RestClient client = new RestClient();
        client.getApiService().sendNewComment(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                sending = false;
                // A reply without a body leaves the typed text in place so it can be resent;
                // otherwise the field is cleared and the list is reloaded to show the new comment.
                if(response.body() == null) return;
                et_message.setText("");
                getComments();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                sending = false;
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Requests the comments of mNew in "es" with 0 as the last argument, parses the returned array
     * with Gson and rebuilds the list. A failure is only logged, so the previous list stays on
     * screen.
     */
    private void getComments() {
        RestClient client = new RestClient();
        client.getApiService().getNewComments(mNew.getId(), "es", 0).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if(response.body() == null) return;
                String string = response.body().toString();
                // The TypeToken keeps the generic element type, so Gson creates New.Comment
                // objects instead of untyped maps.
                Type technologyTypeList = new TypeToken<List<New.Comment>>() {
                }.getType();
                ArrayList<New.Comment> comments = new Gson().fromJson(string, technologyTypeList);
                if(comments == null) return;
                if(comments.size() > 0) {
                    // Clearing the adapter makes refreshDataComments build a fresh adapter, layout
                    // manager and swipe helper over the new list; both branches do this, so an
                    // empty server array shows an empty list.
                    mCommentsAdapter = null;
                    refreshDataComments(comments);
                }else {
                    mCommentsAdapter = null;
                    refreshDataComments(new ArrayList<New.Comment>());
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Stores the list and, only when no adapter exists, builds one with a single-column grid and a
     * swipe-left delete gesture. If the view was not found, only the list is kept. Callers that
     * want new data shown must set mCommentsAdapter to null first, as getComments does.
     */
    public void refreshDataComments(ArrayList<New.Comment> comments){
        this.comments = comments;
        if(comments_rv == null)return;
        if( mCommentsAdapter==null ){
            mLayoutManager = new GridLayoutManager(NewCommentsActivity.this, 1);
            comments_rv.setLayoutManager(mLayoutManager);
            mCommentsAdapter = new NewCommentsAdapter(NewCommentsActivity.this, this.comments, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position is the index the adapter bound for the tapped avatar; a comment
                    // without an author opens nothing.
                    New.Comment comment = NewCommentsActivity.this.comments.get(position);
                    if(comment.getUsuario() != null) {
                        Intent intent = new Intent(NewCommentsActivity.this, FriendDetailActivity.class);
                        intent.putExtra("user", comment.getUsuario());
                        startActivity(intent);
                    }
                }
            });

            // No drag directions and only left swipes are enabled, and onMove returning false
            // rules out reordering.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }
                // This override draws nothing, so the row is not painted moving while it is being
                // swiped.
                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                }
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    // Reads the swiped row's adapter position and looks up its comment in the
                    // shared list.
                    int positionAdapter = viewHolder.getAdapterPosition();
                    New.Comment mComment = NewCommentsActivity.this.comments.get(positionAdapter);
                    NewUser newUserComment = mComment.getUsuario();
                    NewUser userSession = UserService.getNewUser(NewCommentsActivity.this);
                    // Only the author of a comment may delete it; one without an author stays
                    if(newUserComment == null || !userSession.getId().equals(newUserComment.getId())) return;

                    // Deletion needs confirmation: "no" does nothing, and "si" calls removeComment
                    // with the swiped comment.
                    String mensaje = getResources().getString(R.string.eliminar_comentario);
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewCommentsActivity.this, R.style.AlertDialogCustom)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(mensaje)
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {}
                            })
                            .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    removeComment(mComment);
                                }
                            });
                    builder.show();
                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(comments_rv);

            comments_rv.setAdapter(mCommentsAdapter);
        }
    }

    /**
     * Asks the server to delete the comment from mNew, sending the session user id, the news id
     * and the comment id. Any reply, with or without a body, dismisses the progress and reloads
     * the list, so the screen follows the server's state. A failed call is only logged.
     */
    public void removeComment(New.Comment comment) {
        NewUser newUser = UserService.getNewUser(NewCommentsActivity.this);
        String idUserSession = null;
        if(newUser != null && newUser.getId() != null) idUserSession = newUser.getId();
        if(idUserSession == null) idUserSession = UserService.getNewUser(NewCommentsActivity.this).getId();

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idusuario", idUserSession);
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("idnoticia", mNew.getId());
            jsonObject.addProperty("idcomentario", comment.getId());
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();

        RestClient client = new RestClient();
        client.getApiService().deleteComment(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                getComments();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }
}
