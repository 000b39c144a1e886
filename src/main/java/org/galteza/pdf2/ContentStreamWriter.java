/*
 * Turns content operator callbacks back into PDF content stream syntax by writing them to the
 * protected stream out, one operator per line. Each overriding method writes its operands first,
 * separated by single spaces, through the static helpers writeNumber, writeName, writeSpace and
 * writeLiteral. It then writes the operator keyword and a newline. Boolean flags on a callback
 * choose between spellings, such as fill against stroke colour operators or even-odd against
 * nonzero variants. Bytes reach out in the order the callbacks are called. State-change
 * notifications and other callbacks inherited unchanged from the adapter write nothing.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link ContentStreamHandler} that writes each operator it receives back out
 * in content stream syntax to {@link #out}.
 */
abstract class ContentStreamWriter extends ContentOperatorAdapter {

	/**
	 * Writes a slash then the escaped name, with no trailing space; callers add the separator, as
	 * in Tf, which writes the name, a space, the size and then " Tf".
	 */
	protected static void writeName(String name, OutputStream out) throws IOException {
		out.write('/');
		PDFName.writeEscaped(name, out);
	}
	
	/**
	 * All number formatting is left to PDFNumber.writeFloat; int operands such as line join style
	 * or render mode are widened to float before they reach here.
	 */
	protected static void writeNumber(float n, OutputStream out) throws IOException {
		PDFNumber.writeFloat(n, out);
	}
	
	protected static void writeSpace(OutputStream out) throws IOException {
		out.write(' ');
	}

	/**
	 * OutputStream.write(int) keeps only the low byte of the char.
	 */
	protected static void writeLiteral(char c, OutputStream out) throws IOException {
		out.write(c);
	}
	protected static void writeLiteral(String str, OutputStream out) throws IOException {
		for (int i=0,l=str.length();i<l;i++) {
			// Only the low eight bits of each char are written; the operator keywords this class
			// passes are ASCII, so each char becomes one byte, and " re\n" writes four bytes.
			out.write(str.charAt(i) & 0xFF);
		}
	}
	
	/**
	 * Each writer method writes to this stream, but this class never assigns it, so it must be set
	 * before the first callback or that call throws NullPointerException.
	 */
	protected OutputStream out;
	
