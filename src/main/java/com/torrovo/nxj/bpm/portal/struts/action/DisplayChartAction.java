/*
 * Renders a vertical bar chart of process counts as a JPEG and streams it back as the response
 * body. Request parameters choose the report type, the date range, the bucket interval and an
 * optional page refresh. ReportsDAO rows are folded into a category dataset, and the chart is
 * saved through ServletUtilities into the portal's attachment temp directory. That file is then
 * copied to the response. The chart must be saved before the file lookup, because the lookup uses
 * the name the save returns.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.jrefinery.chart.ChartFactory;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.axis.HorizontalCategoryAxis;
import com.jrefinery.chart.axis.NumberAxis;
import com.jrefinery.chart.axis.ValueAxis;
import com.jrefinery.chart.plot.CategoryPlot;
import com.jrefinery.data.DefaultCategoryDataset;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalProperties;
import com.torrovo.nxj.bpm.reports.ReportsDAO;
import com.torrovo.nxj.bpm.reports.ServletUtilities;
import com.torrovo.nxj.bpm.reports.content.ReportContentBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Returns a chart in JPEG format.
 *
 */
public class DisplayChartAction extends AuthorizedAction {
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// With no authentication the user is sent to the login forward before any parameter is
		// read.
		Authentication auth = getUserAuthentication(request);
		if (auth == null) {
			return mapping.findForward("login");
		}
		String tempDateFrom = request.getParameter("dateFrom");
		String tempDateTo		= request.getParameter("dateTo");
		String type	 				= request.getParameter("report");
		String title				=	request.getParameter("title");
		String refreshInterval = request.getParameter("refreshInterval");
		String durationInterval = request.getParameter("durationInterval");
		
		String dateFrom = null;
		String dateTo = null;
		
		try {
			// Defaults apply only when a parameter is absent; an empty string is kept as it is.
			if(type == null) type = "summary";
			if(title == null) title	= "System Activity Summary";
			if(durationInterval == null) durationInterval = "monthly";
		
			try {
				// Dates are trimmed and reformatted, and a missing date stays null when it reaches
				// the DAO; any parse failure becomes a PortalException carrying the cause's text.
				if(tempDateFrom != null) dateFrom = ServletUtilities.getFormattedDate(tempDateFrom.trim());
				if(tempDateTo != null) dateTo = ServletUtilities.getFormattedDate(tempDateTo.trim());
			} catch (Exception e) {
				throw new PortalException("Could not parse date "+e);
			}
			
			HttpSession session	= request.getSession();
			String filename			= "";
			// Only the "date" and "aging" branches below add values, so any other report type,
			// including the default "summary", reaches the chart with an empty dataset.
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			
			/**
			 * Generate system activity in date chart
			 */
			if (type.equals("date")) {
				title = "System Activity By Date";
				String series1 = "Total Process Started";
				String series2 = "Total Process Currently Running";
				String series3 = "Total Process Completed";
				// Each bean is one date bucket: its date range becomes the category and its three
				// totals become three bars in that category, one per series.
				ArrayList data = new ReportsDAO(type).getSystemActivity(dateFrom, dateTo, durationInterval, auth.getToken());
		    for (int i = 0; i < data.size(); i++) {
		    	ReportContentBean rb = (ReportContentBean)data.get(i);
 		      dataset.addValue(rb.getTotalProcessStarted(), series1, rb.getDateRange());
 		      dataset.addValue(rb.getTotalProcessCurrentlyRunning(), series2, rb.getDateRange());
 		      dataset.addValue(rb.getTotalProcessCompleted(), series3, rb.getDateRange());
		    }
			}
			
			/**
			 * Generate Process Aging Chart
			 */
			if (type.equals("aging")) {
				title = "Process Aging";
				String series1 = "Total Process Currently Running";
				// Uses the same DAO query as the date report but plots only the running count, so
				// there is one bar per date bucket.
				ArrayList data = new ReportsDAO(type).getSystemActivity(dateFrom, dateTo, durationInterval, auth.getToken());
		    for (int i = 0; i < data.size(); i++) {
		    	ReportContentBean rb = (ReportContentBean)data.get(i);
 		      dataset.addValue(rb.getTotalProcessCurrentlyRunning(), series1, rb.getDateRange());
		    }
			}
			
			/**
			 * Let's make the chart
			 */
			JFreeChart chart = ChartFactory.createVerticalBarChart(
					title,				//title
					"Date Interval",	//categoryAxisLabel
					"No. of Processes",	//valueAxisLabel
					dataset,			//dataset
					true,				//legend
					true,			//tooltips
					false			//urls
			);

			
			chart.setBackgroundPaint(new java.awt.Color(0xBBBBDD));
			
			CategoryPlot plot = chart.getCategoryPlot();
			// Value labels are drawn on the bars; integer tick units keep the axis in whole
			// process counts, and the 10% upper margin leaves room above the tallest bar for its
			// label.
			plot.setValueLabelsVisible(true);
					
			HorizontalCategoryAxis domainAxis = (HorizontalCategoryAxis)plot.getDomainAxis();
			domainAxis.setSkipCategoryLabelsToFit(true);
			
			ValueAxis rangeAxis = plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			rangeAxis.setUpperMargin(0.10);
			
			// The chart is saved at 950x515 pixels using the session, and the returned name is
			// then resolved against the attachment temp directory.
			filename = ServletUtilities.saveChartAsJPEG(chart, 950, 515, session);
			if(filename == null) throw new ServletException("Parameter 'filename' must be supplied");
			
			PortalProperties portalProperties = new PortalProperties();
			// Every ".." sequence is stripped from the returned name before it is joined to the
			// attachment temp directory.
			filename = ServletUtilities.searchReplace(filename, "..", "");
			File file = new File(portalProperties.getAttachmentTempDir(), filename);
			
			if (!file.exists()) throw new ServletException("File '" +  file.getAbsolutePath() +  "' does not exist");
			
			response.setContentType("image/pjpeg");
			// The header length comes from the file's size cast to int.
			response.setContentLength((int) file.length());
			// The Refresh header is sent only when the trimmed value is all digits, so " 30 "
			// sends "30", while "30s" or an empty value sends no header.
			if (refreshInterval != null && refreshInterval.trim().matches("\\d+")) {
				response.setHeader("Refresh", refreshInterval.trim());
			}
			
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				OutputStream outStream = response.getOutputStream();
				// The response stream is wrapped in a buffer unless it is already buffered.
				if(!(outStream instanceof BufferedOutputStream)) outStream = new BufferedOutputStream(outStream);
				
				// copying binary file here
				byte[] buf = new byte[8192];
				try {
					// read returns -1 at end of file, which ends the loop; the finally block
					// closes the input even if a write fails.
					int n = in.read(buf);
					while(n >= 0) {
						outStream.write(buf, 0, n);
						n = in.read(buf);
					}
				} finally {
					// once done, close input stream
					in.close();
				}
				// The flush pushes out any bytes still held by the buffered wrapper.
				outStream.flush();
		} catch (Exception e) {
			// Any failure above, including the ServletExceptions thrown here, is rethrown as a
			// PortalException whose message holds the original exception's text.
			throw new PortalException("Error in Displaying Chart "+e);
		}
		// Returning null tells Struts the response has already been written, so no forward
		// follows.
		return null;
	}
}
