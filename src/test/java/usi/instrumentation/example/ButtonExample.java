package usi.instrumentation.example;

import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example program for the agent: a window with a button whose listener the program clicks three
 * times by code, each click dispatched on the event thread. Headless, the button has no window.
 */
public class ButtonExample {

	public static void main(String[] args) throws Exception {
		JButton button = new JButton("Click");
		button.addActionListener(e -> System.out.println("clicked"));
		JFrame frame = null;
		if (!GraphicsEnvironment.isHeadless()) {
			frame = new JFrame("Example");
			frame.add(button);
			frame.pack();
			frame.setVisible(true);
		}
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(button::doClick);
		}
		if (frame != null) {
			frame.dispose();
		}
		System.exit(0);
	}
}
