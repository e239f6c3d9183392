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
 * Adds a new security tuple to the ACL for a process.<br>
 * <br>
 * In: Takes in the process, type, name and role of the new tuple<br>
 * <br>
 * Out: Redirects to the process or instance detail page<br>
 * 
 **/
public class AddACEAction extends AuthorizedAction {

    /**
     * Builds one ACE from the role, type and name parameters and adds it to the process ACL. It
     * then saves the process and redirects to the process or instance detail page.
     */
    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // Get the authentication information from the session.
        Authentication auth = getUserAuthentication(request);
        // Ensure that the user has been authenticated.
        if (auth == null) {
            return mapping.findForward("login");
        }
        // Get the process whose ACL we will modify
        String pidString = request.getParameter("process");
        if ((pidString == null) || pidString.equals("")) {
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.noProcessId.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        // Get the Process object
        com.torrovo.nxj.bpm.engine.processMediation.Process p = null;
        try {
            p = (com.torrovo.nxj.bpm.engine.processMediation.Process) getProxy(auth).get(new BPMObjectId(pidString));
        }
        catch (BPMProxyException pe) {
            // Failed to get the process object.
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.getProcessData.fmt", pidString);
            PortalException pex = new PortalException(msg);
            request.setAttribute("engine.error", pex);
            return mapping.findForward("error");
        }
        
        try {
            // Get ACE info from the parameter list.
            String role = ActionUtil.getParameter(request, "role");
            String typeString = ActionUtil.getParameter(request, "type");
            String name = ActionUtil.getParameter(request, "name");
            // A missing or unknown type throws PortalException before the ACL is touched. The
            // catch below shows it on the error page.
            int typeInt = convertType(typeString);
            // Create the new ACE, and add it to the ACL.
            ACE ace = new ACE(typeInt, name, role);
            ACL acl = p.getACL();
            // An ACE that is already present is skipped without error, and the ACL is then not
            // sent. The process is written back in both cases.
            if (!acl.hasACE(ace)) {
                acl.add(ace);
                try {
                    // The ACL is stored through its own call, keyed by the process id. A failure
                    // is reported with the process label.
                    getProxy(auth).setACLOnObject(new BPMObjectId(p.getId()),
                            acl, com.torrovo.nxj.bpm.engine.processMediation.Process.class);
                }
                catch (BPMProxyException pe) {
                    throw new PortalException(Localizer.localizeWithParams(PortalLocale
                            .getInstance(), "BPMPortalErrors",
                            "error.updateProcessRelatedObject.fmt", p.getLabel()), pe);
                }
            }
            // Write the updated process back to the DB.
            HashSet s = new HashSet();
            // A failure here is caught below as BPMProxyException and reported with the
            // updateProcessData message.
            s.add(p);
            getProxy(auth).setObjects(s);
        }
        catch (BPMProxyException pe) {
            // Could not update the process object.
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.updateProcessData.fmt", pidString);
            PortalException pex = new PortalException(msg, pe);
            request.setAttribute("engine.error", pex);
            return mapping.findForward("error");
        }
        catch (PortalException pe) {
            // Ecountered an error.
            request.setAttribute("engine.error", pe);
            return mapping.findForward("error");
        }
        
        // The ACE was successfully added.  Now re-display the page.
        ActionForward next = null;
        // State 1 redirects to the process detail page. Any other state redirects to the instance
        // detail page.
        if (p.getState() == 1) {
            // process definition
            next = mapping.findForward("processDetail");
        }
        else {
            // process instance
            next = mapping.findForward("instanceDetail");
        }
        response.sendRedirect(next.getPath() + "?id=" + pidString);
        return null;
    }
    
    /**
     * Converts a string representation of an ACE type into its int
     * constant.
     * 
     * @param s the ACE type name
     * @return the ACE type constant
     */
    protected int convertType(String s) throws PortalException {
        // Matching ignores case: "User" gives 3, "Title" 4, "Group" 5 and "Application Role" 6.
        // Null and any other string throw a localized PortalException, and for an unknown name the
        // message includes the string given.
        if (s == null) {
            throw new PortalException(Localizer.localize(PortalLocale
                    .getInstance(), "BPMPortalErrors", "error.noAceType.txt"));
        } else if (s.equalsIgnoreCase("User")) {
            return 3;
        } else if (s.equalsIgnoreCase("Title")) {
            return 4;
        } else if (s.equalsIgnoreCase("Group")) {
            return 5;
        } else if (s.equalsIgnoreCase("Application Role")) {
            return 6;
        } else {
            throw new PortalException(Localizer.localizeWithParams(PortalLocale
                    .getInstance(), "BPMPortalErrors", "error.unknownAceType.fmt", s));
        }
    }
}
