/*
 * Shows a welcome popup over the activity's content view. The constructor builds it through init,
 * which reads applicationData.welcomePopupType. Types 0 and 1 each inflate their own layout and
 * choose text by opensRight. Type 2 only records the welcome as displayed and attaches nothing.
 * After attaching, displayPopup fades popupBody in. When that fade ends, it schedules hidePopup
 * after welcomePopupDuration seconds and saves welcomeDisplayed. hidePopup fades the body out;
 * performedHide makes any later call return at once.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexWelcomePopup extends RelativeLayout 
{
	/**
	 * Length in milliseconds of both the fade-in and the fade-out.
	 */
	private static final long APPEARANCE_ANIMATION_DURATION = 500;
	private View popupBody;
	private Activity activity;
	/**
	 * Created on the constructing thread, so the delayed hidePopup runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by the first hidePopup call, so the timer and any other caller fade the body out only
	 * once.
	 */
	private boolean performedHide;
	private TranslateAnimation welcomeTranslateAnimation;

	public ValvobexWelcomePopup( Activity activity )
	{
		super( activity );
		
		this.activity = activity;
		
		init();
	}
	
	protected void init()
	{
		LayoutInflater inflater = LayoutInflater.from( getContext() );
		boolean addToParent = true;
		if ( ValvobexPreferences.instance.applicationData.welcomePopupType == 0 )
		{
			inflater.inflate( ValvobexResources.getResourceId( "layout/valvobex_welcome_popup_1" ), this );
			
			this.popupBody = findViewById( ValvobexResources.getResourceId( "id/valvobexWelcomePopupLayout" ) );
			
			// With opensRight, the first welcome view is shown and the second is hidden. Otherwise
			// it is the reverse.
			if ( ValvobexPreferences.instance.applicationData.opensRight )
			{
				// opens right
				findViewById( ValvobexResources.getResourceId( "id/scringoWelcome2" ) ).setVisibility( View.GONE );
				findViewById( ValvobexResources.getResourceId( "id/scringoWelcome1" ) ).setVisibility( View.VISIBLE );
			}
			else
			{
				findViewById( ValvobexResources.getResourceId( "id/scringoWelcome2" ) ).setVisibility( View.VISIBLE );
				findViewById( ValvobexResources.getResourceId( "id/scringoWelcome1" ) ).setVisibility( View.GONE );
			}
		}
		else if ( ValvobexPreferences.instance.applicationData.welcomePopupType == 1 )
		{
			inflater.inflate( ValvobexResources.getResourceId( "layout/valvobex_welcome_popup_2" ), this );
			
			this.popupBody = findViewById( ValvobexResources.getResourceId( "id/valvobexWelcomePopupLayout" ) );
			
			String welcomeText2;
			if ( ValvobexPreferences.instance.applicationData.opensRight )
			{
				String translation = getContext().getString( ValvobexResources.getResourceId( "string/valvobex_text_welcome_popup_right" ) );
				// appName fills the placeholder in the chosen bundled string.
				welcomeText2 = String.format( translation, ValvobexPreferences.instance.applicationData.appName );
			}
			else
			{
				String translation = getContext().getString( ValvobexResources.getResourceId( "string/valvobex_text_welcome_popup_left" ) );
				welcomeText2 = String.format( translation, ValvobexPreferences.instance.applicationData.appName );
			}
			
			// set 2 strings
			TextView text1 = (TextView) findViewById( ValvobexResources.getResourceId( "id/scringoWelcome1" ) );
			// setText is given a resource id, so TextView loads that string resource itself.
			text1.setText( ValvobexResources.getResourceId( "string/valvobex_text_welcome_popup_title" ) );
			TextView text2 = (TextView) findViewById( ValvobexResources.getResourceId( "id/scringoWelcome2" ) );
			text2.setText( welcomeText2 );
		}
		else if ( ValvobexPreferences.instance.applicationData.welcomePopupType == 2 )
		{
			// Type 2 marks the welcome as shown and saves it without displaying anything.
			// popupBody stays null.
			ValvobexPreferences.instance.welcomeDisplayed = true;
			ValvobexPreferences.instance.write();
			
			addToParent = false;
		}
		
		if ( addToParent )
		{
			// The popup attaches itself to the activity's android.R.id.content container, which
			// this code casts to FrameLayout.
			FrameLayout view = (FrameLayout) activity.findViewById( android.R.id.content );
			view.addView( this );
			
			displayPopup();
		}
	}
	
	protected void displayPopup()
	{
		double tmpWelcomePopupDuration = ValvobexPreferences.instance.applicationData.welcomePopupDuration;
		// A duration of 0 falls back to 3 seconds. For example, 0 gives a 3000 ms delay and 2.5
		// gives 2500 ms.
		if (tmpWelcomePopupDuration == 0)
		{
			tmpWelcomePopupDuration = 3.0;
		}
		final double welcomePopupDuration = tmpWelcomePopupDuration;
		
		popupBody.setVisibility( View.VISIBLE );
		
		AlphaAnimation animation = new AlphaAnimation( 0.0f, 1.0f );
		animation.setDuration( APPEARANCE_ANIMATION_DURATION );
		animation.setAnimationListener( new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				// The delay starts only after the fade-in ends, so the body stays visible for
				// about 500 ms plus the duration.
				handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						hidePopup();
					}
				}, (int) ( welcomePopupDuration * 1000 ) );
			
				// welcomeDisplayed is saved when the fade-in completes, not when the popup is
				// attached.
				ValvobexPreferences.instance.welcomeDisplayed = true;
				ValvobexPreferences.instance.write();
			}
		});
		// Keeps the body fully opaque after the animation ends.
		animation.setFillAfter( true );
		popupBody.startAnimation( animation );
	}
	
	public void hidePopup()
	{
		if ( performedHide )
		{
			return;
		}
		
		if ( welcomeTranslateAnimation != null )
		{
			FrameLayout view = (FrameLayout) activity.findViewById( android.R.id.content );
			view.clearAnimation();
		}
		
		// popupBody is null for type 2, because init never sets it there, so there is nothing to
		// fade.
		if ( popupBody != null )
		{
			AlphaAnimation animation = new AlphaAnimation( 1.0f, 0.0f );
			animation.setDuration( APPEARANCE_ANIMATION_DURATION );
			// The body stays fully transparent after fading out, and the view itself stays
			// attached to the content container.
			animation.setFillAfter( true );
			popupBody.startAnimation( animation );
		}
		
		performedHide = true;
	}
}
