package com.torrovo.nxj.bpm.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the engine client library (not available): a text with fields
 * written ${key}; toString() fills in the values set, and leaves a field with
 * no value empty.
 */
public class Template
{
    private static final Pattern FIELD = Pattern.compile("\\$\\{([^}]*)\\}");

    private final String text;
    private final Map values = new HashMap();

    public Template(String text)
    {
        this.text = text;
    }

    public void set(String key, String value)
    {
        values.put(key, value);
    }

    /** @return the keys of the fields in the text */
    public Set keySet()
    {
        Set keys = new LinkedHashSet();
        Matcher m = FIELD.matcher(text);
        while (m.find())
        {
            keys.add(m.group(1));
        }
        return keys;
    }

    public String toString()
    {
        StringBuffer out = new StringBuffer();
        Matcher m = FIELD.matcher(text);
        while (m.find())
        {
            Object value = values.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
