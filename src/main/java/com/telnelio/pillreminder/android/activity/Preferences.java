/*
 * Runs the settings screen from the preferences resource. onCreate loads the shared settings,
 * fills the brand list with brands 0 to BRAND_COUNT - 1, starts the time picker at the saved alarm
 * time and writes the summaries. A change listener is registered only between onResume and
 * onPause; each change registers the reminder alarm again and rewrites every summary.
 */
package com.telnelio.pillreminder.android.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DatePickerPreference;
import android.preference.ListPreference;
import android.preference.PasscodePreference;
import android.preference.PreferenceActivity;
import android.preference.TimePickerPreference;

import com.telnelio.pillreminder.android.AlarmHelper;
import com.telnelio.pillreminder.android.AppSettings;
import com.telnelio.pillreminder.android.R;
import com.telnelio.pillreminder.common.Brand;

/**
 * Settings screen over the keys of AppSettings. Every change reloads the settings and registers the
 * reminder alarm again.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Every id from 0 to 8 is passed to Brand.getBrandWithId.
	 */
	protected static final int BRAND_COUNT = 9;

	protected AppSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = (AppSettings) AppSettings.getInstance();
		settings.setContext(getApplicationContext());
		settings.loadSettings();
		addPreferencesFromResource(R.xml.preferences);

		// The list stores the brand's id as a string, as loadSettings reads it.
		String[] names = new String[BRAND_COUNT];
		String[] ids = new String[BRAND_COUNT];
		for (int i = 0; i < BRAND_COUNT; i++) {
			names[i] = Brand.getBrandWithId(i).toString();
			// Example: brand 3's entry value is "3".
			ids[i] = String.valueOf(i);
		}
		ListPreference brands = (ListPreference) findPreference(AppSettings.KEY_BRAND_LIST_PREFERENCE);
		brands.setEntries(names);
		brands.setEntryValues(ids);

		TimePickerPreference time = (TimePickerPreference) findPreference(AppSettings.KEY_REMINDER_TIME_PREFERENCE);
		// The picker opens at the current alarm time instead of a fixed default.
		time.setDefaultHour(settings.getAlarmHour());
		time.setDefaultMinute(settings.getAlarmMinute());
		showSummaries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so no change reaches this screen while it is
		// paused.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Reloads the settings before it schedules.
		AlarmHelper.registerSystemAlarm((AlarmManager) getSystemService(Context.ALARM_SERVICE),
				Dashboard.ALARM_REQUEST_CODE, getApplicationContext());
		// Summaries are rewritten after each change, so they show the new value.
		showSummaries();
	}

	/**
	 * The brand and message summaries come from the settings, and the date, time and passcode
	 * summaries from each preference's display string.
	 */
	protected void showSummaries() {
		findPreference(AppSettings.KEY_BRAND_LIST_PREFERENCE).setSummary(settings.getBrand().toString());
		findPreference(AppSettings.KEY_REMINDER_MSG_PREFERENCE).setSummary(settings.getAlarmMessage());
		DatePickerPreference date = (DatePickerPreference) findPreference(AppSettings.KEY_START_DATE_PREFERENCE);
		date.setSummary(date.getDisplayString());
		TimePickerPreference time = (TimePickerPreference) findPreference(AppSettings.KEY_REMINDER_TIME_PREFERENCE);
		time.setSummary(time.getDisplayString());
		PasscodePreference passcode = (PasscodePreference) findPreference(AppSettings.KEY_PASSCODE_PREFERENCE);
		passcode.setSummary(passcode.getDisplayString());
	}
}
