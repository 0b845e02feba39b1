/*
 * Drives the About screen on the test phone and checks that each control writes its setting where
 * the rest of the app reads it: the language preference, the debug preference behind AppLog, the
 * partner network-location flag, and the donation and navigation intents.
 */
package cobalt.blackberry.googleid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;

import cobalt.blackberry.googleid.settings.GoogleSettingsContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Job 7: the About screen. */
public class AboutTest extends OnPhone {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Builds a new About screen each time, so the spinner position reflects the language setting
	 * as it stands at that moment.
	 */
	private static int shownLanguage() {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		return ((Spinner) about.findViewById(R.id.spinner)).getSelectedItemPosition();
	}

	@Test
	public void chosenLanguageIsStoredAndTheNextScreenOpensInIt() throws Exception {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		((Spinner) about.findViewById(R.id.spinner)).setSelection(19);
		// Lets work queued on the main looper by the selection run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("zh_TW", Utils.getSettings().getString("language", ""));
		assertTrue(about.isFinishing());

		// A screen built after the choice reports the chosen locale, showing that the stored
		// language is applied to each new activity.
		Activity finished = Robolectric.buildActivity(FinishedActivity.class).setup().get();
		assertEquals(Locale.TRADITIONAL_CHINESE, finished.getResources().getConfiguration().locale);
	}

	@Test
	public void languageListShowsTheStoredThenTheDevicesThenEnglish() {
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals(3, shownLanguage());
			Utils.getSettings().edit().putString("language", "zh_CN").commit();
			assertEquals(18, shownLanguage());
			Utils.getSettings().edit().putString("language", "xx").commit();
			// An unrecognised stored code lands on 4 rather than the 3 given by the device locale
			// alone.
			assertEquals(4, shownLanguage());
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void debugSwitchSendsACheckinsLogToAFreshDebugFile() throws Exception {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		File debugFile = new File(about.getFilesDir(), AppLog.DEBUG_FILE);
		// Stale content in the file must be gone after the next check-in, which the startsWith
		// check below relies on.
		Files.write(debugFile.toPath(), "an earlier check-in\n".getBytes());
		about.findViewById(R.id.googleDebug).performClick();
		assertTrue(Utils.getSettings().getBoolean("debug", false));
		Phone.checkin(Phone.launch().get());
		String log = new String(Files.readAllBytes(debugFile.toPath()));
		assertTrue(log.startsWith("Session START"));
		assertTrue(log.contains("Checkin successfully completed"));

		about.findViewById(R.id.googleDebug).performClick();
		assertFalse(Utils.getSettings().getBoolean("debug", true));
		Phone.checkin(Phone.launch().get());
		// With debug off the file is still cleared at the start of the check-in and nothing
		// recreates it, so it no longer exists.
		assertFalse(debugFile.exists());
	}

	@Test
	public void networkLocationSwitchIsStoredInPartnerSettingsAndShownAgain() {
		ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
		Switch location = about.get().findViewById(R.id.use_network_location);
		assertFalse(location.isChecked());
		location.performClick();
		assertEquals("1", GoogleSettingsContract.Partner.getString(resolver, "network_location_opt_in"));
		location.performClick();
		assertEquals("0", GoogleSettingsContract.Partner.getString(resolver, "network_location_opt_in"));

		// Written straight to the provider, behind the screen's back, so the pause and resume
		// below must reread it for the switch to show it.
		GoogleSettingsContract.Partner.putInt(resolver, "network_location_opt_in", 1);
		about.pause().resume();
		assertTrue(location.isChecked());
	}

	@Test
	public void donateOpensTheBrowserAndBackOrHomeClose() {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		about.findViewById(R.id.about_donate).performClick();
		Intent donate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations"));

		// Back and the home menu item each finish the screen; a fresh activity is used for the
		// second, since the first is already finishing.
		about.onBackPressed();
		assertTrue(about.isFinishing());
		Activity other = Robolectric.buildActivity(About.class).setup().get();
		assertTrue(shadowOf(other).clickMenuItem(android.R.id.home));
		assertTrue(other.isFinishing());
	}
}
