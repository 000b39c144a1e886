package org.galteza.pdf2;

/**
 * Convert object to a string
 */

class ConvertToStringOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ConvertToStringOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }

    public void run(PostScript.Context ctx) {
	PostScript.PSString ps = ctx.popString();
	PostScript.PSObject obj = ctx.pop();
	// Strings copy bytes directly, while booleans, numbers and names go through toString and
	// PDFObject.toBytes.
	if (obj instanceof PostScript.PSString) {
	    ps.copyFrom((PostScript.PSString) obj);
	} else if (obj instanceof PostScript.PSBoolean ||
		   obj instanceof PostScript.PSNumber ||
		   obj instanceof PostScript.PSName) {
	    byte[] b = PDFObject.toBytes(obj.toString());
	    ps.copyFrom(new org.galteza.util.ByteBuffer(b));
	} else {
	    // Any other type yields the fixed text --nostringval--.
	    ps.copyFrom(new org.galteza.util.ByteBuffer("--nostringval--"));
	}
	// The destination string object is pushed back.
	ctx.push(ps);
    }
}
