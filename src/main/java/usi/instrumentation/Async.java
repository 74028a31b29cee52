/*
 * One-method interface through which a value of any type is handed in.
 */
package usi.instrumentation;

public interface Async {
	  public void put(Object val);
}
