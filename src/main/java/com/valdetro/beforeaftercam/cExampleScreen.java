/*
 * Shows a fixed external web page inside the layout's WebView, with JavaScript enabled and only
 * vertical scrollbars; load or network errors are left to the WebView itself.
 */
package com.valdetro.beforeaftercam;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class cExampleScreen extends Activity {
	
	WebView mWebView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.examplescreen);
		
		mWebView = (WebView) findViewById(R.id.webViewExamples);
		mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);

		mWebView.loadUrl("https://www.instagram.com/explore/tags/tt_beforeafter/");
    }
}
