/*
 * Loads a process definition by id, or by label when no id is given, and prepares the beans a
 * start page needs: an optional instance title, the process with its work items, and sorted field
 * sets built from the "operandDisplaySpecs" metadata. If the definition asks for a custom activity
 * JSP, the user is redirected to that JSP inside the process's package folder, with the auth token
 * in the query string. Otherwise it forwards to "defaultStart". Lookup failures go to "error", or
 * to "login" when the engine reports SC_GONE.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.FieldSetListBeanFactory;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.portal.util.QueryHelper;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that checks if there is a customized JSP for starting an activity
 * Otherwise it forwards to the default start form
 */
public class StartProcessAction extends AuthorizedAction {

    /**
     * Attribute names looked up on a process definition to decide how it is started.
     */
    public static final String START_FORM_LABEL = "Portal: Start Form";

    /**
     * Holds the JSP path that is appended after the package folder in the redirect URL.
     */
    public static final String ACTIVITY_JSP_LABEL = "Portal: Activity JSP";

    /**
     * Its value switches the activity JSP on or off; see getUseActivityJSP for how a missing value
     * is treated.
     */
    public static final String USE_ACTIVITY_LABEL = "Portal: Use Activity JSP";

    /**
     * Based on preference setting show the activity form
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {

	// get current user
	Authentication auth = getUserAuthentication(request);

	// Check if we object is expired (user not logged in)
	if (auth == null) {
	    return mapping.findForward("login");
	}

	BPMObjects objects;
	String idString = null;
	try {
	    idString = request.getParameter("id");
	    // Without an id, the definition is found by its label; getRoidFromLabel returns "" rather
	    // than null when no label matches.
	    if (idString == null) {
		idString = getRoidFromLabel(auth, ActionUtil.getParameter(request, "label"));
	    }
	    // Both null and "" mean that no definition was found, and the default start page gets the
	    // requested label so it can report it.
	    if (idString == null || idString.equals("")) {
	    	request.setAttribute("definitionNotFoundBean", new ValueBean(request.getParameter("label")));
	    	return mapping.findForward("defaultStart");
	    }
	    BPMObjectId processId = new BPMObjectId(idString);

	    // get Shallow template of the process and attached operands (if any)
	    QueryCriteria criteria = getQueryFactory().buildCriteria(
			    processId, 1, true, false, false,
			    false);

	    // Query BPM
	    objects = queryBPM(criteria, auth);

	} catch (BPMProxyException e) {
	    // Check if we object is expired (user not logged in)
	    if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
		return mapping.findForward("login");
	    }
	    // idString may still be null here if the label lookup itself threw.
	    String msg = Localizer.localizeWithParams(request.getLocale(),
		    "BPMPortalErrors", "error.getProcessData.fmt", idString);

	    request.setAttribute("engine.error",
		    new PortalException(msg, e));
	    return mapping.findForward("error");
	}

	// This is the same id the query used; a null result means the engine returned no process for
	// it.
	Process process = objects.getProcess(new BPMObjectId(idString));

	if (process == null) {
	    String msg = Localizer.localizeWithParams(request.getLocale(),
		    "BPMPortalErrors", "error.getObject.fmt", Localizer.localize(request.getLocale(), "BPMPortalErrors", "label.process.txt"),
		    idString);
	    request.setAttribute("engine.error",
		    new PortalException(msg));
	    return mapping.findForward("error");
	}

	// check if process has instance title
	String instanceTitle = process.getAttribute("instanceTitle");
	if (instanceTitle != null) {
	    request.setAttribute("instanceTitle", new ValueBean(instanceTitle));
	}

    // set process content bean, including work items
    ProcessContentBean pcb = new ProcessContentBean(process);

	ProcessUtils.updateWorkItems(pcb, process, "workItemsForm");

	request.setAttribute("processBean", pcb);

	// Get the template's operand spec stored in metadata
	// then get the default values for frontoffice fieldset rendering
	Vector specsVector = QueryHelper.getOperandSpecsFromMetadata(process,
		    "operandDisplaySpecs");

    FieldSetListBeanFactory builder = new FieldSetListBeanFactory(
			getProxy(auth));
    FieldSetListBean fieldSetList = builder.createFieldSetListBean(
			process, specsVector);

    // The field sets are ordered first, then the operands inside each one; temporary containers
    // and empty operand lists are left unsorted.
    SortUtils.sortByOrder(fieldSetList);

	List fsList = fieldSetList.getFieldSetItems();
	for (Iterator itrFS = fsList.iterator(); itrFS.hasNext();) {
	    FieldSetContentBean fs = (FieldSetContentBean) itrFS.next();
	    if (!fs.getIsTempContainer()) {
	    	if (fs.getOperandListBean().getSize() > 0)
	    		SortUtils.sortByOrder(fs.getOperandListBean());
	    }
	}

	// check if the selected process has a custom JSP form for activity
	String activityJSP = (getUseActivityJSP(process) ? getActivityJSP(process) : null);

	// This is set before the branch, but only the default start forward can use it, because a
	// redirect starts a new request and request attributes do not carry over.
	request.setAttribute("fieldSetListBean", fieldSetList);

    if (activityJSP != null) {
		Context ctx = new InitialContext();
		String ccName;
		try {
			// The control center name comes from the web app's JNDI environment, and the context
			// is closed even if the lookup throws.
			ccName = (String) ctx.lookup("java:comp/env/CONTROL_CENTER_NAME");
		} finally {
			ctx.close();
		}
		String path = request.getContextPath();
	    StringBuffer buffer = new StringBuffer(path);
		// If the context path contains "/" + ccName, everything after that segment is cut off.
		// Example: the path "/app/cc/portal" with ccName "cc" gives idx 4 and a length of 4+1+2 =
		// 7, leaving "/app/cc". When there is no match, the full path is kept.
		int idx = buffer.indexOf("/" + ccName);
		if (idx != -1) {
			buffer.setLength(idx + 1 + ccName.length());
		}
		buffer.append("/packages/");
		buffer.append(process.getAppPackage()).append('/');
		buffer.append(activityJSP);
		// The token is URL-encoded so that reserved characters in it stay inside one query
		// parameter value.
		buffer.append("?bpmAuthToken=");
		buffer.append(URLEncoder.encode(auth.getToken()));
		response.sendRedirect(buffer.toString());
		
		// Returning null tells Struts the response is already handled, so no forward follows the
		// redirect.
		return null;
    } else {
    	return mapping.findForward("defaultStart");
    }
    }

    /**
     * The value is trimmed so that stray whitespace does not end up in the redirect path; null
     * when the attribute is unset.
     */
    protected String getActivityJSP(Process process) {
	    String form = process.getAttribute(ACTIVITY_JSP_LABEL);

	    return (form == null ? null : form.trim());

    }

