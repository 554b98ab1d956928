/*
 * Shows the same terms text as the first-run gate, in its own layout and with no accept or decline
 * handling.
 */
package com.valdetro.beforeaftercam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class cAGBScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.agbimpressum);

		TextView textAGB = (TextView) findViewById(R.id.agbtext);

		textAGB.setText(getString(R.string.agb1));


	}

}
