package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalEmailModule;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.Element;

public class ApplyDelegateAction extends AuthorizedAction {
	/**
	 * These labels are resolved once, when the action instance is created, not per request. The
	 * accept and decline decisions arrive as these localized button texts and are matched against
	 * them here and in addNotes.
	 */
	String delegateeJSP_accept = Localizer.localize(PortalLocale.getInstance(),"BPMPortalResources", "label.accept.txt");
	String delegateeJSP_decline = Localizer.localize(PortalLocale.getInstance(),"BPMPortalResources", "label.decline.txt");
	String noMessage = Localizer.localize(PortalLocale.getInstance(), "BPMPortalResources", "label.noMessage.txt");
	
	/**
	 * Handles the delegation of a single process from the user to the
	 * delegatee.
	 * 
	 * @param request
	 *            the request object.
	 * 
	 * @return the ActionForward to follow, or null after a redirect.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Authentication auth = getUserAuthentication(request);

		if (auth == null)
			return mapping.findForward("login");

		String processId = ProcessHelper
				.trimNotNull(request.getParameter("processId"));
		if (processId == null || processId.equals("")) {
			String msg = Localizer.localize(PortalLocale.getInstance(),
					"BPMPortalErrors", "error.noProcessId.txt");
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		String action = ProcessHelper.trimNotNull(ActionUtil.getParameter(
				request, "decision"));
		String action_message = ActionUtil.getParameter(request, "action_message");
		String delegatee = ActionUtil.getParameter(request, "delegatee");
		String delegator = ActionUtil.getParameter(request, "delegator");
		// the logged-in user answers a delegation as its delegatee and takes the other steps as its delegator
		if (delegateeJSP_accept.equals(action) || delegateeJSP_decline.equals(action)) {
			// This overrides any delegatee sent with the request, so a user can accept or decline
			// only as themselves.
			delegatee = auth.getUserName();
		} else {
			delegator = auth.getUserName();
		}
		
		// A request with an empty or unknown delegatee id goes back to the transfer form, with the
		// rejected id passed as "isValid".
		if ("request".equals(action)
				&& (delegatee.length() == 0 || !PortalEmailModule.getInstance().checkUserId(delegatee))) {
			String delegate = "Delegate";
			request.setAttribute("id", processId);
			request.setAttribute("isValid", delegatee);
			request.setAttribute("transferType", delegate);
			return mapping.findForward("transferForm");
		}
		String message = ProcessHelper.trimNotNull(ActionUtil.getParameter(
				request, "message"));
		String notify = ProcessHelper.trimNotNull(ActionUtil.getParameter(
				request, "notify"));

		// These decisions don't need a delegatee, so the check is skipped for them.
		if ("acknowledge".equals(action)
				|| "review_accept".equals(action)
				|| "review_reject".equals(action)){
		} else if(delegatee == null || delegatee.equals("")){
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
					"BPMPortalErrors", "error.noAttributeProvided.fmt",
					Localizer.localize(PortalLocale.getInstance(),
							"BPMPortalErrors", "label.delegatee.txt"));
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		// Accept and decline never set the delegator from the login, so the delegator check
		// applies only to the other decisions.
		if(action.equals(delegateeJSP_decline)||action.equals(delegateeJSP_accept)){
			
		}else if (delegator == null || delegator.equals("")){
			// single process delegation
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
					"BPMPortalErrors", "error.noAttributeProvided.fmt",
					Localizer.localize(PortalLocale.getInstance(),
							"BPMPortalErrors", "label.delegator.txt"));
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		if (action == null || action.equals("")) {
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
					"BPMPortalErrors", "error.noAttributeProvided.fmt",
					Localizer.localize(PortalLocale.getInstance(),
							"BPMPortalErrors", "label.action.txt"));
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		// get the process
		Process process = null;

		// A failure to load the process ends at the error page before any change is made.
		try {
			process = (Process) getProxy(auth).get(
					new BPMObjectId(processId));
		} catch (BPMProxyException e) {
			String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
					"BPMPortalErrors", "error.getProcessData.fmt", processId);
			request.setAttribute("engine.error", new PortalException(msg, e));
			return mapping.findForward("error");
		}
		// Request and decline end by closing the window. The other decisions set their own result.
		ActionForward next = mapping.findForward("closeWindow");
		try {

			if (action.equals("request")) {
				// If the process exists under another delegatee update that
				// and delete the user as well tagging
				// it with the status variable. Also send them a note
				// telling them about the reassignment.
				delegateRequest(auth, process, delegator, delegatee, message);
			} else if (action.equals(delegateeJSP_accept)) {
				delegateAccept(process, delegatee, action_message,auth);
				next = mapping.findForward("activity");
				response.sendRedirect(next.getPath() + "?id="
						+ URLEncoder.encode(processId));
				// The redirect has already committed the response, so returning null tells Struts
				// not to forward anywhere else.
				next = null;
			} else if (action.equals(delegateeJSP_decline)) {
				delegateDecline(process, delegatee,action_message, auth);
			} else if (action.equals("acknowledge")) {
				delegateAcknowledge(process, delegator, auth);
				return mapping.findForward("closeWindow");
			}  else if (action.equals("review_accept")) {
				delegateReviewAccept(auth, process, delegatee, delegator);
				return mapping.findForward("closeWindow");
			} else if (action.equals("review_reject")) {
				delegateReviewReject(auth, process, delegatee);
				return mapping.findForward("closeWindow");
			}
		} catch(PortalException e){
			request.setAttribute("engine.error",e);
            return mapping.findForward("error");
		}
		// Only a request fills in a recipient. For every other decision "to" stays null and no
		// mail is sent.
		if (notify != null && notify.equals("notify")) {
			String subject = null;
			String to = null;
			String from = null;
			String emailMessage = null;
			if ("request".equals(action)) {
				subject = "Delegate nofication: " + process.getLabel() + " was delegated to you.";
				to = delegatee;
				from = delegator;
				emailMessage = from + " has delegated " + process.getLabel() + " activity"
						+ " to you. Please login to BPM's Process Manager for"
						+ " further information.";
			}
			if (to != null)
				PortalEmailModule.getInstance().sendNotification(to, from, subject,
						emailMessage);
		}

		return next;
	}

	/**
	 * Adds the necessary delegate meta data to a status.
	 * 
	 * @param status
	 *            the status object.
	 * @param message
	 *            the message to add.
	 */
	protected void addDelegateMetaData(Status status, String message,
			String delegator, String delegatee) {
		// These attribute names, "message", "delegator" and "delegatee", are the only delegation
		// data stored on the status.
		status.putAttribute("message", message);
		status.putAttribute("delegator", delegator);
		status.putAttribute("delegatee", delegatee);
	}

