/*
 * Static helpers for report beans: labels from the BPM engine, duration text, state tests on start
 * and stop date strings, rounding, and string defaults. The state tests treat an empty date string
 * as not set.
 */
package com.torrovo.nxj.bpm.reports.util;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.reports.content.ReportProcessBean;

import java.text.DecimalFormat;
import java.text.ParseException;

public class ReportBeanHelper {

	public static String getDefinitionLabel(String id, BPMProxy prx)
	{
		BPMObjectId pid=new BPMObjectId(id);
		try
		{
			// Two lookups happen here: the id resolves to a process instance, whose definition id
			// is then looked up to read the label. An engine error yields an empty string.
			com.torrovo.nxj.bpm.engine.processMediation.Process process = (com.torrovo.nxj.bpm.engine.processMediation.Process)prx.get(pid);
			process = (com.torrovo.nxj.bpm.engine.processMediation.Process)prx.get(process.getProcessDefinition());
			return process.getLabel();
		}
		catch(BPMProxyException e)
		{
		  e.printStackTrace();
		  return "";
		}
	}

	/**
	 * timeDiff is in seconds, as returned by ReportDateFormatter.getSecondsDiff. For 93784 it
	 * gives 1 day, 2 hours, 3 minutes and 4 seconds, printed as 01d:02h:03m:04s. Zero or negative
	 * parts print as 00, and days above 99 keep all their digits.
	 */
	public static String getDuration(long timeDiff) 
	{
		long SECS        = 1;
		long MINS        = 60;
		long HOURS       = MINS*60;
		long DAYS        = HOURS*24;
		long timeDays  = (timeDiff/DAYS);
		       timeDiff   = timeDiff%DAYS;
		long timeHours = (timeDiff/HOURS);
		       timeDiff   = timeDiff%HOURS;
		long timeMins  = (timeDiff/MINS);
		       timeDiff   = timeDiff%MINS;
		long timeSecs  = (timeDiff/SECS);
		
		String days="00";
		String hours="00";
		String mins="00";
		String secs="00";
		
		if (timeDays>0)
			days=Long.toString(timeDays);
		if (timeHours>0)
			hours=Long.toString(timeHours);
		if (timeMins>0)
			mins=Long.toString(timeMins);
		if (timeSecs>0)
			secs=Long.toString(timeSecs);
		
		if (days.length()==1)
			days="0"+days;
		if (hours.length()==1)
			hours="0"+hours;
		if (mins.length()==1)
			mins="0"+mins;
		if (secs.length()==1)
			secs="0"+secs;
			
		return days+"d:"+hours+"h:"+mins+"m:"+secs+"s";
	}
	
	public static boolean hasStarted(ReportProcessBean pb)
	{
		// getDateStarted must not return null; only an empty string counts as not started.
		if( !pb.getDateStarted().equals(""))
			return true ;
		else
			return false ;
	}
	

	public static boolean isCurrentlyRunning(ReportProcessBean pb)
	{
		if( !pb.getDateStarted().equals("") &&
			pb.getDateStopped().equals(""))
			return true ;
		else
			return false ;
	}
	

	public static boolean isCompleted(ReportProcessBean pb)
	{
		if( !pb.getDateStarted().equals("") && 
			!pb.getDateStopped().equals(""))
			return true ;
		else
			return false ;
	}
	public static double roundOff(double d)
	{
		// The value is formatted with at most two decimals and parsed back, so 3.14159 becomes
		// 3.14; if parsing fails, the input is returned unchanged.
		DecimalFormat df = new DecimalFormat("#.##"); 
		// Round to two decimals
		String after = df.format(d);
		// Convert
		try {
			Number rounded = df.parse(after); 
			d = rounded.doubleValue();
		} catch (ParseException e) {
		}
		return d;
	}
	
	public static String setACLType(String type)
	{
		// A non-numeric type throws NumberFormatException; codes other than 3, 4 and 5 map to a
		// single space.
		int intType = Integer.parseInt(type);
    	switch (intType) {
    	case 3: type = "User" ;break ;
    	case 4: type = "Title" ;break ; 
    	case 5: type = "Group" ;break ; 
    	default: type = " ";break ; 
    	}
	 return type; 
	}
	
	public static String setToDefault(String value)
	{
		// Null becomes Default User; any other value is only trimmed.
		if(value == null)
			value = "Default User";
		else
			value = value.trim();
		return value;
	}
	public static String trimNotNull(String value)
	{
		if(value == null)
			value = "";
		else
			value = value.trim();
		return value;
	}
}
