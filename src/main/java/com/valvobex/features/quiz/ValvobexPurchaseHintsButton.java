/*
 * Compound button for buying hints, with a title text and a price text. The constructor inflates
 * the layout and saves both texts' color lists from it, so setEnabled(true) can restore them after
 * setEnabled(false) has painted both gray. onMeasure caps the width the parent offers.
 */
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
	
	/**
	 * Captured once from the inflated layout; colors set on the texts later are not tracked here.
	 */
	private ColorStateList titleColors;
	private ColorStateList priceColors;
	
	public ValvobexPurchaseHintsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(ValvobexResources.getResourceId("layout/valvobex_purchase_hints_button"), this);
		titleColors = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"))).getTextColors();
		priceColors = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"))).getTextColors();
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
			TextView titleView = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"));
			titleView.setTextColor(Color.GRAY);

			TextView priceView = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"));
			priceView.setTextColor(Color.GRAY);
		}
		else {
			((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText1"))).setTextColor(titleColors);
			((TextView)findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"))).setTextColor(priceColors);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// A width size above 400 is replaced by 400 and keeps its mode, so an EXACTLY 720 spec
		// becomes EXACTLY 400. A size of 300 passes through unchanged, and all sizes are in
		// pixels.
		if(MAX_WIDTH < widthSize)
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, widthMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
