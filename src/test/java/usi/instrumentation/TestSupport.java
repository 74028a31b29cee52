package usi.instrumentation;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;

/**
 * What the tests share: the standard output of a run, and running rewritten class bytes.
 */
public class TestSupport {

	public interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what it printed to standard output. */
	public static String stdout(Action action) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** Defines the bytes as a class of a new loader below the tests' loader. */
	public static Class<?> define(byte[] bytes) {
		return new ClassLoader(TestSupport.class.getClassLoader()) {
			Class<?> define() {
				return defineClass(null, bytes, 0, bytes.length);
			}
		}.define();
	}

	/**
	 * Defines rewritten bytes of the test class Target and calls its run with a listener, a
	 * component and the file; returns what the run printed.
	 */
	public static String runTarget(byte[] bytes, File data) throws Exception {
		Class<?> target = define(bytes);
		return stdout(() -> {
			try (RandomAccessFile file = new RandomAccessFile(data, "rw")) {
				target.getMethod("run", ActionListener.class, Component.class, RandomAccessFile.class)
						.invoke(null, (ActionListener) e -> { }, new Component() {
							@Override
							public void paint(Graphics g) {
							}
						}, file);
			}
		});
	}
}
