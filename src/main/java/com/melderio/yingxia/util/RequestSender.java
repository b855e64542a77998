/*
 * Queues HTTP requests with Volley in three forms: GET with query parameters, POST with form
 * fields, and POST with a hand-built multipart body of text parts. Every request goes through
 * send, which turns off caching and retries and adds it to the shared queue from VolleyManager.
 * Every response body is decoded as UTF-8 by Utf8StringRequest, and results and errors reach the
 * caller only through the Volley listeners passed in.
 */
package com.melderio.yingxia.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过Volley发送请求，参数与返回内容都按UTF-8处理。不缓存，不重试（GET也用于写操作）。
 */
public class RequestSender {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static void get(Context context, String url, ContentValues params,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		// Null values are skipped rather than sent as the text "null"; appendQueryParameter
		// percent-encodes keys and values, so name "a b" becomes name=a%20b.
		for (Map.Entry<String, Object> entry : params.valueSet()) {
			if (entry.getValue() != null) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
			}
		}
		send(context, new Utf8StringRequest(Request.Method.GET, builder.build().toString(), listener, errorListener));
	}

	public static void post(Context context, String url, final ContentValues params,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		send(context, new Utf8StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				for (Map.Entry<String, Object> entry : params.valueSet()) {
					if (entry.getValue() != null) {
						map.put(entry.getKey(), entry.getValue().toString());
					}
				}
				return map;
			}
		});
	}

	/**
	 * multipart/form-data：params的每一项是一个文本段；parts中每个非null列表的每个非null元素是一个名为"key[]"的文本段
	 */
	public static void postMultipart(Context context, String url, ContentValues params,
			HashMap<String, ArrayList<Object>> parts, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// getBodyContentType and every part delimiter share this one boundary string, so both must
		// use this same value.
		final String boundary = "----yingxia" + System.currentTimeMillis();
		final StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.valueSet()) {
			if (entry.getValue() != null) {
				appendPart(body, boundary, entry.getKey(), entry.getValue());
			}
		}
		if (parts != null) {
			for (Map.Entry<String, ArrayList<Object>> entry : parts.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				for (Object value : entry.getValue()) {
					if (value != null) {
						// A list under key "img" holding 1 and 2 becomes two parts, both named
						// img[]; null lists and null elements are skipped.
						appendPart(body, boundary, entry.getKey() + "[]", value);
					}
				}
			}
		}
		// The final delimiter adds two dashes after the boundary to mark the end of the body.
		body.append("--").append(boundary).append("--\r\n");

		send(context, new Utf8StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			public String getBodyContentType() {
				return "multipart/form-data; boundary=" + boundary;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				// The body text is built once in postMultipart and encoded to UTF-8 bytes on each
				// call.
				return body.toString().getBytes(UTF_8);
			}
		});
	}

	private static void appendPart(StringBuilder body, String boundary, String name, Object value) {
		// Each part is a boundary line with two leading dashes, a Content-Disposition line with
		// the field name, a text/plain UTF-8 type line, a blank line, then the value; the
		// multipart format requires the CRLF line endings.
		body.append("--").append(boundary).append("\r\n");
		body.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
		body.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
		body.append(value.toString()).append("\r\n");
	}

	private static void send(Context context, Request<String> request) {
		request.setShouldCache(false);
		// A 10000 ms timeout, 0 retries and a backoff multiplier of 1 mean one attempt with a
		// fixed 10 second timeout.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		VolleyManager.getInstance(context).addToRequestQueue(request);
	}

	/**
	 * 不管响应头写的是什么编码，都按UTF-8解码
	 */
	private static class Utf8StringRequest extends StringRequest {

		Utf8StringRequest(int method, String url, Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			// StringRequest's default parsing falls back to ISO-8859-1 when the header names no
			// charset, which would garble non-Latin text; cache headers are still parsed to build
			// the Response.
			String parsed = new String(response.data, UTF_8);
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}
