/*
 * Collects the text content of an <option> element. Child elements are reported as warnings and
 * dropped, and each piece of text is appended to content in arrival order.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

@SuppressWarnings({"nls"})

/**
 * Handles a &lt;option&gt; tag
 */
class Option extends Node
{
    private String content = "";
    
    public Option(Map attributes) throws SAXException
    {
        super(attributes);
    }
    
    public void addKid(Node node) throws SAXException
    {
        document.warning("<"+getTag()+"> kid is <"+node.getTag()+">: ignoring");
    }

    public void addContent(String string)
    {
        content = content == null ? string : content+string;
    }

    public String getContent()
    {
        return content; 
    }

}
