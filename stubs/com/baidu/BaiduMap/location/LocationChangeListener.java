/* Stand-in for the host map app's location callback. */
package com.baidu.BaiduMap.location;

public interface LocationChangeListener {

	enum CoordType {
		CoordType_BD09LL
	}

	void onLocationChange(LocationManager.LocData locData);

	CoordType onGetCoordType();
}
