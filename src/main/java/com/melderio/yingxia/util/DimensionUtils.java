/*
 * Reads a numeric resource value as an int, reusing one shared TypedValue under a lock so
 * concurrent calls cannot overwrite each other's data.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

	private static TypedValue sTypedValue = new TypedValue();
	
	public static int getIntResourceValue(Context context, int id){
		synchronized (sTypedValue) {
			TypedValue typedValue = sTypedValue;
			context.getResources().getValue(id, typedValue, true);
			return (int)TypedValue.complexToFloat(typedValue.data);
		}
	}
}
