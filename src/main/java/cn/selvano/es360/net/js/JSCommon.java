/*
 * Exposes three methods to page JavaScript. takePhoto and requestLocation repost onto the main
 * looper and forward to the EventCallback. login writes the username and password straight into
 * the preferences that UserSession reads. setEventCallback must run before the page calls either
 * forwarding method.
 */
package cn.selvano.es360.net.js;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.selvano.es360.Constants;

/** The bridge the page calls as SelvaNoAndroid. */
public class JSCommon {

	public interface EventCallback {

		void onTakePhoto(String user_id, String image_id, String type);

		void onRequestLocation();
	}

	private final SharedPreferences mPreferences;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private EventCallback mEventCallback;

	public JSCommon(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public void setEventCallback(EventCallback eventCallback) {
		mEventCallback = eventCallback;
	}

	@JavascriptInterface
	public void takePhoto(final String user_id, final String image_id, final String type) {
		// JavaScript interface methods run on a WebView background thread, so the callback is
		// moved to the main thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mEventCallback.onTakePhoto(user_id, image_id, type);
			}
		});
	}

	@JavascriptInterface
	public void requestLocation() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mEventCallback.onRequestLocation();
			}
		});
	}

	@JavascriptInterface
	public void login(String username, String pwd) {
		// commit writes synchronously, so a reader sees the login as soon as this returns.
		mPreferences.edit().putString(Constants.KEY_LOGIN_USERNAME, username)
				.putString(Constants.KEY_LOGIN_PWD, pwd).commit();
	}
}
