/*
 * Serves a fixed list of report rows to JasperReports as a forward-only cursor. The constructor
 * loads the whole list once through ReportsDAO, passing the date range, interval and auth strings
 * straight on, and keeps it in data. next() then advances the shared index, and getFieldValue()
 * reads the named field from the row at that index. The engine must call next() and get true
 * before it asks for any field.
 */
package com.torrovo.nxj.bpm.reports;

import com.torrovo.nxj.bpm.reports.content.ReportContentBean;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ReportsDataSource implements JRDataSource 
{
   private ArrayList data;
   /**
    * Starts one before the first row so that the first next() lands on row 0; with two rows,
    * next() returns true at 0 and 1 and false at 2, and a getFieldValue() call made before any
    * next() asks the list for index -1 and throws.
    */
   private int index = -1; 
	   
   public ReportsDataSource(String retrieve, String dateFrom, String dateTo, String interval, String auth) 
   {
       ReportsDAO rdao = new ReportsDAO(retrieve);
       data = rdao.getSystemActivity(dateFrom, dateTo, interval, auth);
   }
   public boolean next() throws JRException 
   {
      	this.index++;
      	return (this.index < data.size());
   }
   public Object getFieldValue(JRField field) throws JRException 
   {	
	    // A field name that matches no branch falls through and yields null; the three counts are
	    // boxed as Long, and the durations come back as their preformatted label strings.
	    Object value = null;
	    ReportContentBean rb = new ReportContentBean();
	    String fieldName = field.getName();
	 
	    if("totalProcessStarted".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = new Long(rb.getTotalProcessStarted());
	    } 
	    else if("totalProcessCurrentlyRunning".equals(fieldName))
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = new Long(rb.getTotalProcessCurrentlyRunning());  
	    }
	    else if("totalProcessCompleted".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = new Long(rb.getTotalProcessCompleted()); 
	    }
	    else if("averageProcessDuration".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = rb.getAverageProcessDurationLabel(); 
	    }
	    else if("longestDuration".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = rb.getLongestDurationLabel(); 
	    }
	    else if("shortestDuration".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = rb.getShortestDurationLabel(); 
	    }
	    else if("processOwner".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = rb.getProcessOwner(); 
	    }
	    else if("processLabel".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = rb.getProcessLabel(); 
	    }
	    else if("dateRange".equals(fieldName)) 
	    {
	    	rb = (ReportContentBean) data.get(index);
		    value = rb.getDateRange(); 
	    }
	    return value;
    }
}
