/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which the app uses for reverse
 * geocoding. Written from the app's calls only. The lookup is handed on to
 * android.location.Geocoder: the answer to a RegeocodeQuery.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress address;

	public RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
