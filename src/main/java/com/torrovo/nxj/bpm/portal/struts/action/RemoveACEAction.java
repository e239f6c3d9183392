/*
 * Removes one access-control entry from a process's ACL and saves the process back. The process is
 * fetched by the "process" id, and an ACE is built from the role, type and name parameters. That
 * ACE is removed from the ACL, and the changed process is written back through setObjects. The
 * browser is then redirected to the process or instance detail page, depending on the process
 * state. A failure at any step forwards to "error" with a localized PortalException under
 * "engine.error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to remove users rights to a process.
 * 
 */
public class RemoveACEAction extends AuthorizedAction{
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Authentication auth = getUserAuthentication(request);
		if(auth == null) return mapping.findForward("login");
	
		String pidString = request.getParameter("process");
		if(pidString == null || pidString.equals("")){
			String msg = Localizer.localize( PortalLocale.getInstance(), "BPMPortalErrors", "error.noProcessId.txt" );
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		
		com.torrovo.nxj.bpm.engine.processMediation.Process p = null;
		try {
			// The fetched object is cast to Process; a proxy failure is reported as missing
			// process data for that id.
			p = (com.torrovo.nxj.bpm.engine.processMediation.Process) getProxy(auth).get(new BPMObjectId(pidString));
		} catch (BPMProxyException be) {
			// No Such Process
			String msg = Localizer.localizeWithParams( PortalLocale.getInstance(), "BPMPortalErrors", "error.getProcessData.fmt", pidString);
			request.setAttribute("engine.error", new PortalException(msg, be));
			return mapping.findForward("error");
		} 
		try {
			String role = ActionUtil.getParameter(request, "role");
			String typeString = ActionUtil.getParameter(request, "type");
			String name = ActionUtil.getParameter(request, "name");
			
			int typeInt = convertType(typeString);
			// Removal relies on ACL.remove matching this newly built entry to a stored one, so all
			// three parameters must describe that entry; when nothing is removed, a
			// PortalException naming the entry is thrown and caught below.
			ACE ace = new ACE(typeInt, name, role);
			ACL acl = p.getACL();
			
			if( !acl.remove(ace) ) throw new PortalException( Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.noAce.fmt", ace));
		
			// The proxy takes a set, which here holds only the modified process.
			HashSet s = new HashSet();
			s.add(p);
			getProxy(auth).setObjects(s);
			
		} catch (BPMProxyException be) {
			// Can't write process
			String msg = Localizer.localizeWithParams( PortalLocale.getInstance(), "BPMPortalErrors", "error.updateProcessData.fmt", pidString);
			request.setAttribute("engine.error", new PortalException(msg, be));
			return mapping.findForward("error");
		} catch (PortalException pe) {
			request.setAttribute("engine.error", pe);
			return mapping.findForward("error");
		}
		
		// Redirect back to correct detail action based on process state
		ActionForward next = null;
		// State 1 goes to processDetail and any other state to instanceDetail; the redirect reuses
		// the raw process parameter as the id.
		if(p.getState() == 1) next = mapping.findForward("processDetail");
		else next = mapping.findForward("instanceDetail");
		response.sendRedirect(next.getPath()+"?id="+request.getParameter("process"));
		return null;
	}
	
	// Maps an ACE type name to its numeric type code
	protected int convertType(String s) throws PortalException {
		// Matching ignores case, so "user" and "USER" both give 3; null or any other name throws a
		// localized PortalException.
		if(s== null) throw new PortalException( Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.noAceType.txt" ));
		if(s.equalsIgnoreCase("User")) return 3;
		if(s.equalsIgnoreCase("Title")) return 4;
		if(s.equalsIgnoreCase("Group")) return 5;
		if(s.equalsIgnoreCase("Application Role")) return 6;
		throw new PortalException( Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.unknownAceType.fmt", s));
	}
}
