/*
 * A node that takes its attributes through Node and draws nothing.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Macro extends Node 
{

    public Macro(Map attributes) throws SAXException
    {
        super(attributes);
    }
    public void draw()
    {
    }

}
