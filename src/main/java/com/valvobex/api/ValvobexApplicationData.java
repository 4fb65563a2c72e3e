/*
 * Serializable holder for the application's configuration: enabled features, appearance, sharing
 * and invite texts, banner and Kiip settings, rewards and product ids. Each ValvobexFeature is
 * built either from a JSON object by parseOneFeature or from a plain comma-separated list by
 * setBackCompEnabledFeaturesFromString, which fills enabledFeatures only while it is still empty.
 * The nested data classes are serializable too, so the whole object can be written as one unit.
 */
package com.valvobex.api;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexApplicationData implements java.io.Serializable
{
	public static class ValvobexFeature implements java.io.Serializable
	{
		public String id;
		public String name;
		public String icon = null; 						// URL to an image
		
		public boolean custom  = false;
		public int badgeColor = Color.WHITE;
		public String eventId = null;
		
		/**
		 * id and name are required, since getString throws JSONException when either is missing;
		 * icon, custom, badgeColor and eventId fall back to null, false, white and null.
		 */
		public static ValvobexFeature parseOneFeature(JSONObject featureObj) throws JSONException
		{
			ValvobexFeature feature = new ValvobexFeature();

			feature.id = featureObj.getString("id");
			feature.name = featureObj.getString("name");
			
			feature.icon = featureObj.optString("icon", null);
			feature.custom = featureObj.optBoolean("custom", false);
			feature.badgeColor = featureObj.optInt("badgeColor", Color.WHITE);
			feature.eventId = featureObj.optString("eventId", null);
			
			return feature; 
		}
	}
	
	/**
	 * Starts empty and non-null; once it holds anything, setBackCompEnabledFeaturesFromString does
	 * nothing.
	 */
	public List<ValvobexFeature> enabledFeatures = new ArrayList<ValvobexFeature>();
	public boolean disableValvobex;
	public String appName;
	public String appImage;
	public String theme;
	public boolean autoPostJoined;
	public boolean autoPostFollow;
	public boolean showPoweredBy;
	public boolean enableRateUs;
	public boolean displayAge;
	public boolean displayTestUsers;
	public int panelColorType;
	public long leadingColor;

	public int actionOnIncomingMessage;
	public enum DistanceUnits { MILES, KM };
	public DistanceUnits distanceUnits;
	public String pushSenderId;
	public int maxMessagesPerUpdate;
	public boolean opensRight;
	public boolean showPanel;
	public boolean showPulley;
	public boolean autoHidePulley;
	public double autoHidePulleyDuration;
	
	public String facebookAppId;
	public boolean enableShareFacebook;
	public boolean enableShareTwitter;
	public boolean enableFacebook;
	public boolean enableTwitter;
	public String twitterAppAccount;
	
	public boolean enableInviteFacebook;
	public boolean enableInviteTwitter;
	public boolean enableInviteEmail;
	public boolean enableInviteSms;
	
	public String mailInviteSubject;
	public String mailInviteText;
	public String smsText;
	
	public String facebookInviteTitle;
	public String facebookInviteTitleLink;
	public String facebookInviteCaption;
	public String facebookInviteDescription;
	public String facebookInvitePicture;

	public String twitterInviteDescription;
	public String twitterInviteLink;
	public int welcomePopupType;
	public int welcomePopupMode;
	public double welcomePopupDelay;
	public double welcomePopupDuration;
	public int appVendor;
	public int bannerVendor;
	public boolean emailSignUpEnabled;
	public boolean kiipEnabled;
	
	public static class ValvobexKiipData implements java.io.Serializable
	{
		public boolean feedback;
		public boolean follow;
		public boolean like;
		public boolean rate;
		public boolean connect;
	}
	public ValvobexKiipData kiipData;
	
	
	public boolean bannerEnabled;
	public static class ValvobexBannerData implements java.io.Serializable
	{
		public float changeInterval;
		public float showInterval;
		public boolean entry;
		public float entryInterval;
		public float closeInterval;
		public int position;
	}
	public ValvobexBannerData bannerData;
	
	public String rateUrl;
	public String privacyPolicy;
	public String termsOfUse;
	
	public boolean overrideStrings;
	
	public Date lastUpdateTime;
	public int changeNumber;
	
	public boolean chatroomTopNewest;
	public boolean limitRadarZoom;
	public boolean fixedTopicsOrder;
	
	public HashMap<String, String> productIds = new HashMap<String, String>();

	public boolean physicalReward;
	public int physicalRewardThreshold;

	public boolean appReward;
	public int appRewardQuizThreshold;
	
	public int nativeAdsTimeFrame;
	public int nativeAdsDisplayedInTimeFrame;

	public void setBackCompEnabledFeaturesFromString(String enabledFeaturesStr)
	{
		// If we already have enabled features, no need to parse the string
		if (this.enabledFeatures.size() > 0) return;
		
		// A null string leaves the list empty.
		if (enabledFeaturesStr != null)
		{
			// Entries are split on commas without trimming, so "inbox, radar" yields the ids inbox
			// and " radar", and only inbox gets a name; an empty string yields one feature with an
			// empty id.
			String[] enabledFeaturesArr = enabledFeaturesStr.split(",");

			for (String enabledFeature : enabledFeaturesArr)
			{
				ValvobexFeature feature = new ValvobexFeature();
				feature.id = enabledFeature;
				
				// Only these five ids receive display names; any other id keeps a null name, so
				// "inbox,chat" gives Messages and null.
				if (feature.id.equals("inbox")) feature.name = "Messages";
				else if (feature.id.equals("feed")) feature.name = "Activity";
				else if (feature.id.equals("feedback")) feature.name = "Feedback";
				else if (feature.id.equals("radar")) feature.name = "Radar";
				else if (feature.id.equals("invite")) feature.name = "Find & Invite Friends";
	
				this.enabledFeatures.add(feature);
			}
		}
	}
}
