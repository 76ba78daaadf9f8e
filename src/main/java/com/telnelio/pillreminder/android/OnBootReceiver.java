package com.telnelio.pillreminder.android;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnelio.pillreminder.android.activity.Dashboard;

/**
 * Alarms set through AlarmManager are lost on reboot, so this re-registers the reminder alarm when
 * the boot broadcast arrives.
 */
public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        /*
            We must use a receiver to capture the device "boot completed" event and set the alarm again.
        */
        System.out.println("OnBootReceiver onReceive UK");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The Dashboard's request code, so these alarms replace the ones it set.
        AlarmHelper.registerSystemAlarm(alarmMgr, Dashboard.ALARM_REQUEST_CODE, context);
	}
}
