/*
 * Wraps the SDK for one host activity: the constructor initialises ValvobexHelper with the
 * activity and handler, then builds the panel, and the host forwards its lifecycle and input calls
 * here. onStart binds the agent, registers the panel for banners and adds the handler to the
 * controller. onStop undoes the same steps in reverse order, so the handler and panel get no
 * events while the host is stopped. openMyProfile is static and works without an instance, because
 * it reads the user from ValvobexPreferences.
 */
package com.valvobex;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.service.ValvobexAgent;

/**
 * The SDK object a host screen creates. It starts the SDK from the host activity, adds the side
 * panel to it, and keeps the background service bound while the host is started. The host forwards
 * onStart, onStop, back presses and activity results to it.
 */
public class Valvobex {

	/**
	 * The activation icons; ValvobexDisplayUtils.getIcon maps each to its drawable.
	 */
	public enum ValvobexIcon {
		THREE_DOTS_IN_CIRCLE,
		THREE_LINES,
		THREE_DOTS,
		PERSON,
	}

	/**
	 * The features whose badge changes are broadcast (ValvobexController.sendBadgeBroadcast).
	 */
	public enum ValvobexFeature {
		INBOX,
		ACTIVITY,
		CHAT_ROOMS,
		FIND_FRIENDS,
		RADAR,
	}

	/**
	 * The store the host app was built for; ValvobexPreferences.builtForStore is null for the
	 * default store. Purchase options that the store does not offer are hidden for AMAZON.
	 */
	public enum ValvobexBuiltForStore {
		AMAZON,
	}

	private Activity activity;
	private ValvobexEventHandler handler;
	private ValvobexPanel panel;
	/**
	 * Created with the object, so every onStart and onStop pair acts on the same agent across host
	 * restarts.
	 */
	private ValvobexAgent agent = new ValvobexAgent();

	/**
	 * Call from the host activity's onCreate, after its content is set.
	 *
	 * @param handler Receives init completion, feed post actions and menu events
	 */
	public Valvobex(Activity activity, ValvobexEventHandler handler) {
		this.activity = activity;
		this.handler = handler;
		// The helper gets the activity and handler before the panel is constructed on the next
		// line.
		ValvobexHelper.init(activity, handler);
		panel = new ValvobexPanel(activity, this, true, false);
	}

	/**
	 * Binds the background service, which polls the server and brings the banners, and hands the
	 * host's handler the post actions queued while it was away.
	 */
	public void onStart() {
		agent.start(activity);
		agent.registerBannerObserver(panel);
		panel.onStart();
		// The handler is added last, once the agent and panel are running, and onStop removes it
		// first.
		ValvobexController.instance.addEventHandler(handler);
	}

	public void onStop() {
		// Teardown mirrors onStart in reverse: handler, panel, banner observer, then the service.
		ValvobexController.instance.removeEventHandler(handler);
		panel.onStop();
		agent.unregisterBannerObserver();
		agent.stop();
	}

	/**
	 * @return true when the back press closed the open panel
	 */
	public boolean onBackPressed() {
		return panel.onBackPressed();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the Facebook agent, together with the host activity, whatever its
		// request code.
		ValvobexFacebookAgent.instance.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void openMenu() {
		panel.openSidebar();
	}

	public void closeMenu() {
		panel.closeSidebar();
	}

	/**
	 * The host's button that opens the panel; it shows the panel's new-item count as its badge.
	 */
	public void setActivationButton(ValvobexActivationButton activationButton) {
		panel.setActivationButton(activationButton);
	}

	public void setIcon(ValvobexIcon icon) {
		ValvobexController.instance.setIcon(icon);
		// The controller must hold the new icon before the panel redraws, because the button reads
		// the icon from there.
		panel.setIcon();
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Opens the signed-in user's own profile screen. Does nothing before the user data has
	 * arrived.
	 */
	public static void openMyProfile(Activity activity) {
		// Without a stored user there is nothing to build the identifier from.
		if (ValvobexPreferences.instance.user == null) {
			return;
		}
		Intent intent = new Intent(activity, ValvobexProfileActivity.class);
		// The profile screen gets the stored user under the "user" extra, wrapped as a
		// ValvobexUserIdentifier.
		intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.instance.user));
		// Started for a result with the SDK's general request code, so the reply comes back
		// through the host's onActivityResult.
		activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}
}
