package cobalt.blackberry.googleid;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;

/**
 * Stand-in for the phone the app runs on, a BlackBerry with Google's framework: what Robolectric's
 * defaults lack (radio, IMEI, operators, a system feature, Google's login package, Settings, one
 * Google account, the Gservices and Google settings providers and the check-in server) is set up
 * once here, for the tests and for the start. Run as a test, it is the start: it launches the app
 * as Android does and goes through a check-in, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	public static final Account ACCOUNT = new Account("blackberry.user@gmail.com", "com.google");

	/** Sets up the phone and starts the check-in server, which the URL setting points at. */
	public static CheckinServer setUp() throws IOException {
		Application context = RuntimeEnvironment.getApplication();
		ShadowBuild.setBrand("BlackBerry");
		ShadowBuild.setManufacturer("BlackBerry");
		ShadowBuild.setModel("Q10");
		ShadowBuild.setDevice("Q10");
		ShadowBuild.setRadioVersion("10.2.1.2977");
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("354519050283917");
		shadowOf(tm).setNetworkOperator("26202");
		shadowOf(tm).setSimOperator("26202");
		shadowOf(tm).setSimCountryIso("de");

		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		FeatureInfo touchscreen = new FeatureInfo();
		touchscreen.name = "android.hardware.touchscreen";
		pm.addSystemAvailableFeature(touchscreen);
		PackageInfo login = new PackageInfo();
		login.packageName = "com.google.android.gsf.login";
		pm.installPackage(login);
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
		pm.addActivityIfNotPresent(settings);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(settings, launcher);

		AccountManager am = AccountManager.get(context);
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(ACCOUNT);

		Robolectric.setupContentProvider(GservicesStub.class, "com.google.android.gsf.gservices");
		Robolectric.setupContentProvider(PartnerSettingsStub.class, "com.google.settings");
		CheckinServer server = new CheckinServer();
		System.setProperty("checkin.url", server.url());
		return server;
	}

	/** Starts the launcher activity of the manifest, as Android does after creating Utils. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start, postCreate, resume and visible in one
		// call, instead of a real launch from the home screen.
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Presses the welcome screen's button and waits until the check-in's progress dialog is gone. */
	public static void checkin(Activity welcome) throws InterruptedException {
		welcome.findViewById(R.id.button_checkin).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Robolectric's paused main looper runs posted tasks only when idle() is called, so this
		// loop drives it and gives up after 400 polls of 25 ms, about 10 seconds.
		for (int i = 0; i < 400 && progress.isShowing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(Activity welcome) {
		ListView list = welcome.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.itemName)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.itemText)).getText());
		}
		System.out.println("[" + ((TextView) welcome.findViewById(R.id.button_checkin)).getText() + "]");
	}

	@Test
	public void start() throws Exception {
		CheckinServer server = setUp();
		ActivityController<? extends Activity> welcome = launch();
		System.out.println("---- " + welcome.get().getTitle() + " ----");
		print(welcome.get());
		checkin(welcome.get());
		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		if (next == null) {
			System.out.println("Error: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} else {
			welcome.pause().stop();
			// Robolectric records started activities but never launches them, so the finished
			// screen is built by hand from the recorded intent.
			Activity finished = Robolectric.buildActivity(FinishedActivity.class, next).setup().get();
			System.out.println("---- " + finished.getTitle() + " ----");
			System.out.println(((TextView) finished.findViewById(R.id.text_finished_title)).getText());
			System.out.println(((TextView) finished.findViewById(R.id.text_finished_body)).getText());
			TextView button = finished.findViewById(R.id.button_finished);
			System.out.println("[" + button.getText() + "]");
			button.performClick();
			// Replays the welcome screen coming back to the front once the finished screen's
			// button has been pressed.
			welcome.restart().resume();
			System.out.println("---- " + welcome.get().getTitle() + " ----");
			print(welcome.get());
		}
		server.stop();
	}
}
