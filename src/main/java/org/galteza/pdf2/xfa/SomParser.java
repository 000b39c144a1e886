/*
 * Parses a SOM path into a chain of SomExpression steps, where each new step wraps the one before
 * it and parse returns the last. The constructor first rewrites shorthand prefixes into full
 * paths. The parser then reads a leading name, followed by steps that each start with '.' or '..'.
 * A single cursor, pos, is shared by readName, createStep and readIndex, so each of them must
 * leave it on the first character it did not consume. The cursor is never reset, so each parser
 * instance parses one expression.
 */
package org.galteza.pdf2.xfa;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for SOM expressions.
 */
public class SomParser {
  
  private final char[] chars;
  private final String source;
  private int pos, end;

  private static final List<String> keywords = Arrays.asList("if","then","elseif","else","endif","this",
                                                             "while","do","endwhile","end","for","upto","downto","step","endfor",
                                                             "foreach","in","break","continue","var","func","endfunc","throw","return","exit");
  private static final List<String> logicalOperators = Arrays.asList("or","and","not","eq","ne","le","ge","lt","gt");  
  private static final List<String> specialValues = Arrays.asList("nan","inf","infinity");
  private static final int[] charClasses;
  public SomParser(String source) {
    String som = source;
    // A leading '!' expands into the datasets path, "$." is dropped so that the rest is a plain
    // path, and any other '$' prefix is looked up among the aliases; for example "$data.a" becomes
    // "xfa.datasets.data.a".
    switch (som.charAt(0)) {
      case '!':
        som = "xfa.datasets."+som.substring(1);
        break;
      case '$':
        if (som.length() > 1 && som.charAt(1) == '.') {
          som = som.substring(2);
        } else {
          for (String key : somAliases.keySet()) {
            // The character after the alias must not be a name part, so an alias is replaced only
            // when it is a whole name and not the prefix of a longer one.
            if (som.startsWith(key) && (som.length() == key.length() || !isNamePart(som.charAt(key.length())))) {
              som = somAliases.get(key)+som.substring(key.length());
              break;
            }
          }
        }
    }
    this.source = som;
    this.chars = som.toCharArray();
    this.pos = 0;
    this.end = this.source.length();
  }
  
  public SomExpression parse(XfaNode relativeTo) throws ParseException {
    char c;
    do {
      c = chars[pos++];
    } while (c < 0x80 && (charClasses[c]&3)!=0); // Skip whitespace
    // Steps back so that pos rests on c, which readName expects as its first character.
    pos--; // Skip back to first non-whitespace char
    
    boolean descendant = false;
    SomExpression current = null;
    if (isNameStart(c)) {
      // Name
      String name = readName(c);
      // "xfa" anchors the chain at the root expression built on relativeTo; any other first name
      // becomes a step with no previous step.
      if ("xfa".equals(name)) {
        current = new SomRootExpression(relativeTo);
      } else {
        current = createStep(null, name, descendant);
      }
    } else {
      throw new ParseException(source,pos);
    }

    // After the first step, every step must begin with '.'; a second '.' selects descendants. A
    // trailing '.' is rejected.
    while (pos < end) {
      if (chars[pos] != '.') {
        throw new ParseException(source,pos);
      }
      if (pos + 1 >= end) {
        throw new ParseException(source,pos);
      }
      c = chars[++pos];
      descendant = false;
      // A second dot marks a descendant step, so "a..b" finds b anywhere below a instead of only
      // among a's children.
      if (c == '.') {
        descendant = true;
        if (pos + 1 >= end) {
          throw new ParseException(source,pos);
        }
        c = chars[++pos];
      }
      if (isNameStart(c)) {
        String name = readName(c);
        current = createStep(current,name,descendant);
      } else if (c == '*') {
        // A wildcard is a single character and is not read through readName, so it is consumed
        // here.
        pos++;
        current = createStep(current,"*",descendant);
      } else if (c == '[') {
        // FormCalc predicate
        throw new UnsupportedOperationException("FormCalc predicate in SOM expression: "+source);
      } else if (c == '(') {
        // JavaScript predicate
        throw new UnsupportedOperationException("JavaScript predicate in SOM expression: "+source);
      } else {
        throw new ParseException(source,pos);
      }
    }
    return current;
  }
  
