/*
 * Shows the list of root process definitions, sorted and paged in memory. execute queries the
 * engine once for up to 1000 definitions and turns each Process into a ProcessContentBean that
 * carries its creator and modification date attributes. It sorts the whole list by the requested
 * column and then cuts out the page between startindex and endindex. The page, the total count and
 * the paging values go into the request for the processList forward. An engine failure forwards to
 * error, or to login on a 410 response.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.SortBeanList;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Get list of all definitions.
 */
public class ShowProcessListAction extends AuthorizedAction {

    @Override
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Authentication auth = getUserAuthentication(request);
        if (auth == null)
            return mapping.findForward("login");

        String order = request.getParameter("order");
        String sortBy = request.getParameter("sort");
        String strStartIndex = request.getParameter("startindex");
        String strEndIndex = request.getParameter("endindex");

        // The default sort column is dateModified.
        if (sortBy == null || sortBy.equals("")) {
            sortBy = "dateModified";
        }

        // The requested order is flipped: asc becomes desc, other non-empty values become asc, and
        // a missing or empty value gives desc. The result drives both the sort and the order
        // attribute.
        if (order == null || order.equals(""))
            order = "desc";
        else if (order.equals("asc"))
            order = "desc";
        else
            order = "asc";

        int startindex = 0, endindex = 0, listBeanSize = 0;

        // Paging here is 1-based and inclusive, defaulting to rows 1 to 10 when either index is
        // missing or empty; non-numeric values make parseInt throw NumberFormatException.
        if (strStartIndex == null || strEndIndex == null || strStartIndex.equals("") || strEndIndex.equals("")) {
            startindex = 1;
            endindex = 10;
        } else {
            startindex = Integer.parseInt(strStartIndex.trim());
            endindex = Integer.parseInt(strEndIndex.trim());
        }

        BPMObjects objects = null;
        try {
            QueryCriteria criteria = createCriteriaDefinitions();
            objects = queryBPM(criteria, auth);
        } catch (BPMProxyException e) {
            if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE)
                return mapping.findForward("login");
            PortalException e1 = new PortalException(Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getProcessData.txt"), e);
            request.setAttribute("engine.error", e1);
            return mapping.findForward("error");
        }

        ProcessListBean listBean = createProcessListBean(objects);

        // The total is taken before paging, so listBeanSize counts every definition fetched, not
        // just the page.
        listBeanSize = listBean.getSize();

        // The full list is sorted first so that the page cut below takes its rows from the overall
        // order.
        if (order.equals("asc")) {
            List processList = SortBeanList.sortAscending(listBean.getProcessList(), sortBy);
            listBean.setProcessList(processList);
        } else {
            List processList = SortBeanList.sortDescending(listBean.getProcessList(), sortBy);
            listBean.setProcessList(processList);
        }
        // maxItem is the inclusive span; for example, startindex 11 and endindex 20 give 10 rows.
        listBean = addProcessInfo(listBean, startindex, endindex - startindex + 1);

        request.setAttribute("column", sortBy);
        request.setAttribute("order", order);
        request.setAttribute("processListBean", listBean);
        request.setAttribute("listBeanSize", new ValueBean(String.valueOf(listBeanSize)));
        request.setAttribute("startindex", new ValueBean(String.valueOf(startindex)));
        request.setAttribute("endindex", new ValueBean(String.valueOf(endindex)));

        return mapping.findForward("processList");
    }

    protected QueryCriteria createCriteriaDefinitions () {
        QueryCriteria criteria = new QueryCriteria();
        criteria.setMustBeDefinition(true);
        criteria.setMustBeRoot(true);
        // The query is capped at 1000 definitions, and all paging happens on this result in
        // memory.
        criteria.setMaxItems(1000);
        return criteria;
    }

    protected ProcessListBean createProcessListBean (BPMObjects objects) {

        String processArray[] = new String[objects.size()];
        ProcessListBean listBean = new ProcessListBean();

        int ctr = 0;
        for (Iterator i = objects.getObjects().iterator(); i.hasNext();) {
            Object obj = i.next();
            if (obj instanceof Process) {
                Process p = (Process) obj;
                ProcessContentBean bean = new ProcessContentBean(p);
                // Owner and modified date come from the createdBy and dateModified attributes, and
                // the second one matches the default sort column.
                bean.setOwner(p.getAttribute("createdBy"));
                bean.setDateModified(p.getAttribute("dateModified"));
                listBean.addProcessBean(bean);

                processArray[ctr] = bean.getLabel();
                ctr++;
            }
            // Every visited object, Process or not, is removed through the iterator after being
            // handled.
            i.remove();
        }
        return listBean;
    }

    protected ProcessListBean addProcessInfo (ProcessListBean listBean, int startindex, int maxItem) {

        // count is the 1-based position of each bean in the sorted list, and beans at positions
        // startindex through endindex are copied into a new list. For example, start 11 with
        // maxItem 10 gives endindex 20 and keeps positions 11 to 20, and a list of 15 keeps
        // positions 11 to 15. The loop stops at endindex, and a startindex past the end yields an
        // empty list.
        int count = 1;
        int endindex = startindex + maxItem - 1;
        int listBeanSize = listBean.getSize();

        Iterator i = listBean.getProcessList().iterator();

        listBean = new ProcessListBean();

        while (i.hasNext()) {
            ProcessContentBean pcb = (ProcessContentBean) i.next();
            if (count >= startindex && count <= endindex && count <= listBeanSize)
                listBean.addProcessBean(pcb);
            if (count == endindex)
                break;
            count++;
        }
        return listBean;
    }

}
