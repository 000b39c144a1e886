package org.galteza.pdf2;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * <p>A WidgetAnnotation represents one of the on-screen widgets such as a 
 * text box, a combo box, or a button that represents a {@link FormElement}.</p>
 */
public class WidgetAnnotation extends PDFAnnotation {

	/**
	 * Per-widget styles. When null, the getters fall back to the form's default background style
	 * or the field's style.
	 */
	private PDFStyle backgroundStyle;
	private PDFStyle textStyle;
	/**
	 * Cached widget value. For checkbox and radio widgets, getValue fills it in from the /AP /N
	 * keys and later calls reuse it.
	 */
	private String fieldValue;

	WidgetAnnotation(PDFDictionary d) {
		super(d);
	}

	/**
	 * New widgets are created printable and visible.
	 */
	WidgetAnnotation() {
		super("Widget");
		setPrintable(true);
		setVisible(true);
	}

	/**
	 * If a distinct object comes back, it gets its own copies of this widget's styles rather than
	 * the same PDFStyle instances.
	 */
	PDFObject shallowCopy() {
		WidgetAnnotation noo = (WidgetAnnotation)super.shallowCopy();
		if (noo!=this) {
			if (textStyle!=null)
				noo.textStyle = new PDFStyle(textStyle);
			if (backgroundStyle!=null)
				noo.backgroundStyle = new PDFStyle(backgroundStyle);
		}
		return noo;
	}

	/**
	 * The document of this widget's field. A FormFieldWidget keeps its entries in the
	 * field's dictionary, so its own dictionary belongs to no document.
	 */
	PDF getPDF() {
		return getField()!=null && getField().getDocument()!=null ? getField().getDocument() : getDocument();
	}

	void setField(FormElement f) {
		// /Parent is written only when it changes. A null field removes it.
		if (f!=getDictionary("Parent")) {
			if (f==null)
				remove("Parent");
			else
				put("Parent", f);
		}
	}

	/**
	 * Return the {@link FormElement} this widget belongs to.
	 */
	public FormElement getField() {
		return (FormElement)getDictionary("Parent");
	}

	/**
	 * Returns the value of the widget, or <code>null</code> if there's no value.
	 * For a {@link FormButton} this is the caption, for a RadioButton or Checkbox
	 * it's the name of the "on" appearance state.
	 * @see #setSelected
	 */
	public String getValue() {
		// Computed once and then cached. A FormButton caption is not cached: it is reread from /MK
		// /CA on each call until setValue stores a value.
		if (fieldValue==null) {
			try {
				if (getField() instanceof FormButton) {
					PDFDictionary acd = getAppearanceCharacteristics();
					if (!acd.containsKey("CA"))
						return null;
					else
						return acd.getString("CA").decode(TextEncoding.UCS);
				} else if (getField() instanceof FormButton2) {
					// The on-state is the first key of /AP /N that isn't Off. If every key is Off,
					// or there are none, the value stays null.
					for (PDFDictionary.EntryCursor ec=getDictionary("AP").getDictionary("N").cursor();ec.next();) {
						fieldValue = ec.getKey();
						if (fieldValue.equals("Off"))
							fieldValue = null;
						else
							break;
					}
					// With an /Opt array the state name is an index into it, e.g. state "1" gives
					// the second /Opt entry. A non-numeric or null state is left as it is.
					if (getField().containsKey("Opt")) {
						PDFArray a = getField().getArray("Opt");
						try {
							fieldValue = a.getString(Integer.parseInt(fieldValue)).decode(TextEncoding.UCS);
						} catch (NumberFormatException nfe) {
						}
					}
				}
			} catch (Exception e) {
				// A failure anywhere in the structure, such as a missing /AP, is printed, and
				// whatever value was found so far is returned.
				e.printStackTrace();
			}
		}
		return fieldValue;
	}

	/**
	 * Same as {@link #getValue}
	 */
	public String getTextValue() {
		return getValue();
	}
	
