/*
 * Prepares the policy edit page. It checks for a user authentication, then requires a "policy" id
 * and a "process" id, and fetches both objects through the proxy. While loading the process, it
 * scans the process's timers for one whose event name matches the policy's event. When one
 * matches, that timer's schedule expression is copied onto the policy bean. The process bean gets
 * the root process's label and state. Each failure stores a localized PortalException under
 * "engine.error" and forwards to "error"; success forwards to "policyEdit".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.TimerSpec;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.PolicyContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Show the edit policy page of the Portal with the policy object displayed.
 */
public class ShowEditPolicyAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        Authentication auth;
        // Unauthenticated requests go straight to "login" before any id is checked.
        if ((auth = getUserAuthentication(request)) == null) {
          return mapping.findForward("login");
        }
        
        //-- Check the policy id value
        String policyIdString = request.getParameter("policy");
        // A missing or empty policy id is rejected before the process id is examined, so only the
        // first absent id is reported.
        if ((policyIdString == null) || (policyIdString.equals(""))) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.noObjectId.fmt",
                    new Object[]{Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.policy.txt")});            
            request.setAttribute("engine.error", new PortalException(msg));            
            return(mapping.findForward("error"));                        
        }

        BPMObjectId policyId = new BPMObjectId(policyIdString);

        //-- Check the process id value
        String processIdString = request.getParameter("process");
        if ((processIdString == null) || (processIdString.equals(""))) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.noObjectId.fmt",
                    new Object[]{Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt")});            
            request.setAttribute("engine.error", new PortalException(msg));            
            return(mapping.findForward("error"));            
        }
        
        BPMObjectId processId = new BPMObjectId(processIdString);

        Policy policy = null;
        try {
            // The cast assumes the id names a Policy. A BPMProxyException becomes a localized
            // error that includes the policy id and keeps the exception as cause.
            policy = (Policy) getProxy(auth).get(policyId);
        } catch (BPMProxyException ex) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "label.policy.txt");
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getObject.fmt", new Object[]{tempLabel, policyId});
            request.setAttribute("engine.error", new PortalException(msg, ex));            
            return(mapping.findForward("error"));
        }

        PolicyContentBean policyBean = new PolicyContentBean(policy);
        
        Process process = null;
        // The schedule starts empty, but it reaches the bean only through setSchedule on a match.
        // A process with no matching timer leaves the bean's schedule as PolicyContentBean set it.
        String schedule = "";
        try {
            process = (Process) getProxy(auth).get(processId);
            List timer = process.getTimers();
            Iterator itr = timer.iterator();
            // Every matching timer overwrites the schedule, so if two timers fire the policy's
            // event, the one later in the list wins.
            while(itr.hasNext()){
                TimerSpec ts = (TimerSpec) itr.next();
                BPMEvent re = ts.getEvent();
                // The match is an exact, case-sensitive comparison of event names between the
                // policy and each timer's event.
                if(policy.getEventName().equals(re.getEventName())){
                    schedule = ts.getScheduleExpression();
                    policyBean.setSchedule(schedule);
                }
            }             
        } catch (BPMProxyException ex) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "label.process.txt");
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getObject.fmt", new Object[]{tempLabel, processId});
            request.setAttribute("engine.error", new PortalException(msg, ex));            
            return(mapping.findForward("error"));
        }
        
        ProcessContentBean processBean = new ProcessContentBean(process);
        // The root is resolved after the process bean exists. Both its label and its state are
        // copied so the page can show them.
        Process parent = getRootProcess(process, auth);
        processBean.setParentLabel(parent.getLabel());
        processBean.setParentState(parent.getState());
        request.setAttribute("policyBean", policyBean);
        request.setAttribute("processBean", processBean);        
        
        return(mapping.findForward("policyEdit"));
    }
}
