/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which the app uses for reverse
 * geocoding. Written from the app's calls only. The lookup is handed on to
 * android.location.Geocoder: the answer to an address-to-point search, which the app never starts
 * (it only appears in the listener).
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
