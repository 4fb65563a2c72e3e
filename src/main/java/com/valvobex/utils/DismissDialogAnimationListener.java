/*
 * Listens for the end of the fade-out that DismissDialogRunnable starts, then cancels and
 * dismisses the dialog it was given. Start and repeat events are ignored.
 */
package com.valvobex.utils;

import android.app.Dialog;
import android.view.animation.Animation;

class DismissDialogAnimationListener implements Animation.AnimationListener {
	final DismissDialogRunnable owner;
  private final Dialog dialog;
  DismissDialogAnimationListener(DismissDialogRunnable owner, Dialog dialog) {
      this.owner = owner;
      this.dialog = dialog;
  }
  public void onAnimationStart(Animation animation) {}
  public void onAnimationRepeat(Animation animation) {}
  public void onAnimationEnd(Animation animation) {
      dialog.cancel();
      dialog.dismiss();
  }
}
