/*
 * Stand-in for the support library's Snackbar (com.android.support:design), which no registry
 * here serves: a message bar laid over the bottom of the given view's window until dismissed.
 */
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final TextView bar;

    private Snackbar(View view, CharSequence text) {
        parent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        bar = new TextView(view.getContext());
        bar.setBackgroundColor(Color.DKGRAY);
        bar.setTextColor(Color.WHITE);
        bar.setPadding(32, 24, 32, 24);
        bar.setText(text);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text);
    }

    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public Snackbar setText(CharSequence text) {
        bar.setText(text);
        return this;
    }

    public void dismiss() {
        parent.removeView(bar);
    }
}
