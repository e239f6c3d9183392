/*
 * Sorts report beans by a named property, in place; the returned list is the same one that was
 * passed in.
 */
package com.torrovo.nxj.bpm.reports.util;

import java.util.Collections;
import java.util.List;

public class ReportSortBean {

    public static List sortAscending(List list, String field){
		Collections.sort(list, new ReportBeanComparator(field, "asc"));
        return list;
    }

    public static List sortDescending(List list,String field){
		Collections.sort(list, new ReportBeanComparator(field,"desc"));
    	return list;
    }
}
