/*
 * Callback that receives an AbsListView together with a ScrollDirectionListener and a plain scroll
 * listener.
 */
package it.tgs.facesmash.layout.widget.fab;

import android.widget.AbsListView;

public interface OnAttachListViewListener {

    void onListViewAttached(AbsListView listview, ScrollDirectionListener scrollDirectionListener, AbsListView.OnScrollListener onScrollListener);

}
