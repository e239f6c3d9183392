package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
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

import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Show Completed activity list action class
 *
 */
public class ShowCompletedActivityListAction extends ShowActivityListAction {

    /**
     * <p>Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return an <code>ActionForward</code> instance describing where and how
     * control should be forwarded, or <code>null</code> if the response has
     * already been completed.</p>
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     *
     * @exception Exception if an error occurs
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Check the user has authentication already, if not then we need to
        // show them the login screen.
        Authentication auth = getUserAuthentication(request);
        if (auth == null) {
            return mapping.findForward("login");
        }

        String order = request.getParameter("order");
        String sortBy = request.getParameter("sort");
        String startIndex = request.getParameter("startindex");
        if (sortBy == null || sortBy.equals(""))
            sortBy = "startDate";

        int intOrder = 0;
        // The incoming order is the one currently shown, and it is flipped so each request
        // reverses it. Missing or "asc" becomes "desc" (2), and anything else becomes "asc" (1).
        // The string goes back to the page and the number goes to the engine.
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
        int startindex = 0;
        int endindex = 0;
        int listBeanSize = 0;
        int activitiesPerPage=0;
        int startFrom = 0;
        
        // All four paging parameters must be present, or the first page of 10 is used. A
        // non-numeric value throws NumberFormatException, which is not caught in this method.
        if (request.getParameter("startindex") != null && request.getParameter("actPerPage")!=null
        		&& request.getParameter("endindex") != null && request.getParameter("startFrom")!= null){
            startindex = Integer.parseInt(request.getParameter("startindex"));
            endindex = Integer.parseInt(request.getParameter("endindex"));
            activitiesPerPage = Integer.parseInt(request.getParameter("actPerPage"));
            startFrom = Integer.parseInt(request.getParameter("startFrom"));
        }
        else{
            startindex = 1;
            endindex = 10;
            activitiesPerPage = 10;
            startFrom=1;
            
            
            
        }
       
        // Next page example: start 1, end 10, 10 per page gives 11..20, and startFrom follows the
        // new start.
        if (null != request.getParameter("next")) {
        	startindex=endindex+1;
            endindex += activitiesPerPage;
            startFrom = startindex;
        } else if (null != request.getParameter("prev")){
        	// Previous page example: from start 11 with 10 per page gives 1..10. From start 5 the
        	// start is clamped to 1, giving 1..10.
        	startindex-=activitiesPerPage;
            if (startindex<1) startindex =1;
            endindex = startindex+activitiesPerPage-1;
            startFrom = startindex;

        } else {
        	// Without next or prev, the page is rebuilt from startFrom and the incoming startindex
        	// and endindex are ignored. For example, startFrom 21 with 10 per page gives 21..30.
        	startindex=startFrom;
        	endindex=startFrom+activitiesPerPage-1;
        }
          	

        String deleteId = request.getParameter("idDelete");
       
        // This runs before the query, so the process just hidden is already left out of this
        // response.
        if (deleteId != null) setDeleteView(deleteId,auth);
        
        try {
        	
            QueryCriteria criteria = new QueryCriteria();
            
            criteria.setStateEquals(3);
            criteria.setGetThinProcesses(true);
            criteria.setExpandUser(true);
            criteria.setACE(new ACE(3, auth
                    .getUserName(),"Initiative Participant"));
            // startindex counts from 1 but the engine offset counts from 0, so startindex 11
            // becomes offset 10.
            criteria.setFirstItem(startindex-1);
            // one extra item beyond the page size
            criteria.setMaxItems(activitiesPerPage + 1);
            criteria.setSortOrder(ProcessHelper.setQueryCriteriaToSort(sortBy));
            criteria.setSortDirection(intOrder);
            BPMObjects objects = queryBPM(criteria, auth);

            
            ProcessListBean listBean = new ProcessListBean();
            ProcessContentBean pcb = null;


            Process p;


            // Objects that are not a Process are skipped. Deleted View processes are dropped only
            // after fetching, so a page can show fewer rows than activitiesPerPage.
            for (Iterator i = objects.getObjects().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof Process) {
                	
                    p = (Process) o;
                    String deletedView = p.getAttribute("Deleted View");
                    if (deletedView != null && deletedView.equals("Deleted View")) {
                    } else {
                    	
	                    pcb = new ProcessContentBean(p);
	                    listBean.addProcessBean(pcb);
	                    
                    }//else
                }//if
            }//for
           
            // listBeanSize counts only the beans kept on this page, not a total across pages.
            if(listBean.getSize()>0){
                listBeanSize = listBean.getSize();//count of tasks in each page
                //Depending upon the column chosen to sort the processes, if the column is 
                //"Parent Label" or "Title" then we need to get information about the parents 
                //or the roots by going through process tree.  This is very time-consuming 
                //especially when the process objects are added to the bean. Therefore, we need 
                //to add this information to Bean before someone asks to sort by "Parent Label"
                //in which case the title and parent info would be appropriately be null!!  
                if(sortBy.equals("title")){
                	addProcessTitleBeforeSorting(listBean, objects, auth);
                }
                else if(sortBy.equals("parentLabel")){
                	addParentInfoBeforeSorting(listBean, objects, auth);
                }
                
                // order already holds the flipped value, so this matches the direction sent to the
                // engine in intOrder.
                if (order.equals("asc")) {
	                listBean.setProcessList(SortBeanList.sortAscending(listBean
	                        .getProcessList(), sortBy));
	            } else {
	                listBean.setProcessList(SortBeanList.sortDescending(listBean
	                        .getProcessList(), sortBy));
	            }
                // This runs after sorting and only fills fields that are still blank, so values
                // added before sorting are kept.
                listBean = addProcessInfo(listBean,objects,auth);
            }//if
           
            request.setAttribute("column", sortBy);
            request.setAttribute("order", order);
            request.setAttribute("processListBean",listBean);
            
            request.setAttribute("listBeanSize" , new ValueBean(String.valueOf(listBeanSize)));
            request.setAttribute("startindex" , new ValueBean(String.valueOf(startindex)));
            request.setAttribute("actPerPage" , new ValueBean(String.valueOf(activitiesPerPage)));
            request.setAttribute("startFrom" , new ValueBean(String.valueOf(startFrom)));
            request.setAttribute("endindex" , new ValueBean(String.valueOf(endindex)));
            

            return mapping.findForward("completedActivityList");
        } catch (BPMProxyException e) {

            if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
                return mapping.findForward("login");
            }

            String msg = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getActivityList.txt");
            PortalException ex = new PortalException(msg, e);
            request.setAttribute("engine.error", ex);

            return mapping.findForward("error");
        }
    }
    
    /**
     * The mark is stored on the process itself as an attribute and written back to the engine, so
     * it is not tied to the current user. An engine failure becomes a PortalException that carries
     * the id.
     */
    public void setDeleteView(String id, Authentication auth) throws PortalException{
	    BPMObjectId pId = new BPMObjectId(id);

	    try {
	        Process process = (Process) getProxy(auth).get(pId);
	        process.putAttribute("Deleted View","Deleted View");
	        HashSet s = new HashSet();
	        s.add(process);
	        getProxy(auth).setObjects(s);
	    } catch (BPMProxyException e) {
	        String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
	                "BPMPortalErrors", "error.addDeleteStatus.fmt", id);
	        throw new PortalException(msg, e);
	    }    	
    }//end of setDeleteView
    
    /**
     * Returns a new list in the same order. A bean whose process is not in objects is dropped, and
     * every kept bean gets its root id.
     */
    protected ProcessListBean addProcessInfo(ProcessListBean listBean, BPMObjects objects, Authentication auth)
    throws PortalException{
        // Iterate over the list of process content beans
        Iterator i = listBean.getProcessList().iterator();
        listBean = new ProcessListBean();
        
        // For each process id in the list look up the process in the bpm objects hash
        // If a process is listed that is not in the hash then can ignore
        // Once have the process we can look up the parent properties
        //
        // For the Parent -
        //	if the parent label parameter is blank -
        // 	  get the definition root process & add its label and id to the beans
        // Likewise for the title, taken from the root process.
        //
        // Add the new derived parameters back into the list bean and return the object
        while (i.hasNext()) {

            ProcessContentBean pcb = (ProcessContentBean) i.next();
            BPMObjectId roid = new BPMObjectId(pcb.getId());
            Process process = objects.getProcess(roid);
            if (process == null) continue;

            // This is skipped when addParentInfoBeforeSorting has already filled the label for a
            // parentLabel sort.
            if (pcb.getParentLabel()==null || pcb.getParentLabel().equals("")){
            	Process defParent = getRootProcess(process.getProcessDefinition(), auth);
	            pcb.setParentLabel(defParent.getLabel());
	            pcb.setParentId(defParent.getId());
            }
            // This is skipped when addProcessTitleBeforeSorting has already set the title for a
            // title sort.
            if(pcb.getTitle() ==null || pcb.getTitle().equals("")){
            	Process parent = getRootProcess(process.getRootProcess(), auth);
            	pcb.setTitle(parent.getLabel());
            }
            pcb.setRootId(process.getRootProcessId());

            listBean.addProcessBean(pcb);
        }
        return listBean;
    }
    
	/**
	 * The beans are changed in place, and that is how the caller's list gets the titles, since
	 * nothing is returned. A bean with no matching process keeps its old title.
	 */
	protected void addProcessTitleBeforeSorting(ProcessListBean listBean, BPMObjects objects, Authentication auth)
    throws PortalException{
        // Iterate over the list of process content beans and set each title from its root process
		Iterator i = listBean.getProcessList().iterator();
        listBean = new ProcessListBean();
        while (i.hasNext()) {
            ProcessContentBean pcb = (ProcessContentBean) i.next();
            BPMObjectId roid = new BPMObjectId(pcb.getId());
            Process process = objects.getProcess(roid);
            if (process == null) continue;
            
            Process parent = getRootProcess(process.getRootProcess(), auth);
        	pcb.setTitle(parent.getLabel());
        	listBean.addProcessBean(pcb);
        }
		
	}
	
	
	//This could be a generic method	
	protected void addParentInfoBeforeSorting(ProcessListBean listBean, BPMObjects objects, Authentication auth)
    throws PortalException{
        // Iterate over the list of process content beans and set each parent from its definition root
		Iterator i = listBean.getProcessList().iterator();
        listBean = new ProcessListBean();
        while (i.hasNext()) {
            ProcessContentBean pcb = (ProcessContentBean) i.next();
            BPMObjectId roid = new BPMObjectId(pcb.getId());
            Process process = objects.getProcess(roid);
            if (process == null) continue;
            
            BPMObjectId defRoid = process.getProcessDefinition();
            Process defProcess = getRootProcess(defRoid, auth);
            // With no definition root, empty strings are stored instead of null, so the sort
            // compares blanks.
            if(defProcess!=null){
	            pcb.setParentLabel(defProcess.getLabel());
	            pcb.setParentId(defProcess.getId());
            }
            else{
            	pcb.setParentId("");
            	pcb.setParentLabel("");
            }
            listBean.addProcessBean(pcb);
        }	
    }

}
