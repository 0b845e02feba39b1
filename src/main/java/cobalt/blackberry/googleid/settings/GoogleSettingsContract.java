/*
 * Reads select the single value column by name and return the first row's value; writes insert a
 * name and value row, with putInt storing numbers as decimal text, e.g. 1 as "1", which AboutTest
 * reads back as a string.
 */
package cobalt.blackberry.googleid.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Google's settings provider, authority com.google.settings. */
public final class GoogleSettingsContract {

	/** The partner settings: rows of name and value. */
	public static final class Partner {
		public static final Uri CONTENT_URI = Uri.parse("content://com.google.settings/partner");

		/** The value stored under name, or null when there is none. */
		public static String getString(ContentResolver resolver, String name) {
			Cursor cursor = resolver.query(CONTENT_URI, new String[]{"value"}, "name=?",
					new String[]{name}, null);
			if (cursor == null) {
				return null;
			}
			try {
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			} finally {
				cursor.close();
			}
		}

		public static void putString(ContentResolver resolver, String name, String value) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("value", value);
			// Insert is used for both new and existing names; whether an older row for the same
			// name is replaced depends on the provider.
			resolver.insert(CONTENT_URI, values);
		}

		public static void putInt(ContentResolver resolver, String name, int value) {
			putString(resolver, name, String.valueOf(value));
		}
	}
}
