package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;
import com.torrovo.nxj.bpm.engine.requests.WorklistQueryResponse;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;
import com.torrovo.nxj.bpm.portal.util.BPMProxyRegistry;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.QueryCriteriaFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *  The base class for all actions that require a user to be logged in to the
 *  BPM Engine to successfully perform the action.  This class provides services
 *  for querying the BPM Engine in order to obtain or update information based
 *  on information provided by the user.
 */
public abstract class AuthorizedAction extends Action
{

    /**
     * Subclasses may use this key to store or read the user name.
     */
    protected static final String USER_NAME_KEY = "PROCESS_BEAN_FACTORY_USER_NAME";

    protected QueryCriteriaFactory queryBuilder = null;


    /**
     * Creates the factory on first use and reuses it afterwards. Subclasses may also set the
     * protected field directly.
     */
    protected QueryCriteriaFactory getQueryFactory()
    {
        if (queryBuilder == null)
        {
            queryBuilder = new QueryCriteriaFactory();
        }
        return queryBuilder;
    }

    /**
     * Default constructor
     */
    public AuthorizedAction()
    {
        super();
    }

    /**
     * Provides a common way for all actions to get a BPMProxy connection.
     *
     *@param auth  The Authentication to use for the connection
     *@return   A proxy connection or null
     */
    public BPMProxy getProxy(Authentication auth)
    {
        return BPMProxyRegistry.getInstance().getProxy(auth);
    }

