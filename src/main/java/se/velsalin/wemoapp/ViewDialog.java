/*
 * Builds a new Dialog on the given activity from the view_dialog layout, sets its title and
 * message texts, makes its button dismiss it, and shows it; nothing is kept, so each call makes
 * its own dialog.
 */
package se.velsalin.wemoapp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Simple message dialog with a title, a message and one button that closes it.
 */
public class ViewDialog {

    public void showDialog(Activity activity, String title, String msg) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.view_dialog);

        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(msg);

        dialog.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
