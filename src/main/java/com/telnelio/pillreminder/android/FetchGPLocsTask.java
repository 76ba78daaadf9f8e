/*
 * Fetches GP practice locations near a given point on a background thread and hands them to a
 * listener. doInBackground calls fetch up to three times until one attempt does not throw. fetch
 * builds the request from the stored service base (or the built-in default) plus lat and lng query
 * parameters, sends it as a POST and reads the whole body. getGPLocationDataFromJson then turns
 * that body, a JSON array, into GPLocation objects. onPostExecute passes a non-null list to
 * onUpdatedGPLocsAvailable and null to onError.
 */
package com.telnelio.pillreminder.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telnelio.pillreminder.common.GPLocation;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchGPLocsTask extends AsyncTask<Object, Object, ArrayList<GPLocation>> {
    private final String TAG    = FetchGPLocsTask.class.getSimpleName();

    /**
     * AsyncTask runs onPostExecute on the UI thread, so both callbacks are invoked there; onError
     * receives no detail about what failed.
     */
    public interface UpdatedGpLocListener {
        public void onUpdatedGPLocsAvailable(ArrayList<GPLocation> mostRecentGPLocations);
        public void onError();
    }
    private UpdatedGpLocListener listener;

    private final Context mContext;
    /**
     * Used only when the KEY_GP_SERVICE_PREFERENCE preference holds no value.
     */
    private final String URL_BASE = "https://www.gp-locator.example/gp-practice-finder-406/";
    /**
     * Its latitude and longitude become the lat and lng query parameters of each request.
     */
    private final LatLng centerLocation;

    public FetchGPLocsTask(Context context, UpdatedGpLocListener listener, LatLng centerlocation) {
        mContext = context;
        this.listener = listener;
        this.centerLocation = centerlocation;
    }

    private ArrayList<GPLocation> getGPLocationDataFromJson(String jsonStr)
            throws JSONException {
        // These are the names of the JSON objects that need to be extracted.
        /*
            WANTED :
                Id
                Name
                Address (can be several strings/lines in web-data: Address1/2/3/4/5)
                PostCode
                Telephone
        */

        Log.i(TAG, "Getting GP location info from retrieved JSON");
        ArrayList<GPLocation> gplocs = new ArrayList<GPLocation>();

        // The top-level value must be an array; otherwise this throws out of the method, and
        // doInBackground counts it as a failed attempt.
        JSONArray jsonArrayMainObj = new JSONArray(jsonStr);
        for (int i= 0; i < jsonArrayMainObj.length(); i++) {
            // The per-element try means one malformed entry (not an object, or a field that cannot
            // be converted) is logged and skipped while the rest are still parsed.
            try {
                JSONObject gPLocationJSON = jsonArrayMainObj.getJSONObject(i);

                GPLocation gpLocation = new GPLocation();
                // Every key is optional; a missing one leaves that GPLocation field at whatever
                // default GPLocation gives it.
                if (gPLocationJSON.has("Id"))
                    gpLocation.setId(gPLocationJSON.getInt("Id"));
                if (gPLocationJSON.has("PostCode"))
                    gpLocation.setPostcode(gPLocationJSON.getString("PostCode"));
                if (gPLocationJSON.has("Name"))
                    gpLocation.setName(gPLocationJSON.getString("Name"));
                if (gPLocationJSON.has("Telephone"))
                    gpLocation.setTelephone(gPLocationJSON.getString("Telephone"));
                // Address lines are appended in key order, and absent keys are skipped, so an
                // entry with only Address1 and Address3 yields two lines.
                if (gPLocationJSON.has("Address1"))
                    gpLocation.addAddressLine(gPLocationJSON.getString("Address1"));
                if (gPLocationJSON.has("Address2"))
                    gpLocation.addAddressLine(gPLocationJSON.getString("Address2"));
                if (gPLocationJSON.has("Address3"))
                    gpLocation.addAddressLine(gPLocationJSON.getString("Address3"));
                if (gPLocationJSON.has("Address4"))
                    gpLocation.addAddressLine(gPLocationJSON.getString("Address4"));
                if (gPLocationJSON.has("Address5"))
                    gpLocation.addAddressLine(gPLocationJSON.getString("Address5"));

                if (gPLocationJSON.has("Lat"))
                    gpLocation.setLat(gPLocationJSON.getDouble("Lat"));
                if (gPLocationJSON.has("Lng"))
                    gpLocation.setLng(gPLocationJSON.getDouble("Lng"));

                // An element is added even if it contains none of the expected keys.
                gplocs.add(gpLocation);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
        }

        return gplocs;
    }

    @Override
    protected void onPostExecute(ArrayList<GPLocation> gpLocations) {
        // null means there was no usable response; an empty list still counts as success and
        // reaches onUpdatedGPLocsAvailable.
        if (gpLocations != null) {
            listener.onUpdatedGPLocsAvailable( gpLocations );
        } else {
            listener.onError();
        }
    }

    @Override
    protected ArrayList<GPLocation> doInBackground(Object... params) {
        ArrayList<GPLocation> gpLocations = null;

        // Each thrown exception costs one attempt. The loop ends on the first fetch that returns,
        // so a null from an empty body is not retried. After three failures gpLocations is still
        // null.
        int tries = 3;
        while (tries >= 1) {
            try {
                gpLocations = fetch();

                if (isCancelled())
                    break;

                break; //success: no exception happened.
            } catch (Exception e) {
                tries--;
            }
        }

        return gpLocations;
    }

    private ArrayList<GPLocation> fetch() throws JSONException, IOException {
        HttpURLConnection httpConn = null;
        BufferedReader reader = null;

        try {
            // A stored base replaces the default entirely. The coordinates are appended to
            // whatever query that base already has, e.g. latitude 51.5 and longitude -0.12 add
            // lat=51.5&lng=-0.12.
            Uri uri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString(AppSettings.KEY_GP_SERVICE_PREFERENCE, URL_BASE))
                    .buildUpon()
                    .appendQueryParameter("lat", String.valueOf(centerLocation.latitude))
                    .appendQueryParameter("lng", String.valueOf(centerLocation.longitude))
                    .build();

            URL url = new URL(uri.toString());
            httpConn = (HttpURLConnection) url.openConnection();
            // No request body is written; the coordinates travel only in the query string.
            httpConn.setRequestMethod("POST"); // use 'POST' instead of default 'GET'
            httpConn.connect();

            // HttpURLConnection throws IOException here for error status codes, which feeds the
            // retry loop in doInBackground.
            InputStream inputStream = httpConn.getInputStream();
            StringBuilder buffer = new StringBuilder();

            if (inputStream == null)
                return null; // parsing will fail...

            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ( (line = reader.readLine()) != null) {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line + "\n");
            }

            System.out.println("builderbuilderbuilder = " + buffer.toString());

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }

            return getGPLocationDataFromJson(buffer.toString());

        } finally {
            if (httpConn != null)
                httpConn.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }
    }
}
