/*
 * Lists the sticker packs returned by the server and opens the pack screen for a tapped row. After
 * the list arrives it asks the store controller for store information on those packs. It redraws
 * the list whenever the sticker controller reports a status change.
 */
package com.valvobex.features.keyboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.List;

public class ValvobexStickerStoreActivity extends ValvobexFeatureActivity implements ValvobexStickerControllerObserver {

	private ValvobexStickerStoreAdapter adapter;
	protected List<ValvobexStickerPack> stickerPacks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_sticker_store"));
		
		ValvobexTitleBar titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_sticker_store")));
		
		// Initialised before the server request, since the reply handler calls
		// ValvobexStickerStoreController.instance.
		ValvobexStickerStoreController.init(this);
		
		ValvobexStickerController.registerObserver(this);
		
		ListView list = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexStickerStoreAdapter(ValvobexStickerStoreActivity.this);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// stickerPacks is set only when the server replies; until then the adapter has no
				// rows to tap.
				ValvobexStickerPack pack = stickerPacks.get(position);
				Intent intent = new Intent(ValvobexStickerStoreActivity.this, ValvobexStickerPackActivity.class);
				// The key must stay "pack"; ValvobexStickerPackActivity reads it back.
				intent.putExtra("pack", pack);
				startActivity(intent);
			}
		});

		ValvobexDisplayUtils.setProgressBar(this, true);
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotStickerPacks(List<ValvobexStickerPack> aStickerPacks) {
				// The activity and the adapter share this same list, so a position in the click
				// handler matches the row tapped.
				stickerPacks = aStickerPacks;
				adapter.setItems(aStickerPacks);
				updateList();
				
				// Status changes later reported to this observer redraw the rows through
				// statusChanged.
				ValvobexStickerStoreController.instance.getStoreInformation(ValvobexStickerStoreActivity.this, aStickerPacks);
			}
		}).getStickerStore();
	}

	private void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexStickerStoreActivity.this, false);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ValvobexStickerController.unregisterObserver(this);
	}

	@Override
	public void statusChanged() {
		// updateList posts to the UI thread and also hides the progress bar again.
		updateList();
	}
}
