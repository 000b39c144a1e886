package org.galteza.report;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class XMLIncludeFilter$1 extends DefaultHandler {
            // 0 = no include processed yet, 1 = include done, 2 = include failed
            int state = 0;
            DefaultHandler delegate;
            Exception failure;
            final String val$baseuri;
            final DefaultHandler val$handler;
            final SAXParserFactory val$factory;

        XMLIncludeFilter$1(String baseUri, DefaultHandler handler, SAXParserFactory factory) {
            super();
            val$baseuri = baseUri;
            val$handler = handler;
            val$factory = factory;
        }
            
        public void setDocumentLocator(Locator locator) {
            if (delegate != null)
                delegate.setDocumentLocator(locator);
        }
        
        public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException {
            if (state==1)
                return;
            if (delegate!=null) {
                delegate.startElement(uri,localname,qName,attributes);
                return;
            }
            if (uri.equals("http://www.w3.org/2003/XInclude") && localname.equals("include") && state==0) {
                try {
                    MyURL url = new MyURL(attributes.getValue("href")).resolve(new MyURL(val$baseuri));
                    URLConnection con = url.openConnection2();
                    if (con instanceof HttpURLConnection) {
                	if (attributes.getValue("accept")!=null)
                	    con.setRequestProperty("Accept", attributes.getValue("accept"));
                	if (attributes.getValue("accept-charset")!=null)
                	    con.setRequestProperty("Accept-Charset", attributes.getValue("accept-charset"));
                	if (attributes.getValue("accept-language")!=null)
                	    con.setRequestProperty("Accept-Language", attributes.getValue("accept-language"));
                    }

                    InputStream in = new BufferedInputStream(con.getInputStream());
                    try {
                    if ("text".equals(attributes.getValue("parse"))) {
                        String encoding = attributes.getValue("encoding");
                        CharArrayWriter caw = new CharArrayWriter();
                        Reader reader = new InputStreamReader(new BufferedInputStream(in), encoding==null ? "UTF-8" : encoding);
                        int c;
                        while ((c=reader.read())>-1)
                            caw.append((char)c);
                        reader.close();
                        val$handler.characters(caw.toCharArray(), 0, caw.size());
                        state = 1;
                        return; 
                    } else {
                        delegate = val$handler;
                        InputSource source = new InputSource(in);
                        source.setSystemId(url.toString());
                        try {
                            val$factory.newSAXParser().parse(source, (DefaultHandler)this);
                        } catch (ParserConfigurationException e) {
                            throw new SAXException(e);
                        }
                        in.close();
                        delegate = null;
                        state = 1;
                    }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    failure = e;
                    state = 2;
                }
            } else if (uri.equals("http://www.w3.org/2003/XInclude") && localname.equals("failsafe") && state==2) {
                delegate = val$handler;
            }
        }
        
        public void endDocument() throws SAXException {
            if (failure!=null)
                throw new SAXException(failure);
        }
        public void endElement(String uri, String localname, String qName) throws SAXException {
            if (uri.equals("http://www.w3.org/2003/XInclude") && localname.equals("failsafe") && state==2) {
                delegate = null;
                state = 1;
                failure = null;
            } else if (delegate != null) {
                delegate.endElement(uri, localname, qName);
            }
        }
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (delegate != null)
                delegate.characters(ch, start, length);
        }
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (delegate != null)
                delegate.ignorableWhitespace(ch, start, length);
        }
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            return (delegate != null) ? delegate.resolveEntity(publicId, systemId) : null;
        }
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            if (delegate != null)
                delegate.startPrefixMapping(prefix, uri);
        }
        public void endPrefixMapping(String prefix) throws SAXException {
            if (delegate != null)
                delegate.endPrefixMapping(prefix);
        }
    }
