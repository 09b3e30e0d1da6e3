/*
 * Robolectric test of LocationService through what it makes observable: broadcasts caught by a
 * local receiver, a posted notification and the latest toast. It seeds the last known location of
 * both providers, creates the service, feeds five locations that exercise the filter rules, then
 * destroys the service and checks the cleanup.
 */
package it.sad.sii.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import it.sad.sii.mypass.R;
import it.sad.sii.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class LocationServiceTest {

	private final List<Location> broadcast = new ArrayList<Location>();

	/**
	 * Builds a location with only the three inputs the filter compares set: provider, time in
	 * milliseconds and accuracy in metres.
	 */
	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void startBroadcastsTheLatestFixThenFiltersAndStopCleansUp() {
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Collects every broadcast location in order, so index 0 is the start location and
				// the later indexes are accepted updates.
				broadcast.add((Location) intent.getParcelableExtra("it.sad.sii.android.LocationService.STATUS"));
			}
		}, new IntentFilter("it.sad.sii.android.LocationService.BROADCAST"));
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The network location at 200000 ms is newer than the GPS one at 100000 ms but less
		// accurate. The assertions below expect the network one to be sent on create.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 100000, 5));
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 200000, 50));

		ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create();
		LocationService service = controller.get();
		// create alone must lead to exactly one broadcast, and its provider shows which last known
		// location was chosen.
		assertEquals(1, broadcast.size());
		assertEquals(LocationManager.NETWORK_PROVIDER, broadcast.get(0).getProvider());
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(context.getString(R.string.location_service_title),
				shadowOf(shadowOf(notifications).getNotification(ResourceIds.StringIds.serviceTitle)).getContentTitle().toString());

		service.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 160000, 10)); // over 30 s older: dropped
		service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 205000, 20));     // newer and more accurate
		service.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 210000, 300)); // other provider, less accurate
		service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 215000, 150));    // same provider, under 200 m worse
		service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 250000, 900));    // over 30 s newer
		// Runs anything still queued on the main looper before the count is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Four broadcasts: the start location and the GPS locations at 205000, 215000 and 250000.
		// Those at 160000 and 210000 are left out.
		assertEquals(4, broadcast.size());
		assertEquals(205000, broadcast.get(1).getTime());
		assertEquals(215000, broadcast.get(2).getTime());
		assertEquals(250000, broadcast.get(3).getTime());

		controller.destroy();
		// Destroying the service must cancel the notification under the id it was posted with, and
		// show the stopped toast.
		assertNull(shadowOf(notifications).getNotification(ResourceIds.StringIds.serviceTitle));
		assertEquals(context.getString(R.string.location_service_stopped), ShadowToast.getTextOfLatestToast());
	}
}
