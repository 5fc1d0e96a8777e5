package com.garlelia.framework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments of one plugin call, as the JSONArray it was sent in.
 */
public class CkSdkArgs {
	private final JSONArray args;

	public CkSdkArgs(JSONArray args) {
		this.args = args;
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return args.getJSONObject(index);
	}

	@Override
	public String toString() {
		return args.toString();
	}
}
