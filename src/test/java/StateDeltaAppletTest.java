/*
 * Drives StateDeltaApplet end to end against NrcDevice servers run in this JVM on loopback
 * addresses. Results are checked by waiting for the page calls that TestPage collects from stdout.
 * Each test opens a new AppletPage through open() or connect(), which clear the collected lines
 * first, so a wait only matches output of the current test, and closePage stops the applet after
 * every test. startDevices runs once before all tests so that both devices are listening when the
 * first applet connects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elteria.StateDeltaApplet;
import com.elteria.StateDeltaLogger;
import com.elteria.StateDeltaThread;

/** N1-N8: StateDeltaApplet against the NRC device stand-in, started here on 127.0.0.1:80 and :18080. */
public class StateDeltaAppletTest {

	/**
	 * The user:password pair both devices are built with; tests that expect refusal change only
	 * the part after the colon.
	 */
	private static final String kCreds = "installer:secret";
	/**
	 * An IR test command line: n5 sends it and expects the learned-code fields that follow from
	 * it, and the refusal test sends it unconnected and with one key renamed.
	 */
	private static final String kIrLine = "ACTI[00]=\"0A,1B,41\",CODA=01,NODE=01,PORT=02,REPS=01,CARR=7D00,IRDT=\"0064,00C8\"";
	private static File sDevice;	// the device's folder
	private static File sOther;		// the folder of a second device on 127.0.0.2
	/**
	 * The page of the current test; n1 closes its page itself and sets this to null so closePage
	 * does not close it twice.
	 */
	private AppletPage fPage;

	@BeforeClass
	public static void startDevices() throws Exception {
		// Touching TestPage here runs its static setup, which empties the applets' home folder and
		// redirects stdout, before any applet exists.
		TestPage.clear();
		// Folders under target, so files the applets write to the devices can be read back by the
		// tests.
		sDevice = Files.createTempDirectory(Paths.get("target"), "nrc").toFile();
		sOther = Files.createTempDirectory(Paths.get("target"), "nrc").toFile();
		NrcDevice device = new NrcDevice("installer", "secret", sDevice);
		// One device answers on two ports with one folder: 18080 is the page's statedeltaport, and
		// 80 is the default port of the http URL that AppletPage.getCodeBase builds, so files
		// written either way land in sDevice.
		device.listen("127.0.0.1", 80);
		device.listen("127.0.0.1", 18080);
		// A second device on another loopback address gives copyNRCConfiguration in n8 a source to
		// copy from.
		new NrcDevice("installer", "secret", sOther).listen("127.0.0.2", 80);
	}

	@After
	public void closePage() {
		if (fPage != null)
			fPage.close();
		fPage = null;
	}

	private StateDeltaApplet open() throws Exception {
		// Clearing before the page opens drops output of earlier tests, so later waits match only
		// lines from this page.
		TestPage.clear();
		fPage = TestPage.open("com.elteria.StateDeltaApplet", "statedeltahost=127.0.0.1", "statedeltaport=18080");
		return (StateDeltaApplet) fPage.applet();
	}

	private StateDeltaApplet connect(String credentials) throws Exception {
		StateDeltaApplet applet = open();
		applet.openStateDeltaConnection(credentials);
		// Matches any first status value; callers needing a particular outcome wait again with
		// that value.
		js("getConnectionStatusMarkup(");
		return applet;
	}

	private static void js(String call) throws InterruptedException {
		// The call is a prefix, so "x(" matches any call of x; the assertion message names what
		// did not reach the page within five seconds.
		assertNotNull(call, TestPage.waitFor("js: " + call, 5000));
	}

	/** The command was sent, and the device's answer reached the page as this call. */
	private static void answered(boolean sent, String call) throws InterruptedException {
		// A command that was not sent fails here at once, without the five-second wait.
		assertTrue(call, sent);
		js(call);
	}

	private static void zip(File file, String... namesAndContents) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments go in pairs, name then content, so their count must be even.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				// ISO-8859-1 turns each char below 256 into one byte, so the firmware text n7
				// builds from chars 0 to 255 is written byte for byte.
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** What the applets wrote into nrc/logs. */
	private static String logs() throws Exception {
		StringBuilder text = new StringBuilder();
		// Lock files that FileHandler keeps beside its logs are skipped; TestPage's setup creates
		// this folder, so listFiles does not answer null.
		for (File file : new File(TestPage.kHome, "nrc/logs").listFiles())
			if (!file.getName().endsWith(".lck"))
				text.append(read(file));
		return text.toString();
	}

