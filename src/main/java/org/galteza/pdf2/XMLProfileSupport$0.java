package org.galteza.pdf2;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLProfileSupport$0
  implements NodeList
{
  final List val$acc;
  final XMLProfileSupport this$0;
  
  XMLProfileSupport$0(XMLProfileSupport outer, List list)
  {
    this$0 = outer;val$acc = list;
  }
  
  public int getLength()
  {
    return val$acc.size();
  }
  
  public Node item(int index)
  {
    return (Node)val$acc.get(index);
  }
}
