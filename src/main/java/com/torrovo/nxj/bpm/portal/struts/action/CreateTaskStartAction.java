/*
 * Prepares the start form for a new task from a process definition named by the id parameter. The
 * definition is queried by label path; when exactly one process with that exact label comes back,
 * it is put on the request along with its optional instance title and a field set list built from
 * its saved operand display specifications and sorted by order. Otherwise a definitionNotFoundBean
 * holding the id is set, and the same form forward is used in every case except login and error.
 */
package com.torrovo.nxj.bpm.portal.struts.action;

import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.i18n.Localizer;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetListBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ValueBean;
import com.torrovo.nxj.bpm.portal.util.FieldSetListBeanFactory;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;
import com.torrovo.nxj.bpm.portal.util.QueryHelper;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *CreateTaskStart action to create/send a task
 */
public class CreateTaskStartAction extends StartProcessAction
{
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Authentication auth = getUserAuthentication(request);

        if (auth == null)
        {
            return mapping.findForward("login");
        }

        // The id is treated as the definition's label, not as an object id.
        String idString = request.getParameter("id");

        if (idString == null || idString.equals(""))
        {
            String msg =
                    Localizer.localizeWithParams(
                        PortalLocale.getInstance(),
                        "BPMPortalErrors",
                        "error.noObjectSpecified.fmt",
                        Localizer.localize(PortalLocale.getInstance(), "BPMPortalErrors", "label.process.txt"));
            request.setAttribute("engine.error", new PortalException(msg));
            return mapping.findForward("error");
        }

        LabelPath path = new LabelPath(3, null, idString);
        QueryCriteria criteria =  getQueryFactory().buildCriteria(path, 0, true, false, true, true, true, false,false);

        BPMObjects objects = null;

        try
        {
            objects = queryBPM(criteria, auth);
        }
        catch (BPMProxyException e)
        {
            // A response code of SC_GONE from the engine is taken as an expired login and sent to
            // the login page rather than the error page.
            if (e.getResponseCodeNbr() == HttpServletResponse.SC_GONE)
            {
                return mapping.findForward("login");
            }
            else
            {
                PortalException e1 = new PortalException(Localizer.localize(PortalLocale.getInstance(),"BPMPortalErrors", "error.getProcessData.txt"),e);
                request.setAttribute("engine.error", e1);
                return mapping.findForward("error");
            }
        }


        Set processes = objects.getProcesses();

        // Zero matches and ambiguous matches are handled the same way, so the form is shown with
        // only definitionNotFoundBean set.
        if (processes.isEmpty() || processes.size() > 1)
        {
            request.setAttribute("definitionNotFoundBean", new ValueBean(idString));

            return mapping.findForward("createTaskStartForm");
        }

        Process process = null;
        // At this point the set holds exactly one process, so the loop only checks that its label
        // equals the id exactly, case included.
        Iterator itr = processes.iterator();
        while(itr.hasNext())
        {
            Process tempProcess = (Process) itr.next();
            if(tempProcess.getLabel().equals(idString))
            {
                process = tempProcess;
                request.setAttribute("processBean", new ProcessContentBean(process));
                break;
            }
        }

        // The single returned process had a different label, which is reported like a missing
        // definition.
        if (process == null)
        {
            request.setAttribute("definitionNotFoundBean", new ValueBean(idString));
            return mapping.findForward("createTaskStartForm");
        }


        // instanceTitle is an optional process attribute and is exposed to the form only when set.
        String instanceTitle = process.getAttribute("instanceTitle");
        if(instanceTitle != null)
        {
            request.setAttribute("instanceTitle", new ValueBean(instanceTitle));
        }


        // Prepare list of operand specifications that have been saved into the process
        Vector specsVector = QueryHelper.getOperandSpecsFromMetadata(process,
            "operandDisplaySpecs");

        // The field set list is built from the process and the display specs read from its
        // operandDisplaySpecs metadata, using a proxy for the current user.
        FieldSetListBeanFactory builder = new FieldSetListBeanFactory(getProxy(auth));
        //createFieldSetListBean
        FieldSetListBean fieldSetList = builder.createFieldSetListBean(process,specsVector);


        // The field sets are ordered first, then the operands inside each field set, skipping
        // temporary containers and empty operand lists.
        SortUtils.sortByOrder(fieldSetList);
//      get the FieldSetItems list
        List fsList = fieldSetList.getFieldSetItems();
//      Sort each list for each FieldSetContentBean
        Iterator itrFS = fsList.iterator();
        while(itrFS.hasNext())
        {
            FieldSetContentBean fs = (FieldSetContentBean)itrFS.next();
            if(!fs.getIsTempContainer())
                if(fs.getOperandListBean().getSize() > 0)
                    SortUtils.sortByOrder(fs.getOperandListBean());
        }

        request.setAttribute("fieldSetListBean", fieldSetList);
        // On success the form gets processBean, fieldSetListBean and possibly instanceTitle, but
        // no definitionNotFoundBean.
        return mapping.findForward("createTaskStartForm");
    }

}
