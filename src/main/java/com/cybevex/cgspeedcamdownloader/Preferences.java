/*
 * Settings screen for the downloader. It loads the preference XML, fills the region and file-type
 * multi-select lists, and wires click listeners that schedule or cancel downloads, queue a
 * region-list refresh through WorkManager, and let the user pick an output folder for each path
 * preference. A folder pick goes either to a directory chooser or to the system document-tree
 * picker, depending on the SD card option and API level. onActivityResult maps each request code
 * back to the preference key it stores. In-app billing runs alongside: setup in onCreate queries
 * inventory, the result sets hasAutoUpdateSubscription, and the auto-update checkbox's change
 * listener reads that flag and offers a subscription dialog when enabling without one.
 */
package com.cybevex.cgspeedcamdownloader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cybevex.cgspeedcamdownloader.utils.IabBroadcastReceiver;
import com.cybevex.cgspeedcamdownloader.utils.IabHelper;
import com.cybevex.cgspeedcamdownloader.utils.IabResult;
import com.cybevex.cgspeedcamdownloader.utils.Inventory;
import com.cybevex.cgspeedcamdownloader.utils.Purchase;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

/**
 * Deprecation warnings are suppressed because the screen is built on the framework
 * PreferenceActivity API, such as addPreferencesFromResource and findPreference.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Default shared preferences, assigned in onCreate. Every read in the listeners and every
     * write in saveString and saveBoolean goes through it, so none of them may run before
     * onCreate.
     */
    SharedPreferences prefs;
    /**
     * Read by its own click listener and also by the second-sync listener, which decides from this
     * checkbox's state rather than its own.
     */
    CheckBoxPreference autoUpdatePref;
    CheckBoxPreference syncSecondTimePref;
    /**
     * Set to this in onCreate so anonymous listeners can build dialogs and toasts without
     * qualifying the outer instance.
     */
    Context context;
    private static String LOG_TAG = "CGSD-Preferences";

    // In app billing
    IabHelper iabHelper;
    /**
     * Starts false. It becomes true only when an inventory query finds a purchase that passes
     * PublicKeyHolder.runShareCheck, or when a purchase completes successfully.
     * preferenceChangeListener reads it to decide whether enabling auto update is accepted.
     */
    boolean hasAutoUpdateSubscription = false;
    /**
     * Set by a PURCHASE_FLOW_NOW intent and consumed once by inventoryListener, which launches the
     * purchase only after billing setup and the first query have finished.
     */
    Boolean purchaseFlowPending = false;

    private FirebaseAnalytics firebaseAnalytics;


    /**
     * Called directly at the end of onCreate for the launching intent, and by the framework for
     * later intents. The keys are checked in else-if order, so only the first matching flag acts.
     * PURCHASE_FLOW shows the dialog at once; PURCHASE_FLOW_NOW waits for billing to be ready.
     */
    @Override
    public void onNewIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Purchase flow
            if (extras.containsKey("PURCHASE_FLOW") && extras.getBoolean("PURCHASE_FLOW")) {
                showSubscriptionDialog();
            } else if (extras.containsKey("PURCHASE_FLOW_NOW") && extras.getBoolean("PURCHASE_FLOW_NOW")) {
                // The purchase cannot start here because iabHelper setup is asynchronous and may
                // not have finished. The inventory listener picks this flag up.
                purchaseFlowPending = true;
            } else if (extras.containsKey("SELECT_FOLDER")) {
                extras.getBoolean("SELECT_FOLDER");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Cleared before onNewIntent(getIntent()) runs at the end of onCreate, so only the current
        // intent can request a deferred purchase.
        purchaseFlowPending = false;
        context = this;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean alreadySubscribed = prefs.getBoolean("auto_update_year", false);
        if (alreadySubscribed) {
            this.hasAutoUpdateSubscription = false;
        }

        // In app billing initialize the code
        Log.d(LOG_TAG, "Creating IAB helper.");
        // startSetup is asynchronous. Its listener continues only on success, and it registers the
        // broadcast receiver and starts the first inventory query from there.
        iabHelper = new IabHelper(this, PublicKeyHolder.publicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                // onDestroy nulls the helper. If the activity was destroyed before setup finished,
                // this stops a receiver from being registered on a dead activity.
                if (iabHelper == null) return;
                // Created only here, after a successful setup, which is why onDestroy checks
                // billingReceiver for null before unregistering. Its purchases-updated broadcasts
                // reach queryInventory.
                billingReceiver = new IabBroadcastReceiver(Preferences.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(billingReceiver, broadcastFilter);
                Log.d(LOG_TAG, "Setup successful. Querying inventory.");
                try {
                    // Any exception from starting the query, such as another async billing
                    // operation already running, is logged to Crashlytics instead of ending the
                    // activity.
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, LOG_TAG, e.getLocalizedMessage());
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });


        // Selecting which regions to download alerts for
        ListPreferenceMultiSelect regionSelect = (ListPreferenceMultiSelect) findPreference("regionPref");
        // CgUtils.loadRegionList supplies both the visible labels and the stored values for the
        // regionPref multi-select, so the two arrays stay index-aligned.
        FilterEntries fes = CgUtils.loadRegionList(this);
        regionSelect.setEntries(fes.getEntries());
        regionSelect.setEntryValues(fes.getEntryValues());

        // zendesk support
        Preference zendesk = findPreference("showZenDesk");
        // Opens a fixed support web page through ACTION_VIEW in whatever app handles it. Returning
        // true marks the click as handled.
        zendesk.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.support-desk.example/support/tickets/new"));
                startActivity(i);
                return true;
            }
        });

        // Selecting which files to download
        ListPreferenceMultiSelect typeSelect = (ListPreferenceMultiSelect) findPreference("typePref");
        // The typePref list is filled from CgUtils.loadFilterList in the same way, with labels and
        // values from one loaded object.
        RegionEntries res = CgUtils.loadFilterList(this);
        typeSelect.setEntries(res.getEntries());
        typeSelect.setEntryValues(res.getEntryValues());
        // limit selection to 4

        typeSelect.selectionLimit = 4;

        // Popup an "about" box
        Preference about = findPreference("showAbout");
        // The about dialog text is the app name and version followed by HTML from resources.
        // LinkMovementMethod makes links inside that HTML tappable, and the single button only
        // dismisses the dialog.
        about.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.about_dialogue);
                dialog.setTitle(R.string.about_title);
                dialog.setCancelable(true);
                TextView tv = (TextView) dialog.findViewById(R.id.TextView01);
                // With an app name "X" and version "2.1", the prefix reads "X v.2.1", and the
                // about_html body follows it directly.
                String aboutText = getString(R.string.app_name) + " v." + getString(R.string.app_version);
                tv.setText(Html.fromHtml(aboutText + getString(R.string.about_html)));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                Button helpButton = (Button) dialog.findViewById(R.id.Button01);
                helpButton.setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });

        autoUpdatePref = (CheckBoxPreference) findPreference("autoUpdatePref");

        // Make sure that alarm is set only if this option in checked
        autoUpdatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            // The framework runs this click listener after the checkbox's own toggle, and that
            // toggle has already passed preferenceChangeListener. If the change listener rejected
            // an enable, the box is still unchecked here, so alarms are cancelled instead of
            // scheduled.
            public boolean onPreferenceClick(Preference preference) {
                if (autoUpdatePref.isChecked()) {
                    CgUtils.scheduleDownloads(Preferences.this);
                } else {
                    CgUtils.cancelAlarms(Preferences.this);
                }
                return true;
            }
        });


        // Clicking this option re-applies scheduling: downloads are rescheduled when auto update
        // is checked and alarms are cancelled when it is not.
        syncSecondTimePref = (CheckBoxPreference) findPreference("pref_key_sync_second_time");

        // Make sure that alarm is set only if this option in checked
        syncSecondTimePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The test reads autoUpdatePref, not syncSecondTimePref. With auto update off,
                // checking this option still cancels alarms.
                if (autoUpdatePref.isChecked()) {
                    CgUtils.scheduleDownloads(Preferences.this);
                } else {
                    CgUtils.cancelAlarms(Preferences.this);
                }
                return true;
            }
        });


        // Press button to force online regions check
        Preference fetchNow = findPreference("updateRegions");
        // Any queued LIST_UPDATE work is cancelled first, so repeated taps leave one pending
        // refresh. Then a single UpdateSourcesWorker run is enqueued under the same tag, with a
        // constraint that holds it until a network is connected.
        fetchNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(context, getString(R.string.regions_update_status), Toast.LENGTH_LONG).show();
                WorkManager.getInstance().cancelAllWorkByTag("LIST_UPDATE");
                Constraints.Builder builder = new Constraints.Builder();
                builder.setRequiredNetworkType(NetworkType.CONNECTED);
                Constraints constraints = builder.build();
                OneTimeWorkRequest.Builder listUpdateBuilder = new OneTimeWorkRequest.Builder(UpdateSourcesWorker.class);
                listUpdateBuilder.addTag("LIST_UPDATE");
                OneTimeWorkRequest request = listUpdateBuilder.setConstraints(constraints).build();
                WorkManager.getInstance().enqueue(request);
                return true;
            }
        });

        // Each path preference follows the same pattern. With SD card support on and API 21 or
        // newer, it opens the document-tree picker; otherwise it opens the directory chooser,
        // starting at the stored path. For this key the tree uses request code 8, stored in
        // prefPathCG7LLP, and the chooser uses 16, stored in prefPathCG7.
        Preference cg7 = findPreference("prefPathCG7");
        cg7.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Read on every click, so turning the SD card option on or off takes effect
                // without reopening the screen.
                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);
                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    launchDocumentTree(8);
                } else {
                    String initialPath = prefs.getString("prefPathCG7", "");
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);
                    // Only this picker appends File.separator to the initial directory. A stored
                    // "/sdcard/Maps" becomes "/sdcard/Maps/", while the other pickers pass the
                    // stored path unchanged.
                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath + File.separator).build());
                    // Request code 16 is also the document-tree code for prefPathCG10.
                    // onActivityResult tells the two apart by result code: 1 for this chooser and
                    // RESULT_OK for the tree picker.
                    startActivityForResult(chooserIntent, 16);
                }
                return true;
            }
        });


        Preference cg77 = findPreference("prefPathCG77");
        // Tree request code 9 stores into prefPathCG77LLP; chooser request code 1 stores into
        // prefPathCG77.
        cg77.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);
                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(9);

                } else {

                    String initialPath = prefs.getString("prefPathCG77", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    // The chooser is configured to offer a new folder named "SpeedCam" and to open
                    // at the stored path.
                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 1);
                }

                return true;
            }
        });

        Preference cg10 = findPreference("prefPathCG10");
        // Tree request code 16 stores into prefPathCG10LLP; chooser request code 19 stores into
        // prefPathCG10.
        cg10.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(16);

                } else {

                    String initialPath = prefs.getString("prefPathCG10", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 19);
                }
                return true;
            }
        });


        Preference cgBgeo = findPreference("prefPathBGEO");
        // Tree request code 17 stores into prefPathBGEOLLP; chooser request code 20 stores into
        // prefPathBGEO.
        cgBgeo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(17);

                } else {

                    String initialPath = prefs.getString("prefPathBGEO", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 20);
                }
                return true;
            }
        });

        Preference cgGeonet = findPreference("prefPathGeoNET");
        // Tree request code 18 stores into prefPathGeoNETLLP; chooser request code 21 stores into
        // prefPathGeoNET.
        cgGeonet.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(18);

                } else {

                    String initialPath = prefs.getString("prefPathGeoNET", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 21);
                }
                return true;
            }
        });


        Preference cg5 = findPreference("prefPathCG5");
        // Tree request code 10 stores into prefPathCG5LLP; chooser request code 2 stores into
        // prefPathCG5.
        cg5.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(10);

                } else {

                    String initialPath = prefs.getString("prefPathCG5", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 2);
                }
                return true;
            }
        });

        Preference nn = findPreference("prefPathNN");
        // Tree request code 11 stores into prefPathNNLLP; chooser request code 3 stores into
        // prefPathNN.
        nn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(11);

                } else {

                    String initialPath = prefs.getString("prefPathNN", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 3);
                }
                return true;
            }
        });

        Preference sevenway = findPreference("prefPath7WAY");
        // Tree request code 12 stores into prefPath7WAYLLP; chooser request code 4 stores into
        // prefPath7WAY.
        sevenway.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(12);

                } else {

                    String initialPath = prefs.getString("prefPath7WAY", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 4);
                }
                return true;
            }
        });


        Preference igo = findPreference("prefPathIGO");
        // Tree request code 13 stores into prefPathIGOLLP; chooser request code 5 stores into
        // prefPathIGO.
        igo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);

                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(13);

                } else {

                    String initialPath = prefs.getString("prefPathIGO", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 5);
                }
                return true;
            }
        });

        Preference igoext = findPreference("prefPathIGOEXT");
        // Tree request code 14 stores into prefPathIGOEXTLLP; chooser request code 6 stores into
        // prefPathIGOEXT.
        igoext.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);


                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(14);

                } else {

                    String initialPath = prefs.getString("prefPathIGOEXT", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 6);
                }
                return true;
            }
        });


        Preference primo = findPreference("prefPathPRIMO");
        // Tree request code 15 stores into prefPathPRIMOLLP; chooser request code 7 stores into
        // prefPathPRIMO.
        primo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Boolean support = prefs.getBoolean("pref_key_sdcard_support", false);


                if (support && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    launchDocumentTree(15);

                } else {

                    String initialPath = prefs.getString("prefPathPRIMO", "");

                    // Launch the directory chooser
                    final Intent chooserIntent = new Intent(Preferences.this, DirectoryChooserActivity.class);

                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("SpeedCam").initialDirectory(initialPath).build());

                    startActivityForResult(chooserIntent, 7);
                }
                return true;
            }
        });



        // change default checkbox prefs.
        autoUpdatePref.setOnPreferenceChangeListener(preferenceChangeListener);

        // Runs last, after every preference and listener is set up and firebaseAnalytics is
        // assigned, so showSubscriptionDialog has what it needs. Billing setup may still be
        // pending at this point.
        onNewIntent(getIntent());
    }

    /**
     * Returning false rejects the new value, so both the checkbox and the stored preference keep
     * their old state. With a subscription every change is accepted, and disabling is always
     * accepted. For example, with no subscription, checking the box gives newValue true, the
     * dialog opens, and the box stays unchecked.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if (hasAutoUpdateSubscription) {
                return true;
            } else {
                // newValue is a Boolean because this listener is attached only to the auto-update
                // CheckBoxPreference.
                Boolean enabled = (Boolean) newValue;
                if (enabled) {
                    showSubscriptionDialog();
                    return false;
                } else {
                    return true;
                }
            }
        }
    };

    /**
     * The selector becomes the request code that onActivityResult matches against. Callers reach
     * this only on API 21 or newer, where ACTION_OPEN_DOCUMENT_TREE exists, and EXTRA_LOCAL_ONLY
     * restricts the picker to data on the device.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void launchDocumentTree(Integer selector) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, selector);
    }

    /**
     * Chooser branches need result code 1 and read the "selected_dir" extra into the plain key.
     * Tree branches need RESULT_OK, store the tree URI string under the key ending in LLP, and
     * keep access to it. Branch order matters for request code 16, which both CG7's chooser and
     * CG10's tree use. A cancelled pick matches no branch and stores nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16 && resultCode == 1) {
            // The chosen directory arrives as a plain path string in the "selected_dir" extra.
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathCG7", base_selected);

        } else if (requestCode == 1 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathCG77", base_selected);


        } else if (requestCode == 19 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathCG10", base_selected);

        } else if (requestCode == 20 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathBGEO", base_selected);

        } else if (requestCode == 21 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathGeoNET", base_selected);

        } else if (requestCode == 2 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathCG5", base_selected);

        } else if (requestCode == 3 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathNN", base_selected);

        } else if (requestCode == 4 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPath7WAY", base_selected);

        } else if (requestCode == 5 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathIGO", base_selected);

        } else if (requestCode == 6 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathIGOEXT", base_selected);

        } else if (requestCode == 7 && resultCode == 1) {
            String base_selected = data.getStringExtra("selected_dir");
            saveString("prefPathPRIMO", base_selected);


        } else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            // The tree URI is saved as a string so it can be rebuilt later with Uri.parse.
            Uri treeUri = data.getData();
            saveString("prefPathCG7LLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            // Only the read and write grant bits are kept, since takePersistableUriPermission
            // accepts just those. If the picker granted both, both are persisted, and the folder
            // stays reachable after the app restarts.
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathCG77LLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 16 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathCG10LLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathBGEOLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathGeoNETLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathCG5LLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathNNLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPath7WAYLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 13 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathIGOLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 14 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathIGOEXTLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 15 && resultCode == Activity.RESULT_OK) {

            Uri treeUri = data.getData();
            saveString("prefPathPRIMOLLP", treeUri.toString());
            Log.d(LOG_TAG, "URL: " + treeUri);
            int takeFlags = data.getFlags();
            takeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        }


        // Every result also goes to the billing helper, so the purchase launched with request code
        // 10001 can finish and reach purchaseListener. No folder branch above stops this.
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public void saveString(String key, String value) {
        // Used for every picked folder, including the LLP tree URIs.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }


    /**
     * Called from the subscription dialog's purchase button and from inventoryListener for a
     * deferred request. It expects iabHelper to be set up. The outcome comes back through
     * onActivityResult, handleActivityResult and purchaseListener.
     */
    public void launchPurchaseFlow() {
        if (!iabHelper.subscriptionsAreSupported()) {
            showInAppError("Subscriptions not supported on your device yet. Sorry!");
            return;
        }

        Log.d(LOG_TAG, "Launching purchase flow for auto update subcscrition.");

        String payload = "";

        try {
            // Request code 10001 lies outside the 1 to 21 range used by the folder pickers. If
            // another async billing call is running, the exception is only logged and no purchase
            // screen appears.
            iabHelper.launchSubscriptionPurchaseFlow(this, "auto_update_year", 10001, purchaseListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    /**
     * Both buttons log a "purchaseSubscription" analytics event, with status cancelClick or
     * purchaseClick, before dismissing. The purchase button starts the billing flow first.
     */
    public void showSubscriptionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.pro_dialog);
        dialog.setTitle(R.string.subscription_required_title);
        dialog.setCancelable(true);
        TextView tv = (TextView) dialog.findViewById(R.id.TextView01);
        tv.setText(Html.fromHtml(getString(R.string.subscription_required_text)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        Button cancelButton = (Button) dialog.findViewById(R.id.Button01);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("status", "cancelClick");
                firebaseAnalytics.logEvent("purchaseSubscription", params);
                dialog.dismiss();
            }
        });

        Button purchaseButton = (Button) dialog.findViewById(R.id.Button02);
        purchaseButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                launchPurchaseFlow();
                Bundle params = new Bundle();
                params.putString("status", "purchaseClick");
                firebaseAnalytics.logEvent("purchaseSubscription", params);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The receiver exists only if billing setup succeeded. Setting iabHelper to null after dispose
     * is what makes the pending setup, inventory and purchase callbacks return early, since each
     * one checks for null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }
        Log.d(LOG_TAG, "Destroying helper.");
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            iabHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.OnQueryInventoryFinishedListener inventoryListener = new IabHelper.OnQueryInventoryFinishedListener() {
        // Runs after the first query in onCreate and after each broadcast-driven queryInventory.
        // It refreshes the subscription flag, saves it, and launches a deferred purchase if one
        // was requested.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(LOG_TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(LOG_TAG, "Query inventory was successful.");

            Purchase autoUpdatPurchase = inventory.getPurchase("auto_update_year");
            // A subscription counts only if the inventory holds an auto_update_year purchase and
            // that purchase passes PublicKeyHolder.runShareCheck. Otherwise the flag is reset to
            // false, even if it was true before.
            hasAutoUpdateSubscription = (autoUpdatPurchase != null && PublicKeyHolder.runShareCheck(autoUpdatPurchase));

            Log.d(LOG_TAG, "User " + (hasAutoUpdateSubscription ? "HAS" : "DOES NOT HAVE") + " auto update  subscription.");

            // Saved under auto_update_year, the same key onCreate reads at startup.
            saveBoolean(context, "auto_update_year", hasAutoUpdateSubscription);

            Log.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");

            // Cleared before launching, so a later inventory query cannot start a second purchase
            // flow.
            if (purchaseFlowPending) {
                purchaseFlowPending = false;
                launchPurchaseFlow();
            }
        }
    };

    /**
     * Commits synchronously through prefs, like saveString.
     */
    public void saveBoolean(Context context, String prefKey, Boolean enabled) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(prefKey, enabled);
        edit.commit();
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed purchase or a failed authenticity check shows an error and leaves the flag
        // unchanged. On success the flag is set, so enabling the auto-update checkbox afterwards
        // passes preferenceChangeListener.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) return;

            if (result.isFailure()) {
                showInAppError("Error purchasing: " + result);
                return;
            }
            if (!PublicKeyHolder.runShareCheck(purchase)) {
                showInAppError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(LOG_TAG, "Purchase successful.");

            // Only the auto_update_year SKU sets the flag and shows the thank-you alert; any other
            // SKU is logged as successful and nothing else happens.
            if (purchase.getSku().equals("auto_update_year")) {
                hasAutoUpdateSubscription = true;
                Log.d(LOG_TAG, "Auto update subscription purchased.");
                showAlert(getString(R.string.subscrition_thank_you));
            }

        }
    };


    @Override
    public void queryInventory() {
        Log.d(LOG_TAG, "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Crashlytics.log(Log.INFO, LOG_TAG, "Error querying inventory. Another async operation in progress.");
        }
    }


    /**
     * The message gets a second prefix in showAlert. For example, "Error purchasing: X" is shown
     * as "Error: Error purchasing: X".
     */
    void showInAppError(String message) {
        Log.e(LOG_TAG, "IN-APP ERROR: : " + message);
        showAlert("Error: " + message);
    }


    /**
     * The neutral OK button has no listener, so tapping it only dismisses the dialog. The dialog
     * is built on this activity, so it must be called while the activity is showing.
     */
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Null until billing setup succeeds, and checked for null in onDestroy before unregistering.
     */
    IabBroadcastReceiver billingReceiver;

}
