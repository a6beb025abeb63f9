/*
 * Reads the four push binding values from the given preferences once, at construction. A key that
 * was never stored leaves its field null, and later changes to the preferences do not reach this
 * object.
 */
package cn.selvano.es360.model;

import android.content.SharedPreferences;

import cn.selvano.es360.Constants;

/** The push binding stored in the preferences. */
public class PushBindInfo {

	public final String userId;
	public final String channelId;
	public final String appId;
	public final String requestId;

	public PushBindInfo(SharedPreferences preferences) {
		userId = preferences.getString(Constants.KEY_PUSH_SESSION_USERID, null);
		channelId = preferences.getString(Constants.KEY_PUSH_SESSION_CHANNELID, null);
		appId = preferences.getString(Constants.KEY_PUSH_SESSION_APPID, null);
		requestId = preferences.getString(Constants.KEY_PUSH_SESSION_REQUESTID, null);
	}
}
