package com.lansalix.check;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one JSON object; a missing key or bad JSON gives 0, "" or null instead of a throw.
 */
public class YhJsonHelper {
	private JSONObject mJson = new JSONObject();

	public void ParseFromString(String str) {
		try {
			mJson = new JSONObject(str);
		} catch(JSONException e) {
			mJson = new JSONObject();
		}
	}

	public void SetFromJSONObject(Object jo) {
		mJson = (jo instanceof JSONObject) ? (JSONObject) jo : new JSONObject();
	}

	public boolean hasKey(String key) {
		return mJson.has(key);
	}

	public int GetInt(String key) {
		return mJson.optInt(key, 0);
	}

	public String GetString(String key) {
		return mJson.optString(key, "");
	}

	public JSONArray GetJSONArray(String key) {
		return mJson.optJSONArray(key);
	}
}
