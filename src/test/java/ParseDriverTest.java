/*
 * Runs the device and projector driver parsers directly on the sample files and on small
 * hand-written variants, then compares the parsed tables as text. device and parsed write the text
 * into the folder the parser reads and parse it from there; projector also requires isDriverValid
 * to return 0. pairs flattens a table or a code vector into one line, so a whole structure is
 * checked with one assertEquals. The tests cover the samples, statement syntax edge cases,
 * continuation chains, flag handling and validity results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.ParseDeviceDriver;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.parse.TypeValueClass;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver parsers, called as SerializationApplet.loadDeviceDriver and
 * DeviceDriverTree.parseSelectedDriverFile call them, on the files in their folders.
 */
public class ParseDriverTest {

	@BeforeClass
	public static void folders() {
		// Runs once, before these tests write into the driver folders.
		TestPage.clear();
	}

	static String sample(String name) throws Exception {
		// Reads a classpath resource as UTF-8 text; the name needs its leading slash.
		return new String(Files.readAllBytes(Paths.get(ParseDriverTest.class.getResource(name).toURI())), "UTF-8");
	}

	/** Writes text as the device driver name and loads it as loadDeviceDriver does: its values, or null if that fails. */
	static KeyValueClass[] device(String name, String text) throws Exception {
		// Calls with the same name overwrite the same file, so reused names never see earlier
		// text.
		File file = new File(TestPage.kDrivers, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		// The key is only used to find the result again below, so its 232 part stays even for
		// .devir files.
		String key = "01 - 232: " + name;
		ParseDeviceDriver parser = new ParseDeviceDriver();
		// A failed parse returns null, which the syntax tests assert.
		if (!parser.readAndParseDriverFile(key, file.getPath()))
			return null;
		// The extension picks the table: IR drivers for .devir, RS-232 drivers otherwise.
		Hashtable drivers = name.endsWith(".devir") ? parser.getIrDrivers() : parser.getRs232Drivers();
		return (KeyValueClass[]) drivers.get(key);
	}

	/** Writes text as a projector driver and parses it as parseSelectedDriverFile does; it must validate. */
	static KeyValueClass[] projector(String text) throws Exception {
		ParseProjectorDriver parser = parsed(text);
		assertEquals(0, parser.isDriverValid());
		return parser.getDriverValues();
	}

	/** Writes text as a projector driver and reads it as parseSelectedDriverFile does; the parser, to validate. */
	static ParseProjectorDriver parsed(String text) throws Exception {
		// All projector variants share test.prjdrv, and each call overwrites it.
		File file = new File(TestPage.kProjDrivers, "test.prjdrv");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		ParseProjectorDriver parser = new ParseProjectorDriver();
		// Reading must succeed even for drivers the validity tests expect to reject; the rejection
		// shows only through isDriverValid.
		assertTrue(parser.readAndParsePrjdrvFile(file.getPath()));
		return parser;
	}

	/** Each pair as key=value, a nested table as {} and a code list as [type:value ...]. */
	static String pairs(Object values) {
		StringBuilder text = new StringBuilder();
		// Takes a KeyValueClass or a Vector, and any other type fails the cast. A pair RSCODE
		// holding a Vector of two TypeValueClass items renders as RSCODE=[1:ON 10:0D], while a
		// KeyValueClass value renders only as {}, so nested tables are checked by fetching them
		// with getValue.
		for (Object item : values instanceof KeyValueClass ? ((KeyValueClass) values).getKeyValuePairs() : (Vector) values) {
			// One space between items, none before the first.
			text.append(text.length() > 0 ? " " : "");
			if (item instanceof TypeValueClass)
				text.append(((TypeValueClass) item).type + ":" + ((TypeValueClass) item).value);
			else {
				Object value = ((KeyValuePair) item).value;
				// Vectors recurse and stay bracketed; other values use toString, which is why
				// floats read like 5000.0.
				text.append(((KeyValuePair) item).key + "=" + (value instanceof KeyValueClass ? "{}"
						: value instanceof Vector ? "[" + pairs(value) + "]" : value));
			}
		}
		return text.toString();
	}

	@Test
	public void cleanDev232() throws Exception {
		KeyValueClass[] values = device("sample.dev232", sample("/sample.dev232"));
		// ParseDeviceDriver constants index the returned array of tables.
		assertEquals("1=9600 2=8 3=N 4=1", pairs(values[ParseDeviceDriver.kRs232BaudRate]));
		assertEquals("1=0 2=100 3=10", pairs(values[ParseDeviceDriver.kRs232Volume]));
		// An empty key before '=' marks a table with a single value.
		assertEquals("=50000.0", pairs(values[ParseDeviceDriver.kRs232InterCode]));
		KeyValueClass codes = values[ParseDeviceDriver.kRs232RsCode];
		// The command names, in file order.
		assertEquals("POWER ON={} POWER OFF={} INPUT HDMI1={} VOLUME={} VOLUME FMT={} CKSUM TEST={}", pairs(codes));
		assertEquals("RSCODE=[1:PWR OFF 3:13 11:500000.0 1:PWR OFF 10:0D] REPEATS=2 CATEGORY=Power", pairs(codes.getValue("POWER OFF")));
		assertEquals("RSCODE=[1:VOL= 22:VOL,'%03d',1 10:0D]", pairs(codes.getValue("VOLUME FMT")));
		assertEquals("RSCODE=[15:&CKSTART 10:A0 10:01 10:00 16:&CKSUM1]", pairs(codes.getValue("CKSUM TEST")));
	}

	@Test
	public void cleanDevir() throws Exception {
		KeyValueClass[] values = device("sample.devir", sample("/sample.devir"));
		assertEquals("=1", pairs(values[ParseDeviceDriver.kIrFileFmt]));
		KeyValueClass codes = values[ParseDeviceDriver.kIrLirCode];
		assertEquals("POWER={} VOL+={} INPUT HDMI={}", pairs(codes));
		assertEquals("LIRCODE=[10:01 10:12 10:12 10:21 10:12 14:&CODA 10:01 10:23] CARRIER=38 "
				+ "DELAYTABLE=9000u,4500u,560u,1690u IS-SINGLESHOT=TRUE", pairs(codes.getValue("POWER")));
		assertEquals("LIRCODE=[10:01 10:12 10:21 10:21 14:&CODA 10:01] CARRIER=38 "
				+ "DELAYTABLE=9000u,4500u,560u,1690u MINREPEATS=2 CATEGORY=Audio", pairs(codes.getValue("VOL+")));
		assertEquals("LIRCODE=[2:0101100111] CARRIER=36 REPEATS=3", pairs(codes.getValue("INPUT HDMI")));
	}

	@Test
	public void cleanPrjdrv() throws Exception {
		// projector has already asserted that the driver is valid.
		KeyValueClass[] values = projector(sample("/sample.prjdrv"));
		assertEquals("1=9600 2=8 3=N 4=1", pairs(values[ParseProjectorDriver.kBaudRate]));
		assertEquals("=26.0", pairs(values[ParseProjectorDriver.kCarrierPeriod]));
		assertEquals("ON=PowerOn OFF=PowerOff VUP=VolSet VDN=VolSet POLL=PowerPoll", pairs(values[ParseProjectorDriver.kDefaultCoreFunct]));
		assertEquals("1=HDMI1 2=VGA", pairs(values[ParseProjectorDriver.kRoomSelection]));
		assertEquals("1=Mute", pairs(values[ParseProjectorDriver.kRoomHidFunct]));
		assertEquals("1=None 2=Sensor 3=RS232Poll", pairs(values[ParseProjectorDriver.kPowerSenseOpt]));
		assertEquals("1=None", pairs(values[ParseProjectorDriver.kRoomPowerSenseOptSelected]));
		assertEquals("POWER-POLL-MATCH-BYTES=[1:PWR=01]", pairs(values[ParseProjectorDriver.kPowerPollMatchString]));
		KeyValueClass codes = values[ParseProjectorDriver.kRSCodes];
		assertEquals("PowerOn={} PowerOff={} PowerPoll={} VolSet={} HDMI1={} VGA={} Mute={}", pairs(codes));
		assertEquals("RSCODE=[10:02 1:PON 10:03]", pairs(codes.getValue("PowerOn")));
		assertEquals("RSCODE=[10:02 1:AVL: 22:VOL,'%03d' 10:03]", pairs(codes.getValue("VolSet")));
		// The input command carries IS-SELECTION.
		assertEquals("RSCODE=[10:02 1:IIS:HD1 10:03] IS-SELECTION=TRUE", pairs(codes.getValue("HDMI1")));
		// D9000u opens a byte (slot 2) that d4500u closes (slot 3); each bit is pair 0 (560u, 560u) or 1 (560u, 1690u)
		assertEquals("IRCODE=[3:35" + "00000000111111110000001011111101".replaceAll("(.)", " 3:$1") + " 14:] "
				+ "IS-HIDDEN=TRUE DELAYTABLE=560.0u,1690.0u,9000.0u,4500.0u",
				pairs(values[ParseProjectorDriver.kIRCodes].getValue("IrPower")));
	}

	@Test
	public void lastStatementWithoutNewlineIsParsed() throws Exception {
		// The text ends right after REPEATS = 2, with no final newline.
		KeyValueClass[] values = device("eof.dev232", "RS232-FILE-FMT = 1\nRSCODE['On'] = \"'ON'\", REPEATS = 2");
		assertEquals("RSCODE=[1:ON] REPEATS=2", pairs(values[ParseDeviceDriver.kRs232RsCode].getValue("On")));
	}

	@Test
	public void repeatsMustBeANumber() throws Exception {
		// A non-numeric REPEATS fails the whole parse.
		assertNull(device("repeats.dev232", "RS232-FILE-FMT = 1\nRSCODE['On'] = \"'ON'\", REPEATS = abc\n"));
	}

	@Test
	public void aValuedFlagWithoutItsValueIsAParseError() throws Exception {
		// Two forms, a flag with no '=' and an '=' with nothing after it, and both must fail.
		assertNull(device("flag.dev232", "RS232-FILE-FMT = 1\nRSCODE['On'] = \"'ON'\", REPEATS\n"));
		assertNull(device("flag.dev232", "RS232-FILE-FMT = 1\nRSCODE['On'] = \"'ON'\", CATEGORY =\n"));
	}

	@Test
	public void rawDelaysAreUsedAsDelays() throws Exception {
		// Both R and r are read as raw delays; the expected items show 5m as 5000.0 and 2u as 2.0.
		KeyValueClass[] values = device("raw.dev232", "RS232-FILE-FMT = 1\nRSCODE['On'] = \"'ON',R5m,r2u\"\n");
		assertEquals("RSCODE=[1:ON 11:5000.0 11:2.0]", pairs(values[ParseDeviceDriver.kRs232RsCode].getValue("On")));
	}

	@Test
	public void eachParseClosesItsFile() throws Exception {
		// Counts this process's open descriptors through /proc/self/fd, which exists on Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			device("sample.dev232", sample("/sample.dev232"));
		// Twenty parses that each left a file open would add 20, above the margin of 10 kept for
		// descriptors the JVM opens meanwhile.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void missingPowerSenseOptionsAreAddedUnderNewKeys() throws Exception {
		String declared = "POWER-SENSE-OPTIONS = None, Sensor, RS232Poll";
		String text = sample("/sample.prjdrv");
		// Declaring only RS232Poll keeps it as key 1 and appends None and Sensor as keys 2 and 3.
		assertEquals("1=RS232Poll 2=None 3=Sensor", pairs(projector(text.replace(declared, "POWER-SENSE-OPTIONS = RS232Poll"))[ParseProjectorDriver.kPowerSenseOpt]));
		// With the declaration removed, only None and Sensor are added.
		assertEquals("1=None 2=Sensor", pairs(projector(text.replace(declared, ""))[ParseProjectorDriver.kPowerSenseOpt]));
	}

	@Test
	public void selectionAndHiddenIrCodesGetTheirFlagOnce() throws Exception {
		// In1 is flagged in its own statement and again through DEFAULT-SELECTION[3]; In2 only
		// through DEFAULT-SELECTION[4]; IrPower, already hidden, is listed again in
		// DEFAULT-HID-FUNCT[2].
		KeyValueClass codes = projector(sample("/sample.prjdrv") + "IRCODE['In1'] = \"%01\", IS-SELECTION\nIRCODE['In2'] = \"%10\"\n"
				+ "DEFAULT-SELECTION[3] = 'In1'\nDEFAULT-SELECTION[4] = 'In2'\nDEFAULT-HID-FUNCT[2] = 'IrPower'\n")[ParseProjectorDriver.kIRCodes];
		assertEquals("IRCODE=[3:0 3:1] IS-SELECTION=TRUE DELAYTABLE=560.0u,1690.0u", pairs(codes.getValue("In1")));
		// A flag added from DEFAULT-SELECTION is stored as lower-case true, unlike the TRUE parsed
		// from the file.
		assertEquals("IRCODE=[3:1 3:0] IS-SELECTION=true DELAYTABLE=560.0u,1690.0u", pairs(codes.getValue("In2")));
		// A single IS-HIDDEN, though IrPower is hidden twice.
		assertTrue(pairs(codes.getValue("IrPower")).endsWith("14:] IS-HIDDEN=TRUE DELAYTABLE=560.0u,1690.0u,9000.0u,4500.0u"));
	}

	@Test
	public void continuationsAreReadFromTheCodesOwnTable() throws Exception {
		String powerOn = "RSCODE['PowerOn'] = \"STX,'PON',ETX\"";
		// IrOn continues to IrPower and PowerOn to PowerPoll, each to be looked up in its own code
		// table.
		KeyValueClass[] values = projector(sample("/sample.prjdrv").replace(powerOn,
				"IRCODE['IrOn'] = \"%0\", IS-HIDDEN, CONTINUE = 'IrPower'\n" + powerOn + ", CONTINUE = 'PowerPoll'"));
		// PowerPoll's items follow PowerOn's own.
		assertEquals("RSCODE=[10:02 1:PON 10:03 10:02 1:QPW 10:03] CONTINUE=PowerPoll", pairs(values[ParseProjectorDriver.kRSCodes].getValue("PowerOn")));
		// IrOn's own 3:0 comes first, then IrPower's items.
		assertTrue(pairs(values[ParseProjectorDriver.kIRCodes].getValue("IrOn")).startsWith("IRCODE=[3:0 14: 3:35 3:0"));
	}

	@Test
	public void aContinuationChainAppendsEachCodeOnce() throws Exception {
		String powerOn = "RSCODE['PowerOn'] = \"STX,'PON',ETX\"";
		// On3 is defined after both codes that reach it, yet its item still lands in both.
		KeyValueClass codes = projector(sample("/sample.prjdrv").replace(powerOn, "RSCODE['On2'] = \"'2'\", IS-HIDDEN, CONTINUE = 'On3'\n"
				+ powerOn + ", CONTINUE = 'On2'\nRSCODE['On3'] = \"'3'\", IS-HIDDEN"))[ParseProjectorDriver.kRSCodes];
		// PowerOn gains On2's '2' and On3's '3', once each.
		assertEquals("RSCODE=[10:02 1:PON 10:03 1:2 1:3] CONTINUE=On2", pairs(codes.getValue("PowerOn")));
		assertEquals("RSCODE=[1:2 1:3] IS-HIDDEN=TRUE CONTINUE=On3", pairs(codes.getValue("On2")));
	}

	@Test
	public void irCodeFlagsAreChecked() throws Exception {
		String irPower = "IRCODE['IrPower']";
		String text = sample("/sample.prjdrv");
		// a continuation to no IR code, and USEREPEAT with no DEFAULT-CORE-FUNCT[REPEAT]
		assertEquals(2, parsed(text.replace(irPower, "IRCODE['IrOn'] = \"%0\", IS-HIDDEN, CONTINUE = 'Nope'\n" + irPower)).isDriverValid());
		assertEquals(2, parsed(text.replace(irPower, "IRCODE['IrOn'] = \"%0\", IS-HIDDEN, USEREPEAT\n" + irPower)).isDriverValid());
	}

	@Test
	public void aDriverWithOneCodeTableReportsTheOtherMissing() throws Exception {
		String text = sample("/sample.prjdrv");
		// (?m) makes ^ and $ match at every line, so each RSCODE or IRCODE statement line is
		// blanked; either missing table gives 2.
		assertEquals(2, parsed(text.replaceAll("(?m)^RSCODE.*$", "")).isDriverValid());
		assertEquals(2, parsed(text.replaceAll("(?m)^IRCODE.*$", "")).isDriverValid());
	}
}
