package org.galteza.graph;

/**
 * The lock object shared by all graphs of the library.
 */
final class Lock {
}
