/*
 * Parses, formats, compares and shifts report date strings. Most methods go through
 * getDateDefaultFormat, an ISO-like pattern whose zone is the portal time zone when one is
 * configured, so strings produced here are read back in the same zone. A new formatter is built on
 * each call, so no formatter state is shared between callers.
 */
package com.torrovo.nxj.bpm.reports.util;

import com.torrovo.nxj.bpm.portal.util.PortalProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ReportDateFormatter {

	public static String addDaysToDate(int daysToAdd,int monthsToAdd,String date) throws ParseException{
			SimpleDateFormat dateFormat =  getDateDefaultFormat();
			Date startDate = dateFormat.parse(date);
			GregorianCalendar calStart = new GregorianCalendar(); 			
			calStart.setTime(startDate); 	
			// Days are added before months, so a month end reached by the day step is then clamped
			// by the month step; adding months first can give a different day.
			calStart.add(Calendar.DATE, daysToAdd);
			calStart.add(Calendar.MONTH,monthsToAdd);
				
			Date myDate = calStart.getTime();
			
			String newDate = setDateToDefaultFormat(myDate);
			return newDate ;
		}
	
	public static SimpleDateFormat createSimpleDateFormat(String format, String timezone){
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		// A null or empty timezone leaves the JVM default zone in place.
		if (timezone != null && !timezone.equalsIgnoreCase("")){
			formatter.setTimeZone(TimeZone.getTimeZone(timezone));
		}
		return formatter;
	}
	
	public static SimpleDateFormat getDateDefaultFormat(){
		PortalProperties pp = new PortalProperties();
		// The quoted Z matches a literal character and is not read as a zone offset.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		if (!ReportBeanHelper.trimNotNull(pp.getTimeZone()).equalsIgnoreCase("")){
			formatter.setTimeZone(TimeZone.getTimeZone(pp.getTimeZone()));
		}
		return formatter;
	}
	 
	public static Date getDateDefaultValue(Date date)
	{
		long lDate = date.getTime();
		Date tempDate = new Date(lDate);
		SimpleDateFormat sdf = getDateDefaultFormat();
		// Formatting and reparsing drops milliseconds, because the pattern stops at seconds.
		String tempStrDate = sdf.format(tempDate);
		return getDateDefaultValue(tempStrDate);
	}
	
	public static Date getDateDefaultValue(String strDate)
	{
		try {
			// A null or empty string yields the start of the first day of 1970 in the JVM default
			// zone instead of null; an unparsable string yields null.
			if(strDate != null && !strDate.equals(""))
			{
				SimpleDateFormat sdf = getDateDefaultFormat();
				return sdf.parse(strDate);
			}
			else
			{
				GregorianCalendar cal = new GregorianCalendar();
				cal.clear();
				cal.set(cal.YEAR, 1970);
				cal.set(cal.MONTH,0);
				cal.set(cal.DATE,1);
				SimpleDateFormat sdf = getDateDefaultFormat();
				return sdf.parse(sdf.format(cal.getTime()));
			}
		} catch (ParseException pe) {
			pe.printStackTrace();
			return null ;
		}
	}
		
	public static long getSecondsDiff(String start, String end) throws ParseException{
		SimpleDateFormat dateFormat = getDateDefaultFormat();
		Date startDate = dateFormat.parse(start);
		Date endDate = dateFormat.parse(end);
		long startTime = startDate.getTime();
		long endTime = endDate.getTime();
		// Integer division truncates toward zero, and the result is negative when end precedes
		// start.
		long seconds = (endTime - startTime)/1000;
		return seconds ;
	}
	
	public static String getFormattedDate(String strDate) throws ParseException{
		// The input is month/day/year text in the portal zone and is returned in the default
		// format; null input throws.
		if( ! strDate.equals("")) {
			SimpleDateFormat sdf = createSimpleDateFormat("MM/dd/yyyy", new PortalProperties().getTimeZone());
			Date dateValue = sdf.parse(strDate);
			return setDateToDefaultFormat(dateValue);
		}
		else
			return "";
	}

	public static boolean isBefore(String firstDate, String secondDate) throws ParseException{
		SimpleDateFormat dateFormat = getDateDefaultFormat();
		Date startDate = dateFormat.parse(firstDate);
		GregorianCalendar calStart = new GregorianCalendar(); 			
		calStart.setTime(startDate); 	
		
		Date endDate = dateFormat.parse(secondDate);
		GregorianCalendar calEnd = new GregorianCalendar(); 			
		calEnd.setTime(endDate); 
		// The comparison is strict, so equal dates give false.
		if(calStart.before(calEnd))
			return true;
		else
			return false;
		}	
	
	public static boolean isWithinDate(String firstDate, String secondDate ,String date) throws ParseException{
		
		SimpleDateFormat dateFormat = getDateDefaultFormat();
		Date startDate = dateFormat.parse(firstDate);
		
		
		Date endDate = dateFormat.parse(secondDate); 
		
		Date myDate = dateFormat.parse(date);
				
		long longStartDate = startDate.getTime();
		long longEndDate = endDate.getTime();
		long longMyDate = myDate.getTime();
		// Both bounds are inclusive.
		if((longMyDate >= longStartDate)  && (longMyDate <= longEndDate))
			return true;
		else
			return false;
		}


	public static String setDateToDefaultFormat(String strDate)
	{
		String tempDate = "" ;
		try {
		  // Parsing and reformatting normalizes the string; an unparsable value gives an empty
		  // string.
		  Date date = getDateDefaultFormat().parse(strDate);
		  tempDate = setDateToDefaultFormat(date);
		} catch (ParseException e) {
		    System.out.println("Error in setting date to default format method " + e);
		}
		return tempDate ;
	}
	
	
	public static String setDateToDefaultFormat(Date date)
	{
		String strDate = "";
		// A null date gives an empty string.
		if(date != null)
		{
		   long lDate = date.getTime();
		   SimpleDateFormat  sdf = getDateDefaultFormat();
		   Date tempDate = new Date(lDate);
		   strDate =  sdf.format(tempDate);
		}
		return strDate;  
	}
	
	
	
	
}
