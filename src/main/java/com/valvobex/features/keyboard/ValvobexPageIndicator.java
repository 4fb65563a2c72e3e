package com.valvobex.features.keyboard;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible for showing how many pages there are in a
 * ViewPager view and which one is currently active.
 */

public interface ValvobexPageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * The second overload starts at initialPosition.
	 */
	public void setViewPager(ViewPager view);

	public void setViewPager(ViewPager view, int initialPosition);

	public void setCurrentItem(int item);

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	/**
	 * Call after the pager's page count changes.
	 */
	public void notifyDataSetChanged();
}