	/**
	 * Adds a note to the process with the given information to inform the
	 * reciepient of the status.
	 * 
	 * @param process
	 *            the process object.
	 * @param delegator
	 *            the userId of the person who delegated it.
	 * @param delegatee
	 *            the userId of the person who the process is delegated to.
	 * @param message
	 *            the message of the note.
	 */
	protected void addNotes(Process process, String delegator,
			String delegatee, String message, String identifier,
			Authentication auth) throws PortalException {
		String notesAuthor = "";
		String title = "";
		// The identifier is either "notification" or one of the localized accept or decline
		// labels. Any other value leaves title and author empty.
		if (identifier.equals("notification")) {
			title = Localizer.localizeWithParams(
					PortalLocale.getInstance(), "BPMPortalResources",
					"info.activityDelegated.fmt",
					process.getLabel(), delegatee);
			notesAuthor = delegator;
		}
		if (identifier.equals(delegateeJSP_accept)) {
			title = Localizer.localizeWithParams(
					PortalLocale.getInstance(), "BPMPortalResources",
					"info.delegatedActivityAccepted.fmt",
					process.getLabel(), delegatee);
			notesAuthor = delegatee;
		}
		if (identifier.equals(delegateeJSP_decline)) {
			title = Localizer.localizeWithParams(
					PortalLocale.getInstance(), "BPMPortalResources",
					"info.delegatedActivityDeclined.fmt",
					process.getLabel(), delegatee);
			notesAuthor = delegatee;
		}
		// Notes are kept on the process returned by getRootProcess, not on the process passed in.
		process = getRootProcess(process, auth);
		Operand operand = ProcessHelper
				.getNoteOperand(process, getProxy(auth));
		if (operand == null) {
			// When no note operand exists, the new note is credited to the logged-in user rather
			// than to notesAuthor.
			ProcessUtils.createNoteOperand(process, getProxy(auth),
					"_PublicNotes", title, message, auth.getUserName());
		} else {
			String notesList = operand.getText();
			Element parentElement;

			// An operand without text starts a fresh "Activity_Notes" root. Otherwise the stored
			// XML is parsed and the new note appended, and the whole list is written back as one
			// text.
			if (notesList == null) {
				parentElement = new Element("Activity_Notes");
			} else {
				XMLObject xmlObject = new XMLObject(notesList);
				parentElement = xmlObject.toElement();
			}

			Element noteElement = ProcessHelper.createNoteElement(
					"_PublicNotes", title, message, notesAuthor);
			parentElement.addContent(noteElement);

			XMLObject xmlObject = new XMLObject(parentElement);
			operand.setText(xmlObject.prettyString());

			try {
				HashSet s = new HashSet();
				s.add(operand);
				getProxy(auth).setObjects(s);
			} catch (BPMProxyException e) {
				throw new PortalException("Could not add notes to process ", e);
			}
		}
	}

