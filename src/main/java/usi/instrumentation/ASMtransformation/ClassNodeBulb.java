/*
 * Bundles a class node, a method node, a method call instruction and an integer, set once in the
 * constructor and read back through getters.
 */
package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ClassNodeBulb {
	private ClassNode cn;
	private MethodNode mn;
	private MethodInsnNode min;
	/**
	 * Never changed after construction, since no setters exist.
	 */
	private int cnt;

	public ClassNodeBulb(int cnt, ClassNode cn, MethodNode mn,
			MethodInsnNode min) {
		this.cn = cn;
		this.mn = mn;
		this.min = min;
		this.cnt = cnt;
	}

	/**
	 * @return the cn
	 */
	public ClassNode getClassNode() {
		return cn;
	}

	public MethodNode getMethodNode() {
		return mn;
	}

	public MethodInsnNode getMethodInsnNode() {
		return min;
	}

	public int getCnt() {
		return cnt;
	}
}
