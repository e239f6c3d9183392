package com.torrovo.nxj.bpm.portal;

import com.torrovo.nxj.bpm.portal.util.PortalLocale;

/** Set of constant values for use in the Portal and it's JSPs
 */
public class PortalConstants {

  /** Work Items display information */

  /** The key to store the Process Invoker.  */
  public final static String PROCESS_INVOKER = "Process Invoker";

  /** The key to store the Process Title.  */
  public final static String PROCESS_TITLE = "Process Title";

  /** The value of delegatee participant.  */
  public final static String DELEGATEE_PARTICIPANT = "Delegatee Participant";

  /** The value of delegatee standby participant.  */
  public final static String DELEGATEE_STANDBY_PARTICIPANT = "Delegatee StandBy";

  /** The value of delegator participant.  */
  public final static String DELEGATOR_PARTICIPANT = "Delegator Participant";

  /** The value of eligible participant.  */
  public final static String ELIGIBLE_PARTICIPANT = "Eligible Participant";

  /** The value of initiative participant.  */
  public final static String INITIATIVE_PARTICIPANT = "Initiative Participant";

  /** The value of standby participant.  */
  public final static String STANDBY_PARTICIPANT = "Standby Participant";

  /** The value of transferee participant.  */
  public final static String TRANSFEREE_PARTICIPANT = "Transferee Participant";

  /** The value of transferor participant.  */
  public final static String TRANSFEROR_PARTICIPANT = "Transferor Participant";

  /** The value of delegate requested.  */
  public final static String DELEGATE_REQUESTED = "_Delegate Requested";

  /** The value of delegate accepted.  */
  public final static String DELEGATE_ACCEPTED = "_Delegate Accepted";

  /** The value of delegate declined.  */
  public final static String DELEGATE_DECLINED = "_Delegate Declined";

  /** The value of delegate review.  */
  public final static String DELEGATE_REVIEW = "_Delegate Review";
  
  /** The value of delegate review rejected.  */
  public final static String DELEGATE_REVIEW_REJECTED = "_Review Rejected";

  /** The value of transfer accepted.  */
  public final static String TRANSFER_ACCEPTED = "_Transfer Accepted";

  /** The value of transfer declined.  */
  public final static String TRANSFER_DECLINED = "_Transfer Declined";

  /** The value of transfer requested.  */
  public final static String TRANSFER_REQUESTED = "_Transfer Requested";

  /** The value of delegation accept.  */
  public final static String DELEGATION_ACCEPT = com.torrovo.nxj.bpm.i18n.Localizer.localize( PortalLocale.getInstance(), "BPMPortalResources", "label.accept.txt" );

  /** The value of delegation decline.  */
  public final static String DELEGATION_DECLINE = com.torrovo.nxj.bpm.i18n.Localizer.localize( PortalLocale.getInstance(), "BPMPortalResources", "label.decline.txt" );

  /** The value of delegation acknowledge.  */
  public final static String DELEGATION_ACKNOWLEDGE = "acknowledge";

  /** The value of delegation request.  */
  public final static String DELEGATION_REQUEST = "request";

  /** The value of delegation notify.  */
  public final static String DELEGATION_NOTIFY = "notify";

  /** The message for no message.  */
  public final static String NO_MESSAGE = com.torrovo.nxj.bpm.i18n.Localizer.localize( PortalLocale.getInstance(), "BPMPortalResources", "label.noMessage.txt" );

  /** The Prefix for process IDs. */
  public final static String PROCESS_PREFIX = "process:";

  /** The Prefix for Operand Attachment Info. */
  public final static String OPERAND_ATTACHMENT_REQUIRED_PREFIX = "attachmentRequired:";

  /** The Prefix for Checkbox Operands.  */
  public final static String OPERAND_CHECKBOX_PREFIX = "checkbox:";

  /** The Prefix for Operand Label Path.  */
  public final static String OPERAND_LABELPATH_PREFIX = "operandLabelPath:";

  /** the prefix operand.  */
  public final static String OPERAND_PREFIX = "operand:";

  /** The prefix operand id.  */
  public final static String OPERAND_ID_PREFIX = "operandId:";

  /** The required operand.  */
  public final static String OPERAND_REQUIRED_PREFIX = "operandRequired:";

  /** The default date format  */
  public final static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  /** Notes Display Specs */

  /** The key to indicate a new Note.  */
  public final static String ADD_NOTE = "new";

  /** The key to indicate an existing Note Edit.  */
  public final static String EDIT_NOTE = "edit";

  /** The key to indicate an delete of an existing Note.  */
  public final static String DELETE_NOTE = "delete";

  /** The operand for public notes.  */
  public final static String PUBLIC_NOTE = "_PublicNotes";

  /** The operand for private notes.  */
  public final static String PRIVATE_NOTE = "_PrivateNotes";

  /** The operand for notes.  */
  public final static String NOTES_OPERAND = "_Notes_Operand";

  /** The element name for notes section.  */
  public final static String NOTES_ELEMENT = "Activity_Notes";

  /** The element name for note.  */
  public final static String NOTE_ELEMENT = "Note";

  /** The id of the note.  */
  public final static String NOTE_ID = "id";

  /** The author of the note.  */
  public final static String NOTE_AUTHOR = "author";

  /** The date the note added or modified.  */
  public final static String NOTE_DATE = "date";

  /** The message in the note.  */
  public final static String NOTE_MESSAGE = "message";

  /** The scope of the note.  */
  public final static String NOTE_SCOPE = "scope";

  /** The title of the note.  */
  public final static String NOTE_TITLE = "title";

  /** Message parameters */

  /** The parameter name for the status action.  */
  public final static String PARAM_STATUS_ACTION = "statusAction";

