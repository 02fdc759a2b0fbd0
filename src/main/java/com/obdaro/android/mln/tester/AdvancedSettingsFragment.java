/*
 * Implements a tester screen of extra preferences that work on the app's named private preferences
 * file. onCreate inflates the screen and registers the fragment for preference changes. It also
 * wires buttons that reset stored state: the alert dismissal time, the last-access times through
 * ContentWarden, and the drawer-shown flag. An ad-id override is picked in a single-choice dialog
 * run by OverrideAdSelector, which keeps the pending choice and writes it only when OK is pressed.
 * Change notifications for the host-override and ad-id keys refresh those preferences' summaries.
 */
package com.obdaro.android.mln.tester;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.frontpage.AlertController;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

public class AdvancedSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = AdvancedSettingsFragment.class.getSimpleName();

    public static final String PREFS_TESTER_SHOULD_OVERRIDE_SETTING_SOURCE = "AdvancedSettingsFragment.SHOULD_OVERRIDE_SETTINGS_SOURCE";
    public static final String PREFS_TESTER_SETTINGS_OVERRIDE = "AdvancedSettingsFragment.OVERRIDE_SETTINGS_SOURCE";
    public static final String PREFS_TESTER_DISABLE_ADS = "AdvancedSettingsFragment.DISABLE_ADS";
    /**
     * Keys from here on are prefixed with TAG, the simple class name, so renaming the class
     * changes the stored key names.
     */
    public static final String PREFS_TESTER_CLEAR_USER_DISMISSED = TAG + ".CLEAR_USER_DISMISSED";
    public static final String PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS = TAG + ".CLEAR_LAST_PUSH_ACCESS";
    public static final String PREFS_TESTER_FORCE_FP_MODE = TAG + ".FORCE_FP_MODE";
    public static final String PREFS_TESTER_CLEAR_SHOWN_DRAWER = TAG + ".CLEAR_SHOWN_DRAWER";
    public static final String PREFS_TESTER_SELECT_AD_ID = TAG + ".SELECT_AD_ID";

    /**
     * AD_NETWORKS names line up with AD_NETWORK_ID entries; the extra last name is the custom option
     */

    public static final String[] AD_NETWORKS = {"Override Disabled", "Millennial", "AdMarvel", "Verve", "AdMob", "Custom"};
    public static final String[] AD_NETWORK_ID = {null, "MILLENNIAL_AD_ID", "ADMARVEL_AD_ID", "VERVE_AD_ID", "ADMOB_AD_ID"};
    /**
     * Equals 5, the position of "Custom" in AD_NETWORKS. A list position below it maps directly to
     * an AD_NETWORK_ID entry, and position 0 maps to null, meaning no override.
     */
    public static final int AD_NETWORK_CUSTOM = AD_NETWORK_ID.length;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.tester_preferences);
        // Registering here lets onSharedPreferenceChanged refresh the summaries while the screen
        // is shown.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        findPreference(getString(R.string.PREFS_TESTER_CLEAR_USER_DISMISSED)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                // Writes -1 as the stored alert dismissal time; apply saves it asynchronously.
                prefs.edit().putLong(AlertController.USER_CLOSED_ALERT_TIME, -1).apply();
                final Toast alert = Toast.makeText(getActivity(), "Cleared last user alert dismissal", Toast.LENGTH_SHORT);
                alert.show();
                return true;
            }
        });

        findPreference(getString(R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the last-access records of all subcategories through ContentWarden, using
                // the activity as context.
                ContentWarden.clearAllLastAccesssedPrefs(getActivity());

                final Toast alert = Toast.makeText(getActivity(), "Cleared last access time for all subcategories", Toast.LENGTH_SHORT);
                alert.show();
                return true;
            }
        });

        findPreference(getString(R.string.PREFS_TESTER_CLEAR_SHOWN_DRAWER)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                prefs.edit().putBoolean(AppSettings.SHOWN_DRAWER_ON_FIRST_OPEN, false).apply();
                final Toast alert = Toast.makeText(getActivity(), "Cleared show drawer on initial open flag", Toast.LENGTH_SHORT);
                alert.show();
                return true;
            }
        });

        setupOverrideAdNetwork();

        // Summaries are filled once at creation, and later updates come from the change listener.
        updateSummaries();
        updateSelectAdSummary();
    }

    /**
     * Opens a dialog that lists AD_NETWORKS with the current override preselected.
     */
    public void setupOverrideAdNetwork() {
        findPreference(getString(R.string.PREFS_TESTER_SELECT_AD_ID)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean handled = true;  //set to true so click is not propagated
                Context context = getActivity();
                if (context == null) {
                    Log.w(TAG, "Skipping ad network selection, context is null when trying to bring dialog up");
                    // Returning false reports the click as not handled when the activity is gone.
                    handled=false;
                } else {
                    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                    final String currentAdOverride = prefs.getString(PREFS_TESTER_SELECT_AD_ID, null);
                    // Maps the stored id to a list position: null gives 0, a match in
                    // AD_NETWORK_ID gives that index, and any other string counts as a custom id
                    // at position 5. Example: a stored "VERVE_AD_ID" preselects position 3, Verve.
                    int currentAdOverrideIndex = AD_NETWORK_CUSTOM;
                    if (currentAdOverride != null) {
                        // The scan starts at 1 because entry 0 is null and a non-null id can never
                        // match it.
                        for (int i = 1; i < AD_NETWORK_ID.length; i++) {
                            if (currentAdOverride.equals(AD_NETWORK_ID[i])) {
                                currentAdOverrideIndex = i;
                                break;
                            }
                        }
                    } else {
                        currentAdOverrideIndex = 0;
                    }

                    // The same selector receives both list taps and the OK button. It starts from
                    // the stored id, so pressing OK without a new tap writes the current value
                    // again.
                    final OverrideAdSelector adIdSelector = new OverrideAdSelector(context, prefs, currentAdOverride);

                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setTitle(R.string.select_id_dialog_title);
                    alertBuilder.setSingleChoiceItems(AD_NETWORKS, currentAdOverrideIndex, adIdSelector);
                    alertBuilder.setPositiveButton(R.string.ok, adIdSelector);
                    alertBuilder.setCancelable(true);
                    alertBuilder.show();
                }
                return handled;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the host-override and ad-id keys update summaries; other keys are ignored.
        if (key.equals(PREFS_TESTER_SETTINGS_OVERRIDE)) {
            updateSummaries();
        } else if (key.equals(PREFS_TESTER_SELECT_AD_ID)) {
            updateSelectAdSummary();
        }
    }

    private void updateSummaries() {
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        final Preference connectionPref = findPreference(PREFS_TESTER_SETTINGS_OVERRIDE);
        // Example: with no host stored, the summary reads "Using host: none".
        connectionPref.setSummary("Using host: " + prefs.getString(PREFS_TESTER_SETTINGS_OVERRIDE, "none"));
    }

    /**
     * Update tester_preferences summary to show current ad selection
     */
    private void updateSelectAdSummary() {
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        String summary = prefs.getString(PREFS_TESTER_SELECT_AD_ID, null);
        if (summary != null) { //Override has been set
            // Maps the stored id back to a network name for display, and an id not in
            // AD_NETWORK_ID is shown as typed. Example: "ADMOB_AD_ID" gives "Ad Id Overridden :
            // AdMob", while a custom "abc" gives "Ad Id Overridden : abc".
            int overrideIdx = AD_NETWORK_CUSTOM;

            // Starting at 0 does no harm, because equals against the null entry is false.
            for (int i = 0; i < AD_NETWORK_ID.length; i++) {
                if (summary.equals(AD_NETWORK_ID[i])) {
                    overrideIdx = i;
                    break;
                }
            }
            if (overrideIdx != AD_NETWORK_CUSTOM) {
                summary = AD_NETWORKS[overrideIdx];
            }
            summary = "Ad Id Overridden : " + summary;
        } else {
            // With no override stored, the summary comes from the string resource.
            summary = getString(R.string.select_ad_id_summary);
        }
        findPreference(PREFS_TESTER_SELECT_AD_ID).setSummary(summary);
    }

    /**
     * Holds the pending ad-id choice between dialog events. The context and preferences are held
     * weakly so that the dialog listener does not keep the activity alive. If either reference has
     * been collected, the later write fails with a NullPointerException from checkNotNull.
     */
    public static class OverrideAdSelector implements DialogInterface.OnClickListener {
        private final WeakReference<Context> wContext;
        private final WeakReference<SharedPreferences> wPrefs;
        private String mAdNetwork = null;   //selected ad id, null means default

        public OverrideAdSelector(Context context, SharedPreferences prefs, String currentAdId) {
            wContext = new WeakReference<>(context);
            wPrefs = new WeakReference<>(prefs);
            mAdNetwork = currentAdId;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int button) {
            // BUTTON_POSITIVE is negative, so it must be tested first; otherwise it would pass the
            // button < AD_NETWORK_CUSTOM test and index the array out of range. List positions 0
            // to 4 set the pending id, and 0 gives null, the default.
            if (button == AlertDialog.BUTTON_POSITIVE) {
                updateOverrideAdNetwork();
            } else if (button < AD_NETWORK_CUSTOM) {
                mAdNetwork = AD_NETWORK_ID[button];
            } else {  //custom option
                // Position 5 asks for a typed id, which becomes the pending choice only.
                requestCustomOverride();
            }
        }

        private void updateOverrideAdNetwork() {
            // Both weak references must still be live; commit then stores the pending id
            // synchronously, and a stored null reads back as no override in this class.
            Context context = Preconditions.checkNotNull(wContext.get(), "Unable to get context when attempting to write override ad network id");
            SharedPreferences prefs = Preconditions.checkNotNull(wPrefs.get(), "Unable to get SharedPreferences when attempting to write override ad network id");

            //Update shared preference
            prefs.edit()
                    .putString(PREFS_TESTER_SELECT_AD_ID, mAdNetwork)
                    .commit();

            //Show toast to notify ad id change
            String updateMsg = "Setting AD_ID to ";
            if (mAdNetwork != null) {
                updateMsg += mAdNetwork;
            } else {
                updateMsg += "Default";
            }
            Toast.makeText(context, updateMsg, Toast.LENGTH_SHORT).show();
        }

        private void requestCustomOverride() {
            Context context = Preconditions.checkNotNull(wContext.get(), "Activity is gone when requesting custom override ad id");
            final EditText text = new EditText(context);
            if (mAdNetwork != null) {   //set previous override (if known)
                text.setText(mAdNetwork);
                text.setSelection(0, mAdNetwork.length()); //highlight text
            }
            new AlertDialog.Builder(context)
                    .setTitle("Enter Ad Id")
                    .setView(text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only the pending value changes here; nothing is written until OK is
                            // pressed on the list dialog.
                            mAdNetwork = text.getText().toString();
                        }
                    })
                    .setCancelable(true)
                    .show();

        }
    }

}
