/*
 * Serves a JasperReports report as HTML. The report parameter, defaulting to summary, selects a
 * compiled .jasper resource and a title. The optional datefrom, dateto and interval parameters are
 * read, and the report is filled from a ReportsDataSource built from them and the session's
 * authentication token. The export goes to a string buffer that is then written to the response.
 * Exported images go into a map kept in the session under IMAGES_MAP, with image URIs prefixed
 * images/. A JRException, including one for an unknown report name, is shown as an HTML page
 * holding the stack trace.
 */
package com.torrovo.nxj.bpm.reports;

import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalServlet;
import com.torrovo.nxj.bpm.reports.util.ReportDateFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

public class HtmlServlet extends PortalServlet {

	/**
	 * Fills the requested report and writes it out as HTML.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		ServletContext context = getServletConfig().getServletContext();

		// The content type is set before getWriter is called so the writer encodes with UTF-8.
		response.setContentType("text/html;charset=UTF-8");

		PrintWriter out = response.getWriter();

		try {
			String retrieve = "";

			if (request.getParameter("report") != null) {
				retrieve = request.getParameter("report"); // String to contain
															// the what report
															// is to be viewed.
			} else {
				retrieve = "summary"; // set the default report to be the
										// System Activity Summary.
			}

			String dateFrom = "";
			String dateTo = "";
			// interval defaults to daily and is passed to the data source unchecked.
			String interval = "daily";

			if (request.getParameter("interval") != null) {
				interval = request.getParameter("interval");
			}

			// Both dates are parsed inside one try. If datefrom fails, dateto is never read and
			// stays empty. If only dateto fails, the already formatted dateFrom is kept.
			try {
				if (request.getParameter("datefrom") != null) {
					dateFrom = ReportDateFormatter.getFormattedDate(request
							.getParameter("datefrom"));
				}
				if (request.getParameter("dateto") != null) {
					dateTo = ReportDateFormatter.getFormattedDate(request
							.getParameter("dateto"));
				}
			} catch (Exception x) {
				// an unparsable date leaves that end of the range open.
			}

			String reportTitle = ""; // The Title of the document.
			InputStream reportFile = null; // Jasper File object.

			// These are independent ifs on exact, case-sensitive names. A name matching none of
			// them leaves reportFile null.
			if (retrieve.equals("summary")) {
				reportFile = context
						.getResourceAsStream("/reports/SystemActivitySummary.jasper");
				reportTitle = "System Activity Summary";
			}

			if (retrieve.equals("process")) {
				reportFile = context
						.getResourceAsStream("/reports/SystemActivityByProcess.jasper");
				reportTitle = "System Activity By Process";
			}

			if (retrieve.equals("user")) {
				reportFile = context
						.getResourceAsStream("/reports/SystemActivityByUser.jasper");
				reportTitle = "System Activity By User";
			}

			if (retrieve.equals("date")) {
				reportFile = context
						.getResourceAsStream("/reports/ChartReport.jasper");
				reportTitle = "System Activity By Date";
			}

			if (retrieve.equals("aging")) {
				reportFile = context
						.getResourceAsStream("/reports/ProcessAging.jasper");
				reportTitle = "Process Aging";
			}

			// A resource that cannot be found also leaves reportFile null, so it gets the same
			// error as an unknown name.
			if (reportFile == null)
				throw new JRException("Unknown report: " + retrieve);
			JasperReport jasperReport = (JasperReport) JRLoader
					.loadObject(reportFile);
			// Fill parameter map.
			Map parameters = new HashMap();
			parameters.put("ReportTitle", reportTitle);
			// BaseDir receives the resource stream itself, not a path.
			parameters.put("BaseDir", reportFile);

			// The session must hold an Authentication under engine.authentication. If it does not,
			// the getToken call throws NullPointerException, which the JRException handler below
			// does not catch.
			JasperPrint jasperPrint = JasperFillManager.fillReport(
					jasperReport, parameters, new ReportsDataSource(retrieve,
							dateFrom, dateTo, interval, ((Authentication) request
									.getSession().getAttribute("engine.authentication")).getToken()));

			// Create a buffer for the output
			StringBuffer sbuffer = new StringBuffer();
			// Export report.
			JRHtmlExporter exporter = new JRHtmlExporter();
			// Each request puts a fresh images map into the session, replacing any earlier one.
			// The exporter fills it, and keeping it in the session leaves the images reachable
			// after this request.
			Map imagesMap = new HashMap();
			request.getSession().setAttribute("IMAGES_MAP", imagesMap);
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER,
					sbuffer);
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,
					"images/");

			// The whole page is built in memory before anything is written, so a failed export
			// sends only the error page.
			exporter.exportReport();

			out.println(sbuffer.toString());

		} catch (JRException e) {
			// display stack trace in the browser
			out.println("<html>");
			out.println("<head>");
			out.println("<title>JasperReports - System Activity Report</title>");
			out
					.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../stylesheet.css\" title=\"Style\">");
			out.println("</head>");
			out.println("<body bgcolor=\"white\">");
			out
					.println("<span class=\"bnew\">JasperReports encountered this error :</span>");
			out.println("<pre>");

			// The stack trace is printed inside the pre block so its line breaks survive in the
			// browser.
			e.printStackTrace(out);

			out.println("</pre>");

			out.println("</body>");
			out.println("</html>");
		}
	}

}
