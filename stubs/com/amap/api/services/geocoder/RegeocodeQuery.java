/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which the app uses for reverse
 * geocoding. Written from the app's calls only. The lookup is handed on to
 * android.location.Geocoder: a question: which address lies at this point.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private final LatLonPoint point;

	/** radius (metres) and latLonType are accepted; the Geocoder takes neither. */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
