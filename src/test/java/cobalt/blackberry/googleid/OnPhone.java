/*
 * A fresh phone and check-in server come up before every test and the server stops after it, so
 * the server's ids, settings and requests never carry from one test to the next.
 */
package cobalt.blackberry.googleid;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on the phone from stubs/, with its check-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
	protected CheckinServer server;

	@Before
	public void setUpPhone() throws Exception {
		server = Phone.setUp();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
