package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galteza.util.BidiString;
import org.galteza.util.MetaString;
import org.galteza.util.Queue;

/**
 * <p>Contains multiple strings of {@link #addText(String,PDFStyle,Locale) text} and 
 * other {@link PDFStyle styled} contents, with methods for arranging them into lines.</p>
 *
 * <p>The layout position counts downwards from the top of the box at 0, so the
 * vertical positions of laid-out boxes are negative. The value returned by
 * {@link #getHeight()} is a positive number.</p>
 */

public final class LayoutBox {

    private final boolean rightToLeft;
    private Line line; 		// The active line
    private Line pendingLine; 	// A partial line, not yet added to the main one because it hasn't ended yet.
    private FloatStack leftBottoms;	// The bottom of the lowest box on the left
    private FloatStack rightBottoms;	// The bottom of the lowest box on the right
    private FloatStack leftWidths;	// The width of the lowest box on the left
    private FloatStack rightWidths;	// The width of the lowest box on the right
    private ArrayList boxes;
    private PDFStyle style;	// The style of the box contents
    private float yPos = 0f; 	// The current y position - counts down, the top of the LayoutBox is at y=0
    private float width;	// The width of the box.
    private float baseline;	// The baseline of the first line.
    private Queue leftBoxes;
    private Queue rightBoxes;

    /* float flag: place the box beside any existing floats */
    public final static int CLEAR_NONE = 0; 

    /* float flag: wait until no left float is active */
    public final static int CLEAR_LEFT = 1;

    /* float flag: wait until no right float is active */
    public final static int CLEAR_RIGHT = 2; 

    /**
     * Create a LayoutBox with the current default {@link Locale}.
     * @param width the width of the LayoutBox. Note that it doesn't have a <code>height</code>; 
     * the contents of the box are laid out to their natural height. The height of the box is 
     * the {@link #getHeight} method.
     */
    public LayoutBox(float width) {
	this(width, Locale.getDefault());
    }

    /**
     * Create a LayoutBox with an explicit {@link Locale}, which determines whether
     * the box is laid out right-to-left (Arabic, Hebrew, Yiddish and Urdu).
     * @param width the width of the LayoutBox. Note that it doesn't have a <code>height</code>; 
     * the contents of the box are laid out to their natural height. The height of the box is 
     * the {@link #getHeight} method.
     * @param locale the locale of the box
     */
    public LayoutBox(float width, Locale locale) {
	String language = locale.getLanguage();
	// Both the legacy Java codes ("iw", "ji") and the current ones ("he", "yi") are matched.
	this.rightToLeft = language != null && (language.equals("ar") || language.equals("iw") || language.equals("yi") || language.equals("ji") || language.equals("he") || language.equals("ur"));
	// NaN marks that no baseline has been fixed yet. The first laid-out line or line break sets
	// it.
	this.baseline = Float.NaN;
	this.width = width;
	this.line = new Line(width, rightToLeft);
	this.boxes = new ArrayList();
	initState();
    }

    private void initState() {
	this.pendingLine = new Line(rightToLeft);
	this.leftBottoms = new FloatStack();
	this.rightBottoms = new FloatStack();
	this.leftWidths = new FloatStack();
	this.rightWidths = new FloatStack();
	leftWidths.push(0f);
	rightWidths.push(0f);
	// These are sentinels. yPos can never reach -Integer.MAX_VALUE, so the base entries are never
	// popped. A top width of 0 is how placeFloats tells that no float is active on that side.
	leftBottoms.push(-Integer.MAX_VALUE);
	rightBottoms.push(-Integer.MAX_VALUE);
	leftBoxes = new Queue();
	rightBoxes = new Queue();
    }

    /**
     * Set the LayoutBox style. Setting the initial style creates the text 
     * indent Box where required, so should generally be done before adding
     * anything to the LayoutBox. If the style is already set, calling this method has
     * no effect.
     */
    public void setStyle(PDFStyle style) {
	// Only the first non-null style is kept, so the indent float is created at most once.
	if (this.style==null && style!=null) {
	    this.style = style;
	    if (style.getTextIndent()!=0) {
		// The indent goes on the right for value 2, or for the justified values 8 and 128 in
		// right-to-left boxes. It is a zero-height float, so it is released at the first
		// placeFloats call where yPos is at or below its bottom, normally once the first line has
		// moved yPos down.
		int align = (style.getTextAlign()&0x8f);
		if (align==2 || (align==8 || align==128) && rightToLeft) {
		    addBoxRight(style.getTextIndent(), 0, 0);
		} else {
		    addBoxLeft(style.getTextIndent(), 0, 0);
		}
	    }
	}
    }

    /**
     * Add a text string to the box.
     * @param text the String to be added to the box.
     * @param style the Style for that Text element - may not be null, and 
     * <code>style.getFont()</code> may not return null.
     * @param locale the locale of the text
     * @return the first Text chunk added, or null if none was added
     */
    public Text addText(String text, PDFStyle style, Locale locale) {
	if (text==null) {
	    return null;
	} else if (style==null || style.getFont()==null) {
	    throw new NullPointerException("style is null or has null font");
	}
	char[] chars = text.toCharArray();
	return addText(chars, 0, style.getFont().ligaturize(chars, 0, chars.length, locale), style, locale);
    }

    /**
     * Add a text string to the box. Unlike the other <code>addText</code> method, this
     * method assumes that any ligatures and values defined in the glyph-substitution ("gsub")
     * section are <strong>already</strong> substituted. Use the 
     * {@link PDFFont#ligaturize(char[],int,int,Locale)} method to perform those substitutions.
     * @param chars the character array containing the text to add
     * @param charsOffset the first offset into <code>chars</code> to look
     * @param charsLength the number of characters in <code>chars</code> to look at. If zero
     * an empty Text is added without line breaking
     * @param style the Style for that Text element
     * @param locale the locale of the text
     * @return the first Text chunk added, or null if none was added
     */
    public Text addText(char[] chars, int charsOffset, int charsLength, PDFStyle style, Locale locale) {
	if (charsLength == 0) {
	    return addTextNoBreak(chars, charsOffset, charsLength, style, locale);
	} else if (pendingLine==null) { 
	    initState();
	}
	setStyle(style);
	if (style.isSmallCaps()) {
	    for (int i=0;i<charsLength;i++) {
		if (chars[i+charsOffset]=='\u00df') {	// german eszett
		    char[] tmp = new char[charsLength+1];
		    System.arraycopy(chars, charsOffset, tmp, 0, i);
		    tmp[i] = 's';
		    tmp[i+1]='s';
		    System.arraycopy(chars, charsOffset+i+1, tmp, i+2, charsLength-i-1);
		    chars = tmp;
		    charsOffset = 0;
		    charsLength++;
		    i++;
		}
	    }
	}
	Text firstchunk = null;
	// This is the room left on the active line after the pending run. It is recomputed after every
	// placed chunk.
	float wrapWidth = line.getMaxWidth() - line.getWidth() - pendingLine.getWidth();
	Text lastchunk = null;
	int start=charsOffset;
	int limit=charsOffset+charsLength;
	for (int i=charsOffset;i<=limit;i++) {
	    // Each newline ends a segment and adds a line break. The part after the last newline is
	    // wrapped but not followed by a break.
	    if (i==limit || chars[i]=='\n') {
		if (i>start) {
		    TextWrapper iter = new TextWrapper(chars, start, i-start, style, locale);
		    while (iter.advanceWithin(wrapWidth)) {
			char[] text = iter.getChars();
			int textstart = iter.getEnd();
			int textlength = iter.getChunkLength();
			Text previous = lastchunk;
			Text text2 = new Text(text, textstart, textlength, style, locale);
			lastchunk = text2;
			// A chunk wider than the whole box is re-added with a zero-width space after every
			// character, so it can break anywhere. If its second char is already a zero-width
			// space, it has been split this way once, and the test stops the recursion.
			if (text2.getWidth() > width && textlength>4 && text[textstart+1]!='\u200b') {
			    // Too wide to fit: allow a break between every character
			    char[] zwsp = new char[textlength*2];
			    for (int j=0;j<textlength;j++) {
				zwsp[j*2] = text[textstart+j];
				zwsp[j*2+1] = '\u200b';
			    }
			    addText(zwsp, 0, zwsp.length, style, locale);
			} else {
			    if (firstchunk==null) {
				firstchunk = text2;
			    }
			    if (previous!=null) {
				previous.setNextTwin(text2);
			    }
			    placeBox(text2);
			    wrapWidth = line.getMaxWidth() - line.getWidth() - pendingLine.getWidth();
			}
			start = textstart+textlength;
		    }
		}
		if (i!=limit) {
		    addLineBreak(style);
		}
		start=i+1;
	    }
	}
	return firstchunk;
    }

