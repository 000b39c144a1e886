package org.galteza.pdf;

import java.awt.Color;
import java.util.Calendar;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.AnnotationStamp;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * An annotation represents something added to an existing PDF document by means of a vector or
 * textual object.
 * @see FormElement
 */
public class PDFAnnotation extends PDFWrapper {

  /**
   * The wrapped pdf2 annotation. Its runtime type decides which methods below have any effect.
   * Most type-specific ones return quietly on a mismatch instead of throwing.
   */
  final org.galteza.pdf2.PDFAnnotation annotation;

  Object getLibraryObject() {
    return annotation;
  }

  PDFAnnotation(org.galteza.pdf2.PDFAnnotation annotation) {
    this.annotation = annotation;
  }

  /**
   * An event that will be fired when a form annotation is clicked
   * @see #setEventAction 
   */
  public static final int EVENT_ONCLICK = -1;
  /**
   * An event that will be fired when a mouse moves onto a form annotation
   * @see #setEventAction 
   */
  public static final int EVENT_ONMOUSEOVER = 0;
  /**
   * An event that will be fired when a mouse moves away from a form annotation
   * @see #setEventAction 
   */
  public static final int EVENT_ONMOUSEOUT  = 1;
  /**
   * An event that will be fired when the mouse button is pressed
   * from inside the form annotation
   * @see #setEventAction 
   */
  public static final int EVENT_ONMOUSEDOWN = 2;
  /**
   * An event that will be fired when the mouse button is released
   * from inside the form annotation
   * @see #setEventAction 
   */
  public static final int EVENT_ONMOUSEUP   = 3;
  /**
   * An event that will be fired when the annotation receives the focus
   * Intended for Widgets only.
   * @see #setEventAction 
   */
  public static final int EVENT_ONFOCUS     = 4;
  /**
   * An event that will be fired when the annotation loses the focus
   * Intended for Widgets only.
   * @see #setEventAction 
   */
  public static final int EVENT_ONBLUR      = 5;
  /**
   * An event that will be fired when the annotation value changes. 
   * Intended for Widgets only.
   * @see #setEventAction 
   */
  public static final int EVENT_ONCHANGE    = 6;
  /**
   * An event that will be fired when a key is struck while the form has the focus.
   * Intended for Widgets only.
   * @see #setEventAction
   */            
  public static final int EVENT_ONKEYPRESS  = 7;
  /**
   * An event that will be fired when the annotation is formatted.
   * Intended for Widgets only.
   * @see #setEventAction 
   */
  public static final int EVENT_ONFORMAT    = 8;
  /**
   * An event that will be fired when another field's value changes.
   * Intended for Widgets only.
   * @see #setEventAction
   */            
  public static final int EVENT_ONOTHERCHANGE = 9;

  /**
   * Create a link annotation that performs an action when clicked.
   * @param action what to do when the link is clicked
   * @param invisible true to create an invisible form element
   */
  public static PDFAnnotation link(PDFAction action,boolean invisible) {
    // action must be non-null, since its pdf2 action is read directly. For an invisible link the
    // default style is replaced by a new PDFStyle with nothing set on it. A visible link keeps the
    // style AnnotationLink starts with.
    org.galteza.pdf2.AnnotationLink link = new org.galteza.pdf2.AnnotationLink();
    link.setAction(action.action);
    if(invisible)link.setStyle(new org.galteza.pdf2.PDFStyle());
    return new PDFAnnotation(link);
  }
  /**
   * A textual note.
   * @see #text
   */
  public static final int TEXT_NOTE = 0;
  /**
   * A textual comment.
   * @see #text
   */
  public static final int TEXT_COMMENT = 1;
  /**
   * A help note.
   * @see #text
   */
  public static final int TEXT_HELP = 2;
  /**
   * An insert note.
   * @see #text
   */
  public static final int TEXT_INSERT = 3;
  /**
   * A keyword note.
   * @see #text
   */
  public static final int TEXT_KEY = 4;
  /**
   * A new paragraph note.
   * @see #text
   */
  public static final int TEXT_NEWPARAGRAPH = 5;
  /**
   * A paragraph note.
   * @see #text
   */
  public static final int TEXT_PARAGRAPH = 6;

