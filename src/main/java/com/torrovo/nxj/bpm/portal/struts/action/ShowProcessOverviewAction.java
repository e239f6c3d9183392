/*
 * Shows the overview page for one process chosen by id, making its parent the focus when the
 * parent is available. After checking authentication and storing a tab position, it queries the
 * engine for the process. If the parent is among the results, it replaces the process as the one
 * shown and the engine is queried again by the parent's id. The remaining processes in the final
 * result set, minus the shown one and the parent, are stored as a subprocesses list sorted by
 * label before the processOverview forward. Missing ids, missing processes and engine failures
 * forward to error.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessBeanFactory;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowProcessOverviewAction extends AuthorizedAction {

    @Override
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        Authentication auth = getUserAuthentication(request);
        if (auth == null)
            return mapping.findForward("login");

        // Default tab position is '3'.
        // TODO this should probably a parameterized value or
        // made into a subclass
        String tabPos = request.getParameter("tabPos");
        if (tabPos == null)
            tabPos = "3";
        request.setAttribute("tabPos", tabPos);

        String processId = request.getParameter("id");
        // Only the id parameter is accepted here; without it the error names the missing process
        // reference.
        if (processId == null) {
            String msg = Localizer.localizeWithParams(PortalLocale
                .getInstance(), "BPMPortalErrors", "error.noObjectId.fmt",
                Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors", "label.process.txt"));
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }

        BPMObjects objects = null;
        try {
            // Every engine failure here, including a 410 response, forwards to error rather than
            // to login.
            objects = queryBPM(
                    getQueryFactory().buildBasicCriteria(processId), auth);
        } catch (BPMProxyException e) {
            // todo: maybe localize with different message
            String msg = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getProcessList.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }

        // The requested process must be in the results; otherwise the error message names the id.
        Process process = objects.getProcess(new BPMObjectId(processId));
        if (process == null) {
            String msg = Localizer.localizeWithParams(PortalLocale
                .getInstance(), "BPMPortalErrors", "error.getObject.fmt",
                Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors", "label.process.txt"), processId);
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        ProcessBeanFactory beanBuilder = new ProcessBeanFactory(
                getProxy(auth));

        String parentId = null;
        // procId is the id whose subprocesses get listed; it stays the requested id unless the
        // parent is found.
        String procId = processId;
        BPMObjectId parentObjId = process.getParent();
        if (parentObjId != null) {
            parentId = parentObjId.getId();
            Process parent = objects.getProcess(parentObjId);
            // The parent takes over only when its object is in the results. Its bean is built from
            // the first query's results, and then objects is replaced by a new query on the parent
            // id, so the process and subprocess beans below come from that second result set.
            if (parent != null) {
                process = parent;
                request.setAttribute("parent", beanBuilder
                        .createProcessContent(parent, objects));
                // Fetch the subprocesses using the parent id instead of the
		// given process id.
                procId = parentId;
                try {
                    objects = queryBPM(getQueryFactory().buildBasicCriteria(procId), auth);
                } catch (BPMProxyException e) {
                    // todo: maybe localize with different message
                    String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "error.getProcessList.txt");
                    request.setAttribute("engine.error", new PortalException(msg));
                    return mapping.findForward("error");
                }

            }
        }
        // process now holds either the requested process or its parent.
        request.setAttribute("process", beanBuilder.createProcessContent(
                process, objects));

        // sub processes
        ProcessListBean subprocesses = new ProcessListBean();
        for (Iterator i = objects.getObjects().iterator(); i.hasNext();) {
            Object obj = i.next();
            if (obj instanceof Process) {
                Process p = (Process) obj;
                String id = p.getId();
                // When the parent took over, procId and parentId are the same id. When the parent
                // was absent from the results, both the requested process and the parent's id are
                // left out.
                if (procId.equals(id) ||
                    (parentId != null && parentId.equals(id)))
                    continue;
                subprocesses.addProcessBean(beanBuilder.createProcessContent(p,
                        objects));
            }
        }
        SortUtils.sortByLabel(subprocesses);
        request.setAttribute("subprocesses", subprocesses);

        // Flags the basic view of the page.
        String basicView = request.getParameter("basicView");
        // Only the exact string true sets BasicView, and the value stored serves only as a marker.
        if ((basicView != null) && ("true".equals(basicView))) {
            request.setAttribute("BasicView", "please");
        }

        return mapping.findForward("processOverview");
    }

}
