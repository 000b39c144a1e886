package org.galteza.pdf2;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PDF <a href="package-summary.html#forms">widget annotation</a>.
 *
 */
 
public class WidgetAnnotation extends PDFAnnotation
{
	/**
	 * backgroundStyle and textStyle are loaded by loadStyles and written back by applyStyles;
	 * while backgroundStyle is null the getter falls back to the form default.
	 */
	private PDFStyle backgroundStyle, textStyle; // the styles for the actual background of this annotation & border, as opposed to style for text in field
	private String value;
  
// -----------------------------------------------------------

	WidgetAnnotation(WidgetAnnotation copy) {
		// This constructor shares the style objects with the source; copy() makes independent
		// style copies instead.
		this();
		this.backgroundStyle = copy.backgroundStyle;
		this.textStyle = copy.textStyle;
		this.value = copy.value;
	}
	
	WidgetAnnotation(PDFDictionary dict) {
		super(dict);
	}
	
	WidgetAnnotation() {
		super("Widget"); 
	}

	PDFObject copy() {
		WidgetAnnotation copy = (WidgetAnnotation)super.copy();
		// If the superclass hands back this same object, nothing was duplicated, so the styles
		// must not be replaced.
		if (copy == this)
			return this;
		// Styles are deep-copied so that edits to the copy do not change the original widget.
		copy.textStyle = textStyle==null ? null : new PDFStyle(textStyle);
		copy.backgroundStyle = backgroundStyle==null ? null : new PDFStyle(backgroundStyle);
		return copy;
	}

	void setField(FormElement parent) {
		// The dictionary is only touched when the parent really changes.
		if (parent != getEntry("Parent")) {
		    if (parent == null)
		    	remove("Parent");
		    else
		      	put("Parent",parent);
		}
	}

	/**
	 * Return the field that this widget represents
	 */
	public FormElement getField() {
		return (FormElement)getEntry("Parent");
	}
  
	/**
	 * Return the current value of this Widget. For non-button widgets
	 * this is the value of the associated field, except for radio buttons/
	 * checkboxes - this is the value of the "Export value" for this widget.
	 * The state of the field (with radio fields etc) is <b>not</b> guaranteed
	 * to match the state of this last method called. In this case, see {@link #isSelected}.
	 *
	 * @return	the current value, or null if no value selected
	 */
	public synchronized String getValue() {
		// The value is cached once found; button captions are read fresh each time and never
		// cached.
		if (value==null) {
			FormElement parent = getField();
			if (parent instanceof FormButton) {
				PDFDictionary mk = getCharacteristics();
				if (mk.containsKey("CA")) {
					return mk.getString("CA").getString(TextEncoding.UCS);
				}
				return null;
			} else if (parent instanceof PDFFormField) {
				PDFDictionary ap = (PDFDictionary)getEntry("AP");
				if (ap==null) {
					PDF.log.warning("WA1","Appearance Missing");
				} else if (ap.getObject("N") instanceof PDFDictionary) {
					// The on-state is the first key in /AP /N other than "Off"; if every key is
					// "Off" the value stays null.
					PDFDictionary.DictionaryIterator it = ap.getEntry("N").getIterator();
					while (it.next()) {
						value = it.getKey();
						if (!value.equals("Off")) {
							break;
						}
						value = null;
					}
					// Check the /Opt array if one exists
					PDFArray opt = parent.getArray("Opt");
					if (opt!=null) {
						// When /Opt exists, a numeric state name is an index into it, e.g. state
						// "1" with /Opt ["Yes","No"] gives "No". Names that are not numbers,
						// including a null value, throw NumberFormatException and are kept
						// unchanged.
						try { 
							int n = Integer.parseInt(value);
							value = opt.get(n).getString(TextEncoding.UCS);
						} catch (NumberFormatException e) { }
					}
				}
			}
		}
		return value;
	}

