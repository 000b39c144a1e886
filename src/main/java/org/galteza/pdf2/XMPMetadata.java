/*
 * Keeps XMP metadata as a DOM document that is either parsed from a reader or started as a bare
 * x:xmpmeta root, and can be written back out. Properties are named "prefix:name"; a fixed table
 * maps the prefix to a namespace. Values live as child elements or attributes of the description
 * elements under rdf:RDF, which getRdfElement finds or creates. Setting a property first tries to
 * change an existing one in place. Otherwise it appends to a description bound to the namespace,
 * or to a new one, and wraps known list and language-alternative properties in rdf:Bag, rdf:Seq or
 * rdf:Alt. addPdfaSchemas and collectUndefinedProperties scan the same properties for namespaces
 * that need a PDF/A extension schema.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.galteza.util.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Handles the maintenance of XMP metadata.
 *
 * Properties must be schema-prefixed (eg pdf:Producer, xmp:CreateDate, dc:creator)
 *
 */
class XMPMetadata {
    /**
     * Every method reads or edits this one tree in place; write serialises it as it stands.
     */
    private Document document;
    /**
     * Kept so that descriptions created later by findOrCreateDescription or addPdfaSchemas get an
     * about value of "uuid:" plus this id; while it is null, findOrCreateDescription adds no about
     * attribute and addPdfaSchemas writes an empty one.
     */
    private String aboutUuid;

    XMPMetadata(Reader xmp) throws IOException {
        try {
            document = XMLUtils.getDocument(xmp);
        } catch(SAXException e) {
            // Parse errors are rethrown as IOException so callers deal with a single exception
            // type.
            throw new IOException("Can't parse XML: "+e);
        }
    }

    XMPMetadata() {
		document = XMLUtils.newDocument();
		// Only the root exists at first; rdf:RDF is appended the first time getRdfElement runs.
		Element xmpmeta = (Element)document.appendChild(document.createElementNS("adobe:ns:meta/","x:xmpmeta"));
		xmpmeta.setAttributeNS("adobe:ns:meta/","x:xmptk","BFOXMP "+org.galteza.pdf2.PDF.VERSION);
    }

    void setAboutUuid(String uuid) {
		// Sets the about attribute on every element child of rdf:RDF; getRdfElement may create an
		// empty rdf:RDF on the way.
		for (Node n=getRdfElement().getFirstChild();n!=null;n=n.getNextSibling()) {
			if (n instanceof Element) {
				((Element)n).setAttributeNS(RDF,"about","uuid:"+uuid);
			}
		}
		this.aboutUuid = uuid;
    }
    
    boolean hasXmpRoot() {
		String uri = document.getDocumentElement().getNamespaceURI();
		// True when the root is either x:xmpmeta or a bare rdf:RDF.
		return ("adobe:ns:meta/".equals(uri) || RDF.equals(uri));		
    }
    
    void write(Writer out) throws IOException {
		XMLUtils.write(document,out);
		out.flush();
    }
    
    void setPrefixedProperty(String name, String value) {
		// Splits at the first colon: "xmp:CreateDate" gives prefix "xmp" and name "CreateDate". A
		// name with no colon, or a prefix missing from getNamespaceUri, leads to a null namespace.
		int i = name.indexOf(":");
		String prefix;
		if (i < 0) {
			prefix = null;
		} else {
			prefix = name.substring(0,i);
			name = name.substring(i+1);
		}
		setProperty(prefix == null ? null : getNamespaceUri(prefix), prefix, name, value);
    }
    
