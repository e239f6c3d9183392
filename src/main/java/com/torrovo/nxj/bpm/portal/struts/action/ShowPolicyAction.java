/*
 * Shows one policy on the policy view page. It requires a user authentication and a non-empty
 * "policy" id, fetches the policy through the proxy, and wraps it in a PolicyContentBean. The bean
 * is stored as "policyBean" before forwarding to "policyView". A missing id or a proxy failure
 * stores a localized PortalException under "engine.error" and forwards to "error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.PolicyContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Show a policy in the policy view page of the Portal.
 */
public class ShowPolicyAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        Authentication auth;
        if ((auth = getUserAuthentication(request)) == null) {
          // Without an authentication the user is sent to "login" and the policy is never fetched.
          return mapping.findForward("login");
        }

        //-- Check the policy id value
        String policyIdString = request.getParameter("policy");
        // A null and an empty id are both rejected, with the policy label inserted into the
        // generic no-object-id message.
        if ((policyIdString == null) || (policyIdString.equals(""))) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.noObjectId.fmt",
                    new Object[]{Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.policy.txt")});
            request.setAttribute("engine.error", new PortalException(msg));
            return(mapping.findForward("error"));            
        }

        BPMObjectId policyId = new BPMObjectId(policyIdString);

        Policy policy = null;
        try {
            // The cast assumes the id names a Policy. A BPMProxyException becomes a localized
            // message that includes the policy id and keeps the exception as its cause.
            policy = (Policy) getProxy(auth).get(policyId);
        } catch (BPMProxyException ex) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "label.policy.txt");
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getObject.fmt", new Object[]{tempLabel, policyId});            
            request.setAttribute("engine.error", new PortalException(msg, ex));            
            return(mapping.findForward("error"));            
        }

        // Unlike the edit page, no process or timer schedule is loaded, so the bean holds only
        // what PolicyContentBean derives from the policy.
        PolicyContentBean policyBean = new PolicyContentBean(policy);

        request.setAttribute("policyBean", policyBean);        
        
        return(mapping.findForward("policyView"));
    }
}
