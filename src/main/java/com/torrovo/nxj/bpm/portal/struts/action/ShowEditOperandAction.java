/*
 * Prepares the operand edit form. It checks for a user authentication, then requires both an
 * "operand" and a "process" id, reporting a missing operand id first. It fetches each object
 * separately through the proxy. If the operand uses the file-browser runtime editor, an attachment
 * file name is derived from its value. Finally, the process bean receives the root process's
 * state. Each failure stores a localized PortalException under "engine.error" and forwards to
 * "error". On success, both beans go on the request and the "operandEditForm" forward is returned.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Show the edit operand page of the Portal with the operand
 * object displayed.
 */
public class ShowEditOperandAction extends AuthorizedAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        Authentication auth;
        // Without an authentication nothing else runs; the user is sent to the "login" forward.
        if ((auth = getUserAuthentication(request)) == null) {
          return mapping.findForward("login");
        }

        //-- Check the operand id value
        String operandIdString = request.getParameter("operand");
        // Null and empty are both rejected. The localized operand label is inserted into the
        // generic no-object-id format, so the message names which id was missing.
        if ((operandIdString == null) || (operandIdString.equals(""))) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.noObjectId.fmt",
                    new Object[]{Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.operand.txt")});
            request.setAttribute("engine.error", new PortalException(msg));            
            return(mapping.findForward("error"));                                        
        }

        BPMObjectId operandId = new BPMObjectId(operandIdString);
        
        //-- Check the process id value
        String processIdString = request.getParameter("process");
        // The process id is checked only after the operand id has passed, so a request missing
        // both reports only the operand.
        if ((processIdString == null) || (processIdString.equals(""))) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.noObjectId.fmt",
                    new Object[]{Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt")});
            request.setAttribute("engine.error", new PortalException(msg));                                    
            return(mapping.findForward("error"));            
        }
                
        BPMObjectId processId = new BPMObjectId(processIdString);        
        
        Operand operand = null;
        try {
            // The cast relies on the operand id naming an Operand. Only a BPMProxyException from
            // the proxy is turned into the error page.
            operand = (Operand) getProxy(auth).get(operandId);
        } catch (BPMProxyException ex) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "label.operand.txt"); 
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getObject.fmt", new Object[]{tempLabel, operandId});
            request.setAttribute("engine.error", new PortalException(msg, ex));            
            return(mapping.findForward("error"));
        }

        OperandContentBean operandBean = new OperandContentBean(operand);
        String runtimeEditor = operandBean.getRuntimeEditor();
        // The editor name is compared ignoring case, so "FILE_BROWSER" also matches. A null
        // editor, or any other editor, leaves the attachment filename unset.
        if((runtimeEditor != null) && (runtimeEditor.equalsIgnoreCase("file_browser"))){
            operandBean.setAttachmentFilename(ProcessHelper.getAttachmentFilename(operandBean.getValue()));
        }
        
        Process process = null;
        try {
            // The process is fetched with its own proxy call rather than being derived from the
            // operand. Its failure carries the underlying exception as the cause of the
            // PortalException.
            process = (Process) getProxy(auth).get(processId);
        } catch (BPMProxyException ex) {
            String tempLabel = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "label.operand.txt");            
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getObjectId.fmt", new Object[]{tempLabel, processId});
            request.setAttribute("engine.error", new PortalException(msg, ex));            
            return(mapping.findForward("error"));
        }

        // Only the root's state is copied onto the process bean; the root itself is not put on the
        // request.
        Process parent = getRootProcess(process, auth);
        
        ProcessContentBean processBean = new ProcessContentBean(process);
        processBean.setParentState(parent.getState());
        request.setAttribute("operandBean", operandBean);                
        request.setAttribute("processBean", processBean);                
        
        return(mapping.findForward("operandEditForm"));
    }
}
