/*
 * Drives the replies screen under Robolectric against a live Parse backend. Each test saves a
 * post, and replies where needed, through TestSupport, then opens the activity with that post's
 * Feed put in Shared.currentCommunityMeme and an isFromReply extra. The tests check the reply rows
 * and the poster's name, that both row adapters clear an image when rebound to an empty address,
 * that results for request codes 11 and 12 save replies and raise the post's replyCount, and that
 * each choice of the reply dialog starts its own activity. tearDown waits for pending sends and
 * clears Parse's and QG's static state, because every test gets a new Application.
 */
package com.cysavel.belikex.activities;

import static com.parse.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavel.belikex.R;
import com.cysavel.belikex.adapters.FeedRepliesRecyclerAdapter;
import com.cysavel.belikex.adapters.FeedsRecyclerAdapter;
import com.cysavel.belikex.model.Feed;
import com.cysavel.belikex.model.FeedComment;
import com.cysavel.belikex.shared.Shared;
import com.cysavel.belikex.utils.Utils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedRepliesActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Opens the replies of a post, once its row has shown the poster, as a tap on it does. */
    private static FeedRepliesActivity open(ParseObject post, boolean fromReply) throws Exception {
        // The adapter given to Feed has no context and an empty list; the Feed is only needed for
        // its fields. feed.user is filled only later, so await loops the main looper until it is
        // set, because the activity shows the poster from it.
        Feed feed = new Feed(post, new FeedsRecyclerAdapter(null, new ArrayList<Feed>()));
        await(() -> feed.user != null);
        // The intent carries only isFromReply, so the post reaches the activity through this
        // static field and must be set before the activity is built.
        Shared.currentCommunityMeme = feed;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedRepliesActivity.class);
        intent.putExtra("isFromReply", fromReply);
        // setup() runs create, start and resume, so on return the activity is laid out and has
        // begun loading replies.
        return Robolectric.buildActivity(FeedRepliesActivity.class, intent).setup().get();
    }

    /**
     * Saves a FeedsReplies row that links the post and the user and holds a two-byte image file.
     * save() blocks until the server has stored it.
     */
    private static ParseObject reply(ParseObject post, ParseUser user) throws Exception {
        ParseObject reply = new ParseObject("FeedsReplies");
        reply.put("feedId", post);
        reply.put("userId", user);
        reply.put("memeImage", new ParseFile("reply.png", new byte[]{4, 5}));
        reply.save();
        return reply;
    }

    /**
     * Reads the R.id.name text of the row at index. It fails if that row does not exist yet, so
     * callers check the child count first.
     */
    private static String rowName(ViewGroup rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void listsThePostsRepliesOldestFirst() throws Exception {
        // Omar's reply is saved before Pia's, so oldest-first order puts Omar in row 0 and Pia in
        // row 1.
        ParseObject post = TestSupport.post(TestSupport.signUp("Nina"), 2);
        reply(post, TestSupport.signUp("Omar"));
        reply(post, TestSupport.signUp("Pia"));

        FeedRepliesActivity activity = open(post, false);
        // The first child of replyList is the container whose children are the reply rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.replyList)).getChildAt(0);
        // The count can reach 2 before the second row shows its user's name, so both conditions
        // are awaited. The && also stops rowName from reading a row that does not exist.
        await(() -> rows.getChildCount() == 2 && rowName(rows, 1).equals("Pia Tester"));
        assertEquals("Omar Tester", rowName(rows, 0));
        String time = ((TextView) rows.getChildAt(0).findViewById(R.id.time)).getText().toString();
        // Only the tail of the time text is checked: " at hh:mm" followed by AM or PM. The part
        // before it can be anything.
        assertTrue(time, time.matches(".* at \\d\\d:\\d\\d [AP]M"));
        // The poster's name comes from feed.user, which open() already waited for, so no await is
        // needed here.
        assertEquals("Nina Tester", ((TextView) activity.findViewById(R.id.posterName)).getText().toString());
    }

    @Test
    public void rowsReboundToAnEmptyMemeAddressClearTheEarlierMeme() throws Exception {
        ParseObject post = TestSupport.post(TestSupport.signUp("Vera"), 1);
        FeedRepliesActivity activity = open(post, false);
        // A bare FrameLayout serves as the parent for creating view holders outside any list.
        ViewGroup parent = new FrameLayout(activity);
        Feed feed = Shared.currentCommunityMeme;
        // List.of gives an immutable list, so it is copied into the ArrayList the adapter takes.
        FeedsRecyclerAdapter feeds = new FeedsRecyclerAdapter(activity, new ArrayList<Feed>(List.of(feed)));
        FeedsRecyclerAdapter.ViewHolder feedRow = feeds.onCreateViewHolder(parent, 0);
        // The row is bound once with the real image address and bound again after memeUrl is
        // emptied. A null drawable shows that the second bind cleared whatever the first bind set,
        // instead of the reused row keeping it.
        feeds.onBindViewHolder(feedRow, 0);
        feed.memeUrl = "";
        feeds.onBindViewHolder(feedRow, 0);
        assertNull(feedRow.memeImage.getDrawable());

        ArrayList<FeedComment> list = new ArrayList<FeedComment>();
        // The adapter gets the list before the FeedComment is added, because FeedComment's
        // constructor needs the adapter.
        FeedRepliesRecyclerAdapter replies = new FeedRepliesRecyclerAdapter(activity, list);
        list.add(new FeedComment(reply(post, TestSupport.signUp("Walt")), replies));
        FeedRepliesRecyclerAdapter.ViewHolder replyRow = replies.onCreateViewHolder(parent, 0);
        replies.onBindViewHolder(replyRow, 0);
        list.get(0).memeUrl = "";
        replies.onBindViewHolder(replyRow, 0);
        assertNull(replyRow.memeImage.getDrawable());
    }

    @Test
    public void postsRepliesFromAGalleryMemeAndAPickedPicture() throws Exception {
        // The post starts at replyCount 0, so the two replies posted below bring it to exactly 2.
        ParseObject post = TestSupport.post(TestSupport.signUp("Quin"), 0);
        // Signing up makes Ravi the current user, so the replies the activity saves must carry
        // Ravi's id, as checked below.
        ParseUser replier = TestSupport.signUp("Ravi");
        FeedRepliesActivity activity = open(post, false);
        ParseQuery<ParseObject> replies = ParseQuery.getQuery("FeedsReplies").whereEqualTo("feedId", post);

        // Request code 11 is the gallery path. The meme comes through Shared.selectedMeme and the
        // result intent is null.
        Shared.selectedMeme = Utils.readFromAsset(activity, "Grumpy_Cat.jpg");
        activity.onActivityResult(11, Activity.RESULT_OK, null);
        // The server count and the in-memory Feed's replyCount are updated separately, so both are
        // awaited.
        await(() -> TestSupport.count(replies) == 1 && Shared.currentCommunityMeme.replyCount == 1);

        // Request code 12 takes a picked picture by URI, so an asset is copied to a temp file to
        // get a file URI.
        File picture = File.createTempFile("picked", ".jpg");
        try (InputStream in = activity.getAssets().open("memes/Success_Kid.jpg")) {
            Files.copy(in, picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        activity.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> TestSupport.count(replies) == 2 && Shared.currentCommunityMeme.replyCount == 2);

        // The post is fetched again, so the count checked is the server's and not the local
        // Feed's.
        assertEquals(2, ParseQuery.getQuery("Feeds").get(post.getObjectId()).getInt("replyCount"));
        List<ParseObject> saved = replies.find();
        for (ParseObject reply : saved) {
            assertEquals(replier.getObjectId(), reply.getParseObject("userId").getObjectId());
            assertNotNull(reply.getParseFile("memeImage").getData());
        }
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.replyList)).getChildAt(0);
        // Both new replies appear as rows, with no fresh load of the screen.
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void replyChoicesStartTheGalleryThePickerAndTheBoard() throws Exception {
        ParseObject post = TestSupport.post(TestSupport.signUp("Tara"), 0);
        // With fromReply true the activity shows its reply dialog on start. That is why item 0 can
        // be clicked before R.id.reply is ever tapped.
        FeedRepliesActivity activity = open(post, true);
        ShadowActivity shadow = shadowOf(activity);

        // Item 0 starts Memes with request code 11, the same code the gallery result arrives with
        // in the test above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult memes = shadow.getNextStartedActivityForResult();
        assertEquals(Memes.class.getName(), memes.intent.getComponent().getClassName());
        assertEquals(11, memes.requestCode);

        // Each later choice first reopens the dialog with a tap on R.id.reply.
        activity.findViewById(R.id.reply).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(12, picker.requestCode);

        activity.findViewById(R.id.reply).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult board = shadow.getNextStartedActivityForResult();
        assertEquals(BoardActivity.class.getName(), board.intent.getComponent().getClassName());
        // The default of 0 passed here makes a missing extra fail the check, so the 1 must really
        // be sent.
        assertEquals(1, board.intent.getIntExtra("direction", 0));
        assertEquals(14, board.requestCode);
    }
}
