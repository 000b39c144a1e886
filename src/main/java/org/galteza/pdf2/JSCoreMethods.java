package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.color.ColorSpace;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A default implementation of the core methods made available to JavaScript,
 * including the Acrobat form formatting functions. Subclasses may override
 * methods to change the behaviour, for example to provide a console.
 */
public class JSCoreMethods {

	/**
	 * Console output stays off until consoleShow is called.
	 */
	private boolean consolevisible = false;
	private JSEngine engine;
	
    /**
     * engine is set only here. JSEngine does this on App/Init, so getImplementation needs that
     * event to have run first.
     */
    final void setEngine(JSEngine engine) {
    	this.engine = engine;
    }
  
    // -------------------------------------------------------------
    // JS plumbing
    
	/**
	 * Return the type of the JavaScript implementation in use.
	 */
	public String getImplementation() {
		return engine.getImplementationType();
	}

	/**
	 * Return custom JavaScript to run for the given event type and name, or
	 * null if there is none. The default implementation always returns null.
	 * @param type the type of the event (eg "App" or "Doc")
	 * @param name the name of the event (eg "Init", "Open" or "WillClose")
	 * @return the custom JavaScript for the given type/name, or null if there is no
	 * custom code to run
	 */
	public String getCustomJavaScript(String type, String name) { return null; }
	
	/** 
	 * Report a Throwable thrown by the JS engine. By default the stack trace
	 * is printed to the console with {@link #consolePrintln}.
	 */
	public void reportThrowable(Throwable t) {
		// The trace reaches System.err only while the console is shown.
		java.io.StringWriter sw = new java.io.StringWriter();
		t.printStackTrace(new java.io.PrintWriter(sw));
		consolePrintln(sw.toString());
	}

	// --------------------------------------------------------------------------------------------
	// Form field format and keystroke methods
	
	/**
	 * Format the value of the event as a number. If the value can't be parsed,
	 * it is replaced with an empty string.
	 * @param event the event, whose value will be used and updated by this method
	 * @param decimals the number of places to round the value to after the decimal point
	 * @param format the format to apply - 0 for a comma as group separator and a period as
	 *               decimal separator, 1 for no group separator and a period as decimal
	 *               separator, 2 for a period as group separator and a comma as decimal
	 *               separator, and 3 for no group separator and a comma as decimal separator.
	 * @param sepstyle the way to format negative numbers. If 0 or 1, negative numbers
	 *               are formatted with a leading "-", and if 2 or 3, negative numbers are instead
	 *               contained within "(" and ")" brackets. If 1 or 3 the text of the event target,
	 *               which must be a {@link WidgetAnnotation}, is colored red for negative numbers
	 *               and black otherwise.
	 * @param negstyle not used
	 * @param currency null for no currency symbol, or a currency symbol to use like "$"
	 * @param currencyprepend true if the currency symbol should go before the value, false
	 *                       if it should go after
	 * @see #AFPercent_Format
	 */
    public final void AFNumber_Format(JSEvent event, int decimals, int format, int sepstyle, int negstyle, String currency, boolean currencyprepend) {
        // For example, decimals 2, format 0, currency "$" prepended and sepstyle 2 give
        // "$#,##0.00;($#,##0.00)", so 1234.5 becomes "$1,234.50". Decimals above 10 make substring
        // throw before the try block.
        String pattern = ((format==1 || format==3) ? "#0" : "#,##0")
            + (decimals==0 ? "" : ".0000000000".substring(0,decimals+1));
        if (currency!=null && currency.length()!=0)
            pattern = currencyprepend ? (currency+pattern) : (pattern+currency);
        pattern += ( (sepstyle&0x2)==0x2 ? (";("+pattern+")") : (";-"+pattern) );
        
        java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols();
        // Formats 2 and 3 swap the separators. Formats 1 and 3 already have no grouping in the
        // pattern.
        symbols.setGroupingSeparator((format==2 || format==3) ? '.' : ',');
        symbols.setDecimalSeparator((format==2 || format==3) ? ',' : '.');
		// An empty value is left unchanged.
		if (event.getValue().length()>0) {
			try {
				double d = Double.parseDouble(event.getValue());
				// Turns -0.0 into 0.0 so zero is never shown as "-0" or "(0)".
				if (d==0)
					d=0;
	            event.setValue(new java.text.DecimalFormat(pattern, symbols).format(d));
				// The coloring comes after setValue, and it is inside the try block, so a target
				// that is not a WidgetAnnotation also clears the value.
				if (sepstyle==1 || sepstyle==3)
					((WidgetAnnotation)event.getTarget()).getTextStyle().setFillColor(d>=0 ? Color.black : Color.red);
			} catch (Exception e) {
				event.setValue("");
			}
		}
    }

