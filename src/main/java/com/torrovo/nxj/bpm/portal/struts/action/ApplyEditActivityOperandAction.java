/*
 * Applies edits to a process's operand values sent in a multipart post. After the login check it
 * builds the set of operands to change from the posted parameters and writes them to the engine in
 * one call. It then redirects the browser to the activity page for the same process id. If the
 * engine rejects the write, it forwards to the error page with a localized message instead.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class to apply task operand value edits. 
 */
public class ApplyEditActivityOperandAction extends AuthorizedAction {

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		
		Authentication auth = getUserAuthentication(request);
		if (auth == null)
			return mapping.findForward("login");

		// Get the data from the multi part post
		Map params = getMultiPartParams(request);
		String processId = (String) params.get("processId");
		
		// The set is built from the posted parameters with the user's proxy; when it comes back
		// empty, the engine write below is skipped and the redirect still happens.
		HashSet set = ProcessUtils.setOperandsToUpdate(params, getProxy(auth));
		try {
			if (set.size() > 0)
				getProxy(auth).setObjects(set);
		} catch (BPMProxyException err) {
			// The update message is filled with the localized "operand" label and the posted
			// process id.
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
											"BPMPortalErrors",
											"error.updateObject.fmt",
											Localizer.localize(PortalLocale.getInstance(),
																	"BPMPortalErrors",
																"label.operand.txt"),
											processId);
			request.setAttribute("engine.error", new PortalException(msg, err));
			return mapping.findForward("error");
		}

		ActionForward activity = mapping.findForward("activity");
		// The target is the path of the "activity" forward with the URL-encoded process id
		// appended as the id query parameter.
		response.sendRedirect(activity.getPath() + "?id=" + URLEncoder.encode(processId));

		// Returning null tells Struts the response is already handled by the redirect, so no
		// forward is processed.
		return (null);
	}
	
}
