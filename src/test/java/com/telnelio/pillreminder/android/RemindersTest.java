/*
 * Checks the reminder alarms and the notification they lead to: which times are scheduled when the
 * Dashboard starts, when a pill is taken, near midnight, after the blister ends and after boot.
 * alarms() reads trigger times from Robolectric's shadow alarm manager, and at() builds the
 * expected ones, both as sorted millisecond lists, so assertEquals compares them directly.
 * ShadowAlarmManager.reset() clears the scheduled alarms between two steps of one test.
 */
package com.telnelio.pillreminder.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telnelio.pillreminder.android.activity.Dashboard;
import com.telnelio.pillreminder.common.AppTest;
import com.telnelio.pillreminder.common.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RemindersTest extends AppTest {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Scheduled alarm times, earliest first. */
	static List<Long> alarms() {
		AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			times.add(alarm.getTriggerAtMs());
		}
		// Natural-order sorting makes the list independent of the order the alarms were set in.
		times.sort(null);
		return times;
	}

	/** The day, hours from midnight. */
	static List<Long> at(int daysFromToday, int... hours) {
		List<Long> times = new ArrayList<Long>();
		for (int hour : hours) {
			// Each hour starts from a fresh midnight, so minutes and seconds stay zero; at(1, 0,
			// 1, 2) is tomorrow at 00:00, 01:00 and 02:00.
			Calendar time = Helper.addDaysToCalendar(Helper.getTodayAtMidnight(), daysFromToday);
			time.set(Calendar.HOUR_OF_DAY, hour);
			times.add(time.getTimeInMillis());
		}
		return times;
	}

	/** Today while the hour is still to come, else tomorrow. */
	static int nextDayAt(int hour) {
		// At 07:59 nextDayAt(8) is 0; from 08:00 on it is 1, since the hour is then no longer to
		// come.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < hour ? 0 : 1;
	}

	@Test
	public void startSchedulesTheReminderAndItsRepeatsThenTakingMovesThemToTomorrow() {
		startDashboard();
		// With no stored reminder time the reminder is at 8 and repeats at 9 and 10; taking the
		// pill moves all three to tomorrow.
		assertEquals(at(nextDayAt(8), 8, 9, 10), alarms());

		ShadowAlarmManager.reset();
		Dashboard dashboard = startDashboard().get();
		dashboard.findViewById(R.id.take_pill_button).performClick();
		assertEquals(at(1, 8, 9, 10), alarms());
	}

	@Test
	public void repeatsPastMidnightAndPillFreeDaysAreSkipped() {
		store(0, "23:0");
		AlarmHelper.registerSystemAlarm((AlarmManager) app().getSystemService(Context.ALARM_SERVICE), 123, app());
		// A 23:00 reminder gets no repeats, as 24:00 and 25:00 would fall on the next day.
		assertEquals(at(nextDayAt(23), 23), alarms());

		ShadowAlarmManager.reset();
		// Started 20 days ago, today holds the 21st and last pill; once it is taken, the next
		// alarm comes with the next pack, 28 − 20 = 8 days on.
		store(20, "8:0");
		AppHistoryStore.getInstance().setPillStateForNow(com.telnelio.pillreminder.common.PillState.TAKEN);
		AlarmHelper.registerSystemAlarm((AlarmManager) app().getSystemService(Context.ALARM_SERVICE), 123, app());
		assertEquals(at(8, 8, 9, 10), alarms());
	}

	@Test
	public void notificationShowsTheMessageOrTheDefaultAndOpensTheDashboard() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
		// Both notifications use the same id, so the second replaces the first and getNotification
		// returns the latest.
		Notification notification = shadowOf(manager).getNotification(AlarmReceiver.NOTIFICATION_ID);
		assertEquals("Have you taken your pill?", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Dashboard.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		prefs().edit().putString("reminder_message", "Pill time!").commit();
		new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
		notification = shadowOf(manager).getNotification(AlarmReceiver.NOTIFICATION_ID);
		assertEquals("Pill time!", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void bootSchedulesTheReminder() {
		store(0, "23:0");
		// Setting the package limits the broadcast to this app; idle lets the receiver run before
		// the alarms are read.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		idle();
		assertEquals(at(nextDayAt(23), 23), alarms());
	}
}
