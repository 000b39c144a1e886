package org.galteza.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A simple selector, consisting of a single tag name,
 * element id or element class.
 *
 */
final class CSSEntryKey {
    /**
     * Each tier is 2^8 above the next, so up to 255 lower-tier items cannot outweigh one
     * higher-tier item.
     */
    private final int idWeight = 1<<26;
    private final int classWeight = 1<<18;
    private final int tagWeight = 1<<10;

    private final String tag;
    private final String styleClass;
    private final String id;
    private final Collection pseudoClasses;
    private final String[] languages;
    private final Map attributes;

    /**
     * An entry key. Tag can be "*" to indicate any, class, id may be null to indicate
     * any. All strings must be interned
     */
    public CSSEntryKey(String tag, String id, String styleClass, Collection pseudoClasses, Map attrs) {
        // This and the later tag, class and id tests compare with ==, which relies on every string
        // being interned. "*" is stored as null, meaning any tag.
        this.tag = tag=="*" ? null : tag;
        this.id = id;
        this.styleClass = styleClass;
        this.attributes = attrs;
        Set l = new HashSet();
        // Rewrites the caller's pseudoClasses in place: lang(...) entries and unsupported names
        // are removed, leaving only first-child, last-child, left and right.
        for (Iterator i = pseudoClasses.iterator();i.hasNext();) {
            String s = (String) i.next();
            if (s.startsWith("lang(")) {
                // Lowercased, with commas becoming spaces and hyphens becoming underscores, then
                // split: "lang(en-GB, fr)" gives "en_gb" and "fr".
                s = s.substring(5,s.length()-1).toLowerCase().replace(',',' ').replace('-','_').trim();
                int pos = s.indexOf(' ');
                while (pos>=0) {
                    l.add(s.substring(0,pos).trim());
                    s = s.substring(pos+1).trim();
                    pos = s.indexOf(' ');
                }
                l.add(s);
                i.remove();
            } else if (!s.equals("first-child") && !s.equals("last-child") && !s.equals("left") && !s.equals("right")) {
                /* Unsupported pseudo-classes are ignored */
                i.remove();
            }
        }
        // Empty sets become null, so score() and isTransient() treat them as absent.
        this.pseudoClasses = pseudoClasses.isEmpty() ? null : pseudoClasses;
        this.languages = l.isEmpty() ? null : (String[]) l.toArray(new String[0]);
    }

    public boolean matches(Node node) {
        if (node==null) {
            return false;
        }
        if (tag!=null && tag!=node.getTag()) {
            return false;
        } 

        /* Match class:
         *  - If element has only one class, it matches:
         *   1. If the key to match has a class, it must match the element class.
         *   2. If key does not have a class, it ignores the element class.
         *   3. If the element had multiple classes it would match if any equalled the key class
         *
         */
        if (styleClass!=null) {
            String[] classes = node.getTagClasses();
            boolean classmatched = false;
            for (int i=0;i<classes.length;i++) {
                if (styleClass==classes[i]) {
                    classmatched = true;
                    break;
                }
            }
            if (!classmatched) { 
                return false; 
            }
        }
        if (id!=null && id!=node.getId()) {
            return false;
        }
        if (pseudoClasses!=null) {
            if (pseudoClasses.contains("first-child") && node.getPrevSibling()!=null) {
                return false;
            } else if (pseudoClasses.contains("last-child") && node.getNextSibling()!=null) {
                return false;
            } else if (pseudoClasses.contains("left") && node instanceof Page && (((Page) node).pagenumber%2)==0) {
                return false;
            } else if (pseudoClasses.contains("right") && node instanceof Page && (((Page) node).pagenumber%2)==1) {
                return false; 
            }
        }
        if (languages!=null) {
            boolean matched = false;
            Locale locale = node.getLocale();
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            for (int i=0;i<languages.length;i++) {
                // An entry matches an equal language. A five-character entry such as "en_gb"
                // matches language en with country GB, ignoring case, but not a locale with no
                // country.
                if (languages[i].equals(lang) || (country!=null && languages[i].length()==5 && languages[i].startsWith(lang) && languages[i].regionMatches(true,3,country,0,2))) {
                    matched = true; break;
                }
            }
            if (!matched) {
                return false;
            }
        }

        // A null required value accepts any value, but the attribute must still be present. Values
        // are compared through toString().
        if (attributes != null) {
            for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
                Integer this_key = (Integer) i.next();
                String req_value = (String) attributes.get(this_key);
                Object actual_value = node.getDirectAttribute(this_key);
                
                if (actual_value == null) {
                    return false;
                }
                
                // A null value in the lookup Map is taken to mean "match 
                // any value".
                else if (req_value != null && !actual_value.toString().equals(req_value)) {
                    return false;
                }
            }
        }

        return true;
    }
    
    
    /**
     * Return a score for this entry. This will be higher if the key is more
     * specific (eg. has a class, id).
     */
    public int score() {
        // A language list counts once as a class, and each pseudo-class and attribute counts as
        // one class. Example: "p.note#x" scores 1024 + 262144 + 67108864.
        return (tag==null ? 0 : tagWeight)+(id==null ? 0 : idWeight)+(styleClass==null ? 0 : classWeight)+(languages==null ? 0 : classWeight)+(pseudoClasses==null ? 0 : pseudoClasses.size()*classWeight)+(attributes==null ? 0 : attributes.size()*classWeight);
    }

    public boolean isTransient() {
        return pseudoClasses!=null || languages!=null;
    }

    public String toString() {
        String s = "<";
        if (tag!=null) {
            s+="T:"+tag+" ";
        }
        if (styleClass!=null) {
            s+="C:"+styleClass+" ";
        }
        if (id!=null) {
            s+="I:"+id+" ";
        }
        if (pseudoClasses!=null) {
            for (Iterator i=pseudoClasses.iterator();i.hasNext();) {
                s+="P:"+i.next()+" ";
            }
        }
        if (languages!=null) {
            for (int i=0;i<languages.length;i++) {
                s+="L:"+languages[i]+" ";
            }
        }
        return "<".equals(s) ? "<*>" : s.substring(0,s.length()-1)+">";
    }

    /**
     * Indexed only under the first of tag, "#id", ".class" or "*" that applies, so a lookup has to
     * try each form.
     */
    void indexEntry(Map index, Object entry) {
        if (tag != null) {
            appendTo(index, tag, entry);
        }
        else if (id != null) {
            appendTo(index, "#" + id, entry);
        }
        else if (styleClass != null) {
            appendTo(index, "." + styleClass, entry);
        }
        else {
            appendTo(index, "*", entry);
        }
    }
    
    /**
     * The list is created on first use, and duplicate entries are kept.
     */
    private void appendTo(Map map, String key, Object mapValue) {
        Collection keyValues = (Collection) map.get(key);
        
        if (keyValues == null) {
            map.put(key, keyValues = new ArrayList());
        }
        
        keyValues.add(mapValue);
    }
}
