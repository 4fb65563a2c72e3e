/*
 * Draws the page dots itself and sizes itself from the page count, which it reads from the bound
 * ViewPager's adapter every time. Binding makes it the pager's page change listener. It tracks the
 * selected page for drawing and forwards every callback to the single listener set through
 * setOnPageChangeListener. With no pager or adapter the count is 0, so nothing is drawn and only
 * the padding is measured. setCurrentItem throws until a pager is bound.
 */
package com.valvobex.features.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of its ViewPager, with the current page's dot filled darker.
 */
public class ValvobexCirclePageIndicator extends View implements ValvobexPageIndicator {
	
	private static final int PAGE_COLOR = 0xFFBBBBBB;
	private static final int CURRENT_PAGE_COLOR = 0xFF555555;
	
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private final float radius;
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ValvobexCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 3 dp; on a screen of density 2 the radius is 6 px.
		radius = 3 * context.getResources().getDisplayMetrics().density;
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(PAGE_COLOR);
		currentPagePaint.setStyle(Paint.Style.FILL);
		currentPagePaint.setColor(CURRENT_PAGE_COLOR);
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// Dots are 2 radii wide with 2 radii between them, centred in the view.
		float step = 4 * radius;
		// Example: 3 pages with radius 6 give step 24 and dotsWidth 2*24+12 = 60. In an unpadded
		// view 100 px wide the centres fall at 26, 50 and 74.
		float dotsWidth = (count - 1) * step + 2 * radius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2 + radius;
		// The dots are centred vertically inside the padding.
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? currentPagePaint : pagePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Same width as onDraw's dotsWidth, rounded up. Zero pages leave only the padding, and the
		// height is one diameter plus 1 px.
		int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(count > 0 ? (count - 1) * 4 * radius + 2 * radius : 0);
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius + 1);
		// resolveSize lets an exact or smaller size from the parent override the wanted size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * The indicator becomes the pager's page change listener; others go through setOnPageChangeListener.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		// Read right away, so the right dot is filled before any page change arrives.
		currentPage = viewPager.getCurrentItem();
		// Asks for a new measure, since this pager's page count may differ from the last one's.
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		// Set directly rather than left to onPageSelected, so the filled dot follows the call at
		// once.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Updated and redrawn before the outside listener runs.
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
