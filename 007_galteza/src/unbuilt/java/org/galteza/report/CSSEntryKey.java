/*
 * Holds one compound CSS selector part and answers whether a Node matches it, how specific it is,
 * and which index bucket it belongs to. The constructor normalises its input once: "*" becomes a
 * null tag, lang() pseudo-classes become a lowercase language array, and every other pseudo-class
 * except four is dropped. matches() tests each present part in turn and fails on the first
 * mismatch.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The simple part of a CSS selector: tag, class, id, pseudo-classes,
 * languages and attributes.
 */
final class CSSEntryKey {
    /**
     * The weights are 256 apart: a class weighs 256 tags and an id weighs 256 classes, so 255 tags
     * cannot outweigh one class. For example, p.note:first-child scores 1024 + 262144 + 262144 =
     * 525312.
     */
    private final int idWeight = 0x04000000;
    private final int classWeight = 0x00040000;
    private final int tagWeight = 1024;

    private final String tagName;
    private final String className;
    private final String elementId;
    private final String[] languages;
    private final Collection pseudoClasses;
    private final Map attributes;

    public CSSEntryKey(String tagName, String elementId, String className, Collection pseudoClasses, Map attributes) {
        // A null tag means any tag, so matches() skips the tag test and index() falls through to
        // the other buckets.
        this.tagName = tagName=="*" ? null : tagName;
        this.elementId = elementId;
        this.className = className;
        this.attributes = attributes;
        /*
         * Separate out the pseudo-classes. lang() values are collected as
         * languages, of the others only 4 possible values are kept.
         */
        Set languages = new HashSet();
        // Removal goes through the iterator of the caller's collection, so the passed collection
        // is pruned in place and then kept as this key's pseudoClasses.
        for (Iterator i=pseudoClasses.iterator();i.hasNext();) {
            String pseudoClass = (String)i.next();
            if (pseudoClass.startsWith("lang(")) {
                // For example, lang(en-GB, fr) becomes "en_gb  fr" here, and the loop below splits
                // it on spaces into en_gb and fr. The trim() calls absorb the doubled space left
                // by the comma.
                String langs = pseudoClass.substring(5, pseudoClass.length()-1).toLowerCase().replace(',',' ').replace('-','_').trim();
                for (int j=langs.indexOf(' ');j>=0;j=langs.indexOf(' ')) {
                    languages.add(langs.substring(0, j).trim());
                    langs = langs.substring(j+1).trim();
                }
                languages.add(langs);
                i.remove();
            } else if (pseudoClass.equals("first-child") || pseudoClass.equals("last-child") || pseudoClass.equals("left") || pseudoClass.equals("right")) {
                // Okay
            } else {
                i.remove();
            }
        }
        // Empty results are stored as null, so later methods test for presence with a null check;
        // the HashSet also drops duplicate languages.
        this.pseudoClasses = pseudoClasses.isEmpty() ? null : pseudoClasses;
        this.languages = languages.isEmpty() ? null : (String[])languages.toArray(new String[0]);
    }
    
