/*
 * Holds the display values of one process as strings: the constructor copies id, label,
 * description, dates and state from an engine Process, and setters fill the rest. Setters reformat
 * dates through ProcessHelper.applyDateFormat and turn integer states into words, so the fields
 * hold text ready to show. Getters swap null for a default, so none of them return null.
 * createLockState works out a lock state from an ACL for one user, and the caller stores it with
 * setLockState. The add methods grow the child lists lazily, and each list getter hands back a
 * fresh empty list while its list is unset.
 */
package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the displayable information of a process for the BPM Portal.
 */
public class ProcessContentBean {
    /**
     * These are the four values createLockState returns and setLockState expects; getLockState
     * returns the stored string unchanged, so compare against these constants.
     */
    public final static String ELIGIBLE_LOCK_STATE = "eligible";
    public final static String ACQUIRED_LOCK_STATE = "acquired";
    public final static String STANDBY_LOCK_STATE = "standby";
    public final static String NO_LOCK_STATE = "";
    
    /**
     * The allow and show flags are kept as strings; while null, their getters report "true", so a
     * bean that never had them set reads "true" for allowAddNotes, allowTransfer, allowDelegation
     * and showPublicNotes.
     */
    protected String allowAddNotes = null;
    protected String allowTransfer = null;
    protected String allowDelegation = null;
    protected String completionInstructions = null;
    /**
     * Already formatted by ProcessHelper.applyDateFormat in the setters; null or empty input is
     * stored as an empty string.
     */
    protected String dateCreated = null;
    protected String dateModified = null;
        
    protected String description = null;
    protected String endDate = null;
    protected String id = null;
    protected String instructions = null;
    protected String labelPath = null;
    protected String label = null;
    /**
     * Holds whatever setLockState received; nothing here checks that it is one of the four
     * constants.
     */
    protected String lockState = null;
    protected String modifiedBy = null;
    protected String owner = null;
    protected String parentLabel = null;
    protected String parentId = null;
    /**
     * Filled only by setParentState, which maps the integer state to a word the same way
     * setStateInt does for state.
     */
    protected String parentState = null;
    protected String processTitle = null;
    protected String rootId = null;
    protected String showPublicNotes = null;
    protected String startDate = null;
    protected String state = null;
    
    /**
     * The access control entries of the process.
     */
    protected List acl = null;

    /**
     * The current statuses, of type {@link StatusContentBean}.
     */
    protected List currentStatusList = null;
    
    /**
     * The operands, of type {@link OperandContentBean}.
     */
    protected List operandList = null;

    /**
     * The policies, of type {@link PolicyContentBean}.
     */
    protected List policyList = null;

    /**
     * The statuses, of type {@link StatusContentBean}.
     */
    protected List statusList = null;
    
    /**
     * The subprocesses, of type ProcessContentBean.
     */
    protected List subprocessList = null;
    
    /**
     * Leaves every field null, so until setters run each getter returns its default: empty
     * strings, "true" for the flags, the id for the label, and new empty lists.
     */
    public ProcessContentBean() {
        super();
    }

    /**
     * Copies only id, label, description, start and end dates and state; owner, parent data,
     * flags, lock state and all lists stay null until set. The process must be non-null, since its
     * getters are called directly.
     */
    public ProcessContentBean(com.torrovo.nxj.bpm.engine.processMediation.Process p) {
        super();
        
        // id
        setId(p.getId());
        
        // label, prefixed with the application package if there is one
        {
            String tmpLabel = p.getLabel();
            String tmpAppPkg = p.getAppPackage();
            // A package of "hr" and a label of "Review" gives "hr/Review"; with no package the
            // label is used as is, and a null label with a package becomes "hr/null" through
            // string concatenation.
            if (tmpAppPkg != null) tmpLabel = tmpAppPkg + '/' + tmpLabel;
            setLabel(tmpLabel);
        }
        
        // description
        setDescription(p.getDescription());
        
        // startDate
        setStartDate(p.getStartDateObj());
        
        // endDate
        setEndDate(p.getEndDateObj());  
          
        // state
        setStateInt(p.getState());
    }
    
