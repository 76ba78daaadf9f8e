/*
 * Lists GP practices near the phone's most recent location fix and shows a tapped practice's
 * details. On Android M and later it first asks for fine location permission if it is missing.
 * With the permission, findPractices starts a FetchGPLocsTask at the newest last-known fix, and
 * the task reports back through onUpdatedGPLocsAvailable or onError. The list's empty view doubles
 * as the status line, so its messages show only while the list has no rows. A tap looks up the
 * practice by list position, so practices and the adapter's names must stay in the same order.
 */
package com.telnelio.pillreminder.android.activity;

import android.Manifest;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.telnelio.pillreminder.android.FetchGPLocsTask;
import com.telnelio.pillreminder.android.GPInfoPopup;
import com.telnelio.pillreminder.android.R;
import com.telnelio.pillreminder.common.GPLocation;

import java.util.ArrayList;

/**
 * Lists the GP practices near the phone's last known location; a tap shows one's details.
 */
public class FindGP extends ListActivity implements FetchGPLocsTask.UpdatedGpLocListener {

	/**
	 * This screen makes only one permission request, so the result handler does not check the
	 * code.
	 */
	protected static final int LOCATION_REQUEST = 1;

	protected ArrayList<GPLocation> practices = new ArrayList<GPLocation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_gp);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST);
		} else {
			findPractices();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, which a cancelled request gives, counts as refused.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			findPractices();
		} else {
			setStatus("Finding a GP needs your location");
		}
	}

	protected void findPractices() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location here = null;
		// Only enabled providers are asked, and the fix with the latest time wins among those that
		// have one.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (here == null || location.getTime() > here.getTime())) {
				here = location;
			}
		}
		// With no fix from any provider, no query is sent.
		if (here == null) {
			setStatus("Your location is not known yet");
			return;
		}
		setStatus("Looking for GP practices near you");
		new FetchGPLocsTask(this, this, new LatLng(here.getLatitude(), here.getLongitude())).execute();
	}

	protected void setStatus(String status) {
		((TextView) findViewById(android.R.id.empty)).setText(status);
	}

	@Override
	public void onUpdatedGPLocsAvailable(ArrayList<GPLocation> mostRecentGPLocations) {
		// Replaced as a whole, so list positions match this list's order when onListItemClick
		// reads them.
		practices = mostRecentGPLocations;
		ArrayList<String> names = new ArrayList<String>();
		for (GPLocation practice : practices) {
			names.add(practice.getName());
		}
		// Set before the adapter; when names is empty, this is the message the user sees.
		setStatus("No GP practices found near you");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onError() {
		setStatus("The GP service could not be reached");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		GPLocation practice = practices.get(position);
		StringBuilder address = new StringBuilder();
		// Each line is followed by a newline, and trim removes the last one when there is no
		// postcode, giving for example "12 Mill Lane\nSouthwark\nLondon\nSE1 9ZZ".
		for (String line : practice.getAddressLines()) {
			address.append(line).append("\n");
		}
		if (practice.getPostcode() != null) {
			address.append(practice.getPostcode());
		}
		// The title, telephone and address keys are what GPInfoPopup is given to show the
		// practice.
		Bundle args = new Bundle();
		args.putString("title", practice.getName());
		args.putString("telephone", practice.getTelephone());
		args.putString("address", address.toString().trim());
		GPInfoPopup popup = new GPInfoPopup();
		popup.setArguments(args);
		popup.show(getFragmentManager(), "gp_info");
	}
}
