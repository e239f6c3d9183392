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
 * Replaces an ACE of the specified process with a new ACE.  All other ACEs on
 * the process are preserved.
 *
 */

public class UpdateACEAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
       throws Exception {

    	
        // Ensure that the user is logged in
        Authentication auth = getUserAuthentication(request);
        if (auth == null)
        {
            return mapping.findForward("login");
        }

        String pidString = request.getParameter("process");
        // Both a missing and an empty process parameter are rejected before any engine call.
        if (pidString == null || pidString.equals(""))
        {
	    String msg = Localizer.localize(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.noProcessId.txt");
            request.setAttribute(
                "engine.error",
                new PortalException(msg));
            return mapping.findForward("error");
        }

        // Get the process
	com.torrovo.nxj.bpm.engine.processMediation.Process p = null;
	try
	{
	    p = (com.torrovo.nxj.bpm.engine.processMediation.Process)getProxy(auth).get(new BPMObjectId(pidString));
	}
	catch (BPMProxyException e)
	{
	    String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.getProcessData.fmt",
                pidString);
            request.setAttribute(
                "engine.error",
                new PortalException(msg, e));
            return mapping.findForward("error");
	}

        // Add the ACE(s)
        try
        {
	    // Get the original role, type and name as a means to identify the ACE being changed
	    String role = ActionUtil.getParameter(request, "originalRole");
	    // The original values must be read before role, typeString and name are reused for the new
	    // values below.
	    String typeString = ActionUtil.getParameter(request, "originalType");
	    String name = ActionUtil.getParameter(request, "originalName");

	    // A null or unknown type throws PortalException here. The catch at the end of this block
	    // turns it into the error page before the ACL is touched.
	    int typeInt = convertType(typeString);

	    // The ACE we're looking for
	    ACE oldAce = new ACE(typeInt, name, role);

	    // Get the updated role, type and name for the ACE
	    role = ActionUtil.getParameter(request, "role");
	    typeString = ActionUtil.getParameter(request, "type");
	    name = ActionUtil.getParameter(request, "name");

	    typeInt = convertType(typeString);

	    // The ACE we're replacing it with
	    ACE newAce = new ACE(typeInt, name, role);

	    // Add and update
	    ACL acl = p.getACL();

	    // The entry is identified by type, name and role together. If no entry matches all three,
	    // nothing is changed or saved.
	    if (!acl.remove(oldAce))
	    {
		String msg = Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.noAceInProcess.fmt",
                    oldAce);
		request.setAttribute(
                    "engine.error",
                    new PortalException(msg));
		return mapping.findForward("error");
	    }
	    // If the new ACE is not already there, add it
            // otherwise it has been replaced in the Set
	    if (!acl.hasACE(newAce))
	    {
		// If the new entry equals the old one, it was just removed, so it is added back and the
		// ACL is still written. If it equals another entry already on the list, setACLOnObject is
		// skipped.
		acl.add(newAce);

		try
		{
		    getProxy(auth).setACLOnObject(new BPMObjectId(p.getId()), acl, com.torrovo.nxj.bpm.engine.processMediation.Process.class);
		}
		catch (BPMProxyException e)
		{
		    String msg = Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.updateACL.fmt",
                        p.getId(),
                        p.getLabel());
		    request.setAttribute(
                        "engine.error",
                        new PortalException(msg, e));
		    return mapping.findForward("error");
		}
	    }

	    HashSet s = new HashSet();
	    s.add(p);
	    // The process itself is saved on every path that reaches here, whether or not the ACL call
	    // above ran.
	    getProxy(auth).setObjects(s);
        }
        catch (BPMProxyException e)
        {
	    String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.updateProcessData.fmt",
                pidString);
            request.setAttribute(
                "engine.error",
                new PortalException(msg, e));
            return mapping.findForward("error");
	}
	catch (PortalException e){
	    request.setAttribute(
                "engine.error",
                e);
            return mapping.findForward("error");
	}

        // Redirect and restart with new data
        ActionForward next = null;
        // Choose the detail page according to the process state
        if (p.getState() == 1)
        {
            // State 1 goes to the process detail page; any other state goes to the instance detail
            // page.
            next = mapping.findForward("processDetail");
        }
        else
        {
            next = mapping.findForward("instanceDetail");
        }
        // Do the redirect
        response.sendRedirect(
            next.getPath() +
            "?id=" +
            request.getParameter("process")
        );

        // Return null because we have handled the page update manually here
        return null;
    }

    /**
     * Give the type of ACE represented as a string and
     * return the integer constant representing that type of ACE
     *
     * @param s
     * @return
     * @throws PortalException
     */
    protected int convertType(String s) throws PortalException
    {
	// Null means no type was supplied and gets its own message, separate from the one for an
	// unrecognised value.
	if (s == null)
	{
	    throw new PortalException(
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.noAceType.txt"
                )
            );
	}

	// Matching ignores case, so "group" and "GROUP" both give 5. The text must otherwise match
	// exactly, including the space in "Application Role".
	if (s.equalsIgnoreCase("User")) {
	    return 3;
	} else if (s.equalsIgnoreCase("Title")) {
	    return 4;
	} else if (s.equalsIgnoreCase("Group")) {
	    return 5;
	} else if (s.equalsIgnoreCase("Application Role")) {
	    return 6;
	} else {
            // Any other string, including an empty one, is rejected.
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.unknownAceType.fmt",
                    s
                )
            );
        }
    }

}
