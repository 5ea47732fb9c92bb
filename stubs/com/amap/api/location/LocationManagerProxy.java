/*
 * Stand-in for the AMap location SDK (com.amap.api.location, the old 1.x API the app was written
 * for; no registry serves it). Written from the app's calls only. Positioning is handed on to
 * android.location: requests go to the system LocationManager, on the main thread. The "lbs"
 * provider means the network provider, plus GPS when GPS is enabled; every position that arrives
 * reaches the listener as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> forwarders = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gpsEnabled;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnabled = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener forwarder = forwarder(listener);
		forwarders.put(listener, forwarder);
		List<String> available = locationManager.getAllProviders();
		String[] wanted;
		if ("lbs".equals(provider)) {
			wanted = gpsEnabled ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
					: new String[] { LocationManager.NETWORK_PROVIDER };
		} else {
			wanted = new String[] { provider };
		}
		for (String name : wanted) {
			if (available.contains(name)) {
				locationManager.requestLocationUpdates(name, minTime, minDistance, forwarder, Looper.getMainLooper());
			}
		}
	}

	private static LocationListener forwarder(final AMapLocationListener listener) {
		return new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}

	/** Stops every request of this proxy. */
	public void destory() {
		for (LocationListener forwarder : forwarders.values()) {
			locationManager.removeUpdates(forwarder);
		}
		forwarders.clear();
	}
}
