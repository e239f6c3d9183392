/*
 * Completes a login by storing an Authentication in a fresh session and sending the user on. The
 * Authentication is built from the login form's username and a token that earlier request handling
 * left in the "BPM.Portal.Token" request attribute. When the portal's own security is on, it also
 * sets the single sign-on cookie. The user then goes to the page saved before login, or to the
 * home forward when none was saved.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.filter.AuthFilter;
import com.torrovo.nxj.bpm.portal.struts.form.LoginForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.RedirectingActionForward;

/**
 * Action class for logging in
 */
public class ApplyLoginAction extends Action {

	public ActionForward execute(
		ActionMapping map,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse resp)
		throws Exception {

		String username = null;
		if (form != null) {
			username = ((LoginForm) form).getUsername();
		}

		// The token comes from a request attribute, not a parameter, so something earlier in the
		// request must have set it.
		String token = (String) req.getAttribute("BPM.Portal.Token");
		Authentication auth = new Authentication();
		auth.setToken(token);
		auth.setUserName(username);

		// a new session for the logged-in user; only the page to go to is kept
		HttpSession session = req.getSession();
		Object redirect = session.getAttribute("login.redirect");
		// Invalidating drops every attribute of the pre-login session, which is why the redirect
		// target is read out first and put back into the new session.
		session.invalidate();
		session = req.getSession();
		session.setAttribute("login.redirect", redirect);
		session.setAttribute("engine.authentication", auth);
		if (AuthFilter.useNxjSecurity) {
			AuthFilter.addSSOCookie(session, resp, token);
		}

		// This reads back the value just copied into the new session; when none was saved, the
		// user goes to the home forward.
		String url = (String) session.getAttribute("login.redirect");
		if (url != null)
			return new RedirectingActionForward(url);
		else
			return map.findForward("home");
	}
}
