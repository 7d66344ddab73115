/*
 * Covers the whole screen with an opaque black system overlay view, or removes it, through one
 * lazily created singleton. The window manager and the overlay view are static and shared. Taking
 * the blackout down clears both, so the next blackout fetches them again from the context passed
 * then. The layout params are built once and kept. It can also start a short-lived activity that
 * turns the screen on.
 */
package alnedex.inceptum.utilslib;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class ScreenBlocker {
	private static ScreenBlocker instance;
	private static WindowManager windowManager;
	private static View overlayView;
	WindowManager.LayoutParams layoutParams;
	
	private ScreenBlocker() {}
		
	public static ScreenBlocker getInstance() {
		if (instance == null) {
			instance = new ScreenBlocker();
		}
		return instance;
	}

	private Handler handler = new Handler();
	private boolean enabled = true;

	public void launchWakeUp(Context context) {
		Intent showUp = new Intent(context, WakeUpActivity.class);
		// The context may not be an Activity, and starting an activity from a non-Activity context
		// needs a new task.
		showUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(showUp);
	}

	public void setBlackout(Context context, boolean blackout) {
		if (windowManager == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		if (layoutParams == null) {
			layoutParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, LayoutParams.TYPE_SYSTEM_OVERLAY,
					LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.OPAQUE);
		}

		if (blackout) {
			if (overlayView == null) {
				overlayView = new View(context);
				overlayView.setBackgroundColor(context.getResources().getColor(android.R.color.black));
			}
			
	    	// hide the navigation bar
			overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					    	
			// Stops the same view from being added twice when blackout is requested repeatedly.
			if (overlayView.getParent() == null)
				windowManager.addView(overlayView, layoutParams);
		} else if (overlayView != null) {		
			overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			windowManager.removeView(overlayView);
			overlayView = null;
			windowManager = null;
		}
	}
}
