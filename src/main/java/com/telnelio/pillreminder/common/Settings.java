/*
 * Holds the user's pill settings and their defaults, and derives cycle positions from the start
 * date. The current cycle is the start date moved forward in 28-day steps, and the pill days are
 * the first blister-count days of each 28. Alarm timing is counted in minutes from now to the set
 * hour and minute. The start date is copied on the way in and out. Subclasses supply saveSettings,
 * loadSettings and the instance returned by getInstance.
 */
package com.telnelio.pillreminder.common;

import java.util.Calendar;

public abstract class Settings {

	// Singleton instance.
	protected static Settings instance;

	protected Brand brand = Brand.GEDERAL20;
	/**
	 * This is evaluated when the object is built, so the default start is that day at midnight.
	 */
	protected Calendar startDate = Helper.getTodayAtMidnight();
	protected int alarmHour = 8;
	protected int alarmMinute = 0;
	protected String alarmMessage = "Have you taken your pill?";
	protected String passcode = "";

	protected boolean disclaimerSeen = false;

	// The snooze value is either -1 (disabled) or a number of minutes.
	protected int minutesToSnooze = -1;

	public static Settings getInstance() {
		return instance;
	}

	public Brand getBrand() {
		return this.brand;
	}

	public void setBrand(Brand b) {
		this.brand = b;
	}

	public Calendar getStartDate() {
		return Helper.cloneCalendar(this.startDate);
	}

	public void setStartDate(Calendar date) {
		this.startDate = Helper.cloneCalendar(date);
		Helper.setTimeToMidnight(this.startDate);
	}

	public int getAlarmHour() {
		return this.alarmHour;
	}

	public void setAlarmHour(int hour) {
		this.alarmHour = hour;
	}

	public int getAlarmMinute() {
		return this.alarmMinute;
	}

	public void setAlarmMinute(int minute) {
		this.alarmMinute = minute;
	}

	public String getAlarmMessage() {
		return this.alarmMessage;
	}

	public void setAlarmMessage(String alarmMessage) {
		this.alarmMessage = alarmMessage;
	}

	public boolean wasDisclaimerSeen() {
		return this.disclaimerSeen;
	}

