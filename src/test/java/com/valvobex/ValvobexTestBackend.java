package com.valvobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.features.keyboard.ValvobexStickerController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.service.ValvobexService;
import com.valvobex.utils.ValvobexUserRepository;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.concurrent.Callable;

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

	public static ValvobexBackend start() {
		restartProcess();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ValvobexBackend backend = new ValvobexBackend();
		backend.start();
		ValvobexHelper.setServerAddress(backend.getServerAddress());
		ValvobexHelper.setUploadAddress(backend.getUploadAddress());
		return backend;
	}

	/**
	 * Creates the activity, then, as the system would on its first bind, ValvobexService (which
	 * Robolectric does not run by itself), and then starts and shows the activity.
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		Application app = RuntimeEnvironment.getApplication();
		if (service == null) {
			service = Robolectric.buildService(ValvobexService.class).create().get();
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValvobexService.class), service.onBind(new Intent()));
		return controller.start().postCreate(null).resume().visible();
	}

	/**
	 * What a new process of the app starts with: fresh SDK state, while the stored preferences
	 * and files stay.
	 */
	public static void restartProcess() {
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
		ValvobexPreferences.appId = null;
		service = null;
	}

	/**
	 * Runs the main looper, 100 ms of its clock a step, until the condition holds, for at most
	 * 15 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
