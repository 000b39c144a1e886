/*
 * Builds the event object handed to PDF JavaScript handlers. Each static factory fixes a type and
 * name pair such as Field and Keystroke, and looks up the matching action on the document, page,
 * bookmark, link, widget annotation or form field. It then sets the target and fills only the
 * fields that kind of event carries. The getters between the markers form the script-facing
 * interface, and the setters let the script side write back value, change, selection and rc.
 * Fields a factory does not set keep Java defaults (null, 0, false), except rc, which starts true.
 */
package org.galteza.pdf2;

import java.util.Map;

/**
 * The JavaScript event.
 *
 */
public class JSEvent {

    /**
     * type and name are fixed per factory, for example "Field" and "Keystroke"; toString and
     * JSMustangParser.executeScript compare them as exact strings, so their spelling matters.
     */
    private final String type;
    private final String name;
    private int commitKey;
    private int selStart;
    private int selEnd;
    private String value;
    private String targetName;
    private String change;
    private String changeEx;
    private boolean shift;
    private boolean modifier;
    private boolean willCommit;
    private boolean keyDown;
    private boolean fieldFull;
    private boolean rc;
    /**
     * target is the document, bookmark or widget annotation; Link and Page events instead store
     * the owning PDF, not the link or page. source is set only by createFieldCalculate.
     */
    private PDFObject target;
    private PDFObject source;
    /**
     * Null for createAppInit, and for the three Exec factories when given a null script.
     */
    private final PDFAction action;

    private JSEvent(String type, String name, PDFAction action) {
        this.type = type;
        this.name = name;
        this.action = action;
        // rc starts true, so a handler that never calls setRc leaves it true.
        this.rc = true;
    }

    /**
     * The name comes from the field's form rather than from the annotation; every Field factory
     * stores it as targetName.
     */
    private static String getFieldName(WidgetAnnotation annotation) {
        final FormElement field = annotation.getField();
        return field.getForm().getName(field);
    }

    // =============== Public javascript interface starts here

    public String getChange() { return change; }

    public String getChangeEx() { return changeEx; }

    public int getCommitKey() { return commitKey; }

    public boolean getFieldFull() { return fieldFull; }

    public boolean getKeyDown() { return keyDown; }

    public boolean getModifier() { return modifier; }

    public String getName() { return name; }

    public boolean getRc() { return rc; }

    public int getSelStart() { return selStart; }

    public int getSelEnd() { return selEnd; }

    public boolean getShift() { return shift; }

    public Object getSource() { return source; }

    public Object getTarget() { return target; }

    public String getTargetName() { return targetName; }

    public String getType() { return type; }

    public String getValue() { return value; }

    public boolean getWillCommit() { return willCommit; }

    public PDFAction javaGetAction() { return action; }

    /**
     * Null for events without a target, which are those from createAppInit and createExternalExec;
     * for a bookmark event it is the bookmark's owner PDF.
     */
    public PDF javaGetPDF() { return target == null ? null : target.getOwnerPDF(); }

    // =============== Public javascript interface ends here

    public void setValue(String val) { this.value = val; }

    /**
     * Only value, change, the selection bounds and rc can change after creation; every other field
     * is fixed by its factory.
     */
    public void setChange(String val) { this.change = val; }

    public void setSelStart(int val) { this.selStart = val; }

    public void setSelEnd(int val) { this.selEnd = val; }

    public void setRc(boolean rc) { this.rc = rc; }

    @Override
    public String toString() {
        // The check uses the name alone, and only createFieldKeystroke uses "Keystroke", so only
        // keystroke events print change.
        if (name.equals("Keystroke")) {
            return "["+type+"/"+name+" target="+targetName+" value=\""+this.value+"\" change=\""+this.change+"\" rc="+rc+"]";
        }
        return "["+type+"/"+name+" target="+targetName+" value=\""+this.value+"\" rc="+rc+"]";
    }

