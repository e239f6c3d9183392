/*
 * Sorts the given list in place with Collections.sort and a BeanPropertyComparator for the named
 * field, passing "asc" or "desc", and returns that same list.
 */
package com.torrovo.nxj.bpm.portal.util;

import java.util.Collections;
import java.util.List;

public class SortBeanList {

	public static List sortAscending(List list, String field) {
		Collections.sort(list, new BeanPropertyComparator(field, "asc"));
		return list;
	}

	public static List sortDescending(List list, String field) {
		Collections.sort(list, new BeanPropertyComparator(field, "desc"));
		return list;
	}
}
