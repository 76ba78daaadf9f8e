/*
 * Dialog preference for choosing a time, stored as an "hour:minute" string with a 24-hour hour and
 * an unpadded minute. The picker is seeded from getHour and getMinute, which parse the persisted
 * string or fall back to defaultHour and defaultMinute. Each edit in the picker updates
 * editedValue through onTimeChanged, and a positive close persists that value.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * <p>
 * A preference type that allows a user to choose a time
 * 
 * 
 */
public class TimePickerPreference extends DialogPreference implements
		TimePicker.OnTimeChangedListener {

	private static final String VALIDATION_EXPRESSION = "[0-2]*[0-9]:[0-5]*[0-9]";

	private int defaultHour = 0;
	private int defaultMinute = 0;
	private String defaultValue;
	private String editedValue;

	public TimePickerPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		initialize();
	}

	public TimePickerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		TimePicker tp = new TimePicker(getContext());
		tp.setOnTimeChangedListener(this);
		tp.setCurrentHour(getHour());
		tp.setCurrentMinute(getMinute());
		return (tp);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistString(editedValue);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		// For example 9:05 is stored as "9:5", and getMinute parses the minute back to 5.
		editedValue = hour + ":" + minute;
	}

	public void setDefaultHour(int hour) {
		this.defaultHour = hour;
	}

	public void setDefaultMinute(int minute) {
		this.defaultMinute = minute;
	}

	public String getDisplayString() {
		int hour = getHour();
		String ampm = "am";
		if (hour >= 12) {
			ampm = "pm";
		}

		// Converts to 12-hour form: 0 becomes 12am, 12 becomes 12pm and 13 becomes 1pm. %02d pads
		// the minute, so hour 9 and minute 5 display as 9:05am.
		hour = hour % 12;
		if (hour == 0) {
			hour = 12;
		}
		return String.format("%d:%02d%s", hour, getMinute(), ampm);
	}

	private int getHour() {
		String persistedString = getPersistedString(defaultValue);
		if (persistedString != null
				&& persistedString.matches(VALIDATION_EXPRESSION)) {
			String[] persistedVals = persistedString.split(":");
			return Integer.valueOf(persistedVals[0]);
		} else {
			return defaultHour;
		}
	}

	private int getMinute() {
		String persistedString = getPersistedString(defaultValue);
		if (persistedString != null
				&& persistedString.matches(VALIDATION_EXPRESSION)) {
			String[] persistedVals = persistedString.split(":");
			return Integer.valueOf(persistedVals[1]);
		} else {
			return defaultMinute;
		}
	}
}
