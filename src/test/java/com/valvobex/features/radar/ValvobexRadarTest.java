/*
 * Drives the radar screen under Robolectric with the device fixed at LAT, LON and other users
 * placed at the backend by userAt. The first test grants location, opens the radar from the panel,
 * follows everyone through the overlay, taps a marker and reads the list. The second test shows
 * that without the permission the panel has no radar row and the screen fetches nobody. The screen
 * qualifier gives every run the same 360x640 dp screen, and the map's projected tap point depends
 * on it.
 */
package com.valvobex.features.radar;

import static com.valvobex.ValvobexTestBackend.call;
import static com.valvobex.ValvobexTestBackend.find;
import static com.valvobex.ValvobexTestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.ValvobexBackend;

/**
 * The radar, started from the panel, with the device position set through Robolectric's
 * location shadows and the nearby users held by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ValvobexRadarTest {
	/**
	 * The device's own position; nearby users are placed at small offsets from it.
	 */
	private static final double LAT = 32.08, LON = 34.78;
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	private ValvobexExampleGame game;
	private String me;

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void nearbyUsersBecomeMarkersListRowsAndTheOverlayFollowsThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The permission and the last known fix are set before the game starts, so the SDK can
		// find both.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		startGame();
		// 0.006° of latitude is about 0.67 km, shown as 0.6 km. Robin adds 0.01° of longitude,
		// about 0.94 km at this latitude, giving about 1.16 km, shown as 1.1 km. Lee in Paris is
		// far away, which is why the overlay counts only 2 people.
		String kim = userAt("Kim", "Tel%20Aviv", LAT + 0.006, LON), robin = userAt("Robin", "Jaffa", LAT - 0.006, LON + 0.01);
		userAt("Lee", "Paris", 48.85, 2.35);

		// The backend answers once the screen has been laid out, as a real network would: the
		// overlay is drawn at the map's size.
		ValvobexRadarActivity radar;
		// The lock on backend is held while the screen opens and the main looper idles 100 ms, so
		// the reply comes after that layout pass.
		synchronized (backend) {
			radar = ValvobexTestBackend.openFromPanel(game, "Radar", ValvobexRadarActivity.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View overlay = find(radar, "id/valvobexRadarOverlayLayout");
		ValvobexTestBackend.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		assertEquals("There are 2 people near you that you can follow", text(radar, "id/valvobexRadarOverlayTitle"));
		assertEquals("Follow all 2", text(radar, "id/valvobexFollow"));
		// Follow all hides the overlay at once; the follows reach the backend afterwards.
		find(radar, "id/valvobexFollow").performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		ValvobexTestBackend.waitFor(() -> followedIds().size() == 2);
		assertEquals(new TreeSet<>(Arrays.asList(kim, robin)), followedIds());

		// A tap on Kim's marker (above the own marker at the centre) opens Kim's profile.
		SupportMapFragment map = (SupportMapFragment) radar.getSupportFragmentManager().findFragmentById(ValvobexResources.getResourceId("id/valvobexRadarMapFragment"));
		// Projects Kim's coordinates into map-view pixels, so the tap follows whatever size the
		// map was laid out at.
		Point kimPoint = map.getMap().getProjection().toScreenLocation(new LatLng(LAT + 0.006, LON));
		tap(map.getView(), kimPoint.x, kimPoint.y - 45);
		Intent profile = shadowOf(radar).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(kim, ((ValvobexUserIdentifier) profile.getSerializableExtra("user")).userId);

		// The title's right button shows the list layout in place of the map.
		find(radar, "id/valvobexTitleRightButton").performClick();
		assertEquals(View.VISIBLE, find(radar, "id/valvobexRadarListLayout").getVisibility());
		ListView list = (ListView) find(radar, "id/valvobexList");
		assertEquals(2, list.getAdapter().getCount());
		// Rows are found by name because their order is not asserted.
		View kimRow = row(list, "Kim"), robinRow = row(list, "Robin");
		assertEquals("Tel Aviv", text(kimRow, "id/scringoListItemText2"));
		assertEquals("0.6 km", text(kimRow, "id/scringoListItemText3"));
		assertEquals("Jaffa", text(robinRow, "id/scringoListItemText2"));
		assertEquals("1.1 km", text(robinRow, "id/scringoListItemText3"));
		// Robin reads Following because Follow all covered both users.
		assertEquals("Following", text(robinRow, "id/valvobexFollowText"));
	}

	@Test
	public void withoutLocationPermissionThePanelHasNoRadarAndTheScreenFetchesNoOne() throws Exception {
		startGame();
		userAt("Kim", "Tel%20Aviv", LAT, LON);
		ValvobexTestBackend.openPanel(game);
		// panelRow gives -1 when no panel row has that title.
		assertEquals(-1, ValvobexTestBackend.panelRow(game, "Radar"));

		// The screen opened anyway, as the panel would open it, has no fix to centre on.
		ValvobexRadarActivity radar = ValvobexTestBackend.launch(ValvobexRadarActivity.class, new Intent(game, ValvobexRadarActivity.class)).get();
		// Two seconds of idling give any fetch time to run; none should, so the progress view and
		// the overlay stay hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, find(radar, "id/valvobexProgress").getVisibility());
		assertEquals(View.GONE, find(radar, "id/valvobexRadarOverlayLayout").getVisibility());
		find(radar, "id/valvobexTitleRightButton").performClick();
		assertEquals(0, ((ListView) find(radar, "id/valvobexList")).getAdapter().getCount());
		// The SDK never stored a location for the user.
		assertNull(ValvobexPreferences.instance.user.location);
	}

	// ---------------------------------------------------------------------------------------------

	private void startGame() throws Exception {
		game = ValvobexTestBackend.startGame();
		me = ValvobexPreferences.instance.userInfo.userId;
		// Names the host user at the backend before the radar is opened.
		ValvobexTestBackend.nameUser(backend, "Alex");
	}

	/** A named user in that city whose update call told the backend its position. */
	private String userAt(String name, String city, double latitude, double longitude) throws Exception {
		String userId = backend.createUser(name);
		// The city travels in a query string, which is why callers pass Tel%20Aviv.
		call(backend, "setUserData&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&city=" + city);
		call(backend, "update&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&longitude=" + longitude + "&latitude=" + latitude);
		return userId;
	}

	private TreeSet<String> followedIds() throws Exception {
		// Collects the user ids returned by the backend's favorites query for me into a sorted
		// set, so the comparison ignores order.
		JSONArray users = call(backend, "getOtherFavorites&appId=" + ValvobexPreferences.appId + "&userId=" + me + "&otherAppId="
				+ ValvobexPreferences.appId + "&otherUserId=" + me + "&direction=1").getJSONArray("users");
		TreeSet<String> ids = new TreeSet<>();
		for (int i = 0; i < users.length(); i++)
			ids.add(users.getJSONObject(i).getString("userId"));
		return ids;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, "id/scringoListItemText1").equals(name))
				return row;
		}
		// Fails the test when no row has that name.
		throw new AssertionError("no row for " + name);
	}

	private static void tap(View view, float x, float y) {
		// A down and an up at the same point, 50 ms apart, make one tap; both events are recycled
		// after dispatch.
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}
