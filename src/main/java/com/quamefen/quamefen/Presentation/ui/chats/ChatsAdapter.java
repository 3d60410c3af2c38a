package com.quamefen.quamefen.Presentation.ui.chats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Adapter for the chat list, one row per Chat. It keeps the caller's list by reference, so changes
 * to that list appear after a notify call.
 */
public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> {

    int userId;
    String userEmail;
    private List<Chat> mDataset;
    private Context mContext;

    ChatItemClickListener listener;

    public ChatsAdapter(Context context, List<Chat> val, ChatItemClickListener itemClickListener) {

        mDataset = val;
        mContext = context;
        listener = itemClickListener;
    }

    @Override
    public ChatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_view_group, parent, false);
        return new ViewHolder(view, 1);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tv_name_buddy.setText(mDataset.get(position).getBuddy().getName());

        // A non-empty avatar URL is loaded with Glide. A null or empty URL falls back to the
        // empty_img drawable, loaded through Picasso.
        if (mDataset.get(position).getBuddy().getAvatarUrl() != null) {
            if (!mDataset.get(position).getBuddy().getAvatarUrl().equals("")) {
                Glide.with(mContext).load(mDataset.get(position).getBuddy().getAvatarUrl()).into(holder.av_iv);

            } else {
                Picasso.with(mContext).load(R.drawable.empty_img)
                        .centerInside()
                        .fit().into(holder.av_iv);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.empty_img)
                    .centerInside()
                    .fit().into(holder.av_iv);

        }
        // INVISIBLE rather than GONE keeps the badge's space reserved, so rows stay the same shape
        // whether or not a message is pending.
        holder.rl_pending_message_to_read.setVisibility(
                mDataset.get(position).isPendingMessageToRead() ? View.VISIBLE : View.INVISIBLE);

        // The position is read at click time with getAdapterPosition, not the bound position,
        // because rows can move after binding. Long clicks are never reported, so the flag is
        // always false.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder.getAdapterPosition(), false);
            }
        });

        if (mDataset.get(position).getLastMessage() != null) {
            // An empty last message is shown as-is with no sender prefix. Otherwise "Tu:" marks
            // own messages and the sender's username marks others, with the text on the next line.
            if (mDataset.get(position).getLastMessage().getMessage().equals("")) {
                holder.tv_text_last_message.setText(mDataset.get(position).getLastMessage().getMessage());

            } else {
                if (mDataset.get(position).getLastMessage().getMe()) {
                    holder.tv_text_last_message.setText("Tu:" + "\n" + mDataset.get(position).getLastMessage().getMessage());

                } else {
                    holder.tv_text_last_message.setText(mDataset.get(position).getLastMessage().getUsername() + ":" + "\n" + mDataset.get(position).getLastMessage().getMessage());

                }
            }
            holder.tv_date_last_message.setText(mDataset.get(position).getLastMessage().getDate());
        } else {
            // A recycled row may still show another chat's last message.
            holder.tv_text_last_message.setText("");
            holder.tv_date_last_message.setText("");
        }

    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout container_layout;
        AutofitTextView day_tv;
        TextView tv_name_buddy;
        TextView tv_text_last_message;
        TextView tv_date_last_message;
        ImageView av_iv;
        RelativeLayout rl_pending_message_to_read;


        ViewHolder(View itemView, int type) {
            super(itemView);
            tv_name_buddy = (TextView) itemView.findViewById(R.id.tv_name_buddy);
            tv_text_last_message = (TextView) itemView.findViewById(R.id.tv_text_last_message);
            tv_date_last_message = (TextView) itemView.findViewById(R.id.tv_date_last_message);
            rl_pending_message_to_read = (RelativeLayout) itemView.findViewById(R.id.rl_pending_message_to_read);
            av_iv = (ImageView) itemView.findViewById(R.id.av_iv);

        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        ImageView mImgtView;
        ImageView share_bt;


        HeaderViewHolder(View itemView, int type) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.title);
            mImgtView = (ImageView) itemView.findViewById(R.id.image);


        }
    }
}
