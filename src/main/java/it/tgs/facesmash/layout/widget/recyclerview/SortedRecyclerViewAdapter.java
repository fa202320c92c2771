/*
 * Keeps items in a SortedList whose callback, supplied by the subclass through getComparator,
 * orders them and reports inserts and removals to this adapter. This is why add and remove need no
 * notify calls of their own. The adapter is also the click and long-click listener for item views.
 * A view it handles must carry its item as tag, which is cast back to T and passed to whichever
 * listener is set.
 */
package it.tgs.facesmash.layout.widget.recyclerview;

import android.content.Context;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.View;

/**
 * Adapter over a list kept sorted by {@link #getComparator()}. A view clicked or long-pressed with
 * its item as tag is handed to the listeners.
 */
public abstract class SortedRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements View.OnClickListener, View.OnLongClickListener {

    protected final Context context;
    protected final int resId;
    protected final SortedList<T> items;
    protected OnRecyclerViewItemClick<T> onItemClickListener;
    protected OnRecyclerViewLongItemClick<T> onItemLongClickListener;

    public SortedRecyclerViewAdapter(Context context, T[] items, int resId, Class<T> type) {
        this.context = context;
        this.resId = resId;
        // getComparator runs inside this constructor, before any subclass field is initialized, so
        // an implementation must not depend on its own instance state; a null items array leaves
        // the list empty.
        this.items = new SortedList<T>(type, getComparator());
        if (items != null) this.items.addAll(items);
    }

    /**
     * @return the callback that sorts the items and tells this adapter of the changes
     */
    public abstract SortedListAdapterCallback<T> getComparator();

    public void setOnItemClickListener(OnRecyclerViewItemClick<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewLongItemClick<T> onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void add(T item) {
        items.add(item);
    }

    public void remove(T item) {
        items.remove(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // With no listener set the click is ignored. The cast to T is unchecked and erased, so a
        // tag of another type fails only where the listener uses it as T.
        if (onItemClickListener != null) onItemClickListener.onItemClick(v, (T) v.getTag());
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onLongClick(View v) {
        if (onItemLongClickListener != null) onItemLongClickListener.onLongItemClick(v, (T) v.getTag());
        // Returns true even when no listener is set, so every long press is consumed and no
        // ordinary click follows it.
        return true;
    }
}
