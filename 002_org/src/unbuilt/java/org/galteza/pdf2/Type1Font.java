/*
 * Parses a Type 1 font program, which may be wrapped in PFB segments, with the PostScript
 * interpreter plus a Type 1 extension, then keeps the first font found in the Font resource
 * category. Glyph outlines are built lazily. getGlyph decrypts a named charstring, interprets its
 * operators into a GeneralPath in charstring units, and caches the result after applying
 * FontMatrix. It also records side bearing, width and vertical extent in glyphBounds. Subroutine
 * calls and seac components recurse through runCharString on one shared IntStack, whose depth
 * counter limits nesting. callOtherSubr runs PostScript code from the font and sets the flexing
 * field, which the next moveTo consumes.
 */
package org.galteza.pdf2;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.SeekableInputStream;

/**
 * A representation of a Type1 Font
 */
class Type1Font {

	/**
	 * Key under which the font was defined in the Font resource category; callOtherSubr uses it to
	 * fetch the live PostScript dictionary again.
	 */
	private final String fontName;
	private final Map fontDict;
	/**
	 * Number of leading bytes dropped from each decrypted charstring and subroutine: lenIV from
	 * Private, or 4 when Private has no lenIV.
	 */
	private final int charStringSkip;
	/**
	 * Interpreter context returned by parsing the font, passed down to charstring interpretation
	 * for callothersubr and pop.
	 */
	private PostScript.Context context;
	/**
	 * Cache parallel to glyphNames; an entry stays null until getGlyph fills it.
	 */
	private Shape[] glyphShapes;
	/**
	 * Per glyph, in charstring units: [0] and [2] come from hsbw or sbw, and [1] and [3] are the
	 * lowest and highest y of the outline.
	 */
	private int[][] glyphBounds;
	private String[] glyphNames;
	private final AffineTransform fontMatrix;

	private boolean debug = PDF.isDebugEnabled("Type1");
	/**
	 * Indexed by a one-byte operator code and used only in debug logging; a null slot is a code
	 * with no name here.
	 */
	private final static String[] operatorNames = new String[] {
		null, "hstem", null, "vstem", "vmoveto", "rlineto", "hlineto", "vlineto",
		"rrcurveto", "closepath", "callsubr", "return", null, "hsbw", "endchar", null,
		null, null, null, null, null, "rmoveto", "hmoveto", null,
		null, null, null, null, null, null, "vhcurveto", "hvcurveto"
	};
	// Set by OtherSubrs 0-2, so the next move becomes a line
	private boolean flexing;
	// Type 1 subroutines nest at most ten deep, plus one level for a seac component
	private final static int MAXCALLDEPTH = 10 + 1;

