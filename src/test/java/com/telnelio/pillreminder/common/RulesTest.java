/*
 * Checks the cycle arithmetic directly on the settings and history singletons: where the current
 * cycle starts, how many days remain to the next period, how many pills are overdue, how presses
 * on a blister pill change its state, and when the next pill falls. The singletons are fetched
 * after AppTest has dropped the old ones, and they get the application context before use. Dates
 * are built from today's midnight, so every expectation is a whole number of days away.
 */
package com.telnelio.pillreminder.common;

import static org.junit.Assert.assertEquals;

import com.telnelio.pillreminder.android.AppHistoryStore;
import com.telnelio.pillreminder.android.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The cycle rules that the dashboard and the alarms rest on. */
public class RulesTest extends AppTest {

	AppSettings settings;
	HistoryStore store;

	@Before
	public void singletons() {
		settings = (AppSettings) AppSettings.getInstance();
		settings.setContext(RuntimeEnvironment.getApplication());
		AppHistoryStore.getInstance().setContext(RuntimeEnvironment.getApplication());
		store = HistoryStore.getInstance();
	}

	static Calendar daysFromToday(int days) {
		return Helper.addDaysToCalendar(Helper.getTodayAtMidnight(), days);
	}

	@Test
	public void cycleStartMovesOnInWholeCyclesButNotIntoThePast() {
		settings.setStartDate(daysFromToday(-30));
		// A 28-day cycle: a start at -30 moves on one cycle to -2, -28 moves to today, and a start
		// 5 days ahead stays put.
		assertEquals(daysFromToday(-2).getTime(), settings.getStartOfCurrentCycle().getTime());
		settings.setStartDate(daysFromToday(-28));
		assertEquals(daysFromToday(0).getTime(), settings.getStartOfCurrentCycle().getTime());
		settings.setStartDate(daysFromToday(5));
		assertEquals(daysFromToday(5).getTime(), settings.getStartOfCurrentCycle().getTime());
	}

	@Test
	public void daysToNextPeriodCountFromTheEndOfTheBlister() {
		settings.setStartDate(daysFromToday(-5));
		// The default blister has 21 pills, so 21 − 5 = 16; CERELLE's 28 give 28 − 5 = 23; at -24
		// the count is 21 − 24 = −3, negative during the pill-free days.
		assertEquals(16, settings.getDaysToNextPeriod());
		settings.setBrand(Brand.CERELLE);
		assertEquals(23, settings.getDaysToNextPeriod());
		settings.setBrand(Brand.GEDERAL20);
		settings.setStartDate(daysFromToday(-24));
		assertEquals(-3, settings.getDaysToNextPeriod());
	}

	@Test
	public void overdueCountTakesUnrecordedPillDaysBeforeToday() {
		settings.setStartDate(daysFromToday(-24));
		// 21 pill days, then three pill-free ones
		assertEquals(21, settings.getOverduePillCount());
		// Recording days -24 and -23 leaves 19 unrecorded; marking the overdue ones taken keeps
		// the missed day and leaves pill-free day -3 as NORMAL.
		store.setPillStateForDate(daysFromToday(-24), PillState.TAKEN);
		store.setPillStateForDate(daysFromToday(-23), PillState.MISSED);
		assertEquals(19, settings.getOverduePillCount());
		store.setPillStateForOverduePills(PillState.TAKEN);
		assertEquals(0, settings.getOverduePillCount());
		assertEquals(PillState.MISSED, store.getRecordForDate(daysFromToday(-23)).getState());
		assertEquals(PillState.NORMAL, store.getRecordForDate(daysFromToday(-3)).getState());
	}

	@Test
	public void pressesCycleByTheDayOfThePill() {
		// With the start one day back, index 0 is yesterday's pill and index 2 is tomorrow's.
		settings.setStartDate(daysFromToday(-1));
		// yesterday: normal, taken, missed, then taken again
		assertEquals(PillState.TAKEN, store.recordPressOnPillIndex(0));
		assertEquals(PillState.MISSED, store.recordPressOnPillIndex(0));
		assertEquals(PillState.TAKEN, store.recordPressOnPillIndex(0));
		// a future pill can't be pressed into another state
		assertEquals(PillState.NORMAL, store.recordPressOnPillIndex(2));
		// Only the pressed past day got a record.
		assertEquals(1, store.getDescendingKeys().length);
	}

	@Test
	public void nextPillSkipsThePillFreeWeek() {
		// asked in the afternoon: a zone where it is now about 15:00
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset (15 − utcHour + 36) % 24 − 12 lies in -12..11 and puts local time at 15:00;
		// at 12 UTC it is +3, giving GMT+03:00. The 8:30 pill is then already past for today.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
		try {
			settings.setStartDate(daysFromToday(-20));
			settings.setAlarmHour(8);
			settings.setAlarmMinute(30);
			// today's is the last pill of the blister, so after it comes the next pack
			Calendar expected = daysFromToday(8);
			expected.set(Calendar.HOUR_OF_DAY, 8);
			expected.set(Calendar.MINUTE, 30);
			// Day -20 holds the 21st pill, so the next one comes after the 7 pill-free days, 28 −
			// 20 = 8 days on.
			assertEquals(expected.getTime(), settings.getDateTimeOfNextPill(true).getTime());
		} finally {
			// Restoring the default zone keeps the change from reaching other tests.
			TimeZone.setDefault(zone);
		}
	}
}