    /**
     *  Method where subclasses perform their specific tasks. 
     *
     *@param  mapping              The ActionMapping used to select this instance
     *@param  form                 The optional ActionForm bean for this request
     *@param  req                  The HTTP Request we are processing
     *@param  resp                 The HTTP Response we are processing
     *@exception  Exception        if the action cannot obtain the required information needed
     */
    public abstract ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse resp)
        throws Exception;

    /**
     * @param  criteria              The query to be executed on the BPM Engine
     * @return                       A BPMObjects containing the result of the query
     * @exception  BPMProxyException if the query fails for any reason
     */
    protected BPMObjects queryBPM(QueryCriteria criteria, Authentication auth) throws BPMProxyException
    {
        return getProxy(auth).query(criteria, null);
    }

    /**
     * @param  criteria              The query to be executed on the BPM Engine
     * @param  objects               The collection of BPMObjects to which the result will be added
     * @return                       A BPMObjects containing the result of the query
     * @exception  BPMProxyException if the query fails for any reason
     */
    protected BPMObjects queryBPM(QueryCriteria criteria, BPMObjects objects, Authentication auth) 
        throws BPMProxyException
    {
        return getProxy(auth).query(criteria, objects);
    }

    /**
     * @param  queryRequest          The query to be executed on the BPM Engine
     * @return                       A WorklistQueryResponse object
     * @exception  BPMProxyException if the query fails for any reason
     */
    protected WorklistQueryResponse queryBPM(WorklistQuery queryRequest, Authentication auth) 
        throws BPMProxyException
    {
        BPMResponse resp = getProxy(auth).handleRequest(queryRequest);

        // An SC_GONE (410) code from the engine means the user's authorization is gone, so it
        // becomes an exception. Any other response, including null, is returned and cast to
        // WorklistQueryResponse.
        if (resp != null && resp.getCodeNumber() == HttpServletResponse.SC_GONE)
        {
            throw new BPMProxyException("Unauthorized access ", resp);
        }
        else
        {
            return (WorklistQueryResponse)resp;
        }
    }

    /**
     * Returns authentication object stored in the HTTP Session associated with the request. It is 
     * up to the invoking subclass to determine whether it is best to send a Login response
     * back to this client or not based on this return value. If it is determined that it is not
     * best to send a login page back to the client, then an error should be returned.
     *
     *@param  req  The HTTP Request which has an associated HTTP Session
     *@return      The Authentication object for the current user
     */
    public Authentication getUserAuthentication(HttpServletRequest req)
    {
        // getSession() creates a session when none exists, so the attribute lookup below always
        // has a session.
        HttpSession session = req.getSession();
        // Only an Authentication that is present and still valid counts. An expired one is handled
        // like a missing one.
        Authentication auth = (Authentication) session.getAttribute("engine.authentication");
        if (auth != null && auth.isValid())
        {
            return auth;
        }
        
        // Stores the full requested URL, query string included, so that a later login can send the
        // user back here. A logout request is never stored, so logging in again does not replay
        // the logout.
        if(! "/ApplyLogout.r5".equals(req.getServletPath())){
            // The servlet API returns a fresh buffer from getRequestURL, so appending the query
            // does not change the request.
            StringBuffer sbuf = req.getRequestURL();
            String query = req.getQueryString();
            if (query != null){
                sbuf.append('?').append(query);
            }
            session.setAttribute("login.redirect", sbuf.toString());
        }
        return null;
    }

    /**
     * @param  req  HttpServletRequest containing user input
     * @return      true if the input form is a multi-part request
     */
    protected boolean isMultiPartForm(HttpServletRequest req)
    {
        return FileUploadBase.isMultipartContent(req);
    }

    /**
     * Parses a multipart post into a map keyed by field name. Form fields map to a String; file
     * fields map to an Attachment whose content is already written to the temp directory. Repeated
     * text fields are joined with one space, e.g. "a" and "b" give "a b". A repeated file field
     * keeps only its last Attachment. Files are dropped when there is no temp directory or the
     * client sent no file name.
     */
    protected HashMap getMultiPartParams(HttpServletRequest request)
        throws FileUploadException, IOException, Exception
    {
        HashMap params = new HashMap();
        File dir = AttachmentUtils.getAttachmentTempDir();
        int fileSizeLimit = AttachmentUtils.getAttachmentSizeLimit();
        DiskFileUpload upload = new DiskFileUpload();
        String encoding = request.getCharacterEncoding();
        if (encoding == null || ( ! encoding.equalsIgnoreCase("utf8") ||
                                  ! encoding.equalsIgnoreCase("utf-8") ))
        {
            // Default to UTF8
            encoding = "UTF8";
        }
        // A request whose whole size is over the limit makes parseRequest throw, and nothing is
        // returned.
        upload.setSizeMax(fileSizeLimit);
        upload.setRepositoryPath(dir == null ? null : dir.getAbsolutePath());
        upload.setHeaderEncoding(encoding);
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext())
        {
            FileItem item = (FileItem)iter.next();
            if (item.isFormField())
            {
                String value = (String)params.get(item.getFieldName());
                String itemValue = null;
                try
                {
                    // Field values are decoded with the same encoding as the headers. If the JVM
                    // does not know it, the platform default is used.
                    itemValue = item.getString(encoding);
                }
                catch (UnsupportedEncodingException e)
                {
                    itemValue = item.getString();
                }
                if (value != null)
                {
                    value = value + " " + itemValue;
                }
                else
                {
                    value = itemValue;
                }
                params.put(item.getFieldName(), value);
            }
            else  // Handle attachment file
            {
                if (dir == null)
                {
                    continue;
                }
                String origName = item.getName();
                if (origName == null || origName.length() <= 0)
                {
                    continue;
                }
                // createTempFile gives every upload a unique name in dir, e.g. "report.pdf"
                // becomes "file12345.pdf". The Attachment stores only that generated name, and the
                // client's name becomes the title.
                File saveFile = File.createTempFile("file", getFilenameExtension(origName), dir);
                item.write(saveFile);
                // Create a new Attachment
                Attachment attachment = new Attachment();
                attachment.setTitle(origName);
                attachment.setSize(item.getSize());
                attachment.setFilename(saveFile.getName());
                attachment.setContentType(item.getContentType());

                // Add the new Attachment to the map of Attachments
                params.put(item.getFieldName(), attachment);                
            }
        }
        
        return params;
    }

    /**
     * Returns the extension with its dot, for use as the temp-file suffix. "a.tar.gz" gives ".gz";
     * "readme", "x." and null or empty names give ".bin".
     */
    protected String getFilenameExtension(String filename)
    {
        final String defaultExt = ".bin";
        if (filename == null || filename.length() <= 0)
        {
            return defaultExt;
        }
        int i = filename.lastIndexOf('.');
        // A trailing dot leaves no usable extension, and the check i + 1 >= length catches it.
        if (i == -1 || i + 1 >= filename.length())
        {
            return defaultExt;
        }
        return filename.substring(i);
    }

    /**
     * @param  process               The process from which to obtain the root process
     * @param  auth                  The Authentication to authorize the request
     * @return                       The root process
     * @exception  PortalException   Thrown if the root cannot be obtained
     */
    public Process getRootProcess(Process process, Authentication auth) throws PortalException
    {
        return ProcessHelper.getRootProcess(process, getProxy(auth));
    }

    /**
     * @param roId                   The id of the process from which to obtain the root process
     * @param auth                   The Authentication to authorize the request
     * @return                       The root process
     * @exception PortalException    Thrown if the root cannot be obtained
     */
    public Process getRootProcess(BPMObjectId roId, Authentication auth) throws PortalException
    {
        // Both engine lookups share one error path. A failure is reported with the requested id,
        // not the root's id.
        try
        {
            Process process = (Process)getProxy(auth).get(roId);
            // A null root id means the fetched process is itself the root, so no second fetch is
            // made.
            BPMObjectId rootRoId = process.getRootProcess();
            if (rootRoId == null || (rootRoId != null && rootRoId.toString().equals(roId)))
            {
                return process;
            }

            return (Process)getProxy(auth).get(rootRoId);
        }
        catch (BPMProxyException e)
        {
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.getRootProcess.fmt",
                    roId.getId()),
                e);
        }
    }

}
