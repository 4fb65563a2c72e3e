/*
 * Builds the header of a topic screen from a ValvobexTopic. It inflates a layout and fills in the
 * title, author and relative time, then shows the topic body either in a WebView (HTML or a link)
 * or as an image thumbnail with an optional play button. The like control sends a like or unlike
 * call through ValvobexProtocolWrapper, stores the new state in the saved user info, and updates
 * the in-memory count and icon. Plain topics are liked by id, while "objects" (image or video
 * items) are liked and stored by their text. The comments and more buttons pass control to the
 * owning ValvobexTopicActivity.
 */
package com.valvobex.features.chatroom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUtils;

/**
 * The NewApi lint check is suppressed because API-dependent calls such as setLayerType are guarded
 * by SDK_INT checks at runtime.
 */
@SuppressLint("NewApi")
public class ValvobexTopicHeaderView extends RelativeLayout {
	private ValvobexTopic topic;
	private ValvobexTopicActivity activity;
	/**
	 * When true, the topic is handled as a liked object keyed by topic.text rather than by topic
	 * id, which changes both the server call and where the like state is stored.
	 */
	private boolean isObject;

	public ValvobexTopicHeaderView(final ValvobexTopicActivity activity, ValvobexTopic topic, boolean isObject) {
		super(activity);
		this.activity = activity;
		this.topic = topic;
		this.isObject = isObject;

		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_topic_header"), this);

		String title = topic.title;
		// A topic without a title falls back to its text, so the header still shows something when
		// only text is set.
		if (title == null) {
			title = topic.text;
		}

		TextView timeView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexTime"));
		timeView.setText(", " + ValvobexTimeUtils.getServerTimeIntervalString(topic.time));

		TextView titleView = (TextView) findViewById(ValvobexResources.getResourceId("id/scringoText1"));
		titleView.setText(title);
		titleView.setTextColor(ValvobexDisplayUtils.getLeadingColor());

		String fullName = ValvobexDisplayUtils.getFullDisplayName(topic.user);
		// The display helper is given a limit of 20 so the name stays short beside the time.
		fullName = ValvobexDisplayUtils.ellipsizeString(fullName, 20);
		TextView nameView = (TextView) findViewById(ValvobexResources.getResourceId("id/scringoText2"));
		nameView.setText(fullName);

		/*
		 * Like button setup
		 */
		findViewById(ValvobexResources.getResourceId("id/valvobexLikeLayout")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or anonymous user cannot like; they get a sign-in prompt and no state
				// or count changes.
				if ((ValvobexPreferences.instance.user == null) || ValvobexPreferences.instance.user.isAnonymous()) {
					ValvobexDisplayUtils.displaySignInDialog(ValvobexTopicHeaderView.this.activity,
							activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
				} else {
					ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);

					if (!ValvobexTopicHeaderView.this.isObject) {
						if (ValvobexTopicHeaderView.this.topic.localIsLike) {
							protocolWrapper.unlikeTopic(ValvobexTopicHeaderView.this.topic.id);
						} else {
							protocolWrapper.likeTopic(ValvobexTopicHeaderView.this.topic.id);
						}
					} else {
						// Only image and video objects can be liked; any other content type leaves
						// the type NONE, and the click returns before the flag, storage or count
						// is touched.
						ValvobexLikeButton.ValvobexLikeObjectType type = ValvobexLikeButton.ValvobexLikeObjectType.NONE;
						if ("image".equals(ValvobexTopicHeaderView.this.topic.contentType)) {
							type = ValvobexLikeButton.ValvobexLikeObjectType.IMAGE;
						} else if ("video".equals(ValvobexTopicHeaderView.this.topic.contentType)) {
							type = ValvobexLikeButton.ValvobexLikeObjectType.VIDEO;
						}

						if (type == ValvobexLikeButton.ValvobexLikeObjectType.NONE) {
							return;
						}

						if (ValvobexTopicHeaderView.this.topic.localIsLike) {
							protocolWrapper.unlike(ValvobexTopicHeaderView.this.topic.text);
						} else {
							protocolWrapper.like(ValvobexTopicHeaderView.this.topic.text, type, null);
						}
					}

					// The flag flips right after the like or unlike call, so the icon and count
					// show the new state without any reply being checked here.
					ValvobexTopicHeaderView.this.topic.localIsLike = !ValvobexTopicHeaderView.this.topic.localIsLike;
					if (!ValvobexTopicHeaderView.this.isObject) {
						ValvobexPreferences.instance.userInfo.setTopicLiked(ValvobexTopicHeaderView.this.topic, ValvobexTopicHeaderView.this.topic.localIsLike);
					} else {
						if ((ValvobexTopicHeaderView.this.topic != null) && (ValvobexTopicHeaderView.this.topic.text != null)) {
							ValvobexPreferences.instance.userInfo.setObjectLiked(ValvobexTopicHeaderView.this.topic.text, ValvobexTopicHeaderView.this.topic.localIsLike);
						}
					}

					// The count follows the flag: liking at 5 gives 6, and unliking at 0 would
					// give -1, which is clamped back to 0.
					if (ValvobexTopicHeaderView.this.topic.localIsLike) {
						ValvobexTopicHeaderView.this.topic.nLikes++;
					} else {
						ValvobexTopicHeaderView.this.topic.nLikes--;
						if (ValvobexTopicHeaderView.this.topic.nLikes < 0) {
							ValvobexTopicHeaderView.this.topic.nLikes = 0;
						}
					}

					TextView likesText = (TextView) ValvobexTopicHeaderView.this.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));
					ImageView likeImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));
					updateLikeButton(ValvobexTopicHeaderView.this.topic, likesText, likeImage);
				}
			}
		});

		TextView likesText = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));
		ImageView likeImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));
		// The initial like state is read from the saved user info before the first
		// updateLikeButton, so the icon matches what was stored on an earlier visit.
		if (!isObject) {
			topic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(topic);
		} else if ((topic != null) && (topic.text != null)) {
			topic.localIsLike = ValvobexPreferences.instance.userInfo.getObjectLiked(topic.text);
		}
		updateLikeButton(topic, likesText, likeImage);

		/*
		 * Comments button setup
		 */
		findViewById(ValvobexResources.getResourceId("id/valvobexCommentsLayout")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openCommentEditText();
			}
		});
		View moreButton = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		// The more button, which scrolls to the newest entry, is shown only when the chatroom is
		// not set to put the newest items at the top.
		if (!ValvobexPreferences.instance.applicationData.chatroomTopNewest) {
			moreButton.setVisibility(VISIBLE);
			moreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.scrollToNewest();
				}
			});
		} else {
			moreButton.setVisibility(GONE);
		}

		TextView commentsText = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexCommentsNumber"));
		commentsText.setText(topic.nComments + "");

		WebView wv = ((WebView) findViewById(ValvobexResources.getResourceId("id/valvobexMessage")));
		// No body is shown, and the web view and dash are hidden, when either the text or the
		// content type is missing or empty.
		if ((topic.text == null) || (topic.text.equals("")) || (topic.contentType == null) || (topic.contentType.equals(""))) {
			wv.setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
		} else if ((topic.contentType == null) || (topic.contentType.equals(""))) {

		} else {
			final View item = findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItem"));
			// For "text/html" the text itself is rendered as markup, while for "link" the text is
			// treated as a URL and loaded.
			if (topic.contentType.equals("text/html") || (topic.contentType.equals("link"))) {
				String mime = "text/html; charset=utf-8";
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						ValvobexDisplayUtils.setProgressBar(ValvobexTopicHeaderView.this.activity, true);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						ValvobexDisplayUtils.setProgressBar(ValvobexTopicHeaderView.this.activity, false);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Keep navigation inside this view
						view.loadUrl(url);
						return true;
					}
				});
				if (topic.contentType.equals("text/html")) {
					// The transparent background lets the header's own background show through;
					// the software layer is set only on API 11 and later, where setLayerType
					// exists.
					wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
					wv.loadDataWithBaseURL(null, topic.text, mime, "UTF-8", null);
				} else
					wv.loadUrl(topic.text);
				item.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
			} else if (topic.contentType.equals("image") || topic.contentType.equals("video")) {
				// For video, topic.text is the video URL: the thumbnail URL is derived from it by
				// getYoutubeImage, and the play button opens the original URL with ACTION_VIEW.
				final boolean isVideo = topic.contentType.equals("video");
				item.setVisibility(View.VISIBLE);
				wv.setVisibility(View.GONE);
				final ImageView itemImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemImage"));
				final ImageButton itemPlay = ((ImageButton) findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemPlay")));
				itemPlay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexTopicHeaderView.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ValvobexTopicHeaderView.this.topic.text)));
					}
				});
				String tmpImageUrl = topic.text;
				if (isVideo) {
					tmpImageUrl = ValvobexUtils.getYoutubeImage(tmpImageUrl);
				}
				final String imageUrl = tmpImageUrl;
				// getImage returns whether the image was already cached; if it was not, the
				// spinner is shown and the listener later hides it, sets the play button and calls
				// getImage again with no listener to draw the fetched image.
				boolean isCached = ValvobexDisplayUtils.getImage(imageUrl, itemImage, new ValvobexImageRepositoryListener() {
					@Override
					public void onImageFetched() {
						// The fetch callback is not assumed to run on the UI thread, so the view
						// changes are posted with runOnUiThread.
						ValvobexTopicHeaderView.this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(ValvobexResources.getResourceId("id/valvobexTopicProgress")).setVisibility(View.GONE);
								// only display video link on success
								if (isVideo)
									itemPlay.setVisibility(View.VISIBLE);
								else
									itemPlay.setVisibility(View.GONE);
								ValvobexDisplayUtils.getImage(imageUrl, itemImage, null);
							}
						});

					}
				});

				// When the image is cached there is no callback to wait for, so the play button's
				// visibility is set right away.
				if (!isCached)
					findViewById(ValvobexResources.getResourceId("id/valvobexTopicProgress")).setVisibility(View.VISIBLE);
				else {
					if (isVideo)
						itemPlay.setVisibility(View.VISIBLE);
					else
						itemPlay.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows nLikes as text and picks the on or off icon from localIsLike, so callers must update
	 * both fields before calling it.
	 */
	private void updateLikeButton(ValvobexTopic topic, TextView numberView, ImageView likeImage) {
		numberView.setText(topic.nLikes + "");
		if (topic.localIsLike) {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		} else {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
		}
	}
}
