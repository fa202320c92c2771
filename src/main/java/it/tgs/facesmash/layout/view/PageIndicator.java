/*
 * Contract for an indicator bound to a ViewPager, receiving its page changes and relaying them to
 * another listener.
 */
package it.tgs.facesmash.layout.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);
	void setViewPager(ViewPager view, int initialPosition);
	void notifyDataSetChanged();
	void setCurrentItem(int item);
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
