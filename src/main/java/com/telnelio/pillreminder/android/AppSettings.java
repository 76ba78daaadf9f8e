package com.telnelio.pillreminder.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DatePickerPreference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telnelio.pillreminder.common.Brand;
import com.telnelio.pillreminder.common.Helper;
import com.telnelio.pillreminder.common.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Android-backed Settings that reads and writes the default SharedPreferences. setContext must be
 * called before loadSettings or saveSettings, because both resolve the preferences from the
 * context.
 */
public class AppSettings extends Settings {
    private static final String TAG = "AppSettings";
    // indexed by the brand id
    protected static final int[] brandBackgrounds = {
        R.drawable.gederal20_bg, R.drawable.gederal30_bg, R.drawable.millinette20_bg, R.drawable.millinette30_bg, R.drawable.rigevidon_bg,
        R.drawable.triregol_bg, R.drawable.cerelle_bg, R.drawable.lucette_bg, R.drawable.cilique_bg
    };
    /**
     * Indexed by brand id in the same order as brandBackgrounds. A new brand needs an entry in all
     * three arrays, or the getters throw ArrayIndexOutOfBoundsException.
     */
    protected static final int[] timerBackgrounds = {
        R.drawable.topbox_gederal20, R.drawable.topbox_gederal30, R.drawable.topbox_millinette20, R.drawable.topbox_millinette30,
        R.drawable.topbox_rigevidon, R.drawable.topbox_triregol, R.drawable.topbox_cerelle, R.drawable.topbox_lucette, R.drawable.topbox_cilique,
    };
    /**
     * Layout ids, indexed in the same brand order as the two drawable arrays above.
     */
    protected static final int[] blisterPacks = {
        R.layout.blister_pack_gederal20, R.layout.blister_pack_gederal30, R.layout.blister_pack_millinette20, R.layout.blister_pack_millinette30,
        R.layout.blister_pack_rigevidon, R.layout.blister_pack_triregol, R.layout.blister_pack_cerelle, R.layout.blister_pack_lucette, R.layout.blister_pack_cilique,
    };

    // Adding new configuration items here:
    public static final String KEY_DISCLAIMER_SEEN_PREFERENCE = "disclaimer_seen";
    public static final String KEY_PASSCODE_PREFERENCE = "passcode";
    public static final String KEY_START_DATE_PREFERENCE = "start_date";
    public static final String KEY_BRAND_LIST_PREFERENCE = "brand_list";
    public static final String KEY_REMINDER_TIME_PREFERENCE = "reminder_time";
    public static final String KEY_REMINDER_MSG_PREFERENCE = "reminder_message";
    // Base URL of the GP service; FetchGPLocsTask keeps its own when none is stored.
    public static final String KEY_GP_SERVICE_PREFERENCE = "gp_service";

    protected Context context = null;

    /** Static method to get an instance of this class */
    public static Settings getInstance() {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Loads the settings values from the SharedPreferences */
    @Override
    public void loadSettings() {
        // Fails if setContext has not been called, since context starts as null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // In here we set individual config instance values that will be used during the app lifecycle:
        setAlarmMessage( prefs.getString(KEY_REMINDER_MSG_PREFERENCE, getAlarmMessage()) );
        setDisclaimerSeen( prefs.getBoolean(KEY_DISCLAIMER_SEEN_PREFERENCE, false) );

        // check for null in order to keep the current values when nothing is stored
        String brandStored = prefs.getString(KEY_BRAND_LIST_PREFERENCE, null);
        // A stored value that is not an integer falls back to brand 0. When nothing is stored, the
        // current brand is kept.
        if (brandStored != null) {
            try {
                setBrand(Brand.getBrandWithId(Integer.valueOf(brandStored)));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing brand, assuming '0'", e);
                setBrand(Brand.getBrandWithId(0));
            }
        }

        String dateStored = prefs.getString(KEY_START_DATE_PREFERENCE, null);
        // Stored format is yyyy-MM-dd. If parsing fails, the start date is left as it was.
        if (dateStored != null) { // if we have this then stored values exist from last time
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = df.parse(dateStored);
                // The calendar only provides an instance; setTime overwrites its instant with the
                // parsed date at midnight.
                Calendar cal = Helper.getTodaysCalendar();
                cal.setTime(date);
                setStartDate(cal);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing start date, assuming current date", e);
            }
        } else { // persist the current start date so it is stored from now on
            // Writes the current start date so that later loads take the parse branch above.
            Calendar cal = this.getStartDate();
            String convertedDate = DatePickerPreference.convertToPersistedString(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(KEY_START_DATE_PREFERENCE, convertedDate);
            edit.apply();
        }

        String timeStored = prefs.getString(KEY_REMINDER_TIME_PREFERENCE, null);
        if (timeStored != null) { // if we have this then stored values exist from last time
            // Expects "H:M", for example "21:30" gives hour 21 and minute 30. A value without a
            // colon or with non-numeric parts throws here, uncaught.
            setAlarmHour( Integer.valueOf(timeStored.split(":")[0]) );
            setAlarmMinute( Integer.valueOf(timeStored.split(":")[1]) );
        }

        // An empty string means no passcode is stored.
        setPasscode(prefs.getString(KEY_PASSCODE_PREFERENCE, ""));
    }

    /** Persists the settings to Android's SharedPreferences */
    @Override
    public void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the disclaimer flag is written here. apply() commits to memory at once and to disk
        // asynchronously.
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean(KEY_DISCLAIMER_SEEN_PREFERENCE, disclaimerSeen);
        edit.apply();
    }

    @Override
    public void setDisclaimerSeen(boolean disclaimerSeen) {
        this.disclaimerSeen = disclaimerSeen;
    }

    /** Returns the ID of the background indicated by {@link #brand} */
    public int getBrandBackground() {
        // brand.toInt() must be a valid index, from 0 to 8 with the nine entries shown.
        return brandBackgrounds[brand.toInt()];
    }

    /** Returns the ID of the timer top-box background indicated by {@link #brand} */
    public int getTimerBackground() {
        return timerBackgrounds[brand.toInt()];
    }

    /**
     * Returns the blister pack layout id for the current brand.
     */
    public int getBlisterPack() {
        return blisterPacks[brand.toInt()];
    }

}