    public static JSEvent createAppInit() {
        return new JSEvent("App","Init",null);
    }

    public static JSEvent createBatchExec(PDF doc, String script) {
        // Batch, Console and External Exec events wrap the given script in a JavaScript action; a
        // null script gives a null action.
        JSEvent e = new JSEvent("Batch","Exec",(script==null?null:PDFAction.formJavaScript(script)));
        e.target = doc;
        return e;
    }

    public static JSEvent createBookmarkMouseUp(PDFBookmark b) {
        JSEvent e = new JSEvent("Bookmark","Mouse Up",b.getAction());
        e.target = b;
        return e;
    }

    public static JSEvent createConsoleExec(PDF doc, String script) {
        JSEvent e = new JSEvent("Console","Exec",(script==null?null:PDFAction.formJavaScript(script)));
        e.target = doc;
        return e;
    }

    public static JSEvent createDocDidPrint(PDF doc) {
        JSEvent e = new JSEvent("Doc","DidPrint",doc.getAction(Event.POST_PRINT));
        e.target = doc;
        return e;
    }

    public static JSEvent createDocDidSave(PDF doc) {
        JSEvent e = new JSEvent("Doc","DidSave",doc.getAction(Event.POST_SAVE));
        e.target = doc;
        return e;
    }

    public static JSEvent createDocOpen(PDF doc, String path) {
        JSEvent e = new JSEvent("Doc","Open",doc.getAction(Event.OPEN));
        e.target = doc;
        // Doc Open is the only document event that sets targetName, here to the caller's path.
        e.targetName = path;
        return e;
    }

    public static JSEvent createDocWillClose(PDF doc) {
        JSEvent e = new JSEvent("Doc","WillClose",doc.getAction(Event.CLOSE));
        e.target = doc;
        return e;
    }

    public static JSEvent createDocWillPrint(PDF doc) {
        JSEvent e = new JSEvent("Doc","WillPrint",doc.getAction(Event.PRE_PRINT));
        e.target = doc;
        return e;
    }

    public static JSEvent createDocWillSave(PDF doc) {
        JSEvent e = new JSEvent("Doc","WillSave",doc.getAction(Event.PRE_SAVE));
        e.target = doc;
        return e;
    }

    public static JSEvent createExternalExec(String script) {
        return new JSEvent("External","Exec",(script==null?null:PDFAction.formJavaScript(script)));
    }

    public static JSEvent createFieldBlur(WidgetAnnotation af, boolean shift, boolean modifier) {
        // Blur, Focus and the four Mouse factories take the action from the widget annotation,
        // while Calculate, Format, Keystroke and Validate take it from the widget's form field.
        JSEvent e = new JSEvent("Field","Blur",af.getAction(Event.BLUR));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        e.value = af.getField().getValue();
        return e;
    }

    public static JSEvent createFieldCalculate(WidgetAnnotation af, WidgetAnnotation source) {
        // The action is the field's Event.OTHERCHANGE entry; the second widget passed in becomes
        // source, and no value is set.
        JSEvent e = new JSEvent("Field","Calculate",af.getField().getAction(Event.OTHERCHANGE));
        e.target = af;
        e.targetName = getFieldName(af);
        e.source = source;
        return e;
    }

    public static JSEvent createFieldFocus(WidgetAnnotation af, boolean shift, boolean modifier) {
        JSEvent e = new JSEvent("Field","Focus",af.getAction(Event.FOCUS));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        e.value = af.getField().getValue();
        return e;
    }