	/**
	 * Set the value of the widget. For a RadioButton or Checkbox the value
	 * may not be <code>null</code>.
	 * @see #getValue
	 * @see #setSelected
	 */
	public void setValue(String value) {
		// Fields that are neither FormButton2 nor FormButton ignore the call.
		FormElement f = getField();
		if (f instanceof FormButton2) {
			if (value==null)
				throw new IllegalArgumentException("Cannot specify null value for RadioButton/Checkbox widget");
			// Setting the same value again does nothing.
			if (!value.equals(fieldValue)) {
				fieldValue = value;
				getField().suspendRebuild();
			}
		} else if (f instanceof FormButton) {
			// Null-safe comparison, so only a real change updates the value and fires an event.
			if (!(value==null && fieldValue==null || value!=null && value.equals(fieldValue))) {
				String val = fieldValue;
				fieldValue = value;
				getField().suspendRebuild();
				fireChange("value",val,value);
			}
		}
	}

	/**
	 * Return the value this widget represents when selected: its index in the
	 * field's list of annotations if the field has an <code>/Opt</code> array,
	 * otherwise its value.
	 */
	String getOptionIndex() {
		// Returns null for anything other than FormButton2.
		if (getField() instanceof FormButton2) {
			FormButton2 f = (FormButton2)getField();
			if (f.getArray("Opt")==null)
				return fieldValue;
			// The index is this widget's position in the field's annotation list, e.g. the third
			// widget gives "2".
			List alist = f.getAnnotations();
			for (int i=0;i<alist.size();i++) {
				WidgetAnnotation wa = (WidgetAnnotation)alist.get(i);
				if (wa==this)
					return Integer.toString(i);
			}
			throw new IllegalStateException("Widget not in Field's annotation list");
		}
		return null;
	}

	/**
	 * Set whether or not this widget of a RadioButton or Checkbox is selected.
	 * When selecting, all other widgets of the field are set to the "Off" state.
	 * @see #setValue
	 */
	public void setSelected(boolean flag) {
		if (!(getField() instanceof FormButton2))
			throw new IllegalStateException("Field is not a RadioButton or Checkbox");
		FormButton2 field = (FormButton2)getField();
		String oldval = field.getValue();
		String newval;
		if (flag) {
			// The selected state name is the option index when /Opt exists, otherwise the widget's
			// value.
			newval = getOptionIndex();
			List alist = field.getAnnotations();
			for (int i=0;i<alist.size();i++) {
				WidgetAnnotation wa = (WidgetAnnotation)alist.get(i);
				// This widget and the field's /V get the new state. Every other widget that isn't
				// already Off is switched Off, so afterwards this is the only widget of the field
				// that is on.
				if (wa==this) {
					wa.put("AS", new PDFName(newval));
					field.put("V", new PDFName(newval));
				} else if (wa.containsKey("AS") && wa.getName("AS").equals("Off")) {
					// already Off
				} else {
					wa.put("AS", new PDFName("Off"));
				}
			}
		} else {
			newval = null;
			// Deselecting a widget with no /AS just records Off. /V is cleared only if this widget
			// was on.
			if (!containsKey("AS"))
				put("AS", new PDFName("Off"));
			else if (!getName("AS").equals("Off")) {
				field.remove("V");
				put("AS", new PDFName("Off"));
			}
		}
		// The event is fired on the field, with the field value from before the change.
		// Deselecting reports null as the new value.
		field.fireChange("value",oldval,newval);
	}

	/**
	 * Return true if the <code>/AS</code> appearance state of this
	 * Widget is set and is not <code>Off</code>.
	 */
	public boolean isSelected() {
		return (containsKey("AS") && !getName("AS").equals("Off"));
	}


	// ------ Appearance methods

	/**
	 * Same as {@link #setValue}
	 */
	public void setTextValue(String s) {
		setValue(s);
	}

	/**
	 * Return the current Style properties for rendering the background
	 * of this field
	 * @see #setBackgroundStyle
	 */
	public PDFStyle getBackgroundStyle() {
		// With no explicit style the form default is used, or null with no field. Signature fields
		// get a copy without fill, so the form default itself is left unchanged.
		if (backgroundStyle==null) {
			if (getField()==null)
				return null;
			PDFStyle f = getField().getForm().getBackgroundStyle();
			if (getField() instanceof FormSignature) {
				f = new PDFStyle(f);
				f.setFillColor(null);
			}
			return f;
		} else {
			return backgroundStyle;
		}
	}

