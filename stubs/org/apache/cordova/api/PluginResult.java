// Stand-in for Cordova 2's PluginResult: a status, a JSON message and whether the callback stays.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
	public enum Status { OK, ERROR }

	private final Status status;
	private final JSONObject message;
	private boolean keepCallback = false;

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public JSONObject getMessage() {
		return message;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}
}