	public String getPasscode() {
		return this.passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public boolean isPasscodeLocked() {
		return this.passcode != null && this.passcode.length() != 0;
	}

	public void setDisclaimerSeen(boolean disclaimerSeen) {
		this.disclaimerSeen = disclaimerSeen;
	}

	/**
	 * Steps forward in 28-day jumps until the start is later than 28 days before today. For
	 * example, a start 60 days back becomes 4 days back. A future start date is returned
	 * unchanged.
	 */
	public Calendar getStartOfCurrentCycle() {
		Calendar start = getStartDate();
		Calendar today = Helper.getTodayAtMidnight();
		Helper.addDaysToCalendar(today, -28);
		while (start.before(today) || start.equals(today)) {
			Helper.addDaysToCalendar(start, 28);
		}
		start.getTime();
		return start;
	}

	/**
	 * Counts the days from today to the day after the last pill. With 21 pills and a cycle that
	 * began 18 days ago, it returns 3; once past the blister, the result is zero or negative.
	 */
	public int getDaysToNextPeriod() {
		Calendar today = Helper.getTodayAtMidnight();
		Calendar currentBlister = this.getStartOfCurrentCycle();
		today.getTime();
		currentBlister.getTime();
		Helper.addDaysToCalendar(currentBlister, this.getBrand().blisterCount());
		currentBlister.getTime();
		int days = getDaysBetween(today, currentBlister);
		return days;
	}

	/**
	 * The result is negative once today's alarm time has passed; an alarm at 8:00 checked at 9:30
	 * gives -90.
	 */
	public int getMinutesToAlarm() {
		Calendar today = Helper.getTodaysCalendar();
		int minutesPast = (today.get(Calendar.HOUR_OF_DAY) * 60) + today.get(Calendar.MINUTE);
		int minutesToAlarm = (getAlarmHour() * 60) + getAlarmMinute() - minutesPast;
		return minutesToAlarm;
	}

	/**
	 * The result is -1 when snooze is off, and otherwise reaches zero when the snoozed time
	 * arrives.
	 */
	public int getMinutesToSnoozeEnd() {
		if (this.minutesToSnooze < 0) {
			return -1;
		}
		return getMinutesToAlarm() + this.minutesToSnooze;
	}

	public void setMinutesToSnooze(int minutes) {
		this.minutesToSnooze = minutes;
	}

	public abstract void saveSettings();

	public abstract void loadSettings();

	// Weekday of the first pill in the current cycle, Monday 0 to Sunday 6
	public int getDayIndexOfFirstPill() {
		Calendar currentBlister = this.getStartOfCurrentCycle();
		int dateWeekDayIndex = currentBlister.get(Calendar.DAY_OF_WEEK); // starts with 1 = Sunday
		// Example: Sunday (1) gives 6 and Monday (2) gives 0.
		int dayIndexOfFirstPill = (dateWeekDayIndex - 1 + 6) % 7; // = Monday 0 - Sunday 6
		return dayIndexOfFirstPill;
	}

	/**
	 * Triregol gets no offset here, because Helper.getDayTitleForPillButton adds the first-pill
	 * weekday itself for that brand.
	 */
	public int getPillIndexOffset() {
		if (this.getBrand() == Brand.TRIREGOL) {
			return 0;
		}
		return this.getDayIndexOfFirstPill();
	}

	public int getPillIndexForToday() {
		// Example: with 21 pills, 5 days into the cycle and a Wednesday start (offset 2), the
		// index is 7.
		int todaysPillIndex = (Helper.getDaysBetween(this.getStartOfCurrentCycle(), Helper.getTodayAtMidnight())
				+ this.getPillIndexOffset()) % this.getBrand().blisterCount();
		return todaysPillIndex;
	}

	/**
	 * Counts the pill days from the cycle start up to yesterday that are still NORMAL, walking the
	 * same days that setPillStateForOverduePills marks.
	 */
	public int getOverduePillCount() {
		Calendar today = Helper.getTodayAtMidnight();
		HistoryStore storage = HistoryStore.getInstance();
		Calendar currentBlister = getStartOfCurrentCycle();
		int missedCount = 0;
		while (currentBlister.before(today)) {
			if (shouldTakePillForDate(currentBlister)) {
				HistoryRecord r = storage.getRecordForDate(currentBlister);
				if (r.getState() == PillState.NORMAL) {
					missedCount = missedCount + 1;
				}
			}
			Helper.addDaysToCalendar(currentBlister, 1);
		}
		return missedCount;
	}

	public boolean shouldTakePillForDate(Calendar date) {
		int days = getDaysBetween(getStartOfCurrentCycle(), date);
		if (days < 0) {
			return false;
		}
		// With 21 pills, cycle positions 21 to 27 are the break days.
		int i = days % 28;
		return (i < this.getBrand().blisterCount());
	}

	public Calendar getDateTimeOfNextPill(Boolean addDay) {
		// Start with today's date
		Calendar nextPill = Helper.getTodaysCalendar();
		// How many minutes until the next alarm?
		int minutesToAlarm = this.getMinutesToAlarm();
		// If the alarm time for today has passed, or we requested the next pill time to be with at least 1 extra day
		// offset then add 1 day to it
		if (addDay || minutesToAlarm <= 0) {
			Helper.addDaysToCalendar(nextPill, 1);
		}
		// Midnight first, so the pill-day test below counts whole days
		Helper.setTimeToMidnight(nextPill);
		// Skip days without a pill, looking at most a week ahead
		for (int daysTested = 0; daysTested < 7 && !shouldTakePillForDate(nextPill); daysTested++) {
			Helper.addDaysToCalendar(nextPill, 1);
		}
		// Set the time component to the alarm offset
		nextPill.set(Calendar.HOUR_OF_DAY, this.getAlarmHour());
		nextPill.set(Calendar.MINUTE, this.getAlarmMinute());
		return nextPill;
	}

	/**
	 * Signed and rounded to the nearest day, unlike Helper.getDaysBetween. A 23-hour gap across a
	 * clock change therefore still counts as one day.
	 */
	protected static int getDaysBetween(Calendar earlier, Calendar later) {
		double diff = later.getTime().getTime() - earlier.getTime().getTime();
		diff = diff / Helper.MILLISECONDS_IN_DAY;
		long t = Math.round(diff);
		return (int) t;
	}
}
