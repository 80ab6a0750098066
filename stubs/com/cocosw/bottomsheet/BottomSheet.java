/*
 * Stand-in for com.cocosw:bottomsheet, whose served aar needs com.android.support:support-v4,
 * which no registry here serves. The sheet is a plain dialog that lists the menu's items; a tap
 * hands the item's id to the listener.
 */
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.PopupMenu;

public class BottomSheet {

    public static class Builder {
        private final Activity activity;
        private final AlertDialog.Builder dialog;
        private Menu menu;

        public Builder(Activity activity) {
            this.activity = activity;
            dialog = new AlertDialog.Builder(activity);
        }

        public Builder title(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder sheet(int menuResource) {
            menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.getMenuInflater().inflate(menuResource, menu);
            return this;
        }

        public Builder listener(final DialogInterface.OnClickListener listener) {
            // This reads the menu at once, so sheet must be called first, unlike the library,
            // whose builder only stores the listener.
            CharSequence[] titles = new CharSequence[menu.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = menu.getItem(i).getTitle();
            }
            dialog.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface sheet, int which) {
                    listener.onClick(sheet, menu.getItem(which).getItemId());
                }
            });
            return this;
        }

        public AlertDialog show() {
            return dialog.show();
        }
    }
}
