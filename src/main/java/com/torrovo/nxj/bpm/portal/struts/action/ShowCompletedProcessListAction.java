/*
 * Shows one page of the user's completed processes. It checks the login, reads the sort and paging
 * parameters, queries the engine, and splits the results into processes and "Process Invoker"
 * operands. From those it builds at most ten display beans with title and owner, sorts them, and
 * puts the list and paging values on the request for the "completedProcessList" view. Engine
 * failures go to the login or error forward.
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
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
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

public class ShowCompletedProcessListAction extends ShowUserInstanceListAction {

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
        String strStartIndex = request.getParameter("startindex");
        String strEndIndex = request.getParameter("endindex");
        // A missing or empty sort column falls back to "startDate".
        if (sortBy == null || sortBy.equals(""))
            sortBy = "startDate";

        // The incoming order is flipped before use. An empty value or "asc" gives "desc" with code
        // 2, and any other value gives "asc" with code 1. The flipped value is what is placed back
        // on the request as "order".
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
        int startindex = 0;
        int listBeanSize = 0;
        int endindex = 0;
        // Both bounds must be present to be used; if either is missing the page runs from 0 to 10.
        // A non-numeric value makes parseInt throw NumberFormatException, which is outside the try
        // block and so leaves execute.
        if (strStartIndex != null && strEndIndex != null) {
            startindex = Integer.parseInt(strStartIndex.trim());
            endindex = Integer.parseInt(strEndIndex.trim());
        } else {
            startindex = 0;
            endindex = 10;
        }

        try {
            // The query asks for 11 items, while at most 10 beans are built below.
            QueryCriteria criteria = createUserInstanceCriteria(sortBy, null, 3, startindex,
            		intOrder, 11);
            BPMObjects objects = queryBPM(criteria, auth);
            
            Iterator i = objects.getObjects().iterator();
            // The LinkedHashMap keeps the query's order of processes, which is the order beans are
            // built in. A repeated id overwrites its entry without moving it.
            Map allProcesses = new LinkedHashMap();
            Map opInvoker = new HashMap();
            
            ProcessListBean listBean=new ProcessListBean(); 

            while(i.hasNext()){
            	Object o = i.next();
                if (o instanceof Process) {
                	allProcesses.put(((Process)o).getId(), o);
                	continue;
                }
                if (o instanceof Operand) {
                	Operand tempOperand = (Operand)o;
                	// Only operands labelled "Process Invoker" are kept, keyed as process id plus
                	// ":Process Invoker" so getOwner can look up each process's invoker. Objects
                	// that are neither processes nor operands are skipped.
                	boolean isProcessInvoker = tempOperand.getLabel().equals("Process Invoker");
                	if (isProcessInvoker) {
                	
	                	String key = 
		                    tempOperand.getProcess().getId() + ":" + tempOperand.getLabel();
	                	
	                	opInvoker.put(key, o);
                	}
                }
            }//while
            
            // From here on, processes are read from allProcesses rather than from the query
            // result.
            objects.clear();
            //---fill in the process content beans with process details that we need
            //---which couldn't be filled in already
            i=allProcesses.values().iterator();
            int procCounter = 0;
            // The page is capped at 10 beans even when the query returned 11 processes.
            while (i.hasNext() && procCounter < 10){
            	procCounter++;
            	Process process = (Process)i.next();
                ProcessContentBean pcb = new ProcessContentBean(process);
                pcb.setTitle(process.getLabel());
                pcb.setOwner(getOwner(process, opInvoker));
                
	            listBean.addProcessBean(pcb);
	            
            }//while
            opInvoker.clear();
            
            if(listBean.getSize()>0){
                // Counts every process collected, not only those shown. With startindex 20 and 11
                // processes returned, listBeanSize is 31 while 10 beans are listed.
                listBeanSize = allProcesses.size()+startindex;                

                // Parent labels are filled in before sorting only when they are the sort key, so
                // the sort sees them. Sorting covers only this page's beans.
                if (sortBy.equals("parentLabel")) {
                	addParentInfoBeforeSorting(listBean, allProcesses, auth);
                }                
                if (order.equals("asc")) {
                	List processList = SortBeanList.sortAscending(listBean
                                                                 .getProcessList(), sortBy);
                	listBean.setProcessList(processList);                
                } 
                else {
                	List processList = SortBeanList.sortDescending(listBean
                                                                  .getProcessList(), sortBy);
                	listBean.setProcessList(processList);                                
                }
                // The bean returned by addProcessInfo replaces listBean, so the processListBean
                // attribute carries its result.
                listBean = addProcessInfo(listBean,allProcesses, auth);
            }//if

            request.setAttribute("column", sortBy);
            request.setAttribute("order", order);
            request.setAttribute("processListBean",listBean);
            request.setAttribute("listBeanSize" , new ValueBean(String.valueOf(listBeanSize)));
            request.setAttribute("startindex" , new ValueBean(String.valueOf(startindex)));
            request.setAttribute("endindex" , new ValueBean(String.valueOf(endindex)));
            
        } catch (BPMProxyException e) {
            // A 410 Gone response from the engine sends the user to login. Any other engine
            // failure becomes a localized PortalException under "engine.error".
            if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
                return mapping.findForward("login");
            }
            String msg = Localizer.localize(PortalLocale.getInstance(),
                    "BPMPortalErrors", "error.getProcessList.txt");

            request.setAttribute("engine.error", new PortalException(msg, e));

            return mapping.findForward("error");
        }catch (PortalException e) {

            // A PortalException from the helpers is handed to the error view unchanged.
            request.setAttribute("engine.error", e);

            return mapping.findForward("error");
        }

        return mapping.findForward("completedProcessList");   
    }

   
  
}
