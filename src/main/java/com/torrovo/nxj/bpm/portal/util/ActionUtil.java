/*
 * Returns a request parameter, decoding it again as UTF-8 when the request's declared encoding is
 * absent or is not UTF-8.
 */
package com.torrovo.nxj.bpm.portal.util;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

public class ActionUtil {

	public static String getParameter(HttpServletRequest request, String name){
		String encoding = request.getCharacterEncoding();
		String value = request.getParameter(name);
		if (value != null){
			try{
				if (value.length() > 0 && (encoding == null || !(encoding.equalsIgnoreCase("utf8") || encoding.equalsIgnoreCase("utf-8")))){
					// Recovers the raw bytes that were read as ISO-8859-1 and decodes them as
					// UTF-8, so "Ã©" becomes "é".
					value = new String(value.getBytes("ISO8859_1"),"UTF8");
				}
			} catch (UnsupportedEncodingException exp)
			{
				//fail silently -- the value is returned unconverted
			}
		}
		return value;
	}
}
