/*
 * Sorts the item lists held by portal list beans in place, either by label or by numeric order.
 * Each public method builds an anonymous PropertyComparator or IntegerComparator whose getProperty
 * pulls the key from one bean type. It then passes that comparator and the bean's list to sort.
 * sort copies the list to an array, sorts the array and refills the original list.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetListBean;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.content.StatusContentBean;
import com.torrovo.nxj.bpm.portal.content.StatusListBean;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * General utility for sorting beans. Each sort delegates to a comparator that
 * extracts the property to sort on.
 */

public class SortUtils {

	public static void sortByLabel(ProcessListBean listBean) {
		Comparator comparator = new PropertyComparator() {
			public String getProperty(Object obj) {
				// A null element gives a null key. An element of another type makes the cast throw
				// ClassCastException.
				return (obj == null) ? null : ((ProcessContentBean) obj)
						.getLabel();
			}
		};

		sort(listBean.getProcessList(), comparator);
	}

	public static void sortByLabel(OperandListBean listBean) {
		Comparator comparator = new PropertyComparator() {
			public String getProperty(Object obj) {
				return (obj == null) ? null : ((OperandContentBean) obj)
						.getLabel();
			}
		};

		sort(listBean.getOperands(), comparator);
	}

	public static void sortByOrder(OperandListBean listBean) {
		Comparator comparator = new IntegerComparator() {
			public Integer getProperty(Object obj) {
				// A null element gets key 0, the same key as a bean whose order is 0.
				return (obj == null) ? new Integer(0) : new Integer(
						((OperandContentBean) obj).getOrder());
			}
		};

		sort(listBean.getOperands(), comparator);
	}

	public static void sortByOrder(FieldSetListBean listBean) {
		Comparator comparator = new IntegerComparator() {
			public Integer getProperty(Object obj) {
				if (obj == null) {
					return new Integer(0);
				} 
				FieldSetContentBean fscb = (FieldSetContentBean)obj;
				return new Integer(fscb.getOrder());
			}
		};

		sort(listBean.getFieldSetItems(), comparator);
	}

	public static void sortByLabel(StatusListBean listBean) {
		Comparator comparator = new PropertyComparator() {
			public String getProperty(Object obj) {
				return (obj == null) ? null : ((StatusContentBean) obj)
						.getLabel();
			}
		};

		sort(listBean.getStatusList(), comparator);
	}

	/**
	 * Arrays.sort with a comparator is stable, so items with equal keys keep their earlier
	 * relative order. A null list is left alone.
	 */
	public static void sort(List list, Comparator comparator) {
		if (list == null)
			return;
		Object[] array = list.toArray();
		Arrays.sort(array, comparator);
		// The list is cleared and refilled rather than replaced, so the bean keeps its own list
		// object and holders of it see the new order. This needs a list that supports clear and
		// add.
		list.clear();
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
	}
}