	/**
	 * Return the text displayed in this widget. This is the same as {@link #getValue()}.
	 */
	public String getTextValue() {	
		return getValue();
	}

	/**
	 * Set the value of this Widget. For non-button widgets
	 * this is the value of the associated field, except for radio buttons/
	 * checkboxes - this is the value of the "Export value" for this widget.
	 *
	 * @throws IllegalArgumentException if this is a radio button or checkbox, and value is null
	 */
	public void setValue(String value) {
		FormElement parent = getField();
		if (parent instanceof PDFFormField) {
			// Only radio and checkbox widgets reject null; button captions may be cleared.
			if (value==null)
				throw new IllegalArgumentException("Cannot specify null value for RadioButton/Checkbox widget");
			if (!value.equals(this.value)) {
				boolean selected = isSelected();
				String oldvalue = this.value;
				this.value = value;
				// The appearance state is rewritten so a selected widget stays selected under its
				// on-state name.
				put("AS", new PDFName(selected ? getOnStateName() : "Off"));
				getField().startRebuild();	
				// The first assignment, when no value was cached, fires no change event.
				if (oldvalue != null)
					fireObjectChange("value", oldvalue, value);
			}
		} else if (parent instanceof FormButton) {
			// Null-safe inequality test: a change is only fired when old and new values really
			// differ.
			if ((value==null && this.value!=null) || (value!=null && !value.equals(this.value))) {
				String oldvalue = this.value;
				this.value = value;
				getField().startRebuild();	
				fireObjectChange("value", oldvalue, value);
			}	
		}
	}

	String getOnStateName() {
		if (getField() instanceof PDFFormField) {
			PDFFormField field = (PDFFormField)getField();
			PDFDictionary ap = (PDFDictionary)getEntry("AP");
			if (ap != null && ap.getObject("N") instanceof PDFDictionary) {
				ap = (PDFDictionary)ap.getEntry("N");
			}
			String name = null;
			// rc is a bitmask for the warning below: 1 means /AP was present, 2 means there was no
			// /Opt array.
			int rc = 0;
			if (ap != null) {
				rc |= 1;
				Iterator it = ap.keys().iterator();
				while (name==null && it.hasNext()) {
					String key = (String)it.next();
					if (!key.equals("Off")) {
						name = key;
					}
				}
			}
			// Without an appearance dictionary, the name is the value itself, or its index in /Opt
			// written as a string, e.g. "2" when /Opt[2] equals the value.
			if (name == null) { // Work out a string using the field options
				PDFArray opt = field.getArray("Opt");
				if (opt == null) {
					rc |= 2;
					name = value;
				} else {
					for (int i=0;name==null && i<opt.size();i++) {
						String s = opt.get(i).getString(TextEncoding.UCS);
						if (s.equals(value)) {
							name = Integer.toString(i);
						}
					}
				}
			}
			if (name == null) {
				PDF.log.warning("WA1","Widget has no active state("+rc+")");
			}
			return name;
		} else {
			return null;
		}
	}

	/**
	 * Boolean value for a RadioButton or Checkbox, true if it's selected otherwise false.
	 * @throws IllegalStateException if this is not a radio button or checkbox
	 */
	public void setSelected(boolean selected) {
		if (!(getField() instanceof PDFFormField)) {
			throw new IllegalStateException("Field is not a RadioButton or Checkbox");
		} else if (isSelected() == selected) {
			return;
		}
		PDFFormField field = (PDFFormField)getField();
		// Checkboxes, and fields with this flag set, are switched through the field's value
		// instead of through each widget's appearance state.
		if (field instanceof FormCheckbox || field.isFlagSet(FormElement.richTextBit)) {
			if (selected)
				field.setValue(getValue());
			else
				field.setValue(null);
		} else {
			String oldvalue = field.getValue();
			if (selected) {
				// Radio button, must ensure that all others are unselected
				List list = field.getAnnotations();
				for (int i=0;i<list.size();i++) {
					WidgetAnnotation annot = (WidgetAnnotation)list.get(i);
					if (annot != this && annot.isSelected()) {
						annot.put("AS", new PDFName("Off"));
						annot.fireBooleanChange("selected", true, false);
					}
				}
				put("AS", new PDFName(getOnStateName()));
				// The field's /V must match the widget's /AS, otherwise viewers show mixed states.
				field.put("V", new PDFName(getOnStateName()));
			} else {
				put("AS", new PDFName("Off"));
				field.remove("V");
			}
			// Both events fire only after all widgets and /V are updated, so listeners see a
			// consistent state.
			fireBooleanChange("selected", !selected, selected);
			field.fireObjectChange("value", oldvalue, field.getValue());
		}
	}

