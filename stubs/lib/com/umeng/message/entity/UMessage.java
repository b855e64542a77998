// Stand-in for UMeng push's UMessage: parsed from the push JSON, {"msg_id":..., "display_type":...,
// "body":{"title":..., "text":..., "custom":...}}; msg_id, display_type and body are required.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

	public String msg_id;
	public String display_type;
	public String title;
	public String text;
	public String custom;

	public UMessage(JSONObject json) throws JSONException {
		msg_id = json.getString("msg_id");
		display_type = json.getString("display_type");
		JSONObject body = json.getJSONObject("body");
		title = body.optString("title");
		text = body.optString("text");
		custom = body.optString("custom");
	}
}
