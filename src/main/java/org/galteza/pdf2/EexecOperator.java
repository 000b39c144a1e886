/*
 * Implements eexec: pops a file and decrypts it with a fixed seed, discarding four header bytes
 * and accepting hex. It then parses the result with systemdict begun.
 */
package org.galteza.pdf2;

import java.io.InputStream;

class EexecOperator extends PostScript.Operator {
    private final EexecExtension ext;

    EexecOperator(EexecExtension ext, String name) {
        super(name);
        this.ext = ext;
    }

    public void run(PostScript.Context context) {
        InputStream decrypted = Type1FontFile.decrypt(context.popFile().getInputStream(), 55665, 4, true);
        context.parse("systemdict begin");
        context.parse(decrypted);
        context.parse("end");
    }
}
