/*
 * Wraps a community post stored as a Parse object, copying its counts, reporter ids and image URL
 * up front and fetching the poster's user record in the background. When that fetch succeeds,
 * done() fills in the names and has the adapter redraw the list.
 */
package com.cysavel.belikex.model;

import com.cysavel.belikex.adapters.FeedsRecyclerAdapter;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class Feed implements GetCallback<ParseObject> {
    public int replyCount;
    public int reportCount;
    public ParseObject parseObject;
    public ParseUser user;
    public List<String> reporterList = new ArrayList<String>();
    /**
     * Placeholder until the user fetch succeeds; fullName starts as "X " with a trailing space.
     */
    public String firstName = "X";
    public String lastName = "";
    public String fullName;
    public String memeUrl;

    private final FeedsRecyclerAdapter adapter;

    public Feed(ParseObject parseObject, FeedsRecyclerAdapter adapter) {
        this.parseObject = parseObject;
        ParseObject user = parseObject.getParseObject("userId");
        this.adapter = adapter;
        user.fetchIfNeededInBackground(this);
        replyCount = parseObject.getInt("replyCount");
        reportCount = parseObject.getInt("reportCount");
        reporterList = parseObject.getList("reporterIds");
        fullName = this.firstName + " " + this.lastName;
        memeUrl = parseObject.getParseFile("memeImage").getUrl();
    }

    @Override
    public void done(ParseObject parseObject, ParseException e) {
        // On error the placeholders stay and no redraw happens; the cast needs userId to point at
        // a user.
        if(e==null) {
            ParseUser user = (ParseUser) parseObject;
            this.user = user;
            this.firstName = user.getString("firstName");
            this.lastName = user.getString("lastName");
            this.fullName = this.firstName + " " + this.lastName;
            adapter.notifyDataSetChanged();
        }
    }
}
