package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.color.ColorSpace;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.galteza.util.ByteBuffer;

public class PDFStyle implements Cloneable {

    public int hashCode() {
	// Packs the byte fields into separate byte lanes, then XORs in the float bit patterns and the
	// object hashes. dashArray is hashed by content; equals requires the same array reference, and
	// the same array always has the same content.
	int hash = (flags << 24) + ((textAlign + lineCap + lineJoin) << 16) + ((fontStyle + fieldOrientation + formStyle) << 8) + (justifyRatio + radioButtonStyle + checkboxStyle);
	hash =  hash ^ Float.floatToIntBits(trackKerning)
	    ^ Float.floatToIntBits(textIndent)
	    ^ Float.floatToIntBits(textRise)
	    ^ Float.floatToIntBits(textLineSpacing)
	    ^ ~Float.floatToIntBits(fontSize)
	    ^ Float.floatToIntBits(lineWeight)
	    ^ Float.floatToIntBits(dashPhase)
	    ^ Float.floatToIntBits(textStretch);
	if (dashArray != null) {
	    for (int i=0;i<dashArray.length;i++)
		hash ^= Float.floatToIntBits(dashArray[i]);
	}
	if (backupFonts != null)
	    hash ^= backupFonts.hashCode();
	if (font != null)
	    hash ^= font.hashCode();
	if (fillPaint != null)
	    hash ^= fillPaint.hashCode();
	if (linePaint != null)
	    hash ^= linePaint.hashCode();
	return hash;
    }

    public PDFStyle() {
	textLineSpacing = 1.0f;
	textStretch = 1.0f;
	lineWeight = 1.0f;
	radioButtonStyle = FORMRADIOBUTTONSTYLE_CIRCLE;
	checkboxStyle = FORMRADIOBUTTONSTYLE_CHECK;
    }

    /**
     * backupFonts is copied so that adding a backup font to the copy does not change this style.
     * Other references are shared; setLineDash always installs a new array rather than changing
     * the existing one.
     */
    public PDFStyle(PDFStyle style) {
	fillPaint = style.fillPaint;
	linePaint = style.linePaint;
	textAlign = style.textAlign;
	fontStyle = style.fontStyle;
	lineCap = style.lineCap;
	lineJoin = style.lineJoin;
	fieldOrientation = style.fieldOrientation;
	formStyle = style.formStyle;
	trackKerning = style.trackKerning;
	textIndent = style.textIndent;
	justifyRatio = style.justifyRatio;
	textRise = style.textRise;
	textLineSpacing = style.textLineSpacing;
	fontSize = style.fontSize;
	lineWeight = style.lineWeight;
	dashPhase = style.dashPhase;
	dashArray = style.dashArray;
	textStretch = style.textStretch;
	flags = style.flags;
	backupFonts = style.backupFonts==null?null:new ArrayList(style.backupFonts);
	font = style.font;
	radioButtonStyle = style.radioButtonStyle;
	checkboxStyle = style.checkboxStyle;
    }

    public boolean equals(Object o) {
	if (o==this) 
	    return true;
	if (o instanceof PDFStyle) {
	    PDFStyle other = (PDFStyle)o;
	    return( 
		(fillPaint == null && other.fillPaint == null) || (fillPaint != null && fillPaint.equals(other.fillPaint))
		) && ( 
		(linePaint == null && other.linePaint == null) || (linePaint != null && linePaint.equals(other.linePaint))
		) &&
		textAlign == other.textAlign &&
		fontStyle == other.fontStyle &&
		lineCap == other.lineCap &&
		lineJoin == other.lineJoin &&
		fieldOrientation == other.fieldOrientation &&
		formStyle == other.formStyle &&
		trackKerning == other.trackKerning &&
		textIndent == other.textIndent &&
		justifyRatio == other.justifyRatio &&
		textRise == other.textRise &&
		textLineSpacing == other.textLineSpacing &&
		fontSize == other.fontSize &&
		lineWeight == other.lineWeight &&
		dashPhase == other.dashPhase &&
		dashArray == other.dashArray &&
		textStretch == other.textStretch &&
		flags == other.flags &&
		((backupFonts == null && other.backupFonts == null) || (backupFonts != null && backupFonts.equals(other.backupFonts))) &&
		font == other.font &&
		radioButtonStyle == other.radioButtonStyle &&
		checkboxStyle == other.checkboxStyle;
	}
	return false;
    }

    /**
     * Set the text alignment to suit the language with the specified ISO language code.
     * This aligns right for rtl languages (Arabic, Hebrew, Yiddish, Urdu), left for cjk
     * languages and justified for all others.
     * @param language the language ISO code
     */
    void alignForLanguage(String language) {
	// "iw" and "ji" are the older codes for Hebrew and Yiddish, still used by Java's Locale. A
	// null language gives justified text.
	boolean rtl = (language!=null && (language.equals("ar") || language.equals("he") || language.equals("iw") || language.equals("yi") || language.equals("ur") || language.equals("ji")));
	boolean cjk = (language!=null && (language.equals("ko") || language.equals("zh") || language.equals("ja")));
	setTextAlign(rtl?TEXTALIGN_RIGHT:(cjk?TEXTALIGN_LEFT:TEXTALIGN_JUSTIFY));
    }

    public void setFillColor(Paint fillPaint) {
	if (fillPaint instanceof Color) {
	    // A fully transparent Color is stored as null, and writeChanges emits nothing for a null
	    // fill. The previously set fill stays in effect on the canvas.
	    this.fillPaint = ((Color)fillPaint).getAlpha()==0 ? null : fillPaint;
	} else if (fillPaint==null || fillPaint instanceof GradientPaint || fillPaint instanceof PDFPattern) {
	    this.fillPaint = fillPaint;
	} else {
	    throw new IllegalArgumentException("Fill Paint must be a Color, GradientPaint or PDFPattern");
	}
	// Clearing flag 0x10 marks the style as changed since it was read from a form field.
	// applyToDictionary only rewrites the field's /DA when this flag is clear.
	setFlag(0x10, false); // mark as modified
    }

    public void setLineColor(Paint linePaint) {
	if (linePaint instanceof Color) {
	    // As with the fill, a zero-alpha line colour is stored as null and is never written by
	    // writeChanges.
	    this.linePaint = ((Color)linePaint).getAlpha()==0 ? null : linePaint;
	} else if (linePaint==null || linePaint instanceof GradientPaint || linePaint instanceof PDFPattern) {
	    this.linePaint = linePaint;
	} else {
	    throw new IllegalArgumentException("Line Paint must be a Color, GradientPaint or PDFPattern");
	}
    }

    
    /**
     * Set the default line weighting, which scales the weight of each line
     * drawn in a PDF. The default value is 1, see
     * {@link PDFCanvas#setLineWeighting}
     * method for further details.
     * @param lineWeighting the line weighting, (i.e. scale factor) 
     * or <tt>0</tt> to always draw the thinnest line possible
     */
    public void setLineWeighting(float lineWeighting) {
	this.lineWeight = lineWeighting;
    }

    /**
     * Set the Dash Array of created lines. A dash array contains a series of numbers
     * representing alternating on/off states.
     * The dash array applies to line draawing only ({@link #setLineColor}, 
     * {@link PDFCanvas#drawPath drawPath}
     * {@link PDFCanvas#drawText drawText} in mode <tt>OUTLINE</tt> and
     * {@link PDFCanvas#drawText drawText} in mode <tt>FILLEDOUTLINE</tt>)
     * and defaults to a single solid line.
     * @param on the length of the initial "on" segment
     * @param off the length of the initial "off" segment
     * @param phase the starting position in the dash pattern
     * @see PDFCanvas#setPaintMode
     */
    public void setLineDash(float on, float off, float phase) {
	setLineDash(new float[] {on, off}, phase);
    }

