/*
 * Turns a picked image Uri into a file path. A file Uri yields its path directly, and a content
 * Uri is queried for the media data column; any other scheme, and any failure, gives null.
 */
package com.melderio.yingxia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriPathUtil {

	/**
	 * 由图库等返回的file://或content://的Uri得到文件路径，得不到时返回null
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// hasRows needs a non-null cursor that has rows, and moveToFirst positions it
				// before the column is read; the finally block closes the cursor whether or not a
				// row was found.
				if (CursorUtils.hasRows(cursor) && cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CursorUtils.close(cursor);
			}
		}
		return path;
	}
}
