package com.valdetro.beforeaftercam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Says what the full version adds; its button opens the full version's store page.
 */
public class cPurchase extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchase);
	}

	public void startFullVersion(View v){
		// Without an app to handle the link, startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fullversionlink)));
		startActivity(i);
	}
}
