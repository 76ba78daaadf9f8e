package com.telnelio.pillreminder.common;

import java.util.Calendar;

/**
 * Singleton that joins Settings and HistoryStore to the dashboard. The constructor reads both
 * other singletons, so they must exist before the first getInstance call.
 */
public class Coordinator {

	// Singleton instance.
	protected static Coordinator instance;
	protected boolean isAlarmAlertVisible = false;

	/**
	 * Must be set through setDashboardView before any handler below runs, because they call the
	 * view without a null check.
	 */
	private DashboardView view = null;
	private Settings settings = null;
	private HistoryStore store = null;

	private Coordinator() {
		settings = Settings.getInstance();
		store = HistoryStore.getInstance();
	}

	public static Coordinator getInstance() {
		if (instance == null) {
			instance = new Coordinator();
		}
		return instance;
	}

	public void setDashboardView(DashboardView mainView) {
		this.view = mainView;
	}

	public void onAppLoaded() {
		if (!this.settings.wasDisclaimerSeen()) {
			this.view.showDisclaimerForm();
		}
	}

	public void onViewAppeared() {
		processOverduePills();
		refreshBlisterPills();
		onHeartbeat();
	}

	public void onHeartbeat() {
		int daysToPeriod = this.settings.getDaysToNextPeriod();
		// Don't show any of this in Cerelle's pill mode
		if (daysToPeriod > 0 && !this.isCerelle()) {
			this.view.setPeriodStartLabelText(Helper.daysAgoAsString(daysToPeriod));
			this.view.showPeriodPanel();
		} else {
			this.view.hidePeriodPanel();
		}
		// The reminder shows exactly two and seven days before the period, for every brand.
		if (daysToPeriod == 2 || daysToPeriod == 7) {
			this.view.showReminderPanel();
		} else {
			this.view.hideReminderPanel();
		}
		/*
		 * For zero and negative values we've passed the "last pill" day, so count down
		 * to the first pill of the next pack instead.
		 */
		boolean pillOverdue = false;
		if (daysToPeriod <= 0 && !this.isCerelle()) {
			// Counts down the pill-free week. For example, daysToPeriod 0 gives "7 days" and -3
			// gives "4 days".
			this.view.setCountdownLabelText(Helper.daysAgoAsString(daysToPeriod + 7));
		} else {
			Calendar today = Helper.getTodaysCalendar();
			HistoryRecord todaysRecord = HistoryStore.getInstance().getRecordForDate(today);
			// Never null, because getRecordForDate reads a missing entry as NORMAL.
			if (todaysRecord.getState() == PillState.NORMAL) {
				int minutesToAlarm = this.settings.getMinutesToAlarm();
				int minutesToSnoozeEnd = this.settings.getMinutesToSnoozeEnd();
				this.view.setCountdownLabelText(Helper.minutesAgoAsString(minutesToAlarm));
				// minutesToSnoozeEnd is -1 while snooze is off, so only a real snooze end matches
				// here.
				if (minutesToAlarm == 0 || minutesToSnoozeEnd == 0) {
					// We're at the alarm or snooze time so present the user with an alert
					if (!this.isAlarmAlertVisible) {
						this.isAlarmAlertVisible = true;
						this.view.showAlarmAlert();
					}
				} else {
					// A negative value means today's alarm time has passed with no pill recorded.
					pillOverdue = minutesToAlarm < 0;
					this.isAlarmAlertVisible = false;
				}
			} else if (daysToPeriod == 1 && !this.isCerelle()) {
				// Today's pill was the last of the pack for non-Cerelle brands, so the next
				// pill comes after the seven-day break
				this.view.setCountdownLabelText("8 days");
			} else {
				// Otherwise it's been taken or missed so the next pill is tomorrow
				this.view.setCountdownLabelText("tomorrow");
			}
		}
		if (pillOverdue) {
			// Change timer label to "Pill overdue by"
			this.view.setTimerLabelText("Pill overdue by", true);
		} else {
			// Default timer label "Time to Next Pill"
			this.view.setTimerLabelText("Time to Next Pill", false);
		}
	}

	public void onTakePillButtonPressed(PillState status) {
		this.store.setPillStateForNow(status);
		// -1 cancels any pending snooze once a pill state is recorded.
		this.setSnoozeInMinutes(-1);
		this.refreshBlisterPills();
	}

	public void processOverduePills() {
		int overdueCount = this.settings.getOverduePillCount();
		if (overdueCount > 0) {
			this.view.showOverdueAlert(overdueCount);
		}
	}

	public void refreshBlisterPills() {
		this.view.refreshBlisterPills();
	}

	private boolean isCerelle() {
		return this.settings.getBrand() == Brand.CERELLE;
	}

	public void setSnoozeInMinutes(int minutes) {
		this.settings.setMinutesToSnooze(minutes);
	}
}
