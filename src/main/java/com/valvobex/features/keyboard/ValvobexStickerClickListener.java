/*
 * Callback a keyboard page uses to report which sticker was tapped.
 */
package com.valvobex.features.keyboard;

import com.valvobex.api.ValvobexSticker;

/**
 * Told when a sticker on a keyboard page is tapped.
 */
public interface ValvobexStickerClickListener {
	
	public void stickerClicked(ValvobexSticker sticker);
}
