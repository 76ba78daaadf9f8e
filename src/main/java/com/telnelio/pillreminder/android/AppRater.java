/*
 * Counts app launches in the "apprater" shared preferences and, once enough launches and days have
 * passed, shows a dialog asking the user to rate the app. appLaunched updates the launch counter
 * and first-launch time on each call until "dontshowagain" is set. It hands its editor to
 * showRateDialog so the dialog's buttons can set that flag.
 */
package com.telnelio.pillreminder.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelio.pillreminder.common.Helper;

public class AppRater {
    private final static String APP_PNAME = "com.telnelio.pillreminder.android";
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "apprater", 0);
        // Once the flag is set, nothing is counted or saved again.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * Helper.MILLISECONDS_IN_DAY)) {
                showRateDialog(mContext, editor);
            }
        }

        // Dialog.show does not block, so this apply runs right after the dialog appears and saves
        // the count and first-launch time.
        editor.apply();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        String appName = mContext.getString(R.string.app_name);
        dialog.setTitle("Rate " + appName);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText("If you enjoy using " + appName + ", please take a moment to rate it.\n" +
                "Thanks for your support!");
        tv.setWidth(600);
        tv.setPadding(20,0,20,30);
        ll.addView(tv);

        Button b1 = new Button(mContext);
	  	b1.setText("Rate " + appName);
    	b1.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	        	// Opens the store listing through a market URI built from the package name.
	        	mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
	            editor.putBoolean("dontshowagain", true);
	            editor.apply();
	            dialog.dismiss();
	        }
	    });
        ll.addView(b1);

	  	Button b2 = new Button(mContext);
	  	b2.setText("Remind me later");
	  	b2.setOnClickListener(new View.OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    		  // Only dismisses the dialog; the flag stays unset, so the next qualifying launch
	    		  // shows it again.
	    		  dialog.dismiss();
	    	  }
	  	});
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("Not now");
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