	/**
	 * Format a text field's value as a number followed by a percent sign
	 * @see #AFNumber_Format
	 */
	public final void AFPercent_Format(JSEvent event, int decimals, int sepstyle) {
		// The second argument is passed as the separator format (0 to 3). Negatives always get a
		// leading minus and no coloring. Because of the "%" suffix, 0.125 with 1 decimal gives
		// "12.5%".
		AFNumber_Format(event, decimals, sepstyle, 0, 0, "%", false);
	}

	/**
	 * Format a text field's value in a commonly-required format. The value
	 * may be one of the following:
	 * <br>0: Zip Code
	 * <br>1: Zip Code + 4
	 * <br>2: Phone Number
	 * <br>3: SSN
	 * @param event the Event. The value of this event is parsed as a number and
	 * replaced with a formatted version, or with an empty string if it can't be parsed.
	 * @param format the format to use.
	 */
	public final void AFSpecial_Format(JSEvent event, int format) {
		if (event.getValue().length()>0) {
			try {
				if (format==0) {
       				event.setValue(new java.text.DecimalFormat("00000").format(Double.parseDouble(event.getValue())));
				} else if (format==1) {
					String s = new java.text.DecimalFormat("000000000").format(Double.parseDouble(event.getValue()));
					event.setValue(s.substring(0,5)+"-"+s.substring(5));
				} else if (format==2) {
					// Fractions are rounded away. Ten or more digits give "(555) 123-4567", fewer
					// give "123-4567". Under 3 digits, substring throws and the value is cleared.
					String s = new java.text.DecimalFormat("#0").format(Double.parseDouble(event.getValue()));
					if (s.length()>=10)
						event.setValue("("+s.substring(0,3)+") "+s.substring(3,6)+"-"+s.substring(6));
					else
						event.setValue(s.substring(0,3)+"-"+s.substring(3));
				} else if (format==3) {
					String s = new java.text.DecimalFormat("000000000").format(Double.parseDouble(event.getValue()));
					event.setValue(s.substring(0,3)+"-"+s.substring(3,5)+"-"+s.substring(5));
				}
			} catch (Exception e) {
				event.setValue("");
			}
		}
	}

    /**
     * Format the value of the event as a date. The <tt>format</tt> string is as per the Java
     * {@link java.text.SimpleDateFormat} class, but swaps the case of the
	 * <tt>m</tt> and <tt>M</tt> specifiers, and uses "<tt>t</tt>" for the
	 * AM/PM marker "<tt>a</tt>".
     * @param event an Event, whose "value" will be parsed out according to the format
	 * specified. If the value cannot be successfully parsed,
	 * the value of the event will be replaced with an empty string.
     * @param format the format to use
     */
    public final void AFDate_FormatEx(JSEvent event, String format) {
		// The value is parsed with the same format it is then written in. A failed parse clears
		// the value.
		Date d = AFParseDateEx(event.getValue(), format);
		if (d!=null)
	        event.setValue(new SimpleDateFormat(swapDateCase(format)).format(d));
		else
			event.setValue("");
    }
	
