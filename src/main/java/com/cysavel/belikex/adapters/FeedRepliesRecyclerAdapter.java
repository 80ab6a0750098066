package com.cysavel.belikex.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavel.belikex.R;
import com.cysavel.belikex.model.FeedComment;
import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Binds a list of FeedComment replies into feed_reply_row_item rows. The list passed in is kept by
 * reference, so changes made to it by the caller show up after a notify call.
 */
public class FeedRepliesRecyclerAdapter extends RecyclerView.Adapter<FeedRepliesRecyclerAdapter.ViewHolder> {
    private Activity activity;
    private List<FeedComment> data;

    public FeedRepliesRecyclerAdapter(Activity activity, ArrayList<FeedComment> replies) {
        this.activity = activity;
        this.data = replies;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run after super(v), so itemView is already set when these lookups
         * run.
         */
        public TextView name = (TextView)itemView.findViewById(R.id.name);
        private final TextView timeText = (TextView)itemView.findViewById(R.id.time);
        public ImageView memeImage, iconImage;
        public LinearLayout rootLayout;

        public ViewHolder(View v) {
            super(v);
            memeImage = (ImageView)v.findViewById(R.id.memeImage);
            iconImage = (ImageView)v.findViewById(R.id.image);
            rootLayout = (LinearLayout)v.findViewById(R.id.rootLayout);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_reply_row_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - replace the contents of the view with that element
        holder.name.setText(data.get(position).fullName);
        // getCreatedAt is read without a null check, so every reply shown must be a saved object
        // with a creation time.
        Date postedTime = data.get(position).parseObject.getCreatedAt();
        Date currentTime = new Date();

        //If post is of current year, don't show any - else show year
        if (postedTime.getYear() == currentTime.getYear()) {
            // "hh" is a 12-hour clock, so the AM/PM marker tells 09:30 AM from 09:30 PM.
            holder.timeText.setText(new SimpleDateFormat("MMM dd").format(postedTime) + " at " + new SimpleDateFormat("hh:mm a").format(postedTime));
        } else {
            holder.timeText.setText(new SimpleDateFormat("MMM dd, yyyy").format(postedTime) + " at " + new SimpleDateFormat("hh:mm a").format(postedTime));
        }
        // A pending load for the previous user is cancelled and both fallbacks set the
        // placeholder directly, so a recycled row never keeps the previous user's picture.
        Picasso.with(activity).cancelRequest(holder.iconImage);
        if (data.get(position).user != null) {
            ParseFile userImage = data.get(position).user.getParseFile("profilePic");
                if (userImage != null) {
                    Picasso.with(activity).load(userImage.getUrl()).placeholder(R.drawable.be_like).into(holder.iconImage);
                } else {
                    holder.iconImage.setImageResource(R.drawable.be_like);
                }
            } else {
                holder.iconImage.setImageResource(R.drawable.be_like);
            }

        // memeUrl must be non-null. When it is empty, memeImage is cleared, so a recycled row
        // does not show an earlier reply's meme.
        if (!data.get(position).memeUrl.isEmpty()) {
            Picasso.with(activity).load(data.get(position).memeUrl).placeholder(R.drawable.be_like).into(holder.memeImage);
        } else {
            Picasso.with(activity).cancelRequest(holder.memeImage);
            holder.memeImage.setImageDrawable(null);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return data.size();
    }

    interface OnRecyclerItemClickListener{
        void onRecyclerItemClicked(int position);
    }
}
