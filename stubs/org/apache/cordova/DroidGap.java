// Stand-in for Cordova 2's DroidGap (Cordova 2 is not served by a registry): an Activity whose
// WebView, appView, fills the screen and loads the web app's pages.
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

public class DroidGap extends Activity {
	protected WebView appView;

	public void init() {
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	/** Call after init. */
	public void loadUrl(String url) {
		appView.loadUrl(url);
	}
}
