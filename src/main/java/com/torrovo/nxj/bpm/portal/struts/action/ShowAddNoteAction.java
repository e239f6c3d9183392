/*
 * Prepares the note form for a process. execute loads the process named by the "id" parameter,
 * records the state and id of its root in a ProcessContentBean, and forwards to "noteAddForm".
 * When "action" is "edit", it also fetches the notes operand, from the root process for public
 * notes or from the process itself otherwise. createNoteContentBean parses that operand's XML to
 * fill a NoteContentBean for the note given by "noteId". Missing ids, unknown processes and engine
 * failures go to "error"; a 410 Gone response goes to "login".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.NoteContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jdom.Element;

/**
 * Show message add action handler
 *
 */
public class ShowAddNoteAction extends AuthorizedAction
{
    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
            throws Exception
    {
        Authentication auth = getUserAuthentication(request);

        if (auth == null) {
            return mapping.findForward("login");
        }

        String processId = request.getParameter("id");
        String action = request.getParameter("action");
        String scope = null;
        String noteId = null;

        if ((processId == null) || processId.equals("")) {
            String msg = Localizer.localize(PortalLocale.getInstance(),
                                            "BPMPortalErrors", "error.noProcessId.txt");
            request.setAttribute("engine.error", new PortalException(msg));

            return mapping.findForward("error");
        }

        BPMObjectId roId = new BPMObjectId(processId);
        BPMObjects objects = null;

        try {

            QueryCriteria criteria =
                getQueryFactory().buildCriteria(roId, 1, true, false,
                                                false, false);
            objects = queryBPM(criteria, auth);
        } catch (BPMProxyException e) {
        	// 410 Gone from the engine sends the user to login; any other engine failure becomes a
        	// localized error page.
        	if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE) {
                return mapping.findForward("login");
            } else {
                String msg = Localizer.localize(PortalLocale.getInstance(),
                            "BPMPortalErrors", "error.getActivityData.txt");
                request.setAttribute("engine.error", new PortalException(msg, e));

                return mapping.findForward("error");
            }
        }

        com.torrovo.nxj.bpm.engine.processMediation.Process process = objects.getProcess(roId);

        if (process == null) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                      "BPMPortalErrors",
                                                      "error.getObject.fmt",
                                                      Localizer.localizeWithParams(
                                                              PortalLocale.getInstance(),
                                                              "BPMPortalErrors",
                                                              "label.process.txt", processId));
            request.setAttribute("engine.error", new PortalException(msg));

            return mapping.findForward("error");
        }

        ProcessContentBean processBean = new ProcessContentBean(process);

        // get the parent process id and state

        com.torrovo.nxj.bpm.engine.processMediation.Process parent = getRootProcess(process.getRootProcess(), auth);
        // The parent is resolved from the process's root process, and both its state and id go
        // into the bean.
        processBean.setParentState(parent.getState());
        processBean.setParentId(parent.getId());

        // Comparing with the literal first also copes with a missing action parameter, which shows
        // an empty add form with no noteContentBean attribute.
        if ("edit".equals(action)) {
            scope = request.getParameter("messageScope");
            noteId = request.getParameter("noteId");

            // public notes are kept on the root process
            if ("_PublicNotes".equals(scope)) {
                // process is reassigned, so the note operand is read from the root while
                // processBean still describes the requested process.
                process = getRootProcess(process.getRootProcess(), auth);
            }

            Operand operand = ProcessHelper.getNoteOperand(process, getProxy(auth));
            // ncb is null when the operand holds no text, and is then stored as null.
            NoteContentBean ncb = createNoteContentBean(operand, noteId);
            request.setAttribute("noteContentBean", ncb);
        }

        request.setAttribute("processBean", processBean);

        return mapping.findForward("noteAddForm");
    }

    /**
     * Parses the operand text as an XML document whose root element's children are notes. Fields
     * are copied from the first note whose "id" attribute equals noteId. Returns null only when
     * the operand has no text; if noteId is null or matches no note, an empty bean with no fields
     * set is returned.
     */
    public NoteContentBean createNoteContentBean(Operand operand, String noteId) {
        // converting string to xml
        NoteContentBean ncb = new NoteContentBean();

        String notesList = operand.getText();

        if (notesList == null) {
            return null;
        }

        XMLObject xmlObject = new XMLObject(notesList);
        Element parentElement = xmlObject.toElement();

        List notes = parentElement.getChildren();
        Iterator itr = notes.iterator();

        while (itr.hasNext()) {
            Element note = (Element) itr.next();
            String tempNoteId = note.getAttributeValue("id");

            // noteId is checked for null first, so a null noteId never matches, not even a note
            // without an id attribute.
            if ((noteId != null) && noteId.equals(tempNoteId)) {
                List noteElements = note.getChildren();
                Iterator itrElements = noteElements.iterator();

                while (itrElements.hasNext()) {
                    Element noteElement = (Element) itrElements.next();
                    String elementName = noteElement.getName();
                    String tempText = noteElement.getText();
                    boolean elementNameNotNull = (elementName != null);

                    // Only author, date, message, title and scope children are copied; any other
                    // element is ignored, and a repeated element overwrites the earlier value.
                    if (elementNameNotNull && elementName.equals("author")) {
                        ncb.setAuthor(tempText);
                    } else if (elementNameNotNull && elementName.equals("date")) {
                        // The date is passed through ProcessHelper.applyDateFormat rather than
                        // copied as it stands in the XML.
                        ncb.setDate(ProcessHelper.applyDateFormat(tempText));
                    } else if (elementNameNotNull && elementName.equals("message")) {
                        ncb.setMessage(tempText);
                    } else if (elementNameNotNull && elementName.equals("title")) {
                        ncb.setTitle(tempText);
                    } else if (elementNameNotNull && elementName.equals("scope")) {
                        ncb.setScope(tempText);
                    }

                    // The id is set inside the child loop, so a matching note with no child
                    // elements leaves the bean's id unset.
                    ncb.setId(noteId);
                }

                // Only the first matching note is read; later notes with the same id are skipped.
                break;
            }
        }

        return ncb;
    }
}
