/*
 * One score label in the progress strip, sized by digit count: setText shows the score at 18dp
 * below 1000, 14dp below 10000 and 11dp otherwise, so 4200 gets 14dp. removeLine hides the
 * connecting dash, and GONE also frees the space it took.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizProgressItem extends LinearLayout {
	private TextView textView;

	public ValvobexQuizProgressItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_progress_item"), this);
		
		textView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimerText"));
	}
	
	public void setText(int score) {
		textView.setText("" + score);
		
		int size = 11;
		if (score < 1000) {
			size = 18;
		} else if (score < 10000) {
			size = 14;
		}
		
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	public void removeLine() {
		findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(GONE);
	}
}
