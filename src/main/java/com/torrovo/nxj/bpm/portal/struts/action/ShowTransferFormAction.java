/*
 * Prepares the form for transferring a task of a process to another user id, and forwards to
 * "transferForm". execute takes the process id from the "id" parameter, or from a request
 * attribute when an earlier attempt set a non-empty "isValid" attribute. It queries that process
 * one level deep and builds a ProcessContentBean labelled with the root of its definition and
 * updated with work items. Unlike the other show actions in this package, failures are thrown as
 * PortalException instead of being forwarded to "error".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class displays the page on which a user can enter the user id to
 * which he wants to transfer a task.
 * <p>
 * If a previous attempt named an invalid user id, the process id is taken from
 * the request attributes and the invalid user id and transfer type are passed
 * on to the form.
 */

public class ShowTransferFormAction extends AuthorizedAction {

  /*
   * @see com.torrovo.nxj.bpm.portal.struts.action.AuthorizedAction#execute(org.apache.struts.action.ActionMapping,
   *        org.apache.struts.action.ActionForm,
   *        javax.servlet.http.HttpServletRequest,
   *        javax.servlet.http.HttpServletResponse)
   */
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception, PortalException {
    Authentication auth = getUserAuthentication(request);
    if (auth == null)
      return (mapping.findForward("login"));

    String idString = request.getParameter("id");
    // A non-empty "isValid" attribute holds the user id that was rejected. In that case the "id"
    // attribute replaces the request parameter, and the rejected id and the transfer type are
    // passed back as beans; the type is wrapped even when that attribute is null.
    String invalidUserId = (String) request.getAttribute("isValid");
    String transferType = (String) request.getAttribute("transferType");
    if (invalidUserId != null && !invalidUserId.equals("")) {
      idString = (String) request.getAttribute("id");
      request.setAttribute("invalidUserId", new ValueBean(invalidUserId));
      request.setAttribute("transferTypeBean", new ValueBean(transferType));
    }

    // An empty id, whether it came from the parameter or the attribute, is reported by throwing,
    // not by an error forward.
    if (idString == null || idString.equals("")) {
      throw new PortalException(Localizer.localize(PortalLocale.getInstance(),
                                                   "BPMPortalErrors",
                                                   "error.noProcessId.txt"));
    }
    BPMObjectId id = new BPMObjectId(idString);
    BPMObjects objects = null;
    try {
      QueryCriteria criteria = new QueryCriteria();
      criteria.setProcessId(id);
      // Only the process id and depth are set, so every other query option keeps the QueryCriteria
      // default.
      criteria.setDepth(1);
      objects = queryBPM(criteria, auth);
    }
    catch (BPMProxyException e) {
      throw new PortalException(Localizer.localize(PortalLocale.getInstance(),
                                                   "BPMPortalErrors",
                                                   "error.getActivityData.txt"),
                                e);
    }

    Process process = objects.getProcess(id);
    if (process == null) {
      throw
      new PortalException(Localizer.localizeWithParams(PortalLocale.
          getInstance(),
          "BPMPortalErrors",
          "error.objectNotFound.fmt",
          Localizer.localize(PortalLocale.getInstance(),
                             "BPMPortalErrors",
                             "label.process.txt"),
          id));
    }

    ProcessContentBean processBean = new ProcessContentBean(process);
    // The root is looked up from the process definition, not from the instance, and only its label
    // is copied onto the bean.
    Process rootDef = getRootProcess(process.getProcessDefinition(), auth);
    processBean.setParentLabel(rootDef.getLabel());
    // The bean is finished before it is stored, so the view gets the parent label and the work
    // item update together.
    ProcessUtils.updateWorkItems(processBean, process, "workItemsForm");
    request.setAttribute("processBean", processBean);
    return (mapping.findForward("transferForm"));
  }
}
