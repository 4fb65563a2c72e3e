/*
 * Puts the base's header in as an unselectable first row of a ListView. A pull is allowed only
 * when that row is at the top, and adapter and click-listener calls are passed straight to the
 * inner list.
 */
package com.valvobex.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with pull-to-refresh. The pull header is the list's first row, so the positions the
 * item click listener gets are one ahead of the adapter's indexes. The header row is not
 * clickable.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		// isSelectable is false, which is why the header row takes no clicks.
		listView.addHeaderView(headerLayout, null, false);
		listView.setHeaderDividersEnabled(false);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		// Position 0 is the header row, so any other first position means the list has scrolled.
		if (refreshableView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = refreshableView.getChildAt(0);
		// An empty list counts as ready; otherwise the first row must not sit above the top
		// padding.
		return first == null || first.getTop() >= refreshableView.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		// The inner list holds the header, so adapter index i is list position i + 1.
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		refreshableView.setOnItemClickListener(listener);
	}
}
