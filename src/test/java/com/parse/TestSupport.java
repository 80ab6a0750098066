package com.parse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.syleza.sdk.QG;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: Robolectric makes a new Application for each test while Parse and QG keep
 * their static state, so reset() ends a test; the rest makes users and posts on the parse-server.
 */
public class TestSupport {

    public static void reset() throws Exception {
        // The SDK's sends run as AsyncTasks and ask QG.getInstance for the test's context; they
        // finish first (a send may queue one more), or the next test's QG would keep this context.
        for (int round = 0; round < 3; round++) {
            CountDownLatch sent = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
            sent.await(30, TimeUnit.SECONDS);
        }
        Parse.destroy();
        Field qg = QG.class.getDeclaredField("qg");
        qg.setAccessible(true);
        qg.set(null, null);
    }

    /** Runs the main looper, where Parse posts its callbacks, until done holds (at most 20 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** How many objects the server finds, for await's conditions. */
    public static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the current user's session on the server, as signing out on another device does. */
    public static void revokeSession() throws InterruptedException {
        ParseCorePlugins.getInstance().getSessionController().revokeAsync(ParseUser.getCurrentSessionToken()).waitForCompletion();
    }

    /** Signs up a new user, who becomes the current user. */
    public static ParseUser signUp(String firstName) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(firstName + System.nanoTime());
        user.setPassword("secret");
        user.put("firstName", firstName);
        user.put("lastName", "Tester");
        user.signUp();
        return user;
    }

    /** Saves a post of the given user's, as Feeds rows stand on the server. */
    public static ParseObject post(ParseUser owner, int replyCount) throws ParseException {
        ParseObject post = new ParseObject("Feeds");
        post.put("userId", owner);
        post.put("memeImage", new ParseFile("meme.png", new byte[]{1, 2, 3}));
        post.put("replyCount", replyCount);
        post.put("reportCount", 0);
        post.put("reporterIds", new ArrayList<String>());
        post.setACL(com.cysavel.belikex.utils.Utils.getReadWriteAcl());
        post.save();
        return post;
    }
}
