/*
 * Static helpers that let the portal read and change process objects through a BPMProxy. They
 * store form attachments in the attachment module, collect the statuses a process's change
 * conditions test, relabel a status and swap ACL entries for delegated review, write and parse XML
 * note operands, copy work-item settings into a content bean, and turn request parameters into a
 * set of changed operands. Status, ACL and note changes are written to the server here. The
 * operand methods only return the changed operands for the caller to save, though any attachment
 * they meet is stored at once. Engine and attachment failures are rethrown as PortalException,
 * mostly with localized messages from the BPMPortalErrors bundle.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.attachments.AttachmentException;
import com.torrovo.nxj.bpm.attachments.AttachmentHandle;
import com.torrovo.nxj.bpm.attachments.AttachmentModule;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessChange;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessChangeCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessConditionConjunction;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessConditionDisjunction;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessHasStatusCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessStateChange;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.NoteContentBean;
import com.torrovo.nxj.bpm.portal.content.NoteListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.StatusContentBean;
import com.torrovo.nxj.bpm.util.UniqueId;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ProcessUtils{

    //Adds or replaces an attachment and 
    //returns its handle.
    public static String addAttachment(Attachment attachment,
				       String oldHandle) 
	throws PortalException
    {
	AttachmentModule module = AttachmentUtils.getAttachmentModule();
	AttachmentHandle handle = null;
	
	// A non-empty oldHandle means an attachment is already stored, so the new attachment takes
	// that handle and replaces it in place, and the handle stays the same. A null or "" oldHandle
	// goes to the else branch, where the module stores a new attachment and issues a fresh handle.
	if(oldHandle != null && 
	   oldHandle.length() > 0)
	{
	    attachment.setHandle(new AttachmentHandle(oldHandle));
	
	    try
	    {  
		handle = attachment.getHandle();
	
		// A false result from replaceAttachment is reported as not found; the branch does not fall
		// back to adding a new attachment.
		if(!module.replaceAttachment(attachment))
		{
		    throw new PortalException
			(Localizer.localizeWithParams
			 (PortalLocale.getInstance(),
			  "BPMPortalErrors",
			  "error.attachmentNotFound.fmt",
			  attachment));
		}	
	    }
	    catch(AttachmentException e)
	    {
		// Only the root cause's trace is printed; the AttachmentException itself is kept as the
		// cause of the PortalException.
		if(e.getRootCause() != null)
		{
		    e.getRootCause().printStackTrace();
		}
		
		throw new PortalException(Localizer.localizeWithParams
				  (PortalLocale.getInstance(),
				   "BPMPortalErrors",
				   "error.updateAttachement.fmt",
				   attachment),
				  e);
	    }
	}
	else
	{
	    try
	    {  
		handle = module.addAttachment(attachment);
	    }
	    catch(AttachmentException e)
	    {
		if(e.getRootCause() != null)
		{
		    e.getRootCause().printStackTrace();
		}

		throw new PortalException(Localizer.localizeWithParams
				  (PortalLocale.getInstance(),
				   "BPMPortalErrors",
				   "error.saveAttachement.fmt",
				   attachment),
				  e);
	    }
	}

	// Each failure path has already thrown, so handle is set here: either the reused oldHandle or
	// the one the module returned. The caller stores this string as the operand text.
	return handle.getString();
    }
    
    /**
     * Walks the condition tree depth-first and adds the status id of each
     * ProcessHasStatusCondition leaf that names procId to statusIdSet. Leaves about other
     * processes are skipped. Conjunctions and disjunctions are handled the same way, with every
     * member visited. Any other condition type adds nothing. Because statusIdSet is a Set, a
     * status named in several branches is kept once. objects is only passed down the recursion.
     */
    protected static void addPossibleStatuses(ProcessCondition condition,
					      BPMObjectId procId,
					      Set statusIdSet,
					      BPMObjects objects)
    {
	if(condition instanceof ProcessHasStatusCondition)
	{
	    ProcessHasStatusCondition phs = (ProcessHasStatusCondition)condition;
	    
	    if(!procId.equals(phs.getProcessId()))
	    {
		return;
	    }
	    
	    statusIdSet.add(phs.getStatusId());
	} 
	else if(condition instanceof ProcessConditionDisjunction)
	{
	    Set set = ((ProcessConditionDisjunction)condition).getConditions();
	    
	    // A compound condition with a null member set contributes nothing.
	    if(set == null)
	    {
		return;
	    }
	    
	    Iterator i = set.iterator();
	    
	    while(i.hasNext())
	    {
		addPossibleStatuses((ProcessCondition)i.next(),procId, statusIdSet,objects);
	    }
	}
	else if(condition instanceof ProcessConditionConjunction)
	{
	    Set set = ((ProcessConditionConjunction)condition).getConditions();
	    
	    if(set == null)
	    {
		return;
	    }
	    
	    Iterator i = set.iterator();
	    
	    while(i.hasNext())
	    {
		addPossibleStatuses((ProcessCondition)i.next(), procId, statusIdSet, objects);
	    }        
	}
    }
 
    /**
     * Fetches each current status of the process from the server. The first one labelled
     * "_Delegate Accepted" or "_Review Rejected" (case ignored) is relabelled "_Delegate Review"
     * and given the statusLabel parameter as an attribute, plus actionStatusId when that is
     * non-empty. The loop stops after saving that one status, so later matches stay unchanged. If
     * no status matches, nothing is written.
     */
    public static void addReviewStatus(Process process,                                       
                                       String actionStatusId,
                                       HashMap params,
                                       BPMProxy serverProxy)
	throws PortalException 
    {        
	Set statuses = process.getCurrentStatuses();
        
	Iterator itr = statuses.iterator();

	while(itr.hasNext())
	{
	    BPMObjectId sRoid = (BPMObjectId)itr.next();
            
	    try
	    {
		Status status = (Status)serverProxy.get(sRoid);
                String label = status.getLabel();
		
                if (label.equalsIgnoreCase("_Delegate Accepted") ||
                    (label.equalsIgnoreCase("_Review Rejected")))	{
                    
                    String statusLabel = (String)params.get("statusLabel");
                    status.setLabel("_Delegate Review");
                    status.putAttribute("statusLabel", statusLabel);
                    if ((actionStatusId != null) && (!actionStatusId.equals(""))) {
                        status.putAttribute("statusId", actionStatusId);
                    }                    
                    Set s = new HashSet();
                    s.add(status);
                    // Only the changed status is sent; the process object itself is not saved
                    // here.
                    serverProxy.setObjects(s);
                    break;
                }
	    }
	    catch(BPMProxyException e)
	    {		
		// A failed fetch or save names the status id in the message and keeps the proxy exception
		// as the cause.
		throw new PortalException
		    (Localizer.localizeWithParams(PortalLocale.getInstance(),
						  "BPMPortalErrors",
						  "error.unableToObjectAssociatedWithProcess.fmt",
						  Localizer.localize(PortalLocale.getInstance(),
								     "BPMPortalErrors",
								     "label.status.txt"),
						  sRoid),
		     e);
	    }
	}
    }

    public static void changeACLForDelegateReview(Process process,
                                                  Authentication auth,
                                                  BPMProxy serverProxy) 
	throws PortalException 
    {
	// Replaces the user's Initiative Participant ACE 
	// with a Delegatee StandBy ACE.
	ACE delegateeStandby = new ACE(3,
                                       auth.getUserName(), 
                                       "Delegatee StandBy");
        
        ACE oldInitiative = new ACE(3,
                                    auth.getUserName(),
                                    "Initiative Participant");
			
	ACL acl = process.getACL();
        
        // Removes every copy of the user's initiative entry. If remove reports false while hasACE
        // still finds the entry, the loop throws rather than spinning forever.
        while (acl.hasACE(oldInitiative)) {
            if (!acl.remove(oldInitiative)) {
                throw new PortalException
                (Localizer.localizeWithParams(PortalLocale.getInstance(),
                                              "BPMPortalErrors",
                                              "error.noAceInProcess.fmt",
                                              oldInitiative));
            }
        }
        
        // The check keeps the standby entry from being added twice when it is already present.
        if (!acl.hasACE(delegateeStandby)) {            
            acl.add(delegateeStandby);
        }
	
	String processId = process.getId();
	// The ACL is written back whole, addressed by an id built from the process's string id.
	BPMObjectId roId = new BPMObjectId(processId);
				
	try 
	{
	    // Set the ACL on the process object.
            serverProxy.setACLOnObject(roId, acl, Process.class);
        }
	catch (BPMProxyException e) 
	{
	    // This message is plain text, unlike the localized ones elsewhere in this class.
	    throw new PortalException("Unable to update acl of process " + process.getId(), e);
	}
    }

    /**
     * Parses the operand text as XML and treats each child of the root as one note. The note's
     * "id" attribute becomes the bean id. Child elements named author, date, message, title and
     * scope fill the matching fields, and other names are ignored. The date text passes through
     * ProcessHelper.applyDateFormat first. Notes are appended to noteListBean in document order.
     * Example: a child with id "n1" holding author "a1" and title "Hi" gives a bean with id n1,
     * author a1 and title Hi, with the other fields unset.
     */
    public static void createNoteListBean(NoteListBean noteListBean, Operand operand) {
        String notesList = operand.getText();
        XMLObject xmlObject = new XMLObject(notesList);
        Element parentElement = xmlObject.toElement();
        // If the text is null or yields no root element, nothing is added to noteListBean.
        if ((notesList != null) && (parentElement != null))	{
        
        List notes = parentElement.getChildren();
        
        for (Iterator itr = notes.iterator(); itr.hasNext(); ) {
            NoteContentBean ncb = new NoteContentBean();
            Element note = (Element)itr.next();
            ncb.setId(note.getAttributeValue("id"));
            
            List noteElements = note.getChildren();

            for (Iterator itrElements = noteElements.iterator(); itrElements.hasNext();
                    ) {
                Element noteElement = (Element)itrElements.next();
                String elementName = noteElement.getName();
                String tempText = noteElement.getText();
                
                boolean elementNameNotNull = (elementName != null);
                
                if ((elementNameNotNull) && (elementName.equals("author"))){                    
                    ncb.setAuthor(tempText);                    
                }
                else if ((elementNameNotNull) && (elementName.equals("date"))) {                    
                    ncb.setDate(ProcessHelper.applyDateFormat(tempText));
                }
                else if ((elementNameNotNull) && (elementName.equals("message"))) {                    
                    ncb.setMessage(tempText);
                }
                else if ((elementNameNotNull) && (elementName.equals("title"))) {                    
                    ncb.setTitle(tempText);
                }
                else if ((elementNameNotNull) && (elementName.equals("scope"))){
                    ncb.setScope(tempText);
                }
                
            }
            
            noteListBean.addNote(ncb);
        }
      }
    }

    /**
     * Creates a new operand labelled "_Notes_Operand" with a fresh UniqueId and links it and the
     * process to each other. Its text is set to an Activity_Notes document holding one note built
     * by ProcessHelper.createNoteElement. The process and the operand are then sent to the server
     * in one setObjects call.
     */
    public static void createNoteOperand(Process process, 
                                         BPMProxy serverProxy, 
                                         String msgScope,
                                         String title, 
                                         String message,
                                         String user) 
	throws PortalException 
    {
        Operand operand = new Operand();
        String operandIdString = UniqueId.getId();
        operand.setId(operandIdString);
        operand.setLabel("_Notes_Operand");
        
        operand.setProcess(new BPMObjectId(process.getId()));                    
        // addOperand changes the in-memory process, which is why the process is also in the set
        // saved below.
        process.addOperand(new BPMObjectId(operandIdString));
        
        // createNoteListBean reads every child of this root back as one note.
        Element parentElement = new Element("Activity_Notes");
        Element noteElement = ProcessHelper.createNoteElement(msgScope, title, message,
                                                              user);
        
        parentElement.addContent(noteElement);
        XMLObject xmlObject = new XMLObject(parentElement);
        operand.setText(xmlObject.prettyString());
        
        HashSet s = new HashSet();
        s.add(process);
        s.add(operand);
        try {
            serverProxy.setObjects(s);            
        }
        catch(BPMProxyException e) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                      "BPMPortalErrors",
                                                      "error.coundNotAddObject.fmt",
                                                      "Operand");
            throw new PortalException(msg, e);
        }
    }  

    /**
     * For each change condition whose resulting change is sameAs the template below, collects the
     * statuses of this process that the condition tests. Each one is returned as a
     * StatusContentBean resolved through objects. With no change conditions the result is an empty
     * list. The order comes from HashSet iteration and is unspecified.
     */
    public static List getPossibleStatuses(Process process, BPMObjects objects){      
	Set changeConditions = process.getChangeConditions();
	
	if(changeConditions == null || changeConditions.size() == 0)
	{
	    return new ArrayList();
	}
	
	// Template change, compared with each condition's resulting change through sameAs.
	ProcessChange stop = new ProcessStateChange(3);
	// Conditions may test other processes' statuses; procId keeps only this process's statuses.
	BPMObjectId procId = new BPMObjectId(process.getId());
	Set statusIdSet = new HashSet();
	
	Iterator i = changeConditions.iterator();
	
	while(i.hasNext())
	{  

	    ProcessChangeCondition cc = (ProcessChangeCondition)i.next();
	    
	    if(stop.sameAs(cc.getResultingChange()))
	    {

		ProcessCondition condition = cc.getCondition();
		addPossibleStatuses(condition, procId, statusIdSet, objects);

	    }
	}
	
	List statusList = new ArrayList();
	Iterator statuses = statusIdSet.iterator();
	
	while(statuses.hasNext()){

	    BPMObjectId statusId = (BPMObjectId)statuses.next();
	    statusList.add(new StatusContentBean(objects.getStatus(statusId)));

	    }
	
	return statusList;
        
    }

    /**
     * Fetches all of the process's statuses one by one, not only its current ones as
     * addReviewStatus does. Returns the first whose label equals statusLabel exactly, case
     * included, or null when none matches. The first BPMProxyException propagates unchanged.
     */
    public static Status getStatus(Process process, BPMProxy serverProxy, String statusLabel)
	throws BPMProxyException
    {
	Set statuses = process.getStatuses();
        
	Iterator itr = statuses.iterator();

	while(itr.hasNext())
	{
	    BPMObjectId sRoid = (BPMObjectId)itr.next();
            
	    Status status = (Status)serverProxy.get(sRoid);
           
	    if(status != null && status.getLabel().equals(statusLabel))
	    {
		return status;
	    }
	}       
	
	return null;		
    }

    /**
     * Scans params for keys containing "operandId:" anywhere. Each such value is an operand id.
     * The operand's new value comes from "operand:<id>", or else from "operandRequired:<id>". If
     * the value is still null or "" and "checkbox:<id>" exists, it becomes "false". Example:
     * operandId:1 → "42", with checkbox:42 present and no operand:42, gives "false".
     */
    public static HashSet setOperandsToUpdate(Map params, BPMProxy serverProxy) 
        throws PortalException {   
        
        Set keySet = params.keySet();
        
        String operandId = null;
        Object operandValue = null;
        Object operandValueRequired = null;
	String checkbox = null;
        
        HashSet operandsToUpdate = new HashSet();
        
        for (Iterator itr = keySet.iterator(); itr.hasNext();
        ) {
            String keyTemp = (String)itr.next();
            
            boolean notNull = keyTemp != null;
            boolean hasPrefix =  keyTemp.indexOf("operandId:") != -1;
            
            if ((notNull) && (hasPrefix)) {   
                
                Object tempValue = null;
                operandId = (String)params.get(keyTemp);
                operandValue = params.get("operand:" + operandId);
                operandValueRequired = params.get("operandRequired:" + operandId);
		checkbox = (String) params.get("checkbox:" + operandId);
	
		// A blank id aborts the whole scan with an exception, and no partial set is returned.
		if (operandId == null || operandId.equals("")) {
		    String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
							      "BPMPortalErrors",
							      "error.noObjectId.fmt",
							      Localizer.localize(PortalLocale.getInstance(),
										 "BPMPortalErrors",
										 "label.operand.txt"));
		    throw new PortalException(msg);
		}
		
                if ((operandValue == null) && (operandValueRequired != null)) {                    
                    operandValue = operandValueRequired;
                }
                
                if ((operandValue == null || operandValue.equals("")) && (checkbox != null)) {
                    operandValue = "false";                    
                }

		
		Operand operand;
		
		try	{		    
		    // The operand is fetched so that its current text can be compared with the submitted
		    // value.
		    operand = (Operand)serverProxy.get(new BPMObjectId(operandId));
		
		    tempValue = operand.getText();
		}catch (BPMProxyException e){
		    
		    String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
						      "BPMPortalErrors",
						      "error.getObject.fmt",
						      Localizer.localize(PortalLocale.getInstance(),
									 "BPMPortalErrors",
									 "label.operand.txt"),
						      operandId);
		    
		    // Unlike addAttachment, this does not keep the proxy exception as the cause.
		    throw new PortalException(msg);
                }
		            
		if(operandValue instanceof String){
		    
		    // Unchanged text skips the operand, so only changed operands are returned. A value
		    // that is neither a String nor an Attachment, including null, leaves the operand out.
		    if(((String)operandValue).equals(tempValue)) {
			continue;			
		    }
		    else{
			operand.setText((String)operandValue);
			operandsToUpdate.add(operand);
		    }
		} else if(operandValue instanceof Attachment) {
		    // The operand's current text serves as the old handle. An operand that already holds a
		    // handle gets its attachment replaced, and an empty one gets a new attachment. The
		    // resulting handle becomes the operand text. The attachment is stored now, before the
		    // caller saves the operands.
		    operand.setText(ProcessUtils.addAttachment((Attachment)operandValue,
							     operand.getText()));
		    operandsToUpdate.add(operand);
		}		    		
	    }
	}
	
	return operandsToUpdate;
	
    }    
    
    public static HashSet setOperandsToUpdate(BPMObjectId roid,                                              
					      Map params, 
					      BPMProxy serverProxy) 
     	throws PortalException {   
    
	Set keySet = params.keySet();
	
	String operandId = null;
        String operandLabelPath = null;

        Object operandValue = null;
        Object operandValueRequired = null;
	String checkbox = null;	
	
	HashSet operandsToUpdate = new HashSet();
	
	for (Iterator itr = keySet.iterator(); itr.hasNext();
	    ) {
	    String keyTemp = (String)itr.next();
	    
	    boolean notNull = keyTemp != null;
	    boolean hasPrefix =  keyTemp.indexOf("operandId:") != -1;
	    
	    if ((notNull) && (hasPrefix)) {   
		
		Object tempValue = null;
		operandId = (String)params.get(keyTemp);
                operandLabelPath = (String)params.get("operandLabelPath:" + operandId);
                operandValue = params.get("operand:" + operandId);
                operandValueRequired = params.get("operandRequired:" + operandId);
		checkbox = (String) params.get("checkbox:" + operandId);
	
                if ((operandValue == null) && (operandValueRequired != null)) {                    
                    operandValue = operandValueRequired;
                }
                
                if ((operandValue == null || operandValue.equals("")) && (checkbox != null)) {
                    operandValue = "false";                    
                }

		
		Operand operand;
		
		try	{		    
                    LabelPath lp = new LabelPath("operand://" + roid.getId() + operandLabelPath);
		    operand = (Operand)serverProxy.get(lp);
		
		    tempValue = operand.getText();
		}catch (BPMProxyException e){
		    
		    String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
						      "BPMPortalErrors",
						      "error.getObject.fmt",
						      Localizer.localize(PortalLocale.getInstance(),
									 "BPMPortalErrors",
									 "label.operand.txt"),
						      operandId);
		    
		    throw new PortalException(msg);
                } catch (LabelPathFormatException e) {                  
                    String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
						      "BPMPortalErrors",
						      "error.getObject.fmt",
						      Localizer.localize(PortalLocale.getInstance(),
									 "BPMPortalErrors",
									 "label.operand.txt"),
						      operandId);                   
                    throw new PortalException(msg);
                }
		            
		if(operandValue instanceof String){
		    
		    if(((String)operandValue).equals(tempValue)) {
			continue;			
		    }
		    else{
			operand.setText((String)operandValue);
			operandsToUpdate.add(operand);
		    }	    
		} else if(operandValue instanceof Attachment) {
		    operand.setText(ProcessUtils.addAttachment((Attachment)operandValue,
							     operand.getText()));
		    operandsToUpdate.add(operand);
		}		    		
	    }
	}
	
	return operandsToUpdate;	
	
    }    

    /**
     * Reads the process attribute named workItemsForm as XML and copies its settings into pcb. A
     * null or empty attribute returns at once and changes nothing.
     */
    public static void updateWorkItems(ProcessContentBean pcb, Process process, String workItemsForm){
    
	String str_workItemList = process.getAttribute(workItemsForm);      

	if((str_workItemList == null) || (str_workItemList.equalsIgnoreCase(""))){
	    return;	    
	}
   
	XMLObject contents = new XMLObject(str_workItemList);
	Element root = contents.toElement();
	// For "workItemsForm", four root attributes and the instructions child go to their setters.
	// For any other form name, only instructions is read, into setCompletionInstructions. In both
	// cases a missing or empty value leaves the bean field unchanged.
	if(workItemsForm.equals("workItemsForm")){	

	    String allowAddNotes = root.getAttributeValue("allowUserAddNotes");
	    if (allowAddNotes != null && !allowAddNotes.equals("")){
		pcb.setAllowAddNotes(allowAddNotes);
	    }
    
	    String allowDelegation = root.getAttributeValue("allowDelegation");
	    if (allowDelegation != null && !allowDelegation.equals("")){ 
		pcb.setAllowDelegation(allowDelegation);
	    }

	    String allowTransfer = root.getAttributeValue("allowTransfer");
	    if (allowTransfer != null && !allowTransfer.equals("")){ 
		pcb.setAllowTransfer(allowTransfer);
	    }

	    String showPublicNotes = root.getAttributeValue("showPublicNotes");
	    if (showPublicNotes != null && !showPublicNotes.equals("")){ 
		pcb.setShowPublicNotes(showPublicNotes);
	    }

	    Element instrElement = root.getChild("instructions");
	    // getValue gives the element's text content; a missing instructions child is treated as no
	    // instructions.
	    String instructions = instrElement == null ? null : instrElement.getValue();
	    if (instructions != null && !instructions.equals("")){
		pcb.setInstructions(instructions);
	    }
	}
	else
	{
	   Element instrElement = root.getChild("instructions");
	    String instructions = instrElement == null ? null : instrElement.getValue();
	    if (instructions != null && !instructions.equals("")){
		pcb.setCompletionInstructions(instructions);
	    }

	}
    }    
} // ProcessUtils
