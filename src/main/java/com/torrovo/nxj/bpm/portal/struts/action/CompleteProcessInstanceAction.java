/*
 * Handles a posted completion request for one running process instance, named by the id parameter,
 * once getUserAuthentication has found a valid session. When doOperand is present, processForm
 * queries the process and hands it to setOperands, which writes posted values into operands
 * (turning uploaded attachments into stored handles through addAttachment) and saves them in one
 * setObjects call. Only after that does getStatusId resolve the chosen status: with none the
 * process is stopped, otherwise the status is added directly or, for a review action,
 * addReviewStatus relabels matching statuses. Engine failures become a localized PortalException
 * under engine.error with an error forward, and success returns to the running process list.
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
import com.torrovo.nxj.bpm.engine.processMediation.OperandLengthException;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Completes the selected process instance: optionally saves the posted operand
 * values, then either adds the chosen status to the process or stops it.
 */
public class CompleteProcessInstanceAction extends AuthorizedAction
{

    public CompleteProcessInstanceAction()
    {
        super();
    }

    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        Authentication auth = getUserAuthentication(request);
        if (auth == null)
        {
            return mapping.findForward("login");
        }

        // The id is read straight from the request, while actionStatus and doOperand go through
        // ActionUtil.getParameter; for doOperand only whether it is non-null matters, never its
        // value.
        String processId = request.getParameter("id");
        String actionStatus = ActionUtil.getParameter(request, "actionStatus");
        String doOperand = ActionUtil.getParameter(request, "doOperand");
        // A missing or empty id stops the request before any engine call, with an error naming the
        // process as the missing object.
        if (processId == null || processId.equals(""))
        {
            String msg =
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.noObjectId.fmt",
                    Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"));
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }

