/*
 * Both readers go through one query: the key travels only as a selection argument, and the value
 * is taken from the first row's second column.
 */
package cobalt.blackberry.googleid.gservices;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the Google Services Framework's settings. A query names the wanted keys as selection
 * arguments and gets rows of key and value.
 */
public class Gservices {
	public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

	/** The value of key, or null when it is absent or the provider is missing. */
	public static String getString(ContentResolver resolver, String key) {
		Cursor cursor = resolver.query(CONTENT_URI, null, null, new String[]{key}, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Column 0 holds the key and column 1 the value; any rows after the first are ignored.
			return cursor.moveToFirst() ? cursor.getString(1) : null;
		} finally {
			cursor.close();
		}
	}

	/** The value of key as a long, or defValue when it is absent or not a number. */
	public static long getLong(ContentResolver resolver, String key, long defValue) {
		String value = getString(resolver, key);
		if (value != null) {
			try {
				// E.g. "42" gives 42, while "4.2" throws and ends at defValue.
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				// fall through to the default
			}
		}
		return defValue;
	}
}
