package com.torrovo.nxj.bpm.xml;

import java.io.StringReader;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the product's XML library (not available): an XML element,
 * parsed from text or given, written back as indented text.
 */
public class XMLObject
{
    private final Element element;

    /** @param xml the text to parse; null or text that does not parse gives no element */
    public XMLObject(String xml)
    {
        Element parsed = null;
        if (xml != null)
        {
            try
            {
                parsed = new SAXBuilder().build(new StringReader(xml)).getRootElement();
                parsed.detach();
            }
            catch (Exception e)
            {
                System.err.println("Not XML: " + e.getMessage());
            }
        }
        element = parsed;
    }

    public XMLObject(Element element)
    {
        this.element = element;
    }

    public Element toElement()
    {
        return element;
    }

    public String prettyString()
    {
        return element == null ? "" : new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }
}
