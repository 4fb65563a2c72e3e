package com.valvobex.general;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.valvobex.utils.ValvobexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ValvobexProperties {
	public Properties properties = new Properties();
	public static ValvobexProperties instance = new ValvobexProperties();
	
	public ValvobexProperties() {
	}
	
	/**
	 * Loads valvobex.properties from assets, then adds the manifest's Facebook application id as
	 * facebook.app.id. It always writes to the shared instance, whichever object it is called on.
	 * If either step fails, the error is logged and facebook.app.id is not set.
	 */
	public void read(Context context){
		AssetManager assetManager = context.getResources().getAssets();
		try{
			InputStream is = assetManager.open("valvobex.properties");
			properties.load(is);
			is.close();
			ApplicationInfo ai;
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String facebookId = null;			
			if(ai != null && ai.metaData != null){
				facebookId = (String) ai.metaData.get("com.facebook.sdk.ApplicationId");
			}
			// The id is stored as an empty string when absent, because Properties rejects null
			// values.
			if(facebookId == null){
				facebookId = "";
			}
			ValvobexProperties.instance.properties.setProperty("facebook.app.id", facebookId);
		}
		catch(IOException e){
			ValvobexLogger.d("Error loading properties: " + e);
		} catch (PackageManager.NameNotFoundException e) {
			ValvobexLogger.d("Error loading properties: " + e);
		}
	
	}
}
