/*
 * Stand-in for the AMap location SDK (com.amap.api.location, the old 1.x API the app was written
 * for; no registry serves it). Written from the app's calls only. Positioning is handed on to
 * android.location: an android LocationListener that also receives AMapLocations.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
