package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of statuses for the BPM Portal.
 */
public class StatusListBean {
    /** an ordered list of {@link com.torrovo.nxj.bpm.portal.content.StatusContentBean StatusContentBean} objects. */
    protected List statusList = null;

    public StatusListBean() {
        super();
    }
    
    public StatusListBean(List list) {
        super();
        // Goes through setStatusList, so null gives an empty list and Status objects are
        // converted.
        setStatusList(list);
    }

    /**
     * @param list either a List of StatusContentBean objects, or a List of Status objects. Any 
     * Status objects are converted to StatusContentBean objects.
     */
    public void setStatusList(List list) { 
        // Null becomes a new empty list, so getSize is 0 and toString prints [] rather than
        // [null].
        if (list == null) {
            statusList = new ArrayList();
            return;
        }
        int size = list.size();
        // Only the first element is checked. An empty list, or one starting with a
        // StatusContentBean, is kept by reference. Otherwise every element must be a Status, or
        // the cast fails.
        if (size == 0 || (list.get(0) instanceof StatusContentBean)) statusList = list;
        else {
            statusList = new ArrayList(size);
            for (int i = 0; i<size; i++) {
                Status p = (Status)list.get(i);
                statusList.add(new StatusContentBean(p));
            }                
        }
    }
        
    /**
     * Should return a List of {@link StatusContentBean StatusContentBean} objects.
     * If no statuses are available, a List with 0 entries is returned.
     */
    public List getStatusList() {
        if (statusList == null) return new ArrayList();
        else return statusList;
    }
    
    public int getSize() {
        if (statusList == null) return 0;
        else return statusList.size();
    }
    
    /**
     * @return a string of the form:<br>
     * "com.torrovo.nxj.bpm.portal.content.StatusListBean:[status1,status2,...]",
     * where each entry is the string form of an element of the list.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append(":[");
        // Only reached after the no-argument constructor with no set, since setStatusList never
        // stores null.
        if (statusList == null) buf.append("null");
        else {
            int size = statusList.size();
            for (int i = 0; i<size; i++) {
                if (i > 0) buf.append(",");
                // Elements must not be null. A StatusContentBean prints its own bracketed form
                // inside this list.
                buf.append(statusList.get(i).toString());
            }
        }
        buf.append("]");
        return buf.toString();
    }
}
