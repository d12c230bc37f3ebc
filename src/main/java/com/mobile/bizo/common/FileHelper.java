/*
 * Resolves a content or file Uri to a file system path, using the media data column when the
 * provider offers one.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileHelper {
	/**
	 * Returns the file system path behind the uri, or null when the provider does not give one
	 * (the caller then has to read the content through the resolver).
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			// file: Uris carry the path themselves, so no query is made.
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			// A null cursor or an empty result falls through to the null return.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			// providers without the data column throw here
			Log.e("FileHelper", "getPathFromUri failed for " + uri, e);
		} finally {
			if (cursor != null) {
				// Closed on every path, including the early return above.
				cursor.close();
			}
		}
		return null;
	}
}