	/**
	 * Only m, M and t change. For example, "m/d/yy h:MM tt" becomes "M/d/yy h:mm aa". All other
	 * letters keep their SimpleDateFormat meaning.
	 */
	private static final String swapDateCase(String format) {
        StringBuffer buf = new StringBuffer(format);
        for (int i=0;i<buf.length();i++) {
            if (buf.charAt(i)=='m')
                buf.setCharAt(i,'M');
            else if (buf.charAt(i)=='M')
                buf.setCharAt(i,'m');
			else if (buf.charAt(i)=='t')
				buf.setCharAt(i,'a');
		}
		return buf.toString();
	}

    /**
     * Format the value of the event as a date, using one of a fixed list of
     * formats selected by index, as for {@link #AFDate_FormatEx}. If the index
     * is out of range the value of the event is replaced with an empty string.
     */
    public final void AFDate_Format(JSEvent event, int formatindex) {
		String[] patterns = new String[] { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy",
			"dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" };
		// An out-of-range index clears the value rather than throwing.
		if (formatindex>=0 && formatindex<patterns.length)
			AFDate_FormatEx(event, patterns[formatindex]);
		else
			event.setValue("");
	}

    /**
     * Reject the value of the given event if it doesn't conform
	 * to a specific date format.
     * @param event if this event will commit and its value does not
	 * conform to the format specified, a beep is sounded and the return value
	 * of this event will be set to false
     */
    public final void AFDate_KeystrokeEx(JSEvent event, String format) {
        // Only a committing keystroke is checked. Partial input is always accepted.
        if (event.getWillCommit() && AFParseDateEx(AFMergeChange(event), format)==null) {
            this.appBeep();
            event.setRc(false);
        }
    }
	
	/**
     * Return the merged value used by the keystroke methods: the text of the value
     * before the selection start, then the change, then the text of the value after
     * the selection end. If the event will commit, or the value is null, the value
     * is returned unchanged.
     * @param event the event to take the value and selection from
     * @return the merged value
     */
    public final String AFMergeChange(JSEvent event) {
		String str = event.getValue();
        if (event.getWillCommit() || str==null)
            return str;
		// A selection start past the value's length makes substring throw. An end past the length
		// is ignored. For example, "abcd" with selection 1 to 3 and change "X" merges to "aXd".
		int l = event.getSelStart();
		int r = event.getSelEnd();
        StringBuffer buf = new StringBuffer();
        if (l>=0)
			buf.append(str.substring(0,l));
        buf.append(event.getChange());
        if (r>=0 && r<=str.length())
			buf.append(str.substring(r));
        return buf.toString();
    }
	
    /**
     * Parse a date from the value using the given format, with the specifiers
     * as for {@link #AFDate_FormatEx}.
     */
    public final Date AFParseDateEx(String value, String format) {
		return org.galteza.util.DateParser.parse(value, swapDateCase(format));
	}
    
	// ---------------------------------------------------------------------
	// This is for events that update form/field values
	
	/**
	 * Called to request that the target be redrawn. By default,
	 * this does nothing.
	 */
	public void notifyForRedraw(Object target) { }
	
	// ---------------------------------------------------------------------
	// This is for converting between ColorSpaces

	/**
	 * Convert a java Paint into a Java Array suitable for use with
	 * the JavaScript API [type, comp1, ...]. If paint is a Color, the
	 * colorspace will be "T","G","CMYK" or "RGB" depending on its alpha and number of components.
	 * Otherwise it will be "G", 0
	 */
	public final Object[] colorFromAWT(Paint paint) {
		float[] onecomponentarray;
		if (paint instanceof Color) {
			// The components are in the Color's own colorspace, without alpha, so their count
			// chooses the type.
			onecomponentarray = ((Color)paint).getColorComponents(null);
			// Zero alpha gives "T" whatever the components are.
			if (((Color)paint).getAlpha()==0)
				return new Object[] { "T" };
			else if (onecomponentarray.length==1)
				return new Object[] { "G", new Double(onecomponentarray[0]) };
			else if (onecomponentarray.length==4)
				return new Object[] { "CMYK", new Double(onecomponentarray[0]), 
					new Double(onecomponentarray[1]), 
					new Double(onecomponentarray[2]),
					new Double(onecomponentarray[3])};
			else
				return new Object[] { "RGB", new Double(onecomponentarray[0]), 
					new Double(onecomponentarray[1]), 
					new Double(onecomponentarray[2]) };
		} else {
			return new Object[] { "G", new Double(0) };			
		}
	}

