/*
 * Shows one RecyclerView that switches between the user's groups and pending requests to join
 * private groups. Two tab buttons choose the view, and showGroups records which is active.
 * getGroups fetches the groups into mOriginalGroups and mGroups, then calls getPendingResquests,
 * which fills mRequests and updates the count badge, so one reload refreshes both.
 * refreshDataGroups and refreshDataRquests build a new adapter when mAdapter is null and otherwise
 * only notify the attached one, so any code that swaps a list or the tab sets mAdapter to null
 * first. Search filters groups by title, a left swipe asks to leave a group, and tapping a request
 * asks to accept or reject it.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.PrivateGroupRequest;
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

public class GroupsFragment extends BaseFragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private GridLayoutManager mLayoutManager;
    private SwipeRefreshLayout srl_values;
    private RecyclerView rv_values;
    private TextView add_group_tv;
    private SearchView search_view;
    /**
     * mGroups is the list shown and the one that clicks and swipes index into. mOriginalGroups is
     * the full list from the server. With no filter active they are the same object.
     */
    private ArrayList<Group> mGroups;
    private ArrayList<Group> mOriginalGroups;
    /**
     * Null until the first pending-requests response arrives.
     */
    private ArrayList<PrivateGroupRequest> mRequests;
    /**
     * Whichever adapter is attached right now. Null means the next refresh call builds a new
     * adapter instead of notifying.
     */
    private RecyclerView.Adapter mAdapter;
    private TextView grupos_tv;
    private TextView solicitudes_tv;
    private boolean showGroups = true;
    /**
     * Shows the number of pending requests while the groups tab is active.
     */
    private TextView badge_notification;

    /**
     * Cleared in onDetach. onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    public GroupsFragment() {

    }


    /**
     * Puts both strings in the arguments bundle so they survive re-creation of the fragment and
     * can be read in onCreate.
     */
    public static GroupsFragment newInstance(String param1, String param2) {
        GroupsFragment fragment = new GroupsFragment();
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
        // The load starts before any view exists. Both refresh methods return early while
        // rv_values is null.
        getGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        rv_values = (RecyclerView) view.findViewById(R.id.rv_values);
        add_group_tv = (TextView) view.findViewById(R.id.add_group_tv);
        search_view = (SearchView) view.findViewById(R.id.search_view);
        grupos_tv = (TextView) view.findViewById(R.id.grupos_tv);
        solicitudes_tv = (TextView) view.findViewById(R.id.solicitudes_tv);
        badge_notification = (TextView) view.findViewById(R.id.badge_notification);
        // The badge stays hidden until a requests response reports at least one request.
        badge_notification.setVisibility(View.GONE);


        // The groups tab starts selected, matching the initial value of showGroups.
        grupos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        grupos_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));


        solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        grupos_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                grupos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                grupos_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));


                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                showGroups = true;
                // Dropping the adapter makes refreshDataGroups build a GroupsAdapter instead of
                // notifying the requests adapter still attached.
                mAdapter = null;
                refreshDataGroups();
                // Switching to requests hid the badge, so it is shown again with the current
                // count. With no requests it stays hidden.
                if (mRequests != null && mRequests.size() > 0) {
                    badge_notification.setText(mRequests.size() + "");
                    badge_notification.setVisibility(View.VISIBLE);
                }
            }
        });

        // Selects the requests tab and builds a new requests adapter, even if mRequests is still
        // null.
        solicitudes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                solicitudes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                solicitudes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));


                grupos_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                grupos_tv.setTextColor(getResources().getColor(R.color.color_button_title));
                showGroups = false;
                mAdapter = null;
                refreshDataRquests();
                // The badge is hidden while the requests list itself is on screen.
                badge_notification.setVisibility(View.GONE);
            }
        });

        add_group_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                startActivity(intent);
            }
        });

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Only the groups tab is filtered. Text typed while requests are shown is ignored
                // until the next keystroke on the groups tab.
                if (showGroups) {

                    // A new list on each keystroke, so a filtered result never shares its object
                    // with mOriginalGroups.
                    mGroups = new ArrayList<Group>();
                    // Filtering starts at the second character. An empty or one-character query
                    // shows every group. Matching is a case-insensitive substring test on the
                    // title; for example "fu" matches "Futbol". With no groups loaded there is
                    // nothing to filter.
                    if (newText.length() > 1 && mOriginalGroups != null) {
                        for (Group group : mOriginalGroups) {
                            if (group.getTitulo().toLowerCase().contains(newText.toLowerCase())) {
                                mGroups.add(group);
                            }
                        }

                    } else {
                        // Restores the shared object, so removals made through mGroups also remove
                        // from the full list.
                        mGroups = mOriginalGroups;
                    }


                    // mGroups may now be a different object than the one the attached adapter
                    // holds, so the adapter is rebuilt.
                    mAdapter = null;
                    refreshDataGroups();

                }
                // Returning false leaves SearchView's default behaviour in place.
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });


        srl_values = (SwipeRefreshLayout) view.findViewById(R.id.srl_values);
        // Pull-to-refresh reloads groups and then requests. The spinner is turned off when
        // getGroups receives a response.
        srl_values.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reloadGroups flag is cleared with a synchronous commit before reloading, so each
        // time the flag is set it causes exactly one reload.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean reloadGroups = prefs.getBoolean("reloadGroups", false);
        if (reloadGroups) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("reloadGroups", false);
            edit.commit();
            getGroups();
        }
    }

    /**
     * Forwards the Uri only when a listener is set.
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
        mListener = null;
    }


    public void getGroups() {
        // The id of the stored user is sent as the first argument of the groups request, along
        // with language "es" and 1.
        NewUser user = UserService.getNewUser(getActivity());
        String userId = null;
        if (user != null && user.getId() != null) {
            userId = user.getId();
        }
        if (userId == null) {
            userId = UserService.getNewUser(getActivity()).getId();
        }
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getGroups(userId, "es", 1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // The spinner is stopped even when the body is empty.
                if (srl_values.isRefreshing()) srl_values.setRefreshing(false);

                // A null body, which Retrofit returns for an unsuccessful status, ends the method
                // here without loading requests.
                if (response.body() == null) {
                    return;
                }

                String jsonLine = response.body().toString();
                Type listType = new TypeToken<List<Group>>() {
                }.getType();
                // Gson builds an ArrayList for a List type token, so the cast to ArrayList holds.
                ArrayList<Group> resultGroups = new Gson().fromJson(jsonLine, listType);
                // An empty or null result keeps the groups already on screen.
                if (resultGroups != null && resultGroups.size() > 0) {

                    mOriginalGroups = resultGroups;
                    mGroups = mOriginalGroups;
                    // The new list object means the old adapter must be replaced, not just
                    // notified.
                    mAdapter = null;

                    // While the requests tab is active, only the lists are updated; the groups
                    // adapter is built when the groups tab is clicked.
                    if (showGroups) refreshDataGroups();


                }
                // Requests are fetched after each group response that has a body, so one reload
                // refreshes both lists and the badge.
                getPendingResquests();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {

                Log.e("onFailure", t.toString());
                // Requests are loaded even when the groups call fails.
                getPendingResquests();
            }
        });


    }

    public void getPendingResquests() {
        // The body sends the user's id with lang "es" and clon 1. The progress indicator from
        // BaseFragment is dismissed in both callbacks.
        NewUser user = UserService.getNewUser(getActivity());

        JsonObject json = new JsonObject();
        try {
            json.addProperty("userId", user.getId());
            json.addProperty("lang", "es");
            json.addProperty("clon", 1);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonArray> call = restClient.getApiService().getPendingRequestsGroup(json);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                dismissProgress();
                if (response.body() == null) {
                    return;
                }

                String jsonLine = response.body().toString();
                Type listType = new TypeToken<List<PrivateGroupRequest>>() {
                }.getType();
                ArrayList<PrivateGroupRequest> result = new Gson().fromJson(jsonLine, listType);
                // The whole list is replaced on each response, so the attached requests adapter
                // still refers to the previous list.
                mRequests = result;
                if (!showGroups) {
                    // The requests adapter still attached holds the old list.
                    mAdapter = null;
                    refreshDataRquests();
                }
                // With zero requests the badge keeps whatever visibility it had before.
                if (mRequests != null && mRequests.size() > 0) {
                    badge_notification.setText(mRequests.size() + "");
                    badge_notification.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    public void refreshDataGroups() {
        // Returns while the view does not exist yet, as when getGroups answers before
        // onCreateView.
        if (rv_values == null) return;

        if (mAdapter == null) {
            // A span count of 1 makes the grid a single-column list.
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(manager);

            // The click handler reads the mGroups field when tapped. Because every reassignment of
            // mGroups rebuilds the adapter, this matches the list the adapter shows.
            mAdapter = new GroupsAdapter(getActivity(), mGroups, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {


                    Group item = mGroups.get(position);

                    Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
                    // The Group is passed whole as an extra, so the detail screen receives a copy
                    // and does not share this list.
                    intent.putExtra("group", item);
                    startActivity(intent);

                }
            });


            // No drag directions and only left swipes, so rows cannot be reordered and only a left
            // swipe starts the leave dialog.
            ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                    new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView,
                                              RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            // Returning false refuses every move.
                            return false;
                        }

                        // Called when a user swipes left on a ViewHolder
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                            // The helper stays on the list when the requests tab shows; its rows
                            // are no groups to leave.
                            if (!showGroups) return;

                            // Get the index corresponding to the selected position
                            final int position = viewHolder.getAdapterPosition();
                            // The group comes from mGroups at the adapter position, so with a
                            // filter active it is the filtered entry.
                            final Group selectedGroup = mGroups.get(position);
                            // Choosing "no" does nothing. Only "si" calls removeGroup with the
                            // group captured before the dialog opened.
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.seguroQuieresSalirGrupo)
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeGroup(selectedGroup);
                                        }
                                    })
                                    .show();


                        }

                        // Left empty, so the default drawing that moves the row with the finger is
                        // skipped and the row stays in place while swiping.
                        @Override
                        public void onChildDraw(Canvas c,
                                                RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder,
                                                float dX, float dY,
                                                int actionState,
                                                boolean isCurrentlyActive) {

                        }

                    };


            // Attach the item touch helper to the recycler view
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);

            // A new helper is created and attached each time the groups adapter is rebuilt.
            itemTouchHelper.attachToRecyclerView(rv_values);


            // The list's own size does not depend on its contents, so item changes do not trigger
            // a full relayout.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            // The same list object was changed in place, so notifying the current adapter is
            // enough.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rule as refreshDataGroups. After mRequests is reassigned, the adapter is rebuilt only if
     * mAdapter was nulled.
     */
    public void refreshDataRquests() {
        if (rv_values == null) return;
        if (mAdapter == null) {
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(manager);

            // mRequests may be null here, which shows an empty list until the requests response
            // arrives.
            mAdapter = new GroupRequestsAdapter(getActivity(), mRequests, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // The request is read from the field at tap time and captured for the dialog
                    // buttons.
                    final PrivateGroupRequest mRequest = mRequests.get(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    builder.setTitle(R.string.anadir_user_grupo);
                    // "si" sends accept true, "no" sends accept false, and the neutral cancel
                    // button closes the dialog without sending anything.
                    builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendResponse(true, mRequest);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            sendResponse(false, mRequest);
                        }
                    });
                    builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                }
            });

            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the answer with the user id, the request id under xgruposolicitud, the accept flag,
     * lang "es" and clon 1. On a parsed reply it shows the server's "Message" text and reloads
     * both lists through getGroups.
     */
    public void sendResponse(boolean accept, PrivateGroupRequest mRequest) {
        NewUser user = UserService.getNewUser(getActivity());

        JsonObject json = new JsonObject();
        try {
            json.addProperty("userId", user.getId());
            json.addProperty("xgruposolicitud", mRequest.getId());
            json.addProperty("accept", accept);
            json.addProperty("lang", "es");
            json.addProperty("clon", 1);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().responsePrivateGroupRequest(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // A null body, which includes any unsuccessful status, shows nothing and skips the
                // reload.
                if (response.body() != null) {
                    String jsonLine = response.body().toString();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonLine);
                        // getString throws JSONException when "Message" is missing, which skips
                        // both the alert and the reload.
                        String message = jsonObject.getString("Message");
                        showAlert(message);
                        getGroups();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
     * Asks the server to remove the user from the group, with the user id as idUser and the group
     * id as idgroup. Any response, whatever its status, then removes the group from the visible
     * list.
     */
    public void removeGroup(Group selectedGroup) {
        NewUser user = UserService.getNewUser(getActivity());

        JsonObject json = new JsonObject();
        try {
            json.addProperty("idUser", user.getId());
            json.addProperty("idgroup", selectedGroup.getId());
            json.addProperty("lang", "es");
            json.addProperty("clon", 1);


        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        showProgress();
        RestClient restClient = new RestClient();
        Call<JsonObject> call = restClient.getApiService().exitGroup(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                // List.remove(Object) drops the first element equal to the group. Without a filter
                // this also removes it from mOriginalGroups, the same object; with a filter the
                // full list keeps it until the next load.
                mGroups.remove(selectedGroup);
                // The adapter is rebuilt rather than notified, which also creates a new swipe
                // helper.
                mAdapter = null;
                refreshDataGroups();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });
    }


}
