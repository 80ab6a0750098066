/*
 * Turns typed text into a meme bitmap. A tap on done reads the text field, draws a 600 by 400
 * board, stores it in Shared.selectedMeme and finishes with RESULT_OK. The caller reads the shared
 * field, since the result carries no data.
 */
package com.cysavel.belikex.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;

import com.cysavel.belikex.R;
import com.cysavel.belikex.shared.Shared;

/**
 * Makes a new meme: the user's text beside the be_like figure on a white board, handed back in
 * Shared.selectedMeme.
 */
public class BoardActivity extends Activity {
    private static final int BOARD_WIDTH = 600;
    private static final int BOARD_HEIGHT = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((EditText) findViewById(R.id.memeText)).getText().toString();
                Shared.selectedMeme = drawBoard(text);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private Bitmap drawBoard(String text) {
        Bitmap board = Bitmap.createBitmap(BOARD_WIDTH, BOARD_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(board);
        canvas.drawColor(Color.WHITE);
        Bitmap figure = BitmapFactory.decodeResource(getResources(), R.drawable.be_like);
        // The drawable is scaled to fill the 200 by 200 square from (20, 100) to (220, 300),
        // whatever its own size.
        canvas.drawBitmap(figure, null, new Rect(20, 100, 220, 300), null);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
        canvas.translate(240, 40);
        // Wrap width is 600 − 260 = 340, so text that starts at x 240 stops at x 580, 20 pixels
        // from the right edge like the figure's left margin; empty text draws nothing and leaves
        // only the figure.
        StaticLayout.Builder.obtain(text, 0, text.length(), paint, BOARD_WIDTH - 260).build().draw(canvas);
        return board;
    }
}
