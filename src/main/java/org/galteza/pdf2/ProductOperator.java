/*
 * PostScript operator that takes no operands and pushes one string: a fixed name followed by
 * PDF.VERSION, turned into bytes by PDFObject.toBytes.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSString;

/**
 * @serial exclude
 */
class ProductOperator extends Operator {
	private final CoreOperatorTable owner;
	ProductOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(new PSString(PDFObject.toBytes("ExampleScript V"+PDF.VERSION)));
	}

}