	/**
	 * Return the current Style properties for rendering the text.
	 * @see #setTextStyle
	 */
	public PDFStyle getTextStyle() {
		// Falls back to the field's style. Checkbox and radio widgets get a copy with
		// StandardFont(13) at the same size. For other widgets the font is registered on the
		// returned style itself.
		PDFStyle textStyle = this.textStyle==null ? getField().getStyle() : this.textStyle;
		if (getPDF()!=null && textStyle!=null && textStyle.getFont()!=null) {
			if (getField() instanceof FormButton2) {
				textStyle = new PDFStyle(textStyle);
				textStyle.setFont(getPDF().cacheFont(new StandardFont(13)),textStyle.getFontSize());
			} else
				textStyle.setFont(getPDF().cacheFont(textStyle.getFont()),textStyle.getFontSize());
		}
		return textStyle;
	}
	
	/**
	 * Set the Style to render the background with. If not set, 
	 * the default background Style of the form is used.
	 */
	public void setBackgroundStyle(PDFStyle style) {
		PDFStyle oldval = this.backgroundStyle;
		// Stored as given, not copied, so later edits to the caller's style show on this widget.
		// Null reverts to the form default.
		this.backgroundStyle = style;
		getField().suspendRebuild();
		fireChange("backgroundstyle",oldval,style);
	}

	/**
	 * Set the Style to render the text of this field, if it differs
	 * from the Style of the Field itself. To revert to the style of the
	 * Field, set the PDFStyle to <code>null</code>.
	 * @param style the Style to use. The Style must contain a Font and a fill
	 * color, and that Font must be "ZapfDingbats" (internally referred to as
     * "<code>ZaDb</code>") for Radio Buttons and Checkboxes.
	 */
	public void setTextStyle(PDFStyle style) {
		PDFStyle oldval = this.textStyle;
		// All checks run before anything is assigned, so a rejected style leaves the previous one
		// in place. An accepted style is copied.
		if (style!=null) {
			if (style.getFont()==null)
				throw new IllegalArgumentException("Must specify a font");
			if (getField() instanceof FormButton2 && !style.getFont().getShortName().equals("ZaDb"))
				throw new IllegalArgumentException("Must use ZapfDingbats for RadioButtons and Checkboxes");
			if (style.getFillColor()==null)
				throw new IllegalArgumentException("Fill color must be specified");
			this.textStyle = new PDFStyle(style);
		} else {
			this.textStyle = null;
		}
		getField().suspendRebuild();
		fireChange("textstyle",oldval,style);
	}
	
	/**
	 * Set the background of this {@link FormButton} to the 
	 * specified image, centered on the widget.
	 * This method will fail if the Field this Widget is attached to
	 * is not a Button.
	 * @see #setValue
	 */
	public void setButtonImage(PDFImage pi) {
		if (!(getField() instanceof FormButton))
			throw new IllegalStateException("Can only call the setButtonImage() method on a FormButton");
		// The canvas takes the image's own size. 'A' isn't B, S or N, so /SW is removed. Alignment
		// 0.5, 0.5 centres the image.
		PDFCanvas canvas = new PDFCanvas(pi.getWidth(),pi.getHeight());
		canvas.drawImage(pi,0,0,canvas.getWidth(),canvas.getHeight());
		setButtonImage(canvas,'A',false,0.5,0.5);
		canvas.flush();
	}

	
	/**
	 * Set the image for this {@link FormButton}, specifying a canvas for the image
	 * itself, and three properties that determine how that image is scaled and
	 * positioned on the Button.
	 */
	public void setButtonImage(PDFCanvas canvas, char scaling, boolean isProportionalScaling, double horizontalAlign, double verticalAlign) {
		PDFDictionary mkd = getAppearanceCharacteristics();

		PDFObject oldval = mkd.get("I");
		if (canvas==null)
			mkd.remove("I");
		else
			mkd.put("I", canvas);
		// /IF is created even when the canvas is null.
		PDFDictionary ifd = mkd.getOrCreateDictionary("IF");
		if (isProportionalScaling)
			ifd.put("S",new PDFName("A"));
		else
			ifd.remove("S");
		// Only B, S and N are written. Any other character removes /SW and leaves the viewer
		// default.
		if (scaling=='B' || scaling=='S' || scaling=='N')
			ifd.put("SW",new PDFName(""+scaling));
		else
			ifd.remove("SW");
		// Alignments are clamped to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0. Centred (0.5,
		// 0.5) is the default, so /A is omitted for it.
		horizontalAlign = Math.max(0,Math.min(1,horizontalAlign));
		verticalAlign = Math.max(0,Math.min(1,verticalAlign));
		if (horizontalAlign==0.5 && verticalAlign==0.5) {
			ifd.remove("A");
		} else {
			PDFArray a = new PDFArray(2);
			a.add(new PDFNumber(horizontalAlign));
			a.add(new PDFNumber(verticalAlign));
			ifd.put("A", a);
		}
		getField().suspendRebuild();
		fireChange("buttonimage",oldval,canvas);
	}
	