  /** The parameter name for the status label.  */
  public final static String PARAM_STATUS_LABEL = "statusLabel";

  /** The parameter name for the status ID.  */
  public final static String PARAM_STATUS_ID = "statusId";

  /** The parameter name prefix for the status ID. */
  public final static String PARAM_STATUS_ID_PREFIX = "statusIdFor";

  /** The parameter name for the status process ID.  */
  public final static String PARAM_PROCESS_ID = "processId";

  /** The parameter name for the operand ID */
  public final static String PARAM_OPERAND_ID = "operandId";

  /** The parameter name for the policy ID */
  public final static String PARAM_POLICY_ID = "policyId";

  /** Portal object attribute names */

  /** The portal attribute deleted view.  */
  public final static String ATTRIBUTE_DELETED_VIEW = "Deleted View";

  /** The portal note list key attribute.  */
  public final static String ATTRIBUTE_NOTE_KEY = "NotesList";

  /* application scope keys */

  /** The key to determine the location of the operand specs */
  public final static String OPERAND_SPECS = "operandDisplaySpecs";

  /** The key to determine the location of the completion form operand specs */
  public final static String COMPLETION_OPERAND_SPECS = "completionForm.operandDisplaySpecs";

  /** The key to determine the location of the completion form */
  public final static String COMPLETION_FORM = "completionForm";

  /** The key to determine the location of the activity form */
  public final static String WORK_ITEMS_FORM = "workItemsForm";

  /** The key to determine the location of the activity instructions */
  public final static String WORK_ITEMS_INSTRUCTIONS = "instructions";

  /** The key to determine the location of the allowDelegation attribute */
  public final static String WORK_ITEMS_ATTRIBUTE_DELEGATION = "allowDelegation";

  /** The key to determine the location of the allowTransfer attribute */
  public final static String WORK_ITEMS_ATTRIBUTE_TRANSFER = "allowTransfer";

  /** The key to determine the location of the showPublicNotes attribute */
  public final static String WORK_ITEMS_ATTRIBUTE_PUBLIC_NOTES = "showPublicNotes";

  /** The key to determine the location of the allowUserAddNotes attribute */
  public final static String WORK_ITEMS_ATTRIBUTE_ADD_NOTES = "allowUserAddNotes";

  /** The key to the defined instance title for starting a process */
  public final static String START_FORM_INSTANCE_TITLE = "instanceTitle";

  /** The key to the activity label parameter name */
  public final static String ACTIVITY_LABEL = "label";

  /** The key to the parent label parameter name */
  public final static String DEFINITION_LABEL = "parentLabel";

  /** The key to the Work Item end date parameter name */
  public final static String END_DATE = "endDate";

  /** The key to the work item instance ID parameter name */
  public final static String INSTANCE_ID = "Deleted View";

  /** The key to the work item title parameter name */
  public final static String INSTANCE_TITLE = "title";

  /** The key to the work item start date parameter name */
  public final static String START_DATE = "startDate";

  /** The key to the date modified parameter name */
  public final static String DATE_MODIFIED = "dateModified";

  /** The key to the created by parameter name */
  public final static String CREATED_BY = "createdBy";

  /** The Checkbox Operand Name.  */
  public final static String OPERAND_CHECKBOX = "Checkbox";

  /** The Currency Operand Name.  */
  public final static String OPERAND_CURRENCY = "Currency";

  /** The Database Object Operand Name.  */
  public final static String OPERAND_DATABASE_OBJECT = "Database Object";

  /** The Date Operand Name.  */
  public final static String OPERAND_DATE = "Date";

  /** The Email Operand Name.  */
  public final static String OPERAND_EMAIL = "Email";

  /** The File Operand Name.  */
  public final static String OPERAND_FILE = "File";

  /** The Long Text Operand Name.  */
  public final static String OPERAND_LONG_TEXT = "Long Text";

  /** The Numeric Operand Name.  */
  public final static String OPERAND_NUMBER = "Number";

  /** The Organizational Role Operand Name.  */
  public final static String OPERAND_ROLE = "Organizational Role";

  /** The Picklist Operand Name.  */
  public final static String OPERAND_PICKLIST = "Picklist";

  /** The Short Text Operand Name.  */
  public final static String OPERAND_SHORT_TEXT = "Short Text";

  /** The URL Operand Name.  */
  public final static String OPERAND_URL = "Url";

  /** The User Operand Name.  */
  public final static String OPERAND_USER = "User";

  /** The dynamic form display text operand */
  public final static String OPERAND_DISPLAY_TEXT = "text";

  /** The checkbox format for dynamic display */
  public final static String OPERAND_DISPLAY_CHECKBOX = "checkbox";

  /** The file format for dynamic display */
  public final static String OPERAND_DISPLAY_FILE = "file_link";

  /** The URL format for dynamic display */
  public final static String OPERAND_DISPLAY_URL = "url_link";

  /** The e mail format for dynamic display */
  public final static String OPERAND_DISPLAY_EMAIL = "email_link";

  /** The dynamic form editor format text operand */
  public final static String OPERAND_EDITOR_TEXT = "text";

  /** The text area format for dynamic editing */
  public final static String OPERAND_EDITOR_TEXTAREA = "textarea";

  /** The checkbox format for dynamic editing */
  public final static String OPERAND_EDITOR_CHECKBOX = "checkbox";

  /** The file format for dynamic editing */
  public final static String OPERAND_EDITOR_FILE = "file_browser";

  /** The date format for dynamic editing */
  public final static String OPERAND_EDITOR_DATE = "date_picker";

  /** The picklist format for dynamic editing */
  public final static String OPERAND_EDITOR_PICKLIST = "picklist";

  /** The URL format for dynamic editing */
  public final static String OPERAND_EDITOR_URL = "url_link";

}
