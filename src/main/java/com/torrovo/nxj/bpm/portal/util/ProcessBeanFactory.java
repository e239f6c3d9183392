/*
 * Turns a process and the query result that holds its related objects into a ProcessContentBean
 * for the detail pages. createProcessContent fills the bean in steps: owner, access list and
 * parent, then data fields and statuses in the order the process lists their ids, then one pass
 * over every queried object to pick out the process's policies and direct subprocesses. Related
 * objects are looked up only in the passed BPMObjects, so anything the query left out is skipped,
 * not fetched. The proxy is used only to fetch the root process when it is not the process itself.
 * createPolicyContent adds to each policy the schedule of the timer for its event.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.engine.processMediation.TimerSpec;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.AclContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.PolicyContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.StatusContentBean;
import java.util.Iterator;

/**
 * Builds the content bean of a process for the detail pages: its data fields,
 * statuses, policies, access list, subprocesses and parent.
 */
public class ProcessBeanFactory
{
    private BPMProxy proxy;

    public ProcessBeanFactory(BPMProxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * @param p the process
     * @param objects the query result holding p, its parent, subprocesses and members
     */
    public ProcessContentBean createProcessContent(Process p, BPMObjects objects) throws PortalException
    {
        ProcessContentBean bean = new ProcessContentBean(p);
        bean.setRootId(p.getRootProcessId());
        // The owner is the text of the root process's "Process Invoker" operand when objects hold
        // it, else the process's createdBy attribute; fetching the root can throw PortalException.
        Operand invoker = objects.getOperand(ProcessHelper.getRootProcess(p, proxy), "Process Invoker");
        bean.setOwner(invoker != null ? invoker.getText() : p.getAttribute("createdBy"));
        bean.setDateModified(p.getAttribute("dateModified"));
        bean.setAcl(new AclContentBean(p.getACL()).getList());
        // When objects do not hold a parent, the parent fields stay unset.
        Process parent = objects.getProcess(p.getParent());
        if (parent != null)
        {
            bean.setParentId(parent.getId());
            bean.setParentLabel(parent.getLabel());
            bean.setParentState(parent.getState());
        }
        for (Iterator i = p.getOperands().iterator(); i.hasNext();)
        {
            // Operand ids missing from objects are skipped, so the bean may show fewer fields than
            // the process has.
            Operand operand = objects.getOperand((BPMObjectId)i.next());
            if (operand != null)
            {
                bean.addOperand(new OperandContentBean(operand));
            }
        }
        for (Iterator i = p.getStatuses().iterator(); i.hasNext();)
        {
            BPMObjectId id = (BPMObjectId)i.next();
            Status status = objects.getStatus(id);
            if (status != null)
            {
                bean.addStatus(new StatusContentBean(status));
                // A current status gets two separate beans, one in all statuses and one in the
                // current ones.
                if (p.getCurrentStatuses().contains(id))
                {
                    bean.addCurrentStatus(new StatusContentBean(status));
                }
            }
        }
        for (Iterator i = objects.getObjects().iterator(); i.hasNext();)
        {
            Object o = i.next();
            // Policies follow the order of objects, not of p.getPolicies(); ids are compared by
            // wrapping getId() in a BPMObjectId.
            if (o instanceof Policy && p.getPolicies().contains(new BPMObjectId(((Policy)o).getId())))
            {
                bean.addPolicy(createPolicyContent((Policy)o, p));
            }
            else if (o instanceof Process && new BPMObjectId(p.getId()).equals(((Process)o).getParent()))
            {
                // Only direct children are added, since the candidate's parent must equal p's id.
                bean.addSubprocess(new ProcessContentBean((Process)o));
            }
        }
        return bean;
    }

    /** @return the policy with the schedule of the process's timer for its event */
    private PolicyContentBean createPolicyContent(Policy policy, Process p)
    {
        PolicyContentBean bean = new PolicyContentBean(policy);
        for (Iterator i = p.getTimers().iterator(); i.hasNext();)
        {
            TimerSpec timer = (TimerSpec)i.next();
            // Every timer is checked, so when several match the event, the last one's schedule
            // wins; with none it stays unset.
            if (policy.getEventName().equals(timer.getEvent().getEventName()))
            {
                bean.setSchedule(timer.getScheduleExpression());
            }
        }
        return bean;
    }
}
