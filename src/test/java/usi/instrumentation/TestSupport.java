package usi.instrumentation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What the tests share: the standard output of a run, and loading rewritten class bytes.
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
}
