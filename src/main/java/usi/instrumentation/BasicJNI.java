/*
 * Interface with a single no-argument method that returns nothing.
 */
package usi.instrumentation;

public interface BasicJNI {
	public void toggle1();
}
