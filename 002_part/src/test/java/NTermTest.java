import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The console program started as NTerm.main starts it, with the stand-in library, one window for
 * the whole class. Runs under a display (xvfb-run).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NTermTest {

	/**
	 * Set once by start() and shared by every test.
	 */
	static NTerm nterm;

	static void screens(String... names) throws Exception {
		// Overwrites the file with one name per line. The window's list changes only when a reload
		// runs.
		Files.write(Paths.get(System.getenv("NTERMJ_SCREENS")), String.join("\n", names).getBytes());
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getenv("NTERMJ_LOG"))));
	}

	/** The last call of that name that the stand-in reported, with its arguments. */
	static String last(String call) throws Exception {
		// Keeps overwriting the match, so the last one wins. Substring(8) drops the
		// eight-character "ntermj: " prefix. The result is null when no line matches.
		String found = null;
		for (String line : log().split("\n")) {
			if (line.startsWith("ntermj: " + call)) {
				found = line.substring(8);
			}
		}
		return found;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 100 ms. The final assert checks once more, so a condition that
		// never comes true fails the test.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static void click(AbstractButton button) throws Exception {
		// invokeAndWait returns only after the click's handlers have run, so the asserts that
		// follow see their effects.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	static String menuLabels() {
		StringBuffer labels = new StringBuffer();
		// Each label is followed by ';', for example "System Console;Logger Screen;Monitor;".
		for (int i = 0; i < nterm.ntermMenu.screenMenu.getItemCount(); i++) {
			labels.append(nterm.ntermMenu.screenMenu.getItem(i).getText()).append(';');
		}
		return labels.toString();
	}

	@BeforeClass
	public static void start() throws Exception {
		screens("System Console", "Logger Screen", "Monitor");
		// Removes files left by an earlier run, so the log and the focus file hold only this run's
		// data.
		Files.deleteIfExists(Paths.get(System.getenv("NTERMJ_FOCUS")));
		Files.deleteIfExists(Paths.get(System.getenv("NTERMJ_LOG")));
		NTerm.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof NTerm) {
				nterm = (NTerm) f;
			}
		}
	}

	@Test
	public void job1StartShowsFirstScreenAndMenu() throws Exception {
		assertEquals("Server Console: System Console", nterm.getTitle());
		assertEquals("System Console;Logger Screen;Monitor;", menuLabels());
		assertEquals(nterm.screenList.getScreen("System Console"), nterm.GetActiveScreen());
	}

	@Test
	public void job2MenuChoiceAndSteppingWrapAround() throws Exception {
		int monitor = nterm.screenList.getScreen("Monitor");
		// Item 2 is the third screen, Monitor.
		click(nterm.ntermMenu.screenMenu.getItem(2));
		assertEquals("Server Console: Monitor", nterm.getTitle());
		assertEquals(monitor, nterm.GetActiveScreen());

		// Next from Monitor, the last screen, wraps to the first one.
		click(nterm.ntermMenu.nextButton);
		assertEquals("Server Console: System Console", nterm.getTitle());
		assertEquals(nterm.screenList.getScreen("System Console"), nterm.GetActiveScreen());

		click(nterm.ntermMenu.prevButton);
		assertEquals(monitor, nterm.GetActiveScreen());
		// The first prev wrapped from System Console back to Monitor. This second prev goes one
		// more back, to Logger Screen.
		click(nterm.ntermMenu.prevButton);
		assertEquals("Server Console: Logger Screen", nterm.getTitle());
	}

	@Test
	public void job3StopButtonTogglesIconAndUpdates() throws Exception {
		NTermMenu menu = nterm.ntermMenu;
		// The first click turns the icon red and reports StopScreenUpdates 0. The second click
		// turns it green again and reports 1.
		click(menu.stopButton);
		assertSame(menu.redImageIcon, menu.stopButton.getIcon());
		assertEquals("StopScreenUpdates 0", last("StopScreenUpdates"));
		click(menu.stopButton);
		assertSame(menu.greenImageIcon, menu.stopButton.getIcon());
		assertEquals("StopScreenUpdates 1", last("StopScreenUpdates"));
	}

	@Test
	public void job4SocketServerReloadsAndFocuses() throws Exception {
		// The server's port is taken from the SetNTermServerPort call in the log.
		Matcher m = Pattern.compile("SetNTermServerPort (\\d+)").matcher(log());
		assertTrue(m.find());
		int port = Integer.parseInt(m.group(1));

		screens("System Console", "Logger Screen", "Monitor", "Backup");
		// try-with-resources closes the socket, so the line is sent before the wait starts.
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("OpenClose\n".getBytes());
		}
		waitFor(() -> menuLabels().equals("System Console;Logger Screen;Monitor;Backup;"));
		// a new screen is selected
		waitFor(() -> nterm.getTitle().equals("Server Console: Backup"));

		// the server serves the next client after the first one left
		Files.write(Paths.get(System.getenv("NTERMJ_FOCUS")), "0".getBytes());
		// Resets the focus to -1, so a focusIndex of 0 can only come from the Focus request, after
		// the 0 written to NTERMJ_FOCUS.
		nterm.ntermMenu.setFocusComponent(-1);
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("Focus\n".getBytes());
		}
		waitFor(() -> nterm.ntermMenu.cfm.focusIndex == 0);
	}

	@Test
	public void job5HelpContentsAndAbout() throws Exception {
		click(nterm.ntermMenu.helpContentMenuItem);
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Frame && "Server Console Help".equals(((Frame) w).getTitle())) {
					return true;
				}
			}
			return false;
		});

		// invokeLater returns at once, so this thread is free to poll for the about box.
		SwingUtilities.invokeLater(nterm.ntermMenu.aboutMenuItem::doClick);
		// A one-element array lets the lambda store the box it finds.
		AboutBox[] box = new AboutBox[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof AboutBox) {
					box[0] = (AboutBox) w;
				}
			}
			return box[0] != null;
		});
		assertEquals("About Server Console", box[0].getTitle());
		click(box[0].ok);
		assertFalse(box[0].isShowing());
	}

	@Test
	public void job8PropertiesDialogAppliesAndChangesFont() throws Exception {
		NTermProperties[] dialog = new NTermProperties[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new NTermProperties(nterm, nterm));
		try {
			// Choosing font20 and applying writes ConsoleFontSize=20 to PROP_FILE. OK then reports
			// ChangeFont pc12x20 and resizes the canvas to 960 × 500, which is 80 × 25 cells of 12
			// × 20 pixels.
			click(dialog[0].font20);
			click(dialog[0].applyButton);
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(NTermProperties.PROP_FILE)) {
				p.load(in);
			}
			assertEquals("20", p.getProperty("ConsoleFontSize"));

			click(dialog[0].okButton);
			assertEquals("ChangeFont pc12x20", last("ChangeFont"));
			assertEquals(new Dimension(960, 500), nterm.screenCanvas.getSize());
		} finally {
			// Deletes the properties file so that later runs start from the defaults.
			Files.deleteIfExists(Paths.get(NTermProperties.PROP_FILE));
		}
	}

	static void tab(NTermMenu.NTJButton button, boolean control) {
		button.processKeyEvent(new KeyEvent(button, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
			control ? KeyEvent.CTRL_DOWN_MASK : 0, KeyEvent.VK_TAB, '\t'));
	}

	@Test
	public void job9TabMovesTheFocusMark() throws Exception {
		NTermMenu menu = nterm.ntermMenu;
		// Clears the log, so last("SetFocus") sees only calls made by this test.
		Files.deleteIfExists(Paths.get(System.getenv("NTERMJ_LOG")));
		// Tab moves the mark from stop to prev to next, and Ctrl+Tab moves it back. Ctrl+Tab from
		// stop leaves the buttons, which gives focusIndex -1.
		SwingUtilities.invokeAndWait(() -> {
			menu.setFocusComponent(0);
			tab(menu.stopButton, false);
			assertTrue(menu.cfm.hasFocus(menu.prevButton));
			tab(menu.prevButton, false);
			assertTrue(menu.cfm.hasFocus(menu.nextButton));
			tab(menu.nextButton, true);
			assertTrue(menu.cfm.hasFocus(menu.prevButton));
			tab(menu.prevButton, true);
			tab(menu.stopButton, true);
			assertEquals(-1, menu.cfm.focusIndex);
		});
		// The SetFocus call is reported with no arguments.
		assertEquals("SetFocus", last("SetFocus"));
	}

	static int handle(String name) {
		return nterm.screenList.getScreen(name);
	}

	@Test
	public void screenListReloadComparesWithTheOldList() throws Exception {
		// the list's own main has no terminal, and so no screens
		ScreenList.main(new String[0]);
		int[] notified = new int[1];
		// Counts the observer notifications each reload sends.
		java.util.Observer counter = (o, arg) -> notified[0]++;
		nterm.screenList.addObserver(counter);
		try {
			screens("System Console", "Logger Screen", "Monitor");
			SwingUtilities.invokeAndWait(() -> nterm.screenList.reload());
			SwingUtilities.invokeAndWait(() -> nterm.selectScreen(handle("Logger Screen")));
			int logger = handle("Logger Screen");
			int monitor = handle("Monitor");

			notified[0] = 0;
			// the active screen closed: the next one of the old list is selected
			screens("System Console", "Monitor");
			SwingUtilities.invokeAndWait(() -> assertTrue(nterm.screenList.reload()));
			assertEquals(1, notified[0]);
			assertTrue(nterm.screenList.isSmaller());
			assertEquals(logger, nterm.screenList.getClosedHandle());
			assertEquals(monitor, nterm.screenList.getOldNext(logger));
			assertEquals(monitor, nterm.GetActiveScreen());
			assertEquals("System Console;Monitor;", menuLabels());

			// a screen added at the end is the new one, and none is closed
			screens("System Console", "Monitor", "Extra");
			SwingUtilities.invokeAndWait(() -> assertTrue(nterm.screenList.reload()));
			assertFalse(nterm.screenList.isSmaller());
			assertEquals(handle("Extra"), nterm.screenList.getNewHandle());
			assertEquals(-1, nterm.screenList.getClosedHandle());
			assertEquals(-1, nterm.screenList.getOldNext(handle("Extra")));
			assertEquals("Server Console: Extra", nterm.getTitle());

			// the same screens in another order: no change
			screens("Extra", "System Console", "Monitor");
			notified[0] = 0;
			// This reload returns false and notifies no observer.
			assertFalse(nterm.screenList.reload());
			assertEquals(0, notified[0]);
		} finally {
			// The observer is removed even on failure, so later tests are not counted.
			nterm.screenList.deleteObserver(counter);
		}
	}

	@Test
	public void fontImageIsTheFontsLongsMostSignificantByteFirst() throws Exception {
		long[] font = new RConsoleJFont437().getSBCSFont();
		// putLong writes big-endian, so every long gives eight bytes, high byte first: 383 longs
		// give 3064 bytes.
		java.nio.ByteBuffer expected = java.nio.ByteBuffer.allocate(font.length * 8);
		for (long l : font) {
			expected.putLong(l);
		}
		// getFontImage fills both of nterm's image fields. Here only the single-byte image is set,
		// and the double-byte one stays null.
		RConsoleJFont.getFontImage(nterm);
		assertArrayEquals(expected.array(), nterm.singleByteFontImage);
		assertNull(nterm.doubleByteFontImage);
	}
}
