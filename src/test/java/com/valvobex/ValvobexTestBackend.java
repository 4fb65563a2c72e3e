/*
 * Gives Robolectric tests a running local backend and an SDK pointed at it, each start beginning
 * from new SDK singletons. start clears the shared service and activity list, simulates a new
 * process and wires the backend's addresses into ValvobexHelper. launch then creates activities
 * and answers every bind to ValvobexService with one shared service. SDK replies come from other
 * threads, so waitFor alternates checking a condition with advancing the main looper's clock. The
 * other helpers drive the example game's panel and read views by resource name; start must run
 * before launch.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.keyboard.ValvobexStickerController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexService;
import com.valvobex.utils.ValvobexUserRepository;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.ValvobexBackend;

/**
 * Starts the backend stand-in for a test, points the SDK at it, and waits for results that arrive
 * from the fetcher threads.
 */
public class ValvobexTestBackend {
	/** The process's one ValvobexService; a second one would poll the backend in parallel. */
	private static ValvobexService service;
	/** The activities launched since the process started; they go with it. */
	private static final List<Activity> activities = new ArrayList<Activity>();

	public static ValvobexBackend start() {
		// The backend with its default data file.
		return start(new ValvobexBackend());
	}

	/**
	 * start() on a copy of the stand-in's data file with one value set, at a path such as
	 * "appData.androidAppVendor".
	 */
	public static ValvobexBackend startWithData(String path, Object value) throws Exception {
		// Works on a parsed copy, and the file on disk is never changed. A path "a.b" walks into
		// object a and sets key b there; getJSONObject throws if a middle key is missing or is not
		// an object.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/valvobex-backend.json")), StandardCharsets.UTF_8));
		String[] keys = path.split("\\.");
		JSONObject parent = data;
		for (int i = 0; i < keys.length - 1; i++) {
			parent = parent.getJSONObject(keys[i]);
		}
		parent.put(keys[keys.length - 1], value);
		// Removed when the JVM exits, so runs leave no copies behind.
		File copy = File.createTempFile("valvobex-backend", ".json");
		copy.deleteOnExit();
		Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		return start(new ValvobexBackend(copy.getPath()));
	}

	private static ValvobexBackend start(ValvobexBackend backend) {
		// A previous test's service went with that test's application.
		service = null;
		// Both are cleared before restartProcess, so it neither removes the previous test's
		// windows nor destroys its service.
		activities.clear();
		restartProcess();
		// A fixed ANDROID_ID, so every test runs as the same device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		backend.start();
		// From here on, all four SDK endpoints lead to this backend.
		ValvobexHelper.setServerAddress(backend.getServerAddress());
		ValvobexHelper.setUploadAddress(backend.getUploadAddress());
		ValvobexHelper.setNativeAdAddress(backend.getNativeAdAddress());
		ValvobexHelper.setAppExchangeAddress(backend.getAppExchangeAddress());
		return backend;
	}

	/**
	 * Creates the activity, then, as the system would on its first bind, ValvobexService (which
	 * Robolectric does not run by itself), and then starts and shows the activity.
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		Application app = RuntimeEnvironment.getApplication();
		// One service per simulated process. Later launches reuse it until restartProcess or start
		// clears it.
		if (service == null) {
			service = Robolectric.buildService(ValvobexService.class).create().get();
		}
		// Binds to ValvobexService now get this service's binder. The mapping is set on each
		// launch, so it always matches the current service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValvobexService.class), service.onBind(new Intent()));
		// Recorded so restartProcess can remove this activity's window.
		activities.add(controller.get());
		// Runs the rest of start-up through visible, which attaches the activity's window.
		return controller.start().postCreate(null).resume().visible();
	}

	/**
	 * What a new process of the app starts with: fresh SDK state, while the stored preferences
	 * and files stay.
	 */
	public static void restartProcess() {
		// The old process's windows are gone, so none of its screens lays out against the new state.
		for (Activity activity : activities) {
			// Only windows still attached are removed. removeViewImmediate detaches at once
			// instead of waiting for the looper.
			View decor = activity.getWindow().getDecorView();
			if (decor.getParent() != null) {
				activity.getWindowManager().removeViewImmediate(decor);
			}
		}
		activities.clear();
		// Each singleton gets a new instance, so nothing the old instances held reaches the next
		// launch.
		ValvobexController.instance = new ValvobexController();
		ValvobexInboxController.instance = new ValvobexInboxController();
		ValvobexFeedController.instance = new ValvobexFeedController();
		ValvobexSuggestionsController.instance = new ValvobexSuggestionsController();
		ValvobexFriendsController.instance = new ValvobexFriendsController();
		ValvobexUserRepository.instance = new ValvobexUserRepository();
		ValvobexChatroomController.instance = new ValvobexChatroomController();
		ValvobexAppAdsController.instance = new ValvobexAppAdsController();
		try {
			// Its packs then come from its file, as in a new process.
			Constructor<ValvobexStickerController> stickers = ValvobexStickerController.class.getDeclaredConstructor();
			stickers.setAccessible(true);
			ValvobexStickerController.instance = stickers.newInstance();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ValvobexPreferences.instance = new ValvobexPreferences();
		// A test that needs an app id without launching sets it itself, as
		// ValvobexProtocolWrapperTest does.
		ValvobexPreferences.appId = null;
		// The old process's service stops polling, so no reply of its reaches the new state.
		if (service != null) {
			service.onDestroy();
		}
		// The next launch builds a new service.
		service = null;
	}

	/**
	 * Runs the main looper, 100 ms of its clock a step, until the condition holds, for at most
	 * 15 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 15000, 100);
	}

	/**
	 * Runs the main looper, stepMillis of its clock a step, until the condition holds, for at most
	 * that many wall-clock milliseconds.
	 */
	public static void waitFor(Callable<Boolean> condition, long millis, long stepMillis) throws Exception {
		// The limit is wall-clock time, while each step moves the looper's own clock so timers
		// fire. The 20 ms sleep gives fetcher threads real time to answer. At 15 s that allows at
		// most about 750 steps, or some 75 s of looper time.
		long end = System.currentTimeMillis() + millis;
		// Checked before the first step, so a condition that already holds returns without running
		// the looper.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			Thread.sleep(20);
		}
	}

