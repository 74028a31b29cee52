/*
 * Abstract base type with no members, so subclasses inherit nothing from it.
 */
package usi.instrumentation;

public abstract class Analyser {
}
