/*
 * Turns push messages into a system notification that opens the app's launch activity. Chat
 * messages (type "1" or "2") are skipped when a chat with that sender is open. A ValvobexAgent is
 * started in onCreate and stopped in onDestroy. It binds to ValvobexService so that onMessage can
 * ask whether that chat is open. A new registration ID is sent on as the device token, while
 * errors and unregistration are only logged.
 */
package com.valvobex.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexGCMIntentService extends GCMBaseIntentService {

  /**
   * Bound while this service lives, so that it can ask whether the chat with a sender is open.
   */
  private ValvobexAgent valvobexAgent = new ValvobexAgent();

  public ValvobexGCMIntentService() {
    // Passes a one-element sender ID array to the base service.
    super(new String[] {"valvobex"});
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Binding completes asynchronously, so until the service connects, queryIsInChatWithUser
    // returns false and a chat message that arrives early is still notified.
    valvobexAgent.start(this);
  }

  @Override
  public void onDestroy() {
    // The agent is stopped before the base teardown, so its binder observers and screen receiver
    // are removed while this context is still alive.
    valvobexAgent.stop();
    super.onDestroy();
  }
  
  @Override
  protected void onError(Context context, String error) {
    ValvobexLogger.d("GCM Error: " + error);
  }

  @Override
  protected void onMessage(Context arg0, Intent intent) {
    
    
    ValvobexLogger.d("GCM Message: " + intent.getExtras());
    
    String messageType = intent.getStringExtra("messageType");
    String appId = intent.getStringExtra("fromAppId");
    String userId = intent.getStringExtra("fromUserId");
    // Only message types "1" and "2" are checked against the open chat; a missing or other type
    // always goes on to the notification.
    if (messageType != null && (messageType.equals("1") || messageType.equals("2"))) {
      // Check if the user is in chat with this sender
      boolean shouldNotify = false;
      // Goes through the agent's binder to ValvobexService, which asks each registered message
      // observer and returns true at the first one that has this chat open.
      boolean inChatWithUser = valvobexAgent.queryIsInChatWithUser(appId, userId);
      if (!inChatWithUser) {
        shouldNotify = true;
      }
      ValvobexLogger.d("Message from: " + appId + ", " + userId + ", " + messageType);
      if (!shouldNotify) {
        return;
      }
    }

    Context context = getApplicationContext();
    String packageName = this.getPackageName();
    String NOTIFICATION_ICON_RES = "drawable/valvobex_push_notification_icon";
    // getIdentifier with a null type takes the type from the "drawable/" prefix and returns 0 when
    // the app has no such resource.
    int resId = this.getResources().getIdentifier(NOTIFICATION_ICON_RES, null, packageName);
    if (resId == 0) {
      // Fall back to the default icon
      ValvobexResources.instance.initResourceIds(context);
      resId = ValvobexResources.getResourceId("drawable/valvobex_default_push_notification_icon");
    }

    // Create notification
    String appName = intent.getStringExtra("appName");
    String message = intent.getStringExtra("message");
    CharSequence tickerText = new StringBuilder("New message from ").append(appName).toString();
    long when = System.currentTimeMillis();

    CharSequence contentTitle = appName;
    CharSequence contentText = message;

    // Tapping the notification starts whatever activity the package manager reports as this app's
    // launch entry.
    Intent notificationIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
    // With request code 0 and FLAG_IMMUTABLE, a matching existing PendingIntent is reused as it is.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

    // Notification object
    Notification notification = new Notification(resId, tickerText, when);
    // The defaults are ORed, so lights and sound are added to any defaults already set, and
    // vibration is added below only with permission.
    notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
    boolean useVibrator = true;
    // Check if we have permission for vibrator
    int res = this.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE);
    // Vibration is requested only when the app holds VIBRATE.
    if (res == PackageManager.PERMISSION_GRANTED) {
      useVibrator = true;
    } else {
      useVibrator = false;
    }
    if (useVibrator) {
      notification.defaults |= Notification.DEFAULT_VIBRATE;
    }
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel("valvobex_messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
    // recoverBuilder rebuilds a Builder from the notification made above, keeping its icon,
    // ticker, time, defaults and flags. The channel, title, text and tap intent are then set on
    // it, using the channel created on the previous line.
    notification = Notification.Builder.recoverBuilder(context, notification).setChannelId("valvobex_messages").setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The ID is fixed, so each new push replaces the notification already shown instead of adding
    // another.
    notificationManager.notify(2141414, notification);
    
  }

  @Override
  protected void onRegistered(Context context, String id) {
    ValvobexLogger.d("GCM Registered: " + id);
    // The wrapper gets a null listener, so no result of sending the token is handled here.
    new ValvobexProtocolWrapper(null).setDeviceToken(id);
  }

  @Override
  protected void onUnregistered(Context context, String id) {
    ValvobexLogger.d("GCM Unregistered: " + id);
  }
}
