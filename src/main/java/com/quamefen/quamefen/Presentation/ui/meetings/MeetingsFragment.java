/*
 * Lists the user's meetings in a one-column RecyclerView, split into upcoming and past by a
 * two-button toggle. getQuedadas fetches the full list for the user and stores it as the
 * unfiltered set. Whenever mAdapter has been cleared, refreshData filters that set by showNext
 * into mQuedadas and builds a new MeetingsAdapter; otherwise it only notifies the existing
 * adapter. A row tap opens the detail activity, the organiser's edit tap opens AddMeetingActivity,
 * and the play tap shows a StartRouteFragment. refreshData does nothing while the RecyclerView has
 * not been set.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.route.StartRouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingsFragment extends BaseFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * The filtered list the adapter displays. The click listener indexes it by row position, so it
     * must be the same object the adapter was given. Each rebuild replaces it with a new list.
     */
    private ArrayList<Meeting> mQuedadas;
    /**
     * The last non-empty list fetched from the server; each rebuild filters from it.
     */
    private ArrayList<Meeting> mOriginalQuedadas;
    private OnFragmentInteractionListener mListener;

    // Grid Elements
    private RecyclerView rv_values;
    private GridLayoutManager mLayoutManager;
    /**
     * A null value means the next refreshData must filter again and create a fresh adapter, so the
     * toggles and each fetch clear it first.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * The cached user; its id is sent with the fetch and passed to the adapter for the organiser
     * check.
     */
    private NewUser u;

    // Buttons
    private TextView pendientes_tv;
    private TextView pasadas_tv;
    /**
     * true shows meetings after the current time and false shows meetings before it. It starts
     * true to match the initial button styling set in onCreateView.
     */
    private boolean showNext = true;
    private SwipeRefreshLayout srl_values;


    public MeetingsFragment() {
        // Required empty public constructor
    }

    public static MeetingsFragment newInstance(String param1, String param2) {
        MeetingsFragment fragment = new MeetingsFragment();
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

        // The user is read before the fetch so that getQuedadas can normally use the cached id.
        u = UserService.getNewUser(getActivity());

        getQuedadas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_meetings, container, false);

        pendientes_tv = view.findViewById(R.id.pendientes_tv);
        pasadas_tv = view.findViewById(R.id.pasadas_tv);
        rv_values = view.findViewById(R.id.rv_values);

        // Buttons setup
        pendientes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        pendientes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
        pasadas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        pasadas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

        pendientes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext = true;

                pendientes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                pendientes_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                pasadas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                pasadas_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                // Clearing the adapter makes refreshData filter again under the new showNext
                // value; without this it would only redraw the old filtered list.
                mAdapter = null;
                refreshData();
            }
        });

        pasadas_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext = false;

                pasadas_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                pasadas_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));
                pendientes_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                pendientes_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                mAdapter = null;
                refreshData();
            }
        });

        srl_values = view.findViewById(R.id.srl_values);
        srl_values.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh fetches everything again, and both callbacks stop the spinner.
                getQuedadas();
            }
        });

        return view;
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
     * Sends the user's id with "es" and 1, then on a non-empty reply replaces the stored list and
     * triggers a full rebuild. If the cached user or its id is missing, it reads the stored user
     * again first.
     */
    public void getQuedadas(){
        String idUser = null;
        // Falls back to reading the user again when the cached user or its id is missing, and
        // keeps it for the adapter's organiser check.
        if (u != null && u.getId() != null) {
            idUser = u.getId();
        }

        // validation
        if (idUser == null) {
            NewUser user = UserService.getNewUser(getActivity());
            idUser = user.getId();
            u = user;
        }

        RestClient client = new RestClient();
        Call<JsonArray> call = client.getApiService().getQuedadas(idUser, "es", 1);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                if (srl_values.isRefreshing()) {
                    srl_values.setRefreshing(false);
                }

                // Retrofit gives a null body for an unsuccessful status, so in that case the list
                // already on screen stays as it is.
                if(response.body() == null){
                    return;
                }

                String jsonString = response.body().toString();
                // The TypeToken keeps the generic List<Meeting> type, so Gson builds Meeting
                // objects, and Gson creates an ArrayList for a List type, which the assignment
                // relies on.
                Type listType = new TypeToken<List<Meeting>>(){}.getType();
                ArrayList<Meeting> quedadas = new Gson().fromJson(jsonString, listType);

                // A null or empty result leaves the current list and adapter untouched.
                if(quedadas != null && quedadas.size() > 0){
                    mQuedadas = quedadas;
                    // Both fields briefly point to the same list. refreshData then assigns a new
                    // filtered list to mQuedadas, which leaves mOriginalQuedadas holding the full
                    // set.
                    mOriginalQuedadas = mQuedadas;
                    mAdapter = null;
                    refreshData();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (srl_values.isRefreshing()) {
                    srl_values.setRefreshing(false);
                }
                Log.e("onFailure", t.toString());
            }
        });
    }

    public void refreshData(){
        if(rv_values == null)
            return;

        if(mAdapter == null){
            mQuedadas = new ArrayList<>();
            if(mOriginalQuedadas == null){
                mOriginalQuedadas = new ArrayList<>();
            }
            for(Meeting temp : mOriginalQuedadas){
                if(temp.getFechaquedada() != null) {
                    DateFormat formatter ;
                    Date dateStart = null;
                    // The parsed date is midnight of that day in the default time zone, and it is
                    // compared with the current time. A meeting dated today is therefore before
                    // now and lands in the past list. A date exactly equal to now, or one that
                    // does not parse, appears in neither list.
                    formatter = new SimpleDateFormat("dd/MM/yyyy");
                    try {
                        dateStart = formatter.parse(temp.getFechaquedada());
                        Date now = Calendar.getInstance().getTime();
                        if(dateStart.after(now) && showNext){
                            mQuedadas.add(temp);
                        }else if(dateStart.before(now) && !showNext){
                            mQuedadas.add(temp);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }

            // The layout manager and the adapter are both recreated on each rebuild, so the list
            // goes back to its first row.
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(manager);
            // u must be non-null here; it is set in onCreate or in getQuedadas.
            mAdapter = new MeetingsAdapter(getActivity(), mQuedadas, u.getId(), new MeetingItemClickListener() {
                @Override
                public void onItemClick(View view, final int position, boolean edit, boolean startRoute) {
                    // Indexes mQuedadas with the position the adapter reported, which works only
                    // because the adapter shows this same list.
                    final Meeting meeting = mQuedadas.get(position);
                    // The edit flag opens AddMeetingActivity with the meeting to edit. startRoute
                    // shows a StartRouteFragment through addDetailFragment with the meeting in its
                    // arguments. Any other tap opens MeetingDetailActivity.
                    if(edit){
                        Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
                        intent.putExtra("meeting", meeting);
                        startActivity(intent);
                    }else if(startRoute){
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("meeting", meeting);
                        StartRouteFragment fragment = new StartRouteFragment();
                        fragment.setArguments(bundle);
                        addDetailFragment(fragment);
                    }else{
                        Intent intent = new Intent(getActivity(), MeetingDetailActivity.class);
                        intent.putExtra("meeting", meeting);
                        startActivity(intent);
                    }
                }
            });

            // Item changes do not change the RecyclerView's own size, so it can skip remeasuring
            // itself when the contents change.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }else{
            // With an adapter still in place, this only redraws the current mQuedadas and does not
            // filter again.
            mAdapter.notifyDataSetChanged();
        }
    }

}
