package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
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
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.SortBeanList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action displays a list of running instances for the logged in user
 * 
 */
public class ShowUserInstanceListAction extends AuthorizedAction {
    /**
     * Display a list of running instances for the logged in user
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {

	// get current user
	Authentication auth = getUserAuthentication(request);

	// Check if we object is expired (user not logged in)
	if (auth == null) {
	    return mapping.findForward("login");
	}

	/*
	 * Set default variables for list paging and sorting
	 */
	String order = request.getParameter("order");
	String sortBy = request.getParameter("sort");
	String strStartIndex = request.getParameter("startindex");
	String strEndIndex = request.getParameter("endindex");

	// Missing or empty sort column falls back to the start date, so the sort and the query below
	// always get a column.
	if (sortBy == null || sortBy.equals("")) {
	    sortBy = "startDate";
	}

	int intOrder = 0;

	// The order parameter carries the current order and is flipped: "asc" becomes desc (2), any
	// other value becomes asc (1), and a missing value gives desc (2). The number is the direction
	// passed to the query.
	if (order == null || order.equals("")) {
	    order = "desc";
	    intOrder = 2;
	} else {
	    /**
	     * if order is asc then do desc order, and if order is desc then
	     * perform asc sort
	     */
	    if (order.equals("asc")) {
		order = "desc";
		intOrder = 2;
	    } else {
		order = "asc";
		intOrder = 1;
	    }
	}

	int startindex = 0;
	int listBeanSize = 0;
	int endindex = 0;

	// If either index is missing, both fall back to the first page, 0 to 10. Non-numeric values
	// make parseInt throw NumberFormatException, which neither catch below handles.
	if ((strStartIndex == null) || (strEndIndex == null)) {
	    startindex = 0;
	    endindex = 10;
	} else {
	    startindex = Integer.parseInt(strStartIndex.trim());
	    endindex = Integer.parseInt(strEndIndex.trim());
	}

	try {
	    // Asks for state 2 root instances with their operands, starting at startindex. The owner
	    // filter uses the user's name.
	    QueryCriteria criteria = createUserInstanceCriteria(sortBy, auth
		    .getUserName(), 2, startindex, intOrder, 0);

	    BPMObjects objects = queryBPM(criteria, auth);
	    Iterator i;

	    // Create an index map to access processes later
	    Map allProcesses = new LinkedHashMap();
	    // Retrieve all the operands to find owner for each process
	    Map opInvoker = new HashMap();

	    ProcessListBean listBean = new ProcessListBean();

	    // Iterate through the objects (Processes and Operands)
	    for (i = objects.getObjects().iterator(); i.hasNext();) {
		Object o = i.next();

		// look for instances and add it to the map with ROID as key
		if (o instanceof Process) {
		    // LinkedHashMap keeps the engine's result order, so the ten beans below are the first
		    // ten returned. A repeated id replaces the value but keeps its first position.
		    allProcesses.put(((Process) o).getId(), o);
		} else if (o instanceof Operand) {
		    Operand tempOperand = (Operand) o;
		    boolean isProcessInvoker = tempOperand.getLabel().equals(
			    "Process Invoker");

		    // if the operand name is Process Invoker, add it to the
		    // map. The map key would be a combination of associated
		    // Process ROID and Name of the operand // "ROID:Name" is
		    // used as key
		    if (isProcessInvoker) {
			// The key is "<process id>:Process Invoker", the same format that getOwner and
			// addProcessTitleBeforeSorting look up.
			String key = tempOperand.getProcess().getId() + ":"
				+ "Process Invoker";
			opInvoker.put(key, o);
		    }
		}
	    }

	    // The processes stay reachable through allProcesses after the result set is emptied.
	    objects.clear();

	    Process process;
	    i = allProcesses.values().iterator();

	    int procCounter = 0;

	    // Show 10 processes only
	    while (i.hasNext() && (procCounter < 10)) {
		procCounter++;
		process = (Process) i.next();
		ProcessContentBean pcb = new ProcessContentBean(
			process);

		// Use the username as the owner
		pcb.setOwner(auth.getUserName());

		pcb.setTitle(process.getLabel());

		// add the bean to the list
		listBean.addProcessBean(pcb);
	    }
	    i = null;
	    opInvoker.clear();

	    // Don't perform sorting if the list is empty
	    if (listBean.getSize() > 0) {
		// Stays 0 when nothing is listed. Example: startindex 20 with 15 processes returned gives
		// 35.
		listBeanSize = allProcesses.size() + startindex;

		// Special case: sort by Parent Definition Label
		if (sortBy.equals("parentLabel")) {
		    // Parent labels must be on the beans before sorting, since the sort key is read from
		    // them.
		    addParentInfoBeforeSorting(listBean, allProcesses, auth);
		}

		if (order.equals("asc")) {
		    List processList = SortBeanList.sortAscending(listBean.getProcessList(), sortBy);
		    listBean.setProcessList(processList);
		} else {
		    List processList = SortBeanList.sortDescending(listBean.getProcessList(), sortBy);
		    listBean.setProcessList(processList);
		}

		// Rebuilds the list in its sorted order and adds parent definition info. Beans whose id is
		// not in allProcesses are dropped.
		listBean = addProcessInfo(listBean, allProcesses, auth);
	    }
	    request.setAttribute("column", sortBy);
	    request.setAttribute("order", order);
	    request.setAttribute("processListBean", listBean);
	    request.setAttribute("listBeanSize", new ValueBean(String
		    .valueOf(listBeanSize)));
	    request.setAttribute("startindex", new ValueBean(String
		    .valueOf(startindex)));
	    request.setAttribute("endindex", new ValueBean(String
		    .valueOf(endindex)));

	} catch (BPMProxyException e) {

	    // Check if we object is expired (user not logged in)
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

	// forward to the page showing the process list
	return mapping.findForward("userRunningProcessList");
    }

