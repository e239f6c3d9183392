/*
 * Streams a stored attachment file to the browser as a download. execute looks up the Attachment
 * for the "id" parameter via ProcessHelper and hands it to sendAttachment, which locates the file
 * under the attachment directory and copies it into the response. Because the body is written
 * directly, a successful call returns a null forward. Validation and I/O failures become a
 * localized PortalException under "engine.error" and are forwarded to "error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowAttachmentAction extends AuthorizedAction {
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm actionform,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        Authentication auth = getUserAuthentication(request);

        if (auth == null) {
            return mapping.findForward("login");
        }

        String id = request.getParameter("id");

        if ((id == null) || id.equals("")) {
            String msg =
                    Localizer.localize(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.attachmentNotSelected.txt"
                    );

            request.setAttribute("engine.error", new PortalException(msg));

            return mapping.findForward("error");
        }

        try {
            // A null result means no attachment is known for this id, which is reported with the
            // id in the message.
            Attachment attachment = ProcessHelper.getAttachment(id);

            if (attachment == null) {
                String msg =
                        Localizer.localizeWithParams(
                                PortalLocale.getInstance(),
                                "BPMPortalErrors",
                                "error.getAttachment.fmt",
                                id
                        );

                request.setAttribute("engine.error", new PortalException(msg));

                return mapping.findForward("error");
            }

            sendAttachment(attachment, response);
        } catch (IOException e) {
            // The IOException can arise while resolving or reading the file or writing the
            // response; its message is embedded in the localized error.
            String msg =
                    Localizer.localizeWithParams(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.sendAttachment.fmt",
                            e.getMessage()
                    );
            request.setAttribute("engine.error", new PortalException(msg, e));

            return mapping.findForward("error");
        } catch (PortalException e) {
        	// PortalExceptions thrown by sendAttachment already carry a localized message and are
        	// forwarded unchanged.
        	request.setAttribute("engine.error", e);

            return mapping.findForward("error");
        }

        // the response has already been written
        return null;
    }

    /**
     * Checks that the attachment names a file and that both the files directory and the file
     * exist. It then sets the content type, length and download header and copies the file in
     * 8192-byte chunks. Every check runs before any header is set, so a failed check leaves the
     * response untouched.
     */
    protected void sendAttachment(
            Attachment attachment,
            HttpServletResponse response
    )
            throws PortalException, IOException {
        String filename = attachment.getFilename();
        String title = attachment.getTitle();

        if ((filename == null) || (filename.length() == 0)) {
            throw new PortalException(
                Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                		"BPMPortalErrors",
                		"error.noFileForAttachment.fmt",
                		attachment.getHandle()
                )
            );
        }

        // The directory from AttachmentUtils is joined to "files" with no separator added, so the
        // configured value must already end with one.
        String path = AttachmentUtils.getAttachmentDir() + "files";
        File dir = new File(path);

        if (!dir.exists()){

                throw new PortalException(
                    Localizer.localizeWithParams(
                            PortalLocale.getInstance(),
                            "BPMPortalErrors",
                            "error.directoryNotFound.fmt",
                            path
                    )
                );

            }

        // The file is looked up by its stored filename inside the canonical form of the files
        // directory.
        String fullpath = dir.getCanonicalPath() + File.separator + filename;

        File file = new File(fullpath);

        if (!file.exists()) {
            throw new PortalException(
                Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.fileNotFound.fmt",
                        filename
                )
            );
        }

        response.setContentType(attachment.getContentType());
        response.setContentLength((int) file.length());
        // The download name offered to the browser is the attachment title, not the stored
        // filename.
        response.setHeader(
                "Content-Disposition",
                "attachment; filename=\"" + title + "\";"
        );

        InputStream in = new BufferedInputStream(new FileInputStream(file));

        OutputStream out = response.getOutputStream();

        if (!(out instanceof BufferedOutputStream)) {
            out = new BufferedOutputStream(out);
        }

        byte[] buf = new byte[8192];

        try {
            // read returns -1 at end of stream, which ends the loop; a return of 0 simply writes
            // nothing.
            for (int n = in.read(buf);n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        } finally {
            // Only the file stream is closed here; the servlet output stream is flushed below but
            // left open.
            in.close();
        }
        out.flush();
    }
}
