/*
 * Robolectric tests that drive Dashboard the way a user would, then read its views, dialogs and
 * the shared Settings and HistoryStore. Each test sets up the cycle with store and starts the
 * screen with startDashboard; forgetSingletons between starts makes the next start load everything
 * again from storage, as a new process would. The tests read store's first argument as today's day
 * of the pack and its second as the alarm time.
 */
package com.telnelio.pillreminder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telnelio.pillreminder.android.activity.Dashboard;
import com.telnelio.pillreminder.common.AppTest;
import com.telnelio.pillreminder.common.Helper;
import com.telnelio.pillreminder.common.HistoryRecord;
import com.telnelio.pillreminder.common.HistoryStore;
import com.telnelio.pillreminder.common.PillState;
import com.telnelio.pillreminder.common.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class DashboardTest extends AppTest {

	static String text(Dashboard dashboard, int id) {
		return ((TextView) dashboard.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a place from the blister's children, which showBrand adds in place order.
	 */
	static Button pill(Dashboard dashboard, int place) {
		return (Button) ((ViewGroup) dashboard.findViewById(R.id.blister)).getChildAt(place);
	}

	static int colour(Button pill) {
		// The fill colour set by updatePillDisplay, read back from its GradientDrawable.
		return ((GradientDrawable) pill.getBackground()).getColor().getDefaultColor();
	}

	static int todaysPlace() {
		return Settings.getInstance().getPillIndexForToday();
	}

	@Test
	public void disclaimerShowsOnFirstStartUntilAccepted() {
		startDashboard();
		AlertDialog disclaimer = latestAlert();
		assertEquals("Disclaimer", title(disclaimer));
		press(disclaimer, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("disclaimer_seen", false));

		forgetSingletons();
		ShadowDialog.reset();
		startDashboard();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertNotEquals("Disclaimer", shadowOf(dialog).getTitle());
		}
	}

	@Test
	public void countdownTimerLabelAndPanelsFollowTheCycle() {
		// Day 14 with the alarm at 0:00: the alarm has passed, so the label is red and the
		// countdown gives the minutes since midnight; 21 - 14 gives "7 days".
		store(14, "0:0");
		Dashboard dashboard = startDashboard().get();
		assertEquals("Pill overdue by", text(dashboard, R.id.timer_label));
		assertEquals(0xFFC62828, ((ColorDrawable) dashboard.findViewById(R.id.timer_label).getBackground()).getColor());
		Calendar now = Calendar.getInstance();
		assertEquals(Helper.minutesAgoAsString(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)),
				text(dashboard, R.id.countdown_label));
		assertEquals("7 days", text(dashboard, R.id.period_start_label));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.period_panel).getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.reminder_panel).getVisibility());

		// The pill-free week counts down to the next pack, with neither panel.
		forgetSingletons();
		// Day 23 falls in the pill-free week after 21 pills, and 28 - 23 gives "5 days".
		store(23, "0:0");
		dashboard = startDashboard().get();
		assertEquals("5 days", text(dashboard, R.id.countdown_label));
		assertEquals("Time to Next Pill", text(dashboard, R.id.timer_label));
		assertEquals(View.GONE, dashboard.findViewById(R.id.period_panel).getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.reminder_panel).getVisibility());
	}

	@Test
	public void alarmAlertAtTheAlarmTimeSnoozesAndTakes() {
		Calendar now = Calendar.getInstance();
		// The alarm is set to the current minute, so the start shows the alarm alert with the
		// saved message.
		store(0, now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
		prefs().edit().putString("reminder_message", "Pill time!").commit();
		Dashboard dashboard = startDashboard().get();
		AlertDialog alert = latestAlert();
		assertEquals("Pill time!", shadowOf(alert).getMessage());
		press(alert, DialogInterface.BUTTON_NEGATIVE);
		// 0 minutes to the alarm plus SNOOZE_MINUTES gives 10; taking the pill then sets the
		// snooze end to -1.
		assertEquals(10, Settings.getInstance().getMinutesToSnoozeEnd());

		// Called directly, since the first alert was closed by the snooze.
		dashboard.showAlarmAlert();
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(PillState.TAKEN, today());
		assertEquals(-1, Settings.getInstance().getMinutesToSnoozeEnd());
	}

	@Test
	public void takePillButtonRecordsTheTimeAndTheBlisterShowsIt() {
		store(0, "8:0");
		Dashboard dashboard = startDashboard().get();
		dashboard.findViewById(R.id.take_pill_button).performClick();
		HistoryRecord record = HistoryStore.getInstance().getRecordForDate(Calendar.getInstance());
		assertEquals(PillState.TAKEN, record.getState());
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), record.getHour());
		assertEquals(0xFF2E7D32, colour(pill(dashboard, todaysPlace())));
		// Once today's pill is taken, the countdown points to tomorrow's.
		assertEquals("tomorrow", text(dashboard, R.id.countdown_label));
	}

	@Test
	public void blisterLabelsPlacesMarksTodayAndCyclesPressedPills() {
		store(2, "8:0");
		Dashboard dashboard = startDashboard().get();
		ViewGroup blister = (ViewGroup) dashboard.findViewById(R.id.blister);
		assertEquals(21, blister.getChildCount());
		assertEquals("Mon", pill(dashboard, 0).getText());
		assertEquals("Sun", pill(dashboard, 6).getText());
		assertEquals("Mon", pill(dashboard, 7).getText());
		int[] last = new int[2];
		// Checks that the last of the 21 buttons ends inside the window, which is what showBrand's
		// size limit is for.
		pill(dashboard, 20).getLocationInWindow(last);
		assertTrue(last[0] + pill(dashboard, 20).getWidth() <= dashboard.getWindow().getDecorView().getWidth());
		for (int place = 0; place < 21; place++) {
			assertEquals(place == todaysPlace(), pill(dashboard, place).isSelected());
		}

		Button today = pill(dashboard, todaysPlace());
		today.performClick();
		assertEquals(PillState.TAKEN, today());
		today.performClick();
		assertEquals(PillState.MISSED, today());
		assertEquals(0xFFC62828, colour(today));
		today.performClick();
		assertEquals(PillState.NORMAL, today());
		assertEquals(0xFFEEEEEE, colour(today));

		// The first pill of the pack, two places before today's, is a past pill: taken at once.
		pill(dashboard, (todaysPlace() + 19) % 21).performClick();
		assertEquals(PillState.TAKEN, HistoryStore.getInstance().getRecordForPillIndex(0).getState());
	}

	@Test
	public void overduePillsAreMarkedAllMissedOrOpenTheAdvice() {
		// Day 3 with the alarm at 8:00 leaves days 0 to 2 unrecorded.
		store(3, "8:0");
		ActivityController<Dashboard> controller = startDashboard();
		AlertDialog overdue = latestAlert();
		assertEquals("3 pills have not been recorded. Were they taken or missed?", shadowOf(overdue).getMessage());
		press(overdue, DialogInterface.BUTTON_NEUTRAL);
		Intent advice = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Helper.MISSED_PILL_URL, advice.getDataString());

		// The advice recorded nothing, so the overdue alert comes back on resume; "All missed"
		// then marks days 0 to 2 and leaves today NORMAL.
		controller.pause().resume();
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		for (int day = 0; day < 3; day++) {
			assertEquals(PillState.MISSED, HistoryStore.getInstance().getRecordForPillIndex(day).getState());
		}
		assertEquals(PillState.NORMAL, today());
		assertEquals(0, Settings.getInstance().getOverduePillCount());
	}

	@Test
	public void historyIsKeptAcrossRestarts() {
		store(0, "8:0");
		ActivityController<Dashboard> controller = startDashboard();
		controller.get().findViewById(R.id.take_pill_button).performClick();
		// The screen is fully destroyed and the singletons forgotten, so the record must come back
		// from storage.
		controller.pause().stop().destroy();

		forgetSingletons();
		Dashboard dashboard = startDashboard().get();
		assertEquals(PillState.TAKEN, today());
		assertEquals(0xFF2E7D32, colour(pill(dashboard, todaysPlace())));
	}

	@Test
	public void ratePromptNeedsSevenLaunchesAndThreeDays() {
		store(0, "8:0");
		android.content.SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * Helper.MILLISECONDS_IN_DAY).commit();
		startDashboard();
		assertFalse(ShadowDialog.getLatestDialog() != null && "Rate Pill Reminder".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));

		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * Helper.MILLISECONDS_IN_DAY).commit();
		forgetSingletons();
		startDashboard();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Rate Pill Reminder", shadowOf(prompt).getTitle());
		press(prompt.getWindow().getDecorView(), "Not now");
		assertTrue(rater.getBoolean("dontshowagain", false));
	}
}
