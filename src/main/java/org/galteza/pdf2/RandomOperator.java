/*
 * Implements an operator that pushes a pseudo-random non-negative integer.
 */
package org.galteza.pdf2;

import java.util.Random;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class RandomOperator extends Operator {
    RandomOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        // A fresh Random is made on each call. nextInt(Integer.MAX_VALUE) yields a value from 0
        // through Integer.MAX_VALUE minus 1.
        ctx.push(new Random().nextInt(Integer.MAX_VALUE));
    }
}
