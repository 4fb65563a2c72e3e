/*
 * Compound hint button whose constructor inflates the hint layout into the view itself; each
 * setter looks up its child by resource id on every call.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexHintButton extends RelativeLayout {

	public ValvobexHintButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(ValvobexResources.getResourceId("layout/valvobex_hint_button"), this);
		
	}

	public void setText(String text) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexHintText"));
		textView.setText(text);
	}
	
	public void setImageResource(int resId) {
		ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexHintImage"));
		imageView.setImageResource(resId);
	}

	public void setCoins(int coins) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexHintCoins"));
		textView.setText(String.valueOf(coins));
	}
	
	public void setButtonEnabled(boolean enabled) {
		
		// Enabling here only hides the overlay layer and disabling only shows it; the view's own
		// enabled state and its clicks are left unchanged.
		View overlayLayout = findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout"));
		if(enabled) {
			overlayLayout.setVisibility(View.GONE);
		}
		else {
			overlayLayout.setVisibility(View.VISIBLE);
		}
	}
	
}
