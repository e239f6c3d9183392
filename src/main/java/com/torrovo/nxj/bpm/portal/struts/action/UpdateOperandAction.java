/*
 * Updates an operand's scope and label from a multipart form post, saves it through the engine
 * proxy, then redirects back to a process or instance detail page. The request params first go to
 * ProcessUtils.setOperandsToUpdate, which returns the set of objects to save. getOperandFromSet
 * picks the operand out of that set. If the set holds none, getOperandIdFromRequestParam finds its
 * id so the operand can be fetched from the engine. The form's scope and label are compared with
 * the operand, and the set is written back only when the operand came from the set or one of the
 * fields changed.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.ProcessUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateOperandAction extends AuthorizedAction {
   public ActionForward execute(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
         throws Exception {
      // No Authentication means no logged-in user, so the request is sent to the login forward
      // before any form data is read.
      Authentication auth = getUserAuthentication(request);
      if (auth == null) {
         return mapping.findForward("login");
      }

      // Form fields come from the multipart parameter map rather than request.getParameter, so
      // every later lookup uses params.
      Map params = this.getMultiPartParams(request);
      String processId = (String) params.get("processId");
      // The process id is needed for the final redirect, so a missing or empty one stops here with
      // a localized error on the error page.
      if (processId == null || processId.equals("")) {
         String msg = Localizer.localize(PortalLocale.getInstance(),
                                         "BPMPortalErrors",
                                         "error.noProcessId.txt");
         request.setAttribute("engine.error", new PortalException(msg));
         return mapping.findForward("error");
      }
      HashSet set = ProcessUtils.setOperandsToUpdate(params, getProxy(auth));
      // Add operand to objects to update
      boolean modified = true;
      Operand op = getOperandFromSet(set);
      if (op == null) {
         // Let's see if this Operand is marked for update but doesn't have anything to set
         modified = false;
         // Try to get the Operand from the Engine
         String id = getOperandIdFromRequestParam(params);
         // The id comes from the first parameter whose name contains "operandId:". If there is
         // none, op stays null and the error branch below runs.
         if (id != null) {
            op = (Operand) getProxy(auth).get(new BPMObjectId(id));
         }
         // If it was not found, report an error
         if (op == null) {
            String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                      "BPMPortalErrors",
                                                      "error.noObjectId.fmt",
                                                      Localizer.localize(PortalLocale.getInstance(),
                                                                         "BPMPortalErrors",
                                                                         "label.operand.txt"));
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
         }
      }

      String scope = (String) params.get("scope");
      String label = (String) params.get("label");

      // Scope is read as a flag: the mere presence of a "scope" parameter means true and its value
      // is ignored. Example: the operand has scope true and the form has no "scope" field, so
      // paramScope is false, setScope(false) runs and modified becomes true.
      boolean paramScope = scope != null;
      if (paramScope != op.getScope()) {
         op.setScope(paramScope);
         modified = true;
      }
      // A null label leaves the label unchanged. An empty string differs from a non-empty label
      // and overwrites it.
      if (label != null && !label.equals(op.getLabel())) {
         op.setLabel(label);
         modified = true;
      }
      try {
         if (modified) {
            // Adding op matters when it was fetched from the engine rather than taken from the
            // set. When it came from the set, adding the same object again leaves the set as it
            // was.
            set.add(op);
            getProxy(auth).setObjects(set);
         }
      } catch (BPMProxyException bpme) {
         // The failure message names the operand's id and wraps the proxy exception as its cause.
         String msg = Localizer.localizeWithParams(PortalLocale.getInstance(),
                                                   "BPMPortalErrors",
                                                   "error.updateObject.fmt",
                                                   Localizer.localize(PortalLocale.getInstance(),
                                                                      "BPMPortalErrors",
                                                                      "label.operand.txt"),
                                                   op.getId());
         request.setAttribute("engine.error", new PortalException(msg,
                                                                  bpme));
         return mapping.findForward("error");
      }
      ActionForward forward = null;
      String view = (String) params.get("view");
      // A view of "instance" selects instanceDetail and anything else, including no view, selects
      // processDetail. Either way the process id goes on the query string.
      if (view != null && view.equals("instance")) {
         forward = mapping.findForward("instanceDetail");
      } else {
         forward = mapping.findForward("processDetail");
      }
      // The response is redirected here, and returning null tells Struts it is already handled.
      response.sendRedirect(forward.getPath() + "?id=" + processId);
      return null;
   }

   /**
    * Returns the first Operand met while iterating and skips null and non-Operand entries. HashSet
    * order is unspecified, so with several operands in the set the one returned is not fixed.
    */
   public Operand getOperandFromSet(HashSet set) {
      for (Iterator itr = set.iterator(); itr.hasNext(); ) {
         Object obj = itr.next();
         if (obj != null && obj instanceof Operand) {
            return (Operand) obj;
         }
      }
      return null;
   }

   public String getOperandIdFromRequestParam(Map params) {
      Set keySet = params.keySet();

      /*
      * Return the value of the first parameter whose name contains
      * the operand id prefix.
      */
      Iterator itr = keySet.iterator();

      // When several parameter names contain the prefix, the map's key order decides which value
      // is returned.
      while (itr.hasNext()) {
         String key = (String) itr.next();
         boolean hasKey = key != null;
         boolean namesOperandId = key.indexOf("operandId:") != -1;
         if (hasKey && namesOperandId) {
            return (String) params.get(key);
         }
      }
      return null;
   }
}
