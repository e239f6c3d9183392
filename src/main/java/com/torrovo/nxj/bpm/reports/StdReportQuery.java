/*
 * Produces the same two-branch system activity query as SQLBaseReportQuery, written with plain
 * length() and a typed NULL timestamp. Completed processes come from joining start and stop events
 * on process_id. UNION ALL then appends every started process that has no stop record and keeps
 * all rows without removing duplicates.
 */
package com.torrovo.nxj.bpm.reports;

public class StdReportQuery implements BPMReportQuery
{	
   	public StdReportQuery()    
    {		
    }
    
    /* queries */
	public String createSystemActivitySQL(String dateFrom, String dateTo)
	{
		StringBuffer buf = new StringBuffer(640);
		buf.append(" SELECT b.process_id, b.process_label,");
		buf.append(" a.event_date AS datestarted, c.event_date AS datestopped,");
		buf.append(" a.username FROM ");						   
		buf.append(" BPM_Event a, BPM_ProcessStarted b,");	
		buf.append(" BPM_Event c, BPM_ProcessStopped d ");	
		buf.append(" WHERE b.idx = a.idx AND d.idx = c.idx ");
		buf.append(" AND b.process_id = d.process_id ");				
		
		if(dateFrom != null && !dateFrom.equals(""))
		{
			buf.append(" AND a.event_date > '").append(dateFrom.replace("'", "''")).append("'");
		}
		if(dateTo != null && !dateTo.equals(""))
		{
			buf.append(" AND a.event_date < '").append(dateTo.replace("'", "''")).append("'");
		}		
		
		buf.append(" AND length(b.process_id) <= 40 ");
	
		buf.append(" UNION ALL "); 
	
		buf.append(" SELECT b.process_id, b.process_label, ");
		buf.append(" a.event_date AS datestarted, cast(null as timestamp) AS datestopped, ");     /* running processes have no stop date */
		buf.append(" a.username "); 
		buf.append(" FROM BPM_Event a, BPM_ProcessStarted b "); 
		buf.append(" WHERE b.idx = a.idx AND b.process_id NOT IN " ); 
		buf.append(" (SELECT process_id FROM BPM_ProcessStopped ) " ); 
		
		// These bounds attach to the outer WHERE after the NOT IN subquery closes, so the running
		// branch is filtered on its start date just like the first branch, with strict comparisons
		// at both ends.
		if(dateFrom != null && !dateFrom.equals(""))
		{
			buf.append(" AND a.event_date > '").append(dateFrom.replace("'", "''")).append("'");
		}
		if(dateTo != null && !dateTo.equals(""))
		{
			buf.append(" AND a.event_date < '").append(dateTo.replace("'", "''")).append("'");
		}
		
		buf.append(" AND length(b.process_id) <= 40 "); 	
	
		return buf.toString();
	}
}
