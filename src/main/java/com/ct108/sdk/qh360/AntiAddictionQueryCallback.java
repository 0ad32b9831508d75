package com.ct108.sdk.qh360;

import com.ct108.plugin.PluginProtocol.AntiQueryCallback;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONObject;

/**
 * Reads the anti-addiction answer, {"error_code":0,"content":{"ret":[{"qid":"...","status":N}]}},
 * and hands N (0 no record, 1 minor, 2 adult) on; an error or unreadable data hands -1.
 */
public class AntiAddictionQueryCallback implements IDispatcherCallback 
{
	AntiQueryCallback callback;

	public AntiAddictionQueryCallback(AntiQueryCallback _callback) 
	{
		callback = _callback;
	}

	public void onFinished(String data) 
	{
		// -1 is passed on for a nonzero error_code, unreadable data or an empty ret array. Only
		// the first ret entry is read.
		int status = -1;
		try {
			JSONObject json = new JSONObject(data);
			if (json.getInt("error_code") == 0) {
				status = json.getJSONObject("content").getJSONArray("ret").getJSONObject(0).getInt("status");
			}
		} catch (Exception e) {
			// unreadable data: status stays -1
		}
		// Called once per answer and outside the try, so an exception thrown by the callback
		// itself is not swallowed.
		callback.onCallback(status);
	}
}
