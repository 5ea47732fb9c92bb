/*
 * Service that, once created, asks AMap for location updates and turns a fix into a city name.
 * Each fix stores its latitude and longitude in local config and starts a reverse-geocode lookup.
 * A successful lookup passes the city through AppsCommonUtil.filterCity, saves it as
 * UserLocationCity, and stops the service; onDestroy then removes the location listener. A flag
 * allows only one lookup at a time.
 */
package apps.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsLocalConfig;
import apps.utility.AppsLog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class AppsLocationService extends Service implements
		AMapLocationListener {

	private static final String TAG = "AppsLocationService";

	/**
	 * Binder returned from onBind; getService is package-private, so only classes in apps.service
	 * can reach the service through it.
	 */
	public class IDBinder extends Binder {
		AppsLocationService getService() {
			return AppsLocationService.this;
		}
	}

	private IDBinder binder = new IDBinder();
	private LocationManagerProxy aMapLocManager = null;
	private GeocodeSearch geocoderSearch;
	/**
	 * True while a reverse-geocode query is pending; getAddress sets it and the result callback
	 * clears it.
	 */
	private boolean isRegeoSeaching = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		AppsLog.e(TAG, "start onCreate~~~");
		super.onCreate();
		// 初始化定位
		if (aMapLocManager == null) {
			aMapLocManager = LocationManagerProxy.getInstance(this);
		}
		// 混合定位中包含gps定位；参数依次为定位provider、时间间隔(毫秒)、距离间隔(米)、定位监听者
		aMapLocManager.setGpsEnable(true);
		// Updates come at most every 5000 ms and only after a move of 10 meters, each delivered to
		// onLocationChanged(AMapLocation).
		aMapLocManager.requestLocationUpdates("lbs",
				5000L, 10.0F, this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AppsLog.e(TAG, "start onStart~~~");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		AppsLog.e(TAG, "start onDestroy~~~");
		super.onDestroy();
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppsLog.e(TAG, "start onUnbind~~~");
		return super.onUnbind(intent);
	}

	/**
	 * The plain android.location callbacks do nothing; only the AMapLocation overload acts on
	 * fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();

			AppsLog.e("位置", geoLat + " | " + geoLng);

			// Coordinates are stored as strings, so a fix of 31.2, 121.5 is saved as "31.2" and
			// "121.5".
			AppsLocalConfig.saveConfig(getApplicationContext(),
					"UserLocationLatitude", "" + geoLat,
					5);
			AppsLocalConfig.saveConfig(getApplicationContext(),
					"UserLocationLongitude", "" + geoLng,
					5);

			// 获取当前城市
			LatLonPoint latLonPoint = new LatLonPoint(geoLat, geoLng);
			getAddress(latLonPoint);
		}
	}

	public void getAddress(LatLonPoint latLonPoint) {
		// A fix that arrives while a query is pending is dropped, not queued.
		if (!isRegeoSeaching) {
			isRegeoSeaching = true;
			AppsLog.e("开始反地理", latLonPoint + " |");
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200.0F,
					GeocodeSearch.AMAP);
			// The search object and its listener are created on first use and reused for every
			// later query.
			if (geocoderSearch == null) {
				geocoderSearch = new GeocodeSearch(this);

				geocoderSearch
						.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

							@Override
							public void onRegeocodeSearched(
									RegeocodeResult result, int rCode) {
								AppsLog.e("反地理结果", result + " | " + rCode);
								// Only rCode 0 with a formatted address saves the city and stops
								// the service; any other outcome keeps the service running, so a
								// later fix can try again.
								if (rCode == 0) {
									if (result != null
											&& result.getRegeocodeAddress() != null
											&& result.getRegeocodeAddress()
													.getFormatAddress() != null) {
										String city = result
												.getRegeocodeAddress()
												.getCity();

										// 校正城市
										city = AppsCommonUtil.filterCity(city);

										AppsLog.e("当前城市", city + " |");

										AppsLocalConfig.saveConfig(
												getApplicationContext(),
												"UserLocationCity", city + "",
												5);

										stopSelf();
									}

								}

								// The flag is cleared after every result, whether it succeeded or
								// failed, so the next fix can start a new query.
								isRegeoSeaching = false;
							}

							@Override
							public void onGeocodeSearched(
									GeocodeResult geocodeResult, int rCode) {
							}
						});

			}
			geocoderSearch.getFromLocationAsyn(query);
		}
	}
}
