/*
 * Starts a new process instance from a submitted start form. execute checks the login and the
 * definition id, then clones the definition into a new instance. It queries that instance and
 * loads its ancestor processes with their operands, then writes the posted operand values.
 * setProcessInvokerAndInstanceTitle then saves the instance title, the "Process Invoker" operand
 * and usually the "Process Title" operand, using the objects gathered earlier to reuse existing
 * operands. Only after that is the instance started and the window-closing forward returned.
 * addAttachment and validInstanceTitle are helpers that execute does not call.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.attachments.AttachmentException;
import com.torrovo.nxj.bpm.attachments.AttachmentHandle;
import com.torrovo.nxj.bpm.attachments.AttachmentModule;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.OperandLengthException;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.util.UniqueId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ApplyStartFormAction extends AuthorizedAction {

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		Authentication auth = getUserAuthentication(request);
		if (auth == null)
			return mapping.findForward("login");

		// Get the data from the multi part post
		HashMap params = getMultiPartParams(request);
		// "id" names the process definition to clone; when it is missing or empty, the user gets
		// the no-object error.
		String idParameter = (String) params.get("id");
		if (idParameter == null || idParameter.equals("")) {
			String msg =
				Localizer.localizeWithParams(
					PortalLocale.getInstance(),
					"BPMPortalErrors",
					"error.noObjectSpecified.fmt",
					Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"));
			request.setAttribute("engine.error", new PortalException(msg));
			return mapping.findForward("error");
		}
		// The parsed parameters are put on the request under MULTI_PART_PARAMS for later
		// processing in the same request.
		request.setAttribute("MULTI_PART_PARAMS", params);
		BPMObjectId definitionId = new BPMObjectId(idParameter);

		Process process = null;
		BPMObjectId instanceId = null;
		BPMObjects objects = null;
		try {
			//make a new instance
			instanceId = getProxy(auth).cloneInstance(definitionId);

			QueryCriteria criteria = getQueryFactory().buildBasicCriteria(instanceId);
			objects = queryBPM(criteria, auth);
			// The basic query covers the new instance; if it is absent from the result, the user
			// gets the object-not-found error with the instance id.
			process = objects.getProcess(instanceId);
			if (process == null) {
				String msg =
					Localizer.localizeWithParams(
						PortalLocale.getInstance(),
						"BPMPortalErrors",
						"error.objectNotFound.fmt",
						Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"),
						instanceId);
				request.setAttribute("engine.error", new PortalException(msg));
				return mapping.findForward("error");
			}

			//load the ancestor processes and their operands
			getAncestorProcessesAndOperands(process.getParent(), objects, auth);
		} catch (BPMProxyException err) {


			// An engine response of 410 is handled as a lost login and goes to the login page. A
			// 413 is handled as not authorized: the flag and message are put on the request and
			// the user goes to the defaultStart forward rather than the error page. Any other code
			// gets the generic process-data error.
			if (err.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
				return mapping.findForward("login");
			} else if (err.getResponseCodeNbr() == HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE) {
				String msg =
					Localizer.localize(
						PortalLocale.getInstance(),
						"BPMPortalErrors",
						"error.not.authorized.process");
				request.setAttribute("not.authorized.flag", new Boolean(true));
				request.setAttribute("not.authorized.msg", msg);
				return mapping.findForward("defaultStart");
			} else {
				String msg =
					Localizer.localize(
						PortalLocale.getInstance(),
						"BPMPortalErrors",
						"error.getProcessData.txt");
				request.setAttribute("engine.error", new PortalException(msg, err));
				return mapping.findForward("error");
			}

		}

		// Now apply the data to the Objects
		try {
			//update the operands enmasse
			HashSet set = ProcessUtils.setOperandsToUpdate(instanceId, params, getProxy(auth));

			try {
				// When no posted operand needs updating, the engine write is skipped and execution
				// goes on to setting the title and invoker.
				if (set.size() > 0)
					getProxy(auth).setObjects(set);
			} catch (BPMProxyException err) {
				String msg =
					Localizer.localizeWithParams(
						PortalLocale.getInstance(),
						"BPMPortalErrors",
						"error.updateObject.fmt",
						Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.operand.txt"),
						instanceId.getId());
				request.setAttribute("engine.error", new PortalException(msg, err));
				return mapping.findForward("error");
			}

			//set the operand and instance title for the process
			setProcessInvokerAndInstanceTitle(process, objects, params, auth);

			// The instance starts only after its operands, title and invoker are saved, so it
			// starts with those values.
			getProxy(auth).startProcess(new BPMObjectId(instanceId.getId()));

		} catch (PortalException pe) {
			request.setAttribute("engine.error", pe);
			return mapping.findForward("error");
		} catch (BPMProxyException err) {
			String msg =
				Localizer.localize(
					PortalLocale.getInstance(),
					"BPMPortalErrors",
					"error.startProcess.txt");
			request.setAttribute("engine.error", new PortalException(msg, err));
			return mapping.findForward("error");
		}
		return mapping.findForward("closeWindow");
	}

	/**
	 * With a non-empty handle string, it replaces the attachment stored under that handle and
	 * fails when the module reports no replacement. Otherwise it stores a new attachment and uses
	 * the handle the module returns. In both cases it returns the handle as a string, and
	 * AttachmentExceptions are printed and wrapped in a localized PortalException.
	 */
	protected String addAttachment(Attachment att, String handleString) throws PortalException {

		AttachmentModule attMod = AttachmentUtils.getAttachmentModule();
		AttachmentHandle handle = null;
		if (handleString != null && handleString.length() > 0) {
			att.setHandle(new AttachmentHandle(handleString));
			try {
				// The handle is read back after setHandle, so the returned string is the handle
				// that was passed in.
				handle = att.getHandle();
				boolean success = attMod.replaceAttachment(att);
				if (!success) {
					throw new PortalException(
						Localizer.localizeWithParams(
							PortalLocale.getInstance(),
							"BPMPortalErrors",
							"error.attachmentNotFound.fmt",
							att));
				}
			} catch (AttachmentException err) {
				if (err.getRootCause() != null)
					err.getRootCause().printStackTrace();
				err.printStackTrace();
				throw new PortalException(
					Localizer.localizeWithParams(
						PortalLocale.getInstance(),
						"BPMPortalErrors",
						"error.updateAttachement.fmt",
						att),
					err);
			}
		} else {
			try {
				handle = attMod.addAttachment(att);
			} catch (AttachmentException err) {
				if (err.getRootCause() != null)
					err.getRootCause().printStackTrace();
				err.printStackTrace();
				throw new PortalException(
					Localizer.localizeWithParams(
						PortalLocale.getInstance(),
						"BPMPortalErrors",
						"error.saveAttachement.fmt",
						att),
					err);
			}
		}
		return handle.getString();
	}

	/**
	 * Walks up the parent chain from the given id, querying one process at a time with its
	 * operands but without children or parent. Each query result becomes the source for the next
	 * step. A null starting id means no query is made.
	 */
	protected void getAncestorProcessesAndOperands(
		BPMObjectId processId,
		BPMObjects source,
		Authentication auth)
		throws BPMProxyException {

		Process p;
		while (processId != null) {
			QueryCriteria criteria = new QueryCriteria();
			criteria.setProcessId(processId);
			criteria.setDepth(0);
			criteria.setIncludeParent(false);
			criteria.setIncludeOperands(true);

			source = queryBPM(criteria, source, auth);
			p = source.getProcess(processId);
			// The walk ends when a process is missing from the result or has no parent.
			processId = (p == null) ? null : p.getParent();
		}
	}

	/**
	 *Gets the InstanceTitle from par, when par has "instanceTitle": or par has a 
	 *path("operandInstanceTitle":) for what will be the InstanceTitle. 
	 *Sets the InstanceTitle and the "Process Invoker" Operand in the Process p.
	 *Also sets the "Process Title" Operand. 
	 */
	protected void setProcessInvokerAndInstanceTitle(
		Process p,
		BPMObjects tempBPMobjects,
		HashMap par,
		Authentication auth)
		throws LabelPathFormatException, BPMProxyException {
		
		Set objectsToUpdate = new HashSet();
		// The title stays empty when neither "instanceTitle" nor "operandInstanceTitle" is posted.
		String instanceTitle = "";
		// A posted "instanceTitle" takes precedence, even when it is an empty string.
		String tempInstanceTitle = (String) par.get("instanceTitle");
		if (tempInstanceTitle != null)
			instanceTitle = tempInstanceTitle;
		else {
			tempInstanceTitle = (String) par.get("operandInstanceTitle");
			if (tempInstanceTitle != null && !tempInstanceTitle.equalsIgnoreCase("")) {
				LabelPath lp =
					new LabelPath(
						"operand://"
							+ p.getId()
							+ ProcessHelper.removeRootLabelFromPath(tempInstanceTitle));
				Operand opTitle = (Operand) getProxy(auth).get(lp);
				instanceTitle = opTitle.getIndexValue();
			}
		}

		//set the title of the process to instanceTitle
		p.setLabel(instanceTitle);
		objectsToUpdate.add(p);

		// An existing "Process Invoker" is looked up in the objects loaded by execute. If none
		// exists, a scoped operand with a new unique id is created and linked both ways: to the
		// process, and into the process's operand list.
		Operand invoker = tempBPMobjects.getOperand(p, "Process Invoker");
		if (invoker == null) {
			invoker = new Operand();
			invoker.setLabel("Process Invoker");
			invoker.setId(UniqueId.getId());
			invoker.setScope(true);
			invoker.setProcess(new BPMObjectId(p.getId()));
			p.addOperand(new BPMObjectId(invoker.getId()));
		}
		
		//set the invoker of the process to auth.getUserName()
		try {
			// The invoker's value is the logged-in username. A length failure is rethrown as a
			// BPMProxyException so the caller's engine-error handling catches it.
			invoker.setIndexValue(auth.getUserName());
		} catch (OperandLengthException e) {
			throw new BPMProxyException(
				"Process Invoker with id " + invoker.getId() + " exceeded 4000 bytes",
				e);
		}
		objectsToUpdate.add(invoker);
		
		//Add the Title Operand and set it to the instanceTitle
		if (instanceTitle != null && "Process Title".equals(tempInstanceTitle)) {
			//do nothing
		}
		else{
			//get or create the Operand Title
			Operand operandTitle = tempBPMobjects.getOperand(p, "Process Title");
			// This branch is skipped only when the raw title parameter is exactly "Process Title".
			// Otherwise the "Process Title" operand is reused or created the same way as the
			// invoker and set to the title.
			if (operandTitle == null) {
				operandTitle = new Operand();
				operandTitle.setLabel("Process Title");
				operandTitle.setId(UniqueId.getId());
				operandTitle.setScope(true);
				operandTitle.setProcess(new BPMObjectId(p.getId()));
				p.addOperand(new BPMObjectId(operandTitle.getId()));
			}
			try {
				operandTitle.setIndexValue(instanceTitle);
			} catch (OperandLengthException e1) {
				throw new BPMProxyException(
											"Operand Title with id " + operandTitle.getId() +
												" exceeded 4000 bytes", e1);
				}
			objectsToUpdate.add(operandTitle);
		}
		// One call writes the relabelled process, the invoker and, when present, the title operand
		// together.
		getProxy(auth).setObjects(objectsToUpdate);
	}
	
	/**
	 * checks for instanceTitle: and operandInstanceTitle: and returns false if 
	 * the keys exist but there isn't a value(includes just white space)
	 */
	public boolean validInstanceTitle(HashMap par){
		// The "instanceTitle" key is checked first; "operandInstanceTitle" matters only when
		// "instanceTitle" is absent. With neither key present, the result is true.
		boolean hasInstanceTitleKey = par.containsKey("instanceTitle");
		boolean operandAsInstanceTitle = par.containsKey("operandInstanceTitle");
		
		if(hasInstanceTitleKey){
			String tempInstanceTitle = ProcessHelper.trimNotNull((String) par.get("instanceTitle"));
			if (tempInstanceTitle.equals(""))
				return false;
		}
		else if (operandAsInstanceTitle){
			// The id of the title operand comes from "operandIdInstanceTitle". For example, "42"
			// leads to checking the posted value under "operand:42".
			String instanceTitleId = ProcessHelper.trimNotNull((String) par
							.get("operandIdInstanceTitle"));
			boolean hasKey = par.containsKey("operand:" + instanceTitleId);
			// A missing "operand:<id>" key passes. A null value or a blank string fails. A value
			// of any other type passes without a check.
			if (hasKey){
				Object objValue = par.get("operand:"+ instanceTitleId);
				if (objValue == null)
					return false;
				else if (objValue instanceof String){
					String value = ProcessHelper.trimNotNull((String) objValue);
					if (value.equals(""))
						return false;
				}
			}
			
		}
		return true;
	}

} // end of Apply Start Form Action
