/*
 * One day's pill state, with an optional hour and minute of when it was set. The date is copied
 * and cut to midnight, so the caller's calendar is left unchanged; an hour of -1 marks a record
 * with no time.
 */
package com.telnelio.pillreminder.common;

import java.util.Calendar;

public class HistoryRecord {

	protected Calendar date = null;
	protected PillState state = null;
	protected int hour = -1;
	protected int minute = -1;

	public HistoryRecord(Calendar date, PillState state) {
		this.date = Helper.cloneCalendar(date);
		Helper.setTimeToMidnight(this.date);
		this.state = state;
	}

	public HistoryRecord(Calendar date, PillState state, int hr, int min) {
		this.date = Helper.cloneCalendar(date);
		Helper.setTimeToMidnight(this.date);
		this.state = state;
		this.hour = hr;
		this.minute = min;
	}

	/**
	 * Returns a copy; without a time component it stays at midnight.
	 */
	public Calendar getDateTime() {
		Calendar dateTime = Helper.cloneCalendar(this.date);
		if (this.hasTimeComponent()) {
			dateTime.set(Calendar.HOUR_OF_DAY, this.hour);
			dateTime.set(Calendar.MINUTE, this.minute);
		}
		return dateTime;
	}

	public Calendar getDate() {
		return this.date;
	}

	public PillState getState() {
		return this.state;
	}

	public int getHour() {
		return this.hour;
	}

	public int getMinute() {
		return this.minute;
	}

	public boolean hasTimeComponent() {
		return (this.hour != -1);
	}

}
