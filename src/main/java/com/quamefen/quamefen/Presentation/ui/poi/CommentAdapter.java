/*
 * Shows a list of NewComment objects, one comment_view_group row each. The ViewHolder finds the
 * row's four TextViews once, when the row is inflated. onBindViewHolder then fills those views
 * from the comment at that position. A tap on a row is passed to the ItemClickListener together
 * with the row's position.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.NewComment;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    /**
     * This is the caller's own list, not a copy, so the row count and the bound rows always
     * reflect its current contents.
     */
    private ArrayList<NewComment> mDataset;
    private Context mContext;
    /**
     * Receives the tapped row view and the position the row had when it was bound.
     */
    private ItemClickListener listener;

    public CommentAdapter(Context context, ArrayList<NewComment> myDataset, ItemClickListener itemClickListener) {
        mDataset = myDataset;
        mContext = context;

        listener = itemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_view_group, parent, false);
        return new CommentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentAdapter.ViewHolder holder, final int position) {
        NewComment comment = mDataset.get(position);
        // The user id goes in the title view, not the comment's title; the title is shown inside
        // the body text instead.
        holder.tv_title.setText(comment.getIdusuario());

        // The body joins the title and the text, skipping either one when it is null or empty.
        // Title "Nice" with text "Good place" gives "Nice\nGood place", title only gives "Nice\n",
        // and neither gives "".
        String body = "";
        if (comment.getTitulo() != null && !comment.getTitulo().equals("")) {
            body += comment.getTitulo() + "\n";
        }

        if (comment.getComentario() != null && !comment.getComentario().equals("")) {
            body += comment.getComentario();
        }

        holder.tv_body.setText(body);

        holder.tv_date.setText(comment.getFecha());
        // Cleared on every bind, so a recycled row never keeps a name shown for an earlier
        // comment.
        holder.tv_name_user.setText("");

        // The position is captured when the row is bound, so the listener reports that value until
        // the row is bound again.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_body, tv_title, tv_name_user, tv_date;

        /**
         * Runs once per inflated row; later binds reuse these four references instead of searching
         * the view tree again.
         */
        ViewHolder(View view) {
            super(view);

            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_body = (TextView) view.findViewById(R.id.tv_body);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_name_user = (TextView) view.findViewById(R.id.tv_name_user);
        }
    }
}
