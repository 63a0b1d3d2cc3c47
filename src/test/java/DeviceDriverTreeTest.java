/*
 * Drives the DeviceDriverTree applet through its Swing window and through page.run calls, then
 * checks what the window shows, what the page answers and which files appear on disk. Class setup
 * first notes which files the four folders already hold. It then adds one sample projector driver
 * as two Acme revisions, with a .pdf beside the newer one, so teardown deletes only what these
 * tests added or fetched. Each test opens its own page and closes it in finally. The static
 * helpers find components, read and select tree leaves, click on the event thread, poll with a
 * timeout and read or write files; SelectDriverTreeTest reuses several of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elteria.DeviceDriverTree;

/** D1-D5: the DeviceDriverTree window, driven by clicks and by the page's calls. */
public class DeviceDriverTreeTest {

	private static final String kApplet = "com.elteria.DeviceDriverTree";
	/**
	 * Leaf names expected under the Acme prefix, in tree order, with all versions shown;
	 * Acme(Rev2).pdf also starts with Acme, yet the assertions expect it not to be listed.
	 */
	private static final List<String> kAll = Arrays.asList("Acme(Rev1).prjdrv", "Acme(Rev2).prjdrv");
	/**
	 * With only the latest shown, Rev2 alone is expected, so the revision in the name decides
	 * which copy is newest.
	 */
	private static final List<String> kLatest = Arrays.asList("Acme(Rev2).prjdrv");
	/**
	 * The folders that setup snapshots and teardown sweeps; d4 writes into kProjDrivers, kDrivers
	 * and kFirmware, so each must be here for its fetched files to be removed.
	 */
	private static final File[] kDirs = {TestPage.kProjDrivers, TestPage.kDrivers, TestPage.kFirmware, TestPage.kRooms};
	/**
	 * Files present after TestPage.clear() and before the copies; tidy keeps these and deletes
	 * every other file found in kDirs.
	 */
	private static final Set<File> sBefore = new HashSet<File>();

	@BeforeClass
	public static void drivers() throws Exception {
		TestPage.clear();
		// The snapshot must come before the copies, or the sample drivers would count as
		// pre-existing and survive teardown.
		for (File dir : kDirs)
			sBefore.addAll(Arrays.asList(dir.listFiles()));
		// Both revisions hold the same sample text, so only their names tell them apart.
		copy("sample.prjdrv", new File(TestPage.kProjDrivers, "Acme(Rev1).prjdrv"));
		copy("sample.prjdrv", new File(TestPage.kProjDrivers, "Acme(Rev2).prjdrv"));
		// The app note d5 expects to be opened for Acme(Rev2).prjdrv: same base name, .pdf
		// extension, same folder.
		write(new File(TestPage.kProjDrivers, "Acme(Rev2).pdf"), "app note");
	}

	/** Deletes what the tests of the class made or fetched. */
	@AfterClass
	public static void tidy() {
		// Runs after all tests of the class, so d3's room file and d4's fetched drivers and
		// firmware go too, since none of them is in sBefore.
		for (File dir : kDirs)
			for (File file : dir.listFiles())
				if (!sBefore.contains(file))
					file.delete();
	}

	@Test
	public void d1CheckBoxAndPageSwitchVersionsAndSelectByName() throws Exception {
		// Opened without showlatest, so the check box starts selected and both revisions are
		// listed.
		AppletPage page = TestPage.open(kApplet);
		try {
			JTree tree = find(page.frame(), JTree.class, null);
			JCheckBox showAll = find(page.frame(), JCheckBox.class, "Show All Driver Versions");
			assertTrue(showAll.isSelected());
			assertEquals(kAll, leaves(tree, "Acme"));
			// The click runs on the event thread through invokeAndWait, so the box's listeners
			// have finished before the tree is read again.
			click(showAll);
			assertEquals(kLatest, leaves(tree, "Acme"));
			// page.run returns the call's answer after "=> "; the page call must also tick the box
			// again, not only refill the tree.
			assertEquals("=> Request successful", page.run("setShowAllVersions true"));
			assertEquals(kAll, leaves(tree, "Acme"));
			assertTrue(showAll.isSelected());
			// Turned off so that the next step can show that selecting an older revision turns it
			// back on.
			page.run("setShowAllVersions false");
			assertFalse(showAll.isSelected());
			// an older revision named without extension: selected, with all versions shown again
			assertNull(page.run("selectDeviceDriver \"Acme(Rev1)\""));
			// The getter answers with the full file name, extension added.
			assertEquals("=> Acme(Rev1).prjdrv", page.run("getSelectedDeviceDriver"));
			assertEquals(kAll, leaves(tree, "Acme"));
			assertTrue(showAll.isSelected());
		} finally {
			page.close();
		}
	}

