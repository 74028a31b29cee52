package usi.instrumentation.ASMtransformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import usi.instrumentation.InputParser;
import usi.instrumentation.Settings;
import usi.instrumentation.TestSupport;

class InstrumentUSITest {

	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		Settings.fetch = false;
	}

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
		// The long argument of setLength reaches the call intact.
		assertEquals(3, file.length());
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

	private static final List<String> EXPECTED = List.of(
			"listenerCall actionPerformed", "listenerReturn actionPerformed",
			"paintCall paint", "paintReturn paint",
			"nativeIOCall setLength", "nativeIOReturn setLength",
			"nativeIOCall getFilePointer", "nativeIOReturn getFilePointer");

	@Test
	void wrapsListenerPaintAndNativeCallsThroughTheLoader() throws Exception {
		assertEquals(EXPECTED, instrumentAndRun());
		assertEquals(4, tryCatchBlocksOfRun());
	}

	@Test
	void withFetchClassPathHandsTheClassToPrefetchInstrumenatator() throws Exception {
		InputParser.parseInput("/fetchClassPath=" + dir);
		assertEquals(EXPECTED, instrumentAndRun());
		assertEquals(0, tryCatchBlocksOfRun());
	}

	@Test
	void returnsTheInputWhenNothingIsWrappedAndNullWhenUnreadable() throws Exception {
		InstrumentUSI instrumenter = new InstrumentUSI();
		assertEquals(null, instrumenter.instrumentClass(new byte[] { 1, 2, 3 }, null, false, false, false));
		byte[] bytes = targetBytes();
		assertTrue(bytes == instrumenter.instrumentClass(bytes, getClass().getClassLoader(), true, true, true));
	}
}
