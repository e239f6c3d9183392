/*
 * Logs the user out. It drops session chart data and the stored authentication, ends single
 * sign-on when it is enabled, and then asks the engine to log out. A BPMProxyException from any of
 * these steps is swallowed, so the user reaches the login forward whether or not the engine logout
 * succeeded.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.filter.AuthFilter;
import com.torrovo.nxj.bpm.reports.ServletUtilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ApplyLogoutAction extends AuthorizedAction {

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		Authentication auth = getUserAuthentication(request);
		// A request without an authentication has nothing to log out, so it goes straight to the
		// login forward.
		if (auth == null)
			return mapping.findForward("login");

		try {
			ServletUtilities.deleteChartOnSession(request.getSession());
			request.getSession().removeAttribute("engine.authentication");

			// the single sign-on ends also when the engine's logout fails
			if (AuthFilter.useNxjSecurity) {
				AuthFilter.ssoLogout(request.getSession(), response);
			}
			// The proxy comes from the auth object read before the session attribute was removed,
			// so the engine call can still run after the removal.
			getProxy(auth).logout();
		} catch (BPMProxyException err) {
			//do nothing
		}
		// Reached both on success and after a swallowed engine error.
		return mapping.findForward("login");
	}
}