    /**
     * Getters substitute the default rather than storing it, so setting a field back to null
     * restores the default.
     */
    public String getAllowAddNotes() { return (allowAddNotes==null)?"true":allowAddNotes; }
    public String getAllowDelegation() { return (allowDelegation==null)?"true":allowDelegation; }
    public String getAllowTransfer() { return (allowTransfer==null)?"true":allowTransfer; }
    public String getCompletionInstructions() { return (completionInstructions==null)?"":completionInstructions; }
    public String getDateCreated() { return (dateCreated==null)?"":dateCreated; }
    public String getDateModified() { return (dateModified==null)?"":dateModified; }
    public String getDescription() { return (description==null)?"":description; }
    public String getEndDate() { return (endDate==null)?"":endDate; }
    public String getId() { return (id==null)?"":id; }
    public String getInstructions() { return (instructions==null)?"":instructions; }
    /**
     * Uses the single-argument URLEncoder.encode, which encodes with the platform default
     * character set; a null id encodes as an empty string.
     */
    public String getIdURLEncoded() { return URLEncoder.encode((id==null)?"":id); }
    
    /**
     * If null, {@link #getId getId} is returned.
     */
    public String getLabel() { return (label==null)?getId():label; }
    public String getLabelPath() { return (labelPath==null)?"":labelPath; }
    public String getLabelPathURLEncoded() { return URLEncoder.encode((labelPath==null)?"":labelPath); }
    /**
     * Unlike getLabel, a null label is encoded as an empty string, not as the id.
     */
    public String getLabelURLEncoded() { return URLEncoder.encode((label==null)?"":label); }
    public String getLockState() { return (lockState==null)?"":lockState; }
    public String getModifiedBy() { return (modifiedBy==null)?"":modifiedBy; }
    public String getOwner() { return (owner==null)?"":owner; }
    public String getParentLabel() { return (parentLabel==null)?"":parentLabel; }
    public String getParentId() { return (parentId==null)?"":parentId; }
    public String getParentState() { return (parentState==null)?"":parentState; }
    public String getRootId() { return (rootId==null)?"":rootId; }
    public String getShowPublicNotes() { return (showPublicNotes==null)?"true":showPublicNotes; }
    public String getStartDate() { return (startDate==null)?"":startDate; }
    public String getState() { return (state==null)?"":state; }
    /**
     * Reads processTitle, which only setTitle writes; the constructor never sets it.
     */
    public String getTitle() { return (processTitle==null)?"":processTitle; }
        
    public void setAllowAddNotes(String value) { allowAddNotes = value; }
    public void setAllowTransfer(String value) { allowTransfer = value; }
    public void setAllowDelegation(String value) { allowDelegation = value; }
    public void setCompletionInstructions(String value) { completionInstructions = value; }
    
    /**
     * Takes a date string and reformats it through the String form of
     * ProcessHelper.applyDateFormat; null and empty input skip the helper and store an empty
     * string.
     */
    public void setDateCreated(String date) {
        if (date == null || date.equals("")) dateCreated = ""; 
        else dateCreated = ProcessHelper.applyDateFormat(date);         
    }
    
    public void setDescription(String value) { description = value; }
    /**
     * Null becomes an empty string, so a missing end date and a never-set field both read as
     * empty.
     */
    public void setEndDate(Date date) {
        if (date != null) endDate = ProcessHelper.applyDateFormat(date); 
        else endDate = "";  
    }
    
