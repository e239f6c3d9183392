/*
 * Orders report beans by one named property, read through BeanPropertyUtil, and is the comparator
 * ReportSortBean passes to Collections.sort. Properties whose name contains Date or date are read
 * as strings and parsed with the report default date format, so they compare chronologically
 * rather than as text. Any order other than asc swaps the two operands, which reverses the result.
 */
package com.torrovo.nxj.bpm.reports.util;

import com.torrovo.nxj.bpm.portal.util.BeanPropertyUtil;

import java.util.Comparator;

public class ReportBeanComparator implements Comparator
{

	private String property;
    private Comparator comparator;
    /**
     * Only the exact string asc sorts ascending; the constructor taking a Comparator keeps this
     * default.
     */
    private String order = "asc";

    public ReportBeanComparator(String property)
    {
        this.property = property;
    }
    
    public ReportBeanComparator(String property, String order)
    {
    	this.property = property;
        this.order = order;
    }

    public ReportBeanComparator(String property, Comparator comparator)
    {
        this.property = property;
        this.comparator = comparator;
    }

    public int compare(Object o1, Object o2)
        throws IllegalArgumentException
    {
        try
        {
        	Object p1 = null ;
        	Object p2 = null ;
            // The check is on the property name, so a property such as updateDate is parsed as a
            // date; toString on a null value throws and the pair then compares as equal.
            if(property.indexOf("Date") >= 0 || property.indexOf("date") >= 0 )
            {
            	if(order.equals("asc"))
            	{
            		p1 = ReportDateFormatter.getDateDefaultValue(BeanPropertyUtil.getProperty(property, o1).toString());
            		p2 = ReportDateFormatter.getDateDefaultValue(BeanPropertyUtil.getProperty(property, o2).toString());
            	}
            	else
            	{
            		p1 = ReportDateFormatter.getDateDefaultValue(BeanPropertyUtil.getProperty(property, o2).toString());
            		p2 = ReportDateFormatter.getDateDefaultValue(BeanPropertyUtil.getProperty(property, o1).toString());
            	}
            } 
            else
            {
            	if(order.equals("asc"))
            	{
		            p1 = BeanPropertyUtil.getProperty(property, o1);
		            p2 = BeanPropertyUtil.getProperty(property, o2);
            	}
            	else
            	{
            		p1 = BeanPropertyUtil.getProperty(property, o2);
		            p2 = BeanPropertyUtil.getProperty(property, o1);
            	}
            }
           
            // Without a comparator, a Comparable on either side decides. If only p2 is Comparable,
            // its result is negated to keep the sign relative to p1. Otherwise both values are
            // compared as strings, where null becomes the text null.
            if(comparator == null)
            {
                if(p1 instanceof Comparable)
                    return ((Comparable)p1).compareTo(p2);
                if(p2 instanceof Comparable)
                {
                    return -((Comparable)p2).compareTo(p1);
                } 
                else
                {
                    String s1 = String.valueOf(p1);
                    String s2 = String.valueOf(p2);
                    return s1.compareTo(s2);
                }
            } 
            else
            {
                return comparator.compare(p1, p2);
            }
        }
        catch(Exception e)
        {
            // Any failure, including a property lookup error or a ClassCastException between
            // unlike types, makes the pair compare as equal instead of aborting the sort.
            System.out.println("Error in parsing ReportPropertyComparator.compare method " + e);
        }
        return 0;
    }

}
