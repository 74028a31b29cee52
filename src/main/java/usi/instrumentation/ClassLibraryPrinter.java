/*
 * Prints the contents of a serialized instrumentation cache: parseObjectFile loads the map, writes
 * a tab-separated header, then one line per entry from its toString, and ends the JVM.
 * printObjectFile sends each line to Profiler.outputFileHandler when Settings.outputFile is
 * non-empty and to standard output otherwise.
 */
package usi.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLibraryPrinter {

	/**
	 * An empty header means print the object; any other header is printed and the object ignored,
	 * which is why the header call passes null.
	 */
	private static void printObjectFile(
					final InstrumentedClassBytes currentObj, final String header) {
		if (!Settings.outputFile.equals("")) {
			try {
				if (header.equals("")) {
					Profiler.outputFileHandler.write(currentObj.toString() + "\n");
				} else {
					Profiler.outputFileHandler.write(header + "\n");
				}

			} catch (final IOException ex) {
				System.out.println("Could not write into the output file. Fatal error.");
				Runtime.getRuntime().exit(-1);
			}
		} else {
			if (header.equals("")) {
				System.out.println(currentObj.toString());
			} else {
				System.out.println(header);
			}
		}
	}

	/**
	 * Never returns normally: success exits with 0, and an unreadable file, wrong stored type or
	 * failed write exits with -1.
	 */
	public static void parseObjectFile(final String outputFile) {

		try {

			ConcurrentHashMap<String, InstrumentedClassBytes> hashMap = null;

			final ObjectInputStream input = new ObjectInputStream(
							new FileInputStream(new File(outputFile)));
			final Object stored = input.readObject();
			input.close();

			if (stored instanceof ConcurrentHashMap<?, ?>) {
				hashMap = (ConcurrentHashMap<String, InstrumentedClassBytes>) stored;
			} else {
				hashMap = new ConcurrentHashMap<String, InstrumentedClassBytes>();
				System.out
								.println("The class instrumentation cache is found but with illegal structure. VM will abort.");
				Runtime.getRuntime().exit(-1);
			}

			printObjectFile(null, "ClassName\tOriginalVersionSize\tInstrumentedVersionSize");
			// Entries come out in the map's iteration order, which follows no set sort.
			final Iterator<String> keys = hashMap.keySet().iterator();
			while (keys.hasNext()) {
				final String currentKey = keys.next();
				final InstrumentedClassBytes currentObj = hashMap.get(currentKey);
				printObjectFile(currentObj, "");
			}

			Runtime.getRuntime().exit(0);

		} catch (final Exception ex) {
			System.out
							.println("The class instrumentation cache exists but couldn't be accessed. VM will abort.");
			Runtime.getRuntime().exit(-1);
		}
	}
}
