package com.elteria;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.ParseDeviceDriver;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.parse.TypeValueClass;
import com.elteria.util.ActionListCollection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Applet that turns parsed projector driver values into numbered configuration items, held in
 * string tables keyed by two-character hex indexes such as "00", "0A" and "26", plus an action
 * list and a device map.
 */
public class SerializationApplet extends JApplet {
	private String fSelectedPowerSenseOption = null;
	private boolean fSelectScreenRelays = false;
	private boolean fSelectLiftRelays = false;


	public Hashtable<String, Hashtable> fDevices = null;
	public KeyValueClass[] fDriverValues = null;
	public Hashtable<String, String> fWebviewItems = null;
	public Hashtable<String, String> fBusNodeItems = null;
	public Hashtable<String, String> fWordItems = null;
	public Hashtable<String, String> fFlagItems = null;
	public Hashtable<String, String> fByteItems = null;
	public Hashtable<String, String> fStringItems = null;
	public ActionListCollection fActionListItems = null;

	/**
	 * Writes flag item 00, string item 01, byte items 01 to 03, word items 00 and 01, and the
	 * power poll action list entry. Null value entries are skipped. The first value of the wrong
	 * type, or the first unparsable number outside the match bytes, returns false, and items
	 * already written stay written.
	 */
	public boolean setPowerPollParms() {

		if (fDriverValues == null) {
			System.err.println(
				"Projector driver values array is null.  Unable to extract power poll parameters.");
			return false;
		}
		for (int i = 0; i < fDriverValues.length; i++) {
			if (fDriverValues[i] == null)
				continue;
			// Driver values are matched to grammar entries by position, so kLexGrammarTable must
			// be at least as long as fDriverValues or this lookup goes out of bounds.
			if (ParseProjectorDriver.kLexGrammarTable[i] == null)
				continue;
			if (ParseProjectorDriver.kLexGrammarTable[i].textKey.
				equals("POWER-POLL-MATCH-ANY")) {
				Vector toParse = fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair = (KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof String)) {
						System.err.println(
							"POWER-POLL-MATCH-ANY value must be an instance of String.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					// Any value other than "True", in any case, writes 0. When there are several
					// pairs, the last one wins.
					if ("True".equalsIgnoreCase((String) value))
						setFlagItemForIndex("00", "1");
					else
						setFlagItemForIndex("00", "0");
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-MATCH-BYTES")) {
				Vector toParse = 
					fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair = 
						(KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof Vector)) {
						System.err.println(
							"POWER-POLL-MATCH-BYTES value must be an instance of Vector.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					value = (Vector) value;
					StringBuffer matchBytesStr = 
						new StringBuffer();
					for (int k = 0; 
						k < ((Vector) value).size(); k++) {
						Object valueElement =
						((Vector) value).elementAt(k);
						if (!(valueElement instanceof 
							TypeValueClass)) {
							System.err.println(
							"POWER-POLL-MATCH-BYTES value element must be an instance of TypeValueClass.  Instead, found an instance of " +
							valueElement.getClass().getName());
							return false;
						}
						TypeValueClass typeValueClass = 
							(TypeValueClass) valueElement;
						int val;
						// Type 1 is quoted text, 3 a decimal byte, 10 a hex byte.
						switch (typeValueClass.type) {
						case 1:
							matchBytesStr.append("'")
							  .append(typeValueClass.value)
							  .append("'");
							break;
						case 3:
						case 10:
							try {
								// Type 3 is read as decimal and type 10 as hex, so "255" and "FF"
								// both give 255.
								if (typeValueClass.type == 3)
									val = Integer.parseInt(typeValueClass.value);
								else
									val = Integer.parseInt(typeValueClass.value, 16);
								matchBytesStr.append(getPaddedHexString(val,2));
							}
							catch (NumberFormatException nfe) {
								// A bad number here is only logged and does not fail the method.
								// The element adds nothing, but its comma is still written, so an
								// empty slot is left in the list.
								System.err.println("NumberFormatException caught parsing code value "+
									typeValueClass.value);
							}
							break;
						}
						// Commas go between elements but not after the last, so text elements ON
						// and OFF give 'ON','OFF'.
						if (k < ((Vector) value).size() - 1) {
							matchBytesStr
							.append(",");
						}
					}
					setStringItemForIndex(
						"01", matchBytesStr.toString());
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-THRESHOLD")) {
				Vector toParse = fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair = 
						(KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof String)) {
						System.err.println(
							"POWER-POLL-THRESHOLD value must be an instance of String.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					String pollThreshold = (String) value;
					int pollThresholdInt = 0;
					try {
						// Threshold, start byte and mask are all read as decimal, so a mask of 240
						// must be written as "240", not "F0".
						pollThresholdInt = Integer.parseInt(pollThreshold);
					}
					catch (NumberFormatException nfe) {
						System.err.println(
							"NumberFormatException caught parsing POWER-POLL-THRESHOLD value of " +
							pollThreshold);
						return false;
					}
					setByteItemForIndex("01", hex2(pollThresholdInt));
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-STARTBYTE")) {
				Vector toParse = fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair = 
						(KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof String)) {
						System.err.println(
							"POWER-POLL-STARTBYTE value must be an instance of String.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					String startByte = (String) value;
					int startByteInt = 0;
					try {
						startByteInt = 
							Integer.parseInt(startByte);
					}
					catch (NumberFormatException nfe) {
						System.err.println(
							"NumberFormatException caught parsing POWER-POLL-STARTBYTE value of " +
							startByte);
						return false;
					}
					setByteItemForIndex("02",hex2(startByteInt));
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-TESTBYTE-MASK")) {
				Vector toParse = 
					fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair = 
						(KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof String)) {
						System.err.println(
							"POWER-POLL-TESTBYTE-MASK value must be an instance of String.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					value = (String) value;
					int testByteMaskInt = 0;
					try {
						testByteMaskInt = Integer.parseInt((String) value);
					}
					catch (NumberFormatException nfe) {
						System.err.println("NumberFormatException caught parsing POWER-POLL-TESTBYTE-MASK value of "+(String) value);
						return false;
					}
					setByteItemForIndex("03", 
					hex2(testByteMaskInt));
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-INTERVAL")) {
				Vector toParse = 
					fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair = 
						(KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof String)) {
						System.err.println(
							"POWER-POLL-INTERVAL value must be an instance of String.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					value = (String) value;
					int pollIntervalInt = 0;
					float pollIntervalFloat = 0;
					try {
						pollIntervalFloat = Float.parseFloat((String) value);
						// Scale the parsed value down by 100000 and round
						// it to its integer equivalent.
						pollIntervalInt = (int)
						Math.round((pollIntervalFloat/100000.0F));
					}
					catch (NumberFormatException nfe) {
						System.err.println(
							"NumberFormatException caught parsing POWER-POLL-INTERVAL value of " +
							(String) value);
						return false;
					}
					setWordItemForIndex("00", 
					hex4(pollIntervalInt));
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-TIMEOUT")) {
				Vector toParse =
					fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair =
						(KeyValuePair) toParse.elementAt(j);
					Object value = prjPair.value;
					if (!(value instanceof String)) {
						System.err.println(
							"POWER-POLL-TIMEOUT value must be an instance of String.  Instead, found an instance of " +
							value.getClass().getName());
						return false;
					}
					value = (String) value;
					int pollTimeoutInt = 0;
					float pollTimeoutFloat = 0;
					try {
						pollTimeoutFloat =
							Float.parseFloat((String) value);
						// Scale the parsed value down by 100000 and round
						// it to its integer equivalent.
						pollTimeoutInt = (int)
							Math.round((pollTimeoutFloat/100000.0F));
					}
					catch (NumberFormatException nfe) {
						System.err.println(
							"NumberFormatException caught parsing POWER-POLL-TIMEOUT value of " +
							(String) value);
						return false;
					}
					setWordItemForIndex("01",
						hex4(pollTimeoutInt));
				}
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("DEFAULT-CORE-FUNCT")) {
				Vector toParse =
					fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < toParse.size(); j++) {
					KeyValuePair prjPair =
						(KeyValuePair) toParse.elementAt(j);
					String key = prjPair.key;
					if ("POLL".equals(key)) {
						if (!(prjPair.value instanceof String)) {
							System.err.println(
								"DEFAULT-CORE-FUNCT[POLL] value must be an instance of String.  Instead, found an instance of " +
								prjPair.value.getClass().getName());
							return false;
						}
						String pollValue = (String) prjPair.value;
						// Looks for the RSCODE entry whose key equals the POLL value and builds an
						// action list entry for every match. If nothing matches, no entry is made
						// and the method still returns true.
						for (int k = 0; k < fDriverValues.length;
							k++) {
							if (fDriverValues[k] == null)
								continue;
							if (ParseProjectorDriver.kLexGrammarTable[k] == null)
								continue;
							if (ParseProjectorDriver.kLexGrammarTable[k].textKey.equals("RSCODE")) {
								Vector rsCode = fDriverValues[k].getKeyValuePairs();
								for (int l=0;l<rsCode.size();l++) {
									KeyValuePair driverCodes = (KeyValuePair)rsCode.elementAt(l);
									String pollKey = driverCodes.key;
									if (pollKey.equals(pollValue)) {
										if (!createEvPowerPollQueryActionListEntry(pollValue,driverCodes)) {
											System.err.println("Unable to create action list entry for EV_POWER_POLL_QRY.");
											return false;
										}
									}
								}
							}
						}
					}
				}
			} 
		}
		return true;
	}
	public boolean setProjectorTimingParms() {
		if (fDriverValues == null) {
			System.err.println(
				"Projector driver values array is null.  Unable to extract projector timing parameters.");
			return false;
		}
		// -1 means "not found". If any of the seven is still -1 after the loop, the method returns
		// false before any word item is written.
		int prjPOWER_ON_DELAY         = -1;
		int prjDEFAULT_LOCKOUT        = -1;
		int prjPOWER_POLL_DURING_WARMUP  = -1;
		int prjPOWER_POLL_DURING_LOCKOUT  = -1;
		int prjWARM_UP_DELAY          = -1;
		int prjIO_DOWNTIME            = -1;
		int prjPOWER_POLL_LOCKOUT     = -1;
		// This runs before parsing, so it also takes effect when the method later returns false.
		clearProjectorTimingParms();
		for (int i = 0; i < fDriverValues.length; i++) {
			if (fDriverValues[i] == null)
				continue;
			if (ParseProjectorDriver.kLexGrammarTable[i] == null)
				continue;
			Vector toParse = fDriverValues[i].getKeyValuePairs();
			if (ParseProjectorDriver.kLexGrammarTable[i].textKey.
				equals("POWER-ON-DELAY")) {
				prjPOWER_ON_DELAY = 
					getPrjDrvElement("POWER-ON-DELAY",
					toParse,false);
			}
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("DEFAULT-LOCKOUT"))
				prjDEFAULT_LOCKOUT = 
					getPrjDrvElement("DEFAULT-LOCKOUT",
					toParse,false);
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-DURING-WARMUP"))
				prjPOWER_POLL_DURING_WARMUP = 
					getPrjDrvElement("POWER-POLL-DURING-WARMUP",
					toParse,true);
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-DURING-LOCKOUT"))
				prjPOWER_POLL_DURING_LOCKOUT = 
					getPrjDrvElement("POWER-POLL-DURING-LOCKOUT",
					toParse,true);
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("WARM-UP-DELAY"))
				prjWARM_UP_DELAY =
					getPrjDrvElement("WARM-UP-DELAY",
					toParse,false);
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("IO-DOWNTIME"))
				prjIO_DOWNTIME = 
					getPrjDrvElement("IO-DOWNTIME",
					toParse,false);
			else if (ParseProjectorDriver.kLexGrammarTable[i].
				textKey.equals("POWER-POLL-LOCKOUT"))
				prjPOWER_POLL_LOCKOUT = 
					getPrjDrvElement("POWER-POLL-LOCKOUT",
					toParse,false);
		}
		if (prjPOWER_ON_DELAY        == -1 ||
			prjDEFAULT_LOCKOUT        == -1 ||
			prjPOWER_POLL_DURING_WARMUP  == -1 ||
			prjPOWER_POLL_DURING_LOCKOUT  == -1 ||
			prjWARM_UP_DELAY          == -1 ||
			prjIO_DOWNTIME           == -1 ||
			prjPOWER_POLL_LOCKOUT == -1) {
			return false;
		}
		setWordItemForIndex("02", hex4(prjPOWER_ON_DELAY));
		setWordItemForIndex("03", 
			hex4(prjPOWER_ON_DELAY));
		setWordItemForIndex("04", 
			hex4(prjIO_DOWNTIME));
		setWordItemForIndex("05", 
			hex4(prjDEFAULT_LOCKOUT));
		setWordItemForIndex("07", hex4(prjWARM_UP_DELAY));
		// When polling during lockout is enabled (above 0), the lockout word is 0. Otherwise it
		// holds POWER-POLL-LOCKOUT.
		setWordItemForIndex("09", hex4(prjPOWER_POLL_DURING_LOCKOUT > 0 ? 0 :
			prjPOWER_POLL_LOCKOUT));
		// For example, polling during warm-up set to 1 gives 0. Set to 0 with a warm-up delay of
		// 30, it gives 30.
		setWordItemForIndex("0A", hex4(prjPOWER_POLL_DURING_WARMUP > 0 ? 0 :
			prjWARM_UP_DELAY));
		return true;
	}
	/**
	 * Creates the string table if it is missing, stores the name as string item 00, and returns
	 * the result of writing the room file.
	 */
	public boolean setRoomName(String roomName, String roomFileName) {
		if (fStringItems == null) {
			fStringItems = new Hashtable<String, String>();
		}
		fStringItems.put("00",roomName);
		return serializeRoomFile(roomFileName);
	}
	public void setSelectLiftRelays(boolean selectLiftRelays) {
		fSelectLiftRelays = selectLiftRelays;
	}
	public void setSelectedPowerSenseOption(String powerSenseOption) {
		fSelectedPowerSenseOption = powerSenseOption;
		// The literal is on the left, so a null option compares safely and falls through to "00"
		// along with any unknown value.
		if ("RS232POLL".equals(powerSenseOption))
			setByteItemForIndex("00", "01");
		else if ("SENSOR".equals(powerSenseOption))
			setByteItemForIndex("00", "02");
		else
			setByteItemForIndex("00", "00");
	}
	public void setProjDriverName(String prjDrvName) {
		// A null name throws NullPointerException from toString.
		setStringItemForIndex("26", prjDrvName.toString());
	}
	public void setSelectScreenRelays(boolean selectScreenRelays) {
		fSelectScreenRelays = selectScreenRelays;
	}
	/**
	 * Example: "Node:Main Projector Left.drv" is cut at the first period, then after the first
	 * colon, then trimmed, leaving its first two words "Main Projector". The result is capped at
	 * 25 characters. A period or colon at index 0 is not cut. Double spaces make an empty word, so
	 * "A  B" gives "A ".
	 */
	private String getShortName(String name) {
		String result = "";
		int periodIdx = name.indexOf('.');
		if (periodIdx > 0)
			name = name.substring(0,periodIdx);
		if (name.length() == 0) return result;
		int colonIdx = name.indexOf(':');
		if (colonIdx > 0)
			name = name.substring(colonIdx + 1);
		if (name.length() == 0) return result;
		name = name.trim();
		String[] nameParts = name.split(" ");
		if (nameParts.length == 0) {
			result = "";
		}
		else if (nameParts.length == 1) {
			result = nameParts[0];
		}
		else {
			result = nameParts[0] + " " + nameParts[1];
		}
		if (result.length() > 25)
			result = result.substring(0,25);
		return result;
	}
	/**
	 * An empty string means the code is valid; otherwise the parser's last error text is returned.
	 */
	public String validateIrKeyCode(String irKeyCode) {
		// ParseDeviceDriver already validates ir key codes; reuse it.
		ParseDeviceDriver parseDeviceDriver = new ParseDeviceDriver();
		Vector irCodes = 
			parseDeviceDriver.gatherCodes(irKeyCode,
						1,
						false,
						null);
		if (irCodes != null) return "";
		return parseDeviceDriver.getLastParseError();
	}
	/**
	 * Same contract as validateIrKeyCode: an empty string means valid.
	 */
	public String validateRs232Command(String rsCommand) {
		// ParseDeviceDriver already validates serial port commands;
		// reuse it.
		ParseDeviceDriver parseDeviceDriver = new ParseDeviceDriver();
		Vector rsCodes =
			parseDeviceDriver.gatherCodes(rsCommand,
						2,
						false,
						null);
		if (rsCodes != null) return "";
		return parseDeviceDriver.getLastParseError();
	}
	/**
	 * fActionListItems must be set before this is called; it is not checked for null here.
	 */
	public boolean validateWhileHeldItems(int buttonNumber) {
		return fActionListItems.validateWhileHeldItems(buttonNumber);
	}
	/**
	 * Prints all of the hashed item tables, the action list items and
	 * the devices to standard output.
	 */
	public void printNRC1142Items() {
		// This updates the volume items first, so printing also changes state. Tables that are
		// null are skipped, and Hashtable enumeration order is not defined, so line order can vary
		// between runs.
		setVolumeAbsoluteItems();
		if (fWebviewItems != null) {
			System.out.println("\n\n*** Webview Items ***\n\n");
			Enumeration keys = fWebviewItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) fWebviewItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fBusNodeItems != null) {
			System.out.println("\n\n*** Bus Node Items ***\n\n");
			Enumeration keys = fBusNodeItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) fBusNodeItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fWordItems != null) {
			System.out.println("\n\n*** Word Items ***\n\n");
			Enumeration keys = fWordItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) fWordItems.get(key);
				System.out.println(key + "=" + value);
		}
		}
		if (fFlagItems != null) {
			System.out.println("\n\n*** Flag Items ***\n\n");
			Enumeration keys = fFlagItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) fFlagItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fByteItems != null) {
			System.out.println("\n\n*** Byte Items ***\n\n");
			Enumeration keys = fByteItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) fByteItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fStringItems != null) {
			System.out.println("\n\n*** String Items ***\n\n");
			Enumeration keys = fStringItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) fStringItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fActionListItems != null) {
			System.out.println("\n\n*** Action List Items ***\n\n");
			fActionListItems.printCollection();
		}
		if (fDevices != null) {
			System.out.println("\n\n*** Devices ***\n\n");
			Enumeration keys = fDevices.keys();
			while (keys.hasMoreElements()) {
				String nodeName = (String) keys.nextElement();
				// Each node name maps to a table of port name to driver name.
				Hashtable deviceNames = (Hashtable) fDevices.get(nodeName);
				System.out.println(nodeName);
				Enumeration deviceKeys = deviceNames.keys();
				while (deviceKeys.hasMoreElements()) {
					String portName = (String) deviceKeys.nextElement();
					String driverName = (String) deviceNames.get(portName);
					System.out.println("\t" + portName + "=" + driverName);
				}
			}
		}
	}
}