	/**
	 * Create a new Type1Font from a font stream, which may be in PFB format.
	 */
	Type1Font(InputStream instream) throws IOException {
		PostScript ps = new PostScript();
		ps.addExtension(new Type1Extension());
		// The two-byte peek below needs mark and reset, so a stream without them is wrapped first.
		if (!instream.markSupported()) {
			instream = new org.galteza.util.SemiSeekableInputStream(instream);
		}
		instream.mark(2);
		int x = instream.read(), y = instream.read();
		instream.reset();
		// 0x80 followed by segment type 1 or 2 marks a PFB file; PfbInputStream strips the segment
		// headers so the interpreter sees plain PostScript.
		if (x==0x80 && (y==0x01 || y==0x02)) {
			instream = pfbStream(instream);
		}
		// The bundled preamble is parsed in the same interpreter before the font, so its
		// definitions exist when the font program runs.
		ps.parse(getClass().getResource("resources/Type1Preamble.ps"));
		try {
			context = ps.parse(instream);
		} catch (Exception e) {
			Map fontsubdict = (Map)ps.getResources("Font");
			// If a font was defined before the error, carry on with it
			if (fontsubdict==null || fontsubdict.isEmpty()) {
				// At errorLevel 4 or above, an underlying IOException is rethrown unchanged;
				// otherwise the failure is wrapped.
				if (PDF.errorLevel>=4 && e.getCause() instanceof IOException) {
					throw (IOException)e.getCause();
				}
				throw PDFObject.wrapException(e);
			}
		}
		// Only the first entry of the Font resource map is used, so if several fonts were defined
		// the map's iteration order decides which one.
		Map.Entry entry = (Map.Entry)((Map)ps.getResources("Font")).entrySet().iterator().next();
		this.fontName = (String)entry.getKey();
		this.fontDict = (Map)entry.getValue();
		
		int skip = 4; 
		if (fontDict.containsKey("Private") && ((Map)fontDict.get("Private")).containsKey("lenIV")) {
			skip = ((Integer)((Map)fontDict.get("Private")).get("lenIV")).intValue();
		}
		this.charStringSkip = skip;
		
		// A glyph index is a position in the CharStrings key iteration order; every index-based
		// method uses this one array.
		Set charStringKeys = ((Map)fontDict.get("CharStrings")).keySet();
		this.glyphNames = new String[charStringKeys.size()];
		int j = 0;
		for (Iterator i=charStringKeys.iterator();i.hasNext();) {
			glyphNames[j++] = (String)i.next(); 
		}
		glyphShapes = new Shape[glyphNames.length];
		glyphBounds = new int[glyphNames.length][];

		List fm = (List)fontDict.get("FontMatrix");
		// Without FontMatrix a 1/1000 scale is used, so a 500-unit advance becomes 0.5.
		if (fm==null) {
			this.fontMatrix = AffineTransform.getScaleInstance(0.001d, 0.001d);
		} else {
			// PostScript's [a b c d e f] order matches the AffineTransform (m00, m10, m01, m11,
			// m02, m12) constructor, so the six values pass straight through.
			double a = ((Number)fm.get(0)).doubleValue();
			double b = ((Number)fm.get(1)).doubleValue();
			double c = ((Number)fm.get(2)).doubleValue();
			double d = ((Number)fm.get(3)).doubleValue();
			double e = ((Number)fm.get(4)).doubleValue();
			double f = ((Number)fm.get(5)).doubleValue();
			this.fontMatrix = new AffineTransform(a,b,c,d,e,f);
		}
	}
	
	int getGlyphCount() {
		return glyphNames.length;
	}

	String[] getGlyphNames() {
		return glyphNames;
	}

	String getGlyphName(int i) {
		return glyphNames[i];
	}

	String[] getEncoding() {
		String[] enc;
		Object a = fontDict.get("Encoding");
		// A named encoding returns the shared CIDFontEncoding array itself; an array encoding
		// becomes a new 256-slot array with .notdef stored as null.
		if (a.equals("StandardEncoding")) {
			enc = CIDFontEncoding.standardEncoding;
		} else if (a.equals("WinAnsiEncoding")) {
			enc = CIDFontEncoding.winAnsiEncoding;
		} else if (a.equals("MacRomanEncoding")) {
			enc = CIDFontEncoding.macRomanEncoding;
		} else if (a instanceof List) {
			enc = new String[256];
			for (int i=0;i<256;i++) {
				// An encoding list needs at least 256 entries.
				String s = (String)((List)a).get(i);
				enc[i] = ".notdef".equals(s) ? null : s;
			}
		} else {
			throw new IllegalStateException("No Encoding");
		}
		return enc;
	}

	/**
	 * Accepts a Boolean; otherwise the entry is read as byte text, and either "true" in any letter
	 * case or "1" counts as fixed pitch.
	 */
	boolean isFixedPitch() {
		Object o = ((Map)fontDict.get("FontInfo")).get("isFixedPitch");
		if (o instanceof Boolean) {
			return ((Boolean)o).booleanValue();
		}
		String s = getFontInfoString("isFixedPitch");
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}
		
	float getItalicAngle() {
		Object o = ((Map)fontDict.get("FontInfo")).get("ItalicAngle");
		// ItalicAngle may be a number or a numeric string held as bytes. Text that does not
		// parse gives 0.
		if (o instanceof Number) {
			return ((Number)o).floatValue();
		}
		if (o instanceof byte[]) {
			String s = PDFObject.bytesToString((byte[])o);
			try {
				return Float.parseFloat(s);
			} catch (Exception e) { }
		}
		return 0f;
	}

	private String getFontInfoString(String s) {
		return PDFObject.bytesToString((byte[])(((Map)fontDict.get("FontInfo")).get(s)));
	}

	String getFontName() {
		return fontName;
	}
	
