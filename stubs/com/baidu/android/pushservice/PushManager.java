// Stand-in for the Baidu push SDK: its service is a server that can't be had here, so startWork only logs.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "startWork " + loginType + " api_key=" + apiKey);
	}
}
