/*
 * Prepares the form for adding an operand to a process. It fetches the process named by the
 * "process" parameter directly through the proxy's get call, resolves its root with
 * getRootProcess, and forwards to "operandAddForm" with a ProcessContentBean carrying the root's
 * state. A missing id or a failed lookup forwards to "error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action Handler for Operand Add
 *
 */
public class ShowAddOperandAction extends AuthorizedAction {
    public ActionForward execute(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    	throws Exception {
        Authentication auth = getUserAuthentication(request);

        if (auth == null) {
            return mapping.findForward("login");
        }

    	String idString = request.getParameter("process");

    	if ((idString == null) || (idString.equals("")))
        {
        	String msg = Localizer.localize(PortalLocale.getInstance(),
                "BPMPortalErrors", "error.noProcessId.txt");
        	request.setAttribute("engine.error", new PortalException(msg));

        	return mapping.findForward("error");
        }

    	BPMObjectId processId = new BPMObjectId(idString);
    	com.torrovo.nxj.bpm.engine.processMediation.Process process = null;

    	try {
            // The result is cast to Process, so an id naming another kind of object throws
            // ClassCastException out of execute.
            process = (com.torrovo.nxj.bpm.engine.processMediation.Process) getProxy(auth).get(processId);
        } catch (BPMProxyException e) {
        	// Any proxy failure is reported as object-not-found, with the localized process label
        	// and the id as the two message parameters; 410 Gone gets no separate handling here.
        	String msg = Localizer.localizeWithParams(
    			PortalLocale.getInstance(),
    			"BPMPortalErrors",
    			"error.objectNotFound.fmt",
    			Localizer.localize(
	    	        PortalLocale.getInstance(),
	    	        "BPMPortalErrors",
	    	        "label.process.txt"
	    	    ),
    			processId
    		);

        	request.setAttribute("engine.error", new PortalException(msg, e));

        	return mapping.findForward("error");
        }

        com.torrovo.nxj.bpm.engine.processMediation.Process parent = getRootProcess(process, auth);
        ProcessContentBean processBean = new ProcessContentBean( process );
        processBean.setParentState( parent.getState() );
        request.setAttribute("processBean", processBean);

        return mapping.findForward("operandAddForm");
    }
}
