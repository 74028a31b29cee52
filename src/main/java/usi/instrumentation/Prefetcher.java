package usi.instrumentation;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Gives the bytes of classes for the analyses, read from the class path of /fetchClassPath
 * (Settings.CLASSPATH) through a CustomClassLoader whose parent, the system class loader,
 * answers for JDK and application classes.
 */
public class Prefetcher {

	private static CustomClassLoader loader = null;

	/**
	 * Returns the bytes of className + ".class" (slash form), or null when it is not found.
	 */
	public static synchronized InputStream getResourceAsStream(String className) {
		if (loader == null) {
			ArrayList<URL> urls = new ArrayList<URL>();
			for (String entry : Settings.CLASSPATH.split(File.pathSeparator)) {
				if (!entry.equals("")) {
					try {
						urls.add(new File(entry).toURI().toURL());
					} catch (MalformedURLException ex) {
						System.out.println("Ignored class path entry: " + entry);
					}
				}
			}
			loader = new CustomClassLoader(urls.toArray(new URL[0]));
		}
		return loader.getResourceAsStream(className + ".class");
	}
}
