/*
 * Shows the page where a user confirms removing one operand from a process. After the login check,
 * execute needs two non-empty request parameters, "operand" and "process", and fetches each object
 * by id through getProxy(auth).get. It wraps them in an OperandContentBean and a
 * ProcessContentBean whose parent state comes from the root process. Missing ids and proxy
 * failures each store a localized PortalException naming the kind of object under "engine.error"
 * and forward to "error"; on success the view is "operandRemoveForm".
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class displays the page on which a user can confirm the removal
 * of an operand from a process.
 */

public class ShowRemoveOperandAction extends AuthorizedAction {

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
      throws Exception {
    // Without an authentication the user goes to the login forward, and nothing is read or
    // fetched.
    Authentication auth = getUserAuthentication(request);
    if (auth == null)
      return (mapping.findForward("login"));

    String operandIdString = request.getParameter("operand");
    // The operand id is checked before the process id, so a request lacking both reports the
    // operand. The message fills a format key with the localized operand label.
    if (operandIdString == null || operandIdString.equals("")) {
      String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                "BPMPortalErrors",
                                                "error.noObjectId.fmt",
                                                Localizer.localize(PortalLocale
                                                    .getInstance(),
                                                    "BPMPortalErrors",
                                                    "label.operand.txt"));

      request.setAttribute("engine.error", new PortalException(msg));
      return (mapping.findForward("error"));
    }
    BPMObjectId operandId = new BPMObjectId(operandIdString);

    String processIdString = request.getParameter("process");
    // This is the same check as for the operand, with the localized process label put into the
    // message.
    if (processIdString == null || processIdString.equals("")) {
      String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                "BPMPortalErrors",
                                                "error.noObjectId.fmt",
                                                Localizer.localize(PortalLocale
                                                    .getInstance(),
                                                    "BPMPortalErrors",
                                                    "label.process.txt"));

      request.setAttribute("engine.error", new PortalException(msg));
      return (mapping.findForward("error"));
    }
    BPMObjectId processId = new BPMObjectId(processIdString);

    Operand operand = null;
    try {
      // The object the proxy returns is cast straight to Operand. Only BPMProxyException becomes
      // an error page here; any other exception leaves execute through its throws Exception
      // clause.
      operand = (Operand) getProxy(auth).get(operandId);
    } catch (BPMProxyException e) {
      String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                "BPMPortalErrors",
                                                "error.getObject.fmt",
                                                Localizer.localize(PortalLocale
                                                    .getInstance(),
                                                    "BPMPortalErrors",
                                                    "label.operand.txt"),
                                                operandId);
      request.setAttribute("engine.error", new PortalException(msg, e));
      return (mapping.findForward("error"));
    }

    // The operand bean is built right after its fetch but only goes into the request at the end,
    // once the process fetch has also succeeded.
    OperandContentBean operandBean = new OperandContentBean(operand);

    Process process = null;
    try {
      // A second proxy call fetches the process directly by id. Its error handling matches the
      // operand fetch, but the message carries the process label and id.
      process = (Process) getProxy(auth).get(processId);
    } catch (BPMProxyException e) {
      String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                "BPMPortalErrors",
                                                "error.getObject.fmt",
                                                Localizer.localize(PortalLocale
                                                    .getInstance(),
                                                    "BPMPortalErrors",
                                                    "label.process.txt"),
                                                processId);
      request.setAttribute("engine.error", new PortalException(msg, e));
      return (mapping.findForward("error"));
    }
    // Only the root process's state is copied onto the bean, as parentState, the same way the ACE
    // removal page does it.
    Process parent = getRootProcess(process, auth);
    ProcessContentBean processBean = new ProcessContentBean(process);
    processBean.setParentState(parent.getState());

    // Both beans are set only after every fetch has succeeded, so an error path never leaves just
    // one of them in the request.
    request.setAttribute("operandBean", operandBean);
    request.setAttribute("processBean", processBean);

    return (mapping.findForward("operandRemoveForm"));
  }
}
