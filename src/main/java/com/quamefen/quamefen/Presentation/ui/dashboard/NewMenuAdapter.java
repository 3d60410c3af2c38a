/*
 * Adapts either a list of NewItemMenu entries or, when that list is null, a list of Opcion entries
 * to menu tiles with a name and an image. Taps are reported by position to an ItemClickListener.
 * The same null check on the menu list picks the source in both onBindViewHolder and getItemCount,
 * so the count and the bound items always come from one list.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewItemMenu;
import com.quamefen.quamefen.Domain.Opcion;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class NewMenuAdapter  extends RecyclerView.Adapter<NewMenuAdapter.ViewHolder> {
    private ArrayList<NewItemMenu> mDataset;
    private Context mContext;
    private ArrayList<Opcion> options;
    ItemClickListener listener;

    public NewMenuAdapter(Context context, ArrayList<NewItemMenu> myDataset, ArrayList<Opcion> opciones, ItemClickListener itemClickListener) {
        mDataset = myDataset;
        mContext = context;
        options = opciones;
        listener = itemClickListener;
    }

    @Override
    public NewMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_view_group, parent, false);
        NewMenuAdapter.ViewHolder vh = new NewMenuAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(NewMenuAdapter.ViewHolder holder, final int position) {
        // A null menu list switches to the options list, which must then be non-null.
        if (mDataset != null) {
            NewItemMenu menu = mDataset.get(position);
            // A name with no space gets one line and any name with a space gets two; for example
            // "Menu" uses one line and "Daily menu" uses two. getName must not return null here.
            if (!menu.getName().contains(" ")) {
                holder.title_tv.setMaxLines(1);
            } else {
                holder.title_tv.setMaxLines(2);
            }
            holder.title_tv.setText(menu.getName());
            // An empty image string sets resource id 0, which leaves the tile with no drawable;
            // getImage must not return null here.
            if (menu.getImage().isEmpty()) {
                holder.iv_image.setImageResource(0);
            } else {
                Glide.with(mContext).load(menu.getImage()).into(holder.iv_image);
            }

        } else {
            Opcion opcion = options.get(position);
            if (!opcion.getName().contains(" ")) {
                holder.title_tv.setMaxLines(1);
            } else {
                holder.title_tv.setMaxLines(2);
            }
            holder.title_tv.setText(opcion.getName());

            if (opcion.getImage().isEmpty()) {
                holder.iv_image.setImageResource(0);
            } else {
                Glide.with(mContext).load(opcion.getImage()).into(holder.iv_image);
            }
        }
        // The listener reports the position this tile was bound at, whichever list it came from.
        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mDataset != null) {
            return mDataset.size();
        } else {
            return options.size();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        ImageView iv_image;

        ViewHolder(View v) {
            super(v);
            title_tv = v.findViewById(R.id.tv_name);
            iv_image = v.findViewById(R.id.iv_image);
        }
    }
}
