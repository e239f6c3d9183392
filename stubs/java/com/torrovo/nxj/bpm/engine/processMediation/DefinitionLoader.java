package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.util.UniqueId;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stand-in for the workflow engine (not available): reads the process
 * definitions of the engine from an XML file. A &lt;process&gt; holds
 * &lt;attribute name=".."&gt;value&lt;/attribute&gt;, &lt;ace type= name= role=/&gt;,
 * &lt;operand label= scope= description=&gt; with attributes, &lt;status label=/&gt;,
 * &lt;policy label= event= source=&gt; with attributes, &lt;timer event= source= schedule=/&gt;,
 * &lt;change state="2|3"&gt; with one condition (&lt;hasStatus process="activity label"
 * status="status label"/&gt;, &lt;and&gt;, &lt;or&gt;), and its activities as nested
 * &lt;process&gt; elements.
 */
class DefinitionLoader
{
    private final LocalEngine engine;

    DefinitionLoader(LocalEngine engine)
    {
        this.engine = engine;
    }

    void load(String resource)
    {
        try (InputStream in = DefinitionLoader.class.getResourceAsStream(resource))
        {
            Element definitions = new SAXBuilder().build(in).getRootElement();
            for (Iterator i = definitions.getChildren("process").iterator(); i.hasNext();)
            {
                Element root = (Element)i.next();
                Process p = process(root, null, null, root.getAttributeValue("package"));
                conditions(root, p);
                engine.define(p);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("cannot read the engine definitions " + resource, e);
        }
    }

    private Process process(Element e, Process parent, BPMObjectId rootId, String appPackage)
    {
        Process p = new Process();
        p.id = UniqueId.getId();
        p.label = e.getAttributeValue("label");
        p.description = e.getAttributeValue("description");
        p.appPackage = appPackage;
        p.definition = true;
        p.rootProcess = rootId == null ? new BPMObjectId(p.id) : rootId;
        p.parent = parent == null ? null : new BPMObjectId(parent.id);
        attributes(e, p.attributes);
        for (Iterator i = e.getChildren("ace").iterator(); i.hasNext();)
        {
            Element a = (Element)i.next();
            p.acl.add(new ACE(Integer.parseInt(a.getAttributeValue("type")), a.getAttributeValue("name"),
                a.getAttributeValue("role")));
        }
        for (Iterator i = e.getChildren("operand").iterator(); i.hasNext();)
        {
            Element o = (Element)i.next();
            Operand operand = new Operand();
            operand.id = UniqueId.getId();
            operand.label = o.getAttributeValue("label");
            operand.description = o.getAttributeValue("description");
            operand.text = o.getAttributeValue("value");
            operand.scope = "true".equals(o.getAttributeValue("scope"));
            operand.process = new BPMObjectId(p.id);
            attributes(o, operand.attributes);
            p.operands.add(new BPMObjectId(operand.id));
            engine.put(operand);
        }
        for (Iterator i = e.getChildren("status").iterator(); i.hasNext();)
        {
            Status s = new Status();
            s.id = UniqueId.getId();
            s.label = ((Element)i.next()).getAttributeValue("label");
            s.process = new BPMObjectId(p.id);
            p.statuses.add(new BPMObjectId(s.id));
            engine.put(s);
        }
        for (Iterator i = e.getChildren("policy").iterator(); i.hasNext();)
        {
            Element o = (Element)i.next();
            Policy policy = new Policy();
            policy.id = UniqueId.getId();
            policy.label = o.getAttributeValue("label");
            policy.eventName = o.getAttributeValue("event");
            policy.eventSource = o.getAttributeValue("source");
            policy.process = new BPMObjectId(p.id);
            attributes(o, policy.attributes);
            p.policies.add(new BPMObjectId(policy.id));
            engine.put(policy);
        }
        for (Iterator i = e.getChildren("timer").iterator(); i.hasNext();)
        {
            Element t = (Element)i.next();
            TimerSpec timer = new TimerSpec();
            timer.event = new BPMEvent(t.getAttributeValue("event"), t.getAttributeValue("source"));
            timer.scheduleExpression = t.getAttributeValue("schedule");
            p.timers.add(timer);
        }
        engine.put(p);
        for (Iterator i = e.getChildren("process").iterator(); i.hasNext();)
        {
            Process sub = process((Element)i.next(), p, p.rootProcess, appPackage);
            p.subprocesses.add(new BPMObjectId(sub.id));
        }
        return p;
    }

    private static void attributes(Element e, Map attributes)
    {
        for (Iterator i = e.getChildren("attribute").iterator(); i.hasNext();)
        {
            Element a = (Element)i.next();
            attributes.put(a.getAttributeValue("name"), a.getText().trim());
        }
    }

    /** Adds the change conditions of the element and its activities, once all their statuses exist. */
    private void conditions(Element e, Process p)
    {
        for (Iterator i = e.getChildren("change").iterator(); i.hasNext();)
        {
            Element c = (Element)i.next();
            p.changeConditions.add(new ProcessChangeCondition(condition((Element)c.getChildren().get(0), p),
                new ProcessStateChange(Integer.parseInt(c.getAttributeValue("state")))));
        }
        Iterator subs = p.subprocesses.iterator();
        for (Iterator i = e.getChildren("process").iterator(); i.hasNext();)
        {
            conditions((Element)i.next(), (Process)engine.find((BPMObjectId)subs.next()));
        }
    }

    private ProcessCondition condition(Element c, Process p)
    {
        if (c.getName().equals("hasStatus"))
        {
            Process root = (Process)engine.find(p.rootProcess);
            Process activity = activity(root, c.getAttributeValue("process"));
            for (Iterator i = activity.statuses.iterator(); i.hasNext();)
            {
                BPMObjectId id = (BPMObjectId)i.next();
                if (((Status)engine.find(id)).label.equals(c.getAttributeValue("status")))
                {
                    return new ProcessHasStatusCondition(new BPMObjectId(activity.id), id);
                }
            }
            throw new IllegalArgumentException("no status " + c.getAttributeValue("status") + " of " + activity.label);
        }
        Set conditions = new LinkedHashSet();
        for (Iterator i = c.getChildren().iterator(); i.hasNext();)
        {
            conditions.add(condition((Element)i.next(), p));
        }
        return c.getName().equals("and") ? new ProcessConditionConjunction(conditions)
            : (ProcessCondition)new ProcessConditionDisjunction(conditions);
    }

    private Process activity(Process p, String label)
    {
        if (label.equals(p.label))
        {
            return p;
        }
        for (Iterator i = p.subprocesses.iterator(); i.hasNext();)
        {
            Process found = activity((Process)engine.find((BPMObjectId)i.next()), label);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
