/*
 * Shows one user's profile screen. The identifier from the intent is resolved through the local
 * user repository, or through a server fetch when the stored user is missing or anonymous. Only
 * after that does updateData fill in the name, location, photo, counts, bio, follow and chat
 * controls, and start loading the feed. getFeed merges feed messages and likes into one list
 * sorted newest first and hands it to the adapter, with the progress bar covering each pending
 * request. The activity observes the friends controller from onCreate until onDestroy, and
 * follower updates refresh the counts.
 */
package com.valvobex.features.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexProtocolWrapper.ValvobexUserRelation;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexFeedAdapter;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements the friends-controller observer so follower changes reported elsewhere can refresh
 * this screen's counts; only gotFollowers does any work.
 */
public class ValvobexProfileActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {


	private ValvobexTitleBar titleBar;
	/**
	 * Null until resolved in onCreate or replaced by the server result in gotUser. Every click
	 * handler reads this field at click time rather than capturing a copy, so they all see the
	 * latest user object.
	 */
	private ValvobexUser user;
	private ImageView userImage;
	/**
	 * Rebuilt from scratch on each feed response and then handed to the adapter, so an older list
	 * is simply dropped.
	 */
	protected ArrayList<ValvobexFeedItem> items;
	private ValvobexFeedAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_profile"));
		// Registers before the user is known, which is why gotFollowers checks user for null
		// before touching the counts.
		ValvobexFriendsController.registerObserver(this);
		titleBar = initTitleBar();
		