  /**
   * Create a textual annotation (like a Post-It note).
   * @param author the name of the author of the note
   * @param comment the text of the comment
   * @param open true to show the note open, false to show it as closed.
   * @param type One of the TEXT_ - type constants in this class.
   */
  public static PDFAnnotation text(String author,String comment,boolean open,int type) {
    // TEXT_NOTE and any unrecognised type both map to "Note", so an out-of-range type never
    // throws.
    org.galteza.pdf2.AnnotationNote annot = new org.galteza.pdf2.AnnotationNote();
    String mytype;
    if (type==TEXT_COMMENT) {
        mytype="Comment";
    } else if (type==TEXT_HELP) {
        mytype="Help";
    } else if (type==TEXT_INSERT) {
        mytype="Insert";
    } else if (type==TEXT_KEY) {
        mytype="Key";
    } else if (type==TEXT_NEWPARAGRAPH) {
        mytype="New Paragraph";
    } else if (type==TEXT_PARAGRAPH) {
        mytype="Paragraph";
    } else {
      mytype="Note";
    }
    // mytype is always assigned above, so this always runs and every note starts yellow. setColor
    // can change the colour later while keeping the type.
    if (mytype!=null)annot.setType(mytype, java.awt.Color.yellow);
    annot.setOpen(open);
    annot.setAuthor(author);
    annot.setContents(comment);
    return new PDFAnnotation(annot);
  }

  /**
   * Create a stamp annotation using the named "stamp.stencil." stamp.
   * @param stamp the name of the stamp
   * @throws IllegalArgumentException if the stamp cannot be created
   */
  public static PDFAnnotation stamp(String stamp) throws IllegalArgumentException {
    // The name is prefixed, so "Approved" becomes "stamp.stencil.Approved". Any
    // IllegalArgumentException comes from the AnnotationStamp constructor.
    org.galteza.pdf2.AnnotationStamp annot = new org.galteza.pdf2.AnnotationStamp("stamp.stencil."+stamp,1.0f);
    return new PDFAnnotation(annot);
  }

  /**
   * Set the rectangular area on the page that the
   * annotation covers.
   */
  public void setRectangle(float llx,float lly, float width, float height) {
    // Takes the lower-left corner plus a width and height. getRectangle reads the area back as a
    // 4-element array.
    annotation.setRectangle(llx,lly,width,height);
  }

  /**
   * Get the area on the page covered by the annotation in a 4 element array.
   */
  public float[] getRectangle() {
    return annotation.getRectangle();
  }

  /**
   * Return the annotation type.
   */
  public String getType() {
    return annotation.getType();
  }

  /**
   * Get the PDFPage that this annotation is on.
   */
  public PDFPage getPage() {
    return (PDFPage)PDFWrapper.wrap(annotation.getPage());
  }

  /**
   * Set PDFPage that this annotation is on. 
   */
  public void setPage(PDFPage page) {
    // page must be non-null, since its pdf2 page is read directly.
    annotation.setPage(page.page);
  }

  /**
   * Set whether the annotation is visible or not.
   */
  public void setVisible(boolean visible) {
    annotation.setVisible(visible);
  }

  /**
   * Set whether the annotation is printable or not.
   */
  public void setPrintable(boolean printable) {
    annotation.setPrintable(printable);
  }

  /**
   * Get whether or not the annotation is visible.
   */
  public boolean isVisible() {
    return annotation.isVisible();
  }

  /**
   * Get whether or not the annotation is printable.
   * @see #setVisible
   */
  public boolean isPrintable() {
    return annotation.isPrintable();
  }

  /**
   * Set the color of this annotation.
   * For text annotations only, this will change the color of the
   * icon.<br>
   * For link annotations only, this will change the line colour of the
   * link's style; passing null removes the style.
   */
  public void setColor(Color c) {
    // Only link and note annotations react, and on any other type the call does nothing. A note
    // keeps its current type and changes only its icon colour. A link gets a fresh style carrying
    // just the line colour, which replaces any earlier style.
    if (annotation instanceof org.galteza.pdf2.AnnotationLink) {
      if (c==null) {
        ((org.galteza.pdf2.AnnotationLink)annotation).setStyle(null);
      } else {
        org.galteza.pdf2.PDFStyle s = new org.galteza.pdf2.PDFStyle();
        s.setLineColor(c);
        ((org.galteza.pdf2.AnnotationLink)annotation).setStyle(s);
      }
    }
    else if (annotation instanceof org.galteza.pdf2.AnnotationNote) {
      ((org.galteza.pdf2.AnnotationNote)annotation).setType(((org.galteza.pdf2.AnnotationNote)annotation).getType(),c);
    }
  }

  /**
   * For link annotations only, sets the action to perform when the link is clicked.
   */
  public void setAction(PDFAction action) {
    // Non-link annotations ignore the call, and null removes the link's action.
    if(!(annotation instanceof org.galteza.pdf2.AnnotationLink))return;
    ((org.galteza.pdf2.AnnotationLink)annotation).setAction(action==null?null:action.action);
  }

