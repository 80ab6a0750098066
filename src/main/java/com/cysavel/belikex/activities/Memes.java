/*
 * Lets the user choose a stock meme. The list from Utils.readPlist feeds a grid, and typing in the
 * search field narrows it. A tap loads the chosen image from assets into Shared.selectedMeme and
 * finishes with RESULT_OK.
 */
package com.cysavel.belikex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.cysavel.belikex.R;
import com.cysavel.belikex.adapters.GridAdapter;
import com.cysavel.belikex.model.Meme;
import com.cysavel.belikex.shared.Shared;
import com.cysavel.belikex.utils.Utils;

import java.util.ArrayList;

/**
 * The meme gallery with a search field; a tap hands the meme back in Shared.selectedMeme.
 */
public class Memes extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memes);
        // GridAdapter sorts and filters this list in place.
        final ArrayList<Meme> memes = Utils.readPlist(this);
        final GridAdapter adapter = new GridAdapter(this, R.layout.meme_grid_item, memes);
        GridView grid = (GridView) findViewById(R.id.memeGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the grid's current contents. It is read from memes because the
                // adapter orders and filters that same list, so both agree even after a search.
                Shared.selectedMeme = Utils.readFromAsset(Memes.this, memes.get(position).imageName);
                setResult(RESULT_OK);
                finish();
            }
        });
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change with the whole field text, not only the characters just
                // typed; the other two callbacks are required by TextWatcher and do nothing.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
