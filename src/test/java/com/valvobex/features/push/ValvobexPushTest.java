package com.valvobex.features.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.push.ValvobexGCMIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexPushTest {
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void hostApp() throws Exception {
		// The host app holds the c2dm permission, and the game is its launcher screen.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
		ComponentName game = new ComponentName(app, ValvobexExampleGame.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		final ValvobexExampleGame started = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		ValvobexTestBackend.waitFor(() -> started.initCompleted && ValvobexPreferences.instance.user != null);
	}

	@After
	public void stop() {
		backend.stop();
	}

	/** Runs the push service on the intent that the GCM receiver started, as the system would. */
	private void runStartedPushService() throws Exception {
		final Intent[] started = new Intent[1];
		ValvobexTestBackend.waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null && ValvobexGCMIntentService.class.getName().equals(next.getComponent().getClassName()))
				started[0] = next;
			return started[0] != null;
		});
		Robolectric.buildService(ValvobexGCMIntentService.class, started[0]).create().startCommand(0, 1);
	}

	@Test
	public void startUpRegistersAndTheRegistrationIdReachesTheBackend() throws Exception {
		runStartedPushService();
		final String userId = ValvobexPreferences.instance.userInfo.userId;
		ValvobexTestBackend.waitFor(() -> backend.getDeviceToken(userId) != null);
		assertEquals(GCMRegistrar.getRegistrationId(app), backend.getDeviceToken(userId));
	}

	@Test
	public void aChatPushAndAnyOtherPushPostANotificationWithTheDefaultIconThatOpensTheGame() throws Exception {
		runStartedPushService();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// messageType 1 is a chat message; the open-chat check always says no (see the report).
		for (String type : new String[] {"1", "7"}) {
			manager.cancelAll();
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.setPackage(app.getPackageName());
			push.addCategory(app.getPackageName());
			push.putExtra("messageType", type);
			push.putExtra("fromAppId", ValvobexPreferences.appId);
			push.putExtra("fromUserId", "u-other");
			push.putExtra("appName", "Example");
			push.putExtra("message", "Hi " + type);
			app.sendBroadcast(push);
			runStartedPushService();
			ValvobexTestBackend.waitFor(() -> shadowOf(manager).getNotification(2141414) != null);

			Notification n = shadowOf(manager).getNotification(2141414);
			assertEquals("Hi " + type, n.extras.getString(Notification.EXTRA_TEXT));
			assertEquals("Example", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(ValvobexResources.getResourceId("drawable/valvobex_default_push_notification_icon"), n.getSmallIcon().getResId());
			Intent opens = shadowOf(n.contentIntent).getSavedIntent();
			assertNotNull(opens);
			assertEquals(ValvobexExampleGame.class.getName(), opens.getComponent().getClassName());
		}
	}
}