	@Test
	public void n1ConnectLogsInAndStopCloses() throws Exception {
		connect(kCreds);
		js("getConnectionStatusMarkup(true)");
		// A second session to the same device port while the first is open, which the device is
		// expected to refuse.
		AppletPage second = TestPage.open("com.elteria.StateDeltaApplet", "statedeltahost=127.0.0.1", "statedeltaport=18080");
		((StateDeltaApplet) second.applet()).openStateDeltaConnection(kCreds);
		js("getConnectionStatusMarkup(refused)");
		second.close();
		// Clearing before the first page closes lets the false-status wait match only what stop()
		// reports, not the earlier true.
		TestPage.clear();
		fPage.close();
		fPage = null;
		js("getConnectionStatusMarkup(false)");
		connect("installer:wrong");
		js("getConnectionStatusMarkup(noauth)");
		// without a page (standalone) the thread logs in, takes the frames and ends when closed
		StateDeltaThread alone = new StateDeltaThread(null, new StateDeltaLogger(new FileHandler("target/alone.log"), "alone"), "127.0.0.1", 18080, kCreds);
		// A one-element array lets the handler lambda record an exception from the thread;
		// assertNull then shows the thread ended without one.
		final Throwable[] died = new Throwable[1];
		alone.setUncaughtExceptionHandler((thread, e) -> died[0] = e);
		alone.start();
		// After a second the thread must still be running, so logging in did not end it.
		Thread.sleep(1000);
		assertTrue(alone.isAlive());
		alone.closeConnection();
		alone.join(5000);
		assertNull(died[0]);
	}

	@Test
	public void n2DeviceStateReachesThePage() throws Exception {
		// A configuration zip placed before connecting; the label calls expected below carry its
		// two entry names.
		zip(new File(sDevice, "nrc_cfg.zip"), "room.rm", "r", "proj.devir", "d");
		StateDeltaApplet applet = connect(kCreds);
		js("displayLogMessage(webview session for installer)");
		js("processSystemStatus(");
		js("setNRCVitals(");
		js("setLabelStrings(02room.rm)");
		js("setLabelStrings(03proj.devir)");
		js("setActiveSections(11000000000000000000)");
		answered(applet.addNode("09", "03"), "populateNodeCollection(0903+");
		// The event number appears in hex: 16 is sent and 10 comes back.
		answered(applet.sendEvent(16, 'd'), "processButtonState(10d");
		answered(applet.setNRCRelayState(9, 2, true), "setPuckCurStatus(090020");
	}

	@Test
	public void n3CommandsChangeTheDevice() throws Exception {
		StateDeltaApplet applet = connect(kCreds);
		answered(applet.addNode("0A", "02"), "populateNodeCollection(0A02+");
		answered(applet.deleteNode("10"), "populateNodeCollection(0A02-");
		// 1200 is 04B0 in hex; the next call expects log level 03 appended to the same vitals.
		answered(applet.setLampHours(1200), "setNRCVitals(04B0");
		answered(applet.setLogLevel(3), "setNRCVitals(04B003");
		// 17 comes back as 11, again in hex.
		answered(applet.sendEvent(17, "u"), "processButtonState(11u");
		answered(applet.sendBulbQuery(), "processButtonState(D6s");
		answered(applet.resetStats(), "processButtonState(EBd0000");
		answered(applet.emailStats(), "displayLogMessage(statistics mailed");
		answered(applet.IdentifyNodeStart("10"), "setPuckCurStatus(0A01");
		answered(applet.IdentifyNodeStop("10"), "setPuckCurStatus(0A00");
	}

	@Test
	public void n4ServerProbes() throws Exception {
		try (ServerSocket mail = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
			StateDeltaApplet applet = connect(kCreds);
			answered(applet.probeMailServer("127.0.0.1"), "setServerStatus(M1)");
			answered(applet.probeTimeServer("127.0.0.1"), "setServerStatus(T0)");
			answered(applet.probeDNSServer("127.0.0.1"), "setServerStatus(D");
			answered(applet.testMailRecipients("a@b.example; c@d.example"), "setServerStatus(R1)");
		}
	}

