/*
 * JSEvent holds the state of one scripted event: a type/name pair, the action to run, the object
 * it targets and the keystroke, selection and value details a script reads. Each static factory
 * builds one kind of event. It takes the action from the document, page, bookmark, link, widget or
 * form field, and it fills in only the fields that kind uses. Scripts read the event through the
 * getters. They can write results back only through the setters for value, change, selection and
 * rc.
 */
package org.galteza.pdf2;

import java.util.Map;

public class JSEvent {
    /**
     * Together with eventName this forms the "Type/Name" pair that toString prints, for example
     * "Field/Keystroke".
     */
    private final String eventType;
    private final String eventName;
    private int commitKey;
    private int selStart;
    private int selEnd;
    private String value;
    private String targetName;
    private String change, changeEx;
    /**
     * The constructor sets only rc, and it sets it to true; every other flag stays false unless a
     * factory sets it.
     */
    private boolean shift, modifier, willCommit, keyDown, fieldFull, rc;
    /**
     * target may be the document, a bookmark or a widget; link and page events point it at the
     * owning document. Only createFieldCalculate sets source.
     */
    private PDFObject target, source;
    /**
     * This can be null: createAppInit passes null, and the Exec factories pass null when given no
     * script text.
     */
    private final PDFAction action;
    
    private JSEvent(String type, String name, PDFAction action) {
        eventType = type;
        eventName = name;
        this.action = action;
        rc = true;
    }
    
    /**
     * Gets the name from the field's own form, not from the widget, so every widget of one field
     * reports the same targetName.
     */
    private static String getFieldName(WidgetAnnotation w) {
        FormElement f = w.getField();
        return f.getForm().getName(f);
    }

    public String getChange() {
        return change;
    }
    public String getChangeEx() {
        return changeEx;
    }
    public int getCommitKey() {
        return commitKey;
    }
    public boolean getFieldFull() { 
        return fieldFull;
    }
    public boolean getKeyDown() {
        return keyDown;
    }
    public boolean getModifier() {
        return modifier;
    }
    public String getName() {
        return eventName;
    }
    public boolean getRc() { 
        return rc;
    }
    public int getSelStart() { 
        return selStart;
    }
    public int getSelEnd() { 
        return selEnd;
    }
    public boolean getShift() { 
        return shift;
    }
    /**
     * This returns Object even though the field is typed PDFObject; the same holds for getTarget.
     */
    public Object getSource() { 
        return source;
    }
    public Object getTarget() {
        return target;
    }
    public String getTargetName() {
        return targetName;
    }
    public String getType() {
        return eventType;
    }
    public String getValue() {
        return value;
    }
    public boolean getWillCommit() { 
        return willCommit;
    }
    
