package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the MaterialTabs library (not served by any registry): a strip of equal tabs. A
 * tap selects a tab and calls its listener: onTabUnselected on the tab it leaves, then
 * onTabSelected, or onTabReselected when the tab was selected already.
 */
public class MaterialTabHost extends LinearLayout {

    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selected = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        TypedValue accent = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        return new MaterialTab(getContext(), accent.data);
    }

    public void addTab(final MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tab.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(tab.position);
            }
        });
        if (selected < 0) setSelectedNavigationItem(0);
    }

    /**
     * Marks the tab as selected without calling any listener.
     */
    public void setSelectedNavigationItem(int position) {
        selected = position;
        for (MaterialTab tab : tabs) tab.setSelected(tab.position == position);
    }

    /**
     * Redraws the tabs, after their icons changed.
     */
    public void notifyDataSetChanged() {
        for (MaterialTab tab : tabs) tab.view.invalidate();
        invalidate();
    }

    private void select(int position) {
        MaterialTab tab = tabs.get(position);
        MaterialTabListener listener = tab.getTabListener();
        if (position == selected) {
            if (listener != null) listener.onTabReselected(tab);
            return;
        }
        if (selected >= 0 && tabs.get(selected).getTabListener() != null) {
            tabs.get(selected).getTabListener().onTabUnselected(tabs.get(selected));
        }
        setSelectedNavigationItem(position);
        if (listener != null) listener.onTabSelected(tab);
    }
}
