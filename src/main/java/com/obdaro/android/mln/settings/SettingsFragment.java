/*
 * Builds the user settings screen from the preferences resource, backed by the app's named private
 * preferences file, and wires listeners that turn edits into side effects. onCreate inflates the
 * screen and then configures three groups in order: push notifications, weather, and analytics
 * opt-out. Notification toggles call PushUtils opt-in or opt-out. Weather unit and location
 * changes become events posted on the application's services bus. The analytics choice is made
 * through a confirmation dialog, the options menu is emptied, and selecting any item acts as back
 * navigation.
 */
package com.obdaro.android.mln.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.ChangeWeatherUnitsEvent;
import com.obdaro.android.mln.weather.OverrideWeatherLocationEvent;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.obdaro.android.mln.weather.WeatherUnit;
import com.google.common.base.Strings;
import com.squareup.otto.Bus;

public class SettingsFragment extends PreferenceFragment {
    private final static String TAG = SettingsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected below are called for this
        // fragment.
        setHasOptionsMenu(true);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());

        // The file name and mode must be set before addPreferencesFromResource, so that the
        // inflated preferences load and save their values in the app's shared file rather than the
        // framework's default file.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferences);

        // Each setup step looks up preferences by key in the inflated screen, so all three depend
        // on R.xml.preferences having been added first.
        setupNotificationPreferences(prefs);
        setupWeatherPreferences(prefs);
        setupGoogleAnalyticsOptOut(prefs);
    }

    /**
     * Either binds the notification checkbox to the push opt-in state or, when push is not enabled
     * for the app, removes the whole notification category from the screen.
     */
    private void setupNotificationPreferences(final SharedPreferences prefs) {
        final boolean pushEnabledForApp = PushUtils.isPushEnabledForApp(prefs);
        CheckBoxPreference checkboxPref;
        checkboxPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_key_notification_checkbox");
        if (pushEnabledForApp) { // only setup notification if allowed for app

            // opt-in status 2 means the user opted out
            final boolean optedOut = PushUtils.getOptInStatus(prefs) == 2;
            // The checked state is derived from the push opt-in status each time the screen is
            // built.
            checkboxPref.setChecked(!optedOut);

            checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Context context = getActivity().getApplicationContext();
                    final MLNSession mlnSession = MLNSession.getExistingInstance(context);
                    final MobileLocalNews mln = (MobileLocalNews) getActivity().getApplicationContext();

                    // newValue is the checkbox's new state; returning true after the opt-in or
                    // opt-out call lets the preference store it.
                    if ((Boolean) newValue) {
                        PushUtils.optIn(prefs, context, mlnSession, mln);
                    } else {
                        PushUtils.optOut(prefs, context, mlnSession, mln);
                    }
                    return true;
                }
            });
        } else {
            final PreferenceCategory notificationPreferences = (PreferenceCategory) getPreferenceManager()
                    .findPreference(getString(R.string.pref_key_notification_key));
            final PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference(getString(R.string.pref_key_preference_screen));
            // Removing the category hides the checkbox, and in this branch no change listener is
            // attached to it.
            preferenceScreen.removePreference(notificationPreferences);
        }
    }

    private void setupWeatherPreferences(final SharedPreferences prefs) {
        final PreferenceManager preferenceManager = getPreferenceManager();
        assert preferenceManager != null;
        final ListPreference weatherUnitsPreference = (ListPreference) preferenceManager.findPreference(WeatherConditionsService.SETTING_WEATHER_UNITS);
        assert weatherUnitsPreference != null;
        weatherUnitsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the entry value string of the selected list item; it is mapped to a
                // WeatherUnit and broadcast on the bus.
                final WeatherUnit unit = WeatherUnit.fromString(newValue.toString());
                Log.d(TAG, "Set the weather unit to " + newValue.toString() + " which means a unit of " + unit);
                postWeatherUnit(unit);
                // Returning true lets the ListPreference save the new value.
                return true;
            }
        });

        final EditTextPreference zipCodeOverridePreference = (EditTextPreference) preferenceManager
                .findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
        final String existingZipcodeOverride = getPreferenceScreen().getSharedPreferences()
                .getString(WeatherConditionsService.SETTING_OVERRIDE_PC, "");
        // The field takes the app's default postal code as its default value only when no override
        // is stored.
        if (Strings.isNullOrEmpty(existingZipcodeOverride)) {
            final String appDefaultZipcdoe = getPreferenceScreen().getSharedPreferences().getString(
                            AppSettings.DEFAULT_ZIPCODE,
                            "");
            zipCodeOverridePreference.setDefaultValue(appDefaultZipcdoe);
        }
        assert zipCodeOverridePreference != null;
        zipCodeOverridePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Context context = getActivity().getApplicationContext();
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                final String overridePostalCode = (String) newValue;

                final boolean useDeviceLocation = WeatherConditionsService.shouldUseDeviceLocation(context);
                Log.d(TAG, "Set the postal code to " + overridePostalCode + " shouldOverrideDeviceLocation was set to " + useDeviceLocation);
                // An empty postal code means no override. The device-location flag is forced on
                // with a synchronous commit, and the event always asks for the device location,
                // with a placeholder postal code. Example: clearing the field while device
                // location is off writes USE_DEVICE_LOCATION true and posts (true, "unused").
                if (Strings.isNullOrEmpty(overridePostalCode)) {
                    if (!useDeviceLocation) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // No postal code given, fall back to the device location
                        editor.putBoolean(WeatherConditionsService.USE_DEVICE_LOCATION, true);
                        editor.commit();
                    }
                    postWeatherOverride(true, "unused");
                } else {
                    // A non-empty code is posted together with whatever device-location choice is
                    // currently stored.
                    postWeatherOverride(useDeviceLocation, overridePostalCode);
                }
                return true;
            }
        });

        final CheckBoxPreference shouldOverridePreference = (CheckBoxPreference) preferenceManager
                .findPreference(WeatherConditionsService.USE_DEVICE_LOCATION);
        assert shouldOverridePreference != null;
        // The postal code field is editable only while the use-device-location checkbox is
        // unchecked.
        if (shouldOverridePreference.isChecked()) {
            zipCodeOverridePreference.setEnabled(false);
        } else {
            zipCodeOverridePreference.setEnabled(true);
        }
        // The framework toggles the checkbox before it calls this listener. The field's enabled
        // state and the posted event then follow WeatherConditionsService's reading of the
        // setting, together with the stored postal code.
        shouldOverridePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final Context context = getActivity().getApplicationContext();
                final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                final String overridePostalCode = prefs.getString(WeatherConditionsService.SETTING_OVERRIDE_PC, "");
                final Boolean useDeviceLocation = WeatherConditionsService.shouldUseDeviceLocation(context);

                final Preference overridePreference = findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
                assert overridePreference != null;

                if (useDeviceLocation) {
                    Log.d(TAG, "We are using device location so we are disabling the useDeviceLocation postal code");
                    overridePreference.setEnabled(false);
                } else {
                    Log.d(TAG, "We are NOT using device location so we are enabling the useDeviceLocation postal code");
                    overridePreference.setEnabled(true);
                }
                postWeatherOverride(useDeviceLocation, overridePostalCode);
                return true;
            }
        });
    }

    /**
     * Clicking this preference opens a dialog instead of toggling a stored value; the choice is
     * saved through MLNSession.
     */
    private void setupGoogleAnalyticsOptOut(final SharedPreferences prefs) {
        final String key = getString(R.string.PREFS_SETTINGS_GOOGLE_ANALYTICS_OPT_OUT);
        final Preference preference = findPreference(getString(R.string.PREFS_SETTINGS_GOOGLE_ANALYTICS_OPT_OUT));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final Context context = getActivity();
                // getActivity is null once the fragment is detached; the click is then consumed
                // without showing a dialog.
                if (context != null) {
                    new AlertDialog.Builder(context)
                            .setPositiveButton(R.string.ga_allow_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Allow clears the opt-out flag and the negative button sets
                                    // it; cancelling the dialog leaves the flag unchanged.
                                    MLNSession.setGoogleAppOptOut(context, false);
                                }
                            })
                            .setNegativeButton(R.string.ga_disallow_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MLNSession.setGoogleAppOptOut(context, true);
                                }
                            })
                            .setTitle(R.string.pref_key_google_analytics_opt_out_title)
                            .setMessage(context.getString(R.string.ga_opt_out_text, context.getString(R.string.app_name)))
                            .setCancelable(true)
                            .show();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the preference list white whatever the host activity's theme.
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu removes every item that the activity or other fragments added, leaving
        // this screen without options items.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item selection, including the home or up button, navigates back, and the superclass
        // result is then returned.
        getActivity().onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the unit in a ChangeWeatherUnitsEvent and posts it on the services bus, where Otto
     * hands it to registered subscribers.
     */
    private void postWeatherUnit(final WeatherUnit unit) {
        final ChangeWeatherUnitsEvent event = ChangeWeatherUnitsEvent.builder().units(unit).build();
        getServicesBus().post(event);
    }

    /**
     * Posts the device-location choice and the postal code together as one
     * OverrideWeatherLocationEvent.
     */
    private void postWeatherOverride(final boolean deviceLocation, final String postalCode) {
        final OverrideWeatherLocationEvent event = OverrideWeatherLocationEvent.builder().useDeviceLocation(deviceLocation)
                .postalCode(postalCode).build();
        getServicesBus().post(event);
    }

    /**
     * Requires an attached activity, because the bus comes from the MobileLocalNews application
     * object reached through it.
     */
    public Bus getServicesBus() {
        return ((MobileLocalNews) getActivity().getApplicationContext()).getServicesBus();
    }
}