    void setProperty(String nsuri, String prefix, String name, String value) {
		Node newValue = null;
		// A null value is passed on as a null node, which updateProperty treats as removal and
		// which never creates an element.
		if (value != null) {
			newValue = document.createTextNode(value);
			String type = getPropertyType(prefix+":"+name);
			// Example: dc:creator is "Seq ProperName", so the value becomes rdf:Seq, holding one
			// rdf:li with the text; substring(0,3) gives the element name "Seq" or "Bag".
			if (type.startsWith("Bag ") || type.startsWith("Seq ")) {
				Element el = document.createElementNS(RDF,"rdf:"+type.substring(0,3));
				el.appendChild(document.createElementNS(RDF,"rdf:li"));
				el.getFirstChild().appendChild(newValue);
				newValue = el;
			} else if (type.equals("Lang Alt")) {
				// Example: dc:title becomes rdf:Alt with one rdf:li marked xml:lang="x-default"
				// that holds the text.
				Element el = document.createElementNS(RDF,"rdf:Alt");
				Element li = document.createElementNS(RDF,"rdf:li");
				el.appendChild(li);
				li.setAttributeNS("http://www.w3.org/XML/1998/namespace","xml:lang","x-default");
				li.appendChild(newValue);	
				newValue = el;
			}
		}
		// A new element is made only when nothing existing was updated and there is a value to
		// store.
		if (!updateProperty(nsuri, prefix, name, newValue) && newValue != null) {
			// The one-element array acts as an out parameter, because findOrCreateDescription may
			// replace the prefix with one already declared for the namespace.
			String[] newprefix = new String[] { prefix };
			Element descel = findOrCreateDescription(nsuri, newprefix);
			prefix = newprefix[0];
			// With no namespace the element gets the bare local name.
			Element newel = document.createElementNS(nsuri, nsuri == null ? name : prefix+":"+name);
			descel.appendChild(newel);
			newel.appendChild(newValue);
		}
    }
    
    String getPrefixedProperty(String name) {
		int i = name.indexOf(":");
		String prefix;
		if (i < 0) {
			prefix = null;
		} else {
			prefix = name.substring(0,i);
			name = name.substring(i+1);
		}
		return getProperty(prefix == null ? null : getNamespaceUri(prefix), name);    
 	}
    
    String getProperty(String uri, String name) {
		// findPropertyNode returns an attribute, the property's first element child, or its first
		// child node; each branch below handles one of these forms.
		Node lp = findPropertyNode(uri, name);
		if (lp == null) {
			return null;
		} else if (lp instanceof Text || lp instanceof Attr) {
			return lp.getNodeValue();
		} else if (lp.getLocalName().equals("Bag") || lp.getLocalName().equals("Seq") || lp.getLocalName().equals("Alt")) {
			StringBuffer out = new StringBuffer();
			for (Node lp2=lp.getFirstChild();lp2!=null;lp2=lp2.getNextSibling()) {
				if (lp2.getFirstChild() instanceof Text) {
					// Example: a Bag with items "A" and "B" builds ", A, B"; substring(2) below
					// turns it into "A, B", and a list with no text items gives "".
					out.append(", ").append(((Text)lp2.getFirstChild()).getNodeValue());
				}
			}
			return out.length() == 0 ? "" : out.toString().substring(2);
		} else {
			return "[Complex Object]";
		}
    }
    
    /**
     * Fixed table of value types for known "prefix:name" properties; any other name is "Text" and
     * is stored as a plain text node.
     */
    private String getPropertyType(String fullname) {
		if (fullname.equals("dc:contributor")) return "Bag ProperName";
		if (fullname.equals("dc:creator")) return "Seq ProperName";
		if (fullname.equals("dc:date")) return "Seq Date";
		if (fullname.equals("dc:description")) return "Lang Alt";
		if (fullname.equals("dc:language")) return "Bag Locale";
		if (fullname.equals("dc:publisher")) return "Bag ProperName";
		if (fullname.equals("dc:relation")) return "Bag Text";
		if (fullname.equals("dc:subject")) return "Bag Text";
		if (fullname.equals("dc:title")) return "Lang Alt";
		if (fullname.equals("dc:type")) return "Bag open Choice";
		
		if (fullname.equals("xmp:Advisory")) return "Bag XPath";
		if (fullname.equals("xmp:Identifier")) return "Bag Text";
		if (fullname.equals("xmp:MetadataDate")) return "Date";
		if (fullname.equals("xmp:CreateDate")) return "Date";
		if (fullname.equals("xmp:ModifyDate")) return "Date";
		
		if (fullname.equals("xmpRights:Certificate")) return "URL";
		if (fullname.equals("xmpRights:Marked")) return "Boolean";
		if (fullname.equals("xmpRights:Owner")) return "Bag ProperName";
		if (fullname.equals("xmpRights:UsageTerms")) return "Lang Alt";
		if (fullname.equals("xmpRights:WebStatement")) return "URL";

		if (fullname.equals("xmpMM:History")) return "Seq ResourceEvent";
		if (fullname.equals("xmpMM:Versions")) return "Seq Version";
		return "Text";
    }

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Namespaces of the PDF/A extension schema vocabulary, used to write and to recognise schema
     * descriptions.
     */
    private static final String PDFAEXTENSION = "http://www.aiim.org/pdfa/ns/extension/";
    private static final String PDFASCHEMA = "http://www.aiim.org/pdfa/ns/schema#";
    private static final String PDFAPROPERTY = "http://www.aiim.org/pdfa/ns/property#";