    /**
     * Set the Dash Array of created lines. A dash array contains a series of numbers
     * representing alternating on/off states. 
     * The dash array applies to line draawing only ({@link #setLineColor}, 
     * {@link PDFCanvas#drawPath drawPath}
     * {@link PDFCanvas#drawText drawText} in mode <tt>OUTLINE</tt> and
     * {@link PDFCanvas#drawText drawText} in mode <tt>FILLEDOUTLINE</tt>)
     * and defaults to a single solid line.
     * @param dashArray the Dash Pattern, a series of numbers representing alternating on/off states. 
     * @param dashPhase the starting position in the dash pattern
     * @see PDFCanvas#setPaintMode
     */
    public void setLineDash(float[] dashArray, float dashPhase) {
	float sum = 0;
	if (dashArray != null) {
	    for (int i=0;i<dashArray.length;i++) {
		if (dashArray[i] < 0) {
		    sum = 0;
		    break;
		}
		sum += dashArray[i];
	    }
	}
	// The dash is dropped, giving a solid line, when the array is null or empty, contains a
	// negative entry, or sums to zero, NaN or infinity. sum != sum is true only for NaN.
	if (sum <= 0 || sum != sum || Float.isInfinite(sum)) { // NaN trap
	    this.dashArray = null;
	    this.dashPhase = 0;
	} else {
	    // The caller's array is copied, so later changes to it do not alter this style.
	    this.dashArray = new float[dashArray.length];
	    System.arraycopy(dashArray, 0, this.dashArray, 0, dashArray.length);
	    // The phase is reduced to within one pattern cycle. For example, [3, 2] with phase 7 gives
	    // 7 % 5 = 2, and a negative phase becomes 0.
	    this.dashPhase = dashPhase < 0 ? 0 : dashPhase % sum;
	}
    }

    /**
     * Set the Font used for created text.
     * @see PDF#loadFont
     * @see StandardFont
     */
    public void setFont(PDFFont font, float size) {
	this.font = font;
	this.fontSize = size;
	setFlag(0x10, false); // mark as modified
    }

    /**
     * Set the way text is aligned in a text-box. The parameter is the
     * sum of a vertical and horizontal alignment.
     * For <tt>TEXTALIGN_JUSTIFY</tt> and <tt>TEXTALIGN_JUSTIFY_ALL</tt>
     * the spacing between words is changed to justify the text by a ratio
     * governed by {@link #setTextJustificationRatio}.
     * 
     * @see PDFStyle#setTextJustificationRatio
     * @param align a combination of one vertical and one horizontal option
     */
    public void setTextAlign(int align) {
	this.textAlign = (byte)align;
	setFlag(0x10, false); // mark as modified
    }

    /**
     * Set the line spacing applied to text in a text box. This
     * is a simple multiplier of the lines "natural" or "suggested"
     * height, which is some (small) number
     * greater than the font size. Should be a number greater than
     * zero, where values greater than 1 spaces lines out and values
     * between 0 and 1 compress them. The default is 1, single line
     * spacing.
     */
    public void setTextLineSpacing(float textLineSpacing) {
	this.textLineSpacing = textLineSpacing;
    }

    /**
     * Set the indent to apply to the text margin on each new line. This
     * value can be positive, in which case it is added to the left edge of the
     * text (right edge for <tt>TEXTALIGN_RIGHT</tt>) or negative,
     * in which case it is subtracted from the first line (making it hang off to
     * the left). Text is never aligned outside the text block. The
     * default is 0.
     */
    public void setTextIndent(float textIndent) {
	this.textIndent = textIndent;
    }

    /**
     * Set the ratio text will be (horizontally) stretched when
     * justified. A value of 0 means spaces don't move at all, except the last
     * space on a line, which is always right-stacked in other alignments. 
     * A value of 0.5 is adjusted treated in the same way except the final space
     * character is equivalent to the width of half a space. A value of 1 or
     * above will mean the last space is stretched to the maximum allowed. 
     * The default ratio is 0.5. The words only start to break up when
     * the formatter can't space words out any further without exceeding the right margin.
     * Values outside the range 0 to 1 are clamped to that range.
     */
    public void setTextJustificationRatio(float justifyRatio) {
	if (justifyRatio < 0) 
	    justifyRatio = 0;
	if (justifyRatio > 1) 
	    justifyRatio = 1;
	// Stored as a signed byte offset by 128 so that the field's default of 0 means a ratio of 0.5.
	// For example 0.5 gives 0.5*256-128 = 0 and 0.25 gives -64; getJustifyRatio reverses this as
	// (-64+128)/256 = 0.25.
	this.justifyRatio = (byte)Math.min(127f, justifyRatio * 256 - 128);
    }

    /**
     * Set the fontstyle to use when text is drawn. Text can be filled (default),
     * drawn as an outline, both, or invisible (useful for creating a text layer over an image).
     */
    public void setFontStyle(int fontStyle) {
	// Values outside 0-3 fall back to filled text.
	if (fontStyle < 0 || fontStyle > FONTSTYLE_INVISIBLE)
	    fontStyle = FONTSTYLE_FILLED;
	this.fontStyle = (byte)fontStyle;
    }


    private void setFlag(int flag, boolean bool) {
	// Flag bits: 0x01 underline, 0x02 strike-out, 0x04 small caps, 0x08 even-odd fill, 0x10
	// untouched since read from a form field, 0x20 overprint.
	flags = bool ? (byte)(flags | flag) : (byte)(flags & ~flag);
    }

    private boolean getFlag(int flag) {
	return ((flags & flag) != 0);
    }

    /**
     * Draw underlined text. This will draw a thin line underneath the text.
     */
    public void setTextUnderline(boolean underline) {
	setFlag(0x01, underline);
    }

    /**
     * Draw text-overprinting Strike-Out text. This will draw a thin line
     * through the middle of the text.
     */
    public void setTextStrikeOut(boolean strikeOut) {
	setFlag(0x02, strikeOut);
    }

    /**
     * Set the overprinting state. If the value is <code>true</code> then
     * any ink drawn will overprint any ink already drawn. this is equivalent
     * to overwriting with a transparent background.
     */
    public void setOverprint(boolean overprint) {
	setFlag(0x20, overprint);
    }

    /**
     * Draw Small Caps text. This setting is only taken into account when
     * calling {@link PDFStyle#getTextLength} or one of the other text-related getters
     */
    public void setTextSmallCaps(boolean smallCaps) {
	setFlag(0x04, smallCaps);
    }
    /**
     * Set the "track kerning" - i.e the amount of extra space to force between
     * each character, in thousandths of a text-space unit. Unlike inter-character
     * kerning metrics, this can be a positive value to enlarge the space between
     * every character, or a negative amount to shrink the gap.
     */
    public void setTrackKerning(float trackKern) {
	// Fractional values are truncated, so 12.7 becomes 12.
	trackKerning = (int)trackKern;
    }

    /**
     * Set the text rise when drawing text. This is a multiplier of the font
     * size and <i>not</i> in normal PDF text space (where 1=1pt). This value is used
     * to calculate a text shift either above the baseline (a positive value)
     * or below (a negative value). A value of 0 represents no change in the vertical
     * position. Numbers like 0.3 and -0.07 are useful for superscript and subscript
     * text, respectively. This is comparable to the <tt>&lt;sup&gt;</tt> or
     * <tt>&lt;sub&gt;</tt> effect in HTML
     */
    public void setTextRise(float textRise) {
	this.textRise = textRise;
    }

