package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ActivityRequestBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetListBean;
import com.torrovo.nxj.bpm.portal.content.NoteListBean;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.StatusContentBean;
import com.torrovo.nxj.bpm.portal.content.StatusListBean;
import com.torrovo.nxj.bpm.portal.util.FieldSetListBeanFactory;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.portal.util.QueryHelper;
import com.torrovo.nxj.bpm.portal.util.SortBeanList;
import com.torrovo.nxj.bpm.portal.util.SortUtils;
import com.torrovo.nxj.bpm.portal.content.ProcessTemplate;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ForwardingActionForward;

/**
 * An Action to set up a "activity" or "task" page (really a process with
 * presentation data overlaid on top of it.) The action sets up the activity bean
 * and forwards to the activity JSP.
 * 
 * This Action class is designed to be extended in order to provide a way to
 * specialize the data used in the jsp.  
 **/
public class ShowActivityAction extends AuthorizedAction {

	/**
	 * the label used to determine whether the system should attempt to use a
	 * specialized JSP for the activity page
	 */
	public static final String USE_ACTIVITY_LABEL = "Portal: Use Activity JSP";
	/**
	 * the label used to determine the name of the JSP
	 */
	public static final String ACTIVITY_JSP_LABEL = "Portal: Activity JSP";

	/**
	 * retrieve process object from the database and forwards to the appropriate
	 * JSP based on the state of the process
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)

		throws Exception {
		// Step 1: Set up the bean and forward to the JSP
		
		
		Authentication auth = getUserAuthentication(request);
		// Order matters: login check, process lookup, then every page bean is put on the request
		// before the status loop. The transfer and delegation forwards return from inside that
		// loop, so they already carry those attributes.
		if (auth == null) {
			return mapping.findForward("login");
		}
		String processId = request.getParameter("id");
		// An empty id is treated the same as a missing one.
		if (processId == null || processId.equals("")) {
			String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.noProcessId.txt");
			request.setAttribute("engine.error",
					new PortalException(msg));
			return mapping.findForward("error");
		}

		BPMObjectId pRoid = new BPMObjectId(processId);

		BPMObjects objects = null;
		try {

			QueryCriteria criteria =
				getQueryFactory().buildCriteria(
					pRoid,
					1,
					true,
					true,
					false,
					true);

			objects = queryBPM(criteria, auth);
		} catch (BPMProxyException e) {
			//Invalid Token
			if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
				return mapping.findForward("login");
			} else {
			String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.getActivityData.txt");
			request.setAttribute("engine.error",
					new PortalException(msg, e));
			return mapping.findForward("error");
			}
		}
		Process process = objects.getProcess(pRoid);

		if (process == null) {
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
					"BPMPortalErrors", "error.objectNotFound.fmt",
					Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"), pRoid);
			request.setAttribute("engine.error",
					new PortalException(msg));
			return mapping.findForward("error");
		}

		try {
			
			// A proxy failure while loading ancestor data stops the page with an error that names
			// the process id.
			QueryHelper.getAncestorProcessesAndOperands(process.getParent(), objects, getProxy(auth));
		} catch (BPMProxyException e1) {
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors", "error.activityAssociatedData.fmt", pRoid);
			request.setAttribute("engine.error", new PortalException(msg, e1));
			return mapping.findForward("error");
		}

		ProcessContentBean processBean = new ProcessContentBean(process);
		ProcessUtils.updateWorkItems(processBean, process, "workItemsForm");
		addProcessInfo(processBean, objects, auth);

		Vector specsVector =
			QueryHelper.getOperandSpecsFromMetadata(
					process,
				"operandDisplaySpecs");
				
		FieldSetListBeanFactory builder =
			new FieldSetListBeanFactory(getProxy(auth));
			
		FieldSetListBean fieldSetList =
			builder.createFieldSetListBean(process, specsVector);

		SortUtils.sortByOrder(fieldSetList);
		
		// get Operands from FieldSetListBean and sort them
		// by order for each fieldset
		
		List fsList = fieldSetList.getFieldSetItems();
		Iterator itrFS = fsList.iterator();
		
		while(itrFS.hasNext()){
		
		    FieldSetContentBean fs = (FieldSetContentBean) itrFS.next();
		    
		    // Only fieldsets that are not temp containers and hold at least one operand have their
		    // operands sorted; the rest keep their order.
		    if(!fs.getIsTempContainer() && (fs.getOperandListBean().getSize() > 0)){
		    	
		    	SortUtils.sortByOrder(fs.getOperandListBean());

		    }
		
		}
		
		request.setAttribute("fieldSetListBean", fieldSetList);

		/* Create a Notelist Bean */
		NoteListBean noteListBean = new NoteListBean();

