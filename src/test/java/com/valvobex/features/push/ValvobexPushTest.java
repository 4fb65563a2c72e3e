/*
 * Tests GCM push handling for the example game. Before each test the app gets the c2dm receive
 * permission and the game is registered as the launcher activity. The game is then launched, and
 * the test waits until its init is complete and a user exists. runStartedPushService plays the
 * system's part: it takes the GCM intent service's start intent, creates and runs the service, and
 * waits until the service stops itself. Startup registration must reach the backend. Pushes must
 * post notification 2141414 with the message, the app name, the default icon and an intent that
 * opens the game. A chat push from the user whose chat is open must post nothing.
 */
package com.valvobex.features.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexChat;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.inbox.ValvobexChatActivity;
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
import org.robolectric.android.controller.ServiceController;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexPushTest {
	/**
	 * A fresh backend is started for each test instance and stopped in stop.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void hostApp() throws Exception {
		// The host app holds the c2dm permission, and the game is its launcher screen.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
		ComponentName game = new ComponentName(app, ValvobexExampleGame.class);
		// The game is added with a MAIN and LAUNCHER filter, so the package manager can resolve a
		// launch activity for the package. The notification test expects the content intent to
		// name the game.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		final ValvobexExampleGame started = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		// The test waits until init is complete and a user exists, so the tests start with a user
		// id and the startup service start already queued.
		ValvobexTestBackend.waitFor(() -> started.initCompleted && ValvobexPreferences.instance.user != null);
	}

	@After
	public void stop() {
		backend.stop();
	}

	/** Runs the push service on the intent that the GCM receiver started, as the system would. */
	private void runStartedPushService() throws Exception {
		// An array gives the lambda a slot it can assign.
		final Intent[] started = new Intent[1];
		ValvobexTestBackend.waitFor(() -> {
			// Any other started service intent is taken from the queue and skipped. Polling goes
			// on until the GCM service's intent appears.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null && ValvobexGCMIntentService.class.getName().equals(next.getComponent().getClassName()))
				started[0] = next;
			return started[0] != null;
		});
		ServiceController<ValvobexGCMIntentService> service = Robolectric.buildService(ValvobexGCMIntentService.class, started[0]).create();
		// The service's agent binds in onCreate; the connection arrives on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// Flags 0 and start id 1 deliver the started intent to the service's worker.
		service.startCommand(0, 1);
		// IntentService stops itself once its worker thread has handled the intent.
		ValvobexTestBackend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** A push as the GCM receiver gets it; messageType 1 is a chat message. */
	private Intent push(String messageType, String fromUserId, String message) {
		// Package and category are both set to this app, so only this app's GCM receiver gets the
		// broadcast.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app.getPackageName());
		push.addCategory(app.getPackageName());
		push.putExtra("messageType", messageType);
		push.putExtra("fromAppId", ValvobexPreferences.appId);
		push.putExtra("fromUserId", fromUserId);
		push.putExtra("appName", "Example");
		push.putExtra("message", message);
		return push;
	}

	@Test
	public void startUpRegistersAndTheRegistrationIdReachesTheBackend() throws Exception {
		// Startup itself starts the push service; running it performs the registration.
		runStartedPushService();
		final String userId = ValvobexPreferences.instance.userInfo.userId;
		// The device token reaches the backend asynchronously and must equal the registration id
		// GCMRegistrar stored.
		ValvobexTestBackend.waitFor(() -> backend.getDeviceToken(userId) != null);
		assertEquals(GCMRegistrar.getRegistrationId(app), backend.getDeviceToken(userId));
	}

	@Test
	public void aChatPushAndAnyOtherPushPostANotificationWithTheDefaultIconThatOpensTheGame() throws Exception {
		runStartedPushService();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// messageType 1 is a chat message, from a sender whose chat is not open.
		for (String type : new String[] {"1", "7"}) {
			// Both pushes use the same notification id, so the manager is cleared first to make
			// the wait see only this push's notification.
			manager.cancelAll();
			// The receiver starts the push service from this broadcast, and runStartedPushService
			// then handles that start.
			app.sendBroadcast(push(type, "u-other", "Hi " + type));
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

	@Test
	public void aChatPushFromTheSenderOfTheOpenChatIsNotShown() throws Exception {
		runStartedPushService();
		final String friend = backend.createUser("Robin");
		// The message creates a chat with Robin. The loop waits until the inbox lists the chat and
		// keeps its identifier.
		backend.sendMessage(friend, ValvobexPreferences.instance.userInfo.userId, "Hi there");
		final ValvobexChat[] chat = new ValvobexChat[1];
		ValvobexTestBackend.waitFor(() -> {
			for (ValvobexChat each : ValvobexInboxController.instance.getChats()) {
				if (friend.equals(each.userIdentifier.userId)) {
					chat[0] = each;
				}
			}
			return chat[0] != null;
		});
		Intent open = new Intent(app, ValvobexChatActivity.class);
		open.putExtra("user", chat[0].userIdentifier);
		// Opening Robin's chat makes Robin the sender whose chat pushes should not be shown.
		ValvobexTestBackend.launch(ValvobexChatActivity.class, open);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		app.sendBroadcast(push("1", friend, "Are you there?"));
		runStartedPushService();
		// The service has already stopped at this point, so the missing notification can be
		// checked at once.
		assertNull(shadowOf(manager).getNotification(2141414));

		// A chat push from a different sender still posts, which shows that only pushes from the
		// open chat's sender are held back.
		app.sendBroadcast(push("1", "u-other", "Hello"));
		runStartedPushService();
		ValvobexTestBackend.waitFor(() -> shadowOf(manager).getNotification(2141414) != null);
	}
}
