// Stand-in for Cordova 2's CallbackContext: hands each result on to the page's callback.
package org.apache.cordova.api;

public class CallbackContext {
	public interface Page {
		void onResult(PluginResult result);
	}

	private final Page page;

	public CallbackContext(Page page) {
		this.page = page;
	}

	public void sendPluginResult(PluginResult result) {
		page.onResult(result);
	}
}