		/* Process public note */

		Operand operand =
			ProcessHelper.getNoteOperand(process, getProxy(auth));

		if (operand != null) {
			ProcessUtils.createNoteListBean(noteListBean, operand);
		}

		if (processBean.getShowPublicNotes().equals("true")) {

			   // The root process's public notes are added to the same bean as this process's
			   // note, and the sort below orders the combined list.
			   operand = ProcessHelper.getNoteOperand(getRootProcess(process.getRootProcess(),
		               auth), getProxy(auth));
		    
			if (operand != null) {
				ProcessUtils.createNoteListBean(noteListBean, operand);
			}
		}

		// sort the NoteListBean in descending order based on date

		SortBeanList.sortDescending(noteListBean.getNotes(), "date");

		request.setAttribute("noteListBean", noteListBean);

		List statusList = ProcessUtils.getPossibleStatuses(process, objects);

		// check to see if statusList is empty if it is add a "Finished" button

		if (statusList.size() == 0) {
			statusList.add(createStatusForFinishedButton());
		}

		StatusListBean statusListBean = new StatusListBean(statusList);

		// sort the StatusListBean in ascending order

		SortUtils.sortByLabel(statusListBean);

		request.setAttribute("processBean", processBean);
		request.setAttribute("statusListBean", statusListBean);

		OperandListBean contextOperands = new OperandListBean();
		createOperandContextBean(
			contextOperands,
			objects,
			process.getRootProcess());
		request.setAttribute("contextOperands", contextOperands);

		// The first transfer or delegation status decides the flow; statuses missing from objects
		// are skipped. After the first such status the loop breaks even when no forward is taken,
		// so later statuses are never examined.
		Set set = process.getCurrentStatuses();
		Iterator itr = set.iterator();
		ActionForward actionForward = null;
		StatusContentBean statusContentBean = new StatusContentBean();
		String statusLabel = "";