	/**
	 * Boolean value for a RadioButton or Checkbox, true if it's selected otherwise false.
	 * This value is determined by the current appearance state of the selected widget.
	 */
	public boolean isSelected() {
		// A missing /AS, or one that is not a name, counts as unselected.
		return (getObject("AS") instanceof PDFName && getName("AS").nameEquals("Off")==false);
    }

	/**
	 * Set the displayed value of this field to be a given string of text.
	 * This is a synonym for {@link #setValue}.
	 */
	public void setTextValue(String value) {
		setValue(value);
	}

	/**
	 * Return the style of the background for this widget
	 */
	public PDFStyle getBackgroundStyle() {
		if (backgroundStyle==null) {
			if (getField()==null)
				return null;
			// Signatures get a copy of the form default with no fill, so the shared default style
			// is never changed.
			PDFStyle style = getField().getForm().getDefaultStyle();
			if (getField() instanceof FormSignature) {
				style = new PDFStyle(style);
				style.setFillColor(null);
			}
			return style;
		}
		return backgroundStyle;
	}

	/**
	 * Radio and checkbox marks are drawn from these six symbols; a font missing any of them cannot
	 * be used for those fields.
	 */
	private static boolean hasAllSymbols(PDFFont f) { // All the symbols normally defined in ZapfDingbats
		if (f==null)
			return false;
		return (f.isDefined('\u2714') && f.isDefined('\u25CF') && f.isDefined('\u2718') && f.isDefined('\u25A0') && f.isDefined('\u25C6') && f.isDefined('\u2605'));
	}

	/**
	 * Return the style of the text in this field, or the style of the
	 * parent field if no text style is set on this widget.
	 */
	public PDFStyle getTextStyle() {
		PDFStyle ts = (textStyle==null) ? getField().getStyle() : textStyle;
		PDF pdf = getPDF();
		if (pdf != null && ts != null) {
			PDFFont f = ts.getFont();
			if (f != null) {
				// For radio and checkbox fields a font without the symbols is replaced by standard
				// font 13 on a copy of the style; the font is then registered with the PDF.
				if ((getField() instanceof PDFFormField) && !hasAllSymbols(f)) {
					ts = new PDFStyle(ts);
					f = new StandardFont(13); // ZapfDingbats
				}
				ts.setFont(pdf.registerFont(f),ts.getFontSize());
			}
		}
		return ts;
	}

	/**
	 * Set the style of the background of this widget.
	 */
	public void setBackgroundStyle(PDFStyle style) {
		PDFStyle oldstyle = backgroundStyle;
		backgroundStyle = style;
		getField().startRebuild();
		fireObjectChange("backgroundstyle", oldstyle, style);
	}

