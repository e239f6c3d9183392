package com.torrovo.nxj.bpm.reports;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.util.JRTypeSniffer;

/**
 * Serves the images of the report that HtmlServlet exported last in this
 * session (session attribute IMAGES_MAP) at images/ beside HtmlServlet, where
 * the exported HTML asks for them. JasperReports' own ImageServlet takes the
 * name from a request parameter and the images from a JasperPrint in the
 * session, which HtmlServlet does not keep.
 */
public class ImageServlet extends HttpServlet {

	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Map imagesMap = (Map) request.getSession().getAttribute("IMAGES_MAP");
		byte[] imageData = imagesMap == null ? null : (byte[]) imagesMap
				.get(request.getPathInfo().substring(1));
		if (imageData == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(JRTypeSniffer.getImageMimeType(JRTypeSniffer
				.getImageType(imageData)));
		response.setContentLength(imageData.length);
		response.getOutputStream().write(imageData);
	}
}
