/*
 * Text preference that adds its current value and an optional suffix from XML to its title, as
 * "Title: value suffix". A click forces the soft keyboard open, and closing the dialog hides it
 * again. Both steps cast the context to an Activity, so the preference has to be hosted in one.
 * Setting the text "led" while one particular package is missing opens that package's store page
 * and saves nothing.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import alnedex.inceptum.smartscreen.pro.R;

public class InfoEditTextPreference extends EditTextPreference {
	Context context;
	String suffix = "";

	public InfoEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoEditTextPreference);
		// The suffix comes from the preference's XML attributes and replaces the empty default.
		suffix = a.getString(R.styleable.InfoEditTextPreference_suffix);
		a.recycle();		
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				return true;
			}
		});
	}
	

	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Hides the keyboard once the dialog closes, to undo the forced show from the click.
		super.onDialogClosed(positiveResult);
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void setText(String text) {
		// When this branch is taken, the value is not stored and the title stays as it was.
		if ((text.equals("led") && !PackageChecker.isPackageInstalled(context, "alnedex.inceptum.ledflashlight"))) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=alnedex.inceptum.ledflashlight"));
			context.startActivity(marketIntent);	
		} else {
			super.setText(text);
			// Text after the first colon is a value shown earlier, so it is cut off and replaced
			// rather than stacked. For example, "Delay: 5s" set to "10" with suffix "s" becomes
			// "Delay: 10s". A colon at index 0 does not count as a separator.
			if (getTitle().toString().indexOf(":") > 0)
				setTitle(getTitle().subSequence(0, getTitle().toString().indexOf(":")) + ": " + text + suffix);
			else
				setTitle(getTitle() + ": " + text + suffix);
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);			
		}
	}
}
