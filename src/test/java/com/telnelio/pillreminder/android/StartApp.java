package com.telnelio.pillreminder.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host here, Robolectric: the manifest's application and launcher activity,
 * then prints the texts that the screen and its dialogs show. The plain test command leaves it out;
 * run it with: mvn -B test -Dtest=StartApp
 * With -Dgp_service=URL -Dlocation=LAT,LNG it then opens Find a GP from the menu, at that location,
 * with the app's gp_service setting pointing at URL, and prints the practices it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String service = System.getProperty("gp_service");
		if (service != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.KEY_GP_SERVICE_PREFERENCE, service).commit();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		System.out.println("== " + app.getClass().getSimpleName() + " started " + launcher.getSimpleName());
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(screen.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView());
			}
		}
		String[] location = System.getProperty("location", "").split(",");
		if (service != null && location.length == 2) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(Double.parseDouble(location[0]));
			here.setLongitude(Double.parseDouble(location[1]));
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			shadowOf(screen).clickMenuItem(2);
			Intent findGP = shadowOf(screen).getNextStartedActivity();
			ListActivity list = (ListActivity) Robolectric.buildActivity(Class.forName(findGP.getComponent().getClassName()).asSubclass(Activity.class), findGP).setup().get();
			for (int i = 0; i < 100 && list.getListAdapter() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + list.getTitle());
			print(list.getWindow().getDecorView());
		}
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
