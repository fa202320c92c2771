/*
 * Base holder typed by item. Subclasses fill their views in bindItem, and setOnItemClickListener
 * puts a single click listener on the whole item view, replacing any earlier one.
 */
package it.tgs.facesmash.layout.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerViewHolder<T> extends RecyclerView.ViewHolder {
    protected RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindItem(T item);

    public void setOnItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
