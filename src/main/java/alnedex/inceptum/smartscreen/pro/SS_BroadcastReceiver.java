/*
 * Reads the default preferences on each broadcast and starts SS_Service with a long toast when
 * smart_screen_off or "smart screen on" is true; wakelock alone does not start it here.
 */
package alnedex.inceptum.smartscreen.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Starts the service when either screen feature is on.
 */
public class SS_BroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The intent's action is never checked, so every broadcast delivered here runs the same
        // test.
        if (sharedPreferences.getBoolean("smart_screen_off",false) ||
                sharedPreferences.getBoolean("smart screen on",false)) {
            context.startService(new Intent(context, SS_Service.class));
            Toast.makeText(context,context.getResources().getString(R.string.ss_enabled), Toast.LENGTH_LONG).show();
        }
    }
}