    /**
     * Namespaces whose schemas PDF/A-1 predefines, and so need no extension schema.
     */
    private static final String[] PDFA_PREDEFINED = {
        "http://purl.org/dc/elements/1.1/", "http://ns.adobe.com/xap/1.0/",
        "http://ns.adobe.com/xap/1.0/rights/", "http://ns.adobe.com/xap/1.0/mm/",
        "http://ns.adobe.com/xap/1.0/bj/", "http://ns.adobe.com/xap/1.0/t/pg/",
        "http://ns.adobe.com/xmp/1.0/DynamicMedia/", "http://ns.adobe.com/pdf/1.3/",
        "http://ns.adobe.com/photoshop/1.0/", "http://ns.adobe.com/camera-raw-settings/1.0/",
        "http://ns.adobe.com/exif/1.0/", "http://ns.adobe.com/exif/1.0/aux/", "http://ns.adobe.com/tiff/1.0/",
        "http://www.aiim.org/pdfa/ns/id/", PDFAEXTENSION, PDFASCHEMA, PDFAPROPERTY,
        "http://www.aiim.org/pdfa/ns/type#", "http://www.aiim.org/pdfa/ns/field#",
        RDF, "adobe:ns:meta/", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2000/xmlns/"
    };

    /**
     * Add a PDF/A extension schema for each namespace used by a property that PDF/A-1
     * does not predefine and that no extension schema in the metadata describes yet.
     * Each property is described as external Text.
     */
    void addPdfaSchemas() {
		Element rdf = getRdfElement();
		java.util.Map schemas = undescribedSchemas(null);
		// Nothing is added when every property's namespace is predefined or already described.
		if (schemas.isEmpty()) {
			return;
		}
		// The schemas are gathered before this description is added; its own pdfaExtension
		// elements fall in a predefined namespace, so later scans skip them.
		Element descel = document.createElementNS(RDF,"rdf:Description");
		descel.setAttributeNS(RDF, "rdf:about", aboutUuid == null ? "" : "uuid:"+aboutUuid);
		rdf.appendChild(descel);
		Element bag = document.createElementNS(RDF, "rdf:Bag");
		descel.appendChild(document.createElementNS(PDFAEXTENSION, "pdfaExtension:schemas")).appendChild(bag);
		// Each namespace becomes one rdf:li resource. Example: properties my:A and my:B in a
		// namespace outside the predefined list give schema "my schema", prefix "my", and a Seq
		// with property entries A and B.
		for (java.util.Iterator i=schemas.entrySet().iterator();i.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry)i.next();
			Object[] schema = (Object[])e.getValue();
			Element li = resourceItem(bag);
			addText(li, PDFASCHEMA, "pdfaSchema:schema", schema[0]+" schema");
			addText(li, PDFASCHEMA, "pdfaSchema:namespaceURI", (String)e.getKey());
			addText(li, PDFASCHEMA, "pdfaSchema:prefix", (String)schema[0]);
			Element seq = document.createElementNS(RDF, "rdf:Seq");
			li.appendChild(document.createElementNS(PDFASCHEMA, "pdfaSchema:property")).appendChild(seq);
			for (java.util.Iterator j=((java.util.Set)schema[1]).iterator();j.hasNext();) {
				String name = (String)j.next();
				Element prop = resourceItem(seq);
				addText(prop, PDFAPROPERTY, "pdfaProperty:name", name);
				addText(prop, PDFAPROPERTY, "pdfaProperty:valueType", "Text");
				addText(prop, PDFAPROPERTY, "pdfaProperty:category", "external");
				addText(prop, PDFAPROPERTY, "pdfaProperty:description", name);
			}
		}
    }

    /**
     * Return the namespaces used by properties that need a PDF/A extension schema the
     * metadata does not define, mapped to their prefix and property names. The property
     * nodes are added to nodes unless it is null.
     */
    private java.util.Map undescribedSchemas(java.util.List nodes) {
		Element rdf = getRdfElement();
		// A namespace counts as described when some existing pdfaSchema:namespaceURI element holds
		// it, compared after trimming the text.
		java.util.Set described = new java.util.HashSet();
		org.w3c.dom.NodeList uris = document.getElementsByTagNameNS(PDFASCHEMA, "namespaceURI");
		for (int i=0;i<uris.getLength();i++) {
			described.add(uris.item(i).getTextContent().trim());
		}
		// A LinkedHashMap keeps namespaces in the order they are first met, which sets the order
		// of the schemas written.
		java.util.Map schemas = new java.util.LinkedHashMap();  // uri -> [prefix, names]
		for (Node desc=rdf.getFirstChild();desc!=null;desc=desc.getNextSibling()) {
			if (!(desc instanceof Element)) {
				continue;
			}
			NamedNodeMap atts = desc.getAttributes();
			// The attributes include xmlns declarations and rdf:about; their namespaces are in
			// PDFA_PREDEFINED, so addUndescribed skips them and only simple properties written as
			// attributes remain.
			for (int i=0;i<atts.getLength();i++) {
				addUndescribed(schemas, described, atts.item(i), nodes);
			}
			// Only the direct children of each description are scanned; properties nested inside
			// structured values are not visited.
			for (Node n=desc.getFirstChild();n!=null;n=n.getNextSibling()) {
				if (n instanceof Element) {
					addUndescribed(schemas, described, n, nodes);
				}
			}
		}
		return schemas;
    }

    /**
     * Add to nodes each property node whose namespace needs a PDF/A extension schema that
     * the metadata does not define.
     */
    void collectUndefinedProperties(java.util.List nodes) {
		// Only the collected nodes matter here; the map is discarded.
		undescribedSchemas(nodes);
    }

    private static void addUndescribed(java.util.Map schemas, java.util.Set described, Node n, java.util.List nodes) {
		String uri = n.getNamespaceURI();
		// Nodes with no namespace or no prefix are skipped, as are nodes whose namespace is
		// already described or predefined.
		if (uri == null || n.getPrefix() == null || described.contains(uri) || java.util.Arrays.asList(PDFA_PREDEFINED).contains(uri)) {
			return;
		}
		if (nodes != null) {
			nodes.add(n);
		}
		// The first node seen for a namespace fixes the prefix used in its schema; names are
		// deduplicated by the set, while nodes gets every matching node, repeats included.
		Object[] schema = (Object[])schemas.get(uri);
		if (schema == null) {
			schemas.put(uri, schema = new Object[] { n.getPrefix(), new java.util.LinkedHashSet() });
		}
		((java.util.Set)schema[1]).add(n.getLocalName());
    }

    private Element resourceItem(Element list) {
		Element li = (Element)list.appendChild(document.createElementNS(RDF, "rdf:li"));
		// parseType Resource lets the rdf:li hold property elements directly, with no nested
		// rdf:Description.
		li.setAttributeNS(RDF, "rdf:parseType", "Resource");
		return li;
    }

    private void addText(Element parent, String nsuri, String qname, String value) {
		parent.appendChild(document.createElementNS(nsuri, qname)).appendChild(document.createTextNode(value));
    }

    
    /**
     * rdf:RDF is either the root itself or an element child of the root. If neither, one is
     * appended under the root.
     */
    private Element getRdfElement() {
		// The search checks the root itself, then its first element child, then any element child,
		// and appends a new rdf:RDF as a last resort. Because of that last step, even a read can
		// add an empty rdf:RDF to the document.
		Element top = document.getDocumentElement();
		if (RDF.equals(top.getNamespaceURI()) && top.getLocalName().equals("RDF"))
			return top;
		Element main = firstChildElement(top);
		if (main==null || !RDF.equals(main.getNamespaceURI()) || !main.getLocalName().equals("RDF")) {
			for (Node n=top.getFirstChild();n!=null;n=n.getNextSibling()) {
				if (n instanceof Element && RDF.equals(n.getNamespaceURI()) && "RDF".equals(n.getLocalName()))
					return (Element)n;
			}
			return (Element)top.appendChild(document.createElementNS(RDF,"rdf:RDF"));
		}
		return firstChildElement(top);		
    }
    
    /**
     * An existing description qualifies if it holds an attribute in the namespace, or declares the
     * namespace under a prefix; a default xmlns declaration is ignored. With a null namespace
     * neither test can match, so a new description is always made.
     */
    private Element findOrCreateDescription(String nsuri, String[] newprefix) {
		String prefix = newprefix[0];
		Element rdf = getRdfElement();
		for (Node n=rdf.getFirstChild();n!=null;n=n.getNextSibling()) {
			if (n instanceof Element) {
				NamedNodeMap atts = n.getAttributes();
				for (int i=0;i<atts.getLength();i++) {
					Attr att = (Attr)atts.item(i);
					if (nsuri != null && nsuri.equals(att.getNamespaceURI())) {
						return (Element)n;
					} else if ("http://www.w3.org/2000/xmlns/".equals(att.getNamespaceURI()) && att.getNodeValue().equals(nsuri) && !att.getLocalName().equals("xmlns")) {
						newprefix[0] = att.getLocalName(); // reuse the prefix already bound to this namespace
						return (Element)n;
					}
				}
			}
		}
		Element descel = document.createElementNS(RDF,"rdf:Description");
		if (nsuri != null)
		    descel.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+prefix, nsuri);
		if (aboutUuid != null)
		    descel.setAttributeNS(RDF, "about", "uuid:"+aboutUuid);
		rdf.appendChild(descel);
		return descel;
    }

    private static Element firstChildElement(Element rdf) {
		Node n = rdf.getFirstChild();
		while (n!=null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element)n;
	}
    
    /**
     * Fixed table of known prefixes; any other prefix maps to null, and the property is then
     * handled as having no namespace. "pdfaidold" differs from "pdfaid" only by the missing
     * trailing slash.
     */
    private String getNamespaceUri(String prefix) {
		String uri = null;
		if (prefix.equals("pdf")) {
			uri = "http://ns.adobe.com/pdf/1.3/";
		} else if (prefix.equals("xmp")) {
			uri = "http://ns.adobe.com/xap/1.0/";
		} else if (prefix.equals("dc")) {
			uri = "http://purl.org/dc/elements/1.1/";
		} else if (prefix.equals("xmpRights")) {
			uri = "http://ns.adobe.com/xap/1.0/rights/";
		} else if (prefix.equals("xmpMM")) {
			uri = "http://ns.adobe.com/xap/1.0/mm/";
		} else if (prefix.equals("xmpTPg")) {
			uri = "http://ns.adobe.com/xap/1.0/t/pg/";
		} else if (prefix.equals("photoshop")) {
			uri = "http://ns.adobe.com/photoshop/1.0/";
		} else if (prefix.equals("tiff")) {
			uri = "http://ns.adobe.com/tiff/1.0/";
		} else if (prefix.equals("exif")) {
			uri = "http://ns.adobe.com/exif/1.0/";
		} else if (prefix.equals("pdfx")) {
			uri = "http://ns.adobe.com/pdfx/1.3/";
		} else if (prefix.equals("pdfaid")) {
			uri = "http://www.aiim.org/pdfa/ns/id/";
		} else if (prefix.equals("pdfaidold")) {
			uri = "http://www.aiim.org/pdfa/ns/id";
		} else if (prefix.equals("stEvt")) {
			uri = "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#";
		}
		return uri;
    }
    
    // Update specified property, returns true if it was found
    // Remove it if newValue = null
    private boolean updateProperty(String nsuri, String prefix, String name, Node newValue) {
		Element rdf = getRdfElement();
		// An empty string stands for no namespace, so a null on either side of the comparison
		// matches only another null or empty namespace.
		nsuri = nullToEmpty(nsuri);
		// Descriptions are searched in document order. Within each one, its element properties are
		// checked before its attributes, and the first match is updated.
		for (Node desc=rdf.getFirstChild();desc!=null;desc=desc.getNextSibling()) {
			if (desc instanceof Element) {
				for (Node n=desc.getFirstChild();n!=null;n=n.getNextSibling()) {
					if (n instanceof Element && name.equals(n.getLocalName()) && nsuri.equals(nullToEmpty(n.getNamespaceURI()))) {
						if (newValue==null) {
							desc.removeChild(n);
						} else if (newValue instanceof Text) {
							// A text value replaces all existing content of the property element.
							while (n.hasChildNodes()) {
								n.removeChild(n.getFirstChild());
							}
							n.appendChild(newValue);
						} else {
							// A structured value replaces the first element child; later element
							// children are removed. With no element child it replaces the old content.
							Node next;
							for (Node m=n.getFirstChild();m!=null;m=next) {
								next = m.getNextSibling();
								if (m instanceof Element) {
									if (newValue!=null) {
										n.replaceChild(newValue, m);
										newValue=null;
									} else {
										n.removeChild(m);
									}
								}
							}
							if (newValue!=null) {
								while (n.hasChildNodes()) {
									n.removeChild(n.getFirstChild());
								}
								n.appendChild(newValue);
							}
						}
						return true;
					}
				}
				// Only removal or a plain text value can use the attribute form, since a
				// structured value cannot be stored in an attribute.
				if (newValue == null || newValue instanceof Text) {
					NamedNodeMap atts = ((Element)desc).getAttributes();
					if (!"".equals(nsuri)) {
						for (int i=0;i<atts.getLength();i++) {
							Attr att = (Attr)atts.item(i);
							// Example: if the description already has xap:CreateDate in the same
							// namespace and the caller gave "xmp", the new attribute reuses "xap"
							// so it matches the existing binding.
							if (nsuri.equals(att.getNamespaceURI()) && !prefix.equals(att.getPrefix())) {
								prefix = att.getPrefix();
								break;
							}
						}
					}
					// getAttributeNS returns "" for a missing attribute, so an attribute whose
					// value is empty is treated as absent.
					if (!((Element)desc).getAttributeNS(nsuri,name).equals("")) {
						if (newValue==null) {
							((Element)desc).removeAttributeNS(nsuri,name);
						} else {
							((Element)desc).setAttributeNS(nsuri,prefix+":"+name, ((Text)newValue).getNodeValue());
						}
						return true;
					}
				}
			} 
		}
		// False tells setProperty that nothing matched, so it must create the property.
		return false;
    }
    
	private static String nullToEmpty(String s) {
		return s==null ? "" : s;
	}

    /**
     * Each description is checked for an attribute before its child elements. For an element
     * property it returns the first element child, such as rdf:Seq, or else the first child,
     * usually its text; an empty element gives null and reads as absent.
     */
    private Node findPropertyNode(String uri, String name) {
		Element rdf = getRdfElement();
		for (Node desc=rdf.getFirstChild();desc!=null;desc=desc.getNextSibling()) {
			if (desc instanceof Element && ((Element)desc).getAttributeNodeNS(uri, name)!=null) {
				return ((Element)desc).getAttributeNodeNS(uri, name);
			}
			for (Node lp=desc.getFirstChild();lp!=null;lp=lp.getNextSibling()) {
				// Non-element children are also tested, but their local name is null, so they
				// never match.
				if (nullToEmpty(uri).equals(nullToEmpty(lp.getNamespaceURI())) && name.equals(lp.getLocalName())) {
					Node lp2 = firstChildElement((Element)lp);
					if (lp2 == null)
						lp2 = lp.getFirstChild();
					return lp2;
				}
			}
		}
		return null;
    }
}
