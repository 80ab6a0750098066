/*
 * Checks the meme gallery and the drawing board. Each hands a picture back through
 * Shared.selectedMeme, sets RESULT_OK and finishes. The gallery tests read the names the grid's
 * adapter shows before and after text is typed into the search box. The board test types text,
 * taps done and inspects pixels of the bitmap it produces. NATIVE graphics mode makes the bitmaps
 * hold real drawn pixels, so getPixel and sameAs give meaningful results.
 */
package com.cysavel.belikex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cysavel.belikex.R;
import com.cysavel.belikex.shared.Shared;
import com.cysavel.belikex.utils.Utils;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemesAndBoardTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds each item's view straight from the adapter instead of reading laid-out children, so
     * items that are off screen are included too.
     */
    private static List<String> shown(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.meme_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void galleryListsMemesByNameAndSearchNarrowsIt() {
        Memes memes = Robolectric.buildActivity(Memes.class).setup().get();
        GridView grid = memes.findViewById(R.id.memeGrid);
        EditText search = memes.findViewById(R.id.search);
        // The names are expected in alphabetical order.
        List<String> all = Arrays.asList("Bad Luck Brian", "Be Like Bill", "Grumpy Cat", "Philosoraptor", "Success Kid");
        assertEquals(all, shown(grid));

        // None of the other three names contains a B, so only these two remain.
        search.setText("B");
        assertEquals(Arrays.asList("Bad Luck Brian", "Be Like Bill"), shown(grid));
        search.setText("");
        assertEquals(all, shown(grid));
    }

    @Test
    public void tapOnAFoundMemeHandsItBack() {
        Memes memes = Robolectric.buildActivity(Memes.class).setup().get();
        GridView grid = memes.findViewById(R.id.memeGrid);
        ((EditText) memes.findViewById(R.id.search)).setText("CAT");
        grid.performItemClick(null, 0, 0);

        // sameAs compares pixels, so the bitmap handed back must equal the decoded asset.
        assertTrue(Shared.selectedMeme.sameAs(Utils.readFromAsset(memes, "Grumpy_Cat.jpg")));
        assertEquals(Activity.RESULT_OK, shadowOf(memes).getResultCode());
        assertTrue(memes.isFinishing());
    }

    @Test
    public void doneHandsBackTheBoardWithTheFigureAndText() {
        // The board is opened with direction 1, the same value the replies screen sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class).putExtra("direction", 1);
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
        ((EditText) board.findViewById(R.id.memeText)).setText("This is Bill. Bill is smart.");
        board.findViewById(R.id.done).performClick();

        Bitmap meme = Shared.selectedMeme;
        // The result is 600 by 400 on white. The corner pixel is white, the pixel at (120, 200) is
        // not white, and text is searched for in x 240 to 599 and y 40 to 119.
        assertEquals(600, meme.getWidth());
        assertEquals(400, meme.getHeight());
        assertEquals(Color.WHITE, meme.getPixel(5, 5));
        assertTrue(meme.getPixel(120, 200) != Color.WHITE);
        // The search stops at the first non-white pixel in that region, and any such pixel counts
        // as drawn text.
        boolean text = false;
        for (int x = 240; x < 600 && !text; x++)
            for (int y = 40; y < 120 && !text; y++)
                text = meme.getPixel(x, y) != Color.WHITE;
        assertTrue("no text drawn", text);
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        assertTrue(board.isFinishing());
    }
}
