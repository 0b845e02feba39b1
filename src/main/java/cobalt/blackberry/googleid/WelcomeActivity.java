/*
 * Shows a welcome screen listing the device name, the system account, the last check-in time and
 * the Android id, and lets the user start a device check-in. The layout and list are rebuilt in
 * each onResume, so the values refresh when the user returns from settings or account screens.
 * Check-in first needs a connection and a system account; if either is missing, the user is sent
 * to wireless settings or offered Google account setup. The check-in itself runs in CheckinTask,
 * which blocks the screen with a spinner, builds a Checkin from all accounts, and then opens
 * FinishedActivity or shows an error dialog.
 */
package cobalt.blackberry.googleid;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cobalt.blackberry.googleid.gservices.Gservices;

import java.io.IOException;
import java.text.DateFormat;

public class WelcomeActivity extends Activity {
    
    /**
     * Application context used for toasts in the account callback and for the intent built in
     * onPostExecute.
     */
    private Context mContext;
    /**
     * Kept for the progress dialog, which needs an activity window, and for Utils.getAllAccounts
     * in the background task.
     */
    private Activity mActivity;

	/**
	 * Runs once per activity instance, so mobile data is switched on only at creation, not on
	 * every resume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		mActivity = this;

		// enable mobile data
		if (!Utils.isMobileDataEnabled())
		    Utils.enableMobileData();
}

	@Override
	protected void onResume() {
		super.onResume();

		// setup activity language
		Utils.setLanguage();
		
		// Inflated here rather than in onCreate so the language just set applies to the new views;
		// prepareView must follow because it looks up views in this layout.
		setContentView(R.layout.activity_welcome);
		
		prepareView();
	}

	@Override
    public void onBackPressed() {
        // Finishes directly instead of relying on the default back behaviour.
        finish();
    }

	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.menu_welcome, menu);
	        return true;
	    }
	 
	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        // Clears and reinflates each time the menu opens, so item titles are read again from
	        // resources, for example after the language changes in onResume.
	        menu.clear();
	        getMenuInflater().inflate(R.menu.menu_welcome, menu);
	        return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle menu item choice
	        switch (item.getItemId()) {
	        case R.id.action_appops:
	            launchAppops();
	            return true;
	        case R.id.action_about:
	            Intent aboutIntent = new Intent(this, About.class);
	            startActivity(aboutIntent);
	            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	            return true;
	        case R.id.action_android_settings:
	            // Null when the settings package has no launch intent; the item is still reported
	            // as handled and nothing opens.
	            Intent i = getPackageManager().getLaunchIntentForPackage ("com.android.settings");
	            if (i != null) {
	                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(i);
	            }
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	    
	    /**
	     * Reached from list row 1 (the account row); without a system account it offers to add one
	     * instead of opening settings.
	     */
	    public void launchSyncSettings() {
	        // fetch system account
	        if (Utils.getAccountName()==null) {
        		askForGoogleAccount();
	        } else {
	            try {
	                Intent intent = new Intent();
	                intent.setClassName("com.android.settings", "com.android.settings.Settings");
	                intent.setAction(Intent.ACTION_MAIN);
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                // This extra asks the Settings activity to open straight onto the named
	                // fragment instead of its main page.
	                intent.putExtra(":android:show_fragment", "com.android.settings.accounts.SyncSettings");
	                
	                // CLEAR_TASK only takes effect together with NEW_TASK; EXCLUDE_FROM_RECENTS
	                // keeps the settings task out of the recent apps list.
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
	                        | Intent.FLAG_ACTIVITY_NEW_TASK
	                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	                startActivity(intent);
	            } catch(Exception e) {
	                // Any failure, such as the settings class not existing on this build, ends in
	                // a toast instead of a crash.
	                e.printStackTrace();
	                Toast.makeText(this, getString(R.string.message_error_launching_sync_settings), Toast.LENGTH_LONG).show();
	            }
	        }
	    }
	    
