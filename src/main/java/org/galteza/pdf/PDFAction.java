package org.galteza.pdf;

import java.net.URL;

/**
 * An action that can be performed either internally to the PDF file,
 * or externally, by an appropriate supporting program.
 */
public final class PDFAction extends PDFWrapper {

  /**
   * An HTTP GET submission in which the coordinates of the point clicked
   * will be appended to the URL
   */
  public static final int METHOD_HTTP_IMAGEMAP_GET = 0x1c;
  /**
   * An HTTP POST submission in which the coordinates of the point clicked
   * will be posted to the URL
   */
  public static final int METHOD_HTTP_IMAGEMAP_POST = 0x14;
  /**
   * An HTTP GET submission
   */
  public static final int METHOD_HTTP_GET = 0xc;
  /**
   * An HTTP POST submission
   */
  public static final int METHOD_HTTP_POST = 0x4;
  /**
   * Submit field data in Forms Data Format
   */
  public static final int METHOD_FDF = 0x0;
  /**
   * Submit field data in XML format
   */
  public static final int METHOD_XML = 0x20;
  /**
   * Submit field data in Forms Data Format including all
   * fields, even those with no values set
   */
  public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 0x80;
  /**
   * Submit field data as a PDF file
   */
  public static final int METHOD_PDF = 0x100;
  /**
   * Submit field data in Forms Data Format including all
   * fields, but only those that have at least one
   * corresponding element marked with the "MyAnnotations" flag
   */
  public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 0x480;

  /**
   * The wrapped pdf2 action. Every method here delegates to it, and link annotations, bookmarks
   * and setNext read it directly when they accept a PDFAction.
   */
  final org.galteza.pdf2.PDFAction action;

  /**
   * Package-private, and the class is final, so public callers get instances only from the static
   * factories and the getters.
   */
  PDFAction(org.galteza.pdf2.PDFAction action) {
    this.action = action;
  }

  /**
   * Returns the wrapped pdf2 action for code in this package that works with the underlying
   * library object.
   */
  Object getLibraryObject() {
    return action;
  }

  /**
   * Create an action that will go to a new page, maintaining the
   * current zoom level, in the same document.
   * @param page the page to go to
   */
  public static PDFAction goTo(PDFPage page) {
    // page must be non-null, since its underlying pdf2 page is read directly. The same holds for
    // the other goTo factories.
    return new PDFAction(org.galteza.pdf2.PDFAction.goTo(page.page));
  }

