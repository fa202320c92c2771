/*
 * EmptyView is a FrameLayout that inflates a layout holding one TextView and forwards its text
 * calls to that TextView. The starting text comes from the EmptyView styled attributes when the
 * view is built from XML.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.tgs.facesmash.R;

public class EmptyView extends FrameLayout {

    private TextView emptyTextView;

    public EmptyView(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs, defStyleAttr);
    }

    private void setup(Context context, AttributeSet attrs, int defStyle) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, inflate returns this view, so the lookup searches the
        // children just added.
        View emptyView = inflater.inflate(R.layout.empty_view_layout, this, true);
        emptyTextView = (TextView)emptyView.findViewById(R.id.empty_text);

        if(attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
            // Index 0 is the first attribute declared in the EmptyView styleable; a missing
            // attribute gives null and so empty text.
            String emptyText = attributes.getString(0);
            emptyTextView.setText(emptyText);
            // The TypedArray must be recycled after use, as the framework requires.
            attributes.recycle();
        }

    }

    public void setText(CharSequence text) {
        emptyTextView.setText(text);
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setText(int id) {
        emptyTextView.setText(id);
    }

    public CharSequence getText() {
        return emptyTextView.getText();

    }
}
