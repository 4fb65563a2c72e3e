/*
 * Runs two repeating loops on a Handler, one polling the server for updates and one showing
 * banners, and passes results to controllers and bound observers. onCreate sets up the controller,
 * starts both loops and listens for connectivity changes, which it hands to
 * ValvobexConnectivityManager. Each doUpdate sends the stored change numbers, the chatroom topic
 * and an occasional location fix to ValvobexProtocolWrapper.update. The listener stores the
 * returned numbers and user stats in ValvobexPreferences, passes messages, feed and topics to the
 * controllers, and schedules the next poll. Clients bind to get a ValvobexBinder that adds or
 * removes them in three observer lists. Each list is locked on itself. onDestroy cancels both
 * loops and sets destroyed, so late callbacks do not reschedule.
 */
package com.valvobex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValvobexService extends Service {
  /**
   * Created when the service is constructed, on the main thread, so updateTask and bannerTask both
   * run there.
   */
  private Handler handler = new Handler();
  private IntentFilter networkStateChangedFilter;
  private BroadcastReceiver networkStateIntentReceiver;

  /**
   * Each list is locked on itself by the binder methods and by queryIsInChatWithUser and
   * showBanner.
   */
  private List<ValvobexMessagesObserver> messagesObservers = new ArrayList<ValvobexMessagesObserver>();
  private List<ValvobexBannerObserver> bannerObservers = new ArrayList<ValvobexBannerObserver>();
  private List<ValvobexFeedMessagesObserver> feedMessagesObservers =
      new ArrayList<ValvobexFeedMessagesObserver>();

  /**
   * Timeouts in ms. For example, LOCATION_UPDATE_INTERVAL is 5*60*1000 = 300000 ms, or 5 minutes.
   */
  private static final int UPDATE_TIMEOUT = 10 * 1000;
  private static final int UPDATE_ERROR_TIMEOUT = 3 * 1000;
  private static final int BANNER_ERROR_TIMEOUT = 7 * 1000;
  private static final int LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000;

  private Runnable updateTask = new Runnable() {
    @Override
    public void run() {
      doUpdate();
    }};

  private Runnable bannerTask = new Runnable() {

    @Override
    public void run() {
      doShowBanner();
    }};

  /**
   * Set just before a request is sent and cleared only by updateLater. While it is set, doUpdate
   * and updateNow skip, so at most one update request is in flight.
   */
  private boolean updatePending = false;
  private boolean destroyed = false;
  /**
   * The first banner run that has app data only schedules the next one, so the first banner
   * appears one showInterval later.
   */
  private boolean bannerFirstTime = true;
  /**
   * Time of the last location read; null forces a read on the first full update.
   */
  private Date lastLocationTime = null;

  /**
   * Methods that allow outside clients to talk to the service.
   */
  public static final class ValvobexBinder extends Binder {
    ValvobexService instance;

    ValvobexBinder(ValvobexService instance) {
      this.instance = instance;
    }

    public static ValvobexBinder asValvobexBinder(IBinder binder) {
      // Returns null for any IBinder that is not this local class.
      if (binder instanceof ValvobexBinder) {
        return (ValvobexBinder) binder;
      }

      return null;
    }

    public boolean queryIsInChatWithUser(String appId, String userId) {
      return instance.queryIsInChatWithUser(appId, userId);
    }

    public void updateNow() {
      instance.updateNow();
    }

    public void registerMessageObserver(ValvobexMessagesObserver observer) {
      synchronized (instance.messagesObservers) {
        instance.messagesObservers.add(observer);
      }
    }

    public void unregisterMessageObserver(ValvobexMessagesObserver observer) {
      synchronized (instance.messagesObservers) {
        instance.messagesObservers.remove(observer);
      }
    }

    public void registerFeedMessageObserver(ValvobexFeedMessagesObserver observer) {
      synchronized (instance.feedMessagesObservers) {
        instance.feedMessagesObservers.add(observer);
      }
    }

    public void unregisterFeedMessageObserver(ValvobexFeedMessagesObserver observer) {
      synchronized (instance.feedMessagesObservers) {
        instance.feedMessagesObservers.remove(observer);
      }
    }

    public void registerBannerObserver(ValvobexBannerObserver observer) {
      synchronized (instance.bannerObservers) {
        instance.bannerObservers.add(observer);
      }
    }

    public void unregisterBannerObserver(ValvobexBannerObserver observer) {
      synchronized (instance.bannerObservers) {
        instance.bannerObservers.remove(observer);
      }
    }
  }

  @Override
  public void onCreate() {
    // Controller setup runs before startTasks, since doUpdate waits for
    // ValvobexController.instance.initialized.
    ValvobexController.init(this, false, null);
    // Called before startTasks, since doUpdate keeps postponing until
    // ValvobexController.instance.initialized is true.
    ValvobexController.instance.getAppData();

    startTasks();
    initConnectivity();
  }

  private void initConnectivity() {
    // Create broadcast receiver for network state change
    networkStateChangedFilter = new IntentFilter();
    networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    networkStateIntentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          try {
            ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm.getActiveNetworkInfo();
            boolean connOn;
            // No active network counts as offline; a later true value makes
            // ValvobexConnectivityManager start its queued JSON requests.
            if (net == null) {
              connOn = false;
            } else {
              connOn = net.isAvailable();
            }
            ValvobexConnectivityManager.instance.handleConnectivityChange(connOn);
          } catch (SecurityException e) {
            // Thrown when the app lacks ACCESS_NETWORK_STATE
            ValvobexLogger
            .e("The AndroidManifest.xml does not have the android.permission.ACCESS_NETWORK_STATE. "
                + "See the How-To section under Resources in http://dev.sdkvendor.example");
          }
        }
      }
    };
    this.registerReceiver(networkStateIntentReceiver, networkStateChangedFilter);
  }

  public void updateNow() {
    // While a request is in flight this is ignored, and that request's callback schedules the next
    // poll after UPDATE_TIMEOUT.
    if (!updatePending) {
      updateLater(0);
    }
  }

  private void startTasks() {
    updateNow();
    // The banner loop starts at once but only checks for app data on its first run.
    showBannerLater(0);
  }

  @Override
  public void onDestroy() {
    // The receiver is unregistered and both tasks are cancelled. destroyed then stops any
    // in-flight response or retry from posting them again.
    this.unregisterReceiver(networkStateIntentReceiver);

    handler.removeCallbacks(updateTask);
    handler.removeCallbacks(bannerTask);
    destroyed = true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ValvobexBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning false means the system does not call onRebind when clients bind again.
    return false;
  }

  private void doUpdate() {
    if (updatePending) {
      // Single main process update
      return;
    }

    // Posted to the handler rather than called directly, so initInstances runs after this pass on
    // every attempt, including postponed ones.
    handler.post(new Runnable() {

      @Override
      public void run() {
        ValvobexHelper.initInstances();
      }
    });


    // The update is postponed every UPDATE_ERROR_TIMEOUT (3000 ms) until the controller is
    // initialized and a non-empty user ID is stored.
    if (!ValvobexController.instance.initialized
        || ValvobexPreferences.instance.userInfo.userId == null
        || ValvobexPreferences.instance.userInfo.userId.equals("")) {
      // Postpone...
      if (!destroyed) {
        updateLater(UPDATE_ERROR_TIMEOUT);
      }
      return;
    }
    ValvobexLocation curLocation = null;
    // Periodically update current location
    if (lastLocationTime == null
        || (System.currentTimeMillis() - lastLocationTime.getTime()) > LOCATION_UPDATE_INTERVAL) {
      // The timestamp is set before the read, so a read that yields null still waits the full
      // interval before the next try.
      lastLocationTime = new Date();
      curLocation = ValvobexLocationUtils.getCurrentLocation(this);
    }
    Double longitude = null;
    Double latitude = null;
    if (curLocation != null) {
      longitude = curLocation.longitude;
      latitude = curLocation.latitude;
    }
    updatePending = true;
    new ValvobexProtocolWrapper(new ValvobexEventListener() {
      @Override
      public void gotUpdate(List<ValvobexMessage> messages, int messagesChangeNumber,
          List<ValvobexFeedMessage> feedMessages, int feedChangeNumber,
          List<ValvobexLikeObject> likes, int likesChangeNumber, List<ValvobexTopic> topics,
          int topicsChangeNumber, ValvobexTopic topic, int topicChangeNumber, Integer nFollowers,
          Integer coins, Float score) {
        // -1 means unchanged. Only the messages number is followed by write() here; feed, likes
        // and topics numbers are set in memory only.
        if (messagesChangeNumber != -1) {
          ValvobexPreferences.instance.userInfo.messagesChangeNumber = messagesChangeNumber;
          ValvobexPreferences.instance.write();
        }
        if (feedChangeNumber != -1) {
          ValvobexPreferences.instance.userInfo.feedChangeNumber = feedChangeNumber;
        }
        if (likesChangeNumber != -1) {
          ValvobexPreferences.instance.userInfo.likesChangeNumber = likesChangeNumber;
        }
        if (topicsChangeNumber != -1) {
          ValvobexPreferences.instance.userInfo.topicsChangeNumber = topicsChangeNumber;
        }
        if (messages != null) {
          ValvobexInboxController.instance.onNewMessages(messages);
        }
        if (feedMessages != null || likes != null) {
          ValvobexFeedController.instance.onNewMessages(feedMessages, likes);
        }
        // If our chatroom changed, notify observers
        if (topics != null) {
          ValvobexChatroomController.instance.onNewTopics(topics);
        }
        if (topic != null) {
          ValvobexChatroomController.instance.onTopicUpdate(topic, topicChangeNumber);
        }
        // Comparing first means write() and the observer notification happen only when the value
        // actually changes; coins and score below work the same way.
        if (nFollowers != null
            && ValvobexPreferences.instance.user.numFollowers != nFollowers.intValue()) {
          ValvobexPreferences.instance.user.numFollowers = nFollowers;
          ValvobexPreferences.instance.write();
          ValvobexFriendsController.notifyFollowersObservers();
        }
        if (coins != null && ValvobexPreferences.instance.user.coins != coins.intValue()) {
          ValvobexPreferences.instance.user.coins = coins;
          ValvobexPreferences.instance.write();
          ValvobexController.notifyUserScoreCoinsObservers();
        }
        if (score != null && ValvobexPreferences.instance.user.score != score.floatValue()) {
          ValvobexPreferences.instance.user.score = score;
          ValvobexPreferences.instance.write();
          ValvobexController.notifyUserScoreCoinsObservers();
        }

        // Runs after all the dispatches above, once per successful update.
        ValvobexInboxController.instance.onUpdateDone();

        if (!destroyed) {
          updateLater(UPDATE_TIMEOUT);
        }
      }

      @Override
      public void onError(String error) {
        // A failed request waits the same UPDATE_TIMEOUT as a successful one, not
        // UPDATE_ERROR_TIMEOUT.
        if (!destroyed) {
          updateLater(UPDATE_TIMEOUT);
        }
      }
    }).update(ValvobexPreferences.instance.userInfo.messagesChangeNumber,
        ValvobexPreferences.instance.userInfo.feedChangeNumber,
        ValvobexPreferences.instance.userInfo.likesChangeNumber,
        ValvobexPreferences.instance.userInfo.topicsChangeNumber,
        ValvobexChatroomController.instance.getTopicId(),
        ValvobexChatroomController.instance.getTopicChangeNumber(), longitude, latitude);
  }

  private void doShowBanner() {

    // Without application data, the check repeats every BANNER_ERROR_TIMEOUT (7000 ms) until the
    // service is destroyed.
    if (ValvobexController.isGotApplicationData()) {
      if (!ValvobexPreferences.instance.applicationData.bannerEnabled
          || ValvobexPreferences.instance.applicationData.bannerData.showInterval == 0) {
        return;
      }
      // Banner repeats on its own loop
      if (!bannerFirstTime) {
        // Ask the observers to show the banner
        showBanner();
      } else {
        bannerFirstTime = false;
      }


      // showInterval is in seconds: 30 gives 30000 ms, and 1.5 gives 1500 ms; the int cast drops
      // any fraction of a millisecond.
      showBannerLater((int) (ValvobexPreferences.instance.applicationData.bannerData.showInterval
          * 1000f));
    } else {

      if (!destroyed) {
        showBannerLater(BANNER_ERROR_TIMEOUT);
      }
    }
  }

  private void updateLater(int timeOut) {
    // Clears updatePending so the scheduled doUpdate can send, and removes any queued updateTask
    // so only one is ever waiting.
    updatePending = false;
    handler.removeCallbacks(updateTask, null);
    handler.postDelayed(updateTask, timeOut);
  }

  private void showBannerLater(int timeOut) {
    // Removing first keeps at most one bannerTask queued.
    handler.removeCallbacks(bannerTask, null);
    handler.postDelayed(bannerTask, timeOut);
  }

  public boolean queryIsInChatWithUser(String appId, String userId) {
    synchronized (messagesObservers) {
      // Returns true at the first observer that reports the chat as open.
      for (ValvobexMessagesObserver observer : messagesObservers) {
        if (observer.isInChatWithUser(appId, userId)) {
          return true;
        }
      }
    }

    return false;
  }

  private void showBanner() {

    synchronized (bannerObservers) {
      // Observers are called on the handler thread while the list lock is held.
      for (ValvobexBannerObserver observer : bannerObservers) {
        observer.onBanner();
      }
    }

  }
}
