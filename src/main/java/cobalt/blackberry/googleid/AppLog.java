/*
 * Each call formats its message once, sends it to the system log, then hands the same line to
 * writeDebugFile, which rereads the "debug" setting every time, so switching it takes effect from
 * the next line onward.
 */
package cobalt.blackberry.googleid;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Logs through android.util.Log under one tag. While the "debug" setting is on, each line is also
 * appended to the debug file, which clearDebugFile empties at the start of each check-in.
 */
public class AppLog {
	private static final String TAG = "GoogleId";
	public static final String DEBUG_FILE = "debug.log";

	public static void i(String format, Object... args) {
		String line = String.format(format, args);
		Log.i(TAG, line);
		writeDebugFile(line);
	}

	public static void w(String format, Object... args) {
		String line = String.format(format, args);
		Log.w(TAG, line);
		writeDebugFile(line);
	}

	/**
	 * Synchronized on the class together with writeDebugFile, so a delete never lands in the
	 * middle of an append.
	 */
	public static synchronized void clearDebugFile() {
		Utils.getContext().deleteFile(DEBUG_FILE);
	}

	private static synchronized void writeDebugFile(String line) {
		if (!Utils.getSettings().getBoolean("debug", false)) {
			return;
		}
		try (FileOutputStream os = Utils.getContext().openFileOutput(DEBUG_FILE, Context.MODE_APPEND)) {
			os.write((line + "\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// Logged with Log.w directly rather than AppLog.w, which would call writeDebugFile
			// again.
			Log.w(TAG, "Failed to write the debug file", e);
		}
	}
}