        // Operand values are saved before the status change, so the process is stopped or
        // completed with the submitted data already stored. A BPMProxyException from the initial
        // query in processForm is reported here, but a PortalException thrown by processForm is
        // not caught and leaves execute.
        if (doOperand != null)
        {
            try
            {
                processForm(processId, request, auth);
            }
            catch (BPMProxyException e)
            {
                String msg =
                    Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.getProcessData.fmt",
                        processId);
                request.setAttribute("engine.error", new PortalException(msg, e));
                return mapping.findForward("error");
            }
        }
        // A null status id, whether from a missing label or from no matching statusIdFor
        // parameter, leads to stopping the process instead of adding a status.
        String statusId = getStatusId(request);
        if (statusId == null)
        {
            try
            {
                getProxy(auth).stopProcess(new BPMObjectId(processId));
            }
            catch (BPMProxyException e)
            {
                String msg =
                    Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.stopProcess.txt");
                request.setAttribute("engine.error", new PortalException(msg, e));
                return mapping.findForward("error");
            }
        }
        else
        {
            try
            {
                // The comparison with review is case-sensitive; any other value, including null,
                // adds the status directly. addReviewStatus reports failures as PortalException,
                // which this handler does not catch.
                if (actionStatus != null && actionStatus.equals("review"))
                {
                    addReviewStatus(processId, statusId, ActionUtil.getParameter(request,"statusLabel"), auth);
                }
                else
                {
                    getProxy(auth).addStatusToProcess(
                        new BPMObjectId(processId),
                        new BPMObjectId(statusId));                    
                }
            }
            catch (BPMProxyException e)
            {
                String msg =
                    Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.addStatus.txt");
                request.setAttribute("engine.error", new PortalException(msg, e));
                return mapping.findForward("error");
            }
        }
        // Both stopping and adding a status end on the running process list.
        return mapping.findForward("runningProcessList");
    }

    /**
     * Returns the id posted alongside the selected label, or null when either the label or its id
     * parameter is missing or empty.
     */
    private String getStatusId(HttpServletRequest req)
    {
        String label = req.getParameter("statusLabel");
        if (label == null || label.equals(""))
        {
            return null;
        }

        String idLabel = null;
        try
        {
            // The label is URL-encoded before being used in the parameter name, so a label of
            // Review Rejected looks up the parameter statusIdForReview+Rejected.
            idLabel = "statusIdFor" + URLEncoder.encode(label, "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Should never reach this error since we are strictly using UTF8
            idLabel = "statusIdFor" + label;
        }
        String id = req.getParameter(idLabel);
        if (id == null || id.equals(""))
        {
            return null;
        }
        else
        {
            return id;
        }
    }

    /**
     * Reads form info and updates object properties
     */
    protected void processForm(String pidString, HttpServletRequest request, Authentication auth) throws PortalException, BPMProxyException
    {
        // The criteria are built around the single process id; the returned objects carry both the
        // process and the operands that setOperands looks up in label mode.
        BPMObjectId pidObj = new BPMObjectId(pidString);
        QueryCriteria criteria =
            getQueryFactory().buildCriteria(pidObj, 1, true, true, true, true);
        BPMObjects objects = queryBPM(criteria, auth);
        Process process = objects.getProcess(pidObj);
        // When the query result does not include the process, nothing is saved and execute carries
        // on to the status change as if the form had been empty.
        if (process == null)
        {
            return;
        }
        // BPMProxyException from saving is turned into a PortalException naming the process id,
        // while a failing initial query at the line above propagates unchanged to execute.
        try
        {
            setOperands(process, objects, request, auth);
        }
        catch (BPMProxyException e)
        {
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.updateProcessData.fmt",
                    pidString),
                e);
        }
        catch (OperandLengthException e)
        {
            // Only the localized message is kept for an operand that is too long; the
            // OperandLengthException is not attached as the cause.
            throw new PortalException(Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.operandLength.txt"));
        }
    }

    /**
     * Sets the process operands from the posted request values and saves them
     */
    protected void setOperands(
        Process process,
        BPMObjects objects,
        HttpServletRequest request,
        Authentication auth)
        throws OperandLengthException, PortalException, BPMProxyException
    {
        // A missing index means 0 and selects label mode; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        String strIndex = request.getParameter("index");
        int index = 0;
        if (strIndex != null)
            index = Integer.parseInt(strIndex);
        Set s = new HashSet();
        // Label mode walks the operands listed on the process and looks each one up in the queried
        // objects, skipping ids the query did not return.
        if (index < 1)
        {
            Set operandIds = process.getOperands();
            if (operandIds == null)
            {
                return;
            }
            Iterator i = operandIds.iterator();
            while (i.hasNext())
            {
                BPMObjectId id = (BPMObjectId) i.next();
                Operand op = objects.getOperand(id);
                if (op == null)
                {
                    continue;
                }
                String label = op.getLabel();
                Object newValue = request.getParameter("operand:" + label);
                // Only operands with a posted parameter named operand: plus their label, such as
                // operand:Amount, are changed and queued for saving; the rest keep their stored
                // text.
                if (newValue == null)
                {
                    continue;
                }
                if (newValue instanceof String)
                {
                    op.setText((String) newValue);
                    s.add(op);
                }
                else if (newValue instanceof Attachment)
                {
                    op.setText(
                        addAttachment((Attachment) newValue, op.getText()));
                    s.add(op);
                }
            }
        }
        else if (index >= 1)
        {
            // Row mode reads rows 1 through index minus 1, so index 4 processes rows 1, 2 and 3,
            // and index 1 processes none.
            String operandIdString = null;
            Object operandValue = null;
            String fileOperand = "";
            for (int i = 1; i < index; i++)
            {
                operandIdString =
                    request.getParameter("operandId" + i);
                operandValue =
                    ActionUtil.getParameter(request, "operandValue" + i);
                String checkbox =
                    request.getParameter("checkbox" + i);
                // A row without an operand id aborts the whole call before setObjects, so rows
                // already updated in this call are never saved.
                if (operandIdString == null || operandIdString.equals(""))
                {
                    throw new PortalException(
                        Localizer.localizeWithParams(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.noObjectId.fmt",
                            Localizer.localize(
                                PortalLocale.getInstance(),
                                "BPMPortalErrors",
                                "label.operand.txt")));
                }

                // Get a reference to and modify Operand
                Operand operand = null;
                String tempValue = null;
                try
                {

                    // In row mode each operand is fetched individually from the engine by its
                    // posted id, so the objects from processForm are not used.
                    operand =
                        (Operand) getProxy(auth).get(
                            new BPMObjectId(operandIdString));
                    tempValue = operand.getText();
                }
                catch (BPMProxyException e)
                {
                    throw new PortalException(
                        Localizer.localizeWithParams(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.getObject.fmt",
                            Localizer.localize(
                                PortalLocale.getInstance(),
                                "BPMPortalErrors",
                                "label.operand.txt"),
                            operandIdString),
                        e);
                }
                // Without a posted value keep the old text, unless the operand is a checkbox, which is then false
                if (operandValue == null && tempValue == null)
                {
                    // With no posted value and no stored text the operand is given an empty
                    // string, so its text is never left null.
                    operand.setText("");
                }
                else if (operandValue == null && tempValue != null)
                {
                    if (checkbox == null)
                    {
                        operand.setText(tempValue);
                    }
                    else
                    {
                        operand.setText("false");
                    }
                }
                if (operandValue instanceof Attachment
                    && fileOperand.indexOf(":") <= 1)
                {
                    operand.setText(
                        addAttachment(
                            (Attachment) operandValue,
                            operand.getText()));

                }
                else if (operandValue instanceof String)
                {
                    // A posted string replaces whatever the branches above set, so the checkbox
                    // value false applies only when no value was posted for that row.
                    operand.setText(String.valueOf(operandValue));
                }
                // Add Operand to set to be saved
                s.add(operand);
            }
        }
        // No save request is sent when nothing was queued, for example with index 1 or when no
        // label matched a posted parameter.
        if (s.size() >= 1)
            getProxy(auth).setObjects(s);
    }

    /**
     * Rewrites the process's existing statuses whose label is Delegate Accepted or Review Rejected
     * into Delegate Review statuses that record the process id, the chosen status label and the
     * chosen status id.
     */
    protected void addReviewStatus(String pId, String sId, String statusLabel, Authentication auth)
        throws PortalException
    {

        BPMObjectId pidObj = new BPMObjectId(pId);
        Process p;

        try
        {
            p = (Process) getProxy(auth).get(pidObj);
        }
        catch (BPMProxyException e)
        {
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.getObject.fmt",
                    Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"),
                    pId),
                e);
        }
        // Statuses are held on the process only as ids, so each one is fetched separately to read
        // its label.
        Set statuses = p.getStatuses();
        Iterator itr = statuses.iterator();
        while (itr.hasNext())
        {
            BPMObjectId statId = (BPMObjectId) itr.next();
            String strId = statId.getId();

            Status stat;
            try
            {
                stat = (Status) getProxy(auth).get(new BPMObjectId(strId));

                String label = stat.getLabel();
                // The match ignores case, so DELEGATE ACCEPTED is rewritten as well; statuses with
                // any other label are left untouched.
                if (label.equalsIgnoreCase("Delegate Accepted")
                    || label.equalsIgnoreCase("Review Rejected"))
                {
                    stat.setLabel("Delegate Review");
                    stat.setProcess(pidObj);
                    stat.putAttribute("processId", pId);
                    stat.putAttribute("statusLabel", statusLabel);
                    stat.putAttribute("statusId", sId);
                    HashSet s = new HashSet();
                    s.add(stat);
                    getProxy(auth).setObjects(s);
                    p.addStatus(statId);
                    HashSet ps = new HashSet();
                    ps.add(stat);
                    getProxy(auth).setObjects(ps);
                }
            }
            catch (BPMProxyException e)
            {
                // A failure on any status ends the loop with a PortalException naming that status
                // id; statuses already rewritten earlier in the loop stay saved.
                throw new PortalException(
                    Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.unableToObjectAssociatedWithProcess.fmt",
                        Localizer.localize(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "label.status.txt"),
                        statId),
                    e);
            }
        }
    }

    /**
     * Stores an uploaded attachment and returns its handle string, which the callers keep as the
     * operand text.
     */
    protected String addAttachment(Attachment attachment, String oldHandle)
        throws PortalException
    {
        AttachmentModule module = AttachmentUtils.getAttachmentModule();
        AttachmentHandle handle = null;
        // A non-empty old handle means the operand already refers to a stored file, so that file
        // is replaced under the same handle and the returned string equals oldHandle.
        if (oldHandle != null && oldHandle.length() > 0)
        {
            // Handle replacing an existing attachment
            attachment.setHandle(new AttachmentHandle(oldHandle));
            try
            {
                handle = attachment.getHandle();
                // A false result from replaceAttachment means no stored attachment exists for the
                // handle and is reported as not found.
                if (!module.replaceAttachment(attachment))
                {
                    throw new PortalException(
                        Localizer.localizeWithParams(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.attachmentNotFound.fmt",
                            attachment));
                }
            }
            catch (AttachmentException e)
            {
                // The root cause and the exception are printed to standard error before being
                // wrapped, since the wrapping PortalException carries only the outer exception.
                if (e.getRootCause() != null)
                    e.getRootCause().printStackTrace();
                e.printStackTrace();
                throw new PortalException(
                    Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.updateAttachement.fmt",
                        attachment),
                    e);
            }
        }
        else
        {
            // Handle adding a new attachment
            try
            {
                // Without an old handle the module creates a new stored attachment and its new
                // handle becomes the operand text.
                handle = module.addAttachment(attachment);
            }
            catch (AttachmentException e)
            {
                if (e.getRootCause() != null)
                    e.getRootCause().printStackTrace();
                e.printStackTrace();
                throw new PortalException(
                    Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.saveAttachement.fmt",
                        attachment),
                    e);
            }
        }
        return handle.getString();
    }

}
