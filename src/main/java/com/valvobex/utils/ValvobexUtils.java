/*
 * Stateless static helpers that the rest of the library calls directly. The only shared state they
 * touch is the global ValvobexProperties and ValvobexPreferences instances, which are read here
 * but never written.
 */
package com.valvobex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

public class ValvobexUtils {
	private static final long VALVOBEX_INVALIDATE_APP_USERS = 12*60*60*1000; // 12 hours
	
	/**
	 * A missing, empty or unparseable value yields defaultVal, so "3.5" gives 3.5 and "abc" gives
	 * the default.
	 */
	public static double readPropertyDouble(String name, double defaultVal){
		String property;
		double doubleVal;
		property = ValvobexProperties.instance.properties.getProperty(name);
		if (property !=null && !property.equals("")){
			try{
				doubleVal = Double.parseDouble(property);
			}catch(Exception t){
				doubleVal = defaultVal;
			}
		}
		else{
			doubleVal = defaultVal;
		}
		return doubleVal;		
	}
	
	/**
	 * The same rules as readPropertyDouble apply; a value such as "12.0" fails Integer.parseInt
	 * and yields defaultVal.
	 */
	public static int readPropertyInt(String name, int defaultVal){
		String property;
		int intVal;
		property = ValvobexProperties.instance.properties.getProperty(name);
		if ((property !=null) && !property.equals("")){
			try{
				intVal = Integer.parseInt(property);
			}catch(Exception t){
				intVal = defaultVal;
			}
		}
		else{
			intVal = defaultVal;
		}
		return intVal;		
	}

	/**
	 * Posts the task to the main thread unless it runs there already; true when it was posted.
	 * Data that the lists and the panel count is changed there.
	 */
	public static boolean postedToMainThread(Runnable task) {
		// On the main thread the task is neither run nor posted, so a false result tells the
		// caller to run it inline. A thread without a looper gets null here, so its task is
		// posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(task);
		return true;
	}

	public static int dpToPx(int dp, Context ctx) {
	    Resources r = ctx.getResources();
	    
	    // The cast truncates; at density 1.5, 10 dp gives 15 px.
	    return (int) TypedValue.applyDimension(
	    		TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	public static int pxToDp(int px, Context ctx){
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// This also truncates; at density 1.5, 10 px gives 6 dp.
		return (int)(px / metrics.density);
	}
	
	public static boolean isPointInsideView(float x, float y, View view){
	    int location[] = new int[2];
	    view.getLocationOnScreen(location);
	    int viewX = location[0];
	    int viewY = location[1];
	
	    // point is inside view bounds
	    if(( x > viewX && x < (viewX + view.getWidth())) &&
	       ( y > viewY && y < (viewY + view.getHeight()))){
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public static String joinStrings(List<? extends Object> list, String delim){
		String returnString="";
		for (Object object : list) {
			returnString += object.toString() + delim;
		}
		// Each item gets a trailing delim and the last one is cut off, so [a, b] with "," gives
		// "a,b" and an empty list gives "".
		if(returnString.length() > 0){
			returnString = returnString.substring(0,returnString.length()-delim.length());
		}
		return returnString;
	}
	
	public static boolean shouldInvalidateAppUsers(Date gotAppUsersTime){
		// A null time counts as stale, while a time exactly 12 hours old is still fresh because
		// the comparison is strict.
		if(gotAppUsersTime == null)
			return true;
		else if((System.currentTimeMillis() - gotAppUsersTime.getTime()) > VALVOBEX_INVALIDATE_APP_USERS)
			return true;
		
		return false;
	}
	
	public static String getFeatureName(String featureId){
		for(ValvobexApplicationData.ValvobexFeature feature : ValvobexPreferences.instance.applicationData.enabledFeatures){
			if(feature.id.equals(featureId))
				return feature.name;
		}
		return null;
	}
	
	public static String getMd5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(in.getBytes());
	        // Signum 1 keeps the number positive and %032X pads it with zeros, so a digest that
	        // starts with zero bytes still gives 32 uppercase hex digits. in.getBytes() uses the
	        // platform default charset.
	        BigInteger num = new BigInteger(1, digest.digest());
	        return String.format("%1$032X", num);
	    } catch (NoSuchAlgorithmException e) {
	        return null;
	    }
	}
	
	public static String getYoutubeImage(String videoUrl){
		String retVal = null;
		
		// Returns null unless the url contains "youtube". The id is the text after v= up to the
		// next &, or else the text after v/ up to the next ?. For example, watch?v=abc&t=1 gives
		// abc.
		if (videoUrl.contains("youtube")){
			int idIndex = videoUrl.indexOf("v=");
			if (idIndex!=-1){
				idIndex=idIndex+2;
				String idStr="";
				int idIndexEnd = videoUrl.indexOf("&", idIndex);
				if (idIndexEnd==-1){
					idStr= videoUrl.substring(idIndex);
				}
				else{
					idStr= videoUrl.substring(idIndex, idIndexEnd);
				}
				retVal="http://i.ytimg.com/vi/"+idStr+"/hqdefault.jpg";
			}
			else{
				idIndex = videoUrl.indexOf("v/");
				if (idIndex!=-1){
					idIndex=idIndex+2;
					String idStr="";
					int idIndexEnd = videoUrl.indexOf("?", idIndex);
					if (idIndexEnd==-1){
						idStr= videoUrl.substring(idIndex);
					}
					else{
						idStr= videoUrl.substring(idIndex, idIndexEnd);
					}
					retVal="http://i.ytimg.com/vi/"+idStr+"/hqdefault.jpg";
				}
			}
		}
		return retVal;
	}
}