    /**
     * Add a {@link Text} string to the box, that is assumed not to break across lines.
     * @param text the String to be added to the box.
     * @param style the Style for that Text element - may not be null, and 
     * <code>style.getFont()</code> may not return null.
     * @param locale the locale of the text
     * @return the Text instance added, or null if <code>text</code> is null
     */
    public Text addTextNoBreak(String text, PDFStyle style, Locale locale) {
	if (text==null) {
	    return null;
	} else if (style==null || style.getFont()==null) {
	    throw new NullPointerException("style is null or has null font");
	}
	char[] chars = text.toCharArray();
	return addTextNoBreak(chars, 0, style.getFont().ligaturize(chars, 0, chars.length, locale), style, locale);
    }

    /**
     * Add a text string to the box, that is assumed not to break across lines.
     * This method assumes that any ligatures and values defined in the glyph-substitution ("gsub")
     * section are <strong>already</strong> substituted. Use the 
     * {@link PDFFont#ligaturize(char[],int,int,Locale)} method to perform those substitutions.
     * @param chars the character array containing the text to add
     * @param charsOffset the first offset into <code>chars</code> to look
     * @param charsLength the number of characters in <code>chars</code> to look at
     * @param style the Style for that Text element
     * @param locale the locale of the text
     * @return the Text instance added
     */
    public Text addTextNoBreak(char[] chars, int charsOffset, int charsLength, PDFStyle style, Locale locale) {
	if (pendingLine==null) {
	    initState();
	}
	setStyle(style);
	if (style.isSmallCaps()) {
	    for (int i=0;i<charsLength;i++) {
		if (chars[i+charsOffset]=='\u00df') {	// german eszett
		    char[] tmp = new char[charsLength+1];
		    System.arraycopy(chars, charsOffset, tmp, 0, i);
		    tmp[i] = 's';
		    tmp[i+1]='s';
		    System.arraycopy(chars, charsOffset+i+1, tmp, i+2, charsLength-i-1);
		    chars = tmp;
		    charsOffset = 0;
		    charsLength++;
		    i++;
		}
	    }
	}
	Text text = new Text(chars, charsOffset, charsLength, style, locale);
	placeBox(text);
	return text;
    }

    /**
     * Advance horizontally to the next available tab stop.
     * The LayoutBox must be left aligned.
     * The <code>stops</code> array cannot be null. If
     * the array only contains one element, it represents the distance between tab
     * "stops". If it has several elements, they represent the "stops" themselves,
     * with stops past the last one repeating at the distance between the last two.
     * If the array is empty, this method will do nothing.
     * @param stops an array of stops to tab to, measured from the left edge
     * @return the new position, or 0 if the tab moved to the next line
     */
    public float addTab(float[] stops) {
	if (stops.length==0) {
	    return 0f;
	} else if (pendingLine==null) { 
	    initState();
	}
	if (this.style != null && (this.style.getTextAlign()&0x8f)!=1) {
	    throw new IllegalStateException("LayoutBox must be left-aligned to use tab stops");
	}
	// The pending run is committed first so the current position includes it.
	line.appendLine(pendingLine);
	float pos2 = line.getWidth();
	float newpos = 0f;
	// Past the last stop, positions repeat at the last interval. With stops {72} and pos 100 the
	// step is 72, giving 144. With stops {50, 80} and pos 100 the step is 30, giving 110.
	if (pos2 >= stops[stops.length-1]) {
	    float next = (stops.length==1 ? stops[0] : stops[stops.length-1]-stops[stops.length-2]);
	    for (newpos=stops[stops.length-1];newpos<=pos2;newpos+=next);
	} else {
	    for (int i=0;i<stops.length;i++) {
		if (stops[i]>pos2) {
		    newpos = stops[i];
		    break;
		}
	    }
	}
	if (newpos < line.getMaxWidth()) {	// It'll fit on the line
	    // The tab is an invisible box of width newpos - pos2. Placing it through placeBox lets it
	    // wrap like text.
	    placeBox(new Box(newpos-pos2, 0, 0.8f, 0));
	} else {			// force it onto the next line
	    newpos = 0f;
	    if (line.getBoxCount()>0) {
		layoutLine(false, 0);
	    }
	}
	line.appendLine(pendingLine);
	return newpos;
    }

    /**
     * Add a line-break to the box. This method should always be called (rather than
     * just putting a line-feed in the text and calling {@link #addText}).
     * The amount of space between baseline and the 
     * previous paragraph is determined by the style's {@link PDFStyle#getFontLeading()
     * fontLeading} attribute.
     * @param style the Style to use for the new line
     */
    public void addLineBreak(PDFStyle style) {
	if (pendingLine==null) { 
	    initState();
	}
	setStyle(style);
	float height = style.getFontLeading();
	line.appendLine(pendingLine);
	if (Float.isNaN(baseline)) {	// There was no text at all on the first line
	    // With no text on the first line, the baseline uses the same formula as Text: leading 12
	    // and size 10 give 1 + 8 = 9.
	    baseline = (height-style.getFontSize())/2f + style.getFontSize() * 0.8f;
	}
	layoutLine(false, height);
    }

    // The basic placeBoxXxx methods. These create/move Boxes.

    /**
     * Add an inline box to the text. An "inline" box is placed in the line like
     * a large character, with 80% of its height above the baseline.
     * @param width the width of the box
     * @param height the height of the box
     * @param flags the vertical alignment of the box
     * @return a {@link Box} object representing the added Box.
     */
    public Box addBoxInline(float width, float height, int flags) {
	if (pendingLine==null) { 
	    initState();
	}
	Box box = new Box(width, height, 0.8f, flags);
	placeBox(box);
	return box;
    }

