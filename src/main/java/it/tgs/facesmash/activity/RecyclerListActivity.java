/*
 * Base for list screens with pull-to-refresh: onCreate looks up swipe_container after the
 * superclass onCreate, so that view must already be in the content layout, or setOnRefreshListener
 * fails on null. The adapter setters and onRefresh do nothing here; subclasses override the ones
 * they use.
 */
package it.tgs.facesmash.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerListView;

public abstract class RecyclerListActivity<T> extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    protected RecyclerListView recyclerListView;
    protected SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(
                R.color.purple,
                R.color.purple_25,
                R.color.purple_05
        );
    }

    public abstract EmptyView getEmptyView();

    /**
     * Empty default hooks; the variant with toastResId takes a string resource id.
     */
    protected void setAdapter(T[] t) {
    }

    protected void setAdapter(T[] t, @StringRes int toastResId) {
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Only turns the spinner off when a layout exists and is refreshing, so it can be called
     * whether or not a refresh is running.
     */
    protected void dismissSwipeRefresh() {
        if (swipeLayout != null && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }
}
