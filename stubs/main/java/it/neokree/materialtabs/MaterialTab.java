package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * STAND-IN for the MaterialTabs library (not served by any registry): one tab of a
 * {@link MaterialTabHost}, showing an icon or a text. A selected tab is fully opaque and
 * underlined; the others are dimmed.
 */
public class MaterialTab {

    final FrameLayout view;
    private final ImageView iconView;
    private final TextView textView;
    private final android.view.View underline;
    private MaterialTabListener listener;
    int position;

    MaterialTab(Context context, int accentColor) {
        view = new FrameLayout(context);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        iconView.setPadding(padding, padding, padding, padding);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // the strip has the app's primary colour behind it
        textView.setTextColor(0xFFFFFFFF);
        underline = new android.view.View(context);
        underline.setBackgroundColor(accentColor);
        view.addView(iconView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.addView(underline, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, padding / 2, Gravity.BOTTOM));
        setSelected(false);
    }

    public MaterialTab setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        return this;
    }

    public MaterialTab setText(CharSequence text) {
        textView.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public MaterialTabListener getTabListener() {
        return listener;
    }

    public int getPosition() {
        return position;
    }

    void setSelected(boolean selected) {
        view.setAlpha(selected ? 1f : 0.5f);
        underline.setVisibility(selected ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        view.setSelected(selected);
    }
}
