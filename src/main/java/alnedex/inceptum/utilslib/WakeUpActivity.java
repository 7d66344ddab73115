/*
 * Shows a window that turns the screen on, keeps it on and appears over the lock screen, then
 * finishes itself 300 ms later.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager.LayoutParams;

import alnedex.inceptum.smartscreen.pro.R;

public class WakeUpActivity extends Activity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wake_up);

		getWindow()
				.addFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
						| LayoutParams.FLAG_KEEP_SCREEN_ON
						| LayoutParams.FLAG_TURN_SCREEN_ON
						| LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The Handler is created on the main thread where onCreate runs, so finish is posted to
		// that thread's looper after 300 milliseconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 300);
	}
}