    /**
     * Add a font to the list of fonts which will be used to render any characters not
     * available in a font. This is a convenient way of being able to change international
     * fonts in a running body of text.<p>
     * Any number of backup fonts can be added. If none of them contain the characters
     * the default font specified with style.setFont() will be used.
     */
    public void addBackupFont(PDFFont backupFont) {
	if (backupFonts==null)
	    backupFonts = new ArrayList(5);
	if (backupFont == null) {
	    throw new NullPointerException("Can't add null backup font");
	}
	backupFonts.add(backupFont);
    }

    /**
     * Replaces an existing entry, so the list must already hold index n.
     */
    void setBackupFont(int n, PDFFont backupFont) {
	backupFonts.set(n, backupFont);
    }



    /**
     * Set the PDF Form border style.
     */
    public void setFormStyle(int formStyle) {
	this.formStyle = (byte)formStyle;
    }

    /**
     * Set the drawing of form button bullets. This applies to both radio-buttons
     * (the setting used for states that are off) and checkboxes (where the setting
     * is used for "Yes"). The value is the unicode character used to fill the button, 
     * in ZapfDingBats.<p>
     * @param radioButtonStyle the text defined by a constant value from:
     * {@link #FORMRADIOBUTTONSTYLE_CIRCLE}, {@link #FORMRADIOBUTTONSTYLE_CROSS}, 
     * {@link #FORMRADIOBUTTONSTYLE_SQUARE}, {@link #FORMRADIOBUTTONSTYLE_DIAMOND} or
     * {@link #FORMRADIOBUTTONSTYLE_STAR} to use that character, or any other character
     * to use that character for both radio buttons and checkbuttons.
     */
    public void setFormRadioButtonStyle(char radioButtonStyle) {
	this.radioButtonStyle = radioButtonStyle;
    }

    /**
     * Set the drawing of form checkbox bullet when Yes. This applies only to
     * checkboxes. The value is the unicode character used to fill the button, 
     * in ZapfDingBats.<p>
     * @param checkboxStyle the text defined by a constant value from:
     * {@link #FORMRADIOBUTTONSTYLE_CIRCLE}, {@link #FORMRADIOBUTTONSTYLE_CROSS}, 
     * {@link #FORMRADIOBUTTONSTYLE_SQUARE}, {@link #FORMRADIOBUTTONSTYLE_DIAMOND} or
     * {@link #FORMRADIOBUTTONSTYLE_STAR} to use that character, or any other character
     * to use that character.
     */
    public void setFormCheckboxStyle(char checkboxStyle) {
	this.checkboxStyle = checkboxStyle;
    }

    /**
     * Set the type of PaintMethod that the PDF reader will use when filling shapes.
     * Supported values are <tt>PAINTMETHOD_NONZEROWINDING</tt> (the default) and
     * <tt>PAINTMETHOD_EVENODD</tt>, which produce the same effect for most shapes
     * but differ when the shape overlaps itself.
     */
    public void setPaintMethod(int paintMethod) {
	setFlag(0x08, paintMethod==PAINTMETHOD_EVENODD);
    }

    /**
     * Set the Line Cap shape at the end of each line.
     * @param lineCap one of the constants: <tt>LINECAP_BUTT</tt> (the default), 
     * <tt>LINECAP_ROUND</tt>, <tt>LINECAP_SQUARE</tt>.
     */
    public void setLineCap(int lineCap) {
	this.lineCap = (byte)lineCap;
    }

    /**
     * Set Line Join style at the point when two line joins.
     * @param lineJoin one of the constants: <tt>LINEJOIN_MITER</tt> (the default),
     * <tt>LINEJOIN_ROUND</tt>, <tt>LINEJOIN_BEVEL</tt>.
     */
    public void setLineJoin(int lineJoin) {
	this.lineJoin = (byte)lineJoin;
    }


    private int fillAlpha() {
	return fillPaint==null?255:(fillPaint instanceof Color ? ((Color)fillPaint).getAlpha() : 255);
    }

    private int lineAlpha() {
	return linePaint==null?255:(linePaint instanceof Color ? ((Color)linePaint).getAlpha() : 255);
    }

    public int getLineCap() {
	return lineCap;
    }

    public int getLineJoin() {
	return lineJoin;
    }

    public Paint getLineColor() {
	return linePaint;
    }

    public Paint getFillColor() {
	return fillPaint;
    }

    char getPaintMethodMarker() {
	// The marker is appended to the fill operator; '*' selects the even-odd rule.
	return getFlag(0x08) ? '*' : ' ';
    }

    public float getFontSize() {
	return fontSize;
    }

    boolean isOverprint() {
	return getFlag(0x20);
    }

    boolean isUnderline() {
	return getFlag(0x01);
    }

    boolean isStrikeOut() {
	return getFlag(0x02);
    }
    boolean isSmallCaps() {
	return getFlag(0x04);
    }

    public float getTextLineSpacing() {
	return textLineSpacing;
    }
    public float getLineWeighting() {
	return lineWeight;
    }

    int getTrackKerning() {
	return trackKerning;
    }
    public int getTextAlign() {
	// textAlign is a signed byte, so TEXTALIGN_JUSTIFY_ALL (0x80) is stored as -128. The mask
	// returns it as 128.
	return textAlign&0xFF;
    }

    public float getTextIndent() {
	return textIndent;
    }

    public float getFontLeading() {
	// Without a font the leading is 0. Otherwise it is the font's default leading scaled by size
	// and line spacing.
	return getFont()==null ? 0 : getFont().getDefaultLeading() * fontSize * getTextLineSpacing();
    }

    public int getFontStyle() {
	return fontStyle;
    }

    float getTextRise() {
	return textRise;
    }

    /**
     * Set the amount the text should be stretched (if a value like 0.5, the
     * spacing between each character will be halved, for 1.3 it will be spaced
     * out 30%). The stretch applies to calculations made by the
     * {@link PDFStyle#getTextLength} method - a PDFCanvas.drawText on its own
     * is not affected by this setting. It defaults to a value of 1.0 (no
     * stretch)
     * @param textStretch the amount to stretch text, where 1 is no stretch. Must be &gt;0
     * @throws IllegalArgumentException if textStretch <= 0.
     */
    public void setTextStretch(float textStretch) {
	if (textStretch <= 0)
	    throw new IllegalArgumentException("Stretch must be >0");
	this.textStretch = textStretch;
    }

    float getTextStretch() {
	return textStretch;
    }

    public float getLineDashOn() {
	return dashArray==null?0:dashArray[0];
    }
    
    public float getLineDashOff() {
	// For a one-element pattern the same length is used for both the on and off segments.
	return dashArray==null?0:(dashArray.length==1?dashArray[0]:dashArray[1]);
    }

    public float getLineDashPhase() {
	return dashPhase;
    }

    public float[] getLineDashPattern() {
	if (dashArray==null) {
	    return null;
	 } else {
	    float[] ret = new float[dashArray.length];
	    System.arraycopy(dashArray, 0, ret, 0, ret.length);
	    return ret;
	 }
    }

    public PDFFont getFont() {
	return font;
    }

    /**
     * Returns the backup font - i.e. a font set by {@link PDFStyle#addBackupFont}. 
     * The indexed starts at 0, the first backup font that would be checked. If there
     * is no backup font with the given index, or the index is negative, <tt>null</tt>
     * will be returned
     * @param index the index of the font to return
     * @return the PDFFont in that position, or <tt>null</tt> if there is no font at that index
     */
    public PDFFont getBackupFont(int index) {
	// Returning null past the end is what ends the backup font search in getTextWidths.
	return backupFonts!=null && index>=0 && index<backupFonts.size() ? (PDFFont)backupFonts.get(index) : null;
    }

