package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * A "..name" step of a SOM expression: it selects the matching nodes at any depth
 * below each node, by name or, for "..#class", by element name.
 */
class SomDescendantExpression extends SomExpression {

  private final String name;
  private final int index;
  private final boolean classIndex;

  SomDescendantExpression(SomExpression prev, String name, int index, boolean classIndex) {
    super(prev);
    this.name = name;
    this.index = index;
    this.classIndex = classIndex;
  }

  void select(XfaNode node, List<XfaNode> out) {
    selectChildren(node, name, index, classIndex, true, out);
  }
}
