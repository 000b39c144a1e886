package org.galteza.pdf2;

/**
 * Describes an occurrence of something happening, either in the document as a whole - opening it,
 * saving it - or the page, annotations, form fields of forms.
 */
public final class Event {

    /**
     * The Document or Page has been opened
     */
    public static final Event OPEN      = new Event("onOpen");
    /**
     * The Document or Page has been closed
     */
    public static final Event CLOSE     = new Event("onClose");
    /**
     * The mouse has moved over a Page annotation
     */
    public static final Event MOUSEOVER  = new Event("onMouseOver");
    /**
     * The mouse has moved off a Page annotation
     */
    public static final Event MOUSEOUT  = new Event("onMouseOut");
    /**
     * The mouse has pressed down on a Page annotation
     */
    public static final Event MOUSEDOWN = new Event("onMouseDown");
    /**
     * The mouse has released a mouse-click on a Page annotation
     */
    public static final Event MOUSEUP   = new Event("onMouseUp");
    /**
     * The mouse has released a mouse-click on a Page annotation
     * @deprecated use MOUSEUP
     */
    @Deprecated
    public static final Event CLICK     = Event.MOUSEUP;
    /**
     * A Page annotation has gained focus
     */
    public static final Event FOCUS     = new Event("onFocus");
    /**
     * A Page annotation has lost focus
     */
    public static final Event BLUR      = new Event("onBlur");
    /**
     * A key has been pressed in a form field
     */
    public static final Event KEYPRESS  = new Event("onKeyPress");
    /**
     * When a form field's value is formatted
     */
    public static final Event FORMAT    = new Event("onFormat");
    /**
     * When a form field's value is changed
     */
    public static final Event CHANGE    = new Event("onChange");
    /**
     * When another form field's value is changed
     */
    public static final Event OTHERCHANGE = new Event("onOtherChange");
    /**
     * Immediately before saving the document
     */
    public static final Event PRE_SAVE  = new Event("onPreSave");
    /**
     * Immediately after saving the document
     */
    public static final Event POST_SAVE = new Event("onPostSave");
    /**
     * Immediately before printing the Document
     */
    public static final Event PRE_PRINT = new Event("onPrePrint");
    /**
     * Immediately after printing the Document
     */
    public static final Event POST_PRINT = new Event("onPostPrint");
    /**
     * An array of all possible Event objects
     */
    public static final Event[] ALL = new Event[] { OPEN, CLOSE, MOUSEOVER, MOUSEOUT, MOUSEDOWN, MOUSEUP, FOCUS, BLUR, KEYPRESS, FORMAT, CHANGE, OTHERCHANGE, PRE_SAVE, POST_SAVE, PRE_PRINT, POST_PRINT };

    private String handlerName;
    /**
     * Private, so the constants above are the only instances, and every method below can compare
     * them with == instead of equals.
     */
    private Event(String handlerName) {
        this.handlerName = handlerName;
    }

    @Override
    public String toString() {
        // Gives the handler name, e.g. "onOpen" for OPEN, which differs from the short keys
        // returned by the lookup methods below.
        return handlerName;
    }

    /**
     * Returns null for any event that is not document-level, including a null argument. OPEN gets
     * "OpenAction" here but "O" for pages and "PO" for fields, so callers must choose the lookup
     * that matches where the action is stored.
     */
    static String getAdditionalActionKey(Event e) {
        if (e == OPEN) {
            return "OpenAction";
        } else if (e == CLOSE) {
            return "WC";
        } else if (e == PRE_SAVE) {
            return "WS";
        } else if (e == POST_SAVE) {
            return "DS";
        } else if (e == PRE_PRINT) {
            return "WP";
        } else if (e == POST_PRINT) {
            return "DP";
        }
        return null;
    }

    static String getPageActionKey(Event e) {
        if (e == OPEN) {
            return "O";
        } else if (e == CLOSE) {
            // "C" is also the key for OTHERCHANGE in the form lookup, so the key alone does not
            // identify the event without knowing which lookup produced it.
            return "C";
        }
        return null;
    }

    static String getFieldActionKey(Event e) {
        if (e == CLICK) {
            return "U";
        } else if (e == MOUSEOVER) {
            return "E";
        } else if (e == MOUSEOUT) {
            return "X";
        } else if (e == MOUSEDOWN) {
            return "D";
        } else if (e == MOUSEUP) {
            return "U";
        } else if (e == FOCUS) {
            return "Fo";
        } else if (e == BLUR) {
            return "Bl";
        } else if (e == OPEN) {
            return "PO";
        } else if (e == CLOSE) {
            return "PC";
        }
        return null;
    }

    /**
     * Covers only value events (keystroke, format, change, other change); mouse and focus events
     * return null here.
     */
    static String getFormActionKey(Event e) {
        if (e == KEYPRESS) {
            return "K";
        } else if (e == FORMAT) {
            return "F";
        } else if (e == CHANGE) {
            return "V";
        } else if (e == OTHERCHANGE) {
            return "C";
        }
        return null;
    }

    /**
     * OPEN and CLOSE satisfy this, the page check and the field check, so one event can answer
     * true to several of these tests.
     */
    static boolean isDocumentEvent(Event e) {
        return e == OPEN || e == CLOSE || e == PRE_SAVE || e == POST_SAVE || e == PRE_PRINT || e == POST_PRINT;
    }

    static boolean isPageEvent(Event e) {
        return e == OPEN || e == CLOSE;
    }

    static boolean isFieldEvent(Event e) {
        return e == CLICK || e == MOUSEOVER || e == MOUSEOUT || e == MOUSEDOWN || e == MOUSEUP || e == FOCUS || e == BLUR || e == OPEN || e == CLOSE;
    }

    static boolean isFormEvent(Event e) {
        return e == KEYPRESS || e == FORMAT || e == CHANGE || e == OTHERCHANGE;
    }

}
