package it.sad.sii.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import it.sad.sii.resources.ResourceIds;

import java.util.HashSet;

/**
 * Tracks position from the gps and network providers, keeps the best fix seen so far in
 * lastLocation and broadcasts each accepted fix within the app. A notification stays posted while
 * the service runs.
 */
public class LocationService extends Service implements LocationListener
{
	/**
	 * Binder returned to the clients binding to this service.
	 */
	public final class LocationBinder extends Binder
	{
	}
	
	private static String logTag = LocationService.class.getName();
	private NotificationManager notificationManager;
	private LocationManager locationManager;
	/**
	 * The same id is used to post the notification in onCreate and to cancel it in onDestroy.
	 */
	private int notificationId = ResourceIds.StringIds.serviceTitle;
	private Location lastLocation = null;
	private HashSet<String> enabledProviders = new HashSet<String>();
	
	private final IBinder binder = new LocationBinder();

	@Override
	public IBinder onBind(final Intent intent)
	{
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Both managers must be set before requestProviderUpdates, which uses locationManager.
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Retrieving the best positions on the currently enabled providers.
		requestProviderUpdates();
		
		long bestTimestamp = 0;
		// bestAccuracy stays at Float.MAX_VALUE until a fix is chosen by accuracy. Until then, the
		// second branch keeps the most recent cached fix.
		float bestAccuracy = Float.MAX_VALUE;
		for (final String providerName : locationManager.getAllProviders())
		{
			// This is null when a provider has no cached fix; such providers are skipped.
			final Location location = locationManager.getLastKnownLocation(providerName);
			if (location != null)
			{
				final float accuracy = location.getAccuracy();
				final long timestamp = location.getTime();
				
				if ((timestamp > Long.MAX_VALUE) && (accuracy < bestAccuracy))
				{
					lastLocation = location;
					bestAccuracy = accuracy;
					bestTimestamp = timestamp;
				}
				else if ((timestamp < Long.MAX_VALUE) && (bestAccuracy == Float.MAX_VALUE) && (timestamp > bestTimestamp))
				{
					lastLocation = location;
					bestTimestamp = timestamp;
				}
			}
		}
		
		// Receivers get a cached position at once instead of waiting for the first update.
		if (lastLocation != null)
		{
			broadcastLocation(lastLocation);
		}
		
        // Display a notification about us starting.  We put an icon in the status bar.
        final CharSequence text = getText(ResourceIds.StringIds.serviceTitle);
        final Notification notification = new Notification.Builder(getBaseContext())
        	.setContentTitle(text)
        	.setSmallIcon(android.R.drawable.ic_menu_mylocation)
        	.setWhen(System.currentTimeMillis())
        	.build();

        // Send the notification.
        notificationManager.notify(notificationId, notification);
    }
	
	@Override
	public void onDestroy()
	{
		notificationManager.cancel(notificationId);

		// This ends the updates from every provider registered with this listener.
		locationManager.removeUpdates(this);
		
		// Tell the user we stopped.
		Toast
			.makeText(this, ResourceIds.StringIds.serviceStoppedMessage, Toast.LENGTH_SHORT)
			.show();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
	
	/**
	 * The rules for accepting a fix: the first fix is always taken. One more than 30 s newer is
	 * always taken. One more than 30 s older is dropped. Otherwise it is taken if it is more
	 * accurate, or newer and not less accurate, or newer from the same provider and at most 200 m
	 * less accurate. Example: old 10 m, new 150 m, 5 s newer, same provider gives delta 140, so it
	 * is accepted.
	 */
	@Override
	public void onLocationChanged(final Location location)
	{
		if (lastLocation != null)
		{
			final Location oldLocation = lastLocation;
			if (oldLocation != null)
			{
				// Check whether the new location fix is newer or older
				final long timeDelta = location.getTime() - oldLocation.getTime();
				final boolean isSignificantlyNewer = timeDelta > 30000;
				final boolean isSignificantlyOlder = timeDelta < -30000;
				final boolean isNewer = timeDelta > 0;
	
				// If it's been more than thirty seconds since the current location, use the new location
				// because the user has likely moved
				if (!isSignificantlyNewer)
				{
					// If the new location is more than thirty seconds older, it must be worse
					if (!isSignificantlyOlder)
					{
	
						// Check whether the new location fix is more or less accurate
						final int accuracyDelta = (int)(location.getAccuracy() - oldLocation.getAccuracy());
						// The cast truncates toward zero. For example, 10.0 m against 10.7 m gives
						// delta 0, which counts as neither more nor less accurate.
						final boolean isLessAccurate = accuracyDelta > 0;
						final boolean isMoreAccurate = accuracyDelta < 0;
						final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
						// Check if the old and new location are from the same provider
						final String newProvider = location.getProvider();
						final String oldProvider = oldLocation.getProvider();
	
						// This comparison treats two null providers as the same.
						final boolean isFromSameProvider = (newProvider == null) ? (oldProvider == null) : newProvider.equals(oldProvider);
		
						// Determine location quality using a combination of timeliness and accuracy
						if (isMoreAccurate
								|| (isNewer && !isLessAccurate)
								|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider))
						{
							lastLocation = location;
							broadcastLocation(location);
						}
					}
				}
				else
				{
					// A significantly newer location is always used.
					lastLocation = location;
					broadcastLocation(location);
				}
			}
		}
		else
		{
			// For when there's no last location.
			lastLocation = location;
			broadcastLocation(location);
		}
	}
	
	/**
	 * This method starts requesting the location updates, using as providers "gps" and "network".
	 */
	private void requestProviderUpdates()
	{
		if ((locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) && !enabledProviders.contains(LocationManager.GPS_PROVIDER))
		{
			// Updates arrive at most every 5000 ms. A minimum distance of 0 means they are sent
			// whatever the movement.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000l, 0f, this);
		}
		
		if ((locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) && !enabledProviders.contains(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000l, 0f, this);
		}
	}
	
	private void broadcastLocation(final Location location)
	{
        // Receivers must register for this action through LocalBroadcastManager and read the
        // Location from the STATUS extra.
        Intent localIntent = new Intent("it.sad.sii.android.LocationService.BROADCAST");
        // Puts the status into the Intent
        localIntent.putExtra("it.sad.sii.android.LocationService.STATUS", location);
        // Broadcasts the Intent to receivers in this application.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
		// Provider status changes need no handling here.
	}

	@Override
	public void onProviderEnabled(final String provider)
	{
		requestProviderUpdates();
		
		// Let this user know that the provider was enabled
		Toast.makeText(this, "Location provider " + provider + " has been enabled", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderDisabled(final String provider)
	{
		// Let this user know that the provider was disabled
		enabledProviders.remove(provider);
		Toast.makeText(this, "Location provider '" + provider + "' disabled.", Toast.LENGTH_SHORT).show();
	}
}