	/**
	 * Set the style of the text in this widget.
	 * @throws IllegalArgumentException if the font or fill color is not specified, or if this is a
	 * radio button or checkbox and the font does not define the ZapfDingbats symbols
	 */
	public void setTextStyle(PDFStyle style) {
		PDFStyle oldstyle = textStyle;
		if (style != null) {
			// Checks run in this order, so a missing font is reported before a missing fill color.
			if (style.getFont() == null) {
				throw new IllegalArgumentException("Must specify a font");
			} else if (getField() instanceof PDFFormField && !hasAllSymbols(style.getFont())) {
				throw new IllegalArgumentException("Must use ZapfDingbats for RadioButtons and Checkboxes");
			} else if (style.getFillColor()==null) {
				throw new IllegalArgumentException("Fill color must be specified");
			}
			// A copy is kept, so later changes to the caller's style have no effect until it is
			// set again.
			textStyle = new PDFStyle(style);
		} else {
			textStyle = null;
		}
		getField().startRebuild();
		fireObjectChange("textstyle", oldstyle, style);
	}

	/**
	 * Set the image to use for the icon of this button.
     * @throws IllegalStateException if this widget is not part of a button field 
	 */
	public void setButtonImage(PDFImage image) {
		if (!(getField() instanceof FormButton))
			throw new IllegalStateException("Can only call the setButtonImage() method on a FormButton");
		// The canvas is the image's size; it is always scaled with aspect kept and centered.
		PDFCanvas c = new PDFCanvas(image.getWidth(),image.getHeight());
		c.drawImage(image, 0,0, c.getWidth(), c.getHeight());
		setButtonImage(c, 'A', false, 0.5, 0.5);
		c.flush();
	}

	/**
	 * Set the canvas to use for this buttons icon, and control how it will be scaled
	 * and positioned.
     *
	 * @param canvas	the canvas to apply to this button
	 * @param scaling	whether to scale or crop the image to fit inside the widget. Can be one of
	 *					B (only scale if image is larger than widget), S (only scale if image is smaller than widget)
     *					A (always scale with aspect maintained) or N (never scale)
     * @param scaleToFill whether to distort the image to fill the widget (ie non-proportional scaling)
     * @param hval	the horizontal alignment to place the image within the widget box
     * @param vval		the vertical alignment to place the image within the widget box
	 */
	public void setButtonImage(PDFCanvas canvas, char scaling, boolean scaleToFill, double hval, double vval) {
		PDFDictionary mk = getCharacteristics();
		PDFObject ret = mk.getObject("I");
		if (canvas == null) {
			mk.remove("I");
		} else {
			mk.put("I", canvas);
		}
		PDFDictionary iff = mk.getOrCreateDict("IF");
		if (scaleToFill) {
			iff.put("S", new PDFName("A"));
		} else {
			iff.remove("S");
		}
		// /SW is written only for B, S and N; any other letter, including A, removes it.
		if (scaling=='B' || scaling=='S' || scaling=='N')
			iff.put("SW", new PDFName(scaling+""));
		else
			iff.remove("SW");

		// Alignment is clamped to 0..1, e.g. 1.7 becomes 1 and -0.2 becomes 0. The centered
		// default 0.5, 0.5 is left out of /A.
		hval = Math.max(0, Math.min(1, hval));
		vval = Math.max(0, Math.min(1, vval));
		if (hval==0.5 && vval==0.5) {
			iff.remove("A");
		} else {
			PDFArray a = new PDFArray(2);
			a.add(PDFNumber.valueOf((float)hval));
			a.add(PDFNumber.valueOf((float)vval));
			iff.put("A", a);
		}
		getField().startRebuild();
		fireObjectChange("buttonimage", ret, canvas);
	}

	/**
	 * Return the canvas being used as this field's button image.
	 */
	public synchronized PDFCanvas getButtonImage() {
		PDFObject ret = getCharacteristics().getObject("I");
		PDFCanvas canvas = null;
		// A plain image is wrapped in a new canvas on every call, so edits to that canvas are not
		// stored back.
		if (ret instanceof PDFImage) {
			PDFImage image = (PDFImage)ret;
			canvas = new PDFCanvas(image.getWidth(), image.getHeight(), 1);
			canvas.drawImage(image, 0,0, canvas.getWidth(), canvas.getHeight());
			canvas.flush();
		} else if (ret instanceof PDFCanvas) {
			canvas = (PDFCanvas)ret;
		} else {
			PDFStream stream = (PDFStream)ret;
			canvas = new PDFCanvas(0, 0);
			canvas.addStream(stream, true);
		}
		return canvas;
	}

