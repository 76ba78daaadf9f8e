package com.telnelio.pillreminder.android;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
        // Request code 123 is passed through to AlarmHelper unchanged.
        AlarmHelper.registerSystemAlarm(alarmMgr, 123, context);
	}
}
