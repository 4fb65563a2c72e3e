/*
 * Horizontal scroll view that reports when scrolling comes to rest after the finger lifts. On
 * ACTION_UP it records scrollX, then every 200 ms compares it with the current value and calls the
 * listener once two readings match.
 */
package com.valvobex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ValvobexHorizontalScrollView extends HorizontalScrollView {

	
	public ValvobexHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){   
					startScrollerTask(); 
				}
				// Returning false leaves the event to HorizontalScrollView, so normal scrolling
				// and flinging still work.
				return false;
			}
		});
	}

	private ValvobexHorizontalScrollViewListener listener;

	public void startScrollerTask(){
		initialPosition = getScrollX();
		// Removing any pending check first keeps a single polling chain alive when touches end in
		// quick succession.
		removeCallbacks(scrollerTask);
		postDelayed(scrollerTask, CHECK_INTERVAL);
	}

	public void setListener(ValvobexHorizontalScrollViewListener listener) {
		this.listener = listener;
	}


	public interface ValvobexHorizontalScrollViewListener {
		void onScrollStopped();
	}

	private Runnable scrollerTask = new Runnable() {           
		@SuppressLint("NewApi") public void run() {        
			int newPosition = getScrollX();
			if(initialPosition - newPosition == 0){//has stopped
				if(listener != null){
					listener.onScrollStopped();
				}
			}else{
				initialPosition = getScrollX();
				postDelayed(scrollerTask, CHECK_INTERVAL);
			}
		}
	};

	protected static final long CHECK_INTERVAL = 200;
	protected int initialPosition;

}
