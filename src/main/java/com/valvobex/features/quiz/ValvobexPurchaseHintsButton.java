package com.valvobex.features.quiz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexPurchaseHintsButton extends RelativeLayout {

	private static final int MAX_WIDTH = 400;
	
	private ColorStateList text1Colors;
	private ColorStateList text2Colors;
	
	public ValvobexPurchaseHintsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(ValvobexResources.getResourceId("layout/valvobex_purchase_hints_button"), this);
		text1Colors = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"))).getTextColors();
		text2Colors = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"))).getTextColors();
	}

	public void setText(String text) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"));
		textView.setText(text);
	}
	
	public void setPrice(String text) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"));
		textView.setText(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Disabling turns both texts gray, and enabling gives them back their colors from the
		// layout.
		if(!enabled) {
			TextView textView1 = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"));
			textView1.setTextColor(Color.GRAY);

			TextView textView2 = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"));
			textView2.setTextColor(Color.GRAY);
		}
		else {
			((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"))).setTextColor(text1Colors);
			((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"))).setTextColor(text2Colors);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Caps the measured width at MAX_WIDTH pixels and keeps the parent's mode. For example, a
		// spec of 720 AT_MOST becomes 400 AT_MOST, and anything at or below 400 passes through
		// unchanged.
		if(MAX_WIDTH < widthSize)
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, widthMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
