/*
 * Drives the settings screen the way a user would and checks what each change does elsewhere: the
 * Dashboard's blister and countdown, the scheduled alarms, and the passcode lock. Each test stores
 * settings, opens the settings screen from a started Dashboard with openSettings, taps a
 * preference by its list position to get its dialog, fills the dialog's first picker or text field
 * and presses a button. The Dashboard stays paused while the settings change, and resuming it
 * afterwards makes it show the new values. The helpers store, press, find, idle and latestAlert
 * come from AppTest.
 */
package com.telnelio.pillreminder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnelio.pillreminder.android.activity.Dashboard;
import com.telnelio.pillreminder.android.activity.Preferences;
import com.telnelio.pillreminder.common.AppTest;
import com.telnelio.pillreminder.common.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class PreferencesTest extends AppTest {

	/**
	 * Positions of preferences in the settings screen's root list, as passed to onItemClick and
	 * getItem; tap and summary both index by them.
	 */
	static final int BRAND = 0, START_DATE = 1, REMINDER_TIME = 2, PASSCODE = 4;

	/**
	 * Set by openSettings and left paused, so a test can resume it after changing settings.
	 */
	ActivityController<Dashboard> dashboard;

	/** Opens the settings screen from the Dashboard's menu. */
	Preferences openSettings() {
		dashboard = startDashboard();
		// Menu item 1 starts the settings activity; its intent is taken from the shadow and built
		// into a real Preferences activity.
		shadowOf(dashboard.get()).clickMenuItem(1);
		Preferences settings = Robolectric.buildActivity(Preferences.class,
				shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();
		// Pausing mimics the Dashboard being covered by settings, so a later resume() in a test
		// runs its resume path against the changed preferences.
		dashboard.pause();
		return settings;
	}

	/** Taps a preference, as a user would, and returns the dialog it opens. */
	static AlertDialog tap(Preferences settings, int position) {
		// Clicks the screen's list item at that position; idle lets the dialog show before
		// latestAlert returns it.
		settings.getPreferenceScreen().onItemClick(null, null, position, 0);
		idle();
		return latestAlert();
	}

	static void enterPasscode(Preferences settings, String code) {
		AlertDialog dialog = tap(settings, PASSCODE);
		// The passcode dialog is filled through the first EditText in its window, then confirmed.
		find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static String summary(Preferences settings, int position) {
		// Reads the summary shown under the title of the preference at that list position.
		return ((android.preference.Preference) settings.getPreferenceScreen().getRootAdapter().getItem(position))
				.getSummary().toString();
	}

	@Test
	public void brandChoiceChangesTheDashboardsBlister() {
		store(0, "8:0");
		Preferences settings = openSettings();
		// Item 6 of the brand list is the one whose summary then reads cerelle.
		shadowOf(tap(settings, BRAND)).clickOnItem(6);
		idle();
		assertEquals("cerelle", summary(settings, BRAND));

		dashboard.resume();
		idle();
		// After resume the blister has 28 child views for this brand.
		assertEquals(28, ((ViewGroup) dashboard.get().findViewById(R.id.blister)).getChildCount());
	}

	@Test
	public void startDateAndReminderTimeChangeTheCountdownAndTheAlarm() {
		store(0, "8:0");
		Preferences settings = openSettings();
		// Start date 10 days before today's midnight; the month passes through as Calendar's
		// zero-based value, which DatePicker.updateDate also takes.
		Calendar start = Helper.addDaysToCalendar(Helper.getTodayAtMidnight(), -10);
		AlertDialog dialog = tap(settings, START_DATE);
		find(dialog.getWindow().getDecorView(), DatePicker.class)
				.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		dialog = tap(settings, REMINDER_TIME);
		TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
		// A 00:00 reminder has already passed today, so it shows as 12:00am and the alarms go to
		// tomorrow at 00:00, 01:00 and 02:00.
		time.setHour(0);
		time.setMinute(0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("12:00am", summary(settings, REMINDER_TIME));
		assertEquals(RemindersTest.at(1, 0, 1, 2), RemindersTest.alarms());

		dashboard.resume();
		idle();
		Calendar now = Calendar.getInstance();
		Dashboard screen = dashboard.get();
		// 21 pill days less the 10 since the start give 11, the same count RulesTest derives for
		// the default brand.
		assertEquals("11 days", ((TextView) screen.findViewById(R.id.period_start_label)).getText().toString());
		assertEquals("Pill overdue by", ((TextView) screen.findViewById(R.id.timer_label)).getText().toString());
		// The reminder was at midnight, so the pill is overdue by the minutes since then, e.g.
		// 14:05 gives 845; AppTest's wait before each test keeps the minute from changing between
		// the view and this check.
		assertEquals(Helper.minutesAgoAsString(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)),
				((TextView) screen.findViewById(R.id.countdown_label)).getText().toString());
	}

	@Test
	public void passcodeIsSetWithConfirmationAndRemovedWithTheCurrentCode() {
		store(0, "8:0");
		Preferences settings = openSettings();
		// A first entry opens a confirmation dialog; a differing confirmation is refused with a
		// toast and leaves the lock off.
		enterPasscode(settings, "1234");
		find(latestAlert().getWindow().getDecorView(), EditText.class).setText("9999");
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Passcodes Do Not Match", ShadowToast.getTextOfLatestToast());
		assertEquals("lock is currently off", summary(settings, PASSCODE));

		enterPasscode(settings, "1234");
		find(latestAlert().getWindow().getDecorView(), EditText.class).setText("1234");
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// Two matching entries store the code under the passcode key.
		assertEquals("1234", prefs().getString("passcode", ""));
		assertEquals("lock is currently on", summary(settings, PASSCODE));

		// With the lock on, the same preference asks for the current code: a wrong one is refused,
		// and the right one removes the lock and leaves no passcode stored.
		enterPasscode(settings, "1111");
		assertEquals("Invalid Passcode", ShadowToast.getTextOfLatestToast());
		enterPasscode(settings, "1234");
		assertEquals("Lock Removed", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("passcode", ""));
	}

	@Test
	public void lockedAppOpensOnlyForTheRightPasscode() {
		store(0, "8:0");
		// A stored passcode locks the app from its next start, keeping the dashboard content
		// invisible until the code is entered.
		prefs().edit().putString("passcode", "1234").commit();
		Dashboard screen = startDashboard().get();
		View content = screen.findViewById(R.id.dashboard);
		assertEquals(View.INVISIBLE, content.getVisibility());

		find(latestAlert().getWindow().getDecorView(), EditText.class).setText("4321");
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid Passcode", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, content.getVisibility());
		// A wrong code leaves an Enter Passcode dialog showing, so the user can try again.
		assertEquals("Enter Passcode", title(latestAlert()));

		find(latestAlert().getWindow().getDecorView(), EditText.class).setText("1234");
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, content.getVisibility());

		// Dropping the singletons makes the second Dashboard start without the state the unlocked
		// one left; cancelling its passcode dialog finishes it.
		forgetSingletons();
		Dashboard closed = startDashboard().get();
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(closed.isFinishing());
	}
}
