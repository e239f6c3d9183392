/*
 * Shows one process together with its parent and the other processes returned alongside it. It
 * checks the user's authentication and finds the process by the id parameter or, failing that, by
 * a label matched against root definitions. It queries the engine once for the related objects.
 * From that single result set it builds content beans through ProcessBeanFactory and stores them
 * as the request attributes process, parent and subprocesses, then forwards to processDetail. A
 * missing reference or an engine failure stores a PortalException under engine.error and forwards
 * to error.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessBeanFactory;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowProcessDetailAction extends AuthorizedAction {

    @Override
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Without an authenticated user no engine query can run, so the request goes straight to
        // the login forward.
        Authentication auth = getUserAuthentication(request);
        if (auth == null)
            return mapping.findForward("login");

        String processId = request.getParameter("id");
        // The id is read raw while the label goes through ActionUtil; when both are given the id
        // wins and the label is ignored.
        String processLabel = ActionUtil.getParameter(request, "label");

        // With neither reference there is nothing to query; the message fills a format key with
        // the localized word for process.
        if (processId == null && processLabel == null) {
            String msg = Localizer.localizeWithParams(PortalLocale
                .getInstance(), "BPMPortalErrors",
                "error.noObjectReference.fmt", Localizer
                             .localize(PortalLocale.getInstance(),
                                 "BPMPortalErrors", "label.process.txt"));
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }



        BPMObjects objects = null;
        try {
            if (processId != null)
                objects = queryBPM(getQueryFactory().buildBasicCriteria(processId), auth);
            else if (processLabel != null) {
                objects = queryBPM(getQueryUsingLabel(processLabel), auth);
                // A label query carries no id, so the id is taken from the results: the root
                // process id of the first Process that has one, which the lookup below then uses.
                processId = getIdFromObjects(objects);
            }
        } catch (BPMProxyException e) {
            // A 410 Gone response from the engine sends the user to log in again; every other
            // proxy failure becomes a generic localized error page.
            if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE)
                return mapping.findForward("login");
            // TODO: get an error message that is more descriptive?
            String msg = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getProcessList.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }

        // The id must match a process in the returned set; when it does not, the error message
        // names that id.
        Process process = objects.getProcess(new BPMObjectId(processId));
        if (process == null) {
            String msg = Localizer.localizeWithParams(PortalLocale
                .getInstance(), "BPMPortalErrors", "error.getObject.fmt",
                Localizer.localize(PortalLocale.getInstance(),
                        "BPMPortalErrors", "label.process.txt"), processId);
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        // The id is replaced by the one held by the returned process itself, so the comparisons in
        // the subprocess loop use that value.
        processId = process.getId();
        ProcessBeanFactory beanBuilder = new ProcessBeanFactory(
                getProxy(auth));
        request.setAttribute("process", beanBuilder.createProcessContent(
                process, objects));

        String parentId = null;
        // The parent id is kept even when the parent object is absent from the results, so that id
        // is still left out of the subprocess list.
        BPMObjectId parentObjId = process.getParent();
        if (parentObjId != null) {
            parentId = parentObjId.getId();
            Process parent = objects.getProcess(parentObjId);
            if (parent != null)
                request.setAttribute("parent", beanBuilder
                        .createProcessContent(parent, objects));
        }

        // process sub processes
        ProcessListBean subprocesses = new ProcessListBean();

        // Every other Process in the same result set is listed as a subprocess; the shown process
        // and its parent are skipped, and objects that are not a Process are ignored.
        for (Iterator i = objects.getObjects().iterator(); i.hasNext();) {
            Object obj = i.next();
            if (obj instanceof Process) {
                Process p = (Process) obj;
                String id = p.getId();
                if (processId.equals(id) ||
                    (parentId != null && parentId.equals(id)))
                    continue;
                subprocesses.addProcessBean(beanBuilder.createProcessContent(p,
                        objects));
            }
        }
        // The subprocess beans are ordered by label before being stored for the view.
        SortUtils.sortByLabel(subprocesses);
        request.setAttribute("subprocesses", subprocesses);
        return mapping.findForward("processDetail");
    }

    /**
     * Builds criteria matching a root process definition by label path, limited to state 1 and
     * depth 1, and asks the engine to return policies, statuses and operands with each process.
     */
    protected QueryCriteria getQueryUsingLabel(String processlabel) {
        QueryCriteria criteria = new QueryCriteria();
        criteria.setProcessLabelPath(new LabelPath(3,null,processlabel));
        criteria.setStateEquals(1);
        criteria.setDepth(1);
        criteria.setMustBeRoot(true);
	criteria.setMustBeDefinition(true);
        criteria.setIncludePolicies(true);
        criteria.setIncludeStatuses(true);
        criteria.setIncludeOperands(true);
        return criteria;
    }

    protected String getIdFromObjects(BPMObjects objects) {
	// A null or empty result yields an empty string instead of an id.
	if ( (objects == null)||(objects.size() == 0) ) 
		return "";
        // Returns on the first Process whose root process is set; Processes without one are passed
        // over, and when none has one the empty string at the end is returned.
        for (Iterator i = objects.getObjects().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Process) {
                Process process = (Process)o;
		BPMObjectId pRoid = process.getRootProcess();
		if (pRoid != null)
                    return pRoid.getId();
            }
        }
	return "";
    }        
}
