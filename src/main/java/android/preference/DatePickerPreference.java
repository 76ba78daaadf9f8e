/*
 * Lets the user pick a date in a dialog and stores it as a "year-month-day" string in the
 * preference's persisted value. onCreateDialogView seeds a DatePicker from getCalendar, which
 * builds a Calendar from getYear, getMonth and getDay. Each of those re-reads and re-checks the
 * persisted string, and falls back to defaultDate when it is missing or does not match. On a
 * positive close, onDialogClosed writes the picker's values back through convertToPersistedString,
 * so the stored month is one-based while Calendar and DatePicker count months from zero.
 */
package android.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A preference type that allows date input.
 * 
 */
public class DatePickerPreference extends DialogPreference {

	/**
	 * Checks only the shape of the stored string, three digit groups joined by hyphens, so the
	 * getters can split on "-" and parse three numeric parts; it does not check that month or day
	 * are in range.
	 */
	private static final String VALIDATION_EXPRESSION = "[0-9]*[0-9]*[0-9]*[0-9]-[0-1]*[0-9]-[0-3]*[0-9]";

	private String defaultValue;
	/**
	 * Fallback for all three getters when no matching string is stored; it starts as the current
	 * date and time.
	 */
	private Calendar defaultDate = Calendar.getInstance();

	private DatePicker datePicker;

	public DatePickerPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		initialize();
	}

	public DatePickerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		datePicker = new DatePicker(getContext());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Force spinner mode without the calendar view on releases before Marshmallow
			datePicker.setSpinnersShown(true);
			datePicker.setCalendarViewShown(false);
		}

		Calendar calendar = getCalendar();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// The null listener means edits are not tracked; onDialogClosed reads the picker's fields
		// directly.
		datePicker.init(year, month, day, null);
		return datePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistString(convertToPersistedString(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth()));
		}
	}
	
	/*
	 * Formats a date for persisting; the month is zero-based on input and stored one-based.
	 */
	public static String convertToPersistedString(int year, int month, int day) {
		// For example a month of 0 and day 5 are written as "...-1-5", and getMonth subtracts 1 to
		// read the month back as 0.
		return String.format("%d-%d-%d", year, month + 1, day);
	}	

	public Calendar getCalendar() {

		Calendar calendar = Calendar.getInstance();
		
		int day = getDay();
		int month = getMonth();
		int year = getYear();
		
		// The date is set only when all three parts are non-negative; otherwise the calendar keeps
		// the current moment. set leaves the time-of-day fields from getInstance unchanged.
		if ((day >= 0) && (month >= 0) && (year >= 0)) {
			calendar.set(year, month, day);
		}

		return calendar;
	}

	public void setDefaultDate(Calendar date) {
		this.defaultDate = date;
	}

	public String getDisplayString() {
		Format df = new SimpleDateFormat("MMM d, yyyy");
		return df.format(this.getCalendar().getTime());
	}

	// persisted string is expected to be in format: yyyy-M-d
	// Note the persisted month is one-based.
	private int getDay() {
		String persistedString = getPersistedString(defaultValue);
		if (persistedString != null
				&& persistedString.matches(VALIDATION_EXPRESSION)) {
			String[] persistedVals = persistedString.split("-");
			return Integer.valueOf(persistedVals[2]);
		} else {
			return defaultDate.get(Calendar.DAY_OF_MONTH);
		}
	}

	private int getMonth() {
		String persistedString = getPersistedString(defaultValue);
		if (persistedString != null
				&& persistedString.matches(VALIDATION_EXPRESSION)) {
			String[] persistedVals = persistedString.split("-");
			return Integer.valueOf(persistedVals[1]) - 1;
		} else {
			return defaultDate.get(Calendar.MONTH);
		}
	}

	private int getYear() {
		String persistedString = getPersistedString(defaultValue);
		if (persistedString != null
				&& persistedString.matches(VALIDATION_EXPRESSION)) {
			String[] persistedVals = persistedString.split("-");
			return Integer.valueOf(persistedVals[0]);
		} else {
			return defaultDate.get(Calendar.YEAR);
		}
	}

}
