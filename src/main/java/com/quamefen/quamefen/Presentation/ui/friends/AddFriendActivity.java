/*
 * Shows a searchable list of users fetched from the server and opens a detail screen for the user
 * tapped. getUsers loads the list asynchronously into originalUsers, and the search box filters it
 * into users. Every change of users is followed by clearing mAdapter and calling refreshData,
 * which builds a fresh FriendsAdapter over the current list. Taps resolve their position against
 * users at click time, so the shown list and the adapter must always be replaced together.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddFriendActivity extends BaseActivity {

    /**
     * List currently on screen; either the same object as originalUsers or a filtered copy built
     * by the search listener.
     */
    private ArrayList<NewUser> users;
    /**
     * Full list from the last non-empty server response; stays null until that response arrives,
     * so filtering does nothing before then.
     */
    private ArrayList<NewUser> originalUsers;

    private Toolbar toolbar;

    private RecyclerView rv_values;
    /**
     * Null means the next refreshData call builds a new adapter instead of notifying the existing
     * one.
     */
    private RecyclerView.Adapter mAdapter;
    private NewUser user;
    private SearchView searchView;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_add_friend );

        toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        // Replaces the title with the custom toolbar layout, whose three filter and alert icons
        // are then hidden on this screen.
        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( R.layout.custom_toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        toolbar.findViewById( R.id.location_filter_iv ).setVisibility( View.GONE );
        toolbar.findViewById( R.id.sos_iv ).setVisibility( View.GONE );
        toolbar.findViewById( R.id.friends_filter_iv ).setVisibility( View.GONE );

        user = UserService.getNewUser( this );

        rv_values = findViewById( R.id.rv_values );

        searchView = findViewById( R.id.search_view );
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit ( String s ) {
                return false;
            }

            @Override
            public boolean onQueryTextChange ( String s ) {
                users = new ArrayList<>();
                // Queries of zero or one character go to the else branch and restore the full
                // list, so typing "a" still shows everyone.
                if (s.length() > 1) {
                    if (originalUsers != null) {

                        for (NewUser user : originalUsers) {
                            // Matches anywhere in the joined, lowercased name, so a user with
                            // nombre "Ab" and apellidos "Cd" gives "ab cd" and matches the query
                            // "B C".
                            if ((user.getNombre() + " " + user.getApellidos()).toLowerCase().contains( s.toLowerCase() )) {
                                users.add( user );
                            }
                        }


                        // Rebuilding the adapter is how the new filtered list gets shown; without
                        // clearing it, refreshData would only notify the old one.
                        mAdapter = null;
                        refreshData();
                    }
                }
                else {
                    users = originalUsers;
                    mAdapter = null;
                    refreshData();
                }
                return false;
            }
        } );

        // Started after the search listener is set, so any query typed before the response simply
        // filters nothing.
        getUsers();
    }

    @Override

    public boolean onSupportNavigateUp () {
        finish();
        return true;
    }

    public void getUsers () {
        Call<JsonArray> call = new RestClient().getApiService().getUsers( "es", 1 );
        // Shown before enqueue; every exit path of both callbacks dismisses it, including the
        // empty-body return.
        showProgress();
        call.enqueue( new Callback<JsonArray>() {


            @Override
            public void onResponse ( Call<JsonArray> call, Response<JsonArray> response ) {

                // Error responses carry no body
                if (response.body() == null) {
                    dismissProgress();
                    return;
                }
                String json = response.body().toString();
                // The anonymous TypeToken subclass keeps the generic List<NewUser> type that Gson
                // needs to build NewUser objects instead of maps.
                Type collectionType = new TypeToken<List<NewUser>>() {
                }.getType();
                ArrayList<NewUser> listUsers = new Gson().fromJson( json, collectionType );
                // A null or empty result leaves the previous list and adapter untouched, so an
                // empty server answer does not clear the screen.
                if (listUsers != null && listUsers.size() > 0) {
                    // Both fields point to the same list, so the unfiltered view and the search
                    // source share one object.
                    originalUsers = listUsers;
                    users = originalUsers;
                    mAdapter = null;
                    refreshData();
                }


                dismissProgress();
            }

            @Override
            public void onFailure ( Call<JsonArray> call, Throwable t ) {
                dismissProgress();

                Log.e( "onFailure", t.toString() );
            }
        } );
    }

    public void refreshData () {
        // Guard for calls made before onCreate has found the RecyclerView.
        if (rv_values == null) {
            return;
        }
        if (mAdapter == null) {
            // A one-column grid, which lays rows out as a plain vertical list.
            GridLayoutManager gridLayoutManager = new GridLayoutManager( this, 1 );
            rv_values.setLayoutManager( gridLayoutManager );
            mAdapter = new FriendsAdapter( this, users, false,
                    new ItemClickListener() {
                        @Override
                        public void onItemClick ( View view, int position ) {
                            // Reads the users field at click time; this lines up with the
                            // adapter's rows because the adapter is rebuilt every time users is
                            // replaced.
                            NewUser selectedUser = users.get( position );
                            // The privado flag picks the screen: "1" opens UserDetailActivity, any
                            // other value opens FriendDetailActivity; both receive the NewUser
                            // under the "user" key, so NewUser must be Serializable or Parcelable.
                            if (selectedUser.getPrivado().equals( "1" )) {
                                Intent intent = new Intent( AddFriendActivity.this, UserDetailActivity.class );
                                intent.putExtra( "user", selectedUser );
                                startActivity( intent );
                            }
                            else {
                                Intent intent = new Intent( AddFriendActivity.this, FriendDetailActivity.class );
                                intent.putExtra( "user", selectedUser );
                                startActivity( intent );
                            }


                        }
                    } );
            rv_values.setHasFixedSize( true );
            rv_values.setAdapter( mAdapter );
        }
        else {
            mAdapter.notifyDataSetChanged();
        }
    }
}