    /**
     * Add a "full-width" box to the line. Note that this method always
     * forces a new line to be created if there's anything on the
     * current line.
     * @param height the height of the box
     * @return a {@link Box} object representing the added Box.
     */
    public Box addBoxFullWidth(float height) {
	if (pendingLine==null) { 
	    initState();
	}
	line.appendLine(pendingLine);
	if (line.getBoxCount()>0) {
	    layoutLine(false, 0);
	}
	Box box = new Box(line.getMaxWidth(), height, 0.8f, 0);
	placeBox(box);
	return box;
    }

    /**
     * Add a box that floats to the left - that is, it floats down the page until
     * text needs to be flowed alongside it, then text will flow around the right side.
     * @param width the width of the box
     * @param height the height of the box
     * @param flags a combination of the CLEAR_ flags
     * @return a {@link Box} object representing the added Box.
     */
    public Box addBoxLeft(float width, float height, int flags) {
	if (pendingLine==null) { 
	    initState();
	}
	// A negative height with baseline 0 gives top 0 and bottom -height. placeFloats later adds
	// yPos to turn this into the absolute bottom yPos - height.
	Box box = new Box(width, -height, 0f, 0);
	box.setFlags(flags);
	leftBoxes.push(box);
	placeFloats();
	return box;
    }

    /**
     * Add a box that floats to the right - that is, it floats down the page until
     * text needs to be flowed alongside it, then text will flow around the left side.
     * @param width the width of the box
     * @param height the height of the box
     * @param flags a combination of the CLEAR_ flags
     * @return a {@link Box} object representing the added Box.
     */
    public Box addBoxRight(float width, float height, int flags) {
	if (pendingLine==null) { 
	    initState();
	}
	Box box = new Box(width, -height, 0f, 0);
	box.setFlags(flags);
	rightBoxes.push(box);
	placeFloats();
	return box;
    }

    /**
     * Determine if the block is empty. This will return false even for a LayoutBox that <em>only</em>
     * contains float boxes.
     */
    public boolean isEmpty() {
	return (yPos==0 && this.boxes.size()==0 &&
	    (line==null||line.getBoxCount()==0) &&
	    (pendingLine==null||pendingLine.getBoxCount()==0));
    }

    /**
     * Get the overall height of the box's content.
     */
    public float getHeight() {
	return -yPos;
    }

    /**
     * Returns true if no boxes are waiting on the current line to be laid out.
     */
    public boolean isFlushed() {
	return (line==null || line.getBoxCount()==0) &&
	    (pendingLine==null || pendingLine.getBoxCount()==0);
    }

    /**
     * Indicate that the LayoutBox has finished being laid out. This method processes any floating boxes
     * so they're added to the main stream of boxes, which may change the {@link #getHeight} result.
     */
    public void flush() {
	if (leftBoxes==null) {
	    return;
	}
	line.appendLine(pendingLine);
   	if (line.getBoxCount()>0) {
	    layoutLine(false, 0);
	}
	do {
	    if (rightBottoms!=null) {
		// The loop drops yPos to the bottom of the newest float on each side (size > 1 skips the
		// sentinel) until every queued float has been placed.
		if (rightBottoms.size()>1 && rightBottoms.peek()<yPos) {
		    yPos = rightBottoms.peek();
		}
	    }
	    if (leftBottoms!=null) {
		if (leftBottoms.size()>1 && leftBottoms.peek()<yPos) {
		    yPos = leftBottoms.peek();
		}
	    }
	    placeFloats();
	} while ((leftBoxes!=null && leftBoxes.size()>0) || (rightBoxes!=null && rightBoxes.size()>0));
	if (leftBottoms!=null) {
	    // Index 0 is the sentinel. The height is extended to cover the lowest float still active.
	    for (int i=1;i<leftBottoms.size();i++) {
		if (leftBottoms.peek(i)<yPos) {
		    yPos = leftBottoms.peek(i);
		}
	    }
	}
	if (rightBottoms!=null) {
	    for (int i=1;i<rightBottoms.size();i++) {
		if (rightBottoms.peek(i)<yPos) {
		    yPos = rightBottoms.peek(i);
		}
	    }
	}
	// A null pendingLine is the marker that makes the add methods call initState() again.
	this.pendingLine = null;
	this.rightWidths = this.leftWidths = null;
	this.rightBottoms = this.leftBottoms = null;
	this.rightBoxes = this.leftBoxes = null;
    }

    /**
     * Return an array of all the {@link Box} objects created by text or inline boxes
     * in the LayoutBox. Calling this method when the object contains floated boxes
     * is unlikely to produce sensible results.
     */
    public Box[] getBoxes() {
	List result;
	// When lines are still pending, their boxes are appended after the laid-out ones, and their
	// positions are not yet final.
	if (line.getBoxCount()==0 && (pendingLine==null || pendingLine.getBoxCount()==0)) {
	    result = boxes;
	} else {
	    result = new ArrayList(boxes.size()+5);
	    for (int i=0;i<boxes.size();i++) {
		result.add(boxes.get(i));
	    }
	    for (int i=0;i<line.getBoxCount();i++) {
		result.add(line.getBox(i));
	    }
	    if (pendingLine!=null) {
		for (int i=0;i<pendingLine.getBoxCount();i++) {
		    result.add(pendingLine.getBox(i));
		}
	    }
	}
	return (Box[])result.toArray(new Box[0]);
    }

    /**
     * Get the {@link PDFStyle} set on this object.
     */
    public PDFStyle getStyle() {
	return style;
    }

    /**
     * Split a LayoutBox into two at the given point.
     * This method attempts to keep lines together - if there's a line spanning
     * the split point then it moves to the second box.
     * <p>
     * The current and pending lines move to the new box, and this LayoutBox
     * starts a fresh line.
     * @param height the height of the first LayoutBox
     * @return a new LayoutBox with all of the contents below height. 
     */
    public LayoutBox splitAt(float height) {
	// Positions are negative, so the split height is negated. Lower is the highest top among boxes
	// reaching below the split, and higher is the lowest bottom among the rest.
	height = -height;
	LayoutBox box2 = new LayoutBox(width);
	box2.setStyle(this.style);
	ArrayList boxesA = new ArrayList();
	ArrayList boxesB = box2.boxes;
	ArrayList target = boxesA;
	int lineno = 0;
	float lower = Float.NEGATIVE_INFINITY, higher = Float.POSITIVE_INFINITY;
	// Find the highest top of the boxes below height, and the lowest bottom of the boxes above it
	for (int i=0;i<boxes.size();i++) {
	    Box b = (Box)boxes.get(i);
	    if (b.getBottom()<height) {
		lower = Math.max(lower, b.getTop());
	    } else {
		higher = Math.min(higher, b.getBottom());
	    }
	}
	for (int i=0;i<boxes.size();i++) {
	    Box b = (Box)boxes.get(i);
	    // Every box from the first one at or below lower goes to the second part and is shifted up
	    // by -lower. A line with top -95 therefore gets top 0. If no box reaches below the split,
	    // nothing moves.
	    if (target==boxesA && b.getTop()<=lower) {
		target = boxesB;
		box2.yPos = yPos - lower;
		yPos = higher;
		lineno = b.getLineNumber();
	    }
	    if (target==boxesB) {
		b.setTop(b.getTop() - lower);
		b.setBottom(b.getBottom() - lower);
		b.setLineCoords(b.getLineTop() - lower, b.getLineBottom() - lower, b.getLineNumber() - lineno);
		if (b instanceof Text) {
		    ((Text)b).setBaseline(((Text)b).getBaseline() - lower);
		    // The first moved line fixes the second box's baseline, before its own lines are laid out.
		    if (Float.isNaN(box2.baseline)) {
			box2.baseline = -((Text)b).getBaseline();
		    }
		}
	    }
	    target.add(b);
	}
	this.boxes = boxesA;
	// The unfinished active and pending lines continue in the second box, with line numbers
	// rebased so its first line is 0.
	box2.line = this.line;
	box2.pendingLine = this.pendingLine;
	// Now we can re-init the LayoutBox
	this.line = new Line(width, rightToLeft);
	line.lineNumber = lineno;
	box2.line.lineNumber -= lineno;
	this.pendingLine = null;
	box2.width = width;
	return box2;
    }

