/*
 * Binds a list of NewUser objects to follower rows showing name and avatar, in one of two modes
 * fixed at construction. In request mode each row shows a pending-request status text; otherwise
 * it shows a delete label whose text depends on who sent the request and whose tap is reported
 * separately. Taps go to the FollowerItemClickListener with the bound position and a flag for the
 * delete label, and the caller decides what to do.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.ViewHolder> {
    private ArrayList<NewUser> mDataset;
    private Context mContext;
    /**
     * Chooses between the status-text mode (true) and the delete-label mode (false) for every row.
     */
    private boolean showRequests = false;
    private FollowerItemClickListener listener;

    public FollowersAdapter ( Context context, ArrayList<NewUser> mDataset, boolean showRequests, FollowerItemClickListener listener ) {
        this.mDataset = mDataset;
        this.mContext = context;
        this.showRequests = showRequests;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public FollowersAdapter.ViewHolder onCreateViewHolder ( ViewGroup parent,
                                                            int viewType ) {
        // create a new view
        View v =
                LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.follower_view_group, parent, false );

        FollowersAdapter.ViewHolder vh = new FollowersAdapter.ViewHolder( v );
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder ( final FollowersAdapter.ViewHolder holder, final int position ) {
        // - get element from your dataset at this position


        NewUser user = mDataset.get( position );

        // Full name is nombre and apellidos joined by one space.
        holder.title_tv.setText(

                user.getNombre() + " " + user.getApellidos()
        );

        // A non-empty image URL is loaded with Glide; a null or empty one falls back to the
        // logo_menu drawable, fitted and centred with Picasso.
        if (user.getImagen() != null) {
            if (!user.getImagen().equals( "" )) {
                Glide.with( mContext ).load( user.getImagen() ).into( holder.av_iv );
            }
            else {
                Picasso.with( mContext ).load( R.drawable.logo_menu ).centerInside().fit().into( holder.av_iv );
            }
        }
        else {
            Picasso.with( mContext ).load( R.drawable.logo_menu ).centerInside().fit().into( holder.av_iv );
        }


        // Each branch sets both tv_date and delete_tv visibility, so a recycled row from either
        // mode is shown correctly.
        if (showRequests) {
            holder.delete_tv.setVisibility( View.GONE );
            holder.tv_date.setVisibility( View.VISIBLE );
            if (user.getSolicitud() != null) {
                // The status string is chosen by whether the request's sender id equals this
                // listed user's id.
                if (user.getSolicitud().getIdusuarioemisor().equals( user.getId() )) {
                    holder.tv_date.setText( mContext.getResources().getText( R.string.solicitud_pendiente_recibida ) );
                }
                else {
                    holder.tv_date.setText( mContext.getResources().getText( R.string.solicitud_pendiente_enviada ) );
                }
            }
        }
        else {
            holder.tv_date.setVisibility( View.GONE );
            holder.delete_tv.setVisibility( View.VISIBLE );
            if (user.getSolicitud() != null) {
                // Same sender check as request mode: when the listed user sent the request the
                // label reads eliminar, otherwise dejarDeSeguir.
                if (user.getSolicitud().getIdusuarioemisor().equals( user.getId() )) {
                    holder.delete_tv.setText( mContext.getResources().getText( R.string.eliminar ) );
                }
                else {
                    holder.delete_tv.setText( mContext.getResources().getText( R.string.dejarDeSeguir ) );
                }
            }


            holder.delete_tv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick ( View view ) {
                    // Reports the position captured when the row was bound, with true so the
                    // listener can tell a delete tap from a row tap.
                    listener.onItemClick( view, position, true );
                }
            } );
        }

        // The whole row reports false in both modes; in delete mode the label's own listener
        // handles taps on the label.
        holder.itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view ) {
                listener.onItemClick( view, position, false );
            }
        } );


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount () {
        return mDataset.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv, tv_date, delete_tv;
        ImageView av_iv;

        ViewHolder ( View v ) {
            super( v );
            tv_date = v.findViewById( R.id.tv_date );
            tv_date = v.findViewById( R.id.tv_date );
            delete_tv = v.findViewById( R.id.delete_tv );
            title_tv = v.findViewById( R.id.tv_name );
            av_iv = v.findViewById( R.id.av_iv );

        }
    }
}
