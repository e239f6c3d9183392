package com.torrovo.nxj.bpm.reports;

import com.jrefinery.chart.ChartRenderingInfo;
import com.jrefinery.chart.ChartUtilities;
import com.jrefinery.chart.JFreeChart;
import com.torrovo.nxj.bpm.portal.util.PortalProperties;
import com.torrovo.nxj.bpm.reports.util.ReportDateFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helpers for chart temp files, streaming files to the response, and date formatting.
 */
public class ServletUtilities 
{	
	/**
     * Saves a chart as a JPEG file in the attachment temp directory.
     * 
     * @param chart  the chart.
     * @param width  the chart width.
     * @param height  the chart height.
     * @param session  the HTTP session.
     * 
     * @return the filename of the chart JPEG.
     * 
     * @throws IOException if there is a problem creating the file.
     */
     public static String saveChartAsJPEG(JFreeChart chart, int width, int height, HttpSession session) throws IOException 
     {	
         return saveChartAsJPEG(chart, width, height, null, session);
     }
     /**
     * Saves a chart as a JPEG file in the attachment temp directory, reusing
     * the file name stored in the session if there is one.
     * 
     * @param chart  the chart.
     * @param width  the chart width.
     * @param height  the chart height.
     * @param info  the chart rendering info.
     * @param session  the HTTP session.
     * 
     * @return the filename of the chart JPEG.
     * 
     * @throws IOException if there is a problem creating the file.
     */
     public static String saveChartAsJPEG(JFreeChart chart, int width, int height, ChartRenderingInfo info,
                                           HttpSession session) throws IOException 
     {
    	 // The directory must exist first, because File.createTempFile throws IOException for a
    	 // missing directory.
    	 createTempDir(); 
    	 
    	 // One chart file per session. Once a name is stored, later charts overwrite that same
    	 // file instead of creating new ones.
    	 String tempFilename = (String) session.getAttribute("JFreeChart_Graph");      	   
    	 File tempFile = null;
		 PortalProperties props = new PortalProperties();
		 String tempDir = props.getAttachmentTempDir();
		 
		 if (tempFilename == null) 
		 {
			 tempFile = File.createTempFile("jfreechart-", ".jpeg",  new File(tempDir));
		 }
		 else
		 {
		     // The stored name is resolved against the current attachment temp directory.
		     tempFile = new File(tempDir + "/" + tempFilename);
		 }
	     ChartUtilities.saveChartAsJPEG(tempFile, chart, width, height, info);
	     // Records the name so the next save and deleteChartOnSession find the same file.
	     setChartToSession(tempFile.getName(), session);	     
	        
	     // Only the bare file name is returned, not the directory path.
	     return tempFile.getName();
     }
     /*
      creates the temp directory if it does not exist
     */
     protected static void createTempDir()
     {
       PortalProperties props = new PortalProperties();
	   String tempDirName = props.getAttachmentTempDir();
	   
	   File tempDir =  new File(tempDirName);
	   
	   // If creation fails here, the later File.createTempFile call throws IOException.
	   if (!tempDir.exists()) 
	   {
			tempDir.mkdirs();
	   }
     }
     /**
      * Sends a temp file to the specified http servlet response as binary data
      * @param file a temporary file
      * @param response the http servlet response
      * @exception FileNotFoundException throws if the file is not found
      * @exception IOException
      */
     public static void sendTempFile(File file, HttpServletResponse response) throws IOException, FileNotFoundException
     {
       // A missing file raises FileNotFoundException with the absolute path before anything is
       // written to the response.
       if(file.exists())
       {
         BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));	   
	     BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());	   
	     
	     // Copies in 1024-byte chunks until read returns -1. Both streams are closed in finally,
	     // including the response output stream.
	     try {
	     boolean eof = false;
	     while(!eof) 
	     {
	       final byte[] input = new byte[1024];
	       final int length = bis.read(input);
	       if (length == -1) 
	       {
	         eof = true;
		   } 
		   else 
		   {
		     bos.write(input, 0, length);
	       }
	     }
	     bos.flush();
	     } finally {
	     bis.close();
	     bos.close();
	     }
       }
       else
       {
         throw new FileNotFoundException(file.getAbsolutePath());  
       }
     }
     /**
      * Search and replace a part of the string.
      * @param inputString the parent string
      * @param searchString the partial string that is searched within the parent string
      * @param replaceString the partial string to replace
      * @return the new string replaced
      */
     public static String searchReplace(String inputString, String searchString, String replaceString)
     {
       // Replaces every occurrence left to right by recursing on the text after each match.
       // Inserted text is not searched again. Example: ("a-b-c", "-", "+") gives "a+b+c".
       int i = inputString.indexOf(searchString);	
       String r = "";

	   if (i == -1) 
	   {
	     return inputString;	
	   }
	   r += inputString.substring(0,i) + replaceString;
	   // When the match ends the string, nothing is left to search.
	   if (i + searchString.length() < inputString.length()) 
	   {
		  r += searchReplace(inputString.substring(i + searchString.length()), searchString, replaceString);	
	   }
	   return r;	
     }
     /**
      * Stores the chart file name in the session
      * @param name the chart file name
      * @param session the http session object
      */
     public static void setChartToSession(String name, HttpSession session)
     {
       // This attribute is the only link between saveChartAsJPEG and deleteChartOnSession.
       session.setAttribute("JFreeChart_Graph", name);
     }
     /**
      * Deletes the chart file and removes it from the session
      * @param session the http session object
      */
     public static void deleteChartOnSession(HttpSession session)
     {
       String chartName = (String) session.getAttribute("JFreeChart_Graph");	
       if(chartName != null)
       {
	   	 PortalProperties props = new PortalProperties();
	   	 File tempFile = new File(props.getAttachmentTempDir() + "/" + chartName);
 	     // The attribute is removed whatever delete returns, so the next save creates a fresh temp
 	     // file.
 	     tempFile.delete();
 	     session.removeAttribute("JFreeChart_Graph");
       }	
     } 
     /**
      * Returns the formatted date 
      * @param strDate the string date to be formatted (ex. MM/dd/yyyy)
      * @exception ParseException if a parse error occurs
      * @return the formatted date (ex. "yyyy-MM-dd HH:mm:ss.S")
     */  
     public static String getFormattedDate(String strDate) throws ParseException 
     {	
	   // Empty input returns "". strDate must not be null, since equals is called on it.
	   if(!strDate.equals(""))
	   {
		  SimpleDateFormat sdf =
		  ReportDateFormatter.createSimpleDateFormat("MM/dd/yyyy",new PortalProperties().getTimeZone());		  
		  // Both formats use the portal time zone, so the parsed midnight stays midnight. An
		  // MM/dd/yyyy input comes out as yyyy-MM-dd 00:00:00.0.
		  Date dateValue = sdf.parse(strDate);
		  sdf =  ReportDateFormatter.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", new PortalProperties().getTimeZone());  	  	
		  return sdf.format(dateValue);  
      }
      else
      {
	    return "";
      }
   }
}
