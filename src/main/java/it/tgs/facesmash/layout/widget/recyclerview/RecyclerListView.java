/*
 * A single observer watches the adapter's data. setAdapter and swapAdapter move it from the old
 * adapter to the new one. After each change, the empty view is shown when there is no adapter or
 * it has no items, and hidden otherwise. With scrollWhenInserted set, every insertion also jumps
 * to the last item.
 */
package it.tgs.facesmash.layout.widget.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view while it has no adapter or no items, and can follow
 * the items inserted at the end.
 */
public class RecyclerListView extends RecyclerView {

    private View emptyView;
    private boolean scrollWhenInserted;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
            // Jumps to the last position even when the items were inserted somewhere else.
            if (scrollWhenInserted) scrollToLastPosition();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerListView(Context context) {
        super(context);
    }

    public RecyclerListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Must run before super.setAdapter, because getAdapter still returns the old adapter at
        // this point.
        swapObserver(adapter);
        super.setAdapter(adapter);
        updateEmptyView();
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        swapObserver(adapter);
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        updateEmptyView();
    }

    private void swapObserver(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(observer);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setScrollWhenInserted(boolean scrollWhenInserted) {
        this.scrollWhenInserted = scrollWhenInserted;
    }

    public void scrollToLastPosition() {
        Adapter adapter = getAdapter();
        // scrollToPosition jumps without animation; an empty list is left as it is.
        if (adapter != null && adapter.getItemCount() > 0) scrollToPosition(adapter.getItemCount() - 1);
    }

    private void updateEmptyView() {
        // Without an empty view there is nothing to update; setEmptyView applies the current state
        // as soon as one is set.
        if (emptyView == null) return;
        Adapter adapter = getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        // GONE rather than INVISIBLE, so the empty view takes no space while there are items.
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
