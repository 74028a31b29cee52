package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Wraps a method body in episodeStart/episodeEnd calls. Every return calls
 * episodeEnd, and a catch-all handler stores the exception in a new local
 * slot, calls episodeEnd and rethrows the exception.
 */
public class EventDispatcherAnalysis implements Opcodes {

	/**
	 * Neither cn nor min is used; only the body of mn is rewritten, in place.
	 */
	public static void instrument(ClassNode cn, MethodNode mn, MethodInsnNode min) {
		
		// insert episodeEnd before each return instruction
		for (int retCounter = 0; retCounter < mn.instructions.size(); retCounter++) {
			AbstractInsnNode curInstr = mn.instructions.get(retCounter);
			// IRETURN through RETURN covers every return opcode, so each exit path calls
			// episodeEnd.
			if (curInstr.getOpcode() >= Opcodes.IRETURN && curInstr.getOpcode() <= Opcodes.RETURN) {
				
				mn.instructions.insertBefore(mn.instructions.get(retCounter), new MethodInsnNode(
						INVOKESTATIC, "usi/instrumentation/Profiler", "episodeEnd", "()V"));
				// The insert shifted the return one slot later; this skip, plus the loop
				// increment, steps past it so it is not instrumented twice.
				retCounter++;
			}
		}
		

		LabelNode tryBegin = new LabelNode(new Label());
		mn.instructions.insertBefore(mn.instructions.getFirst(), new MethodInsnNode(
				INVOKESTATIC, "usi/instrumentation/Profiler", "episodeStart", "()V"));
		// The try range starts after episodeStart, so a throw from episodeStart itself is not
		// caught.
		mn.instructions.insert(mn.instructions.getFirst(), tryBegin);
		
		LabelNode tryEnd = new LabelNode(new Label());
		LabelNode tryFinally = new LabelNode(new Label());
		mn.instructions.insert(mn.instructions.getLast(), tryEnd);
		mn.instructions.insert(mn.instructions.getLast(), tryFinally);
		// A fresh slot beyond every existing local holds the caught exception without clobbering
		// one.
		mn.maxLocals++;
		mn.instructions.insert(mn.instructions.getLast(), new VarInsnNode(ASTORE, mn.maxLocals-1));

		mn.instructions.insert(mn.instructions.getLast(), new MethodInsnNode(
				INVOKESTATIC, "usi/instrumentation/Profiler", "episodeEnd", "()V"));
		
		mn.instructions.insert(mn.instructions.getLast(), new VarInsnNode(ALOAD, mn.maxLocals-1));
		mn.instructions.insert(mn.instructions.getLast(), new InsnNode(ATHROW));


		// A null type catches any throwable, acting as a finally for the whole body.
		TryCatchBlockNode newBlock = new TryCatchBlockNode(tryBegin, tryEnd, tryFinally, null);
		mn.tryCatchBlocks.add(newBlock);
	}



}
