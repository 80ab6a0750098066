/*
 * Drives CommunityActivity through TestSupport. Each test signs users up, posts through
 * TestSupport.post, and signs out or stays signed in as the viewer. It then opens the feed with
 * newestRow and acts on the newest row. The second argument of post appears as the row's reply
 * count, 1 as "1 Reply" and 2 as "2 Replies". Whether the action icon is hidden, a delete icon or
 * a flag depends on who is signed in.
 */
package com.cysavel.belikex.activities;

import static com.parse.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavel.belikex.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    private ActivityController<CommunityActivity> controller;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Opens the feed and waits until its newest row shows the given poster. */
    private View newestRow(String posterName) throws Exception {
        // setup runs create, start and resume, so onResume's feed query starts here.
        controller = Robolectric.buildActivity(CommunityActivity.class).setup();
        // No view holds the focus, as in touch mode.
        ViewGroup rows = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.feedList)).getChildAt(0);
        // Waits for the name as well as a row, so the check holds only once the newest post is
        // bound in position 0.
        await(() -> rows.getChildCount() > 0
                && text(rows.getChildAt(0), R.id.name).equals(posterName + " Tester"));
        return rows.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int actionIcon(View row) {
        // Compares resource ids, since under Robolectric the ImageView's drawable remembers which
        // resource it was made from.
        return shadowOf(((ImageView) row.findViewById(R.id.action)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsPostsNewestFirst() throws Exception {
        ParseUser owner = TestSupport.signUp("Ann");
        TestSupport.post(owner, 1);
        TestSupport.post(owner, 2);
        // Signed out, the viewer owns nothing, and the test expects the action icon to be hidden.
        ParseUser.logOut();

        View row = newestRow("Ann");
        assertEquals("Ann shared meme, Ann is smart!", text(row, R.id.shareText));
        assertEquals("2 Replies", text(row, R.id.replyCount));
        assertEquals(View.GONE, row.findViewById(R.id.action).getVisibility());
        View next = ((ViewGroup) row.getParent()).getChildAt(1);
        assertEquals("1 Reply", text(next, R.id.replyCount));
    }

    @Test
    public void ownerDeletesPostAndItsReplies() throws Exception {
        ParseUser owner = TestSupport.signUp("Olga");
        ParseObject post = TestSupport.post(owner, 1);
        ParseObject reply = new ParseObject("FeedsReplies");
        reply.put("feedId", post);
        // Given the read-write ACL that FeedRepliesActivity gives replies, so the post's owner can
        // delete it.
        reply.setACL(com.cysavel.belikex.utils.Utils.getReadWriteAcl());
        reply.save();

        View row = newestRow("Olga");
        assertEquals(R.drawable.delete, actionIcon(row));
        row.findViewById(R.id.action).performClick();
        await(() -> count("Feeds", post) == 0 && count("FeedsReplies", reply) == 0);
    }

    @Test
    public void deleteWhoseRepliesCannotBeFoundKeepsThePostAndShowsWhy() throws Exception {
        TestSupport.post(TestSupport.signUp("Ugo"), 0);
        View row = newestRow("Ugo");
        // The session ends after the feed has loaded, so the delete's server calls fail with an
        // invalid session.
        TestSupport.revokeSession();
        row.findViewById(R.id.action).performClick();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The message is expected in the second child of the content frame; the row still naming
        // its poster shows the post stayed.
        await(() -> ((TextView) content.getChildAt(1)).getText().toString().equals("Invalid session token"));
        assertEquals("Ugo Tester", text(row, R.id.name));
    }

    private static int count(String className, ParseObject object) {
        return TestSupport.count(ParseQuery.getQuery(className).whereEqualTo("objectId", object.getObjectId()));
    }

    @Test
    public void anotherUserReportsThenUnreports() throws Exception {
        ParseObject post = TestSupport.post(TestSupport.signUp("Paul"), 0);
        // Signed up last, Rita is the viewer, so Paul's post shows the report flag rather than
        // delete.
        ParseUser reporter = TestSupport.signUp("Rita");

        View row = newestRow("Paul");
        assertEquals(R.drawable.flag_disabled, actionIcon(row));
        row.findViewById(R.id.action).performClick();
        // A report turns the icon to flag and stores a count of 1 plus Rita's id in reporterIds;
        // the second tap undoes both.
        await(() -> actionIcon(row) == R.drawable.flag && fetch(post).getInt("reportCount") == 1);
        assertEquals(reporter.getObjectId(), fetch(post).getList("reporterIds").get(0));

        row.findViewById(R.id.action).performClick();
        await(() -> actionIcon(row) == R.drawable.flag_disabled && fetch(post).getInt("reportCount") == 0);
        assertTrue(fetch(post).getList("reporterIds").isEmpty());
    }

    private static ParseObject fetch(ParseObject object) {
        try {
            // Reads the post fresh from the server, wrapping the checked exception so it can be
            // called inside await's lambda.
            return ParseQuery.getQuery("Feeds").get(object.getObjectId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signedOutOpensLoginFirstThenReplies() throws Exception {
        TestSupport.post(TestSupport.signUp("Sam"), 0);
        ParseUser.logOut();
        View row = newestRow("Sam");
        ShadowActivity activity = shadowOf(controller.get());

        row.findViewById(R.id.rootLayout).performClick();
        // A signed-out row tap starts LoginActivity for a result; receiveResult plays back
        // RESULT_OK as if the login succeeded.
        Intent login = activity.getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        activity.receiveResult(login, Activity.RESULT_OK, null);
        Intent replies = activity.getNextStartedActivity();
        assertEquals(FeedRepliesActivity.class.getName(), replies.getComponent().getClassName());
        assertTrue(!replies.hasExtra("isFromReply"));

        row.findViewById(R.id.replyButton).performClick();
        ShadowActivity.IntentForResult replyLogin = activity.getNextStartedActivityForResult();
        // Code 11 is the reply path, so the replies screen opens with isFromReply true.
        assertEquals(11, replyLogin.requestCode);
        activity.receiveResult(replyLogin.intent, Activity.RESULT_OK, null);
        assertTrue(activity.getNextStartedActivity().getBooleanExtra("isFromReply", false));
    }

    @Test
    public void rowThatShowedNoRepliesShowsItsCountAgain() throws Exception {
        ParseObject post = TestSupport.post(TestSupport.signUp("Zoe"), 0);
        View row = newestRow("Zoe");
        // With 0 replies the count view is GONE. After the server count changes, pause and resume
        // reload the feed, and the same row must show the count and be visible again.
        assertEquals(View.GONE, row.findViewById(R.id.replyCount).getVisibility());

        post.put("replyCount", 2);
        post.save();
        controller.pause().resume();
        await(() -> text(row, R.id.replyCount).equals("2 Replies"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.replyCount).getVisibility());
    }
}
