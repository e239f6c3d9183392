/*
 * Serves one BPM process as indented XML. The id parameter becomes basic query criteria, and the
 * query runs under the user's authentication. The matching process is then picked from the result
 * by id and serialized by ProcessOutputter. The output is wrapped in an XMLObject for
 * pretty-printing and written as UTF-8 text/xml. A missing id, a query failure or no match each
 * store a localized PortalException under "engine.error" and use the "error" forward.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.xml.ProcessOutputter;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.xml.XMLObject;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Get an XML representation of a BPM object 
 * 
 */
public class GetXMLAction extends AuthorizedAction{
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Authentication auth = getUserAuthentication(request);
		if(auth == null) return mapping.findForward("login");
		
		String processId = request.getParameter("id");
		// Only a null id is rejected here; an empty id goes on to the query.
		if(processId == null){
			String msg = Localizer.localizeWithParams( PortalLocale.getInstance(), "BPMPortalErrors", "error.noObjectId.fmt", Localizer.localize( PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"));
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		
		QueryCriteria criteria = getQueryFactory().buildBasicCriteria(processId);
		BPMObjects objects = null;
		try {
			objects = queryBPM(criteria, auth);
		} catch (BPMProxyException e) {
			String msg = Localizer.localize( PortalLocale.getInstance(), "BPMPortalErrors", "error.getProcessList.txt");
			request.setAttribute("engine.error", new PortalException(msg, e));
			return mapping.findForward("error");
		}		
		// The result may hold several objects, so the process is picked by the same id it was
		// queried with; null means nothing matched.
		com.torrovo.nxj.bpm.engine.processMediation.Process process = objects.getProcess(new BPMObjectId(processId));
		
		if(process == null){
			String msg = Localizer.localizeWithParams( PortalLocale.getInstance(), "BPMPortalErrors", "error.getObject.fmt", Localizer.localize( PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"),processId);
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		ProcessOutputter outputter = new ProcessOutputter();
		// Wrapping the serialized string in an XMLObject lets prettyString reindent it before it
		// is written.
		XMLObject xmlObj = new XMLObject(outputter.outputString(process));
	
		response.setContentType("text/xml; charset=UTF-8");
		ServletOutputStream out = response.getOutputStream();
		out.print(xmlObj.prettyString());
		// The stream is closed after writing, and the null return means Struts does no forward.
		out.close();
	    
		return null;
	}
}