	@Test
	public void d2SelectingADriverParsesIt() throws Exception {
		// showlatest=true starts with only the newest revision listed, which is the one selected
		// below.
		AppletPage page = TestPage.open(kApplet, "showlatest=true");
		try {
			// Before any selection the parse call answers 1, while a parsed sample gives 0.
			assertEquals("=> 1", page.run("parseSelectedDriverFile"));
			// Clears captured page output so that TestPage.lines sees only what the selection
			// produced.
			TestPage.clear();
			select(find(page.frame(), JTree.class, null), "Acme(Rev2).prjdrv");
			// Read straight from the applet object after selecting.
			assertEquals(0, ((DeviceDriverTree) page.applet()).fParseResult);
			// Inputs come back in the driver's selection order, each followed by ';'.
			assertEquals("=> HDMI1;VGA;", page.run("getProjectorInputs"));
			// Exactly one call is expected, listing the three power-sense options in declared
			// order.
			assertEquals(Arrays.asList("js: updatePowerSenseOptions(None;Sensor;RS232Poll;)"),
					TestPage.lines("js: updatePowerSenseOptions("));
		} finally {
			page.close();
		}
	}

	@Test
	public void d3SavesTheProjectorSettingsIntoARoomFile() throws Exception {
		// A second applet writes the room file first, because saving projector settings into a
		// room that does not exist answers false.
		AppletPage room = TestPage.open("com.elteria.SerializationApplet");
		AppletPage page = TestPage.open(kApplet, "showlatest=true");
		try {
			assertEquals("=> true", room.run("serializeRoomFile d3room"));
			select(find(page.frame(), JTree.class, null), "Acme(Rev2).prjdrv");
			assertEquals("=> true", page.run("saveProjectorSettingsToRoomFile d3room"));
			// noroom was never written, so the save fails.
			assertEquals("=> false", page.run("saveProjectorSettingsToRoomFile noroom"));
			// a room file outside nrc/userrooms is left alone
			File outside = new File(TestPage.kRooms.getParentFile(), "d3room");
			// The copy makes ../d3room a real file, so the false answer comes from the path
			// leaving nrc/userrooms, not from a missing file.
			Files.copy(new File(TestPage.kRooms, "d3room").toPath(), outside.toPath(), StandardCopyOption.REPLACE_EXISTING);
			assertEquals("=> false", page.run("saveProjectorSettingsToRoomFile ../d3room"));
			// Removed at once because tidy sweeps only inside kDirs, not their parent.
			outside.delete();
			// Reading the room back shows that the earlier save wrote the projector name and
			// inputs into d3room.
			assertEquals("=> true", room.run("deserializeRoomFile d3room"));
			assertEquals("=> Acme X100", room.run("getProjectorName"));
			assertEquals("=> HDMI1;VGA;", room.run("getProjectorInputs"));
		} finally {
			page.close();
			room.close();
		}
	}

