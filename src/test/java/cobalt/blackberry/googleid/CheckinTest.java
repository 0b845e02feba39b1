/*
 * Each test starts from the launched welcome screen on the test phone and goes through one or two
 * real check-ins against the local server, then reads back what the app stored: its preferences,
 * the Gservices provider, partner settings, broadcasts and the server's record of the requests.
 * The server keeps every request in arrival order, which the index-based checks rely on.
 */
package cobalt.blackberry.googleid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import cobalt.blackberry.googleid.gservices.Gservices;
import cobalt.blackberry.googleid.proto.Checkin.AndroidCheckinRequest;
import cobalt.blackberry.googleid.proto.Logs.AndroidIntentProto;
import cobalt.blackberry.googleid.settings.GoogleSettingsContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;

/** Jobs 2 and 3: the check-in through the button, the finished screen and what the check-in rests on. */
public class CheckinTest extends OnPhone {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private ActivityController<? extends Activity> welcome;

	@Before
	public void launch() throws Exception {
		welcome = Phone.launch();
	}

	@Test
	public void checkinStoresTheIdsAndTheFinishedScreenLeadsBackToThem() throws Exception {
		// Settings and intents queued before the check-in go out with its answer.
		server.putSetting("gms:phenotype:enabled", "true");
		server.addIntent(AndroidIntentProto.newBuilder().setAction("com.google.android.checkin.TEST")
				.addExtra(AndroidIntentProto.Extra.newBuilder().setName("reason").setValue("new")).build());
		Phone.checkin(welcome.get());

		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		assertEquals(FinishedActivity.class.getName(), next.getComponent().getClassName());
		long androidId = Utils.getSettings().getLong("android_id", 0);
		assertNotEquals(0, androidId);
		assertNotEquals(0, Utils.getSettings().getLong("security_token", 0));
		assertNotEquals(0, Utils.getSettings().getLong("last_checkin_ms", 0));
		assertTrue(Utils.getSettings().getBoolean("is_registered", false));
		// The id is stored in Gservices as decimal text, while the welcome row below shows it in
		// hex.
		assertEquals(String.valueOf(androidId), Gservices.getString(resolver, "android_id"));
		assertEquals("0", Gservices.getString(resolver, "checkin_interval"));
		assertEquals("true", Gservices.getString(resolver, "gms:phenotype:enabled"));
		// The queued intent arrives as a broadcast carrying its extras as string extras.
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.google.android.checkin.TEST", broadcast.getAction());
		assertEquals("new", broadcast.getStringExtra("reason"));

		welcome.pause().stop();
		ActivityController<FinishedActivity> finished = Robolectric.buildActivity(FinishedActivity.class, next).setup();
		finished.get().findViewById(R.id.button_finished).performClick();
		assertTrue(finished.get().isFinishing());
		// Restarting brings the welcome screen back after the finished screen closes, and its list
		// now shows the registration.
		welcome.restart().resume();
		assertEquals(Long.toHexString(androidId), WelcomeTest.row(welcome.get(), 3)[1]);
		assertEquals(R.drawable.calender_blue, WelcomeTest.row(welcome.get(), 2)[2]);
		assertEquals("register again", ((TextView) welcome.get().findViewById(R.id.button_checkin)).getText().toString());
	}

	@Test
	public void secondCheckinSendsTheStoredIdsAndAppliesTheDiff() throws Exception {
		server.putSetting("kept", "1");
		server.putSetting("changed", "1");
		server.putSetting("deleted", "1");
		Phone.checkin(welcome.get());
		server.putSetting("changed", "2");
		server.putSetting("deleted", null);
		Phone.checkin(welcome.get());

		AndroidCheckinRequest second = server.requests.get(1);
		assertEquals(Utils.getSettings().getLong("android_id", 0), second.getId());
		assertEquals(Utils.getSettings().getLong("security_token", 0), second.getSecurityToken());
		// The first request has fragment 0 and no token; the second carries the issued id, token
		// and fragment 1, so the server accepts it as a known device.
		assertEquals(1, second.getFragment());
		assertEquals(0, server.requests.get(0).getFragment());
		assertFalse(server.requests.get(0).hasSecurityToken());
		assertEquals("1", Gservices.getString(resolver, "kept"));
		assertEquals("2", Gservices.getString(resolver, "changed"));
		// Together with kept and changed, the missing deleted key shows the local settings now
		// match the server's current table.
		assertNull(Gservices.getString(resolver, "deleted"));
		// This key is never put on the server in this test, so it is not part of any answer.
		assertEquals("false", Gservices.getString(resolver, "finsky.play_services_auto_update_enabled"));
	}

