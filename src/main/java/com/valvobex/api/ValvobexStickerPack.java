package com.valvobex.api;

import java.io.Serializable;
import java.util.List;

/*
 * This is a wrapper to represent a sticker pack received from valvobex server
 */
public class ValvobexStickerPack implements Serializable {
	/**
	 * Keep this value unchanged so that stored packs still deserialize.
	 */
	private static final long serialVersionUID = -8193389757950191253L;
	public int id;
	public String title;
	public String subtitle; 						// Description
	public String icon; 							// URL to an image
	public String productId;
	/**
	 * Null until assigned.
	 */
	public List<ValvobexSticker> stickers; 	 		
}
