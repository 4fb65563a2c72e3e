package com.valvobex.features.keyboard;

/**
 * The screen side of ValvobexKeyboardHelper: the helper forwards each sticker tap here after
 * recording it as recent. It is the same callback as ValvobexStickerClickListener.
 */
public interface ValvobexKeyboardListener extends ValvobexStickerClickListener {
}
