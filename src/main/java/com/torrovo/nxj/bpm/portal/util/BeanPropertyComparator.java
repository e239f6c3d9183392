/*
 * Comparator that orders beans by one named property, read through BeanPropertyUtil. Properties
 * whose name contains "Date" or "date" are compared as parsed Date values; other properties are
 * compared by their own ordering, by a supplied Comparator, or by their string form. Any order
 * other than "asc" swaps the two beans, which gives descending order.
 */
package com.torrovo.nxj.bpm.portal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class BeanPropertyComparator implements Comparator {
    private String property;
    private Comparator comparator;
    private String order = "asc";

    public BeanPropertyComparator(String property) {
        this.property = property;
    }

    public BeanPropertyComparator(String property, String order) {
		this.property = property;
		this.order = order;
	}
	
    /**
     * This constructor leaves order at "asc", so a descending order has to come from the supplied
     * comparator.
     */
    public BeanPropertyComparator(String property, Comparator comparator) {
        this.property = property;
        this.comparator = comparator;
    }


    public int compare(Object o1, Object o2)
        throws IllegalArgumentException {

		Object p1 = null;
		Object p2 = null;

		try {
			if ((property.indexOf("Date") >= 0) || (property.indexOf("date") >= 0)) {
			
				if(order.equals("asc")) {
					p1 = getDateValue(BeanPropertyUtil.getProperty(property, o1).toString());			
					p2 = getDateValue(BeanPropertyUtil.getProperty(property, o2).toString());	
				} else {
					p1 = getDateValue(BeanPropertyUtil.getProperty(property, o2).toString());
					p2 = getDateValue(BeanPropertyUtil.getProperty(property, o1).toString());	

				}
			} else {
	            
	          if(order.equals("asc")) {
		      	p1 = BeanPropertyUtil.getProperty(property, o1);			        
				p2 = BeanPropertyUtil.getProperty(property, o2);          
			  }
			  else{
				p1 = BeanPropertyUtil.getProperty(property, o2);			        
				p2 = BeanPropertyUtil.getProperty(property, o1);          
	          }
       		}
       	
			// Without a comparator, p1's compareTo is tried first, then p2's with the sign
			// flipped, and last String.valueOf, where a null becomes "null".
			if (comparator == null) {
				if (p1 instanceof Comparable)
					return ((Comparable) p1).compareTo(p2);
				if (p2 instanceof Comparable)
					return -((Comparable) p2).compareTo(p1);
	
				String s1 = String.valueOf(p1);
				String s2 = String.valueOf(p2);          					
				return s1.compareTo(s2);
			}
			return comparator.compare(p1, p2);
		}catch (Exception e) {
			
			// Any failure, e.g. a null property value reaching toString() or a date that cannot be
			// parsed, makes the pair compare as equal.
			System.out.println("BeanPropertyComparator: Error in parsing method " + e );
			return 0;
		}
    }
    
	public Date getDateValue(String date) throws ParseException{

		Date dateValue = null;
		
		SimpleDateFormat sdf = ProcessHelper.getDateParseFormat();
	
		// A null or empty date is replaced by the portal's configured initial date, so beans
		// without a date sort together at that point.
		if(date != null && !date.equals("")) {
			dateValue = sdf.parse(date);
		} else {
			PortalProperties pp = new PortalProperties();
			dateValue = sdf.parse(pp.getInitialDate());
		}
        
		return dateValue;
    }
}
