/*
 * Exercises the login screen against a live Parse server. fill() builds the activity and types the
 * credentials; a tap on sign-up or log-in then sends the request, and the test loops the main
 * looper until the activity finishes or a toast appears. One test signs up, logs out and logs in
 * again with the same credentials, then checks the names that were saved. The other checks that a
 * wrong password keeps the screen open and shows the server's error text.
 */
package com.cysavel.belikex.activities;

import static com.parse.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cysavel.belikex.R;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static LoginActivity fill(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    @Test
    public void signsUpThenLogsIn() throws Exception {
        // nanoTime makes the username unique, so sign-up does not hit a name already taken on the
        // server.
        String username = "lena" + System.nanoTime();
        LoginActivity signUp = fill(username, "pw1");
        ((EditText) signUp.findViewById(R.id.firstName)).setText("Lena");
        ((EditText) signUp.findViewById(R.id.lastName)).setText("Berg");
        signUp.findViewById(R.id.signUp).performClick();
        await(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Logging out clears the current user, so getCurrentUser below reflects the log-in and not
        // the sign-up.
        ParseUser.logOut();

        LoginActivity logIn = fill(username, "pw1");
        logIn.findViewById(R.id.logIn).performClick();
        await(logIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(username, user.getUsername());
        assertEquals("Lena", user.getString("firstName"));
        assertEquals("Berg", user.getString("lastName"));
    }

    @Test
    public void wrongPasswordKeepsTheScreenAndShowsTheServersMessage() throws Exception {
        String username = TestSupport.signUp("Wes").getUsername();
        ParseUser.logOut();
        // TestSupport.signUp always sets the password "secret", so "wrong" is refused.
        LoginActivity activity = fill(username, "wrong");
        activity.findViewById(R.id.logIn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's error message as it was received.
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
