package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): a data field
 * of a process. Its text, value and index value are one string; the index
 * value is limited to 4000 bytes.
 */
public class Operand implements Serializable
{
    private static final int INDEX_LIMIT = 4000;

    String id;
    String label;
    String description;
    String text;
    boolean scope;
    BPMObjectId process;
    Map attributes = new HashMap();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getValue() { return text; }
    public void setValue(String value) { text = value; }
    public String getIndexValue() { return text; }

    public void setIndexValue(String value) throws OperandLengthException
    {
        if (value != null && value.getBytes(StandardCharsets.UTF_8).length > INDEX_LIMIT)
        {
            throw new OperandLengthException("The value of " + label + " is longer than " + INDEX_LIMIT + " bytes");
        }
        text = value;
    }

    /** @return true when subprocesses see the operand */
    public boolean getScope() { return scope; }
    public void setScope(boolean scope) { this.scope = scope; }
    public BPMObjectId getProcess() { return process; }
    public void setProcess(BPMObjectId process) { this.process = process; }
    public String getAttribute(String key) { return (String)attributes.get(key); }
    public void putAttribute(String key, String value) { attributes.put(key, value); }
}
