/*
 * Creates and starts a process instance from the definition id in the "id" parameter. The
 * definition is cloned, then the new instance's objects are queried and the ancestor processes and
 * operands are added to that same collection. Operand values come from request parameters: strings
 * are stored directly, and attachments are saved with their handle stored as text. The "Process
 * Invoker" and optional "Process Title" operands are then set and written, and only after that is
 * startProcess called. Failures become localized PortalExceptions, and success forwards to
 * "activityList".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.attachments.AttachmentException;
import com.torrovo.nxj.bpm.attachments.AttachmentHandle;
import com.torrovo.nxj.bpm.attachments.AttachmentModule;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.QueryHelper;
import com.torrovo.nxj.bpm.util.UniqueId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Creates an initiate instance requested through the client.
 */

public class ApplyCreateTaskStartFormAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Get the user authentication information. If it's null, the
        // user did not authenticate properly, so send the user to the
        // login screen.
        Authentication auth = getUserAuthentication(request);
        if (auth == null) {
            return mapping.findForward("login");
        }

        String idParameter = request.getParameter("id");
        if (idParameter == null || idParameter.equals("")) {
            throw new PortalException(
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.noProcessId.txt"));
        }
        // The id is read with request.getParameter, while operand values below go through
        // ActionUtil.getParameter.
        BPMObjectId definitionId = new BPMObjectId(idParameter);

        com.torrovo.nxj.bpm.engine.processMediation.Process process = null;
        BPMObjectId instanceId = null;
        BPMObjects objects;
        try {
            // cloneInstance returns the id of the new instance; every later query, write and the
            // start use this id, not the definition id.
            instanceId = getProxy(auth).cloneInstance(definitionId);
            QueryCriteria queryCriteria = getQueryFactory().buildBasicCriteria(instanceId);
            // The returned objects serve as the lookup source for the process and its operands in
            // every following step.
            objects = this.queryBPM(queryCriteria, auth);
            process = objects.getProcess(instanceId);
            if (process == null) {
                // The message names the cloned instance id, not the definition id the user
                // supplied.
                throw (new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.objectNotFound.fmt",
                        Localizer.localize(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "label.process.txt"), instanceId)));
            }
            // retrieve information up the ancestor chain
            QueryHelper.getAncestorProcessesAndOperands(
                process.getParent(),
                objects,
                this.getProxy(auth));
        } catch (BPMProxyException p) {
            throw (new PortalException(
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.getProcessData.txt"),
                p));
        }
        // Parameter operands are written first and the portal operands last. A parameter named
        // "operandProcess Invoker" is therefore overwritten by the user name in the later write.
        try {
            this.setOperandsFromParameters(
                process,
                auth,
                objects,
                request);
            this.setPortalOperands(
                process,
                auth,
                objects,
                ActionUtil.getParameter(request, "operandSubject"));

            // A fresh BPMObjectId is built from the instance id string rather than passing
            // instanceId itself.
            this.getProxy(auth).startProcess(
                new BPMObjectId(instanceId.getId()));

        } catch (BPMProxyException p) {
            // Any proxy failure while writing operands or starting is reported with this one
            // message key.
            throw (new PortalException(
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.stopProcess.txt"),
                p));
        }
        return mapping.findForward("activityList");
    } // failure is handled by the exception

    /**
     * Copies request parameter values onto the process's existing operands, matching each operand
     * by label, and saves all changed operands in one batch.
     */
    protected void setOperandsFromParameters(
        com.torrovo.nxj.bpm.engine.processMediation.Process process,
        Authentication auth,
        BPMObjects objects,
        HttpServletRequest request)
        throws BPMProxyException, PortalException {

        Set newOperands = new HashSet();
        Set operandIds = process.getOperands();
        // A process without an operand set gets nothing written and no proxy call.
        if (operandIds == null) {
            return;
        }
        Iterator i = operandIds.iterator();
        while (i.hasNext()) {
            BPMObjectId id = (BPMObjectId) i.next();
            Operand op = objects.getOperand(id);
            // Ids listed on the process but absent from the queried objects are skipped silently.
            if (op == null) {
                continue;
            }

            // For each, see if there's a value assigned in the
            // parameter list.
            String label = op.getLabel();
            // For example, an operand labelled "Amount" takes its value from the parameter
            // "operandAmount".
            Object newValue = ActionUtil.getParameter(request, "operand" + label);
            // Only non-null values are used to replace the old ones.
            if (newValue == null) {
                continue;
            }

            // Strings are stored directly; attachments are saved and their handle stored.
            if (newValue instanceof String) {
                op.setText((String) newValue);
            } else if (newValue instanceof Attachment) {
                // The operand's current text is passed as the old handle. If it already holds one,
                // the stored attachment is replaced; otherwise a new one is added and its handle
                // becomes the text.
                op.setText(addAttachment((Attachment) newValue, op.getText()));
            }
            // Any non-null value adds the operand, including types other than String or
            // Attachment, whose text stays unchanged.
            newOperands.add(op);
        }

        // All changes are sent in one setObjects call, which is skipped when no parameter matched.
        if (newOperands.size() > 0) {
            getProxy(auth).setObjects(newOperands);
        }
    }

    /**
     * Sets "Process Invoker" to the current user name and, when a title is given, sets "Process
     * Title". Missing operands are created, and everything is saved together with the process.
     */
    protected void setPortalOperands(
        com.torrovo.nxj.bpm.engine.processMediation.Process process,
        Authentication auth,
        BPMObjects objects,
        String title)
        throws BPMProxyException, PortalException {
        String userName = auth.getUserName();
        // A null or empty user name fails before any operand is created or written.
        if (!(userName != null && userName.length() > 0)) {
            throw (new PortalException(Localizer.localize(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.noProcessInvoker.txt")));
        }
        Set objectsToUpdate = new HashSet();

        // set the Process Invoker to the current user, creating the operand if needed.
        Operand invoker = objects.getOperand(process, "Process Invoker");
        if (invoker == null) {
            // A new operand gets a fresh unique id and scope true, and is linked both ways: to the
            // process, and into the process's operand list.
            invoker = new Operand();
            invoker.setLabel("Process Invoker");
            invoker.setId(UniqueId.getId());
            invoker.setScope(true);
            invoker.setProcess(new BPMObjectId(process.getId()));
            process.addOperand(new BPMObjectId(invoker.getId()));
        }

        invoker.setText(userName);
        objectsToUpdate.add(invoker);

        // A null or empty title leaves any existing "Process Title" operand untouched.
        if (title != null && title.length() > 0) {
            Operand titleOp = objects.getOperand(process, "Process Title");
            if (titleOp == null) {
                titleOp = new Operand();
                titleOp.setLabel("Process Title");
                titleOp.setId(UniqueId.getId());
                titleOp.setScope(true);
                titleOp.setProcess(new BPMObjectId(process.getId()));
                process.addOperand(new BPMObjectId(titleOp.getId()));
            }
            titleOp.setText(title);
            objectsToUpdate.add(titleOp);
        }

        // save the process
        objectsToUpdate.add(process);
        getProxy(auth).setObjects(objectsToUpdate);
    }

    /**
     * Adds an attachment.  If one with the handle already exists, it replaces it.  Otherwise,
     * it checks it in the repository.
     */
    protected String addAttachment(Attachment a, String oldHandle)
        throws PortalException {

        // Returns the handle string that the caller stores as the operand's text.
        AttachmentModule module = AttachmentUtils.getAttachmentModule();
        AttachmentHandle handle = null;
        if (oldHandle != null && oldHandle.length() > 0) {

            // already stored under a handle, so replace the stored attachment.
            a.setHandle(new AttachmentHandle(oldHandle));
            try {
                // The handle is taken from the attachment, so on a replace the returned string is
                // built from oldHandle.
                handle = a.getHandle();
                // A false result means nothing is stored under that handle; this is reported as
                // attachment-not-found rather than falling back to an add.
                if (!module.replaceAttachment(a)) {
                    throw (new PortalException(
                        Localizer.localizeWithParams(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.attachmentNotFound.fmt",
                            a)));
                }
            }
            catch (AttachmentException m) {
                // The root cause is printed before the wrapper's own stack trace, and then the
                // error is rethrown as a PortalException.
                if (m.getRootCause() != null) {
                    m.getRootCause().printStackTrace();
                }
                m.printStackTrace();
                throw (new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.updateAttachement.fmt",
                        a),m));
            }
        }
        else {
            try {
                // With no previous handle, the module stores the attachment and returns a newly
                // assigned handle.
                handle = module.addAttachment(a);
            }
            catch (AttachmentException m) {
                if (m.getRootCause() != null) {
                    m.getRootCause().printStackTrace();
                }
                m.printStackTrace();
                throw (new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.saveAttachement.fmt",
                        a),m));
            }

        }
        return handle.getString();
    }
}
