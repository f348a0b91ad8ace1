/*
 * Stand-in for the host map app's location service: it hands each new listener the last known fix
 * at once. The fix comes from the settings passenger.lat and passenger.lng.
 */
package com.baidu.BaiduMap.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManager {

	public static class LocData {
		public double latitude;
		public double longitude;
	}

	private static final LocationManager INSTANCE = new LocationManager();

	private final List<LocationChangeListener> listeners = new CopyOnWriteArrayList<LocationChangeListener>();

	public static LocationManager getInstance() {
		return INSTANCE;
	}

	public void addLocationChangeLister(final LocationChangeListener listener) {
		listeners.add(listener);
		LocData fix = new LocData();
		fix.latitude = Double.parseDouble(System.getProperty("passenger.lat", "39.915"));
		fix.longitude = Double.parseDouble(System.getProperty("passenger.lng", "116.404"));
		listener.onLocationChange(fix);
	}

	public void removeLocationChangeLister(LocationChangeListener listener) {
		listeners.remove(listener);
	}
}
