package cobalt.blackberry.googleid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google's settings provider (authority com.google.settings): /partner holds rows of
 * name and value; an insert replaces the row of its name, a query with "name=?" finds it.
 */
public class PartnerSettingsStub extends ContentProvider {
	private final Map<String, String> partner = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Only selectionArgs[0] is read; the selection string itself is never parsed, so any
		// selection is treated as "name=?".
		String name = selectionArgs[0];
		if (partner.containsKey(name)) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = "name".equals(projection[i]) ? name : partner.get(name);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		partner.put(values.getAsString("name"), values.getAsString("value"));
		return Uri.withAppendedPath(uri, values.getAsString("name"));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