    /**
     * Get the number of lines in this LayoutBox.
     * Since you can mix styles within a box this isn't very useful, but it might be
     * for orphan/widow control.
     */
    public int getNumberOfLines() {
	return line.lineNumber;
    }

    /**
     * Get the distance from the top of the column to the baseline
     * of the first line in the LayoutBox.
     * @return the first baseline, or 0 if there was no text at all.
     */
    float getBaseline() {
	return Float.isNaN(baseline) ? 0f : baseline;
    }

    /**
     * Return the content height of the paragraph; ie base to top above plus
     * bottom to base below.
     * @return the content height
     */
    float getContentHeight() {
	return Math.max(line.getAscent(), pendingLine.getAscent()) + Math.max(line.getDescent(), pendingLine.getDescent());
    }

    /**
     * Return the height above the baseline of the first line of text,
     * computed from the leading and ascender of the first Text box's style.
     * @return the first line height
     */
    float getFirstLineAscent() {
	// Index 0 may be a non-text box, such as the text-indent float that setStyle adds.
	Text text = null;
	try {
	    text = (Text)boxes.get(0);
	} catch (ClassCastException e) {
	    text = (Text)boxes.get(1);
	}
	PDFStyle style = text.getStyle();
	return style.getFontLeading() - style.getFontSize() * style.getFont().getAscender();
    }

    /**
     * Return the bottom of the first {@link Text} box, which is the first
     * or second box in this LayoutBox.
     */
    float getFirstLineBottom() {
	Text text = null;
	try {
	    text = (Text)boxes.get(0);
	} catch (ClassCastException e) {
	    text = (Text)boxes.get(1);
	}
	return text.getBottom();
    }

    /**
     * A zero-width box only gets its parent and never joins a line. If a break is allowed before
     * the new box, pendingLine is complete and is committed to the active line first.
     */
    private void placeBox(Box box) {
	box.setParent(this);
	if (box.getWidth()==0) {
	    return;
	}
	if (isBreakAtJoin(pendingLine, box)) {
	    line.appendLine(pendingLine);
	}
	pendingLine.add(box);
	// Trailing whitespace is excluded, so a line may end in spaces without wrapping. On overflow
	// the active line is laid out without the pending run, and the pending run then starts the
	// next line.
	if (line.getWidth() + Line.getKerningBetween(line, pendingLine)+pendingLine.getTrimmedWidth()>=line.getMaxWidth()) {
	    layoutLine(true,0);
	    line.appendLine(pendingLine);
	}
    }

    private void placeFloats() {
	float leftFloat = leftBottoms.peek();
	float rightFloat = rightBottoms.peek();

	// Release any floats whose bottom has been reached by yPos
	while(yPos<=leftFloat) {
	    leftBottoms.pop();
	    float w = leftWidths.pop();
	    line.setLeft(leftWidths.peek());
	    line.setMaxWidth(line.getMaxWidth()+w);
	    leftFloat = leftBottoms.peek();
	}
	while(yPos<=rightFloat) {
	    rightBottoms.pop();
	    float w = rightWidths.pop();
	    line.setMaxWidth(line.getMaxWidth()+w);
	    rightFloat = rightBottoms.peek();
	}

	if (leftBoxes.size()>0) {
	    // A queued float is placed while no float is active on a side, or while it fits in the
	    // remaining width and lacks the CLEAR flag checked for that side. Otherwise it waits for a
	    // later call at a lower yPos.
	    for (Box nextbox = (Box)leftBoxes.peek(0);
		(leftWidths.peek()==0 || (!nextbox.isNoBreakBefore() && nextbox.getWidth() < line.getMaxWidth()-line.getWidth()))
		&& (rightWidths.peek()==0 || (!nextbox.isNoBreakAfter() && nextbox.getWidth() < line.getMaxWidth()-line.getWidth()));
		nextbox = (Box)leftBoxes.peek(0)
	    ) {
		nextbox = (Box)leftBoxes.pop();
		boxes.add(nextbox);
		// The left float sits at the current left edge, and the text area then shrinks from the
		// left. For a box 400 wide with a 100-wide float, left becomes 100 and maxWidth 300.
		nextbox.setLeft(line.getLeft());
		nextbox.setTop(yPos);
		nextbox.setBottom(nextbox.getBottom()+yPos);
		nextbox.setLineCoords(nextbox.getTop(), nextbox.getBottom(), line.lineNumber);
	    	line.setLeft(line.getLeft() + nextbox.getWidth());
	    	line.setMaxWidth(line.getMaxWidth() - nextbox.getWidth());
		leftWidths.push(nextbox.getWidth());
		leftBottoms.push(nextbox.getBottom());
		if (leftBoxes.size()==0) {
		    break;
		}

	    }
	}
	if (rightBoxes.size()>0) {
	    for (Box nextbox = (Box)rightBoxes.peek(0);
		(leftWidths.peek()==0 || (!nextbox.isNoBreakBefore() && nextbox.getWidth() < line.getMaxWidth()-line.getWidth()))
		&& (rightWidths.peek()==0 || (!nextbox.isNoBreakAfter() && nextbox.getWidth() < line.getMaxWidth()-line.getWidth()));
		nextbox = (Box)rightBoxes.peek(0)
	    ) {
		nextbox = (Box)rightBoxes.pop();
		boxes.add(nextbox);
		nextbox.setTop(yPos);
		nextbox.setBottom(nextbox.getBottom()+yPos);
		nextbox.setLineCoords(nextbox.getTop(), nextbox.getBottom(), line.lineNumber);
		line.setMaxWidth(line.getMaxWidth() - nextbox.getWidth());
		// A right float starts at the right edge of the reduced area. For a box 400 wide with no
		// left float, a 100-wide float gets maxWidth 300 and left 300.
		nextbox.setLeft(line.getLeft()+line.getMaxWidth());
		rightWidths.push(nextbox.getWidth());
		rightBottoms.push(nextbox.getBottom());
		if (rightBoxes.size()==0) {
		    break;
		}
	    }
	}
    }

