/*
 * The calls a dashboard screen must answer: show or hide its panels and alerts, set its label
 * texts, and redraw either one blister pill or all of them.
 */
package com.telnelio.pillreminder.common;

public interface DashboardView {
	void showDisclaimerForm();

	void setPeriodStartLabelText(String s);

	void setCountdownLabelText(String s);

	void setTimerLabelText(String s, boolean overdue);

	void hidePeriodPanel();

	void showPeriodPanel();

	void hideReminderPanel();

	void showReminderPanel();

	void refreshBlisterPills();

	void updatePillDisplay(int pillIndex, PillState pillState);

	void showAlarmAlert();

	void showOverdueAlert(int overdueCount);
}