  /**
   * Create an action that will go to a new page, using the specified
   * zoom level, in the same document.
   * @param page the page to go to
   * @param x the x coordinate to position the page at
   * @param y the y coordinate to position the page at
   * @param zoom the new zoom factor
   */
  public static PDFAction goTo(PDFPage page, float x, float y, float zoom) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goTo(page.page,x,y,zoom));
  }

  /**
   * Create an action that will go to a new page, using a zoom level
   * that makes the entire page fit within the window, in the same document.
   * @param page the page to go to
   */
  public static PDFAction goToFit(PDFPage page) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFit(page.page));
  }

  /**
   * Create an action that will go to a new page,
   * fitting the full width of the page within the window, in the same document.
   * @param page the page to go to
   * @param top the height at which to position the top of the page
   */
  public static PDFAction goToFitWidth(PDFPage page,float top) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFitWidth(page.page,top));
  }

  /**
   * Create an action that will go to a new page,
   * fitting the full height of the page within the window, in the same document.
   * @param page the page to go to
   * @param left the horizontal position at which to position the left
   * edge of the page
   */
  public static PDFAction goToFitHeight(PDFPage page,float left) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFitHeight(page.page,left));
  }

  /**
   * Create an action that will go to a new page,
   * fitting the rectangle specified within the window, in the same document.
   * @param page the page to go to
   * @param left the horizontal position to position the left edge of
   * the viewport at
   * @param top the vertical position to position the top edge of
   * the viewport at
   * @param right the horizontal position to position the right edge
   * of the viewport at
   * @param bottom the vertical position to position the bottom edge of
   * the viewport at
   */
  public static PDFAction goToFitRectangle(PDFPage page,float left,float top,float right,float bottom) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFitRectangle(page.page,left,top,right,bottom));
  }

  /**
   * Create an action that will go to the specified URL.
   * @param url the URL to go to
   */
  public static PDFAction goToURL(URL url) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url));
  }

  /**
   * Create an action that will go to the specified URL, optionally
   * in a new window.
   * @param url the URL to go to
   * @param newwindow true to open a new window, otherwise will try
   *        to reuse an existing one.
   */
  public static PDFAction goToURL(URL url, boolean newwindow) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url,newwindow));
  }

  /**
   * Create an action that will play a sound on the
   * computer playing back the PDF document.
   * @param sound the sound to play
   */
  public static PDFAction playSound(PDFSound sound) {
    // sound must be non-null, since its underlying pdf2 sound is read directly.
    return new PDFAction(org.galteza.pdf2.PDFAction.playSound(sound.sound));
  }

  /**
   * Create an action that will play a sound
   * @param sound the PDFSound to play
   * @param volume The volume of the sound
   * @param repeat If true, repeat indefinitely
   * @param synch If true, play the sound synchronously
   */
  public static PDFAction playSound(PDFSound sound,int volume,boolean repeat,boolean synch) {
    return new PDFAction(org.galteza.pdf2.PDFAction.playSound(sound.sound,volume,repeat,synch));
  }

  /**
   * Create an action based on a named function.
   * @param name The name of the function.
   */
  public static PDFAction named(String name) {
    return new PDFAction(org.galteza.pdf2.PDFAction.named(name));
  }

  /**
   * Create an action to show the first widget of this form element.
   * @param form the form element to show
   */
  public static PDFAction showElement(FormElement form) {
    // Only the widget at index 0 of the element is used, so a field with several widgets has just
    // the first one shown. Unlike most factories here, this one goes through PDFWrapper.wrap,
    // which is why the cast is needed.
    org.galteza.pdf2.PDFAction action=org.galteza.pdf2.PDFAction.showWidget(form.element.getAnnotation(0));
    return (PDFAction)PDFWrapper.wrap(action);
  }
  
  /**
   * Create an action to hide the first widget of this form element.
   * @param form the form element to hide
   */
  public static PDFAction hideElement(FormElement form) {
    // Same rule as showElement: only the first widget of the element is hidden.
    org.galteza.pdf2.PDFAction action=org.galteza.pdf2.PDFAction.hideWidget(form.element.getAnnotation(0));
    return (PDFAction)PDFWrapper.wrap(action);
  }
  
  /**
   * Create an action to submit all fields to a particular URL.
   * @param url the URL to submit to
   * @param method determines how the data will be transferred. This must be one of
   * <ul>
   * <li><code>PDFAction.METHOD_HTTP_IMAGEMAP_POST</code>
   * <li><code>PDFAction.METHOD_HTTP_POST</code>
   * <li><code>PDFAction.METHOD_FDF</code>
   * <li><code>PDFAction.METHOD_XML</code>
   * <li><code>PDFAction.METHOD_FDF_WITH_ALL_ANNOTATIONS</code>
   * <li><code>PDFAction.METHOD_FDF_WITH_MY_ANNOTATIONS</code>
   * <li><code>PDFAction.METHOD_PDF</code>
   * </ul>
   * @throws IllegalArgumentException if the method is not one of the above
   */
  public static PDFAction formSubmit(String url,int method) {
    // Only exact matches of the seven listed constants pass, and each is forwarded unchanged.
    // METHOD_HTTP_GET (0xc) and METHOD_HTTP_IMAGEMAP_GET (0x1c) are defined above but fall through
    // to the exception. So does any OR-combination, such as METHOD_XML|METHOD_HTTP_POST (0x24).
    // METHOD_FDF is 0, so a zero argument is accepted.
    int mymethod;
    if (method==METHOD_FDF) {
      mymethod = METHOD_FDF;
    } else if (method==METHOD_PDF) {
      mymethod = METHOD_PDF;
    } else if (method==METHOD_HTTP_POST) {
      mymethod = METHOD_HTTP_POST;
    } else if (method==METHOD_HTTP_IMAGEMAP_POST) {
      mymethod = METHOD_HTTP_IMAGEMAP_POST;
    } else if (method==METHOD_XML) {
      mymethod = METHOD_XML;
    } else if (method==METHOD_FDF_WITH_ALL_ANNOTATIONS) {
      mymethod = METHOD_FDF_WITH_ALL_ANNOTATIONS;
    } else if (method==METHOD_FDF_WITH_MY_ANNOTATIONS) {
      mymethod = METHOD_FDF_WITH_MY_ANNOTATIONS;
    } else {
      throw new IllegalArgumentException("No such method type");
    }
    return new PDFAction(org.galteza.pdf2.PDFAction.formSubmit(url,mymethod));
  }

  /**
   * Create an action to reset all elements of the form to their default values.
   */
  public static PDFAction formReset() {
    return new PDFAction(org.galteza.pdf2.PDFAction.formReset());
  }

  /**
   * Create an action to import an FDF data file.
   * @param url The URL to import from
   */
  public static PDFAction formImportData(String url) {
    return new PDFAction(org.galteza.pdf2.PDFAction.formImportData(url));
  }
  
  /**
   * Create an action that will execute some JavaScript.
   * @param script JavaScript code to execute
   */
  public static PDFAction formJavaScript(String script) {
    return new PDFAction(org.galteza.pdf2.PDFAction.formJavaScript(script));
  }

  /**
   * Set the next action to be performed after this one.
   * @param action The next action to be executed, or null to denote there are no more actions to execute.
   */
  public void setNext(PDFAction action) {
    // Passing null ends the chain after this action. Otherwise the given wrapper's underlying
    // action is linked as the next one.
    this.action.setNext(action==null?null:action.action);
  }

  /**
   * Return the next action to be performed after this one, or null if
   * there are no more actions.
   */
  public PDFAction getNext() {
    return (PDFAction)PDFWrapper.wrap(action.getNext());
  }

  /**
   * Get the action type.
   */
  public String getType() {
    return action.getType();
  }

  /**
   * Return the page to go to, if this is a goto action, null otherwise.
   */
  public PDFPage getPage() {
    return (PDFPage)PDFWrapper.wrap(action.getPage());
  }

  /**
   * Return the sound to play, if this is a sound action, null otherwise.
   */
  public PDFSound getSound() {
    return (PDFSound)PDFWrapper.wrap(action.getSound());
  }

  /**
   * Return the annotation associated with this action.
   */
  public PDFAnnotation getAnnotation() {
    return (PDFAnnotation)PDFWrapper.wrap(action.getAnnotation());
  }

  /**
   * Return the JavaScript to execute, if this is a javascript action, null otherwise.
   */
  public String getJavaScript() {
    return action.getJavaScript();
  }

  /**
   * Return the URL, if this action is related to an external URL.
   */
  public String getURL() {
    return action.getURL();
  }

  /**
   * Return the submission method, if this is a form submit action.
   */
  public int getFormSubmitMethod() {
    return action.getFormSubmitMethod();
  }

  /**
   * Returns the coordinates specified for a goto action.
   */
  public float[] getGoToCoordinates() {
    return action.getGoToCoordinates();
  }

  /**
   * Return the action in an XML format.
   * For example &lt;action type="javascript" javascript="alert('Hello')"&gt;
   **/
  public String toString() {
    // Every value is read through the getters. The next action is rendered by its own toString,
    // so a chain nests one element inside the next attribute.
    String xml = getType();
    xml = "<action type=\"" + xml + "\"";
    if (getJavaScript()!=null) {
      xml += " javascript=\"" + getJavaScript() + '"';
    }
    if (getSound()!=null) {
      xml += " sound=\"" + getSound() + '"';
    }
    if (getPage()!=null) {
      xml += " page=\"" + getPage() + '"';
    }
    if (getNext()!=null) {
      xml += " next=\"" + getNext() + '"';
    }
    // This expects a non-null array. An empty array leaves the coords attribute out. For example,
    // {10, 20, 1.5} gives coords="10.0,20.0,1.5".
    float[] coords = getGoToCoordinates();
    if (coords.length>0) {
      xml += " coords=";
      for (int i=0;i<coords.length;i++) {
        xml += ((i==0)?"\"":",") + coords[i];
      }
      xml += "\"";
    }
    xml += "/>";
    return xml;
  }
}
