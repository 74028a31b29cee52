package usi.instrumentation.ASMtransformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usi.instrumentation.Settings;

class InstrumentUSITest {

	@TempDir
	Path dir;

	/** Instruments Target, runs it and returns the trace lines it writes. */
	private List<String> instrumentAndRun() throws Exception {
		byte[] original;
		try (InputStream in = getClass().getResourceAsStream("Target.class")) {
			original = in.readAllBytes();
		}
		byte[] instrumented = new InstrumentUSI().instrumentClass(original,
				getClass().getClassLoader(), false, false, false);
		Class<?> target = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() {
				return defineClass(null, instrumented, 0, instrumented.length);
			}
		}.define();
		Method run = target.getMethod("run", ActionListener.class, Component.class,
				RandomAccessFile.class);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		File file = dir.resolve("data").toFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			System.setOut(new PrintStream(out, true));
			run.invoke(null, (ActionListener) e -> { }, new Component() {
				@Override
				public void paint(Graphics g) {
				}
			}, raf);
		} finally {
			System.setOut(stdout);
		}
		// The long argument of setLength reaches the call intact.
		assertEquals(3, file.length());
		return Arrays.stream(out.toString().split("\n"))
				.map(line -> line.split("\t")[0] + " " + line.split("\t")[4])
				.collect(Collectors.toList());
	}

	private static final List<String> EXPECTED = List.of(
			"listenerCall actionPerformed", "listenerReturn actionPerformed",
			"paintCall paint", "paintReturn paint",
			"nativeIOCall setLength", "nativeIOReturn setLength",
			"nativeIOCall getFilePointer", "nativeIOReturn getFilePointer");

	@Test
	void wrapsListenerPaintAndNativeCallsThroughTheLoader() throws Exception {
		assertEquals(EXPECTED, instrumentAndRun());
	}

	@Test
	void withFetchClassPathHandsTheClassToPrefetchInstrumenatator() throws Exception {
		Settings.fetch = true;
		assertEquals(EXPECTED, instrumentAndRun());
	}

	@Test
	void returnsTheInputWhenNothingIsWrappedAndNullWhenUnreadable() {
		byte[] garbage = { 1, 2, 3 };
		InstrumentUSI instrumenter = new InstrumentUSI();
		assertEquals(null, instrumenter.instrumentClass(garbage, null, false, false, false));
		byte[] bytes;
		try (InputStream in = getClass().getResourceAsStream("Target.class")) {
			bytes = in.readAllBytes();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		assertTrue(bytes == instrumenter.instrumentClass(bytes,
				getClass().getClassLoader(), true, true, true));
	}
}
