/*
 * Feeds the pack screen's sticker grid, one image per sticker, loaded through the display
 * utilities with a listener obtained for this adapter and its activity. The grid stays empty until
 * the activity hands over the list with setItems.
 */
package com.valvobex.features.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvobex.api.ValvobexSticker;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.List;

public class ValvobexStickerPackAdapter extends BaseAdapter {

	/**
	 * Holds only the holder of the row being bound; it carries no state from one getView call to
	 * the next.
	 */
	private ViewHolder viewHolder;
	private List<ValvobexSticker> items;
	private LayoutInflater inflater;
	private ValvobexStickerPackActivity activity;
	private ValvobexImageRepositoryListener updateListListener;
	
	public ValvobexStickerPackAdapter(ValvobexStickerPackActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_sticker_pack_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Before setItems the adapter reports zero rows, so this guard only covers views requested
		// anyway.
		if (items == null) {
			return convertView;
		}

		ValvobexSticker sticker = items.get(position);

		// When the image is not yet available the old bitmap is cleared, so a recycled cell does
		// not keep showing a previous sticker.
		if(!ValvobexDisplayUtils.getImage(sticker.url, viewHolder.image, updateListListener)) {
			viewHolder.image.setImageBitmap(null);
		}

		return convertView;
	}

	private static class ViewHolder {
		public ImageView image;
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Does not notify; the caller must call notifyDataSetChanged afterwards, as the pack
	 * activity's updateList does.
	 */
	public void setItems(List<ValvobexSticker> aItems) {
		items = aItems;
	}
}