    private static boolean isBreakBetween(Box a, Box b) {
	if (a==null || b==null) {
	    return true;
	}
	char c1 = a instanceof Text ? ((Text)a).getLastChar() : '\0';
	char c2 = b instanceof Text ? ((Text)b).getFirstChar() : '\0';
	if (c1=='\0' && c2=='\0') {
	    return false;
	}
	if (c1=='\0' && Character.isWhitespace(c2) || c2=='\0' && Character.isWhitespace(c1)) {
	    return true;
	}
	// Do not break after a high surrogate. Unfortunately this can cause a LayoutBox to overflow,
	// but the alternative isn't any good either
	if (c1>='\uD800' && c1<='\uDBFF') {
	    return false;
	}
	return MetaString.canBreakBetween(c1, c2);
    }

    private static boolean isBreakAtJoin(Line line, Box newbox) {
	return isBreakBetween(line.getLast(), newbox);
    }

    private void layoutLine(boolean linewrapped, float extraspace) {
	// This must be checked before finishLine(), because trimTrailingSpace() turns a final soft
	// hyphen into '-' and widens the Text.
	boolean hyphenated = line.getBoxCount()>0 && line.getLast() instanceof Text && ((Text)line.getLast()).getText().endsWith("\u00ad");

	line.finishLine();
	// yPos drops by the ascent before placement, so every box is positioned from this line's
	// baseline. The descent is subtracted at the end.
	yPos -= line.getAscent();
	float left = line.getLeft();
	float ascent = line.getAscent();
	float descent = line.getDescent();
	if (line.getWidth()>0) {
	    if (Float.isNaN(baseline)) { // The first line on the page. We need to know where the baseline is.
		baseline = -yPos;
	    }
	    float remwidth = line.getMaxWidth()-line.getWidth();
	    float wordSpacing = 0f;
	    float letterSpacing = 0f;
	    int align = style==null ? 1 : (style.getTextAlign()&0x8f);
	    // A line that ends in an explicit break or a flush rather than a wrap is not stretched
	    // under value 8. It aligns to the start edge for the box direction instead. Value 128 is
	    // stretched every time.
	    if (align==8 && !linewrapped) {
		align = rightToLeft ? 2 : 1;
	    }
	    if (align==2) {
		left += remwidth;
	    } else if (align==4) {
		left += remwidth/2f;
	    } else if (align==8 || align==128) {
		// Spaces share (1 - ratio) of the spare width, and the gaps between glyphs share the rest.
		// For spare 20, 4 spaces, 41 glyphs (40 gaps) and ratio 0.5, wordSpacing is 2.5 and
		// letterSpacing is 10/40 = 0.25. An overfull line gives negative values, which are clamped
		// to 0.
		int spaceCount=0, charCount=0;
		for (int i=0;i<line.getBoxCount();i++) {
		    Box box = line.getBox(i);
		    if (box instanceof Text) {
			spaceCount += ((Text)box).getWordCount();
			charCount += ((Text)box).getGlyphCount();
		    }
		}
		charCount--;	// space only appears between chars
		if (spaceCount>0) {
		    wordSpacing = (remwidth/spaceCount) * (1-style.getJustifyRatio());
		    letterSpacing = (remwidth/charCount) *  style.getJustifyRatio();
		} else {
		    letterSpacing = (remwidth/charCount);
		}
		if (letterSpacing<0) {
		    letterSpacing=0;
		}
		if (wordSpacing<0) {
		    wordSpacing = 0;
		}
	    }
	    // If there's a hyphen, stick on what we need to knock it back into place
	    if (align!=8 && align!=128 && (line.getWidth()-width)>0 && hyphenated) {
		float extrawidth = line.getWidth()-width;
		int charCount=0;
		for (int i=0;i<line.getBoxCount();i++) {
		    Box box = line.getBox(i);
		    if (box instanceof Text) {
			charCount += ((Text)box).getGlyphCount();
		    }
		}
		charCount--;	// space only appears between chars
		letterSpacing -= (extrawidth/charCount);
	    }
	    Box lastbox = null;
	    while (line.getBoxCount()!=0) {
		Box node = line.removeNext();
		if (lastbox!=null) {
		    // Under value 2 the next-links run backwards, so each box points at the one laid out
		    // before it. setText() follows these links when it shifts neighbours.
		    if (align==2) {
			node.setNext(lastbox);
		    } else {
			lastbox.setNext(node);
		    }
		}
		boxes.add(node);
		node.setLeft(left);
		if ((wordSpacing>0||letterSpacing>0) && node instanceof Text) {
		    node.setWidth(node.getWidth()+((Text)node).getWordCount()*wordSpacing+((Text)node).getGlyphCount()*letterSpacing);
		}
		int defaultalign = node.getAlign();
		float pos = 0;
		// pos is the box's baseline offset within the line. By default the baseline sits at yPos;
		// the 16, 32 and 64 cases move it so the box's top, centre or bottom meets the line's.
		if (defaultalign == 32) { 	// vertical middle
		    pos += ascent - (ascent + descent)/2f + (node.getTop()+node.getBottom())/2f - node.getTop();
		} else if (defaultalign == 16) { 	// vertical top
		    pos += ascent - node.getTop();
		} else if (defaultalign == 64) { 	// vertical bottom
		    pos -= descent - node.getBottom();
		}
		pos += yPos;
		node.setLineCoords(pos + ascent, pos - descent, line.lineNumber);
	    	node.setTop(pos + node.getTop());
	    	node.setBottom(pos - node.getBottom());
		if (node instanceof Text) {
		    ((Text)node).setBaseline(pos);
		    ((Text)node).setSpacing(letterSpacing, wordSpacing, align==2);
		}
		left += node.getWidth();
		lastbox = node;
	    }
	    // lineNumber counts only non-empty lines, and getNumberOfLines() returns it.
	    line.lineNumber++;
	} else {
	    line.clear();
	    yPos -= extraspace;
	}
	yPos -= descent;
	// Floats are re-examined after every line, so expired ones free their width and queued ones
	// can start at the new yPos.
	placeFloats();
    }

    public String toString() {
	return boxes.toString();
    }

    public class Box {

	private float left, bottom, width, top, lineTop, lineBottom;
	private int align, flags;
	private int lineNumber=-1;
	private PDFImage image;
	private Box next;
	private Object linkedObject;
	private LayoutBox parent;

	/**
	 * Only the 0x70 bits (16, 32 and 64, which layoutLine uses for vertical placement) are kept.
	 * Top and bottom are extents relative to the baseline: height 20 with baseline 0.8 gives top
	 * 16 and bottom 4.
	 */
	protected Box(float width, float height, float baseline, int align) {
	    this.width = width;
	    this.align = align&0x70;
	    top = height * baseline;
	    bottom = height * (1-baseline);
	}

	final void setParent(LayoutBox parent) {
	    this.parent = parent;
	}

	void setNext(Box nextbox) {
	    this.next = nextbox;
	}

	Box getNext() {
	    return next;
	}

	boolean isNoBreakBefore() {
	    return (flags&CLEAR_LEFT)!=0;
	}

	boolean isNoBreakAfter() {
	    return (flags&CLEAR_RIGHT)!=0;
	}

	void setFlags(int flags) {
	    this.flags = flags;
	}

	protected void setLeft(float left) {
	    this.left = left;
	}

	protected void setWidth(float width) {
	    this.width = width;
	}

	protected void setTop(float top) {
	    this.top = top;
	}

	protected void setBottom(float bottom) {
	    this.bottom = bottom;
	}

	float getWidth() {
	    return width;
	}

	int getAlign() {
	    return align;
	}

