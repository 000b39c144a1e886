package org.galteza.pdf2;

class XMLProfileSupport$2
  extends OutputProfile
{
  final boolean[] val$dirty;
  final XMLProfileSupport this$0;
  
  XMLProfileSupport$2(XMLProfileSupport outer, String name, OutputProfile.Feature[] features, OutputProfile.Feature[] otherFeatures, boolean[] dirty)
  {
    super(name, features, otherFeatures);
    this$0 = outer;val$dirty = dirty;
  }
  
  @Override
  public void set(OutputProfile.Feature feature)
  {
    val$dirty[0] = true;
  }
}
