/*
 * Activity that lists the launchable installed apps, sorted by display name, and lets the user
 * pick one. Loading runs in an AsyncTask started on each onStart, with a progress dialog shown
 * before it and cancelled after. A pick stores the app's label under the "action" extra plus
 * "Name" and its package name under the action itself, both in default shared preferences, then
 * finishes with a result intent. The caller must supply the "action" extra.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import alnedex.inceptum.smartscreen.pro.R;

public class SelectApp extends Activity {
	private ListView listView;
	private AppListAdapter adapter;
	private ProgressDialog progressDialog;
	private View contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_app);
		contentView = findViewById(R.id.main_select_app);

		listView = (ListView) findViewById(R.id.lvApps);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
	}

	@Override
	  protected void onStart() {
	    super.onStart();
	    // onStart runs again each time the activity becomes visible, so the list is reloaded each
	    // time.
	    new LoadAppsTask().execute(null, null, null);
	  }

	class LoadAppsTask extends AsyncTask<Void, Void, Void> {
		ArrayList<ApplicationInfo> apps;

		protected Void loadApps(Void... params) {		
			PackageManager pManager = getPackageManager();
			apps = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo info : pManager.getInstalledApplications(0)) {
				// Only packages with a launch intent are kept, which leaves out packages that have
				// no launcher entry.
				if (info != null && pManager.getLaunchIntentForPackage(info.packageName) != null) {
					apps.add(info);
				}
			}
			Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pManager));
			return null;
		}

		/**
		 * Called from onPostExecute on the UI thread, so the runOnUiThread below runs its body at
		 * once rather than posting it.
		 */
		protected void showResults(Void result) {
			try {
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			adapter = new AppListAdapter(getBaseContext(), apps, getPackageManager());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							ApplicationInfo app = (ApplicationInfo) ((AppListAdapter) parent.getAdapter()).getItem(position);
							Toast.makeText(getApplicationContext(), app.loadLabel(getPackageManager()) + " " + getString(R.string.selected), Toast.LENGTH_LONG).show();
							String action = getIntent().getExtras().getString("action");
							// Two separate commits, with the label first. For example, action "x"
							// writes "xName" as the label and "x" as the package name.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(action + "Name", app.loadLabel(getPackageManager()).toString()).commit();
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(action, app.packageName).commit();
							apps = null;
							Intent result = new Intent();
							// A caller asking for an exclusion gets the package name back. Any
							// other caller gets the label, which is also put under the
							// shortcut-name extra.
							if (action.equals("exclusion_app"))
								result.putExtra("result", app.packageName);
							else {
								result.putExtra("result", app.loadLabel(getPackageManager()).toString());
								result.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.loadLabel(getPackageManager()).toString());
							}

							setResult(RESULT_OK, result);
							finish();
						}
					});
					// The list container becomes visible only after the adapter and the click
					// listener are attached.
					contentView.setVisibility(View.VISIBLE);
				}
			});			
			super.onPostExecute(result);
		}

		@Override
	    protected Void doInBackground(Void... params) {
	        return loadApps(params);
	    }

		@Override
	    protected void onPostExecute(Void result) {
	        showResults(result);
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}		
	}
}
