import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper run in its own process by NTermProcessTest: starts the program through NTerm.main,
 * then does what its argument names.
 *   exit    chooses File > Exit
 *   fonts   prints the lengths of the font images and exits
 *   wait    keeps running until it is killed
 * Error dialogs are answered and their message printed, so that a refused start can end.
 */
public class NTermRunner {

	static int length(byte[] image) {
		return image == null ? -1 : image.length;
	}

	public static void main(String[] args) throws Exception {
		Thread answer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						System.out.println("dialog: " + pane.getMessage());
						SwingUtilities.invokeLater(w::dispose);
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answer.setDaemon(true);
		answer.start();

		NTerm.main(new String[0]);
		NTerm nterm = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof NTerm) {
				nterm = (NTerm) f;
			}
		}
		System.out.println("started");
		if (args[0].equals("exit")) {
			SwingUtilities.invokeLater(nterm.ntermMenu.exitMenuItem::doClick);
		} else if (args[0].equals("fonts")) {
			System.out.println("fonts " + length(nterm.singleByteFontImage) + " " + length(nterm.doubleByteFontImage));
			System.exit(0);
		}
	}
}