    float getJustifyRatio() {
	return (float)(justifyRatio+128)/256;
    }

    public int getFormStyle() {
	return formStyle;
    }

    public char getFormRadioButtonStyle() {
	return radioButtonStyle;
    }

    public char getFormCheckboxStyle() {
	return checkboxStyle;
    }

    /**
     * Get the orientation for form fields.
     * @return the form orientation, one of 0, 90, 180 or 270
     */
    public int getFormFieldOrientation() {
	return ((int)fieldOrientation)*90;
    }

    /**
     * Set the orientation for form fields. Only accepts values of 0, 90, 180 or 270
     */
    public void setFormFieldOrientation(int ori) {
	// Normalises angles down to -3600 into 0-359, so -90 becomes 3510 % 360 = 270. Angles that are
	// not a multiple of 90 are ignored and leave the orientation unchanged.
	ori = (ori+3600) % 360;
	if (ori==0 || ori==90 || ori==180 || ori==270)
	    this.fieldOrientation = (byte)(ori/90);
    }

    /**
     * Get the length of the text in PDF text-space coordinates when drawn in the current
     * font. To get the bounding box width, see the {@link PDFCanvas#getEnclosedLength}
     * method.
     */
    public float getTextLength(String text) {
	char[] array = text.toCharArray();
	int n = array.length;
	// ligaturize may merge characters, so its result is the length actually measured.
	return getTextLength(array, 0, getFont().ligaturize(array, 0, n, null));
    }


    /**
     * Get the horizontal offset of the origin of text from the left side of
     * text drawn by {@link PDFCanvas#drawText}.
     */
    public float getTextLeft(String text) {
	return 0;
    }

    /**
     * Get the horizontal offset of the right side of
     * text drawn by {@link PDFCanvas#drawText} from its origin. This is the
     * same as {@link #getTextLength}.
     */
    public float getTextRight(String text) {
	return getTextLength(text);
    }

    /**
     * Get the vertical offset of the top side of
     * text drawn by {@link PDFCanvas#drawText}.
     */
    public float getTextTop(String text) {
	return getFont().getTop(text)*fontSize;
    }

    /**
     * Get the vertical offset of the bottom side of
     * text drawn by {@link PDFCanvas#drawText}.
     */
    public float getTextBottom(String text) {
	return getFont().getBottom(text)*fontSize;
    }

    float getScaledCharWidth(int unicode) {
	// The same per-thousand scaling as getTextWidths, without small caps or kerning.
	return getFont().getCharWidth(unicode) * textStretch * fontSize/1000;
    }

    /**
     * Fill arrays with the width of each character in the current font when drawn
     * using this style.
     * .
     * @param text An array of characters normalized using {@link PDFFont#ligaturize}
     * @param offset The offset to start from in the <code>text</code> array
     * @param len The number of characters to retun
     * @param widths an array to place the width of each character in the current font, scaled accordingly.
     * If more than <code>len</code> characters are in the array, only the first <code>len</code> are used
     * @param offsets an array to place the adjustment required between each character in the current font, scaled accordingly. Measured
     * as a positive adjustment between this character and the next. If more than <code>len</code> characters are in 
     * the array, only the first <code>len</code> are used.
     * @return the total length of the string in PDF text-space coordinates - i.e. after
     * char spacing and character width has been taken into account.
     */
    public float getTextWidths(char[] text, int offset, int len, float[] widths, float[] offsets) {
	// off indexes widths and offsets from 0, not from offset. A character outside the BMP fills
	// two slots, with the width and kerning in the first.
	int off = 0;
	PDFFont font = getFont();
	int end = offset+len;
        int unicode;
	float total = 0;
	// Glyph widths are in thousandths of the font size. For example, a width of 500 at 12pt with
	// no stretch gives 500 * 12 * 1 / 1000 = 6. Small caps are drawn at 80% of that.
	float normal = fontSize * textStretch/1000;
	float smallCaps = normal * 0.8f;
	boolean sc = false;
	for (int i=offset;i<end;i++) {
	    unicode = text[i];
	    // A high surrogate consumes the next char as its low half, so the pair is measured as one
	    // code point.
	    if (unicode>=0xD800 && unicode<=0xDBFF) { // High surrogate
		i++;
		unicode = PDFFont.combineSurrogates(unicode, text[i]);
	    } else if (isSmallCaps()) {
		char smaller = Character.toUpperCase((char)unicode);
		sc = (smaller != unicode);
		unicode = smaller;
	    }
	    float kern;
	    float width;
	    PDFFont thisfont = font;
	    if (PDFFont.isIgnorable(unicode)) {
		width = kern = 0;
	    } else {
		width = font.getCharWidth(unicode) * (sc ? smallCaps : normal);
		int n = 0;
		// Backup fonts are only tried when the primary font gives zero width and has no glyph for
		// the character. They are tried in order, and if none has it the primary font is used.
		while (width == 0 && !thisfont.isDefined(unicode)) {
		    thisfont = getBackupFont(n);
		    if (thisfont==null) {
			thisfont = font;
			break;
		    }
		    width = (sc ? smallCaps : normal)*thisfont.getCharWidth(unicode);
		    n++;
		}
		// Kerning uses the font that supplied this glyph, plus track kerning. The last character
		// gets only the track kerning.
		if (i<end-1) {
		    int nextchar = text[i+1];
		    if (nextchar>=0xD800 && nextchar<=0xDBFF) { // High surrogate
			nextchar = PDFFont.combineSurrogates(nextchar, text[i+2]);
		    }
		    kern = (sc ? smallCaps : normal)*thisfont.getKerning(unicode, nextchar)+trackKerning*normal;
		} else {
		    kern = trackKerning * fontSize/1000f;
		}
	    }
	    total += width + kern;
	    if (widths!=null) { 
		widths[off] = width;
		offsets[off] = kern;
		if (unicode > 0xFFFF)
		    off++;
		off++;
	    }
	}
	return total;
    }

    /**
     * Get the length of the given text in text-space units when rendered using the 
     * font, fontsize, tracking and stretching set by this object.
     * @param text characters normalized as described in {@link PDFCanvas#drawText}
     * @param offset the offset to start from in the <code>text</code> array
     * @param len the number of characters to measure
     * @return the number of text-space units <code>text</code> will take up when
     * drawn in the current font, or 0 if <code>style</code> is not set to use a valid
     * font. Note this just returns the width of the characters in text-space units,
     * not the width of the bounding rectangle (which will include the width of 
     * ynamic space etc, that won't be set in a given font). To get the bounding box
     * width, see the {@link PDFCanvas#getEnclosedLength}
     */
    public float getTextLength(char[] text, int offset, int len) {
	float ret;
	if (getFont()==null || len == 0) {
	    ret = 0;
	} else if (backupFonts == null && !isSmallCaps() && trackKerning == 0 && textStretch == 1) { // Plain measurement
	    ret = getFont().measureWidth(text, offset, len) * fontSize;
	} else { // Backup fonts, small caps, tracking or stretch need per-character widths
	    return getTextWidths(text, offset, len, null, null);
	}
	// The measured length is returned as a positive value.
	return ret < 0 ? -ret : ret;
    }

