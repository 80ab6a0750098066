/*
 * Binds each Feed in the given list to a feed_row_item row showing the poster's name, a share
 * line, posting time, reply count, avatar, meme image and an action icon. For its own poster, the
 * icon deletes the feed and its replies. For any other signed-in user, it toggles that user's
 * report. Both actions go through Parse in the background, change the in-memory Feed list and
 * redraw with notifyDataSetChanged, while a Snackbar shows progress. Tapping the row or its reply
 * button stores the feed in Shared.currentCommunityMeme and opens FeedRepliesActivity, or opens
 * LoginActivity when nobody is signed in. The adapter keeps the caller's list itself, not a copy,
 * so removals here also shrink the caller's list.
 */
package com.cysavel.belikex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavel.belikex.R;
import com.cysavel.belikex.activities.FeedRepliesActivity;
import com.cysavel.belikex.activities.LoginActivity;
import com.cysavel.belikex.model.Feed;
import com.cysavel.belikex.shared.Shared;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedsRecyclerAdapter extends RecyclerView.Adapter<FeedsRecyclerAdapter.ViewHolder> {
    private Activity activity;
    private List<Feed> data;

    public FeedsRecyclerAdapter(Activity activity, ArrayList<Feed> feeds) {
        this.activity = activity;
        this.data = feeds;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * These field initializers can read itemView because Java runs them after super(v) has set
         * it, before the rest of the constructor body.
         */
        public TextView name = (TextView)itemView.findViewById(R.id.name);
        private final TextView shareText = (TextView)itemView.findViewById(R.id.shareText);
        private final TextView replyCount = (TextView)itemView.findViewById(R.id.replyCount);
        private final TextView replyButton;
        private final TextView timeText = (TextView)itemView.findViewById(R.id.time);
        public ImageView memeImage, iconImage, action;
        public LinearLayout rootLayout;

        public ViewHolder(View v) {
            super(v);
            memeImage = (ImageView)v.findViewById(R.id.memeImage);
            iconImage = (ImageView)v.findViewById(R.id.image);
            action = (ImageView)v.findViewById(R.id.action);
            rootLayout = (LinearLayout)v.findViewById(R.id.rootLayout);
            replyButton = (TextView)v.findViewById(R.id.replyButton);

        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_row_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - replace the contents of the view with that element
        holder.name.setText(data.get(position).fullName);
        // The first name appears twice, so a feed by Ann reads "Ann shared meme, Ann is smart!".
        holder.shareText.setText(data.get(position).firstName + " shared meme, " + data.get(position).firstName + " is smart!");
        // postedTime must be non-null, since getYear is called on it just below.
        Date postedTime = data.get(position).parseObject.getCreatedAt();
        Date currentTime = new Date();

        //If post is of current year, don't show any - else show year
        if (postedTime.getYear() == currentTime.getYear()) {
            // SimpleDateFormat uses the device's default locale and time zone, so a same-year post
            // made at 14:05 shows its month and day followed by "at 02:05 PM".
            holder.timeText.setText(new SimpleDateFormat("MMM dd").format(postedTime) + " at " + new SimpleDateFormat("hh:mm a").format(postedTime));
        } else {
            // A post from an earlier year adds a comma and the four-digit year after the day.
            holder.timeText.setText(new SimpleDateFormat("MMM dd, yyyy").format(postedTime) + " at " + new SimpleDateFormat("hh:mm a").format(postedTime));
        }

        // A count of 0 hides the view; any other count shows it again, so a recycled row that
        // showed a feed with no replies does not stay hidden.
        holder.replyCount.setVisibility(View.VISIBLE);
        // For example, 1 shows "1 Reply" and 5 shows "5 Replies".
        if (data.get(position).replyCount == 0)
            holder.replyCount.setVisibility(View.GONE);
        else if (data.get(position).replyCount == 1)
            holder.replyCount.setText("1 Reply");
        else
            holder.replyCount.setText(data.get(position).replyCount + " Replies");

        // The action icon is shown only when the feed has a poster and someone is signed in;
        // otherwise it is hidden.
        if (data.get(position).user != null && ParseUser.getCurrentUser() != null) {
            holder.action.setVisibility(View.VISIBLE);
            // Ownership is decided by comparing usernames, not object ids.
            if (data.get(position).user.getUsername().equals(ParseUser.getCurrentUser().getUsername())) {
                //Current user is USER
                holder.action.setImageResource(R.drawable.delete);
            } else {
                //Current user is not USER

                //If IN REPORTLIST
                if (data.get(position).reporterList.contains(ParseUser.getCurrentUser().getObjectId())) {
                    // A filled flag means the signed-in user's objectId is already in
                    // reporterList; flag_disabled means it is not.
                    holder.action.setImageResource(R.drawable.flag);
                } else {
                    //Not in reportlist
                    holder.action.setImageResource(R.drawable.flag_disabled);
                }
            }
        } else {
            holder.action.setVisibility(View.GONE);
        }


        // The listener is set again on every bind with this position, and it runs the same
        // ownership and reporterList tests as the icon choice above, so the icon shown tells which
        // action a tap runs.
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (data.get(position).user.getUsername().equals(ParseUser.getCurrentUser().getUsername())) {
                    // LENGTH_INDEFINITE keeps the Snackbar up until the query callback dismisses
                    // it.
                    final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Deleting...", Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();

                    // Replies live in the FeedsReplies class with a feedId pointer to the feed, so
                    // this query finds the replies that are deleted along with it.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("FeedsReplies");
                    query.whereEqualTo("feedId", data.get(position).parseObject);
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            // When the query fails, nothing is deleted and its error is shown.
                            if (e == null) {
                                // deleteEventually queues each deletion for Parse to carry out
                                // when it can, and the row is removed locally without waiting for
                                // those deletions to finish.
                                for (int i = 0;i< objects.size(); i++)
                                    objects.get(i).deleteEventually();
                                data.get(position).parseObject.deleteEventually();
                                // Removing the item shifts every later feed down by one, and the
                                // full notifyDataSetChanged redraws all rows with their new
                                // positions.
                                data.remove(position);
                                notifyDataSetChanged();
                                snackbar.setText("Deleted!");
                            } else {
                                snackbar.setText(e.getLocalizedMessage());
                            }
                            // The Snackbar and its delayed dismiss use the activity's content view,
                            // which is there whether or not a view has focus.
                            activity.findViewById(android.R.id.content).postDelayed(new Runnable() {
                                public void run() {
                                    // The result text stays visible for one second before the
                                    // Snackbar is dismissed.
                                    snackbar.dismiss();
                                }
                            }, 1000);
                        }
                    });
                } else {
                    //Current user is not USER. Report

                    //If IN REPORTLIST
                    if (data.get(position).reporterList.contains(ParseUser.getCurrentUser().getObjectId())) {
                        final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Removing from reported...", Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        // The local list and count change before the save, so the row reflects the
                        // un-report at once; the put calls copy both into the reporterIds and
                        // reportCount fields that are saved.
                        data.get(position).reporterList.remove(ParseUser.getCurrentUser().getObjectId());
                        data.get(position).reportCount--;
                        data.get(position).parseObject.put("reporterIds", data.get(position).reporterList);
                        data.get(position).parseObject.put("reportCount", data.get(position).reportCount);
                        data.get(position).parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    snackbar.setText("Removed from reported!");
                                } else {
                                    // On a failed save the local reporterList and reportCount are
                                    // put back as they were before the tap.
                                    data.get(position).reporterList.add(ParseUser.getCurrentUser().getObjectId());
                                    data.get(position).reportCount++;
                                    snackbar.setText(e.getLocalizedMessage());
                                }
                                activity.findViewById(android.R.id.content).postDelayed(new Runnable() {
                                    public void run() {
                                        snackbar.dismiss();
                                    }
                                }, 1000);
                                // Redrawing after either outcome makes the flag icon match
                                // reporterList again.
                                notifyDataSetChanged();
                            }
                        });

                    } else {
                        //Not in reportlist
                        final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Reporting...", Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        // Reporting mirrors un-reporting: for example, a reportCount of 2 becomes
                        // 3 here and goes back to 2 if the save fails.
                        data.get(position).reporterList.add(ParseUser.getCurrentUser().getObjectId());
                        data.get(position).reportCount++;
                        data.get(position).parseObject.put("reporterIds", data.get(position).reporterList);
                        data.get(position).parseObject.put("reportCount", data.get(position).reportCount);
                        data.get(position).parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    snackbar.setText("Reported!");
                                } else {
                                    data.get(position).reporterList.remove(ParseUser.getCurrentUser().getObjectId());
                                    data.get(position).reportCount--;
                                    snackbar.setText(e.getLocalizedMessage());
                                }
                                activity.findViewById(android.R.id.content).postDelayed(new Runnable() {
                                    public void run() {
                                        snackbar.dismiss();
                                    }
                                }, 1000);
                                notifyDataSetChanged();
                            }
                        });

                    }

                }
            }
        });

        // A pending load for the previous poster is cancelled and both fallbacks set the
        // placeholder directly, so a recycled row never keeps the previous poster's avatar.
        Picasso.with(activity).cancelRequest(holder.iconImage);
        // The avatar comes from the poster's profilePic file URL; a missing poster or file shows
        // the be_like drawable.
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

        // An empty memeUrl clears memeImage, so a recycled row does not show an earlier feed's
        // meme.
        if (!data.get(position).memeUrl.isEmpty()) {
            // memeUrl must be non-null, since isEmpty is called on it.
            Picasso.with(activity).load(data.get(position).memeUrl).placeholder(R.drawable.be_like).into(holder.memeImage);
        } else {
            Picasso.with(activity).cancelRequest(holder.memeImage);
            holder.memeImage.setImageDrawable(null);
        }

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed is stored before either branch, so Shared.currentCommunityMeme already
                // holds it whether the replies screen opens now or after login.
                Shared.currentCommunityMeme = data.get(position);
                if (ParseUser.getCurrentUser() != null)
                    activity.startActivity(new Intent(activity, FeedRepliesActivity.class));
                else
                    activity.startActivityForResult(new Intent(activity, LoginActivity.class), 12);
            }
        });

        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Shared.currentCommunityMeme = data.get(position);
                if (ParseUser.getCurrentUser() != null) {
                    Intent i = new Intent(activity, FeedRepliesActivity.class);
                    // The isFromReply extra is set only from the reply button, marking the replies
                    // screen as opened for replying rather than from a plain row tap.
                    i.putExtra("isFromReply", true);
                    activity.startActivity(i);
                }
                else
                    activity.startActivityForResult(new Intent(activity, LoginActivity.class), 11);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count follows the shared list, so it drops by one after each delete.
        return data.size();
    }

    interface OnRecyclerItemClickListener{
        void onRecyclerItemClicked(int position);
    }
}
