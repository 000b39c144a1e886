/*
 * Carries a NoninvertibleTransformException as the cause of an unchecked exception.
 */
package org.galteza.pdf2;

import java.awt.geom.NoninvertibleTransformException;

class TransformRuntimeException extends RuntimeException {
    TransformRuntimeException(NoninvertibleTransformException e) {
        super(e);
    }
}
