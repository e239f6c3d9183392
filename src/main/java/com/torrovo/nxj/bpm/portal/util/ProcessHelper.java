package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.attachments.AttachmentException;
import com.torrovo.nxj.bpm.attachments.AttachmentHandle;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.PortalConstants;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.reports.util.ReportBeanHelper;
import com.torrovo.nxj.bpm.reports.util.ReportDateFormatter;
import com.torrovo.nxj.bpm.util.UniqueId;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import org.jdom.Element;

/**
 * Helpers shared by the actions and the bean factories: dates, notes,
 * operand look-ups, attachments, operand editors and sort keys.
 */
public class ProcessHelper
{
    /** the date format of the portal's pages */
    private static final String DISPLAY_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    public static String trimNotNull(String value)
    {
        return ReportBeanHelper.trimNotNull(value);
    }

    /**
     * @return the format of the dates the engine and the notes store
     */
    public static SimpleDateFormat getDateDefaultFormat()
    {
        return ReportDateFormatter.getDateDefaultFormat();
    }

    /**
     * @return the format of the dates the portal shows, which applyDateFormat writes
     */
    public static SimpleDateFormat getDateParseFormat()
    {
        return ReportDateFormatter.createSimpleDateFormat(DISPLAY_DATE_FORMAT, new PortalProperties().getTimeZone());
    }

    public static String applyDateFormat(Date date)
    {
        return getDateParseFormat().format(date);
    }

    /**
     * @param date a date in the stored format
     * @return the date for display, or the text as it is when it is no stored date
     */
    public static String applyDateFormat(String date)
    {
        try
        {
            return applyDateFormat(getDateDefaultFormat().parse(date));
        }
        catch (ParseException e)
        {
            return date;
        }
    }

    /**
     * @return a new note, dated now
     */
    public static Element createNoteElement(String scope, String title, String message, String author)
    {
        Element note = new Element(PortalConstants.NOTE_ELEMENT);
        note.setAttribute(PortalConstants.NOTE_ID, UniqueId.getId());
        note.addContent(new Element(PortalConstants.NOTE_AUTHOR).setText(author));
        note.addContent(new Element(PortalConstants.NOTE_DATE).setText(getDateDefaultFormat().format(new Date())));
        note.addContent(new Element(PortalConstants.NOTE_MESSAGE).setText(message));
        note.addContent(new Element(PortalConstants.NOTE_TITLE).setText(title));
        note.addContent(new Element(PortalConstants.NOTE_SCOPE).setText(scope));
        return note;
    }

