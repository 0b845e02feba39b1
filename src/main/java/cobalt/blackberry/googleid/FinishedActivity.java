/*
 * Shows the finished layout in the stored language; the button and back both finish it with a
 * slide-right transition, so the screen underneath, the welcome screen in CheckinTest, comes back
 * into view.
 */
package cobalt.blackberry.googleid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Opened after a successful check-in. Its button, like back, closes it and returns to the
 * welcome screen.
 */
public class FinishedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLanguage();
		setContentView(R.layout.activity_finished);
		setTitle(getString(R.string.title_activity_finished));
	}

	@Override
	public void onBackPressed() {
		gotoWelcome(null);
	}

	public void gotoWelcome(View view) {
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
