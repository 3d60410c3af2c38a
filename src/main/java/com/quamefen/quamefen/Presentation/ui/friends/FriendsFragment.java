/*
 * Shows the signed-in user's connections in three tabs, all built from one list that is fetched
 * from the server. The tabs are accepted links where the user is the request's target, accepted
 * links where the user is the sender, and pending requests. getFriends loads the list into
 * mOriginalFriends. refreshData then splits that list, or the search subset in filteredFriends, by
 * each entry's Solicitud flags and optionSelected. It also updates the pending badge and builds a
 * new adapter whenever mAdapter is null. Tab clicks, search text, pull-to-refresh and network
 * callbacks all null mAdapter and call refreshData. Row actions open a detail screen or confirm
 * and call removeFriend, stopFriend or sendResponse; these post JSON and then either edit the
 * cache or refetch.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Solicitud;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private RecyclerView rv_values;
    private SwipeRefreshLayout srl_values;
    private String mParam1;
    private String mParam2;
    /**
     * Last non-empty list returned by getFollowers, and the source for every tab and for search. A
     * response replaces it only when it has at least one entry, and removeFriend and stopFriend
     * edit it in place.
     */
    private ArrayList<NewUser> mOriginalFriends;
    /**
     * Search matches taken from mOriginalFriends. Null means no active search, and refreshData
     * then uses the full cache; an empty list means a search that matched nothing.
     */
    private ArrayList<NewUser> filteredFriends;

    private OnFragmentInteractionListener mListener;
    private GridLayoutManager mLayoutManager;
    /**
     * Null tells refreshData to create a new adapter for the current tab. Callers here null it
     * first because the adapter class, its list and its click handler all depend on
     * optionSelected.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Both lists are replaced on each refreshData. mPendingFriends holds pending requests in
     * either direction; mFriends holds the accepted entries for tab 0 or 1 and stays empty on tab
     * 2.
     */
    private ArrayList<NewUser> mPendingFriends, mFriends;
    private TextView seguidores_tv, seguidos_tv, solicitudes_tv, add_friend_tv, badge_notification;
    private SearchView search_view;
    private NewUser user;

    /**
     * Selected tab: 0 is accepted links whose target id is the current user, 1 is accepted links
     * whose sender id is the current user, and 2 is pending requests. It starts at 0 to match the
     * initial button styling.
     */
    private int optionSelected = 0;

    public FriendsFragment() {
        // Required empty public constructor
    }


    /**
     * Stores both strings in the arguments bundle so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static FriendsFragment newInstance(String param1, String param2) {
        FriendsFragment fragment = new FriendsFragment();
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
        // The stored user is loaded before fetching because refreshData compares each request's
        // sender and target ids against user.getId().
        user = UserService.getNewUser(getActivity());
        getFriends();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friends, container, false);

        rv_values = (RecyclerView) v.findViewById(R.id.rv_values);
        seguidores_tv = (TextView) v.findViewById(R.id.amigos_tv);
        seguidos_tv = (TextView) v.findViewById(R.id.followed_tv);
        solicitudes_tv = (TextView) v.findViewById(R.id.solicitudes_tv);
        badge_notification = (TextView) v.findViewById(R.id.badge_notification);
        // Stays hidden until refreshData counts at least one pending request.
        badge_notification.setVisibility(View.GONE);
        search_view = (SearchView) v.findViewById(R.id.search_view);

        // Initial styling marks the first tab as selected, which matches optionSelected's default
        // of 0.
        seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));
        seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        add_friend_tv = (TextView) v.findViewById(R.id.add_friend_tv);
        add_friend_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddFriendActivity.class);
                startActivity(intent);
            }
        });

        // Each tab handler restyles all three buttons so that exactly one looks selected. It then
        // sets optionSelected and nulls mAdapter, so that refreshData creates the right adapter
        // kind and click handler for that tab.
        seguidores_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                optionSelected = 0;
                mAdapter = null;
                refreshData();
            }
        });

        seguidos_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                optionSelected = 1;
                mAdapter = null;
                refreshData();
            }
        });

        solicitudes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                seguidores_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidores_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                seguidos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                seguidos_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                // Tab 2 lists mPendingFriends through FriendsAdapter, and the badge is hidden
                // while this tab is showing.
                optionSelected = 2;
                mAdapter = null;
                refreshData();
            }
        });

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A fresh list on every keystroke, so matches from earlier queries never carry
                // over.
                filteredFriends = new ArrayList<>();

                // Filtering needs at least two characters: "an" filters, while "a" or an empty
                // query clears the search back to the full list.
                if (newText.length() > 1) {
                    // the list may not be loaded yet
                    if (mOriginalFriends != null) {
                        for (NewUser u : mOriginalFriends) {
                            // Matches a case-insensitive substring of the first name and surnames
                            // joined by one space, so a query that spans the end of the first name
                            // and the start of the surname also matches.
                            String nombre = u.getNombre() + " " + u.getApellidos();
                            if (nombre.toLowerCase().contains(newText.toLowerCase())) {
                                filteredFriends.add(u);
                            }
                        }
                    }

                    mAdapter = null;
                    refreshData();

                } else {
                    filteredFriends = null;
                    mAdapter = null;
                    refreshData();
                }
                // Returning false keeps the SearchView's default handling of the event.
                return false;
            }
        });

        srl_values = (SwipeRefreshLayout) v.findViewById(R.id.srl_values);
        // Pull-to-refresh refetches from the server; both getFriends callbacks stop the spinner.
        srl_values.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFriends();
            }
        });
        return v;
    }

    /**
     * Passes the URI to mListener when one is set; otherwise nothing happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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
     * Requests the list through getFollowers using the current user's id, and re-reads the stored
     * user when the field has no id. Gson parses the response array into NewUser objects. Only a
     * non-empty result replaces mOriginalFriends and rebuilds the adapter, so an empty array or a
     * null body leaves the previous list on screen. The progress indicator is shown before the
     * call and dismissed on every callback path.
     */
    public void getFriends() {
        String userId = user != null && user.getId() != null ? user.getId() : null;
        if (userId == null) {
            userId = UserService.getNewUser(getActivity()).getId();
        }
        Call<JsonArray> call = new RestClient().getApiService().getFollowers(userId, "es", 1);
        showProgress();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                // Stops the pull-to-refresh spinner before looking at the body, so it ends even
                // when the body is null.
                if (srl_values.isRefreshing()) {
                    srl_values.setRefreshing(false);
                }

                // A null body, as on a non-success status, leaves the list exactly as it was.
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }

                String responseString = response.body().toString();

                // The TypeToken keeps the generic element type, so Gson builds NewUser objects for
                // each element.
                Type listType = new TypeToken<List<NewUser>>() {
                }.getType();
                ArrayList<NewUser> friends = new Gson().fromJson(responseString, listType);

                if (friends != null && friends.size() > 0) {
                    mOriginalFriends = friends;
                    mAdapter = null;
                    refreshData();

                }

                dismissProgress();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {

                srl_values.setRefreshing(false);
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Sorts the current source list into pending and accepted entries, updates the badge, and then
     * either builds a new adapter for optionSelected or notifies the existing one. Entries with no
     * Solicitud, or whose eliminado flag is not "0", are skipped.
     */
    public void refreshData() {

        if (mOriginalFriends == null) {
            mOriginalFriends = new ArrayList<>();
        }
        mPendingFriends = new ArrayList<>();
        mFriends = new ArrayList<>();

        //if search is activated
        if (filteredFriends != null) {
            // The search branch and the full-list branch apply the same rules to different
            // sources. Pending ("1") entries go to mPendingFriends on every tab. Accepted ("0")
            // entries go to mFriends on tab 0 when the target id is the current user, and on tab 1
            // when the sender id is. For example, an accepted request sent to the current user
            // appears only on tab 0.
            for (NewUser u : filteredFriends) {
                if (u.getSolicitud() != null) {
                    Solicitud s = u.getSolicitud();
                    if (s.getPendiente().equals("1") && s.getEliminado().equals("0")) {
                        mPendingFriends.add(u);
                    } else if (s.getPendiente().equals("0") && s.getEliminado().equals("0")) {
                        if (optionSelected == 0 && s.getIdusuariodestino().equals(user.getId())) {
                            mFriends.add(u);
                        } else if (optionSelected == 1 && s.getIdusuarioemisor().equals(user.getId())) {
                            mFriends.add(u);
                        }
                    }
                }
            }

        } else {
            for (NewUser u : mOriginalFriends) {
                if (u.getSolicitud() != null) {
                    Solicitud s = u.getSolicitud();
                    if (s.getPendiente().equals("1") && s.getEliminado().equals("0")) {
                        mPendingFriends.add(u);
                    } else if (s.getPendiente().equals("0") && s.getEliminado().equals("0")) {
                        if (optionSelected == 0 && s.getIdusuariodestino().equals(user.getId())) {
                            mFriends.add(u);
                        } else if (optionSelected == 1 && s.getIdusuarioemisor().equals(user.getId())) {
                            mFriends.add(u);
                        }
                    }
                }
            }
        }
        // The badge counts pending requests in either direction, and only those inside the search
        // results when a search is active. It is hidden on tab 2, which already lists them; with
        // three pending it reads "3" on tabs 0 and 1.
        if (mPendingFriends.size() > 0 && optionSelected != 2) {
            badge_notification.setText((mPendingFriends.size()) + "");
            badge_notification.setVisibility(View.VISIBLE);
        } else {
            badge_notification.setVisibility(View.GONE);
        }

        // Returns before any adapter work when the list view has not been created yet.
        if (rv_values == null) {
            return;
        }

        if (mAdapter == null) {

            // A grid with one column lays the rows out as a single vertical list.
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(mLayoutManager);

            if (optionSelected == 0) {
                // The position indexes into mFriends. When isRemove is false, the row opens the
                // detail screen with the user as the "user" extra. When it is true, a confirmation
                // appears, and "yes" calls removeFriend while "no" only closes the dialog.
                mAdapter = new FollowersAdapter(getActivity(), mFriends, false,  new FollowerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, boolean isRemove) {
                        final NewUser mUser = mFriends.get(position);
                        if (!isRemove) {
                            Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                            intent.putExtra("user", mUser);
                            startActivity(intent);
                        } else {

                            String str = getResources().getText(R.string.romperAmistad) + " " + mUser.getNombre() + " ?";
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(str)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            removeFriend(mUser);
                                        }
                                    })
                                    .show();
                        }

                    }
                });

            } else if (optionSelected == 1) {
                // Rows behave as on tab 0, except that the confirmed action is stopFriend.
                mAdapter = new FollowersAdapter(getActivity(), mFriends, false,  new FollowerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, boolean isRemove) {
                        final NewUser mUser = mFriends.get(position);

                        if (!isRemove) {
                            Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                            intent.putExtra("user", mUser);
                            startActivity(intent);
                        } else {
                            String str = getResources().getText(R.string.dejarDeSeguir) + " " + mUser.getNombre() + " ?";
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(str)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            stopFriend(mUser);
                                        }
                                    })
                                    .show();

                        }

                    }
                });
            } else {
                // If the current user sent the pending request, the dialog offers to withdraw it
                // through stopFriend, and "Ok" does nothing. Otherwise it asks whether to accept,
                // and both "no" and "yes" answer through sendResponse.
                mAdapter = new FriendsAdapter(getActivity(), mPendingFriends, true, new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        final NewUser mUser = mPendingFriends.get(position);
                        if (mUser.getSolicitud().getIdusuarioemisor().equals(user.getId())) {
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.solicitud_enviada)
                                    .setNegativeButton(getResources().getString(R.string.eliminarSolicitud), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            stopFriend(mUser);
                                        }
                                    })
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .show();

                        } else {
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.solicitud_recibida)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            sendResponse(mUser, false);
                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            sendResponse(mUser, true);
                                        }
                                    })
                                    .show();
                        }

                    }
                });
            }

            // Tells the RecyclerView that its size does not depend on the adapter's contents, so
            // it can skip relayout when items change.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);

        } else {
            // Reached only when a caller did not null mAdapter first.
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Sends the current user and the selected user as idUser and idparent. On any HTTP response
     * the selected user is dropped from the cached list and from the search results, and the tab
     * is rebuilt without refetching.
     * A network failure leaves the list unchanged.
     */
    public void removeFriend(final NewUser user) {
        // idUser comes from the freshly read stored user, and idparent comes from the parameter,
        // which shadows the user field.
        NewUser mUser = UserService.getNewUser(getActivity());
        JsonObject data = new JsonObject();
        try {
            data.addProperty("idUser", mUser.getId() );
            data.addProperty("idparent",  user.getId());
            data.addProperty("lang",  "es");
            data.addProperty("clon",  1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> call = new RestClient().getApiService().deleteFollower(data);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // The object passed in was taken from the cache or from its search subset, so
                // remove finds it by equals. Removing it from filteredFriends as well stops an
                // active search from showing it again.
                mOriginalFriends.remove(user);
                if (filteredFriends != null) {
                    filteredFriends.remove(user);
                }
                // Nulling mAdapter rebuilds the tab from the edited cache without fetching again.
                mAdapter = null;
                refreshData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Builds the same payload and applies the same local update as removeFriend, but posts to
     * stopFollow. Tab 1 uses it to stop following someone, and tab 2 uses it to withdraw a request
     * the current user sent. Any HTTP response removes the user from the cache and the search
     * results and rebuilds the tab; a network failure only logs.
     */
    public void stopFriend(final NewUser user) {
        NewUser mUser = UserService.getNewUser(getActivity());
        JsonObject data = new JsonObject();
        try {
            data.addProperty("idUser", mUser.getId() );
            data.addProperty("idparent",  user.getId());
            data.addProperty("lang",  "es");
            data.addProperty("clon",  1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> call = new RestClient().getApiService().stopFollow(data);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                mOriginalFriends.remove(user);
                if (filteredFriends != null) {
                    filteredFriends.remove(user);
                }
                mAdapter = null;
                refreshData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Answers an incoming request: userId is the current user, xamistadsolicitud is the request's
     * sender id, and accept carries the choice. Unlike removeFriend, a response with a body
     * refetches the whole list through getFriends instead of editing the cache, so the tabs show
     * whatever the server now returns.
     */
    public void sendResponse(final NewUser user, boolean accept) {
        NewUser mUser = UserService.getNewUser(getActivity());
        JsonObject data = new JsonObject();
        try {
            data.addProperty("userId", mUser.getId() );
            data.addProperty("xamistadsolicitud",  user.getSolicitud().getIdusuarioemisor());
            data.addProperty("accept",  accept);
            data.addProperty("lang",  "es");
            data.addProperty("clon",  1);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> call = new RestClient().getApiService().responseFollower(data);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body means an error status, so the error body's message is shown instead of a
                // message, and no refetch happens.
                if(response.body() == null){
                    dismissProgress();
                    parseErrorMessage(response.errorBody());
                    return;
                }
                try {
                    String responseString = response.body().toString();
                    JSONObject jRes = new JSONObject(responseString);
                    // Shows the server's Mensaje text. If the body lacks that key, the
                    // JSONException is only printed, and the progress dismissal and refetch still
                    // run.
                    String msg = jRes.getString("Mensaje");
                    showAlert(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
                getFriends();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
                // Unlike the other network failures in this fragment, this one also shows the
                // exception text to the user in an alert.
                showAlert(t.toString());
            }
        });
    }

    /**
     * Lets a host pass interactions from this fragment on.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
