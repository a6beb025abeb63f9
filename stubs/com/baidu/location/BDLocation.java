// Stand-in for the Baidu location SDK, which no registry serves: a fix from Android's LocationManager.
package com.baidu.location;

import android.location.Location;

public class BDLocation extends Location {

	BDLocation(Location fix) {
		super(fix);
	}
}