	/**
	 * Convert a Java Array of the form [type, comp1, ...] into a Java Color.
	 * "T" gives a transparent color, three components an RGB color and four
	 * components a CMYK color, and one component a gray color. Otherwise black in the
	 * gray colorspace is returned.
	 */
	public final Color colorToAWT(Object[] array) {
		// The array must have at least one element, and every element after the first must be a
		// Number. These are converted before the type is looked at, even for "T".
		float[] oned = new float[array.length-1];
		for (int i=0;i<oned.length;i++) {
			oned[i] = ((Number)array[i+1]).floatValue();
		}
		if ("T".equals(array[0])) {
			return new Color(0, true);
		} else if (oned.length==3) {
			return new Color(oned[0], oned[1], oned[2]);
		} else if (oned.length==4) {
			return org.galteza.pdf2.CMYKColorSpace.getColor(oned[0], oned[1], oned[2], oned[3]);
		} else { // G (assumed)
			// One component gives that gray level. Every other count gives black.
			return new Color(ColorSpace.getInstance(ColorSpace.CS_GRAY), new float[] {oned.length==1 ? oned[0] : 0f}, 1f);
		}
	}
	
	// ---------------------------------------------------------------------
	// The following methods are the BFO equivalents of Acrobat
	// JavaScript methods that are specific to a UI
	
	/**
	 * Sound a beep. By default this does nothing.
	 */
	public void appBeep() { }
	
    /**
     * Display an alert. By default this does nothing and returns 0.
     */
	public int appAlert(String cMsg, int nIcon, int nType, String cTitle, Object oDoc, Object oCheckbox) {
		return 0;
	}

	/**
     * Return the response from a request for a response from the user.
     * By default this returns an empty string.
     * @param cQuestion the text of the prompt
     * @param cTitle the title for the dialog
     * @param cDefault the default response
     * @param bPassword if true the typed input is to be treated as sensitive
     * information such as a password
     * @param cLabel a label to the left of the edit field
     * @return the response of the user
	 */
	public String appResponse(String cQuestion,  String cTitle, String cDefault, boolean bPassword, String cLabel) {
		return "";	
	}
	
	/**
	 * Return the type of the current viewer
	 */
	public String appViewerType() { return "BFOViewer"; }

	/**
	 * Return the variation of the current viewer
	 */
	public String appViewerVariation() { return "Full"; }
	
	/**
	 * Return the version of the current viewer
	 */	
	public int appViewerVersion() { return 8; }		
    // -------------------------------------------------------------
	// console methods
    
	/**
	 * Show the console. By default this enables output of console
	 * messages to {@link System#err}
	 */
	public void consoleShow() { 
		consolevisible = true;
	}
	
	/**
	 * Hide the console
	 */
	public void consoleHide() { 
		consolevisible=false;
	}
	
	/**
	 * Clear the console
	 */
    public void consoleClear() {
		if (consolevisible)
			System.err.println("JS> -------------- Cleared "+new Date()+"----------------");
    }
	
	/**
	 * Print to the console. If the console is shown, each line is printed
	 * to {@link System#err} with the prefix "JS> ".
	 */
    public void consolePrintln(String str) {
		if (consolevisible) {
			// StringTokenizer skips empty tokens, so blank lines are dropped.
			java.util.StringTokenizer st = new java.util.StringTokenizer(str, "\n");
			while (st.hasMoreTokens())
				System.err.println("JS> "+st.nextToken());
		}
	}
    
}
