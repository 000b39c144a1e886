package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * The "parent" step of a SOM expression: it selects the parent of each node.
 */
class SomParentExpression extends SomExpression {

  SomParentExpression(SomExpression prev) {
    super(prev);
  }

  public void evaluate(XfaNode start, List<XfaNode> out) {
    if (prev == null) {
      select(start, out);
    } else {
      super.evaluate(start, out);
    }
  }

  void select(XfaNode node, List<XfaNode> out) {
    if (node.parent != null && !out.contains(node.parent)) {
      out.add(node.parent);
    }
  }
}
