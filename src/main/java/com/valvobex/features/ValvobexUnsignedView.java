/*
 * Panel for users who are not signed in. It greets them with the app name and offers Facebook,
 * Twitter, e-mail sign up and login, each of which starts an activity for result on the activity
 * given through setActivity. The app's settings decide whether the e-mail layout or the social
 * layout is visible. The close button hides only the inner part of the panel. setConnectMessage
 * and disableClose let the host replace the secondary message and remove the close option.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexUnsignedView extends RelativeLayout
{
    /**
     * Host activity that starts the flows and receives their results. It must be set through
     * setActivity before any button is clicked, because the click handlers read it at that moment.
     */
    private Activity activity;

    public ValvobexUnsignedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_unsigned"), this);

        // The welcome string resource is used as a format pattern with the app name as its
        // argument. The make-the-most message below is built the same way.
        String welcomeMsg = String.format(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_to_app")), ValvobexPreferences.instance.applicationData.appName);
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(welcomeMsg);

        String makeTheMostMsg= String.format(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")), ValvobexPreferences.instance.applicationData.appName);
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexMakeTheMost"))).setText(makeTheMostMsg);

        findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Facebook, Twitter, sign up and login all use VALVOBEX_CONNECT_REQUEST_CODE, so
                // the request code alone does not say which one finished.
                Intent intent = new Intent(activity, ValvobexProfileBridge.class);
                // The network and action extras select what the bridge does. The Twitter handler
                // below differs only in the network name.
                intent.putExtra("network", "facebook");
                intent.putExtra("action", "login");
                activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
            }
        });

        findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(activity, ValvobexProfileBridge.class);
                intent.putExtra("network", "twitter");
                intent.putExtra("action", "login");
                activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
            }
        });

        findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sign up and login open their own activities and pass no extras.
                Intent intent = new Intent(activity, ValvobexSignUpRootActivity.class);
                activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
            }
        });

        findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(activity, ValvobexLoginRootActivity.class);
                activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
            }
        });

        findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hides only the inner valvobexUnsignedInternal view, while this view itself stays
                // visible.
                findViewById(ValvobexResources.getResourceId("id/valvobexUnsignedInternal")).setVisibility(GONE);
            }
        });

        // Exactly one of the two login layouts is shown: the e-mail one when e-mail sign up is
        // enabled, otherwise the social one.
        if(ValvobexPreferences.instance.applicationData.emailSignUpEnabled)
        {
            findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.VISIBLE);
            findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.GONE);
        }
        else
        {
            findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.GONE);
            findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.VISIBLE);
        }
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Replaces the formatted text set in the constructor, and no app name is inserted here.
     */
    public void setConnectMessage(String message)
    {
        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexMakeTheMost"))).setText(message);
    }

    public void disableClose()
    {
        // Hides the close button, so the inner panel can no longer be dismissed from this view.
        findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setVisibility(GONE);
    }
}
