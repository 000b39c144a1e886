/*
 * Declares hide, show and forceShow, three no-argument void operations for implementers.
 */
package net.java.dev.quaralio;

public interface IHideable {

    void hide();

    void show();

    void forceShow();
}
