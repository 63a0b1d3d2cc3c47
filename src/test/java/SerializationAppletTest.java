/*
 * Runs one SerializationApplet instance through every test, with a DeviceDriverTree page beside it
 * to parse projector drivers and save them into rooms. Class setup copies the sample drivers,
 * makes a variant projector driver, opens both pages and builds the base room. Before each test
 * base is read back and the action list reset, so tests start from the same room whatever the
 * previous one left. Tests call the applet's methods directly and compare the text they return,
 * mostly NRC configuration lines and newline-separated lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elteria.DeviceDriverTree;
import com.elteria.SerializationApplet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S1-S13: SerializationApplet's jobs, called as the page calls them. The projector driver values
 * reach a room the way the program joins them: SerializationApplet writes the room, DeviceDriverTree
 * parses the selected .prjdrv and saves it into that room, SerializationApplet reads it back.
 */
public class SerializationAppletTest {

	/**
	 * Projector driver of the base room; without its extension it names the device in
	 * pretty-printed action lists.
	 */
	private static final String kPrjdrv = "Proj X100(Rev1).prjdrv";
	/**
	 * Key of the RS-232 device on node 01, as loadDeviceDriver takes it and printDeviceDriverArray
	 * echoes it.
	 */
	private static final String kRs232Key = "01 - 232: sample.dev232";
	private static AppletPage sPage;
	private static AppletPage sTreePage;
	/**
	 * Shared by all tests, so what one test changes is undone only by base() and by the room files
	 * tests read.
	 */
	private static SerializationApplet s;

	@BeforeClass
	public static void open() throws Exception {
		TestPage.clear();
		copy("sample.dev232", TestPage.kDrivers, "sample.dev232");
		copy("sample.devir", TestPage.kDrivers, "sample.devir");
		copy("switcher.dev232", TestPage.kDrivers, "switcher.dev232");
		copy("sample.prjdrv", TestPage.kProjDrivers, kPrjdrv);
		String cancel = new String(Files.readAllBytes(new File(TestPage.kProjDrivers, kPrjdrv).toPath()));
		// The cancel variant differs from the sample only by IO-CANCEL-DOWNTIME-ON-RX = TRUE after
		// IO-DOWNTIME, which s11ProjectorThatCancelsDowntimeOnReceive expects to add CANC=1.
		Files.write(new File(TestPage.kProjDrivers, "Cancel(Rev1).prjdrv").toPath(),
				cancel.replace("IO-DOWNTIME = 100m", "IO-DOWNTIME = 100m\nIO-CANCEL-DOWNTIME-ON-RX = TRUE").getBytes());
		sPage = TestPage.open("com.elteria.SerializationApplet");
		// Must be open before makeRoom, which uses its applet.
		sTreePage = TestPage.open("com.elteria.DeviceDriverTree");
		s = (SerializationApplet) sPage.applet();
		// Built once; base() reads it back before each test.
		makeRoom("base", kPrjdrv);
	}

	@AfterClass
	public static void close() {
		sPage.close();
		sTreePage.close();
	}

	@Before
	public void base() {
		// If base cannot be read, every test fails here.
		assertTrue(s.deserializeRoomFile("base"));
		// Empties the action list so counts such as getActionListItemCount start from zero.
		s.resetActionListItems();
	}

