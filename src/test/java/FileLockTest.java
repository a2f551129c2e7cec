/*
 * Runs the FileLock suite in MicroEmulator's headless mode and checks its screens from end to end:
 * splash, setting and entering the password, folder browsing, the Mp3 and Mp4 renames, About and
 * Exit. Each test launches the suite through launch or start, then moves between screens with
 * press, pressOn and select, which fire a command through the screen's own listener and poll the
 * display until another screen shows. The midlet field holds the running instance, and the wait
 * helpers and endMidlet compare the emulator's current MIDlet against it. The card folder is what
 * the emulator lists as root c/, so tests build files there before launching and check them
 * afterwards with java.io.File.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

import static org.junit.Assert.*;

/**
 * Starts FileLock in MicroEmulator's headless phone, with a phone of its own in a
 * temporary folder, and drives its screens as a user would.
 */
public class FileLockTest {

	/**
	 * A single folder serves every test, because user.home is pointed at it only once, in
	 * headlessPhone.
	 */
	@ClassRule
	public static TemporaryFolder phone = new TemporaryFolder();
	/**
	 * The folder the emulator shows as root c/, made again, empty, before each test.
	 */
	private File card;
	/**
	 * The instance started by the latest launch.
	 */
	private MIDlet midlet;

	@BeforeClass
	public static void headlessPhone() {
		// Lets AWT run without a screen.
		System.setProperty("java.awt.headless", "true");
		// The emulator reads its folder once: each test empties it instead.
		System.setProperty("user.home", phone.getRoot().getPath());
	}

	@Before
	public void newPhone() {
		// Deleting the whole emulator folder drops what earlier launches stored there, so the
		// first start of each test asks to set a password.
		clear(new File(phone.getRoot(), ".microemulator"));
		card = new File(phone.getRoot(), ".microemulator/filesystem/c");
		card.mkdirs();
	}

