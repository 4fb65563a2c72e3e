/*
 * Builds and drives an Android side panel that lists the app's enabled features, shows the
 * signed-in user's profile and social connections, and launches the matching activity when a row
 * or button is tapped. It inflates its layout, registers itself with every controller, and then
 * redraws parts of itself when those controllers report new data, always hopping to the UI thread
 * first. With swipe enabled, updatePanel lazily wraps the panel in a sliding menu attached to the
 * activity, and the static width computed on first layout is applied to that menu. Custom features
 * are deferred: tapping one closes the menu and stores its event, which the menu's close listener
 * fires. A delayed banner and an activation-button badge (the sum of unread counts) are also kept
 * in step with controller data.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexActivationButton;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.banners.app.ValvobexBannerView;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexAppAdsControllerObserver;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.controller.ValvobexLoginObserver;
import com.valvobex.controller.ValvobexWelcomeObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.chatroom.ValvobexChatroomActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexFindFriendsRootActivity;
import com.valvobex.features.profile.ValvobexFollowersActivity;
import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileEditBio;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.features.profile.ValvobexSignUpSettingsActivity;
import com.valvobex.features.quiz.ValvobexQuizIntroActivity;
import com.valvobex.features.radar.ValvobexGooglePlayServicesChecker;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;
import com.valvobex.utils.slidingmenu.ValvobexSlidingMenu;

import java.util.List;

public class ValvobexPanel extends RelativeLayout implements ValvobexControllerObserver,
		ValvobexInboxControllerObserver, ValvobexFriendsControllerObserver, ValvobexFeedControllerObserver,
		ValvobexAppAdsControllerObserver, ValvobexWelcomeObserver, ValvobexBannerObserver, ValvobexChatroomControllerObserver, ValvobexLoginObserver {

	/**
	 * Upper bound on the panel width in dp; the constructor converts it once into maxPanelWidthPx.
	 */
	private static final int MAX_PANEL_WIDTH = 350;
	/**
	 * Width in dp of the host content that stays visible beside the open panel; subtracted from
	 * the screen's short side in calcWidth.
	 */
	private static final int VISIBLE_AREA_WHEN_OPEN = 50;

	private Activity activity;
	private ListView listView;
	private ValvobexPanelAdapter adapter;
	private ValvobexSlidingMenu slidingMenu;
	/**
	 * Highest application-data change number already applied by updatePanel; the full rebuild runs
	 * only when the stored change number exceeds it, and it starts at 0.
	 */
	private int updatedChangeNumber;
	private ValvobexActivationButton activationButton;

	/**
	 * Menu event id of a tapped custom feature, held until the sliding menu finishes closing and
	 * then fired and cleared by the close listener.
	 */
	protected String pendingEvent;
	/**
	 * Whether the profile section is expanded; toggleProfile flips it and showProfile also writes
	 * it directly.
	 */
	private boolean profileOpen;
	/**
	 * Shared by the profile button, user name and user image so all three toggle the profile;
	 * clicks are ignored in profile-only mode so the profile cannot be collapsed there.
	 */
	private View.OnClickListener toggleProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!onlyProfile) {
				toggleProfile();
			}
		}
	};
	private ValvobexBannerView bannerView;
	/**
	 * Master switch checked first by showBanner; setBannerEnabled(false) stops both delayed and
	 * observer-triggered banners from showing.
	 */
	private boolean isBannerEnabled = true;
	/**
	 * Set while a delayed showBanner is scheduled so repeated initBanner calls from later
	 * updatePanel runs do not stack further delayed posts; showBanner clears it.
	 */
	private boolean isBannerPending;
	/**
	 * When false no sliding menu is ever created, so open/close/swipe methods become no-ops and
	 * the panel is shown directly via onStart.
	 */
	private boolean withSwipe;
	/**
	 * Profile-only mode hides the profile toggle, shows the inbox button, and keeps the profile
	 * expanded.
	 */
	private boolean onlyProfile;
	/**
	 * Static cache of VISIBLE_AREA_WHEN_OPEN in pixels; -1 means not yet computed, and once set it
	 * is shared by every instance.
	 */
	private static int visibleAreaPixels = -1;
	/**
	 * Static cache of the panel width in pixels; -1 means not yet computed, and after calcWidth
	 * first sets it every later call returns it unchanged.
	 */
	private static int calculatedWidth = -1;
	/**
	 * Static pixel form of MAX_PANEL_WIDTH, written by each constructor; calcWidth reads it, so a
	 * panel must have been constructed before calcWidth can clamp correctly.
	 */
	private static int maxPanelWidthPx;

	/**
	 * The activity is kept both as the view context and for starting activities; maxPanelWidthPx
	 * is set before init so the width clamp has its value by the time the layout listener calls
	 * calcWidth.
	 */
	public ValvobexPanel(Activity context, Valvobex valvobex, boolean withSwipe, boolean onlyProfile) {
		super(context);
		this.activity = context;
		this.withSwipe = withSwipe;
		this.onlyProfile = onlyProfile;
		maxPanelWidthPx = ValvobexUtils.dpToPx(MAX_PANEL_WIDTH, context);
		init();
	}

	/**
	 * Wires the whole view once: schedules width measurement, inflates the layout into this view,
	 * registers as observer with each controller, attaches click handlers, binds the feature list,
	 * and finally sets up profile-only or normal mode.
	 */
	private void init() {
		final View content = activity.findViewById(android.R.id.content);

		// The activity content's global layout listener removes itself after its first call, so
		// setPanelWidth runs exactly once, after the window has real dimensions to measure.
		ViewTreeObserver vto = content.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				setPanelWidth();
				ViewTreeObserver obs = content.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});

		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel"), this);
		// Registration makes this panel receive the controller callbacks implemented below; it
		// must follow inflation because those callbacks look up views inside this layout.
		ValvobexController.registerObserver(this);
		ValvobexController.registerWelcomeObserver(this);
		ValvobexController.registerLoginObserver(this);
		ValvobexFeedController.registerObserver(this);
		ValvobexInboxController.registerObserver(this);
		ValvobexChatroomController.registerObserver(this);
		ValvobexFriendsController.registerObserver(this);
		ValvobexAppAdsController.registerObserver(this);

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowingLayout")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexFollowersActivity.class);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowersLayout")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexFollowersActivity.class);
				intent.putExtra("followers", true);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelPostsLayout")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexFeedActivity.class);
				// Passing the current user's identifier opens the feed for that user's own posts
				// rather than the general feed.
				intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.instance.user));
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});


		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Sign-up and login open their root activities with the connect request code, while the
		// profile screens below use the general request code.
		findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexSignUpRootActivity.class);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexLoginRootActivity.class);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		// Social buttons all open the same bridge activity; only the network and action extras
		// differ, with "login" used for signing in and "connect" for linking a network to an
		// existing profile.
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				intent.putExtra("action", "login");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("action", "login");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileBioEdit")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexProfileEditBio.class);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				intent.putExtra("action", "connect");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		((CheckBox) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileShareCheckbox"))).setChecked(ValvobexPreferences.instance.shareActivities);
		((CheckBox) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileShareCheckbox"))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is written out on every toggle, so the checkbox and stored value
				// never drift apart.
				ValvobexPreferences.instance.shareActivities = isChecked;
				ValvobexPreferences.instance.write();
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("action", "connect");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSignOut")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Twitter sign-out passes 3 and the Facebook handler below passes 2 to the same
				// sign-out helper.
				ValvobexSignUpUtils.signOut(activity, 3);			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSignOut")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ValvobexSignUpUtils.signOut(activity, 2);

			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSettings")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexSignUpSettingsActivity.class);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		// Rows are backed by the adapter, whose positions line up with
		// applicationData.enabledFeatures, which the click handler indexes directly.
		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		adapter = new ValvobexPanelAdapter(this, activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any row tap resets the ad viewed state first, so ad impressions are counted
				// again the next time the ads scroll into view.
				ValvobexAppAdsController.instance.resetViewed();
				// The row position is used as an index into enabledFeatures, so any change to that
				// list must be followed by adapter.notifyDataSetChanged to keep rows and features
				// aligned.
				ValvobexApplicationData.ValvobexFeature feature  = ValvobexPreferences.instance.applicationData.enabledFeatures.get(position);
				if (!feature.custom) {
					if (feature.id.equals("feed")) {
						Intent intent = new Intent(activity, ValvobexFeedActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
					else if (feature.id.equals("inbox")) {
						Intent intent = new Intent(activity, ValvobexInboxActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
					else if (feature.id.equals("invite")) {
						Intent intent = new Intent(activity, ValvobexFindFriendsRootActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
					else if (feature.id.equals("feedback")) {
						Intent intent = new Intent(activity, ValvobexFeedbackRootActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
					else if (feature.id.equals("radar")) {
						// Radar opens only when the checker reports valid and Google Play Services
						// returns SUCCESS; otherwise the tap does nothing.
						if (!ValvobexGooglePlayServicesChecker.isValid() || GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS) { 
						} 
						else {
							Intent intent = new Intent(activity, ValvobexRadarActivity.class);
							activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
						}
					}
					else if (feature.id.equals("blog")) {
						Intent intent = new Intent(activity, ValvobexChatroomActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
					else if (feature.id.equals("leaderboard")) {
						Intent intent = new Intent(activity, ValvobexScoresActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}					
					else if (feature.id.equals("quiz")) {
						Intent intent = new Intent(activity, ValvobexQuizIntroActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
					else if (feature.id.equals("apps")) {
					}
				}
				else {
					// Custom features are not handled here: the sidebar closes and the stored
					// event is fired by the sliding menu's close listener once closing completes.
					closeSidebar();
					pendingEvent = feature.eventId;					
				}
			}
		});
		// The first updatePanel either builds the full panel or, if application data or the user
		// id are not ready yet, shows only the progress view until gotApplicationData or
		// userCreated calls it again.
		updatePanel();
		// Without swipe no sliding menu opens the panel, so its content is made visible right
		// away.
		if (!withSwipe) {
			onStart();
		}

		final View profileButton = findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfile"));
		profileButton.setOnClickListener(toggleProfileClickListener);
		final View inboxButton = findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileInbox"));
		// Profile-only mode swaps the profile toggle for the inbox button and calls toggleProfile,
		// which flips profileOpen from false to true and expands the profile.
		if (onlyProfile) {
			profileButton.setVisibility(GONE);
			inboxButton.setVisibility(VISIBLE);
			toggleProfile();
		}
		else {
			inboxButton.setVisibility(GONE);
		}

		// The inbox opens with startActivity, so unlike the other buttons it returns no result to
		// the host activity.
		inboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ValvobexInboxActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Requests app ads and, if the banner data asks for an entry banner, schedules showBanner
	 * after entryInterval seconds, for example 2.5 becomes 2500 ms.
	 */
	private void initBanner() {
		// A banner already scheduled makes this a no-op until showBanner runs and clears the flag.
		if (isBannerPending) return;
		if (ValvobexPreferences.instance.applicationData.bannerEnabled && ValvobexPreferences.instance.applicationData.bannerData != null) {
			ValvobexAppAdsController.instance.doGetAppAds(getContext());
			if (ValvobexPreferences.instance.applicationData.bannerData.entry) {
				isBannerPending = true;
				postDelayed(new Runnable() {

					@Override
					public void run() {
						showBanner();
					}
				}, (long) (ValvobexPreferences.instance.applicationData.bannerData.entryInterval * 1000.0f));
			}
		}
	}

	/**
	 * Flips the stored flag and applies it, so two calls return the profile to its earlier state.
	 */
	protected void toggleProfile() {
		profileOpen = !profileOpen;
		showProfile(profileOpen);
	}

	/**
	 * Collapsing gives the signed-user block a fixed 100 dp height and shows the feature list;
	 * expanding lets it fill the parent and hides the list. The button rotates forward or back,
	 * and setFillAfter keeps it at the end angle.
	 */
	private void showProfile(final boolean shouldShow) {
		View parent = findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayoutParent"));
		View profile = findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUser"));
		ViewGroup.LayoutParams layoutParams = profile.getLayoutParams();
		ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
		View profileButton = findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfile"));
		if (!shouldShow) {
			// In profile-only mode the collapse request is dropped, so the profile section stays
			// open.
			if (onlyProfile) {
				return;
			}
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileLayout")).setVisibility(View.GONE);
			profileOpen = false;
			layoutParams.height = ValvobexUtils.dpToPx(100, activity);
			listView.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(activity, ValvobexResources.getResourceId("anim/valvobex_rotate_around_self_reverse"));
			animation.setFillAfter(true);
			profileButton.startAnimation(animation);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileLayout")).setVisibility(View.VISIBLE);
			profileOpen = true;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			listView.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(activity, ValvobexResources.getResourceId("anim/valvobex_rotate_around_self"));
			animation.setFillAfter(true);
			profileButton.startAnimation(animation);
		}
		parent.setLayoutParams(parentLayoutParams);
		profile.setLayoutParams(layoutParams);
	}

	/**
	 * Refreshes user and profile views every time, but rebuilds menu, features and banner only
	 * when the application data change number is new.
	 */
	private void updatePanel() {
		updateUserDetails();
		updateProfile();
		// The panel counts as ready only when change number is above zero and the user id is
		// non-null and non-empty; otherwise the progress view is shown instead.
		if (ValvobexPreferences.instance.applicationData.changeNumber > 0 && ValvobexPreferences.instance.userInfo.userId != null && !ValvobexPreferences.instance.userInfo.userId.equals("")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProgress")).setVisibility(GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayoutParent")).setVisibility(VISIBLE);
			// Repeated calls with the same change number stop here after revealing the layout; for
			// example stored number 3 and updatedChangeNumber 3 returns, while stored 4 proceeds
			// and records 4.
			if (updatedChangeNumber >= ValvobexPreferences.instance.applicationData.changeNumber) return;
			updatedChangeNumber = ValvobexPreferences.instance.applicationData.changeNumber;
			if (withSwipe) {
				// The sliding menu is created and its listeners attached only once; later change
				// numbers reuse it and only update width, mode and shadow.
				if (slidingMenu == null) {
					slidingMenu = new ValvobexSlidingMenu(activity);
					slidingMenu.setTouchModeAbove(1);
					slidingMenu.setShadowWidth(ValvobexUtils.dpToPx(10, activity));
					slidingMenu.setBehindScrollScale(0.25f);
					// Attaching and then setting this view as the menu puts the panel behind the
					// activity's content inside the sliding menu.
					slidingMenu.attachToActivity(activity, 1);
					slidingMenu.setMenu(this);
					slidingMenu.setOnClosedListener(new ValvobexSlidingMenu.OnClosedListener() {

						@Override
						public void onClosed() {
							// On close the ad viewed state is reset and ads refetched, then a
							// pending custom-feature event is fired once and cleared so a later
							// close does not repeat it.
							ValvobexAppAdsController.instance.resetViewed();
							ValvobexAppAdsController.instance.doGetAppAds(getContext()); 
							if (pendingEvent != null) {
								ValvobexController.instance.fireMenuEvent(pendingEvent);
								pendingEvent = null;
							}
						}
					});
					// On open the visible ads get impressions, a sidebar view is logged, the
					// first-ever display is saved, and the welcome popup and shake animation are
					// stopped.
					slidingMenu.setOnOpenedListener(new ValvobexSlidingMenu.OnOpenedListener() {
						
						@Override
						public void onOpened() {
							appAdsScrollEnded();
							ValvobexEventLogger.instance.addFeatureViewedEvent("sidebar");
							if (!ValvobexPreferences.instance.everDisplayedValvobex) {
								ValvobexPreferences.instance.everDisplayedValvobex = true;
								ValvobexPreferences.instance.write();
							}
							ValvobexController.instance.hideWelcomePopup();
							stopShake();
						}
					});
				}
				// The width may not be known yet if layout has not happened; setPanelWidth applies
				// it later when it does.
				if (calculatedWidth != -1) {
					slidingMenu.setBehindWidth(calculatedWidth);
				}
				// Opening on the right selects mode 0 and the left-side shadow; otherwise mode 1
				// and the right-side shadow.
				slidingMenu.setMode(ValvobexPreferences.instance.applicationData.opensRight ? 0 : 1);
				slidingMenu.setShadowDrawable(ValvobexPreferences.instance.applicationData.opensRight ? ValvobexResources.getResourceId("drawable/valvobex_shadow_left") : ValvobexResources.getResourceId("drawable/valvobex_shadow_right"));
				slidingMenu.setBehindScrollScale(0.25f);
			}

			if (!ValvobexPreferences.instance.applicationData.showPoweredBy) {
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelFooter")).setVisibility(View.GONE);
			}
			else {
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelFooter")).setVisibility(View.VISIBLE);
			}
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelMakeTheBest"))).setText(String.format(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")), ValvobexPreferences.instance.applicationData.appName));
			
			// A leading colour of -1 leaves the user name in its layout colour.
			if (ValvobexPreferences.instance.applicationData.leadingColor != -1) {
				int leadingColor = ValvobexDisplayUtils.getLeadingColor();
				((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserName"))).setTextColor(leadingColor);
			}
			adapter.notifyDataSetChanged();
			int index = 0;
			int radarIndex = -1;
			// Each built-in feature triggers a fetch from its controller, whose callbacks later
			// refresh the rows and badge; index tracks the position so the radar entry can be
			// removed.
			for (ValvobexApplicationData.ValvobexFeature feature  : ValvobexPreferences.instance.applicationData.enabledFeatures) {
				if (!feature.custom) {
					if (feature.id.equals("feed")) {
						ValvobexFeedController.instance.getFeed(false);
					}
					else if (feature.id.equals("inbox")) {
						ValvobexInboxController.instance.getInbox(false);
					}
					else if (feature.id.equals("blog")) {
						ValvobexChatroomController.instance.getTopics(false);
					}
					else if (feature.id.equals("invite")) {
						ValvobexFriendsController.instance.getUnfollowedFriends();
					}
					else if (feature.id.equals("radar")) {
						// Radar stays in the list only when Play Services are usable and location
						// permission is recorded; otherwise its position is noted for removal
						// instead of fetching nearby users.
						if (!ValvobexGooglePlayServicesChecker.isValid() || GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS || !ValvobexPreferences.instance.hasLocationPermissions) {
							ValvobexLogger.w("Radar is enabled but Google Play Services project isn't available or location premissions aren't set");
							radarIndex = index;
						}
						else {
							ValvobexFriendsController.instance.getNearByUsers(getContext());
						}
					}
					else if (feature.id.equals("apps")) {
						ValvobexAppAdsController.instance.doGetAppAds(getContext());
					}
				}
				++index;
			}
			// Removing after the loop keeps the for-each iteration from seeing the list change;
			// the adapter is notified so row positions match enabledFeatures again.
			if (radarIndex != -1) {
				ValvobexPreferences.instance.applicationData.enabledFeatures.remove(radarIndex);
				adapter.notifyDataSetChanged();
			}
			
			// Email sign-up shows the email login and settings and hides the social login and
			// profile links; without it the opposite set is shown with different prompt text.
			if (ValvobexPreferences.instance.applicationData.emailSignUpEnabled) {
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.VISIBLE);
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSocialLayout")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSettings")).setVisibility(View.VISIBLE);
				((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelConnectWith"))).setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_login_to_join")));
			}
			else {
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.VISIBLE);
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSocialLayout")).setVisibility(View.VISIBLE);
				findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSettings")).setVisibility(View.GONE);
				((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelConnectWith"))).setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most_connect")));
			}
			
			// Placed last so the banner is considered only once the panel's data is complete.
			initBanner();
		} 
		else {
			// Not ready yet: only the progress view shows until a later callback calls updatePanel
			// with usable data.
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProgress")).setVisibility(VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayoutParent")).setVisibility(GONE);
		}
	}
	/**
	 * Shows either the signed name or the connect button for Facebook and for Twitter, then
	 * collapses the profile when the user is linked to none of Facebook, Twitter or email.
	 */
	private void updateProfile() {
		if (!ValvobexPreferences.isConnectedToFacebook()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(VISIBLE);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(GONE);
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSignedText"))).setText(ValvobexPreferences.instance.userInfo.facebookFirstName + " " + ValvobexPreferences.instance.userInfo.facebookLastName);
		}
		
		if (!ValvobexPreferences.isConnectedToTwitter()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(VISIBLE);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(GONE);
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSignedText"))).setText(ValvobexPreferences.instance.userInfo.twitterDisplayName);
		}
		// Collapsing here means an unlinked user sees the feature list; in profile-only mode
		// showProfile ignores this.
		if (!ValvobexPreferences.isUserConnectedToFacebook() && !ValvobexPreferences.isUserConnectedToTwitter() && !ValvobexPreferences.isConnectedToEmail()) {
			showProfile(false);
		}
	}

	/**
	 * A non-null, non-anonymous user gets the signed-in block with name, city, counts, bio and
	 * image; anyone else sees the unsigned block with login options.
	 */
	private void updateUserDetails() {
		if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUser")).setVisibility(VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUnsignedUser")).setVisibility(GONE);
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserName"))).setText(ValvobexDisplayUtils.getDisplayName(ValvobexPreferences.instance.user));
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserLocation"))).setText(ValvobexPreferences.instance.user.city);
			updateUserNumbers();
			// An empty or missing custom bio falls back to a default bio string.
			String bioText = ValvobexPreferences.instance.user.customString1;
			if (bioText == null || bioText.equals("")) {
				bioText = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_bio_text"));
			}
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileBio"))).setText(bioText);
			
			final ImageView userImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserImage"));
			// The image is requested now; when the repository reports a fetch, it is requested
			// again on the UI thread with no listener, so the callback fires only once per
			// refresh.
			ValvobexDisplayUtils.getUserImage(null, userImage, new ValvobexImageRepositoryListener() {

				@Override
				public void onImageFetched() {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ValvobexDisplayUtils.getUserImage(null, userImage, null);
						}
					});
				}
			}
					);
			
			// Tapping the name or image toggles the profile; these listeners are attached only in
			// the signed-in branch.
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserName")).setOnClickListener(toggleProfileClickListener);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserImage")).setOnClickListener(toggleProfileClickListener);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUser")).setVisibility(GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUnsignedUser")).setVisibility(VISIBLE);
		}
	}

	/**
	 * Reads counts straight from the stored user and must only run when that user is non-null, as
	 * updateUserDetails ensures.
	 */
	private void updateUserNumbers() {
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowing"))).setText("" + ValvobexPreferences.instance.user.numFollowing);
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowers"))).setText(ValvobexPreferences.instance.user.numFollowers + "");
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelPosts"))).setText(ValvobexPreferences.instance.user.numFeeds + "");
	}

	/**
	 * New application data closes the sidebar before the rebuild, so the menu is redrawn while
	 * closed.
	 */
	@Override
	public void gotApplicationData() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				closeSidebar();
				updatePanel();
			}
		});
	}
	
	/**
	 * A newly created user can make updatePanel pass its readiness check that failed before.
	 */
	@Override
	public void userCreated() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updatePanel();
			}
		});		
	}

	@Override
	public void userScoreCoinsUpdated() {
		
	}

	/**
	 * Refreshes user views and hides the activity-level progress view that onResetStarted shows.
	 */
	@Override
	public void gotUserData(boolean hasUsernameChanged) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateUserDetails();
				updateProfile();
				View progress = activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress"));
				if (progress != null) {
					progress.setVisibility(GONE);
				}
			}
		});
	}

	@Override
	public void closeButtonClicked() {
		closeSidebar();
	}

	/**
	 * Unfollowed-friend, topic, feed and nearby callbacks all refresh the rows and recompute the
	 * activation badge from the controllers' counts.
	 */
	@Override
	public void gotUnfollowedFriends() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	@Override
	public void gotNewTopics() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	/**
	 * New chats also update the inbox button badge, which exists only for the profile-only layout.
	 */
	@Override
	public void gotNewChats() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
				updateInboxButtonBadge();
			}
		});
	}

	@Override
	public void gotNewFeedMessages() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	/**
	 * Only follower and following counts change, so just the numbers are redrawn.
	 */
	@Override
	public void gotFollowers() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateUserNumbers();
			}
		});
	}

	@Override
	public void gotNearby() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}
	

	/**
	 * Ad rows are redrawn but the activation badge is left unchanged, as ads are not part of its
	 * sum.
	 */
	@Override
	public void gotAppAds() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});		
	}
	
	/**
	 * Measures the visible window frame and stores the width in the static cache; if the sliding
	 * menu already exists it is resized at once.
	 */
	private void setPanelWidth() {
		Rect r = new Rect();
		Window w = activity.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		calculatedWidth = calcWidth(activity, r);
		if (slidingMenu != null) {
			slidingMenu.setBehindWidth(calculatedWidth);
		}
	}
	
	/**
	 * Uses the shorter side of the rect minus the visible strip, capped at maxPanelWidthPx.
	 * Example: right 1080, bottom 1920, density 2: short side 1080, minus 100 px is 980, capped at
	 * 700 px. After the first result the cache returns it unchanged.
	 */
	public static int calcWidth(Activity activity, Rect rect) {
		if (calculatedWidth != -1) {
			return calculatedWidth;
		}
		// Starts with bottom as width and swaps when it is larger, so width always ends as the
		// smaller of right and bottom.
		int width = rect.bottom;
		int height = rect.right;
		if (width > height) {
			width = rect.right;
			height = rect.bottom;
		}
		
		visibleAreaPixels = getVisibleAreaPixels(activity);
		calculatedWidth = width - visibleAreaPixels;
		// The clamp depends on maxPanelWidthPx set by the constructor.
		if (calculatedWidth > maxPanelWidthPx) {
			calculatedWidth = maxPanelWidthPx;
		}
		return calculatedWidth;
	}

	/**
	 * Converts VISIBLE_AREA_WHEN_OPEN to pixels on first call and returns the cached value
	 * afterward.
	 */
	public static int getVisibleAreaPixels(Activity activity) {
		if (visibleAreaPixels == -1) {
			visibleAreaPixels = ValvobexUtils.dpToPx(VISIBLE_AREA_WHEN_OPEN, activity);
		}
		return visibleAreaPixels;
	}

	/**
	 * Stores the button and immediately gives it the current badge and icon.
	 */
	public void setActivationButton(ValvobexActivationButton activationButton) {
		this.activationButton  = activationButton;
		updateActivationBadge();
		setIcon();
	}

	/**
	 * The badge is the sum of unfollowed users, new feed messages, new chats and new topics from
	 * their controllers, e.g. 2+0+1+3 gives 6.
	 */
	private int calculateActivationBadge() {
		int badge = 0;
		badge += ValvobexFriendsController.instance.getUnfollowedUsersNumber();
		badge += ValvobexFeedController.instance.getNewMessagesNumber();
		badge += ValvobexInboxController.instance.getNewChatsNumber();
		badge += ValvobexChatroomController.instance.getNewTopicsNumber();
		return badge;
	}

	/**
	 * Without an activation button nothing is computed.
	 */
	private void updateActivationBadge() {
		if (activationButton != null) {
			int badge = calculateActivationBadge();
			activationButton.setBadge(badge);
		}
	}
	/**
	 * Hides the badge text at zero and shows the count otherwise.
	 */
	private void updateInboxButtonBadge() {
		TextView badgeText = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileInboxBadge"));
		int num = ValvobexInboxController.instance.getNewChatsNumber();
		if (num == 0) {
			badgeText.setVisibility(View.GONE);
		}
		else {
			badgeText.setVisibility(View.VISIBLE);
			badgeText.setText("" + num);
		}
	}
	
	public void setIcon() {
		if (activationButton != null) {
			activationButton.setIcon();
		}
	}

	/**
	 * Both methods only act when swipe mode has created the sliding menu.
	 */
	public void openSidebar() {
		if (slidingMenu != null) {
			slidingMenu.showMenu();
		}
	}

	public void closeSidebar() {
		if (slidingMenu != null) {
			slidingMenu.showContent();
		}
	}
	
	/**
	 * 
	 * @return if sidebar is open
	 */
	public boolean isSidebarOpen() {
		// Without a sliding menu the sidebar never counts as open.
		if (slidingMenu == null) {
			return false;
		}
		return slidingMenu.isMenuShowing();
	}

	/**
	 * Returns true when the open menu will be closed, so the caller knows the back press is
	 * handled; the close is posted to the menu's own message queue.
	 */
	public boolean onBackPressed() {
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.post(new Runnable() {
				
				@Override
				public void run() {
					slidingMenu.showContent();		
				}
			});
			return true;
		}
		return false;
	}
	
	public void shake() {
		if (slidingMenu != null) {
			// One shake repetition per 600 ms of welcome popup duration, e.g. 3 seconds gives
			// 3000/600 = 5.
			int repeatCount = (int) (ValvobexPreferences.instance.applicationData.welcomePopupDuration * 1000.0 / 600.0);
			slidingMenu.shake(ValvobexPreferences.instance.applicationData.opensRight, repeatCount);
		}
	}
	
	/**
	 * Called when the menu opens so a running shake ends.
	 */
	protected void stopShake() {
		if (slidingMenu != null) {
			slidingMenu.stopShake();
		}
	}

	@Override
	public void onWelcome() {
		// Only welcome popup type 2 shakes the menu; other types do nothing here.
		if (ValvobexPreferences.instance.applicationData.welcomePopupType == 2) {
			shake();
		}
	}

	/**
	 * Shows or hides the panel's whole content; init calls onStart directly when swipe is off.
	 */
	public void onStart() {
		View layout = findViewById(ValvobexResources.getResourceId("id/valvobexPanelAll"));
		if (layout != null) {
			layout.setVisibility(VISIBLE);
		}
	}

	public void onStop() {
		View layout = findViewById(ValvobexResources.getResourceId("id/valvobexPanelAll"));
		if (layout != null) {
			layout.setVisibility(GONE);
		}
	}

	/**
	 * Works out which 250 dp ad tiles overlap the visible span, e.g. density 2 gives 500 px tiles,
	 * scrollX 600 and width 700 cover tiles 1 to 2. Each index below the ad count goes through
	 * markViewed, and only those where it returns false get an impression.
	 */
	public void appAdsScrollEnded() {
		int scrollX = adapter.getAppAdScrollX();
		int width = ValvobexUtils.dpToPx(250, getContext());
		int viewW = getWidth();
		int index = scrollX / width;
		int max = (scrollX + viewW) / width;
		for (int i = index ; i <= max ; ++i) {
			if (i < ValvobexAppAdsController.instance.getSize() && !ValvobexAppAdsController.instance.markViewed(i)) {
				ValvobexAppAd ad;
				// The ad list is read under its own lock, the same object other code synchronizes
				// on.
				synchronized (ValvobexAppAdsController.instance.appAds) {
					ad = ValvobexAppAdsController.instance.appAds.get(i);
				}
				ValvobexAppAdsUtils.impress(ad, 1);
			}
		}
	}

	/**
	 * Pausing sets touch mode 2 and resuming restores 1, so isSwipeEnabled reports true only after
	 * resume or menu creation.
	 */
	public void pauseSwipe() {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(2);
		}
	}
	
	public void resumeSwipe() {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(1);
		}
	}
	
	public boolean isSwipeEnabled() {
		if (slidingMenu != null) {
			int status = slidingMenu.getTouchModeAbove();
			if (status == 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The banner observer shows the banner directly, skipping the entry delay used by initBanner.
	 */
	@Override
	public void onBanner() {
		showBanner();
	}

	/**
	 * Disabled banners stop here, but a pending flag is cleared even if a banner is already shown
	 * or none is available.
	 */
	public void showBanner() {
		if (!isBannerEnabled) return;
		isBannerPending = false;
		if (bannerView != null && bannerView.isBannerDisplayed()) return;
		bannerView = ValvobexAppAdsController.instance.getNewBannerView(activity);
		if (bannerView == null) return;
		bannerView.show();
	}

	public void hideBanner() {
		if (bannerView != null) {
			bannerView.hide();
		}
	}
	
	/**
	 * Only affects later showBanner calls; a banner already displayed stays until hideBanner.
	 */
	public void setBannerEnabled(boolean value) {
		isBannerEnabled = value;
	}

	@Override
	public void gotTopicUpdate(ValvobexTopic topic) {
		
	}

	@Override
	public void onUpdateDone() {
		
	}
	/**
	 * Shows the activity-level progress view, which gotUserData hides again once fresh user data
	 * arrives.
	 */
	@Override
	public void onResetStarted() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View progress = activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress"));
				if (progress != null) {
					progress.setVisibility(VISIBLE);
				}
			}
		});
		
	}

	@Override
	public void gotNewMessages(List<ValvobexMessage> messages) {
		
	}
}
