/*
 * Sends a POST with a raw byte body on the fetcher's thread and leaves the connection setup and
 * the reading of the JSON reply to the superclass. Every failure, checked or not, goes to the
 * handler's handleError along with this fetcher.
 */
package com.valvobex.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class ValvobexPostJsonFetcher extends ValvobexJsonFetcher{
	private byte[] postData;
	public ValvobexPostJsonFetcher(String url, ValvobexJsonResponseHandler jsonResponseHandler, byte[] postData) {
		super(url, jsonResponseHandler);
		this.postData = postData;
	}
	
	
	@Override
	public void run() {
		try{

	        HttpURLConnection connection = createConnection(); 
	        connection.setDoInput(true);
	        connection.setDoOutput(true); 
	        connection.setUseCaches (false); 
	        
	        // Chunked streaming with 20000-byte chunks, and the other settings, must all be set
	        // before getOutputStream opens the connection.
	        connection.setChunkedStreamingMode(20000);
	
	        connection.setRequestMethod("POST");
	        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
	        
	
	        // A null body sends no bytes, but the request is still made.
	        if (postData != null){
		        for (byte b : postData){
		        	outputStream.writeByte(b);
		        }
	        }

			handleResponse(connection);
		} catch (IOException e) {
			jsonResponseHandler.handleError(this, e);
		} catch (JSONException e) {
			jsonResponseHandler.handleError(this, e);
		}
		catch (Throwable e){
			jsonResponseHandler.handleError(this, e);
		}
	}
}
