/*
 * Wraps the checked NoninvertibleTransformException as an unchecked exception and keeps it as the
 * cause.
 */
package org.galteza.pdf2;

import java.awt.geom.NoninvertibleTransformException;

class NoninvertibleTransformRuntimeException extends RuntimeException {
     NoninvertibleTransformRuntimeException(NoninvertibleTransformException e) {
        super(e);
    }

}
