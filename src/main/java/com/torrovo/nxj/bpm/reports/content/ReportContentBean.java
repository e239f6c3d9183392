/*
 * Carries one row of aggregated process activity for the report: three process counts, three
 * durations held both as numbers and as display labels, and an owner, a process label and a date
 * range. ReportsDataSource casts each list element to this type and reads the counts, the labels
 * and the three descriptive strings through the getters.
 */
package com.torrovo.nxj.bpm.reports.content;

public class ReportContentBean
{
	private long totalProcessStarted;
	private long totalProcessCurrentlyRunning;
	private long totalProcessCompleted;
	/**
	 * ReportsDataSource reads none of these three numbers and shows the matching label fields
	 * instead, so the report text depends on the labels being set alongside them.
	 */
	private long averageProcessDuration;
	private long longestDuration;
	private long shortestDuration;
	
	private String averageProcessDurationLabel;
	private String longestDurationLabel;
	private String shortestDurationLabel;
	
	/**
	 * Owner, process label and date range go to the report as plain strings, and a null stays
	 * null.
	 */
	private String processOwner;
	private String processLabel;
	private String dateRange;
	
	/**
	 * Parameters run as six longs and then six strings in a fixed order; swapping two of the same
	 * type, such as the started and completed counts, still compiles and silently puts each value
	 * in the wrong field.
	 */
	public ReportContentBean(long totalProcessStarted, long totalProcessCurrentlyRunning, long totalProcessCompleted, long averageProcessDuration,
	                         long longestDuration, long shortestDuration, String averageProcessDurationLabel, String longestDurationLabel, 
	                         String shortestDurationLabel, String processOwner, String processLabel, String dateRange)
	{
	  this.totalProcessStarted = totalProcessStarted;
	  this.totalProcessCurrentlyRunning = totalProcessCurrentlyRunning;
	  this.totalProcessCompleted = totalProcessCompleted;
	  this.averageProcessDuration = averageProcessDuration;
	  this.longestDuration = longestDuration;
	  this.shortestDuration = shortestDuration;
	
	  this.averageProcessDurationLabel = averageProcessDurationLabel;
	  this.longestDurationLabel = longestDurationLabel;
	  this.shortestDurationLabel = shortestDurationLabel;
	
	  this.processOwner = processOwner;
	  this.processLabel = processLabel;
	  this.dateRange = dateRange;
	}
	/**
	 * Leaves every count and duration at 0 and every string at null until the setters run, so
	 * ReportsDataSource would box zero counts and return null labels.
	 */
	public ReportContentBean()
	{
	}
	
	/**
	 * Setters store values unchanged, with no range check, so negative counts or durations pass
	 * through exactly as given.
	 */
	public void setTotalProcessStarted(long totalProcessStarted)
	{
	  this.totalProcessStarted = totalProcessStarted;
	}
	public void setTotalProcessCurrentlyRunning(long totalProcessCurrentlyRunning)
	{
	  this.totalProcessCurrentlyRunning = totalProcessCurrentlyRunning;
	}
	public void setTotalProcessCompleted(long totalProcessCompleted)
	{
	  this.totalProcessCompleted = totalProcessCompleted;
	}
	public void setAverageProcessDuration(long averageProcessDuration)
	{
	  this.averageProcessDuration = averageProcessDuration;
	}
	public void setLongestDuration(long longestDuration)
	{
	  this.longestDuration = longestDuration;
	}
	public void setShortestDuration(long shortestDuration)
	{
	  this.shortestDuration = shortestDuration;
	}
	public void setAverageProcessDurationLabel(String averageProcessDurationLabel)
	{
	  this.averageProcessDurationLabel = averageProcessDurationLabel;
	}
	public void setLongestDurationLabel(String longestDurationLabel)
	{
	  this.longestDurationLabel = longestDurationLabel;
	}
	public void setShortestDurationLabel(String shortestDurationLabel)
	{
	  this.shortestDurationLabel = shortestDurationLabel;
	}
	public void setProcessOwner(String processOwner)
	{
	  this.processOwner = processOwner;
	}
	public void setProcessLabel(String processLabel)
	{
	  this.processLabel = processLabel;
	}
	public void setDateRange(String dateRange)
	{
	  this.dateRange = dateRange;
	}

   
	public long getTotalProcessStarted()
	{
	  return this.totalProcessStarted;
	}
	public long getTotalProcessCurrentlyRunning()
	{
	  return this.totalProcessCurrentlyRunning;
	}
	public long getTotalProcessCompleted()
	{
	  return this.totalProcessCompleted;
	}
	public long getAverageProcessDuration()
	{
	  return this.averageProcessDuration;
	}
	public long getLongestDuration()
	{
	  return this.longestDuration;
	}
	public long getShortestDuration()
	{
	  return this.shortestDuration;
	}
	public String getAverageProcessDurationLabel()
	{
	  return this.averageProcessDurationLabel;
	}
	public String getLongestDurationLabel()
	{
	  return this.longestDurationLabel;
	}
	public String getShortestDurationLabel()
	{
	  return this.shortestDurationLabel;
	}
	public String getProcessOwner()
	{
	  return this.processOwner;
	}
	public String getProcessLabel()
	{
	  return this.processLabel;
	}
	public String getDateRange()
	{
	  return this.dateRange;
	}
}
