package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.reports.content.ReportContextBean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implements the logic required for generating portal reports.
 */
public class ReportRouterAction extends AuthorizedAction {
	private static Log log = LogFactory.getLog(ReportRouterAction.class);

	/**
	 * Missing report, title and page values are replaced with defaults so the report bean always
	 * gets all three. This action always ends on the reportGraph forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ActionForward action = null;
		Authentication auth = getUserAuthentication(request);
		// Unauthenticated requests go to login before any parameter is read.
		if (auth == null) {
			action = mapping.findForward("login");
			return action;
		}

		// retrieving the parameters from the request
		String type = request.getParameter("report");
		String title = ActionUtil.getParameter(request, "title");
		String page = request.getParameter("page");

		try {
			// if the user didn't provide the value of report type, it used
			// system summary
			if (type == null) {
				type = "summary";
			}
			// If the user didn't provide the value of title, use the
			// system activity summary title
			if (title == null) {
				title = "System Activity Summary";
			}
			// if the user didn't provided the page number, pass page=0
			if (page == null) {
				page = "0";
			}
			String generate = "";

			// The reportFile attribute is set only when a generate parameter is present; otherwise
			// it stays absent from the request.
			if (request.getParameter("generate") != null) {
				generate = ActionUtil.getParameter(request, "generate");
				request.setAttribute("reportFile", generate);
			}

			ReportContextBean rcb = new ReportContextBean();
			rcb.setTitle(title);
			rcb.setType(type);
			rcb.setPage(page);

			request.setAttribute("reportContextBean", rcb);

		} catch (Exception e) {
			log.error("Error in ReportRouterServlet " + e);
		}
		// Also reached after the catch, so a failure is only logged and still forwards to
		// reportGraph, possibly without a reportContextBean.
		action = mapping.findForward("reportGraph");

		return action;
	}
}
