/*
 * Hosts the app's main screen: a toolbar, a three-tab ViewPager whose pages are preference
 * fragments (screen on, screen off, settings), and an options menu for sharing, rating, browsing
 * more apps and uninstalling. The activity keeps SS_Service in step with three boolean
 * preferences. It syncs once in onCreate, then through a shared-preferences listener registered
 * there and removed in onDestroy. ScreenOffFragment ties its smart_screen_off, devadmin and
 * screen_lock_delay preferences to the device-admin state. It uses warning dialogs and the system
 * add-admin screen, whose answer comes back under request code 50 and sets the devadmin flag.
 * Uninstalling first removes the device admin, then opens the system uninstall prompt.
 */
package alnedex.inceptum.smartscreen.pro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import alnedex.inceptum.utilslib.InfoEditTextPreference;

/**
 * Listens for changes to the default shared preferences so the service can be started or stopped
 * as the user toggles features; the listener is active from the end of onCreate until onDestroy.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;

    /**
     * Checks the same three flags as the preference listener below.
     */
    void updateServiceState() {
        // Starts the service if any flag is true and stops it otherwise, without looking at
        // SS_Service.isRunning. Starting a service that is already running only delivers another
        // start command. Stopping one that is not running has no effect.
        if (getDefaultPreferences().getBoolean("smart screen on", false) ||
                getDefaultPreferences().getBoolean("smart_screen_off", false) ||
                getDefaultPreferences().getBoolean("wakelock", false))
            startService(new Intent(getApplicationContext(), SS_Service.class));
        else
            stopService(new Intent(getApplicationContext(), SS_Service.class));
    }

    /**
     * ScreenOffFragment.onActivityResult reaches this by casting its host activity to
     * MainActivity.
     */
    protected SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Uses the platform FragmentManager because the pages are platform PreferenceFragments and
        // the adapter is the v13 FragmentPagerAdapter.
        pagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Builds one tab per page from getPageTitle and keeps tab selection and swiping in step.
        tabLayout.setupWithViewPager(viewPager);

        String versionName;
        try {
            // Reads this app's own version name for the title; if the lookup fails, the title ends
            // in "n/a".
            versionName = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "n/a";
        }

        setTitle(getString(R.string.app_name) + " " + versionName);

        // Brings the service in line with the stored flags at launch. The listener registered next
        // only reacts to later changes.
        updateServiceState();
        getDefaultPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the preferences no longer call back into a
        // destroyed activity.
        getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Fetch and store ShareActionProvider
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // The store link is built from the running package name, so shared text always points at
        // the package actually installed.
        String link = "https://play.google.com/store/apps/details?id=" +  this.getPackageName();
        String shareBody = "I found a great app called " + getResources().getString(R.string.app_name) + ", check it out:\n" + link;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sendIntent.setType("text/plain");

        // The share intent is fixed when the menu is created; the text never changes while the
        // activity runs.
        shareActionProvider.setShareIntent(sendIntent);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemm) {
        boolean ret;

        switch (itemm.getItemId()) {
            case R.id.rate:
                try {
                    // Tries the store app's market scheme first. If no activity can handle it,
                    // ActivityNotFoundException switches to the store's web page.
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
                }
                ret = true;
                break;

            case R.id.more_apps:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                startActivity(intent);
                ret = true;
                break;

            case R.id.action_uninstall:
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

                ComponentName devAdminReceiver = new ComponentName(getApplicationContext(), SS_Service.deviceAdminReceiver.class);

                // An active device admin app cannot be uninstalled, so the admin is removed first,
                // only when it is active.
                if (devicePolicyManager.isAdminActive(devAdminReceiver)) {
                    devicePolicyManager.removeActiveAdmin(devAdminReceiver);
                }

                // ACTION_DELETE with a "package:" URI asks the system to show its uninstall prompt
                // for this app; the user still has to confirm.
                Uri packageUri = Uri.parse("package:" + getApplicationContext().getPackageName());
                Intent uninstallIntent =
                        new Intent(Intent.ACTION_DELETE, packageUri);
                startActivity(uninstallIntent);

                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(itemm);
        }

        return ret;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Ignores every key but the three service flags, so other settings never start or stop the
        // service here.
        if (key.equals("smart screen on") || key.equals("smart_screen_off") || key.equals("wakelock")) {
            // Starts the service when any flag is true and the service does not report itself
            // running. For example, turning off wakelock while smart_screen_off stays true keeps
            // the service running.
            if (prefs.getBoolean("smart screen on", false) || prefs.getBoolean("smart_screen_off", false) || prefs.getBoolean("wakelock", false)) {
                if (!SS_Service.isRunning)
                    startService(new Intent(this, SS_Service.class));
            } else {
                // Reached only when all three flags are false; the service is stopped only if its
                // static isRunning flag says it is up.
                if (!prefs.getBoolean("smart screen on", false) && !prefs.getBoolean("smart_screen_off", false) && !prefs.getBoolean("wakelock", false)) {
                    if (SS_Service.isRunning)
                        stopService(new Intent(this, SS_Service.class));
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ScreenOnFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.ss_on);
            // Without this the fragment's onOptionsItemSelected would not receive the home item.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean ret;

            switch (item.getItemId()) {
                // Starts MainActivity with a plain intent and no flags; how it is stacked depends
                // on the activity's declared launch mode.
                case android.R.id.home:
                    // Respond to the action bar's Up/Home button
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    ret = true;
                    break;

                default:
                    ret = super.onOptionsItemSelected(item);
            }

            return ret;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ScreenOffFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.ss_off);
            setHasOptionsMenu(true);

            // Turning the feature off while devadmin is checked also clears devadmin. Turning it
            // on shows a warning first: "Yes" goes on to the device-admin dialog, while "No"
            // reverts the flag.
            findPreference("smart_screen_off").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(Boolean)newValue && ((CheckBoxPreference) findPreference("devadmin")).isChecked()) {
                        ((CheckBoxPreference) findPreference("devadmin")).setChecked(false);
                        // setChecked does not call the change listener, so the devadmin listener
                        // is called directly with false to run its admin removal and delay reset.
                        findPreference("devadmin").getOnPreferenceChangeListener().onPreferenceChange(findPreference("devadmin"), false);
                    } else if ((Boolean) newValue) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle("WARNING");
                        builder.setMessage("If you don't set a \"Screen Lock delay\" below, the device will not go to sleep when the screen turns off and it will use a lot of battery power! Do you understand that?")
                                .setCancelable(false)
                                .setPositiveButton("Yes, I do", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        // The warning is closed before the admin explanation
                                        // dialog opens, so only one dialog shows at a time.
                                        showDeviceAdminDialog();
                                    }
                                }
                                )
                                .setNegativeButton("No, I don't", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((CheckBoxPreference) findPreference("smart_screen_off")).setChecked(false);
                                        // Reverts both the checkbox and the stored flag.
                                        // MainActivity's listener then sees false and may stop the
                                        // service.
                                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("smart_screen_off",false).commit();
                                        dialog.cancel();
                                    }
                                });

                        android.support.v7.app.AlertDialog dlg = builder.create();
                        dlg.show();
                    }

                    // Always accepts the new value. When the warning is refused, the Negative
                    // button then overwrites it with false.
                    return true;
                }
            });

            Preference preference = findPreference("devadmin");
            // Enabling devadmin while the admin is inactive opens the admin dialog and returns
            // false, so the box stays unchecked until result code 50 arrives. Disabling it while
            // active removes the admin and returns true. In both cases screen_lock_delay is reset
            // to "5000". Other combinations return true with no side effects.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preferense, Object newValue) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

                    ComponentName devAdminReceiver = new ComponentName(getActivity().getApplicationContext(), SS_Service.deviceAdminReceiver.class);

                    boolean admin = true;

                    if (!devicePolicyManager.isAdminActive(devAdminReceiver) && ((Boolean) newValue)) {
                        showDeviceAdminDialog();

                        admin = false;

                        ((InfoEditTextPreference) findPreference("screen_lock_delay")).setText("5000");
                        // commit writes the reset at once; the disable branch below uses apply,
                        // which writes in the background.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("screen_lock_delay", "5000").commit();

                    } else if (devicePolicyManager.isAdminActive(devAdminReceiver) && !((Boolean) newValue)) {
                        devicePolicyManager.removeActiveAdmin(devAdminReceiver);

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.dev_admin_disabled), Toast.LENGTH_LONG).show();
                        admin = true;

                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("screen_lock_delay", "5000").apply();
                        ((InfoEditTextPreference) findPreference("screen_lock_delay")).setText("5000");
                    }

                    // false rejects the change, so the checkbox keeps its old state; true lets the
                    // preference store the new value.
                    return admin;
                }
            });

            preference = findPreference("screen_lock_delay");
            // Any value other than the exact string "0" is rejected with an error toast while the
            // admin is inactive; "00" counts as nonzero. With the admin active, any value is
            // accepted. "0" is accepted in either state and opens a warning: "Yes" removes the
            // admin and unchecks devadmin through its listener, while "No" resets the delay to
            // "5000".
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preferense, Object newValue) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName devAdminReceiver = new ComponentName(getActivity().getApplicationContext(), SS_Service.deviceAdminReceiver.class);

                    boolean admin = true;

                    // Example: with the admin inactive, entering "3000" shows dev_admin_error and
                    // returns false, so the stored delay stays as it was.
                    if (!newValue.equals("0") && !devicePolicyManager.isAdminActive(devAdminReceiver)) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.dev_admin_error), Toast.LENGTH_LONG).show();
                        admin = false;
                    } else {
                        if (newValue.equals("0")) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                            builder.setTitle("WARNING");
                            builder.setMessage("If you don't set a \"Screen Lock delay\", the device will not go to sleep when the screen turns off and it will use a lot of battery power! Do you understand that?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes, I do", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                                            ComponentName devAdminReceiver = new ComponentName(getActivity().getApplicationContext(), SS_Service.deviceAdminReceiver.class);
                                            devicePolicyManager.removeActiveAdmin(devAdminReceiver);

                                            ((CheckBoxPreference) findPreference("devadmin")).setChecked(false);
                                            findPreference("devadmin").getOnPreferenceChangeListener().onPreferenceChange(findPreference("devadmin"), false);
                                            dialog.cancel();
                                        }
                                    }
                                    )
                                    .setNegativeButton("No, I don't", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((InfoEditTextPreference) findPreference("screen_lock_delay")).setText("5000");
                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("screen_lock_delay", "5000").commit();
                                            dialog.cancel();
                                        }
                                    });

                            android.support.v7.app.AlertDialog dlg = builder.create();
                            dlg.show();
                        }
                    }

                    // For "0" this returns true before the dialog is answered, so "0" is stored at
                    // once; "No" then overwrites it.
                    return admin;
                }
            });

        }


        /**
         * Explains why device-admin rights are needed. "Yes" opens the system add-admin screen
         * with this app's receiver, and "No" just closes the dialog. This dialog uses the platform
         * AlertDialog, unlike the v7 ones above.
         */
        private void showDeviceAdminDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.permission_title)).
                    setMessage(getString(R.string.dev_admin_explanation)).
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ComponentName devAdminReceiver = new ComponentName(getActivity().getApplicationContext(), SS_Service.deviceAdminReceiver.class);
                            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
                            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.app_name) + " needs this permission to be able to lock the screen.\n\n" + "IMPORTANT: You would have to de-activate this to be able to uninstall the app!");
                            // Started from the fragment, so the answer arrives in this fragment's
                            // onActivityResult under request code 50.
                            startActivityForResult(intent, 50);
                        }
                    }).
                    setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).
                    setIcon(android.R.drawable.ic_dialog_alert);


            Dialog dlg = builder.create();
            // Keeps the soft keyboard hidden while the dialog is shown.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dlg.show();


        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // result of the device admin request
            if (requestCode == 50) {
                if (resultCode != Activity.RESULT_OK) {
                    // permission not granted
                    ((CheckBoxPreference) findPreference("devadmin")).setChecked(false);
                    ((MainActivity) getActivity()).getDefaultPreferences().edit().putBoolean("devadmin", false).commit();
                } else if (resultCode == Activity.RESULT_OK) {
                    // permission granted

                    ((CheckBoxPreference) findPreference("devadmin")).setChecked(true);
                    ((MainActivity) getActivity()).getDefaultPreferences().edit().putBoolean("devadmin", true).commit();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean ret;

            switch (item.getItemId()) {
                case android.R.id.home:
                    // Respond to the action bar's Up/Home button
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    ret = true;
                    break;

                default:
                    ret = super.onOptionsItemSelected(item);
            }

            return ret;
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.ss_settings);
            setHasOptionsMenu(true);
            Preference p = findPreference("apps_list");
            // A preference with an intent starts that activity when clicked, so no click listener
            // is needed.
            p.setIntent(new Intent(getActivity(),AppsListActivity.class));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean ret;

            switch (item.getItemId()) {
                case android.R.id.home:
                    // Respond to the action bar's Up/Home button
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    ret = true;
                    break;

                default:
                    ret = super.onOptionsItemSelected(item);
            }

            return ret;
        }
    }


    /**
     * An adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PreferenceFragment fragment;
            switch (position) {
                case 0:
                    fragment = new ScreenOnFragment();
                    break;
                case 1:
                    fragment = new ScreenOffFragment();
                    break;
                case 2:
                    fragment = new SettingsFragment();
                    break;
                default:
                    // getCount limits positions to 0–2; any other position would get the screen-on
                    // page.
                    fragment = new ScreenOnFragment();
            }

            return fragment;
        }

        /**
         * This count must match the positions handled by getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0–2 give a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.screen_on);
                    break;
                case 1:
                    title = getString(R.string.screen_off);
                    break;
                case 2:
                    title = getString(R.string.settings);
                    break;
            }

            return title;
        }
    }
}
