/*
 * Manages a sticker panel shown as a PopupWindow in place of the soft keyboard under a message
 * EditText. init wires the camera and sticker buttons, sizes the panel, registers a layout
 * listener that measures the soft keyboard, and builds the popup with a toolbar of packs read from
 * ValvobexStickerController. The sticker button switches between the popup and the soft keyboard,
 * and touching the EditText or a shrinking keyboard dismisses the popup. A chosen sticker closes
 * everything, goes to the ValvobexKeyboardListener and is added to the controller's recent pack.
 */
package com.valvobex.features.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvobex.api.ValvobexSticker;
import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexCachedImageFetcher;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageFetcher;
import com.valvobex.utils.ValvobexImageFetcherListener;
import com.valvobex.utils.ValvobexImageUtils;

import java.util.List;

public class ValvobexKeyboardHelper implements ValvobexStickerClickListener{
	/**
	 * Image path returned by openImageIntent when the camera button is pressed; getPhotoFromIntent
	 * reads it later, so it stays null until that button has been used.
	 */
	protected String fileName;
	/**
	 * Set by the global layout listener: true while the hidden part of the screen is more than 100
	 * px.
	 */
	protected boolean isKeyBoardVisible;
	/**
	 * Last measured hidden height, kept so a drop of more than 50 px between two layouts can be
	 * read as the keyboard closing.
	 */
	protected int previousHeightDiffrence;
	/**
	 * Height for both the popup and the keyboardLayout spacer; it stays 0 until a value above 100
	 * reaches changeKeyboardHeight.
	 */
	private int keyboardHeight;
	protected PopupWindow popupWindow;
	private View popUpView;
	private Activity activity;
	private LinearLayout parentLayout, keyboardLayout;
	private ImageButton stickersButton, cameraButton;
	private ValvobexKeyboardListener listener;
	private EditText editText;