	/**
	 * Synchronized because the caches and the flexing field are shared between calls. The bounds
	 * array is allocated before parsing so the operators fill it in place. The shape is stored
	 * only after parsing succeeds, so a failed glyph is retried on the next call. The font matrix
	 * is applied afterwards, so glyphBounds stays in charstring units.
	 */
	synchronized Shape getGlyph(int n) {
		if (glyphShapes[n] == null) {
			glyphBounds[n] = new int[4];
			IntStack stack = new IntStack();
			GeneralPath gp = parseCharString(getCharString(glyphNames[n]), glyphBounds[n], context, stack);
			glyphShapes[n] = gp.createTransformedShape(fontMatrix); 
		}
		return glyphShapes[n];
	}

	int[] getGlyphBounds(int n) {
		// Called only for its side effect of filling glyphBounds[n].
		getGlyph(n);
		return glyphBounds[n];
	}

	// Charstring decoding

	private SeekableInputStream getCharString(String name) {
		// Returns null when the name is not in CharStrings, for example a seac component absent
		// from the font.
		byte b[] = (byte[])(((Map)fontDict.get("CharStrings")).get(name));
		if (b != null) {
			// Charstrings use key 4330 with charStringSkip leading bytes, passing false for the
			// last argument, whereas eexec passes true.
			InputStream in = Type1Font.encryptedStream(org.galteza.util.BackedInputStream.getInstance(b), 4330, charStringSkip, false);
			return new org.galteza.util.SemiSeekableInputStream(in);
		}
		return null;
	}

	private GeneralPath parseCharString(SeekableInputStream in, int[] bounds, PostScript.Context ctx, IntStack stack) {
		// The current point starts at the origin; hsbw or sbw then moves it to the side bearing.
		java.awt.Point cp = new java.awt.Point(0,0);
		return parseGlyphAt(cp, in, bounds, ctx, stack);
	}

	private GeneralPath parseGlyphAt(java.awt.Point cp, SeekableInputStream in, int[] bounds, PostScript.Context context, IntStack stack) {
		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		path.moveTo(0f,0f);
		runCharString(path, cp, in, bounds, context, stack);
		// Only the vertical extent comes from the path; the horizontal entries were already set by
		// hsbw or sbw. Rectangle bounds are integers.
		java.awt.Rectangle r = path.getBounds();
		if (bounds != null) {
			bounds[1] =                     r.y;
			bounds[3] = r.y+r.height;
		}
		return path;
	}

