package com.torrovo.nxj.bpm.portal.content;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ParameterListBean {
	protected List parameterList = null;

	public ParameterListBean() {
		super();
	}

	/**
	 * Constructor of <code>ParameterListBean</code>
	 * Construct an instance of the <code>ParameterListBean</code> class from a 
	 * list.
	 * 
	 * @param list - a java.util.List object.
	 * If the first object in the List to be passed to the parameterList
	 * is not a <code>ParameterContentBean</code>, the elements in the list
	 * are converted to new objects as appropriate. 
	 * 
	 */
	public ParameterListBean(List list) {
		setParameterList(list);
	}

	/**
	 * A null argument becomes a new empty list. An empty list, or one whose first element is a
	 * ParameterContentBean, is kept as the same object, so later changes by the caller show here.
	 * Otherwise every element is cast to Hashtable and wrapped. Only the first element is checked.
	 */
	public void setParameterList(List list) {
		if (list == null)
			parameterList = new ArrayList();
		else {
			final int size = list.size();
			if ((size == 0) || (list.get(0) instanceof ParameterContentBean))
				parameterList = list;
			else {
				parameterList = new ArrayList(size);
				for (int i = 0; i < size; ++i) {
					final Hashtable ht = (Hashtable) list.get(i);	
					parameterList.add(new ParameterContentBean(ht));
				}
			}
		}
	}

	/**
	 * When no list is set, a new list is returned but not stored, so adding to it does not change
	 * this bean. Use addParameterBean to add entries.
	 */
	public List getParameterList() {
		if( parameterList == null) 
			return new ArrayList();
		return parameterList;
	}

	public void addParameterBean(ParameterContentBean prcb) {
		if( parameterList == null) 
			parameterList = new ArrayList();
		parameterList.add(prcb);
	}
	
	public int getSize() {
		if (parameterList == null)
			return 0;
		return parameterList.size();
	}

	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName());
		buf.append(":[");
		if (parameterList == null)
			buf.append("null");
		else {
			int size = parameterList.size();
			for (int i = 0; i < size; ++i) {
				if (i > 0) {
					buf.append(",");
				}
				// Every element must be a ParameterContentBean, or this cast throws.
				buf.append(((ParameterContentBean)parameterList.get(i)).getParamName());
			}
		}
		buf.append("]");
		return buf.toString();
	}
}
