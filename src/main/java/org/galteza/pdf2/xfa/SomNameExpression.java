package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * A "name[index]" step of a SOM expression: it selects the children with that name.
 */
class SomNameExpression extends SomExpression {

  private final String name;
  private final int index;

  SomNameExpression(SomExpression prev, String name, int index) {
    super(prev);
    this.name = name;
    this.index = index;
  }

  void select(XfaNode node, List<XfaNode> out) {
    selectChildren(node, name, index, false, false, out);
  }
}