	/**
	 * Reads one byte at a time: bytes 32 to 255 encode numbers pushed on the shared stack, and
	 * lower bytes are operators. The loop ends only at end of input or on return (11). endchar
	 * does nothing, so reading continues until the stream runs out.
	 */
	private void runCharString(GeneralPath path, java.awt.Point cp, SeekableInputStream in, int[] bounds, PostScript.Context context, IntStack stack) {
		int x = 0; // Instruction number, for debugging only
		try {
			while (true) {
				int ins = in.read();
				if (ins < 0) {
					return; // Safety net
				}
				// One-byte number v-139: 139 gives 0, 32 gives -107, 246 gives 107.
				if (ins >= 32 && ins <= 246) {
					stack.push(ins - 139);
					continue;
				} else if (ins >= 247 && ins <= 250) {
					// Two-byte positive number: 247 then 0 gives 108; 250 then 255 gives
					// 3*256+255+108 = 1131.
					stack.push((ins-247) * 256 + in.read() + 108);
					continue;
				} else if (ins >= 251 && ins <= 254) {
					// Two-byte negative number: 251 then 0 gives -108; 254 then 255 gives -1131.
					stack.push( - (ins-251) * 256 - in.read() - 108);
					continue;
				} else if (ins == 255) {
					stack.push(in.readInt());
					continue;
				}
				// Counts operators only, not numbers, so debug lines number the operators.
				x++;
				// Code 12 is an escape whose second byte selects the operator; an unlisted second
				// byte is consumed without touching the stack.
				if (ins == 12) {
					int ins2 = in.read();
					if (debug) {
						String s = null;
						if (ins2 == 6) {
							s = "seac";
						} else if (ins2 == 7) {
							s = "sbw";
						} else if (ins2 == 0) {
							s = "dotsection";
						} else if (ins2 == 3) {
							s = "hstem3";
						} else if (ins2 == 1) {
							s = "vstem3";
						} else if (ins2 == 12) {
							s = "div";
						} else if (ins2 == 16) {
							s = "callothersubr";
						} else if (ins2 == 17) {
							s = "pop";
						} else if (ins2 == 33) {
							s = "setcurrentpoint";
						}					
						PDF.logger.debug("Type1", x+" "+stack+": "+s+"("+ins2+")"+" cp=("+cp.x+","+cp.y+")");
					}
					if (ins2 == 6) {
						seac(stack, path, context);
					} else if (ins2 == 7) {
						setSbw(stack, bounds, cp);
					} else if (ins2 == 0) {
						dotsection(stack);
					} else if (ins2 == 2) {
						hstem3(stack);
					} else if (ins2 == 1) {
						vstem3(stack);
					} else if (ins2 == 12) {
						div(stack);
					} else if (ins2 == 16) {
						callOtherSubr(stack, context);
					} else if (ins2 == 17) {
						pop(stack, context); 
					} else if (ins2 == 33) {
						setCurrentPoint(stack, path, cp);
					}
					continue;
				}
				
				// ins is below 32 here, because every byte from 32 up was handled as a number, so
				// the operatorNames lookup stays in range.
				if (debug) {
					PDF.logger.debug("Type1", x+" "+stack+": "+operatorNames[ins]+"("+ins+")"+" cp=("+cp.x+","+cp.y+")");
				}
				if (ins == 14) {
					endchar(stack);
				} else if (ins == 13) {
					setSideBearingAndWidth(stack, bounds, cp);
				} else if (ins == 9) {
					closePath(stack, path, cp);
				} else if (ins == 6) {
					horizontalLineTo(stack, path, cp);
				} else if (ins == 22) {
					horizontalMoveTo(stack, path, cp);
				} else if (ins == 31) {
					horizontalVerticalCurve(stack, path, cp);
				} else if (ins == 5) {
					relativeLineTo(stack, path, cp);
				} else if (ins == 21) {
					relativeMoveTo(stack, path, cp);
				} else if (ins == 8) {
					relativeCurveTo(stack, path, cp);
				} else if (ins == 30) {
					verticalHorizontalCurve(stack, path, cp);
				} else if (ins == 7) {
					verticalLineTo(stack, path, cp);
				} else if (ins == 4) {
					verticalMoveTo(stack, path, cp);
				} else if (ins == 1) {
					hstem(stack);
				} else if (ins == 3) {
					vstem(stack);
				} else if (ins == 10) {
					callSubr(path, stack, context, cp);
				} else if (ins == 11) {
					returnFromSubr(stack);
					// Leaving this loop hands control back to callSubr, whose caller resumes its
					// own stream; the operand stack is left as it is, so values can pass back.
					return;
				}
			}
		} catch (IOException e) {
			throw PDFObject.wrapException(e);
		}
	}
	
	private void endchar(IntStack stack) {
		// Nothing to do
	}
	
	// cmd=13
	private void setSideBearingAndWidth(IntStack stack, int[] bounds, java.awt.Point cp) {
		// Operands pop in reverse order: "50 500 hsbw" gives sbx=50 and wx=500, and the current
		// point becomes (50,0).
		int wx = stack.pop();
		int sbx = stack.pop();
		if (bounds != null) {
			bounds[0] = sbx;
			bounds[2] = wx;
		}
		cp.x = sbx;
		cp.y = 0;
	}

