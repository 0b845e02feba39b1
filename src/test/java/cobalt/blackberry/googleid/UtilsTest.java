package cobalt.blackberry.googleid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;

import cobalt.blackberry.googleid.settings.GoogleSettingsContract.Partner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the logging id. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private CheckinServer server;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void storedLoggingIdIsReadBackWithItsSign() {
		Partner.putString(resolver, "logging_id2", "-ff");
		assertEquals(-255, Utils.getLoggingId());
	}

	@Test
	public void missingUnreadableOrZeroLoggingIdIsReplacedAndStored() {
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
