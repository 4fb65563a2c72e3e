/*
 * Keeps a connection to ValvobexService and passes its callbacks on to client observers. start
 * stores the context, listens for screen on/off, and binds. When the connection arrives, the agent
 * registers itself on the binder as message, feed and banner observer. Screen changes bind and
 * unbind it, and stop removes everything. Because binding is asynchronous, an unbind asked for
 * before the connection arrives is recorded and carried out right after the observers are
 * registered. updateNow and queryIsInChatWithUser go through the binder and do nothing or return
 * false while it is unbound.
 */
package com.valvobex.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.utils.ValvobexLogger;

import java.util.List;

/**
 * Binds a client to ValvobexService while the screen is on and unbinds it while it is off. Service
 * callbacks are forwarded to the one observer of each kind registered here.
 */
public class ValvobexAgent implements ValvobexMessagesObserver, ValvobexScreenListener,
    ValvobexFeedMessagesObserver, ValvobexBannerObserver {

  private Context context;
  static public Activity activity = null;

  /**
   * Each slot holds at most one client observer: registering again replaces it, and a null slot
   * makes the matching callback do nothing or return false.
   */
  private ValvobexMessagesObserver messageObserver;
  private ValvobexBannerObserver bannerObserver;
  private ValvobexFeedMessagesObserver feedMessageObserver;

  /* Banner */
  public void registerBannerObserver(ValvobexBannerObserver bannerObserver) {
    this.bannerObserver = bannerObserver;
  }

  public void unregisterBannerObserver() {
    bannerObserver = null;
  }

  /* Messages */
  public void registerMessageObserver(ValvobexMessagesObserver observer) {
    messageObserver = observer;
  }

  /* Screen */
  private ValvobexScreenBroadcastReceiver receiver;

  private void registerReceiver() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    receiver = new ValvobexScreenBroadcastReceiver(this);
    // Uses the context stored by start, so start must run before this.
    context.registerReceiver(receiver, filter);
  }

  private void unregisterReceiver() {
    // receiver stays null only if start never ran.
    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }
  }

  private ValvobexService.ValvobexBinder binder;
  /**
   * True only between onServiceConnected and the next unbind or disconnect; binder is usable
   * whenever it is non-null.
   */
  private boolean bound;

  private boolean pendingUnbind = false;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service runs in this process, so the IBinder is the ValvobexBinder that
      // ValvobexService.onBind returned.
      binder = ValvobexService.ValvobexBinder.asValvobexBinder(service);
      binder.registerMessageObserver(ValvobexAgent.this);
      binder.registerBannerObserver(ValvobexAgent.this);
      binder.registerFeedMessageObserver(ValvobexAgent.this);
      bound = true;

      // Carries out an unbind that was asked for while this connection was still pending. It runs
      // after registration, so unbind removes the observers just added.
      if (pendingUnbind) {
        pendingUnbind = false;
        unbind();
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // Observers are not unregistered here; clearing binder makes queries return false until the
      // next connection.
      bound = false;
      binder = null;
    }
  };

  private void bind() {
    // Returns early when a connection is already up.
    if (bound) {
      return;
    }
    // A new bind voids an unbind asked for while an earlier connection was still on its way.
    pendingUnbind = false;
    Intent service = new Intent(context, ValvobexService.class);
    // Binding and unbinding both use the application context, so the two calls pair up on the same
    // context.
    context.getApplicationContext().bindService(service, serviceConnection,
        Context.BIND_AUTO_CREATE);
  }

  public void unbind() {
    // When not bound, the else branch only marks the unbind as pending, and onServiceConnected
    // completes it.
    if (bound) {
      bound = false;
      // onServiceConnected registers the observers again when the agent binds anew.
      binder.unregisterMessageObserver(this);
      binder.unregisterFeedMessageObserver(this);
      binder.unregisterBannerObserver(this);
      try {
        // unbindService throws if the connection is not registered with the system; that is logged
        // rather than passed on.
        context.getApplicationContext().unbindService(serviceConnection);
      } catch (Throwable t) {
        ValvobexLogger.e("Trying to unbind an unbound service", t);
      }
    } else {
      pendingUnbind = true;
    }
  }

  public void start(Context context) {
    this.context = context;

    registerReceiver();
    bind();
  }

  public void updateNow() {
    if (binder != null) {
      binder.updateNow();
    }
  }

  public boolean queryIsInChatWithUser(String appId, String userId) {
    if (binder != null) {
      return binder.queryIsInChatWithUser(appId, userId);
    }
    
    return false;
  }

  public void stop() {
    // When still bound, unbind removes the observers again; removing an observer that is absent
    // from the service's lists changes nothing.
    if (binder != null) {
      binder.unregisterMessageObserver(this);
      binder.unregisterFeedMessageObserver(this);
      binder.unregisterBannerObserver(this);
    }
    unbind();
    unregisterReceiver();
  }

  /**
   * ValvobexService calls this on every registered agent, and the answer comes from this agent's
   * single message observer.
   */
  @Override
  public boolean isInChatWithUser(String appId, String userId) {
    if (messageObserver != null) {
      return messageObserver.isInChatWithUser(appId, userId);
    } else {
      return false;
    }
  }

  @Override
  public void onNewFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
    if (feedMessageObserver != null) {
      feedMessageObserver.onNewFeedMessages(messages, likes);
    }

  }

  @Override
  public void onScreenChanged(boolean screenOn) {
    if (screenOn) {
      bind();
    } else {
      unbind();
    }
  }

  @Override
  public void onBanner() {
    if (bannerObserver != null) {
      bannerObserver.onBanner();
    }

  }
}
