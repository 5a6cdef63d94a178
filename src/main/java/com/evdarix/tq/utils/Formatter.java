package com.evdarix.tq.utils;

import com.evdarix.tq.consts.Consts;

/**
 * Static helpers that turn durations, distances and counts into display strings.
 */
public class Formatter 
{
	private static final int BILLION = 1000000000;
	private static final int MILLION = 1000000;
	private static final int THOUSAND = 1000;
	
	/***
	 * This function converts the time[in seconds] Elapsed (s) 
	 * to a string that formatted in HH:MM:SS format
	 * @param elapsed - time in seconds
	 * @return string in format of HH:MM:SS
	 */
	public static String ConvertElapsedTimeToString(long elapsed)
	{
		// Seconds split into hours, minutes and seconds with no day wrap: 3725 gives "01:02:05"
		// and 90000 gives "25:00:00".
		long seconds = (long)(elapsed % 60);
		long min = (elapsed /= 60);
		long minutes = (long)(min % 60);
		long hours = (min /= 60);
		
		String elapsedTimeFormated = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		return elapsedTimeFormated;
	}
	
	/***
	 * This function converts the time[in seconds] Elapsed (s) 
	 * to a days string when at least one day elapsed,
	 * otherwise to a string that formatted in HH:MM:SS format
	 * @param elapsed - time in seconds
	 * @return days string or string in format of HH:MM:SS
	 */
	public static String ConvertElapsedTimeWithDaysToString(long elapsed)
	{
		long seconds = (long)(elapsed % 60);
		long min = (elapsed /= 60);
		long minutes = (long)(min % 60);
		long hours = (min /= 60);
		// Here "days" holds the hour within the current day (0-23) and elapsedTimeInDays the whole
		// days, so 90000 s returns Consts.ONE_DAY and 172800 s returns "2" + Consts.DAYS.
		long days = (long)(hours % 24);
		long elapsedTimeInDays = (hours /= 24);
		
		if(elapsedTimeInDays > 0)
		{
			return elapsedTimeInDays == 1 ? Consts.ONE_DAY: elapsedTimeInDays + Consts.DAYS;
		}
		String elapsedTimeFormated = String.format("%02d:%02d:%02d", days, minutes, seconds); 
		return elapsedTimeFormated;
	}
	
	/**
	 * Compact form without seconds, and "" for anything under a minute. 93780 s gives "1d 2h 3m".
	 */
	public static String ConvertElapsedTimeWithDaysToStringForChat(long elapsed)
	{
		long min = (elapsed /= 60);
		long minutes = (long)(min % 60);
		long hours = (min /= 60);
		long days = (long)(hours % 24);
		long elapsedTimeInDays = (hours /= 24);
		
		String retVal = "";
		if(elapsedTimeInDays > 0)
		{
			// With whole days and zero hours the minutes are dropped, so 86520 s gives "1d", not
			// "1d 0h 2m".
			if(days == 0)
			{
				retVal = String.format("%dd", elapsedTimeInDays);
			}
			else
			{
				if(minutes == 0){
					retVal = String.format("%dd %dh", elapsedTimeInDays, days);
				}
				else{
					retVal = String.format("%dd %dh %dm", elapsedTimeInDays, days, minutes);
				}
			}
		}
		else if(days > 0)
		{
			if(minutes == 0)
			{
				retVal = String.format("%dh", days);
			}
			else
			{
				retVal = String.format("%dh %dm", days, minutes); 
			}
			
		}
					
		else if(minutes > 0)
		{
			retVal = String.format("%dm", minutes);
		}
		else{
			retVal = "";
		}
		return retVal;
	}

	
	/***
	 * This function convert time (s) to string that formatted in (h/m/s)
	 * @param elapsed - time in seconds
	 * @return string in format [h/m/s]
	 */
	public static String ConvertElapsedTimeWithMoreToString(long elapsed)
	{
		StringBuilder sb = new StringBuilder();
		
		String retVal = "";
		long seconds = (long)(elapsed % 60);
		long min = (elapsed /= 60);
				
		// Also catches negative input, which stays in the seconds form.
		if(min <= 0)
		{
			sb.append(seconds);
			retVal = sb.append(Consts.MORE_SECONDS).toString();
			return retVal;
		}
		
		long minutes = (long)(min % 60);
		long hours = (min /= 60);
		
		if(hours <= 0)
		{
			if(minutes < 10)
			{
				sb.append("0").append(minutes);
			}
			else
				sb.append(minutes);
			
			sb.append(":");
			
			if(seconds < 10)
			{
				sb.append("0").append(seconds);
			}
			else
			{
				sb.append(seconds);
			}

			sb.append(Consts.MORE_MINUTES);
			
			return sb.toString();
		}
		
		if(hours < 10)
		{
			sb.append("0").append(hours);
		}
		else
			sb.append(hours);
		
		sb.append(":");
		
		if(minutes < 10)
		{
			sb.append("0").append(minutes);
		}
		else
			sb.append(minutes);
		
		sb.append(":");
		
		if(seconds < 10)
		{
			sb.append("0").append(seconds);
		}
		else
			sb.append(seconds);
		
		sb.append(Consts.MORE_HOURS);
		
		return sb.toString();
	}
	
