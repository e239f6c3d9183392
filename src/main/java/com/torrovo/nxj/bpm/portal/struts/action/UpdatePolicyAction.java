/*
 * Saves edits to an event policy from a plain form post and, for timer events, creates or updates
 * the matching timer on its process before redirecting to a detail page. The policy and process
 * are both loaded from the engine proxy by the ids in the "policy" and "process" request
 * parameters. They are edited in memory and then written back together in a single setObjects
 * call, so the label, event name, process link and any timer change go out in one update. A
 * missing process or policy id, or a proxy failure on load or save, ends with a localized
 * PortalException in the "engine.error" request attribute and the error forward.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.TimerSpec;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdatePolicyAction extends AuthorizedAction {


    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception {
        Authentication auth = getUserAuthentication(request);

        if (auth == null) {
            return mapping.findForward("login");
        }

        // The parent id is only checked and logged to standard output; the action goes on without
        // it.
        String parentId = request.getParameter("parent");

        if (parentId == null || parentId.equals("")) {
            System.out.println("No root parent given when this policy was edited");
        }
        String processId = request.getParameter("process");

        if (processId == null || processId.equals("")) {
            String msg = Localizer.localize(PortalLocale.getInstance(),
                                            "BPMPortalErrors",
                                            "error.noProcessId.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        String policyIdString = request.getParameter("policy");
        if (policyIdString == null || policyIdString.equals("")) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                      "BPMPortalErrors",
                                                      "error.noObjectId.fmt",
                                                      Localizer.localize(PortalLocale.getInstance(),
                                                                         "BPMPortalErrors",
                                                                         "label.policy.txt"));
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
       Policy policy = null;
       com.torrovo.nxj.bpm.engine.processMediation.Process process = null;
        try {
            // Both loads share one try, so a failure fetching the process is also reported with
            // the policy label and the policy id.
            policy = (Policy) getProxy(auth).get(new BPMObjectId(policyIdString));
             process = (com.torrovo.nxj.bpm.engine.processMediation.Process) getProxy(auth).get(new BPMObjectId(processId));
        } catch (BPMProxyException e) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                      "BPMPortalErrors",
                                                      "error.getObject.fmt",
                                                      Localizer.localize(PortalLocale.getInstance(),
                                                                         "BPMPortalErrors",
                                                                         "label.policy.txt"),
                                                      policyIdString);
            request.setAttribute("engine.error", new PortalException(msg, e));
            return mapping.findForward("error");
        }
        // The selected event name also becomes the policy's event name below. An event name
        // containing "TimerExpired" anywhere starts the timer handling.
        String eventName = ActionUtil.getParameter(request, "value");
        // Do we need to create a timer for the event?
        // when dealing with timers the value field on the form will always have
        // the word timer in it
        String scheduledExpression = null;
        if (eventName.indexOf("TimerExpired") != -1) {
            boolean existingTimer = false;
            // This may be null when the form has no such field; matching timers then keep their
            // current expression.
            scheduledExpression = request.getParameter("scheduledExpression");
            List tList = process.getTimers();
            // The loop does not stop at a match, so every timer whose event name equals the chosen
            // event gets the new expression.
            for (Iterator itr = tList.iterator(); itr.hasNext();) {
                TimerSpec tsc = (TimerSpec) itr.next();
                BPMEvent evt = tsc.getEvent();
                String evt_name = evt.getEventName();
                if (evt_name.equals(eventName)) {
                    existingTimer = true;
                    if (scheduledExpression != null) {
                        tsc.setScheduleExpression(scheduledExpression);
                    }
                }
            }

            // With no matching timer, a new TimerSpec is added to the process for the chosen event
            // and the policy's event source. A fixed default expression is used when the form gave
            // none.
            if (!existingTimer) {
                if (scheduledExpression == null) {
                    scheduledExpression = "+0m";
                }
                TimerSpec ts = new TimerSpec();
                ts.setScheduleExpression(scheduledExpression);
                ts.setEvent(new BPMEvent(eventName, policy.getEventSource()));
                process.addTimer(ts);
            }

        }


        // Label and event name are overwritten on every save, even when unchanged, and the policy
        // is linked to the process id from the request.
        policy.setLabel(ActionUtil.getParameter(request, "label"));
        policy.setEventName(ActionUtil.getParameter(request, "value"));
        policy.setProcess(new BPMObjectId(processId));

        try {
            // Saving the process together with the policy is what stores any timer created or
            // changed above. The process is included even when no timer was touched.
            HashSet s = new HashSet();
            s.add(policy);
            s.add(process);

            getProxy(auth).setObjects(s);
        } catch (BPMProxyException bpme) {
            String msg =
                Localizer.localizeWithParams(PortalLocale.getInstance(),
                                             "BPMPortalErrors",
                                             "error.updateObject.fmt",
                                             Localizer.localize(PortalLocale.getInstance(),
                                                                "BPMPortalErrors",
                                                                "label.policy.txt"),
                                             policyIdString);
            request.setAttribute("engine.error",
                                 new PortalException(msg, bpme));
            return mapping.findForward("error");
        }

        ActionForward forward = null;
        // A process state of 1 redirects to processDetail and any other state to instanceDetail.
        // The id on the query string is the raw "process" parameter, which is the same value as
        // processId.
        if (process.getState() == 1) {
            forward = mapping.findForward("processDetail");
        } else {
            forward = mapping.findForward("instanceDetail");
        }

        response.sendRedirect(forward.getPath() + "?id=" + request.getParameter("process"));
        return null;
    }
}
