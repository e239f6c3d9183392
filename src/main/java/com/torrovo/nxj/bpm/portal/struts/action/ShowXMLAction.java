/*
 * Checks that the caller is logged in, queries the BPM engine for the process named by the "id"
 * request parameter, and forwards to the "viewXML" view with a content bean built from that
 * process. A missing id, a failed query or an id with no matching process in the result each store
 * a localized PortalException under "engine.error" and forward to "error". An engine response of
 * SC_GONE means the session expired, so the user is sent to "login" instead.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessBeanFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action gets the XML content of a specified Process
 */
public class ShowXMLAction extends AuthorizedAction {
    /**
     * Query the requested process and forward to the XML view of its content
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {

	// get current user
	Authentication auth = getUserAuthentication(request);

	// Check if we object is expired (user not logged in)
	if (auth == null) {
	    return mapping.findForward("login");
	}

	String processId = request.getParameter("id");

	// Only a missing parameter is rejected here; an id that matches nothing is caught by the null
	// check after the query.
	if (processId == null) {
	    String msg = Localizer.localizeWithParams(PortalLocale
		    .getInstance(), "BPMPortalErrors", "error.noObjectId.fmt",
		    Localizer.localize(PortalLocale.getInstance(),
			    "BPMPortalErrors", "label.process.txt"));
	    request.setAttribute("engine.error",
		    new PortalException(msg));
	    return mapping.findForward("error");
	}

	QueryCriteria criteria = getQueryFactory().buildBasicCriteria(
		processId);

	BPMObjects objects = null;

	try {
	    // Query failures are split by response code: HTTP 410 (SC_GONE) means the session expired
	    // and goes to the login page, and any other code goes to the error page.
	    objects = queryBPM(criteria, auth);
	} catch (BPMProxyException e) {

	    // Check if we object is expired (user not logged in)
	    if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
		return mapping.findForward("login");
	    }

	    String msg = Localizer.localize(PortalLocale.getInstance(),
		    "BPMPortalErrors", "error.getProcessList.txt");
	    request.setAttribute("engine.error",
		    new PortalException(msg, e));
	    return mapping.findForward("error");
	}

	// The process is picked out of the result by the requested id; null means the engine returned
	// no process with that id.
	Process process = objects.getProcess(new BPMObjectId(processId));

	if (process == null) {
	    String msg = Localizer.localizeWithParams(PortalLocale
		    .getInstance(), "BPMPortalErrors", "error.getObject.fmt",
		    Localizer.localize(PortalLocale.getInstance(),
			    "BPMPortalErrors", "label.process.txt"),
		    processId);
	    request.setAttribute("engine.error",
		    new PortalException(msg));
	    return mapping.findForward("error");
	}

	// The factory gets the user's proxy so it can build the content bean from both the process and
	// the other returned objects; the view reads that bean from the "process" attribute.
	ProcessBeanFactory beanBuilder = new ProcessBeanFactory(
		getProxy(auth));

	request.setAttribute("process", beanBuilder.createProcessContent(
		process, objects));

	return mapping.findForward("viewXML");
    }
}
