package com.microsoft.live;

import org.json.JSONObject;

/**
 * Stands in for the Live SDK for Android: the JSON answer of a finished request.
 */
public class LiveOperation {
	private final JSONObject result;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return this.result;
	}
}