    /**
     * Returns a clone of this object
     */
    public Object clone() { 
	PDFStyle ret = null;
	try {
	    // super.clone is shallow, so the backup font list is copied for the same reason as in the
	    // copy constructor.
	    ret = (PDFStyle)super.clone();
	    ret.backupFonts = backupFonts==null?null:new ArrayList(ret.backupFonts);
	} catch (CloneNotSupportedException e) {
	    // Shouldn't happen
        }
	return ret;
    }
    /**
     * Clone this PDFStyle and return the clone, with the font size and text rise
     * adjusted to give a superscript effect.
     */
    public PDFStyle superscriptClone() {
	PDFStyle ret = new PDFStyle(this);
	if (font!=null) {
	    ret.fontSize *= font.getSubscriptSize();
	    ret.textRise = font.getSuperscriptPosition();
	}
	return ret;
    }
    /**
     * Clone this PDFStyle and return the clone, with the font size and text rise
     * adjusted to give a subscript effect.
     */
    public PDFStyle subscriptClone() {
	PDFStyle ret = new PDFStyle(this);
	if (font!=null) {
	    ret.fontSize *= font.getSubscriptSize();
	    ret.textRise = font.getSubscriptPosition();
	}
	return ret;
    }

    private boolean applyPaint(PDFCanvas canvas, Paint after, Paint before, boolean fillPaint) {
	// Color.equals compares only the packed sRGB value, so two colours in different colour spaces
	// can be equal. The colour-space check makes sure such a colour is still written in its own
	// space.
	if (after.equals(before) && (!(after instanceof Color) || ((Color)after).getColorSpace()==((Color)before).getColorSpace()))
	    return false;
	if (after instanceof Color) {
	    writeColor(canvas, (Color)after, before instanceof Color ? (Color)before : null, fillPaint);
	} else if (after instanceof GradientPaint) {
	    GradientPattern pattern;
	    pattern = GradientPattern.getInstance((GradientPaint)after);
	    canvas.writeString("/Pattern cs ");
            canvas.writeObject(pattern);
            canvas.writeString("scn ");
	} else if (after instanceof PDFPattern) {
	    PDFCanvas pm = ((PDFPattern)after).getCanvas();
            canvas.writeString("/Pattern cs ");
	    canvas.writeObject(pm);
	    canvas.writeString("scn ");
	}
	return true;
    }

    private void writeColor(PDFCanvas canvas, Color after, Color before, boolean fillPaint) {
	ColorSpace cs = after.getColorSpace();
	if (cs == PDFColorSpace.SRGB) {
	    canvas.getOutputProfile().set(OutputProfile.Feature.ColorSpaceDeviceRGB);
	    canvas.writeFloat(after.getRed()/255f);
	    canvas.writeSpace();
	    canvas.writeFloat(after.getGreen()/255f);
	    canvas.writeSpace();
	    canvas.writeFloat(after.getBlue()/255f);
	    canvas.writeString(fillPaint ? " rg " : " RG ");
	} else if (cs == CalibratedGraySpace.getInstance()) {
	    canvas.getOutputProfile().set(OutputProfile.Feature.ColorSpaceDeviceGray);
	    float[] gray = new float[1];
	    after.getColorComponents(gray);
	    canvas.writeFloat(gray[0]);
	    canvas.writeString(fillPaint ? " g " : " G ");
	} else if (cs == CMYKColorSpace.getInstance()) {
	    canvas.getOutputProfile().set(OutputProfile.Feature.ColorSpaceDeviceCMYK);
	    float[] cmyk = new float[4];
	    after.getColorComponents(cmyk);
	    canvas.writeFloat(cmyk[0]);
	    canvas.writeSpace();
	    canvas.writeFloat(cmyk[1]);
	    canvas.writeSpace();
	    canvas.writeFloat(cmyk[2]);
	    canvas.writeSpace();
	    canvas.writeFloat(cmyk[3]);
	    canvas.writeString(fillPaint ? " k " : " K ");
	} else {
	    // The colour space operator is only written when the space differs from the previous
	    // colour's space. A null previous colour always forces it.
	    ColorSpace cs2 = (before==null ? null : before.getColorSpace());
	    if (!cs.equals(cs2)) {
		canvas.writeObject(PDFColorSpace.forColorSpace(cs));
		canvas.writeString(fillPaint ? " cs " : " CS ");
	    }
	    float[] vec = after.getColorComponents(null);
	    if (cs instanceof LabColorSpace)
		vec = ((LabColorSpace)cs).denormalize(vec);
	    for (int i=0;i<vec.length;i++) {
		canvas.writeFloat(vec[i]);
		canvas.writeSpace();
	    }
	    canvas.writeString(fillPaint ? "sc " : "SC ");
	}
    }

    /**
     * Emits only the PDF operators needed to move the canvas from the state described by basis to
     * this style. Each emitted change is copied into basis, so basis keeps tracking the canvas
     * state and the next call writes only later differences. A null fill colour, line colour or
     * font leaves that part of the state as it was.
     */
    void writeChanges(PDFStyle basis, PDFCanvas canvas) {
	boolean modified = false;
	if (basis==this)
	    return;

	if (isOverprint() != basis.isOverprint()) {
	    canvas.writeObject(isOverprint() ? overprintOn : overprintOff);
	    canvas.writeString("gs ");
	    modified = true;
	    basis.setOverprint(isOverprint());
	}
	if (getFillColor()!=null) {
	    modified |= applyPaint(canvas, getFillColor(), basis.getFillColor(), true);
	    // Alpha is written through a prebuilt ExtGState indexed by alpha 0-255. Paints other than
	    // Color count as opaque (255), so switching to a gradient after a translucent colour
	    // resets the alpha.
	    if (fillAlpha() != basis.fillAlpha()) {
		canvas.writeObject(fillAlphaStates[fillAlpha()]);
		canvas.writeString("gs ");
		modified = true;
	    }
	    basis.setFillColor(getFillColor());
	}
	if (getLineColor() != null) {
	    modified |= applyPaint(canvas, getLineColor(), basis.getLineColor(), false);
	    if (lineAlpha() != basis.lineAlpha()) {
		canvas.writeObject(strokeAlphaStates[lineAlpha()]);
		canvas.writeString("gs ");
		modified = true;
	    }
	    basis.setLineColor(getLineColor());
	}
	if (font != null) {
	    // The font is registered with the canvas first, and the comparison uses the canvas's
	    // instance.
	    PDFFont basefont = canvas.addFont(font);
	    if (basefont != basis.getFont() || fontSize != basis.fontSize) {
		canvas.writeObject(basefont);
		canvas.writeFloat(fontSize);
		canvas.writeString(" Tf ");
		modified = true;
		basis.setFont(basefont, fontSize);
	    }
	    if (textStretch != basis.textStretch) {
		canvas.writeFloat(textStretch*100);
		canvas.writeString(" Tz ");
		modified = true;
		basis.textStretch = textStretch;
	    }
	    if (textRise != basis.textRise) {
		// The rise is stored as a multiple of the font size, so it is scaled to text-space units
		// here.
		canvas.writeFloat(textRise*fontSize);
		canvas.writeString(" Ts ");
		modified = true;
		basis.textRise = textRise;
	    }
	    if (fontStyle != basis.fontStyle) {
		canvas.writeInt(fontStyle);
		canvas.writeString(" Tr ");
		modified = true;
		basis.fontStyle = fontStyle;
	    }
	}
	// A null dash array is written as an empty array, which means a solid line.
	if (dashPhase != basis.dashPhase || (dashArray == null && basis.dashArray != null) || (dashArray != null && basis.dashArray == null) || (dashArray != null && basis.dashArray != null && !Arrays.equals(dashArray, basis.dashArray))) {
	    canvas.writeObject(dashArray==null ? new PDFArray(0) : new PDFArray(dashArray));
	    canvas.writeFloat(dashPhase);
	    canvas.writeString(" d ");
	    basis.dashArray = dashArray;
	    basis.dashPhase = dashPhase;
	    modified = true;
	}
	if (lineCap != basis.lineCap) {
	    canvas.writeInt(lineCap);
	    canvas.writeString(" J ");
	    modified = true;
	    basis.lineCap = lineCap;
	}
	if (lineJoin != basis.lineJoin) {
	    canvas.writeInt(lineJoin);
	    canvas.writeString(" j ");
	    modified = true;
	    basis.lineJoin = lineJoin;
	}
	if (lineWeight != basis.lineWeight) {
	    // Zero and very thin line widths are recorded in the output profile before being written.
	    if (lineWeight==0)
		canvas.getOutputProfile().set(OutputProfile.Feature.ZeroWidthLine);
	    else if (lineWeight < 0.2)
		canvas.getOutputProfile().set(OutputProfile.Feature.Hairline);
	    canvas.writeFloat(lineWeight);
	    canvas.writeString(" w ");
	    modified = true;
	    basis.lineWeight = lineWeight;
	}
	// A newline is added only when something was written, so an unchanged state leaves the stream
	// untouched.
	if (modified) {
    	    canvas.writeString("\n");
	}
    }


