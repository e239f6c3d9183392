package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.util.VersionInfo;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
* An Action to set up our model for the application's "about" JSP.
**/
public class ShowAboutAction extends AuthorizedAction {

	/**
	 * forward the user to the about JSP
	 */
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
		
		String []copyrightMessageSet = VersionInfo.getCopyrights(2);
		StringBuffer buffer = new StringBuffer(1024);
		for (int idx=0; idx<copyrightMessageSet.length; idx++ ){
			buffer.append("&copy;&nbsp;");
			buffer.append(copyrightMessageSet [idx]);
			buffer.append("<br>");			 
		}
		// The copyright info gets wrapped in a bean so that the data displays on the page.  
		request.setAttribute("nxjCopyrightBean", new ValueBean(buffer.toString())); 
		
		// Look up the UNIFY_HOME environment entry
		
		String unifyHome = null;
		
		// Any failure in the lookup, including a missing entry, puts a fixed message in place of
		// the version and still forwards to about. The inner finally closes the context even when
		// the lookup throws.
		try {
		 Context ctx = new InitialContext();
		 try {
		  unifyHome = (String)ctx.lookup("java:comp/env/UNIFY_HOME");
		 } finally {
		  ctx.close();
		 }
		} catch(Exception e) {
			request.setAttribute("nxjVersionBean", new ValueBean("UNIFY_HOME not set"));
			return mapping.findForward("about");
		}
		
		// The version info gets wrapped in a bean so that the data displays on the page.
		request.setAttribute("nxjVersionBean", new ValueBean(VersionInfo.getVersion(2,unifyHome)));
		
		return mapping.findForward("about");
	}
}