    public PDFAction javaGetAction() {
        return action;
    }
    /**
     * Returns null when no target was set, as for App/Init and External/Exec events.
     */
    public PDF javaGetPDF() {
        return target == null ? null : target.getDocument();
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    public void setChange(String change) {
        this.change = change;
    }
    public void setSelStart(int selStart) {
        this.selStart = selStart;
    }
    public void setSelEnd(int selEnd) {
        this.selEnd = selEnd;
    }
    public void setRc(boolean rc) {
        this.rc = rc;
    }
    
    /**
     * Only events named "Keystroke" print change, for example [Field/Keystroke target=total
     * value="12" change="3" rc=true]; every other event omits it.
     */
    public String toString() {
        if (eventName.equals("Keystroke")) {
            return "["+eventType+"/"+eventName+" target="+targetName+" value=\""+value+"\" change=\""+change+"\" rc="+rc+"]";
        } else {
            return "["+eventType+"/"+eventName+" target="+targetName+" value=\""+value+"\" rc="+rc+"]";
        }
    }
    public static JSEvent createAppInit() {
        return new JSEvent("App", "Init", null);
    }
    /**
     * The script text is wrapped with PDFAction.formJavaScript; a null string gives a null action,
     * not an empty script.
     */
    public static JSEvent createBatchExec(PDF pdf, String action) {
        JSEvent ev = new JSEvent("Batch", "Exec", action == null ? null : PDFAction.formJavaScript(action));
        ev.target = pdf;
        return ev;
    }
    public static JSEvent createBookmarkMouseUp(PDFBookmark bookmark) {
        JSEvent ev = new JSEvent("Bookmark", "Mouse Up", bookmark.getAction());
        ev.target = bookmark;
        return ev;
    }
    public static JSEvent createConsoleExec(PDF pdf, String action) {
        JSEvent ev = new JSEvent("Console", "Exec", action == null ? null : PDFAction.formJavaScript(action));
        ev.target = pdf;
        return ev;
    }
    public static JSEvent createDocDidPrint(PDF pdf) {
        JSEvent ev = new JSEvent("Doc", "DidPrint", pdf.getAction(Event.POST_PRINT));
        ev.target = pdf;
        return ev;
    }
    public static JSEvent createDocDidSave(PDF pdf) {
        JSEvent ev = new JSEvent("Doc", "DidSave", pdf.getAction(Event.POST_SAVE));
        ev.target = pdf;
        return ev;
    }
    /**
     * Of the Doc factories, only this one sets targetName, and it sets it to the caller's name.
     */
    public static JSEvent createDocOpen(PDF pdf, String name) {
        JSEvent ev = new JSEvent("Doc", "Open", pdf.getAction(Event.OPEN));
        ev.target = pdf;
        ev.targetName = name;
        return ev;
    }
    public static JSEvent createDocWillClose(PDF pdf) {
        JSEvent ev = new JSEvent("Doc", "WillClose", pdf.getAction(Event.CLOSE));
        ev.target = pdf;
        return ev;
    }
    public static JSEvent createDocWillPrint(PDF pdf) {
        JSEvent ev = new JSEvent("Doc", "WillPrint", pdf.getAction(Event.PRE_PRINT));
        ev.target = pdf;
        return ev;
    }
    public static JSEvent createDocWillSave(PDF pdf) {
        JSEvent ev = new JSEvent("Doc", "WillSave", pdf.getAction(Event.PRE_SAVE));
        ev.target = pdf;
        return ev;
    }
    public static JSEvent createExternalExec(String action) {
        return new JSEvent("External", "Exec", action == null ? null : PDFAction.formJavaScript(action));
    }
    /**
     * Blur, Focus and the mouse events take their action from the widget. Calculate, Format,
     * Keystroke and Validate take it from the widget's field. The value here is the field's
     * current value.
     */
    public static JSEvent createFieldBlur(WidgetAnnotation w, boolean shift, boolean modifier) {
        JSEvent ev = new JSEvent("Field", "Blur", w.getAction(Event.BLUR));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifier;
        ev.value = w.getField().getValue();
        return ev;
    }
    /**
     * OTHERCHANGE is the action used for calculation. The widget passed as source is stored so the
     * script can see which other widget it came from.
     */
    public static JSEvent createFieldCalculate(WidgetAnnotation w, WidgetAnnotation source) {
        JSEvent ev = new JSEvent("Field", "Calculate", w.getField().getAction(Event.OTHERCHANGE));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.source = source;
        return ev;
    }
    public static JSEvent createFieldFocus(WidgetAnnotation w, boolean shift, boolean modifier) {
        JSEvent ev = new JSEvent("Field", "Focus", w.getAction(Event.FOCUS));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifier;
        ev.value = w.getField().getValue();
        return ev;
    }
    /**
     * For a choice field the stored value is mapped back to its option key. The options map goes
     * from key to value, and the first entry whose value equals the field value supplies the key.
     * Example: with options {"Red"->"r"} and value "r", ev.value becomes "Red". When no entry
     * matches, the raw value is kept.
     */
    public static JSEvent createFieldFormat(WidgetAnnotation w, int commitKey, boolean willCommit) {
        JSEvent ev = new JSEvent("Field", "Format", w.getField().getAction(Event.FORMAT));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.commitKey = commitKey;
        ev.willCommit = willCommit;
        if (w.getField() instanceof FormChoice) {
            FormChoice ccf = (FormChoice)w.getField();
            ev.value = ccf.getValue();
            // This is an unchecked cast; getOptions is assumed to yield String keys and values.
            for (Map.Entry<String,String> e : ((Map<String,String>)ccf.getOptions()).entrySet()) {
                if (e.getValue().equals(ev.value)) {
                    ev.value = e.getKey();
                    break;
                }
            }
        } else {
            ev.value = w.getField().getValue();
        }
        // Only Format turns a null value into "", so its script always gets a string. The other
        // factories can leave value null.
        if (ev.value == null) {
            ev.value = "";
        }
        return ev;
    }
    /**
     * Every detail is copied straight from the caller. Unlike Blur or Focus, the value here is not
     * read from the field.
     */
    public static JSEvent createFieldKeystroke(WidgetAnnotation w, int commitKey, String change, String changeEx, boolean fieldFull, boolean keyDown, boolean modifier, int selStart, int selEnd, boolean shift, String value, boolean willCommit) {
        JSEvent ev = new JSEvent("Field", "Keystroke", w.getField().getAction(Event.KEYPRESS));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.commitKey = commitKey;
        ev.change = change;
        ev.changeEx = changeEx;
        ev.fieldFull = fieldFull;
        ev.keyDown = keyDown;
        ev.modifier = modifier;
        ev.selStart = selStart;
        ev.selEnd = selEnd;
        ev.shift = shift;
        ev.willCommit = willCommit;
        ev.value = value;
        return ev;
    }
    
    /**
     * Unlike Blur and Focus, the mouse factories take modifier before shift, so callers must pass
     * the flags in that order.
     */
    public static JSEvent createFieldMouseDown(WidgetAnnotation w, boolean modifer, boolean shift) {
        JSEvent ev = new JSEvent("Field", "Mouse Down", w.getAction(Event.MOUSEDOWN));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifer;
        return ev;
    }
    public static JSEvent createFieldMouseEnter(WidgetAnnotation w, boolean modifer, boolean shift) {
        // The widget's MOUSEOVER action backs "Mouse Enter", and its MOUSEOUT action backs "Mouse
        // Exit".
        JSEvent ev = new JSEvent("Field", "Mouse Enter", w.getAction(Event.MOUSEOVER));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifer;
        return ev;
    }
    public static JSEvent createFieldMouseExit(WidgetAnnotation w, boolean modifer, boolean shift) {
        JSEvent ev = new JSEvent("Field", "Mouse Exit", w.getAction(Event.MOUSEOUT));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifer;
        return ev;
    }
    public static JSEvent createFieldMouseUp(WidgetAnnotation w, boolean modifer, boolean shift) {
        JSEvent ev = new JSEvent("Field", "Mouse Up", w.getAction(Event.MOUSEUP));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifer;
        return ev;
    }
    /**
     * Validate uses the field's CHANGE action. Its flags come as shift then modifier, and value,
     * change and changeEx come from the caller.
     */
    public static JSEvent createFieldValidate(WidgetAnnotation w, String value, boolean shift, boolean modifer, String change, String changeEx, boolean keyDown) {
        JSEvent ev = new JSEvent("Field", "Validate", w.getField().getAction(Event.CHANGE));
        ev.target = w;
        ev.targetName = getFieldName(w);
        ev.shift = shift;
        ev.modifier = modifer;
        ev.value = value;
        ev.change = change;
        ev.changeEx = changeEx;
        ev.keyDown = keyDown;
        return ev;
    }
    /**
     * The target is the document of the link's page rather than the link itself, and targetName
     * stays null.
     */
    public static JSEvent createLinkMouseUp(AnnotationLink link) {
        JSEvent ev = new JSEvent("Link", "Mouse Up", link.getAction());
        ev.target = link.getPage().getPDF();
        return ev;
    }
    /**
     * Page events target the page's document too. They take the page's OPEN or CLOSE action, not
     * the document's.
     */
    public static JSEvent createPageOpen(PDFPage page) {
        JSEvent ev = new JSEvent("Page", "Open", page.getAction(Event.OPEN));
        ev.target = page.getPDF();
        return ev;
    }
    public static JSEvent createPageClose(PDFPage page) {
        JSEvent ev = new JSEvent("Page", "Close", page.getAction(Event.CLOSE));
        ev.target = page.getPDF();
        return ev;
    }
}