    public String toString() {
	String[] alignNames = {"justify-all", "left", "right", "", "center", "", "", "", "justify"};
	String[] valignNames = {"", "top", "middle", "", "bottom"};
	String[] capNames = {"", "round", "square"};
	String[] joinNames = {"", "round", "bevel"};
	String[] fontstyleNames = {"", "outline", "filledoutline", "invisible"};
	String[] formbordernames = {"solid", "inset", "bevel", "underline", "invert", "outline", "dash", "push"};
	String ret  = "<pdfstyle@"+Integer.toHexString(System.identityHashCode(this))+" ";
	if (linePaint != null) {
	    ret += "line="+colorToHex(linePaint)+" ";
	}
	if (fillPaint != null) { 
	    ret += "fill="+colorToHex(fillPaint)+" ";
	}
	if (textIndent != 0) {
	    ret += "indent="+textIndent+" ";
	}
	if (font != null) {
	    ret += "font="+font.get("BaseFont") + "-" + fontSize + "pt ";
	}
	// The horizontal bits index alignNames directly, with JUSTIFY_ALL mapped to index 0.
	if ((textAlign&0x8F) != 0 && font != null) {
	    int t = (textAlign&0x8F);
	    if (t==TEXTALIGN_JUSTIFY_ALL)
		t = 0;
	    ret += "align="+alignNames[t]+" ";
	}
	if ((textAlign&0x70) != 0 && font != null) {
	    // The vertical bits shifted down give 1 for top, 2 for middle and 4 for bottom, which are
	    // the indexes into valignNames.
	    ret += "valign="+valignNames[(textAlign&0x70)>>4]+" ";
	}
	if (textLineSpacing != 1.0f) {
	    ret += "linespacing="+textLineSpacing+" ";
	}
	if (getJustifyRatio() != 0.5f) {
	    ret += "justratio="+getJustifyRatio()+" ";
	}
	if (lineCap != 0) {
	    ret += "linecap="+capNames[lineCap]+" ";
	}
	if (lineJoin != 0) {
	    ret += "linejoin="+joinNames[lineJoin]+" ";
	}
	if (fontStyle != 0) {
	    ret += "fontstyle="+fontstyleNames[fontStyle]+" ";
	}
	if (isUnderline()) {
	    ret += "underline=on ";
	}
	if (isStrikeOut()) {
	    ret += "strikeout=on ";
	}
	if (isSmallCaps()) {
	    ret += "smallcaps=on ";
	}
	if (textRise != 0) {
	    ret += "rise="+textRise+" ";
	}
	if (trackKerning != 0) {
	    ret += "trackkern="+trackKerning+" ";
	}
	if (textStretch != 1) {
	    ret += "textstretch="+textStretch+" ";
	}
	if (radioButtonStyle != FORMRADIOBUTTONSTYLE_CIRCLE) {
	    ret += "radio=0x"+Integer.toHexString(radioButtonStyle)+" ";
	}
	if (checkboxStyle != FORMRADIOBUTTONSTYLE_CHECK) {
	    ret += "check=0x"+Integer.toHexString(checkboxStyle)+" ";
	}
	if (formStyle != FORMSTYLE_SOLID) {
	    ret += "formborder="+formbordernames[formStyle]+" ";
	}
	if (lineWeight != 1) {
	    ret += "lineweighting="+lineWeight+" ";
	}
	if (dashArray != null) {
	    ret+= "linedash=[";
	    for (int i=0;i<dashArray.length;i++) 
		ret += dashArray[i]+" ";
	    ret += "phase="+dashPhase+"]";
	}
	return ret.substring(0,ret.length()-1)+">";
    }

    /**
     * Return a CSS2 representation of this style (if applicable)
     */
    String toCssString() {
	String[] alignNames = {"justify", "left", "right", "", "center", "", "", "", "justify"};
	String ret  = "";
	if (fillPaint != null) {
	    ret += "color:"+colorToHex(fillPaint)+"; ";
	}
	if (this.font != null) {
	    ret += "font-family:'"+font.getBaseName() + "'; ";
	    ret += "font-size:"+ (fontSize==(int)fontSize ? Integer.toString((int)fontSize) : Float.toString(fontSize)) + "pt; ";
	    if (font.isItalic())
		ret += "font-style:italic; ";
	    if (font.isBold())
		ret += "font-weight:bold; ";
	    if ((textAlign&0x8F) != 0) {
		int t = (textAlign&0x8F);
		if (t==TEXTALIGN_JUSTIFY_ALL)
		    t = 0;
		ret += "text-align:"+alignNames[t]+"; ";
	    }
	}
	if (isUnderline()) {
	    ret += "text-decoration:underline; ";
	} else if (isStrikeOut()) {
	    ret += "text-decoration:line-through; ";
	}
	return ret.trim();
    }

    // Utility method to return the RGB hex value of a Color (with the
    // opacity appended if not opaque), "null" for null, or the
    // toString() of any other Paint.
    static final String colorToHex(Paint paint) {
        char[] c = "0123456789ABCDEF".toCharArray();
	String ret;
        if (paint instanceof Color) {
            // Each channel is written as two hex digits, with alpha appended only when not opaque.
            // For example, Color(255,128,0,128) gives "#FF8000,0.5".
            ret = "#"+c[((Color)paint).getRed()>>4]+c[((Color)paint).getRed()&0xF]+c[((Color)paint).getGreen()>>4]+c[((Color)paint).getGreen()&0xF]+c[((Color)paint).getBlue()>>4]+c[((Color)paint).getBlue()&0xF];
	    if (((Color)paint).getAlpha() != 255) {
		ret += "," + new DecimalFormat("#0.0").format(((Color)paint).getAlpha()/255f);
	    }
	} else if (paint==null) {
	    ret = "null";
	} else {
	    ret = paint.toString();
	}
	return ret;
    }


