package com.quamefen.quamefen.Presentation.ui.chats;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the messages of one chat, using the message_view_group layout for every row.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    private List<Chat.Message> messagesList;
    private Context mContext;

    public MessagesAdapter(Context context, List<Chat.Message> list) {

        mContext = context;
        messagesList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_view_group, parent, false);
        return new ViewHolder(view, 1);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Chat.Message message = messagesList.get(position);
        holder.tv_time.setText(message.getTime());

        if (message.getUsername() != null) {
            // Own messages hide the sender label. Other messages show it as "name:  " before the
            // text.
            if (message.getMe()) {
                holder.tv_user.setVisibility(View.GONE);
                holder.tv_message.setText(message.getMessage());

            } else {
                holder.tv_user.setVisibility(View.VISIBLE);
                holder.tv_user.setText(message.getUsername() + ":  ");
                holder.tv_message.setText(message.getMessage());
            }

        } else {
            holder.tv_message.setText(message.getMessage());
        }
        message.getMe();
        // A non-empty file URL replaces the message text with the URL. Every branch shows time and
        // text and hides card_view.
        if (message.getUrlFile() != null) {
            if (!message.getUrlFile().equals("")) {

                holder.tv_message.setText(message.getUrlFile());
                holder.tv_time.setVisibility(View.VISIBLE);
                holder.tv_message.setVisibility(View.VISIBLE);
                holder.card_view.setVisibility(View.GONE);

            } else {
                holder.tv_time.setVisibility(View.VISIBLE);
                holder.tv_message.setVisibility(View.VISIBLE);
                holder.card_view.setVisibility(View.GONE);

            }
        } else {
            holder.tv_time.setVisibility(View.VISIBLE);
            holder.tv_message.setVisibility(View.VISIBLE);
            holder.card_view.setVisibility(View.GONE);

        }

        // Must run on every bind, because a recycled holder may have been laid out for the other
        // side.
        setOrientationLayout(message, holder);
        // the date header is shown when the following message belongs to another day
        if (position == messagesList.size() - 1) {
            // The last item always shows its date. With dates [d1, d1, d2], positions 1 and 2 show
            // a date and position 0 does not.
            holder.tv_date.setVisibility(View.VISIBLE);
            holder.tv_date.setText(message.getDate());
        } else {
            if (position < (messagesList.size() + 1)) {
                Chat.Message nextMessage = messagesList.get(position + 1);
                if (nextMessage.getDate() != null) {
                    if (nextMessage.getDate().equals(message.getDate())) {
                        holder.tv_date.setVisibility(View.GONE);

                    } else {
                        holder.tv_date.setVisibility(View.VISIBLE);
                        holder.tv_date.setText(message.getDate());
                    }
                }
            }
        }
    }

    /**
     * Own messages put the avatar on the right, the content to its left, and the time at START.
     * Other messages mirror this. Each branch first clears the opposite rules by passing 0;
     * otherwise ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT could both stay active on a recycled
     * view. The margins are raw pixels.
     */
    private void setOrientationLayout(Chat.Message message, ViewHolder holder) {

        RelativeLayout.LayoutParams layoutParamsAvatar = (RelativeLayout.LayoutParams) holder.iv_avatar.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsContent = (RelativeLayout.LayoutParams) holder.vg_content.getLayoutParams();


        if (message.getMe()) {
            holder.tv_time.setGravity(Gravity.START);

            layoutParamsAvatar.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParamsContent.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParamsAvatar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamsContent.addRule(RelativeLayout.LEFT_OF, R.id.iv_avatar_chat);
            layoutParamsAvatar.leftMargin = 10;
            layoutParamsAvatar.rightMargin = 0;
            layoutParamsContent.leftMargin = 40;
            layoutParamsContent.rightMargin = 0;
        } else {
            holder.tv_time.setGravity(Gravity.END);

            layoutParamsAvatar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParamsContent.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParamsAvatar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParamsContent.addRule(RelativeLayout.RIGHT_OF, R.id.iv_avatar_chat);
            layoutParamsAvatar.rightMargin = 10;
            layoutParamsAvatar.leftMargin = 0;
            layoutParamsContent.rightMargin = 40;
            layoutParamsContent.leftMargin = 0;

        }
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy". The month abbreviation follows the default
     * locale. Any parse failure, including null input, returns "".
     */
    public String getFormattedDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date value = formatter.parse(date);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
            String formatedDate = dateFormatter.format(value);
            return formatedDate;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps only hours and minutes, so "... 14:07:00" becomes "14:07". Returns "" on any parse
     * failure.
     */
    public String getFormattedHour(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date value = formatter.parse(date);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
            String formatedDate = dateFormatter.format(value);
            return formatedDate;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Removes every span from '<' to the next '>', so "a<b>c" becomes "ac". The loop ends because
     * each pass shortens the string. content must be non-null.
     */
    public String removeTags(String content) {

        int start = 0;
        int end = 0;
        while (start != -1) {
            // The search restarts from index 0 each pass, since the removal has shifted every
            // later index.
            start = content.indexOf("<");
            end = content.indexOf(">", start);
            if (start != -1 && end == -1) {
                // unclosed tag: nothing more can be removed
                break;
            }
            if (start != -1 && end != -1) {
                content = content.substring(0, start)
                        .concat(content.substring(end + 1,
                                content.length()));
            }
        }
        return content;
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }

    /**
     * Caches this row's views. setOrientationLayout casts the avatar and content views' layout
     * params to RelativeLayout.LayoutParams, so both must sit directly inside a RelativeLayout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {


        TextView tv_time;
        TextView tv_date;
        TextView tv_user;
        TextView tv_message;
        CardView card_view;
        ImageView iv_avatar;
        RelativeLayout vg_content;

        ViewHolder(View itemView, int type) {
            super(itemView);
            tv_user = (TextView) itemView.findViewById(R.id.tv_user);
            tv_message = (TextView) itemView.findViewById(R.id.tv_message);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            card_view = (CardView) itemView.findViewById(R.id.card_view);
            iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar_chat);
            vg_content = (RelativeLayout) itemView.findViewById(R.id.vg_content);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tv_time;
        TextView tv_date;
        TextView tv_message;
        CardView card_view;


        HeaderViewHolder(View itemView, int type) {
            super(itemView);
            tv_message = (TextView) itemView.findViewById(R.id.tv_message);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            card_view = (CardView) itemView.findViewById(R.id.card_view);

        }
    }


}
