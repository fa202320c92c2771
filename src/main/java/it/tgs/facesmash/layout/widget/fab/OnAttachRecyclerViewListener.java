/*
 * Callback with one method, handed the RecyclerView that was attached.
 */
package it.tgs.facesmash.layout.widget.fab;

import android.support.v7.widget.RecyclerView;

public interface OnAttachRecyclerViewListener {
    void onRecyclerViewAttached(RecyclerView recyclerView);
}