    static PDFStyle fromDictionary(PDFDictionary dict) {
	PDFString da = null;
	PDFNumber q = null;
	PDFDictionary d = dict;
	// /DA and /Q are inheritable, so the Parent chain is walked upward and the nearest value of
	// each wins.
	while (d != null) {
	    if (da == null)
		da = d.getString("DA");
	    if (q == null)
		q = d.getNumber("Q");
	    d = d.getDictionary("Parent");
	}
	if (da == null && dict instanceof FormButton2) 
	    da = new PDFString("/ZaDB 0 Tf 0 g", TextEncoding.PDF_2);
	PDFStyle style = null;
	if (da != null) {
	    String fontname = null;
	    float fontsize = 0;
	    Color fontcolor = CalibratedGraySpace.BLACK_COLOR;

	    style = new PDFStyle();
	    ArrayList tokens = new ArrayList();
	    for (StringTokenizer st = new StringTokenizer(da.decode(TextEncoding.PDF_2), "\r\n\t ");st.hasMoreTokens();)
		tokens.add(st.nextToken());
	    String[] token = (String[])tokens.toArray(new String[0]);
	    // Operands come before their operator, so each operator reads the tokens just before it.
	    // For Tf the font name is two tokens back, with its leading slash removed.
	    for (int i=0;i<token.length;i++) {
		if (token[i].equals("Tf")) {
		    fontsize = Float.parseFloat(token[i-1]);
                    String fn = token[i-2].substring(1);
		    fontname = PDFName.decode(new ByteBuffer(fn));
		} else if (token[i].equals("g")) {
		    fontcolor = CalibratedGraySpace.grayColor(Float.parseFloat(token[i-1]));
		} else if (token[i].equals("rg")) {
	    	    float r = Float.parseFloat(token[i-3]);
	    	    float g = Float.parseFloat(token[i-2]);
	    	    float b = Float.parseFloat(token[i-1]);
		    // An all-zero rg value is mapped to Color.black.
		    if (r+g+b==0)
			fontcolor = Color.black;
		    else
			fontcolor = new Color(r,g,b);
		}
	    }
	    // Buttons always use ZaDb, whatever /DA names.
	    if (dict instanceof FormButton2) 
		fontname = "ZaDb";

	    // Set the font to the font defined by the field
	    // /DA entry. Fields MUST have one, even if its
	    // inherited from elsewhere.
	    PDFFont formFont = null;
	    d = dict;
	    // Font lookup order is: field /Resources up the Parent chain, then the form's /DR, then
	    // standard fonts by name, then standard CJK fonts, and finally Helvetica with a warning.
	    while (d != null && d.containsKey("Resources") && d.getDictionary("Resources").containsKey("Font")) {
		formFont = (PDFFont)d.getDictionary("Resources").getDictionary("Font").getDictionary(fontname);
		if (formFont != null)
		    break;
		d = d.getDictionary("Parent");
	    }
	    if (formFont == null) {
	 	d = dict;
		if (d instanceof WidgetAnnotation) {
		    d = ((WidgetAnnotation)d).getField();
		}
		if (d instanceof FormElement) {
		    d = ((FormElement)d).getForm();
		}
		if (d instanceof Form && d.containsKey("DR")) {
		    PDFDictionary dr = d.getDictionary("DR");
		    if (dr.containsKey("Font")) 
			formFont = (PDFFont)dr.getDictionary("Font").getDictionary(fontname);
		}
	    }
		
	    if (formFont == null) {
		if (fontname != null)
		    formFont = StandardFont.fromName(fontname);
		if (formFont == null) {
		    if (fontname != null)
			formFont = StandardCJKFont.findByName(fontname);
		    if (formFont == null) {
			PDF.reportWarning("ST1", "No font \""+fontname+"\" defined in form field - substituting Helvetica");
			formFont = new StandardFont(4);
		    }
		}
		// Fonts created here are passed through the document's font cache.
		formFont = dict.getDocument().cacheFont(formFont);
	    }
	    formFont.putExtra("FormClone", PDFBoolean.TRUE);
	    if (formFont instanceof LoadedFont) {
		((LoadedFont)formFont).setNameOverride(fontname);
	    }
	    style.setFillColor(fontcolor);
	    style.setFont(formFont, fontsize);
	    // /Q 2 is right, 1 is centred; anything else, including no /Q, is left.
	    if (q != null && q.getInt()==2) {
		style.setTextAlign(TEXTALIGN_RIGHT);
	    } else if (q != null && q.getInt()==1) {
		style.setTextAlign(TEXTALIGN_CENTER);
	    } else {
		style.setTextAlign(TEXTALIGN_LEFT);
	    }
	} 
	if (style != null) {
	    // Mark the style as unmodified, so applyToDictionary
	    // won't write it back unless a setter changes it.
	    style.setFlag(0x10, true);
	}
	return style;
    }

    static void applyToDictionary(PDFDictionary dict, PDFStyle style) {
	// Flag 0x10 is set only by fromDictionary and cleared by setFillColor, setFont and
	// setTextAlign. A style parsed from a field and left unchanged is therefore never written
	// back.
	if (style != null && !style.getFlag(0x10) /* Untouched - see above */) {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(30);
	    try {
		bos.write('/');
		PDFName.encode(style.getFont().getDisplayName()).writeTo(bos);
		bos.write(' ');
		PDFNumber.writeFloat(style.getFontSize(), bos);
		PDFObject.writeString(" Tf ", bos);
		Color c = (Color)style.getFillColor();
		// Single-component colours are written as a gray value with g, and all others as RGB with
		// rg. The fill must be a Color here, because of this cast.
		if (c.getColorSpace().getNumComponents() == 1) {
		    final float[] f = c.getColorComponents(null);
		    PDFNumber.writeFloat(f[0], bos);
		    PDFObject.writeString(" g", bos);
		} else {
	            PDFNumber.writeFloat(c.getRed()/255f, bos);
		    bos.write(' ');
	            PDFNumber.writeFloat(c.getGreen()/255f, bos);
		    bos.write(' ');
	            PDFNumber.writeFloat(c.getBlue()/255f, bos);
		    PDFObject.writeString(" rg", bos);
		}
	    } catch (IOException e) { throw PDFObject.wrapException(e); }
	    dict.put("DA", new PDFString(bos.toByteArray()));
	    // /Q is only written for text fields. Left alignment removes /Q, since 0, which is left,
	    // is its default.
	    if (dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) {
		// 0x8F keeps the horizontal bits, including TEXTALIGN_JUSTIFY_ALL (0x80), and drops the
		// vertical bits 0x10-0x40.
		int ta = style.getTextAlign()&0x8F;
		if (ta == TEXTALIGN_RIGHT) {
		    dict.put("Q", new PDFNumber(2));
		} else if (ta == TEXTALIGN_CENTER) {
		    dict.put("Q", new PDFNumber(1));
		} else {
		    dict.remove("Q");
		}
	    }
	}
    }

    //
    // Utility method to return TRUE if a Paint
    // is an Color, false if it's anything else
    //
    static final boolean isColor(Paint paint) {
	return (paint instanceof Color);
    }

    
    // Text related
    private PDFFont font;
    /**
     * textLineSpacing, textStretch and lineWeight default to 1 in the no-argument constructor.
     */
    private float fontSize, textIndent = 0, textLineSpacing, textRise, textStretch;
    private int trackKerning;
    private byte textAlign, fontStyle;
    private byte fieldOrientation;
    private byte justifyRatio = 0;

    // Line-drawing stuff
    private float lineWeight, dashPhase;
    private float[] dashArray;
    private byte lineCap, lineJoin;
    private byte formStyle;
    private byte flags;

    private Paint fillPaint, linePaint;

    private ArrayList backupFonts;      // the fonts to use when not found in earlier fonts

    // Characters drawn in the ZaDB font for form radio buttons and checkboxes
    private char radioButtonStyle, checkboxStyle;

    /**
     * Use a "Butt" cap - the line is squared off at the endpoint
     * @see PDFCanvas#setLineCap
     */
    public final static int LINECAP_BUTT = 0;

    /**
     * Use a "Round" cap - the line is capped with a half-circle
     * @see PDFCanvas#setLineCap
     */
    public final static int LINECAP_ROUND = 1;

