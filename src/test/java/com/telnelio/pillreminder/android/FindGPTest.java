/*
 * Tests FindGP end to end against a real GpPracticeFinder HTTP server, which serves a practice
 * file on a free local port. Before each test, location permission is granted and a GPS fix near
 * London is set, so FindGP starts its query at once. Each test points the app's GP service
 * preference at the server, opens FindGP through the Dashboard menu, and polls until the status
 * stops saying it is looking. The server is stopped after each test.
 */
package com.telnelio.pillreminder.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telnelio.pillreminder.android.activity.Dashboard;
import com.telnelio.pillreminder.android.activity.FindGP;
import com.telnelio.pillreminder.common.AppTest;

import gpservice.GpPracticeFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FindGPTest extends AppTest {

	HttpServer service;

	@Before
	public void phoneInLondon() throws Exception {
		store(0, "8:0");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.50);
		here.setLongitude(-0.12);
		// GPS has to be enabled as well, since findPractices reads only enabled providers.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@After
	public void stopService() {
		// Also runs after theUserIsToldWhenTheServiceIsDown, which has already stopped the server.
		service.stop(0);
	}

	void serve(Path data) throws Exception {
		// Port 0 lets the server take any free port, and the URL is built from the port it
		// actually got.
		service = GpPracticeFinder.start(0, data);
		prefs().edit().putString(AppSettings.KEY_GP_SERVICE_PREFERENCE,
				"http://127.0.0.1:" + service.getAddress().getPort() + "/gp-practice-finder-406/").commit();
	}

	/** Opens Find a GP from the Dashboard's menu and waits for the service's answer. */
	static FindGP findGP() throws InterruptedException {
		Dashboard dashboard = startDashboard().get();
		// Menu item 2 is Dashboard.MENU_FIND_GP, and the intent it starts is used to build FindGP.
		shadowOf(dashboard).clickMenuItem(2);
		Intent opened = shadowOf(dashboard).getNextStartedActivity();
		FindGP screen = Robolectric.buildActivity(FindGP.class, opened).setup().get();
		TextView status = (TextView) screen.findViewById(android.R.id.empty);
		// Polls for up to 100 × 50 ms = 5 seconds. idle runs the main looper so the task's result
		// is delivered. If the service never answers, the screen is returned still looking and the
		// test's assertions fail.
		for (int i = 0; i < 100 && status.getText().toString().startsWith("Looking"); i++) {
			Thread.sleep(50);
			idle();
		}
		return screen;
	}

	@Test
	public void listsTheNearestPracticesAndATapShowsOnesDetails() throws Exception {
		serve(Paths.get("stubs/gp_practices.tsv"));
		FindGP screen = findGP();
		ListAdapter list = screen.getListAdapter();
		// The list holds 10 names, in the order the service returned them.
		assertEquals(10, list.getCount());
		assertEquals("Riverside Medical Practice", list.getItem(0));
		assertEquals("Parkside Health Centre", list.getItem(1));

		shadowOf(screen.getListView()).performItemClick(0);
		idle();
		AlertDialog popup = latestAlert();
		assertEquals("Riverside Medical Practice", title(popup));
		assertEquals("Tel.: 01632 960001", ((TextView) popup.findViewById(R.id.telephone)).getText().toString());
		assertEquals("12 Mill Lane\nSouthwark\nLondon\nSE1 9ZZ", ((TextView) popup.findViewById(R.id.address)).getText().toString());
		// The popup's positive button dials the practice; the number in the intent has its spaces
		// removed.
		press(popup, DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01632960001", dial.getDataString());
	}

	@Test
	public void aMalformedPracticeIsSkippedAndTheRestStay() throws Exception {
		Path data = Files.createTempFile("gp", ".tsv");
		// The first row's id "x7" is not a number, so the service is expected to drop that row and
		// keep the next.
		Files.write(data, ("Id\tName\tAddress1\tAddress2\tAddress3\tAddress4\tAddress5\tPostCode\tTelephone\tLat\tLng\n"
				+ "x7\tBroken Practice\t\t\t\t\t\t\t\t51.5\t-0.12\n"
				+ "8\tHarbour Lane Surgery\t\t\t\t\t\t\t\t51.45\t-2.60\n").getBytes("UTF-8"));
		serve(data);
		ListAdapter list = findGP().getListAdapter();
		assertEquals(1, list.getCount());
		assertEquals("Harbour Lane Surgery", list.getItem(0));
	}

	@Test
	public void theUserIsToldWhenTheServiceIsDown() throws Exception {
		serve(Paths.get("stubs/gp_practices.tsv"));
		// Stopped before the query, so the task reports an error and the status shows the service
		// message.
		service.stop(0);
		TextView status = (TextView) findGP().findViewById(android.R.id.empty);
		assertEquals("The GP service could not be reached", status.getText().toString());
	}
}