	public ValvobexKeyboardHelper(Activity activity, EditText editText, ValvobexKeyboardListener listener) {
		this.activity = activity;
		this.editText = editText;
		this.listener = listener;
	}
	/**
	 * Must run once after the activity's content view holds the looked-up ids; every listener
	 * installed here uses popupWindow, which enablePopUpView creates at the end of this method.
	 */
	public void init(){
		parentLayout = (LinearLayout) activity.findViewById(ValvobexResources.getResourceId("id/valvobexLayout"));
		keyboardLayout = (LinearLayout) activity.findViewById(ValvobexResources.getResourceId("id/scringoLayout2"));
		cameraButton = (ImageButton) activity.findViewById(ValvobexResources.getResourceId("id/scringoButton1"));
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileName = ValvobexImageUtils.openImageIntent(activity);
			}
		});
		stickersButton = (ImageButton) activity.findViewById(ValvobexResources.getResourceId("id/scringoButton2"));
		stickersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening: the popup takes the last known keyboard height. If the soft keyboard is
				// up it already holds that space, so the spacer is hidden; otherwise the spacer is
				// shown to push the content up by the same amount, so the panel does not cover it.
				if(!popupWindow.isShowing()){
					popupWindow.setHeight(keyboardHeight);
					if (isKeyBoardVisible) {
						keyboardLayout.setVisibility(View.GONE);
					}else {
						keyboardLayout.setVisibility(View.VISIBLE);
					}
					popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
					// false shows the keyboard icon, so the next press reads as a return to
					// typing.
					setStickerIcon(false);
				}else {
					// Closing: focus and soft input are requested before dismissing, so the
					// keyboard takes over the space the panel leaves.
					editText.requestFocus();
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);	
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					popupWindow.dismiss();
					setStickerIcon(true);
				}
			}
		});
		// Gives a starting height before the keyboard has ever been measured; it must come before
		// enablePopUpView, which reads keyboardHeight when it builds the popup.
		changeKeyboardHeight((int)activity.getResources().getDimension(ValvobexResources.getResourceId("dimen/valvobex_keyboard_height")));
		checkKeyboardHeight();
		enablePopUpView();
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the field hands input back to the soft keyboard.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					setStickerIcon(true);
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// With no user or an anonymous one, the sign-in dialog is shown and returning
					// true consumes the touch, so the EditText never receives it; otherwise false
					// lets the EditText handle it as usual.
					if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
						ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_message")));
						return true;
					}
				}
				return false;
			}
		});
	}
	/**
	 * Ignores heights of 100 px or less, so neither a small dimension nor a layout pass with the
	 * keyboard closed can shrink the panel; an accepted value also resizes keyboardLayout to full
	 * width by that height.
	 */
	private void changeKeyboardHeight(int height) {
		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			keyboardLayout.setLayoutParams(params);
		}
	}
	
	private void checkKeyboardHeight() {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The hidden height is the root view's height minus the bottom of the visible
				// frame: with a 1920 px root and a visible bottom of 1100 it is 820, so the
				// keyboard counts as visible and 820 becomes keyboardHeight.
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom);
				// A drop of more than 50 px, for example from 820 to 0 when the keyboard closes,
				// also dismisses the sticker panel; a rise never does.
				if (previousHeightDiffrence - heightDifference > 50) {
					popupWindow.dismiss();
					setStickerIcon(true);
				}
				previousHeightDiffrence = heightDifference;
				if (heightDifference > 100) {
					isKeyBoardVisible = true;
					changeKeyboardHeight(heightDifference);
				} else {
					isKeyBoardVisible = false;
				}
			}
		});
	}
	private void enablePopUpView() {
		popUpView = activity.getLayoutInflater().inflate(ValvobexResources.getResourceId("layout/valvobex_keyboard"), null);
		// The last argument makes the popup non-focusable, so the EditText keeps focus while the
		// popup shows; the height given here is reset from keyboardHeight on each open.
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dismissing for any reason also hides the spacer that is shown when the panel
				// opens without the keyboard.
				keyboardLayout.setVisibility(View.GONE);
			}
		});

		setStickerPacks();
	}

	/**
	 * Rebuilds the toolbar from scratch, so it can be called again after packs change: Recent
	 * first, then one button per pack in the controller's list order, then a plus button that
	 * opens the sticker store. The controller's list must be non-null and non-empty, because its
	 * first pack becomes the active one.
	 */
	public void setStickerPacks() {

		List<ValvobexStickerPack> stickerPacks = ValvobexStickerController.instance.getStickerPacks();
		LinearLayout toolbar = (LinearLayout) popUpView.findViewById(ValvobexResources.getResourceId("id/valvobexStickerToolbar"));

		toolbar.removeAllViewsInLayout();
		final View button = activity.getLayoutInflater().inflate(ValvobexResources.getResourceId("layout/valvobex_sticker_toolbar_item"), null);
		ImageView imageView = (ImageView) button.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_icon_recent"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedButton) {
				// Every button is reset before this one is marked, so only one toolbar entry looks
				// selected.
				clearAllStickerPacksBg();

				View layout = clickedButton.findViewById(ValvobexResources.getResourceId("id/scringoLayout4"));
				layout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_sticker_bg_selected"));
				layout.setPadding(0, 0, 0, 0);
				setActivePack(ValvobexStickerController.instance.getRecentStickerPack());
			}
		});
		toolbar.addView(button);
		for (final ValvobexStickerPack stickerPack : stickerPacks) {
			addStickerPack(stickerPack, toolbar);
		}

		final View plusButton = activity.getLayoutInflater().inflate(ValvobexResources.getResourceId("layout/valvobex_sticker_toolbar_item"), null);
		imageView = (ImageView) plusButton.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_icon_plus"));
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ValvobexStickerStoreActivity.class);
				activity.startActivity(intent);
			}
		});
		toolbar.addView(plusButton);

		// The panel starts on the first installed pack, not on Recent.
		setActivePack(stickerPacks.get(0));
	}

	/**
	 * A new adapter is built on every switch, with this helper as its sticker click listener, and
	 * both the pager and the indicator go back to page 0.
	 */
	private void setActivePack(ValvobexStickerPack stickerPack) {
		ViewPager pager = (ViewPager) popUpView.findViewById(ValvobexResources.getResourceId("id/scringoLayout3"));
		ValvobexStickerPagerAdapter adapter = new ValvobexStickerPagerAdapter(activity, stickerPack, this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		ValvobexCirclePageIndicator pageIndicator = (ValvobexCirclePageIndicator) popUpView.findViewById(ValvobexResources.getResourceId("id/valvobexPageIndicator"));
		pageIndicator.setViewPager(pager);
		pageIndicator.setCurrentItem(0);
	}

	private void addStickerPack(final ValvobexStickerPack stickerPack, LinearLayout toolbar) {
		final View button = activity.getLayoutInflater().inflate(ValvobexResources.getResourceId("layout/valvobex_sticker_toolbar_item"), null);

		// The icon loads asynchronously; the callback posts the bitmap through runOnUiThread and
		// captures this pack's own button, so each icon lands in its own toolbar entry.
		ValvobexCachedImageFetcher icon = new ValvobexCachedImageFetcher(activity, stickerPack.icon, new ValvobexImageFetcherListener() {
			@Override
			public void onImageFetched(ValvobexImageFetcher imageFetcher, final Bitmap bitmap) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView imageView = (ImageView) button.findViewById(ValvobexResources.getResourceId("id/scringoImage2"));
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		},false);
		icon.start();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearAllStickerPacksBg();

				View layout = button.findViewById(ValvobexResources.getResourceId("id/scringoLayout4"));
				layout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_sticker_bg_selected"));
				layout.setPadding(0, 0, 0, 0);
				setActivePack(stickerPack);
			}
		});
		toolbar.addView(button);

	}

	/**
	 * Walks every toolbar child, including Recent and plus, so each one must contain
	 * valvobexLayout4.
	 */
	protected void clearAllStickerPacksBg() {
		LinearLayout toolbar = (LinearLayout) popUpView.findViewById(ValvobexResources.getResourceId("id/valvobexStickerToolbar"));
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View button = toolbar.getChildAt(i);
			View layout = button.findViewById(ValvobexResources.getResourceId("id/scringoLayout4"));
			layout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_sticker_bg_normal"));
			layout.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * true means the panel is closed and shows the smiley icon; false means it is open and shows
	 * the keyboard icon.
	 */
	private void setStickerIcon(boolean value) {
		if (value) {
			stickersButton.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_smiley"));
		}else {
			stickersButton.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_keyboard"));
		}
	}
	@Override
	public void stickerClicked(ValvobexSticker sticker) {
		// Order: the panel and the soft keyboard close first, then the listener receives the
		// sticker, and only then is it recorded in the recent pack, which the controller saves to
		// disk when the sticker is new.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			setStickerIcon(true);
		}
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		listener.stickerClicked(sticker);
		ValvobexStickerController.instance.addStickerToRecent(sticker);
	}
	/**
	 * Besides reporting, it closes the panel: it returns true only when the panel was showing and
	 * has now been dismissed, so a caller can treat the action as handled; otherwise it changes
	 * nothing.
	 */
	public boolean isSpecialKeyboardOpen() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			setStickerIcon(true);
			return true;
		}
		return false;
	}
	/**
	 * Resolves the result of the image intent started by the camera button, using the file name
	 * that button stored, at ResizeMode.LARGE.
	 */
	public Bitmap getPhotoFromIntent(Activity activity, Intent data) {
		return ValvobexImageUtils.getPhotoFromIntent(activity, data, ValvobexImageUtils.ResizeMode.LARGE, fileName);
	}
}
