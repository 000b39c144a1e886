package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * The "xfa" step that starts a SOM expression: it selects the root of the tree.
 */
class SomRootExpression extends SomExpression {

  private final XfaNode relativeTo;

  SomRootExpression(XfaNode relativeTo) {
    super(null);
    this.relativeTo = relativeTo;
  }

  public void evaluate(XfaNode start, List<XfaNode> out) {
    select(relativeTo != null ? relativeTo : start, out);
  }

  void select(XfaNode node, List<XfaNode> out) {
    if (node != null) {
      while (node.parent != null) {
        node = node.parent;
      }
      out.add(node);
    }
  }
}
