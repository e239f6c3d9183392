package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.util.Template;

import java.util.Iterator;
import java.util.Objects;

/**
 * Fill out a template with operand values and process information.
 */
public class ProcessTemplate {
    /**
     * @param templateString the raw template
     * @param process the process whose information and operands are filled in
     * @return the filled template, or null if the template is null or empty
     */
    public static String toString(String templateString, com.torrovo.nxj.bpm.engine.processMediation.Process process, BPMObjects objects) {
        // process must not be null, since fillInProcess reads it without a check.
        if (templateString == null || templateString.equals("")) return null;
        Template template = new Template(templateString);
        fillInProcess(template, process);
        fillInOperands(template, process, objects);
        return template.toString();
    }
    
    /**
     * fills in <code>process:id</code>, <code>process:label</code>, <code>process:description</code>
     * and <code>process:parent:id</code> fields into the template.
     */
    protected static void fillInProcess(Template template, com.torrovo.nxj.bpm.engine.processMediation.Process process) {
        template.set("process:id",process.getId());
        template.set("process:label", process.getLabel());
        template.set("process:description",process.getDescription());
        BPMObjectId parentId = process.getParent();
        // A process without a parent fills process:parent:id with the empty string.
        template.set("process:parent:id", (parentId == null)?"":parentId.getId());
    }
    
    protected static void fillInOperands(Template template, com.torrovo.nxj.bpm.engine.processMediation.Process process, BPMObjects objects) {        
        Iterator i = template.keySet().iterator();
        while(i.hasNext()) {
            String keyWithPrefix = (String)i.next();
            // Only keys with text after the "operand:" prefix are filled; a bare "operand:" key
            // and all other keys are skipped.
            if (!keyWithPrefix.startsWith("operand:") || (keyWithPrefix.length() <= "operand:".length())) continue;
            String key = keyWithPrefix.substring("operand:".length());
            // A key without "/" is a plain label, like "operand:amount". One with "/" is a label
            // path, like "operand:Main/Review/amount".
            if (key.indexOf("/") == -1) fillInOperandByLabel(key, template, process, objects);
            else fillInOperandByLabelPath(key, template, objects);          
        }
    } 
    
    /**
     * If not found and process has a parent, then searches the parents until one parent is
     * found to have the operand value.
     * @param process may be null
     */
    protected static void fillInOperandByLabel(String label, Template template, com.torrovo.nxj.bpm.engine.processMediation.Process process, BPMObjects objects) {
        // Looks in the process first, then in each ancestor in turn, and the first operand found
        // wins. If none is found, the key is left unset.
        Operand op = objects.getOperand(process,label);
        while (op == null && process != null) {
            BPMObjectId parentId = process.getParent();
            if (parentId == null) process = null;
            else process = objects.getProcess(parentId);
            op = objects.getOperand(process,label);
        }
        if (op != null) template.set("operand:" + label, op.getValue());
    }
    
    /**
     * Walks the process labels of the path from the main process down, then looks up
     * the operand named by the last label.
     */
    protected static void fillInOperandByLabelPath(String labelPath, Template template, BPMObjects objects) {
        // For labels Main, Review, amount: Main must be a process without a parent, Review a child
        // of Main, and amount an operand of Review.
        String[] labels = new LabelPath(7,null,labelPath).getLabelArray();        
        int labelIndex = 0;     
        com.torrovo.nxj.bpm.engine.processMediation.Process p = getProcessFromParent(labels[labelIndex++], objects, null);
        // Any label that matches no process ends the lookup and leaves the key unset.
        if (p == null) return;
        int operandIndex = labels.length - 1;
        while(labelIndex < operandIndex) {
            p = getProcessFromParent(labels[labelIndex++], objects, new BPMObjectId(p.getId()));
            if (p == null) return;
        }
        Operand op = objects.getOperand(p, labels[operandIndex]);               
        if (op == null) return;
        else template.set("operand:" + labelPath, op.getValue());        
    }
    
    /**
     * @param parent is null to find the main process
     * @return null if not found
     */
    protected static com.torrovo.nxj.bpm.engine.processMediation.Process getProcessFromParent(String label, BPMObjects objects, BPMObjectId parent) {
        // Linear scan in the order of objects. The first process with a matching label and parent
        // wins, so duplicate labels under one parent resolve to whichever comes first.
        Iterator i = objects.getObjects().iterator();
        while(i.hasNext()) {
            Object obj = i.next();
            if (!(obj instanceof com.torrovo.nxj.bpm.engine.processMediation.Process)) continue;
            com.torrovo.nxj.bpm.engine.processMediation.Process p = (com.torrovo.nxj.bpm.engine.processMediation.Process)obj;
            BPMObjectId pid = p.getParent();
            // parents are compared by id, since the caller builds a new BPMObjectId
            boolean sameParent = (parent == null) ? pid == null : pid != null && Objects.equals(parent.getId(), pid.getId());
            if (sameParent && label.equals(p.getLabel())) return p;
        }
        return null;
    }
}
