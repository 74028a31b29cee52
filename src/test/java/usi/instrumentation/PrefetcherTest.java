/*
 * Checks that a folder given as fetchClassPath is searched for class files. An interface written
 * there with ASM is found by PrefetchInstrumenatator's listener analysis, and JDK classes still
 * resolve through Prefetcher.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import usi.instrumentation.ASMtransformation.PrefetchInstrumenatator;

class PrefetcherTest implements Opcodes {

	@Test
	void fetchClassPathServesClassBytesForTheListenerAnalysis(@TempDir Path dir) throws Exception {
		// No frames or max sizes are computed, which is enough because the only method is abstract
		// and has no code.
		ClassWriter cw = new ClassWriter(0);
		// The interface extends java.util.EventListener, so the analysis should treat it as a
		// listener and collect its methods.
		cw.visit(V17, ACC_PUBLIC | ACC_ABSTRACT | ACC_INTERFACE, "fetched/Listener", null,
				"java/lang/Object", new String[] { "java/util/EventListener" });
		cw.visitMethod(ACC_PUBLIC | ACC_ABSTRACT, "fired", "()V", null, null).visitEnd();
		Files.createDirectories(dir.resolve("fetched"));
		// The file sits at its package path under the folder, where a class path lookup for
		// fetched.Listener finds it.
		Files.write(dir.resolve("fetched/Listener.class"), cw.toByteArray());
		InputParser.parseInput("/fetchClassPath=" + dir);
		// The class is named with dots, and the list passed in starts empty.
		Bulb b = new PrefetchInstrumenatator().visitClassListener("fetched.Listener", new ArrayList<String>());
		assertTrue(b.listenerFound);
		// potentialMethods is expected to hold just the one declared method.
		assertEquals(List.of("fired"), b.potentialMethods);
		// The parent still answers for JDK classes.
		assertTrue(Prefetcher.getResourceAsStream("java/awt/event/ActionListener") != null);
	}
}
