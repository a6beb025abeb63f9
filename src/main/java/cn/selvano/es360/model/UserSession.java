/*
 * Takes a one-time copy of the stored username and password from the preferences; a field is null
 * when its key was never written.
 */
package cn.selvano.es360.model;

import android.content.SharedPreferences;

import cn.selvano.es360.Constants;

/** The login stored in the preferences. */
public class UserSession {

	public final String username;
	public final String pwd;

	public UserSession(SharedPreferences preferences) {
		username = preferences.getString(Constants.KEY_LOGIN_USERNAME, null);
		pwd = preferences.getString(Constants.KEY_LOGIN_PWD, null);
	}
}