	static void copy(String resource, File dir, String name) throws Exception {
		Files.copy(SerializationAppletTest.class.getResourceAsStream("/" + resource), new File(dir, name).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** A room with the NRC and its projector, and a bus node with an RS-232 and an IR device. */
	static void makeRoom(String room, String prjdrv) {
		// Starts from empty items so nothing of an earlier room is written into this one.
		s.clearRoomFileItems();
		s.loadBusNode("0", "PX2-NRC-1142");
		s.loadBusNode("1", "PX2-PUC-232/IR");
		s.addDevice("00 - PX2-NRC-1142", "RS232", prjdrv);
		s.addDevice("01 - PX2-PUC-232/IR", "RS232", "sample.dev232");
		s.addDevice("01 - PX2-PUC-232/IR", "IR", "sample.devir");
		// Device keys read node - port: file; the action list tests add commands from these two
		// drivers.
		assertTrue(s.loadDeviceDriver(kRs232Key, "sample.dev232"));
		assertTrue(s.loadDeviceDriver("01 - IR: sample.devir", "sample.devir"));
		// The room must exist on disk before the tree applet can save projector settings into it.
		assertTrue(s.serializeRoomFile(room));
		DeviceDriverTree tree = (DeviceDriverTree) sTreePage.applet();
		tree.selectDeviceDriver(prjdrv);
		// The same 0 that a parsed, valid sample gives.
		assertEquals(0, tree.fParseResult);
		assertTrue(tree.saveProjectorSettingsToRoomFile(room));
	}

	private static void addSwitcher() {
		// Node 2 carries switcher.dev232, which the source, transport and volume tests choose.
		s.loadBusNode("2", "PX2-PUC-232/IR");
		s.addDevice("02 - PX2-PUC-232/IR", "RS232", "switcher.dev232");
		assertTrue(s.loadDeviceDriver("02 - 232: switcher.dev232", "switcher.dev232"));
	}

	@Test
	public void s1RoomFileIsWrittenReadAndCleared() {
		// s1 did not exist, so this creates it; reading s1 later shows it also holds base's
		// projector.
		assertTrue(s.setRoomName("Room 101", "s1"));
		assertTrue(s.roomFileExists("s1"));
		s.clearRoomFileItems();
		assertEquals("", s.getRoomName());
		assertTrue(s.deserializeRoomFile("s1"));
		assertEquals("Room 101", s.getRoomName());
		assertEquals("Acme X100", s.getProjectorName());
		// Clears only the NRC settings: the room name goes, the projector stays.
		assertTrue(s.clearNRC1142Settings("s1"));
		assertTrue(s.deserializeRoomFile("s1"));
		assertEquals("", s.getRoomName());
		assertEquals("Acme X100", s.getProjectorName());
		// Clearing the whole room file leaves an empty device list.
		assertTrue(s.clearRoomFile("s1"));
		assertTrue(s.deserializeRoomFile("s1"));
		assertEquals("", s.getDeviceList());
		// A missing room fails by default; the form with false returns true for it.
		assertFalse(s.deserializeRoomFile("missing"));
		assertTrue(s.deserializeRoomFile("missing", false));
	}

	@Test
	public void s1RoomNamesResolveInsideUserroomsOnly() {
		// A name leaving nrc/userrooms is refused, and no file is written above it.
		assertFalse(s.serializeRoomFile("../outside"));
		assertFalse(new File(TestPage.kRooms.getParentFile(), "outside").exists());
		// The driver exists in the drivers folder, yet reaching it through .. answers false.
		assertFalse(s.roomFileExists("../drivers/sample.dev232"));
		assertTrue(s.roomFileExists("base"));
	}

	@Test
	public void s2BusNodesAndDevices() {
		// Device lines read node;port;driver and node lines index;type, each ended by a newline.
		assertTrue(s.getDeviceList().contains("01 - PX2-PUC-232/IR;IR;sample.devir\n"));
		assertTrue(s.getNodeList().contains("1;PX2-PUC-232/IR\n"));
		assertEquals("sample.dev232", s.getDriverFileName("01", "RS232"));
		assertEquals(kPrjdrv, s.getProjectorDriverName());
		assertEquals("00", s.getBusNodeItemForIndex("0"));
		s.setBusNodesItemForIndex("3", "PX2-PUC-IR-4");
		assertTrue(s.getBusNodeItems().contains("3=PX2-PUC-IR-4\n"));
		// Clears only node 01's IR device; its RS-232 device stays until clearDevicesForNode.
		s.clearDeviceForNodeAndPort("01 - PX2-PUC-232/IR", "IR", "01");
		assertFalse(s.getDeviceList().contains("sample.devir"));
		// Sets node 5 and saves into s2; the lookup then names the new type.
		assertTrue(s.resetBusAddress("5", "05", "PX2-PUC-REL-4", "05 - PX2-PUC-REL-4", "s2"));
		assertEquals("PX2-PUC-REL-4", s.getBusNodeItemForIndex("5"));
		s.addDevice("05 - PX2-PUC-REL-4", "Relay #1", "relay");
		// Clearing by bus address removes the relay device added just before.
		s.clearDevicesForBusAddress("05");
		assertFalse(s.getDeviceList().contains("relay"));
		// Removes both devices of node 01 and blanks its bus node item.
		assertTrue(s.clearDevicesForNode("01"));
		assertFalse(s.getDeviceList().contains("sample.dev232"));
		assertEquals("", s.getBusNodeItemForIndex("1"));
		// State 3 is saved into s2 and comes back after the bus data is cleared and s2 is read
		// again.
		assertTrue(s.setDevicesSetupState(3, "s2"));
		s.clearBusInformation();
		assertEquals("", s.getNodeList());
		assertTrue(s.deserializeRoomFile("s2"));
		assertEquals(3, s.getDevicesSetupState());
		s.clearBusInformation();
		// After clearBusInformation the node list holds only the node added again.
		assertTrue(s.resetBusAddress("5", "05", "PX2-PUC-REL-4", "05 - PX2-PUC-REL-4", "s2"));
		assertEquals("5;PX2-PUC-REL-4\n", s.getNodeList());
	}

	@Test
	public void s3DeviceDriversAreSavedLoadedAndValidated() throws Exception {
		String driver = "RS232-FILE-FMT = 1\nBAUD-RATE = 19200, 8, N, 1\nIO-DOWNTIME = 10m\nRSCODE['ON'] = \"'ON',$0D\"\n";
		assertEquals("OK", s.saveDeviceDriverFile("s3.dev232", driver));
		// The saved file reads back as exactly the same text.
		assertEquals(driver, s.getDriverFileContents("s3.dev232"));
		// A name with .. is refused with FAILED.
		assertEquals("FAILED", s.saveDeviceDriverFile("../s3.dev232", driver));
		// Node 03 has no device in the room, yet the driver loads under that key and answers for
		// 03 and 232.
		assertTrue(s.loadDeviceDriver("03 - 232: s3.dev232", "s3.dev232"));
		assertEquals("ON\n", s.getDriverCommands("03", "232"));
		// IR commands come in file order.
		assertEquals("POWER\nVOL+\nINPUT HDMI\n", s.getDriverCommands("01", "IR"));
		// An empty answer means valid; an invalid code gets non-empty text.
		assertEquals("", s.validateIrKeyCode("$01,$12,&CODA,$21"));
		assertFalse("".equals(s.validateIrKeyCode("$0G")));
		assertEquals("", s.validateRs232Command("'PWR',$0D"));
		TestPage.clear();
		s.printDeviceDriverArray("base");
		assertNotNull(TestPage.waitFor("*** RS232 driver file " + kRs232Key, 0));
		// Once the driver arrays are cleared, no commands are found for node 01 though the room
		// still lists its devices.
		s.clearDriverArrays();
		assertEquals("", s.getDriverCommands("01", "IR"));
	}

	@Test
	public void s4ProjectorValuesInTheRoom() {
		// Values of a projector array joined by the given separator; an unknown key gives null.
		assertEquals("9600,8,N,1", s.getProjectorDriverArrayElements("PROJ-BAUD-RATE", ",", "base"));
		assertEquals("HDMI1;VGA;", s.getProjectorInputs());
		// Both setters write into room s4, and reading s4 back shows the new name and inputs.
		assertTrue(s.setDeviceDriverArrayElement("PROJ-NAME", "Acme Y", "s4"));
		assertTrue(s.setProjectorInputs("VGA;", "s4"));
		s.setProjDriverName("Acme Y RS-232");
		assertEquals("Acme Y RS-232", s.getStringItemForIndex("26"));
		assertTrue(s.deserializeRoomFile("s4"));
		assertEquals("Acme Y", s.getProjectorName());
		assertEquals("VGA;", s.getProjectorInputs());
		assertNull(s.getProjectorDriverArrayElements("NO-SUCH-KEY", ",", "s4"));
	}

	@Test
	public void s5ActionListsByHand() {
		assertTrue(s.addActionListEntry(203, 0, "01", "00", "RS232", "RS232", "POWER ON", true, false, 1, 0));
		assertTrue(s.addActionListEntry(203, 0, "01", "01", "IR", "IR", "POWER", false, false, 0, 0));
		assertTrue(s.addActionListEntry(203, 0, "00", "00", "RS232", "RS232", "PowerOn", false, false, 1, 0));
		assertTrue(s.addSystemEventActionListEntry(203, 0, 201, "", 0));
		// NO SUCH is not a command of sample.dev232, so this add fails and the list holds four
		// entries.
		assertFalse(s.addActionListEntry(203, 0, "01", "00", "RS232", "RS232", "NO SUCH", false, false, 1, 0));
		assertEquals(4, s.getActionListItemCount());
		assertEquals(4, s.getActionListItemCount(4));
		assertTrue(s.hasActionListEntriesForButtonNumber(203));
		// Device names are driver file names without extension.
		assertEquals("sample|POWER ON\nsample|POWER\nProj X100(Rev1)|PowerOn\nTrigger|EV_OFF_AUTOMATION",
				s.getPrettyPrintActionListEntries(203));
		assertEquals("1|01|00|true|0|false|1|POWER ON\n2|01|01|false|0|false|0|POWER\n"
				+ "3|00|00|false|0|false|1|PowerOn\n4|||false|0|false|0|EV_OFF_AUTOMATION",
				s.getEditActionListInformation(203));
		s.clearWhileHeldItems();
		assertTrue(s.validateWhileHeldItems(203));
		// This clear empties the list, so every entry added above counts under creator 4.
		s.clearActionListEntriesForCreator(4);
		assertEquals(0, s.getActionListItemCount());
		s.clearRoomFileItems();
		s.clearWhileHeldItems();
		assertEquals(0, s.getActionListItemCount());
	}

	@Test
	public void s5MoveAndRemoveRenumberTheList() {
		for (String cmd : new String[] {"POWER ON", "POWER OFF", "VOLUME"})
			assertTrue(s.addActionListEntry(7, 0, "01", "00", "RS232", "RS232", cmd, false, false, 1, 0));
		// Starting from POWER ON, POWER OFF, VOLUME: moving 3 up gives POWER ON, VOLUME, POWER
		// OFF; moving 1 down gives VOLUME, POWER ON, POWER OFF; moving 1 up leaves the top entry
		// in place.
		s.moveActionListEntryUp(7, 3);
		s.moveActionListEntryDown(7, 1);
		s.moveActionListEntryUp(7, 1);
		assertEquals("1|01|00|false|0|false|1|VOLUME\n2|01|00|false|0|false|1|POWER ON\n3|01|00|false|0|false|1|POWER OFF",
				s.getEditActionListInformation(7));
		// Removing position 2 drops POWER ON and renumbers POWER OFF to 2.
		s.removeActionListEntry(7, 2);
		assertEquals("1|01|00|false|0|false|1|VOLUME\n2|01|00|false|0|false|1|POWER OFF",
				s.getEditActionListInformation(7));
		assertTrue(s.clearActionListEntries(7, "s5"));
		assertFalse(s.hasActionListEntriesForButtonNumber(7));
	}

	@Test
	public void s5WhileHeldIsValidOnTheLastItemOnly() {
		assertTrue(s.addActionListEntry(9, 0, "01", "00", "RS232", "RS232", "POWER ON", false, false, 1, 0));
		// The while-held flag sits on the second and last entry, which is valid.
		assertTrue(s.addActionListEntry(9, 0, "01", "00", "RS232", "RS232", "POWER OFF", true, false, 1, 0));
		assertTrue(s.validateWhileHeldItems(9));
		// Moving the first entry down puts the while-held entry first, which is not valid.
		s.moveActionListEntryDown(9, 1);
		assertFalse(s.validateWhileHeldItems(9));
		s.clearWhileHeldItems();
		assertTrue(s.validateWhileHeldItems(9));
	}

	@Test
	public void s5UpdateDropsEntriesWhoseCommandLeftTheDriver() throws Exception {
		assertTrue(s.addActionListEntry(10, 0, "01", "00", "RS232", "RS232", "POWER ON", false, false, 1, 0));
		assertTrue(s.addActionListEntry(10, 0, "01", "00", "RS232", "RS232", "VOLUME", false, false, 1, 0));
		assertTrue(s.addActionListEntry(11, 0, "01", "01", "IR", "IR", "POWER", false, false, 1, 0));
		String driver = new String(Files.readAllBytes(new File(TestPage.kDrivers, "sample.dev232").toPath()));
		// A copy of sample.dev232 with VOLUME renamed VOL, so that command leaves the driver.
		assertEquals("OK", s.saveDeviceDriverFile("s5.dev232", driver.replace("RSCODE['VOLUME']", "RSCODE['VOL']")));
		// The new driver takes node 01's RS-232 port, where both button 10 entries point.
		s.addDevice("01 - PX2-PUC-232/IR", "RS232", "s5.dev232");
		assertTrue(s.loadDeviceDriver("01 - 232: s5.dev232", "s5.dev232"));
		s.updateActionListEntries();
		// Only POWER ON stays on button 10, and button 11's IR entry is kept because its driver
		// did not change.
		assertEquals("1|01|00|false|0|false|1|POWER ON", s.getEditActionListInformation(10));
		assertTrue(s.hasActionListEntriesForButtonNumber(11));
		assertTrue(s.clearActionListEntries(10, 11, "s5"));
		assertEquals(0, s.getActionListItemCount());
	}

	@Test
	public void s6ProjectorDefaults() {
		// Entries come from the projector values saved into base: PowerOn's STX,'PON',ETX appears
		// as 02,'PON',03.
		assertTrue(s.createProjectorActionListItems());
		assertTrue(s.setHiddenFunctions());
		assertTrue(s.setPowerPollParms());
		assertTrue(s.setProjectorTimingParms());
		s.setSelectedPowerSenseOption("RS232Poll");
		assertTrue(s.setInactivityTimerSettings("3600", true));
		String lines = s.getActionListEntries();
		// Node and port fields common to the projector's entries.
		String link = "NODE=00,PORT=00,BAUD=03,NBIT=00,PAIR=00,SBIT=00";
		assertTrue(lines, lines.contains("ACT2[00]=\"02,'PON',03\"," + link + ",REPS=01,IODN=03,WAIT=00,WHIL=1\n"));
		assertTrue(lines, lines.contains("ACT2[02]=\"02,'POF',03\"," + link));
		// DEFAULT-HID-FUNCT[1] is _TCM_NE(MENU), event 15
		assertTrue(lines, lines.contains("ACT2[15]=\"02,'AMT:1',03\"," + link));
		// The power-poll entry exists only while poll parameters are set; clearPowerPollParms
		// removes it.
		assertTrue(lines, lines.contains("ACT2[D5]=\"02,'QPW',03\"," + link + ",IODN=03,WAIT=00\n"));
		// Byte 00 follows the power-sense option: 01 for RS232Poll, 02 for Sensor.
		assertEquals("01", s.getByteItemForIndex("00"));
		assertEquals("RS232Poll", s.getSelectedPowerSenseOption());
		assertEquals("03", s.getByteItemForIndex("01"));
		assertEquals("FF", s.getByteItemForIndex("03"));
		// The poll match text from POWER-POLL-MATCH-BYTES, quoted.
		assertEquals("'PWR=01'", s.getStringItemForIndex("01"));
		assertEquals("0064", s.getWordItemForIndex("00"));
		assertEquals("0032", s.getWordItemForIndex("02"));
		assertEquals("0258", s.getWordItemForIndex("05"));
		assertEquals("012C", s.getWordItemForIndex("0A"));
		// The 3600 passed to setInactivityTimerSettings, as four hex digits: 0x0E10 = 3600.
		assertEquals("0E10", s.getWordItemForIndex("06"));
		assertEquals("1", s.getFlagItemForIndex("09"));
		s.setSelectedPowerSenseOption("Sensor");
		assertEquals("02", s.getByteItemForIndex("00"));
		s.clearPowerPollParms();
		// Clearing poll parameters empties word 00.
		assertEquals("", s.getWordItemForIndex("00"));
		assertFalse(s.getActionListEntries().contains("ACT2[D5]"));
	}

	@Test
	public void s7ScreenAndLiftRelays() {
		// Ports 02 and 03 become the screen up and down relays, shown as ACTR lines with those
		// ports.
		assertTrue(s.createRelayActionListItems("02", "Relay #1", "03", "Relay #2", false, 1));
		assertEquals("(0) Relay Scrn Up|OPEN\n(0) Relay Scrn Dn|OPEN\n(0) Relay Scrn Up|CLOSE\n(0) Relay Scrn Up|OPEN",
				s.getPrettyPrintActionListEntries(5));
		String lines = s.getActionListEntries();
		assertTrue(lines, lines.startsWith("ACTR[05]=00,NODE=00,PORT=02,WAIT=00\nACTR[05]=00,NODE=00,PORT=03,WAIT=00\n"
				+ "ACTR[05]=01,NODE=00,PORT=02,WAIT=0A\n"));
		assertTrue(lines, lines.contains("ACTR[C9]=01,NODE=00,PORT=02,WAIT=0A\n"));
		// Both relay selections are saved with s7 and must survive clearRoomFileItems and a fresh
		// read.
		s.setSelectScreenRelays(true);
		s.setSelectLiftRelays(true);
		assertTrue(s.serializeRoomFile("s7"));
		s.clearRoomFileItems();
		assertTrue(s.deserializeRoomFile("s7"));
		assertTrue(s.getSelectScreenRelays());
		assertTrue(s.getSelectLiftRelays());
		s.resetActionListItems();
		assertTrue(s.createRelayActionListItems("02", "Relay #1", "03", "Relay #2", true, 2));
		assertEquals(8, s.getActionListItemCount(2));
	}

	@Test
	public void s8SourceSelection() {
		addSwitcher();
		// sample.dev232 has commands without CATEGORY; they are no switcher's
		assertEquals("02 - 232: switcher.dev232\n", s.getSwitcherDevices());
		String device = "02 - 232: switcher.dev232";
		// The answer is the selected index, then the choices from no action on; 0 means no action.
		assertEquals("0\nno action\nIN1\nIN2\n", s.getSwitcherCommandsAndSelection(device, 1));
		assertTrue(s.createSwitcherActionList(device, "IN2", 1));
		assertEquals("2\nno action\nIN1\nIN2\n", s.getSwitcherCommandsAndSelection(device, 1));
		assertTrue(s.createProjectorSelectionActionList("VGA", 2));
		// An empty device means the projector's own inputs, where VGA is index 2.
		assertEquals("2\nno action\nHDMI1\nVGA\n", s.getSwitcherCommandsAndSelection("", 2));
		String lines = s.getActionListEntries();
		assertTrue(lines, lines.contains("ACT2[08]=\"'IN2',0D\",NODE=02,PORT=00,BAUD=05,"));
		assertTrue(lines, lines.contains("ACT2[09]=\"02,'IIS:RG1',03\",NODE=00,PORT=00,"));
		// Choosing no action removes the switcher entry and resets the index to 0.
		assertTrue(s.createSwitcherActionList(device, "no action", 1));
		assertEquals("0\nno action\nIN1\nIN2\n", s.getSwitcherCommandsAndSelection(device, 1));
		// an input listed twice is cleared once, and the entry before it stays
		assertTrue(s.createSwitcherActionList(device, "IN2", 1));
		assertTrue(s.setProjectorInputs("HDMI1;VGA;VGA;", "s8"));
		assertTrue(s.createProjectorSelectionActionList("HDMI1", 2));
		assertEquals("2\nno action\nIN1\nIN2\n", s.getSwitcherCommandsAndSelection(device, 1));
	}

	@Test
	public void s9TransportBanks() {
		addSwitcher();
		String device = "02 - 232: switcher.dev232";
		// The selected index, then none and each transport device; 0 selects none.
		assertEquals("0\nnone\n" + device + "\n", s.getTransportDevicesAndSelection(1));
		assertTrue(s.createTcmActionListItems(device, 1));
		assertEquals("1\nnone\n" + device + "\n", s.getTransportDevicesAndSelection(1));
		String lines = s.getActionListEntries();
		assertTrue(lines, lines.contains("ACT2[30]=\"'PLAY',0D\",NODE=02,PORT=00,"));
		assertTrue(lines, lines.contains("ACT2[33]=\"'STOP',0D\",NODE=02,PORT=00,"));
		// Clearing one TCM key leaves the device partly assigned, adding a (Partial) choice that
		// becomes the selection.
		assertTrue(s.clearActionListEntries("_TCM_STOP", 1, "s9"));
		// only TCM keys move with the bank: VUP stays event 3
		assertTrue(s.addActionListEntry(3, 0, "01", "00", "RS232", "RS232", "POWER ON", false, false, 1, 0));
		assertTrue(s.clearActionListEntries("VUP", 1, "s9"));
		assertFalse(s.hasActionListEntriesForButtonNumber(3));
		assertEquals("2\nnone\n" + device + "\n(Partial) " + device + "\n", s.getTransportDevicesAndSelection(1));
		// none removes every transport entry.
		assertTrue(s.createTcmActionListItems("none", 1));
		assertEquals(0, s.getActionListItemCount());
		// A node number above 09, written in hex.
		String hexNode = "0B - 232: switcher.dev232";
		s.addDevice("0B - PX2-PUC-232/IR", "RS232", "switcher.dev232");
		assertTrue(s.loadDeviceDriver(hexNode, "switcher.dev232"));
		assertTrue(s.createTcmActionListItems(hexNode, 2));
		String[] answer = s.getTransportDevicesAndSelection(2).split("\n");
		// The first line indexes the choices that follow, so answer[index + 1] is the selected
		// device.
		assertEquals(hexNode, answer[Integer.parseInt(answer[0]) + 1]);
	}

	@Test
	public void s10Volume() {
		// An empty device means the projector, whose VolSet line appears as ACT2[D4] once absolute
		// volume is set.
		assertTrue(s.hasVolumeControlCommands(""));
		assertTrue(s.createVolumeActionListItems(""));
		assertEquals("", s.getVolumeControlDevice());
		assertTrue(s.setVolumeAbsoluteItems());
		assertEquals("0A", s.getByteItemForIndex("08"));
		assertEquals("64", s.getByteItemForIndex("0A"));
		assertTrue(s.getActionListEntries().contains("ACT2[D4]=\"02,'AVL:',1B,46,05,00,00,'%03d',00,03\""));
		addSwitcher();
		String device = "02 - 232: switcher.dev232";
		assertTrue(s.hasVolumeControlCommands(device));
		// sample.dev232 is not accepted as a volume device, while the switcher is.
		assertFalse(s.hasVolumeControlCommands(kRs232Key));
		assertTrue(s.createVolumeActionListItems(device));
		assertEquals(device, s.getVolumeControlDevice());
		String lines = s.getActionListEntries();
		// With the switcher chosen, its V+ and V- take events 03 and 04, and the projector's D4
		// entry is gone.
		assertTrue(lines, lines.startsWith("ACT2[03]=\"'V+',0D\",NODE=02,") && lines.contains("ACT2[04]=\"'V-',0D\""));
		assertFalse(lines, lines.contains("ACT2[D4]"));
	}

	@Test
	public void s11NrcConfigText() throws Exception {
		// One RS-232, one IR, one relay and one system event entry; the expected text keeps the
		// order they were added, with a DELY line after the relay.
		assertTrue(s.addActionListEntry(0, 0, "01", "00", "RS232", "RS232", "POWER OFF", false, false, 2, 5));
		assertTrue(s.addActionListEntry(1, 0, "01", "01", "IR", "IR", "POWER", false, true, 0, 0));
		assertTrue(s.addActionListEntry(1, 0, "00", "02", "RELAY", "RELAY", "CLOSE", false, false, 0, 300));
		assertTrue(s.addSystemEventActionListEntry(1, 0, 200, "", 0));
		assertEquals("ACT2[00]=\"'PWR OFF',0D,1B,44,11,'PWR OFF',0D\",NODE=01,PORT=00,BAUD=03,NBIT=00,PAIR=00,"
				+ "SBIT=00,REPS=02,IODN=01,WAIT=05\n"
				+ "ACTI[01]=\"01,12,12,21,12,01,23\",CODA=05,NODE=01,PORT=01,REPS=00,CARR=8394,IRDT=\"15F9,0AFC,"
				+ "015E,0420,0000,0000,0000,0000,0000,0000,0000,0000,0000,0000,0000,0000\",STOP=1,WAIT=00\n"
				+ "ACTR[01]=01,NODE=00,PORT=02,WAIT=FF\nDELY[01]=2D\n"
				+ "ACTE[01]=C8,WAIT=00\n", s.getActionListEntries());
		// Each setter is read back through its getter, as index=value lines.
		s.setWebviewItemForIndex("0101", "01 sample.devir");
		s.setWordItemForIndex("0B", "0010");
		s.setFlagItemForIndex("01", "1");
		s.setByteItemForIndex("04", "7F");
		s.setStringItemForIndex("02", "x");
		assertEquals("0101=01 sample.devir\n", s.getWebviewItems());
		assertEquals("01 sample.devir", s.getWebviewItemForIndex("0101"));
		assertTrue(s.getWordItems().contains("0B=0010\n") && s.getFlagItems().contains("01=1\n")
				&& s.getByteItems().contains("04=7F\n") && s.getStringItems().contains("02=x\n"));
		// an IO downtime of 10 s is more than IODN holds: it is clamped to FF
		assertEquals("ACT2[00]=\"'PWR',0D\",NODE=01,PORT=00,BAUD=03,NBIT=00,PAIR=00,SBIT=00,REPS=02,IODN=FF,WAIT=00",
				s.formatRs232Command("'PWR',$0D", 1, 0, 9600, 8, "N", "1", 10.0f, 2));
		// Carrier 38.0 and a two-value delay table; the unused slots are padded with 0000 to
		// sixteen values.
		assertEquals("ACTI[00]=\"01,12,21\",CODA=02,NODE=01,PORT=01,REPS=02,CARR=8394,IRDT=\"15F9,0AFC,0000,0000,"
				+ "0000,0000,0000,0000,0000,0000,0000,0000,0000,0000,0000,0000\",WAIT=00,WHIL=1",
				s.formatIRCommand("$01,$12,&CODA,$21", 1, 1, 2, 38.0f, "9000u,4500u", true));
		// A config file in the rooms folder, whose text comes back unchanged.
		File config = new File(TestPage.kRooms, "nrc_cfg.txt");
		Files.write(config.toPath(), "ACTE[01]=C8\n".getBytes());
		assertEquals("ACTE[01]=C8\n", s.getNrcConfigFileContents(config.getPath()));
		TestPage.clear();
		s.printNRC1142Items();
		// The printout is expected to include the word item set above.
		assertNotNull(TestPage.waitFor("0B=0010", 0));
	}

	@Test
	public void s11ProjectorThatCancelsDowntimeOnReceive() {
		// Builds a separate room from the cancel variant; base() restores base for the next test.
		makeRoom("cancel", "Cancel(Rev1).prjdrv");
		assertTrue(s.deserializeRoomFile("cancel"));
		s.resetActionListItems();
		assertTrue(s.createProjectorActionListItems());
		// CANC=1 sits between IODN and WAIT, while s6's entry for the same command has none.
		assertTrue(s.getActionListEntries().startsWith("ACT2[00]=\"02,'PON',03\",NODE=00,PORT=00,BAUD=03,NBIT=00,"
				+ "PAIR=00,SBIT=00,REPS=01,IODN=03,CANC=1,WAIT=00,WHIL=1\n"));
	}

	@Test
	public void s12RoomTemplate() throws Exception {
		assertTrue(s.createProjectorActionListItems());
		assertTrue(s.addActionListEntry(1, 0, "01", "01", "IR", "IR", "POWER", false, false, 3, 15));
		assertTrue(s.serializeRoomFile("s12"));
		// Converting also writes s12.txt, a fixed-width dump with CRLF line ends, which the next
		// asserts read.
		assertTrue(s.convertRoomFileToTemplate("s12", ".nrctpl"));
		String dump = new String(Files.readAllBytes(new File(TestPage.kRooms, "s12.txt").toPath()));
		assertTrue(dump, dump.contains("\r\nON                       1      00     00     " + kPrjdrv));
		assertTrue(dump, dump.contains("\r\nTOGGLE                   1      01     01     "));
		// The row of the IR entry added with 3 and 15 is expected to end in 3 and 1.5.
		assertTrue(dump, dump.contains("3                   1.5       \r\n"));
		assertTrue(s.roomFileExists("s12.nrctpl"));
		// The template keeps the projector but no action list entries.
		assertTrue(s.deserializeRoomFile("s12.nrctpl"));
		assertEquals(0, s.getActionListItemCount());
		assertEquals("Acme X100", s.getProjectorName());
		// an entry whose device is gone has no NRC line, and still gets its row
		assertTrue(s.deserializeRoomFile("base"));
		assertTrue(s.addActionListEntry(8, 0, "01", "00", "RS232", "RS232", "POWER ON", false, false, 1, 0));
		// Removing node 01's devices leaves the POWER ON entry added just before without its
		// device.
		assertTrue(s.clearDevicesForNode("01"));
		assertTrue(s.serializeRoomFile("s12b"));
		assertTrue(s.convertRoomFileToTemplate("s12b", ".nrctpl"));
		assertTrue(new String(Files.readAllBytes(new File(TestPage.kRooms, "s12b.txt").toPath())).contains("\r\nSEL1 "));
	}

	@Test
	public void s13FirmwareList() throws Exception {
		// Only names are listed, so empty files are enough.
		for (String name : new String[] {"WV08010203.zip", "FW08010203.fw", "FW09010203.fw", "FW0A010203.fw", "FW0A.fw"})
			new File(TestPage.kFirmware, name).createNewFile();
		String nrc = s.getFirmwareUpdateFiles(0), puck = s.getFirmwareUpdateFiles(2);
		// Kind 0 lists the WV zip and no .fw; kind 2 lists FW0A010203.fw but neither the short
		// FW0A.fw nor the FW09 file that kind 1 lists.
		assertTrue(nrc, nrc.contains("WV08010203.zip\n") && !nrc.contains(".fw"));
		assertTrue(s.getFirmwareUpdateFiles(1).contains("FW09010203.fw\n"));
		assertTrue(puck, puck.contains("FW0A010203.fw\n") && !puck.contains("FW0A.fw") && !puck.contains("FW09"));
	}
}
