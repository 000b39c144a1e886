/*
 * Records a reader warning on the outer ImageReaderStream, but only when its text contains
 * "Truncated".
 */
package org.galteza.pdf2;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;

class ImageReaderStream$0
  implements IIOReadWarningListener
{
  final ImageReaderStream this$0;
  
  ImageReaderStream$0(ImageReaderStream outer)
  {
    this$0 = outer;
  }
  
  public void warningOccurred(ImageReader reader, String warning)
  {
    // The match is case-sensitive, and a later matching warning replaces the earlier one.
    if (warning.indexOf("Truncated") >= 0) {
      this$0.warning = warning;
    }
  }
}
