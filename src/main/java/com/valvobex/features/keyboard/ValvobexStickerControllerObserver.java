/*
 * A single callback for any sticker pack change. Observers that touch views must move to the UI
 * thread themselves.
 */
package com.valvobex.features.keyboard;

/**
 * Told by ValvobexStickerController when the sticker packs or their install status changed.
 * May be called off the UI thread.
 */
public interface ValvobexStickerControllerObserver {
	
	public void statusChanged();
}
