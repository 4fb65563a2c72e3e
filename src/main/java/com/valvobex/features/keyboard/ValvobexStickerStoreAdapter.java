/*
 * Feeds the store list: each row shows a pack's icon, title, optional subtitle and a buy or
 * install button whose state comes from the sticker controller. Rows are recycled through a holder
 * kept in the view tag, so every bind resets each field it uses. The list stays empty until the
 * store activity calls setItems.
 */
package com.valvobex.features.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.List;

public class ValvobexStickerStoreAdapter extends BaseAdapter {

	/**
	 * Holds only the row being bound and is reassigned on each getView call.
	 */
	private ViewHolder viewHolder;
	private List<ValvobexStickerPack> items;
	private LayoutInflater inflater;
	private ValvobexStickerStoreActivity activity;
	private ValvobexImageRepositoryListener updateListListener;
	
	public ValvobexStickerStoreAdapter(ValvobexStickerStoreActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_sticker_store_item"), null);
			// Lookups happen once per inflated row; later binds reuse the holder stored in the
			// tag.
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
			viewHolder.title = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoText1"));
			viewHolder.subtitle = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoText2"));
			viewHolder.buttonText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoText3"));
			viewHolder.progress = (ProgressBar) convertView.findViewById(ValvobexResources.getResourceId("id/scringoProgress2"));
			viewHolder.button = (RelativeLayout) convertView.findViewById(ValvobexResources.getResourceId("id/scringoButton1"));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Guard for binds before setItems, when getCount is 0.
		if (items == null) {
			return convertView;
		}

		final ValvobexStickerPack pack = items.get(position);

		// A false return means the icon is not ready yet, so the previous pack's icon is cleared
		// from the recycled image view.
		if(!ValvobexDisplayUtils.getImage(pack.icon, viewHolder.image, updateListListener)) {
			viewHolder.image.setImageBitmap(null);
		}
		
		viewHolder.title.setText(pack.title);
		// Null and empty subtitles both hide the view, while the pack screen hides only a null
		// one.
		if(pack.subtitle != null && !pack.subtitle.equals("")) {
			viewHolder.subtitle.setVisibility(View.VISIBLE);
			viewHolder.subtitle.setText(pack.subtitle);
		} else {
			viewHolder.subtitle.setVisibility(View.GONE);
		}
		
		// Same button rules as ValvobexStickerPackActivity.updateButton; keep them matched. Each
		// branch sets visibility, background, enabled state, padding and listener, because rows
		// are recycled.
		ValvobexStickerController.StickerStatus status = ValvobexStickerController.instance.getStatus(pack.id);
		// A null price means no price is known for this product id; the busy branch below uses
		// that to hold paid packs until a price arrives.
		final String price = ValvobexStickerController.instance.getPriceByProductId(pack.productId);
		
		if (status == ValvobexStickerController.StickerStatus.INSTALLED) {
			viewHolder.buttonText.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_installed")));
			viewHolder.progress.setVisibility(View.GONE);
			viewHolder.buttonText.setVisibility(View.VISIBLE);
			viewHolder.button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_black_button"));
			viewHolder.button.setEnabled(false);
			viewHolder.button.setPadding(0, 0, 0, 0);
			viewHolder.button.setOnClickListener(null);
		} else if (status == ValvobexStickerController.StickerStatus.INSTALLING || status == ValvobexStickerController.StickerStatus.GETTING_PRICE || (pack.productId != null && !pack.productId.equals("") && price == null)) {
			viewHolder.progress.setVisibility(View.VISIBLE);
			viewHolder.buttonText.setVisibility(View.GONE);
			viewHolder.button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_blue_button"));
			viewHolder.button.setEnabled(false);
			viewHolder.button.setPadding(0, 0, 0, 0);
			viewHolder.button.setOnClickListener(null);
		} else {
			// A null price reaches this branch only when productId is null or empty, so the free
			// label is shown.
			if (price != null) {
				viewHolder.buttonText.setText(price);
			} else {
				viewHolder.buttonText.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price")));
			}
			viewHolder.button.setEnabled(true);
			viewHolder.progress.setVisibility(View.GONE);
			viewHolder.buttonText.setVisibility(View.VISIBLE);
			viewHolder.button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_blue_button"));
			viewHolder.button.setPadding(0, 0, 0, 0);
			// Pack and price are captured per bind, so a recycled row acts on the pack it
			// currently shows.
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Paid packs go through the store controller with the store activity; free
					// ones are added by id directly.
					if (price != null) {
						ValvobexStickerStoreController.instance
								.buyPack(activity, pack);
					} else {
						ValvobexStickerController.instance.addStickerPack(pack.id);
					}
				}
			});
		}

		return convertView;
	}

	private static class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView subtitle;
		public TextView buttonText;
		public ProgressBar progress;
		public RelativeLayout button;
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
	 * Keeps the caller's list without copying it and does not notify; the activity calls
	 * notifyDataSetChanged through updateList.
	 */
	public void setItems(List<ValvobexStickerPack> aItems) {
		items = aItems;
	}
}
