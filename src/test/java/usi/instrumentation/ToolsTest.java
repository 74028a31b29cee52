/*
 * Exercises the command-line tools one at a time on small made-up inputs. It covers class counting
 * from a loading trace and from class files, GC pause extraction from a native trace, the LiLa
 * trace adapter, jar-tree unpacking and JAR instrumentation. Most tools print progress, so their
 * calls are wrapped in TestSupport.stdout to capture or discard it. CountClasses and InstrumentJAR
 * read and write fixed folder names, so these tests put their inputs there and delete old outputs
 * first.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.CountClasses;
import org.objectweb.asm.util.UnJARTree;

import de.enough.polish.util.JarUtil;
import usi.instrumentation.ASMtransformation.InstrumentJAR;
import usi.instrumentation.ASMtransformation.Target;
import usi.instrumentation.tracetool.NativeTraceAnalyzer;

class ToolsTest {

	/**
	 * JUnit gives each test a fresh temporary folder in this field.
	 */
	@TempDir
	Path dir;

	@Test
	void countClassesCountsEachLoadedClassOnce() throws Exception {
		// a.B is loaded twice from different places, and the Opened line is not a load, so the
		// expected count is 2: a.B and a.C.
		Path trace = Files.writeString(dir.resolve("loading.txt"),
				"[Loaded a.B from x]\n[Opened x]\n[Loaded a.C from x]\n[Loaded a.B from y]\n");
		assertEquals("2", TestSupport.stdout(() -> new CountClasses().CountClassesFromTraceFiles(trace.toString())).trim());
	}

	@Test
	void countClassesCountsListenersAmongClassFiles() throws Exception {
		// The first class reaches EventListener, but its superclass file is missing.
		byte[] listener = classBytes("x/Listener", "x/Missing", "java/awt/event/ActionListener");
		// Files.write does not make folders, so the fixed CLASSES folder and its x subfolder must
		// already exist.
		Files.write(new File("C:\\CLASSES\\x\\Listener.class").toPath(), listener);
		Files.write(new File("C:\\CLASSES\\x\\Plain.class").toPath(), classBytes("x/Plain", "java/lang/Object"));
		// Bytes of the real ActionListener and Object go into the folder where the class files are
		// read from.
		copyClass(ActionListener.class, "C:\\CLASSES\\java\\awt\\event\\ActionListener.class");
		copyClass(Object.class, "C:\\CLASSES\\java\\lang\\Object.class");
		CountClasses tool = new CountClasses();
		String printed = TestSupport.stdout(() -> {
			tool.instrumentClass("C:\\CLASSES\\x\\Listener.class");
			tool.instrumentClass("C:\\CLASSES\\x\\Plain.class");
			tool.printStatistics();
		});
		// With its superclass file missing, Listener is not counted as a listener, so both classes
		// count as normal.
		assertTrue(printed.contains("Number of class event listeners: 0\n"), printed);
		assertTrue(printed.contains("Number of normal classes: 2\n"), printed);
	}

	/**
	 * Builds a bare class with no fields or methods, so ClassWriter(0) needs nothing computed.
	 */
	private static byte[] classBytes(String name, String superName, String... interfaces) {
		ClassWriter cw = new ClassWriter(0);
		cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, superName, interfaces);
		return cw.toByteArray();
	}

	@Test
	void nativeTraceAnalyzerWritesGcPauses() throws Exception {
		// GC start at 100 and end at 350 give a pause of 250. The 0.25 secs of the GC log line is
		// expected as 250000000, i.e. in nanoseconds.
		Path trace = Files.writeString(dir.resolve("native.txt"),
				"#@#GCStart:\tvm\t100@#@\n#@#GCEnd:\tvm\t350@#@\n[GC 1000K->500K(2000K), 0.25 secs]\n");
		Path output = dir.resolve("gc.txt");
		// The printed output is discarded; only the written file is checked.
		TestSupport.stdout(() -> new NativeTraceAnalyzer().arrange(trace.toString(), output.toString()));
		assertEquals("250\n250000000\t", Files.readString(output));
	}

	@Test
	void traceLiLaAdapterRewritesListenerAndEpisodeLines() throws Exception {
		Path trace = Files.writeString(dir.resolve("trace.txt"), "episodeStart\t13\t100\n"
				+ "listenerCall\t13\t105\tapp.L\tactionPerformed\tjavax.swing.AbstractButton\tfire\tfile:/a\n"
				+ "nativeIOCall\t13\t107\tjava.io.File\tlength\tapp.M\trun\tfile:/b\n");
		// An older, longer output is replaced whole.
		Files.writeString(dir.resolve("trace.txtnew"), "x".repeat(400));
		new TraceLiLaAdapter().adapt(trace.toString());
		// The episode line is copied as is. The listener line keeps the thread, moves the method
		// before the time, keeps the caller class and method, and drops the listener class and
		// URL. The native I/O line is dropped.
		assertEquals("episodeStart\t13\t100\n"
				+ "listenerCall\t13\tactionPerformed\t105\tjavax.swing.AbstractButton\tfire\n",
				Files.readString(dir.resolve("trace.txtnew")));
	}

	@Test
	void unJarTreeUnpacksEveryJarUnderAFolder() throws Exception {
		Files.createDirectories(dir.resolve("content/x"));
		Files.writeString(dir.resolve("content/x/y.txt"), "data");
		Files.createDirectories(dir.resolve("tree/lib"));
		// The jar holds one entry, x/y.txt, stored without compression.
		JarUtil.jar(dir.resolve("content").toFile(), dir.resolve("tree/lib/a.jar").toFile(), false);
		UnJARTree tool = new UnJARTree();
		tool.setDestinationDirectory(dir.resolve("out").toString());
		String printed = TestSupport.stdout(() -> tool.traverseSubtree(dir.resolve("tree").toFile()));
		// The tool is expected to print the folder where it found a jar and to unpack that jar's
		// entries under the destination.
		assertEquals(dir.resolve("tree/lib").toString(), printed.trim());
		assertEquals("data", Files.readString(dir.resolve("out/x/y.txt")));
	}

	/**
	 * InstrumentJAR's fixed folders resolve against the working directory (the build folder).
	 */
	@Test
	void instrumentJarWrapsListenerCallsWithPrintTime() throws Exception {
		copyClass(ActionListener.class, "C:\\CLASSES\\java\\awt\\event\\ActionListener.class");
		// Target$Seek goes to its package path under CLASSES, next to ActionListener, so both
		// types can be looked up during rewriting.
		copyClass(Target.Seek.class, "C:\\CLASSES\\usi\\instrumentation\\ASMtransformation\\Target$Seek.class");
		copyClass(Target.class, "C:\\tempDest\\Target.class");
		// Old output is removed so the read below can only see what this run wrote.
		Files.deleteIfExists(Path.of("C:\\DESTINATION\\\\Target.class"));
		TestSupport.stdout(() -> new InstrumentJAR().instrumentClass("C:\\tempDest\\Target.class", "C:\\tempDest"));
		byte[] instrumented = Files.readAllBytes(new File("C:\\DESTINATION\\\\Target.class").toPath());
		File data = dir.resolve("data").toFile();
		// runTarget defines the rewritten bytes in a fresh loader and calls run with a listener, a
		// component and the data file, capturing what it prints.
		String trace = TestSupport.runTarget(instrumented, data);
		// The rewritten run is expected to still write its three bytes to the data file.
		assertEquals(3, data.length());
		// Trace lines are tab-separated. Fields 0, 4 and 5 are kept: the event kind, the method
		// and the class name.
		List<String> lines = Arrays.stream(trace.split("\n"))
				.map(line -> line.split("\t")[0] + " " + line.split("\t")[4] + " " + line.split("\t")[5])
				.collect(Collectors.toList());
		// Each of actionPerformed and seek is expected to get a call line and then a return line,
		// in that order.
		assertEquals(List.of(
				"listenerCall actionPerformed usi.instrumentation.ASMtransformation.Target",
				"listenerReturn actionPerformed usi.instrumentation.ASMtransformation.Target",
				"listenerCall seek usi.instrumentation.ASMtransformation.Target",
				"listenerReturn seek usi.instrumentation.ASMtransformation.Target"), lines);
	}

	@Test
	void instrumentJarKeepsWhatItCannotRead() throws Exception {
		// A class file that cannot be read is copied unchanged.
		String source = new File("C:\\tempDest").getAbsolutePath();
		Files.writeString(Path.of(source + "\\Broken.class"), "not a class");
		Files.deleteIfExists(Path.of("C:\\DESTINATION\\Broken.class"));
		TestSupport.stdout(() -> new InstrumentJAR().instrumentClass(source + "\\Broken.class", source));
		// The unreadable bytes are expected unchanged in DESTINATION.
		assertEquals("not a class", Files.readString(Path.of("C:\\DESTINATION\\Broken.class")));
		// An archive that cannot be unpacked is not packed over.
		Path jar = Files.createDirectories(Path.of("C:\\SOURCE\\NetBeans")).resolve("broken.jar");
		Files.writeString(jar, "not a jar");
		// main with no arguments is expected to walk the fixed SOURCE folder and reach the jar.
		TestSupport.stdout(() -> InstrumentJAR.main(new String[0]));
		// The failed unpack is expected to leave the jar's content as it was.
		assertEquals("not a jar", Files.readString(jar));
	}

	private static void copyClass(Class<?> type, String fileName) throws Exception {
		// The resource name is the class name with dots as slashes. For example, Target.Seek
		// becomes /usi/instrumentation/ASMtransformation/Target$Seek.class. The leading slash
		// makes the lookup absolute rather than relative to the class's package.
		try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
			Files.write(new File(fileName).toPath(), in.readAllBytes());
		}
	}
}
