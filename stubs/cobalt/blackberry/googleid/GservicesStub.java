package cobalt.blackberry.googleid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Google Services Framework's Gservices provider (authority
 * com.google.android.gsf.gservices): a query with keys as selection arguments answers their (key,
 * value) rows; an update of /main replaces every value, one of /main_diff merges them, a null
 * value deleting its key.
 */
public class GservicesStub extends ContentProvider {
	private final Map<String, String> values = new TreeMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
		for (String key : selectionArgs) {
			if (values.containsKey(key)) {
				cursor.addRow(new Object[]{key, values.get(key)});
			}
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues update, String selection, String[] selectionArgs) {
		if ("/main".equals(uri.getPath())) {
			values.clear();
		} else if (!"/main_diff".equals(uri.getPath())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		for (String key : update.keySet()) {
			if (update.getAsString(key) == null) {
				values.remove(key);
			} else {
				values.put(key, update.getAsString(key));
			}
		}
		return update.size();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
