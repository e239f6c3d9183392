package com.torrovo.nxj.bpm.portal.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This Class will iterate through the incoming request parameters and make sure that the 
 * required values have been set properly.  Given that a drop-down can be marked as required 
 * an empty value list will mark the drop-down as invalid.
 */
public class ValidateRequestParameters {

	/**
	 * This method will iterate through each of the request parameters and make 
	 * sure the values set within parameters such as the "operandRequired:".
	 * @param reqParams The Map containing the Request Parameters 
	 * @return A boolean value stating whether or not the parameters are valid.
	 */
	public boolean isValidParameter(Map reqParams){
		boolean isValid = true;
		Set keySet = reqParams.keySet();
		Iterator itr = keySet.iterator();
		while(itr.hasNext()){
			String key = (String)itr.next();
			// indexOf matches the marker anywhere in the key, not only as a prefix. Only a String
			// value can equal ""; any other non-null value passes.
			if(key.indexOf("operandRequired:") != -1){
				Object temp = reqParams.get(key);
				if(temp == null || temp.equals("")){
					isValid = false;
					// The first invalid parameter ends the scan.
					break;
				}
			}else if(key.indexOf("attachmentRequired:") !=-1){
				// The value here is an operand id whose "operandRequired:" key must be present. An
				// empty value for that key is not rejected at this point.
				String operandId = (String)reqParams.get(key);
				Object temp = reqParams.get("operandRequired:" + operandId);
				if(temp == null){
					isValid = false;
					break;
				}
			}
		}
		return isValid;
	}
}
