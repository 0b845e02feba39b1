/*
 * Checks how Utils.getLoggingId reads the partner setting logging_id2 as signed hex and replaces a
 * value it cannot use.
 */
package cobalt.blackberry.googleid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;

import cobalt.blackberry.googleid.settings.GoogleSettingsContract.Partner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the logging id. */
public class UtilsTest extends OnPhone {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void storedLoggingIdIsReadBackWithItsSign() {
		Partner.putString(resolver, "logging_id2", "-ff");
		// "-ff" parses as hexadecimal with its sign: -(15*16+15) = -255.
		assertEquals(-255, Utils.getLoggingId());
	}

	@Test
	public void missingUnreadableOrZeroLoggingIdIsReplacedAndStored() {
		// The null case stores nothing and relies on the fresh phone having no logging_id2; later
		// cases overwrite it. Each replacement is stored in hex and returned again on the next
		// call.
		for (String stored : new String[]{null, "not hex", "0"}) {
			if (stored != null) {
				Partner.putString(resolver, "logging_id2", stored);
			}
			long loggingId = Utils.getLoggingId();
			assertNotEquals(0, loggingId);
			assertEquals(Long.toString(loggingId, 16), Partner.getString(resolver, "logging_id2"));
			assertEquals(loggingId, Utils.getLoggingId());
		}
	}
}