	/**
	 * Set the action which will be associated with the given event.
     *
	 * @param event		one of the constants in the {@link Event} enumeration
	 * @param action	the action to associate with the event, or null to remove any action currently associated with this event
	 */
	public void setAction(Event event, PDFAction action) {
		if (!Event.isValid(event) && action != null)
			throw new IllegalArgumentException("Invalid event: "+event);
		getField();
		// Mouse-up lives in /A; any copy of it in /AA is removed so only one entry exists.
		if (event==Event.MOUSEUP) {
			if (action==null)
				remove("A");
			else
				put("A", action);
			if (containsKey("AA")) 
				getEntry("AA").remove(Event.getKey(event));
		} else {
			PDFDictionary aa = getOrCreateDict("AA");
			if (action==null) {
				aa.remove(Event.getKey(event));
			} else {
				aa.put(Event.getKey(event), action);
				if (getPDF() != null)
					getPDF().getBasicOutputProfile().set(OutputProfile.Feature.AdditionalActions);
			}
		}
		if (action != null && getPDF() != null) { 
			OutputProfile profile = getPDF().getBasicOutputProfile();
			action.getType();
			profile.set(OutputProfile.Feature.Actions);
			profile.set(OutputProfile.Feature.ActionsOnWidgets);
			action.reportFeatures(profile);
		}
	}
		
	/**
	 * Return the action associated with the given event.
	 * Will return <code>null</code> if no such event exists.
	 */
	public PDFAction getAction(Event event) {
		PDFAction action = null;
		if (event == Event.MOUSEUP) {
			// /A takes precedence, with /AA as the fallback for mouse-up.
			action = getAction("A");
			if (action==null) {
				PDFDictionary aa = (PDFDictionary)getEntry("AA");
				if (aa != null) {
					action = aa.getAction(Event.getKey(event));
				}
			}
		} else if (Event.isValid(event)) {
			PDFDictionary aa = (PDFDictionary)getEntry("AA");
			if (aa != null) {
				action = aa.getAction(Event.getKey(event));
			}
		}
		return action;
	}

	/**
	 * Return the inner rectangle - the rectangle within the actual annotation rectangle 
	 * that corresponds to the clickable part. This takes into account the width of the
	 * border
	 */
	float[] getInnerRectangle() {
		// The inset is the border width, doubled for buttons and doubled again when beveled. E.g.
		// rect [100,200,250,230], width 1, beveled button: f=4, result [4,4,146,26].
		float f = getBackgroundStyle().getLineWeighting();
		if (getField() instanceof FormButton)
			f *= 2;
		if (isBeveled())
			f *= 2;
		float[] ret = getRectangle();
		// The result is relative to the widget's own origin, not page coordinates.
		ret[2] -= (ret[0]+f);
		ret[3] -= (ret[1]+f);
		ret[0] = f;
		ret[1] = f;
		int or = getOrientation();
		// For quarter-turn rotations x and y are swapped to match the rotated appearance.
		if (or==90 || or==270) {
			float t = ret[0]; ret[0]=ret[1]; ret[1]=t;
			t = ret[2]; ret[2]=ret[3]; ret[3]=t;
		}
		return ret;
	}

	boolean isBeveled() {
		int style = getBackgroundStyle().getFormStyle();
		// Form styles 2 and 1 are those loadStyles reads from border styles B and I.
		return (style==2 || style==1);
	}

	int getOrientation() {
		return getBackgroundStyle().getFormFieldOrientation();
	}

