package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * A "#class[index]" step of a SOM expression: it selects the children whose
 * element name (rather than their name) is the class given.
 */
class SomClassExpression extends SomExpression {

  private final String className;
  private final int index;

  SomClassExpression(SomExpression prev, String className, int index) {
    super(prev);
    this.className = className;
    this.index = index;
  }

  void select(XfaNode node, List<XfaNode> out) {
    selectChildren(node, className, index, true, false, out);
  }
}
