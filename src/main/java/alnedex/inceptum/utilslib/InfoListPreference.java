/*
 * List preference that shows the chosen entry in its title as "Title: entry", with the same "led"
 * store redirect as the text preference. For the values "app" and "shortcut", the name comes from
 * shared preferences under the key plus "AppName" or "ShortcutName" rather than from the entries.
 */
package alnedex.inceptum.utilslib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.Arrays;

public class InfoListPreference extends ListPreference {
	Context context;

	public InfoListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void setValue(String value) {
		if ((value.equals("led") && !PackageChecker.isPackageInstalled(context, "alnedex.inceptum.ledflashlight"))) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=alnedex.inceptum.ledflashlight"));
			context.startActivity(marketIntent);	
		} else {
			super.setValue(value);
			CharSequence[] entryValues = getEntryValues();
			CharSequence val = "???";
			try {
			if (value.equals("app"))
				val = (PreferenceManager.getDefaultSharedPreferences(context).getString(getKey() + "AppName", "N/A"));
			else if (value.equals("shortcut"))
				val = (PreferenceManager.getDefaultSharedPreferences(context).getString(getKey() + "ShortcutName", "N/A"));
			else
				val = getEntries()[Arrays.asList(entryValues).indexOf(getValue())];
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (getTitle().toString().indexOf(":") > 0)
				setTitle(getTitle().subSequence(0, getTitle().toString().indexOf(":")) + ": " + val);
			else
				setTitle(getTitle() + ": " + val);
		}
	}
}
