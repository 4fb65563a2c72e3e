/*
 * Shows one sticker pack: it starts from the pack passed in the intent, fills the header and icon
 * at once, then asks the server for the full pack and fills the sticker grid when the reply
 * arrives. A buy or install button reflects the sticker controller's status for the pack and the
 * price known for its product id, and is redrawn whenever the controller reports a change. The
 * activity registers as an observer in onCreate and unregisters in onDestroy, and callbacks post
 * to the UI thread before touching views.
 */
package com.valvobex.features.keyboard;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexStickerPackActivity extends ValvobexFeatureActivity implements ValvobexStickerControllerObserver {

	protected ValvobexStickerPack pack;
	private ValvobexStickerPackAdapter adapter;
	private ImageView iconView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_sticker_pack"));

		// Registered before the first updateButton call, so a status change after the initial draw
		// still triggers a redraw; onDestroy removes the registration.
		ValvobexStickerController.registerObserver(this);
		
		// Requires the intent to carry a serializable ValvobexStickerPack under "pack", as the
		// store activity puts it.
		pack = (ValvobexStickerPack) getIntent().getExtras().getSerializable("pack");
		
		ValvobexTitleBar titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_sticker_pack")));
		
		GridView list = (GridView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexStickerPackAdapter(ValvobexStickerPackActivity.this);
		list.setAdapter(adapter);
		
		TextView title = (TextView) findViewById(ValvobexResources.getResourceId("id/scringoText1"));
		title.setText(pack.title);
		
		TextView subtitle = (TextView) findViewById(ValvobexResources.getResourceId("id/scringoText2"));
		// Only null hides the subtitle; an empty string leaves the view visible.
		if (pack.subtitle != null) {
			subtitle.setText(pack.subtitle);
			subtitle.setVisibility(View.VISIBLE);
		} else {
			subtitle.setVisibility(View.GONE);
		}
		
		iconView = (ImageView) findViewById(ValvobexResources.getResourceId("id/scringoImage2"));
		// If the icon is not ready, the listener runs getImage again on the UI thread once it is,
		// passing null so the second call registers no further listener.
		ValvobexDisplayUtils.getImage(pack.icon, iconView, new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.getImage(pack.icon, iconView, null);			
					}
				});
			}
		});
		
		// Drawn from the controller's current state, before the server reply arrives.
		updateButton();
		
		// The progress bar stays on until updateList runs after the pack arrives.
		ValvobexDisplayUtils.setProgressBar(this, true);
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotStickerPack(ValvobexStickerPack aPack) {
				// Icon and stickers are copied into the pack object that the button actions use,
				// and the same sticker list becomes the adapter's data.
				pack.icon = aPack.icon;
				pack.stickers = aPack.stickers;
				adapter.setItems(aPack.stickers);
				// Called from the network callback, so updateList posts the refresh to the UI
				// thread.
				updateList();
			}
		}).getStickerPack(pack.id);
	}

	/**
	 * Picks one of three button states. Installed: black, disabled, labelled as installed. Busy:
	 * spinner and disabled, while installing, while fetching a price, or when the pack has a
	 * non-empty product id but no price yet. Otherwise the button is enabled and shows the price
	 * or the free label. Example: productId set and price null gives the spinner; productId null
	 * and price null gives the free label, and a tap adds the pack directly.
	 */
	private void updateButton() {
		TextView buttonText = (TextView) findViewById(ValvobexResources.getResourceId("id/scringoText3"));
		ProgressBar buttonProgress = (ProgressBar) findViewById(ValvobexResources.getResourceId("id/scringoProgress2"));
		RelativeLayout button = (RelativeLayout) findViewById(ValvobexResources.getResourceId("id/scringoButton1"));
		
		ValvobexStickerController.StickerStatus status = ValvobexStickerController.instance.getStatus(pack.id);
		final String price = ValvobexStickerController.instance.getPriceByProductId(pack.productId);
		
		if (status == ValvobexStickerController.StickerStatus.INSTALLED) {
			buttonText.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_installed")));
			buttonProgress.setVisibility(View.GONE);
			buttonText.setVisibility(View.VISIBLE);
			button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_black_button"));
			button.setEnabled(false);
			button.setPadding(0, 0, 0, 0);
			button.setOnClickListener(null);
		} else if (status == ValvobexStickerController.StickerStatus.INSTALLING || status == ValvobexStickerController.StickerStatus.GETTING_PRICE || (pack.productId != null && !pack.productId.equals("") && price == null)) {
			buttonProgress.setVisibility(View.VISIBLE);
			buttonText.setVisibility(View.GONE);
			button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_blue_button"));
			button.setEnabled(false);
			button.setPadding(0, 0, 0, 0);
			button.setOnClickListener(null);
		} else {
			if (price != null) {
				buttonText.setText(price);
			} else {
				buttonText.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price")));
			}
			buttonProgress.setVisibility(View.GONE);
			buttonText.setVisibility(View.VISIBLE);
			button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_blue_button"));
			button.setEnabled(true);
			button.setPadding(0, 0, 0, 0);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A known price means a paid pack, bought through the store controller; with
					// no price the pack is free and is added straight to the sticker controller by
					// id.
					if (price != null) {
						ValvobexStickerStoreController.instance
								.buyPack(ValvobexStickerPackActivity.this, pack);
					} else {
						ValvobexStickerController.instance.addStickerPack(pack.id);
					}
				}
			});
		}
	}
	
	private void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexStickerPackActivity.this, false);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ValvobexStickerController.unregisterObserver(this);
	}

	/**
	 * Posts the redraw to the UI thread, because updateButton touches views and the caller's
	 * thread is not assumed.
	 */
	@Override
	public void statusChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateButton();
			}
		});
	}
}
