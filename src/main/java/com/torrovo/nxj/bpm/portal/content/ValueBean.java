package com.torrovo.nxj.bpm.portal.content;

/**
 * Holds a single value for display in a JSP.
 */
public class ValueBean
{
    protected String value;

    public ValueBean(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value == null ? "" : value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String toString()
    {
        return getValue();
    }
}
