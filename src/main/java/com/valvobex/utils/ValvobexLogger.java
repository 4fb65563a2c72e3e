/*
 * Writes log lines under one fixed tag and filters them by a global level that compares enum
 * ordinals, so the declaration order from verbose to error is the severity order.
 */
package com.valvobex.utils;

import android.util.Log;

public class ValvobexLogger {
	public enum ValvobexLogLevel{
		VALVOBEX_LOG_LEVEL_VERBOSE,
		VALVOBEX_LOG_LEVEL_DEBUG,
		VALVOBEX_LOG_LEVEL_INFO,
		VALVOBEX_LOG_LEVEL_WARN,
		VALVOBEX_LOG_LEVEL_ERROR
	};
	/**
	 * At the default INFO level (ordinal 2), i and w log, while d (1) and v (0) are dropped; e
	 * never checks the level.
	 */
	public static ValvobexLogLevel logLevel = ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO;
	
	public static void setLogLevel(ValvobexLogLevel aLogLevel){
		logLevel = aLogLevel;
	}
	
	public static void e(String text){
		Log.e("Valvobex", text);
	}

	public static void e(String text, Throwable e){
		Log.e("Valvobex", text,e);
	}
	
	public static void d(String text){
		if(logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG.ordinal())
			Log.d("Valvobex", text);
	}
	
	public static void v(String text){
		if(logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_VERBOSE.ordinal())
			Log.v("Valvobex", text);
	}
	
	public static void d(String text, Throwable e){
		if(logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG.ordinal())
			Log.d("Valvobex", text,e);
	}
	
	public static void i(String text){
		if(logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO.ordinal())
			Log.i("Valvobex", text);
	}
	
	public static void w(String text){
		if(logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_WARN.ordinal())
			Log.w("Valvobex", text);
	}
}
