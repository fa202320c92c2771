/*
 * Keeps its own copy of the items, so later changes to the caller's list or array are not seen
 * here. Removal finds an item by equality and sends the matching removal notice. The adapter
 * itself serves as the click listener for item views: a click passes the view and its tag, cast to
 * the item type, to the item click listener.
 */
package it.tgs.facesmash.layout.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter over a list of items, laid out with one layout resource. A view clicked with its item
 * as tag is handed to the item click listener.
 */
public abstract class RecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements View.OnClickListener, View.OnLongClickListener {

    protected final Context context;
    protected final int resId;
    protected List<T> items;
    protected OnRecyclerViewItemClick<T> onItemClickListener;

    public RecyclerViewAdapter(Context context, T[] items, int resId) {
        this(context, items == null ? null : Arrays.asList(items), resId);
    }

    public RecyclerViewAdapter(Context context, List<T> items, int resId) {
        this.context = context;
        this.resId = resId;
        // Copied into a new ArrayList; a null argument gives an empty list.
        this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClick<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void remove(T item) {
        // Only the first equal item is removed; an item that is not found changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // The tag is cast without a check, so each view using this listener should carry its item
        // as tag.
        if (onItemClickListener != null) onItemClickListener.onItemClick(v, (T) v.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
