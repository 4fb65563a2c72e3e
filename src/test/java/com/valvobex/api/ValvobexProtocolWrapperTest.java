/*
 * Checks ValvobexProtocolWrapper against the local backend: a failed login reaches onError alone,
 * and signUp and login keep the password out of the request URL. Each test gets a new backend from
 * the field initializer. A Before step then sets the app id and reads preferences, since no
 * activity is launched to do that.
 */
package com.valvobex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.general.ValvobexPreferences;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexProtocolWrapperTest {
	/**
	 * Runs once per test instance, so each test starts a backend and resets SDK state before the
	 * Before method.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@Before
	public void readPreferences() {
		ValvobexPreferences.appId = "valvobex-example";
		ValvobexPreferences.instance.read(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void responseWithErrorReachesOnError() throws Exception {
		// Uses the id of a user the backend just created as the device id, so requests run as a
		// known device.
		ValvobexPreferences.instance.userInfo.deviceId = backend.createUser("Dana");
		final AtomicReference<String> error = new AtomicReference<String>();
		final AtomicReference<String> userId = new AtomicReference<String>();

		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onError(String e) {
				error.set(e);
			}

			@Override
			public void onUserCreated(String id) {
				userId.set(id);
			}
		}).login("nobody@example.com", "5f4dcc3b5aa765d61d8327deb882cf99");

		// Waits for either callback so that an unexpected success also ends the wait, and the
		// asserts then show which callback arrived.
		ValvobexTestBackend.waitFor(() -> error.get() != null || userId.get() != null);
		assertEquals("USER_NOT_FOUND", error.get());
		assertEquals(null, userId.get());
	}

	@Test
	public void signUpAndLoginSendThePasswordInTheBodyAndNotInTheUrl() throws Exception {
		ValvobexPreferences.instance.userInfo.deviceId = backend.createUser("Dana");
		final AtomicReference<String> userId = new AtomicReference<String>();
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void onUserCreated(String id) {
				userId.set(id);
			}
		};

		new ValvobexProtocolWrapper(listener).signUp("dana@example.com", "secret word", new ValvobexUser());
		ValvobexTestBackend.waitFor(() -> userId.get() != null);
		// getAndSet clears the value, so the next wait needs the login's own reply.
		String signedUp = userId.getAndSet(null);
		new ValvobexProtocolWrapper(listener).login("dana@example.com", "secret word");
		ValvobexTestBackend.waitFor(() -> userId.get() != null);
		assertEquals(signedUp, userId.get());
		// getQuery returns what the backend recorded for that call; the password text must not
		// appear in it.
		assertFalse(backend.getQuery("signUp").contains("secret"));
		assertFalse(backend.getQuery("login").contains("secret"));
	}
}
