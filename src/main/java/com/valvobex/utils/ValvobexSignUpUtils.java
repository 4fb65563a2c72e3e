/*
 * Each public call here saves any social details into ValvobexPreferences.instance.userInfo first,
 * then sends one request through ValvobexProtocolWrapper and turns its answer into a listener call
 * posted to the main looper. The *WithKnownDetails calls and connect read those saved details back
 * through knownId and knownUser, so a save must come before them. A successful sign-up or login
 * moves the device to the returned user id through resetUser, and reports success only once the
 * controller answers gotUserData for that id. Sign-out either disconnects one network or clears
 * every sign-in and creates a new anonymous user.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.profile.ValvobexSignUpListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserInfo;
import com.valvobex.twitter.ValvobexTwitterAgent;

import java.util.regex.Pattern;

/**
 * Sign-up, login, connect and sign-out through the server. Methods: 1 = email, 2 = Facebook,
 * 3 = Twitter. The details of each social call are kept in userInfo, so the *WithKnownDetails
 * calls can repeat them and the panel and settings can show them. Listener calls arrive on the
 * UI thread, with the server's error code unchanged.
 */
public class ValvobexSignUpUtils {
	private static final Pattern VALVOBEX_EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/**
	 * A null email gives false rather than an exception.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && VALVOBEX_EMAIL_PATTERN.matcher(email).matches();
	}

	public static void signUp(String email, String md5Password, String userName, String photoUrl, ValvobexSignUpListener listener) {
		ValvobexUser user = new ValvobexUser();
		user.firstName = userName;
		user.photoUrl = photoUrl;
		// The name and photo go into userInfo before the request is sent and are not undone if it
		// fails; forgetDetails(1) is what clears them.
		ValvobexPreferences.instance.userInfo.emailDisplayName = userName;
		ValvobexPreferences.instance.userInfo.emailPhotoUrl = photoUrl;
		// Method 1 reaches resetUser, so userInfo.useNetwork becomes 1 after a successful email
		// sign-up.
		new ValvobexProtocolWrapper(accountListener(1, listener)).signUp(email, md5Password, user);
	}

	public static void login(String email, String md5Password, ValvobexSignUpListener listener) {
		new ValvobexProtocolWrapper(accountListener(1, listener)).login(email, md5Password);
	}

	public static void signUp(int method, long socialId, String firstName, String lastName, String gender,
			String city, String photoUrl, ValvobexSignUpListener listener) {
		saveDetails(method, socialId, firstName, lastName, gender, city, photoUrl);
		signUpWithKnownDetails(method, listener);
	}

	/**
	 * The details are kept for a later signUpWithKnownDetails; the login itself sends only the id.
	 */
	public static void login(int method, long socialId, String firstName, String lastName, String gender,
			String city, String photoUrl, ValvobexSignUpListener listener) {
		saveDetails(method, socialId, firstName, lastName, gender, city, photoUrl);
		loginWithKnownDetails(method, listener);
	}

	/**
	 * This is the first attempt at connecting, so it never overrides another user;
	 * connectWithKnownDetails repeats it with the override.
	 */
	public static void connectSocial(int method, boolean replaceDetails, long socialId, String firstName, String lastName,
			String gender, String city, String photoUrl, ValvobexSignUpListener listener) {
		saveDetails(method, socialId, firstName, lastName, gender, city, photoUrl);
		connect(method, replaceDetails, false, listener);
	}

	public static void signUpWithKnownDetails(int method, ValvobexSignUpListener listener) {
		// knownId and knownUser read the Facebook fields for method 2 and the Twitter fields for
		// any other method.
		new ValvobexProtocolWrapper(accountListener(method, listener)).signUp(knownId(method), method, knownUser(method));
	}

	public static void loginWithKnownDetails(int method, ValvobexSignUpListener listener) {
		new ValvobexProtocolWrapper(accountListener(method, listener)).login(knownId(method), method);
	}

	/**
	 * Asked after the user confirms that the network account may move here from another user,
	 * so the other user is overridden.
	 */
	public static void connectWithKnownDetails(int method, boolean replaceDetails, ValvobexSignUpListener listener) {
		connect(method, replaceDetails, true, listener);
	}

	/**
	 * The listener gets gotUrl(url) for the uploaded picture, or onError.
	 */
	public static void uploadPhoto(Bitmap bitmap, ValvobexEventListener listener) {
		new ValvobexProtocolWrapper(listener).uploadPhoto(ValvobexImageUtils.imageToBase64(bitmap));
	}

