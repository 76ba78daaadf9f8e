package com.telnelio.pillreminder.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telnelio.pillreminder.common.Helper;
import com.telnelio.pillreminder.common.PillState;

import java.util.Calendar;

/**
 * Helper class for dealing with system alarms
 * 
 * 
 */
public class AlarmHelper {

	protected static final String TAG = "AlarmHelper";

	/**
	 * Schedules the main reminder and up to two hourly repeats, using request codes requestCode,
	 * requestCode + 1 and requestCode + 2.
	 */
	public static void registerSystemAlarm(AlarmManager mgr, int requestCode, Context context) {
		try {
			Boolean hasTakenPill = false;
			// Both singletons get the context and reload from storage, so the decision uses the
			// saved history and settings.
			AppHistoryStore historyStore = AppHistoryStore.getInstance();
			historyStore.setContext(context);
			historyStore.loadRecords();

			AppSettings appSettings = (AppSettings) AppSettings.getInstance();
			appSettings.setContext(context);
			appSettings.loadSettings();

			// if the user logged today's dosage then we will want to
			// schedule the next reminder for tomorrow
			if (historyStore.getRecordForDate(Helper.getTodayAtMidnight())
					.getState().equals(PillState.TAKEN)) {
				hasTakenPill = true;
			}

			System.out.println("OnBootReceiver onReceive UK hasTakenPill "+hasTakenPill);
			Calendar nextAlarm = appSettings
					.getDateTimeOfNextPill(hasTakenPill);

			System.out.println("OnBootReceiver onReceive UK nextAlarm "+nextAlarm);

			// Alarm Intent; Pending Intent for main alarm, and two more if
			// you have alarms repeating on an hourly basis
			Intent intent = new Intent(context, AlarmReceiver.class);

			// The three PendingIntents differ only by request code; FLAG_UPDATE_CURRENT makes a
			// later call replace earlier alarms with the same code.
			PendingIntent sender = PendingIntent.getBroadcast(context, requestCode,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent sender1 = PendingIntent.getBroadcast(context, requestCode + 1,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent sender2 = PendingIntent.getBroadcast(context, requestCode + 2,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Remembered so that repeats that would roll past midnight are skipped.
			int today = nextAlarm.get(Calendar.DAY_OF_MONTH);

			System.out.println("OnBootReceiver onReceive UK today "+today);
			System.out.println("MMMMMMMMMMMMM today = " + today);

			// Set the pending intent for the alarm
			setMyAlarm(mgr, nextAlarm.getTimeInMillis(), sender);

			System.out.println("MMMMMMMMMMMMM nextAlarm.getTime() = "
					+ nextAlarm.getTime());

			Log.i(TAG,
					"Set pill reminder alarm for: " + nextAlarm.getTime());

			// Add on the hours and set the pending intents for alarms
			nextAlarm.add(Calendar.HOUR, 1);

			// E.g. main alarm at 22:30: the 23:30 repeat is set and the 00:30 repeat is skipped;
			// at 23:30 both repeats are skipped.
			if (today == nextAlarm.get(Calendar.DAY_OF_MONTH)) {
				// If adding the hour kept us on the same day
				setMyAlarm(mgr, nextAlarm.getTimeInMillis(), sender1);
				Log.i(TAG,
						"Set pill reminder alarm for: " + nextAlarm.getTime());
			}

			nextAlarm.add(Calendar.HOUR, 1);

			if (today == nextAlarm.get(Calendar.DAY_OF_MONTH)) {
				setMyAlarm(mgr, nextAlarm.getTimeInMillis(), sender2);
				Log.i(TAG,
						"Set pill reminder alarm for: " + nextAlarm.getTime());
			}

		} catch (Exception e) {
			// Any failure, including missing history or settings, is only logged, so possibly no
			// alarm is set.
			System.out.println("OnBootReceiver onReceive UK eeee "+e);

			System.out.println("MMMMMMMMMMMMM An error occurred trying to register a system alarm = " + e);
			Log.e(TAG, "An error occurred trying to register a system alarm", e);
		}

	}

	/**
	 * Sets the alarm to the correct time and wake up alert levels depending on
	 * the users phone
	 *
	 * @param mgr: The AlarmManager object
	 * @param timeInMillis: What time in milliseconds since 1970 the alarm should fire
	 * @param sender: The PendingIntent that will fire
	 */
	private static void setMyAlarm(AlarmManager mgr, long timeInMillis, PendingIntent sender) {
		// From Marshmallow (API Level 23 / M)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Samsung devices get an alarm clock instead of ...AndAllowWhileIdle()
			if (android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
				AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(timeInMillis, sender);
				mgr.setAlarmClock(ac, sender);
			}
			else
			{
				// Just do the standard thing
				mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
			}
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop we have exact alarm clocks
			AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(timeInMillis, sender);
			mgr.setAlarmClock(ac, sender);
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// From Kit-Kat alarms are exact
			mgr.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
		} else {
			// Before KitKat, set() already fires at the requested time.
			mgr.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
		}
	}


}
