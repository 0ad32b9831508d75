package com.ct108.sdk.qh360;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class JsonUtils 
{
	/**
	 * Reads the plug-in's settings, a JSON object in the assets file qh360config.json, and returns
	 * the value of key as a string, or null where the key or the file is missing.
	 */
	public static String getValue(Context context, String key) 
	{
		// Reads and parses the whole file on every call. Any failure, including unreadable JSON,
		// gives null, the same as a missing key.
		try {
			InputStream in = context.getAssets().open("qh360config.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("utf-8"));
			return json.has(key) ? json.getString(key) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