	void reset() {
	    bottom = width = top = left = 0;
	}

	protected void setLineCoords(float top, float bottom, int lineNumber) {
	    this.lineTop = top;
	    this.lineBottom = bottom;
	    this.lineNumber = lineNumber;
	}

	/**
	 * Get the line number this Box was rendered to
	 */
	public final int getLineNumber() {
	    return lineNumber;
	}

	/**
	 * Get the left edge of the Box
	 */
	public final float getLeft() {
	    return left;
	}

	/**
	 * Get the right edge of the Box
	 */
	public final float getRight() {
	    return left+width;
	}

	/**
	 * Get the top of the Box - this is higher up the page than the bottom
	 */
	public final float getTop() {
	    return top;
	}

	/**
	 * Get the bottom of the Box - this is lower down the page than the top
	 */
	public final float getBottom() {
	    return bottom;
	}

	/**
	 * Get the top of the Line this Box was placed in.
	 */
	public final float getLineTop() {
	    return lineTop;
	}

	/**
	 * Get the bottom of the line this Box was placed in
	 */
	public final float getLineBottom() {
	    return lineBottom;
	}

	public String toString() {
	    return ("[l="+getLeft()+" r="+getRight()+" t="+getTop()+" b="+getBottom()+" lt="+getLineTop()+" lb="+getLineBottom()+" #"+getLineNumber()+"]");
	}

	/**
	 * Set a PDFImage to tie to this Box. Never used or read by LayoutBox,
	 * just storage room.
	 */
	public void setImage(PDFImage image) {
	    this.image = image;
	}

	/**
	 * Return whatever was stored by {@link #setImage}. The LayoutBox implementation
	 * never sets or reads this, so if it's non-null you called setImage.
	 */
	public PDFImage getImage() {
	    return image;
	}

	/**
	 * Return the LayoutBox this Box was added to
	 */
	public LayoutBox getParent() {
	    return parent;
	}

	/**
	 * Return the object set by {@link #setLinkedObject}, or null
	 */
	public final Object getLinkedObject() {
	    return linkedObject;
	}

	/**
	 * Associate an arbitrary object with this Box.
	 */
	public final void setLinkedObject(Object object) {
	    this.linkedObject = object;
	}

    }

    public final class Text extends Box {

	private char[] chars;
	private int offset, length;
	private short wordCount=-1;
	private short glyphCount;
	private float baseline, wordSpacing, letterSpacing;
	private float trailingWidth;
	private PDFStyle style;
	private Text nextTwin;
	private Locale locale;
	private boolean rightToLeft;
	private boolean bidiApplied;

	// State variables for the writeRun call
	private int runStart=0;
	private int runLength=0;
	private PDFStyle runStyle=null;

	Text(char[] chars, int offset, int length, PDFStyle style, Locale locale) {
	    // The baseline fraction is ((leading - size)/2 + 0.8*size)/leading. For leading 12 and
	    // size 10 that is (1 + 8)/12 = 0.75, giving top 9 and bottom 3 around the baseline.
	    super(
		style.getTextLength(chars, offset, length),
		style.getFontLeading(),
		((style.getFontLeading()-style.getFontSize())/2f + style.getFontSize() * 0.8f) / style.getFontLeading(),
		style.getTextAlign()
	    );
	    // Rise shifts top and bottom together by riseFactor * fontSize. For example, 0.3 at size
	    // 10 gives 3.
	    float adj = style.getTextRise() * style.getFontSize();
	    if (adj!=0) {
		setBottom(getBottom() - adj);
		setTop(getTop() + adj);
	    }
	    this.chars = chars;
	    this.offset = offset;
	    this.length = length;
	    this.style = style;
	    this.locale = locale;
	    this.trailingWidth = -1f;
	}

	float getBaseline() {
	    return baseline;
	}

	float getWordSpacing() {
	    return wordSpacing;
	}

	float getLetterSpacing() {
	    return letterSpacing;
	}

	void setBaseline(float baseline) {
	    this.baseline = baseline;
	}

	void setNextTwin(Text nextTwin) {
	    this.nextTwin = nextTwin;
	}

	char getFirstChar() {
	    return chars[offset];
	}

	char getLastChar() {
	    return chars[offset+length-1];
	}

	Locale getLocale() {
	    return locale;
	}

	public PDFStyle getStyle() {
	    return style;
	}

	public String getText() {
	    return new String(chars, offset, length);
	}

	public Text getNextTwin() {
	    // Twins of length 0 are skipped, and the link is updated to the first non-empty one.
	    while (nextTwin!=null && nextTwin.length==0) {
		nextTwin = nextTwin.nextTwin;
	    }
	    return nextTwin;
	}

	public void setText(String text) {
	    chars = text.toCharArray();
	    offset = 0;
	    length = chars.length;
	    float diff = style.getTextLength(chars, offset, length) - getWidth();
	    setWidth(getWidth() + diff);
	    if (rightToLeft) {
		diff = -diff;
	    }
	    // The width change is applied to the boxes after this one on the line. Right-to-left
	    // includes this box, since its links run the other way.
	    Box node = rightToLeft ? this : getNext();
	    while (node!=null) {
		node.setLeft(node.getLeft() + diff);
		node = node.getNext();
	    }
	}

	float getKerningWith(Text other) {
	    if (style!=other.style) {
		return 0;
	    }
	    // Surrogate pairs at either edge are combined before lookup. The result is the kerning in
	    // thousandths scaled by size and horizontal scale, so -50 at size 12 and scale 1 gives
	    // -0.6.
	    int i0 = (int)chars[offset+length-1];
	    if (i0>=0xdc00 && i0<=0xdfff) {
		i0 = PDFFont.combineSurrogates(chars[offset+length-2], i0);
	    }
	    int i1 = (int)other.chars[other.offset];
	    if (i1>=0xd800 && i1<=0xdbff) {
		i1 = PDFFont.combineSurrogates(i1, other.chars[other.offset+1]);
	    }
	    return style.getFont().getKerning(i0,i1)*style.getFontSize()*style.getTextStretch()/1000f;
	}

	public String toString() {
	    return ("[\"" + new String(chars, offset, length) + "\" l="+getLeft()+" r="+getRight()+" t="+getTop()+" b="+getBottom()+" base="+getBaseline()+" #="+getLineNumber()+"]");
	}

	int getGlyphCount() {
	    if (wordCount==-1) {
		getWordCount();
	    }
	    return glyphCount;
	}

	/**
	 * wordCount -1 means not yet counted, and glyphCount is filled in by the same pass. A
	 * surrogate pair counts once, spaces and no-break spaces count as word gaps, and ignorable
	 * code points are not glyphs.
	 */
	int getWordCount() {
	    if (wordCount==-1) {
		wordCount=0;
		glyphCount=0;
		for (int i=0;i<length;i++) {
		    int c = (int)chars[offset+i];
		    if (c>=0xd800 && c<=0xdbff) {
			c = PDFFont.combineSurrogates(c, chars[offset+(++i)]);
		    }
		    if (c==' ' || c=='\u00a0') {
			wordCount++;
		    }
		    if (!PDFFont.isIgnorable(c)) {
			glyphCount++;
		    }
		}
	    }
	    return wordCount;
	}

