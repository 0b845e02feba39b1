/*
 * Both URIs append one path segment to Gservices.CONTENT_URI, so they share its authority and
 * differ from each other only in that last segment.
 */
package cobalt.blackberry.googleid.gservices;

import android.net.Uri;

/**
 * The update URIs of the Google Services Framework's Gservices provider: an update of /main
 * replaces every value, one of /main_diff merges them, a null value deleting its key.
 */
public class GservicesProvider {
	public static final Uri UPDATE_MAIN_URI = Uri.withAppendedPath(Gservices.CONTENT_URI, "main");
	public static final Uri UPDATE_MAIN_DIFF_URI = Uri.withAppendedPath(Gservices.CONTENT_URI, "main_diff");
}
