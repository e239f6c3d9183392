package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessBeanFactory;
import com.torrovo.nxj.bpm.reports.ReportsDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Audit Trail Action class
 * 
 */

public class ShowAuditTrailAction extends AuthorizedAction {
	
	
	
	/**
	 * <p>
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return
	 * an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already
	 * been completed.
	 * </p>
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * 
	 * @exception Exception
	 *                if an error occurs
	 */

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Check the user has authentication already, if not then we need to
		// show them the login screen.

		Authentication auth = getUserAuthentication(request);
		if (auth == null) {
			return mapping.findForward("login");
		}

		// get the process id from the request
		String processId = request.getParameter("id");
		
		// A missing or empty id stops here, so the engine is never queried with a blank id.
		if (processId == null || processId.equals("")) {
		    String msg = Localizer.localize(PortalLocale.getInstance(),"BPMPortalErrors","error.noProcessId.txt");
			request.setAttribute("engine.error", new PortalException(msg));

			return mapping.findForward("error");
		}

		// create a criteria object and build up the response
		BPMObjects objects = null;
		
		try {
			QueryCriteria criteria = getQueryFactory().buildBasicCriteria(
					processId);


			// If this throws, the catch always returns, so objects is non-null once the try
			// completes.
			objects = queryBPM(criteria, auth);
		} catch (BPMProxyException e) {

			// A 410 Gone response from the engine sends the user to the login page instead of the
			// error page.
			if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
				return mapping.findForward("login");
			}

			String msg = Localizer.localize(PortalLocale
					.getInstance(), "BPMPortalErrors", "error.getProcessList.txt");
			request.setAttribute("engine.error", new PortalException(msg, e));
			return mapping.findForward("error");
		}

	
		// Get the process content bean from the process id and set the content
		// for display
		Process process = objects.getProcess(new BPMObjectId(processId));
		// The query can succeed without containing the requested process. The message is built
		// from the localized word for a process and the id that was asked for.
		if (process == null) {
			String msg = Localizer
					.localizeWithParams(
							PortalLocale.getInstance(),
							"BPMPortalErrors",
							"error.getObject.fmt",
							Localizer.localize(PortalLocale.getInstance(),
									"BPMPortalErrors", "label.process.txt"),
							processId);
			request.setAttribute("engine.error", new PortalException(msg));

			return mapping.findForward("error");
		}

		ProcessBeanFactory beanBuilder = new ProcessBeanFactory(getProxy(auth));
		ProcessContentBean content = beanBuilder.createProcessContent(process,
				objects);

		request.setAttribute("process", content);
		
		// The report ids are the subprocess ids followed by this process's own id, so the audit
		// trail covers the process and its subprocesses.
		ArrayList idList=getSubprocessesIdList(process);
		
        idList.add(processId);
		
		ArrayList policiesIdList=getPoliciesIdList(process);
        
		ArrayList operandsIdList=getOperandsIdList(process);
		
        ReportsDAO rdao= new ReportsDAO();
        
        
		// Each list holds string ids, not BPMObjectId. The policy and operand lists may be empty,
		// but idList always holds at least processId.
		ArrayList auditTrailList=rdao.getAuditTrailList(idList,policiesIdList,operandsIdList);
		
		request.setAttribute("AuditTrailList", auditTrailList);

		// continue on to the display jsp

		return mapping.findForward("viewAuditTrail");

	}

	protected QueryCriteria createCriteria(BPMObjectId roid) {
		QueryCriteria criteria = new QueryCriteria();
		criteria.setProcessId(roid);
		criteria.setDepth(-1);

		return criteria;

	}
	
	
	 /**
     * Helper method to retrieve all sub-process ids from this process. If there are
     * no subprocesses then it returns an empty list.
     */	
	protected ArrayList getSubprocessesIdList(Process process) {
		
		ArrayList subprocessesIdList=new ArrayList();
		
		Set subprocessesIdSet = process.getSubprocesses();
		
		// A null set is treated the same as an empty one.
		if (subprocessesIdSet == null) {
	           return subprocessesIdList;
	        }
		
		// Ids come out in the set's iteration order. Every element must be a BPMObjectId, or the
		// cast throws ClassCastException.
		Iterator i = subprocessesIdSet.iterator();
		
		while (i.hasNext()) {
		   
			 
		   BPMObjectId id = (BPMObjectId) i.next();
		   
	       String subprocessId=id.getId();
	       
	       subprocessesIdList.add(subprocessId);
	       
		}
		
		return subprocessesIdList;
		
	}//end of getSubprocessesIdList
	
    /**
     * Helper method to retrieve all policy ids from this process. If there are
     * no policies then it returns an empty list.
     */	
	protected ArrayList getPoliciesIdList(Process process) {
		
		ArrayList policiesIdList=new ArrayList();
		
		Set policiesIdSet = process.getPolicies();
		
		if (policiesIdSet == null) {
	           return policiesIdList;
	        }
		
		// Same rules as for subprocesses: the order follows the set, and each element must be a
		// BPMObjectId.
		Iterator i = policiesIdSet.iterator();
		
		while (i.hasNext()) {
		   
			 
		   BPMObjectId id = (BPMObjectId) i.next();
		   
	       String policyId=id.getId();
	       
	       policiesIdList.add(policyId);
	       
		}
		
		return policiesIdList;
		
	}//end of getPoliciesIdList

    /**
     * Helper method to retrieve all operand ids from this process. If there are
     * no operands then it returns an empty list.
     */	
	protected ArrayList getOperandsIdList(Process process) {
		
		ArrayList operandsIdList=new ArrayList();
		
		Set operandsIdSet = process.getOperands();
		
		if (operandsIdSet == null) {
	           return operandsIdList;
	        }
		
		// Same rules as for subprocesses: the order follows the set, and each element must be a
		// BPMObjectId.
		Iterator i = operandsIdSet.iterator();
		
		while (i.hasNext()) {
		   
			 
		   BPMObjectId id = (BPMObjectId) i.next();
		   
	       String operandId=id.getId();
	       
	       operandsIdList.add(operandId);
	       
		}
		
		return operandsIdList;
		
	}//end of getOperandsIdList

}
