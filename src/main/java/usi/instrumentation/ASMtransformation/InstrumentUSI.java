/*
 * The agent's instrumenter. It reads a class into a ClassNode, turns the AWT and SWT dispatch
 * methods into episodes (EventDispatcherAnalysis) and wraps each virtual or interface call to a
 * paint, native or listener method with PrintTime start/stop (MethodInstrumentation.addAt). With
 * /fetchClassPath the class goes to PrefetchInstrumenatator instead.
 */
package usi.instrumentation.ASMtransformation;

import java.util.ArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import usi.instrumentation.Bulb;
import usi.instrumentation.Settings;

public class InstrumentUSI implements Opcodes {

	private final MethodInstrumentation methodInstrumentation = new MethodInstrumentation();

	private final PaintAnalysis paintAnalysis = new PaintAnalysis();

	private final NativeAnalysis nativeAnalysis = new NativeAnalysis();

	private final PrefetchInstrumenatator prefetchInstrumenatator = new PrefetchInstrumenatator();

	/**
	 * Returns the rewritten bytes when something changed, the input bytes when nothing did, and
	 * null when the class cannot be read or written.
	 */
	public synchronized byte[] instrumentClass(byte[] classBytes, ClassLoader loader,
			boolean excludeListener, boolean excludePaint, boolean excludeNative) {
		if (Settings.fetch) {
			prefetchInstrumenatator.setDebug(Settings.debugSelected);
			return prefetchInstrumenatator.instrumentClass(classBytes, excludeListener,
					excludePaint, excludeNative);
		}
		boolean somethingIsChanged = false;
		boolean instrumentedEventAndDisplay = false;
		try {
			ClassNode cn = new ClassNode();
			new ClassReader(classBytes).accept(cn, 0);
			for (MethodNode mn : cn.methods) {
				if ((cn.name.equals("java/awt/EventQueue") && mn.name.equals("dispatchEvent")
						|| cn.name.equals("org/eclipse/swt/widgets/Display")
						&& mn.name.equals("readAndDispatch"))
						&& !instrumentedEventAndDisplay) {
					EventDispatcherAnalysis.instrument(cn, mn, null);
					instrumentedEventAndDisplay = true;
					somethingIsChanged = true;
				}
				for (int cnt = 0; cnt < mn.instructions.size(); cnt++) {
					AbstractInsnNode currentInstr = mn.instructions.get(cnt);
					if (!(currentInstr instanceof MethodInsnNode)
							|| currentInstr.getOpcode() != INVOKEVIRTUAL
							&& currentInstr.getOpcode() != INVOKEINTERFACE) {
						continue;
					}
					MethodInsnNode min = (MethodInsnNode) currentInstr;
					// The owner of a call on an array is reduced to its element class; a
					// primitive array has none.
					String realClassName = min.owner;
					if (realClassName.startsWith("[")) {
						realClassName = realClassName.replaceAll("^\\[+", "");
						realClassName = realClassName.startsWith("L")
								? realClassName.substring(1, realClassName.length() - 1) : "";
					}
					if (realClassName.equals("")) {
						continue;
					}
					String type = null;
					if (!excludePaint && paintAnalysis.visitPaintClass(realClassName, loader)) {
						boolean paint = min.name.equals("paint") || min.name.equals("update");
						if (paintAnalysis.isJComponent() && (paint || min.name.equals("paintComponent"))) {
							type = "jcomponent";
						} else if (paintAnalysis.isComponent() && paint) {
							type = "component";
						}
					}
					if (type == null && !excludeNative) {
						nativeAnalysis.visitIONativeClass(realClassName, loader);
						if (nativeAnalysis.getNativeMethodsList().contains(min.name)) {
							type = "nativeIO";
						}
					}
					if (type == null && !excludeListener) {
						Bulb b = prefetchInstrumenatator.visitClassListener(realClassName,
								new ArrayList<String>());
						if (b.listenerFound && b.potentialMethods.contains(min.name)) {
							type = "listener";
						}
					}
					if (type != null) {
						cnt = methodInstrumentation.addAt(cnt, type, cn, mn, min).getCnt();
						somethingIsChanged = true;
					}
				}
			}
			if (!somethingIsChanged) {
				return classBytes;
			}
			final ClassWriter cw = new ClassWriter(0);
			cn.accept(cw);
			return cw.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}
}
