/*
 * Wraps one reply to a community post, reading its image URL at construction and loading the
 * replier's Parse record in the background; once loaded, done() sets the names and refreshes the
 * replies adapter.
 */
package com.cysavel.belikex.model;

import com.cysavel.belikex.adapters.FeedRepliesRecyclerAdapter;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public class FeedComment implements GetCallback<ParseObject>{

    public ParseObject parseObject;
    public ParseObject user;
    public String firstName = "X";
    public String lastName = "";
    public String fullName;
    public String memeUrl;

    private final FeedRepliesRecyclerAdapter adapter;


    public FeedComment(ParseObject parseObject, FeedRepliesRecyclerAdapter adapter) {
        this.parseObject = parseObject;
        ParseObject user = parseObject.getParseObject("userId");
        this.adapter = adapter;
        user.fetchIfNeededInBackground(this);
        // Computed before the fetch returns, so this is the placeholder "X " until done() replaces
        // it.
        fullName = this.firstName + " " + this.lastName;
        memeUrl = parseObject.getParseFile("memeImage").getUrl();

    }


    @Override
    public void done(ParseObject parseObject, ParseException e) {
        // A failed fetch keeps the placeholder name and does not refresh the list.
        if(e==null) {
            this.user = parseObject;
            this.firstName = parseObject.getString("firstName");
            this.lastName = parseObject.getString("lastName");
            this.fullName = this.firstName + " " + this.lastName;
            adapter.notifyDataSetChanged();
        }
    }
}
