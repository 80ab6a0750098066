/*
 * Shows one post and its replies, and posts new ones. The post comes from
 * Shared.currentCommunityMeme, which must be set before this screen starts, and its replies are
 * loaded once in onCreate. A reply picked through Utils.promptReplyChoices comes back in
 * onActivityResult as a bitmap, either through Shared.selectedMeme or as a picked picture's Uri.
 * postReply then uploads it as a FeedsReplies object pointing at the post.
 */
package com.cysavel.belikex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavel.belikex.R;
import com.cysavel.belikex.adapters.FeedRepliesRecyclerAdapter;
import com.cysavel.belikex.model.Feed;
import com.cysavel.belikex.model.FeedComment;
import com.cysavel.belikex.shared.Shared;
import com.cysavel.belikex.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The post in Shared.currentCommunityMeme with its replies, oldest first, and the reply choices.
 */
public class FeedRepliesActivity extends Activity {
    private final ArrayList<FeedComment> replies = new ArrayList<FeedComment>();
    private FeedRepliesRecyclerAdapter adapter;
    private Feed feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_replies);
        feed = Shared.currentCommunityMeme;
        ((TextView) findViewById(R.id.posterName)).setText(feed.fullName);
        Picasso.with(this).load(feed.memeUrl).placeholder(R.drawable.be_like).into((ImageView) findViewById(R.id.postImage));
        adapter = new FeedRepliesRecyclerAdapter(this, replies);
        ((RecyclerView) findViewById(R.id.replyList)).setAdapter(adapter);
        findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.promptReplyChoices(FeedRepliesActivity.this);
            }
        });

        ParseQuery<ParseObject> query = ParseQuery.getQuery("FeedsReplies");
        // Matches replies by pointer to the post's own ParseObject, the same value postReply
        // stores in feedId.
        query.whereEqualTo("feedId", feed.parseObject);
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    Toast.makeText(FeedRepliesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The list is not cleared here because this query runs only once per activity
                // instance.
                for (ParseObject object : objects)
                    replies.add(new FeedComment(object, adapter));
                adapter.notifyDataSetChanged();
            }
        });

        // Set by CommunityActivity when the user came through the reply button, so the choices
        // open without a second tap.
        if (getIntent().getBooleanExtra("isFromReply", false))
            Utils.promptReplyChoices(this);
    }

    // 11: Memes and 14: BoardActivity hand back Shared.selectedMeme; 12: the picked picture.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        Bitmap meme = Shared.selectedMeme;
        // Only code 12 returns its picture in the result; its Uri is decoded here, and a Uri that
        // can't be opened shows the error and posts nothing.
        if (requestCode == 12) {
            try {
                meme = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            } catch (FileNotFoundException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        postReply(meme);
    }

    private void postReply(Bitmap meme) {
        // The bitmap is written to a temporary file, and its bytes are uploaded under the fixed
        // name Shared.TEMP_IMAGE_NAME plus .png.
        ParseFile memeImage = new ParseFile(Shared.TEMP_IMAGE_NAME + ".png",
                Utils.getByteArrayFromFile(Utils.saveToTemp(this, meme)));
        final ParseObject reply = new ParseObject("FeedsReplies");
        reply.put("feedId", feed.parseObject);
        reply.put("userId", ParseUser.getCurrentUser());
        reply.put("memeImage", memeImage);
        // The post's owner deletes its replies along with the post.
        reply.setACL(Utils.getReadWriteAcl());
        reply.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(FeedRepliesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Runs only after the reply is saved. increment asks the server to add 1 to its
                // stored count rather than writing a local total, and feed.replyCount++ keeps the
                // in-memory Feed in step without a reload.
                feed.parseObject.increment("replyCount");
                feed.parseObject.saveInBackground();
                feed.replyCount++;
                // The saved object is added directly rather than queried again, so it lands at the
                // end, matching the oldest-first order.
                replies.add(new FeedComment(reply, adapter));
                adapter.notifyDataSetChanged();
            }
        });
    }
}