	/***
	 * This function converts the time[in seconds] Elapsed (s) 
	 * to a string that formatted in HH:MM:SS or MM:SS or SS format.
	 * This function present string object that can be presented on the timer object
	 * @param elapsed - time in seconds
	 * @return string in format of HH:MM:SS
	 */
	public static String ConvertElapsedTimeToTimerString(long elapsed)
	{
		long seconds = (long)(elapsed % 60);
		long min = (elapsed /= 60);
		long minutes = (long)(min % 60);
		long hours = (min /= 60);
		
		if(hours > 0)
		{
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
		
		// Leading zero units are left out: 3725 gives "01:02:05", 65 gives "01:05" and 5 gives
		// "05".
		return minutes > 0 ? String.format("%02d:%02d", minutes, seconds) : String.format("%02d", seconds);
	}
	
	/***
	 * This function converts the distance in KM or M and then converts it to string
	 * @param distance - distance in meters
	 * @return string in the format of XX m or XX.XXkm
	 */
	public static String ConvertDistanceToString(int distance)
	{
		String distanceStr = "";
		if(distance >= THOUSAND)
		{
			double d = (double)(distance/(double)THOUSAND);
			
			// From 100 km up the value is truncated to whole kilometres (123456 gives "123 KM");
			// below that it keeps two decimals (12340 gives "12.34 KM"). String.format uses the
			// default locale, so the decimal mark may be a comma.
			if(d >= 100.0)
			{
				distanceStr = String.valueOf((int) d) + " KM";
			}
			else
			{
				distanceStr = String.format("%.2f", (distance / (double)THOUSAND)) + " KM";
			}
		}
		else
		{
			distanceStr = distance + " M";
		}
		
		return distanceStr;
	}
	
	public static CharSequence ConvertDistanceToStringForChat(int distance) {
		String distanceStr;
		
		// Always in kilometres, even under 1000 m: 500 gives "0.50 KM".
		double d = (double)(distance/(double)THOUSAND);
			
			if(d >= 100.0)
			{
				distanceStr = String.valueOf((int) d) + " KM";
			}
			else
			{
				distanceStr = String.format("%.2f", (distance / (double)THOUSAND)) + " KM";
			}
		
		return distanceStr;
	}

	
	/***
	 * This function converts the distance in KM or M
	 * @param distance - distance in meters
	 * @return string in the format of x m or x.xx km
	 */
	public static String ConvertDistanceToFullString(int distance)
	{
		String distanceStr = "";
		if(distance >= THOUSAND)
		{
			// No whole-kilometre cut at 100 km here: 123456 gives "123.46" + KILOMETERS.
			distanceStr = String.format("%.2f", distance / (double)THOUSAND) + Consts.KILOMETERS;
		}
		else
		{
			distanceStr = distance + Consts.METERS;
		}
		
		return distanceStr;
	}
	
	/*
	 * function in the xp format that use case: 
	 * X > 999 999 999   -----> x.xx B
	 * X > 999 999       -----> x.xx M
	 * Else the regular number
	 */
	public static String ConvertXpToString(int xP)
	{
		// XP has no K band, so 999999 is shown in full.
		if(xP < MILLION)
		{
			return String.valueOf(xP); 
		}
		
		if(xP < BILLION)
		{
			return formatNumber(xP, MILLION);
		}
		
		// An int tops out near 2.15 billion, so this band covers at most "2.15 B".
		return String.format("%.2f B", (xP/(float)BILLION));
	}
	
	/*
	 * function in the amount format that use case: 
	 * X > 999 999 999   -----> x.xx B
	 * X > 999 999       -----> x.xx M
	 * X > 999     -----> x.xx K
	 * Else the regular number
	 */
	public static String ConvertAmountToString(int amount)
	{
		if(amount < THOUSAND)
		{
			return String.valueOf(amount); 
		}
		if(amount < MILLION)
		{
			return formatNumber(amount, THOUSAND);
		}
		
		if(amount < BILLION)
		{
			return formatNumber(amount, MILLION);
		}
		
		return String.format("%.2f B", (amount/(float)BILLION));
	}
	
	/**
	 * Only THOUSAND and MILLION are passed in; any other base gets no suffix.
	 */
	private static String baseToString(int base)
	{
		switch(base)
		{
		case THOUSAND: return " K";
		case MILLION: return " M";
		}
		
		return "";
	}
	
	/**
	 * Fewer decimals as the value grows: 1234 gives "1.23 K", 12345 gives "12.3 K", and 123456
	 * gives "123 K", truncated. base*100 with MILLION is 100000000, which still fits an int.
	 */
	private static String formatNumber(int amount, int base)
	{
		String baseStr = baseToString(base);
		
		if(amount < base*10)
		{
			return String.format("%.2f" + baseStr, (amount/(double)base));
		}
		if(amount < base*100)
		{
			return String.format("%.1f" + baseStr, (amount/(double)base));
		}
		
		return String.format("%d" + baseStr, (long)(amount/(double)base));
	}
}
