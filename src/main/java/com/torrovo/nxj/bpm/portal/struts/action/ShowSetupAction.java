/*
 * Forwards an authenticated user to the "setup" view without reading parameters or setting request
 * attributes.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.portal.Authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class forwards an authenticated user to the setup page.
 */

public class ShowSetupAction extends AuthorizedAction {

  /*
   * @see com.torrovo.nxj.bpm.portal.struts.action.AuthorizedAction#execute(org.apache.struts.action.ActionMapping,
   *        org.apache.struts.action.ActionForm,
   *        javax.servlet.http.HttpServletRequest,
   *        javax.servlet.http.HttpServletResponse)
   */
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception {
    // When no authentication is found for the request, the user is sent to the login forward;
    // otherwise the setup forward is returned.
    Authentication auth = getUserAuthentication(request);
    if (auth == null)
      return (mapping.findForward("login"));
    return (mapping.findForward("setup"));
  }
}