  /**
   * Return the action associated with this annotation, if it has one.
   * This is normally used for link annotations, however if the
   * annotation is a form widget it will return the action associated
   * with the widget's mouse click action.
   */
  public PDFAction getAction() {
    // Links return their own action and widgets their CLICK action, so for widgets this equals
    // getEventAction(EVENT_ONCLICK). Any other type gives null.
    if (annotation instanceof org.galteza.pdf2.AnnotationLink) {
      return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.AnnotationLink)annotation).getAction());
    }
    if (annotation instanceof org.galteza.pdf2.WidgetAnnotation) {
      return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.WidgetAnnotation)annotation).getAction(org.galteza.pdf2.Event.CLICK));
    }
    return null;
  }

  /**
   * For text and stamp annotations, sets the contents of the text.
   */
  public void setTextAnnotationContents(String name) {
    if(annotation instanceof org.galteza.pdf2.AnnotationNote)((org.galteza.pdf2.AnnotationNote)annotation).setContents(name);
    else if(annotation instanceof org.galteza.pdf2.AnnotationStamp)((org.galteza.pdf2.AnnotationStamp)annotation).setContents(name);
  }

  /**
   * For text and stamp annotations, gets the contents of the text.
   */
  public String getTextAnnotationContents() {
    if(annotation instanceof org.galteza.pdf2.AnnotationNote)return((org.galteza.pdf2.AnnotationNote)annotation).getContents();
    if(annotation instanceof org.galteza.pdf2.AnnotationStamp)return((org.galteza.pdf2.AnnotationStamp)annotation).getContents();
    return null;
  }

  /**
   * For text annotations, sets the label (author) of the text.
   */
  public void setTextAnnotationLabel(String name) {
    if(annotation instanceof org.galteza.pdf2.AnnotationNote)((org.galteza.pdf2.AnnotationNote)annotation).setAuthor(name);
  }

  /**
   * For text annotations, gets the label of the text, which is the
   * author of the note.
   */
  public String getTextAnnotationLabel() {
    if(annotation instanceof org.galteza.pdf2.AnnotationNote)return((org.galteza.pdf2.AnnotationNote)annotation).getAuthor();
    
    return null;
  }
  
  /**
   * Get the date and time the annotation was last modified.
   */
  public Calendar getLastModified() {
    return annotation.getModifyDate();
  }

  /**
   * Set the value of an event to an action. Only applies to widget annotations.
   * @param i the event to set the action for, can be any one of the
   * EVENT_ constants.
   * @param action the action to perform when the event is raised, or
   * null to remove the existing action.
   */
  public void setEventAction(int i,PDFAction action) {
    // Calls on non-widget annotations, and event numbers outside the EVENT_ constants, are ignored
    // without error.
    if (!(annotation instanceof org.galteza.pdf2.WidgetAnnotation)) {
      return;
    }
    org.galteza.pdf2.Event e = null;
    if (i == EVENT_ONCLICK) {
      e=org.galteza.pdf2.Event.CLICK;
    } else if (i == EVENT_ONMOUSEOVER) {
      e=org.galteza.pdf2.Event.MOUSEOVER;
    } else if (i == EVENT_ONMOUSEOUT) {
      e=org.galteza.pdf2.Event.MOUSEOUT;
    } else if (i == EVENT_ONMOUSEDOWN) {
      e=org.galteza.pdf2.Event.MOUSEDOWN;
    } else if (i == EVENT_ONMOUSEUP) {
      e=org.galteza.pdf2.Event.MOUSEUP;
    } else if (i == EVENT_ONBLUR) {
      e=org.galteza.pdf2.Event.BLUR;
    } else if (i == EVENT_ONFOCUS) {
      e=org.galteza.pdf2.Event.FOCUS;
    } else if (i == EVENT_ONCHANGE) {
        e=org.galteza.pdf2.Event.CHANGE;
    } else if (i == EVENT_ONFORMAT) {
      e=org.galteza.pdf2.Event.FORMAT;
    } else if (i == EVENT_ONKEYPRESS) {
      e=org.galteza.pdf2.Event.KEYPRESS;
    } else if (i == EVENT_ONOTHERCHANGE) {
      e=org.galteza.pdf2.Event.OTHERCHANGE;
    } else {
      return;
    }
    // keypress, format, change and otherchange actions belong to the field, not the widget
    if (i == EVENT_ONKEYPRESS || i == EVENT_ONFORMAT || i == EVENT_ONCHANGE || i== EVENT_ONOTHERCHANGE) {
      ((org.galteza.pdf2.WidgetAnnotation)annotation).getField().setAction(e,action==null?null:action.action);
    } else {
      ((org.galteza.pdf2.WidgetAnnotation)annotation).setAction(e,action==null?null:action.action);
    }
  }
  /**
   * Get the action for an event. Only applies to widget annotations.
   * @param i the event to get the action for, can be any one of the
   * EVENT_ constants.
   */
  public PDFAction getEventAction(int i) {
    // Mirror of setEventAction. The same four events must be read from the field here, or a value
    // stored on the field there would not be found on the widget. Non-widgets and unknown event
    // numbers give null.
    if (annotation instanceof org.galteza.pdf2.WidgetAnnotation) {
      org.galteza.pdf2.Event e=null;
      if (i == EVENT_ONCLICK) {
        e=org.galteza.pdf2.Event.CLICK;
      } else if (i == EVENT_ONMOUSEOVER) {
        e=org.galteza.pdf2.Event.MOUSEOVER;
      } else if (i == EVENT_ONMOUSEOUT) {
        e=org.galteza.pdf2.Event.MOUSEOUT;
      } else if (i == EVENT_ONMOUSEDOWN) {
        e=org.galteza.pdf2.Event.MOUSEDOWN;
      } else if (i == EVENT_ONMOUSEUP) {
        e=org.galteza.pdf2.Event.MOUSEUP;
      } else if (i == EVENT_ONBLUR) {
        e=org.galteza.pdf2.Event.BLUR;
      } else if (i == EVENT_ONFOCUS) {
        e=org.galteza.pdf2.Event.FOCUS;
      } else if (i == EVENT_ONCHANGE) {
          e=org.galteza.pdf2.Event.CHANGE;
      } else if (i == EVENT_ONFORMAT) {
        e=org.galteza.pdf2.Event.FORMAT;
      } else if (i == EVENT_ONKEYPRESS) {
        e=org.galteza.pdf2.Event.KEYPRESS;
      } else if (i == EVENT_ONOTHERCHANGE) {
        e=org.galteza.pdf2.Event.OTHERCHANGE;
      } else {
        return null;
      }
      if (i == EVENT_ONKEYPRESS || i == EVENT_ONFORMAT || i == EVENT_ONCHANGE || i==EVENT_ONOTHERCHANGE) {
        return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.WidgetAnnotation)annotation).getField().getAction(e));
      } else {
        return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.WidgetAnnotation)annotation).getAction(e));
      }
    }
    return null;
  }

  /**
   * Returns a description of the annotation in an XML format.
   **/
  public String toString() {
        // getRectangle must return at least four elements. The "Widget" branch casts to
        // WidgetAnnotation, so that type string must only occur on widget annotations.
        String str = "<annotation type=\"" + getType() + "\" rect=\"";
        float[] rect = getRectangle();
        str += rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + '"';
        if (getType().equals("Text")) {
            str += " label=\"" + getTextAnnotationLabel() + "\" content=\"" + getTextAnnotationContents() + "\"";
        } else if (getType().equals("Widget")) {
            String value = ((org.galteza.pdf2.WidgetAnnotation)annotation).getValue();
            if (value!=null) {
                str += " value=\"" + value + "\"";
            }
        }
        if (!isVisible()) {
            str += " visible=\"false\"";
        }
        if (!isPrintable()) {
            str += " printable=\"false\"";
        }
        // For widgets this is the click action, which the event loop below does not visit, so it
        // appears once as action.
        if (getAction()!=null) {
            str += " action=\"" + getAction() + "\"";
        }
        // Both arrays must keep the same length and follow EVENT_ constant order, because index i
        // is passed straight to getEventAction. For example, i = 6 gives EVENT_ONCHANGE and
        // "onChange". EVENT_ONCLICK is -1, so it is never visited here. Only the length of
        // eventnames is read.
        String[] eventnames = { "E", "X", "D", "U", "Fo", "Bl", "V", "K", "F", "C" };
        String[] eventprops = { "onMouseOver", "onMouseOut", "onMouseDown", "onMouseUp", "onFocus", "onBlur", "onChange", "onKeyPress", "onFormat", "onOtherChange" };
        for (int i=0;i<eventnames.length;i++) {
            PDFAction action = getEventAction(i);
            if (action != null) {
                str += " " + eventprops[i] + "=\"" + action + "\"";
            }
        }
        str += "/>";
        return str;
    }
}
