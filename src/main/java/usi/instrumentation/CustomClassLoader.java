/*
 * URLClassLoader subclass that adds nothing, loading from the given URLs with the default parent
 * loader.
 */
package usi.instrumentation;

import java.net.URL;
import java.net.URLClassLoader;

public class CustomClassLoader extends URLClassLoader {
	public CustomClassLoader(final URL[] urls) {
		super(urls);

	}
}
