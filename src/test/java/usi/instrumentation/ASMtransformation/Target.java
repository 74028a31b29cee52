package usi.instrumentation.ASMtransformation;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Input for the instrumenters: a listener call, a paint call and two native calls.
 */
public class Target {

	public static void run(ActionListener listener, Component component, RandomAccessFile file)
			throws IOException {
		listener.actionPerformed(null);
		component.paint(null);
		file.setLength(3L);
		file.getFilePointer();
	}
}
