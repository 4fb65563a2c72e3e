/*
 * Compound answer button for a quiz question, with its width capped at 800 pixels through the
 * measure spec. Callers mark it correct or wrong by its background, grey it out with a disabled
 * overlay, and reveal the share of players who picked this answer. That last step reads the answer
 * object from the view's tag, which the caller must set first.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexQuiz;
import com.valvobex.general.ValvobexResources;

public class ValvobexQuizAnswerButton extends RelativeLayout {

	private static final int MAX_WIDTH = 800;
	
	public ValvobexQuizAnswerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_button"), this);
		
	}

	public void setText(String text) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonText"));
		textView.setText(text);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// A 1080-pixel offer becomes 800 with the same mode; anything up to 800 passes through
		// unchanged.
		if(MAX_WIDTH < widthSize)
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, widthMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setEnabled(boolean enabled) {
		View disabledView = findViewById(ValvobexResources.getResourceId("id/valvobexQuizDisabled"));
		if(!enabled) {
			disabledView.setVisibility(View.VISIBLE);
		}
		else {
			disabledView.setVisibility(View.GONE);
		}
		super.setEnabled(enabled);
	}

	public void setCorrectMode(boolean isCorrect) {
		View quizButtonLayout = findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonLayout"));
		if(!isCorrect) {
			quizButtonLayout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_button_red_big_normal"));
		}
		else {
			quizButtonLayout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_button_green_normal"));
		}
		// setBackgroundResource can take padding from the new drawable, so padding is reset to
		// zero to keep the content in place.
		quizButtonLayout.setPadding(0, 0, 0, 0);
	}

	public void showHint(boolean showHint) {
		TextView percentTextView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonPercent"));
		ImageView percentImageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonPercentImage"));

		if(!showHint) {
			percentTextView.setVisibility(View.GONE);
			percentImageView.setVisibility(View.GONE);
		}
		else {
			// The tag must hold this button's answer; with no tag set, reading hits fails.
			ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer) getTag();
			percentTextView.setVisibility(View.VISIBLE);
			percentImageView.setVisibility(View.VISIBLE);
			percentTextView.setText(answer.hits + "%");
			int buttonWidth = getWidth();
			// The bar width is the button width scaled by hits as a percentage, truncated, so 601
			// pixels at 35 gives 210. Before layout getWidth returns 0, which gives a bar of zero
			// width.
			int percentWantedWidth = (buttonWidth*answer.hits)/100;
			LayoutParams params = (LayoutParams)percentImageView.getLayoutParams();
			params.width = percentWantedWidth;
			percentImageView.setLayoutParams(params);
		}
	}
	
}