		while (itr.hasNext()) {
			BPMObjectId statusROID = (BPMObjectId) itr.next();

			Status stat = objects.getStatus(statusROID);

			if (stat == null) {
				continue;
			}

			statusLabel = stat.getLabel();

			boolean hasTransferRequest =
				(statusLabel.equals("_Transfer Requested"));
			boolean hasTransferAccepted =
				(statusLabel.equals("_Transfer Accepted"));
			boolean hasTransferDeclined =
				(statusLabel.equals("_Transfer Declined"));
			boolean hasDelegateRequested =
				(statusLabel.equals("_Delegate Requested"));
			boolean hasDelegateAccepted =
				(statusLabel.equals("_Delegate Accepted"));
			boolean hasDelegateDeclined =
				(statusLabel.equals("_Delegate Declined"));
			boolean hasDelegateReview =
				(statusLabel.equals("_Delegate Review"));
			boolean hasDelegateReviewRejected =
				(statusLabel.equals("_Review Rejected"));

			String user = auth.getUserName();

			if ((hasTransferRequest)
				|| (hasTransferAccepted)
				|| (hasTransferDeclined)) {

				statusContentBean.setId(stat.getId());
				statusContentBean.setLabel(statusLabel);
				statusContentBean.setDescription(stat.getDescription());

				request.setAttribute("statusContentBean", statusContentBean);

				if (QueryHelper.isTransferee(process, user)) {

					// A transferee gets the transferee page only while the transfer is requested
					// or declined. Once it is accepted, control falls through to the normal
					// activity page.
					if (!hasTransferAccepted) {
						
						ActivityRequestBean arb = new ActivityRequestBean();
						arb.setTransferMessage(stat.getAttribute("message"));
						arb.setTransferor(stat.getAttribute("transferor"));
						request.setAttribute("requestBean", arb);
						actionForward = mapping.findForward("transferee");
						return actionForward;
					}

				} else if (QueryHelper.isTransferor(process, user)) {

					ActivityRequestBean arb = new ActivityRequestBean();

					arb.setTransferMessage(stat.getAttribute("message"));
					arb.setTransferee(stat.getAttribute("transferee"));
					arb.setAcceptMessage(stat.getAttribute("acceptMessage"));

					String declineMessage =
						stat.getAttribute("declineMessage");

					if (declineMessage == null) {
						declineMessage =
							"Reason for declining was not provided.";
					}

					arb.setDeclineMessage(declineMessage);
					request.setAttribute("requestBean", arb);
					actionForward = mapping.findForward("transferor");

					return actionForward;
				}

				break; /*exit while loop */

			} else if (
				(hasDelegateRequested)
					|| (hasDelegateAccepted)
					|| (hasDelegateDeclined)
					|| (hasDelegateReview)
					|| (hasDelegateReviewRejected)) {

				statusContentBean.setId(stat.getId());
				statusContentBean.setLabel(statusLabel);
				statusContentBean.setDescription(stat.getDescription());

				request.setAttribute("statusContentBean", statusContentBean);

				String message = stat.getAttribute("message");

				// Completion label and status id are copied only for a delegate review status.
				if (statusLabel.equals("_Delegate Review")) {
					String completionLabel = stat.getAttribute("statusLabel");
					String completionStatusId = stat.getAttribute("statusId");
					request.setAttribute("completionLabel", completionLabel);
					request.setAttribute("completionStatus", completionStatusId);
				}

				// During delegate review the delegatee branch is skipped, so only a delegator can
				// be forwarded from this status.
				if ((!hasDelegateReview)
					&& (QueryHelper.isDelegatee(process, user))) {
					request.setAttribute("delegateMessage", message);
					String delegateUser = stat.getAttribute("delegator");

					request.setAttribute("delegator", delegateUser);
					actionForward = mapping.findForward("delegatee");

					return actionForward;

				} else if (QueryHelper.isDelegator(process, user)) {

					request.setAttribute("delegateMessage", message);
					String delegateUser = stat.getAttribute("delegatee");

					request.setAttribute("delegatee", delegateUser);

					String declineMessage =
						stat.getAttribute("declineMessage");

					String acceptMessage = stat.getAttribute("acceptMessage");

					if (declineMessage == null) {
						declineMessage =
							"Reason for declining was not provided.";
					}

					/*set the request attributes to prepare for forwarding to
					    delegator */

					request.setAttribute("declineMessage", declineMessage);
					request.setAttribute("acceptMessage", acceptMessage);
					actionForward = mapping.findForward("delegator");

					return actionForward;

				}

				break; /*exit while loop */
			}
		}

		// Step 2: Forward on to the proper activity JSP page.

