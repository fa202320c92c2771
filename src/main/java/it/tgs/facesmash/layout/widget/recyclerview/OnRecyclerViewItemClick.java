/*
 * Click callback that receives the clicked view and an item of type T.
 */
package it.tgs.facesmash.layout.widget.recyclerview;

import android.view.View;

public interface OnRecyclerViewItemClick<T> {
    void onItemClick(View view, T item);
}