	/**
	 * Return the PDFCanvas to be used for the
	 * background of the Field, or <code>null</code> if it's not present
	 * @see #setButtonImage
	 */
	public PDFCanvas getButtonImage() {
		PDFObject i = getAppearanceCharacteristics().get("I");
		// An image stored directly under /I is wrapped in a new canvas of the same size on every
		// call. A missing entry gives null.
		if (i instanceof PDFImage) {
			PDFImage pi = (PDFImage)i;
			PDFCanvas canvas = new PDFCanvas(pi.getWidth(),pi.getHeight(),1.0f);
			canvas.drawImage(pi,0,0,canvas.getWidth(),canvas.getHeight());
			canvas.flush();
			return canvas;
		} else {
			return (PDFCanvas)i;
		}
	}

	/**
	 * Set the {@link PDFAction} for an event on this Field.
	 * @throws IllegalArgumentException if the event isn't supported and the action is not <code>null</code>
	 */
	public void setAction(Event eventtype, PDFAction action) {
		// An unsupported event may still be cleared by passing a null action.
		if (!Event.isFieldEvent(eventtype) && action!=null)
			throw new IllegalArgumentException("Invalid event: "+eventtype);
		// Mouse-up on a button uses the annotation's own /A entry. Every other event goes into /AA
		// under its event key.
		if (eventtype==Event.MOUSEUP && getField() instanceof FormButton) {
			if (action==null)
				remove("A");
			else
				put("A",action);
		} else {
			PDFDictionary aad = getOrCreateDictionary("AA");
			if (action==null) {
				aad.remove(Event.getFieldActionKey(eventtype));
			} else {
				aad.put(Event.getFieldActionKey(eventtype), action);
				if (getPDF()!=null)
					getPDF().getBasicOutputProfile().set(OutputProfile.Feature.AdditionalActions);
			}
		}
		if (action!=null && getPDF()!=null) {
			OutputProfile or = getPDF().getBasicOutputProfile();
			action.getType();
			or.set(OutputProfile.Feature.Actions);
			or.set(OutputProfile.Feature.ActionsOnWidgets);
			action.addRequiredFeatures(or);
		}
	}
	
	/**
	 * Return the {@link PDFAction} associated with an event on this Field,
	 * or <code>null</code> if there isn't one or the event isn't supported.
	 */
	public PDFAction getAction(Event eventtype) {
		// MOUSEUP reads /A, or else /AA /U, where setAction puts it on fields other than buttons.
		if (eventtype==Event.MOUSEUP && containsKey("A")) {
			return getAction("A");
		} else if (Event.isFieldEvent(eventtype)) {
			PDFDictionary aad = getDictionary("AA");
			return aad==null ? null : aad.getAction(Event.getFieldActionKey(eventtype));
		} else {
			return null;
		}
	}

	// ------ General support methods

	float[] getInnerRectangle() {
		// The border inset is the line weight, doubled for buttons and doubled again for bevelled
		// styles. E.g. weight 1 on a bevelled button gives 4.
		float lineWeighting = getBackgroundStyle().getLineWeighting();
		if (getField() instanceof FormButton)
			lineWeighting *= 2;
		if (isBeveled())
			lineWeighting *= 2;
		// The result is [inset, inset, width-inset, height-inset] in the widget's own space, e.g.
		// Rect [100 200 300 250] with inset 2 gives [2 2 198 48].
		float[] rect = getRectangle();
		rect[2] -= (rect[0] + lineWeighting);
		rect[3] -= (rect[1] + lineWeighting);
		rect[0] = lineWeighting;
		rect[1] = lineWeighting;
		// If the Rotation is 90 or 270, flip the rectangle around
		int r = getRotation();
		if (r==90 || r==270) {
			float rw = rect[0];
			rect[0] = rect[1];
			rect[1] = rw;
			float rh = rect[2];
			rect[2] = rect[3];
			rect[3] = rh;
		}
		return rect;
	}

