/*
 * A standalone tool that rewrites one class file. It reads the file into an ASM tree, edits every
 * method named getVisibleComponent that has more than 30 instructions, and writes the result to a
 * new file beside the input. The edit removes each ATHROW instruction together with the four
 * instructions before it, printing "Changed" for each. Any exception anywhere, including a missing
 * file, is reduced to a single printed line that names it.
 */
package usi.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class JacaretoFixer implements Opcodes{
	
	public void instrumentClass(){
		ClassNode cn = new ClassNode();
		try{
			ClassReader cr;
			try (FileInputStream in = new FileInputStream(new File("/Users/someuser/Desktop/Documents/LuganoBenchMarks/tools/jacareto/jars/jacareto/replay/Replay.class"))) {
				cr = new ClassReader(in);
			}
			cr.accept(cn, 0);
			Iterator<MethodNode> methodList = cn.methods.iterator();
			while(methodList.hasNext()){
				MethodNode mn = methodList.next();
				if(mn.name.equals("getVisibleComponent")){
					// Shorter methods with that name are written back unchanged.
					if(mn.instructions.size()>30){
						for(int cnt=0; cnt<mn.instructions.size(); cnt++){
							AbstractInsnNode currentInstr = mn.instructions.get(cnt);
							if(currentInstr instanceof InsnNode){
								InsnNode min = (InsnNode)currentInstr;
								// Strip the throw together with the four instructions preceding it
								if(min.getOpcode() == ATHROW){
									AbstractInsnNode insn1 = mn.instructions.get(cnt-4);
									AbstractInsnNode insn2 = mn.instructions.get(cnt-3);
									AbstractInsnNode insn3 = mn.instructions.get(cnt-2);
									AbstractInsnNode insn4 = mn.instructions.get(cnt-1);
									mn.instructions.remove(insn1);
									mn.instructions.remove(insn2);
									mn.instructions.remove(insn3);
									mn.instructions.remove(insn4);
									mn.instructions.remove(min);
									System.out.println("Changed");
									// The instruction after the throw now stands at cnt - 4, and
									// the loop's step reaches it.
									cnt -= 5;
								}
							}
						}
					}
				}
			}
			// Flag 0 means ASM recomputes neither max stack and locals nor stack-map frames; the
			// values read from the input are written as they are.
			ClassWriter cw = new ClassWriter(0);
			cn.accept(cw);
			// Opening in "rw" mode creates the file if it is absent. An existing file is
			// overwritten from the start and cut to the new length.
			RandomAccessFile outputFile = 
				new RandomAccessFile("/Users/someuser/Desktop/Documents/LuganoBenchMarks/tools/jacareto/jars/jacareto/replay/ReplayNew.class","rw");
			outputFile.write(cw.toByteArray());
			outputFile.setLength(outputFile.getFilePointer());
			outputFile.close();
		}catch(Exception ex){
			System.out.println("There was an error: " + ex);
		}
	}
	
	public static void main(String args[]){
		new JacaretoFixer().instrumentClass();
	}
}
