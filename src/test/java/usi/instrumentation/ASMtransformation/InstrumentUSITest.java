/*
 * Checks InstrumentUSI end to end on the Target class. The same bytes are instrumented once
 * through the analyses and once through PrefetchInstrumenatator, then run, and both traces are
 * compared with one expected list; the count of try/catch blocks in run tells the two paths apart.
 * Further cases check that the native and listener analyses give each class its own result, and
 * that unchanged input comes back as the same array and unreadable input as null.
 */
package usi.instrumentation.ASMtransformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

import usi.instrumentation.InputParser;
import usi.instrumentation.Settings;
import usi.instrumentation.TestSupport;

class InstrumentUSITest {

	@TempDir
	Path dir;

	/**
	 * Settings.fetch is static and is set by parsing /fetchClassPath; clearing it keeps later
	 * tests on the analysis path.
	 */
	@AfterEach
	void reset() {
		Settings.fetch = false;
	}

	/**
	 * Set by instrumentAndRun and read by tryCatchBlocksOfRun, so the second must be called after
	 * the first.
	 */
	private byte[] instrumented;

	private static byte[] targetBytes() throws Exception {
		try (InputStream in = InstrumentUSITest.class.getResourceAsStream("Target.class")) {
			return in.readAllBytes();
		}
	}

	/** Instruments Target, runs it and returns the trace lines it writes. */
	private List<String> instrumentAndRun() throws Exception {
		instrumented = new InstrumentUSI().instrumentClass(targetBytes(),
				getClass().getClassLoader(), false, false, false);
		File file = dir.resolve("data").toFile();
		String trace = TestSupport.runTarget(instrumented, file);
		// The long arguments of seek and setLength reach the calls intact.
		assertEquals(3, file.length());
		// Each line becomes its type and its fifth field, the called method, for example
		// "listenerCall actionPerformed". A line with fewer than five fields would throw here.
		return Arrays.stream(trace.split("\n"))
				.map(line -> line.split("\t")[0] + " " + line.split("\t")[4])
				.collect(Collectors.toList());
	}

	/** addAt guards each call with a try/catch; PrefetchInstrumenatator adds none. */
	private int tryCatchBlocksOfRun() {
		ClassNode cn = new ClassNode();
		new ClassReader(instrumented).accept(cn, 0);
		return cn.methods.stream().filter(m -> m.name.equals("run")).findFirst().get().tryCatchBlocks.size();
	}

	/**
	 * One call/return pair per wrapped call of Target.run, in order. The clone on int[] has none,
	 * since a primitive array owner reduces to the empty name. getFilePointer comes before
	 * setLength because it is evaluated as the argument.
	 */
	private static final List<String> EXPECTED = List.of(
			"listenerCall actionPerformed", "listenerReturn actionPerformed",
			"paintCall paint", "paintReturn paint",
			"listenerCall seek", "listenerReturn seek",
			"nativeIOCall getFilePointer", "nativeIOReturn getFilePointer",
			"nativeIOCall setLength", "nativeIOReturn setLength");

	@Test
	void wrapsListenerPaintAndNativeCallsThroughTheLoader() throws Exception {
		assertEquals(EXPECTED, instrumentAndRun());
		// Five wrapped calls, each guarded by one try/catch.
		assertEquals(5, tryCatchBlocksOfRun());
	}

	@Test
	void withFetchClassPathHandsTheClassToPrefetchInstrumenatator() throws Exception {
		// The empty temp folder as class path leaves the bytes to the system class loader,
		// Prefetcher's parent, yet the trace must still match.
		InputParser.parseInput("/fetchClassPath=" + dir);
		assertEquals(EXPECTED, instrumentAndRun());
		assertEquals(0, tryCatchBlocksOfRun());
	}

	/**
	 * Of two subclasses of one listener base, only the first has a native method and another
	 * listener interface.
	 */
	abstract static class KeyBase implements KeyListener {
	}

	abstract static class FocusKey extends KeyBase implements FocusListener {
		native void load();
	}

	abstract static class PlainKey extends KeyBase {
		void load() {
		}
	}

	@Test
	void cachesEachClassWithItsOwnNativeAndListenerMethods() {
		String first = Type.getInternalName(FocusKey.class);
		String second = Type.getInternalName(PlainKey.class);
		NativeAnalysis natives = new NativeAnalysis();
		// getNativeMethodsList holds only the methods of the last visited class: after the
		// non-native PlainKey it is empty.
		assertTrue(natives.visitIONativeClass(first, getClass().getClassLoader()));
		assertFalse(natives.visitIONativeClass(second, getClass().getClassLoader()));
		assertEquals(List.of(), natives.getNativeMethodsList());
		PrefetchInstrumenatator prefetch = new PrefetchInstrumenatator();
		assertTrue(prefetch.visitIONativeClass(first));
		assertFalse(prefetch.visitIONativeClass(second));
		assertTrue(prefetch.visitClassListener(first, new ArrayList<String>()).potentialMethods.contains("focusLost"));
		// PlainKey shares KeyBase with FocusKey, yet its list holds exactly KeyListener's three
		// methods and none from FocusListener.
		assertEquals(List.of("keyTyped", "keyPressed", "keyReleased"),
				prefetch.visitClassListener(second, new ArrayList<String>()).potentialMethods);
		assertEquals(List.of("focusGained", "focusLost"),
				prefetch.visitClassListener("java/awt/event/FocusListener", new ArrayList<String>()).potentialMethods);
		// Visiting the subinterface first must not change the later answer for MouseListener,
		// which keeps its own five methods.
		prefetch.visitClassListener("javax/swing/event/MouseInputListener", new ArrayList<String>());
		assertEquals(5, prefetch.visitClassListener("java/awt/event/MouseListener", new ArrayList<String>()).potentialMethods.size());
	}

	@Test
	void returnsTheInputWhenNothingIsWrappedAndNullWhenUnreadable() throws Exception {
		InstrumentUSI instrumenter = new InstrumentUSI();
		// Three bytes are no class file, so reading fails and the result is null.
		assertEquals(null, instrumenter.instrumentClass(new byte[] { 1, 2, 3 }, null, false, false, false));
		byte[] bytes = targetBytes();
		// With all three exclusions nothing is wrapped, and Target has no dispatch method, so the
		// very same array comes back.
		assertTrue(bytes == instrumenter.instrumentClass(bytes, getClass().getClassLoader(), true, true, true));
	}
}