	@After
	public void endMidlet() throws Exception {
		// Tests that already ended the midlet through Exit or Cancel skip this.
		if (midlet == MIDletBridge.getCurrentMIDlet())
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	@Test
	public void startShowsSplashForTwoSecondsThenSetPassword() throws Exception {
		// Taken before launch, so the 2000 ms check covers the whole splash.
		long t = System.currentTimeMillis();
		launch();
		assertTrue(midlet instanceof FileLock);
		// With null, waitForNext gives the first screen shown at all, which must be the splash.
		assertSame(FileLock.splash, waitForNext(null));
		// paint throws when the suite has no splash image.
		FileLock.splash.paint(Image.createImage(176, 208).getGraphics());
		waitFor("Set Password:");
		assertTrue(System.currentTimeMillis() - t >= 2000);
	}

	@Test
	public void setPasswordNeedsTheSameConfirmation() throws Exception {
		Form set = (Form) start("Set Password:");
		// The first field takes the password and the second its confirmation; "ab" and "ac"
		// differ.
		type(set, new String[] { "ab", "ac" });
		Alert al = (Alert) press(set, "OK");
		assertEquals("Password confirmation isn't same as entered password.", al.getString());
		type(set, new String[] { "ab", "ab" });
		List roots = (List) press(set, "OK");
		assertEquals("/", roots.getTitle());
		// The roots list holds only c/, the card folder.
		assertEntries(roots, new String[] { "c/" });
	}

	@Test
	public void cancelOnSetPasswordOpensBrowserAndKeepsNothing() throws Exception {
		Displayable set = start("Set Password:");
		type(set, new String[] { "ab", "ab" });
		exit(press(set, "Cancel"));
		// Being asked to set a password again shows that the cancelled one was not kept.
		start("Set Password:");
	}

	@Test
	public void laterStartAsksForThePassword() throws Exception {
		exit(setPassword("ab"));
		Form login = (Form) start("Password:");
		type(login, new String[] { "ac" });
		assertEquals("Password is wrong!", ((Alert) press(login, "OK")).getString());
		type(login, new String[] { "ab" });
		assertEquals("/", press(login, "OK").getTitle());
	}

	@Test
	public void cancelOnLoginEndsTheMidlet() throws Exception {
		exit(setPassword("ab"));
		Displayable login = start("Password:");
		// fire rather than press, because no next screen follows; the midlet ends instead.
		fire(login, "Cancel");
		waitForEnd();
	}

	@Test
	public void browseFoldersAndUpToTheRoots() throws Exception {
		new File(card, "docs/sub").mkdirs();
		new File(card, "docs/a.txt").createNewFile();
		Displayable d = select(setPassword("ab"), "c/");
		d = select(d, "docs/");
		assertEquals("c/docs/", d.getTitle());
		// ".." is checked at index 0 here because assertEntries sorts the entries.
		assertEquals("..", ((List) d).getString(0));
		assertEntries(d, new String[] { "..", "a.txt", "sub/" });
		d = select(d, "..");
		assertEquals("c/", d.getTitle());
		assertEntries(d, new String[] { "..", "docs/" });
		assertEquals("/", select(d, "..").getTitle());
	}

	@Test
	public void viewOnAFileTogglesMp3() throws Exception {
		new File(card, "song").createNewFile();
		// View on a file renames it instead of opening it, and the refreshed list shows the new
		// name.
		Displayable d = select(select(setPassword("ab"), "c/"), "song");
		assertEntries(d, new String[] { "..", "song.mp3" });
		assertTrue(new File(card, "song.mp3").exists());
		// A second View on song.mp3 renames it back to song.
		select(d, "song.mp3");
		assertTrue(new File(card, "song").exists());
	}

	@Test
	public void mp3HidesAFileOrTheFilesOfAFolder() throws Exception {
		new File(card, "box/sub").mkdirs();
		new File(card, "box/a").createNewFile();
		new File(card, "box/b.mp3").createNewFile();
		new File(card, "song.mp3").createNewFile();
		Displayable d = select(setPassword("ab"), "c/");
		d = pressOn(d, "box/", "Mp3");
		// Each file in the folder ends in .mp3 once: a becomes a.mp3, b.mp3 stays as it is, and
		// the subfolder sub is not renamed.
		assertNames(new File(card, "box"), new String[] { "a.mp3", "b.mp3", "sub" });
		// A file that already ends in .mp3 gets no second suffix.
		pressOn(d, "song.mp3", "Mp3");
		assertTrue(new File(card, "song.mp3").exists());
	}

	@Test
	public void mp4UnhidesAFileOrTheFilesOfAFolder() throws Exception {
		new File(card, "box/sub.mp3").mkdirs();
		new File(card, "box/a.mp3").createNewFile();
		new File(card, "box/b.mp3.mp3").createNewFile();
		new File(card, "song").createNewFile();
		Displayable d = select(setPassword("ab"), "c/");
		d = pressOn(d, "box/", "Mp4");
		// One .mp3 is stripped from each file: a.mp3 becomes a and b.mp3.mp3 becomes b.mp3, while
		// the folder sub.mp3 keeps its name.
		assertNames(new File(card, "box"), new String[] { "a", "b.mp3", "sub.mp3" });
		// The emulator holds no file connection open once the folder's files are renamed.
		assertEquals(0, openFiles());
		// A file without .mp3 keeps its name.
		pressOn(d, "song", "Mp4");
		assertTrue(new File(card, "song").exists());
	}

	@Test
	public void changePasswordKeepsTheNewOne() throws Exception {
		Displayable set = press(setPassword("ab"), "Change Password");
		assertEquals("Set Password:", set.getTitle());
		type(set, new String[] { "cd", "cd" });
		exit(press(set, "OK"));
		Displayable login = start("Password:");
		type(login, new String[] { "cd" });
		assertEquals("/", press(login, "OK").getTitle());
	}

	@Test
	public void aboutShowsTheCopyright() throws Exception {
		Alert about = (Alert) press(setPassword("ab"), "About");
		assertEquals("About mp4 to mp3:", about.getTitle());
		assertTrue(about.getString().startsWith("By Sample Author"));
	}

	@Test
	public void exitEndsAndTheNextStartReopensTheFolder() throws Exception {
		new File(card, "docs").mkdirs();
		exit(select(select(setPassword("ab"), "c/"), "docs/"));
		Displayable login = start("Password:");
		type(login, new String[] { "ab" });
		Displayable d = press(login, "OK");
		assertEquals("c/docs/", d.getTitle());
		// A folder removed since then gives an error over the roots.
		exit(d);
		// Removed between runs, so the folder saved at Exit can no longer be opened.
		new File(card, "docs").delete();
		login = start("Password:");
		type(login, new String[] { "ab" });
		// fire plus waitFor by title, so the wait keys on the error alert rather than on the first
		// screen that follows.
		fire(login, "OK");
		Alert al = (Alert) waitFor("Error!");
		assertTrue(al.getString().startsWith("Can not access directory c/docs/"));
		assertEquals("/", press(al, "OK").getTitle());
	}

	@Test
	public void aFileThatCannotBeRenamedGivesAnError() throws Exception {
		File gone = new File(card, "gone");
		gone.createNewFile();
		Displayable d = select(setPassword("ab"), "c/");
		// Deleted after the list is drawn, so the entry is still there but the rename fails.
		gone.delete();
		Alert al = (Alert) pressOn(d, "gone", "Mp3");
		assertEquals("Error!", al.getTitle());
		assertTrue(al.getString().startsWith("Can not access file gone in directory c/"));
	}

	private void launch() {
		// Keeps record stores in files, loads the suite classes through the system class loader,
		// and uses the emulator's file connection implementation.
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "FileLock" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the suite and gives the password form shown after the splash. */
	private Displayable start(String title) throws Exception {
		launch();
		// Waiting by title passes over the splash.
		return waitFor(title);
	}

	private Displayable setPassword(String pass) throws Exception {
		Displayable set = start("Set Password:");
		type(set, new String[] { pass, pass });
		return press(set, "OK");
	}

	private void exit(Displayable browser) throws Exception {
		fire(browser, "Exit");
		waitForEnd();
	}

	private void type(Displayable form, String[] texts) {
		for (int i = 0; i < texts.length; i++)
			((TextField) ((Form) form).get(i)).setString(texts[i]);
	}

	private Displayable select(Displayable list, String entry) throws Exception {
		return pressOn(list, entry, "View");
	}

	private Displayable pressOn(Displayable list, String entry, String label) throws Exception {
		List l = (List) list;
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(entry))
				l.setSelectedIndex(i, true);
		// If no entry matched, the selection is left as it was and this assert fails.
		assertEquals(entry, l.getString(l.getSelectedIndex()));
		return press(list, label);
	}

	/** Fires the command that the screen shows under that label, and gives the next screen. */
	private Displayable press(Displayable d, String label) throws Exception {
		// Taken before firing, so waitForNext can tell when the screen has changed.
		Displayable shown = Display.getDisplay(midlet).getCurrent();
		fire(d, label);
		return waitForNext(shown);
	}

	private void fire(Displayable d, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		// A List's select command is kept apart from the commands that getCommands returns.
		Field select = List.class.getDeclaredField("selCommand");
		// The members are not public, so reflection must open them first.
		commands.setAccessible(true);
		listener.setAccessible(true);
		select.setAccessible(true);
		// A copy, so that adding the select command leaves the screen's own vector unchanged.
		Vector shown = new Vector((Vector) commands.invoke(d));
		if (d instanceof List)
			shown.addElement(select.get(d));
		for (int i = 0; i < shown.size(); i++) {
			Command c = (Command) shown.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	private Displayable waitForNext(Displayable d) throws Exception {
		// At most 100 polls 100 ms apart, about ten seconds.
		for (int i = 0; i < 100; i++) {
			Displayable now = Display.getDisplay(midlet).getCurrent();
			if (now != null && now != d)
				return now;
			Thread.sleep(100);
		}
		throw new AssertionError("the screen stays " + (d == null ? null : d.getTitle()));
	}

	private Displayable waitFor(String title) throws Exception {
		Displayable now = null;
		// Sleeps before each read, and stops at the first screen with the title or after 100
		// tries.
		for (int i = 0; i < 100 && (now == null || !title.equals(now.getTitle())); i++) {
			Thread.sleep(100);
			now = Display.getDisplay(midlet).getCurrent();
		}
		// On a timeout this reports the last title seen.
		assertEquals(title, now.getTitle());
		return now;
	}

	private void waitForEnd() throws Exception {
		// Waits until the emulator reports another MIDlet, or none, as current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(100);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** The file connections that the emulator holds open. */
	private int openFiles() throws Exception {
		// Reaches the emulator's file connection implementation and counts its private list of
		// open connections.
		Object files = ImplFactory.getCGFImplementation("file:///");
		Field open = files.getClass().getDeclaredField("openConnection");
		open.setAccessible(true);
		return ((java.util.List) open.get(files)).size();
	}

	private void assertEntries(Displayable list, String[] entries) {
		List l = (List) list;
		String[] have = new String[l.size()];
		for (int i = 0; i < have.length; i++)
			have[i] = l.getString(i);
		// Sorting makes the check independent of list order; ".." sorts before letters because '.'
		// comes first in ASCII.
		java.util.Arrays.sort(have);
		assertArrayEquals(entries, have);
	}

	private void assertNames(File folder, String[] names) {
		String[] have = folder.list();
		java.util.Arrays.sort(have);
		assertArrayEquals(names, have);
	}

	private static void clear(File f) {
		File[] inside = f.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// contents are removed before their folder.
		for (int i = 0; inside != null && i < inside.length; i++)
			clear(inside[i]);
		f.delete();
	}
}