	    public void launchAppops() {
	        // Rejects anything below API 18, and on API 19 accepts only release strings exactly
	        // equal to "4.4" or "4.4.1"; "4.4.2" compares non-zero with both and is rejected,
	        // while API 20 and above pass.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ||
	           (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
	            Build.VERSION.RELEASE.compareTo("4.4") != 0 &&
	            Build.VERSION.RELEASE.compareTo("4.4.1")  != 0)
	        ) {
	            Toast.makeText(this, getString(R.string.message_error_android_version_not_supported), Toast.LENGTH_LONG).show();
	        } else {
	            try {
	                Intent intent = new Intent();
	                intent.setClassName("com.android.settings", "com.android.settings.Settings");
	                intent.setAction(Intent.ACTION_MAIN);
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
	                        | Intent.FLAG_ACTIVITY_NEW_TASK
	                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);                
	                intent.putExtra(":android:show_fragment", "com.android.settings.applications.AppOpsSummary");
	                startActivity(intent);
	            } catch(Exception e) {
	                e.printStackTrace();
	                Toast.makeText(this, getString(R.string.message_error_launching_appops), Toast.LENGTH_LONG).show();
	            }
	        }
	    }
	    
	/**
	 * Checks connectivity before the account, and only then starts check-in; a new task is built
	 * on each click because an AsyncTask instance can execute only once.
	 */
	public void gotoCheckin(View v) {
		// fetch system account
        if (!Utils.isOnline()) {
            deviceIsOfflineDialog();
        } else if (Utils.getAccountName()==null) {
    		askForGoogleAccount();
        } else {
            CheckinTask task = new CheckinTask();
            task.execute();
        }
	}

	public void deviceIsOfflineDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setMessage(getString(R.string.dialog_not_connected_to_internet));
        dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Opens the wireless settings so the user can connect; NEW_TASK starts them in
            	// their own task.
            	Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent); 
            }
        })
          .show();
	}
	
	public void askForGoogleAccount() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setMessage(getString(R.string.dialog_no_system_account_add_one));
        dialog.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   addGoogleAccount();
               }
           })
           .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
               // Left empty so that "no" only dismisses the dialog.
               public void onClick(DialogInterface dialog, int id) {
                   // User cancelled the dialog
               }
           })
           .show();
	}
	
	/**
	 * Needs the Google login package, which registers the "com.google" account type; without it
	 * only a toast is shown.
	 */
	public void addGoogleAccount() {
        // check if account manager exists
		if (!Utils.isPackageInstalled("com.google.android.gsf.login")) {
            Toast.makeText(this, getString(R.string.message_error_google_account_manager_not_installed), Toast.LENGTH_LONG).show();
		} else {
	        Bundle options = new Bundle();
	        // Lets the setup flow offer a skip, which is reported back through the "setupSkipped"
	        // flag read in the callback.
	        options.putBoolean("allowSkip", true);
	        // Passing the activity lets AccountManager launch the authenticator screens itself;
	        // with a null handler the callback runs on the main thread, so toasts can be shown
	        // there.
	        AccountManager.get(this).addAccount("com.google", null, null, options, this, new AccountManagerCallback<Bundle>() {
	
	            @Override
	            public void run(AccountManagerFuture<Bundle> result) {
	                // A cancelled request ends silently; a skipped setup, a result with no name or
	                // type, or an authenticator or network error shows a toast.
	                if (result.isCancelled()) {
	                    return;
	                }
	
	                try {
	                    // Does not block here, because the callback runs only after the request
	                    // has finished.
	                    Bundle bundle = result.getResult();
	
	                    String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
	                    String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
	                    boolean setupSkipped = bundle.getBoolean("setupSkipped");
	                    // A successful add needs no action here: the list is rebuilt in onResume
	                    // when this screen comes back to the foreground.
	                    if (setupSkipped || accountName == null || accountType == null) {
	                    	Toast.makeText(mContext, mContext.getString(R.string.message_google_account_setup_skipped), Toast.LENGTH_LONG).show();
	                        return;
	                    }
	
	                } catch (OperationCanceledException e) {
	                } catch (AuthenticatorException | IOException e) {
	                	Toast.makeText(mContext, mContext.getString(R.string.message_error_adding_google_account), Toast.LENGTH_LONG).show();
	                }
	            }
	        }, null);
		}
	}

	/**
	 * Builds four parallel arrays of icon, label and value; a missing value is shown as the
	 * default text with the yellow alert icon.
	 */
	public void prepareView() {
		String defaultText = getString(R.string.default_text);
		
	    // device
		int imageIdDevice = R.drawable.blackberry_blue;
		String device = Build.BRAND + " " + Build.MODEL;
		if (device.isEmpty()) {
			device = defaultText;
			imageIdDevice = R.drawable.alert_yellow;
		}

		// userAccount
		int imageIdAccount = R.drawable.account_blue;
		String userAccount = Utils.getAccountName();
        if (userAccount==null) {
            userAccount = defaultText;
            imageIdAccount = R.drawable.alert_yellow;
		}
		
		// last checkin time
		int imageIdLastCheckin = R.drawable.alert_yellow;
		String lastCheckin = defaultText;
		// A stored value of 0 is taken to mean no check-in has been recorded.
		long last_checkin_ms = Utils.getSettings().getLong("last_checkin_ms", 0);
		if (last_checkin_ms != 0) {
			// A Long passed to format is read as milliseconds since the epoch.
			lastCheckin = DateFormat.getDateTimeInstance().format(last_checkin_ms);
			imageIdLastCheckin = R.drawable.calender_blue;
		}
	
		// android id
		int imageIdAndroidId = R.drawable.alert_yellow;
		String androidId = defaultText;
		// A missing id comes back as 0; any other value is shown in hex, so 255 becomes "ff".
		long result = Gservices.getLong(Utils.getResolver(), "android_id", 0L);
		if (result!=0) {
			androidId = Long.toHexString(result);
			imageIdAndroidId = R.drawable.info_blue;
		}

		// fetch registered flag
		boolean registered = Utils.getSettings().getBoolean("is_registered", false);
		String buttonText;
		// The registered flag only switches the button label; the button runs the same check-in
		// either way.
		if (registered) {
			buttonText = getString(R.string.button_register_again);
		} else {
			buttonText = getString(R.string.button_register_device);
		}
		
		TextView buttonCheckin = (TextView) findViewById(R.id.button_checkin);
		buttonCheckin.setText(buttonText);
		
		// setup list values
		Integer[] imgId = {imageIdDevice, imageIdAccount, imageIdLastCheckin, imageIdAndroidId};
		// All three arrays use the same order (device, account, last check-in, Android id), so the
		// list position matches the index in each.
		String[] itemName = {getString(R.string.device_activity_welcome), getString(R.string.system_account_activity_welcome), getString(R.string.registered_on_activity_welcome), getString(R.string.android_gsf_id_activity_welcome)};
		String[] itemText = {device, userAccount, lastCheckin, androidId};
		ListAdapter adapter = new ListAdapter(WelcomeActivity.this, imgId, itemName, itemText);
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				// Only position 1, the account row, reacts to a tap; the other rows do nothing.
				switch(position) {
				case 1:
					launchSyncSettings();
					break;
				default:
					break;
				}
			}
		});		
	}
	
	public void checkinErrorDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        // The cause is upper-cased in brackets after the failure text, so "timeout" appears as
        // "[TIMEOUT]"; toUpperCase uses the default locale.
        dialog.setMessage(getString(R.string.message_error_checkin_failed) + ":\n\n[" + message.toUpperCase() + "]");
        dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
          .show();
	}

	
    /**
     * Fields set in the background are read in onPostExecute; AsyncTask makes writes from
     * doInBackground visible on the main thread.
     */
    private class CheckinTask extends AsyncTask<Void, Void, Boolean> {
    	ProgressDialog dialog;
    	String errorMessage = null;

    	@Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot interact with the screen until onPostExecute
            // dismisses the dialog.
            dialog = new ProgressDialog(mActivity);	            
            dialog.setMessage(getString(R.string.message_checkin_in_progress));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
        	
            // create an empty debug file
            AppLog.clearDebugFile();
            // Marks the start of the session in the newly cleared debug file; the matching end
            // line is written in onPostExecute.
            AppLog.i("Session START: %s" , Utils.getSystemTime());
        }
    	
    	@Override
        protected Boolean doInBackground(Void... args) {
        	try {
        		// Success means only that constructing the Checkin did not throw; any exception is
        		// turned into false and a message.
        		new Checkin(Utils.getAllAccounts(mActivity));
                return true;
            } catch (final Exception e) {
            	errorMessage = e.getMessage();
                // Falls back to toString, which carries the exception class name, when the
                // exception has no message.
                if (errorMessage == null) {
                	errorMessage = e.toString();
                	if (errorMessage == null) {
                		errorMessage = "Unknown error";
                	}
                }
                return false;
            }
        }    	

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before any navigation or dialog so that the spinner does not remain over
            // them.
            dialog.dismiss();
            
            AppLog.i("Session END: %s" , Utils.getSystemTime());
            
            // all ok, call finish activity
            if (result) {
            	AppLog.i("Checkin successfully completed");
            	// On success the finished screen opens with the same slide animation used for the
            	// about screen.
            	Intent mainIntent = new Intent(mContext, FinishedActivity.class);
    			startActivity(mainIntent);
	   			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);     
            } else {
            	AppLog.i("Checkin failed with error: %s", errorMessage);
               	// The message is never null here, because doInBackground fills it in on every
               	// failure path.
               	checkinErrorDialog(errorMessage);
            }
    	}

    }
}