    /**
     * @return the notes operand of the process, or null when it has none yet
     */
    public static Operand getNoteOperand(Process p, BPMProxy proxy) throws PortalException
    {
        try
        {
            return (Operand)proxy.get(new LabelPath("operand://" + p.getId() + "/" + PortalConstants.NOTES_OPERAND));
        }
        catch (BPMProxyException e)
        {
            if (e.getResponseCodeNbr() == 404)
            {
                return null;
            }
            throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                "error.activityAssociatedData.fmt", p.getId()), e);
        }
        catch (LabelPathFormatException e)
        {
            throw new PortalException(e.getMessage(), e);
        }
    }

    /**
     * @param objects queried processes with their operands
     * @param path the operand, below the root process of objects
     * @return the operand's value, or null when objects do not hold it
     */
    public static String getOperandValue(BPMObjects objects, LabelPath path)
    {
        String[] labels = path.getLabelArray();
        Process p = null;
        for (Iterator i = objects.getProcesses().iterator(); i.hasNext() && p == null;)
        {
            Process candidate = (Process)i.next();
            p = candidate.getParent() == null ? candidate : null;
        }
        for (int level = 0; p != null && level < labels.length - 1; level++)
        {
            Process child = null;
            for (Iterator i = objects.getProcesses().iterator(); i.hasNext() && child == null;)
            {
                Process candidate = (Process)i.next();
                child = new BPMObjectId(p.getId()).equals(candidate.getParent())
                    && labels[level].equals(candidate.getLabel()) ? candidate : null;
            }
            p = child;
        }
        Operand operand = objects.getOperand(p, labels[labels.length - 1]);
        return operand == null ? null : operand.getText();
    }

    public static Attachment getAttachment(String handle) throws PortalException
    {
        try
        {
            return AttachmentUtils.getAttachmentModule().getAttachment(new AttachmentHandle(handle));
        }
        catch (AttachmentException e)
        {
            throw new PortalException(Localizer.localizeWithParams(PortalLocale.getInstance(), "BPMPortalErrors",
                "error.getAttachment.fmt", handle), e);
        }
    }

    /**
     * @param handle the value of a file operand
     * @return the name of the attached file, or "" when there is none
     */
    public static String getAttachmentFilename(String handle) throws PortalException
    {
        Attachment attachment = trimNotNull(handle).length() == 0 ? null : getAttachment(handle);
        if (attachment == null || attachment.getTitle() == null)
        {
            return "";
        }
        String title = attachment.getTitle();
        return title.substring(Math.max(title.lastIndexOf('/'), title.lastIndexOf('\\')) + 1);
    }

    /**
     * @return the editor of a data type on the portal's forms
     */
    public static String getEditorType(String dataType)
    {
        if (PortalConstants.OPERAND_CHECKBOX.equals(dataType))
            return PortalConstants.OPERAND_EDITOR_CHECKBOX;
        if (PortalConstants.OPERAND_DATE.equals(dataType))
            return PortalConstants.OPERAND_EDITOR_DATE;
        if (PortalConstants.OPERAND_FILE.equals(dataType))
            return PortalConstants.OPERAND_EDITOR_FILE;
        if (PortalConstants.OPERAND_LONG_TEXT.equals(dataType))
            return PortalConstants.OPERAND_EDITOR_TEXTAREA;
        if (PortalConstants.OPERAND_PICKLIST.equals(dataType))
            return PortalConstants.OPERAND_EDITOR_PICKLIST;
        if (PortalConstants.OPERAND_URL.equals(dataType))
            return PortalConstants.OPERAND_EDITOR_URL;
        return PortalConstants.OPERAND_EDITOR_TEXT;
    }

    /**
     * @return how the portal shows a value of a data type
     */
    public static String getDisplayType(String dataType)
    {
        if (PortalConstants.OPERAND_CHECKBOX.equals(dataType))
            return PortalConstants.OPERAND_DISPLAY_CHECKBOX;
        if (PortalConstants.OPERAND_FILE.equals(dataType))
            return PortalConstants.OPERAND_DISPLAY_FILE;
        if (PortalConstants.OPERAND_URL.equals(dataType))
            return PortalConstants.OPERAND_DISPLAY_URL;
        if (PortalConstants.OPERAND_EMAIL.equals(dataType))
            return PortalConstants.OPERAND_DISPLAY_EMAIL;
        return PortalConstants.OPERAND_DISPLAY_TEXT;
    }

    /**
     * @return "Root/A/B" as "/A/B"; null stays null
     */
    public static String removeRootLabelFromPath(String path)
    {
        if (path == null || path.startsWith("/"))
        {
            return path;
        }
        int slash = path.indexOf('/');
        return slash < 0 ? "/" : path.substring(slash);
    }

    /**
     * @param sortBy a property of ProcessContentBean
     * @return the engine's sort key for it
     */
    public static String setQueryCriteriaToSort(String sortBy)
    {
        return setBeanVariableToSort(sortBy);
    }

    /**
     * @param sortBy a property of ProcessContentBean
     * @return the engine's worklist sort key for it
     */
    public static String setBeanVariableToSort(String sortBy)
    {
        if ("label".equals(sortBy) || "title".equals(sortBy) || "parentLabel".equals(sortBy)
            || "endDate".equals(sortBy) || "dateModified".equals(sortBy))
        {
            return sortBy;
        }
        return "startDate";
    }

    /**
     * @return the root process of the process
     */
    public static Process getRootProcess(Process process, BPMProxy proxy) throws PortalException
    {
        BPMObjectId ropId = process.getRootProcess();
        if (ropId != null && ropId.getId().equals(process.getId()))
        {
            return process;
        }
        try
        {
            return (Process)proxy.get(ropId);
        }
        catch (BPMProxyException e)
        {
            throw new PortalException(
                Localizer.localizeWithParams(
                    PortalLocale.getInstance(),
                    "BPMPortalErrors",
                    "error.getRootProcess.fmt",
                    process.getId()),
                e);
        }
    }
}
