/*
 * Stand-in for the AMap location SDK (com.amap.api.location, the old 1.x API the app was written
 * for; no registry serves it). Written from the app's calls only. Positioning is handed on to
 * android.location: a position, as android.location.Location carries it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
