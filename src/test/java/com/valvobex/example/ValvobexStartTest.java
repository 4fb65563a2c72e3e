/*
 * Checks how the example game gets its user at launch, against a backend started for each test. A
 * first launch creates the user and stores its id, and a launch after a process restart fetches
 * that same user. A first launch whose answers come late still sends only one create request, and
 * a create that fails once is retried until the user exists.
 */
package com.valvobex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexStartTest {
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void firstLaunchCreatesTheUserAndASecondLaunchFetchesIt() throws Exception {
		ValvobexTestBackend.startGame();
		String userId = ValvobexPreferences.instance.userInfo.userId;
		assertEquals(userId, ValvobexPreferences.instance.user.userId);
		assertEquals("Valvobex Example", ValvobexPreferences.instance.applicationData.appName);

		// After the restart the stored id must equal the first one, which shows the second launch
		// read the existing user instead of creating another.
		ValvobexTestBackend.restartProcess();
		ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		ValvobexTestBackend.waitFor(() -> ValvobexController.instance.isSyncedWithServer);
		assertEquals(userId, ValvobexPreferences.instance.userInfo.userId);
		assertEquals(userId, ValvobexPreferences.instance.user.userId);
	}

	@Test
	public void aFirstLaunchOnASlowNetworkCreatesOneUser() throws Exception {
		// The answers wait until the service has been bound.
		backend.holdAnswers();
		final ValvobexExampleGame game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		// Released only after launch has returned, so every answer, the create reply included,
		// arrives late; the count of 1 below shows no second create was sent while waiting.
		backend.releaseAnswers();
		ValvobexTestBackend.waitFor(() -> game.initCompleted && ValvobexController.instance.isSyncedWithServer);
		assertEquals(1, backend.getReceived("createUser"));
	}

	@Test
	public void anErrorOnCreateUserIsRetried() throws Exception {
		// Only the next createUser answer fails; a non-null id and everGotValvobexData afterwards
		// mean a later attempt succeeded.
		backend.failNext("createUser", "SERVER_BUSY");
		final ValvobexExampleGame game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		ValvobexTestBackend.waitFor(() -> game.initCompleted);
		assertNotNull(ValvobexPreferences.instance.userInfo.userId);
		assertTrue(ValvobexPreferences.instance.everGotValvobexData);
	}
}
