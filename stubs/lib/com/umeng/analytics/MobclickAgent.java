// Stand-in for UMeng analytics' MobclickAgent: records the events in memory (getRecordedEvents)
// and reaches no network. Entries read "event", "event {k=v}" or "event {k=v} value".
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	private static final List<String> events = new ArrayList<String>();

	public static void setDebugMode(boolean debugMode) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
		record(eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		record(eventId + " " + map);
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
		record(eventId + " " + map + " " + value);
	}

	public static List<String> getRecordedEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	private static void record(String event) {
		synchronized (events) {
			events.add(event);
		}
	}
}