	PDFDictionary getCharacteristics() {
		PDFDictionary mk = (PDFDictionary)getEntry("MK");
		if (mk==null) {
			PDFDictionary ap = (PDFDictionary)getEntry("AP");
			if (ap != null) {
				PDFObject n = ap.getObject("N");
				// /MK found in the normal appearance stream's dictionary is moved onto the widget,
				// so it is stored in one place only.
				if (n instanceof PDFStream) {
					mk = (PDFDictionary)((PDFStream)n).getDictionary().getEntry("MK");
					if (mk != null) {
						((PDFStream)n).getDictionary().remove("MK");
						put("MK", mk);
					}
				} else if (n instanceof PDFDictionary) {
					// For an appearance dictionary, the stream for the current value is searched.
					String value = getValue();
					PDFStream ns = ((PDFDictionary)n).getStream(value);
					if (ns != null) {
						mk = (PDFDictionary)ns.getDictionary().getEntry("MK");
						if (mk != null) {
							ns.getDictionary().remove("MK");
							put("MK", mk);
						}
					}
				}
			}
		}
		// An empty /MK is always created, so callers never receive null.
		if (mk==null) {
			mk = new PDFDictionary();
			put("MK", mk);
		}
		return mk;
	}	

	// Create the appearance for the specified state of this widget
	synchronized PDFCanvas createAppearance(String state, String val) { 
		PDFStyle.applyDefaults(this, textStyle);
		PDFStyle style = getBackgroundStyle();
		applyStyles(style);
		int formStyle = style.getFormStyle();

		PDFDictionary ap = getOrCreateDict("AP");
		// With val given, the appearance goes into a sub-dictionary, e.g. /AP /N /Yes, rather than
		// straight under the state key.
		if (val != null) {
			ap = (PDFDictionary)ap.getOrCreateDict(state);
			state = val;
		}
		float[] rect = getRectangle();
		PDFDictionary resources = new PDFDictionary();
		if (getField().getForm().containsKey("DR")) { 
			resources.mergeResources(getField().getForm().getEntry("DR"));
		}
		// The XObject resources are copied so that adding to them does not change the form's
		// shared /DR.
		if (resources.containsKey("XObject")) { // Use a copy of the form's XObject resources
			resources.put("XObject", resources.getEntry("XObject").copy());
		}
		PDFCanvas c = new PDFCanvas(rect[2]-rect[0], rect[3]-rect[1], resources, true);
		// Only a button's down state is highlighted, and never for form style 7.
		boolean highlight = (getField() instanceof FormButton) && state.equals("D") && formStyle!=7;
		drawAppearance(c, (getField() instanceof FormRadioButton) && style.getFormRadioButtonStyle()=='\u25CF', highlight, style, 
					   getField() instanceof FormText ? ((FormText)getField()).getNumberOfCombs() : 0); 

		// The document writer is shared across the PDF, so registering appearances is serialized
		// on it.
		synchronized(getPDF()) {
			getPDF().getDocumentWriter().addAppearance(ap.put(state, c), c);
		}
		return c;
	}
  
	boolean shouldCopy(Map.Entry e) {
		// The page reference /P is not copied.
		return !e.getKey().equals("P") && super.shouldCopy(e);
	}
  