  /**
   * Expects pos to be on c and returns with pos on the first character that is not part of the
   * name. A backslash may only escape a dot, so "a\.b" yields the single name "a.b".
   */
  private String readName(char c) throws ParseException {
    StringBuilder name = new StringBuilder();
    for (;;) {
      if (c == '\\') {
        pos++;
        if (pos == end) {
          pos--;
          break;
        }
        c = chars[pos];
        if (c != '.') {
          throw new ParseException(source,pos-1);
        }
      }
      name.append(c);
      pos++;
      if (pos == end) {
        break;
      }
      c = chars[pos];
      if (!isNamePart(c)) {
        break;
      }
    }
    return name.toString();
  }

  private static boolean isNameStart(char c) {
    try {
      // Characters beyond the end of the table throw, and the catch falls back to
      // Character.isLetter.
      return (charClasses[c]&4)!=0;
    } catch (ArrayIndexOutOfBoundsException e) {
      return Character.isLetter(c);
    }
  }
  
  private static boolean isNamePart(char c) {
    try {
      return (charClasses[c]&8)!=0;
    } catch (ArrayIndexOutOfBoundsException e) {
      return Character.isLetter(c);
    }
  }
  
  /**
   * A "*" name becomes null, which matches any name. A leading '#' switches the step to matching
   * by class. "parent" returns before any bracket is read, so it never takes an index.
   */
  private SomExpression createStep(SomExpression prev, String name, boolean descend) throws ParseException {
    boolean classIndex = false;
    int index = 0;
    if ("*".equals(name)) {
      name = null;
    } else if (name.charAt(0) == '#') {
      classIndex = true;
      name = name.substring(1);
    } else if ("parent".equals(name)) {
      return new SomParentExpression(prev);
    }
    
    // "[*]" gives index -1, digits give their value, and no bracket leaves the default of 0; for
    // example "field[2]" produces a name step for field with index 2.
    if (pos < end && chars[pos] == '[') {
      char c = chars[++pos];
      if (c == '*') {
        index = -1;
        pos++;
      } else if (c >= '0' && c <= '9') {
        index = readIndex(c);
      } 
      if (pos < end && chars[pos] == ']') {
        pos++;
      } else {
        throw new ParseException(source,pos);
      }
    }
    // The descendant check comes first, so a descendant step receives the class flag itself
    // instead of becoming a class step.
    if (descend) {
      return new SomDescendantExpression(prev,name,index,classIndex);
    } else if (classIndex) {
      return new SomClassExpression(prev,name,index);
    } else {
      return new SomNameExpression(prev,name,index);
    }
  }
  
  /**
   * Reads from pos rather than from the argument. For "12]" it returns 12 and leaves pos on ']'.
   */
  private int readIndex(char c) {
    int start = this.pos;
    c = chars[pos];
    while (c >= '0' && c <= '9') {
      pos++;
      if (pos == end) {
        break;
      }
      c = chars[pos];
    }
    return Integer.parseInt(source.substring(start,pos));
  }
  
  private static final Map<String,String> somAliases = new HashMap<String,String>();
  static {
    somAliases.put("$data","xfa.datasets.data");
    somAliases.put("$template","xfa.template");
    somAliases.put("$connectionSet","xfa.connectionSet");
    somAliases.put("$form","xfa.form");
    somAliases.put("$layout","xfa.layout");
    somAliases.put("$host","xfa.host");
    somAliases.put("$dataWindow","xfa.dataWindow");
    somAliases.put("$event","xfa.event");
    somAliases.put("$xfa","xfa");
    // Maps to a wildcard step directly under the data node.
    somAliases.put("$record","xfa.datasets.data.*");
  }
    
  static {
    // Character classes for ASCII: 1 whitespace, 2 line end,
    // 4 name start, 8 name part, 16 digit
    charClasses = new int[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
      4, 0, 4, 12, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0, 0, 0,
      0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
      12, 0, 8, 0, 0, 12, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
      12, 12, 12, 12, 12, 12, 0, 0, 0, 0, 0
    };
  } 
}
