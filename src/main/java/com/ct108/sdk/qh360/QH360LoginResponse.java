/*
 * Parses the 360 login answer and passes the access token to the listener only when errno is 0 and
 * the token is non-empty. Any other errno, including -1, calls nothing, and unreadable data is
 * only logged.
 */
package com.ct108.sdk.qh360;

import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONObject;

/**
 * Reads the 360 login answer, {"errno":0,"data":{"access_token":"..."}}; errno -1 means the user
 * closed the login screen.
 */
public class QH360LoginResponse implements IDispatcherCallback 
{
	OnLoginSuccessedListener listener;

	public QH360LoginResponse(OnLoginSuccessedListener _listener) 
	{
		listener = _listener;
	}

	public void onFinished(String data) 
	{
		try {
			JSONObject json = new JSONObject(data);
			if (json.getInt("errno") == 0) {
				String token = json.getJSONObject("data").getString("access_token");
				// An empty token is dropped silently, so the listener never fires without a usable
				// session token.
				if (token.length() > 0) {
					listener.OnLoginSuccessed(token);
				}
			}
		} catch (Exception e) {
			Log.e("360SDK", "login answer unreadable", e);
		}
	}
}
