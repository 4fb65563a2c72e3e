package com.valvobex.api;

/*
 * This is a wrapper to represent an application ad received from valvobex server
 */ 
public class ValvobexAppAd
{
	public int id;
	public String name;
	public String description;
	public float rating;
	public String html;
	public String icon; 								// URL to an image
	public String category; 
	public String url;
	public String developer;
	public boolean isFree;
	public String price; 								// Text representing the price
	public String impressUrl; 							// URL to open on impress
	public int installs;
	public int vendor;
	
	/**
	 * id, installs and vendor start at 0. The strings stay null until filled from a server
	 * response.
	 */
	public ValvobexAppAd() 
	{
		id = 0;
		installs = 0;
		vendor = 0;
	}
}
