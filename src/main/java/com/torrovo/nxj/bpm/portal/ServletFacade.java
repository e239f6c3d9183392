package com.torrovo.nxj.bpm.portal;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;
import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A facade class for communicating between a servlet and the
 * BPM portal. It wraps the servlet request, response, context
 * and session behind simple accessor methods.
 */
public class ServletFacade {
    
    /**
     * The no-argument constructor leaves all four of these null, and every accessor below
     * dereferences them, so a facade built that way needs them assigned before use.
     */
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected ServletContext context;
    protected HttpSession session;
    
    protected Locale requestLocale;
    
    public static final String LOCALE_KEY = "Locale";
    
    /**
     * Empty constructor.
     */
    public ServletFacade() {}
    
    /**
     * Creates a facade for the given request.
     * 
     * @param req The servlet request passed from the webserver.
     * @param res The servlet response that will be sent to the client.
     * @param ctx The servlet context.
     */
    public ServletFacade(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) {
        request = req;
        response = res;
        context = ctx;
        // getSession(false) never creates a session, so this stays null until createSession or
        // setSessionAttribute runs.
        session = request.getSession(false);
        
        // Make sure the Localizer system knows the request locale.
        processLocale();
    }
    
    
    /**
     * Get the locale associated with the request that originally 
     * instantiated this facade.
     *
     * @return Locale
     */
    public Locale getLocale() {
        return(requestLocale);
    }
    
    
    /**
     * Takes the request's locale and registers it with the
     * Localizer system if it is not already known there.
     */
    protected void processLocale() {
        // Under the servlet spec getLocale never returns null; it falls back to the server's
        // default locale when the client sends no preference.
        requestLocale = request.getLocale();
        if(!Localizer.containsLocale(requestLocale)) {
            Localizer.addLocale(requestLocale);
        }
    }
    
    
    /*
     * Request-based facade methods.
     */
    
    /**
     * Gets an enumeration of the parameter names in
     * the HttpServletRequest.
     */
    public Enumeration requestParameterNames() {
        return(request.getParameterNames());
    }
    
    
    /**
     * Gets a parameter value from the HttpServletRequest.
     * @param String The parameter name.
     * 
     * @return String The string value.
     */
    public String getRequestParameter(String name) {
        return(request.getParameter(name));
    }
    

    /**
     * Gets the content-type from the HttpServletRequest.
     * 
     * @return String The string value.
     */
    public String getRequestContentType() {
        return(request.getContentType());
    }
    
    
    /**
     * Sets an attribute in the HttpServletRequest.
     * 
     * @param String The attribute name.
     * @param Object The attribute value.
     */
    public void setRequestAttribute(String name, Object value) {
    	
        request.setAttribute(name, value);
        
    }
    
    
    /**
     * Gets an attribute from the HttpServletRequest.
     * 
     * @param String The attribute name.
     * 
     * @return Object The object that corresponds to the
     *  attribute name.
     */
    public Object getRequestAttribute(String name) {
    	
        return(request.getAttribute(name));
        
    }
    
    
    /*
     * Session-based facade methods.
     */
    
    /**
     * Determine if a session object already exists.
     * 
     * @return boolean  TRUE if the session already exists,
     *          FALSE otherwise.
     */
    public boolean hasSession() {
        
        // Checks only the session captured at construction or by createSession; a session created
        // elsewhere on the same request afterwards is not seen here.
        return(session != null);
                
    }
    
    
    /**
     * Create a new HttpSession.
     */
    public void createSession() {
        
        // Returns the existing session if there is one, otherwise creates it.
        session = request.getSession(true);
        
    }
    
    
    /**
     * Gets an attribute from the Session.
     * 
     * @param String The attribute name.
     * 
     * @return Object The object that corresponds to the
     *  attribute name.
     */
    public Object getSessionAttribute(String name) {
        
        // Reading never creates a session; a missing session reads as a missing attribute.
        if(session == null) return(null);
        return(session.getAttribute(name));
        
    }
    
    
    /**
     * Sets an attribute in the HttpSession.
     * 
     * @param String The attribute name.
     * @param Object The attribute value.
     */
    public void setSessionAttribute(String name, Object value) {
        
        // Writing always ensures a session exists first.
        if(session == null) {
            createSession();
        }
        
        session.setAttribute(name, value);
        
    }
    
    
    /*
     * Response-based facade methods.
     */
    