	private void seac(IntStack stack, GeneralPath path, PostScript.Context context) {
		// Stack order is asb adx ady bchar achar; asb is discarded. The two codes index
		// StandardEncoding names rather than this font's encoding.
		int achar = stack.pop();
		int bchar = stack.pop();
		int ady   = stack.pop();
		int adx   = stack.pop();
		stack.pop();
		if (achar < 0 || achar >= FontEncoding.standardGlyphNames.length || bchar < 0 || bchar >= FontEncoding.standardGlyphNames.length) {
			throw new IllegalStateException("Invalid seac character "+bchar+" "+achar);
		}
		if (stack.depth >= MAXCALLDEPTH) {
			throw new IllegalStateException("Charstring calls nested too deeply");
		}
		String aname = FontEncoding.standardGlyphNames[achar];
		String bname = FontEncoding.standardGlyphNames[bchar];
		GeneralPath apath, bpath;
		// A seac counts as one nesting level. Each component is parsed into its own path without
		// bounds, so the composite keeps the bounds set by its own hsbw.
		stack.depth++;
		try {
			apath = parseCharString(getCharString(aname), null, context, stack);
			bpath = parseCharString(getCharString(bname), null, context, stack);
		} finally {
			stack.depth--;
		}
		path.append(bpath, false);
		// The accent is shifted by (adx, ady): with adx=100 and ady=200 it moves 100 right and 200
		// up relative to the base.
		path.append(apath.createTransformedShape(AffineTransform.getTranslateInstance(adx, ady)), false);
	}

	private void setSbw(IntStack stack, int[] bounds, java.awt.Point cp) {
		// Of the four operands pushed in order, the first goes to bounds[0] and the current x, the
		// second to the current y, the third to bounds[2], and the fourth is dropped.
		stack.pop(); // ury
		int urx = stack.pop();
		int lly = stack.pop(); // lly
		int llx = stack.pop(); // llx
		if (bounds != null) {
			bounds[0] = llx;
			bounds[2] = urx;
		}
		cp.x = llx;
		cp.y = lly;
	}
	
	private void moveTo(GeneralPath path, int x, int y, java.awt.Point cp) {
		// While flexing is set, one move is drawn as a line so the flex points join the outline;
		// the flag is then cleared.
		if (flexing) {
			path.lineTo(x, y);
			flexing = false;
		} else {
			path.moveTo(x, y);
		}
		cp.x = x;
		cp.y = y;
	}

	private void lineTo(GeneralPath path, int x, int y, java.awt.Point cp) {
		path.lineTo(x, y);
		cp.x = x;
		cp.y = y;
	}

	private void curveTo(GeneralPath path, int x1, int y1, int x2, int y2, int x3, int y3, java.awt.Point cp) {
		path.curveTo(x1, y1, x2, y2, x3, y3);
		cp.x = x3;
		cp.y = y3;
	}

	private void closePath(IntStack stack, GeneralPath path, java.awt.Point cp) {
		path.closePath();
		// After closing, a move to the current point starts the next subpath there; flexing is
		// also cleared so no flex survives a closepath.
		moveTo(path, cp.x, cp.y, cp);
		flexing = false;
	}

