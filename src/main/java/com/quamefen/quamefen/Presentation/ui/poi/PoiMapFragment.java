/*
 * Shows one place, passed as a Punto under the argument "poi", on a child PlaceMapFragment and
 * offers directions to it. onCreateView reads the place, sets up the map fragment and puts it in
 * the map container with replaceFragment. onResume shows the place, turns off the map's navigation
 * controls and points the directions button at the place's parsed coordinates.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

public class PoiMapFragment extends BaseFragment {

    private View bt_how_to_arrive;
    private PlaceMapFragment placeMapFragment;
    private Punto punto;

    /**
     * Neither parameter is used and the bundle stays empty; a caller must add the Punto under
     * "poi", otherwise onResume shows nothing.
     */
    public static PoiMapFragment newInstance(String param1, String param2) {
        PoiMapFragment fragment = new PoiMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_poi_map, container, false);

        bt_how_to_arrive = view.findViewById(R.id.bt_how_to_arrive);

        punto = (Punto) getArguments().getSerializable("poi");

        placeMapFragment = PlaceMapFragment.getInstance();
        placeMapFragment.setupViews(getResources().getColor(R.color.color_bg));

        replaceFragment(R.id.map_fragment, placeMapFragment);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no place, the directions button gets no listener.
        if (punto != null) {
            placeMapFragment.showNewPlace(null, punto, true, punto.getId(), null);
            placeMapFragment.setNewPoi(punto);
            placeMapFragment.disableNavigationControls();

            // The coordinates are stored as text; "40.5" parses to 40.5, while text that is not a
            // number throws NumberFormatException.
            double lat = Double.parseDouble(punto.getLatitud());
            double lon = Double.parseDouble(punto.getLongitud());

            // A new listener replaces the previous one on every resume.
            bt_how_to_arrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    placeMapFragment.navigateTo(lat, lon);
                }
            });
        }
    }

    protected void replaceFragment(int container_id, Fragment new_fragment) {
        FragmentManager fm = getChildFragmentManager();

        // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the child back stack at
        // once, before the replace below.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // The map fragment is tagged with its simple class name and not added to the back stack.
        // commit is asynchronous, so the child fragment is attached only after onCreateView
        // returns.
        fm.beginTransaction()
                .replace(container_id, new_fragment, new_fragment.getClass().getSimpleName())
                .commit();
    }
}