	boolean isBeveled() {
		int t = getBackgroundStyle().getFormStyle();
		return (t==2 || t==1);
	}

	int getRotation() {
		return getBackgroundStyle().getFormFieldOrientation();
	}

	// Return the MK dictionary, moving it out of the normal appearance stream
	// if it's found there, or create an empty one
	PDFDictionary getAppearanceCharacteristics() {
		PDFDictionary ret = getDictionary("MK");
		if (ret==null) {
			try {
				// Any missing link in this chain throws and is ignored, so the next location is
				// tried.
				ret = getDictionary("AP").getStream("N").getDict().getDictionary("MK");
				getDictionary("AP").getStream("N").getDict().remove("MK");
				put("MK",ret);
			} catch (Exception e) {}
		}
		// Widgets other than FormFieldWidget also look in the appearance stream named by the
		// current value, then in /N as a single stream.
		if (ret==null && !(this instanceof FormFieldWidget)) {
			try {
				ret = getDictionary("AP").getDictionary("N").getStream(getValue()).getDict().getDictionary("MK");
				getDictionary("AP").getDictionary("N").getStream(getValue()).getDict().remove("MK");
				put("MK",ret);
			} catch (Exception e) {}
			if (ret==null) {
				try {
					ret = getDictionary("AP").getStream("N").getDict().getDictionary("MK");
					getDictionary("AP").getStream("N").getDict().remove("MK");
					put("MK",ret);
				} catch (Exception e) {}
			}
		}
		// The result is never null. An empty /MK is stored so that later writes reach the
		// annotation.
		if (ret==null) {
			ret = new PDFDictionary();
			put("MK",ret);
		}
		return ret;
	}

	/**
	 * Draw a new appearance stream for the given state, or for the substate
	 * within that state if substate is not null, and store it in the /AP dictionary.
	 */
	synchronized PDFCanvas generateAppearance(String state, String substate) {
		// Styles are written into the annotation dictionaries before the appearance is drawn.
		PDFStyle.applyToDictionary(this, textStyle);
		PDFStyle	style = getBackgroundStyle();
		writeStyles(style);
		style.getFormStyle();
		PDFDictionary ap = getOrCreateDictionary("AP");
		// With a substate, the canvas is stored at /AP /state /substate, e.g. /AP /N /Yes, instead
		// of /AP /state.
		if (substate!=null) {
			ap = ap.getOrCreateDictionary(state);
			state = substate;
		}
		// The canvas size is the /Rect width and height, e.g. [100 200 300 250] gives 200 x 50.
		float[] rect = getArray("Rect").toFloats((float[])null);
		
		// Resources for the canvas, copied from the form's /DR dictionary
		PDFDictionary resources = new PDFDictionary();
		if (getField().getForm().containsKey("DR"))
			resources.merge(getField().getForm().getDictionary("DR"));
		if (resources.containsKey("XObject"))
			resources.put("XObject", resources.getDictionary("XObject").shallowCopy());
		PDFCanvas canvas = new PDFCanvas(rect[2] - rect[0], rect[3] - rect[1], resources, true);
		// Buttons in the down (D) state are drawn flipped, except with form style 7.
		boolean flip = (getField() instanceof FormButton) && state.equals("D") && style.getFormStyle()!=7;

		// Radio buttons get the round drawing only with style character U+25CF. The comb count
		// comes from text fields and is 0 otherwise.
		drawWidgetBorder(canvas, (getField() instanceof FormRadioButton) && (style.getFormRadioButtonStyle()=='\u25cf'), 
			flip, style, getField() instanceof FormText ? ((FormText)getField()).getNumberOfCombs() : 0);
		// Synchronized on the PDF rather than on this widget, so widgets of the same PDF don't
		// register at the same time.
		synchronized(getPDF()) {
			getPDF().getXref().replaceObject(ap.put(state, canvas), canvas);
		}
		return canvas;
	}
	
	boolean acceptEntry(Map.Entry entry) {
		// The page entry /P is always rejected, on top of whatever the superclass rejects.
		return !entry.getKey().equals("P")
			&& super.acceptEntry(entry);
	}