    /**
     * Sets the response's content type by calling
     * HttpServletResponse.setContentType.
     * @param String The value to set content type to.
     */
    public void setResponseContentType(String type) {
        response.setContentType(type);
    }
    
    
    /**
     * Calls HttpServletResponse.setHeader.
     * 
     * @param String The header name.
     * @param String The header value.
     */
    public void setResponseHeader(String name, String value) {
        response.setHeader(name, value);
    }
    
    
    /**
     * Calls HttpServletResponse.setContentLength.
     * @param int The integer to set content length to.
     */
    public void setResponseContentLength(int length) {
        response.setContentLength(length);
    }
    
    
    /**
     * Gets the response's output stream by calling
     * HttpServletResponse.getOutputStream.
     */
    public OutputStream getResponseOutputStream() throws IOException {
        return(response.getOutputStream());
    }
    
    
    /**
     * Redirects the request elsewhere. This method
     * wraps HttpServletResponse's sendRedirect method.
     * 
     * @param String The location to redirect to.
     * 
     * @exception IOException
     */
    public void sendRedirect(String url) throws IOException {
        response.sendRedirect(url);
    }
    
    
    /*
     * Servlet-based facade methods.
     */
    
    
    /**
     * Forwards a request to a JSP using the servlet context.
     * 
     * @param String The URL to forward to.
     */    
    public void forward(String url) throws IOException, ServletException {
        
        // Context-based forwarding.
        RequestDispatcher rd = context.getRequestDispatcher(url);
        // A null dispatcher means the context could not resolve the path; context paths must begin
        // with "/".
        if(rd == null) {
            throw(new ServletException("Could not get RequestDispatcher for " + url));
        }
        
        forward(request, response, rd, url);
    }

    
    /**
     * A static method that will forward a request to a JSP.
     * It does it either by calling rd.include() if the request
     * is itself an include or rd.forward() otherwise.
     * 
     * @param HttpServletRequest The request.
     * @param HttpServletResponse The response.
     * @param String The URL to forward to.
     */
    public static final void forward(
        HttpServletRequest request, 
        HttpServletResponse response, 
        String url) throws IOException, ServletException {
        
        // Request-based forwarding.
        RequestDispatcher rd = request.getRequestDispatcher(url);
        // The request-based dispatcher also accepts paths relative to the current request.
        if(rd == null) {
            throw(new ServletException("Could not get RequestDispatcher for " + url));
        }
        
        forward(request, response, rd, url);
    }
    
    
    /**
     * A private method that actually does the forward for the
     * public methods requiring it.
     * 
     * @param HttpServletRequest The request.
     * @param HttpServletResponse The response.
     * @param RequestDispatcher The RequestDispatcher created by the
     *  caller.
     * @param String The URL to forward to.
     */
    private static final void forward(
        HttpServletRequest request, 
        HttpServletResponse response, 
        RequestDispatcher rd,
        String url) throws IOException, ServletException {
        
        // Requests for the login page are redirected instead of forwarded.
        if("/Login".equals(url)) {
            
            // Store the URL that was originally requested so that 
            // it can be returned to after a successful login.
            StringBuffer sbuf = request.getRequestURL();
            String query = request.getQueryString();
            if(query != null) {
                sbuf.append('?').append(query);
            }
            // getSession() creates a session if needed so the return URL survives the redirect;
            // the query string is appended after a '?' only when present.
            request.getSession().setAttribute("login.redirect", sbuf.toString());
            
            // Only an exact "/Login" takes this branch; the dispatcher is unused here and the
            // client is sent to the login path under the context path.
            response.sendRedirect(request.getContextPath() + url);
            return;
        }
        
        // If the current request is an include, include the
        // target as well so it inserts its content into the
        // including page.
        if(request.getAttribute("javax.servlet.include.request_uri") != null) {
            rd.include(request, response);
        } else {
            rd.forward(request, response);
        }
    }
    
    

