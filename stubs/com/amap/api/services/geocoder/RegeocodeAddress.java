/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which the app uses for reverse
 * geocoding. Written from the app's calls only. The lookup is handed on to
 * android.location.Geocoder: the address found: the full text and the city.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String formatAddress;
	private final String city;

	public RegeocodeAddress(String formatAddress, String city) {
		this.formatAddress = formatAddress;
		this.city = city;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getCity() {
		return city;
	}
}
