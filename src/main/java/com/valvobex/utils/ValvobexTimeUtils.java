/*
 * Formats times for display: a server time is shifted by the stored offset timeDiff, in
 * milliseconds, and shown as a short relative string, and a date is shown in a fixed day pattern.
 */
package com.valvobex.utils;

import com.valvobex.general.ValvobexPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValvobexTimeUtils {
	private static SimpleDateFormat simpleDateFormat = 
		new SimpleDateFormat("EEE, d MMM yyyy");

	public static String getServerTimeIntervalString(Date time){
		if (ValvobexPreferences.instance.timeDiff == 0) return "";
		
		long diff = (long)((System.currentTimeMillis() - getClientTime(time)) / 1000.0);
		
		return getTimeIntervalString((int)diff);
	}

	public static long getClientTime(Date time) {
		return time.getTime() + ValvobexPreferences.instance.timeDiff;
	}

	/**
	 * Takes seconds and keeps the largest whole unit, truncating. For example, 125 gives 2m ago,
	 * 7200 gives 2h ago and 90000 gives 1d ago, and a negative value shows as 0s ago.
	 */
	public static String getTimeIntervalString(int diff) {
		if(diff < 60){
			if(diff<0)
				diff = 0;
			return String.format("%ds ago", diff);
		} else if(diff < 3600){
			return String.format("%dm ago", diff / 60);
		} else if(diff < 3600*24){
			return String.format("%dh ago", diff / 3600);
		} else{
			return String.format("%dd ago", diff / (3600 * 24));						
		}
	}
	
	public static String getClientDate(Date time){
		return simpleDateFormat.format(time);
	}
}