		// The intent must carry a ValvobexUserIdentifier under "user"; without it the next line
		// fails on the null identifier.
		ValvobexUserIdentifier userIdentifier = ((ValvobexUserIdentifier)getIntent().getSerializableExtra("user"));
		// The repository may return null or an anonymous user. Either case falls through to a
		// server fetch instead of filling the screen with incomplete data.
		user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);
		if (user != null && !user.isAnonymous()) {
			updateData();
		} else {
			// Only gotUser is overridden. The callback may run on another thread, so hiding the
			// progress bar and filling the views are posted to the UI thread.
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
				
				@Override
				public void gotUser(ValvobexUser aUser, Date serverTime) {
					user = aUser;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ValvobexDisplayUtils.setProgressBar(ValvobexProfileActivity.this, false);
							updateData();
						}
					});
				}
			}).getOtherUserData(userIdentifier.userId);
			
			
			
			// Shown after the request is issued and hidden inside gotUser's runnable. updateData
			// then starts the feed request, which shows it again until updateList runs.
			ValvobexDisplayUtils.setProgressBar(this, true);
		}
	}

	private void updateData() {
		// The profile-viewed event is logged only for other users, so opening one's own profile
		// records nothing.
		if (!user.isMe()) {
			ValvobexEventLogger.instance.addFeatureViewedEvent("profile-other");
		}
	
		titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));
		userImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
		((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexUserLocation")))).setText(user.city);
		((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexUserName")))).setText(ValvobexDisplayUtils.getDisplayName(user));
		((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexUserName")))).setTextColor(ValvobexDisplayUtils.getLeadingColor());
		View moreActions = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		// Hides the more-actions button when the viewer is not signed in, is anonymous, or is
		// looking at their own profile. The listener is still attached below but cannot be reached
		// while the view is GONE.
		if ( ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous() || user.isMe()) {
			moreActions.setVisibility(View.GONE);
		}
		setMoreActions(moreActions);
		
		// The first call either shows the photo at once or starts a fetch. When the fetch
		// completes, the listener repeats the call on the UI thread with no listener, so this time
		// the photo is read from the repository.
		ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage, new ValvobexImageRepositoryListener() {
			
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage, null); // now I'm sure it is in the image repository
					}
				});
			}
		});
		updateUserNumbers();
		
		// The bio block comes from customString1 and is shown only when that value is neither null
		// nor empty; otherwise the whole layout is removed.
		if (user.customString1 != null && !user.customString1.equals("")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.VISIBLE);
			((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexBio")))).setText(user.customString1);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.GONE);
		}
		
		View followBar = findViewById(ValvobexResources.getResourceId("id/valvobexFollowBar"));
		// On one's own profile the follow bar is replaced by the dash view; for anyone else it is
		// the other way round.
		if (user.isMe()) {
			followBar.setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.VISIBLE);
		} else {
			followBar.setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
		}
		
		findViewById(ValvobexResources.getResourceId("id/valvobexChat")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Chat is offered only to a signed-in, non-anonymous viewer; anyone else gets the
				// sign-in prompt instead of the chat screen.
				if ( ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous()) {
					Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexChatActivity.class);
					intent.putExtra("user", new ValvobexUserIdentifier(user));
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				} else {
					ValvobexDisplayUtils.displaySignInDialog(ValvobexProfileActivity.this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_message")));

				}
			}
		});
		
		final ValvobexFollowButton followButton = (ValvobexFollowButton) findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
		// The button's starting state comes from user.isFavorite. The follow action itself is left
		// to ValvobexActionUtils, which also receives the button so it can update it.
		followButton.setFollowing(this, user.isFavorite);
		followButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ValvobexActionUtils.onClickFollow(ValvobexProfileActivity.this, user, followButton);		
			}
		});
		
		// Opens the same list screen as the followers layout below but without the "followers"
		// extra, so this one opens the following list.
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowingLayout")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				
				
			}
		});

		// The "followers" extra set to true is the only difference from the following-layout
		// handler above.
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowersLayout")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				intent.putExtra("followers", true);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		// Opens the feed screen scoped to this user through the same "user" identifier extra used
		// by the other launches.
		findViewById(ValvobexResources.getResourceId("id/valvobexPostsLayout")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFeedActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	
		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));		
		// A fresh adapter is attached each time updateData runs. getFeed must come after this line
		// because its callback writes into this adapter.
		adapter = new ValvobexFeedAdapter(this, false);
		listView.setAdapter(adapter);
		
		getFeed();
	}

	private void setMoreActions(View moreActions) {
		moreActions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A translucent dialog with no title bar, dimming the screen behind it at 0.6,
				// holds the block, report and close buttons.
				final Dialog dialog = new Dialog(ValvobexProfileActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.dimAmount=0.6f;
		    	dialog.getWindow().setAttributes(lp);
		    	dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_profile_more_dialog"));
				
				Button blockButton = (Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexBlock"));
				
				String tmpButtonTitle;
				String tmpButtonQuestion;
				// Title and question are chosen from isBlocked as it stands when the dialog opens,
				// so an already blocked user sees the unblock wording.
				if ( user.isBlocked) {									
					tmpButtonTitle = getString(ValvobexResources.getResourceId("string/valvobex_text_unblock_user_title"));
					tmpButtonQuestion = getString(ValvobexResources.getResourceId("string/valvobex_text_unblock_user_message"));
									
					} else {
						tmpButtonTitle = getString(ValvobexResources.getResourceId("string/valvobex_text_block_user_title"));
						tmpButtonQuestion = getString(ValvobexResources.getResourceId("string/valvobex_text_block_user_message"));
		
					}
				blockButton.setText(tmpButtonTitle);
				
				// Copied into final locals so the anonymous listeners below can capture them.
				final String buttonTitle = tmpButtonTitle;
				final String buttonQuestion = tmpButtonQuestion;
					blockButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
		    			ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileActivity.this, 
		    					buttonTitle, 
								buttonQuestion, 
								getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), 
								getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), 
								new DialogInterface.OnClickListener() {
									
		    					@Override
		    					public void onClick(DialogInterface aDialog, int which) {
		    						switch (which) {
		    						case DialogInterface.BUTTON_POSITIVE:
		    							// isBlocked flips only when the server reports completion,
		    							// and the confirmation text is then chosen from the new
		    							// value on the UI thread.
		    							ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

		    								@Override
		    								public void onDone() {	
		    									user.isBlocked = !user.isBlocked;
		    									runOnUiThread(new Runnable() {

		    										@Override
		    										public void run() {
		    											String displayString;
		    			    							if (user.isBlocked) {
		    			    								displayString = getString(ValvobexResources.getResourceId("string/valvobex_text_blocked_title"));
		    			    							} else {
		    			    								displayString = getString(ValvobexResources.getResourceId("string/valvobex_text_unblocked_title"));		
		    			    							}
		    			    							ValvobexDisplayUtils.displayCheckDialog(ValvobexProfileActivity.this, displayString);
		    										}
		    									});
		    								}
		    							});
		    							// Requests the opposite of the current state. For example,
		    							// with isBlocked false this sends true; onDone then flips
		    							// the field to true and shows the blocked confirmation.
		    							// The dialog is dismissed straight away and does not wait
		    							// for the reply.
		    							protocolWrapper.setUserRelation(user, ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK, !user.isBlocked);
		    							runOnUiThread(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    									dialog.dismiss();
		    								}
		    							});
		    							break;
		    							
		    						case DialogInterface.BUTTON_NEGATIVE:
		    							break;
		    						}

		    					}
		    				});


					}
				});

				Button reportButton = (Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexReport"));
				
				String tmpButtonTitle2;
				String tmpButtonQuestion2;
				// Same pattern as blocking: isReported at open time picks between report and
				// cancel-report wording.
				if ( user.isReported) {									
					tmpButtonTitle2 = getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_report_title"));
					tmpButtonQuestion2 = getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_report_message"));
									
					} else {
						tmpButtonTitle2 = getString(ValvobexResources.getResourceId("string/valvobex_text_report_user_title"));
						tmpButtonQuestion2 = getString(ValvobexResources.getResourceId("string/valvobex_text_report_user_message"));
					}
					reportButton.setText(tmpButtonTitle2);
					
				final String buttonTitle2 = tmpButtonTitle2;
				final String buttonQuestion2 = tmpButtonQuestion2;
				
				reportButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
		    			ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileActivity.this, 
		    					buttonTitle2, 
								buttonQuestion2, 
								getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), 
								getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), 
								new DialogInterface.OnClickListener() {
									
		    					@Override
		    					public void onClick(DialogInterface aDialog, int which) {
		    						switch (which) {
		    						case DialogInterface.BUTTON_POSITIVE:			    						
		    							ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

		    								@Override
		    								public void onDone() {	
		    									user.isReported = !user.isReported;
		    									runOnUiThread(new Runnable() {

		    										@Override
		    										public void run() {
		    											String displayString;
		    			    							if (user.isReported) {
		    			    								displayString = getString(ValvobexResources.getResourceId("string/valvobex_text_reported_title"));
		    			    							} else {
		    			    								displayString = getString(ValvobexResources.getResourceId("string/valvobex_text_unreported_title"));
		    			    							}
		    			    							ValvobexDisplayUtils.displayCheckDialog(ValvobexProfileActivity.this, displayString);
		    										}
		    									});
		    								}
		    							});
		    							// Sends the negation of isReported. onDone flips the local
		    							// flag to match and shows the reported or unreported
		    							// confirmation.
		    							protocolWrapper.setUserRelation(user, ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT, !user.isReported);
		    							runOnUiThread(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    									dialog.dismiss();
		    								}
		    							});
		    							break;
		    							
			    					case DialogInterface.BUTTON_NEGATIVE:
			    						break;
		    						}
		    					
		    					}
		    				});

					}
				});	
				
				// Closes the actions dialog without changing any relation.
				dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	private void getFeed() {
		// Fetches the feed for this user's appId and userId. The listener wraps messages first and
		// likes after them, then sorts the combined list.
		new ValvobexProtocolWrapper(new ValvobexEventListener() {

			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
				items = new ArrayList<ValvobexFeedItem>();
				for (ValvobexFeedMessage message : messages) {
					ValvobexFeedItem item = new ValvobexFeedMessageItem(message);
					items.add(item);
				}
				
				for (ValvobexLikeObject like : likes) {
					ValvobexFeedItem item = new ValvobexLikeObjectItem(like);
					items.add(item);
				}

				// Sorts newest first: an item earlier than the other returns 1 and goes later. For
				// example, a message at 10:00 and a like at 11:00 come out with the like first.
				// Equal times return 0, and because Collections.sort is stable, messages stay
				// ahead of likes that share the same time.
				Collections.sort(items, new Comparator<ValvobexFeedItem>() {

					@Override
					public int compare(ValvobexFeedItem o1, ValvobexFeedItem o2) {
						if (o1.time.before(o2.time)) {
							return 1;
						} 
						return o1.time.after(o2.time) ? -1 : 0;
					}
				});

				
				// The items go to the adapter first; updateList then posts notifyDataSetChanged
				// and hides the progress bar on the UI thread.
				adapter.setItems(items);
				updateList();
		
			}
		}).getOtherFeed(user.appId, user.userId);
		

		// Shown after the request is sent and cleared only by updateList once the feed arrives.
		ValvobexDisplayUtils.setProgressBar(this, true);
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the controller stops calling into this activity after it is destroyed.
		ValvobexFriendsController.unregisterObserver(this);		
	}

	/**
	 * Writes the following, followers and post counts from the current user object, turning each
	 * number into text by string concatenation.
	 */
	private void updateUserNumbers() {
		((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexFollowing")))).setText(""+user.numFollowing);
    	((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexFollowers")))).setText(""+user.numFollowers);
    	((TextView) (findViewById(ValvobexResources.getResourceId("id/valvobexPosts")))).setText(""+user.numFeeds);
	}

	/**
	 * No action is needed for unfollowed friends on this screen.
	 */
	@Override
	public void gotUnfollowedFriends() {}

	@Override
	public void gotFollowers() {
		// Observer callbacks may arrive off the UI thread, so the counts are updated there, once a
		// fetched user has arrived.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (user != null) updateUserNumbers();
			}
		});
	}


	/**
	 * No action is needed for nearby updates on this screen.
	 */
	@Override
	public void gotNearby() {}
	/**
	 * Posts the list refresh and progress-bar hiding to the UI thread, because it is called from
	 * the feed callback, which may run on another thread.
	 */
	protected void updateList() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexProfileActivity.this, false);		
			}
		});
	
	}

}