	// Read in style from PDF into structure
	void loadStyles() {
		// If the field was already rebuilding, the caller owns that rebuild and it is not ended
		// here.
		boolean sizechanged = getField().isRebuilding();
		
		getValue(); // force look for value
		
		// Set styles for text in field and appearance
		textStyle = PDFStyle.fromAnnotation(this);
		backgroundStyle = new PDFStyle();

		PDFDictionary mk = (PDFDictionary)getEntry("MK");
		if (mk != null) {
			if (mk.containsKey("CA")) {
				if (getField() instanceof PDFFormField) {
					String zapchar = mk.getString("CA").getString(TextEncoding.ZAP);
					// The first ZapfDingbats character of /CA becomes the checkbox and radio mark,
					// defaulting to U+25CF.
					char c = (zapchar!=null && zapchar.length()>0) ? zapchar.charAt(0) : '\u25cf';
					backgroundStyle.setFormCheckboxStyle(c); 
					backgroundStyle.setFormRadioButtonStyle(c);
				} else if (getField() instanceof FormButton) {
					setValue(mk.getString("CA").getString(TextEncoding.UCS));
				}
			}
			int or = mk.containsKey("R") ? mk.getNumber("R").intValue() : 0;
			int poff = getPage()!=null ? getPage().getPageOrientation() : 0;
			// Orientation is kept relative to the page, e.g. /R 180 on a page at 90 gives 90;
			// applyStyles adds the page orientation back.
			backgroundStyle.setFormFieldOrientation(or-poff); // Just read (and write) orientation relative to page
			if (mk.containsKey("BG")) {
				PDFArray a = mk.getArray("BG");
                // Three components are read as RGB and one as gray; other lengths leave the color
                // unset.
                if (a.size()==3) {
					backgroundStyle.setFillColor(new Color(a.getNumber(0).floatValue(),a.getNumber(1).floatValue(),a.getNumber(2).floatValue()));
                } else if (a.size()==1) {
					backgroundStyle.setFillColor(new Color(a.getNumber(0).floatValue(),a.getNumber(0).floatValue(),a.getNumber(0).floatValue()));
                }
            }
			if (mk.containsKey("BC")) {
				PDFArray a = mk.getArray("BC");
                if (a.size()==3) {
					backgroundStyle.setLineColor(new Color(a.getNumber(0).floatValue(),a.getNumber(1).floatValue(),a.getNumber(2).floatValue()));
                } else if (a.size()==1) {
					backgroundStyle.setLineColor(new Color(a.getNumber(0).floatValue(),a.getNumber(0).floatValue(),a.getNumber(0).floatValue()));
                }
            }

			// Map the caption position to a text alignment
			if (mk.containsKey("TP")) {
				int i = mk.getNumber("TP").intValue();
				int[] align = { 36, 36, 68, 20, 34, 33, 36 };
				// Out-of-range /TP values leave the alignment unchanged.
				if (i>=0 && i<align.length) {
					textStyle = textStyle==null ? new PDFStyle() : new PDFStyle(textStyle);
					textStyle.setTextAlign(align[i]);
				}
			}
		}
		
		// A missing /H is treated as "I".
		char c = containsKey("H") ? getName("H").getValue().charAt(0) : 'I';
		if (c=='I') {
			backgroundStyle.setFormStyle(4);	
		} else if (c=='O') {
			backgroundStyle.setFormStyle(5);	
		} else if (c=='N') {
			backgroundStyle.setFormStyle(0);	
		} else if (c=='P' || c=='T') {
			backgroundStyle.setFormStyle(7);	
		}

		PDFDictionary border = (PDFDictionary)getEntry("BS");
		if (border != null) {
			// Set background style for border
			if (border.containsKey("W")) {
				backgroundStyle.setLineWeighting(border.getNumber("W").floatValue());
			}
			if (border.containsKey("S")) {
				PDFObject sobj = border.getObject("S");
				// A border style given as a string is accepted as well as a name; any other type
				// matches no style.
				String style = (sobj instanceof PDFString) ? ((PDFString)sobj).getString(TextEncoding.PDF_2) : (sobj instanceof PDFName) ? ((PDFName)sobj).getValue() : "";
				// A /BS border style overrides the form style derived from /H above.
				if (style.equals("B")) {
					backgroundStyle.setFormStyle(2);
				} else if (style.equals("I")) {
					backgroundStyle.setFormStyle(1);
				} else if (style.equals("U")) {
					backgroundStyle.setFormStyle(3);
				} else if (style.equals("D")) {
					backgroundStyle.setFormStyle(6);
					float[] dash;
					if (border.containsKey("D")) {
						PDFArray darr = border.getArray("D");
						dash = new float[darr.size()];
						for (int i=0;i<dash.length;i++)
							dash[i] = darr.getNumber(i).floatValue();
					} else {
						// A dashed border without /D uses a dash of 3.
						dash = new float[] { 3 };
					}
					backgroundStyle.setLineDash(dash,0);
				}
			}
		}
		if (!sizechanged)
			getField().endRebuild();
	}

