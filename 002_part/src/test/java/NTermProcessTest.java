/*
 * Runs NTermRunner in a child JVM that uses this JVM's java binary, library path and class path,
 * then checks the child's merged output and exit status. Each child gets its action as an
 * argument, any extra environment pairs, and an NTERMJ_LOG path under target that is named after
 * the action. The tests read that log to see which calls the native library reported.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The console program in processes of its own, for what ends the process: exit, a refused second
 * start, and the fonts chosen from the code page that the stand-in reports.
 */
public class NTermProcessTest {

	static ProcessBuilder runner(String action, String... env) {
		ProcessBuilder pb = new ProcessBuilder(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			"-cp", System.getProperty("java.class.path"), "NTermRunner", action);
		// The pairs are read as name, value, name, value, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		// Runs of different actions write separate logs: "wait" writes runner-wait.log and "fonts"
		// writes runner-fonts.log, and the tests below read them by those names.
		pb.environment().put("NTERMJ_LOG", new File("target/runner-" + action + ".log").getAbsolutePath());
		return pb.redirectErrorStream(true);
	}

	static String output(Process p) throws Exception {
		// The output is read to its end before waitFor, so the child never blocks on a full pipe.
		// The output is also the assert message, so a nonzero exit shows what the child printed.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void exitEndsWithStatusZero() throws Exception {
		assertTrue(output(runner("exit").start()).contains("started"));
	}

	@Test
	public void secondStartIsRefused() throws Exception {
		File log = new File("target/runner-wait.log");
		log.delete();
		Process first = runner("wait").start();
		try {
			// Polls up to 100 times at 100 ms, which is about ten seconds, so the second start
			// comes only after the first one has logged SetFocus.
			for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("SetFocus")); i++) {
				Thread.sleep(100);
			}
			String out = output(runner("exit").start());
			assertTrue(out, out.contains("dialog: The server console is already running."));
			assertFalse(out.contains("started"));
		} finally {
			// Kills the waiting child even when an assert fails, so it does not outlive the test.
			first.destroy();
			first.waitFor();
		}
	}

	static String fonts(String language, String codePage) throws Exception {
		File log = new File("target/runner-fonts.log");
		log.delete();
		String out = output(runner("fonts", "NTERMJ_LANGUAGE", language, "NTERMJ_CODEPAGE", codePage).start());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("SetSBCSFontImage \\d+")
			.matcher(new String(Files.readAllBytes(log.toPath())));
		// Joins the text from "fonts" onward with the first SetSBCSFontImage match, for example
		// "fonts 3064 -1 | SetSBCSFontImage 3064".
		return out.substring(out.indexOf("fonts")).trim() + " | " + (m.find() ? m.group() : "none");
	}

	@Test
	public void fontImageForTheCodePage() throws Exception {
		// 3064 bytes is 383 longs times 8, 65536 is 4 × 2048 × 8, and 131072 is 8 × 2048 × 8. A
		// length of -1 means a null image.
		assertEquals("fonts 3064 -1 | SetSBCSFontImage 3064", fonts("4", "850"));
		// four segments of 2048 longs, concatenated
		assertEquals("fonts 3064 65536 | SetSBCSFontImage 3064", fonts("4", "932"));
		// eight segments
		assertEquals("fonts 3064 131072 | SetSBCSFontImage 3064", fonts("4", "950"));
		// a double-byte language uses the built-in font: no image is sent
		assertEquals("fonts -1 -1 | none", fonts("9", "932"));
	}
}
