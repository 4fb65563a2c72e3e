/*
 * Downloads one image on its own thread, retrying until a bitmap is decoded or the attempts run
 * out. run drives the loop, getImageFromWeb makes one attempt, and handleResponse hands the bitmap
 * to the listener, or null after the last failure. That call happens on the fetcher thread itself,
 * not the caller's. userData rides along untouched so the listener can read it back.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ValvobexImageFetcher extends Thread{
	/**
	 * Attempts per run and the pause in milliseconds after each failed one, so a total failure
	 * costs 5 attempts and about 1.5 s of sleep.
	 */
	private static final int NUM_RETRIES = 5;
	private static final long RETRY_INTERVAL = 300;
	
	protected ValvobexImageFetcherListener imageFetcherHandler=null;
	protected ImageView imageView=null;
	protected String url;
	protected boolean roundCorners;
	
	private Object userData = null;
	
	public ValvobexImageFetcher(String url, ValvobexImageFetcherListener responseHandler, boolean roundCorners){
		this.imageFetcherHandler =responseHandler;
		this.url = url;
		this.roundCorners = roundCorners;
	}
	
	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	@Override
	public void run(){
		Bitmap bitmap = null;
		int retries = 0;
		
		while(bitmap == null && retries < NUM_RETRIES){
			bitmap = getImageFromWeb();
			if (bitmap != null && roundCorners){
				bitmap = ValvobexImageUtils.getRoundedCornerBitmap(bitmap, 5);
			}
			if (bitmap == null){		
				ValvobexLogger.e("Retrying image: "+url);
				try{	
					Thread.sleep(RETRY_INTERVAL);
				}catch (InterruptedException e){
					ValvobexLogger.e("Image retry sleep exception");
				}
				retries++;
			}
		}
		
        handleResponse(bitmap);	
	}

	protected void handleResponse(Bitmap bitmap) {
		if (imageFetcherHandler!=null){
			imageFetcherHandler.onImageFetched(this, bitmap);	
		}
	}

	protected Bitmap getImageFromWeb() {
		try {
			Bitmap bitmap=null;
			// A null or empty url returns null without touching the network, so run still spends
			// all five attempts and their sleeps on it.
			if (url!=null && !url.equals("")){
				URL tmpUrl= new URL(url);
				URLConnection conn=tmpUrl.openConnection();
				conn.setUseCaches(false);
		        BufferedInputStream bis=new BufferedInputStream(conn.getInputStream(), 8192);
		        bitmap = BitmapFactory.decodeStream(bis);	
		        bis.close();
		        return bitmap;
			}else {
				return null;
			}
		} catch (IOException e) {
			ValvobexLogger.e("Cannot get url content for image", e);
		}
		catch (Throwable e){
			ValvobexLogger.e("Cannot get url content for image", e);
		}
		return null;
	}

}
