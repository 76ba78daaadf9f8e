package com.telnelio.pillreminder.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DatePickerPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnelio.pillreminder.android.activity.Dashboard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Runs each test on a fresh app: the singletons outlive a test in Robolectric, so they are dropped. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void freshApp() {
		waitOutDayAndMinuteEnd();
		forgetSingletons();
	}

	/** A test takes a few seconds; it starts where the day and the minute will not change under it. */
	static void waitOutDayAndMinuteEnd() {
		Calendar now = Calendar.getInstance();
		while (now.get(Calendar.SECOND) >= 50 || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) == 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			now = Calendar.getInstance();
		}
	}

	protected static void forgetSingletons() {
		Settings.instance = null;
		HistoryStore.instance = null;
		Coordinator.instance = null;
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stored settings as the settings screen writes them; the disclaimer is taken as seen. */
	protected static void store(int startDaysAgo, String reminderTime) {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -startDaysAgo);
		prefs().edit().putBoolean("disclaimer_seen", true).putString("reminder_time", reminderTime)
				.putString("start_date", DatePickerPreference.convertToPersistedString(start.get(Calendar.YEAR),
						start.get(Calendar.MONTH), start.get(Calendar.DATE)))
				.commit();
	}

	protected static ActivityController<Dashboard> startDashboard() {
		ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog's button as a user would, and lets its listener run. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Presses the view that shows this text. */
	protected static void press(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
			idle();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				press(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	protected static CharSequence title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle();
	}

	protected static PillState today() {
		return HistoryStore.getInstance().getRecordForDate(Calendar.getInstance()).getState();
	}

	/** The first view of that type in the tree. */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
