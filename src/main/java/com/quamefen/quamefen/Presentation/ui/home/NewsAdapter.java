/*
 * Binds a list of New posts to cards in a RecyclerView, each card inflated from one layout and
 * filled with title, text, author, date, route stats, images and like counts. onBindViewHolder
 * resets each reused view before filling it, and wires click handlers that report taps to the
 * NewItemClickListener with flags that tell which part was tapped. Like and unlike taps change the
 * post's counts and action in place before the listener is told. In the new design the description
 * is cut to two lines with a clickable label, which makeTextViewResizable and
 * addClickablePartTextViewResizable swap between collapsed and full text.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewStats;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /**
     * Held as passed, not copied; like and unlike taps change its items in place, and the item
     * count is read from its current size.
     */
    private ArrayList<New> mDataset;
    NewItemClickListener listener;
    private Context mContext;
    /**
     * Number of description lines kept in the collapsed new-design view before the view-more
     * label.
     */
    private int MAX_LINES = 2;
    /**
     * When true the description collapses to MAX_LINES with a toggle label; when false it scrolls
     * inside its own view.
     */
    private boolean newDesign;

    /**
     * Caches the child views of one card, each found once by id when the card is inflated, so
     * binding does not search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title_tv;
        TextView tv_username;
        TextView tv_date;
        TextView tv_description;
        TextView tv_likes;
        TextView tv_unlikes;
        ImageView iv_image;
        ImageView iv_new;
        ImageView likes_iv;
        ImageView unlikes_iv;
        ImageView shares_iv;
        TextView comments_tv;
        FrameLayout play_fl;
        LinearLayout likes_ll;
        LinearLayout comments_ll;
        TextView followers_tv;
        FrameLayout stats_fl;
        TextView tv_time;
        TextView tv_desnivel;
        TextView tv_distance;
        TextView tv_av_speed;

        ViewHolder(View itemView) {
            super(itemView);
            title_tv = (TextView) itemView.findViewById(R.id.tv_name);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_description = (TextView) itemView.findViewById(R.id.tv_description);
            tv_likes = (TextView) itemView.findViewById(R.id.tv_likes);
            tv_unlikes = (TextView) itemView.findViewById(R.id.tv_unnlikes);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
            iv_new = (ImageView) itemView.findViewById(R.id.iv_new);
            likes_iv = (ImageView) itemView.findViewById(R.id.likes_iv);
            unlikes_iv = (ImageView) itemView.findViewById(R.id.unlikes_iv);
            shares_iv = (ImageView) itemView.findViewById(R.id.shares_iv);
            comments_tv = (TextView) itemView.findViewById(R.id.comments_tv);
            play_fl = itemView.findViewById(R.id.play_fl);
            likes_ll = itemView.findViewById(R.id.likes_ll);
            comments_ll = itemView.findViewById(R.id.comments_ll);
            followers_tv = itemView.findViewById(R.id.followers_tv);
            stats_fl = itemView.findViewById(R.id.stats_fl);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_desnivel = itemView.findViewById(R.id.tv_desnivel);
            tv_distance = itemView.findViewById(R.id.tv_distance);
            tv_av_speed = itemView.findViewById(R.id.tv_av_speed);
        }
    }

    /**
     * The listener receives every tap from every card; the context supplies strings, drawables and
     * the image loaders.
     */
    public NewsAdapter(boolean newDesign, Context mContext, ArrayList<New> Dataset, NewItemClickListener listener) {
        this.mDataset = Dataset;
        this.mContext = mContext;
        this.newDesign = newDesign;
        this.listener = listener;
    }

    /**
     * Every card uses the same layout whatever the view type; it is not attached to the parent
     * here because RecyclerView adds it itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.new_new_view_group, viewGroup, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Fills a possibly recycled holder for the post at position. Optional views are first reset to
     * an empty state and only then set from the post, so an earlier post's values do not show
     * through. Click handlers are set anew on each bind and report the position given here.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final New item = mDataset.get(position);

        // The play overlay shows only for video posts.
        holder.play_fl.setVisibility(View.GONE);
        if (item.isVideo()) {
            holder.play_fl.setVisibility(View.VISIBLE);
        }

        // Route stats appear only when the post has stats with a positive time; otherwise the
        // block stays hidden.
        holder.stats_fl.setVisibility(View.GONE);
        NewStats newStats = item.getRouteStats();
        if (newStats != null && newStats.getTime() > 0) {
            holder.tv_distance.setText(newStats.getDistance() + " Km");
            try {
                float distance = newStats.getDistance();
                // "#.0" keeps one decimal and drops a zero integer part: 12.34 gives 12.3, and 0.5
                // gives .5.
                DecimalFormat distanceFormat = new DecimalFormat("#.0");
                holder.tv_distance.setText(distanceFormat.format(distance) + " Km");
            } catch (Exception ignored) {
            }
            holder.stats_fl.setVisibility(View.VISIBLE);
            holder.tv_desnivel.setText(newStats.getSlope() + " m");
            holder.tv_time.setText(newStats.getTime() + "");
            // The average speed goes through its string form and is cut to whole km/h, so 23.7
            // gives 23.
            int speed = (int) Double.parseDouble(newStats.getSpeedAverage() + "");
            holder.tv_av_speed.setText( speed + " km/h");

            // Seconds are split into hours, minutes and seconds: 3725 gives 1 h, 2 min, 5 s, shown
            // as 01:02:05. The int cast drops any fraction of a second.
            int time = (int) newStats.getTime();
            int hours = time / 3600;
            int minutes = (time % 3600) / 60;
            int seconds = time % 60;
            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            holder.tv_time.setText(timeString);
        }

        holder.title_tv.setText(item.getTitulo());
        holder.tv_description.setText(item.getDescripcion());
        // The old design lets a long description scroll inside its own view.
        if (!newDesign) {
            holder.tv_description.setMovementMethod(new ScrollingMovementMethod());
        }

        // The plain date text stays unless a nonzero timestamp formats; the underscore in the
        // pattern marks where the localized word for "at" goes between the date and the time.
        holder.tv_date.setText(item.getFecha());
        if (item.getTimestamp() != 0) {
            String date = getDateFromUTCTimestamp(item.getTimestamp(), "dd/MM/yy _ hh:mm a");
            if (date != null) {
                String dateText = date.replace("_", mContext.getResources().getString(R.string.at));
                holder.tv_date.setText(dateText);
            }
        }

        holder.tv_username.setText(item.getUsername());
        // Cleared for a recycled holder, so an item without a user shows no earlier user's count.
        holder.followers_tv.setText("");
        if (item.getUser() != null && item.getUser().getFollowers() != null) {
            String followers = mContext.getResources().getString(R.string.followers);
            holder.followers_tv.setText(item.getUser().getFollowers() + " " + followers);
        }

        if (item.getNumComments() != null) {
            mContext.getResources().getString(R.string.comments);
            if (newDesign) {
                holder.comments_tv.setText(item.getNumComments());
            } else {
                holder.comments_tv.setText(item.getNumComments());
            }
        }

        // A non-empty comment replaces the description text, and it is this text that the collapse
        // logic below works on.
        if (item.getComentario() != null && !item.getComentario().equals("")) {
            holder.tv_description.setText(item.getComentario());
        }

        String viewMore = mContext.getResources().getString(R.string.viewMore);

        if (newDesign) {
            // A recycled holder's tag holds the earlier item's text; this item's text replaces it.
            holder.tv_description.setTag(null);
            // Only text laid out over more than two lines gets the "view more" treatment. The line
            // count is read once the new text is laid out.
            makeTextViewResizable(mContext, holder.tv_description, MAX_LINES, viewMore, true);
        }

        // The icon starts unchecked and turns to the liked drawable only when the user's action is
        // like; both counts are read from the post.
        holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));
        holder.tv_likes.setText(item.getLikes() + "");
        holder.tv_unlikes.setText(item.getUnlikes() + "");

        if (item.getUserAction() != null) {
            if (item.getUserAction() == New.Interaccion.like) {
                holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like));
            } else if (item.getUserAction() == New.Interaccion.unlike) {

            }
        }

        // Stops an earlier item's pending load, which would otherwise replace this item's image.
        Glide.with(mContext).clear(holder.iv_new);
        // A non-empty URL loads through Glide; a null or empty one shows the empty-image drawable
        // through Picasso.
        if (item.getImagen() != null) {
            if (!item.getImagen().equals("")) {
                Glide.with(mContext).load(item.getImagen()).into(holder.iv_new);
            } else {
                Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_new);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_new);
        }

        // Stops and clears the earlier item's avatar, so an item without a user shows none and a
        // pending load does not replace this item's placeholder.
        Glide.with(mContext).clear(holder.iv_image);
        // Without a user, the avatar stays cleared.
        if (item.getUser() != null) {
            NewUser user = item.getUser();
            if (user.getImagen() != null) {
                Glide.with(mContext).load(user.getImagen()).into(holder.iv_image);
            } else {
                Picasso.with(mContext).load(R.drawable.empty_img).centerInside().fit().into(holder.iv_image);
            }
        }

        // Each handler passes the position, an action, and share, user and comment flags; the
        // comment area sets only the comment flag.
        holder.comments_ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onItemClick(v, position, null, false, false, true);
            }
        });

        // Like toggles. Tapping while liked removes the like, reports none and returns early. From
        // unlike, one count moves over (likes 5 and unlikes 2 become 6 and 1). From none or null,
        // one like is added. Both of the last two cases report like. The icon is set to liked
        // first and reset to unchecked only on the removal path.
        holder.likes_ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                int likes = item.getLikes();
                int unlikes = item.getUnlikes();

                holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like));

                if (item.getUserAction() != null) {
                    if (item.getUserAction() == New.Interaccion.like) {

                        item.setLikes(likes - 1);
                        holder.tv_likes.setText((likes - 1) + "");
                        item.setUserAction(New.Interaccion.none);
                        holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));
                        listener.onItemClick(v, position, New.Interaccion.none, false, false, false);
                        return;
                    } else if (item.getUserAction() == New.Interaccion.unlike) {
                        item.setLikes(likes + 1);
                        item.setUnlikes(unlikes - 1);

                        item.setUserAction(New.Interaccion.like);
                        holder.tv_likes.setText((likes + 1) + "");
                        holder.tv_unlikes.setText((unlikes - 1) + "");
                    } else {
                        item.setLikes(likes + 1);
                        item.setUserAction(New.Interaccion.like);
                        holder.tv_likes.setText((likes + 1) + "");
                        holder.tv_unlikes.setText((unlikes) + "");
                    }
                } else {
                    item.setLikes(likes + 1);
                    item.setUserAction(New.Interaccion.like);
                    holder.tv_likes.setText((likes + 1) + "");
                    holder.tv_unlikes.setText((unlikes) + "");
                }

                listener.onItemClick(v, position, New.Interaccion.like, false, false, false);
            }
        });

        // Unlike mirrors the like handler. From like, one count moves to unlikes (likes 5 and
        // unlikes 2 become 4 and 3). Tapping while unliked takes one unlike away, sets none,
        // reports none and returns. From none or null, one unlike is added. After this tap the
        // like icon always shows unchecked.
        holder.unlikes_iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int likes = item.getLikes();
                int unlikes = item.getUnlikes();

                holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));

                if (item.getUserAction() != null) {
                    if (item.getUserAction() == New.Interaccion.like) {
                        item.setLikes(likes - 1);
                        item.setUnlikes(unlikes + 1);

                        item.setUserAction(New.Interaccion.unlike);
                        holder.tv_likes.setText((likes - 1) + "");
                        holder.tv_unlikes.setText((unlikes + 1) + "");
                    } else if (item.getUserAction() == New.Interaccion.unlike) {
                        item.setUnlikes(unlikes - 1);
                        holder.tv_unlikes.setText((unlikes - 1) + "");

                        item.setUserAction(New.Interaccion.none);
                        holder.likes_iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_unchecked));
                        listener.onItemClick(v, position, New.Interaccion.none, false, false, false);
                        return;
                    } else {
                        item.setUserAction(New.Interaccion.unlike);
                        item.setUnlikes(unlikes + 1);
                        holder.tv_likes.setText((likes) + "");
                        holder.tv_unlikes.setText((unlikes + 1) + "");
                    }
                } else {
                    item.setUserAction(New.Interaccion.unlike);
                    item.setUnlikes(unlikes + 1);
                    holder.tv_likes.setText((likes) + "");
                    holder.tv_unlikes.setText((unlikes + 1) + "");
                }

                Log.d("testing", "share button pressed");
                listener.onItemClick(v, position, New.Interaccion.unlike, false, false, false);
            }
        });

        // Share sets only the share flag.
        holder.shares_iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v, position, null, true, false, false);
            }
        });

        // The username and the avatar below both send the same call with only the user flag set.
        holder.tv_username.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v, position, null, false, true, false);
            }
        });

        holder.iv_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v, position, null, false, true, false);
            }
        });

        // A tap elsewhere on the card sends no action and all flags false.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v, position, null, false, false, false);
            }
        });
    }

    /**
     * Formats an epoch time given in seconds with an Android DateFormat pattern and returns null
     * only if formatting throws. The text returned is seconds multiplied by 1000, for example 1
     * becoming 1000 ms, formatted by DateFormat in the device's default zone.
     */
    public String getDateFromUTCTimestamp(long seconds, String format) {
        String date = null;
        try {
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getRawOffset() + tz.getDSTSavings(); // in milliseconds
            long mili = seconds * 1000;

            Calendar localCalendar = Calendar.getInstance();
            localCalendar.setTimeInMillis(mili - offset);
            date = DateFormat.format(format, localCalendar.getTimeInMillis()).toString();

            return DateFormat.format(format, new Date(mili)).toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads the held list's current size, so items added to it show once the adapter is notified.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The tag keeps the full text from the first call, and later toggles restore from it. The
     * rewrite waits for the next layout, because line ends are unknown until then. maxLine 0 keeps
     * only the first line. A positive maxLine cuts at that line when the text is longer, and leaves
     * shorter text as it is. A negative maxLine keeps all the text and appends the label.
     */
    public static void makeTextViewResizable(final Context context, final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        // The listener removes itself on its first call, so each call to this method rewrites the
        // text at most once.
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                String text;
                int lineEndIndex;
                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                // Text that already fits in maxLine lines is left untouched, with no label.
                if (maxLine > 0 && tv.getLineCount() <= maxLine) return;

                // Room for the label plus its leading space: a 9-character label reserves 10
                // characters, which are cut from the end of the last kept line.
                int length = expandText.length();
                if (!expandText.equals("")) {
                    length = expandText.length() + 1;
                }

                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex - (length)) + " " + expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, lineEndIndex - (length)) + " " + expandText;
                } else {
                    // With a negative maxLine, the whole text up to the end of its last line is
                    // kept and the label appended, which is how the expanded view gets its
                    // view-less label.
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                }
                // The text is escaped, so Html.fromHtml below shows any markup in it as written;
                // newlines become <br> so that it keeps the line breaks.
                text = TextUtils.htmlEncode(text).replace("\n", "<br>");
                // Setting the escaped text and reading it back gives Html.fromHtml the markup, and
                // the link movement method makes the clickable span respond to taps.
                tv.setText(text);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(context, Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Makes the first occurrence of the label clickable, and colors the end of the text when the
     * text is longer than the label.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Context context, final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        // If the label does not occur in the text, no click toggle is added.
        if (str.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Reapplying the same layout params requests a new layout, which is what fires
                    // the global layout listener registered by the call below.
                    tv.setLayoutParams(tv.getLayoutParams());
                    // The full text comes back from the tag before it is rewritten for the other
                    // state.
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    String viewLess = context.getResources().getString(R.string.viewLess);
                    String viewMoreText = context.getResources().getString(R.string.viewMore);
                    // A collapsed view expands to all lines with the view-less label, and an
                    // expanded view collapses back to two lines with view more. Each flip inverts
                    // the viewMore flag, so taps alternate.
                    if (viewMore) {
                        makeTextViewResizable(context, tv, -1, viewLess, false);
                    } else {
                        makeTextViewResizable(context, tv, 2, viewMoreText, true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }

        // Colors the last label-length characters, which is where the label sits, since it is
        // always appended at the end.
        if (strSpanned.length() > spanableText.length()) {
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor( R.color.color_text_item_menu)), strSpanned.length() - spanableText.length(), strSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;

    }

}
