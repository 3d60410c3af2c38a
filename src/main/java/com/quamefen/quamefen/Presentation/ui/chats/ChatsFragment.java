package com.quamefen.quamefen.Presentation.ui.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.ChatService;
import com.quamefen.quamefen.Data.ChatsService;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lists the user's chats. It reloads from the server on create and on resume, and merges
 * single-chat updates received through the "Chat_message" local broadcast.
 */
public class ChatsFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public BroadcastReceiver receiver;
    private String groupId;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    private List<Chat> myDataset;
    private TextView tv;
    private String mParam1;
    private String mParam2;

    public ChatsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ChatsFragment.
     */
    public static ChatsFragment newInstance(String param1, String param2) {
        ChatsFragment fragment = new ChatsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        showProgress();

        // The "message" extra is one Chat in JSON. Any existing entry with the same id is dropped
        // and the new chat is put first: [A, B, C] plus an update of B gives [B', A, C]. Any
        // exception is printed and the broadcast is dropped, including the case where myDataset is
        // still null because the first load has not returned.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String message = intent.getStringExtra("message");
                    Type type = new TypeToken<Chat>() {
                    }.getType();
                    Chat chat = new Gson().fromJson(message, type);
                    List<Chat> list = new ArrayList<>();
                    for (Chat c : myDataset){
                        if(chat.getId().equals(c.getId()) == false){
                            list.add(c);
                        }
                    }
                    list.add(0, chat);
                    myDataset = list;
                    // Clearing the adapter makes refreshDataset build a new one and recompute the
                    // pending-read flags.
                    mAdapter = null;
                    refreshDataset(myDataset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // The first load starts here. refreshDataset does nothing while mRecyclerView is still
        // null.
        getChats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chats, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_values);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // The optional "groupId" argument names a chat to open automatically after the list
            // loads.
            groupId = bundle.getString("groupId");
        }
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop, so updates arrive only while
        // the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((receiver), new IntentFilter("Chat_message"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null myDataset means the load started in onCreate has not returned yet, so no second
        // request is sent.
        if (myDataset != null) {
            getChats();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public void getChats() {

        Gson gson = new GsonBuilder().create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("quamefen.server", "https://backend.clubchat.example/api/v2/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ChatsService chatsService = retrofit.create(ChatsService.class);
        NewUser newUser = UserService.getNewUser(getActivity());
        HashMap<String, String> param = new HashMap<>();
        // userId stays 0 when no user is stored. Integer.valueOf throws NumberFormatException on a
        // non-numeric id.
        int userId = 0;
        if (newUser != null) {
            userId = Integer.valueOf(newUser.getId());
        }
        dismissProgress();

        Call<List<Chat>> call = chatsService.getChats(param, userId, 1);

        call.enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                dismissProgress();
                // The screen may have been left before the answer came.
                if (getActivity() == null) {
                    return;
                }
                // A null body means an HTTP error or an empty payload. The error body goes to
                // parseErrorMessage.
                if (response.body() == null) {
                    parseErrorMessage(response.errorBody());
                } else {

                    List<Chat> list = response.body();

                    if (list != null) {
                        Log.d("responseeee ", "entroooo");
                        mAdapter = null;
                        myDataset = list;
                        refreshDataset(myDataset);

                        Chat chat = null;
                        // The chat matching groupId is opened once. groupId is cleared on a match,
                        // so later reloads from onResume do not open it again. If several chats
                        // match, the last one wins.
                        if (groupId != null && groupId.equals("") == false && list.size() > 0) {
                            for (Chat c : list) {
                                if (c.getId().equals(groupId)) {
                                    groupId = null;
                                    chat = c;
                                }
                            }
                        }
                        if (chat != null) {
                            Intent intent = new Intent(getActivity(), ChatDetailActivity.class);
                            intent.putExtra("chat", chat);
                            startActivity(intent);
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<List<Chat>> call, Throwable t) {

                System.out.println("Something went wrong!");
                t.printStackTrace();
                dismissProgress();
            }
        });


    }

    /**
     * Without a view this does nothing. With no adapter, it copies the list into a new myDataset
     * and sets each pending flag from ChatService.getLastMessageViewed; chats with no last message
     * are never pending. It then installs a new adapter. Otherwise it only notifies the existing
     * adapter.
     */
    public void refreshDataset(List<Chat> list) {

        if (mRecyclerView == null) {
            return;
        }
        if (mAdapter == null) {
            myDataset = new ArrayList<>();
            for (Chat c : list) {
                if (c.getLastMessage() != null) {
                    c.setPendingMessageToRead(ChatService.getLastMessageViewed(getActivity(), c.getId(), c.getLastMessage().getId()));
                } else {
                    c.setPendingMessageToRead(false);
                }
                myDataset.add(c);
            }
            GridLayoutManager mGridManager = new GridLayoutManager(getActivity(), 1);
            mRecyclerView.setLayoutManager(mGridManager);
            mAdapter = new ChatsAdapter(getActivity(), myDataset, new ChatItemClickListener() {
                @Override
                public void onItemClick(View v, int position, boolean isLongClick) {
                    Log.d("test", "clicked position:" + position);
                    // The adapter and this handler both read the same myDataset copy, so the click
                    // position indexes the chat that was shown.
                    Chat chat = myDataset.get(position);

                    Intent intent = new Intent(getActivity(), ChatDetailActivity.class);
                    intent.putExtra("chat", chat);
                    startActivity(intent);
                }
            });
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();

        }
    }

    public void onButtonPressed(Uri uri) {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
