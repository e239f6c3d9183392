package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.StatusListBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.portal.util.QueryHelper;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * Populate the kill process / criteria page
 *
 */

public class StopInstanceAction extends AuthorizedAction {

    /**
     * Translates Operands to OperandContentBean objects
     *
     * Performs a sortByLabel on the OperandListBean
     *
     * @param request
     * @param response
     * @exception Exception
     */

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm   form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
       throws Exception {

    	
        // Ensure that the user is logged in
        Authentication auth = getUserAuthentication(request);
        // Without a login there is no user for the lock state or the engine proxy, so the login
        // page comes before any other check.
        if (auth == null)
        {
            return mapping.findForward("login");
        }

        // Get the ID for the root process
        String processId = request.getParameter("id");

        // Only a missing id is rejected here; an empty string is passed on to the query.
        if (processId == null) {
            String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.noObjectId.fmt",
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "label.process.txt"
                )
            );
            request.setAttribute(
                "engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }

        // Get the root process
        BPMObjects objects = null;
        try {
            // objects is the shared store that every later lookup reads from, including the parent
            // walk in addOperandBeans.
            objects = queryBPM(getQueryFactory().buildBasicCriteria(processId), auth);
        }
        catch (BPMProxyException e) {
            String msg = Localizer.localize(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.getProcessList.txt"
            );
            request.setAttribute(
                "engine.error",
                new PortalException(msg));
            return mapping.findForward("error");
        }

        // A successful query may still not contain the requested process, so the lookup result is
        // checked rather than assumed.
        Process process = objects.getProcess(new BPMObjectId(processId));
        if (process == null)
        {
	    String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
		"BPMPortalErrors",
		"error.getObject.fmt",
		Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "label.process.txt"
                ),
		processId
            );
	    request.setAttribute(
                "engine.error",
                new PortalException(msg)
            );
	    return mapping.findForward("error");
        }

        // Get the ancestor chain -- this gives you all the
        // operands which are in OperandScope
        try {
            // This must run before addOperandBeans. The parent walk there only reads processes
            // already held in objects and stops at the first one missing, so without this step no
            // parent operands would be listed.
            QueryHelper.getAncestorProcessesAndOperands(
                process.getParent(),
                objects,
                getProxy(auth));
        }
        catch (BPMProxyException e) {
            String msg =
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.getProcessData.fmt",
                    processId
                );
            request.setAttribute(
                "engine.error",
                new PortalException(msg, e));
            return mapping.findForward("error");
        }

        // Translate Process to ProcessContentBean
        ProcessContentBean processBean =
            new ProcessContentBean(process);

        // Add the Lock information
        processBean.setLockState(processBean.createLockState(process.getACL(),
                                                     auth.getUserName()));

        OperandListBean operandListBean = new OperandListBean();
        addOperandBeans(process, operandListBean, objects);
        // Sorting happens after every level has been added, so operands from the process and its
        // parents share one label order.
        SortUtils.sortByLabel(operandListBean);
        request.setAttribute("operandListBean", operandListBean);
        
        List statusList = ProcessUtils.getPossibleStatuses(process,objects);
        StatusListBean statusListBean = new StatusListBean(statusList);
        SortUtils.sortByLabel(statusListBean);

        request.setAttribute("processBean", processBean);
        request.setAttribute("statusListBean", statusListBean);
        
        return mapping.findForward("confirmStop");
    }

    /**
     * Fills the mutable OperandListBean with OperandBeans representing
     * all operands in the chain of processes starting at the supplied Process.
     *
     * @param process
     * @param listBean
     * @param objects
     */
    protected void addOperandBeans(Process process,
                                   OperandListBean listBean,
                                   BPMObjects objects) {
        // Add the operands at the current level
        addOperandBeans(process.getOperands(), listBean, false, objects);
        Process p;
        // The process's own operands are added without a scope check; from here on only parents
        // are visited, and their operands must be marked in-scope.
        BPMObjectId id = process.getParent();
        // Add the operands up the parent chain
        while (id != null) {
            p = objects.getProcess(id);
            // A parent absent from objects ends the walk, so any ancestors above that gap are
            // skipped.
            if (p == null)
            {
                break;
            }
            addOperandBeans(p.getOperands(), listBean, true, objects);
            id = p.getParent();
        }
    }

    /**
     * Adds the OperandBeans representing all operands
     * in the supplied Set to the mutable OperandListBean.
     * If the value of the boolean parentFlag is true, only operands which
     * are in-scope are added to the supplied OperandListBean.
     *
     * @param operands
     * @param listBean
     * @param parentFlag
     * @param objects
     */
  protected void addOperandBeans(Set operands,
                                 OperandListBean listBean,
                                 boolean parentFlag,
                                 BPMObjects objects) {
    // Bail out if there are no operands to add
    if (operands == null)
    {
        // A null set adds nothing. An empty set simply ends the loop at once.
        return;
    }

    Operand op;
    Iterator iterator = operands.iterator();
    while (iterator.hasNext()) {
      // The set holds operand ids, not operands, so each one is resolved through objects.
      BPMObjectId id = (BPMObjectId)iterator.next();
      op = objects.getOperand(id);
      if (op != null) {  //Operand may have been deleted
          // Only include the operand if:
          //   Not in parent process scope
          //   Operand is declared as one usable in an activity template
          if (!(parentFlag && !op.getScope())) {
              // An operand is listed only when it passes both the scope check and the template
              // check. For example, a parent operand with scope false and activityTemplate "true"
              // is left out, while the same operand on the process itself is listed.
              if (useInActivityTemplate(op)) {
                  listBean.addOperand(new OperandContentBean(op));
              }
          }
      }
    }
  }
  
    /**
     * Returns true if the user data of the specified Operand named
     * "activityTemplate" is the String "true", which qualifies the
     * Operand for use in the template.<p>
     * Subclasses may choose to override this to specialize the behavior.
     *
     * @param op
     * @return whether the Operand is usable in the activity template
     */
  protected boolean useInActivityTemplate(Operand op) {
        // The comparison is exact and case-sensitive, so "TRUE" or " true" do not qualify. A
        // missing attribute (null) gives false without an exception.
        return ("true".equals(op.getAttribute("activityTemplate")));
  }
}
