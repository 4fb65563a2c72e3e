/*
 * Posted with a delay by displayCheckDialog; when run, it starts a 200 ms fade-out, and the
 * attached listener closes the dialog when the fade ends.
 */
package com.valvobex.utils;

import android.app.Dialog;
import android.view.animation.AlphaAnimation;

import com.valvobex.general.ValvobexResources;

class DismissDialogRunnable implements Runnable {
	private final Dialog dialog;

	DismissDialogRunnable(Dialog dialog) {
		this.dialog = dialog;
	}

	public void run() {
		// fade the check layout out, then close the dialog
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(200);
		anim.setAnimationListener(new DismissDialogAnimationListener(this, dialog));
		// The dialog's content must include valvobexCheckLayout, or findViewById returns null and
		// this call throws.
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckLayout")).startAnimation(anim);
	}
}
