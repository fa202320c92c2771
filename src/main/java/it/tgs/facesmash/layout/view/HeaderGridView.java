package it.tgs.facesmash.layout.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its items. Each header spans a whole row: it takes the
 * row's first cell, and the rest of the row is filled with empty cells. The positions that the
 * item click listener and getItemAtPosition get are the raw positions of the wrapped adapter, so
 * getItemAtPosition(position) gives the header's row cells as null and the items as themselves.
 * Headers can be added or removed after the adapter is set.
 */
public class HeaderGridView extends GridView {

    private final List<View> headers = new ArrayList<>();
    private ListAdapter adapter;
    private final HeaderAdapter wrapper = new HeaderAdapter();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        refresh();
    }

    public boolean removeHeaderView(View view) {
        boolean removed = headers.remove(view);
        if (removed) refresh();
        return removed;
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(wrapper.observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(wrapper.observer);
        super.setAdapter(wrapper);
        refresh();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        refresh();
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (wrapper.getItem(position) != null) listener.onItemClick(parent, view, position, id);
            }
        });
    }

    private int columns() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    private void refresh() {
        // GridView's constructor sets the columns before this class's fields exist
        if (wrapper != null && getAdapter() == wrapper) wrapper.notifyDataSetChanged();
    }

    private class HeaderAdapter extends BaseAdapter {
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + (adapter == null ? 0 : adapter.getCount());
        }

        @Override
        public Object getItem(int position) {
            int item = position - headerCells();
            return item < 0 || adapter == null ? null : adapter.getItem(item);
        }

        @Override
        public long getItemId(int position) {
            int item = position - headerCells();
            return item < 0 || adapter == null ? -1 : adapter.getItemId(item);
        }

        @Override
        public boolean isEnabled(int position) {
            int item = position - headerCells();
            return item >= 0 && adapter != null && adapter.isEnabled(item);
        }

        @Override
        public int getViewTypeCount() {
            return (adapter == null ? 1 : adapter.getViewTypeCount()) + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int item = position - headerCells();
            if (item >= 0) return adapter.getItemViewType(item);
            return position % columns() == 0 ? IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int item = position - headerCells();
            if (item >= 0) return adapter.getView(item, convertView, parent);
            if (position % columns() != 0) {
                View filler = convertView != null ? convertView : new View(parent.getContext());
                filler.setVisibility(INVISIBLE);
                return filler;
            }
            // the cell that already holds the header, since GridView also asks for it just to measure
            View header = headers.get(position / columns());
            return header.getParent() instanceof FullWidthCell ? (View) header.getParent() : new FullWidthCell(parent.getContext(), header);
        }
    }

    /**
     * The first cell of a header row: it holds the header, laid out across the whole grid.
     */
    private class FullWidthCell extends FrameLayout {
        FullWidthCell(Context context, View header) {
            super(context);
            ViewGroup parent = (ViewGroup) header.getParent();
            if (parent != null) parent.removeView(header);
            addView(header);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
