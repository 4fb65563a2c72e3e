/*
 * Hosts two full-size frames, a menu frame behind and a content frame above, and shows the menu by
 * moving the content sideways with translationX instead of laying it out again. All motion goes
 * through setOffset, which moves the content, slides the menu by a parallax share of the part
 * still covered, hides the menu at zero and redraws the shadow. Drags, the open/close slide and
 * the nudge each feed it values. menuShowing takes the target state as soon as a slide starts, and
 * listeners fire only when that target differs from the previous state. Call attachToActivity
 * first, because the menu takes the activity's layout as its content frame.
 */
package com.valvobex.utils.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu that sits behind the activity's content. Opening slides the content aside to uncover
 * the menu; the menu follows with a parallax of behindScrollScale. Modes: 0 = menu on the left,
 * 1 = on the right. Touch modes: 1 = a horizontal swipe anywhere on the content opens it, 2 = no
 * swipe. While open, a tap on the uncovered strip of content closes it.
 */
public class ValvobexSlidingMenu extends FrameLayout {
	public interface OnOpenedListener {
		public void onOpened();
	}

	public interface OnClosedListener {
		public void onClosed();
	}

	/**
	 * Callers pass plain ints. Any mode other than 0 counts as a right-hand menu, and any touch
	 * mode other than 1 blocks swiping from closed.
	 */
	private static final int VALVOBEX_MODE_LEFT = 0;
	private static final int VALVOBEX_TOUCHMODE_FULLSCREEN = 1;
	private static final int VALVOBEX_SLIDING_CONTENT = 1;
	/**
	 * Durations are in milliseconds. The shake distance is in dp and is scaled by the display
	 * density in shake.
	 */
	private static final int VALVOBEX_ANIMATION_DURATION = 250;
	private static final int VALVOBEX_SHAKE_DURATION = 600;
	private static final int VALVOBEX_SHAKE_DISTANCE_DP = 20;
	/** Menu width, as a share of this view, until setBehindWidth is called. */
	private static final float VALVOBEX_DEFAULT_BEHIND_SHARE = 0.8f;

	/**
	 * behindView is added first, so it is drawn under aboveView. Both fill this view until
	 * updateBehindLayout narrows behindView to the menu width.
	 */
	private final FrameLayout behindView;
	private final FrameLayout aboveView;
	/**
	 * Sideways movement in pixels that a touch must exceed before it becomes a drag.
	 */
	private final int touchSlop;

	private int mode = VALVOBEX_MODE_LEFT;
	private int touchModeAbove = VALVOBEX_TOUCHMODE_FULLSCREEN;
	/**
	 * A value of 0 or less means no fixed width, and menuWidth then uses 80% of this view's
	 * current width.
	 */
	private int behindWidth = -1;
	private int shadowWidth;
	private Drawable shadowDrawable;
	/**
	 * Share of the menu width by which the menu lags when closed. The default 0 keeps it still,
	 * and 1 makes it travel with the content.
	 */
	private float behindScrollScale;
	/** How far the content is moved: 0 when closed, plus or minus the menu width when open. */
	private float offset;
	/**
	 * The target state, set at the start of animateTo before the slide finishes.
	 */
	private boolean menuShowing;
	/**
	 * animator is the running open/close slide and is null otherwise; shakeAnimator is the running
	 * nudge. Both are cancelled before a drag or a new slide, so only one source writes offset.
	 */
	private ValueAnimator animator;
	private ValueAnimator shakeAnimator;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	/**
	 * Gesture state: where the touch began, the x used for the last drag step, whether the touch
	 * began on the moved content, and whether a drag is under way.
	 */
	private float downX;
	private float downY;
	private float lastX;
	private boolean downOnContent;
	private boolean dragging;