	private void applyStyles(PDFStyle style) {
		// Write background style
		PDFDictionary mk = getOrCreateDict("MK");
		if (style.getFillColor() != null)
			mk.put("BG", new PDFArray((Color)style.getFillColor()));
		else
			mk.remove("BG");
		// /BC is only written when the line color is a java.awt.Color.
		if (style.getLineColor() != null && style.getLineColor() instanceof Color)
			mk.put("BC", new PDFArray((Color)style.getLineColor()));
		else
			mk.remove("BC");
		PDFPage page = getPage();
		if (page != null) {
			// Page orientation is added back here, so the stored /R is absolute, e.g. 90 + 270
			// gives 0 and /R is removed.
			int orientation = (getOrientation() + page.getPageOrientation()) % 360;
			if (orientation == 0)
				mk.remove("R");
			else
				mk.put("R", PDFNumber.valueOf(orientation));
		}
		if (getField() instanceof FormRadioButton) {
			mk.put("CA", new PDFString(""+style.getFormRadioButtonStyle(), TextEncoding.ZAP));
		} else if (getField() instanceof FormCheckbox) {
			mk.put("CA", new PDFString(""+style.getFormCheckboxStyle(), TextEncoding.ZAP));
		} else if (getField() instanceof FormButton) {
			if (getValue() != null && getTextStyle().getFont() != null)
				mk.put("CA", new PDFString(getValue(), TextEncoding.UCS));
		}
		// /BS and /H are only written when both line and fill colors are set.
		if (style.getLineColor() != null && style.getFillColor() != null) {
			PDFDictionary bs = getOrCreateDict("BS");
			// Width 1 is the default, so it is left out.
			if (style.getLineWeighting() != 1)
				bs.put("W", PDFNumber.valueOf(style.getLineWeighting()));
			else
				bs.remove("W");
			// A dash pattern makes the border dashed whatever the form style.
			if (style.getFormStyle() == 6 || style.getLineDashPattern() != null) {
				float[] d = style.getLineDashPattern();
				if (d==null)
					d = new float[] { 3 };
				bs.put("D", new PDFArray(d));
				bs.put("S", new PDFName("D"));
				put("H", new PDFName("N"));
			} else if (style.getFormStyle() == 2) {
				bs.remove("D");
				bs.put("S", new PDFName("B"));
				put("H", new PDFName("P"));
			} else if (style.getFormStyle() == 1) {
				bs.remove("D");
				bs.put("S", new PDFName("I"));
				put("H", new PDFName("P"));
			} else if (style.getFormStyle() == 3) {
				bs.remove("D");
				bs.put("S", new PDFName("U"));
            	put("H", new PDFName("N"));
            } else if (style.getFormStyle() == 5) {
				bs.remove("D");
				bs.remove("S");
				put("H", new PDFName("O"));
			} else if (style.getFormStyle() == 4) {
				bs.remove("D");
				bs.remove("S");
				remove("H");
			} else if (style.getFormStyle() == 7) {
				bs.remove("D");
				bs.remove("S");
				put("H", new PDFName("P"));
			} else {
				bs.remove("D");
				bs.remove("S");
				put("H", new PDFName("N"));
			} 
			// An empty new /BS is not attached to the widget.
			if (!bs.isEmpty() && bs != getEntry("BS"))
				put("BS", bs);
		}
		if (mk.isEmpty()) {
			// When the form keeps appearance streams an empty /MK is kept, otherwise it is
			// dropped.
			if (getField() != null && getField().getForm() != null && getField().getForm().isAppearanceStreams()) {
				put("MK", new PDFDictionary());
			} else {
				remove("MK");
			}
		}				
	}


}