		String activityJSP =
			getUseActivityJSP(process) ? getActivityJSP(process, objects) : null;
		// A value starting with "/" is forwarded inside this application. Any other value is a
		// path under the process's app package and is reached by redirect. Returning null tells
		// Struts the response has already been written.
		if (activityJSP != null && activityJSP.length() > 0) {
			if (activityJSP.charAt(0) == '/') {
				//use struts forwarding machinery
				actionForward =
					new ForwardingActionForward(activityJSP);
				return actionForward;
			} else {
				//redirect to the JSP inside the application package
					Context ctx = new InitialContext();
					String ccName;
					try {
						ccName = (String)ctx.lookup("java:comp/env/CONTROL_CENTER_NAME");
					} finally {
						ctx.close();
					}
					
					String path = request.getContextPath();
					StringBuffer buffer = new StringBuffer(path);
					// Cuts the context path just after "/" + ccName. For example, "/ctl/portal"
					// with ccName "ctl" becomes "/ctl". If ccName is not found, the full context
					// path is kept.
					int idx = buffer.indexOf("/" + ccName);
					if (idx != -1)
						buffer.setLength(idx + 1 + ccName.length());
					buffer.append("/packages/");
					buffer.append(process.getAppPackage()).append('/');
					buffer.append(activityJSP);			
					buffer.append("?bpmProcessID=");
					// The id and token go into the query string, so both are URL-encoded. This
					// single-argument encode uses the platform default charset.
					buffer.append(URLEncoder.encode(processId));
					buffer.append("&bpmAuthToken=");
					buffer.append(URLEncoder.encode(auth.getToken()));
					response.sendRedirect(buffer.toString());
			}
			// do not forward the action
			return null;
		} else {
			// Objects are cleared only on this default path, after every bean has been built from
			// them.
			objects.clear();
			return mapping.findForward("defaultActivity");
		}
	}

	/**
	 * Does the current process want to use an activity JSP? If
	 * not, default processing will occur.
	 * @param process
	 * @return true if the current process wants to use an activity JSP.
	 */
	protected boolean getUseActivityJSP(Process process) {
		// A missing attribute counts as true, so a process opts out only by setting the label to
		// something other than "true". Even then getActivityJSP may return null, which leads to
		// the default page.
		String useJSP = process.getAttribute(USE_ACTIVITY_LABEL);
		return useJSP == null ? true : useJSP.equals("true");
	}
	
	/**
	 * Sets lock state, the root definition's label and id, the owner and the title. Parent label
	 * and id stay unset when no root definition is found.
	 */
	protected void addProcessInfo(
		ProcessContentBean processBean,
		BPMObjects objects,
		Authentication auth) throws PortalException, LabelPathFormatException {
			
		Process process = objects.getProcess(new BPMObjectId(processBean.getId()));

		// add lockstate and label
		processBean.setLockState(
			processBean.createLockState(process.getACL(), auth.getUserName()));

		Process rootDef =
			getRootProcess(process.getProcessDefinition(), auth);

		if (rootDef != null) {

			processBean.setParentLabel(rootDef.getLabel());
			processBean.setParentId(rootDef.getId());
		}

		LabelPath lp =
			new LabelPath(
				"operand://"
					+ process.getRootProcessId()
					+ "/"
					+ "Process Invoker");

		
		processBean.setOwner(ProcessHelper.getOperandValue(objects, lp));
		
		
		Process rootProcess = getRootProcess(process, auth);

		processBean.setTitle(rootProcess.getLabel());

	}
	/**
	 * Adds a bean for each operand of the given root process that is present in objects; ids that
	 * are not loaded are skipped.
	 */
	protected void createOperandContextBean(
		OperandListBean plb,
		BPMObjects objects,
		BPMObjectId roid)
		throws LabelPathFormatException {

		Process rootProcess = objects.getProcess(roid);

		Set set = rootProcess.getOperands();

		Iterator itr = set.iterator();
		while (itr.hasNext()) {

			BPMObjectId opId = (BPMObjectId) itr.next();
			Operand operand = objects.getOperand(opId);

			if (operand != null) {
				OperandContentBean ocb = new OperandContentBean(operand);

				plb.addOperand(ocb);
			}
		}
	}
	/**
	 * The empty id marks this status as made up by the portal rather than read from the process.
	 */
	protected StatusContentBean createStatusForFinishedButton() {
		StatusContentBean finishedStatus = new StatusContentBean();
		finishedStatus.setId("");
		finishedStatus.setLabel("Finished");
		finishedStatus.setDescription("task ended");

		return finishedStatus;
	}
	/**
	 * Return the JSP to use for an activity page. May return null to cause the default processing to occur.
	 * @param process Process for which to determine an activity JSP.
	 * @param objects
	 * @return the JSP to use to display an activity
	 */
	
	protected String getActivityJSP(Process process, BPMObjects objects){
		//Step 1: get the template or null
		String jsp = process.getAttribute(ACTIVITY_JSP_LABEL);
		// Returns null when the attribute is absent. Otherwise the trimmed value is expanded as a
		// template against the process and objects.
		if (null == jsp)
			return null;
		//Step 2: turn the expression into a string
		return ProcessTemplate.toString(jsp.trim(), process,objects);
	}
}