    protected QueryCriteria createUserInstanceCriteria(String sortBy,
	    String invokerValue, int state, int firstItem, int order,
	    int maxitem) {
	QueryCriteria criteria = new QueryCriteria();

	// return objects in this state
	criteria.setStateEquals(state);

	// get root process only
	criteria.setMustBeRoot(true);

	// get instances only (not process definitions)
	criteria.setMustBeInstance(true);

	// fetch operands
	criteria.setIncludeOperands(true);

	// For the paging
	criteria.setFirstItem(firstItem);
	criteria.setMaxItems(maxitem);

	// For sorting
	criteria.setSortOrder(ProcessHelper.setQueryCriteriaToSort(sortBy));

	criteria.setSortDirection(order);

	// A null or empty invoker adds no owner filter, so instances are not limited to one user.
	if (invokerValue != null && !invokerValue.equalsIgnoreCase("")) {
	    criteria.setHasAssociatedOperandLabel("Process Invoker");
	    criteria.setHasAssociatedOperandValue(invokerValue);
	}

	return criteria;
    }

    protected void addProcessTitleBeforeSorting(ProcessListBean listBean,
	    Map processes, Map operands) {
	Iterator i = listBean.getProcessList().iterator();
	listBean = new ProcessListBean();

	while (i.hasNext()) {
	    ProcessContentBean pcb = (ProcessContentBean) i.next();

	    Process p = (Process) processes.get(pcb.getId());

	    if (p == null) {
		continue;
	    }

	    pcb.setTitle(p.getLabel());

	    // Check if the process is started by a user
	    if (pcb.getOwner() == null || pcb.getOwner().equals("")) {
		String operandKey = p.getId() + ":" + "Process Invoker";
		Operand operand = (Operand) operands.get(operandKey);
		if (operand != null) {
		    pcb.setOwner(operand.getText());
		}
	    }

	    listBean.addProcessBean(pcb);
	}
    }

    protected void addParentInfoBeforeSorting(ProcessListBean listBean,
	    Map processes, Authentication auth) throws PortalException {
	Iterator i = listBean.getProcessList().iterator();
	listBean = new ProcessListBean();

	while (i.hasNext()) {
	    ProcessContentBean pcb = (ProcessContentBean) i.next();

	    Process process = (Process) processes.get(pcb.getId());

	    if (process == null) {
		continue;
	    }

	    // The definition id may resolve to no root process. The parent fields are then left unset,
	    // but the bean is still kept.
	    BPMObjectId defRoid = process.getProcessDefinition();
	    Process defProcess = getRootProcess(defRoid, auth);

	    if (defProcess != null) {
		pcb.setParentLabel(defProcess.getLabel());
		pcb.setParentId(defProcess.getId());
	    }

	    listBean.addProcessBean(pcb);
	}
    }

    protected ProcessListBean addProcessInfo(ProcessListBean listBean,
	    Map processes, Authentication auth) throws PortalException {
	Iterator i = listBean.getProcessList().iterator();
	listBean = new ProcessListBean();

	while (i.hasNext()) {
	    ProcessContentBean pcb = (ProcessContentBean) i.next();

	    Process p = (Process) processes.get(pcb.getId());

	    if (p == null) {
		continue;
	    }

	    if (p.getProcessDefinition() != null) {
		Process defParent = getRootProcess(p.getProcessDefinition(),
			auth);

		pcb.setParentLabel(defParent.getLabel());
		pcb.setParentId(defParent.getId());
	    }

	    listBean.addProcessBean(pcb);
	}

	return listBean;
    }

    /**
     * Get the owner of a process from its Process Invoker operand
     */
    protected String getOwner(Process process, Map operands) {

	if (process == null) {
	    return null;
	}

	// Look for Process Invoker operand
	String invokerKey = process.getId() + ":" + "Process Invoker";
	Operand invokerOperand = (Operand) operands.get(invokerKey);

	// Return an empty string if no Process Invoker
	if (invokerOperand == null) {
	    // An empty string means the operand is absent. Null is returned only for a null process.
	    return "";
	}

	return invokerOperand.getText();
    }
}