	void setSpacing(float letterSpacing, float wordSpacing, boolean rightToLeft) {
	    // Spacing is stored divided by the horizontal scale: 1.0 at scale 0.5 is stored as 2.0.
	    this.wordSpacing = wordSpacing / style.getTextStretch();
	    this.letterSpacing = letterSpacing / style.getTextStretch();
	    this.rightToLeft = rightToLeft;
	}

	float getTrailingWidth() {
	    // trailingWidth -1 means not yet measured, and the result is cached.
	    if (trailingWidth<0) {
		int start = length;
		trailingWidth = 0;
		while (start>0 && Character.isWhitespace(chars[offset+start-1])) {
		    trailingWidth += style.getScaledCharWidth(chars[offset+start-1]);
		    start--;
		}
	    }
	    return trailingWidth;
	}

	/**
	 * A final soft hyphen is made visible as '-' in the shared array, which widens the Text.
	 * Trailing whitespace is then removed from the width and the word count but not from length.
	 * The return value is the width removed, which is negative when only a hyphen was added.
	 */
	float trimTrailingSpace() {
	    if (length==0) {
		return 0;
	    }
	    float oldwidth = getWidth();
	    if (chars[offset + length-1]=='\u00ad') {
		chars[offset + length-1]='-';
		oldwidth += style.getScaledCharWidth('-');
	    }
	    getWordCount();
	    int start = length;
	    while (start>0 && Character.isWhitespace(chars[offset+start-1])) {
		oldwidth -= style.getScaledCharWidth(chars[offset+start-1]);
		start--;
		wordCount--;
	    }
	    float change = getWidth()-oldwidth;
	    if (change!=0) {
		setWidth(oldwidth);
	    }
	    return change;
	}

	boolean mergeWith(Text text, float kerning) {
	    // Texts merge only when they share the style object and the same char array, are
	    // contiguous in it, and the combined length stays under 255. The absorbed Text is reset to
	    // zero size, and its twin link passes to this one.
	    if (text.style==style && text.chars==chars && text.offset==offset+length && text.length+length<255) {
		length += text.length;
		setWidth(getWidth() + text.getWidth() + kerning);
		nextTwin = text.nextTwin;
		text.reset();
		return true;
	    } else {
		return false;
	    }
	}

	boolean needsBidi() {
	    return (locale!=null && (BidiString.bidiStatus(chars, offset, length)==0));
	}

	void applyBidi() {
	    BidiString bs = new BidiString(chars, offset, length);
	    if (bs.getStatus()==0) {
		bs.bidi(locale);
		if (bs.getStatus()==3 || bs.getStatus()==2) {
		    bs.changeInline();
		    bidiApplied = true;
		} else if (bs.getStatus()==4) {
		    length = bs.getLength();
		    chars = new char[length];
		    for (int i=0;i<chars.length;i++) {
			chars[i] = bs.getCharacter(i);
		    }
		    offset = 0;
		}
	    }
	}

	void resetRun() {
	    runLength = runStart = 0;
	    runStyle = null;
	}

	/**
	 * This moves to the next run: the longest stretch drawable with one font and size. A run ends
	 * where small-caps case changing switches, or where the current font lacks a glyph.
	 */
	boolean splitRun() {
	    runStart += runLength;
	    runLength = 0;
	    runStyle = null;
	    boolean turkish = (style.isSmallCaps() && locale!=null && "tr".equals(locale.getLanguage()));
	    while(runStyle==null && runStart<length) {
		boolean semicaps = (runStart<length && style.isSmallCaps() && Character.toUpperCase(chars[offset+runStart])!=chars[offset+runStart]);
		boolean smallcaps=false;
		PDFFont backupFont = null;
		PDFFont font = style.getFont();
		runStyle = style;
		while (runStart + runLength < length) {
		    int i = (int)chars[offset+runStart + runLength];
		    if (i>=0xd800 && i<=0xdbff) {
			i = PDFFont.combineSurrogates(i, chars[offset+runStart + (++runLength)]);
		    } else if (style.isSmallCaps()) {
			char c = chars[offset+runStart + runLength];
			char c2 = Character.toUpperCase(c);
			smallcaps = (c2!=c);
			if (smallcaps && turkish) {
			    if (c=='i') {
				c2 = '\u0130'; // i with dot above
			    } else if (c=='\u0131') { // i without dot above
				c2 = 'I';
			    }
			}
			if (smallcaps!=semicaps) {
			    break;	// Alphabet-changing character. Also covers a case where smallcaps for this character is the 
					// same as plain caps for the next character, eg "i\u00df" (result will be "I","Ss")
			}
			// The uppercase form is written back into the shared char array.
			i = chars[offset+runStart+runLength] = c2;
		    }
		    if (PDFFont.isIgnorable(i) || font.isDefined(i)) {
			runLength++;
		    } else {
			if (i>0xffff) {
			    // runLength was already advanced past the high surrogate, so it steps back to end
			    // the run before the pair.
			    runLength--;
			}
			break;
		    }
		}
		// If the run's first character is missing from the main font, the backup fonts are tried
		// in order. If none has it, a warning is given and the character (two units for a
		// supplementary one) is skipped.
		if (runLength==0) {
		    // Try a backup font
		    int backupstep = 0;
		    int i = (int)chars[offset+runStart];
		    if (i>=0xd800 && i<=0xdbff) {
			i = PDFFont.combineSurrogates(i, chars[offset+runStart+1]);
		    }
		    while ((backupFont=style.getBackupFont(backupstep))!=null && !backupFont.isDefined(i)) {
			backupstep++;
		    }
		    if (backupFont==null) {
			String s = "\""+style.getFont().getBaseName()+"\"";
			// The quote plus a six-character subset tag puts '+' at index 7, and the tag is
			// removed from the name in the warning.
			if (s.length()>7 && s.charAt(7)=='+') {
			    s = "\"" + s.substring(8);
			}
			if (backupstep>0) {
			    for (int j=0;j<backupstep;j++) {
				String next = style.getBackupFont(j).getBaseName();
				if (next.length()>6 && next.charAt(6)=='+') {
				    next = next.substring(7);
				}
				s += j==backupstep-1 ? " or \"" : ", \"";
				s += next + "\"";
			    }
			}
			PDF.reportWarning("LB1", "Can't display U+" + Integer.toHexString(i) + " in " + s);
			runStart++;
			if (i>0xffff) {
			    runStart++;
			}
			runStyle = null;
		    } else {
			runStyle = (PDFStyle)style.clone();
			runStyle.setFont(backupFont, style.getFontSize());
		    }
		    if (runStyle!=null) {
			runLength = 0;
			while (runStart + runLength < length) {
			    int i2 = (int)chars[offset+runStart + runLength];
			    if (i2>=0xd800 && i2<=0xdbff) {
				i2 = PDFFont.combineSurrogates(i2, chars[offset+runStart + (++runLength)]);
			    }
			    // The backup run continues only while characters are missing from the main font
			    // but defined in the backup.
			    if (PDFFont.isIgnorable(i2) || (!font.isDefined(i2) && backupFont.isDefined(i2))) {
				runLength++;
			    } else {
				if (i2>0xffff) {
				    runLength--;
				}
				break;
			    }
			}
			font = backupFont;
		    }
		}
		if (semicaps) {
		    runStyle = (PDFStyle)style.clone();
		    // Small-caps runs use 80% of the size, and track kerning is divided by 0.8, so 40
		    // becomes 50.
		    runStyle.setFont(runStyle.getFont(), style.getFontSize()*0.8f);	// small caps are drawn at 80% of the font size
		    runStyle.setTrackKerning(runStyle.getTrackKerning()/0.8f);
		}
	    }
	    // This is false once runStart has passed the last character, so there are no runs left.
	    boolean result = runStart<length;
	    return result;
	}