    /**
     * Use a "Square" cap - the line is capped with a short section of an equivalent
     * line, extending LineWeighting*0.5 past the endpoint.
     * @see PDFCanvas#setLineCap
     */
    public final static int LINECAP_SQUARE = 2;

    /**
     * Draw joins as mitres - sharp corners. This is the default.
     * @see PDFCanvas#setLineJoin
     */
    public final static int LINEJOIN_MITER = 0;

    /**
     * Draw joins as half-circles - smooth corners.
     * @see PDFCanvas#setLineJoin
     */
    public final static int LINEJOIN_ROUND = 1;
   
    /**
     * Draw line joins as bevels - the join is a single line connecting the two lines.
     * @see PDFCanvas#setLineJoin
     */
    public final static int LINEJOIN_BEVEL = 2;

    /**
     * Horizontal Text alignment constant. The first letter of every word is aligned
     * with the left edge of the text block.
     * @see PDFStyle#setTextAlign
     */
    public final static int TEXTALIGN_LEFT = 1;

    /**
     * Horizontal Text alignment constant. The last letter of every word is aligned
     * with the right edge of the text block.
     * @see PDFStyle#setTextAlign PDFStyle.setTextAlign()
     */
    public final static int TEXTALIGN_RIGHT = 2;

    /**
     * Horizontal Text alignment constant. The center of every word is aligned
     * with the center of the text block.
     * @see PDFStyle#setTextAlign
     */
    public final static int TEXTALIGN_CENTER = 4;

    /**
     * Horizontal Text alignment constant. The first letter of every word is aligned
     * left, the last letter of every word is aligned right, and all words are
     * spaced to fit the left and right edge of the text block
     * @see PDFStyle#setTextAlign
     */
    public final static int TEXTALIGN_JUSTIFY = 8;

    /**
     * Horizontal Text alignment constant. The first letter of every word is aligned
     * left, the last letter of every word is aligned right, and all words are
     * spaced to fit the left and right edge of the text block, <i>including the
     * last line</i>.
     * @see PDFStyle#setTextAlign
     */
    public final static int TEXTALIGN_JUSTIFY_ALL = 0x80;

    /**
     * Vertical Text alignment constant. The text is aligned on the baseline.
     */
    public final static int TEXTALIGN_BASELINE = 0;

    /**
     * Vertical Text alignment constant. The text is aligned to
     * show the top of the first line, and continues (possibly off the bottom
     * of the text block as necessary).
     */
    public final static int TEXTALIGN_TOP = 16;

    /**
     * Vertical Text alignment constant. The text is aligned from the
     * middle - if the text is bigger than the textblock, it will overflow equally
     * out the top and the bottom
     */
    public final static int TEXTALIGN_MIDDLE = 32;

    /**
     * Vertical Text alignment constant. The text is aligned from the
     * bottom - if the text is bigger than the textblock, it will overflow 
     * out the top of the block.
     * @see PDFStyle#setTextAlign
     */
    public final static int TEXTALIGN_BOTTOM = 64;

    /**
     * Fontstyle constant - draw filled text. This is the default.
     * @see PDFStyle#setFontStyle
     */
    public final static int FONTSTYLE_FILLED = 0;

    /**
     * Fontstyle constant - draw text as an outline.
     * @see PDFStyle#setFontStyle
     */
    public final static int FONTSTYLE_OUTLINE = 1;

    /**
     * Fontstyle constant - draw filled text with an outline.
     * @see PDFStyle#setFontStyle
     */
    public final static int FONTSTYLE_FILLEDOUTLINE = 2;

    /**
     * Fontstyle constant - draw invisible text. This can be useful for
     * putting a text layer above an image, for the text to be searchable.
     */
    public final static int FONTSTYLE_INVISIBLE = 3;

    /**
     * Specify the non-zero winding rule for shape filling.
     */
    public final static int PAINTMETHOD_NONZEROWINDING = 0x0;

    /**
     * Specify the even-odd rule for shape filling.
     */
    public final static int PAINTMETHOD_EVENODD = 0x1;

    /**
     * Solid (rectangular) border. This is the default.
     * @see PDFStyle#setFormStyle(int)
     */
    public final static int FORMSTYLE_SOLID = 0;

    /**
     * Inset (some would say recessed) border.
     * @see PDFStyle#setFormStyle(int)
     */
    public final static int FORMSTYLE_INSET = 1;

    /**
     * Bevelled (angled) border
     * @see PDFStyle#setFormStyle(int)
     */
    public final static int FORMSTYLE_BEVEL = 2;

    /**
     * Underlined border
     * @see PDFStyle#setFormStyle(int)
     */
    public final static int FORMSTYLE_UNDERLINE = 3;

    /**
     * Invert border. Means the enclosed area is quickly inverted
     * when the mouse cursor is over or the button is pressed.
     * @see PDFStyle#setFormStyle(int)
     */
    public final static int FORMSTYLE_INVERT = 4;

    /**
     * No fill. Outline of the area will always be drawn.
     * @see PDFStyle#setFormStyle(int)
     */
    public final static int FORMSTYLE_OUTLINE = 5;

    /**
     * A filled bullet - the default for radio buttons
     */
    public final static char FORMRADIOBUTTONSTYLE_CIRCLE = 0x25CF;

    /**
     * A tick-mark. This is the form checkbutton style to indicate the "Yes" state.
     */
    public final static char FORMRADIOBUTTONSTYLE_CHECK = 0x2714;

    /**
     * A cross
     */
    public final static char FORMRADIOBUTTONSTYLE_CROSS = 0x2718;

    /**
     * A square
     */
    public final static char FORMRADIOBUTTONSTYLE_SQUARE = 0x25A0;

    /**
     * A filled diamond (rhombus)
     */
    public final static char FORMRADIOBUTTONSTYLE_DIAMOND = 0x25C6;

    /**
     * A filled 5-point star
     */
    public final static char FORMRADIOBUTTONSTYLE_STAR = 0x2605;

    /**
     * A Link Style: Underlined.
     */
    public final static PDFStyle LINKSTYLE = new PDFStyle();

    static {
	LINKSTYLE.setTextUnderline(true);
    }
    /*
     * Optimizations for alpha etc use ExtGState.
     */
    static final PDFDictionary[] strokeAlphaStates = new PDFDictionary[256];
    static final PDFDictionary[] fillAlphaStates = new PDFDictionary[256];
    static {
	// One ExtGState is prepared for every alpha value, so writeChanges can index them directly by
	// alpha. CA sets stroke opacity and ca sets fill opacity.
	for (int i=0;i<256;i++) {
	    PDFDictionary state = new PDFDictionary("ExtGState");
	    state.put("CA", new PDFNumber(i/255f));
	    state.put("AIS", PDFBoolean.FALSE);
	    state.setImmutable();
	    strokeAlphaStates[i] = state;
	    state = new PDFDictionary("ExtGState");
	    state.put("ca", new PDFNumber(i/255f));
	    state.put("AIS", PDFBoolean.FALSE);
	    state.setImmutable();
	    fillAlphaStates[i] = state;
	}
    }
    static final PDFDictionary overprintOn;
    static {
	// Overprint on also sets overprint mode 1, and off resets it to 0.
	overprintOn = new PDFDictionary("ExtGState");
	overprintOn.put("OP", PDFBoolean.TRUE);
	overprintOn.put("OPM", PDFNumber.valueOf(1));
    }
    static final PDFDictionary overprintOff;
    static {
	overprintOff = new PDFDictionary("ExtGState");
	overprintOff.put("OP", PDFBoolean.FALSE);
	overprintOff.put("OPM", PDFNumber.valueOf(0));
    }
    static {
	overprintOn.setImmutable();
	overprintOff.setImmutable();
    }

}
