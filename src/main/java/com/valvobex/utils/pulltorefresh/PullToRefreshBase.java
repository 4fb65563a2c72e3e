/*
 * onInterceptTouchEvent watches each gesture and takes it over once it is a clear downward drag
 * with the wrapped view at its top. onTouchEvent then sets the header's inner height to the drag
 * distance divided by the friction. Letting go past headerHeight calls startRefresh, and the
 * refreshing flag stops any new pull until onRefreshComplete. createRefreshableView is called from
 * this constructor after the header is built.
 */
package com.valvobex.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps a scrollable view and lets the user pull it down from its top to ask for a refresh. A
 * header grows with the pull; let go past the threshold and it stays open with a spinner, and
 * onRefresh is called, until onRefreshComplete closes it. Subclasses create the wrapped view and
 * place the header in it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * Told when the user has pulled far enough and let go.
	 */
	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * The header grows at half the finger's travel: at density 2, headerHeight is 120 px, so
	 * opening it fully takes 240 px of pull.
	 */
	private static final float VALVOBEX_FRICTION = 2.0f;
	private static final int VALVOBEX_HEADER_HEIGHT_DP = 60;
	private static final String VALVOBEX_TEXT_PULL = "Pull to refresh";
	private static final String VALVOBEX_TEXT_RELEASE = "Release to refresh";
	private static final String VALVOBEX_TEXT_REFRESHING = "Loading...";

	/** The row subclasses put at the top of the wrapped view; its height follows the pull. */
	protected final LinearLayout headerLayout;
	protected final T refreshableView;
	private final LinearLayout headerContent;
	private final TextView headerText;
	private final ProgressBar headerProgress;
	private final int headerHeight;
	private final int touchSlop;

	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private boolean beingDragged;
	private float initialY;
	private float initialX;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Converts dp to px and drops the fraction: at density 1.5, 60 dp gives 90 px.
		headerHeight = (int) (VALVOBEX_HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

		// Lists measure a row of height 0 as wrap_content, so the row wraps an inner layout
		// whose exact height is what changes.
		headerLayout = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setGravity(Gravity.CENTER);
		// The starting height of 0 keeps the header hidden until a pull.
		headerLayout.addView(headerContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(GONE);
		headerContent.addView(headerProgress);
		headerText = new TextView(context);
		// A sixth of the header height sits between spinner and text: 10 dp for 60 dp.
		headerText.setPadding(headerHeight / 6, 0, 0, 0);
		headerContent.addView(headerText);

		// This runs before any subclass constructor body, so a subclass's own fields are not yet
		// set inside createRefreshableView.
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Creates the wrapped view and puts headerLayout at its top.
	 */
	protected abstract T createRefreshableView(Context context);

	/**
	 * True when the wrapped view shows its very top, so a downward pull means refresh.
	 */
	protected abstract boolean isReadyForPull();

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Closes the header. Harmless when no refresh is running.
	 */
	public final void onRefreshComplete() {
		refreshing = false;
		headerProgress.setVisibility(GONE);
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, every touch goes to the wrapped view.
		if (refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = event.getY();
			initialX = event.getX();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - initialY;
			// A drag starts when it goes down past the touch slop, more vertically than sideways,
			// with the view at its top. With a slop of 16 px, dy 20 and dx 5 qualify, but dy 20
			// and dx 30 do not. initialY moves to this point so the header starts from 0.
			if (dy > touchSlop && dy > Math.abs(event.getX() - initialX) && isReadyForPull()) {
				beingDragged = true;
				initialY = event.getY();
			}
			break;
		// Up and cancel end any drag.
		default:
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures this view never claimed are not consumed.
		if (!beingDragged) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Moving back above the start clamps to 0; for example, 150 px below initialY gives a
			// height of 75.
			int pull = (int) Math.max(0, (event.getY() - initialY) / VALVOBEX_FRICTION);
			headerText.setText(pull >= headerHeight ? VALVOBEX_TEXT_RELEASE : VALVOBEX_TEXT_PULL);
			setHeaderHeight(pull);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			// Only a lift past the threshold refreshes; a cancel always closes the header.
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& (event.getY() - initialY) / VALVOBEX_FRICTION >= headerHeight) {
				startRefresh();
			} else {
				setHeaderHeight(0);
			}
			return true;
		}
		return true;
	}

	private void setHeaderHeight(int height) {
		// The inner layout's height changes; the outer row wraps it.
		headerContent.getLayoutParams().height = height;
		headerContent.requestLayout();
	}

	private void startRefresh() {
		refreshing = true;
		headerText.setText(VALVOBEX_TEXT_REFRESHING);
		headerProgress.setVisibility(VISIBLE);
		setHeaderHeight(headerHeight);
		// The header stays open until onRefreshComplete even when no listener is set.
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}
}