	/**
	 * Delegatee has changed the status to accept.
	 * 
	 * @param process
	 *            the process that was delegated.
	 * @param delegatee
	 *            the userId of the delegatee who is accepting this delegation.
	 * @param accept
	 *            the accept message.
	 * @param auth
	 *            delegatee's Authentication
	 * @throws PortalException
	 */
	protected void delegateAccept(Process process, String delegatee,
			String accept, Authentication auth) throws PortalException {
		// The delegatee's pending role is swapped for a regular participant role.
		ACE newParticipant = new ACE(3, delegatee, "Initiative Participant");
		ACE oldDelegatee = new ACE(3, delegatee, "Delegatee Participant");

		ACL acl = process.getACL();
		// A missing "Delegatee Participant" ACE aborts before anything is written to the server.
		if (!acl.remove(oldDelegatee)) {
			throw new PortalException(
					Localizer.localizeWithParams(PortalLocale.getInstance(),
							"BPMPortalErrors", "error.noAceInProcess.fmt",
							oldDelegatee));
		}
		if (!acl.hasACE(newParticipant)) {
			acl.add(newParticipant);
		}

		BPMObjectId roId = new BPMObjectId(process.getId());
		/** 
		 * Changing status label from "_Delegate Requested" to "_Delegate Accepted"
		 */
		
		Set statuses = process.getCurrentStatuses();
		Iterator itr = statuses.iterator();
		BPMObjectId sRoid ;
		Status stat;
		while(itr.hasNext()){
			sRoid = (BPMObjectId) itr.next();
			try {
				stat = (Status) getProxy(auth).get(sRoid);
				if(stat != null && stat.getLabel().equals("_Delegate Requested")){
					if (accept == null || accept.length() == 0) {
						accept = noMessage;
					}
					stat.putAttribute("acceptMessage", accept);
					stat.setLabel("_Delegate Accepted");
					//Set to save the updated status
					Set s = new HashSet();
					s.add(stat);
					getProxy(auth).setObjects(s);
					
					// The ACL is saved only when a "_Delegate Requested" status is found. With
					// none, the edited ACL stays local and only the note below may be written.
					getProxy(auth).setACLOnObject(roId, acl, Process.class);
					break;
				}
			} catch (BPMProxyException e) {
				throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
						"BPMPortalErrors", "error.getProcessData.fmt", process.getId()), e);
			}
		}
		// If a requested status was found, an empty message has already become noMessage, so a
		// note is written. Otherwise an empty message writes no note.
		if (accept != null && !accept.equalsIgnoreCase("")) {
			addNotes(process, null, delegatee, accept,delegateeJSP_accept, auth);
		}
	}

	/**
	 * Removes the delegate status and the delegator ACE from the ACL since the
	 * delegator has acknowledged the decline by the user.
	 * 
	 * @param process
	 *            the process object.
	 * @param delegator
	 *            the userId of the person who supplied the delegated out
	 *            activity.
	 * @param auth
	 *            delegator's Authentication
	 */
	protected void delegateAcknowledge(Process process, String delegator,
			Authentication auth) throws PortalException {
		ACL acl = process.getACL();
		BPMObjectId pRoid = new BPMObjectId(process.getId());
		BPMObjectId sRoid;
		/** 
		 * Removes the "_Delegate Declined" status from the process
		 */
		Set statuses = process.getCurrentStatuses();
		for (Iterator itr = statuses.iterator(); itr.hasNext();) {
			sRoid = (BPMObjectId) itr.next();
			Status status = null;
			String label = null;
			try {
				status = (Status) getProxy(auth).get(sRoid);
				label = status.getLabel();
				// Only the first "_Delegate Declined" status is handled. The delegator returns to
				// being an Initiative Participant.
				if(label.equals("_Delegate Declined")){
					ACE newParticipant = new ACE(3, delegator, "Initiative Participant");
					ACE aceDelegator = new ACE(3, delegator, "Delegator Participant");

					if (!acl.remove(aceDelegator)) {
						throw new PortalException(
								Localizer.localizeWithParams(
										PortalLocale.getInstance(),
										"BPMPortalErrors",
										"error.noAceInProcess.fmt",
										aceDelegator));
					}
					if (!acl.hasACE(newParticipant)) {
						acl.add(newParticipant);
					}
					// Deletes the status
					process.removeCurrentStatus(sRoid);
					process.removeStatus(sRoid);
					HashSet s = new HashSet();
					s.add(process);
					getProxy(auth).setObjects(s);
					getProxy(auth).setACLOnObject(pRoid, acl, Process.class);
					break;
				}
			} catch (BPMProxyException e) {
				// label and sRoid identify the failing status in the error message.
				throw new PortalException(Localizer.localizeWithParams(
						PortalLocale.getInstance(), "BPMPortalErrors",
						"error.statusAndAceUpdateInDelegate.fmt",
						label, sRoid), e);
			}
		}
	}
	/**
	 * Delegatee has changed the status to decline.
	 * 
	 * @param process
	 *            the process object.
	 * @param delegatee
	 *            the userId of the delegatee who is declinging this
	 *            delegation.
	 * @param decline
	 *            the decline message.
	 * @param auth
	 *            delegatee's Authentication
	 * @throws PortalException
	 */
	protected void delegateDecline(Process process, String delegatee,
			String decline, Authentication auth) throws PortalException {
		// The delegatee's ACE is removed locally first. The change reaches the server only if a
		// "_Delegate Requested" status is found.
		ACE aceDelegatee = new ACE(3, delegatee, "Delegatee Participant");
		ACL acl = process.getACL();
		if (!acl.remove(aceDelegatee)) {
			throw new PortalException(
					Localizer.localizeWithParams(PortalLocale.getInstance(),
							"BPMPortalErrors", "error.noAceInProcess.fmt",
							aceDelegatee));
		} 
		BPMObjectId pRoId = new BPMObjectId(process.getId());
		/**
		 * Changing status label from "_Delegate Requested" to "_Delegate Declined"
		 */
		Set statuses = process.getCurrentStatuses();
		Iterator itr = statuses.iterator();
		BPMObjectId sRoid ;
		
		while(itr.hasNext()){
			sRoid = (BPMObjectId) itr.next();
			try {
				Status status = (Status) getProxy(auth).get(sRoid);
				if(status != null && status.getLabel().equals("_Delegate Requested")){

					if (decline == null || decline.length() == 0) {
						decline = noMessage;
					}
					status.putAttribute("declineMessage", decline);
					status.setLabel("_Delegate Declined");
					//Set to save the updated status
					Set s = new HashSet();
					s.add(status);
					getProxy(auth).setObjects(s);
					
					getProxy(auth).setACLOnObject(pRoId, acl, Process.class);
					break;
				}
			} catch (BPMProxyException e) {
				throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
						"BPMPortalErrors", "error.getProcessData.fmt", process.getId()), e);
			}
		}
		if (decline != null && !decline.equals("")) {
			addNotes(process, null, delegatee, decline,
					delegateeJSP_decline, auth);
		}
	}

	/**
	 * Removes the participant ACE for the delegator and adds the delegatee ACE
	 * as a new participant for this process.
	 * 
	 * @param process
	 *            the process object.
	 * @param delegator
	 *            the userId of the person who supplied the delegated out
	 *            activity.
	 * @param delegatee
	 *            the userId of the person who the process is delegated to.
	 * @param message
	 *            the message to include in the status and the note.
	 */
	protected void delegateRequest(Authentication auth, Process process,
			String delegator, String delegatee, String message)
			throws PortalException {
		ACE oldParticipant = new ACE(3, delegator, "Initiative Participant");
		ACE newDelegator = new ACE(3, delegator, "Delegator Participant");
		ACE newDelegatee = new ACE(3, delegatee, "Delegatee Participant");
	
		ACE tempDelegatee = new ACE(3, delegator, "Delegatee Participant");
		ACE tempDelegator = new ACE(3, delegatee, "Delegator Participant");

		ACL acl = process.getACL();
		// The loop removes every copy of the ACE. Throwing when remove reports false keeps the
		// loop from spinning forever on an ACE that hasACE finds but remove cannot drop.
		while(acl.hasACE(oldParticipant)){//Deletes all the Initiative Participant
			if (!acl.remove(oldParticipant)) {
				throw new PortalException(
						Localizer.localizeWithParams(PortalLocale.getInstance(),
								"BPMPortalErrors", "error.noAceInProcess.fmt",
								oldParticipant));
			}
		}
		// This also drops the reverse roles (the delegator as delegatee, the delegatee as
		// delegator). Delegating back to the previous delegator then leaves no ACE from the
		// earlier delegation.
		while(acl.hasACE(tempDelegatee)){
			if (!acl.remove(tempDelegatee)) {
				throw new PortalException(
						Localizer.localizeWithParams(PortalLocale.getInstance(),
								"BPMPortalErrors", "error.noAceInProcess.fmt",
								tempDelegatee));
			}
		}
		while(acl.hasACE(tempDelegator)){
			if (!acl.remove(tempDelegator)) {
				throw new PortalException(
						Localizer.localizeWithParams(PortalLocale.getInstance(),
								"BPMPortalErrors", "error.noAceInProcess.fmt",
								tempDelegator));
			}
		}
		
		if (!acl.hasACE(newDelegator)) {
			acl.add(newDelegator);
		}
		if (!acl.hasACE(newDelegatee)) {
			acl.add(newDelegatee);
		}

		try{
			/**
			 * Reuses an existing "_Delegate Declined" or "_Delegate Requested" status,
			 * otherwise creates a new one, labelled "_Delegate Requested"
			 */			
			Status status = ProcessUtils.getStatus(process, getProxy(auth), "_Delegate Declined");
			if(status == null){
				status = ProcessUtils.getStatus(process, getProxy(auth), "_Delegate Requested");	
			}
			BPMObjectId pRoId = new BPMObjectId(process.getId());
			
			HashSet s = new HashSet();
			// With this default the status always carries a message and the note at the end is
			// always written.
			if (message == null || message.length() == 0) {
				message = noMessage;
			}
			if(status != null){
				status.setLabel("_Delegate Requested");
				addDelegateMetaData(status, message, delegator, delegatee);
				s.add(status);
				getProxy(auth).setObjects(s);
			}else{
				status = new Status();
				status.setLabel("_Delegate Requested");
				status.setProcess(pRoId);
				addDelegateMetaData(status, message, delegator, delegatee);
				s.add(status);
				getProxy(auth).createObjects(s);
			}
			//then save the acl
			getProxy(auth).setACLOnObject(pRoId, acl, Process.class);

			//Wire the process
			getProxy(auth).addStatusToProcess(new LabelPath(new BPMObjectId(process.getId()), "."),
								new LabelPath(new BPMObjectId(process.getId()), "./"+status.getLabel()));

		}
		catch(BPMProxyException bpmpe){
				throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
										   "BPMPortalErrors", "error.updatingServerProxyForDelegate.fmt",
										   process.getLabel(), process.getId()), bpmpe);
		}
		addNotes(process, delegator, delegatee, message,"notification", auth);
	}

	/**
	 * Adds or Removes the participant ACE for the delegatee standBy and adds 
	 * the delegatee ACE as Initiative Participant for this process.
	 * 
	 * @param process
	 *            the process object.
	 * @param delegatee
	 *            the userId of the person who the process is delegated to.
	 * @param delegator
	 *            the userId of the person who the process is delegated from.
	 * @throws PortalException
	 */
	protected void delegateReviewAccept(Authentication auth, Process process,
			String delegatee , String delegator) throws PortalException {
		ACE delegateeStandby = new ACE(3, delegatee, "Delegatee StandBy");
		ACE initiativeParticipant = new ACE(3, delegatee, "Initiative Participant");		
		ACE delegatorParticipant = new ACE(3, delegator, "Delegator Participant");
		
		ACL acl = process.getACL();
		// Every "Delegatee StandBy" copy is removed and the delegatee becomes an Initiative
		// Participant, while the delegator loses the "Delegator Participant" role.
		while(acl.hasACE(delegateeStandby)){
			if (!acl.remove(delegateeStandby)) {
				throw new PortalException(
						Localizer.localizeWithParams(PortalLocale.getInstance(),
								"BPMPortalErrors", "error.noAceInProcess.fmt",
								delegateeStandby));
			}
		}
		if (!acl.hasACE(initiativeParticipant)) {
			acl.add(initiativeParticipant);
		}
		while(acl.hasACE(delegatorParticipant)){
			if (!acl.remove(delegatorParticipant)) {
				throw new PortalException(
						Localizer.localizeWithParams(PortalLocale.getInstance(),
								"BPMPortalErrors", "error.noAceInProcess.fmt",
								delegatorParticipant));
			}
		}
		BPMObjectId pRoid = new BPMObjectId(process.getId());
		/**
		 * Changing the wiring of the process 
		 */			
		Set statuses = process.getCurrentStatuses();
		Iterator itr = statuses.iterator();
		BPMObjectId sRoid ;
		while(itr.hasNext()){
			sRoid = (BPMObjectId) itr.next();
			try {
				Status status = (Status) getProxy(auth).get(sRoid);
				// The ACL and the wiring change only when a "_Delegate Review" status is present.
				if(status.getLabel().equals("_Delegate Review")){
					
					/*
					 * If the previous status was not set because someone used the transfer
					 * dialog to created a delegated out process but the originall delegator
					 * still has it assigned to the previous action in the activity page then
					 * when the transfer the process back to the original delegator then it
					 * just stops this process(Not a good solution).
					 */
					String actionStatusId = status.getAttribute("statusId");

					// Without a stored "statusId" there is no action status to return to, so the
					// process is stopped instead.
					if (actionStatusId != null && actionStatusId.length() > 0)
						getProxy(auth).addStatusToProcess(
								pRoid,
								new BPMObjectId(actionStatusId));
					else {
						getProxy(auth).stopProcess(pRoid);
					}
					//removes the old status from the process, so it has no name conflicts
					getProxy(auth).removeStatusFromProcess(process, status);
					//set the new ACL that does not contain the old Participants
					getProxy(auth).setACLOnObject(pRoid, acl, Process.class);
					break;
				}
			} catch (BPMProxyException e) {
				throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
						"BPMPortalErrors", "error.getProcessData.fmt", pRoid.getId()), e);
			}
		}
	}

	
	/**
	 * Removes the delegatee ACE from the ACL since the delegatee rejected is own.
	 * @param process
	 *            the process object.
	 * @param delegatee
	 *            the userId of the person who rejected the process.
	 * @throws PortalException
	 */
	protected void delegateReviewReject(Authentication auth, Process process,
			String delegatee) throws PortalException {
		ACE delegateeStandby = new ACE(3, delegatee, "Delegatee StandBy");
		ACE newInitiative = new ACE(3, delegatee, "Initiative Participant");
	
		ACL acl = process.getACL();
		
		// The delegatee goes back to being an Initiative Participant after all its standby ACEs
		// are gone.
		while(acl.hasACE(delegateeStandby)){ // deletes all "Delegatee StandBy" for the user
			if (!acl.remove(delegateeStandby)) {
				throw new PortalException(
						Localizer.localizeWithParams(PortalLocale.getInstance(),
								"BPMPortalErrors", "error.noAceInProcess.fmt",
								delegateeStandby));
			}
		}
		if (!acl.hasACE(newInitiative)) { 
			acl.add(newInitiative); 
		}

		BPMObjectId pRoId = new BPMObjectId(process.getId());

		/** 
		 * Changing status label from "_Delegate Review" to "_Review Rejected"
		 */
		Set statuses = process.getCurrentStatuses();
		Iterator itr = statuses.iterator();
		BPMObjectId sRoid ;
		while(itr.hasNext()){
			sRoid = (BPMObjectId) itr.next();
			try {
				Status status = (Status) getProxy(auth).get(sRoid);
				if(status.getLabel().equals("_Delegate Review")){
					// Relabelling keeps the status on the process. Saving it before the ACL leaves
					// permissions unchanged if the status update fails.
					status.setLabel("_Review Rejected");
					
					Set newSet = new HashSet();
					newSet.add(status);
					getProxy(auth).setObjects(newSet);
					
					getProxy(auth).setACLOnObject(pRoId, acl, Process.class);
					break;
				}
			} catch (BPMProxyException e) {
				throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
						"BPMPortalErrors", "error.getProcessData.fmt", pRoId.getId()), e);
			}
		}
	}
}
