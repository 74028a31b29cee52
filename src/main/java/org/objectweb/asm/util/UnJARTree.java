/*
 * Finds every .jar under a directory tree and extracts each into destinationDir with
 * JarUtil.unjar, printing the jar's folder first. setDestinationDirectory must be called before
 * any extraction; extraction errors are printed as stack traces and the walk goes on.
 */
package org.objectweb.asm.util;

import de.enough.polish.util.JarUtil;

import java.io.File;

public class UnJARTree {

	private String destinationDir;

	public UnJARTree() {
	}

	public String getDestinationDir() {
		return this.destinationDir;
	}
	
	public void setDestinationDirectory(final String name) {
		this.destinationDir = name;
	}

	public void unJAR(final String source) {
		try {
			JarUtil.unjar(new File(source), new File(this.destinationDir));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void traverseSubtree(final File source) {

		if (source.isDirectory()) {
			for (final File f : source.listFiles()) {
				this.traverseSubtree(f);
			}
		} else {
			if (source.getName().endsWith(".jar")) {
				// Strips the file name and one separator to print the parent folder: for a/b/x.jar
				// it prints a/b.
				System.out
								.println(source.getPath().substring(
												0,
												source.getPath().length()
																- source.getName().length() - 1));
				this.unJAR(source.getAbsolutePath());
			}
		}

	}

}
