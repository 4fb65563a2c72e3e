/*
 * Fetches a url's body as text on its own thread and reports it to an optional handler. run
 * creates the connection, and handleResponse sets the timeouts, reads every byte and passes the
 * string on. Subclasses can replace createConnection or handleResponse. Both callbacks run on this
 * fetcher's thread.
 */
package com.valvobex.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class ValvobexUrlFetcher extends Thread{
	/**
	 * Timeouts in milliseconds: 10 s to connect and 60 s of silence while reading.
	 */
	private static final int VALVOBEX_CONNECT_TIMEOUT = 10000;
	private static final int VALVOBEX_READ_TIMEOUT = 60000;

	private String url;
	protected ValvobexUrlResponseHandler jsonResponseHandler = null;
	private String responseStr;
	
	private ValvobexUrlResponseHandler handler=null;

	public ValvobexUrlFetcher(String url, ValvobexUrlResponseHandler handler){
		this.url = url;
		this.handler = handler;
	}

	public void run(){
		try {
			HttpURLConnection ucon = createConnection();
			handleResponse(ucon);
		}catch (IOException e){
			ValvobexLogger.d("UrlFetcher Error(io)");	
			if (handler!=null){
				handler.handleError(this, e);
			}
		}
	}
	
	protected void handleResponse(HttpURLConnection ucon) throws IOException{
		// These take effect because getInputStream, which opens the connection, is called after
		// them.
		ucon.setConnectTimeout(VALVOBEX_CONNECT_TIMEOUT);
		ucon.setReadTimeout(VALVOBEX_READ_TIMEOUT);
		
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is, 8192);
		ByteArrayBuffer baf = new ByteArrayBuffer(1000);
		
		int current = 0;
		while ((current=bis.read()) != -1) {
			baf.append((byte) current);
		}
		// The bytes are decoded with the platform default charset.
		responseStr =new String(baf.toByteArray());
		if (handler!=null){
			handler.handleResponse(this, responseStr);
		}
	}
	
	protected HttpURLConnection createConnection()
		throws MalformedURLException, IOException{
		URL myURL  = new URL(url);
		HttpURLConnection ucon = (HttpURLConnection) myURL.openConnection();		
		return ucon;
	}
	
	public interface ValvobexUrlResponseHandler{
		public void handleResponse(ValvobexUrlFetcher responseFetcher, String responseStr);
		public void handleError(ValvobexUrlFetcher requestFetcher, Exception e);

	}
}