	/**
	 * Read the /MK, /H and /BS entries into the text and background styles.
	 */
	void readStyles() { 
		// The rebuild state is captured first, so resumeRebuild runs at the end only if the field
		// wasn't already rebuilding.
		boolean oldRebuilding = getField().isRebuilding();
		// For buttons, getValue goes through getAppearanceCharacteristics, which may move /MK into
		// the annotation before it is read below. For checkboxes and radios it caches the
		// on-state.
		getValue();
		textStyle = PDFStyle.fromDictionary(this);
		backgroundStyle = new PDFStyle();
		PDFDictionary mkd = getDictionary("MK");
		if (mkd!=null) {
			if (mkd.containsKey("CA")) {
				if (getField() instanceof FormButton2) {
					String ca = mkd.getString("CA").decode(TextEncoding.ZAP);
					// An empty or undecodable caption falls back to U+25CF for both the checkbox
					// and radio styles.
					char caa = ca==null || ca.length()==0 ? '\u25cf' : ca.charAt(0);
					backgroundStyle.setFormCheckboxStyle(caa);
					backgroundStyle.setFormRadioButtonStyle(caa);
				} else if (getField() instanceof FormButton) {
					setValue(mkd.getString("CA").decode(TextEncoding.UCS));
				}
			}
			// The stored orientation is /MK /R minus the page orientation, e.g. /R 180 on a
			// 90-degree page gives 90. writeStyles adds the page orientation back mod 360.
			int o1 = mkd.containsKey("R") ? mkd.getNumber("R").getInt() : 0;
			int o2 = getPage()!=null ? getPage().getPageOrientation() : 0;
			backgroundStyle.setFormFieldOrientation(o1 - o2);
			if (mkd.containsKey("BG")) {
				PDFArray color = mkd.getArray("BG");
				// Three values are RGB and one is grey. Any other size is ignored.
				if (color.size()==3)
					backgroundStyle.setFillColor(new Color(color.getNumber(0).getFloat(), color.getNumber(1).getFloat(), color.getNumber(2).getFloat()));
				else if (color.size()==1)
					backgroundStyle.setFillColor(new Color(color.getNumber(0).getFloat(), color.getNumber(0).getFloat(), color.getNumber(0).getFloat()));
			}
			if (mkd.containsKey("BC")) {
				PDFArray color = mkd.getArray("BC");
				if (color.size()==3)
					backgroundStyle.setLineColor(new Color(color.getNumber(0).getFloat(), color.getNumber(1).getFloat(), color.getNumber(2).getFloat()));
				else if (color.size()==1)
					backgroundStyle.setLineColor(new Color(color.getNumber(0).getFloat(), color.getNumber(0).getFloat(), color.getNumber(0).getFloat()));
			}
			if (mkd.containsKey("TP")) {
				int tp = mkd.getNumber("TP").getInt();
				int[] align = new int[] { 36, 36, 68, 20, 34, 33, 36 };
				// Only /TP 0 to 6 map to an alignment. The text style is copied before it is
				// changed.
				if (tp>=0 && tp<align.length) {
					textStyle = textStyle==null ? new PDFStyle() : new PDFStyle(textStyle);
					textStyle.setTextAlign(align[tp]);
				}
			}
		}

		// A missing /H counts as I. Only its first letter is checked, and P and T both map to
		// style 7.
		char formStyle = 'I';
		if (containsKey("H"))
			formStyle = getName("H").getName().charAt(0);
		if (formStyle=='I')
			backgroundStyle.setFormStyle(4);
		else if (formStyle=='O')
			backgroundStyle.setFormStyle(5);
		else if (formStyle=='N')
			backgroundStyle.setFormStyle(0);
		else if (formStyle=='P' || formStyle=='T')
			backgroundStyle.setFormStyle(7);
		// /BS /S, when present, overrides the style set from /H.
		PDFDictionary bs = getDictionary("BS");
		if (bs!=null) {
			if (bs.containsKey("W"))
				backgroundStyle.setLineWeighting(bs.getNumber("W").getFloat());
			if (bs.containsKey("S")) {
				Object key = bs.get("S");
				// /S is accepted as a string as well as a name.
				if (key instanceof PDFString)
					key = ((PDFString)key).decode(TextEncoding.PDF_2);
				if (key.equals("B"))
					backgroundStyle.setFormStyle(2);
				else if (key.equals("I"))
					backgroundStyle.setFormStyle(1);
				else if (key.equals("U"))
					backgroundStyle.setFormStyle(3);
				else if (key.equals("D")) {
					backgroundStyle.setFormStyle(6);
					float dash[];
					if (bs.containsKey("D")) {
						PDFArray da = bs.getArray("D");
						dash = new float[da.size()];
						for (int i=0;i<dash.length;i++)
							dash[i] = da.getNumber(i).getFloat();
					} else {
						// A dashed border without /D uses a dash of 3.
						dash = new float[] {3};
					}
					backgroundStyle.setLineDash(dash, 0);
				}
			}
		}
		if (!oldRebuilding)
			getField().resumeRebuild();
	}

