/*
 * Application subclass whose onCreate stores the application context, its content resolver and the
 * "Settings" preferences in static fields, which the static helpers and other classes read. Every
 * getter returns null until onCreate has run. The helpers cover account lookup and auth-token
 * retrieval, package and connectivity checks, reflective reading and setting of the mobile data
 * switch, an optional language override read from settings, and a persisted logging id.
 */
package cobalt.blackberry.googleid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import cobalt.blackberry.googleid.settings.GoogleSettingsContract;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils extends Application {
	private static Context mContext = null;
	private static ContentResolver mResolver = null;
	private static SharedPreferences mSettings = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this.getApplicationContext();
		mResolver = mContext.getContentResolver();
		// A private preferences file; setLanguage reads its "language" key.
		mSettings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	public static Context getContext() {
		return mContext;
	}

	public static ContentResolver getResolver() {
		return mResolver;
	}

	public static SharedPreferences getSettings() {
		return mSettings;
	}

	/**
	 * Formats the current time in the default locale's medium date-time style.
	 */
	public static String getSystemTime() {

		return DateFormat.getDateTimeInstance().format(
				System.currentTimeMillis());

	}

	/**
	 * Returns the name of the first "com.google" account. Returns null when there is no such
	 * account, or when any exception occurs, which is only logged.
	 */
	public static String getAccountName() {
		try {
			AccountManager am = AccountManager.get(Utils.getContext());
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length > 0) {
				Account acc = accounts[0];
				return acc.name;
			}
		} catch (Exception e) {
			AppLog.w("Failed to get AccountName");
		}
		return null;
	}

	/**
	 * Collects a name-to-token map for every "com.google" account. Each getResult call blocks
	 * until the account manager answers, and the activity is passed so any prompt can be shown in
	 * it. Accounts whose final token is null are left out. If no account yields a token, an
	 * exception is thrown instead of returning an empty map.
	 */
	public static Map<String, String> getAllAccounts(Activity activity)
			throws Exception {
		final String accountType = "com.google";
		final String tokenType = "ac2dm";
		AccountManager am = AccountManager.get(Utils.getContext());
		Map<String, String> allAccounts = new HashMap<String, String>();
		Account[] accounts = am.getAccountsByType(accountType);
		for (Account acc : accounts) {
			AccountManagerFuture<Bundle> amFuture = am.getAuthToken(acc,
					tokenType, null, activity, null, null);
			String token = amFuture.getResult().getString(
					AccountManager.KEY_AUTHTOKEN);
			// Invalidating the first token makes the second request return a newly issued token
			// rather than the cached one.
			am.invalidateAuthToken(accountType, token);
			amFuture = am.getAuthToken(acc, tokenType, null, activity, null,
					null);
			token = amFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			if (token != null) {
				allAccounts.put(acc.name, token);
				AppLog.i("AccountName : %s", acc.name);
			}
		}
		if (allAccounts.isEmpty()) {
			throw new Exception("Account Manager refused token request");
		}
		return allAccounts;
	}




	/**
	 * Only NameNotFoundException marks a package as absent; any other failure propagates to the
	 * caller.
	 */
	public static boolean isPackageInstalled(String packagename) {

		PackageManager pm = getContext().getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * A network that is still connecting also counts as online.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Calls a non-public ConnectivityManager method through reflection. Any failure is printed and
	 * reported as data being off.
	 */
	public static boolean isMobileDataEnabled() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> cmClass = Class.forName(cm.getClass().getName());

			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			if ((Boolean) method.invoke(cm)) {
				AppLog.i("Mobile Data is ON");
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		AppLog.i("Mobile Data is OFF");
		return false;
	}

	/**
	 * Reaches the hidden mService field and calls its setMobileDataEnabled(true) through
	 * reflection. Failures are only logged, so callers cannot tell whether the switch changed.
	 */
	public static void enableMobileData() {

		try {
			ConnectivityManager cm = (ConnectivityManager) getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> conmanClass = Class.forName(cm.getClass().getName());
			Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);

			Object iConnectivityManager = iConnectivityManagerField.get(cm);
			Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());

			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled",
							Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
		} catch (Exception e) {
			AppLog.w("Failed to enable Mobile Data!");
			e.printStackTrace();
		}
	}

	/**
	 * An empty or missing setting leaves the configuration untouched. "zh_CN" and "zh_TW" are
	 * matched case-insensitively to the Chinese locale constants. Any other value becomes the
	 * language code as a whole, with no region split.
	 */
	public static void setLanguage() {
	    String overrideLanguage = mSettings.getString("language", "");
	    if (!overrideLanguage.isEmpty()) {
	    	Locale myLocale;
	    	if (overrideLanguage.equalsIgnoreCase("zh_CN")) {
	    		myLocale = Locale.SIMPLIFIED_CHINESE;
	    	} else if (overrideLanguage.equalsIgnoreCase("zh_TW")) {
	    		myLocale = Locale.TRADITIONAL_CHINESE;
	    	} else {
	    		myLocale = new Locale(overrideLanguage);
	    	}
		    Resources res = mContext.getResources();
		    DisplayMetrics dm = res.getDisplayMetrics();
		    Configuration conf = res.getConfiguration();
		    conf.locale = myLocale;
		    res.updateConfiguration(conf, dm);	    	
	    }
	}

	/**
	 * Parses the stored "logging_id2" value as base 16. A missing, unparseable or zero value is
	 * replaced by a SecureRandom long, which is written back in hex so later calls return the same
	 * id. Negative ids round-trip, e.g. -26 is stored as "-1a" and parsed back to -26.
	 */
	public static long getLoggingId() {
		long loggingId = 0;
		try {
			final String loggingIdString =
				GoogleSettingsContract.Partner.getString(getResolver(), "logging_id2");
			if (loggingIdString != null) {
				loggingId = Long.parseLong(loggingIdString, 16);
			}
		} catch (NumberFormatException e) {
			AppLog.w("Failes to fetch logging_id2: %s", e);
		}
		if (loggingId == 0) {
			loggingId = new SecureRandom().nextLong();
			GoogleSettingsContract.Partner.putString(getResolver(), "logging_id2",
					Long.toString(loggingId, 16));
		}
		return loggingId;
	}
}
