package com.valvobex.service;

import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores pending JSON requests and starts them when connectivity comes back.
 */
public class ValvobexConnectivityManager {
  /**
   * Shared instance. Its own monitor guards pendingJsonRequests.
   */
  public static ValvobexConnectivityManager instance = new ValvobexConnectivityManager();

  public boolean connectivityOn = true;

  public class ValvobexJsonRequest {
    public String url;
    public ValvobexJsonResponseHandler responseHandler;
  }

  private List<ValvobexJsonRequest> pendingJsonRequests = new ArrayList<ValvobexJsonRequest>();

  /**
   * Queues without checking connectivityOn. The caller decides when a request should wait.
   */
  public void addJsonRequest(String url, ValvobexJsonResponseHandler jsonResponseHandler) {
    ValvobexJsonRequest request = new ValvobexJsonRequest();
    request.url = url;
    request.responseHandler = jsonResponseHandler;

    synchronized (instance) {
      pendingJsonRequests.add(request);
    }
  }

  /**
   * Handle a change in the network
   * 
   * @param connOn whether the network is available
   */
  public void handleConnectivityChange(boolean connOn) {
    synchronized (instance) {
      connectivityOn = connOn;
      // Each queued request gets its own fetcher, then the queue is emptied. Going offline keeps
      // the queue, and adds block while this loop runs.
      if (connectivityOn) {
        // Flush the pending JSON requests
        for (ValvobexJsonRequest request : pendingJsonRequests) {
          ValvobexJsonFetcher jsonFetcher =
              new ValvobexJsonFetcher(request.url, request.responseHandler);
          jsonFetcher.start();
        }
        pendingJsonRequests.clear();
      }
    }
  }
}
