/*
 * Shows every Feeds object, newest first, in a list whose rows come from FeedsRecyclerAdapter. The
 * adapter is bound once to the feeds list in onCreate. onResume refills that same list from the
 * server each time the screen returns to the front, so posts, counts and reports changed elsewhere
 * show up again.
 */
package com.cysavel.belikex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.cysavel.belikex.R;
import com.cysavel.belikex.adapters.FeedsRecyclerAdapter;
import com.cysavel.belikex.model.Feed;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the community feed, newest first.
 */
public class CommunityActivity extends Activity {
    private final ArrayList<Feed> feeds = new ArrayList<Feed>();
    private FeedsRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        adapter = new FeedsRecyclerAdapter(this, feeds);
        ((RecyclerView) findViewById(R.id.feedList)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Feeds");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    Toast.makeText(CommunityActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Cleared before refilling so a second resume replaces the rows instead of adding
                // a copy of each; on error the rows from the last load stay as they were.
                feeds.clear();
                for (ParseObject object : objects)
                    feeds.add(new Feed(object, adapter));
                adapter.notifyDataSetChanged();
            }
        });
    }

    // LoginActivity was opened from a row (12) or its reply button (11) while signed out.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled login opens nothing, and neither does any other request code; code 11 adds
        // isFromReply, which makes FeedRepliesActivity offer the reply choices at once.
        if (resultCode == RESULT_OK && (requestCode == 11 || requestCode == 12)) {
            Intent replies = new Intent(this, FeedRepliesActivity.class);
            if (requestCode == 11)
                replies.putExtra("isFromReply", true);
            startActivity(replies);
        }
    }
}
