/*
 * Wraps the Kiip rewards SDK so the app can start and end sessions and record moments through one
 * class. Every entry point first asks ValvobexKiipPluginChecker whether the SDK classes are
 * present, and returns early if they are not. Either initApp or initAppWithValvobexCredentials
 * must run first with the Application. That sets the shared static initialized flag and the SDK
 * instance. Only after that can the per-activity init attach a headless KiipFragmentCompat, which
 * shows the poptarts returned by session start or a saved moment.
 */
package com.valvobex.plugins.kiip;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;

import java.util.LinkedList;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class ValvobexKiipPlugin {

  /**
   * Tag the fragment is added under, so the same fragment can be found again after the activity is
   * recreated.
   */
  private static final String VALVOBEX_KIIP_TAG =
      "valvobex_kiip_fragment_tag";

  /**
   * Static, so every plugin instance shares it; only the two initApp methods set it, and nothing
   * clears it.
   */
  private static boolean initialized = false;

  private KiipFragmentCompat mKiipFragment;
  private FragmentActivity activity;

  public void init(Activity activity, Bundle savedInstanceState) {
    // Does nothing until an initApp method has set initialized, so the order of calls matters.
    if (!ValvobexKiipPluginChecker.isValid() || !initialized) {
      return;
    }
    if (activity instanceof FragmentActivity) {
      FragmentActivity fragmentActivity = (FragmentActivity)activity;
      this.activity = fragmentActivity;
      // A non-null bundle means the activity is being recreated and the fragment manager still
      // holds the earlier fragment; adding another would put two under one tag. The lookup can
      // still return null, and poptarts are then not shown.
      if (savedInstanceState != null) {
        mKiipFragment = (KiipFragmentCompat) fragmentActivity.getSupportFragmentManager()
            .findFragmentByTag(VALVOBEX_KIIP_TAG);
      } else {
        mKiipFragment = new KiipFragmentCompat();
        fragmentActivity.getSupportFragmentManager()
            .beginTransaction()
            .add(mKiipFragment, VALVOBEX_KIIP_TAG)
            .commit();
      }
    } else {
      // The activity field keeps its previous value, null on a first call, so saveMoment will
      // return without doing anything.
      ValvobexLogger.e("You should extend the FragmentActivity in order" +
          " to work with the reward system");
    }
  }

  public void startSession()
  {
    if (!ValvobexKiipPluginChecker.isValid() || !initialized) {
      return;
    }
    try {
      Kiip.getInstance().startSession(new Kiip.Callback() {
        @Override
        public void onFailed(Kiip kiip, Exception e) {
          ValvobexLogger.e("Failed to start session", e);
        }

        @Override
        public void onFinished(Kiip kiip, Poptart poptart) {
          // Null when init was skipped or the lookup found nothing; the poptart is then dropped.
          if (mKiipFragment != null) {
            mKiipFragment.showPoptart(poptart);
          }
          return;
        }
      });
    } catch (Throwable t) {
      // Any Throwable from getInstance or startSession is logged here and not rethrown.
      ValvobexLogger.e("Failed starting reward system session, " +
          "did you set an Application class for your app?", t);
    }
  }

  public void endSession()
  {
    if (!ValvobexKiipPluginChecker.isValid() || !initialized) {
      return;
    }
    try {
      Kiip.getInstance().endSession(new Kiip.Callback() {
        @Override
        public void onFailed(Kiip kiip, Exception e) {
          ValvobexLogger.e("Failed to end session", e);
        }

        @Override
        public void onFinished(Kiip kiip, Poptart poptart) {
          return;
        }
      });
    } catch (Throwable t) {
      ValvobexLogger.e("Failed ending reward system session, " +
          "did you set an Application class for your app?", t);
    }
  }

  public void saveMoment(final String momentId) {
    // Unlike the other instance methods, this path logs when the plugin is unusable.
    if (!ValvobexKiipPluginChecker.isValid() || !initialized) {
      ValvobexLogger.e("Failed saving moment to reward system, " +
          "did you add the plugin's jar?");
      return;
    }
    
    // Without a FragmentActivity stored by init, the moment is dropped silently.
    if (activity == null) {
      return;
    }
    // The SDK call is posted to the activity's UI thread; momentId is final so the Runnable can
    // capture it.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          Kiip.getInstance().saveMoment(momentId, new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception e) {
              ValvobexLogger.e("Failed to save moment", e);
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
              if (mKiipFragment != null) {
                mKiipFragment.showPoptart(poptart);
              }
              return;
            }
          });
        } catch (Throwable t) {
          ValvobexLogger.e("Failed saving moment to reward system, " +
              "did you set an Application class for your app?", t);
        }
      }
    });
  }
  
  public static void initApp(Application application) {
    if (!ValvobexKiipPluginChecker.isValid()) {
      return;
    }

    // initiate the plugin
    ValvobexProperties.instance.read(application);
    String REWARD_APP_KEY =
        (String)ValvobexProperties.instance.properties.get("rewards.app.key");
    String REWARD_APP_SECRET =
        (String)ValvobexProperties.instance.properties.get("rewards.app.secret");
    // If either key is missing, initialized stays false and every instance method remains a no-op.
    if (REWARD_APP_KEY == null || REWARD_APP_SECRET == null) {
      ValvobexLogger.e("rewards.app.key or rewards.app.secret not set in " +
          "assets/valvobex.properties file");
    } else {
      initialized = true;
      KiipFragmentCompat.setDefaultQueue(new LinkedList<Poptart>());
      Kiip kiip = Kiip.init(application, REWARD_APP_KEY, REWARD_APP_SECRET);
      // Registered as the process-wide instance that the instance methods read through
      // Kiip.getInstance().
      Kiip.setInstance(kiip);
    }
  }
  
  public static void initAppWithValvobexCredentials(Application application) {
    if (!ValvobexKiipPluginChecker.isValid()) {
      return;
    }
    
    // Skipped once initialized is set, so a repeat call, or one after a successful initApp, keeps
    // the existing SDK instance.
    if (!initialized) {
      String REWARD_APP_KEY = "YOUR_KIIP_APP_KEY";
      String REWARD_APP_SECRET = "YOUR_KIIP_APP_SECRET";

      initialized = true;
      KiipFragmentCompat.setDefaultQueue(new LinkedList<Poptart>());
      Kiip kiip = Kiip.init(application, REWARD_APP_KEY, REWARD_APP_SECRET);
      Kiip.setInstance(kiip);
    }
  }
}
