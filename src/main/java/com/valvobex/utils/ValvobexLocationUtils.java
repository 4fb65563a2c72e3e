/*
 * Reads the device's last-known position and measures distances between coordinates.
 * getCurrentLocation checks permissions, compares the cached fixes of two providers and returns
 * the newer one as a ValvobexLocation. calculateDistance is pure arithmetic.
 */
package com.valvobex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.valvobex.api.ValvobexLocation;

/**
 * Device location helpers. Only last-known fixes are read; nothing here turns on a location
 * provider.
 */
public class ValvobexLocationUtils {
	/**
	 * Mean Earth radius, so distances come out in kilometres.
	 */
	private static final double VALVOBEX_EARTH_RADIUS_KM = 6371.0;

	/**
	 * True when the app holds the fine or the coarse location permission.
	 */
	public static boolean hasLocationPermissions(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The newest last-known fix of the GPS and network providers, or null without a permission
	 * or a fix.
	 */
	public static ValvobexLocation getCurrentLocation(Context context) {
		if (!hasLocationPermissions(context)) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		// The newer fix by getTime wins, whatever its accuracy; when the times are equal, GPS is
		// kept because it is checked first.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime())) {
					best = fix;
				}
			} catch (RuntimeException e) {
				// A provider that is missing, or a permission limited to the other provider.
				ValvobexLogger.d("No last location from " + provider, e);
			}
		}
		if (best == null) {
			return null;
		}
		// Only latitude and longitude are copied; time and accuracy are dropped.
		ValvobexLocation location = new ValvobexLocation();
		location.latitude = best.getLatitude();
		location.longitude = best.getLongitude();
		return location;
	}

	/**
	 * Great-circle distance in kilometres (haversine).
	 */
	public static double calculateDistance(LatLng from, LatLng to) {
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLon = Math.toRadians(to.longitude - from.longitude);
		// a is the squared half-chord between the two points, between 0 and 1.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: (0, 0) to (0, 1) gives a of about 7.615e-5 and a distance of about 111.19 km.
		return 2 * VALVOBEX_EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
