/*
 * Builds a FrameLayout that holds the icon, centred, and the badge, pinned top-right. They are
 * added in that order so the badge draws over the icon. The constructor loads resource ids before
 * any lookup and sets the icon at the end.
 */
package com.valvobex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * The button that opens the panel: the configured activation icon with a badge of new items in
 * its top corner. The badge looks like the title bar's one.
 */
public class ValvobexActivationButton extends FrameLayout {

	private ImageView icon;
	private TextView badge;

	public ValvobexActivationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must run before the getResourceId calls below, which look ids up by name.
		ValvobexResources.instance.initResourceIds(context);

		icon = new ImageView(context);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		badge = new TextView(context);
		badge.setGravity(Gravity.CENTER);
		badge.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge"));
		badge.setTextColor(Color.rgb(102, 102, 102));
		badge.setShadowLayer(1, 0, 2, Color.rgb(255, 255, 255));
		// Hidden until setBadge gets a count other than zero.
		badge.setVisibility(View.GONE);
		addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setIcon();
	}

	/**
	 * Shows the activation icon chosen with ValvobexController.setIcon.
	 */
	public void setIcon() {
		icon.setImageResource(ValvobexResources.getResourceId(ValvobexDisplayUtils.getIcon()));
	}

	/**
	 * A count of zero hides the badge.
	 */
	public void setBadge(int count) {
		if (count == 0) {
			badge.setVisibility(View.GONE);
		} else {
			// Uses the title bar's formatter, so both badges write a count the same way.
			badge.setText(ValvobexTitleBar.getBadgeString(count));
			badge.setVisibility(View.VISIBLE);
		}
	}
}