	@Test
	public void n5IrLearnAnswersTheLastTestCode() throws Exception {
		StateDeltaApplet applet = connect(kCreds);
		answered(applet.parseTestCmdLine(kIrLine), "displayLogMessage(IR code sent on node 01 port 02)");
		answered(applet.IrLearnStart("1", "1", "2"), "parseLearnedIRCommand(FWVER=0100");
		// waitFor matches line starts, so each learned-code field is expected on a line of its
		// own.
		assertNotNull(TestPage.waitFor("FREQ=40.0", 1000));
		assertNotNull(TestPage.waitFor("DATA=$0A,&CODA,$1B,$41", 1000));
		assertNotNull(TestPage.waitFor("DELTABLE=160.0u,320.0u,0.0u,", 1000));
		answered(applet.IrLearnStop(), "displayLogMessage(IR learn stopped)");
	}

	@Test
	public void n6Rs232TestLineComesBackInEitherCase() throws Exception {
		StateDeltaApplet applet = connect(kCreds);
		// Each char of the quoted text comes back as its hex byte followed by the 0D given after
		// it: 'PWR ON' gives 50 57 52 20 4F 4E.
		answered(applet.parseTestCmdLine("ACT2[00]=\"'PWR ON',0D\",NODE=01,PORT=02,BAUD=05"), "processRS232Reply(010250 57 52 20 4F 4E 0D )");
		// a lower-case line is taken as well, and the quoted text keeps its case
		answered(applet.parseTestCmdLine("act2[00]=\"'pwr on',0d\",node=01,port=03"), "processRS232Reply(010370 77 72 20 6F 6E 0D )");
	}

	@Test
	public void n7FirmwareForTheNrcAndABusNode() throws Exception {
		StringBuilder fw = new StringBuilder();
		// Two blocks, each 512 bytes of a running pattern followed by the four bytes 0, block
		// number, 0, 2.
		for (int block = 0; block < 2; block++) {
			for (int i = 0; i < 512; i++)
				fw.append((char) ((block * 7 + i) & 0xFF));
			fw.append((char) 0).append((char) block).append((char) 0).append((char) 2);
		}
		zip(new File(TestPage.kFirmware, "nrc.zip"), "index.htm", "<html>webview</html>", "FW08main.fw", fw.toString());
		// A 1280-byte node image, compared byte for byte with the copy the device stores under
		// bin.
		byte[] node = new byte[1280];
		Files.write(new File(TestPage.kFirmware, "node.fw").toPath(), node);
		StateDeltaApplet applet = connect(kCreds);
		answered(applet.firmwareUpgradeStart(0, "nrc.zip", kCreds), "UpgradeFirmwareProgress(03200writing index.htm)");
		js("UpgradeFirmwareProgress(03200Upgrading on node 0)");
		js("UpgradeFirmwareProgress(06400Upgrade success on node 0)");
		assertEquals("<html>webview</html>", read(new File(sDevice, "index.htm")));
		zip(new File(TestPage.kFirmware, "nrc2.zip"), "index.htm", "<html>new</html>", "FW08main.fw", fw.toString());
		TestPage.clear();
		// With a wrong password the write of index.htm is refused, yet node 0 is still expected to
		// report success.
		answered(applet.firmwareUpgradeStart(0, "nrc2.zip", "installer:wrong"), "UpgradeFirmwareProgress(03200Auth failed writing index.htm)");
		js("UpgradeFirmwareProgress(06400Upgrade success on node 0)");
		// Node 7 is added to the device before firmware is sent to it.
		assertTrue(applet.addNode("07", "02"));
		answered(applet.firmwareUpgradeStart(7, "node.fw", kCreds), "UpgradeFirmwareProgress(06407Upgrade success on node 7)");
		assertArrayEquals(node, Files.readAllBytes(new File(sDevice, "bin/node.fw").toPath()));
		// a refused PUT starts no upgrade on the file left there before, and the page is told
		TestPage.clear();
		answered(applet.firmwareUpgradeStart(7, "node.fw", "installer:wrong"), "UpgradeFirmwareProgress(10007Auth failed writing node.fw on node 7)");
		// Waits a full second for a Starting line that must not appear.
		assertNull(TestPage.waitFor("js: UpgradeFirmwareProgress(00007Starting", 1000));
	}

