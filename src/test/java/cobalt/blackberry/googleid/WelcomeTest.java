/*
 * Launches the welcome screen on the test phone, sometimes with no account, no login package or a
 * faked Android release, and checks its list rows, dialogs, toasts and the intents it starts. The
 * static helpers here are shared with CheckinTest, which reads rows and dialogs the same way.
 */
package cobalt.blackberry.googleid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 4, 5 and 6: the welcome screen, adding an account, the account row and the menu. */
public class WelcomeTest extends OnPhone {
	private final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());

	/** The row's title, text and icon resource. */
	static Object[] row(Activity welcome, int position) {
		// Builds the row afresh through the adapter with no view to reuse, so it reflects the
		// adapter's data at the time of the call.
		ListView list = welcome.findViewById(R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		return new Object[]{((TextView) row.findViewById(R.id.itemName)).getText().toString(),
				((TextView) row.findViewById(R.id.itemText)).getText().toString(),
				shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId()};
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(int button) {
		// Idles the main looper after the click, so work the button posts has run before the test
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startListsPlaceholdersBeforeAnyAccountOrCheckin() throws Exception {
		shadowOf(accountManager).removeAllAccounts();
		Activity welcome = Phone.launch().get();

		assertTrue(welcome instanceof WelcomeActivity);
		// Rows in order: device, account, registration date and Android ID; without an account or
		// check-in the last three show placeholder text and the warning icon.
		assertEquals(4, ((ListView) welcome.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("Device|BlackBerry Q10|" + R.drawable.blackberry_blue, join(row(welcome, 0)));
		assertEquals("System Google account|not available|" + R.drawable.alert_yellow, join(row(welcome, 1)));
		assertEquals("Registered on|not available|" + R.drawable.alert_yellow, join(row(welcome, 2)));
		assertEquals("Android ID|not available|" + R.drawable.alert_yellow, join(row(welcome, 3)));
		assertEquals("register", ((TextView) welcome.findViewById(R.id.button_checkin)).getText().toString());
	}

	private static String join(Object[] row) {
		return row[0] + "|" + row[1] + "|" + row[2];
	}

	@Test
	public void accountRowOpensSyncSettingsOrOffersAnAccount() throws Exception {
		Activity welcome = Phone.launch().get();
		assertEquals(Phone.ACCOUNT.name, row(welcome, 1)[1]);
		ListView list = welcome.findViewById(R.id.list);
		// Row 1 is the account row; with an account present it opens the sync settings fragment of
		// the system Settings.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals("com.android.settings.Settings", intent.getComponent().getClassName());
		assertEquals("com.android.settings.accounts.SyncSettings", intent.getStringExtra(":android:show_fragment"));

		shadowOf(accountManager).removeAllAccounts();
		list.performItemClick(null, 1, 1);
		// Without an account the same click starts nothing and offers to add one instead.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertEquals(welcome.getString(R.string.dialog_no_system_account_add_one), dialogMessage());
	}

	@Test
	public void addAccountStartsTheFlowAndToastsWhenSkipped() throws Exception {
		shadowOf(accountManager).removeAllAccounts();
		Activity welcome = Phone.launch().get();
		welcome.findViewById(R.id.button_checkin).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// The add-account flow is asked to allow skipping.
		assertTrue(shadowOf(accountManager).getNextAddAccountOptions().getBoolean("allowSkip"));
		shadowOf(accountManager).addAccount(new Account("new.user@gmail.com", "com.google"));
		shadowOf(Looper.getMainLooper()).idle();
		// A normal completion shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		((WelcomeActivity) welcome).addGoogleAccount();
		Object pending = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
		// Marks the pending add-account result as skipped before it completes, so the next added
		// account finishes the future with setupSkipped set and the skip toast appears.
		ReflectionHelpers.<Bundle>getField(pending, "resultBundle").putBoolean("setupSkipped", true);
		shadowOf(accountManager).addAccount(new Account("other.user@gmail.com", "com.google"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(welcome.getString(R.string.message_google_account_setup_skipped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addAccountWithoutGoogleLoginToasts() throws Exception {
		// Without this package, adding an account toasts and never calls the account manager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gsf.login");
		WelcomeActivity welcome = (WelcomeActivity) Phone.launch().get();
		welcome.addGoogleAccount();
		assertEquals(welcome.getString(R.string.message_error_google_account_manager_not_installed),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(accountManager).peekNextAddAccountOptions());
	}

	@Test
	public void menuOpensAppOpsSettingsAndAbout() throws Exception {
		Activity welcome = Phone.launch().get();
		assertTrue(shadowOf(welcome).clickMenuItem(R.id.action_appops));
		assertEquals("com.android.settings.applications.AppOpsSummary",
				shadowOf(welcome).getNextStartedActivity().getStringExtra(":android:show_fragment"));

		assertTrue(shadowOf(welcome).clickMenuItem(R.id.action_android_settings));
		Intent settings = shadowOf(welcome).getNextStartedActivity();
		assertEquals("com.android.settings.Settings", settings.getComponent().getClassName());
		// Settings is opened in a new task.
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		assertTrue(shadowOf(welcome).clickMenuItem(R.id.action_about));
		assertEquals(About.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appOpsIsRefusedOnReleasesThatLackIt() throws Exception {
		Activity welcome = Phone.launch().get();
		String notSupported = welcome.getString(R.string.message_error_android_version_not_supported);
		// Each entry is SDK level, release string and whether App Ops should be refused; the two
		// level-19 entries differ, so the release string, not only the level, decides.
		Object[][] releases = {{17, "4.2.2", true}, {19, "4.4.2", true}, {19, "4.4", false}, {18, "4.3", false}};
		for (Object[] release : releases) {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", release[0]);
			ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release[1]);
			// The toast is reset each round, and getNextStartedActivity consumes each started
			// intent, so one release's result cannot leak into the next.
			ShadowToast.reset();
			((WelcomeActivity) welcome).launchAppops();
			boolean refused = notSupported.equals(ShadowToast.getTextOfLatestToast());
			assertEquals(release[1].toString(), release[2], refused);
			// Exactly one of the two outcomes happens: a refusal toast or a started activity.
			assertEquals(release[1].toString(), !refused, shadowOf(welcome).getNextStartedActivity() != null);
		}
	}
}
