package com.melderio.yingxia.util;

import android.database.Cursor;

public class CursorUtils {

	/**
	 * The cursor is not moved, so callers still call moveToNext themselves.
	 */
	public static boolean hasRows(Cursor cursor) {
		return cursor != null && cursor.getCount() > 0;
	}

	public static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
