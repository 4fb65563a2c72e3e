package com.valvobex.api;

import java.io.Serializable;

/*
 * This is a wrapper to represent a location received from valvobex server
 */
public class ValvobexLocation implements Serializable{
	private static final long serialVersionUID = -6852390377339565789L;
	public double longitude;
	public double latitude;
	public double distance;
	
	/**
	 * All values start at 0 until set from server data.
	 */
	public ValvobexLocation() {
		longitude = 0;
		latitude = 0;
		distance = 0;
	}
}