	@Test
	public void n8ConfigurationUploadedReadBackAndCopied() throws Exception {
		// Removes the zip n2 leaves, so checkNRCConfiguration starts out false in any test order.
		new File(sDevice, "nrc_cfg.zip").delete();
		File room = new File(TestPage.kRooms, "room1.rm");
		File driver = new File(TestPage.kDrivers, "proj.devir");
		Files.write(room.toPath(), "ROOM=Lecture 1\n".getBytes());
		Files.write(driver.toPath(), "IR driver\n".getBytes());
		StateDeltaApplet applet = open();
		assertFalse(applet.checkNRCConfiguration());
		// Good credentials answer the user id with CRLF and keep the password for later calls
		// given the user id alone.
		assertEquals("installer\r\n", applet.getAuth("", kCreds));
		assertTrue(applet.uploadNRCConfiguration("room1.rm;proj.devir"));
		assertTrue(applet.checkNRCConfiguration());
		room.delete();
		Files.write(driver.toPath(), "IR driver, changed\n".getBytes());
		// The first read answers the driver's name and rewrites the deleted room file; the second,
		// naming that driver, answers none and restores its uploaded content.
		assertEquals("proj.devir;", applet.readNRCConfiguration("local", ""));
		assertEquals("ROOM=Lecture 1\n", read(room));
		assertEquals("room1.rm", applet.getRoomFileName());
		assertEquals("none", applet.readNRCConfiguration("local", "proj.devir"));
		assertEquals("IR driver\n", read(driver));
		assertTrue(applet.httpPut("/notes.txt", kCreds, "hello"));
		assertEquals("hello", read(new File(sDevice, "notes.txt")));
		zip(new File(sOther, "other.zip"), "room2.rm", "ROOM=Lab\n");
		assertTrue(applet.copyNRCConfiguration(kCreds, "127.0.0.2", "other.zip"));
		assertEquals(read(new File(sOther, "other.zip")), read(new File(sDevice, "other.zip")));
	}

	@Test
	public void wrongPasswordIsRefusedOverHttp() throws Exception {
		StateDeltaApplet applet = open();
		// A refused login answers 1 instead of the user id.
		assertEquals("1", applet.getAuth("", "installer:wrong"));
		assertFalse(applet.httpPut("/bad.txt", "installer:wrong", "x"));
		assertFalse(new File(sDevice, "bad.txt").exists());
	}

	@Test
	public void aUserIdAloneLogsInWithTheSavedPassword() throws Exception {
		StateDeltaApplet applet = open();
		assertEquals("installer\r\n", applet.getAuth("", kCreds));
		// A user id with no colon uses the password saved by getAuth, both over HTTP and for the
		// connection.
		assertTrue(applet.httpPut("/saved.txt", "installer", "s"));
		applet.openStateDeltaConnection("installer");
		js("getConnectionStatusMarkup(true)");
	}

	@Test
	public void badTestLinesAndCommandsWithoutAConnectionAreRefused() throws Exception {
		StateDeltaApplet applet = open();
		// Without a connection, commands and test lines are refused.
		assertFalse(applet.addNode("01", "02"));
		assertFalse(applet.parseTestCmdLine(kIrLine));
		applet.openStateDeltaConnection(kCreds);
		js("getConnectionStatusMarkup(true)");
		assertFalse(applet.parseTestCmdLine("ACT3[00]=\"01\",NODE=01"));
		// the log file in nrc/logs takes what is logged, at WARNING and above
		assertTrue(logs().contains("SEVERE: parseTestCmdLine: cannot determine test command type."));
		// Only WARNING and above reach the log file, so no INFO line is written.
		assertFalse(logs().contains("INFO: "));
		assertFalse(applet.parseTestCmdLine("ACT2[00]=\"0G\",NODE=01"));
		assertFalse(applet.parseTestCmdLine(kIrLine.replace("IRDT", "IRDX")));
		// Level 5 is refused, while n3 shows level 3 accepted.
		assertFalse(applet.setLogLevel(5));
	}
}
