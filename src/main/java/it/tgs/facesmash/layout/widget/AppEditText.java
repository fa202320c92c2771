/*
 * EditText that always uses the edittext_bg background and can show an error icon at its right
 * edge. setErrorState(true) places ic_stat_notify_error as the right compound drawable.
 */
package it.tgs.facesmash.layout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import it.tgs.facesmash.R;

public class AppEditText extends EditText {

    public AppEditText(Context context) {
        super(context);
        setup(context);
    }

    public AppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public AppEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        setBackgroundResource(R.drawable.edittext_bg);
    }

    public void setErrorState(boolean errorState) {
        if (errorState) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_stat_notify_error, 0);
        } else {
            // Clearing sets all four compound drawables to none, so it also removes any icon set
            // on the other sides.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
