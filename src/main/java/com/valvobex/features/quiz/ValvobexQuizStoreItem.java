/*
 * Displays one coin-store row: it inflates its layout, looked up by resource name, into itself and
 * exposes setters for its description and price text.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizStoreItem extends LinearLayout {

	public ValvobexQuizStoreItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater= LayoutInflater.from(context);
		layoutInflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_store_item"), this);
	}
	
	/**
	 * Each setter looks its view up by resource name on every call, so the inflated layout must
	 * contain both ids.
	 */
	public void setText(final String text) {
		final TextView description = (TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexStoreOptionDescription"));
		description.setText(text);
	}
	
	public void setPrice(final String text) {
		final TextView price = (TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexStoreOptionPrice"));
		price.setText(text);
	}
}
