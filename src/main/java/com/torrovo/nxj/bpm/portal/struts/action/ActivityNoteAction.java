/*
 * Adds, edits or deletes a note on a process's notes operand, then redirects back to the activity
 * page for that process. execute checks the session and the "id" and "action" parameters, loads
 * the process through a query, switches to the root process for "_PublicNotes" scope, and hands
 * off to addNote, editNote or deleteNote. Each helper parses the operand's text as an XML element
 * whose children are the notes, changes those children, writes the pretty-printed XML back into
 * the operand and saves it through the proxy. Every error is put in the "engine.error" request
 * attribute and forwarded to "error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalConstants;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.Element;

/**
 * Handles adding, editing and removing Activity Instance notes.  
 * 
 **/
public class ActivityNoteAction extends AuthorizedAction {

    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // Get the authentication information from the session.
        Authentication auth = getUserAuthentication(request);
        
        // Ensure validity of the session.
        if (auth == null) {
            return mapping.findForward("login");
        }
        
        // First, ensure that we have a process id.
        String processId = request.getParameter("id");
        // The id is required before any engine call; an empty string is treated the same as a
        // missing parameter.
        if ((processId == null) || processId.equals("")) {
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.noProcessId.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        
        // Now, ensure that we have an action.
        String action = request.getParameter("action");
        if ((action == null) || action.equals("")) {
            String msg = Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.updateActivity.txt");
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }
        
        // Get the process object
        BPMObjectId id = new BPMObjectId(processId);
        BPMObjects objects = null;
        try {
            QueryCriteria criteria = getQueryFactory().buildCriteria(id, 1, 
                    true, false, false, false);
            objects = queryBPM(criteria, auth);
        }
        catch (BPMProxyException pe) {
            // A 410 (SC_GONE) status from the proxy is handled as an expired login, so the user is
            // sent to the login page rather than the error page.
            if (pe.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
                return mapping.findForward("login");
            }
            
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
            "error.activityAssociatedData.fmt", processId);
            PortalException pex = new PortalException(msg, pe);
            request.setAttribute("engine.error", pex);
            return mapping.findForward("error");
        }
            
