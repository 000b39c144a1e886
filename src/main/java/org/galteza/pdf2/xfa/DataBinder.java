package org.galteza.pdf2.xfa;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the default binding between nodes in the template and data
 * schema documents.
 */
public class DataBinder {

  private static final Collection<String> dataContainerNames = Arrays.asList("subform","field","exclGroup");
  private static final Collection<String> propertyNames = Arrays.asList("ui","border","event","font");
  
  /**
   * Creates and returns the default binding map
   * between nodes in the template schema, and nodes
   * in the data schema.
   * @param root the root of the form document to process
   * @return a Map where the a key is a template schema node, 
   * and the value is the corresponding data schema node
   */
  public static Map<XfaNode,XfaNode> buildBindingMap(XfaNode root) {
    // If there is no template, or no datasets/data, the map is returned empty.
    Map<XfaNode,XfaNode> map = new HashMap<XfaNode,XfaNode>();
    XfaNode template = findChildByName(root, "template");
    XfaNode data = findChildByName(findChildByName(root,"datasets"),"data");
    if (template != null && data != null) {
      map.put(template, data);
      XfaNode firstData = data.firstChild;
      XfaNode topSubform = findChildByTag(template, "subform");
      XfaNode mergeMode = findChildByName(topSubform, "mergeMode");
      bindChildren(root, map, template, data, mergeMode != null && "matchTemplate".equals(mergeMode.getText()));

      // Stick the top subform into the map, bound to the first data node
      map.put(topSubform, firstData);
    }
    return map;
  }
  
  /**
   * For the parent node (from the template schema) work out which
   * of it's children (also from the template schema) should bind to which
   * data schema node.
   */
  private static void bindChildren(XfaNode root, Map<XfaNode,XfaNode> map, XfaNode parent, XfaNode data, boolean matchTemplate) {
    
    // We do the "bind" behavior with an explicit SOM expression if using
    // match="dataRef", otherwise pick the matching child by name and index.
    
    for (XfaNode node=parent.firstChild;node!=null;node=node.nextSibling) {
      XfaNode child = null;
      boolean unbound = false;
      // Properties are skipped entirely, and their children are never visited.
      if (propertyNames.contains(node.name)) {
        // Ignore properties, they never bind to data nodes
        continue;
      }
      if (dataContainerNames.contains(node.name)) {
        XfaNode bind = findChildByName(node,"bind");
        if (bind != null) {
          XfaNode matchnode = findChildByName(bind,"match");
          String matchval = matchnode == null ? null : matchnode.getText();
          // A dataRef without a ref leaves child null, so name matching below still runs.
          if ("dataRef".equals(matchval)) {
            // dataRef specifies the data node with an explicit expression
            XfaNode ref = findChildByName(bind,"ref");
            String som = ref == null ? null : ref.getText();
            if (som != null) {
              child = resolveSom(som,root,data);
              if (child == null) {
                unbound = true;
              }
            }
          } else if ("none".equals(matchval)) {
            unbound = true;
          }
        }
      }
      if (child == null && node.isBound()) {
        String refname = node.getDisplayName();
        int index = node.getIndex();
        child = findChild(data,refname,index);
        // With mergeMode matchTemplate, only the current data node is searched. Otherwise the
        // search widens to the data bound to each ancestor, nearest first, then to the parent of
        // data.
        if (child == null && !matchTemplate) {
          // Try the data nodes bound to the ancestors of this node
          for (XfaNode ancestor=parent;child==null && ancestor!=null;ancestor=ancestor.parent) {
            XfaNode bound = map.get(ancestor);
            if (bound != null) {
              child = findChild(bound,refname,index);
            }
          }
          if (child == null && data != null) {
            child = findChild(data.parent,refname,index);
          }
        }
      }
      if (child != null) {
        map.put(node, child);
      }
      // If this node is unbound, its children are matched against
      // the same data node as this one.
      XfaNode childData = child;
      // When child stays null and the node is not unbound, childData is null. The children then find
      // nothing directly and rely on the ancestor search.
      if (unbound) {
        childData = data;
      }
      // A bound exclGroup's children are not bound here, but an unbound one is descended like any
      // other container.
      if (!"exclGroup".equals(node.name) || !node.isBound()) {
        bindChildren(root, map, node, childData, matchTemplate);
      }
    }
  }

  /**
   * Return the child of node with the specified name at the specified
   * position among the children with that name, or null.
   */
  private static XfaNode findChild(XfaNode node, String name, int index) {
    if (node != null) {
      // Attributes of element nodes are not matched
      boolean skipAttributes = node.nodeType == 0;
      int count = 0;
      // A negative index never matches, because the loop stops once count passes index.
      for (XfaNode child=node.firstChild;child!=null && count<=index;child=child.nextSibling) {
        if (child.name.equals(name) && (!skipAttributes || child.nodeType != 2)) {
          if (count == index) {
            return child;
          }
          count++;
        }
      }
    }
    return null;
  }
  
  private static XfaNode resolveSom(String som, XfaNode root, XfaNode start) {
    try {
      // Only ParseException is caught. UnsupportedOperationException from a predicate propagates
      // to the caller.
      SomExpression expr = new SomParser(som).parse(root);
      List<XfaNode> list = new ArrayList<XfaNode>();
      expr.evaluate(start, list);
      // Only the first match is used when the expression selects several nodes.
      return list.isEmpty() ? null : list.get(0);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
  }  
  
  static XfaNode findChildByName(XfaNode node, String name) {
    if (node != null) {
      for (XfaNode child=node.firstChild;child!=null;child=child.nextSibling) {
        // This matches by display name, whereas findChildByTag matches by element name.
        if (name.equals(child.getDisplayName())) {
          return child;
        }
      }
    }
    return null;
  }
  
  private static XfaNode findChildByTag(XfaNode node, String tagname) {
    if (node != null) {
      for (XfaNode child=node.firstChild;child!=null;child=child.nextSibling) {
        if (tagname.equals(child.name)) {
          return child;
        }
      }
    }
    return null;
  }
  
}
