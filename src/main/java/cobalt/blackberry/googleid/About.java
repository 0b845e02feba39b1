/*
 * Lets the user pick an app language from a spinner, switch a debug flag, opt in to network
 * location, and open a donation page in a browser. The language and debug choices go to the shared
 * preferences returned by Utils.getSettings(). The network-location choice is written through
 * GoogleSettingsContract.Partner to the content resolver. onCreate preselects the spinner from the
 * saved language, and onResume reloads both switches from storage. Picking a language saves it and
 * closes the screen.
 */
package cobalt.blackberry.googleid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import cobalt.blackberry.googleid.settings.GoogleSettingsContract;

import java.util.Arrays;
import java.util.Locale;

public class About extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * langList and langCode are parallel arrays: the spinner row at index i saves the code at the
     * same index, so both must be edited together.
     */
    private String[] langList = {"Arabic", "Български", "Čeština", "Deutsch", "English", "Español", "Français",
            "हिंदी", "Hrvatski", "Magyar", "Bahasa Indonesia", "Italiano", "Nederlands", "Polski",
            "P\u0443\u0441\u0441\u043a\u0438\u0439", "Suomi",
            "Türkçe", "Tiếng Việt", "简体中文", "繁體中文"};

	private String[] langCode = new String[]{"ar", "bg", "cs", "de", "en", "es", "fr", "hi", "hr", "hu", "in", "it",
	            "nl", "pl", "ru", "fi", "tr", "vi", "zh_CN", "zh_TW"};

	/**
	 * Index of "en" in langCode, used whenever a language cannot be matched.
	 */
	private int EN=4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLanguage();
		setContentView(R.layout.activity_about);
		setTitle(getString(R.string.title_activity_about));

		String currentLanguage = Utils.getSettings().getString("language", "");
		// An empty saved value means no choice has been made yet, so the system language is used.
		// getLanguage returns only the language part, so a system language of "ru" finds index 14,
		// but Chinese gives "zh", which matches neither "zh_CN" nor "zh_TW" and falls back to EN.
		if (currentLanguage.isEmpty()) currentLanguage = Locale.getDefault().getLanguage();

		int position = Arrays.asList(langCode).indexOf(currentLanguage);
		if (position == -1) position = EN; // Set English language
		AppLog.i("Current language=%s", langCode[position]);

		Spinner spinner = (Spinner) findViewById(R.id.spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, langList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter); // assign the adapter to the spinner
		// The listener is attached only after the initial selection is set; onItemSelected saves
		// the language and closes the activity.
		spinner.setSelection(position, false);
		spinner.setOnItemSelectedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Switch googleSwitch = (Switch) findViewById(R.id.googleDebug);
		// Both switches are reloaded from storage on each resume; "debug" reads as off when it was
		// never saved.
		googleSwitch.setChecked(Utils.getSettings().getBoolean("debug", false));
		Switch networkLocationSwitch = (Switch) findViewById(R.id.use_network_location);
		networkLocationSwitch.setChecked(getNetworkLocation());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar.
		getMenuInflater().inflate(R.menu.menu_about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The About item consumes the event and does nothing.
			case R.id.action_about:
				break;
			case android.R.id.home:
				// The Up button closes the screen with the same slide animation as Back.
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	/**
	 * Hands the fixed donation URL to whichever app handles ACTION_VIEW for it.
	 */
	public void PayPalButtonClick(View pView) {
		String paypalURL = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations" +
				"&business=developer%40mail%2eexample" +
				"&lc=CH" +
				"&item_name=Support%20the%20developer%27s%20work%20by%20donating%20a%20few%20bucks" +
				"&currency_code=USD" +
				"&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(paypalURL));

		startActivity(i);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Out-of-range positions fall back to English rather than indexing past either array.
		if ( position < 0 || position > langCode.length-1 ) position = EN;
		String overrideLanguage = langCode[position];
		AppLog.i("New language=%s on ArrayIndex %s", overrideLanguage, position);
		SharedPreferences.Editor edit = Utils.getSettings().edit();
		edit.putString("language", overrideLanguage);
		edit.apply();
		// The choice is saved with apply and the screen closes at once, with the same slide
		// animation as Back.
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	/**
	 * Copies the switch's current state into the "debug" preference.
	 */
	public void useGoogleDebug(View view) {
		Switch googleSwitch = (Switch) findViewById(R.id.googleDebug);
		SharedPreferences.Editor edit = Utils.getSettings().edit();
		edit.putBoolean("debug", googleSwitch.isChecked());
		edit.apply();
	}

	public void useNetworkLocation(View view) {
		Switch networkLocationSwitch = (Switch) findViewById(R.id.use_network_location);
		// The state is stored as 1 or 0; getNetworkLocation treats only the string "1" as on, so a
		// key that was never set reads as off.
		int networkLocation = networkLocationSwitch.isChecked() ? 1 : 0;
		GoogleSettingsContract.Partner.putInt(Utils.getResolver(), "network_location_opt_in", networkLocation);
	}

	public boolean getNetworkLocation() {
		String location = GoogleSettingsContract.Partner.getString(Utils.getResolver(), "network_location_opt_in");
		AppLog.i("network_location_opt_in=%s", location);
		return location != null && location.equals("1");
	}
}
