/*
 * Serializable bean holding three strings, list, column and order, with getters, setters and an
 * empty constructor for bean-style creation; it carries no logic.
 */
package com.torrovo.nxj.bpm.portal.util;

import java.io.Serializable;

public class ColumnToSortBean implements Serializable{
	
	private String list;
	private String column;
	private String order;
	
	public ColumnToSortBean(){
	}
	
	public ColumnToSortBean(String list, String column, String order){
		this.list = list;
		this.column = column;
		this.order = order;
	}
	
	public void setList(String list){
		this.list = list;
	}
	
	public String getList(){
		return list;
	}
	
	public void setColumn(String column){
		this.column = column;
	}
	
	public String getColumn(){
		return column;
	}
	
	public void setOrder(String order){
		this.order = order;
	}
	
	public String getOrder(){
		return order;
	}
	
}
