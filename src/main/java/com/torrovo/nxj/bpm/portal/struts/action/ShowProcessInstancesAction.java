/*
 * Lists the root instances of one process definition, one page at a time. It keeps only the part
 * of the label after its first slash and reads the sort column, direction and page start from the
 * request. It then asks the engine for up to eleven instances together with their operands. The
 * returned Process objects become ProcessContentBean entries whose owners are resolved with the
 * help of Process Invoker operands; these entries are sorted in memory and enriched through
 * inherited helpers. The list and its paging values are then stored for the processInstanceList
 * forward, and engine or portal failures go under engine.error to the error forward.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.SortBeanList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Get all instances of the specified process definition.
 * <p/>
 * Input request parameters:
 * <ul>
 * <li> label: the process label
 *  </ul>
 */
public class ShowProcessInstancesAction extends ShowUserInstanceListAction {

    @Override
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Authentication auth = getUserAuthentication(request);
        if (auth == null)
            return mapping.findForward("login");

        String processLabel = ActionUtil.getParameter(request, "label");

        if (processLabel != null) {
            // Only the text after the first slash is kept, so a/b/c becomes b/c; a label without a
            // slash is used as is.
            int slash = processLabel.indexOf('/');
            if (slash != -1)
                processLabel = processLabel.substring(slash + 1);
        }

        String processId = request.getParameter("id");
        String order = request.getParameter("order");
        String sortBy = request.getParameter("sort");
        String strStartIndex = request.getParameter("startindex");
        String strEndIndex = request.getParameter("endindex");

        // Without a sort parameter the instances are sorted by startDate.
        if (sortBy == null || sortBy.equals("")) {
            sortBy = "startDate";
        }
        // The direction is flipped from the request: asc becomes desc, any other non-empty value
        // becomes asc, and a missing or empty value gives desc. intOrder carries the same choice
        // to the engine query, 1 going with asc and 2 with desc.
        int intOrder = 0;
        if (order == null || order.equals("")) {
            order = "desc";
            intOrder = 2;
        } else if (order.equals("asc")) {
            order = "desc";
            intOrder = 2;
        } else {
            order = "asc";
            intOrder = 1;
        }

        int startindex = 0, listBeanSize = 0, endindex = 0;

        // Defaults apply when either index is missing; given values are trimmed and must parse as
        // integers, otherwise parseInt throws NumberFormatException out of execute.
        if (strStartIndex == null || strEndIndex == null) {
            startindex = 0;
            endindex = 10; // we will get 1 extra row as flag for
	    // last page
        } else {
            startindex = Integer.parseInt(strStartIndex.trim());
            endindex = Integer.parseInt(strEndIndex.trim());
        }

