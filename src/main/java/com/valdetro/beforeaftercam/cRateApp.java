/*
 * Decides on each call whether to ask for a rating. A launch counter in the default shared
 * preferences is raised and saved, and from the fifth call on a dialog is shown. Its Rate and No
 * thanks buttons set a flag that ends all later counting and asking.
 */
package com.valdetro.beforeaftercam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Counts the launches of the camera screen and, from the fifth on, asks for a rating until the
 * user has rated or declined.
 */
public class cRateApp {

	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Context ctx) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (prefs.getBoolean("RATEDONTSHOWAGAIN", false)) return;

		// The count is saved before the check, so calls one to four only count. Later leaves the
		// flag unset, so every call from the fifth on shows the dialog again.
		int launchCount = prefs.getInt("RATELAUNCHCOUNT", 0) + 1;
		prefs.edit().putInt("RATELAUNCHCOUNT", launchCount).apply();
		if (launchCount < LAUNCHES_UNTIL_PROMPT) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Rate " + ctx.getString(R.string.appname));
		builder.setMessage("If you enjoy " + ctx.getString(R.string.appname) + ", please take a moment to rate it. Thanks for your support!");
		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("RATEDONTSHOWAGAIN", true).apply();
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.google_playstorelink))));
			}
		});
		builder.setNeutralButton("Later", null);
		builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("RATEDONTSHOWAGAIN", true).apply();
			}
		});
		builder.show();
	}
}
