package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalConstants;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.ActionUtil;
import com.torrovo.nxj.bpm.portal.util.PortalEmailModule;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.Element;

/**
 * <p>
 * Implements the acceptance, decline or transfer of an activity.
 * </p>
 * 
 */
public class ApplyTransferAction extends AuthorizedAction {

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
   *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    HttpServletResponse response) throws Exception {

    // get the authentication
    Authentication auth = getUserAuthentication(request);

    if (auth == null) {
      return (mapping.findForward("login"));
    }

    String action = ActionUtil.getParameter(request, "decision");
    String actionMessage = ProcessHelper.trimNotNull(ActionUtil.getParameter(request, "action_message"));

    String processId = ProcessHelper.trimNotNull(request.getParameter("processId"));
    String transferee = ProcessHelper.trimNotNull(ActionUtil.getParameter(request, "transferee"));
    String transferrer = ProcessHelper.trimNotNull(ActionUtil.getParameter(request, "transferrer"));
    // the logged-in user answers a transfer as its transferee and takes the other steps as its transferrer
    if (PortalConstants.DELEGATION_ACCEPT.equals(action) || PortalConstants.DELEGATION_DECLINE.equals(action)) {
      transferee = auth.getUserName();
    }
    else {
      transferrer = auth.getUserName();
    }

    //Check valid user id on requestform
    if ("request".equals(action)) {
      // On an unknown transferee the transfer form is shown again. The rejected id is passed in
      // "isValid" so the form can display it.
      PortalEmailModule pem = PortalEmailModule.getInstance();
      if (!pem.checkUserId(transferee)) {
        String transferType = "Transfer";
        request.setAttribute("id", processId);
        request.setAttribute("isValid", transferee);
        request.setAttribute("transferType", transferType);
        return (mapping.findForward("transferForm"));
      }
    }
    String message = ProcessHelper.trimNotNull(ActionUtil.getParameter(request, "message"));
    String notify = ProcessHelper.trimNotNull(ActionUtil.getParameter(request, "notify"));

    // check if we have the proper input
    if (processId != null && !processId.equals("")) {
      // Only "acknowledge" may go without a transferee. For accept and decline the transferee is
      // the logged-in user.
      if (!"acknowledge".equals(action) && (transferee == null || transferee.length() == 0)) {
        String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
          "error.noObjectSpecified.fmt", Localizer.localize(PortalLocale
              .getInstance(), "BPMPortalErrors", "label.transferee.txt"));
        request.setAttribute("engine.error", new PortalException(msg));
        return (mapping.findForward("error"));
      }

      // Accept and decline do not need a transferrer. For every other action it is the logged-in
      // user's name, so this check only fails when that name is empty.
      if (!PortalConstants.DELEGATION_DECLINE.equals(action) && !PortalConstants.DELEGATION_ACCEPT.equals(action)
        && (transferrer == null || transferrer.length() == 0)) {
        String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
          "error.noObjectSpecified.fmt", Localizer.localize(PortalLocale
              .getInstance(), "BPMPortalErrors", "label.transferer.txt"));
        request.setAttribute("engine.error", new PortalException(msg));
        return (mapping.findForward("error"));
      }

      // The action is checked after the transferee and transferrer checks. A request with no
      // decision therefore fails on those checks first.
      if (action == null || action.length() == 0) {
        // a required parameter was not found
        String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
          "error.noObjectSpecified.fmt", Localizer.localize(PortalLocale
              .getInstance(), "BPMPortalErrors", "label.action.txt"));
        request.setAttribute("engine.error", new PortalException(msg));
        return (mapping.findForward("error"));
      }

      // get the Process data object
      Process data = null;
      try {
        data = (Process) getProxy(auth).get(new BPMObjectId(processId));

      }
      catch (BPMProxyException e) {
        String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
          "error.getProcessData.fmt", processId);
        request.setAttribute("engine.error", new PortalException(msg, e));
        return (mapping.findForward("error"));
      }

      // closeWindow is the default result. An accept redirects to the activity page and returns
      // null so Struts does not forward as well. Acknowledge returns early and never reaches the
      // notification below.
      ActionForward next = mapping.findForward("closeWindow");
      try {
        if ("request".equals(action)) {
          transferRequest(auth, data, message, transferrer, transferee);
        }
        else if (PortalConstants.DELEGATION_ACCEPT.equals(action)) {
          transferAccept(auth, data, actionMessage, transferee, transferrer);
          // The process id is URL-encoded before it is added to the query string.
          response.sendRedirect(mapping.findForward("activity").getPath() + "?id="
            + URLEncoder.encode(processId));
          next = null;
        }
        else if (PortalConstants.DELEGATION_DECLINE.equals(action)) {
          transferDecline(auth, data, actionMessage, transferee);
        }
        else if ("acknowledge".equals(action)) {
          transferAcknowledge(auth, data, transferrer);
          return next;
        }
      }
      catch (PortalException pe) {
        request.setAttribute("engine.error", pe);
        return (mapping.findForward("error"));
      }
      // Mail goes out only for "request" and accept. For decline no recipient is set, so nothing
      // is sent.
      if ("notify".equals(notify)) {

        String subject = null;
        String to = null;
        String from = null;
        String emailMessage = null;
        // The date is used only in the acceptance message.
        String date = ProcessHelper.getDateDefaultFormat().format(new Date());

        if ("request".equals(action)) {
          subject = "Transfer nofication: " + data.getLabel() + " was transfered to you.";
          to = transferee;
          from = transferrer;
          emailMessage = from + " has transfered the activity " + data.getLabel()
            + " to you. Please access BPM's Process Manager for further information.";
        }
        else if (PortalConstants.DELEGATION_ACCEPT.equals(action)) {
          subject = "Transfer nofication: " + data.getLabel() + " was accepted.";
          to = transferrer;
          from = transferee;
          emailMessage = transferee + " notifies you that he/she has accepted "
            + " the activity at " + date + ". ";
        }
        PortalEmailModule pem = PortalEmailModule.getInstance();
        if (to != null) {
          pem.sendNotification(to, from, subject, emailMessage);
        }
      }
      return (next);
    }
    else {
      // a required parameter was not found
      String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
        "error.noObjectId.fmt", Localizer.localize(PortalLocale.getInstance(),
          "BPMPortalErrors", "label.process.txt"));
      request.setAttribute("engine.error", new PortalException(msg));
      return (mapping.findForward("error"));
    }
  }

  /**
   * Utility method to add a note object to the given Process. If a Activity_Notes object already
   * exists, it will be updated.
   * 
   * @param auth
   *          the authentication object
   * @param data
   *          the Process data object to be modified
   * @param transferor
   *          the author of a transfer notification note
   * @param transferee
   *          the id of the entity the activity is transferred to
   * @param message
   *          the note body
   * @param identifier
   *          selects the kind of note (notification, accept or decline)
   * @throws PortalException
   */
  protected void addNotes(Authentication auth, Process data,
    String transferor, String transferee, String message,
    String identifier) throws PortalException {

    String title = "";
    String notesAuthor = "";

    // An identifier that matches none of the three kinds leaves the title and author empty.
    if (identifier.equals("notification")) {
      title = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalResources",
        "info.activityTransferred.fmt", data.getLabel(), transferee);
      notesAuthor = transferor;
    }
    if (identifier.equals(PortalConstants.DELEGATION_ACCEPT)) {
      title = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalResources",
        "info.transferredActivityAccepted.fmt", data.getLabel(), transferee);
      notesAuthor = transferee;

    }
    if (identifier.equals(PortalConstants.DELEGATION_DECLINE)) {
      title = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalResources",
        "info.transferredActivityDeclined.fmt", data.getLabel(), transferee);
      notesAuthor = transferee;
    }
    //Note needs to be updated in the parent process and not in Subprocessname.
    data = getRootProcess(data, auth);

    // see if we have an existing notes operand
    Operand operand = ProcessHelper.getNoteOperand(data, getProxy(auth));

    // A newly created note operand is credited to the logged-in user, not to notesAuthor.
    if (operand == null) {

      // need to create a default note
      ProcessUtils.createNoteOperand(data, this.getProxy(auth), "_PublicNotes", title,
        message, auth.getUserName());
    }
    else {
      String notesList = operand.getText();
      Element root;

      // If the operand has no text yet, a new Activity_Notes root is started.
      if (notesList == null) {
        root = new Element("Activity_Notes");
      }
      else {
        XMLObject xmlObject = new XMLObject(notesList);
        root = xmlObject.toElement();
      }
      // append the new note
      Element note = ProcessHelper.createNoteElement("_PublicNotes", title, message,
        notesAuthor);
      root.addContent(note);

      // build a new operand and update the Process object
      XMLObject xmlObject = new XMLObject(root);
      // The whole note list is rewritten, with the new note appended at the end.
      operand.setText(xmlObject.prettyString());
      try {
        Set s = new HashSet();
        s.add(operand);
        this.getProxy(auth).setObjects(s);
      }
      catch (BPMProxyException e) {
        throw new PortalException("Could not add notes to process ", e);
      }

    }
  }

  /**
   * Records the transfer details on a status. Existing values under these keys are replaced.
   */
  protected void addTransferMetaData(Status s, String message, String transferor,
    String transferee) {
    s.putAttribute("message", message);
    s.putAttribute("transferor", transferor);
    s.putAttribute("transferee", transferee);
  }

  /**
   * Used when a transfer is accepted.
   * 
   * @param auth
   *          the authentication object
   * @param data
   *          the Process data object to be modified
   * @param accept
   *          the acceptance message
   * @throws PortalException
   */
  protected void transferAccept(Authentication auth, Process data, String accept, String transferee,
    String transferrer) throws PortalException {
    ACE newParticipant = new ACE(3, transferee, "Initiative Participant");
    ACE oldTransferee = new ACE(3, transferee, "Transferee Participant");
    ACE currentTransferor = new ACE(3, transferrer, "Transferor Participant");

    ACL acl = data.getACL();

    // Both entries must be present. The first missing one aborts the acceptance before anything is
    // stored.
    if (!acl.remove(oldTransferee)) {
      throw new PortalException(Localizer.localizeWithParams(PortalLocale
        .getInstance(), "BPMPortalErrors", "error.noAce.fmt", oldTransferee));
    }
    if (!acl.remove(currentTransferor)) {
      throw new PortalException(Localizer.localizeWithParams(PortalLocale
        .getInstance(), "BPMPortalErrors", "error.noAce.fmt", currentTransferor));
    }

    if (!acl.hasACE(newParticipant)) {
      acl.add(newParticipant);
    }

    BPMObjectId pRoId = new BPMObjectId(data.getId());
    // remove the Transfer Requested status from the Process
    Set statusSet = data.getCurrentStatuses();
    // Only the first "_Transfer Requested" status is handled. Non-matching statuses hit continue,
    // so they never reach the break. The ACL edits above are stored only here. If no such status
    // exists, they are never saved, but the acceptance note is still added.
    for (Iterator i = statusSet.iterator(); i.hasNext();) {
      BPMObjectId sRoid = (BPMObjectId) i.next();
      try {
        Status sData = (Status) getProxy(auth).get(sRoid);
        if (!"_Transfer Requested".equals(sData.getLabel())) {
          continue;
        }
        data.removeCurrentStatus(sRoid);
        Set s = new HashSet();
        s.add(data);

        getProxy(auth).setObjects(s);
        getProxy(auth).setACLOnObject(pRoId, acl, Process.class);
      }
      catch (BPMProxyException bpe) {

        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.getProcessData.fmt", data.getId()), bpe);
      }
      break;
    }

    addNotes(auth, data, transferrer, transferee, accept, PortalConstants.DELEGATION_ACCEPT);
  }

  protected void transferAcknowledge(Authentication auth, Process data, String transferrer)
    throws PortalException {

    String processId = data.getId();
    BPMObjectId pRoId = new BPMObjectId(processId);
    Set statusSet = data.getCurrentStatuses();
    ACE aceTransferee = null;
    for (Iterator i = statusSet.iterator(); i.hasNext();) {
      BPMObjectId sRoid = (BPMObjectId) i.next();
      String sLabel = null;
      try {
        Status sData = (Status) getProxy(auth).get(sRoid);
        sLabel = sData.getLabel();
        // Only the first status labelled Accepted or Declined is processed, and the loop breaks
        // after it. If neither exists, nothing changes. Unlike the other transfer steps, no note
        // is written.
        if (!sLabel.equals("_Transfer Accepted") && !sLabel.equals("_Transfer Declined")) {
          continue;
        }
        ACL acl = data.getACL(); // retrieve the ACL record
        ACE aceTransferrer;
        aceTransferee = null;
        if (sLabel.equals("_Transfer Accepted")) {
          aceTransferrer = new ACE(3, transferrer, "Transferor Participant");
          if (!acl.remove(aceTransferrer)) {
            throw new PortalException(Localizer.localizeWithParams(PortalLocale
              .getInstance(), "BPMPortalErrors", "error.noAceTransferer.fmt", aceTransferrer));
          }
        }
        else if (sLabel.equals("_Transfer Declined")) {
          // After a decline the transferrer gets the Initiative Participant entry back. After an
          // acceptance it only loses its Transferor entry.
          aceTransferee = new ACE(3, transferrer, "Initiative Participant");
          aceTransferrer = new ACE(3, transferrer, "Transferor Participant");
          if (!acl.remove(aceTransferrer)) {
            throw new PortalException(Localizer.localizeWithParams(PortalLocale
              .getInstance(), "BPMPortalErrors", "error.noAceTransferer.fmt", aceTransferrer));
          }
          if (!acl.hasACE(aceTransferee)) {
            acl.add(aceTransferee);
          }
        }
        data.removeCurrentStatus(sRoid);
        Set s = new HashSet();
        s.add(data);

        getProxy(auth).setObjects(s);
        getProxy(auth).setACLOnObject(pRoId, acl, Process.class);

      }
      catch (BPMProxyException bpe) {

        // sLabel is still null here if fetching the status failed, and the message then carries
        // that null.
        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.statusAndAceUpdateInDelegate.fmt", sLabel,
          sRoid.getId()), bpe);
      }
      break;
    }
  }

  /**
   * Used when a transfer is declined.
   * 
   * @param auth
   *          the authentication object
   * @param data
   *          the Process data object to be modified
   * @param decline
   *          the decline reason
   * @throws PortalException
   */
  protected void transferDecline(Authentication auth, Process data, String decline,
    String transferee) throws PortalException {
    // The transferee entry is removed before the status lookup. If it is missing, the decline
    // fails without any change being stored.
    ACE aceTransferee = new ACE(3, transferee, "Transferee Participant");
    ACL acl = data.getACL(); // retrieve the ACL record

    if (!acl.remove(aceTransferee)) {
      throw new PortalException(Localizer.localizeWithParams(PortalLocale
        .getInstance(), "BPMPortalErrors", "error.noAce.fmt", aceTransferee));
    }

    BPMObjectId pRoId = new BPMObjectId(data.getId());
    // modify the _Transfer Requested status
    Set statusSet = data.getCurrentStatuses();
    for (Iterator i = statusSet.iterator(); i.hasNext();) {
      BPMObjectId sRoid = (BPMObjectId) i.next();
      try {
        Status sData = (Status) getProxy(auth).get(sRoid);
        if (!"_Transfer Requested".equals(sData.getLabel())) {
          continue;
        }
        // The NO_MESSAGE default is applied only when a "_Transfer Requested" status is found.
        // Otherwise addNotes below receives the decline text exactly as it was passed in, which
        // may be empty.
        if (decline == null || decline.length() == 0) {
          decline = PortalConstants.NO_MESSAGE;
        }
        sData.putAttribute("declineMessage", decline);
        // The status stays on the process under the new label, together with its declineMessage.
        // transferAcknowledge later looks for it by this label, and transferRequest can reuse it.
        sData.setLabel("_Transfer Declined");

        Set s = new HashSet();
        s.add(sData);
        getProxy(auth).setObjects(s);
        getProxy(auth).setACLOnObject(pRoId, acl, Process.class);
      }
      catch (BPMProxyException bpe) {

        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.getProcessData.fmt", data.getId()), bpe);
      }
      break;

    }
    // No transferor is passed here, because the decline note is credited to the transferee.
    addNotes(auth, data, null, transferee, decline, PortalConstants.DELEGATION_DECLINE);
  }

  /**
   * Used when a transfer is requested.
   * 
   * @param auth
   *          the authentication object
   * @param data
   *          the Process data object to be modified
   * @param message
   *          the note body
   * @param transferrer
   *          the id of the entity that is transferring
   * @param transferee
   *          the id of the entity the activity is transferred to
   * @throws PortalException
   */
  protected void transferRequest(Authentication auth, Process data, String message,
    String transferrer, String transferee) throws PortalException {
    // The transferrer gives up its Initiative role and any Delegator role. Entries from an earlier
    // transfer in the opposite direction are also cleared: transferrer as transferee, and
    // transferee as transferor.
    ACE aceTransferrer = new ACE(3, transferrer, "Initiative Participant");
    ACE successorTransferer = new ACE(3, transferrer,
      "Transferor Participant");
    ACE newTransferee = new ACE(3, transferee, "Transferee Participant");
    ACE tempTransferee = new ACE(3, transferrer, "Transferee Participant");
    ACE tempTransferrer = new ACE(3, transferee, "Transferor Participant");
    ACE tempDelegator = new ACE(3, transferrer, "Delegator Participant");

    ACL acl = data.getACL(); // retrieve the ACL record

    // Each loop removes every copy of the entry, since one ACL may hold it more than once. The
    // check on remove also ends the loop with an error if hasACE keeps reporting an entry that
    // remove cannot take out, so the loop cannot spin forever.
    while (acl.hasACE(aceTransferrer)) {
      if (!acl.remove(aceTransferrer)) {
        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.noAce.fmt", aceTransferrer));
      }
    }

    while (acl.hasACE(tempTransferee)) {
      if (!acl.remove(tempTransferee)) {
        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.noAce.fmt", tempTransferee));
      }
    }
    while (acl.hasACE(tempTransferrer)) {
      if (!acl.remove(tempTransferrer)) {
        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.noAce.fmt", tempTransferrer));
      }
    }
    while (acl.hasACE(tempDelegator)) {
      if (!acl.remove(tempDelegator)) {
        throw new PortalException(Localizer.localizeWithParams(PortalLocale
          .getInstance(), "BPMPortalErrors", "error.noAce.fmt", tempDelegator));
      }
    }
    // Adding only when absent keeps a single copy of each new role.
    if (!acl.hasACE(successorTransferer)) {
      acl.add(successorTransferer);
    }
    if (!acl.hasACE(newTransferee)) {
      acl.add(newTransferee);
    }
    try {

      // An existing transfer status is reused in this order: Declined, then Accepted, then
      // Requested. It is relabelled to "_Transfer Requested", so a repeated transfer keeps one
      // transfer status on the process. A new Status is created only when none of the three
      // exists.
      Status sData = ProcessUtils
        .getStatus(data, getProxy(auth), "_Transfer Declined");

      if (sData == null) {
        //look to the 'Transfer Accepted' object
        sData = ProcessUtils.getStatus(data, getProxy(auth), "_Transfer Accepted");

      }
      if (sData == null) {
        //look to the 'Transfer Requested' object
        sData = ProcessUtils.getStatus(data, getProxy(auth), "_Transfer Requested");
      }

      BPMObjectId pRoId = new BPMObjectId(data.getId());
      Set sAdds = new HashSet();

      // The same defaulted message is stored on the status and used as the note body.
      if (message == null || message.length() == 0) {
        message = PortalConstants.NO_MESSAGE;
      }
      if (sData != null) {

        sData.setLabel("_Transfer Requested");
        // On a reused status this overwrites the message, transferor and transferee left by the
        // previous transfer.
        addTransferMetaData(sData, message, transferrer, transferee);
        sAdds.add(sData);
        getProxy(auth).setObjects(sAdds);
      }
      else {
        sData = new Status();
        sData.setLabel("_Transfer Requested");
        sData.setProcess(pRoId);
        addTransferMetaData(sData, message, transferrer, transferee);
        sAdds.add(sData);
        getProxy(auth).createObjects(sAdds);
      }
      // The status is linked to the process by label path, so the label set above must already be
      // "_Transfer Requested".
      getProxy(auth).addStatusToProcess(new LabelPath(pRoId, "."),
        new LabelPath(pRoId, "./" + sData.getLabel()));
      // The ACL is stored only after the status has been written. A proxy failure on the status
      // leaves the ACL unsaved.
      getProxy(auth).setACLOnObject(pRoId, acl, Process.class);
    }
    catch (BPMProxyException bpe) {
      throw new PortalException(Localizer.localizeWithParams(PortalLocale
        .getInstance(), "BPMPortalErrors", "error.updateProcessData.fmt", data.getId()), bpe);
    }

    addNotes(auth, data, transferrer, transferee, message, "notification");
  }
}
