/*
 * Tests that Profile and Debug record only while enabled: entries made before enable() or after
 * disable() are dropped, and saving or printing writes nothing unless the object is enabled at
 * that moment.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Profile and Debug record nothing until enable(). */
public class ProfileDebugTest {

	@Test
	public void profileRecordsAndSavesOnlyWhileEnabled() throws Exception {
		File file = new File("target/profile-test.log");
		// Deleting first lets the exists checks show whether this run wrote the file.
		file.delete();
		Profile profile = new Profile();
		profile.enter("a");
		profile.checkPoint("b");
		profile.save(file.getPath());
		assertEquals(0, profile.vec.size());
		assertFalse(file.exists());

		profile.enable();
		profile.enter("first", this);
		profile.leave("first");
		profile.disable();
		profile.enter("dropped");
		assertEquals(2, profile.vec.size());
		profile.save(file.getPath());
		// Two entries are held, yet saving while disabled still writes nothing.
		assertFalse(file.exists());

		profile.enable();
		profile.save(file.getPath());
		String[] lines = new String(Files.readAllBytes(file.toPath())).split("\n");
		assertEquals(2, lines.length);
		// Entering with an object adds that object's hash code in hex after the name.
		assertTrue(lines[0].startsWith("Enter:  first " + UnicodeFormatter.intToHex(hashCode())));
		assertTrue(lines[1].startsWith("Leave:  first"));
	}

	@Test
	public void debugOpensItsFileOnFirstEnable() throws Exception {
		File file = new File("target/debug-test.log");
		file.delete();
		Debug db = new Debug(file.getPath());
		db.printStr("dropped");
		assertFalse(file.exists());

		db.enable();
		db.printStr("kept");
		db.disable();
		db.printStr("dropped");
		db.printBytes(new byte[] { 1 }, "dropped");
		db.debugClose();
		// Only text printed while enabled reaches the file, with nothing added between prints.
		assertEquals("kept", new String(Files.readAllBytes(file.toPath())));

		// a file that cannot be opened takes nothing
		Debug nowhere = new Debug("target/no-such-folder/debug.log");
		// The folder is missing, so the file cannot be opened; the test passes if printing
		// afterwards throws nothing.
		nowhere.enable();
		nowhere.printStack();
	}
}
