/*
 * Builds a snapshot of this device's identity, telephony, network, locale, display, input and
 * platform properties, storing each in a public field and logging it through AppLog as it is read.
 * All of the work happens once, in the constructor; the fields are never refreshed afterwards. The
 * constructor reads Build constants, system services reached through the application context held
 * by Utils, and a Gservices setting, then fills the list fields through four private helpers and a
 * GlExtensionReader. Because the context field is initialised from Utils.getContext() before the
 * constructor body runs, an instance can only be built after the application's onCreate has stored
 * that context. Every list is sorted except the ABI list, which keeps the platform's order.
 */
package cobalt.blackberry.googleid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cobalt.blackberry.googleid.gservices.Gservices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceConfiguration {
	/**
	 * Set by Utils.onCreate; before that it is null, and the packageManager initialiser on the
	 * next line would throw a NullPointerException.
	 */
	private Context context = Utils.getContext();
	private PackageManager packageManager = context.getPackageManager();

	public String fingerprint;
	public String hardware;
	public String brand;
	public String bootloader;
	public String radio;
	public String device;
	public String model;
	public String manufacturer;
	public String product;
	public String serial;
	public String userAgent;

	public String meid;
	public String cellOperator;
	public String simOperator;
	public String countryCode;

	public String macAddress;
	public String macAddressType;

	public String locale;
	public String language;
	public String timeZone;
	/**
	 * Comes from Utils.getLoggingId, which parses a stored hex string or creates and stores a
	 * random id.
	 */
	public long loggingId;
	public String digest;

	public int screenDensity;
	public int screenWidth;
	public int screenHeight;
	public int touchScreen;
	public int keyboardType;
	public int navigation;
	public int glEsVersion;
	public boolean hasHardKeyboard;
	public boolean hasFiveWayNavigation;
	public int screenLayout;
	public List<String> nativePlatform;
	public List<String> sharedLibrary;
	public List<String> systemAvailableFeatures;
	public List<String> supportedLocale;
	public List<String> glExtensions;

	public DeviceConfiguration() {
		AppLog.i("---- Device Configuration -----");
		fingerprint = Build.FINGERPRINT;
		AppLog.i("Fingerprint:   %s", fingerprint);

		hardware = Build.HARDWARE;
		AppLog.i("Hardware:      %s", hardware);

		brand = Build.BRAND;
		AppLog.i("Brand:         %s", brand);

		bootloader = Build.BOOTLOADER;
		AppLog.i("Bootloader:    %s", bootloader);

		radio = Build.getRadioVersion();
		AppLog.i("Radio:         %s", radio);

		// Single quotes are stripped only here; userAgent below is built from the raw
		// Build.DEVICE, so the two values can differ.
		device = Build.DEVICE.replace("'", "");
		AppLog.i("Device:        %s", device);

		model = Build.MODEL;
		AppLog.i("Model:         %s", model);

		manufacturer = Build.MANUFACTURER;
		AppLog.i("Manufacturer:  %s", manufacturer);

		product = Build.PRODUCT;
		AppLog.i("Product:       %s", product);

		serial = Build.SERIAL;
		AppLog.i("Serial:        %s", serial);

		// Device name and build ID joined by one space, e.g. DEVICE "foo" and ID "ABC1" give "foo
		// ABC1".
		userAgent = Build.DEVICE + " " + Build.ID;
		AppLog.i("UserAgent:     %s", userAgent);

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony values are stored exactly as returned, with no null checks, unlike the MAC
		// address handling below.
		meid = tm.getDeviceId();
		AppLog.i("Meid:          %s", meid);
		cellOperator = tm.getNetworkOperator();
		AppLog.i("CellOperator:  %s", cellOperator);
		simOperator = tm.getSimOperator();
		AppLog.i("SimOperator:   %s", simOperator);
		countryCode = tm.getSimCountryIso();
		AppLog.i("Country code:  %s", countryCode);
		
		// The "unknown" defaults stay when the wifi service, its connection info or the MAC is
		// null. Otherwise colons are removed, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", and
		// the type becomes "wifi".
		macAddress = "unknown";
		macAddressType = "unknown";
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null ) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String mac = wi.getMacAddress();
				if (mac != null) {
					macAddress = mac.replaceAll(":", "");
					macAddressType = "wifi";
				}
			}
		}
		AppLog.i("MacAddress:    %s", macAddress);
		AppLog.i("MacAddrType:   %s", macAddressType);

		
		locale = Locale.getDefault().toString();
		AppLog.i("Locale:        %s", locale);
		language = Locale.getDefault().getLanguage();
		AppLog.i("Language:      %s", language);
		timeZone = TimeZone.getDefault().getID();
		AppLog.i("TimeZone:      %s", timeZone);

		// This read may also write: if no usable id is stored, a new one is generated and saved.
		loggingId = Utils.getLoggingId();
		AppLog.i("LoggingId:     %s", loggingId);
		
		digest = Gservices.getString(Utils.getResolver(), "digest");
		// Gservices returns null when it has no "digest" entry, so this fixed value is reported
		// instead.
		if (digest == null) {
			digest = "1-da39a3ee5e6b4b0d3255bfef95601890afd80709";
		}
		AppLog.i("Digest:        %s", digest);

		// Read screen density and size
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenDensity = metrics.densityDpi;
		AppLog.i("ScreenDensity: %s", screenDensity);
		screenWidth = metrics.widthPixels;
		AppLog.i("ScreenWidth:   %s", screenWidth);
		screenHeight = metrics.heightPixels;
		AppLog.i("ScreenHeight:  %s", screenHeight);

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
		touchScreen = configurationInfo.reqTouchScreen;
		AppLog.i("touchScreen:   %s", touchScreen);
		keyboardType = configurationInfo.reqKeyboardType;
		AppLog.i("keyboardType:  %s", keyboardType);
		navigation = configurationInfo.reqNavigation;
		AppLog.i("navigation:    %s", navigation);
		glEsVersion = configurationInfo.reqGlEsVersion;
		AppLog.i("glEsVersion:   %s", glEsVersion);

		// Each input feature is a single bit of the reqInputFeatures mask, so a non-zero AND means
		// that feature is present.
		hasHardKeyboard = (configurationInfo.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_HARD_KEYBOARD) > 0;
		AppLog.i("hasKeyboard:   %s", hasHardKeyboard);
		hasFiveWayNavigation = (configurationInfo.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_FIVE_WAY_NAV) > 0;
		AppLog.i("hasFiveWayNav: %s", hasFiveWayNavigation);

		Configuration configuration = context.getResources().getConfiguration();
		// Keeps only the size bits. SMALL and UNDEFINED fall below NORMAL and are raised to it,
		// while LARGE and XLARGE pass through unchanged.
		screenLayout = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (screenLayout < Configuration.SCREENLAYOUT_SIZE_NORMAL) screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		AppLog.i("screenLayout   %s", screenLayout);
		
		nativePlatform = getNativePlatform();
		AppLog.i("Platforms:     %s", nativePlatform.toString());

		sharedLibrary = getSharedLibrary();
		AppLog.i("Libraries:     %s", sharedLibrary.toString());

		systemAvailableFeatures = getSystemAvailableFeatures();
		AppLog.i("Features:      %s", systemAvailableFeatures.toString());

		supportedLocale = getSupportedLocale();
		AppLog.i("Locales:       %s", supportedLocale.toString());
		
		glExtensions = new GlExtensionReader().getGlExtensions();
		AppLog.i("GLExtensions:  %s", glExtensions.toString());
	}

	/**
	 * Sorts the platform array in place, then copies it into a new list. A null array from
	 * PackageManager yields an empty list.
	 */
	private List<String> getSharedLibrary() {
		String[] systemSharedLibraryNames = packageManager
				.getSystemSharedLibraryNames();
		List<String> sortedLibraries = new ArrayList<>();
		if (systemSharedLibraryNames != null) {
			Arrays.sort(systemSharedLibraryNames);
			Collections
					.addAll(sortedLibraries, systemSharedLibraryNames);
		}
		return sortedLibraries;
	}

	/**
	 * Features with a null name are skipped, and the remaining names are sorted alphabetically.
	 */
	private List<String> getSystemAvailableFeatures() {
		List<String> availableFeatures = new ArrayList<>();
		for (FeatureInfo featureInfo : packageManager
				.getSystemAvailableFeatures()) {
			if (featureInfo.name != null) {
				availableFeatures.add(featureInfo.name);
			}
		}
		Collections.sort(availableFeatures);
		return availableFeatures;
	}

	/**
	 * Skips empty entries and converts hyphens to underscores before sorting, e.g. "en-US" becomes
	 * "en_US".
	 */
	private List<String> getSupportedLocale() {
		String[] locales = context.getAssets().getLocales();
		List<String> sortedLocale = new ArrayList<>();
		for (String locale : locales) {
			if (!locale.isEmpty())
				sortedLocale.add(locale.replace("-", "_"));
		}
		Collections.sort(sortedLocale);
		return sortedLocale;
	}

	/**
	 * On Lollipop and later, wraps SUPPORTED_ABIS, keeping its preference order; Arrays.asList
	 * gives a fixed-size list that callers cannot add to. On earlier versions, returns CPU_ABI,
	 * plus CPU_ABI2 unless that equals "unknown".
	 */
	private List<String> getNativePlatform() {
		List<String> nativePlatforms;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			nativePlatforms = Arrays.asList(Build.SUPPORTED_ABIS);
		} else {
			nativePlatforms = new ArrayList<>();
			nativePlatforms.add(Build.CPU_ABI);
			if (!Build.CPU_ABI2.equals("unknown")) {
				nativePlatforms.add(Build.CPU_ABI2);
			}
		}
		return nativePlatforms;
	}
}