	/**
	 * Leaves one network. While the account keeps another sign-in, only that network is
	 * disconnected and the user is fetched again. Leaving the last one, or the email sign-in
	 * that owns the account, signs the device out and starts a new anonymous user. Either way
	 * observers get gotUserData when it is done; a failure shows the internal-error toast.
	 */
	public static void signOut(final Activity activity, int method) {
		// Email is never just disconnected, because method 1 always makes othersLeft false. For
		// example, leaving Facebook (2) while Twitter is still connected gives true, and leaving
		// Twitter (3) with nothing else connected gives false.
		boolean othersLeft = method != 1 && (ValvobexPreferences.isConnectedToEmail()
				|| (method != 2 && ValvobexPreferences.isUserConnectedToFacebook())
				|| (method != 3 && ValvobexPreferences.isUserConnectedToTwitter()));
		// The array sets both which details onDone forgets and, through its length, which path
		// onDone takes.
		final int[] methods = othersLeft ? new int[] { method } : new int[] { 1, 2, 3 };
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void onDone() {
				// The details are cleared in memory first, and then write() stores all the changes
				// at once.
				for (int m : methods) {
					forgetDetails(m);
				}
				ValvobexPreferences.instance.write();
				// A length of 1 means only one network was disconnected, so the same account is
				// fetched again instead of being replaced.
				if (methods.length == 1) {
					ValvobexController.instance.getUserData(true, false);
				} else {
					createAnonymousUser();
				}
			}

			@Override
			public void onError(String error) {
				// The error toast is run on the activity's UI thread, whatever thread reports the
				// error.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ValvobexDisplayUtils.displayInternalErrorToast(activity);
					}
				});
			}
		};
		if (othersLeft) {
			new ValvobexProtocolWrapper(listener).disconnectSocial(method);
		} else {
			new ValvobexProtocolWrapper(listener).signOut();
		}
	}

	/**
	 * Switches this device to another account: observers hear that a reset started, the user id
	 * is stored (and, for a device that was just created, the device id too), and the user is
	 * fetched again, which ends in gotUserData. method is the sign-in that led here, kept in
	 * userInfo.useNetwork.
	 */
	public static void resetUser(String userId, boolean newDevice, int method) {
		// Observers hear of the reset before userInfo changes.
		ValvobexController.notifyResetStartedObservers();
		ValvobexUserInfo userInfo = ValvobexPreferences.instance.userInfo;
		userInfo.userId = userId;
		// Only a freshly created device takes the user id as its device id too.
		if (newDevice) {
			userInfo.deviceId = userId;
		}
		userInfo.useNetwork = method;
		// The new ids are stored before the fetch starts, so they are kept whatever the fetch
		// does.
		ValvobexPreferences.instance.write();
		ValvobexController.instance.getUserData(true, false);
	}

	/**
	 * After a full sign-out the device gets a fresh anonymous user, as on a first start.
	 */
	private static void createAnonymousUser() {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				// newDevice is true and method is 0, so deviceId takes the new id and useNetwork
				// becomes 0.
				resetUser(userId, true, 0);
			}

			@Override
			public void onError(String error) {
				// Only a log line follows: the details already forgotten stay forgotten, and no
				// observer is told.
				ValvobexLogger.e("Cannot create a user after sign-out: " + error);
			}
		}).createUser(0, null);
	}

	private static void connect(final int method, boolean replaceDetails, boolean overrideOtherUser,
			final ValvobexSignUpListener listener) {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// After a connect the user id stays the same, so success carries the current
				// userId, and the user is refetched with isConnect true.
				ValvobexPreferences.instance.write();
				ValvobexController.instance.getUserData(true, true);
				deliver(listener, true, ValvobexPreferences.instance.userInfo.userId);
			}

			@Override
			public void onError(String error) {
				deliver(listener, false, error);
			}
		}).connectSocial(knownId(method), method, knownUser(method), replaceDetails, overrideOtherUser);
	}

	/**
	 * Sign-up and login answer with the account's user id, which this device then switches to.
	 */
	private static ValvobexEventListener accountListener(final int method, final ValvobexSignUpListener listener) {
		// The method is passed on to resetUser as useNetwork.
		return new ValvobexEventListener() {
			@Override
			public void onUserCreated(final String userId) {
				// Success waits for the account's user, so callers (the bridge fetching friends)
				// see it signed in.
				ValvobexController.registerObserver(new ValvobexControllerObserver() {
					// Guards against a second delivery when gotUserData arrives again before the
					// posted unregister has run.
					private boolean done;

					public void gotUserData(boolean isConnect) {
						final ValvobexControllerObserver self = this;
						// A gotUserData for any other id, such as the user the device is leaving,
						// is ignored.
						if (done || !userId.equals(ValvobexPreferences.instance.userInfo.userId))
							return;
						done = true;
						// Unregistering waits for a later turn of the main looper; until then,
						// done blocks repeats.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								ValvobexController.unregisterObserver(self);
							}
						});
						deliver(listener, true, userId);
					}

					public void gotApplicationData() {
					}

					public void closeButtonClicked() {
					}

					public void userCreated() {
					}

					public void userScoreCoinsUpdated() {
					}
				});
				// This call comes after the observer is registered, so the gotUserData its fetch
				// ends in cannot be missed.
				resetUser(userId, false, method);
			}

			@Override
			public void onError(String error) {
				deliver(listener, false, error);
			}
		};
	}

	/**
	 * The listener is always called in a later turn of the main looper, even when this runs on it
	 * already. A null listener throws only inside that posted Runnable.
	 */
	private static void deliver(final ValvobexSignUpListener listener, final boolean success, final String value) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (success) {
					listener.onSuccess(value);
				} else {
					listener.onError(value);
				}
			}
		});
	}

	/**
	 * Method 2 fills the Facebook fields and method 3 the Twitter ones; any other method, such as
	 * 1, changes nothing. For Twitter, lastName and gender are dropped.
	 */
	private static void saveDetails(int method, long socialId, String firstName, String lastName, String gender,
			String city, String photoUrl) {
		ValvobexUserInfo userInfo = ValvobexPreferences.instance.userInfo;
		if (method == 2) {
			userInfo.facebookId = socialId;
			userInfo.facebookFirstName = firstName;
			userInfo.facebookLastName = lastName;
			userInfo.facebookGender = gender;
			userInfo.facebookLocation = city;
			userInfo.facebookPhotoUrl = photoUrl;
		} else if (method == 3) {
			// Twitter has one display name and no gender; callers pass "" for the rest.
			userInfo.twitterId = socialId;
			userInfo.twitterDisplayName = firstName;
			userInfo.twitterLocation = city;
			userInfo.twitterPhotoUrl = photoUrl;
		}
	}

	/**
	 * Method 1 only clears the email name and photo. Other methods sign the network's agent out
	 * and then zero its id and null its details through saveDetails.
	 */
	private static void forgetDetails(int method) {
		ValvobexUserInfo userInfo = ValvobexPreferences.instance.userInfo;
		if (method == 1) {
			userInfo.emailDisplayName = null;
			userInfo.emailPhotoUrl = null;
			return;
		}
		try {
			if (method == 2) {
				ValvobexFacebookAgent.instance.signOut();
			} else {
				ValvobexTwitterAgent.instance.signOut();
			}
		} catch (RuntimeException e) {
			// twitter4j refuses when no consumer key is configured; there is no session then.
			ValvobexLogger.d("Network sign-out skipped", e);
		}
		saveDetails(method, 0, null, null, null, null, null);
	}

	/**
	 * Any method except 2 gives the Twitter id.
	 */
	private static long knownId(int method) {
		return method == 2 ? ValvobexPreferences.instance.userInfo.facebookId : ValvobexPreferences.instance.userInfo.twitterId;
	}

	/**
	 * Empty values are left null, so the server keeps what it has.
	 */
	private static ValvobexUser knownUser(int method) {
		// A Twitter user carries no lastName or gender.
		ValvobexUserInfo userInfo = ValvobexPreferences.instance.userInfo;
		ValvobexUser user = new ValvobexUser();
		if (method == 2) {
			user.firstName = nonEmpty(userInfo.facebookFirstName);
			user.lastName = nonEmpty(userInfo.facebookLastName);
			user.gender = nonEmpty(userInfo.facebookGender);
			user.city = nonEmpty(userInfo.facebookLocation);
			user.photoUrl = nonEmpty(userInfo.facebookPhotoUrl);
		} else {
			user.firstName = nonEmpty(userInfo.twitterDisplayName);
			user.city = nonEmpty(userInfo.twitterLocation);
			user.photoUrl = nonEmpty(userInfo.twitterPhotoUrl);
		}
		return user;
	}

	/**
	 * Both null and "" become null; any other value, such as "x", is returned unchanged.
	 */
	private static String nonEmpty(String value) {
		return value == null || value.equals("") ? null : value;
	}
}