	@Test
	public void d4UpdateDriversFetchesWhatIsNewFromTheSite() throws Exception {
		// Local copy of the update site; http.server serves target/site, so these files sit under
		// /products at the base URL.
		File site = new File("target/site/products");
		write(new File(site, "smartpanel/drivers/Bolt(Rev1).prjdrv"), "bolt");
		write(new File(site, "nrc/drivers/Remote One.devir"), "ir");
		// A one-letter name, which the update is expected to skip.
		write(new File(site, "nrc/drivers/a.devir"), "name too short");
		// With NRCF0003 present locally, 0002 is expected to be skipped and 0004 fetched.
		write(new File(site, "nrc/firmware/NRCF0002main.fw"), "older than the local one");
		write(new File(site, "nrc/firmware/NRCF0004main.fw"), "newer");
		write(new File(TestPage.kFirmware, "NRCF0003main.fw"), "local");
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed so the server can
		// bind it next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final int sitePort = port;
		Process server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1",
				"--directory", "target/site").redirectErrorStream(true).redirectOutput(new File("target/site.log")).start();
		// baseurl points the applet's update at the local server.
		AppletPage page = TestPage.open(kApplet, "baseurl=http://127.0.0.1:" + port);
		try {
			// Connecting throws until the server listens; waitUntil counts that as no answer and
			// retries every 50 ms.
			waitUntil(() -> { new Socket("127.0.0.1", sitePort).close(); return true; });
			// the update changes the window on the event thread only: here View App Note, no driver selected
			final List<Boolean> onEventThread = new ArrayList<Boolean>();
			// One Boolean is recorded per enabled change; the assertion later wants exactly one,
			// made on the event thread.
			find(page.frame(), JButton.class, "View App Note").addPropertyChangeListener("enabled",
					e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			click(find(page.frame(), JButton.class, "Update Drivers"));
			// Polls all windows for a showing JDialog whose title begins with Display Driver
			// Update; the first one found ends the wait.
			JDialog dialog = waitUntil(() -> {
				for (Window window : Window.getWindows())
					if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getTitle().startsWith("Display Driver Update"))
						return (JDialog) window;
				return null;
			});
			// Disposed on the event thread so the dialog does not stay open into later tests; its
			// title can still be read afterwards.
			SwingUtilities.invokeAndWait(dialog::dispose);
			assertEquals("Display Driver Update Complete", dialog.getTitle());
			assertEquals(Arrays.asList(true), onEventThread);
			assertEquals("bolt", read(new File(TestPage.kProjDrivers, "Bolt(Rev1).prjdrv")));
			// The fetched driver must also appear in the open tree without reopening the page.
			assertEquals(Arrays.asList("Bolt(Rev1).prjdrv"), leaves(find(page.frame(), JTree.class, null), "Bolt"));
			assertEquals("ir", read(new File(TestPage.kDrivers, "Remote One.devir")));
			assertFalse(new File(TestPage.kDrivers, "a.devir").exists());
			assertEquals("newer", read(new File(TestPage.kFirmware, "NRCF0004main.fw")));
			assertFalse(new File(TestPage.kFirmware, "NRCF0002main.fw").exists());
		} finally {
			page.close();
			// The python process may have children, so those are stopped before the server itself.
			server.descendants().forEach(ProcessHandle::destroy);
			server.destroy();
		}
	}

	/** Needs stubs/cmd.exe on PATH (pom.xml): it hands the file to xdg-open, here one that notes it. */
	@Test
	public void d5ViewAppNoteOpensThePdfBesideTheDriver() throws Exception {
		final File opened = new File("target/bin/opened");
		// A shell script named xdg-open that writes its first argument into opened beside itself;
		// setExecutable lets it be run.
		write(new File("target/bin/xdg-open"), "#!/bin/sh\necho \"$1\" > \"$(dirname \"$0\")/opened\"\n").setExecutable(true);
		// Removes any file left by an earlier run, so only this test's launch can create it.
		opened.delete();
		AppletPage page = TestPage.open(kApplet, "showlatest=true");
		try {
			select(find(page.frame(), JTree.class, null), "Acme(Rev2).prjdrv");
			click(find(page.frame(), JButton.class, "View App Note"));
			// Waiting for the trailing newline of echo avoids reading a half-written file; the
			// path is expected in canonical form.
			assertEquals(new File(TestPage.kProjDrivers, "Acme(Rev2).pdf").getCanonicalPath() + "\n",
					waitUntil(() -> opened.exists() && read(opened).endsWith("\n") ? read(opened) : null));
		} finally {
			page.close();
		}
	}

	/** The first component of that type below the container, with that text when text is given. */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		// Depth-first in pre-order: a matching child is returned before its own children are
		// searched, and earlier siblings' subtrees come first. When text is given the child is
		// cast to AbstractButton, so text works only with button types such as JButton and
		// JCheckBox.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The names of the files the tree lists below its root that start with prefix. */
	static List<String> leaves(JTree tree, String prefix) {
		// Only direct children of the root are read, in tree order, which is why the expected
		// lists are ordered.
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().startsWith(prefix))
				names.add(root.getChildAt(i).toString());
		return names;
	}

	/** Selects the file of that name in the tree, as a user's click does. */
	static void select(JTree tree, String name) throws Exception {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().equals(name)) {
				// getPath gives the chain from root to node that TreePath needs; the cast holds
				// only for trees built of DefaultMutableTreeNode.
				TreePath path = new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath());
				// Set on the event thread and waited for, so selection listeners have run before
				// the caller's next assertion.
				SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path));
				return;
			}
		// A name not in the tree fails the test here instead of leaving nothing selected.
		throw new AssertionError(name + " is not in the tree");
	}

	static void click(AbstractButton button) throws Exception {
		// doClick fires the button's action listeners on the event thread; invokeAndWait returns
		// after they finish.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** The first non-null answer of what within 20 s; an exception counts as no answer. */
	static <T> T waitUntil(Callable<T> what) throws Exception {
		// Up to 20000 ms with 50 ms sleeps, about 400 tries; the sleep sits in the update part, so
		// a non-null first answer returns at once.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			try {
				T answer = what.call();
				if (answer != null)
					return answer;
			} catch (Exception e) {
				// not yet
			}
		}
		throw new AssertionError("timed out");
	}

	static void copy(String resource, File to) throws Exception {
		// The leading slash resolves the resource from the classpath root; an existing target is
		// overwritten.
		Files.copy(DeviceDriverTreeTest.class.getResourceAsStream("/" + resource), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static File write(File file, String text) throws Exception {
		// Makes parent folders so callers can write into site paths that do not exist yet.
		file.getParentFile().mkdirs();
		// ISO8859_1 maps each char below 256 to one byte, so read returns the same text.
		Files.write(file.toPath(), text.getBytes("ISO8859_1"));
		// Returned so a caller can chain setExecutable.
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO8859_1");
	}
}