    /**
     * See if this CSSEntryKey applies to the specified Node.
     */ 
    public boolean matches(Node node) {
        if (node == null) {
            return false;
        } 
        if (tagName != null && tagName != node.getTag()) {
            return false;
        } 
        if (className != null) {
            String[] cns = node.getTagClasses();
            boolean found = false;
            for (int i=0;i<cns.length;i++) {
                if (className == cns[i]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        if (elementId != null && elementId != node.getId()) {
            return false;
        } 
        if (pseudoClasses != null) {
            // first-child requires no previous sibling, and last-child requires no next sibling.
            if (pseudoClasses.contains("first-child") && node.getPrevSibling() != null) {
                return false;
            } 
            if (pseudoClasses.contains("last-child") && node.getNextSibling() != null) {
                return false;
            } 
            // Only Page nodes are tested: left rejects even page numbers and right rejects odd
            // ones, so page 3 matches left and page 4 matches right. Other nodes pass both tests.
            if (pseudoClasses.contains("left") && node instanceof Page && ((Page)node).pagenumber % 2 == 0) {
                return false;
            } 
            if (pseudoClasses.contains("right") && node instanceof Page && ((Page)node).pagenumber % 2 == 1) {
                return false;
            }
        } 
        if (languages != null) {
            boolean matches = false;
            Locale l = node.getLocale();
            String language = l.getLanguage();
            String country = l.getCountry();
            for (int i=0;i<languages.length;i++) {
                // An entry matches on the bare language, or as a five-character language_country
                // entry whose country part equals the locale country ignoring case. For example,
                // both en_gb and plain en match the locale en_GB.
                if (languages[i].equals(language) || (country != null && languages[i].length() == 5 && languages[i].startsWith(language) && languages[i].regionMatches(true, 3, country, 0, 2))) {
                    matches = true;
                    break;
                }
            }
            if (!matches) {
                return false;
            }
        } 
        if (attributes != null) {
            for (Iterator i=attributes.keySet().iterator();i.hasNext();) {
                Integer key = (Integer)i.next();
                String value1 = (String)attributes.get(key);
                Object value2 = node.getDirectAttribute(key);
                // A null expected value only requires the attribute to be present; otherwise its
                // string form must equal the expected string.
                if (value2 == null) {
                    return false;
                } else if (value1 != null && !value2.toString().equals(value1)) {
                    return false;
                } 
            }
        } 
        return true;
    }
    
    /**
     * Return the score (specificity) of this item.
     */
    public int score() {
        int score = (tagName==null ? 0 : tagWeight) +
                    (elementId==null ? 0 : idWeight) +
                    (className==null ? 0 : classWeight);
        // All languages together count as one class however many are listed, while each
        // pseudo-class and each attribute counts separately.
        if (languages != null) {
            score += classWeight;
        }
        if (pseudoClasses != null) {
            score += pseudoClasses.size()*classWeight;
        }
        if (attributes != null) {
            score += attributes.size()*classWeight;
        }
        return score;
    }
    
    /**
     * Return true if this item depends on pseudo-classes or languages,
     * and so on the context of the node it is applied to
     */
    public boolean isTransient() {
        return pseudoClasses != null || languages != null;
    }
    
    /**
     * Create a one-line human-readable description of this object
     */ 
    public String toString() {
        String s = "<";
        if (tagName != null) {
            s += "T:" + tagName + " ";
        }
        if (className != null) {
            s += "C:" + className + " ";
        }
        if (elementId != null) {
            s += "I:" + elementId + " ";
        } 
        if (pseudoClasses != null) {
            for (Iterator i = pseudoClasses.iterator(); i.hasNext();) {
                s += "P:" + i.next() + " ";
            }
        }
        if (languages != null) {
            for (int i=0;i<languages.length;i++) {
                s += "L:" + languages[i] + " ";
            }
        }
        // Attributes are not listed, the trailing space is cut off, and a key with nothing listed
        // prints as <*>.
        if (s.equals("<")) {
        	return "<*>";
        } else {
        	return s.substring(0, s.length() - 1) + ">";
        }
    }
    
    /**
     * Put a reference to this object into the passed Map, which is a multi-list for
     * indexing. This object will be indexed on the tag name if it exists, or the id
     * if it exists, or the class if it exists.
     */
    void index(Map map, Object obj) {
        // Exactly one bucket is used, chosen in the order tag, then "#"+id, then "."+class, so a
        // key with none of these lands in the "*" bucket.
        if (tagName != null) {
            addToBucket(map, tagName, obj);
        } else if (elementId != null) {
            addToBucket(map, "#"+elementId, obj);
        } else if (className != null) {
            addToBucket(map, "."+className, obj);
		} else {
            addToBucket(map, "*", obj);
        }
    }

    /**
     * The list is created on first use, and the same value may be added more than once.
     */
    private void addToBucket(Map map, String key, Object value) {
        Collection l = (Collection)map.get(key);
        if (l == null) {
            map.put(key, l = new ArrayList());
        }
        l.add(value);
    }
}
