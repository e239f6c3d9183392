package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.util.UniqueId;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Adds new data to a process definition
 *  
 */
public class AddOperandAction extends AuthorizedAction {

    /**
     * Creates a new operand under a fresh id, links it to the process, and saves both in one
     * setObjects call. It then redirects to the process or instance detail page.
     */
    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // Get the authentication information from the session.
        Authentication auth = getUserAuthentication(request);
        
        // Ensure that the user has been authenticated.
        if (auth == null) {
            return mapping.findForward("login");
        }
        
        // Get the process object that we will modify
        String processId = request.getParameter("process");
        if ((processId == null) || processId.equals("")) {
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.noProcessId.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        
        // Get the process.
        com.torrovo.nxj.bpm.engine.processMediation.Process process = null;
        try {
            process = (com.torrovo.nxj.bpm.engine.processMediation.Process) getProxy(auth).get(new BPMObjectId(processId));
        }
        catch (BPMProxyException pe) {
            // Failed to get the process object.
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.getProcessData.fmt", processId);
            PortalException pex = new PortalException(msg);
            request.setAttribute("engine.error", pex);
            return mapping.findForward("error");
        }
        
        // Create a new static data operand with the given parameters.
        Operand operand = new Operand();
        // The same id goes on the operand and on the reference the process gets below, so the two
        // must stay equal.
        String operandId = UniqueId.getId();
        operand.setId(operandId);
        operand.setLabel(ActionUtil.getParameter(request, "label"));
        operand.setValue(ActionUtil.getParameter(request, "value"));
        operand.setProcess(new BPMObjectId(processId));
        // Each flag comes from getBooleanParameter: missing or empty becomes "false", and anything
        // else is stored as given.
        operand.putAttribute("activityTemplate", 
                getBooleanParameter(request.getParameter("activityTemplate")));
        operand.putAttribute("completionForm", 
                getBooleanParameter(request.getParameter("completionForm")));
        // dataType, runtime_editor and runtime_display all come from the same "type" parameter,
        // which keeps them in step.
        operand.putAttribute("dataType", request.getParameter("type"));
        
        //need to set the runtime_editor and runtime_display 
        //for the added operand
        operand.putAttribute("runtime_editor", 
        	ProcessHelper.getEditorType(request.getParameter("type")));
        
        operand.putAttribute("runtime_display", 
        	ProcessHelper.getDisplayType(request.getParameter("type")));
        
        operand.putAttribute("startForm", 
                getBooleanParameter(request.getParameter("startForm")));
        // process variable versus input form field
        String scope = request.getParameter("scope");
        // Scope is true only for "true" (case ignored). A missing value or any other value gives
        // false.
        if ( (scope != null) && 
             scope.equalsIgnoreCase("true") ) {
            operand.setScope(true);
        }
        else {
            operand.setScope(false);
        }
        // Add the new operand to the process definition.
        process.addOperand(new BPMObjectId(operandId));
        // Write the updated process and the new operand to the DB.
        try {
            // The updated process and the new operand go to the engine in one call. A failure
            // shows the error page.
            HashSet s = new HashSet();
            s.add(process);
            s.add(operand);
            getProxy(auth).setObjects(s);
        }
        catch (BPMProxyException pe) {
            // Could not write updated process back to the DB.
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.coundNotAddObject.fmt", "Operand");
            PortalException pex = new PortalException(msg, pe);
            request.setAttribute("engine.error", pex);
            return mapping.findForward("error");
        }
        
        // The new static data operand was successfully added.  Now re-display the page.
        ActionForward next = null;
        if (process.getState() == 1) {
            // process definition
            next = mapping.findForward("processDetail");
        }
        else {
            // process instance
            next = mapping.findForward("instanceDetail");
        }
        // Uses the same "process" parameter value as processId.
        response.sendRedirect(next.getPath() + "?id=" + request.getParameter("process"));
        return null;

    }
    
    /**
     * Null or "" becomes "false". Any other value is returned unchanged, so "on" stays "on".
     */
    public String getBooleanParameter(String value) {
        if ( ( value != null ) && ( value.length() != 0 ) ) {
            return value;
        }
        return "false";
    }
}
