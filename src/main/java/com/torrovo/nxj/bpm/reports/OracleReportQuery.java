package com.torrovo.nxj.bpm.reports;

public class OracleReportQuery implements BPMReportQuery {


	/**
	 * This is specific for the native Oracle Query.
	 */
	public String createSystemActivitySQL(String dateFrom, String dateTo) {
		// Two SELECTs are joined by UNION ALL: stopped processes with their stop event, then
		// started processes with no stop record. Both halves must keep the same column count and
		// order.
		StringBuffer buf = new StringBuffer();
		// First Query to retrieve the processes that have been completed or
		// stopped.
		buf.append(" SELECT b.process_id, b.process_label,");
		buf.append(" a.event_date AS datestarted,");
		buf.append(" c.event_date AS datestopped, a.username ");
		buf.append(" FROM BPM_Event a, BPM_ProcessStarted b,");
		buf.append(" BPM_Event c, BPM_ProcessStopped d ");
		buf.append(" WHERE b.idx = a.idx AND d.idx = c.idx ");
		buf.append(" AND b.process_id = d.process_id ");

		// The range check has the Date column converted to a String Value
		// and compared to the Value passed in.
		if (dateFrom != null && !dateFrom.equals("")) {
			// This is a text comparison. It orders chronologically only when the passed value uses
			// the same zero-padded year-month-day hour:minute:second layout. Quotes are doubled so
			// the value stays inside the literal.
			buf
					.append(" AND TO_CHAR(a.event_date, 'YYYY-MM-DD HH24:MI:SS') > '")
					.append(dateFrom.replace("'", "''")).append("'");
		}

		if (dateTo != null && !dateTo.equals("")) {
			buf
					.append(" AND TO_CHAR(a.event_date, 'YYYY-MM-DD HH24:MI:SS') < '")
					.append(dateTo.replace("'", "''")).append("'");
		}

		// Only process ids of at most 40 characters are reported; the second branch repeats the
		// limit.
		buf.append(" AND length(b.process_id) <= 40 ");
		buf.append(" UNION ALL ");
		// This is the query to retrieve the processes that are still running.
		buf.append(" SELECT b.process_id, b.process_label, ");
		// This NULL takes its type from the datestopped column of the first branch.
		buf.append(" a.event_date AS datestarted, NULL AS datestopped, ");
		buf.append(" a.username ");
		buf.append(" FROM BPM_Event a, BPM_ProcessStarted b ");
		buf.append(" WHERE b.idx = a.idx AND b.process_id NOT IN ");
		buf.append(" (SELECT process_id FROM BPM_ProcessStopped ) ");

		if (dateFrom != null && !dateFrom.equals("")) {
			buf
					.append(" AND TO_CHAR(a.event_date, 'YYYY-MM-DD HH24:MI:SS') > '")
					.append(dateFrom.replace("'", "''")).append("'");
		}

		if (dateTo != null && !dateTo.equals("")) {
			buf
					.append(" AND TO_CHAR(a.event_date, 'YYYY-MM-DD HH24:MI:SS') < '")
					.append(dateTo.replace("'", "''")).append("'");
		}

		buf.append(" AND length(b.process_id) <= 40 ");

		return buf.toString();
	}

}
