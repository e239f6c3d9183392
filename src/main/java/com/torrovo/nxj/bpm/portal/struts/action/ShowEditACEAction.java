/*
 * Prepares the request attributes for the ACE edit form. After confirming a user authentication,
 * it reads a required process id and optional role, type and name parameters. It then queries the
 * engine for that process and resolves its root process. The process bean carries the root's
 * state, and the three text values are wrapped as ValueBeans. Every failure stops at the first
 * problem, stores a localized PortalException under "engine.error" and forwards to "error"; a
 * missing authentication forwards to "login" instead.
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
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Populate the ValueBeans to be displayed in the Edit ACE page
 * of the portal.  
 */
public class ShowEditACEAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        Authentication auth;
        // A null result means there is no authenticated user, so the request goes to "login"
        // before any parameter is read or the engine is contacted.
        if ((auth = getUserAuthentication(request)) == null) {
          return mapping.findForward("login");
        }

        //-- Check the process id value
        String idString = request.getParameter("process");
        // A missing and an empty "process" parameter are both treated as absent, so only a
        // non-empty string reaches the BPMObjectId constructor.
        if ((idString == null) || (idString.equals(""))) {
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.noProcessId.txt");
            request.setAttribute("engine.error", new PortalException(msg));            
            return(mapping.findForward("error"));                            
        }
        
        BPMObjectId id = new BPMObjectId(idString);
        
        // Unlike the process id, these three values are optional. A null becomes "", so a request
        // without "role" still yields a roleBean holding an empty string rather than null.
        String role = ActionUtil.getParameter(request, "role");
        if (role == null) role = "";
        String type = ActionUtil.getParameter(request, "type");
        if (type == null) type = "";
        String name = ActionUtil.getParameter(request, "name");
        if (name == null) name = "";        
        
        //-- Retrieve the process from the server
        BPMObjects objects = null;
        try {
                // The criteria name the single process id with depth 1 and switch off parent,
                // operands, statuses and policies, because the page uses only the process itself
                // and its root's state.
                QueryCriteria criteria = new QueryCriteria();
                criteria.setProcessId(id);
                criteria.setDepth(1);
                criteria.setIncludeParent(false);
                criteria.setIncludeOperands(false);
                criteria.setIncludeStatuses(false);
                criteria.setIncludePolicies(false);
                objects = queryBPM(criteria, auth);
        } catch (BPMProxyException ex) {
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.getActivityData.txt");
            request.setAttribute("engine.error", new PortalException(msg, ex));            
            return(mapping.findForward("error"));
        }

        // The query can succeed and still not contain the requested id, so a null lookup is
        // reported as its own error with the label and id filled into the format.
        Process process = objects.getProcess(id);
        if (process == null) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "label.process.txt");
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getObject.fmt", new Object[]{tempLabel, id});            
           request.setAttribute("engine.error", new PortalException(msg));
           return(mapping.findForward("error"));
        }
        // The root is resolved with the same authentication, and it is the root's state, not this
        // process's, that setParentState records on the bean.
        Process parent = getRootProcess(process, auth);
        
        ProcessContentBean processBean = new ProcessContentBean(process);
        processBean.setParentState(parent.getState());
        // These four attributes are set only on the success path, so the error forward never
        // receives a partial set.
        request.setAttribute("processBean", processBean);                
        request.setAttribute("roleBean", new ValueBean(role));
        request.setAttribute("typeBean", new ValueBean(type));
        request.setAttribute("nameBean", new ValueBean(name));
        
        return(mapping.findForward("aceEditForm"));
    }
}
