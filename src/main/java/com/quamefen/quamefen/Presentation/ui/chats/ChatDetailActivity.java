/*
 * Shows one chat conversation: it loads messages from the server, pages older ones as the user
 * scrolls, sends text messages, and applies messages that arrive by local broadcast. All these
 * paths share messagesList, where index 0 is the newest message and the reversed layout draws it
 * at the bottom. The lifecycle drives loading: onStart empties the list and registers the
 * receiver, then onResume calls getMessages. getMessages fetches the newest page when the list is
 * empty and an older page otherwise. The action bar lets the user set or remove a background image
 * stored through UserService, and a tap on the title opens the group detail.
 */
package com.quamefen.quamefen.Presentation.ui.chats;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.quamefen.quamefen.Data.ChatService;
import com.quamefen.quamefen.Data.ChatsService;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.groups.GroupDetailActivity;
import com.quamefen.quamefen.Presentation.ui.home.PaginationListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChatDetailActivity extends BaseActivity {

    /**
     * Newest first: index 0 is the latest message and the last index the oldest loaded. The list
     * object is replaced on start and on a first-page load, so an adapter built earlier still
     * holds the old list until a new adapter is made.
     */
    private List<Chat.Message> messagesList;

    private TextView bt_send_message;
    private EditText et_message;
    private RecyclerView rv_values;
    private MessagesAdapter mAdapter;
    private static AsyncHttpClient client = new AsyncHttpClient();
    private GridLayoutManager layoutManager;
    private AppCompatSpinner sp_timer;
    private ImageView background_iv;
    /**
     * Chooses which options dialog the settings icon opens; it is set when a background is loaded
     * and cleared when the background is removed.
     */
    private boolean hasBgImage = false;
    /**
     * Identifies the conversation in every request and in the broadcast match.
     */
    private String chatId = "";
    private Chat chat;
    private int event;
    private boolean isLoading = false;
    /**
     * Blocks a second send while one is in flight; both send callbacks clear it.
     */
    private boolean sending = false;

    //Paginator News
    private int currentPageNews = 1;
    /**
     * Read by the scroll listener: while isLoadingNews is true no further page is requested, and
     * only the page-branch callbacks reset it.
     */
    private boolean isLastPageNews = false;
    private boolean isLoadingNews = false;
    private int PAGE_RESULTS_NEWS = 50;

    /**
     * Created in onCreate and registered only between onStart and onStop.
     */
    public BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);

        messagesList = new ArrayList<>();

        chat = (Chat)getIntent().getSerializableExtra("chat");
        event = getIntent().getIntExtra("event",0);

        // The event number is used first and a chat extra overrides it. For example, event 7 with
        // chat "12" gives "12", event 7 alone gives "7", and neither keeps "".
        if(event!= 0){
            chatId = event+"";
        }

        if(chat!= null){
            chatId = chat.getId();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The custom bar with title, settings icon and tinted back arrow is built only when a
            // chat object was passed; an event-only start keeps the default bar.
            if(chat != null) {
                actionBar.setTitle("");
                chatId = chat.getId();

                actionBar.setDisplayShowCustomEnabled(true);
                LayoutInflater inflator = getLayoutInflater();
                View v = inflator.inflate(R.layout.actionbar_chat, null);

                TextView tv = (TextView) v.findViewById(R.id.actionbarTitle);
                tv.setText(chat.getBuddy().getName());
                tv.setTextColor(getResources().getColor(R.color.color_top_nav_bar_tint));

                //ONCLICK GROUP
                ImageView options_iv = (ImageView) v.findViewById(R.id.settings_iv);
                // With a background set, the dialog offers change, remove and cancel; without one,
                // it offers only pick and cancel.
                options_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (hasBgImage) {
                            // Delete current Image - Change image - Cancel
                            new AlertDialog.Builder(ChatDetailActivity.this, R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage("")
                                    .setPositiveButton(R.string.cambiarFondo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pickImage(background_iv);
                                        }
                                    })
                                    .setNegativeButton(R.string.eliminarFondo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            background_iv.setVisibility(View.GONE);
                                            hasBgImage = false;
                                            // Removal stores an empty path through setChatBg,
                                            // which is given no chat id.
                                            UserService.setChatBg(ChatDetailActivity.this, "");
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    })
                                    .show();
                        } else {
                            // Pick Image - Cancel
                            new AlertDialog.Builder(ChatDetailActivity.this, R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage("")
                                    .setPositiveButton(R.string.cambiarFondo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pickImage(background_iv);
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    })
                                    .show();
                        }
                    }
                });

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The chat id is sent as the group id to fetch the group for this
                        // conversation.
                        getGroup(chat.getId());
                    }
                });

                actionBar.setCustomView(v);

                // The back arrow gets the same tint as the title so the two match on the custom
                // bar.
                Drawable d = getResources().getDrawable(R.drawable.back);
                d.setColorFilter(getResources().getColor(R.color.color_top_nav_bar_tint), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(d);
            }
        }

        //BACKGROUND IMAGE
        background_iv = findViewById(R.id.background_iv);
        background_iv.setVisibility(View.GONE);
        // Restores the saved background from the stored file path each time the screen is created.
        if (UserService.getChatBg(this) != null) {
            String path = UserService.getChatBg(this);
            Picasso.with(this)
                    .load("file://" + path)
                    .into(background_iv);
            background_iv.setVisibility(View.VISIBLE);
            hasBgImage = true;
        }

        //SEND MESSAGE
        et_message = (EditText)findViewById(R.id.et_message);
        bt_send_message = (TextView) findViewById(R.id.bt_send_message);

        //RV
        rv_values = findViewById(R.id.rv_values);
        rv_values.setHasFixedSize(false);
        layoutManager= new GridLayoutManager(this, 1);
        // A one-column grid in reverse layout acts as a bottom-anchored list, so position 0, the
        // newest message, sits at the bottom.
        layoutManager.setReverseLayout(true);
        rv_values.setLayoutManager(layoutManager);

        mAdapter = new MessagesAdapter(this, messagesList);
        rv_values.setAdapter(mAdapter);

        bt_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty text or a single space is rejected; two spaces or other
                // whitespace is still sent.
                if(et_message.getText().toString().equals("")) return;
                if(et_message.getText().toString().equals(" ")) return;

                String message = et_message.getText().toString();
                et_message.setText("");
                // The field is cleared before the request starts, and a text send passes no file.
                sendMessageToWs(message,null);
            }
        });

        // The broadcast carries a whole chat as JSON in the "message" extra. Only its last message
        // is inserted at index 0, and only when the chat id equals chatId. A parse failure or a
        // chat without an id throws and is only logged.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String message = intent.getStringExtra("message");

                    // Parse chat
                    Type type = new TypeToken<Chat>() {
                    }.getType();
                    Chat selection = new Gson().fromJson(message, type);

                    // For example, a broadcast chat with id "12" updates this screen only when
                    // chatId is "12"; others are ignored.
                    if(chatId != null && selection.getId().equals(chatId)){
                        messagesList.add(0, selection.getLastMessage());
                        mAdapter.notifyDataSetChanged();
                    }
                } catch(Exception e){

                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Opens the gallery through RxPaparazzo; only a RESULT_OK response changes the background, and
     * any exception while loading it is swallowed.
     */
    private void pickImage(ImageView imageView) {
        RxPaparazzo
                .takeImage (this)
                .usingGallery()
                .subscribe(response -> {
                    if (response.resultCode() == RESULT_OK) {
                        try{
                            loadImage(imageView, response.data());
                        }catch (Exception e){

                        }
                    }
                });
    }

    /**
     * The path is saved first so a later onCreate restores it, and it is kept as the view's tag;
     * Picasso loads it as a file URI.
     */
    private void loadImage(ImageView imageView, String path) {
        UserService.setChatBg(this, path);
        imageView.setTag(path);
        Picasso.with(this)
                .load("file://" + path)
                .into(imageView);
        background_iv.setVisibility(View.VISIBLE);
        hasBgImage = true;
    }

    /**
     * Fetches the group with the user id and language "es", then opens GroupDetailActivity with
     * the parsed Group as an extra. An error body or a failure only hides the progress.
     */
    public void getGroup(String idGroup) {
        NewUser appUser = UserService.getNewUser(this);
        RestClient apiService =  new RestClient();
        Call<JsonObject> call = apiService.getApiService().getGroup(appUser.getId(),idGroup,"es",1);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                dismissProgress();

                if(response.body() != null) {

                    String jsonResult = response.body().toString();

                    // Parse Model
                    Type type = new TypeToken<Group>() {
                    }.getType();
                    Group group = new Gson().fromJson(jsonResult, type);

                    Intent intent = new Intent(ChatDetailActivity.this, GroupDetailActivity.class);
                    intent.putExtra("group",group);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());

            }
        });
    }

    /**
     * Messages are reloaded on every resume, including on return from the image picker or group
     * screen. After a stop the list is empty again, so the newest page is loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMessages();
    }

    /**
     * The receiver is registered in onStart and removed in onStop, so live messages are applied
     * only while the screen is visible. The list is emptied on each start, so the resume after a
     * stop loads the newest page, with the messages that came meanwhile; the old rows stay on
     * screen until then.
     */
    @Override
    public void onStart() {
        super.onStart();
        messagesList = new ArrayList<>();
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("Chat_message")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Decides between a first load and paging from the list size alone. Because onStart empties
     * the list, every resume after a stop fetches the newest page again.
     */
    public void getMessages() {

        // A Retrofit client is built on each call, with the base URL from the "quamefen.server"
        // system property or its default, separately from the RestClient used by the other
        // requests.
        Gson gson = new GsonBuilder().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("quamefen.server", "https://api.backend.example/api/v2/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ChatsService apiService = retrofit.create(ChatsService.class);

        NewUser appUser = UserService.getNewUser(this);
        Map<String, String> headers = new HashMap<>();
        // The token header is sent with an empty value.
        headers.put("token", "");

        int id;

        // The user id is parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException here, before any request.
        if(appUser != null){
            id = Integer.valueOf(appUser.getId());
        } else {
            id = Integer.valueOf(UserService.getNewUser(this).getId());
        }

        if(messagesList != null && messagesList.size()>0){
            // Paging key: the id at the last index is the oldest loaded message, and the returned
            // messages are appended after it. For example, with ids 30 down to 1 loaded, "1" is
            // sent.
            String lastId = messagesList.get((messagesList.size()-1)).getId();

            showProgress();
            apiService.getMessagesPage(headers,lastId,id,chatId,"es",1).enqueue(new Callback<List<Chat.Message>>() {

                public void onResponse(Call<List<Chat.Message>> call, retrofit2.Response<List<Chat.Message>> response) {
                    dismissProgress();
                    // Clearing the flag lets the scroll listener request the next page.
                    isLoadingNews = false;
                    List<Chat.Message> messages = response.body();

                    if (messages != null) {
                        messagesList.addAll(messages);
                        mAdapter.notifyDataSetChanged();

                        if (messagesList.size() > 0) {
                            // The last-viewed mark always uses index 0, the newest message, so
                            // appending older pages leaves it the same.
                            ChatService.setLastMessageViewed(ChatDetailActivity.this, chatId, messagesList.get(0).getId());
                        }
                    }
                }

                public void onFailure(Call<List<Chat.Message>> call, Throwable t) {
                    System.out.println("Something went wrong!");
                    t.printStackTrace();
                    dismissProgress();
                    isLoadingNews = false;
                }
            });
        } else {
            showProgress();
            apiService.getMessages(headers,id,chatId,"es",1).enqueue(new Callback<List<Chat.Message>>() {

                public void onResponse(Call<List<Chat.Message>> call, retrofit2.Response<List<Chat.Message>> response) {
                    dismissProgress();
                    List<Chat.Message> messages = response.body();

                    if (messages != null) {
                        // First load: the response list replaces messagesList, and refreshData
                        // builds a new adapter over it. The scroll listener is attached on this
                        // path.
                        mAdapter = null;
                        messagesList = messages;
                        setupPagination(layoutManager);
                        refreshData();

                        if (messagesList.size() > 0) {
                            ChatService.setLastMessageViewed(ChatDetailActivity.this, chatId, messagesList.get(0).getId());
                        }
                    }
                }

                public void onFailure(Call<List<Chat.Message>> call, Throwable t) {
                    System.out.println("Something went wrong!");
                    t.printStackTrace();
                    dismissProgress();
                }
            });
        }
    }

    /**
     * A new adapter, built with the application context, is needed each time messagesList is
     * replaced, because the previous adapter still holds the old list. Nothing happens before
     * rv_values exists.
     */
    public void refreshData(){
        if(rv_values != null) {
            mAdapter = new MessagesAdapter(getApplicationContext(), messagesList);
            rv_values.setAdapter(mAdapter);
        }
    }

    /**
     * The listener's callbacks route back into getMessages; since the list is non-empty by then,
     * that call takes the page branch.
     */
    public void setupPagination(RecyclerView.LayoutManager layoutManager) {

        rv_values.addOnScrollListener(new PaginationListener((GridLayoutManager)layoutManager) {

            @Override
            protected void loadMoreItems() {
                // The flag is raised before the request so repeated scroll events do not start a
                // second load. currentPageNews is incremented, but the request itself keys on the
                // oldest message id.
                isLoadingNews = true;
                getMessages();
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
     * Posts the text as multipart plain-text parts: user id, chat id, message and type "1". The
     * returned message is then put at the newest end of the list.
     */
    public void sendMessageToWs(String message, File file){

        // A tap while a send is pending is ignored, not queued.
        if(sending) return;

        sending = true;

        NewUser appUser = UserService.getNewUser(getApplicationContext());

        RequestBody _id = RequestBody.create(MediaType.parse("text/plain"), appUser.getId());
        RequestBody _message = RequestBody.create(MediaType.parse("text/plain"), message);
        RequestBody _chatId = RequestBody.create(MediaType.parse("text/plain"), chatId);
        RequestBody _type = RequestBody.create(MediaType.parse("text/plain"), "1");

        RestClient apiService =  new RestClient();
        Call<JsonObject> call = apiService.getApiService().sendMessage(_id,_chatId,_message,_type);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                // The flag is cleared before parsing, so a bad response still allows the next
                // send.
                sending = false;

                if (response.body() == null) {
                    parseErrorMessage(response.errorBody()); //Server error
                    return;
                } else if (response.body() != null) {

                    String jsonResult = response.body().toString();

                    // Parse Model
                    Type type = new TypeToken<Chat.Message>() {
                    }.getType();
                    Chat.Message selection = new Gson().fromJson(jsonResult, type);

                    // The message the server returns is inserted at index 0 and marked as last
                    // viewed, and the adapter is rebuilt rather than notified.
                    messagesList.add(0, selection);

                    if (messagesList.size() > 0) {
                        ChatService.setLastMessageViewed(ChatDetailActivity.this, chatId, messagesList.get(0).getId());
                    }

                    mAdapter = null;
                    refreshData();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the flag is cleared so the user can try again; the typed text was
                // already removed from the field.
                dismissProgress();
                sending = false;
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar back arrow finishes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
