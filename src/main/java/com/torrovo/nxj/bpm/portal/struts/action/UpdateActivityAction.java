package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.FieldSetListBeanFactory;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.portal.util.QueryHelper;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action is responsible for either acquiring or releasing a specific activity,
 * or advancing the process in to the next activity stage
 * <p>
 * Which of these is done depends on the 'statusLabel' of the input button
 * that submitted the request.
 * <p>
 * If this is an activity completion type of request then the next step depends
 * on whether or not the process defines completion form fields.
 */
public class UpdateActivityAction extends AuthorizedAction {

    /**
     * The type of action could not be determined.
     */
    protected final static int UNKNOWN  = 0;

    /**
     * The activity is acquired (locked) for the current user and the
     * user is redirected to the activity page.
     */
    protected final static int ACQUIRE  = 1;         // return to the 'activity' URL

    /**
     * The activity is released (unlocked) by the current user and the
     * window is closed.
     */
    protected final static int RELEASE  = 2;         // handle the 'release' request

    /**
     * A status button was pressed to complete the activity.
     */
    protected final static int COMPLETE = 3;         // Handle completion request


    // the kind of completion form built for the request, which decides how the completion is handled
    protected final static int NORMAL_FORM = 0;      // completion form fields found, use the default completion form
    protected final static int CUSTOM_FORM = 1;      // redirect to the custom completion form
    protected final static int EMPTY_FORM = 2;       // no completion form fields to display