	PDFStyle getRunStyle() {
	    return runStyle;
	}

	/**
	 * Write the characters of the current run to the stream, using the
	 * given font and the run's style.
	 */
	void writeRun(PDFFont font, OutputStream output) throws FontException {
	    try {
		ByteArrayOutputStream tmp = new ByteArrayOutputStream(runLength*2+10);
		// Word spacing is given in thousandths of the font size. Spacing 2 at size 10 gives 200.
		int adj = (int)(wordSpacing/runStyle.getFontSize()*1000f);
		font.writeText(chars, offset+runStart, runLength, runStyle.getTrackKerning(), adj, tmp, locale, LayoutBox.this.rightToLeft);
		tmp.writeTo(output);
	    } catch (FontException e) {
		throw e;
	    } catch (IOException e) {
		PDF.reportWarning("LB2", e.toString());
	    }
	}
    }

    /**
     * Used internally as a simple growable stack of floats.
     */
    private static class FloatStack {

	private float[] values;
	private int count;

	public FloatStack() {
	    this.values = new float[8];
	}

	public void push(float value) {
	    if (count==values.length) {
		// The stack grows by half each time: 8, 12, 18.
		float[] newvalues = new float[values.length + (values.length>>1)];
		System.arraycopy(values, 0, newvalues, 0, count);
		values = newvalues;
	    }
	    values[count++] = value;
	}

	public float peek(int off) {
	    // The offset counts from the bottom of the stack, so index 0 is the sentinel pushed by
	    // initState().
	    return values[off];
	}

	public float peek() {
	    if (count==0) {
		throw new ArrayIndexOutOfBoundsException("Can't peek an empty stack");
	    }
	    return values[count-1];
	}

	public float pop() {
	    if (count==0) {
		throw new ArrayIndexOutOfBoundsException("Can't pop an empty stack");
	    }
	    return values[--count];
	}

	public int size() {
	    return count;
	}

	public boolean isEmpty() {
	    return count==0;
	}

	public String toString() {
	    if (count==0) {
		return "[]";
	    }
	    String result = "";
	    for (int i=0;i<count;i++) {
		result += " " + values[i];
	    }
	    return "[" + result.substring(1) + "]";
	}
    }

    /**
     * Used internally for storing and laying out boxes in a single line.
     */
    private static final class Line {

	private Queue boxes;
	private float width, ascent, descent, maxWidth, left;
	private Box last;
	int lineNumber;
	private final boolean rightToLeft;

	Line(boolean rightToLeft) {
	    this.boxes = new Queue();
	    this.rightToLeft = rightToLeft;
	    this.lineNumber = 0;
	}

	Line(float maxWidth, boolean rightToLeft) {
	    this(rightToLeft);
	    this.maxWidth = maxWidth;
	}

	static float getKerningBetween(Line a, Line b) {
	    if (a.getBoxCount()>0 && b.getBoxCount()>0 && b.getBox(0) instanceof Text && a.getBox(a.getBoxCount()-1) instanceof Text) {
		return ((Text)a.getBox(a.getBoxCount()-1)).getKerningWith(((Text)b.getBox(0)));
	    } else {
		return 0;
	    }
	}

	float getTrimmedWidth() {
	    // Trailing whitespace of the last Text is left out, so spaces at a line end never force a
	    // wrap.
	    return width - ((last!=null && last instanceof Text) ? ((Text)last).getTrailingWidth() : 0);
	}

	float getWidth() {
	    return width;
	}

	float getLeft() {
	    return left;
	}

	float getMaxWidth() {
	    return maxWidth;
	}

	float getAscent() {
	    return ascent;
	}

	float getDescent() {
	    return descent;
	}

	void setMaxWidth(float maxWidth) {
	    this.maxWidth = maxWidth;
	}

	void setLeft(float left) {
	    this.left = left;
	}

	/** 
	 * Move all the boxes of <code>other</code> onto the end of this line,
	 * then clear <code>other</code>.
	 */
	void appendLine(Line other) {
	    if (other==null) {
		return;
	    }
	    while (other.boxes.isEmpty()==false) {
		// Boxes are moved through add(), so merging and kerning also apply across the join.
		this.add((Box)other.boxes.pop());
	    }
	    other.clear();
	}

	/**
	 * Add a Box to the end of the line, merging it into the previous
	 * Text where possible.
	 * @param box the Box to add
	 */
	void add(Box box) {
	    if (box==null) {
		return;
	    }
	    float boxWidth = box.getWidth();
	    // Zero-width boxes are dropped. Kerning is counted between adjacent Texts whether or not
	    // they merge, and only unmerged boxes update ascent and descent.
	    if (boxWidth!=0) {
		boolean merged = false;
		if (box instanceof Text && last!=null && last instanceof Text) {
		    float kerning = ((Text)last).getKerningWith((Text)box);
		    merged = ((Text)last).mergeWith((Text)box, kerning);
		    width += kerning;
		}
		width += boxWidth;
		if (!merged) { 
		    boxes.push(box);
		    ascent = Math.max(ascent,box.getTop());
		    descent = Math.max(descent,box.getBottom());
		    last = box;
		}
	    }
	}

	Box removeNext() {
	    Box result = (Box)boxes.pop();
	    // Removing the last box resets the width and extents as well.
	    if (boxes.isEmpty()) {
		clear();
	    }
	    return result;
	}

	int getBoxCount() {
	    return boxes.size();
	}

	Box getBox(int pos) {
	    return (Box)boxes.peek(pos);
	}

	void clear() {
	    boxes.clear();
	    last = null;
	    width = ascent = descent = 0f;
	}

	public String toString() {
	    return boxes.toString();
	}

	Box getLast() {
	    return last;
	}

	void finishLine() {
	    boolean applybidi=false;
	    for (int i=0;i<getBoxCount();i++) {
		Box node = getBox(i);
		if (node instanceof Text) {
		    applybidi |= ((Text)node).needsBidi();
		}
	    }
	    // If any Text needs bidi, it is applied to every Text on the line. Only right-to-left
	    // boxes then have their box order rebuilt.
	    if (applybidi) {
		for (int i=0;i<getBoxCount();i++) {
		    Box node = getBox(i);
		    if (node instanceof Text) {
			((Text)node).applyBidi(); // might alter it!
		    }
		}
		if (rightToLeft) {
		    Queue old = new Queue();
		    while (boxes.isEmpty()==false) {
			old.push(boxes.unpush());
		    }
		    boxes.addAll(old);
		}
	    }
	    if (last!=null && last instanceof Text) {
		float removable = ((Text)last).trimTrailingSpace();
		width -= removable;
	    }
	    // Lines narrower than 0.1 are treated as empty, which sends layoutLine to its empty-line
	    // path.
	    if (width<.1f) {
		clear();
	    }
	}
    }
}
