/*
 * Sets up one shared location client when the process starts, and gives other code views over the
 * app's private preferences file.
 */
package cn.selvano.es360;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.selvano.es360.model.PushBindInfo;
import cn.selvano.es360.model.UserSession;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class SelvaNoEsApplication extends FrontiaApplication {

	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		option.setProdName("cn_selvano_hz_SelvaNoEs");
		mLocationClient.setLocOption(option);
	}

	/**
	 * Each call wraps a new object around the same preferences file, so a value written through
	 * one is seen by the others.
	 */
	public PushBindInfo getPushBindInfo() {
		return new PushBindInfo(getSharedPreferences(Constants.SP_APP_NAME, MODE_PRIVATE));
	}

	public UserSession getUserSession() {
		return new UserSession(getSharedPreferences(Constants.SP_APP_NAME, MODE_PRIVATE));
	}

	/**
	 * A user counts as logged in only when the username key exists and holds a non-empty string. A
	 * key saved as empty still means logged out.
	 */
	public boolean isLogin() {
		SharedPreferences preferences = getSharedPreferences(Constants.SP_APP_NAME, MODE_PRIVATE);

		return preferences.contains(Constants.KEY_LOGIN_USERNAME)
				&& ! TextUtils.isEmpty(preferences.getString(Constants.KEY_LOGIN_USERNAME, null));
	}
}