	/**
	 * A missing attribute counts as true, so a definition that sets only an activity JSP still
	 * redirects; otherwise only the exact, case-sensitive "true" enables it.
	 */
	protected boolean getUseActivityJSP(Process process) {
	    String useJSP = process.getAttribute(USE_ACTIVITY_LABEL);

	    return (useJSP == null ? true : useJSP.equals("true"));
	}

	/**
     * Get the oid of a given process definition label
     */
    public String getRoidFromLabel(Authentication auth, String label) throws BPMProxyException {

    	BPMObjects objects = getProcessDefinitions(auth, label);

	    for (Iterator itr = objects.getProcesses().iterator(); itr.hasNext();) {
	    	Object o = itr.next();

			if (o instanceof Process) {
				Process process = (Process)o;

				// The first definition whose label matches, ignoring case, wins; entries in the
				// result that are not a Process are skipped.
				if (process.getLabel().equalsIgnoreCase(label)) {
					return process.getId();
				}
			}
	    }

    	// An empty string, not null, signals no match; execute treats both the same way.
    	return "";
    }

    protected BPMObjects getProcessDefinitions(Authentication auth, String label) throws BPMProxyException {
	    LabelPath path = new LabelPath(3, null, label);
	    QueryCriteria criteria = getQueryFactory()
				    .buildCriteria(path, 0, true, false, true, true, true, false, false);

			return queryBPM(criteria, auth);
	}	
}
