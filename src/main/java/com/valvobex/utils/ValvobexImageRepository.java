/*
 * Caches downloaded bitmaps by url and keeps at most one fetch per url running. getImage with a
 * listener returns a cached bitmap at once; on a miss it returns null and either starts a
 * ValvobexImageFetcher or queues the listener behind the running one. onImageFetched runs on the
 * fetcher thread and stores and announces the result. Every method synchronizes on the one shared
 * instance.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexImageRepository implements ValvobexImageFetcherListener {
	public static ValvobexImageRepository instance = new ValvobexImageRepository();
	
	private Map<String,Bitmap> images = new HashMap<String,Bitmap>();
	private Map<String,List<ValvobexImageRepositoryListener>> pendingImages =
		new HashMap<String, List<ValvobexImageRepositoryListener>>();
	
	private ValvobexImageRepository(){
		
	}
	
	public synchronized Bitmap getImage(String url){		
		if (url == null || url.equals("")) return null;

		if (images.containsKey(url)){
			return images.get(url);
		}		
		
		return null;
	}	
	
	public synchronized Bitmap getImage(String url, boolean roundCorners,
			ValvobexImageRepositoryListener listener)
	{
		if (url == null || url.equals("")) return null;

		if (images.containsKey(url)){
			return images.get(url);
		}
		if (pendingImages.containsKey(url)){
			if(listener != null)
				pendingImages.get(url).add(listener);
		}
		else{
			pendingImages.put(url, new ArrayList<ValvobexImageRepositoryListener>());
			ValvobexImageFetcher imageFetcher = 
					new ValvobexImageFetcher(url, this, roundCorners);
			// The first caller's listener travels on the fetcher as userData, not in the pending
			// list, which starts empty and only collects later callers.
			imageFetcher.setUserData(listener);
			imageFetcher.start();
		}
		
		return null;
	}

	public synchronized void onImageFetched(ValvobexImageFetcher imageFetcher, Bitmap bitmap) {
		List<ValvobexImageRepositoryListener> pendingListeners = 
			pendingImages.get(imageFetcher.url);
		pendingImages.remove(imageFetcher.url);
		
		// On a failed fetch the url has already left the pending map, so the next request starts a
		// new fetch; no listener is called.
		if(bitmap == null) return;
		
		images.put(imageFetcher.url, bitmap);
		ValvobexImageRepositoryListener listener = (ValvobexImageRepositoryListener)imageFetcher.getUserData();
		if(listener != null)
			listener.onImageFetched();
		
		if(pendingListeners != null){
			for(ValvobexImageRepositoryListener pendingListener : pendingListeners){
				pendingListener.onImageFetched();
			}
		}
	}
}
