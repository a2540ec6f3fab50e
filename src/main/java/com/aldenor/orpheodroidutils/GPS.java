package com.aldenor.orpheodroidutils;

public class GPS {

	/**
	 * Mean Earth radius in metres, the usual value for the haversine formula.
	 */
	private static final double EARTH_RADIUS_M = 6371000d;

	/**
	 * Great-circle distance in metres between two points given in decimal degrees (haversine
	 * formula on a spherical Earth, so it may differ from the ellipsoid distance by up to about
	 * 0.5%).
	 */
	public static double gps2m(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double sinLat = Math.sin(dLat / 2);
		double sinLon = Math.sin(dLon / 2);
		double a = sinLat * sinLat
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		// min guards against rounding pushing a just above 1 for antipodal points.
		double c = 2 * Math.asin(Math.min(1d, Math.sqrt(a)));
		return EARTH_RADIUS_M * c;
	}
}
