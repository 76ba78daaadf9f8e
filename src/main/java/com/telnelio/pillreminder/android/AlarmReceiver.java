package com.telnelio.pillreminder.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telnelio.pillreminder.android.activity.Dashboard;

/**
 * Event receiver for system alarms.
 * 
 * 
 */

public class AlarmReceiver extends BroadcastReceiver {

	public static final int NOTIFICATION_ID = 123;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reloads settings because the broadcast may arrive before the app has loaded them.
		AppSettings appSettings = (AppSettings) AppSettings.getInstance();
		appSettings.setContext(context);
		appSettings.loadSettings();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String tickerText = appSettings.getAlarmMessage();
		String expandedText = appSettings.getAlarmMessage();

		Intent nextIntent = new Intent(context, Dashboard.class);
		// SINGLE_TOP reuses a Dashboard already on top instead of stacking a new one.
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and no flags, so every reminder reuses the same PendingIntent to
		// Dashboard.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				nextIntent, 0);

		// Channel id "10002" must match the channel created below; the context comes from the
		// settings singleton set above. From Android O on, sound and vibration follow the channel,
		// not these builder calls.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				appSettings.context, "10002")
				.setSmallIcon(R.drawable.icon)
				.setTicker(tickerText)
				.setContentTitle("Reminder")
				.setContentText(expandedText)
				.setAutoCancel(true)
				.setSound(
						RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setVibrate(Dashboard.VIBRATE_PATTERN)
				.setContentIntent(pendingIntent);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = "Channel human readable title";
			int importance =  NotificationManager.IMPORTANCE_DEFAULT;
			// Creating the channel on every alarm is allowed; a channel that already exists keeps
			// its importance.
			NotificationChannel channel = new NotificationChannel("10002", name, importance);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}

		// A fixed ID replaces any earlier reminder notification
		notificationManager.notify(NOTIFICATION_ID, builder.build());

	}
}
