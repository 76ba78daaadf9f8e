/*
 * Keeps each day's pill state in a table keyed by a zero-padded "year-month-day" string. The value
 * is the state name, optionally followed by a space and an "H:M" time. NORMAL days are stored as
 * no entry, so a missing key reads back as NORMAL. Every change made through setPillStateForDate
 * or deleteAllRecords is written through saveRecords at once. Subclasses supply saveRecords and
 * loadRecords, and getInstance returns the static instance field as it stands. Pill indexes become
 * dates by adding days to the start of the current cycle from Settings.
 */
package com.telnelio.pillreminder.common;

import android.util.Log;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class HistoryStore {

	// Singleton instance.
	protected static HistoryStore instance;

	/**
	 * Holds String keys and String values; getRecordForDate casts each value to String.
	 */
	protected Hashtable records = null;

	protected HistoryStore() {
		records = new Hashtable();
	}

	public static HistoryStore getInstance() {
		return instance;
	}

	protected void logError(String err) {
		// Does nothing by default.
	}

	/**
	 * Month and day are zero-padded, for example month index 2 and day 5 give "-03-05" after the
	 * year. Because of this padding, keys sort in date order as plain strings, which
	 * getDescendingKeys relies on.
	 */
	public String convertCalendarToDateString(Calendar date) {
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		StringBuffer d = new StringBuffer(10);
		d.append(String.valueOf(year));
		d.append("-");
		if (month < 10) {
			d.append("0");
		}
		d.append(String.valueOf(month));
		d.append("-");
		if (day < 10) {
			d.append("0");
		}
		d.append(String.valueOf(day));
		return d.toString();
	}

	/**
	 * Starts from today at midnight and overwrites the year, month and day, so the result is at
	 * midnight. Input without three dash-separated numbers throws.
	 */
	public Calendar convertDateStringToCalendar(String date) {
		Calendar g = Helper.getTodayAtMidnight();
		String[] components = split(date, "-");
		int year = Integer.parseInt(components[0]);
		int month = Integer.parseInt(components[1]) - 1;
		int day = Integer.parseInt(components[2]);
		g.set(Calendar.YEAR, year);
		g.set(Calendar.MONTH, month);
		g.set(Calendar.DAY_OF_MONTH, day);
		return g;
	}

	/**
	 * An unknown state name is logged and falls back to NORMAL. A time part of "14:5" gives hour
	 * 14 and minute 5.
	 */
	public HistoryRecord getRecordForDate(Calendar date) {
		int hr = -1;
		int min = -1;
		String key = this.convertCalendarToDateString(date);
		PillState state = PillState.NORMAL;
		if (this.records.containsKey(key)) {
			String value = (String) this.records.get(key);
			String[] components = split(value, " ");
			String stateString = components[0];
			if (stateString.equals(PillState.MISSED.toString())) {
				state = PillState.MISSED;
			} else if (stateString.equals(PillState.NORMAL.toString())) {
				state = PillState.NORMAL;
			} else if (stateString.equals(PillState.TAKEN.toString())) {
				state = PillState.TAKEN;
			} else {
				this.logError("Unable to parse state from value [" + value + "] stored " + "under key [" + key + "]");
			}
			if (components.length > 1) {
				String time = components[1];
				String[] timeComponents = split(time, ":");
				hr = Integer.parseInt(timeComponents[0]);
				min = Integer.parseInt(timeComponents[1]);
			}
		}
		return new HistoryRecord(date, state, hr, min);
	}

	public HistoryRecord getRecordForDate(String str) {
		Calendar date = this.convertDateStringToCalendar(str);
		return this.getRecordForDate(date);
	}

	/**
	 * getStartOfCurrentCycle returns a fresh copy, so adding days here leaves Settings untouched.
	 */
	public HistoryRecord getRecordForPillIndex(int pillIndex) {
		Calendar date = Settings.getInstance().getStartOfCurrentCycle();

		Log.d("DBG", date.getTime().toString());

		Helper.addDaysToCalendar(date, pillIndex);
		HistoryRecord r = this.getRecordForDate(date);
		Log.d("DBG", "Index: " + pillIndex + " date: " + date.getTime() + " Record: " + r.getState());

		return r;
	}

	/**
	 * Setting NORMAL removes the key instead of storing it, matching the NORMAL default on lookup.
	 * Minutes are not zero-padded, so 9:05 is written as "9:5". The records are saved even when
	 * nothing changed.
	 */
	protected void setPillStateForDate(Calendar date, PillState state, int hr, int min) {
		String key = this.convertCalendarToDateString(date);
		if (state == PillState.NORMAL) {
			if (this.records.containsKey(key)) {
				this.records.remove(key);
			}
		} else {
			StringBuffer value = new StringBuffer(20);
			value.append(state.toString());
			if (hr >= 0) {
				value.append(" ");
				value.append(String.valueOf(hr));
				value.append(":");
				value.append(String.valueOf(min));
			}
			this.records.put(key, value.toString());
		}
		this.saveRecords();
	}

	public void setPillStateForDate(Calendar date, PillState state) {
		this.setPillStateForDate(date, state, -1, -1);
	}

	// Takes the 0-based pill index, counted from the start of the current cycle
	public void setPillStateForPillIndex(int pillIndex, PillState state) {
		Calendar date = Settings.getInstance().getStartOfCurrentCycle();
		Helper.addDaysToCalendar(date, pillIndex);
		this.setPillStateForDate(date, state, -1, -1);
	}

	/**
	 * Stores today's entry with the current hour and minute, unlike the date and index setters,
	 * which store no time.
	 */
	public void setPillStateForNow(PillState state) {
		Calendar now = Helper.getTodaysCalendar();
		this.setPillStateForDate(now, state, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	/**
	 * Walks each day from the cycle start up to, but not including, today. Only pill days still in
	 * the NORMAL state are marked; days already taken or missed keep their state.
	 */
	public void setPillStateForOverduePills(PillState state) {
		Settings settings = Settings.getInstance();
		Calendar today = Helper.getTodayAtMidnight();
		Calendar currentBlister = settings.getStartOfCurrentCycle();
		while (currentBlister.before(today)) {
			if (settings.shouldTakePillForDate(currentBlister)) {
				HistoryRecord r = this.getRecordForDate(currentBlister);
				if (r.state == PillState.NORMAL) {
					this.setPillStateForDate(currentBlister, state);
				}
			}
			Helper.addDaysToCalendar(currentBlister, 1);
		}
	}

	public void deleteAllRecords() {
		this.records.clear();
		this.saveRecords();
	}

	/**
	 * History store method for cycling a pill through its states
	 * 
	 * @param pillIndex
	 *            pill index number
	 * @return new pill state
	 */
	public PillState recordPressOnPillIndex(int pillIndex) {
		// Retrieve current state for pillIndex
		HistoryRecord r = this.getRecordForPillIndex(pillIndex);
		PillState newState;
		Calendar today = Helper.getTodayAtMidnight();
		// A press cycles the state: NORMAL on today or earlier becomes TAKEN, while a future
		// NORMAL stays NORMAL. TAKEN becomes MISSED. MISSED becomes TAKEN if it is before today,
		// otherwise NORMAL.
		if (r.getState() == PillState.NORMAL) {
			// If the record is today or in the past, simply state that it's been taken
			if (r.getDate().before(today) || r.getDate().equals(today)) {
				newState = PillState.TAKEN;
			} else {
				// If the record is in the future, leave it as normal
				newState = PillState.NORMAL;
			}
		} else if (r.getState() == PillState.TAKEN) {
			newState = PillState.MISSED;
		} else { // PillState.MISSED
			if (r.getDate().before(today)) {
				newState = PillState.TAKEN; // Move it forward to taken
			} else {
				newState = PillState.NORMAL; // Set the pill to normal
			}
		}
		this.setPillStateForPillIndex(pillIndex, newState);
		return newState;
	}

	/**
	 * Utility method for returning the keys of the pill records hashtable in descending order.
	 * 
	 * @return keys sorted in descending order
	 */
	public String[] getDescendingKeys() {
		// Copies the keys into an array, then bubble-sorts them, stopping early after a pass with
		// no swap. Since the keys are padded dates, string order is date order, so the newest
		// comes first.
		String[] ordered = new String[this.records.size()];
		Enumeration recordKeys = this.records.keys();
		int i = 0;
		while (recordKeys.hasMoreElements()) {
			ordered[i] = (String) recordKeys.nextElement();
			i++;
		}

		for (i = ordered.length - 1; i >= 0; i--) {
			boolean swapped = false;
			for (int j = 0; j < i; j++) {
				if (ordered[j].compareTo(ordered[j + 1]) < 0) {
					String s = ordered[j];
					ordered[j] = ordered[j + 1];
					ordered[j + 1] = s;
					swapped = true;
				}
			}
			if (!swapped) {
				break;
			}
		}
		return ordered;
	}

	// Splits on a literal separator rather than a regular expression
	protected String[] split(String original, String separator) {
		Vector nodes = new Vector();

		// Parse nodes into vector
		int index = original.indexOf(separator);
		// Empty pieces are kept: "a--b" split on "-" gives "a", "", "b", and text without the
		// separator gives a one-element array.
		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}
		// Get the last node
		nodes.addElement(original);

		// Create splitted string array
		String[] result = new String[nodes.size()];
		if (nodes.size() > 0) {
			for (int loop = 0; loop < nodes.size(); loop++) {
				result[loop] = (String) nodes.elementAt(loop);
			}
		}
		return result;
	}

	public abstract void saveRecords();

	public abstract void loadRecords();
}
