package org.galteza.report;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * The parsed "key" from one CSS entry, although this may actually
 * consist of one or more simple keys
 *
 */
final class CSSEntry {
    private final Stack keys;
    private final Map attributes;
    private int score;

    /**
     * Priority 1 adds 1<<30 to the given score, above any sum of key weights. Priority -1 keeps
     * the given score. Otherwise each key's score is added, so "p.note" adds 1024 + 262144.
     */
    public CSSEntry(Stack keys, int score, Map attributes, int priority) {
        this.keys = keys;
        this.attributes = attributes;
        if (priority==1) {
            score += 1<<30;
        } else if (priority!=-1) {
            for(Object o : keys) {
                if (o instanceof CSSEntryKey) {
                    score += ((CSSEntryKey) o).score();
                }
            }
        }
        this.score = score;
    }

    public void addScore(int s) {
        this.score += s;
    }

    /**
     * Return the score for this entry, used to rank it against other entries
     */
    public int score() {
        return score;
    }

    /**
     * Indicates whether this entry matches the specified node, walking
     * the combinators of the selector from the last key backwards.
     */
    public boolean matches(Node node) {
        // keys alternates simple keys and combinators, with the subject key last. Matching walks
        // back two entries at a time, so keys must be non-empty and of odd size.
        int pos = keys.size() - 1;
        boolean match = false;

        CSSEntryKey key = (CSSEntryKey) keys.elementAt(pos--);
        Node candidate = node;
        if (key.matches(candidate)) {
            match = true;
            while (pos >= 0 && match) {
                Object o = keys.elementAt(pos--);
                key = (CSSEntryKey) keys.elementAt(pos--);

                if (o == CSS.CHILD) {
                    candidate = candidate.getParent();
                    match = key.matches(candidate);
                }
                else if (o == CSS.DESCENDANT) {
                    // Climbs ancestors until one matches. matches(null) is false, so passing the
                    // root ends the loop with no match.
                    do {
                        candidate = candidate.getParent();
                        match = key.matches(candidate);
                    } while (!match && candidate != null);
                }
                else if (o == CSS.NEXT_SIBLING) {
                    candidate = candidate.getNextSibling();
                    match = key.matches(candidate);
                }
                else if (o == CSS.PREV_SIBLING) {
                    candidate = candidate.getPrevSibling();
                    match = key.matches(candidate);
                }
            }
        }
        return match;
    }

    /**
     * Return true if this entry consists of a single "permanent" selector
     * - ie. one that doesn't use pseudo-classes or language selectors
     */
    public boolean isPermEntry() {
        // Any combinator makes the entry non-permanent, since the size is then above one.
        if (keys.size() == 1) {
            Object object;
            for(Iterator i = keys.iterator(); i.hasNext();) {
                object = i.next();
                if (object instanceof CSSEntryKey && ((CSSEntryKey) object).isTransient()) {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Add the entry to a Map of potential entries, based on the head of this selector group.
     */
    public void addToMap(Map index) {
        ((CSSEntryKey) keys.peek()).indexEntry(index, this);
    }

    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    public Map getAttributes() {
        return attributes;
    }

    public String toString() {
        return "{ "+keys+" => "+attributes+" }";
    }


}
