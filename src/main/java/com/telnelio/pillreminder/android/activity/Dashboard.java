/*
 * Runs the app's main screen and acts as the Coordinator's view. The Coordinator decides what to
 * show, and it calls the DashboardView methods here to set labels, panels, pill colours and
 * alerts. onCreate loads the shared settings and history store, then unlocks the screen unless a
 * passcode lock keeps it hidden. Once unlocked, each resume runs onAppeared: it reloads the
 * settings, rebuilds the blister, schedules the reminder alarm and starts a 20-second heartbeat,
 * which onPause stops. The take button, a pill tap and the alert buttons all end in
 * onPillRecorded, so the alarm and the labels catch up at once.
 */
package com.telnelio.pillreminder.android.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelio.pillreminder.android.AlarmHelper;
import com.telnelio.pillreminder.android.AppHistoryStore;
import com.telnelio.pillreminder.android.AppRater;
import com.telnelio.pillreminder.android.AppSettings;
import com.telnelio.pillreminder.android.R;
import com.telnelio.pillreminder.common.Coordinator;
import com.telnelio.pillreminder.common.DashboardView;
import com.telnelio.pillreminder.common.Helper;
import com.telnelio.pillreminder.common.PillState;

/**
 * The launcher screen, driven by the Coordinator: countdown, period and reminder panels, and the
 * current brand's blister pack.
 */
public class Dashboard extends Activity implements DashboardView {

	/**
	 * Read in the form Android's vibrator takes, alternating off and on times in milliseconds:
	 * start at once, buzz 500, rest 250, buzz 500.
	 */
	public static final long[] VIBRATE_PATTERN = { 0, 500, 250, 500 };

	/** Request code of the reminder alarms, the one OnBootReceiver uses too. */
	public static final int ALARM_REQUEST_CODE = 123;
	/**
	 * Added to the minutes left to the alarm when the alarm alert is snoozed.
	 */
	protected static final int SNOOZE_MINUTES = 10;
	// Several beats a minute, so no minute of the countdown is passed over.
	protected static final long HEARTBEAT_MILLIS = 20 * 1000;
	/**
	 * Item ids of the options menu; FindGPTest clicks id 2 to reach FindGP.
	 */
	protected static final int MENU_SETTINGS = 1;
	protected static final int MENU_FIND_GP = 2;

	// Pill fills: dark text on the light one, white text on the dark ones.
	protected static final int COLOUR_NORMAL = 0xFFEEEEEE;
	protected static final int COLOUR_TAKEN = 0xFF2E7D32;
	protected static final int COLOUR_MISSED = 0xFFC62828;
	protected static final int COLOUR_TODAY = 0xFF1565C0;
	/**
	 * The same red as COLOUR_MISSED, used as the timer label's background while setTimerLabelText
	 * is told the pill is overdue.
	 */
	protected static final int COLOUR_OVERDUE = 0xFFC62828;

	/**
	 * The three shared objects below are fetched in onCreate and used by every callback
	 * afterwards.
	 */
	protected AppSettings settings;
	protected AppHistoryStore store;
	protected Coordinator coordinator;
	/**
	 * Starts empty, so a refreshBlisterPills call that comes before showBrand has built the
	 * buttons loops over nothing.
	 */
	protected Button[] pills = new Button[0];
	/**
	 * Stays false while the passcode form is up, which stops onResume from showing or refreshing
	 * the hidden dashboard.
	 */
	protected boolean unlocked = false;