    /**
     * Processes the requests that update
     * activities in a process.
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
			    throws Exception {
        // Ensure that the user is logged in
        Authentication auth = getUserAuthentication(request);

        if (auth == null)
        {
            return mapping.findForward("login");
        }

        HashMap reqParams = null;

        // Multipart posts are not readable through getParameter, so they are parsed separately.
        // From here on the action reads parameters only from reqParams.
        if (isMultiPartForm(request))
        {
            reqParams = getMultiPartParams(request);
        }
        else
        {
            List names = Collections.list(request.getParameterNames());
            reqParams = new HashMap(names.size());
            Iterator iter = names.iterator();
            while (iter.hasNext())
            {
                String param = (String)iter.next();
                // getParameter keeps only the first value of a repeated parameter, so any later
                // values are dropped.
                reqParams.put(param, request.getParameter(param));
            }
        }

        // String holding the next move
        ActionForward next = null;

        // Get the id of the item affected
        String id = (String)reqParams.get("processId");
        try
        {
            // getType throws when statusLabel is missing, and the catch below turns that into the
            // error page.
            int type = getType(reqParams);
            switch (type)
            {
                //
                // Dispatch on the redirection behaviour
                //
                case ACQUIRE:
                    // acquire checks the id before it is URL-encoded below; a null id would
                    // otherwise fail inside the encoder.
                    acquire(id, auth);

                    next = mapping.findForward("activity");
                    response.sendRedirect(
                        next.getPath() +
                        "?id=" +
                        URLEncoder.encode(id)
                    );

                    // Null tells Struts the response is already complete, because the redirect has
                    // been sent.
                    return null;

                case RELEASE:
                    release(id, auth);

                    // Close the release window
                    next = mapping.findForward("closeWindow");
                    return next;

                case COMPLETE:
                    // The 'statusAction' defaults to 'none' when it has not been passed.


                    String statusAction = (String)reqParams.get("statusAction");
                    // The default means the statusAction passed on is never null.
                    if (statusAction == null)
                    {
                        statusAction = "none";
                    }

                    // complete saves the submitted operand values before it decides which form
                    // applies, so they are stored even when a form is shown next.
                    switch(complete(reqParams, request))
                    {
                        case NORMAL_FORM:
                            // display the default completion form
                            next = mapping.findForward("defaultCompletion");
                            return next;

                        case CUSTOM_FORM:
                            // pass the status action along to the custom completion page
                            response.sendRedirect(
                                mapping.findForward("customCompletion").getPath() +
                                "?statusAction=" +
                                statusAction
                            );

                            return null;

                        // With no fields to fill in, the status is applied in this same request
                        // and no form is shown.
                        case EMPTY_FORM:
                            // no completion form to display, so apply the status directly
                            applyCompletion(reqParams, auth);

                            // Close the completion window
                            next = mapping.findForward("closeWindow");
                            return next;

                        default:
                            return next;
                    }
                default:
                    // throw an exception to the 'catch' clause below.
                    throw new PortalException("Internal Error: Unable to determine action to perform");
            }
        }
        catch (PortalException e) {
            // Only PortalException is turned into the error page; any other exception leaves
            // execute.
            request.setAttribute(
                "engine.error", e);
            return mapping.findForward("error");
        }
    }

    /**
     * Locks the activity of the supplied process for the current user.
     *
     * @param processId
     * @param auth the current Authentication
     * @throws PortalException
     */
    private void acquire(String processId, Authentication auth)
            throws PortalException{


        // Missing and empty ids are rejected alike, before the engine is called.
        if (processId == null || processId.equals(""))
        {
            String msg = Localizer.localize(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.noProcessId.txt");
            throw new PortalException(msg);
        }

        try
        {
            // Type 3 is the code that convertType in UpdateACEAction gives "User", so the lock
            // names the current user. release must pass the same entry and role names to undo it.
            getProxy(auth).lock(
                new BPMObjectId(processId),
                new ACE(3,auth.getUserName(),"Initiative Participant"),
                "Eligible Participant",
                "Standby Participant"
            );
        }
        catch (BPMProxyException e)
        {
            // Engine failures are wrapped together with the process id so the message can name it.
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.activityUpdate.fmt",
                    processId),
                    e);
        }
    }

    /**
     * Applies the chosen status to the process.  For a 'review' status action
     * the review status is added and the ACL is changed for the delegated
     * review; otherwise the chosen status is added to the process, or the
     * process is stopped when no status was chosen.
     *
     * @param parameters
     * @param auth
     * @throws ServletException
     */
    protected void applyCompletion(HashMap parameters, Authentication auth)
    throws ServletException {
        String processId = (String)parameters.get("processId");
        String statusLabel = (String)parameters.get("statusLabel");
    
        String idLabel = null;
        try
        {
            // statusLabel must not be null, since the encoder rejects null; execute only calls
            // this after complete has checked it. The key is built exactly as in complete, and the
            // two must stay identical or the chosen status id is not found.
            idLabel =
                "statusIdFor" +
                URLEncoder.encode(statusLabel,"UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            idLabel = "statusIdFor" + statusLabel;
        }
    
        // Get the id of the status that has been chosen
        String statusId = (String)parameters.get(idLabel);
    
        // determine the behavior of the status
        String statusAction = (String)parameters.get("statusAction");
    
        try
        {    
            // "review" is matched case-sensitively; any other value, including null, takes the
            // plain status path.
            if (
                statusAction != null && 
                statusAction.equals("review")
            )
            {   
                // Pull the given process from the engine
                Process process = (Process)getProxy(auth).get(new BPMObjectId(processId));
    
                // The review status is added before the ACL is changed for the delegate review,
                // and both calls work on the process just fetched.
                ProcessUtils.addReviewStatus(
                    process,
                    statusId,
                    parameters,
                    getProxy(auth)
                );
    
                ProcessUtils.changeACLForDelegateReview(process, auth, getProxy(auth));
            }
            else
            {
                // A statusId that is present but empty selects the stop path, the same as a
                // missing one. complete only rejects a missing id.
                if (statusId != null && statusId.length() > 0)
                {
                    getProxy(auth).addStatusToProcess(
                        new BPMObjectId(processId),
                        new BPMObjectId(statusId)
                    );
                }
                else
                {
                    try {
                        // Stop the Process, with no statuses
                        getProxy(auth).stopProcess(
                           new BPMObjectId(processId));
                    }
                    catch (BPMProxyException exc) {
                        // report response code 413 as an invalid
                        // process definition
                        if (exc.getResponseCodeNbr() == 413) {
                            String msg = Localizer.localize(
                                PortalLocale.getInstance(),
                                "BPMPortalErrors",
                                "error.invalid.def");
                            throw new PortalException(msg);
                        }
                        else {
                            // Any other response code is rethrown and reported by the catch below.
                            throw exc;
                        }
                    }
                }

            }
        }
        catch (BPMProxyException e)
        {
            String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.updateObject.fmt",
                Localizer.localize(
                    PortalLocale.getInstance(), 
                    "BPMPortalErrors",
                    "label.operand.txt"
                )
            );
            throw new PortalException(msg, e);
        }
    }

    /**
     * Updates the operands from the supplied parameters and builds the
     * completion form contents for the chosen status.
     *
     * @param reqParams
     * @param request
     * @return the type of completion form that was built
     * @throws ServletException
     */
    private int complete(HashMap reqParams, HttpServletRequest request)
    throws ServletException {
        // get each parameter from the form
        String processId = (String)reqParams.get("processId");
        // Missing and empty ids are rejected before any operand is written.
        if (processId == null || processId.equals(""))
        {
	    String msg = Localizer.localize(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.noProcessId.txt");
            throw new PortalException(msg);
        }
    
    
        String statusLabel = (String)reqParams.get("statusLabel");
        if (statusLabel == null || statusLabel.equals(""))
        {
            String msg = Localizer.localize(
                PortalLocale.getInstance(), "BPMPortalErrors", "error.noStatusLabel.txt");
            throw new PortalException(msg);
        }
    
        // The name of the status id parameter is built from the
        // URL-encoded status label, since the label may contain
        // special characters (like spaces).
        String idLabel = null;
        // Example: the label "Needs Work" becomes the key "statusIdForNeeds+Work", since the
        // encoder turns a space into "+".
        try
        {
            idLabel =
                "statusIdFor" +
                URLEncoder.encode(statusLabel,"UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            idLabel = "statusIdFor" + statusLabel;
        }
    
        // Get the id of the status that has been chosen
        String statusId = (String)reqParams.get(idLabel);
        // Only a missing id is an error here. An empty one passes and later means "stop the
        // process" in applyCompletion.
        if(statusId == null)
        {
    	    String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.noStatusId.fmt",
                statusLabel
            );
            throw new PortalException(msg);
        }
    
        // determine the behavior of the status, default it if it has not been passed as a parameter
        String statusAction = (String)reqParams.get("statusAction");
        if (statusAction == null) {
            statusAction = "none";
        }
    
        try
        {
            // Operands are saved before the form is built, so the process re-read in
            // createFormContents already holds the submitted values.
            Authentication auth = getUserAuthentication(request);

            // add the operands
            completionForm(reqParams, auth);

            // put the form contents into the response
            return createFormContents(processId, statusId, statusLabel, statusAction, request);
        }
        catch (BPMProxyException e)
        {
            String msg = Localizer.localize(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.updateActivity.txt");
            throw new PortalException(msg, e);
        }
    }

    /**
     * Use the supplied parameters to create the relevant HashSet of Operand
     * instances to be updated.
     *
     * @param reqParams
     * @throws ServletException
     */
    protected void completionForm(HashMap reqParams, Authentication auth)
    throws ServletException
    {
        // Now parse through the parameter list and create the necessary Operands
        // to be applied the process
        HashSet s = ProcessUtils.setOperandsToUpdate(reqParams, getProxy(auth));

        // The engine call is skipped when the request carried nothing to change.
        try
        {
            // Update the objects
            if (s.size() > 0)
            {
                getProxy(auth).setObjects(s);
            }
        }
        catch (BPMProxyException e)
        {
            String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.updateObject.fmt",
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "label.operand.txt"
                )
            );
            throw new PortalException(msg, e);
        }
    }

     /**
     * Generate the form contents needed to represent the 
     * completion steps.
     *
     * @param pidString
     * @param statusId
     * @param statusLabel
     * @param statusAction the type of status button that was pressed
     * @param req
     * @return the type of completion form that was built
     * @throws BPMProxyException
     * @throws PortalException
     */
    protected int createFormContents(String pidString,
	                             String statusId,
	    			     String statusLabel,
                                     String statusAction,
		                     HttpServletRequest req)
    throws  BPMProxyException, PortalException {
    
        Authentication  auth = getUserAuthentication(req);

        
        BPMObjectId pidObj = new BPMObjectId(pidString);
        // The process is queried again rather than reused, so the form is built from the state
        // just saved.
        QueryCriteria criteria =
            getQueryFactory().buildCriteria(pidObj, 1, true, true, false, false);
        BPMObjects objects = queryBPM(criteria, auth);
        Process process = objects.getProcess(pidObj);
       
        if (process == null) {
            String msg = Localizer.localizeWithParams(
                PortalLocale.getInstance(),
                "BPMPortalErrors",
                "error.getObject.fmt",
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "label.process.txt"
                ),
                pidString
            );
            throw new PortalException(msg);
        }
    
        // Convert the Process
        ProcessContentBean processBean = new ProcessContentBean(process);
    
        // Recreate the workitems now that the process is up to date
    
        ProcessUtils.updateWorkItems(processBean,process,"completionForm");
    
        // Need to do this again
        ProcessUtils.updateWorkItems(processBean,process,"completionForm");
    
        // These attributes are set before the field check, so they are present on both the default
        // form and the empty-form path.
        req.setAttribute("processBean",processBean);
        req.setAttribute("statusId",new ValueBean(statusId));
        req.setAttribute("statusLabel",new ValueBean(statusLabel));
        req.setAttribute("statusAction",new ValueBean(statusAction));
    
        //
        // build the detail with the completion form Operandspecs from
        // the OperandDisplaySpecs MetaData.
        //
        java.util.Vector specsVector =
            QueryHelper.getOperandSpecsFromMetadata(
                process,
                "completionForm.operandDisplaySpecs"
            );
    
        // The form type depends only on whether the metadata lists any operand specs. With no
        // specs, the result is EMPTY_FORM and execute applies the status without showing a form.
        boolean hasFields = specsVector.size() > 0;
        if (hasFields) {
            // build a map of the data
            FieldSetListBeanFactory builder = new FieldSetListBeanFactory(getProxy(auth));
            FieldSetListBean fieldSetList = builder.createFieldSetListBean(process, specsVector);
            SortUtils.sortByOrder(fieldSetList);
            java.util.List fsList = fieldSetList.getFieldSetItems();
            java.util.Iterator itrFS = fsList.iterator();
            FieldSetContentBean fs;
            while (itrFS.hasNext()) {
                fs = (FieldSetContentBean)itrFS.next();
                // Temporary containers are left unsorted, and empty operand lists are skipped.
                if (!fs.getIsTempContainer()) {
                    if (fs.getOperandListBean().getSize() > 0) {
                        SortUtils.sortByOrder(fs.getOperandListBean());
                    }
                }
            }
            // Store the results as an attribute for the form-tag to access
            req.setAttribute("fieldSetListBean",fieldSetList);
            return NORMAL_FORM; // there are fields to display in the form.
        }
        else {
            return EMPTY_FORM;  // no fields to display
        }
    }

    /**
     * Determines the type of action from the 'statusLabel' of the pressed button:<p>
     * <ul>
     * <li>'ACQUIRE' if it matches the 'nameForAcquire' parameter</li>
     * <li>'RELEASE' if it matches the 'nameForRelease' parameter</li>
     * <li>'COMPLETE' otherwise</li>
     * </ul>
     * @param parameters
     * @return
     * @throws PortalException
     */
    protected int getType(Map parameters) throws PortalException{


	String statusLabel = (String)parameters.get("statusLabel");

	// Without a label the pressed button cannot be identified, so the request is refused.
	if (statusLabel == null || statusLabel.equals("")){
            throw new PortalException(
                "'statusLabel' for input button not found");
        }

        String nameForAcquire = (String)parameters.get("nameForAcquire");
	String nameForRelease = (String)parameters.get("nameForRelease");


	// Acquire is tested first, so if both names equal the label, the request counts as ACQUIRE. A
	// label matching neither is a completion; for example, with nameForAcquire "Acquire", the
	// label "Approve" gives COMPLETE.
	if (nameForAcquire != null
                &&
                statusLabel.equals(nameForAcquire) ){

	    return ACQUIRE;

        }
        else if (nameForRelease != null
                     &&
                     statusLabel.equals(nameForRelease)) {
           return RELEASE;
        }
        else {
            return COMPLETE;
        }
     }

    /**
     * Unlocks the activity of the supplied process for the current user.
     *
     * @param processId
     * @param auth the current Authentication
     * @throws PortalException
     */
    private void release(String processId, Authentication auth)
            throws PortalException
    {

        // Missing and empty ids are rejected alike, before the engine is called.
        if (processId == null || processId.equals("")) {
            String msg =
                Localizer.localize(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.noProcessId.txt"
                );
            throw new PortalException(   msg );
        }

        try {
            // This uses the same entry and role names as acquire; keep the two in step.
            getProxy(auth).unlock(
                new BPMObjectId(processId),
                new ACE(
                    3,
                    auth.getUserName(),
                    "Initiative Participant"),
                    "Eligible Participant",
                    "Standby Participant"
            );
        }
        catch (BPMProxyException e) {
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.activityUpdate.fmt",
                    processId),
                    e);
        }
    }

}
