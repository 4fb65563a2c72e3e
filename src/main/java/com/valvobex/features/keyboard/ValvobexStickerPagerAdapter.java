/*
 * Splits a sticker pack into keyboard pages of eight stickers. Each page is a grid with its own
 * keyboard adapter over that page's slice, and all pages share one click listener.
 */
package com.valvobex.features.keyboard;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.valvobex.api.ValvobexSticker;
import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.general.ValvobexResources;

import java.util.ArrayList;
import java.util.List;

public class ValvobexStickerPagerAdapter extends PagerAdapter {

	private Activity mActivity;

	// Stickers shown on each keyboard page.
	private static final int NO_OF_EMOTICONS_PER_PAGE = 8;

	private ValvobexStickerClickListener mListener;

	private ValvobexStickerPack stickerPack;
	
	public ValvobexStickerPagerAdapter(Activity activity, ValvobexStickerPack valvobexStickerPack, ValvobexStickerClickListener mListener) {
		this.stickerPack = valvobexStickerPack;
		this.mActivity = activity;
		this.mListener = mListener;
	}

	@Override
	public int getCount() {
		// Rounds up: 17 stickers give 17/8 = 2.125, so 3 pages; an empty pack gives 0 pages.
		return (int) Math.ceil(this.stickerPack.stickers.size()/(double)NO_OF_EMOTICONS_PER_PAGE);
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_sticker_keyboard_page"), null);
		
		// Page p covers indices p*8 to p*8+7; the loop also stops at the end of the list, so page
		// 2 of 17 stickers holds only index 16.
		int initialPosition = position*NO_OF_EMOTICONS_PER_PAGE;

		List<ValvobexSticker> stickersInPage = new ArrayList<ValvobexSticker>();

		for (int i = initialPosition; i < initialPosition+NO_OF_EMOTICONS_PER_PAGE && i < stickerPack.stickers.size(); i++) {
			stickersInPage.add(stickerPack.stickers.get(i));
		}
		
		GridView grid = (GridView) layout.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		
		ValvobexStickerKeyboardAdapter adapter = new ValvobexStickerKeyboardAdapter(mActivity, stickersInPage, position, mListener);
		
		grid.setAdapter(adapter);
		
		((ViewPager) collection).addView(layout);

		// The inflated layout is the page's key object, which isViewFromObject and destroyItem
		// rely on.
		return layout;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check, matching the layout object that instantiateItem returned.
		if (view == object) {
			return true;
		} else {
			return false;
		}
	}
}
