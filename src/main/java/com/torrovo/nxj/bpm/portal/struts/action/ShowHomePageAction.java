/*
 * Sends requests with a user authentication to the "home" forward and all others to "login"; no
 * parameters are read and nothing is placed on the request.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.portal.Authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowHomePageAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        Authentication auth;
        // The authentication value is not used further; only whether it is null decides the
        // forward.
        if ((auth = getUserAuthentication(request)) == null) {
          return mapping.findForward("login");
        }
        
        return(mapping.findForward("home"));
    }

}
