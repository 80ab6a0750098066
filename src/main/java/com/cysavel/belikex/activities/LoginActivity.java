/*
 * Two buttons share one ending. Log in checks the username and password against Parse, and sign up
 * creates a user with those plus a first and last name. Both callbacks go to finishSignedIn.
 * Callers start this for a result and read only RESULT_OK; there is no result data.
 */
package com.cysavel.belikex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cysavel.belikex.R;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Signs in, or signs up a new user with a first and last name; answers RESULT_OK once signed in.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.logIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser.logInInBackground(text(R.id.username), text(R.id.password), new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        finishSignedIn(e);
                    }
                });
            }
        });
        findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser user = new ParseUser();
                user.setUsername(text(R.id.username));
                user.setPassword(text(R.id.password));
                // The names are stored as extra fields on the user object; nothing here checks
                // that any field is filled.
                user.put("firstName", text(R.id.firstName));
                user.put("lastName", text(R.id.lastName));
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        finishSignedIn(e);
                    }
                });
            }
        });
    }

    /**
     * Reads the field's text at the moment the button is tapped, so any edit made before the tap
     * is what gets sent.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void finishSignedIn(ParseException e) {
        // On failure the screen stays open with the server's message, so the user can correct the
        // fields and tap again.
        if (e == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
