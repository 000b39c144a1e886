/*
 * Extends the PostScript interpreter for Type 1 font parsing. init defines encoding and font
 * procedures in systemdict on top of findresource and defineresource, and it installs an eexec
 * operator. findResource serves the StandardEncoding encoding from a table built once.
 */
package org.galteza.pdf2;

import java.io.InputStream;

final class Type1FontParser$1 extends PostScript.Extension {
	private PostScript.PSArray standardEncoding;

	@Override
	public void init(final org.galteza.pdf2.PostScript.Context ctx) {
		final PostScript.PSDict sysdict = ctx.getSystemDict();
		ctx.parse("systemdict /StandardEncoding { /StandardEncoding /Encoding findresource } def /ISOLatin1Encoding { /ISOLatin1Encoding /Encoding findresource }  def /findencoding { /Encoding findresource } def /findfont { /Font findresource } def /definefont { /Font defineresource } def /undefinefont { /Font undefineresource } def pop");
		sysdict.put("eexec", new PostScript.Operator("eexec") {
			@Override
			public void run(final PostScript.Context ctx) {
				InputStream in = ctx.popFile().getInputStream();
				in = Type1FontParser.access$100(in, 55665, 4, true);
				// The popped file's stream has been wrapped by Type1FontParser.access$100. begin
				// makes systemdict current while that stream runs, and end then restores the
				// previous dictionary.
				ctx.parse("systemdict begin");
				ctx.parse(in);
				ctx.parse("end");
			}
		});
	}

	@Override
	public synchronized PostScript.PSObject findResource(final String category, final String key, final PostScript.Context ctx) {
		if ("Encoding".equals(category) && "StandardEncoding".equals(key)) {
			// synchronized keeps concurrent first calls from building the table twice.
			if (standardEncoding == null) {
				standardEncoding = new PostScript.PSArray(256);
				for (int i = 0; i < 256; ++i) {
					// Codes without a standard glyph name stay unset.
					if (CharacterMap.standardGlyphNames[i] != null) {
						standardEncoding.set(i, new PostScript.PSName(CharacterMap.standardGlyphNames[i]));
					}
				}
				standardEncoding.setAccess(1);
			}
			return standardEncoding;
		}
		return null;
	}
}
