/*
 * Fills one page of the sticker keyboard grid: each cell shows one sticker image loaded by a
 * cached fetcher and reports taps to the click listener passed in. The pager adapter builds one
 * instance per page from a slice of the pack, so positions index straight into that slice, and the
 * page number is kept only to be returned by getPageNumber.
 */
package com.valvobex.features.keyboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvobex.api.ValvobexSticker;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexCachedImageFetcher;
import com.valvobex.utils.ValvobexImageFetcher;
import com.valvobex.utils.ValvobexImageFetcherListener;

import java.util.List;

public class ValvobexStickerKeyboardAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int pageNumber;
	private ValvobexStickerClickListener mListener;
	private List<ValvobexSticker> stickers;
	private Activity activity;

	public ValvobexStickerKeyboardAdapter(Activity aActivity,
			List<ValvobexSticker> aItems, int pageNumber,
			ValvobexStickerClickListener aListener) {
		inflater = LayoutInflater.from(aActivity);
		this.pageNumber = pageNumber;
		this.mListener = aListener;
		this.stickers = aItems;
		activity = aActivity;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources
					.getResourceId("layout/valvobex_sticker_pack_item"), null);
		}

		// Position is expected to lie within the page slice, since getCount bounds the grid to the
		// slice size.
		final ValvobexSticker sticker = stickers.get(position);

		final ImageView imageView = (ImageView) convertView
				.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));

		// A new fetcher is started on every bind, including recycled rows. The bitmap is applied
		// through runOnUiThread so the view is touched only on the UI thread, and only while the
		// view is still bound to this sticker.
		imageView.setTag(sticker);
		final ValvobexCachedImageFetcher fetcher = new ValvobexCachedImageFetcher(
				activity, sticker.url, new ValvobexImageFetcherListener() {

					@Override
					public void onImageFetched(ValvobexImageFetcher fetcher,
							final Bitmap bitmap) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reference comparison: a recycled row rebound to another sticker
								// carries a different tag, so a bitmap from this older fetch is
								// dropped instead of overwriting the newer image.
								if (imageView.getTag() != sticker) {
									return;
								}
								imageView.setVisibility(View.VISIBLE);
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}, false);

		fetcher.start();

		// Set anew on every bind so a recycled cell reports the sticker it now shows, not the one
		// it was first created for.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.stickerClicked(sticker);
			}
		});

		return convertView;
	}

	@Override
	public int getCount() {
		return stickers.size();
	}

	@Override
	public ValvobexSticker getItem(int position) {
		return stickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable if the slice changes.
		return position;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
