/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which the app uses for reverse
 * geocoding. Written from the app's calls only. The lookup is handed on to
 * android.location.Geocoder: getFromLocationAsyn asks the Geocoder on a worker thread and answers
 * the listener on the main thread with rCode 0 and the address (full text and city), or with a
 * non-zero rCode and no result when nothing was found (1) or the lookup failed (2).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {

	/** Coordinates in AMap's (GCJ-02) system; here taken as they are. */
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private static final int CODE_OK = 0;
	private static final int CODE_NOT_FOUND = 1;
	private static final int CODE_FAILED = 2;

	private final Geocoder geocoder;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				RegeocodeResult result = null;
				int code;
				try {
					LatLonPoint point = query.getPoint();
					List<Address> found = geocoder.getFromLocation(point.getLatitude(),
							point.getLongitude(), 1);
					if (found == null || found.isEmpty()) {
						code = CODE_NOT_FOUND;
					} else {
						result = new RegeocodeResult(toAddress(found.get(0)));
						code = CODE_OK;
					}
				} catch (IOException e) {
					code = CODE_FAILED;
				} catch (IllegalArgumentException e) {
					code = CODE_FAILED;
				}
				final RegeocodeResult answer = result;
				final int rCode = code;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(answer, rCode);
						}
					}
				});
			}
		}).start();
	}

	private static RegeocodeAddress toAddress(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text.append(address.getAddressLine(i));
		}
		if (text.length() == 0) {
			for (String part : new String[] { address.getAdminArea(), address.getLocality(), address.getSubLocality(),
					address.getThoroughfare(), address.getSubThoroughfare() }) {
				if (part != null) {
					text.append(part);
				}
			}
		}
		String city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
		return new RegeocodeAddress(text.toString(), city);
	}
}
