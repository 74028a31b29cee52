/*
 * Stand-in for the JarUtil of an outside library that Maven Central does not serve. It holds only
 * the two members this project calls (InstrumentJAR, UnJARTree), written from those callers with
 * java.util.jar, and does the real unpacking and packing.
 */
package de.enough.polish.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;

public final class JarUtil {

	private JarUtil() {
	}

	/**
	 * Extracts every entry of the jar under targetDir, making folders as needed.
	 */
	public static void unjar(File jarFile, File targetDir) throws IOException {
		try (JarFile jar = new JarFile(jarFile)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = jar.getInputStream(entry);
						OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}

	/**
	 * Packs every file under sourceDir into jarFile, named by its path relative to sourceDir.
	 * Without compress the entries are stored at deflate level 0.
	 */
	public static void jar(File sourceDir, File jarFile, boolean compress) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
			out.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
			addTree(out, sourceDir, "");
		}
	}

	private static void addTree(JarOutputStream out, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addTree(out, child, prefix + child.getName() + "/");
			} else {
				out.putNextEntry(new JarEntry(prefix + child.getName()));
				try (InputStream in = new FileInputStream(child)) {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}
}
