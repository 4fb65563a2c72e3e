/*
 * Holds one sticker's image URL; it is Serializable because the sticker packs that contain it are
 * stored.
 */
package com.valvobex.api;

import java.io.Serializable;

/*
 * This is a wrapper to represent a sticker of a sticker pack received from valvobex server
 */
public class ValvobexSticker implements Serializable {
	/**
	 * Keep this value unchanged so that stored packs still deserialize.
	 */
	private static final long serialVersionUID = -1873302954416780239L;
	public String url; 								// URL to an image
}
