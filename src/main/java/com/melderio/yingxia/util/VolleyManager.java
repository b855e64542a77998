/*
 * Holds one lazily created Volley RequestQueue and a Volley ImageLoader that shares it.
 * getInstance creates the singleton on the first call, and the constructor sets the static context
 * before building the queue, which reads that context. Requests added through addToRequestQueue
 * and images loaded through getImageLoader use the same queue.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyManager {

	private static VolleyManager instance;
	/**
	 * Static, set by each construction; the queue is built from its application context.
	 */
	private static Context appContext;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private VolleyManager(final Context context) {
		// Must be assigned before getRequestQueue below, which dereferences appContext.
		appContext = context;
		requestQueue = getRequestQueue();
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// No sizeOf override, so the limit counts entries: at most 20 bitmaps, whatever their
			// size.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public void putBitmap(String key, Bitmap bitmap) {
				cache.put(key, bitmap);
			}

			@Override
			public Bitmap getBitmap(String key) {
				return cache.get(key);
			}
		});
	}

	/**
	 * Synchronized lazy creation; the context passed on any later call is ignored.
	 */
	public static synchronized VolleyManager getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyManager(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Created once from the application context and reused by every later call.
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		getRequestQueue().add(request);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

}
