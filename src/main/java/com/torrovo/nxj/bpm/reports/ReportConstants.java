/*
 * Holds shared string constants for the reporting code: property file names, property keys for the
 * audit data source, proxy type, front desk URL and report query class, the two proxy type values,
 * a request parameter name and a date pattern.
 */
package com.torrovo.nxj.bpm.reports;

public class ReportConstants {
	
	public static final String JNDI_PROPERTIES = "jndi.properties";
	public static final String PORTAL_PROPERTIES = "Portal.properties";
	public static final String AUDIT_DS_NAME = "audit.ds.name";
	public static final String PROXY_TYPE = "proxy.type";
	public static final String EJB_PROXY = "EJB";	    // EJB Server being used.
	public static final String XML_PROXY = "XML";	    // XML Files are being used.
	public static final String FRONTDESK_URL = "frontdesk.url";
	public static final String REPORT_QUERY = "com.oakgrove.reports.queryReportClass";
	public static final String PARAM_PROCESS_ID = "processId";
	public static final String PARAM_GRAPH_DATE_FORMAT = "MM/dd/yyyy";

}
