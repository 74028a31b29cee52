package usi.instrumentation.ASMtransformation;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.EventListener;

/**
 * Input for the instrumenters: a listener call, a paint call, a listener call passing a long, a
 * call on a primitive array and two native calls, the second passing a long.
 */
public class Target {

	/** A listener whose method takes a long. */
	public interface Seek extends EventListener {
		void seek(RandomAccessFile file, long position) throws IOException;
	}

	public static void run(ActionListener listener, Component component, RandomAccessFile file)
			throws IOException {
		listener.actionPerformed(null);
		component.paint(null);
		((Seek) RandomAccessFile::seek).seek(file, 3L);
		new int[] { 3 }.clone();
		file.setLength(file.getFilePointer());
	}
}
