/*
 * Acts as a help screen whose click handlers open further screens: the terms page and the examples
 * page inside the app, and two links from string resources through ACTION_VIEW.
 */
package com.valdetro.beforeaftercam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class cHelpScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helpscreen);
	}
	
	public void startImpressum(View v){
		Intent i = new Intent(getApplicationContext(), cAGBScreen.class);
		startActivity(i);		
	}

	public void startPlayStore(View v){
    	// startActivity throws ActivityNotFoundException when no installed app can handle the
    	// parsed link.
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_playstorelink)));
   	  	startActivity(i);
	}

	public void startFacebook(View v){
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebooklink)));
   	  	startActivity(i);
	}

	public void startExamples(View v){
		Intent i = new Intent(getApplicationContext(), cExampleScreen.class);
		startActivity(i);		
	}
}