	/**
	 * Bound to the main looper, so the heartbeat runs on the UI thread, where the Coordinator's
	 * view updates are made.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			coordinator.onHeartbeat();
			// The runnable posts itself again, making a chain that lasts until removeCallbacks in
			// onPause or onAppeared.
			handler.postDelayed(this, HEARTBEAT_MILLIS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		// The cast throws if the shared Settings instance was not created as an AppSettings.
		settings = (AppSettings) AppSettings.getInstance();
		settings.setContext(getApplicationContext());
		settings.loadSettings();
		store = AppHistoryStore.getInstance();
		store.setContext(getApplicationContext());
		store.loadRecords();
		// The Coordinator gets this screen as its view before anything below can call back into
		// it.
		coordinator = Coordinator.getInstance();
		coordinator.setDashboardView(this);

		// Records today's pill as taken, then reschedules the alarm and refreshes the labels.
		findViewById(R.id.take_pill_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coordinator.onTakePillButtonPressed(PillState.TAKEN);
				onPillRecorded();
			}
		});

		// INVISIBLE keeps the layout in place but hides it, and onUnlocked is not called, so
		// unlocked stays false until the right passcode is entered.
		if (settings.isPasscodeLocked()) {
			findViewById(R.id.dashboard).setVisibility(View.INVISIBLE);
			showPasscodeForm();
		} else {
			onUnlocked();
		}
	}

	/**
	 * AppRater counts a launch only here, so a start that ends at the passcode form does not
	 * count.
	 */
	protected void onUnlocked() {
		unlocked = true;
		findViewById(R.id.dashboard).setVisibility(View.VISIBLE);
		AppRater.appLaunched(this);
		coordinator.onAppLoaded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (unlocked) {
			onAppeared();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without this, the heartbeat would keep updating a screen that is not shown.
		handler.removeCallbacks(heartbeat);
	}

	/** Picks up changes made elsewhere (settings screen, alarms) and restarts the heartbeat. */
	protected void onAppeared() {
		settings.loadSettings();
		// The Coordinator is shared, so it is pointed back at this screen each time the screen
		// shows.
		coordinator.setDashboardView(this);
		// Built before onViewAppeared so that the pill buttons exist when the Coordinator redraws
		// them.
		showBrand();
		registerAlarm();
		coordinator.onViewAppeared();
		// Removing first keeps a single heartbeat chain when onAppeared runs twice, as it does
		// after the passcode is entered.
		handler.removeCallbacks(heartbeat);
		handler.postDelayed(heartbeat, HEARTBEAT_MILLIS);
	}

	protected void registerAlarm() {
		AlarmHelper.registerSystemAlarm((AlarmManager) getSystemService(Context.ALARM_SERVICE),
				ALARM_REQUEST_CODE, getApplicationContext());
	}

	/**
	 * The alarm is registered again so the next reminder reflects the new record, and a heartbeat
	 * runs now instead of up to 20 seconds later.
	 */
	protected void onPillRecorded() {
		registerAlarm();
		coordinator.onHeartbeat();
	}

	/** Lays out the current brand's backgrounds and blister, one pill per place. */
	protected void showBrand() {
		findViewById(R.id.timer_box).setBackgroundResource(settings.getTimerBackground());
		ViewGroup frame = (ViewGroup) findViewById(R.id.blister_frame);
		frame.setBackgroundResource(settings.getBrandBackground());
		// Clears the previous blister, so showing the screen again does not stack a second pack.
		frame.removeAllViews();
		ViewGroup blister = (ViewGroup) getLayoutInflater().inflate(settings.getBlisterPack(), frame, false);
		frame.addView(blister);

		// Up to 44dp, so that a row of seven, with their margins and the grid's padding, fits the screen.
		int size = Math.min((int) (44 * getResources().getDisplayMetrics().density),
				(getResources().getDisplayMetrics().widthPixels - blister.getPaddingLeft() - blister.getPaddingRight()) / 7 - 8);
		// For example, DashboardTest sees 21 pill buttons for its brand.
		pills = new Button[settings.getBrand().blisterCount()];
		for (int i = 0; i < pills.length; i++) {
			// A final copy of i, because the click listener needs a fixed place.
			final int place = i;
			pills[i] = new Button(this);
			// DashboardTest expects Mon at places 0 and 7 and Sun at place 6.
			pills[i].setText(Helper.getDayTitleForPillButton(i));
			pills[i].setPadding(0, 0, 0, 0);
			pills[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The store moves that cycle day's record on to its next state and returns it;
					// DashboardTest sees today's pill go TAKEN, MISSED, NORMAL over three taps,
					// and a past pill go to TAKEN on its first tap.
					updatePillDisplay(place, store.recordPressOnPillIndex(getCycleDay(place)));
					onPillRecorded();
				}
			});
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			params.setMargins(4, 4, 4, 4);
			blister.addView(pills[i], params);
		}
	}

	/** Place i of the blister holds this day of the cycle. */
	protected int getCycleDay(int place) {
		int count = pills.length;
		// Java's % can be negative, so count is added back before the second %. Example: 21 pills,
		// offset 3, place 1 gives (1 - 3) % 21 = -2, then -2 + 21 = 19, then 19 % 21 = 19. Called
		// only for an existing button, so count is never zero here.
		return ((place - settings.getPillIndexOffset()) % count + count) % count;
	}

	@Override
	public void refreshBlisterPills() {
		for (int i = 0; i < pills.length; i++) {
			// Each place is drawn from the record of the cycle day it holds, not from the place
			// number.
			updatePillDisplay(i, store.getRecordForPillIndex(getCycleDay(i)).getState());
		}
	}

	@Override
	public void updatePillDisplay(int pillIndex, PillState pillState) {
		// A new oval is built for each call, so a stroke from a day that is no longer today does
		// not carry over.
		GradientDrawable pill = new GradientDrawable();
		pill.setShape(GradientDrawable.OVAL);
		if (pillState == PillState.TAKEN) {
			pill.setColor(COLOUR_TAKEN);
		} else if (pillState == PillState.MISSED) {
			pill.setColor(COLOUR_MISSED);
		} else {
			pill.setColor(COLOUR_NORMAL);
		}
		// Today's place is framed; in the pill-free week no place is today's.
		boolean today = settings.shouldTakePillForDate(Helper.getTodayAtMidnight())
				&& pillIndex == settings.getPillIndexForToday();
		if (today) {
			pill.setStroke(6, COLOUR_TODAY);
		}
		pills[pillIndex].setBackground(pill);
		// Black text on the light fill and white text on the taken and missed colours; the test
		// reads isSelected to find today's place.
		pills[pillIndex].setTextColor(pillState == PillState.NORMAL ? Color.BLACK : Color.WHITE);
		pills[pillIndex].setSelected(today);
	}

	@Override
	public void setPeriodStartLabelText(String s) {
		((TextView) findViewById(R.id.period_start_label)).setText(s);
	}

	@Override
	public void setCountdownLabelText(String s) {
		((TextView) findViewById(R.id.countdown_label)).setText(s);
	}

	@Override
	public void setTimerLabelText(String s, boolean overdue) {
		TextView label = (TextView) findViewById(R.id.timer_label);
		label.setText(s);
		// TRANSPARENT clears any red left from an earlier overdue state.
		label.setBackgroundColor(overdue ? COLOUR_OVERDUE : Color.TRANSPARENT);
	}

	@Override
	public void hidePeriodPanel() {
		// GONE rather than INVISIBLE, so the panel gives up its space; DashboardTest expects both
		// panels gone in the pill-free week.
		findViewById(R.id.period_panel).setVisibility(View.GONE);
	}

	@Override
	public void showPeriodPanel() {
		findViewById(R.id.period_panel).setVisibility(View.VISIBLE);
	}

	@Override
	public void hideReminderPanel() {
		findViewById(R.id.reminder_panel).setVisibility(View.GONE);
	}

	@Override
	public void showReminderPanel() {
		findViewById(R.id.reminder_panel).setVisibility(View.VISIBLE);
	}

	@Override
	public void showDisclaimerForm() {
		new AlertDialog.Builder(this)
				.setTitle("Disclaimer")
				.setMessage("This app only reminds you to take your pill. It is no substitute for the advice of your "
						+ "doctor or pharmacist, or for the leaflet that comes with your pills.")
				.setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings.setDisclaimerSeen(true);
						settings.saveSettings();
					}
				}).show();
	}

	@Override
	public void showAlarmAlert() {
		new AlertDialog.Builder(this)
				.setTitle("Reminder")
				.setMessage(settings.getAlarmMessage())
				.setPositiveButton("Taken", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						coordinator.onTakePillButtonPressed(PillState.TAKEN);
						onPillRecorded();
					}
				})
				.setNegativeButton("Snooze", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The alarm time is now or has passed, so this ends the snooze
						// SNOOZE_MINUTES from now.
						coordinator.setSnoozeInMinutes(Helper.getWholeNumber(settings.getMinutesToAlarm()) + SNOOZE_MINUTES);
					}
				}).show();
	}

	@Override
	public void showOverdueAlert(int overdueCount) {
		new AlertDialog.Builder(this)
				.setTitle("Overdue pills")
				.setMessage(overdueCount + (overdueCount == 1 ? " pill has" : " pills have")
						+ " not been recorded. Were they taken or missed?")
				.setPositiveButton("All taken", markOverduePills(PillState.TAKEN))
				.setNegativeButton("All missed", markOverduePills(PillState.MISSED))
				.setNeutralButton("Missed pill advice", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opening the advice records nothing, so DashboardTest sees the overdue
						// alert again after a pause and resume.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Helper.MISSED_PILL_URL)));
					}
				}).show();
	}

	/**
	 * Builds the listener for both the "All taken" and "All missed" buttons. The store marks every
	 * overdue pill, the Coordinator redraws the blister, and the alarm and labels are refreshed.
	 */
	protected DialogInterface.OnClickListener markOverduePills(final PillState state) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				store.setPillStateForOverduePills(state);
				coordinator.refreshBlisterPills();
				onPillRecorded();
			}
		};
	}

	/** Keeps the dashboard hidden until the passcode is entered; closing the form leaves the app. */
	protected void showPasscodeForm() {
		// Numeric password input, so the digits are masked as they are typed.
		final EditText code = new EditText(this);
		code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
				.setTitle("Enter Passcode")
				.setView(code)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An exact match with the stored passcode is needed. onAppeared is called
						// here because onResume already ran while the screen was locked. A wrong
						// code shows a toast and opens a new form, since the button has closed
						// this one.
						if (code.getText().toString().equals(settings.getPasscode())) {
							onUnlocked();
							onAppeared();
						} else {
							Toast.makeText(Dashboard.this, "Invalid Passcode", Toast.LENGTH_SHORT).show();
							showPasscodeForm();
						}
					}
				})
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving from the passcode form ends this screen without ever showing the
						// dashboard.
						finish();
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		menu.add(Menu.NONE, MENU_FIND_GP, Menu.NONE, "Find a GP");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			// When the user returns from settings, onResume runs onAppeared, which reloads the
			// changed settings.
			startActivity(new Intent(this, Preferences.class));
			return true;
		} else if (item.getItemId() == MENU_FIND_GP) {
			startActivity(new Intent(this, FindGP.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
