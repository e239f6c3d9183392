/*
 * Deletes one process through the engine proxy and then sends the user to the process list. A
 * missing or empty id stores a localized PortalException under "engine.error" and uses the "error"
 * forward instead. A proxy failure on the delete does the same.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to remove a process.
 * 
 */
public class ProcessRemoveAction extends AuthorizedAction{
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Authentication auth = getUserAuthentication(request);
		if(auth == null) return mapping.findForward("login");
		
		String processId = request.getParameter("id");
		// Both a null and an empty id are rejected before the proxy is called.
		if(processId == null || processId.equals("")){
			String msg = Localizer.localizeWithParams( PortalLocale.getInstance(), "BPMPortalErrors", "error.noObjectId.fmt", Localizer.localize( PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"));
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		
		try {
			// Passing the Process class makes the proxy delete the id as a process; any
			// BPMProxyException, whatever its cause, is reported with the same removal message
			// naming the id.
			getProxy(auth).delete(new BPMObjectId(processId), com.torrovo.nxj.bpm.engine.processMediation.Process.class);
		} catch(BPMProxyException be) {
			// Can't remove the process for some reason.
			String msg = Localizer.localizeWithParams( PortalLocale.getInstance(), "BPMPortalErrors", "error.removeObject.fmt", Localizer.localize( PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"),processId);
			request.setAttribute("engine.error", new PortalException(msg, be));
			return mapping.findForward("error");
		}
		// This forward is reached only after the delete has succeeded.
		return mapping.findForward("processListRedir");
	}
}
