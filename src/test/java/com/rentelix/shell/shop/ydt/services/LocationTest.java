/*
 * Follows a position from the location service to where it is used. The geocoder shadow below
 * resolves a single area. Opening the tab container starts AppsLocationService, and the test feeds
 * it fixes through the shadow LocationManager. Each fix's coordinates go into local config, and
 * the city goes there once the geocoder finds one. After that the service stops itself. A second
 * start of the container and a login then send those stored values to the server.
 */
package com.rentelix.shell.shop.ydt.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import apps.service.AppsLocationService;
import apps.utility.AppsLocalConfig;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import server.ShopServer;

/**
 * Job A.5 #46: the tab container starts the location service; a position from the host's location
 * service (through the AMap stand-in) is stored, turned into its city by the host's geocoder (through
 * the geocoder stand-in), and the service stops. The next start reports them in its visit, a login
 * sends the position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.HostGeocoder.class)
public class LocationTest {

	/** The host's geocoder: it knows one place, Shenzhen's Nanshan district. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Replaces Geocoder.getFromLocation. It answers only within 0.05 degrees of (22.53,
		 * 113.93). For example, (22.5405, 113.9345) differs by 0.0105 and 0.0045, so it matches,
		 * while (20.0, 115.0) gets an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			if (Math.abs(latitude - 22.53) < 0.05 && Math.abs(longitude - 113.93) < 0.05) {
				Address address = new Address(Locale.CHINA);
				address.setAddressLine(0, "广东省深圳市南山区科技园");
				address.setAdminArea("广东省");
				// Padded with spaces, so the stored "深圳市" shows that the app trims the locality.
				address.setLocality(" 深圳市 ");
				found.add(address);
			}
			return found;
		}
	}

	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theTabsStartTheServiceWhosePositionAndCityTheVisitAndLoginPost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(JLHomeTabContainerActivity.class, new Intent(app, JLHomeTabContainerActivity.class)).setup();
		Intent started = null;
		// Drains every service the container started and keeps the last one aimed at
		// AppsLocationService.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			started = AppsLocationService.class.getName().equals(next.getComponent().getClassName()) ? next : started;
		}
		assertNotNull(started);
		// create() then startCommand with flags 0 and start id 1 runs the service as a real start
		// would.
		ServiceController<AppsLocationService> service = Robolectric.buildService(AppsLocationService.class, started).create()
				.startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		// A fix out at sea: stored, but the geocoder knows no city there, so the service goes on.
		shadowOf(lm).simulateLocation(fix(20.0, 115.0));
		// The condition is never true, so this just lets the looper run for 500 ms.
		HostSetup.runUntil(() -> false, 500);
		assertEquals("20.0", AppsLocalConfig.readConfig(app, "UserLocationLatitude", "", 5));
		assertEquals("", AppsLocalConfig.readConfig(app, "UserLocationCity", "", 5));
		// With no city found, the service keeps listening.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		// Moves the main clock six seconds past the first fix before the second one arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		shadowOf(lm).simulateLocation(fix(22.5405, 113.9345));
		assertTrue(HostSetup.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 3000));
		assertEquals("22.5405", AppsLocalConfig.readConfig(app, "UserLocationLatitude", "", 5));
		assertEquals("113.9345", AppsLocalConfig.readConfig(app, "UserLocationLongitude", "", 5));
		assertEquals("深圳市", AppsLocalConfig.readConfig(app, "UserLocationCity", "", 5));
		service.destroy();

		Robolectric.buildActivity(JLHomeTabContainerActivity.class, new Intent(app, JLHomeTabContainerActivity.class)).setup();
		// Two visits: the first container start, before any fix, sent an empty latitude, and the
		// second sends the stored values.
		assertTrue(HostSetup.runUntil(() -> server.getVisits().size() == 2, 5000));
		assertEquals("", server.getVisits().get(0).get("latitude"));
		Map<String, String> visit = server.getVisits().get(1);
		assertEquals("22.5405 113.9345 深圳市", visit.get("latitude") + " " + visit.get("longitude") + " " + visit.get("area"));
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		String login = server.getLog().stream().filter(line -> line.startsWith("muser/login.action")).findFirst().get();
		// The login request carries the stored position as locationX and locationY.
		assertTrue(login, login.contains("locationX=22.5405") && login.contains("locationY=113.9345"));
	}

	private static Location fix(double latitude, double longitude) {
		// Sets the fields that Location.isComplete checks (provider, accuracy, wall time, elapsed
		// realtime), so the fix is a whole location.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(30);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}
}
