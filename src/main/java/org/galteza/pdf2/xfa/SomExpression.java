package org.galteza.pdf2.xfa;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a parsed SOM expression, as built by {@link SomParser}. Each step
 * holds the step before it; evaluating a step evaluates the steps before it first
 * and then selects from the nodes they found.
 */
public abstract class SomExpression {

  final SomExpression prev;

  SomExpression(SomExpression prev) {
    this.prev = prev;
  }

  /**
   * Evaluate this expression relative to <code>start</code>, adding the
   * nodes it selects to <code>out</code> in document order.
   */
  public void evaluate(XfaNode start, List<XfaNode> out) {
    if (prev == null) {
      // The first step is looked up in the current node, then in each of its ancestors,
      // until it selects something.
      for (XfaNode scope=start; scope!=null && out.isEmpty(); scope=scope.parent) {
        select(scope, out);
      }
    } else {
      List<XfaNode> from = new ArrayList<XfaNode>();
      prev.evaluate(start, from);
      for (XfaNode node : from) {
        select(node, out);
      }
    }
  }

  /** Add the nodes this step selects from <code>node</code> to <code>out</code> */
  abstract void select(XfaNode node, List<XfaNode> out);

  /**
   * Add the children of node that match to out: the one at position index
   * among the matches, or all of them if index is -1. name null matches any child.
   */
  static void selectChildren(XfaNode node, String name, int index, boolean byClass, boolean descend, List<XfaNode> out) {
    selectMatches(node, name, index, byClass, descend, 0, out);
  }

  /** Walk the children of node in document order, counting matches from count; returns the new count */
  private static int selectMatches(XfaNode node, String name, int index, boolean byClass, boolean descend, int count, List<XfaNode> out) {
    for (XfaNode child=node.firstChild; child!=null; child=child.nextSibling) {
      if (name == null ? child.nodeType != 2 : name.equals(byClass ? child.name : child.getDisplayName())) {
        if (index < 0 || count == index) {
          out.add(child);
        }
        count++;
      }
      if (descend) {
        count = selectMatches(child, name, index, byClass, true, count, out);
      }
    }
    return count;
  }
}
