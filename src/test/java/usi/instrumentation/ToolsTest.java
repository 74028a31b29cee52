package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.objectweb.asm.util.CountClasses;
import org.objectweb.asm.util.UnJARTree;

import de.enough.polish.util.JarUtil;
import usi.instrumentation.ASMtransformation.InstrumentJAR;
import usi.instrumentation.tracetool.NativeTraceAnalyzer;

class ToolsTest {

	@TempDir
	Path dir;

	@Test
	void countClassesCountsEachLoadedClassOnce() throws Exception {
		Path trace = Files.writeString(dir.resolve("loading.txt"),
				"[Loaded a.B from x]\n[Opened x]\n[Loaded a.C from x]\n[Loaded a.B from y]\n");
		assertEquals("2", TestSupport.stdout(() -> new CountClasses().CountClassesFromTraceFiles(trace.toString())).trim());
	}

	@Test
	void nativeTraceAnalyzerWritesGcPauses() throws Exception {
		Path trace = Files.writeString(dir.resolve("native.txt"),
				"#@#GCStart:\tvm\t100@#@\n#@#GCEnd:\tvm\t350@#@\n[GC 1000K->500K(2000K), 0.25 secs]\n");
		Path output = dir.resolve("gc.txt");
		TestSupport.stdout(() -> new NativeTraceAnalyzer().arrange(trace.toString(), output.toString()));
		assertEquals("250\n250000000\t", Files.readString(output));
	}

	@Test
	void traceLiLaAdapterRewritesListenerAndEpisodeLines() throws Exception {
		Path trace = Files.writeString(dir.resolve("trace.txt"), "episodeStart\t13\t100\n"
				+ "listenerCall\t13\t105\tapp.L\tactionPerformed\tjavax.swing.AbstractButton\tfire\tfile:/a\n"
				+ "nativeIOCall\t13\t107\tjava.io.File\tlength\tapp.M\trun\tfile:/b\n");
		new TraceLiLaAdapter().adapt(trace.toString());
		assertEquals("episodeStart\t13\t100\n"
				+ "listenerCall\t13\tactionPerformed\t105\tjavax.swing.AbstractButton\tfire\n",
				Files.readString(dir.resolve("trace.txtnew")));
	}

	@Test
	void unJarTreeUnpacksEveryJarUnderAFolder() throws Exception {
		Files.createDirectories(dir.resolve("content/x"));
		Files.writeString(dir.resolve("content/x/y.txt"), "data");
		Files.createDirectories(dir.resolve("tree/lib"));
		JarUtil.jar(dir.resolve("content").toFile(), dir.resolve("tree/lib/a.jar").toFile(), false);
		UnJARTree tool = new UnJARTree();
		tool.setDestinationDirectory(dir.resolve("out").toString());
		String printed = TestSupport.stdout(() -> tool.traverseSubtree(dir.resolve("tree").toFile()));
		assertEquals(dir.resolve("tree/lib").toString(), printed.trim());
		assertEquals("data", Files.readString(dir.resolve("out/x/y.txt")));
	}

	/**
	 * InstrumentJAR's fixed folders resolve against the working directory (the build folder).
	 */
	@Test
	void instrumentJarWrapsListenerCallsWithPrintTime() throws Exception {
		copyClass(ActionListener.class, "C:\\CLASSES\\java\\awt\\event\\ActionListener.class");
		copyClass(usi.instrumentation.ASMtransformation.Target.class, "C:\\tempDest\\Target.class");
		TestSupport.stdout(() -> new InstrumentJAR().instrumentClass("C:\\tempDest\\Target.class", "C:\\tempDest"));
		byte[] instrumented = Files.readAllBytes(new File("C:\\DESTINATION\\\\Target.class").toPath());
		String trace = TestSupport.runTarget(instrumented, dir.resolve("data").toFile());
		List<String> lines = Arrays.stream(trace.split("\n"))
				.map(line -> line.split("\t")[0] + " " + line.split("\t")[4] + " " + line.split("\t")[5])
				.collect(Collectors.toList());
		assertEquals(List.of(
				"listenerCall actionPerformed usi.instrumentation.ASMtransformation.Target",
				"listenerReturn actionPerformed usi.instrumentation.ASMtransformation.Target"), lines);
	}

	private static void copyClass(Class<?> type, String fileName) throws Exception {
		try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
			Files.write(new File(fileName).toPath(), in.readAllBytes());
		}
	}
}
