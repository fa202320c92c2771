/*
 * Modal wait dialog with an optional message line, created and shown in one step by show(Context).
 * The constructor builds the window, and the message methods reuse the text view it looked up,
 * repeating the lookup if that gave null. show() and dismiss() log window errors instead of
 * throwing them.
 */
package it.tgs.facesmash.layout.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.library.util.Log;

public class PlsWaitDialog extends Dialog {

    TextView textView = null;

    public static PlsWaitDialog show(Context context) {
        PlsWaitDialog plsWaitDialog = new PlsWaitDialog(context);
        plsWaitDialog.show();
        return plsWaitDialog;
    }

    public PlsWaitDialog(Context context) {
            super(context,  R.style.PlsWaitDialog);

            // Back presses do not close it; only dismiss() does.
            setCancelable(false);

            Drawable d = new ColorDrawable(context.getResources().getColor(R.color.purple_30));

            // Scales the color's opacity by 128/255, roughly half.
            d.setAlpha(128);
            
            getWindow().setBackgroundDrawable(d);
            
            setContentView(R.layout.pls_wait_dialog);

            textView = (TextView) findViewById(R.id.text_view_dialog);
            Log.d("PlsWaitDialog.PlsWaitDialog", "textView = " + textView);
    }

    public void setMessage(CharSequence message) {
        if (textView == null) {
            Log.d("PlsWaitDialog.setMessage", "text_view_dialog is null");
            textView = (TextView) findViewById(R.id.text_view_dialog);
        }
        textView.setText(message);
        // Setting a message also makes the line visible again after hideMessage().
        textView.setVisibility(View.VISIBLE);
    }

    public void setMessage(int message) {
        if (textView == null) {
            Log.d("PlsWaitDialog.setMessage", "text_view_dialog is null");
            textView = (TextView) findViewById(R.id.text_view_dialog);
        }
        textView.setText(message);
        textView.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        if (textView == null) {
            Log.d("PlsWaitDialog.hideMessage", "text_view_dialog is null");
            textView = (TextView) findViewById(R.id.text_view_dialog);
        }
        // Clears and collapses the line so it takes no space.
        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        try {
            // A BadTokenException, raised when the context's window can no longer host a dialog,
            // is logged; show(Context) then still returns the unshown dialog.
            super.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w("PlsWaitDialog.show", "BadTokenException = " + e, e);
        }
    }

    @Override
    public void dismiss() {

        // Only a showing dialog is dismissed, so a second call does nothing, and an
        // IllegalArgumentException from a window no longer attached is logged.
        if (isShowing()) {
            try {
                 super.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w("PlsWaitDialog.dismiss", "IllegalArgumentException = " + e, e);
            }
        }
    }
}