	// Write the PDFStyle settings into the MK dictionary, and the BS dictionary
	private void writeStyles(PDFStyle style) {
		PDFDictionary mkd = getOrCreateDictionary("MK");		
		if (style.getFillColor() != null)
			mkd.put("BG", new PDFArray((Color)style.getFillColor()));
		else
			mkd.remove("BG");
		if (style.getLineColor() != null && (style.getLineColor() instanceof Color))
			mkd.put("BC", new PDFArray((Color)style.getLineColor()));
		else
			mkd.remove("BC");

		// Rotation plus page orientation mod 360, e.g. 270 + 180 gives 90. Zero omits /R.
		int o1 = (getRotation() + getPage().getPageOrientation()) % 360;
		if (o1==0)
			mkd.remove("R");
		else
			mkd.put("R", new PDFNumber(o1));

		// Set the caption
		if (getField() instanceof FormRadioButton) {
			// Checkbox and radio captions are the style character in ZAP encoding. A button
			// caption is written only when there is a value and a font.
			mkd.put("CA", new PDFString(""+style.getFormRadioButtonStyle(), TextEncoding.ZAP));
		} else if (getField() instanceof FormCheckbox) {
			mkd.put("CA", new PDFString(""+style.getFormCheckboxStyle(), TextEncoding.ZAP));
		} else if (getField() instanceof FormButton && getValue()!=null && getTextStyle().getFont()!=null) {
			mkd.put("CA", new PDFString(getValue(), TextEncoding.UCS));
		}
		// /BS and /H are updated only when both a line colour and a fill colour are set.
		if (style.getLineColor()!=null && style.getFillColor()!=null) {
			PDFDictionary bsd = getOrCreateDictionary("BS");
			if (style.getLineWeighting()!=1)
				bsd.put("W", new PDFNumber(style.getLineWeighting()));
			else 
				bsd.remove("W");

			// Any dash pattern forces the dashed style. Without a pattern, 3 is used, matching the
			// default in readStyles.
			if (style.getFormStyle()==6 || style.getLineDashPattern()!=null) {
				float dasharray[] = style.getLineDashPattern();
				if (dasharray == null ) dasharray = new float[] {3};
				bsd.put("D",new PDFArray(dasharray));
				bsd.put("S",new PDFName("D"));
				bsd.put("H",new PDFName("N"));
			} else {
				if (style.getFormStyle()==2) {
					bsd.remove("D");
					bsd.put("S",new PDFName("B"));
					put("H",new PDFName("P"));
				} else if (style.getFormStyle()==1) {
					bsd.remove("D");
					bsd.put("S",new PDFName("I"));
					put("H",new PDFName("P"));
				} else if (style.getFormStyle()==3) {
					bsd.remove("D");
					bsd.put("S",new PDFName("U"));
					put("H",new PDFName("N"));
				} else if (style.getFormStyle()==5) {
					bsd.remove("D");
					bsd.remove("S");
					put("H",new PDFName("O"));
				} else if (style.getFormStyle()==4) {
					bsd.remove("D");
					bsd.remove("S");
					remove("H");
				} else if (style.getFormStyle()==7) {
					bsd.remove("D");
					bsd.remove("S");
					put("H",new PDFName("P"));
				} else {
					bsd.remove("D");
					bsd.remove("S");
					put("H",new PDFName("N"));
				}
			}
			if (!bsd.isEmpty() && bsd!=getDictionary("BS"))
				put("BS", bsd);
		}
		// An empty /MK is removed, unless the form requires one, in which case a fresh empty
		// dictionary replaces it.
		if (mkd.isEmpty()) {
			if (getField()!=null && getField().getForm()!=null && getField().getForm().requiresMK()) {
				put("MK", new PDFDictionary());
			} else {
				remove("MK");
			}
		}
	}


}
