/*
 * Collects the owners of each report group into the AllOwners variable: each time a group starts,
 * the current processOwner is appended behind a comma, so groups owned by x and then y give "x,
 * y", and a null owner appends "null".
 */
package com.torrovo.nxj.bpm.reports;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class WebappScriptlet extends JRDefaultScriptlet
{
	public void afterGroupInit( String groupName ) throws JRScriptletException
	{
	  String allLabels = (String) this.getVariableValue("AllOwners");
	  String label = (String) this.getFieldValue( "processOwner" );	
	  StringBuffer sbuffer = new StringBuffer();
		
  	  if(allLabels != null)
  	  {
  		sbuffer.append(allLabels);
  	    sbuffer.append(", ");
   	  } 
   	  sbuffer.append(label);
   	  this.setVariableValue("AllOwners", sbuffer.toString());	
	}       
	public String hello()     
	{          
		return "";     
	}
}