        // - Ensure that we have a valid process.
        com.torrovo.nxj.bpm.engine.processMediation.Process process = objects.getProcess(id);
        // The query can succeed yet hold no process for this id, so this case is reported
        // separately from a query failure.
        if (process == null) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                    "error.processNotFound.fmt", id);
            PortalException pex = new PortalException(msg);
            request.setAttribute("engine.error", pex);
            return mapping.findForward("error");
        }
        
        // Ready to proces the request.
        String scope = request.getParameter("messageScope");
        String title = request.getParameter("noteTitle");
        String noteId = request.getParameter("noteId");
        String msg = request.getParameter("noteMessage");
        
        // A blank or whitespace-only message is replaced by the portal's placeholder constant, so
        // every note is saved with some text.
        if ((msg == null) || msg.trim().equals("")) {
            msg = PortalConstants.NO_MESSAGE;
        }
        
        // "Public" notes need to be added at the root process level.
        if (scope.equals("_PublicNotes")) {
            // The messageScope parameter is required here, since it is used without a null check.
            // Public notes are stored on the root process so that every process under that root
            // shows them.
            process = getRootProcess((process.getRootProcess()), auth);
        } 
        
        // If notes operand doesn't exist, need to create it and set list of notes.
        try {
            // Null when the process has no notes operand yet; only the "new" branch handles that
            // case.
            Operand operand = ProcessHelper.getNoteOperand(process, getProxy(auth));
            if (action.equals("new")) {
                // A first note creates the operand with this note inside it, and the title is not
                // checked on this path, unlike the other branches.
                if (operand == null) {
                    // create the operand
                    ProcessUtils.createNoteOperand(process, getProxy(auth), scope, title, msg, auth.getUserName());
                }
                else {
                    // add the note
                    // only process if title is not null
                    if ((title != null) && !title.equals("")) {
                        addNote(operand, scope, title, msg, auth);
                    }
                }
            }
            else if (action.equals("edit")) {
                // only process if title is not null
                if ((title != null) && !title.equals("")) {
                    editNote(operand, noteId, scope, title, msg, auth);
                }
            }
            else if (action.equals("delete")) {
                // only process if noteId is not null
                if (noteId != null && !noteId.equals("")) {
                    // An action other than new, edit or delete changes nothing and still redirects
                    // as if the note had been updated.
                    deleteNote(operand, noteId, auth);
                }
            }
        }
        catch (PortalException pe) {
            request.setAttribute("engine.error", pe);
            return mapping.findForward("error");
        }
            
        // We've updated the note.
        ActionForward next = mapping.findForward("activity");
        // The response has already been redirected, so execute returns null and Struts does no
        // forward of its own.
        response.sendRedirect(next.getPath() + "?id=" + processId);
         
        return null;
    }

    /**
     * Add the note to the operand. Not terribly efficient...
     * @param msgScope value of messageScope
     */
    protected void addNote(Operand operand, String msgScope, String title, String message, 
            Authentication auth) throws PortalException {
        String notesList = operand.getText();
        Element parentElement;
        // Empty operand text means there are no notes yet, so a fresh "Activity_Notes" root is
        // built instead of parsing.
        if (notesList == null) {
            // create the element text string
            parentElement = new Element("Activity_Notes");
        }
        else {
            XMLObject xmlObject = new XMLObject(notesList);
            parentElement = xmlObject.toElement();
        }
        Element noteElement = ProcessHelper.createNoteElement(msgScope, title, message, auth.getUserName());
        // Appended as the last child, so notes keep the order in which they were added.
        parentElement.addContent(noteElement);
        XMLObject xmlObject = new XMLObject(parentElement);
        operand.setText(xmlObject.prettyString());
        try {
            HashSet s = new HashSet();
            s.add(operand);
            // Only the operand is saved; the process object itself is not rewritten.
            getProxy(auth).setObjects(s);
        }
        catch (BPMProxyException bpe) {
            throw new PortalException("Could not add notes to operand ", bpe);
        }
    }
    
    /**
     * Deletes the note from the operand. Not terribly efficient...
     */
    protected void deleteNote(Operand operand, String noteId,
            Authentication auth) throws PortalException {
        // Each child is matched on its "id" attribute, and only the first match is removed and
        // saved. When no child matches, nothing is saved and no error is raised.
        String notesList = operand.getText();
        XMLObject xmlObject = new XMLObject(notesList);
        Element parentElement = xmlObject.toElement();
        List activity_notes = parentElement.getChildren();
        Iterator itr = activity_notes.iterator();
        while (itr.hasNext()) {
            Element note = (Element) itr.next();
            String id = note.getAttributeValue("id");
            if ((id != null) && id.equals(noteId)) {
                if (parentElement.removeContent(note)) {
                    xmlObject = new XMLObject(parentElement);
                    operand.setText(xmlObject.prettyString());
                    try {
                        HashSet s = new HashSet();
                        s.add(operand);
                        getProxy(auth).setObjects(s);
                    }
                    catch (BPMProxyException bpe) {
                        throw new PortalException("Could not add notes to operand ", bpe);
                    }
                    // The loop stops right after the parent's children have changed under the
                    // iterator, so the iterator is never advanced again.
                    break;
                }
                else {
                    throw new PortalException("Unable to remove note with id " + noteId);
                }
            }
        }
    }

    /**
     * Edit an existing note on the operand. Not terribly efficient...
     */
    public void editNote(Operand operand, String noteId, String msgScope, String title, 
            String message, Authentication auth) throws PortalException {
        // Editing removes the matching note and appends a freshly built one, so an edited note
        // moves to the end of the list. A missing id or a failed removal leaves the operand
        // unsaved without any error.
        String notesList = operand.getText();
        XMLObject xmlObject = new XMLObject(notesList);
        Element parentElement = xmlObject.toElement();
        List activity_notes = parentElement.getChildren();
        Iterator itr = activity_notes.iterator();
        while (itr.hasNext()) {
            Element note = (Element) itr.next();
            String id = note.getAttributeValue("id");
            if ((id != null) && id.equals(noteId)) {
                if (parentElement.removeContent(note)) {
                    Element noteElement = ProcessHelper.createNoteElement(msgScope, title, message, auth.getUserName());
                    parentElement.addContent(noteElement);
                    xmlObject = new XMLObject(parentElement);
                    operand.setText(xmlObject.prettyString());
                    try {
                        HashSet s = new HashSet();
                        s.add(operand);
                        getProxy(auth).setObjects(s);
                    }
                    catch (BPMProxyException bpe) {
                        throw new PortalException("ActivityNoteAction: Could not edit notes to operand ", bpe);
                    }
                    // As in deleteNote, stopping here keeps the iterator from being advanced after
                    // the children list has changed.
                    break;
                }
            }
        }
    }
}