    public static JSEvent createFieldFormat(WidgetAnnotation af, final int commitKey, final boolean willCommit) {
        JSEvent e = new JSEvent("Field","Format",af.getField().getAction(Event.FORMAT));
        e.target = af;
        e.targetName = getFieldName(af);
        e.commitKey = commitKey;
        e.willCommit = willCommit;
        // For a choice field the stored value is matched against each option's value and replaced
        // by that option's key on the first match. For example, an option entry with key "A" and
        // value "x", and a field value "x", give event value "A". With no match the raw field
        // value stays.
        search: {
            if (af.getField() instanceof FormChoice) {
                FormChoice field = (FormChoice)af.getField();
                e.value = field.getValue();
                for (Map.Entry<String,String> option : field.getOptions().entrySet()) {
                    if (option.getValue().equals(e.value)) {
                        e.value = option.getKey();
                        break search;
                    }
                }
            } else {
                e.value = af.getField().getValue();
            }
        }
        // A null value from either branch becomes "", so format scripts always see a string.
        if (e.value == null)
            e.value = "";

        return e;
    }

    /**
     * All arguments are copied as given; nothing checks that selStart is at most selEnd or that
     * value matches the field.
     */
    public static JSEvent createFieldKeystroke(WidgetAnnotation af, int commitKey, String change, String changeEx, boolean fieldFull, boolean keyDown, boolean modifier, final int selStart, final int selEnd, boolean shift, String value, final boolean willCommit) {
        JSEvent e = new JSEvent("Field","Keystroke",af.getField().getAction(Event.KEYPRESS));
        e.target = af;
        e.targetName = getFieldName(af);
        e.commitKey = commitKey;
        e.change = change;
        e.changeEx = changeEx;
        e.fieldFull = fieldFull;
        e.keyDown = keyDown;
        e.modifier = modifier;
        e.selStart = selStart;
        e.selEnd = selEnd;
        e.shift = shift;
        e.willCommit = willCommit;
        e.value = value;
        return e;
    }

    /**
     * The four Mouse factories take modifier before shift, while Blur and Focus take shift first,
     * so callers must match each order.
     */
    public static JSEvent createFieldMouseDown(WidgetAnnotation af, boolean modifier, boolean shift) {
        JSEvent e = new JSEvent("Field","Mouse Down",af.getAction(Event.MOUSEDOWN));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        return e;
    }

    public static JSEvent createFieldMouseEnter(WidgetAnnotation af, boolean modifier, boolean shift) {
        JSEvent e = new JSEvent("Field","Mouse Enter",af.getAction(Event.MOUSEOVER));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        return e;
    }

    public static JSEvent createFieldMouseExit(WidgetAnnotation af, boolean modifier, boolean shift) {
        JSEvent e = new JSEvent("Field","Mouse Exit",af.getAction(Event.MOUSEOUT));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        return e;
    }

    public static JSEvent createFieldMouseUp(WidgetAnnotation af, boolean modifier, boolean shift) {
        JSEvent e = new JSEvent("Field","Mouse Up",af.getAction(Event.MOUSEUP));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        return e;
    }

    public static JSEvent createFieldValidate(WidgetAnnotation af, String value, boolean shift, boolean modifier, String change, String changeEx, boolean keyDown) {
        // Validate uses the field's Event.CHANGE action, and value is the caller's proposed value
        // rather than one read from the field.
        JSEvent e = new JSEvent("Field","Validate",af.getField().getAction(Event.CHANGE));
        e.target = af;
        e.targetName = getFieldName(af);
        e.shift = shift;
        e.modifier = modifier;
        e.value = value;
        e.change = change;
        e.changeEx = changeEx;
        e.keyDown = keyDown;
        return e;
    }

    public static JSEvent createLinkMouseUp(AnnotationLink link) {
        JSEvent e = new JSEvent("Link","Mouse Up",link.getAction());
        // The target is the PDF of the link's page, so javaGetPDF returns that document.
        e.target = link.getPage().getPDF();
        return e;
    }

    public static JSEvent createPageOpen(PDFPage page) {
        JSEvent e = new JSEvent("Page","Open",page.getAction(Event.OPEN));
        e.target = page.getPDF();
        return e;
    }

    public static JSEvent createPageClose(PDFPage page) {
        JSEvent e = new JSEvent("Page","Close",page.getAction(Event.CLOSE));
        e.target = page.getPDF();
        return e;
    }
}
