package com.torrovo.nxj.bpm.portal.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of processes for the BPM Portal.
 */
public class ProcessListBean {
    /** an ordered list of {@link ProcessContentBean ProcessContentBean} objects. */
    protected List processList = null;

    public ProcessListBean() {
        super();
    }
    
    /**
     * Goes through setProcessList, so null gives an empty list and Process objects are converted.
     */
    public ProcessListBean(List list) {
        super();
        setProcessList(list);
    }

    /**
     * @param list either a List of ProcessContentBean objects, or a List of Process objects. Any 
     * Process objects are converted to ProcessContentBean objects.
     */
    public void setProcessList(List list) { 
        // Null becomes a new empty list, so getSize is 0 and toString prints [] rather than
        // [null].
        if (list == null) {
            processList = new ArrayList();
            return;
        }
        int size = list.size();
        // Only the first element is checked. An empty list, or one starting with a
        // ProcessContentBean, is kept by reference. Otherwise every element must be a Process, or
        // the cast fails.
        if (size == 0 || (list.get(0) instanceof ProcessContentBean)) processList = list;
        else {
            processList = new ArrayList(size);
            for (int i = 0; i<size; i++) {
                com.torrovo.nxj.bpm.engine.processMediation.Process p = (com.torrovo.nxj.bpm.engine.processMediation.Process)list.get(i);                
                processList.add(new ProcessContentBean(p));
            }                
        }
    }
        
    /**
     * Should return a List of {@link ProcessContentBean ProcessContentBean} objects.
     * If no processes are available, a List with 0 entries is returned.
     */
    public List getProcessList() {
        if (processList == null) return new ArrayList();
        else return processList;
    }
    
    public void addProcessBean(ProcessContentBean pcb) {
        if (processList == null) processList = new ArrayList();
        processList.add(pcb);
    }
    
    public int getSize() {
        if (processList == null) return 0;
        else return processList.size();
    }
    
     /**
     * @return a string of the form:<br>
     * "com.torrovo.nxj.bpm.portal.content.ProcessListBean:[id1,id2,...]".
     * The ids are the ids of the ProcessContentBeans within the instantiation.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append(":[");
        // Only reached after the no-argument constructor with no set or add, since setProcessList
        // never stores null.
        if (processList == null) buf.append("null");
        else {
            int size = processList.size();
            for (int i = 0; i<size; i++) {
                if (i > 0) buf.append(",");
                // Every element must be a ProcessContentBean, or the cast fails.
                buf.append(((ProcessContentBean)processList.get(i)).getId());
            }
        }
        buf.append("]");
        return buf.toString();
    }    
}
