/*
 * Handles the submitted completion form of an activity for an authenticated user, reading every
 * field from the multipart parameter map. The process is loaded first, so a bad id fails before
 * anything is written. Operand values are then saved when requested. Finally either the chosen
 * status is added (review statuses also change the ACL) or, with no status, the process is
 * stopped. Every proxy failure is rethrown as a PortalException with a localized message and the
 * original cause, and success forwards to "activityList".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;

import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Applies the completion form of an activity: adds the chosen status to
 * the process, or stops the process when no status was chosen.
 */

public class ApplyCompletionFormAction extends AuthorizedAction {
    
    public ApplyCompletionFormAction() {
    }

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

        // All form fields below are looked up in this map rather than with request.getParameter.
        HashMap params = this.getMultiPartParams(request);

        //First, retrieve data from the form
        // Process Id is required.
        String processId = (String)params.get("processId");
        String statusAction  = (String)params.get("statusAction");
        String doOperand = (String)params.get("doOperand");
        String statusLabel = (String)params.get("statusLabel");
        String statusId = (String)params.get("statusIdFor");


        // Get the process
        if (processId == null || processId.equals("")) {
            throw (new PortalException(
                Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.noProcessId.txt")));
        }

        // The process is fetched before any operand or status change, so an unknown or unreadable
        // id aborts the request with nothing written.
        com.torrovo.nxj.bpm.engine.processMediation.Process process = null;
        try {
            process = (com.torrovo.nxj.bpm.engine.processMediation.Process)getProxy(auth).
            get(new BPMObjectId(processId));
        }
        catch (BPMProxyException p) {
            throw (new PortalException(
                Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.getObject.fmt",
                    Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "label.process.txt"),
                    processId),p));
        }
        
        // Save the operand values submitted with the form.
        if (doOperand != null) {
            // Only the presence of doOperand matters: any value, even an empty string, triggers
            // the save. Operands are stored before the status step, so they stay saved even if
            // that step fails.
            this.processForm(processId, params, auth);
        }

        // A missing or empty statusIdFor means no status was chosen, which sends the request to
        // the stop branch instead.
        if (statusId != null && statusId.length()>0) {
            try {
                // Only the exact value "review" takes this path; null or any other value adds the
                // status directly by its id.
                if (statusAction != null && statusAction.equals("review")) {
                    // Review statuses are built from the submitted form data.
                    ProcessUtils.addReviewStatus(process, statusId, params, getProxy(auth));
                    // The ACL is changed only after the review status was added without an
                    // exception.
                    ProcessUtils.changeACLForDelegateReview(process, auth, getProxy(auth));
                }
                else {
                    getProxy(auth).addStatusToProcess(new BPMObjectId(processId), new BPMObjectId(statusId));
                }
            }
            catch (PortalException e) { 
                // Both exception types get the same localized message, with the cause kept for
                // logging.
                throw (new PortalException(
                        Localizer.localize(PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.addStatus.txt"), e));
            }
            catch (BPMProxyException p) {           
                throw (new PortalException(
                    Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.addStatus.txt"), p));
            }

        }
        else {
            try {
                getProxy(auth).stopProcess(new BPMObjectId(processId));
            }
            catch (BPMProxyException p) {
                throw (new PortalException(
                    Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.stopProcess.txt"),p));
            }
        }

        // Both branches reach this forward only when no exception was thrown.
        return mapping.findForward("activityList"); 
    } // failure is handled by the exception

    /**
     * Builds the set of operands changed by the submitted params and writes them in one setObjects
     * call, wrapping proxy failures in a message naming the operand label and the process id.
     */
    protected void processForm(String processId, HashMap params, Authentication auth) throws PortalException {

        HashSet objects = ProcessUtils.setOperandsToUpdate(params, this.getProxy(auth));

        try {
            // An empty set skips the proxy call entirely.
            if (objects.size()>0) {
                this.getProxy(auth).setObjects(objects);
            }
        }
        catch (BPMProxyException p) {           
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.updateObject.fmt",
                    Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "label.operand.txt"),
                    processId);
            throw (new PortalException(msg,p));
        }
    }
    
}
