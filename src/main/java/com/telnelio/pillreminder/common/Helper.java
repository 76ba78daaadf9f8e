/*
 * Static date and text helpers: calendar arithmetic done in place on the Calendar passed in,
 * weekday labels for blister buttons, and countdown strings for days and minutes.
 */
package com.telnelio.pillreminder.common;

import java.util.Calendar;
import java.util.Date;

public class Helper {

	public static final String MISSED_PILL_URL = "http://www.medicines.org.uk/emcmobile/";

	/**
	 * Both constants are computed in int arithmetic before widening to long; 86,400,000 still fits
	 * in an int.
	 */
	public static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
	public static final long MILLISECONDS_IN_MINUTE = 1000 * 60;
	protected static final String[] dayTitles = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

	public static Calendar getTodayAtMidnight() {
		return setTimeToMidnight(getTodaysCalendar());

	}

	/**
	 * Changes and returns the same calendar. HOUR, AM_PM and HOUR_OF_DAY are all zeroed, so no
	 * 12-hour or 24-hour field keeps the old hour.
	 */
	public static Calendar setTimeToMidnight(Calendar date) {
		date.set(Calendar.MILLISECOND, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.HOUR, 0);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.AM_PM, 0);
		return date;
	}

	public static Calendar addDaysToCalendar(Calendar date, int days) {
		date.add(Calendar.DATE, days);
		return date;
	}

	public static Calendar addMinsToCalendar(Calendar date, int mins) {
		// Works on epoch milliseconds, so the move is an exact number of 60-second steps rather
		// than a change to calendar fields.
		long millis = date.getTime().getTime() + mins * Helper.MILLISECONDS_IN_MINUTE;
		date.setTime(new Date(millis));
		return date;
	}

	/**
	 * The result is never negative, and partial days are cut off, so 47 hours gives 1.
	 */
	public static int getDaysBetween(Calendar start, Calendar end) {
		long l1 = start.getTime().getTime();
		long l2 = end.getTime().getTime();
		if (l1 > l2) {
			return (int) ((l1 - l2) / Helper.MILLISECONDS_IN_DAY);
		}
		return (int) ((l2 - l1) / Helper.MILLISECONDS_IN_DAY);
	}

	public static Calendar cloneCalendar(Calendar oldDate) {
		Calendar newDate = Calendar.getInstance(oldDate.getTimeZone());
		newDate.setTime(oldDate.getTime());
		return newDate;
	}

	public static Calendar getTodaysCalendar() {
		return Calendar.getInstance();
	}

	public static int getWholeNumber(int n) {
		return (n < 0) ? -n : n;
	}

	public static String getDayTitleForPillButton(int pillIndex) {
		int dayIndexOfPillButton = 0;
		/*
		 * For Triregol, the pill button index does not match the day of the week: button
		 * zero may be labelled "Fri". So the index is offset by the weekday of the first
		 * pill and taken MOD 7 at the end.
		 */
		if (Settings.getInstance().getBrand() == Brand.TRIREGOL) {
			// Example: with 21 pills and a first pill on Friday (index 4), button 5 gives (5 + 4)
			// % 21 = 9, then 9 % 7 = 2, which is "Wed".
			int pillIndex_dayIndex = (pillIndex + Settings.getInstance().getDayIndexOfFirstPill())
					% Settings.getInstance().getBrand().blisterCount();

			dayIndexOfPillButton = pillIndex_dayIndex % 7;
		} else {
			dayIndexOfPillButton = pillIndex % 7;
		}
		return dayTitles[dayIndexOfPillButton];
	}

	/**
	 * Positive counts read as "3 days" or "1 day", and negative counts as "2 days ago".
	 */
	public static String daysAgoAsString(int daysAgo) {
		if (daysAgo == 0) {
			return "0 days";
		}
		StringBuffer d = new StringBuffer(12);
		int daysInt = (daysAgo < 0) ? -daysAgo : daysAgo;
		d.append(String.valueOf(daysInt));
		d.append(" day");
		if ((daysAgo > 1) || (daysAgo < -1)) {
			d.append("s");
		}
		if (daysAgo < 0) {
			d.append(" ago");
		}
		return d.toString();
	}

	/**
	 * The sign is dropped, so 125 and -125 both give "02:05".
	 */
	public static String minutesAgoAsString(int minutesAgo) {
		if (minutesAgo == 0) {
			return "now";
		}
		int hours = ((minutesAgo < 0) ? -minutesAgo : minutesAgo) / 60;
		int minutes = ((minutesAgo < 0) ? -minutesAgo : minutesAgo) % 60;

		StringBuffer d = new StringBuffer(5);
		if (hours < 10) {
			d.append("0");
		}
		d.append(String.valueOf(hours));
		d.append(":");
		if (minutes < 10) {
			d.append("0");
		}
		d.append(String.valueOf(minutes));
		return d.toString();
	}
}
