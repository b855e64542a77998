// Stand-in for UMeng push's UMessage: read from the push JSON {"body":{"title":..., "text":...,
// "custom":...}}, only the fields the app reads.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

	public String title;
	public String text;
	public String custom;

	public UMessage(JSONObject json) throws JSONException {
		JSONObject body = json.getJSONObject("body");
		title = body.optString("title");
		text = body.optString("text");
		custom = body.optString("custom");
	}
}
