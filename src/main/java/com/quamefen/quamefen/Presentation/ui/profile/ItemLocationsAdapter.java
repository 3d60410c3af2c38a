/*
 * Lists one level of a location hierarchy (countries, regions, provinces or municipalities) and
 * marks the row the user last tapped. The constructor takes all four lists. The most specific
 * non-null one, checked in the order municipality, province, region, then country, supplies both
 * the row count and each row's name. A tap reports the position to the listener and moves the
 * check mark from the old row to the new one.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.ItemLocation;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class ItemLocationsAdapter extends RecyclerView.Adapter<ItemLocationsAdapter.ViewHolder> {

    private boolean fromProfile = false;
    private ArrayList<ItemLocation> mDataset;
    private Context mContext;
    private ArrayList<ItemLocation.Ccaa> mDatasetCcaa;
    private ArrayList<ItemLocation.Ccaa.Provincia> mDatasetProvinncia;
    private ArrayList<ItemLocation.Ccaa.Provincia.Municipio> mDatasetMunicipio;
    private ItemClickListener listener;
    /**
     * Shared by all rows: each bind compares its position with this value to show or hide the
     * check mark.
     */
    private int selectedPos = -1; //If it is -1 it means the user has not selected any position

    public ItemLocationsAdapter(Context context, boolean inProfile,ArrayList<ItemLocation> myDataset,
                                ArrayList<ItemLocation.Ccaa> ccaaDataset,
                                ArrayList<ItemLocation.Ccaa.Provincia> provinciaDataset,
                                ArrayList<ItemLocation.Ccaa.Provincia.Municipio> municipioDataset, ItemClickListener listener) {
        mDataset = myDataset;
        fromProfile = inProfile;
        mContext = context;
        mDatasetCcaa = ccaaDataset;
        mDatasetProvinncia = provinciaDataset;
        mDatasetMunicipio = municipioDataset;
        this.listener = listener;
    }

    // Provide a reference to the views for each data item
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView av_iv;
        ImageView checked_iv;

        ViewHolder(View view) {
            super(view);
            title_tv = view.findViewById(R.id.tv_name_loc);
            av_iv = view.findViewById(R.id.av_iv);
            checked_iv = view.findViewById(R.id.checked_iv);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.location_view_group, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        //Highlight if current position is the one the user has selected
        holder.checked_iv.setVisibility(selectedPos == position? View.VISIBLE : View.GONE);
        // This uses the same precedence as getItemCount, so the two must change together or a
        // position could run past the chosen list. For example, with regions and provinces both
        // non-null, provinces are shown and the region list is ignored.
        if (mDatasetMunicipio != null){
            ItemLocation.Ccaa.Provincia.Municipio municipio = mDatasetMunicipio.get(position);
            holder.title_tv.setText(municipio.getNombre());
        } else if (mDatasetProvinncia != null){
            ItemLocation.Ccaa.Provincia provincia = mDatasetProvinncia.get(position);
            holder.title_tv.setText(provincia.getNombre());
        } else if (mDatasetCcaa != null){
            ItemLocation.Ccaa comunidad = mDatasetCcaa.get(position);
            holder.title_tv.setText(comunidad.getNombre());
        }else {
            // mDataset is read only in this branch, so it may be null whenever a more specific
            // list is given.
            ItemLocation country = mDataset.get(position);
            holder.title_tv.setText(country.getNombre());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                // Updating old as well as new positions
                if (position != -1) {
                    // The listener is told first, then both rows are redrawn. For example, with
                    // row 2 checked, a tap on row 5 rebinds row 2 with its mark hidden and row 5
                    // with its mark shown.
                    listener.onItemClick(v, position);
                    notifyItemChanged(selectedPos);
                    selectedPos = position;
                    notifyItemChanged(selectedPos);
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // This counts the same list onBindViewHolder reads, and only that one. Levels are never
        // combined, so a province list of 8 gives 8 rows whatever the other lists hold.
        if (mDatasetMunicipio != null){
            return mDatasetMunicipio.size();
        } else if (mDatasetProvinncia != null){
            return mDatasetProvinncia.size();
        } else if (mDatasetCcaa != null){
            return mDatasetCcaa.size();
        }else {
            return mDataset.size();
        }
    }
}
