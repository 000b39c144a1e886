/*
 * Tracks decoding progress for the outer ImageReaderStream. Each pixel update sets lastRow to the
 * bottom row of the updated region. Updates stop changing lastRow once a truncation warning has
 * been stored in the shared warning field, so lastRow keeps the last row decoded before
 * truncation.
 */
package org.galteza.pdf2;

import java.awt.image.BufferedImage;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadUpdateListener;

class ImageReaderStream$1
  implements IIOReadUpdateListener
{
  final ImageReaderStream this$0;
  
  ImageReaderStream$1(ImageReaderStream outer)
  {
    this$0 = outer;
  }
  
  public void imageUpdate(ImageReader reader, BufferedImage image, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands)
  {
    // remember the last row decoded, unless a truncation warning was already seen
    if (this$0.warning == null) {
      // This is the bottom row of the region: minY 10 and height 4 cover rows 10 to 13, so lastRow
      // becomes 13.
      this$0.lastRow = minY + height - 1;
    }
  }
  
  /**
   * Pass and thumbnail events are ignored; only imageUpdate feeds lastRow.
   */
  public void passComplete(ImageReader reader, BufferedImage image) {}
  
  public void passStarted(ImageReader reader, BufferedImage image, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
  
  public void thumbnailPassComplete(ImageReader reader, BufferedImage image) {}
  
  public void thumbnailPassStarted(ImageReader reader, BufferedImage image, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
  
  public void thumbnailUpdate(ImageReader reader, BufferedImage image, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {}
}
