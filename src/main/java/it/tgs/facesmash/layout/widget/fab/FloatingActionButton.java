/*
 * An ImageButton that slides out past its bottom edge when a list scrolls down and slides back
 * when it scrolls up. show and hide both go through toggle, which does nothing when the state
 * already matches, so repeated scroll callbacks in one direction do not restart the animation. For
 * an AbsListView, the direction comes from comparing the first visible item and its top with the
 * previous callback, and every callback is forwarded to the given listeners. For a RecyclerView,
 * the sign of dy gives the direction.
 */
package it.tgs.facesmash.layout.widget.fab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * A floating button that hides when the attached list scrolls down and shows again when it
 * scrolls up. Every scroll callback is passed on to the listeners given.
 */
public class FloatingActionButton extends ImageButton {

    /**
     * The target state; it changes at once when toggling, even while the animation is still
     * running.
     */
    private boolean visible = true;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isVisible() {
        return visible;
    }

    public void show(boolean animate) {
        toggle(true, animate);
    }

    public void hide(boolean animate) {
        toggle(false, animate);
    }

    private void toggle(boolean visible, boolean animate) {
        if (this.visible == visible) return;
        this.visible = visible;
        // The hidden translation is the button's height plus its bottom margin, for example 56 +
        // 16 = 72 px, so the button moves fully past the edge it sits against.
        float translation = visible ? 0 : getHeight() + (getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams
                ? ((android.view.ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0);
        if (animate) animate().translationY(translation).setDuration(200);
        else setTranslationY(translation);
    }

    public void attachToListView(AbsListView listView, final ScrollDirectionListener scrollDirectionListener,
                                 final AbsListView.OnScrollListener onScrollListener) {
        // This replaces any scroll listener the list already had; to keep an existing one called,
        // pass it as onScrollListener.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirst;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) onScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first child's top goes more negative as the content moves up underneath it.
                int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
                // Down means a later first item, or the same first item with its top higher. For
                // example, item 3 at top -10 after item 3 at top -4 counts as down.
                if (firstVisibleItem > lastFirst || (firstVisibleItem == lastFirst && top < lastTop)) {
                    scrolled(true, scrollDirectionListener);
                } else if (firstVisibleItem < lastFirst || top > lastTop) {
                    scrolled(false, scrollDirectionListener);
                }
                lastFirst = firstVisibleItem;
                lastTop = top;
                if (onScrollListener != null) onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy means the content scrolled down; a dy of zero changes nothing.
                if (dy != 0) scrolled(dy > 0, null);
            }
        });
    }

    private void scrolled(boolean down, ScrollDirectionListener listener) {
        if (down) {
            hide(true);
            if (listener != null) listener.onScrollDown();
        } else {
            show(true);
            if (listener != null) listener.onScrollUp();
        }
    }
}