    /**
     * Determines if an HTML form being saved contains fields
     * that are meant for file upload.
     * 
     * @return boolean TRUE if the form being saved has specified
     *  fields for file upload, FALSE otherwise.
     */
    public boolean isMultipartForm() {
        
        String contentType = getRequestContentType();
        if(contentType == null) return(false);
        // Case-insensitive substring match, so values carrying a boundary or charset suffix still
        // count.
        if(contentType.toLowerCase().indexOf("multipart/form-data") == -1) {
            return(false);
        }
        return(true);
        
    }
    
    
    /**
     * Processes HTML forms that have multiple parts--a combination
     * of normal parameters and uploaded files.
     * 
     * @param Map The map that will store the
     *  parsed information from the forms.
     */
    protected void processMultipartForm(Map parameters) throws IOException {
        
        // A null temp directory makes every file part below be skipped, while parameters are still
        // read.
        File dir = AttachmentUtils.getAttachmentTempDir();
        
        int fileSizeLimit = AttachmentUtils.getAttachmentSizeLimit();
        // The size limit applies to the whole posted request; a larger post makes the parser throw
        // IOException.
        MultipartParser parser = new MultipartParser(request, fileSizeLimit);
        for(Part p = parser.readNextPart(); p != null; p = parser.readNextPart()) {
            
			if(p.isParam()) {

                // Repeated parameters are joined with commas.
                ParamPart pp = (ParamPart)p;
                String name = pp.getName();
                // Repeated names are joined in arrival order, e.g. a=1 then a=2 gives "1,2";
                // values that themselves contain commas can no longer be told apart.
                if(parameters.containsKey(name)) {
                    String value = (String)parameters.get(name);
                    value = value + ',' + pp.getStringValue();
                    parameters.put(name, value);
                } else {
                    parameters.put(name, pp.getStringValue());
                }

			} else if(p.isFile() && dir != null) {
                
                FilePart fp = (FilePart)p;
                
                // Skip empty file parts, which occur when using an HTML form
                // <input type="file"> object and nothing is written into it.
                String origName = fp.getFileName();
                // A file input left empty still posts a part, but with an empty filename.
                if(origName == null || origName.length() <= 0) {
                    continue;
                }
                
                // Save the upload to a temp file that keeps the original extension.
                File saveFile = File.createTempFile(
                    "file", 
                    getFilenameExtension(origName), 
                    dir
                );
                
                long size = fp.writeTo(saveFile);
                
                // Describe the saved file with an Attachment object.
                Attachment a = new Attachment();
                a.setTitle(fp.getFileName());
                a.setSize(size);
                // Only the bare name is stored, so readers must resolve it against the attachment
                // temp directory.
                a.setFilename(saveFile.getName());
                a.setContentType(fp.getContentType());

                // Use the Attachment object instead of a File object.
                parameters.put(fp.getName(), a);
                
            }
        }
    }
    
    
    /**
     * Parses a request's parameters into a Map regardless
     * of whether the form is a multipart form or normal form with
     * just parameters.
     * 
     * @return Map Contains name/value parameters.  For uploaded
     *  files in multipart forms, the values are of type Attachment.
     * 
     * @exception IOException
     */
    public Map parseParameters() throws IOException {
        
        // The result is always a new map; non-multipart values are Strings, multipart file fields
        // are Attachments.
        Map parameters = new HashMap();
        
        // Process multipart form with files and parameters.
        if(isMultipartForm()) {
            
            processMultipartForm(parameters);
        
        // Process normal form with just parameters.
        } else {
            
            Enumeration en = requestParameterNames();
            while(en.hasMoreElements()) {
                String name = (String)en.nextElement();
                // getParameter returns only the first value, so repeated parameters are not joined
                // on this path as they are for multipart forms.
                String value = getRequestParameter(name);
                parameters.put(name, value);
            }
            
        }
        
        return(parameters);
        
    }
    
    
    
    /**
     * Retrieves the filename extension including the period,
     * or ".bin" if there is none.
     */
    protected String getFilenameExtension(String filename) {
        
        String defaultExt = ".bin";
        
        // Examples: "a.tar.gz" gives ".gz", "README" gives ".bin", "name." gives ".bin",
        // ".profile" gives ".profile".
        if(filename == null || filename.length() <= 0) return(defaultExt);
        
        int i = filename.lastIndexOf('.');
        if(i == -1) return(defaultExt);
        
        // Weird file with just a period at the end.
        if((i + 1) >= filename.length()) return(defaultExt);
        
        return(filename.substring(i));
    }
    
}
