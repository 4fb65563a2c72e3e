/*
 * Shows one system message passed in the 'message' intent extra. Depending on its content type, it
 * appears as plain text or in a WebView as HTML or a URL. onCreate reads the message, sets the
 * title and wires the title bar's right button to open a chat. It then marks the message as viewed
 * and fills whichever view the content type selects. The WebView client drives the progress bar
 * from page start to page finish.
 */
package com.valvobex.features.inbox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexMessage;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexSystemMessageActivity extends ValvobexFeatureActivity {
    
    /**
     * Deserialized from the intent in onCreate and used by each later step there.
     */
    private ValvobexMessage        message;

    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_system_message"));
        message = (ValvobexMessage)getIntent().getSerializableExtra("message");
        
        ValvobexTitleBar titleBar = initTitleBar();
        String name = message.messageName;
        // A null or empty name falls back to the message body as the title.
        if (name == null || name.equals("")) {
            name = message.message;
        }
        titleBar.setTitle(name);
        ((ImageView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_new_message_icon"));
        
        View newMessageButton = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
        newMessageButton.setVisibility(View.VISIBLE);
        
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                Intent intent = new Intent(ValvobexSystemMessageActivity.this, ValvobexChatActivity.class);
                // Opens a chat with the identifier built from the app id and the fixed '_OWNER'
                // string.
                intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.appId, "_OWNER"));
                startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });

        // Marks the message as viewed when the screen opens, before its content is filled in.
        ValvobexPreferences.instance.userInfo.setChatViewed(message);
        
        // Only one of the text layout or the web layout is made visible. A content type matching
        // none of the three values changes neither.
        if (message.contentType.equals("text/plain")) {
            findViewById(ValvobexResources.getResourceId("id/valvobexSystemWebLayout")).setVisibility(View.GONE);
            findViewById(ValvobexResources.getResourceId("id/valvobexSystemMessage")).setVisibility(View.VISIBLE);
            
            // Plain text prefers extraData and falls back to the message field when it is null.
            String msg = message.extraData;
            if (msg == null) {
                msg = message.message;
            }
            
	        ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexSystemMessage"))).
	            	setText(msg);
            
        } else if (message.contentType.equals("text/html") || message.contentType.equals("text/link") ) {
            findViewById(ValvobexResources.getResourceId("id/valvobexSystemWebLayout")).setVisibility(View.VISIBLE);
            findViewById(ValvobexResources.getResourceId("id/valvobexSystemMessage")).setVisibility(View.GONE);
            
            WebView webView = (WebView)findViewById(ValvobexResources.getResourceId("id/valvobexSystemWebView"));
            // A fully transparent background lets the layout behind the WebView show through.
            webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            // setLayerType exists from API 11 (Honeycomb), hence the version check and the lint
            // suppressions on onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setWebViewClient( new WebViewClient() {
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    
                    ValvobexDisplayUtils.setProgressBar(ValvobexSystemMessageActivity.this, true);
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    
                    ValvobexDisplayUtils.setProgressBar(ValvobexSystemMessageActivity.this, false);
                }
                
                // Returning true after loadUrl keeps every followed link inside this WebView
                // rather than handing it to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
                
	        // For text/html, extraData is the page markup, loaded with no base URL; for text/link
	        // it is the address to open.
	        if (message.contentType.equals("text/html")) {
	            webView.loadDataWithBaseURL(null, message.extraData, "text/html; charset=utf-8", "UTF-8", null);
	        } else {
	            webView.loadUrl(message.extraData);
	        }
        }
        
    }
}
