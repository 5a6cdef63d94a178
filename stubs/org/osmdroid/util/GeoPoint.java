// Stand-in for org.osmdroid.util.GeoPoint of the modified osmdroid 3.0.x the game was built
// against (not published). It shadows the osmdroid 3.0.10 class: a point in double-precision
// degrees, with the E6 accessors that the jar's BoundingBoxE6 calls, great-circle distance in
// metres and initial bearing in degrees. Only the members the game and BoundingBoxE6 call.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint
{
	private static final double EARTH_RADIUS = 6378137; // metres (WGS84 equatorial)

	private double m_latitude;
	private double m_longitude;

	public GeoPoint(double latitude, double longitude)
	{
		m_latitude = latitude;
		m_longitude = longitude;
	}

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		this(latitudeE6 / 1E6, longitudeE6 / 1E6);
	}

	public double GetLatitude()
	{
		return m_latitude;
	}

	public double GetLongitude()
	{
		return m_longitude;
	}

	public void SetLatitude(double latitude)
	{
		m_latitude = latitude;
	}

	public void SetLongitude(double longitude)
	{
		m_longitude = longitude;
	}

	public void SetCoords(double latitude, double longitude)
	{
		m_latitude = latitude;
		m_longitude = longitude;
	}

	public int getLatitudeE6()
	{
		return (int) (m_latitude * 1E6);
	}

	public int getLongitudeE6()
	{
		return (int) (m_longitude * 1E6);
	}

	// Every IGeoPoint in this build is a GeoPoint.
	public int distanceTo(IGeoPoint other)
	{
		return distanceTo(((GeoPoint) other).m_latitude, ((GeoPoint) other).m_longitude);
	}

	// Haversine distance in whole metres.
	public int distanceTo(double latitude, double longitude)
	{
		double sinLat = Math.sin(Math.toRadians(latitude - m_latitude) / 2);
		double sinLon = Math.sin(Math.toRadians(longitude - m_longitude) / 2);
		double a = sinLat * sinLat + Math.cos(Math.toRadians(m_latitude)) * Math.cos(Math.toRadians(latitude)) * sinLon * sinLon;
		return (int) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
	}

	// Initial great-circle bearing towards other, 0 (north) to 360 clockwise.
	public double bearingTo(GeoPoint other)
	{
		double lat1 = Math.toRadians(m_latitude);
		double lat2 = Math.toRadians(other.m_latitude);
		double dLon = Math.toRadians(other.m_longitude - m_longitude);
		double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
		return (bearing + 360) % 360;
	}

	public static GeoPoint fromCenterBetween(GeoPoint first, GeoPoint second)
	{
		return new GeoPoint((first.m_latitude + second.m_latitude) / 2, (first.m_longitude + second.m_longitude) / 2);
	}

	@Override
	public Object clone()
	{
		return new GeoPoint(m_latitude, m_longitude);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof GeoPoint && ((GeoPoint) other).m_latitude == m_latitude && ((GeoPoint) other).m_longitude == m_longitude;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(m_latitude) * 31 + Double.hashCode(m_longitude);
	}
}
