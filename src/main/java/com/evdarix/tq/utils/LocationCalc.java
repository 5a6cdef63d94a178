package com.evdarix.tq.utils;

import com.evdarix.tq.protocol.Bearing;

import java.util.Random;

import org.osmdroid.util.GeoPoint;

/***
 * Location Calculations utilities library
 */
public class LocationCalc 
{
	private static Random m_rand = new Random();
	/**
	 * In kilometres, so the distance passed to SetNewGeoPoint must be in kilometres too.
	 */
	private static final double EARTH_RADIUS = 6371; //km
	
	/***
	 * sets new geopoint from first geopoint according to distance and bearing degree 
	 * @param geoPoint
	 * @param distance
	 * @param brng
	 * @return
	 */
    public static GeoPoint SetNewGeoPoint(GeoPoint geoPoint, double distance, double brng)
    {
    	double lat2 = 0;
    	double lon2 = 0;
    	
    	// A null point comes back as null. Otherwise the given point is changed in place and that
    	// same instance is returned.
    	if (null != geoPoint)
    	{
    		// Destination point along a great circle. lat2 must be computed first because the
    		// longitude step uses it.
    		lat2 = Math.toDegrees(Math.asin( Math.sin(Math.toRadians(geoPoint.GetLatitude()))*Math.cos(distance/EARTH_RADIUS) +
    				Math.cos(Math.toRadians(geoPoint.GetLatitude()))*Math.sin(distance/EARTH_RADIUS)*Math.cos(Math.toRadians(brng)) ));
            lon2 = Math.toDegrees(Math.toRadians(geoPoint.GetLongitude()) + Math.atan2(Math.sin(Math.toRadians(brng))*Math.sin(distance/EARTH_RADIUS)*Math.cos(Math.toRadians(geoPoint.GetLatitude())),
                    Math.cos(distance/EARTH_RADIUS)-Math.sin(Math.toRadians(geoPoint.GetLatitude()))*Math.sin(Math.toRadians(lat2))));
            
            // change value of points
            geoPoint.SetCoords(lat2, lon2);
    	}
          
        return geoPoint;
    }
    
    /***
     * @return int value of random bearing degree
     */
    public static int GetRandomBearingDegree()
    {
    	return m_rand.nextInt(360);
    }
    
    public static int GetRandomBearingDegree(int currBearing, int maxBearing)
    {
    	int randBearing = 0;
    	// Returns a value in [currBearing, maxBearing). maxBearing must be greater than
    	// currBearing or nextInt throws IllegalArgumentException.
    	randBearing = currBearing + m_rand.nextInt(maxBearing-currBearing);
    	return randBearing;
    }
    
    public static int GetRandomDistance(int topLimit)
    {
    	// topLimit must be positive. The result lies in 0..topLimit-1.
    	return m_rand.nextInt(topLimit);
    }
    
    /***
     * This method gets bearing enum value and convert it to double value in degree.
     * @param bearingEnum
     * @return bearing degree if succeed 0 if not.
     */
    public static double GetBearingDegree(int bearingEnum)
    {
    	// UNKNOWN and unmatched values both map to 0, the same as N.
    	double brngDgr = 0;
    	
    	if (bearingEnum == Bearing.bearingEnum.N)
    		brngDgr = 0;
    	else if (bearingEnum == Bearing.bearingEnum.NE)
    		brngDgr = 45;
    	else if (bearingEnum == Bearing.bearingEnum.E)
    		brngDgr = 90;
    	else if (bearingEnum == Bearing.bearingEnum.SE)
    		brngDgr = 135;    	
    	else if (bearingEnum == Bearing.bearingEnum.S)
    		brngDgr = 180;
    	else if (bearingEnum == Bearing.bearingEnum.SW)
    		brngDgr = 225;
    	else if (bearingEnum == Bearing.bearingEnum.W)
    		brngDgr = 270;
    	else if (bearingEnum == Bearing.bearingEnum.NW)
    		brngDgr = 315;
    	else if (bearingEnum == Bearing.bearingEnum.UNKNOWN)
    		brngDgr = 0;  
    	else
    		brngDgr = 0;
    	
    	return brngDgr;
    }
    
    /**
     * Bearing from geopoint1 to geopoint2, rounded down to a multiple of 45 degrees
     * @param geoPoint1
     * @param geoPoint2
     * @return
     */
    public static double GetBearing(GeoPoint geoPoint1, GeoPoint geoPoint2)
    {
    	double lat1 = Math.toRadians(geoPoint1.GetLatitude());
    	double lat2 = Math.toRadians(geoPoint2.GetLatitude());
    	double lng = Math.toRadians(geoPoint2.GetLongitude() - geoPoint1.GetLongitude());
    	
    	double brng = Math.toDegrees(Math.atan2(Math.sin(lng)*Math.cos(lat2),Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(lng)));
    	
    	// atan2 gives -180..180. Adding 360 and taking % 360 moves it to 0..359, and the long
    	// division by 45 floors it to a sector: -10 becomes 350, then 315.
    	long x = Math.round(brng);
    	brng = (x + 360) % 360 / 45 * 45.0;
        return brng;
    }
    
    /***
     * Converts a degree value to the matching bearing enum value
     * @param degree
     * @return bearing enum value
     */
    public static int GetBearing(double degree)
    {
    	int bearing = Bearing.bearingEnum.UNKNOWN;
    	
    	// 45 degree sectors centred on each direction, so 350 maps to N. Negative degrees and
    	// values of 360.1 or more stay UNKNOWN.
    	if (0 > degree)
    		bearing = Bearing.bearingEnum.UNKNOWN;
    	else if (22.5 > degree)
    		bearing = Bearing.bearingEnum.N;
    	else if (67.5 > degree)
    		bearing = Bearing.bearingEnum.NE;
    	else if (112.5 > degree)
    		bearing = Bearing.bearingEnum.E;
    	else if (157.5 > degree)
    		bearing = Bearing.bearingEnum.SE;    	
    	else if (202.5 > degree)
    		bearing = Bearing.bearingEnum.S;
    	else if (247.5 > degree)
    		bearing = Bearing.bearingEnum.SW;
    	else if (292.5 > degree)
    		bearing = Bearing.bearingEnum.W;
    	else if (337.5 > degree)
    		bearing = Bearing.bearingEnum.NW;
    	else if (360.1 > degree)
    		bearing = Bearing.bearingEnum.N; 		
    		    	
    	return bearing;
    }
    
    /**
     * This function reduces digits after the decimal point to 10^-6
     * @param num
     * @return
     */
    public static double ReduceDigitsAfterPoint(double num)
    {
    	// The int cast truncates toward zero: 1.2345678 gives 1.234567 and -1.2345678 gives
    	// -1.234567. Above about 2147 the cast saturates, so this only suits coordinate-sized
    	// values.
    	double retNum = (int)(num * 1000000) / 1000000d;
    	return retNum;
    }
}
