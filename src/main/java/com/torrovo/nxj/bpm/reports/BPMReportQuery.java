package com.torrovo.nxj.bpm.reports;

/**
 * This interface defines the basic method to interact with the different RDBMS to retrieve 
 * data for Reports.
 */
public interface BPMReportQuery {
	
	/**
	 * Builds the database specific system activity query, a union of the
	 * stopped processes and the processes that are still running.
	 * 
	 * @param dateFrom The Date that starts the report
	 * @param dateTo The Date that ends the report
	 * @return a bounded string of the bounded dates using SQL.
	 */
	public String createSystemActivitySQL(String dateFrom, String dateTo);
}
