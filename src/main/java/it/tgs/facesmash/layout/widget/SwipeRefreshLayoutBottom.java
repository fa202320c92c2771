/*
 * Holds one content view plus a bottom-centred spinner. A pull is allowed only while the layout is
 * enabled, not refreshing, and the content cannot scroll further down. onInterceptTouchEvent
 * records where the finger went down and takes over the gesture once it has moved up more than the
 * touch slop. onTouchEvent then waits for the release and starts a refresh if the total upward
 * distance is more than 64 dp. The spinner stays visible until the caller calls
 * setRefreshing(false).
 */
package it.tgs.facesmash.layout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull up for more: when its content cannot scroll further down, dragging it up past a threshold
 * starts a refresh, shown by a spinner at the bottom until setRefreshing(false).
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar progress;
    private final int touchSlop;
    private final float threshold;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean dragging;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp, for example 192 px at density 3; the upward distance at release must exceed it.
        threshold = 64 * context.getResources().getDisplayMetrics().density;
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        // A 40 dp square spinner that sits a quarter of its size above the bottom edge.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = size / 4;
        addView(progress, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            // Only the first colour is used, as a single tint for the indeterminate spinner.
            progress.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResIds[0])));
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? VISIBLE : GONE);
        // Keeps the spinner drawn above the content, which may have been added after it.
        progress.bringToFront();
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            // The first child that is not the spinner counts as the content; any later children
            // are ignored.
            if (getChildAt(i) != progress) return getChildAt(i);
        }
        return null;
    }

    private boolean canPull() {
        View content = content();
        // canScrollVertically(1) returns false when the content is already at its bottom.
        return isEnabled() && !refreshing && content != null && !content.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // downY minus the current y is positive when the finger moved up, so a downward
                // move never starts a drag.
                if (downY - event.getY() > touchSlop) dragging = true;
                break;
        }
        // Once this is true, the rest of the gesture goes to onTouchEvent instead of the content.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            dragging = false;
            // canPull is checked again, so no refresh starts if one began during the drag or the
            // content can now scroll further.
            if (downY - event.getY() > threshold && canPull()) {
                setRefreshing(true);
                if (listener != null) listener.onRefresh();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }
}