	@Test
	public void refusedCheckinShowsTheReasonInCapitalsAndKeepsTheIds() throws Exception {
		// An id and token the fresh server never issued, so it answers with stats_ok false.
		Utils.getSettings().edit().putLong("android_id", 5).putLong("security_token", 7).commit();
		Phone.checkin(welcome.get());

		assertNull(shadowOf(welcome.get()).getNextStartedActivity());
		// The refusal text is appended upper-cased and in brackets after the generic failure
		// message and a blank line.
		assertEquals(welcome.get().getString(R.string.message_error_checkin_failed) + ":\n\n[SERVER REFUSED CHECKIN]",
				WelcomeTest.dialogMessage());
		// A refused check-in leaves the stored id alone and does not mark the device registered.
		assertEquals(5, Utils.getSettings().getLong("android_id", 0));
		assertFalse(Utils.getSettings().getBoolean("is_registered", false));
	}

	@Test
	public void requestCarriesFreshTokensLoggingIdAndMacWithItsType() throws Exception {
		// A cached ac2dm token is planted so the check-in must replace it; the peek after the
		// first check-in shows a different one.
		AccountManager.get(context).setAuthToken(Phone.ACCOUNT, "ac2dm", "cached");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("00:1a:2b:3c:4d:5e");
		shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		Phone.checkin(welcome.get());
		String token = AccountManager.get(context).peekAuthToken(Phone.ACCOUNT, "ac2dm");
		// With no MAC address, the second request carries neither an address nor a type.
		shadowOf(wifi).setMacAddress(null);
		Phone.checkin(welcome.get());

		AndroidCheckinRequest first = server.requests.get(0);
		assertNotEquals("cached", token);
		assertEquals(Arrays.asList("[" + Phone.ACCOUNT.name + "]", token), first.getAccountCookieList());
		// The address is sent in lower-case hex without colons, paired with its type.
		assertEquals(Collections.singletonList("001a2b3c4d5e"), first.getMacAddrList());
		assertEquals(Collections.singletonList("wifi"), first.getMacAddrTypeList());
		assertEquals(0, server.requests.get(1).getMacAddrCount());
		assertEquals(0, server.requests.get(1).getMacAddrTypeCount());
		// The logging id sent equals the partner logging_id2 read as a signed hex long.
		assertEquals(Long.parseLong(GoogleSettingsContract.Partner.getString(resolver, "logging_id2"), 16),
				first.getLoggingId());
		assertEquals(Collections.singletonList("android.hardware.touchscreen"),
				first.getDeviceConfiguration().getSystemAvailableFeatureList());
	}

	@Test
	public void buttonAsksForAnAccountOrANetworkFirst() throws Exception {
		shadowOf(AccountManager.get(context)).removeAllAccounts();
		welcome.get().findViewById(R.id.button_checkin).performClick();
		assertEquals(welcome.get().getString(R.string.dialog_no_system_account_add_one), WelcomeTest.dialogMessage());

		// Both checks fail here and the network message appears, so connectivity is checked before
		// the account.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		welcome.get().findViewById(R.id.button_checkin).performClick();
		assertEquals(welcome.get().getString(R.string.dialog_not_connected_to_internet), WelcomeTest.dialogMessage());
		WelcomeTest.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(welcome.get()).getNextStartedActivity().getAction());
		// Neither refusal reaches the server.
		assertTrue(server.requests.isEmpty());
	}
}