        // The engine is asked for 11 rows from startindex whatever endindex says; the eleventh row
        // is never shown and only signals that another page exists.
        QueryCriteria criteria = createDefintionInstancesCriteria(processLabel, sortBy, startindex, 11, intOrder);
        BPMObjects objects = null;
        try {
            objects = queryBPM(criteria, objects, auth);
            Iterator i = objects.getObjects().iterator();
            // The LinkedHashMap keeps the engine's row order and holds one entry per process id; a
            // repeated id replaces the earlier object but keeps its position.
            Map allProcesses = new LinkedHashMap();
            Map opInvoker = new HashMap();
            ProcessListBean listBean = new ProcessListBean();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof Process)
                    allProcesses.put(((Process) o).getId(), o);
                else if (o instanceof Operand) {
                    Operand tempOperand = (Operand) o;
                    // Only operands labelled Process Invoker are kept, keyed by their process id
                    // plus a :Process Invoker suffix; this map is passed to getOwner with each
                    // process.
                    boolean isProcessInvoker = tempOperand.getLabel().equals("Process Invoker");
                    if (isProcessInvoker) {
                        String key = tempOperand.getProcess().getId() + ":" + "Process Invoker";
                        opInvoker.put(key, o);
                    }
                }
                // Each visited object is removed through the iterator once it has been sorted into
                // one of the two maps.
                i.remove();
            }

            //todo: figure out how much time this conversion takes

            //for each process, generate a process content bean
            i = allProcesses.values().iterator();
            int procCounter = 0;
            // At most 10 beans are built, so when 11 rows come back the last one stays off the
            // page.
            while (i.hasNext() && procCounter < 10) {
                procCounter++;
                Process p = (Process) i.next();
                //only the first 10 of allProcesses get on the ProcessListBean
                ProcessContentBean pcb = new ProcessContentBean(p);
                pcb.setTitle(p.getLabel());
                pcb.setOwner(getOwner(p, opInvoker));
                listBean.addProcessBean(pcb);
            }

            // Paging values and sorting apply only when at least one bean was built. listBeanSize
            // is the number of rows fetched plus the start offset: startindex 20 with 11 rows
            // gives 31, one more than the 30 rows covered so far, which shows that more rows
            // exist, while 7 rows gives 27. For a parentLabel sort, parent information is added
            // before the sort runs.
            if (listBean.getSize() > 0) { // based on the index startindex and
								  // endIndex
                // get those data and display
		listBeanSize = allProcesses.size() + startindex;  // add startIndex
							       // value to list size
		if (sortBy.equals("parentLabel"))
		    addParentInfoBeforeSorting(listBean, allProcesses, auth);

		// The sort runs in memory on this page's beans only; the engine query already carried a
		// sort column and direction. The list returned by addProcessInfo is the one that gets
		// stored.
		if (order.equals("asc")) {
                    listBean.setProcessList(SortBeanList.sortAscending(listBean.getProcessList(), sortBy));
                } else {
                    listBean.setProcessList(SortBeanList.sortDescending(listBean.getProcessList(), sortBy));
                }
                listBean = addProcessInfo(listBean, allProcesses, auth);
            }

            request.setAttribute("column", sortBy);
            request.setAttribute("order", order);
            request.setAttribute("processListBean", listBean);

            // Each value is wrapped in a ValueBean for the view; endindex is passed back as
            // received or defaulted, and processId comes straight from the id parameter and may be
            // null.
            request.setAttribute("processLabel", new ValueBean(processLabel));
            request.setAttribute("listBeanSize", new ValueBean(String.valueOf(
                    listBeanSize)));
            request.setAttribute("startindex", new ValueBean(String.valueOf(
                    startindex)));
            request.setAttribute("endindex", new ValueBean(String
                    .valueOf(endindex)));
            request.setAttribute("processId", new ValueBean(processId));

        } catch (BPMProxyException e) {
            // A 410 Gone response sends the user to log in again; other engine failures become a
            // localized error that keeps the cause.
            if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
                return mapping.findForward("login");
            }
            String msg = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getProcessList.txt");
            request.setAttribute("engine.error",
                    new PortalException(msg, e));
            return mapping.findForward("error");
        } catch (PortalException e) {
            request.setAttribute("engine.error", e);
            return mapping.findForward("error");
        }

        return mapping.findForward("processInstanceList");
    }

    /**
     * QueryCriteria for selecting process instances.
     * @param defLabel Definition label
     * @return criteria
     */
    protected QueryCriteria createDefintionInstancesCriteria (String defLabel, String sortBy, int firstitem, int maxitem, int order) {
        // Matches root instances of the named definition at depth 0 with their operands, in a
        // window of maxitem rows starting at firstitem. ProcessHelper maps the sort column name,
        // and order is the numeric direction chosen in execute.
        QueryCriteria criteria = new QueryCriteria();
        criteria.setHasDefinitionLabel(defLabel);
        criteria.setDepth(0);
        criteria.setMustBeRoot(true);
        criteria.setIncludeOperands(true);
        criteria.setFirstItem(firstitem);
        criteria.setMaxItems(maxitem);
        criteria.setSortOrder(ProcessHelper.setQueryCriteriaToSort(sortBy));
        criteria.setSortDirection(order);
        return criteria;
    }

}
