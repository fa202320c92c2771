/*
 * Long-click form of the item callback, passing the view and an item of type T.
 */
package it.tgs.facesmash.layout.widget.recyclerview;

import android.view.View;

public interface OnRecyclerViewLongItemClick<T> {
    void onLongItemClick(View view, T item);
}