	public ValvobexSlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behindView = new FrameLayout(context);
		aboveView = new FrameLayout(context);
		addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Hidden while closed; setOffset shows it once the offset leaves zero.
		behindView.setVisibility(INVISIBLE);
	}

	/**
	 * Moves the activity's content view into this menu and puts the menu in its place. Only
	 * content sliding (1) is supported; the title and status bars stay where they are.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != VALVOBEX_SLIDING_CONTENT) {
			throw new IllegalArgumentException("Only content sliding (1) is supported");
		}
		// The content frame's first child is the activity's layout. It moves into aboveView, and
		// this view is then added to the content frame last.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			aboveView.addView(content);
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		// Detaching from an old parent first avoids addView's exception for a child that already
		// has one.
		if (menu.getParent() != null) {
			((ViewGroup) menu.getParent()).removeView(menu);
		}
		behindView.removeAllViews();
		behindView.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateBehindLayout();
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		updateBehindLayout();
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		// Resource id 0 clears the shadow, and dispatchDraw skips drawing while no drawable is
		// set.
		shadowDrawable = resId == 0 ? null : getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		// Reapplies the current offset so the menu's parallax position changes at once.
		setOffset(offset);
	}

	public void setTouchModeAbove(int touchMode) {
		// Read on ACTION_DOWN and on each move until a drag starts, so a drag already running is
		// not stopped by a change.
		touchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	/** Opens with an animation; OnOpenedListener runs when it ends. */
	public void showMenu() {
		animateTo(true);
	}

	/** Closes with an animation; OnClosedListener runs when it ends. */
	public void showContent() {
		animateTo(false);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * Nudges the closed content toward the menu side and back, repeatCount times of 600 ms each.
	 * opensRight means the content moves right (menu on the left).
	 */
	public void shake(boolean opensRight, int repeatCount) {
		stopShake();
		// Skipped while open or dragging, because the nudge would overwrite the offset those
		// states control.
		if (repeatCount <= 0 || menuShowing || dragging) {
			return;
		}
		float distance = VALVOBEX_SHAKE_DISTANCE_DP * getResources().getDisplayMetrics().density;
		// Out and back each cycle. At density 2, opensRight gives 0 → 40 px → 0 over 600 ms.
		shakeAnimator = ValueAnimator.ofFloat(0, opensRight ? distance : -distance, 0);
		shakeAnimator.setDuration(VALVOBEX_SHAKE_DURATION);
		// setRepeatCount counts extra runs, so a repeatCount of 3 plays three cycles.
		shakeAnimator.setRepeatCount(repeatCount - 1);
		shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		shakeAnimator.start();
	}

	/**
	 * Stops a nudge; a closed menu gets its content back in place.
	 */
	public void stopShake() {
		if (shakeAnimator == null) {
			return;
		}
		// The field is cleared before cancel, so the nudge already counts as stopped while it is
		// being cancelled.
		ValueAnimator running = shakeAnimator;
		shakeAnimator = null;
		running.cancel();
		// The content returns to 0 only when nothing else owns the offset; an open menu, a drag or
		// a slide keeps its value.
		if (!menuShowing && !dragging && animator == null) {
			setOffset(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Intercept sees the down before any child does. Recording the start here lets a later
			// move be measured from where the finger first landed.
			downX = lastX = event.getX();
			downY = event.getY();
			downOnContent = isOnContent(event.getX());
			dragging = false;
			// While open, the uncovered strip of content belongs to the menu: a tap there closes.
			return menuShowing && downOnContent;
		// Once checkStartDrag sets dragging, returning true takes the rest of the gesture from the
		// child, which receives ACTION_CANCEL.
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event);
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = event.getY();
			downOnContent = isOnContent(event.getX());
			// Claiming the down is what brings the later moves here. In touch mode 1 it is always
			// claimed; otherwise only for a tap on the content of an open menu, which closes it.
			return touchModeAbove == VALVOBEX_TOUCHMODE_FULLSCREEN || (menuShowing && downOnContent);
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event);
			if (dragging) {
				float width = menuWidth();
				// The offset follows the finger's x change since the last move and is clamped to
				// the menu's side. With a width of 400, left mode keeps it in 0..400 and right
				// mode in -400..0.
				float moved = offset + event.getX() - lastX;
				lastX = event.getX();
				setOffset(mode == VALVOBEX_MODE_LEFT ? Math.max(0, Math.min(width, moved)) : Math.max(-width, Math.min(0, moved)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				// A release past half the menu width opens, otherwise the menu closes. With width
				// 400, an offset of 250 opens and 150 closes.
				animateTo(Math.abs(offset) > menuWidth() / 2f);
			} else if (menuShowing && downOnContent) {
				showContent();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// menuShowing is untouched during a drag, so a cancelled drag returns to the state
				// it began from.
				animateTo(menuShowing);
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a fixed width the open offset depends on getWidth, so a resize moves an open,
		// settled menu to the new width.
		if (menuShowing && animator == null && !dragging) {
			setOffset(openOffset());
		}
	}

	/**
	 * The shadow is drawn on the menu, along the edge of the moved content.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable == null || shadowWidth <= 0 || offset == 0) {
			return;
		}
		// A positive offset means the content moved right (left menu), so the shadow sits just
		// left of its left edge. A negative offset puts it just right of the right edge.
		if (offset > 0) {
			int edge = (int) (aboveView.getLeft() + offset);
			shadowDrawable.setBounds(edge - shadowWidth, aboveView.getTop(), edge, aboveView.getBottom());
		} else {
			int edge = (int) (aboveView.getRight() + offset);
			shadowDrawable.setBounds(edge, aboveView.getTop(), edge + shadowWidth, aboveView.getBottom());
		}
		shadowDrawable.draw(canvas);
	}

	/**
	 * A swipe starts once the finger has moved sideways past the slop: from closed only toward
	 * the opening side and only in touch mode 1; from open only when it began on the content.
	 */
	private void checkStartDrag(MotionEvent event) {
		if (dragging) {
			return;
		}
		float dx = event.getX() - downX;
		// The sideways distance must beat both the slop and the vertical distance, so vertical
		// scrolling of the content is left alone.
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(event.getY() - downY)) {
			return;
		}
		// When open, any horizontal swipe that began on the content may drag. When closed, a swipe
		// may drag only in touch mode 1 and only toward the opening side, e.g. rightward for a
		// left menu.
		boolean allowed = menuShowing ? downOnContent
				: touchModeAbove == VALVOBEX_TOUCHMODE_FULLSCREEN && (mode == VALVOBEX_MODE_LEFT ? dx > 0 : dx < 0);
		if (allowed) {
			stopShake();
			if (animator != null) {
				animator.cancel();
			}
			dragging = true;
			lastX = event.getX();
			if (getParent() != null) {
				// Keeps ancestors from intercepting the gesture once the drag has begun.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	/**
	 * The listener runs only when the state really changes.
	 */
	private void animateTo(final boolean open) {
		stopShake();
		if (animator != null) {
			animator.cancel();
		}
		// changed is taken before menuShowing is overwritten, so closing an already closed menu
		// reports nothing.
		final boolean changed = open != menuShowing;
		menuShowing = open;
		final float target = open ? openOffset() : 0;
		// Already at the target, e.g. a drag released at full width: there is no slide, and the
		// listener runs at once.
		if (offset == target) {
			notifyChange(changed);
			return;
		}
		// Starts from the current offset, so a slide that replaces a drag or another slide
		// continues from where the content is.
		final ValueAnimator slide = ValueAnimator.ofFloat(offset, target);
		animator = slide;
		slide.setDuration(VALVOBEX_ANIMATION_DURATION);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			// Kept per slide: a cancelled slide still receives onAnimationEnd, and this flag keeps
			// it from setting its target and notifying.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Clears animator only if no newer slide has replaced this one.
				if (animator == slide) {
					animator = null;
				}
				if (!cancelled) {
					// Sets the exact target as the final value before the listener runs.
					setOffset(target);
					notifyChange(changed);
				}
			}
		});
		slide.start();
	}

	private void notifyChange(boolean changed) {
		if (!changed) {
			return;
		}
		if (menuShowing && onOpenedListener != null) {
			onOpenedListener.onOpened();
		} else if (!menuShowing && onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}

	private void setOffset(float value) {
		offset = value;
		aboveView.setTranslationX(value);
		float width = menuWidth();
		// hidden is how far the menu lags. With width 400, scale 0.25 and offset 100, it is (1 −
		// 0.25) × 400 × 0.25 = 75 px, moved outward; at full open it is 0.
		float hidden = width <= 0 ? 0 : (1 - Math.min(1, Math.abs(value) / width)) * width * behindScrollScale;
		behindView.setTranslationX(mode == VALVOBEX_MODE_LEFT ? -hidden : hidden);
		behindView.setVisibility(value == 0 ? INVISIBLE : VISIBLE);
		invalidate();
	}

	private void updateBehindLayout() {
		LayoutParams params = (LayoutParams) behindView.getLayoutParams();
		params.width = behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT;
		// Pins the menu frame to the side it opens on.
		params.gravity = (mode == VALVOBEX_MODE_LEFT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
		behindView.setLayoutParams(params);
		// An open, settled menu jumps to the new open offset for its new width or side; otherwise
		// the current offset is reapplied under the new mode.
		if (menuShowing && animator == null && !dragging) {
			setOffset(openOffset());
		} else {
			setOffset(offset);
		}
	}

	private int menuWidth() {
		// For example, a 1000 px wide view gives an 800 px menu. Before layout getWidth is 0, and
		// so is the result.
		return behindWidth > 0 ? behindWidth : (int) (getWidth() * VALVOBEX_DEFAULT_BEHIND_SHARE);
	}

	private float openOffset() {
		return mode == VALVOBEX_MODE_LEFT ? menuWidth() : -menuWidth();
	}

	private boolean isOnContent(float x) {
		// Hit-tests against the moved position, since translationX leaves getLeft and getRight
		// unchanged.
		return x >= aboveView.getLeft() + offset && x < aboveView.getRight() + offset;
	}
}
