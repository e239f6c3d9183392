/*
 * Serves the worklist page. It reads sort and paging parameters from the request, falling back to
 * defaults, and builds a WorklistQuery for the signed-in user's items across six participant
 * roles, which it sends through queryBPM. addProcessInfo turns the returned processes into
 * ProcessContentBean entries. Those entries, with the recomputed paging and sort values, are
 * stored as request attributes for the "activityList" view. A missing login or an engine response
 * of 410 Gone sends the user to "login"; other engine failures go to "error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;
import com.torrovo.nxj.bpm.engine.requests.WorklistQueryResponse;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Defines the HTTP request handler for a HTTP GET request for viewing the list of
 * activities which have been assigned to the user.
 *
 */
public class ShowActivityListAction extends AuthorizedAction
{

    /**
     * Exceptions other than BPMProxyException propagate out of this method, for example
     * NumberFormatException from a non-numeric paging parameter.
     */
    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
            throws Exception
    {
        Authentication auth = getUserAuthentication(request);

        if (auth == null) {
            return mapping.findForward("login");
        }

        String userName = auth.getUserName();
        String order = request.getParameter("order");
        String sortBy = request.getParameter("sort");

        // get parameter values from the request
        String strStartIndex = request.getParameter("startindex");
        String strEndIndex = request.getParameter("endindex");
        String strActivitiesPerPage = request.getParameter("actPerPage");
        String strStartFrom = request.getParameter("startFrom");
        // set default sort order
        if ((sortBy == null) || (sortBy.equals(""))) {
            sortBy = "startDate";
        }
        // set sort direction and the sort order
        int intOrder = 0;

        // The incoming "order" is flipped before use: "asc" yields a descending query, and any
        // other non-empty value yields an ascending one. The flipped value is what the page
        // receives back, so each submit of the same value toggles the direction.
        if ((order == null) || (order.equals(""))) {
            order = "desc";
            intOrder = WorklistQuery.SORT_DESCENDING;
        } else {
            if (order.equals("asc")) {
                order = "desc";
                intOrder = WorklistQuery.SORT_DESCENDING;
            } else {
                order = "asc";
                intOrder = WorklistQuery.SORT_ASCENDING;
            }
        }

        // Paging positions are 1-based and inclusive. All four values are taken from the request
        // only when every one is present and non-blank; otherwise all four fall back to the first
        // page of 10 items.
        int startindex = 0;
        int endindex = 0;
        int listBeanSize = 0;
        int activitiesPerPage = 0;
        int startFrom = 0;

        // parse values
        if ((strStartIndex != null) && (strEndIndex != null)
                        && (strActivitiesPerPage != null)
                        && (strStartFrom != null)
                        && (!strStartIndex.equals("") && !strEndIndex.equals("")
                                        && !strActivitiesPerPage.equals("")
                                        && !strStartFrom.equals(""))) {
            // trim() tolerates surrounding spaces, but a non-numeric value throws
            // NumberFormatException out of execute.
            startindex = Integer.parseInt(strStartIndex.trim());
            endindex = Integer.parseInt(strEndIndex.trim());
            activitiesPerPage = Integer.parseInt(strActivitiesPerPage.trim());
            startFrom = Integer.parseInt(strStartFrom.trim());
        } else {
            startindex = 1;
            endindex = 10;
            activitiesPerPage = 10;
            startFrom = 1;
        }

        // re-set the paging values for the next, previous or current page
        if (request.getParameter("next") != null) {
            // Next page: with startindex 1, endindex 10 and 10 per page, this gives the range
            // 11..20 and startFrom 11.
            startindex = endindex + 1;
            endindex += activitiesPerPage;
            startFrom = startindex;
        } else if (request.getParameter("prev") != null) {
            // Previous page, clamped at the first item. From 11 with 10 per page it gives 1..10.
            // From 5 it would reach -5, is clamped to 1, and the range is again 1..10.
            startindex -= activitiesPerPage;

            if (startindex < 1) {
                startindex = 1;
            }
            endindex = startindex + activitiesPerPage - 1;
            startFrom = startindex;
        } else {
            // Neither next nor prev: the current page is rebuilt from startFrom alone, ignoring
            // the submitted start and end indexes. For example, startFrom 21 with 10 per page
            // gives 21..30.
            startindex = startFrom;
            endindex = startFrom + activitiesPerPage - 1;
        }

        try {
            // set up list query
            WorklistQuery queryRequest = new WorklistQuery();

            // get worklist item for the user
            // expand all user-related data to be able to map from
		    // ID to name
		    // e.g. <RunByUser>johnd</RunByUser> to be converted
		    //  to <RunByUser>John Doe</RunByUser>

            queryRequest.setAuthToken(auth.getToken());
            queryRequest.setExpandUser(true);
            queryRequest.setIncludeDefLabels(true);
            queryRequest.setIncludeTitles(true);
            // The engine offset is zero-based, so startindex 11 becomes first item 10.
            queryRequest.setFirstItem(startindex - 1);
            // One row more than a page is requested. listBeanSize then records up to
            // activitiesPerPage + 1 items, while addProcessInfo builds at most activitiesPerPage
            // beans, so a size above actPerPage shows that another page follows.
            queryRequest.setMaxItems(activitiesPerPage + 1);
            queryRequest.setOrder(ProcessHelper.setBeanVariableToSort(sortBy));
            queryRequest.setSortDirection(intOrder);

            // get worklist items for the user in each participant role
            ACE[] aces =
                new ACE[] {
                    new ACE(3, userName, "Initiative Participant"),
                    new ACE(3, userName, "Eligible Participant"),
                    new ACE(3, userName, "Transferee Participant"),
                    new ACE(3, userName, "Transferor Participant"),
                    new ACE(3, userName, "Delegator Participant"),
                    new ACE(3, userName, "Delegatee Participant")
                };

            // The six ACEs differ only in role name; each carries the user name and the same type
            // value 3.
            queryRequest.setACEs(aces);

            // allow a proxy to send request and get back response
            WorklistQueryResponse wlResponse = queryBPM(queryRequest, auth);
            ProcessListBean listBean = null;
            List activities = wlResponse.getProcessList();

            // When the engine returns no items, processListBean is stored as null and listBeanSize
            // as 0; the paging attributes are set either way.
            if ((activities != null) && (activities.size() > 0)) {
                listBeanSize = activities.size();
                listBean = new ProcessListBean();

                addProcessInfo(listBean, wlResponse, auth, activitiesPerPage);
            }

            // The view reads these attributes by name. "order" holds the already flipped
            // direction, and the ValueBean wrappers carry the paging numbers as strings for the
            // next request.
            request.setAttribute("column", sortBy);
            request.setAttribute("order", order);
            request.setAttribute("processListBean", listBean);
            request.setAttribute("listBeanSize",
                                 new ValueBean(String.valueOf(listBeanSize)));
            request.setAttribute("startindex",
                                 new ValueBean(String.valueOf(startindex)));
            request.setAttribute("endindex",
                                 new ValueBean(String.valueOf(endindex)));
            request.setAttribute("actPerPage",
                                 new ValueBean(String.valueOf(activitiesPerPage)));
            request.setAttribute("startFrom",
                                 new ValueBean(String.valueOf(startFrom)));

            return mapping.findForward("activityList");
        } catch (BPMProxyException e) {
        	// A 410 Gone status from the engine sends the user to the login page instead of the
        	// error page.
        	if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
                return mapping.findForward("login");
            } else {
        		String msg = Localizer.localize(PortalLocale.getInstance(),
        	            "BPMPortalErrors", "error.getActivityList.txt");

        		PortalException portalException = new PortalException(msg, e);
        		request.setAttribute("engine.error", portalException);

        		return mapping.findForward("error");
            }
        }
    }

    /**
     * Converts the first displaySize processes of the response into beans, for example 10 beans
     * when 11 items come back and displaySize is 10. Each bean gets the title and definition label
     * looked up by its process id; an id absent from either map leaves a null title or label.
     */
    protected void addProcessInfo(ProcessListBean listBean,
                                  WorklistQueryResponse wlResponse, Authentication auth,
                                  int displaySize)
        throws PortalException
    {
        List activities = wlResponse.getProcessList();
        Map titles = wlResponse.getTitles();
        Map labels = wlResponse.getDefLabels();

        // include activity title and process defn label

        int activitySize = (activities.size() <= displaySize)
            ? activities.size()
            : displaySize;

        for (int i = 0; i < activitySize; i++) {
            com.torrovo.nxj.bpm.engine.processMediation.Process process =
                (com.torrovo.nxj.bpm.engine.processMediation.Process) activities.get(i);
            ProcessContentBean pcb = new ProcessContentBean(process);

            // if title or parent process are present,
            // include it as bean property
            String instanceTitle = (String) titles.get(process.getId());
            String parentLabel = (String) labels.get(process.getId());
            pcb.setTitle(instanceTitle);
            pcb.setParentLabel(parentLabel);

            // get process ancestors
            pcb.setParentId(getRootProcess(process.getProcessDefinition(), auth)
                .getId());
            // The parent id above is resolved by getRootProcess from the process definition,
            // whereas the root id is read directly from the process.
            pcb.setRootId(process.getRootProcessId());
            listBean.addProcessBean(pcb);
        }
    }
}