    public void setId(String value) { id = value; }
    public void setInstructions(String value) { instructions = value; }
    public void setLabel(String value) { label = value; }
    /**
     * @param value a String containing the entire process label path.
     */
    public void setLabelPath(String value) { labelPath = value; }
    /**
     * @param value Must be one of {@link #STANDBY_LOCK_STATE STANDBY_LOCK_STATE}, 
     * {@link #ELIGIBLE_LOCK_STATE ELIGIBLE_LOCK_STATE},
     * {@link #ACQUIRED_LOCK_STATE ACQUIRED_LOCK_STATE},
     * or {@link #NO_LOCK_STATE NO_LOCK_STATE}.
     */
    public void setLockState(String value) { lockState = value; }
    public void setModifiedBy(String value) { modifiedBy = value; }
    /**
     * Handles null and empty input the same way as setDateCreated.
     */
    public void setDateModified(String date) {
        if (date == null || date.equals("")) dateModified = ""; 
        else dateModified = ProcessHelper.applyDateFormat(date);        
    }
    public void setOwner(String value) { owner = value; }
    public void setParentId(String value) { parentId = value; }
    public void setParentLabel(String value) { parentLabel = value; }
    /**
     * Maps 1 to "unstarted", 2 to "started", 3 to "finished" and 4 to "aborted"; any other value,
     * such as 0 or 5, gives "unknown".
     */
    public void setParentState(int value) { 
        switch(value) {
        case 1:
            parentState = "unstarted"; break;
        case 2:
            parentState = "started"; break;
        case 3:
            parentState = "finished"; break;
        case 4:
            parentState = "aborted"; break;
        default:
            parentState = "unknown"; break;
        }
    
    }
    public void setRootId(String value) { rootId = value; }
    public void setShowPublicNotes(String value) { showPublicNotes = value; }
    
    public void setStartDate(Date date) {
        if (date != null) startDate = ProcessHelper.applyDateFormat(date); 
        else startDate = "";
    }
    
    /**
     * Uses the same mapping as setParentState; the constructor passes Process.getState() here, so
     * a process in state 2 shows as "started".
     */
    public void setStateInt(int value) { 
        switch(value) {
        case 1:
            state = "unstarted"; break;
        case 2:
            state = "started"; break;
        case 3:
            state = "finished"; break;
        case 4:
        	state = "aborted"; break;
        default:
            state = "unknown"; break;
        }
    
    }
    public void setTitle(String value) { processTitle = value; }
        
    /**
     * Built from the getters, so null fields print as their defaults and a missing label prints
     * the id; end date, owner, lock state and the lists are left out.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();        
        buf.append("[ProcessContentBean: id='").append(getId()).append("'");
        buf.append(" label='").append(getLabel()).append("'");
        buf.append(" description='").append(getDescription()).append("'");
        buf.append(" startDate='").append(getStartDate()).append("'");
        buf.append(" state='").append(getState()).append("'");
        buf.append(" instructions ='").append(getInstructions()).append("'");
        buf.append(" allowDelegation ='").append(getAllowDelegation()).append("'");
        buf.append(" allowTransfer='").append(getAllowTransfer()).append("'");
        buf.append("]");
        return buf.toString();
    }
    
    /**
     * @param acl a list of ACEs
     * @param user one of the possible owners
     * @return STANDBY_LOCK_STATE, ELIGIBLE_LOCK_STATE, ACQUIRED_LOCK_STATE, or NO_LOCK_STATE
     */
    public String createLockState(ACL acl, String user) {
        // Reads only the ACL argument, not the acl field, and does not store its result, so pass
        // the return value to setLockState. Both arguments must be non-null, and every entry must
        // be an ACE with a non-null role, or the iteration, cast or equals calls throw.
        boolean somebodyHasEligible = false;
        boolean somebodyHasStandby = false;
        boolean userHasStandby = false;
        boolean userHasInitiative = false;
        boolean userIsInitiative = false;
        
        Iterator i = acl.iterator();
        while(i.hasNext()) {
            ACE ace = (ACE)i.next();
            // An entry counts as the user's own only when its type is 3 and its name equals user;
            // every other entry, including the user's entries of other types, falls to the else
            // branch.
            if (ace.getType() == 3 &&
                user.equals(ace.getName())) {
                // The first own entry with role "Eligible Participant" returns ELIGIBLE_LOCK_STATE
                // at once, before later entries are read, so it wins over any standby or
                // initiative entry.
                String role = ace.getRole();
                
                if (role.equals("Standby Participant")) {
                    userHasStandby = true;
                    somebodyHasStandby = true;
                }
                else if (role.equals("Initiative Participant") ) {                  
                    userHasInitiative = true;
                    if (ace.getName().equals(user)) userIsInitiative = true;
                }
                else if (role.equals("Eligible Participant")) 
                    return ELIGIBLE_LOCK_STATE;
            }
            else {
                // Entries outside the user's own only raise the shared flags; an initiative role
                // among them is ignored.
                if (ace.getRole().equals("Standby Participant")) {
                    somebodyHasStandby = true;
                }
                else if (ace.getRole().equals("Eligible Participant"))
                    somebodyHasEligible = true;
            }
        }
        
        // Checks run in order. The user's standby without the user's initiative gives STANDBY.
        // Otherwise any standby entry gives ACQUIRED. Otherwise an eligible entry outside the
        // user's own gives ELIGIBLE, unless the user has initiative. Anything else gives
        // NO_LOCK_STATE. For example, another user as "Standby Participant" plus the user as
        // "Initiative Participant" gives ACQUIRED, while only another user as "Eligible
        // Participant" gives ELIGIBLE.
        if (userHasStandby && (!userHasInitiative))
            return STANDBY_LOCK_STATE;
        else if (userHasInitiative && somebodyHasStandby)
            return ACQUIRED_LOCK_STATE;
        else if (somebodyHasStandby) 
            return ACQUIRED_LOCK_STATE;
        else if (somebodyHasEligible && (!userIsInitiative)) 
            return ELIGIBLE_LOCK_STATE;
        else return NO_LOCK_STATE;
    }
    
