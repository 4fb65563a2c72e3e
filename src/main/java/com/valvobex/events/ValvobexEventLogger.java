/*
 * Buffers analytics events in memory and renders them into one delimited string. Each add method
 * records a timestamped event with optional string and int values. addCountedEvent keeps a tally
 * per key plus the time that key was first counted. getEventsString renders the buffered events
 * first, then the tallies, and clears all three collections, so each call returns only what was
 * recorded since the previous call.
 */
package com.valvobex.events;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexEventLogger {
	
    public static ValvobexEventLogger instance = new ValvobexEventLogger();
	
	private List<ValvobexEvent> events = new ArrayList<ValvobexEventLogger.ValvobexEvent>();
	private Map<String,Integer> countedEvents = new HashMap<String, Integer>();
	private Map<String,Date> countedEventsTimes = new HashMap<String, Date>();
	
	private class ValvobexEvent {
		private String name;
		private String strValue = null;
		/**
		 * The set flags let getEventsString tell a value that was never supplied from an explicit
		 * null or -1, which are still written out when set.
		 */
		private boolean strValueSet = false;
		private String strValue2 = null;
		private boolean strValue2Set = false;
		private int intValue = -1;
		private boolean intValueSet = false;
		private Date time;
	}
	
	public void addEvent(String name) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = name;
		event.time = new Date();
		events.add(event);
	}
	
	public void addEvent(String name, int intValue) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = name;
		event.intValue = intValue;
		event.intValueSet = true;
		event.time = new Date();
		events.add(event);
	}
	
	public void addEvent(String name, String strValue) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = name;
		event.strValue = strValue;
		event.strValueSet = true;
		event.time = new Date();
		events.add(event);
	}
	
	public void addFeatureViewedEvent(String strValue) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = "feature-viewed";
		event.strValue = strValue;
		event.strValueSet = true;
		event.time = new Date();
		events.add(event);
	}
	
	public void addFeatureViewedEvent(String strValue, int intValue) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = "feature-viewed";
		event.strValue = strValue;
		event.strValueSet = true;
		event.intValue = intValue;
		event.intValueSet = true;
		event.time = new Date();
		events.add(event);
	}
	
	public void addEvent(String name, String strValue, int intValue) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = name;
		event.strValue = strValue;
		event.strValueSet = true;
		event.intValue = intValue;
		event.intValueSet = true;
		event.time = new Date();
		events.add(event);
	}
	
	public void addEvent(String name, String strValue, String strValue2) {
		ValvobexEvent event = new ValvobexEvent();
		event.name = name;
		event.strValue = strValue;
		event.strValueSet = true;
		event.strValue2 = strValue2;
		event.strValue2Set = true;
		event.time = new Date();
		events.add(event);
	}
	
	/**
	 * The first call for a key starts num at 0 and stores the current time. For example, three
	 * calls with "x" leave a count of 3 with the time of the first call.
	 */
	public void addCountedEvent(String what) {
		int num = 0;
		if(countedEvents.containsKey(what)) {
			num = countedEvents.get(what);
		} else {
			//remember when the first occurrence was counted
			countedEventsTimes.put(what, new Date());
		}
		num++;
		countedEvents.put(what, num);
	}
	
	public String getEventsString() {
		String result = "";
		
		for(ValvobexEvent event : events) {
			String values = "";
			if(event.strValueSet) {
				values += event.strValue + ";";
			}
			if(event.strValue2Set) {
				values += event.strValue2 + ";";
			}
			if(event.intValueSet) {
				values += event.intValue + ";";
			}
			// Values are written string, second string, then int, and time is cut to whole
			// seconds. For example, addEvent("a", "b", 5) at 1000500 ms gives "a;b;5;1000|".
			result += event.name + ";" + values + (event.time.getTime()/1000) + "|";
		}
		// Clearing here means each event is reported by only one call.
		events.clear();
		
		for (String what : countedEvents.keySet()) {
			Date when = countedEventsTimes.get(what);
			// Tallies render as "key:count;seconds|". Their order follows HashMap iteration and is
			// not fixed.
			result += what + ":" + countedEvents.get(what) + ";" + (when.getTime()/1000) + "|";
		}
		countedEvents.clear();
		countedEventsTimes.clear();
		
		return result;
	}
}