	/** Waits for the backend to store a reportEvent of that type and log line. */
	public static void waitForEvent(final ValvobexBackend backend, final String type, final String logs) throws Exception {
		waitFor(() -> {
			// getEvents is read again on each check, so events stored after the wait began count.
			// Both fields must match exactly.
			for (JSONObject e : backend.getEvents())
				if (type.equals(e.optString("type")) && logs.equals(e.optString("logs")))
					return true;
			return false;
		});
	}

	/** Starts the example host and waits until the SDK has started and holds its user. */
	public static ActivityController<ValvobexExampleGame> startGameController() throws Exception {
		// Returns the controller and not the activity, so tests can drive its lifecycle further.
		final ActivityController<ValvobexExampleGame> controller = launch(ValvobexExampleGame.class, null);
		final ValvobexExampleGame game = controller.get();
		waitFor(() -> game.initCompleted && ValvobexPreferences.instance.user != null);
		return controller;
	}

	/** The example host, started as startGameController() starts it. */
	public static ValvobexExampleGame startGame() throws Exception {
		return startGameController().get();
	}

	/**
	 * Gives the SDK's user that first name at the stand-in and reloads the user data: a user with
	 * a name is no longer anonymous, and may send.
	 */
	public static void nameUser(ValvobexBackend backend, String firstName) throws Exception {
		// This changes the backend over HTTP; the SDK learns of it only through the reload that
		// follows, and the wait covers that reload's reply from another thread.
		call(backend, "setUserData&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&firstName=" + firstName);
		ValvobexController.instance.getUserData(true, false);
		waitFor(() -> !ValvobexPreferences.instance.user.isAnonymous());
	}

	/** Sends a command to the stand-in over HTTP, as another party would; returns its JSON answer. */
	public static JSONObject call(ValvobexBackend backend, String query) throws Exception {
		// The reply is decoded as UTF-8, and a reply that is not a JSON object makes JSONObject
		// throw.
		return new JSONObject(new String(fetch(backend.getServerAddress() + query), StandardCharsets.UTF_8));
	}

	/** The bytes the URL answers with. */
	public static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Opens the game's panel, as a tap on its activation button does. */
	public static void openPanel(ValvobexExampleGame game) {
		game.activationButton.performClick();
		// One second of looper time lets the work posted by the click run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The position of the open panel's row with that text, or -1. */
	public static int panelRow(ValvobexExampleGame game, String name) {
		ListView panel = (ListView) find(game, "id/valvobexPanelLayout");
		// getView builds a fresh row for each position, so rows off screen are read too.
		for (int i = 0; i < panel.getAdapter().getCount(); i++)
			if (text(panel.getAdapter().getView(i, null, panel), "id/valvobexPanelItemText").equals(name))
				return i;
		return -1;
	}

	/** Opens the panel, taps its row with that text, and starts the screen of that type it asks for. */
	public static <T extends Activity> T openFromPanel(ValvobexExampleGame game, String name, Class<T> type) {
		openPanel(game);
		int row = panelRow(game, name);
		if (row < 0)
			throw new AssertionError("no " + name + " row");
		return tapPanelRow(game, row, type);
	}

	/** Opens the panel, taps its row at that position, and starts the screen of that type it asks for. */
	public static <T extends Activity> T openFromPanel(ValvobexExampleGame game, int row, Class<T> type) {
		openPanel(game);
		return tapPanelRow(game, row, type);
	}

	private static <T extends Activity> T tapPanelRow(ValvobexExampleGame game, int row, Class<T> type) {
		((ListView) find(game, "id/valvobexPanelLayout")).performItemClick(null, row, 0);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent).get();
	}

	/** The activity's view with that resource name, e.g. "id/valvobexList". */
	public static View find(Activity activity, String id) {
		// Names are resolved through ValvobexResources rather than a generated R class.
		return activity.findViewById(ValvobexResources.getResourceId(id));
	}

	/** The view under view with that resource name, e.g. "id/valvobexList". */
	public static View find(View view, String id) {
		return view.findViewById(ValvobexResources.getResourceId(id));
	}

	/** The text of the activity's text view with that resource name. */
	public static String text(Activity activity, String id) {
		return ((TextView) find(activity, id)).getText().toString();
	}

	/** The text of the text view under view with that resource name. */
	public static String text(View view, String id) {
		return ((TextView) find(view, id)).getText().toString();
	}
}