    /**
     * @param newList A list of OperandContentBean containing all operands.
     */
    public void setOperandList(List newList) { operandList = newList; }
    /**
     * Creates and keeps the list on first use, so later adds accumulate in it.
     */
    public void addOperand(OperandContentBean bean) { 
        if (operandList == null) operandList = new ArrayList();
        operandList.add(bean);
    }
    /**
     * While unset, this returns a new empty list that is not stored, so anything added to it is
     * lost; use addOperand to grow the list. Once a list is set, the same list object is returned
     * and changes to it show in the bean.
     */
    public List getOperandList() {
        if (operandList == null) return new ArrayList();
        return operandList; 
    }
    
    /**
     * @param policies a List of PolicyContentBeans
     */
    public void setPolicyList(List policies) { policyList = policies; }
    /**
     * Adds to the very list passed to setPolicyList, so that list must be modifiable and the
     * caller sees the added beans.
     */
    public void addPolicy(PolicyContentBean bean) { 
        if (policyList == null) policyList = new ArrayList();
        policyList.add(bean);
    }
    public List getPolicyList() {
        if (policyList == null) return new ArrayList();
        return policyList; 
    }

    /**
     * @param newList A list of StatusContentBean containing all statuses.
     */
    public void setStatusList(List newList) { statusList = newList; }
    /**
     * Feeds statusList only; currentStatusList is a separate list filled through addCurrentStatus.
     */
    public void addStatus(StatusContentBean bean) { 
        if (statusList == null) statusList = new ArrayList();
        statusList.add(bean);
    }
    public List getStatusList() {
        if (statusList == null) return new ArrayList();
        return statusList; 
    }
    
    /**
     * @param newList A list of StatusContentBean containing the current statuses.
     */
    public void setCurrentStatusList(List newList) { currentStatusList = newList; }
    public void addCurrentStatus(StatusContentBean bean) { 
        if (currentStatusList == null) currentStatusList = new ArrayList();
        currentStatusList.add(bean);
    }
    /**
     * Follows the same empty-list rule as getOperandList.
     */
    public List getCurrentStatusList() {
        if (currentStatusList == null) return new ArrayList();
        return currentStatusList; 
    }
    
    /**
     * @param newList A list of ProcessContentBeans containing all subprocesses.
     */
    public void setSubprocessList(List newList) { subprocessList = newList; }
    /**
     * Each child is a full ProcessContentBean with its own subprocess list, so nested calls build
     * a tree of any depth.
     */
    public void addSubprocess(ProcessContentBean bean) { 
        if (subprocessList == null) subprocessList = new ArrayList();
        subprocessList.add(bean);
    }
    public List getSubprocessList() {
        if (subprocessList == null) return new ArrayList();
        return subprocessList; 
    }
    
    /**
     * The stored list is only handed back through getAcl; createLockState takes its own ACL
     * argument and never reads this field.
     */
    public void setAcl(List list) { acl = list; }
    public List getAcl() { 
        if (acl == null) return new ArrayList();
        return acl; 
    }
}
