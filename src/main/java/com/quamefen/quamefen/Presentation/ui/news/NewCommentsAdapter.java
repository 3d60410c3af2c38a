/*
 * Binds each New.Comment to a row that shows its text, date, author name and avatar. It reports
 * avatar taps, with the row's position, to the listener the caller gave. The list is held by
 * reference, so the rows show whatever the caller's list holds.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewCommentsAdapter extends RecyclerView.Adapter<NewCommentsAdapter.ViewHolder> {

    private ArrayList<New.Comment> mDataset;
    private Context mContext;
    private ItemClickListener listener;

    public NewCommentsAdapter(Context context, ArrayList<New.Comment> myDataset, ItemClickListener listen){
        mDataset = myDataset;
        mContext = context;
        this.listener = listen;
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView date_tv, title_tv, comment_tv;
        ImageView av_iv;
        ViewHolder(View itemView) {
            super(itemView);
            date_tv = itemView.findViewById(R.id.date_tv);
            title_tv = itemView.findViewById(R.id.title_tv);
            comment_tv = itemView.findViewById(R.id.comment_tv);
            av_iv = itemView.findViewById(R.id.av_iv);
        }
    }

    @Override
    public NewCommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_comment_view_group, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        New.Comment comment = mDataset.get(position);
        holder.comment_tv.setText(comment.getComentario());
        holder.date_tv.setText(comment.getFecha());
        NewUser user = comment.getUsuario();
        // Without an author, no name and no avatar are shown; a recycled row's earlier avatar and
        // its pending load are cleared, so they can't replace this row's placeholder either.
        holder.title_tv.setText("");
        Glide.with(mContext).clear(holder.av_iv);
        if(user != null) {
            holder.title_tv.setText(user.getNombre() + " " + user.getApellidos());
            // A non-empty image URL is loaded with Glide; a null or empty one shows the bundled
            // placeholder through Picasso, centred and fitted inside the view.
            if(user.getImagen()!=null){
                if (!user.getImagen().equals("")){
                    Glide.with(mContext).load(user.getImagen())
                            .into(holder.av_iv);
                }else{
                    Picasso.with(mContext)
                            .load(R.drawable.empty_img)
                            .centerInside()
                            .fit()
                            .into(holder.av_iv);
                }
            }else{
                Picasso.with(mContext)
                        .load(R.drawable.empty_img)
                        .centerInside()
                        .fit()
                        .into(holder.av_iv);
            }
        }
        // The position is captured at bind time, so the listener gets the index this row was bound
        // with, and the activity uses it to index its own list. The listener is set even on rows
        // that have no author.
        holder.av_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list directly; the adapter never changes that list.
        return mDataset.size();
    }
}