	private void horizontalLineTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		int dx1 = stack.pop();
		lineTo(path, cp.x+dx1, cp.y, cp);
	}

	private void horizontalMoveTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		int dx1 = stack.pop();
		moveTo(path, cp.x+dx1, cp.y, cp);
	}

	private void horizontalVerticalCurve(IntStack stack, GeneralPath path, java.awt.Point cp) {
		// hvcurveto starts horizontal and ends vertical: from (0,0), "10 20 30 40" gives controls
		// (10,0) and (30,30), ending at (30,70).
		int dy3 = stack.pop();
		int dy2 = stack.pop();
		int dx2 = stack.pop();
		int dx1 = stack.pop();
		int x = cp.x, y = cp.y;
		curveTo(path, x+dx1, y, x+dx1+dx2, y+dy2, x+dx1+dx2, y+dy2+dy3, cp);
	}

	private void relativeLineTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		int dy1 = stack.pop();
		int dx1 = stack.pop();
		lineTo(path, cp.x+dx1, cp.y+dy1, cp);
	}

	private void relativeMoveTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		int dy1 = stack.pop();
		int dx1 = stack.pop();
		moveTo(path, cp.x+dx1, cp.y+dy1, cp);
	}

	private void relativeCurveTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		// Each point is relative to the one before: from (0,0), "1 2 3 4 5 6 rrcurveto" gives
		// (1,2), (4,6) and (9,12).
		int dy3 = stack.pop();
		int dx3 = stack.pop();
		int dy2 = stack.pop();
		int dx2 = stack.pop();
		int dy1 = stack.pop();
		int dx1 = stack.pop();
		int x = cp.x, y = cp.y;
		curveTo(path, x+dx1, y+dy1, x+dx1+dx2, y+dy1+dy2, x+dx1+dx2+dx3, y+dy1+dy2+dy3, cp);
	}

	private void verticalHorizontalCurve(IntStack stack, GeneralPath path, java.awt.Point cp) {
		// vhcurveto starts vertical and ends horizontal: from (0,0), "10 20 30 40" gives controls
		// (0,10) and (20,40), ending at (60,40).
		int dx3 = stack.pop();
		int dy2 = stack.pop();
		int dx2 = stack.pop();
		int dy1 = stack.pop();
		int x = cp.x, y = cp.y;
		curveTo(path, x, y+dy1, x+dx2, y+dy1+dy2, x+dx2+dx3, y+dy1+dy2, cp);
	}

	private void verticalLineTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		int dy1 = stack.pop();
		lineTo(path, cp.x, cp.y+dy1, cp);
	}

	private void verticalMoveTo(IntStack stack, GeneralPath path, java.awt.Point cp) {
		int dy1 = stack.pop();
		moveTo(path, cp.x, cp.y+dy1, cp);
	}

	private void dotsection(IntStack stack) {
		// Nothing to do
	}

	private void hstem(IntStack stack) {
		// Nothing to do
		stack.pop();
		stack.pop();
	}

	private void hstem3(IntStack stack) {
		// Nothing to do
		stack.pop();
		stack.pop();
		stack.pop();
		stack.pop();
		stack.pop();
		stack.pop();
	}

	private void vstem(IntStack stack) {
		// Nothing to do
		stack.pop();
		stack.pop();
	}

	private void vstem3(IntStack stack) {
		// Nothing to do
		stack.pop();
		stack.pop();
		stack.pop();
		stack.pop();
		stack.pop();
		stack.pop();
	}

	private void div(IntStack stack) {
		// Integer division truncating toward zero: "7 2 div" pushes 3, and "-7 2 div" pushes -3. A
		// zero divisor throws ArithmeticException.
		int div2 = stack.pop();
		int div1 = stack.pop();
		stack.push(div1/div2);
	}

	private void callOtherSubr(IntStack stack, PostScript.Context ctx) {
		// Stack order is arg1 ... argN N othersubr#. Popping moves the arguments to the PostScript
		// stack last-first, so arg1 ends on top.
		int subrnum = stack.pop();
		int numargs = stack.pop();
		for (int i=0;i<numargs;i++) {
			// Arguments go onto the PostScript operand stack
			ctx.push(stack.pop());
		}
		PostScript.PSDict font = (PostScript.PSDict)ctx.getResource("Font", fontName);
		PostScript.PSDict priv = (PostScript.PSDict)font.getExternal("Private");
		PostScript.PSArray otherSubrs = (PostScript.PSArray)priv.getExternal("OtherSubrs");
		if (otherSubrs != null) {
			PostScript.PSObject ps = otherSubrs.get(subrnum);
			// The OtherSubrs procedure runs with systemdict and the font dictionary on the
			// dictionary stack; both are removed afterwards. Its results stay on the PostScript
			// stack for pop to fetch.
			ctx.parse("systemdict begin");
			ctx.push(font); ctx.parse("begin");
			ctx.execute(ps);
			ctx.parse("end end");
			// OtherSubrs 0 to 2 belong to flex, so the next move is drawn as a line.
			switch (subrnum) {
				case 0:
				case 1:
				case 2:
					flexing = true;
					break;
				default:
					break;
			}
		}
	}

	private void callSubr(GeneralPath path, IntStack stack, PostScript.Context context, java.awt.Point cp) {
		int subrnum = stack.pop();
		// The number must be a valid index into Private's Subrs; anything else throws before any
		// recursion.
		List subrs = (List)(((Map)fontDict.get("Private"))).get("Subrs");
		if (subrs == null || subrnum < 0 || subrnum >= subrs.size()) {
			throw new IllegalStateException("Invalid subroutine "+subrnum);
		}
		if (stack.depth >= MAXCALLDEPTH) {
			throw new IllegalStateException("Charstring calls nested too deeply");
		}
		byte b[] = (byte[])subrs.get(subrnum);
		InputStream in = Type1Font.encryptedStream(org.galteza.util.BackedInputStream.getInstance(b), 4330, charStringSkip, false);
		in = new org.galteza.util.SemiSeekableInputStream(in);
		// The subroutine runs on the same path, current point and stack, with null bounds. The
		// depth is restored in finally, so an exception does not leave it raised.
		stack.depth++;
		try {
			runCharString(path, cp, (SeekableInputStream)in, null, context, stack);
		} finally {
			stack.depth--;
		}
	}

	private void pop(IntStack stack, PostScript.Context context) {
		// Moves one integer from the PostScript operand stack back to the charstring stack, which
		// is how OtherSubrs results return.
		stack.push(context.popInt());
	}

	/**
	 * Nothing is needed here, because runCharString returns right after this call.
	 */
	private void returnFromSubr(IntStack stack) {
	}

	private void setCurrentPoint(IntStack stack, GeneralPath path, java.awt.Point cp) {
		// Both operands are popped and dropped; the current point is not changed.
		stack.pop();
		stack.pop();
	}
	
	/**
	 * Fixed 40 slots; overflow and underflow throw IllegalStateException. depth counts open
	 * callsubr and seac levels across the whole recursion. toString prints contents for debug,
	 * e.g. "[50 500]".
	 */
	private static class IntStack {
		private int[] stack = new int[40];
		private int pos;
		int depth;

		public String toString() {
			if (pos==0) {
				return "[]";
			}
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<pos;i++) {
				sb.append((i==0?"[":" ")+stack[i]);
			}
			sb.append("]");
			return sb.toString();
		}
		
		void push(int x) {
			if (pos >= stack.length) {
				throw new IllegalStateException("Charstring stack overflow");
			}
			stack[pos++] = x;
		}
		
		int pop() {
			if (pos <= 0) {
				throw new IllegalStateException("Charstring stack underflow");
			}
			return stack[--pos];
		}
	}

	private static class Type1Extension extends PostScript.Extension {

		private PostScript.PSArray standardEncoding;

		/**
		 * Defines the resource shortcuts, the RD, ND and NP procedures that font programs call,
		 * and an empty FlxProc in internaldict.
		 */
		public void init(PostScript.Context context) {
			super.init(context);
			// Resource procedures that Type1 fonts expect to find
			String src="systemdict /StandardEncoding { /StandardEncoding /Encoding findresource } "
				+"def /ISOLatin1Encoding { /ISOLatin1Encoding /Encoding findresource }  "
				+"def /findencoding { /Encoding findresource } def "
				+"/findfont { /Font findresource } def "
				+"/definefont { /Font defineresource } def "
				+"/undefinefont { /Font undefineresource } def pop";
			context.parse(src);
			context.parse("userdict /RD {string currentfile exch readstring pop} executeonly put "
				+"userdict /ND {noaccess def} executeonly put "
				+"userdict /NP { noaccess put } executeonly put");
			context.parse("1183615869 systemdict /internaldict get exec "
				+"/FlxProc { } executeonly put");
		}

		public void _eexec(PostScript.Context context) {
			// Pops the file operand and parses its remainder through a stream with key 55665,
			// skipping 4 leading bytes, with systemdict on the dictionary stack.
			InputStream in = Type1Font.encryptedStream(context.popFile().getInputStream(), 55665, 4, true);
			context.parse("systemdict begin");
			context.parse(in);
			context.parse("end");
		}

		/**
		 * Supplies only Encoding/StandardEncoding, built once from standardGlyphNames and then
		 * reused; unnamed slots are left unset. Any other category or key returns null.
		 */
		public synchronized PostScript.PSObject findResource(String category, String key, PostScript.Context context) {
			if ("Encoding".equals(category)&&"StandardEncoding".equals(key)) {
				if (standardEncoding == null) {
					standardEncoding = new PostScript.PSArray(256);
					for (int i=0;i<256;i++) {
						if (FontEncoding.standardGlyphNames[i]!=null) {
							standardEncoding.set(i, new PostScript.PSName(FontEncoding.standardGlyphNames[i]));
						}
					}
					standardEncoding.setAccess(1);
				}
				return standardEncoding;
			}
			return null;
		}
	}

	private static InputStream pfbStream(InputStream is) {
		return new PfbInputStream(is); 
	}
	
	private static InputStream encryptedStream(InputStream is, int key, int keylen, boolean discard) {
		return new EncryptedInputStream(key, is, keylen, discard);
	}

}
