/*
 * Acts as a first-run gate: when the acceptance flag is already true in default shared
 * preferences, it goes straight to the camera activity and finishes. Otherwise it shows the terms
 * text and waits for onAccept or onDecline. onAccept stores the flag and moves on. onDecline only
 * closes, so the terms appear again on the next launch.
 */
package com.valdetro.beforeaftercam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

public class cAGBFirstTime extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Terms already accepted: straight to the camera.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("EULA112", false)) {
			startActivity(new Intent(getApplicationContext(), cBeforeAfterCam.class));
			finish();
			return;
		}

		setContentView(R.layout.agbfirsttime);

		TextView textAGB = (TextView) findViewById(R.id.agbtext);

        textAGB.setText(getString(R.string.agb1));

	}
	
	public void onAccept(View v){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// This is the same key onCreate checks, so renaming it makes every user see the terms
		// again.
		prefsEditor.putBoolean("EULA112", true);
		prefsEditor.apply();
		Intent i = new Intent(getApplicationContext(), cBeforeAfterCam.class);
		startActivity(i);
		System.gc();
		finish();
	}

	public void onDecline(View v){
		this.finish();
	}
	
}