	/** {@inheritDoc}
	 */
	@Override
	public void re(float x, float y, float w, float h) throws IOException, InterruptedException {
		// Operands go out in operator order x, y, w, h with one space between each, and the
		// keyword string carries its own leading space, so no extra separator is needed before
		// "re".
		writeNumber(x,out);
		writeSpace(out);
		writeNumber(y,out);
		writeSpace(out);
		writeNumber(w,out);
		writeSpace(out);
		writeNumber(h,out);
		writeLiteral(" re\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void m(float x,float y) throws IOException, InterruptedException {
		writeNumber(x,out);
		writeSpace(out);
		writeNumber(y,out);
		writeLiteral(" m\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void l(float x,float y) throws IOException, InterruptedException {
		writeNumber(x,out);
		writeSpace(out);
		writeNumber(y,out);
		writeLiteral(" l\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void c(float x1,float y1,float x2,float y2,float x3,float y3) throws IOException, InterruptedException {
		// The curve operator takes both control points and then the end point, six numbers in all;
		// v below drops the first control point and y drops the second, so each writes four.
		writeNumber(x1,out);
		writeSpace(out);
		writeNumber(y1,out);
		writeSpace(out);
		writeNumber(x2,out);
		writeSpace(out);
		writeNumber(y2,out);
		writeSpace(out);
		writeNumber(x3,out);
		writeSpace(out);
		writeNumber(y3,out);
		writeLiteral(" c\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void v(float x2,float y2,float x3,float y3) throws IOException, InterruptedException {
		writeNumber(x2,out);
		writeSpace(out);
		writeNumber(y2,out);
		writeSpace(out);
		writeNumber(x3,out);
		writeSpace(out);
		writeNumber(y3,out);
		writeLiteral(" v\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void y(float x1,float y1,float x3,float y3) throws IOException, InterruptedException {
		writeNumber(x1,out);
		writeSpace(out);
		writeNumber(y1,out);
		writeSpace(out);
		writeNumber(x3,out);
		writeSpace(out);
		writeNumber(y3,out);
		writeLiteral(" y\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void h() throws IOException, InterruptedException {
		writeLiteral("h\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void rg(float[] c,boolean fill) throws IOException, InterruptedException {
		// Every component is followed by a space, so the keyword needs no leading space: three
		// components give "r g b rg". The fill flag picks the lowercase non-stroking keyword over
		// the uppercase stroking one; g, k and sc follow the same pattern.
		try {
			for (int i=0;i<c.length;i++) {
				writeNumber(c[i],out);
				writeSpace(out);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral(fill ? "rg\n" : "RG\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void g(float[] c,boolean fill) throws IOException, InterruptedException {
		try {
			for (int i=0;i<c.length;i++) {
				writeNumber(c[i],out);
				writeSpace(out);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral(fill ? "g\n" : "G\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void k(float[] c,boolean fill) throws IOException, InterruptedException {
		try {
			for (int i=0;i<c.length;i++) {
				writeNumber(c[i],out);
				writeSpace(out);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral(fill ? "k\n" : "K\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void sc(float[] c,boolean fill) throws IOException, InterruptedException {
		try {
			for (int i=0;i<c.length;i++) {
				writeNumber(c[i],out);
				writeSpace(out);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral(fill ? "sc\n" : "SC\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void scn(String patternname, PDFObject pattern, float[] c, boolean fill) throws IOException, InterruptedException {
		// Any components come before the pattern name; c must be non-null, and an empty array
		// writes only the name and keyword, for example "/P1 scn".
		try {
			for (int i=0;i<c.length;i++) {
				writeNumber(c[i],out);
				writeSpace(out);
			}
		} catch (IOException e) {
			throw e;
		}
		try {
			writeName(patternname, out);
			writeLiteral(fill ? " scn\n" : " SCN\n",out);
		} catch (IOException e) {
			throw e;
		}
	}

	/** {@inheritDoc}
	 */
	@Override
	public void sh(String shade,PDFObject obj) throws IOException, InterruptedException {
		writeName(shade, out);
		writeLiteral(" sh\n", out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void cs(String name,PDFColorSpace colorspace, boolean fill) throws IOException, InterruptedException {
		// Only the resource name is written; the colorspace object is not used for output.
		try {
			writeName(name,out);
			writeLiteral(fill ? " cs\n" : " CS\n",out);
		} catch (IOException e) {
			throw e;
		}
	}

	/** {@inheritDoc}
	 */
	@Override
	public void s(boolean close) throws IOException, InterruptedException {
		writeLiteral(close ? "s\n" : "S\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void f(boolean evenodd) throws IOException, InterruptedException {
		writeLiteral(evenodd ? "f*\n" : "f\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void b(boolean close,boolean evenodd) throws IOException, InterruptedException {
		// close selects the lowercase b and evenodd adds the asterisk, so close=false with
		// evenodd=true writes "B*".
		writeLiteral(close ? (evenodd ? "b*\n" : "b\n") : (evenodd ? "B*\n" : "B\n"),out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void n() throws IOException, InterruptedException {
		writeLiteral("n\n",out);
	}
		
	/** {@inheritDoc}
	 */
	@Override
	public void W(boolean evenodd) throws IOException, InterruptedException {
		writeLiteral(evenodd ? "W*\n" : "W\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void w(float width) throws IOException, InterruptedException {
		writeNumber(width,out);
		writeLiteral(" w\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void d(float[] array, float phase) throws IOException, InterruptedException {
		// Elements are separated by spaces only between them, so the array {3, 2} with phase 0
		// writes "[3 2]" then the phase and " d"; an empty array writes "[]".
		try {
			writeLiteral('[',out);
			for (int i=0;i<array.length;i++) {
				if (i > 0) writeLiteral(' ',out);
				writeNumber(array[i],out);
			}
			// The closing bracket is a PDF delimiter, so the phase can follow it with no space.
			writeLiteral("]",out);
			writeNumber(phase,out);
			writeLiteral(" d\n",out);
		} catch (IOException e) {
			throw e;
		}
	}

	/** {@inheritDoc}
	 */
	@Override
	public void q() throws IOException, InterruptedException {
		writeLiteral("q\n",out);
	}
		
	/** {@inheritDoc}
	 */
	@Override
	public void Q() throws IOException, InterruptedException {
		writeLiteral("Q\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void j(int style) throws IOException, InterruptedException {
		writeNumber(style,out);
		writeLiteral(" j\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void J(int style) throws IOException, InterruptedException {
		writeNumber(style,out);
		writeLiteral(" J\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void M(float limit) throws IOException, InterruptedException {
		writeNumber(limit,out);
		writeLiteral(" M\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void cm(AffineTransform at) throws IOException, InterruptedException {
		// getMatrix fills {m00, m10, m01, m11, m02, m12}, which is PDF's a b c d e f order, so a
		// translation by (10, 20) writes 1 0 0 1 10 20 and then cm; each double is narrowed to
		// float.
		double[] a = new double[6];
		at.getMatrix(a);
		try {
			for (int i=0;i<a.length;i++) {
				writeNumber((float)a[i],out);
				writeLiteral(' ',out);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral("cm\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void BT() throws IOException, InterruptedException {
		writeLiteral("BT\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void ET(boolean updatecursor) throws IOException, InterruptedException {
		// updatecursor has no effect on the output; only the keyword is written.
		writeLiteral("ET\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tm(AffineTransform at) throws IOException, InterruptedException {
		// Same operand order and narrowing as cm, each number followed by a space.
		double[] a = new double[6];
		at.getMatrix(a);

		try {
			for (int i=0;i<a.length;i++) {
				writeNumber((float)a[i],out);
				writeLiteral(' ',out);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral("Tm\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tf(String name, float size, PDFFont font) throws IOException, InterruptedException {
		writeName(name,out);
		writeSpace(out);
		writeNumber(size,out);
		writeLiteral(" Tf\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tj(PDFString str) throws IOException, InterruptedException {
		// The string writes itself; a PDF string ends in a closing delimiter, so the keyword can
		// follow without a space.
		str.writeObject(null, out, null, 0, 0);
		writeLiteral("Tj\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void TJ(PDFArray array) throws IOException, InterruptedException {
		// The array's closing bracket delimits it from the keyword.
		array.writeObject(null, out, null, 0, 0);
		writeLiteral("TJ\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tstar(float leading) throws IOException, InterruptedException {
		// Only the keyword is written, since T* reads the leading from the text state; this
		// override also stops the adapter's Td decomposition from adding an extra operator.
		writeLiteral("T*\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void squote(float leading, PDFString str) throws IOException, InterruptedException {
		// Writes the string and the quote keyword as one operator instead of the adapter's Td plus
		// Tj; the leading is not written.
		str.writeObject(null, out, null, 0, 0);
		writeLiteral("'\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void dquote(float leading, float charspace, float wordspace, PDFString str) throws IOException, InterruptedException {
		// PDF operand order here is word spacing, then character spacing, then the string, which
		// is the reverse of this method's parameter order; the leading is not written.
		writeNumber(wordspace,out);
		writeSpace(out);
		writeNumber(charspace,out);
		// The string's opening delimiter separates it from the preceding number, so no space is
		// written.
		str.writeObject(null, out, null, 0, 0);
		writeLiteral("\"\n",out);
	}
	
	/**
	 * Writes the <strong>Do</strong> operator for the named XObject.
	 */
	public void Do(String xobject,PDFStream xobj) throws IOException, InterruptedException {
		// Only the resource name is written; xobj is not used.
		writeName(xobject,out);
		writeLiteral(" Do\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void gs(String state,PDFDictionary gsdict) throws IOException, InterruptedException {
		writeName(state,out);
		writeLiteral(" gs\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void Tc(float spacing) throws IOException, InterruptedException {
		writeNumber(spacing,out);
		writeLiteral(" Tc\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tw(float spacing) throws IOException, InterruptedException {
		writeNumber(spacing,out);
		writeLiteral(" Tw\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tz(float scale) throws IOException, InterruptedException {
		writeNumber(scale,out);
		writeLiteral(" Tz\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void TL(float leading) throws IOException, InterruptedException {
		writeNumber(leading,out);
		writeLiteral(" TL\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Tr(int mode) throws IOException, InterruptedException {
		writeNumber(mode,out);
		writeLiteral(" Tr\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Ts(float rise) throws IOException, InterruptedException {
		writeNumber(rise,out);
		writeLiteral(" Ts\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void d0(float wx, float wy) throws IOException, InterruptedException {
		writeNumber(wx,out);
		writeSpace(out);
		writeNumber(wy,out);
		writeLiteral(" d0\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void d1(float wx,float wy,float llx,float lly,float urx,float ury) throws IOException, InterruptedException {
		writeNumber(wx,out);
		writeSpace(out);
		writeNumber(wy,out);
		writeSpace(out);
		writeNumber(llx,out);
		writeSpace(out);
		writeNumber(lly,out);
		writeSpace(out);
		writeNumber(urx,out);
		writeSpace(out);
		writeNumber(ury,out);
		writeLiteral(" d1\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void Td(float tx,float ty) throws IOException, InterruptedException {
		writeNumber(tx,out);
		writeSpace(out);
		writeNumber(ty,out);
		writeLiteral(" Td\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void TD(float x,float y) throws IOException, InterruptedException {
		writeNumber(x,out);
		writeSpace(out);
		writeNumber(y,out);
		writeLiteral(" TD\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void BMC(String tag) throws IOException, InterruptedException {
		// Same output as writeName, written inline: a slash, then the escaped tag.
		out.write('/');
		PDFName.writeEscaped(tag,out);
		writeLiteral(" BMC\n", out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void MP(String tag) throws IOException, InterruptedException {
		out.write('/');
		PDFName.writeEscaped(tag,out);
		writeLiteral(" MP\n", out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void DP(String tag, String propertyname, PDFDictionary properties) throws IOException, InterruptedException {
		try {
			out.write('/');
			PDFName.writeEscaped(tag,out);
			// A non-null propertyname refers to properties by resource name and is written as a
			// second name followed by a space, so DP("OC", "MC0", ...) writes "/OC/MC0 DP".
			if (propertyname != null) {
				out.write('/');
				PDFName.writeEscaped(propertyname,out);
				out.write(' ');
			} else {
				// With no property name, the dictionary is written inline, so properties must then
				// be non-null; its closing delimiter lets the keyword follow directly.
				properties.writeObject(null, out, null, 0, 0);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral("DP\n", out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void BDC(String tag, String propertyname, PDFDictionary properties) throws IOException, InterruptedException {
		try {
			out.write('/');
			PDFName.writeEscaped(tag,out);
			// Same two forms as DP: a named property list or an inline dictionary.
			if (propertyname != null) {
				out.write('/');
				PDFName.writeEscaped(propertyname,out);
				out.write(' ');
			} else {
				properties.writeObject(null, out, null, 0, 0);
			}
		} catch (IOException e) {
			throw e;
		}
		writeLiteral("BDC\n", out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void EMC() throws IOException, InterruptedException {
		writeLiteral("EMC\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void BX() throws IOException, InterruptedException {
		writeLiteral("BX\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void EX() throws IOException, InterruptedException {
		writeLiteral("EX\n",out);
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void i(float flatness) throws IOException, InterruptedException {
		// Calls PDFNumber.writeFloat directly, which is what writeNumber does.
		PDFNumber.writeFloat(flatness,out);
		writeLiteral(" i\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void ri(String intent) throws IOException, InterruptedException {
		writeName(intent,out);
		writeLiteral(" ri\n",out);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void PS() throws IOException, InterruptedException {
		writeLiteral("PS\n",out);
	}
	

	/** {@inheritDoc}
	 */
	@Override
	public void BI(PDFImage img) throws IOException, InterruptedException {
		try {
			// writeInline produces all the output for the image; this method adds no keyword of
			// its own.
			if (img.isInlineable()) {
				img.writeInline(out);
			} else {
				// An image that cannot be inlined gets an unchecked IllegalStateException before
				// anything is written for it.
				throw new IllegalStateException("Can't write inline image "+img);
			}
		} catch (IOException e) {
			throw e;
		}
	}
}
