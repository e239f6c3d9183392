/*
 * Builds BPM report data from audit and event tables over JDBC, turning rows into
 * ReportProcessBean lists and, for activity reports, aggregating them into ReportContentBean rows.
 * getAuditTrailList assembles up to four parameterized queries over one connection, merges every
 * row into one list and sorts it by dateStarted. getSystemActivity loads a pluggable
 * BPMReportQuery by class name, runs its SQL and fills each bean's definition label through the
 * engine proxy. It then hands the beans to one aggregator chosen by the retrieve field. The
 * process, user and summary aggregators remove beans from the list they are given as they group
 * them, so the caller's list ends up emptied.
 */
package com.torrovo.nxj.bpm.reports;

import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalProperties;
import com.torrovo.nxj.bpm.reports.content.ReportContentBean;
import com.torrovo.nxj.bpm.reports.content.ReportProcessBean;
import com.torrovo.nxj.bpm.reports.util.DataSourceLookup;
import com.torrovo.nxj.bpm.reports.util.ReportBeanHelper;
import com.torrovo.nxj.bpm.reports.util.ReportDateFormatter;
import com.torrovo.nxj.bpm.reports.util.ReportSortBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportsDAO {
   
   /**
    * getSystemActivity calls equals on this, so it must be non-null there; a value matching none
    * of the five kinds leaves that report empty.
    */
   private String retrieve; // report kind: summary, process, user, date or aging
	
   
   /**
    * Leaves retrieve null, which suits getAuditTrailList (it never reads the field) but not
    * getSystemActivity.
    */
   public ReportsDAO()
   {
	
   }	
   
   /**
    * Sets the report kind that getSystemActivity dispatches on.
    */
   public ReportsDAO(String retrieve) {
       this.retrieve = retrieve;
   }
	
	/**
	 * Returns the merged, date-sorted audit events for the given process ids, or null after
	 * logging a SQLException. idList is dereferenced directly and must be non-null, while the
	 * policy and operand lists may be null or empty to skip their queries.
	 */
	public ArrayList getAuditTrailList(ArrayList idList, ArrayList policiesIdList, ArrayList operandsIdList) {
		
		int idListSize = idList.size();
		// A null optional list counts as size zero, so the loops below that use these sizes do
		// nothing for it.
		int policiesIdListSize = policiesIdList != null ? policiesIdList.size() : 0;
		int operandsIdListSize = operandsIdList != null ? operandsIdList.size() : 0;

		// Each "?" appended to a buffer is paired with exactly one add to its params list in the
		// same order, which is what lets bindParams bind by position.
		StringBuffer buf = new StringBuffer();
		ArrayList bufParams = new ArrayList();

		buf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.process_id, b.process_label ");
		buf.append(" FROM BPM_Event a, BPM_ProcessStarted b ");
		buf.append(" WHERE a.idx = b.idx AND b.process_id IN ( ");

		// For three ids this appends "?, ?, ?" and adds the three ids, converted with
		// String.valueOf, to bufParams.
		for (int i = 0; i < idListSize; i++){
			buf.append("?");
			bufParams.add(String.valueOf(idList.get(i)));
			if (i < idListSize - 1) buf.append(", ");
		}

		buf.append(") ");
		// The second SELECT repeats the same placeholders, so bufParams holds idList twice in a
		// row to match them; UNION ALL keeps every row from both tables.
		buf.append(" UNION ALL ");
		buf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.process_id, b.process_label ");
		buf.append(" FROM BPM_Event a, BPM_ProcessStopped b ");
		buf.append(" WHERE a.idx = b.idx AND b.process_id IN ( ");

		for (int i = 0; i < idListSize; i++) {
			buf.append("?");
			bufParams.add(String.valueOf(idList.get(i)));
			if (i < idListSize - 1) buf.append(", ");
		}

		buf.append(") ");

		// Status rows have a seventh column, status_label, so they cannot join the six-column
		// union in buf and get their own statement and params.
		StringBuffer statusbuf = new StringBuffer();
		ArrayList statusParams = new ArrayList();

		statusbuf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.process_id, b.process_label, b.status_label ");
		statusbuf.append(" FROM BPM_Event a, BPM_StatusAdded b ");
		statusbuf.append(" WHERE a.idx = b.idx AND b.process_id IN ( ");

		for (int i = 0; i < idListSize; i++) {
			statusbuf.append("?");
			statusParams.add(String.valueOf(idList.get(i)));
			if (i < idListSize - 1) statusbuf.append(", ");
		}

		statusbuf.append(") ");
		statusbuf.append(" UNION ALL ");
		statusbuf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.process_id, b.process_label, b.status_label ");
		statusbuf.append(" FROM BPM_Event a, BPM_StatusRemoved b ");
		statusbuf.append(" WHERE a.idx = b.idx AND b.process_id IN ( ");

		for (int i = 0; i < idListSize; i++) {
			statusbuf.append("?");
			statusParams.add(String.valueOf(idList.get(i)));
			if (i < idListSize - 1) statusbuf.append(", ");
		}

		statusbuf.append(") ");
		
		// ACL rows carry eight columns and match on object_id rather than process_id, again
		// needing a separate statement bound with the same ids.
		StringBuffer aclbuf = new StringBuffer();
		ArrayList aclParams = new ArrayList();
		
		aclbuf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.object_id, b.profile_type, b.profile_name, b.engine_role");
		aclbuf.append(" FROM BPM_Event a, BPM_AclUpdated b ");
		aclbuf.append(" WHERE a.idx = b.idx AND b.object_id IN ( ");

		for (int i = 0; i < idListSize; i++) {
			aclbuf.append("?");
			aclParams.add(String.valueOf(idList.get(i)));
			if (i < idListSize - 1) aclbuf.append(", ");
		}

		aclbuf.append(") ");
		
		
		// Policy rows have six columns, so they are unioned into buf; their values arrive under
		// the first SELECT's column names, process_id and process_label, which is how the first
		// read loop picks them up. Their params follow both id copies, matching placeholder order.
		if (policiesIdList != null && policiesIdList.size() > 0) {
			buf.append(" UNION ALL ");
			buf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.policy_id, b.policy_label");
			buf.append(" FROM BPM_Event a, BPM_PolicyExecuted b ");
			buf.append(" WHERE a.idx = b.idx AND b.policy_id IN ( ");

			for (int i = 0; i < policiesIdListSize; i++) {
				buf.append("?");
				bufParams.add(String.valueOf(policiesIdList.get(i)));
				if (i < policiesIdListSize - 1) buf.append(", ");
			}

			buf.append(") ");
		}
		
		StringBuffer operandbuf = new StringBuffer();
		ArrayList operandParams = new ArrayList();

		// operandbuf stays empty when no operand ids are given, which lets the empty check before
		// the operand query skip it.
		if (operandsIdList != null && operandsIdList.size() > 0) {
			operandbuf.append(" SELECT a.idx, a.event, a.event_date, a.username, b.operand_id, b.operand_label, b.index_value");
			operandbuf.append(" FROM BPM_Event a, BPM_OperandUpdated b ");
			operandbuf.append(" WHERE a.idx = b.idx");

			if (operandsIdListSize > 0) {
				operandbuf.append(" AND b.operand_id IN ( "); 
			}

			for (int i = 0; i < operandsIdListSize; i++) {

				// Unlike the other lists, operand ids are cast to String, so each entry must be a
				// String; they are trimmed before binding.
				String tempValue = ReportBeanHelper.trimNotNull((String) operandsIdList.get(i));
				operandbuf.append("?");
				operandParams.add(tempValue);
				if (i < operandsIdListSize - 1) operandbuf.append(", ");
			}

			operandbuf.append(") ");
		}

		// Collects beans from every query in the order they run; the final sort orders them by
		// date.
		ArrayList atList = new ArrayList();
		
		PreparedStatement s = null;
		ResultSet result = null;
		// Opened outside the try, so the finally block below closes it on both the normal and the
		// SQLException path.
		Connection connection = DataSourceLookup.openConnection();
		try {
			

			s = connection.prepareStatement(buf.toString());
			bindParams(s, bufParams);
			result = s.executeQuery();
			ReportProcessBean pb;

			while (result.next()) {
				pb = new ReportProcessBean();
				pb.setProcessId(ReportBeanHelper.trimNotNull(result.getString("process_id")));
				pb.setProcessLabel(ReportBeanHelper.trimNotNull(result.getString("process_label")));
				// Every event's date is stored as dateStarted, which is the sort key used at the
				// end.
				pb.setDateStarted(ReportDateFormatter.setDateToDefaultFormat(result.getTimestamp("event_date")));
				pb.setUserName(ReportBeanHelper.setToDefault(result.getString("username")));
				pb.setEvent(ReportBeanHelper.trimNotNull(result.getString("event")));
				pb.setIdx(ReportBeanHelper.trimNotNull(result.getString("idx")));
				atList.add(pb);
			}

			
			// The statement and result are closed before the next query reuses the result
			// variable.
			result.close();
			s.close();

			PreparedStatement sStatus = connection.prepareStatement(statusbuf.toString());
			bindParams(sStatus, statusParams);
			result = sStatus.executeQuery();

			while (result.next()) {
				pb = new ReportProcessBean();
				pb.setProcessId(ReportBeanHelper.trimNotNull(result.getString("process_id")));
				pb.setProcessLabel(ReportBeanHelper.trimNotNull(result.getString("process_label")));
				pb.setDateStarted(ReportDateFormatter.setDateToDefaultFormat(result.getTimestamp("event_date")));
				pb.setUserName(ReportBeanHelper.setToDefault(result.getString("username")));
				pb.setEvent(ReportBeanHelper.trimNotNull(result.getString("event")));
				pb.setIdx(ReportBeanHelper.trimNotNull(result.getString("idx")));
				pb.setStatusLabel(ReportBeanHelper.trimNotNull(result.getString("status_label")));
				atList.add(pb);
			}


			result.close();
			sStatus.close();

			if (ReportBeanHelper.trimNotNull(aclbuf.toString()).length() > 0) {
							PreparedStatement sAcl = connection.prepareStatement(aclbuf.toString());
							bindParams(sAcl, aclParams);
							result = sAcl.executeQuery();

							while (result.next()) {
								// ACL rows have no process id or label; the raw profile type is
								// mapped through setACLType before being stored.
								pb = new ReportProcessBean();
								pb.setDateStarted(ReportDateFormatter.setDateToDefaultFormat(result.getTimestamp("event_date")));
								pb.setUserName(ReportBeanHelper.setToDefault(result.getString("username")));
								pb.setEvent(ReportBeanHelper.trimNotNull(result.getString("event")));
								pb.setAclProfileName(ReportBeanHelper.trimNotNull(result.getString("profile_name")));
								pb.setAclProfileType(ReportBeanHelper.setACLType(ReportBeanHelper.trimNotNull(result.getString("profile_type"))));
								pb.setAclProfileRole(ReportBeanHelper.trimNotNull(result.getString("engine_role")));
								atList.add(pb);
							}

							result.close();
							sAcl.close();
			}

			// Runs only when operand ids were supplied, since operandbuf is otherwise left empty.
			if (ReportBeanHelper.trimNotNull(operandbuf.toString()).length() > 0) {
				PreparedStatement sOperand = connection.prepareStatement(operandbuf.toString());
				bindParams(sOperand, operandParams);
				result = sOperand.executeQuery();

				while (result.next()) {
					pb = new ReportProcessBean();
					pb.setDateStarted(ReportDateFormatter.setDateToDefaultFormat(result.getTimestamp("event_date")));
					pb.setUserName(ReportBeanHelper.setToDefault(result.getString("username")));
					pb.setEvent(ReportBeanHelper.trimNotNull(result.getString("event")));
					pb.setOperandLabel(ReportBeanHelper.trimNotNull(result.getString("operand_label")));
					pb.setOperandValue(ReportBeanHelper.trimNotNull(result.getString("index_value")));
					pb.setOperandId(ReportBeanHelper.trimNotNull(result.getString("operand_id")));
					atList.add(pb);
				}
				result.close();
				sOperand.close();
			}
			
			// After this close the variable is nulled, so the finally block receives null on the
			// normal path instead of this connection a second time.
			DataSourceLookup.closeConnection(connection);
			connection = null;
			
			// Interleaves started, stopped, policy, status, ACL and operand events into a single
			// ascending timeline.
			atList = (ArrayList) ReportSortBean.sortAscending(atList, "dateStarted");
			
			return atList;

		} catch (SQLException e) {
			log.error(e);
			// Callers must tell this null apart from an empty list, which means the queries
			// succeeded and matched nothing.
			return null;
		}
		finally {
		       DataSourceLookup.closeConnection(connection);
           }
	}

	// binds the collected values to the placeholders in order
	private void bindParams(PreparedStatement ps, ArrayList params) throws SQLException {
		// JDBC parameter indexes start at 1, hence i + 1; every value is bound as a String.
		for (int i = 0; i < params.size(); i++) {
			ps.setString(i + 1, (String) params.get(i));
		}
	}

	/**
	 * Splits the range into consecutive daily, weekly or monthly buckets and returns one row of
	 * counts and durations per bucket, scanning the whole list for each bucket without modifying
	 * it. Both dates arrive in the "yyyy-MM-dd HH:mm:ss.S" form in the portal time zone.
	 */
	private ArrayList getReportListByDate(ArrayList pbList, String dateFrom, String dateTo, String interval) {
		SimpleDateFormat sdf = ReportDateFormatter.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", new PortalProperties().getTimeZone());
		// Converts both dates to ReportDateFormatter's default format; if a parse fails the stack
		// trace is printed and the remaining strings go on unconverted, so a later ParseException
		// ends the method with whatever buckets were built.
		try{
			 Date tempDate = sdf.parse(dateFrom);
			 dateFrom = ReportDateFormatter.setDateToDefaultFormat(tempDate);
			 tempDate = sdf.parse(dateTo);
			 dateTo = ReportDateFormatter.setDateToDefaultFormat(tempDate);
		}
		catch(ParseException e1)
		{
			e1.printStackTrace();
		}
		ArrayList rbList = new ArrayList();
		try {

			
			String firstDate = dateFrom;
			String secondDate = "";
			int daysToAdd = 0;
			int monthsToAdd = 0;

			// interval must be non-null; any value other than these three leaves both steps zero,
			// giving zero buckets and an empty list.
			if (interval.equals("daily")) {
				daysToAdd = 1;
			}

			if (interval.equals("weekly")) {
				daysToAdd = 7;
			}

			if (interval.equals("monthly")) {
				monthsToAdd = 1;
			}

			// Seconds divided by 86400 gives days as a double, for example 1,252,800 seconds is
			// 14.5 days.
			double dateDiff = ReportDateFormatter.getSecondsDiff(dateFrom, dateTo) / 86400.0; //Convert to days
			int rangeInt = 0;
			
			if (daysToAdd != 0) {
			    // Weekly over 14.5 days gives ceil(14.5 / 7) = ceil(2.07) = 3 buckets, the last
			    // one running past dateTo.
			    rangeInt = (int) Math.ceil(dateDiff / daysToAdd);
			} else if (monthsToAdd != 0) {
			    // The bucket count treats a month as 30 days, so 14.5 days yields one bucket,
			    // while each bucket's end comes from addDaysToDate with monthsToAdd.
			    rangeInt = (int) Math.ceil(dateDiff / 30);
			}
	
	
			int processStarted = 0;
			int processCurrentlyRunning = 0;
			int processCompleted = 0;
			double averageProcessDuration = 0;
			double longestDuration = 0;
			double shortestDuration = 0;
			double tempStore = 0;
			ReportContentBean rb;
			ReportProcessBean pb;
		        

			
            // Each pass covers firstDate to secondDate, and secondDate becomes the next firstDate,
            // so the buckets run back to back with no gaps.
            for (int i = 0; i< rangeInt; i++)
			{

				processStarted = 0;
				processCurrentlyRunning = 0;
				processCompleted = 0;
				averageProcessDuration = 0;
				longestDuration = 0;
				shortestDuration = 0;
				int ctr=0;

				
				int pbCount = pbList.size();
				
				secondDate = ReportDateFormatter.addDaysToDate(daysToAdd, monthsToAdd, firstDate);

			    for (int j = pbCount-1; j >= 0; j--) {
					pb = (ReportProcessBean) pbList.get(j);					
					int ctrWithin=1;											
					
					// A bean belongs to a bucket by its start date alone, whatever its stop date.
					if(ReportDateFormatter.isWithinDate(firstDate, secondDate, pb.getDateStarted()))					
					{					  						
					   if (ReportBeanHelper.hasStarted(pb))
					   	processStarted++;

					   if (ReportBeanHelper.isCurrentlyRunning(pb))
					   	processCurrentlyRunning++;
					
					   // ctr and processCompleted rise together, and ctr is the divisor for the
					   // average, so only completed processes affect durations.
					   if (ReportBeanHelper.isCompleted(pb)) {
						   ctr++;
				   		   processCompleted++;
					   	   tempStore = ReportDateFormatter.getSecondsDiff(pb.getDateStarted(), pb.getDateStopped());
						   averageProcessDuration += tempStore;
						
						   if (tempStore > longestDuration)
						   	longestDuration = tempStore;
						
						   // Zero doubles as "no shortest yet", so the first completed duration
						   // always replaces it.
						   if (tempStore < shortestDuration || shortestDuration == 0)
							shortestDuration = tempStore;
					   }

					   ctrWithin++;
					}
				}
				
				rb = new ReportContentBean();
								
				String fromDate = firstDate;
				String toDate = secondDate; 
				
				// Each of the four checks covers one combination of empty and non-empty ends, so
				// exactly one label is set, with an empty end shown as open-ended text.
				if(fromDate.equals("")&&(!toDate.equals("")))
					rb.setDateRange(" Any Past Date to " + toDate);
				if((!fromDate.equals(""))&&(toDate.equals("")))
					rb.setDateRange(fromDate + " to Current Date ");
				
				if(fromDate.equals("")&&(toDate.equals("")))
					rb.setDateRange(" Any Past Date to Current Date ");
				if((!fromDate.equals(""))&&(!toDate.equals("")))
					rb.setDateRange(fromDate + "\n to " + toDate);
																		
                                                                               					
				if (ctr != 0)
				{					
  				   // The label averages seconds: completed durations of 3600 and 7200 seconds give
  				   // 5400 seconds passed to getDuration.
  				   rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(averageProcessDuration / ctr)));
				   // The numeric average is in whole days and truncates the day total before
				   // dividing: a 129,600-second total (1.5 days) over 2 becomes 1 / 2 = 0.
				   rb.setAverageProcessDuration((long) (averageProcessDuration / 86400) / ctr);
				 }else {
	               // With nothing completed the running total is still 0, so both label and value
	               // come out as zero.
	               rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration(0L));
				   rb.setAverageProcessDuration((long) averageProcessDuration);
				 }

				 rb.setLongestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(longestDuration)));
				 rb.setShortestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(shortestDuration)));
									
 				 // The cast applies before the division, so this is whole days truncated: 90,000
 				 // seconds becomes 1.
 				 rb.setLongestDuration((long) ReportBeanHelper.roundOff(longestDuration)/86400);
				 rb.setShortestDuration((long) ReportBeanHelper.roundOff(shortestDuration)/86400);
				 rb.setTotalProcessCompleted(processCompleted);
				 rb.setTotalProcessCurrentlyRunning(processCurrentlyRunning);
				 rb.setTotalProcessStarted(processStarted);
				 rbList.add(rb);				 				
				 firstDate = secondDate;			
			
			} 
			
		} catch (ParseException pe) {
			log.error("ReportsDAO parsing error: " + pe);
		}

		return rbList;
	}

	/**
	 * Returns one row per distinct user name, removing each user's beans from pbList as they are
	 * counted. The group key is taken from the last remaining bean, and scanning backwards keeps
	 * removals from shifting indexes not yet visited.
	 */
	private ArrayList getReportListByUser(ArrayList pbList) {

		   ArrayList rbList = new ArrayList();

           try {
			String userName = "";
			int processStarted = 0;
			int processCurrentlyRunning = 0;
			int processCompleted = 0;
			double averageProcessDuration = 0;
			double longestDuration = 0;
			double shortestDuration = 0;
			double tempStore = 0;
			ReportContentBean rb;
			ReportProcessBean pb;
			
			int pbListSize = pbList.size();
			
			// Runs at most once per bean, but each pass consumes a whole group, so once the list
			// is empty later passes add nothing.
			for (int i = 0; i< pbListSize; i++)  {
				userName = "";
				processStarted = 0;
				processCurrentlyRunning = 0;
				processCompleted = 0;
				averageProcessDuration = 0;
				longestDuration = 0;
				shortestDuration = 0;
		        int ctr=0;
						
				if ( pbList.size() > 0 )
				{
					int pbCount = pbList.size();
				
				     for (int j = pbCount-1; j >= 0; j--) {
				    	
						pb = (ReportProcessBean) pbList.get(j);					

						if (userName.equals("")) {
							userName = pb.getUserName();
						}

						if (userName.equals(pb.getUserName())) {
							if (ReportBeanHelper.hasStarted(pb))
							    processStarted++;

							if (ReportBeanHelper.isCurrentlyRunning(pb))
							    processCurrentlyRunning++;
														

							if (ReportBeanHelper.isCompleted(pb)) {
								ctr++;
								processCompleted++;
								tempStore = ReportDateFormatter.getSecondsDiff(pb.getDateStarted(), pb.getDateStopped());
								averageProcessDuration += tempStore;

								if (tempStore > longestDuration)
									longestDuration = tempStore;

								if (tempStore < shortestDuration || shortestDuration == 0)
									shortestDuration = tempStore;
							}
							
							// Removal marks the bean as counted, so the next outer pass starts a
							// new group from whatever remains.
							pbList.remove(j);	
						}
					} // end of inner for loop

					rb = new ReportContentBean();
					rb.setProcessOwner(userName);

					if (ctr != 0)
					{					
					   rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(averageProcessDuration / ctr)));
					   // The cast binds to the total before integer division, so this average
					   // stays in seconds, unlike the day-based values in the date and summary
					   // reports: 5401 seconds over 2 gives 2700.
					   rb.setAverageProcessDuration((long) averageProcessDuration / ctr);
					 }else {
		               rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration(0L));
					   rb.setAverageProcessDuration((long) averageProcessDuration);
					 }

					rb.setLongestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(longestDuration)));
					rb.setShortestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(shortestDuration)));
					rb.setTotalProcessCompleted(processCompleted);
					rb.setTotalProcessCurrentlyRunning(processCurrentlyRunning);
					rb.setTotalProcessStarted(processStarted);
					rbList.add(rb);
				}				
			}
		} catch (ParseException pe) {
			log.error("ReportsDAO parsing error: " + pe);
		}

		return rbList;
	}

	/**
	 * Groups beans by definition label rather than user, the same way as getReportListByUser, and
	 * stores the label through setProcessOwner. It also consumes pbList.
	 */
	private ArrayList getReportListByProcess(ArrayList pbList) {

		   ArrayList rbList = new ArrayList();

           try {
			String processDef = "";
			int processStarted = 0;
			int processCurrentlyRunning = 0;
			int processCompleted = 0;
			double averageProcessDuration = 0;
			double longestDuration = 0;
			double shortestDuration = 0;
			double tempStore = 0;
			ReportContentBean rb;
			ReportProcessBean pb;
			
			int pbListSize = pbList.size();
			
			for (int i = 0; i< pbListSize; i++)  {
				processDef = "";
				processStarted = 0;
				processCurrentlyRunning = 0;
				processCompleted = 0;
				averageProcessDuration = 0;
				longestDuration = 0;
				shortestDuration = 0;
		        int ctr=0;
										
				if ( pbList.size() > 0 )
				{
					int pbCount = pbList.size();
				
				     for (int j = pbCount-1; j >= 0; j--) {
				    	
						pb = (ReportProcessBean) pbList.get(j);					

						if (processDef.equals(""))
						{
							processDef = pb.getDefinitionLabel();
						}
						// Only beans with the current label are counted and removed; the others
						// wait for a later outer pass.
						if (processDef.equals(pb.getDefinitionLabel()))
						{
							if (ReportBeanHelper.hasStarted(pb))
							    processStarted++;

							if (ReportBeanHelper.isCurrentlyRunning(pb))
							    processCurrentlyRunning++;
														

							if (ReportBeanHelper.isCompleted(pb)) {
								ctr++;
								processCompleted++;
								tempStore = ReportDateFormatter.getSecondsDiff(pb.getDateStarted(), pb.getDateStopped());
								averageProcessDuration += tempStore;

								if (tempStore > longestDuration)
									longestDuration = tempStore;

								if (tempStore < shortestDuration || shortestDuration == 0)
									shortestDuration = tempStore;
							}
							
							pbList.remove(j);	
						}
					} // end of inner for loop

					rb = new ReportContentBean();
					rb.setProcessOwner(processDef);

					if (ctr != 0)
					{					
					   rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(averageProcessDuration / ctr)));
					   // As in the user report, this is integer seconds, not days.
					   rb.setAverageProcessDuration((long) averageProcessDuration / ctr);
					 } else {
		               rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration(0L));
					   rb.setAverageProcessDuration((long) averageProcessDuration);
					 }

					rb.setLongestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(longestDuration)));
					rb.setShortestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(shortestDuration)));
					rb.setTotalProcessCompleted(processCompleted);
					rb.setTotalProcessCurrentlyRunning(processCurrentlyRunning);
					rb.setTotalProcessStarted(processStarted);
					rbList.add(rb);
				}				
			}
		} catch (ParseException pe) {
			log.error("ReportsDAO parsing error: " + pe);
		}

		return rbList;
	}

	
    /**
     * Returns report rows of the kind set in retrieve, an empty list when the query class cannot
     * be loaded, or null after logging a parse, SQL or portal error.
     */
    public ArrayList getSystemActivity(String dateFrom, String dateTo, String interval, String auth) {
        
        String queryClassStr = DataSourceLookup.getQueryClass();
        
        BPMReportQuery reportQuery;
        
        try {
            // The class name comes from DataSourceLookup.getQueryClass(); newInstance needs a
            // public no-argument constructor.
            Class queryClazz = Class.forName(queryClassStr);
            
            reportQuery = (BPMReportQuery)queryClazz.newInstance();
        } catch (ClassNotFoundException e1) {
            log.error("BPM report Query class not found: " + queryClassStr);
            return new ArrayList();
        } catch (InstantiationException e1) {
            log.error("Unable to instantiate Report Query class: " + queryClassStr);
            return new ArrayList();
        } catch (IllegalAccessException e1) {
            log.error("Unauthorized to instantiate Query Class: " + queryClassStr);
            return new ArrayList();
        }
        
        // The dates are handed to the query class to build the SQL text, and the statement is run
        // without bound parameters.
        String strQueryStatement = reportQuery.createSystemActivitySQL(dateFrom, dateTo);
		
	if (log.isDebugEnabled()) {
		log.debug("Report sql: "+ strQueryStatement);
	}
        
        ArrayList rbList = new ArrayList();
        ArrayList pbList = new ArrayList();

		PreparedStatement ps = null;
		ResultSet result = null;
		
        Connection connection = DataSourceLookup.openConnection();
		    try {
				// The auth token must be set before the read loop, because getDefinitionLabel
				// queries this proxy once per row.
				BPMProxy engineProxy = DataSourceLookup.getBPMProxy();
				engineProxy.setAuthToken(auth);

				ps = connection.prepareStatement(strQueryStatement);
				result = ps.executeQuery();
				ReportProcessBean pb;

				// Starts at the current time, so with no rows the fallback start date is now.
				String possibleDateFrom = ReportDateFormatter.setDateToDefaultFormat(new Date());

				while (result.next()) {
					pb = new ReportProcessBean();
					pb.setProcessId(ReportBeanHelper.trimNotNull(result.getString("process_id")));
					pb.setProcessLabel(ReportBeanHelper.trimNotNull(result.getString("process_label")));
					pb.setDateStarted(ReportDateFormatter.setDateToDefaultFormat(result.getTimestamp("datestarted")));
					pb.setDateStopped(ReportDateFormatter.setDateToDefaultFormat(result.getTimestamp("datestopped")));
					pb.setUserName(ReportBeanHelper.setToDefault(result.getString("username")));
					// The definition label comes from the engine for each process id;
					// getReportListByProcess groups on it.
					pb.setDefinitionLabel(ReportBeanHelper.getDefinitionLabel(result.getString("process_id"), engineProxy));
					
					pbList.add(pb);

					// keep the earliest start date seen so far
					if(ReportDateFormatter.isBefore(pb.getDateStarted(), possibleDateFrom))
						possibleDateFrom = pb.getDateStarted();					
				}
				// in the form of the request's dates, which getReportListByDate parses
				possibleDateFrom = ReportDateFormatter.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", new PortalProperties().getTimeZone())
					.format(ReportDateFormatter.getDateDefaultValue(possibleDateFrom));
				
				// Summary, process and user reports use the dates only through the SQL; date and
				// aging both go through getReportListByDate with interval.
				if (retrieve.equals("summary")) {
					rbList = getSystemSummary(pbList);
					}
                                else if (retrieve.equals("process")) {
					rbList = getReportListByProcess(pbList);
					}
				
				else if (retrieve.equals("user")) {
					rbList = getReportListByUser(pbList);
				}

				else if (retrieve.equals("date")) {
					// check if date from is empty
					if(dateFrom.equals(""))
						dateFrom = possibleDateFrom;
					// An empty dateFrom is replaced by the earliest start date, already put into
					// the form getReportListByDate parses; dateTo is passed on as given.
					rbList = getReportListByDate(pbList, dateFrom, dateTo, interval);
				}

				else if (retrieve.equals("aging")) {					
					// check if date from is empty
					if(dateFrom.equals(""))
						dateFrom = possibleDateFrom;
					rbList = getReportListByDate(pbList, dateFrom, dateTo, interval);
				}
				// rbList is returned here before the finally block below releases the result,
				// statement and connection.
				return rbList;
			} catch (ParseException e) {
				// These failures return null, unlike class-loading failures above, which return an
				// empty list.
				log.error(e);
				return null;
			} catch (SQLException sqle) {
				log.error("ReportsDAO SQL error: " + sqle);
				return null;
			}
            catch (PortalException pe) {
            	log.error(pe);
            	return null;
            }
			finally {
	            // Closes in reverse order of opening; the helpers ignore nulls and swallow close
	            // errors so they cannot replace the outcome.
	            closeResult(result);
	            closeStatement(ps);   
	            DataSourceLookup.closeConnection(connection);
			}
    }

	
	/**
	 * Returns a single row totalling every bean, or no row for an empty list. The inner loop
	 * removes every bean unconditionally, so only the first outer pass finds anything.
	 */
	private ArrayList getSystemSummary(ArrayList pbList) {

		   ArrayList rbList = new ArrayList();

           try {
			int processStarted = 0;
			int processCurrentlyRunning = 0;
			int processCompleted = 0;
			double averageProcessDuration = 0;
			double longestDuration = 0;
			double shortestDuration = 0;
			double tempStore = 0;
			ReportContentBean rb;
			ReportProcessBean pb;
			
			int pbListSize = pbList.size();
			
				
			for (int i = 0; i< pbListSize; i++)
			{					
				processStarted = 0;
				processCurrentlyRunning = 0;
				processCompleted = 0;
				averageProcessDuration = 0;
				longestDuration = 0;
				shortestDuration = 0;
		        int ctr=0;
		        				
				if ( pbList.size() > 0 )
				{
					int pbCount = pbList.size();
				    for (int j = pbCount-1; j >= 0; j--) {    
						pb = (ReportProcessBean) pbList.get(j);					
							
							if (ReportBeanHelper.hasStarted(pb))
							    processStarted++;

							if (ReportBeanHelper.isCurrentlyRunning(pb))
							    processCurrentlyRunning++;

							if (ReportBeanHelper.isCompleted(pb)) {
								ctr++;
								processCompleted++;
								tempStore = ReportDateFormatter.getSecondsDiff(pb.getDateStarted(), pb.getDateStopped());
								averageProcessDuration += tempStore;
								
								if (tempStore > longestDuration)
									longestDuration = tempStore;

								if (tempStore < shortestDuration || shortestDuration == 0)
									shortestDuration = tempStore;
							}
							
							// Removing every bean empties pbList, which is why later outer passes
							// skip at the size check.
							pbList.remove(j);	
					} 
					
					rb = new ReportContentBean();
					
					if (ctr != 0)
					{					
					   rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(averageProcessDuration / ctr)));
					   // Same whole-day arithmetic as the date report: the day total is truncated
					   // first, then divided by the completed count.
					   rb.setAverageProcessDuration((long) (averageProcessDuration / 86400) / ctr);
					 } else {
		               rb.setAverageProcessDurationLabel(ReportBeanHelper.getDuration(0L));
					   rb.setAverageProcessDuration((long) averageProcessDuration);
					 }

					rb.setLongestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(longestDuration)));
					rb.setShortestDurationLabel(ReportBeanHelper.getDuration((int) ReportBeanHelper.roundOff(shortestDuration)));
					rb.setTotalProcessCompleted(processCompleted);
					rb.setTotalProcessCurrentlyRunning(processCurrentlyRunning);
					rb.setTotalProcessStarted(processStarted);
					rbList.add(rb);
				}				
			}
		} catch (ParseException pe) {
			log.error("ReportsDAO parsing error: " + pe);
		}

		
		return rbList;
	}
	
	
    /**
     * Swallows SQLException so cleanup in a finally block cannot throw over a result already
     * chosen.
     */
    private void closeStatement(PreparedStatement ps) {
        try {
            if (ps != null) ps.close();
        }
        catch (SQLException e) {
        }
    }
    
    private void closeResult(ResultSet rs) {
        try {
            if (rs != null) rs.close();
        }
        catch (SQLException e) {
        }
    }
    
    /**
     * Shared by every instance; it is used by the error paths that return null or an empty list.
     */
    private static Log log =LogFactory.getLog(ReportsDAO.class);
 
}
