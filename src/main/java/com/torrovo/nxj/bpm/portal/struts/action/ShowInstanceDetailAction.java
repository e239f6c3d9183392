/*
 * Builds the instance detail page for one process. It queries the engine with the query factory's
 * basic criteria for the "id" parameter. It then turns the requested process, its parent when the
 * result holds it, and every other returned process into content beans. The other processes form a
 * subprocess list sorted by label. Query failures forward to "error", except a gone response,
 * which forwards to "login".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessBeanFactory;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Build the process details and its subprocess list to be viewed in the
 * Instance Detail page of the Portal.
 */
public class ShowInstanceDetailAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

    	Authentication auth;
        if ((auth = getUserAuthentication(request)) == null) {
          // No authentication means the user is sent to the "login" forward.
          return mapping.findForward("login");
        }

        String processId = request.getParameter("id");
        // Only a missing "id" parameter takes this branch, with the process label filled into the
        // no-object-id format.
        if (processId == null) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt");
        	String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.noObjectId.fmt", new Object[]{tempLabel});
            request.setAttribute("engine.error", new PortalException(msg));            
            return(mapping.findForward("error"));                                    
        }

        BPMObjects objects = null;
        try {
            objects = queryBPM(getQueryFactory().buildBasicCriteria(processId), auth);
        } catch (BPMProxyException e) {
        	// An HTTP 410 (SC_GONE) response code from the engine is routed to the login page
        	// rather than the error page. Other proxy failures show a localized process-list
        	// error.
        	if(e.getResponseCodeNbr() == HttpServletResponse.SC_GONE){
                return(mapping.findForward("login"));
            }
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.getProcessList.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return(mapping.findForward("error"));
        }
                
        // The query may succeed without containing the requested id, so that case is reported
        // separately with the id in the message.
        Process process = objects.getProcess(new BPMObjectId(processId));
        if (process == null) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt");
        	String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.getObject.fmt", new Object[]{tempLabel, processId});
            request.setAttribute("engine.error", new PortalException(msg));            
            return(mapping.findForward("error"));            
        }
        
        // Create ViewBeans for process, parent, and subprocesses
        ProcessBeanFactory beanBuilder = new ProcessBeanFactory(getProxy(auth));
        request.setAttribute("process", beanBuilder.createProcessContent(process, objects));        

        // The parent id is kept even when the parent object is absent from the result, so the loop
        // below can still exclude it.
        String parentId = null;
        BPMObjectId parentObjId = process.getParent();
        if (parentObjId != null) {
          parentId = parentObjId.getId();            
          Process parent = objects.getProcess(parentObjId);
          if (parent != null) {
            request.setAttribute("parent", beanBuilder.createProcessContent(parent, objects));
          }
        }
                

        // Build subprocess list
        ProcessListBean subprocesses = new ProcessListBean();
        // Objects that are not Process instances are ignored. For example, a result holding
        // process P, parent Q and processes A and B yields a subprocess list of A and B.
        for (Iterator i = objects.getObjects().iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof Process) {
                Process p = (Process) obj;
                String id = p.getId();
                if (processId.equals(id)) continue;
                if ((parentId != null) && (parentId.equals(id))) continue;
                subprocesses.addProcessBean(beanBuilder.createProcessContent(p, objects));
            }
        }
        // Sort subprocesses by label
        SortUtils.sortByLabel(subprocesses);        
        request.setAttribute("subprocesses", subprocesses);        

        return(mapping.findForward("instanceDetail"));
    }
}
