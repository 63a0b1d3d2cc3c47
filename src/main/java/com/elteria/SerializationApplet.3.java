package com.elteria;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import com.elteria.util.EventList;
import com.elteria.util.FileSystemDB;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

public class SerializationApplet extends JApplet {
	// Core functions supported in the room file.
	// When creating the action list entries, values will only be taken from the 
	// default-core-funct section that match these core functions.
	private static final String [] kProjectorCoreFunctions = { // ALWAYS keep uppercase
	"ON",
	"OFF",
	};

	public KeyValueClass [] 				fDriverValues = null;
    public Hashtable<String, KeyValueClass []> fIrDrivers = null;
    public Hashtable<String, KeyValueClass []> fRs232Drivers = null;
    public Hashtable<String, String> 		fWebviewItems = null;
    public ActionListCollection				fActionListItems = null;
    // Debug flag
    private boolean fDebug = false;
	
	private String fDriverFileName 		= null;
	private String fDriverContents 		= null;
	private String fActionListTextFile	= null;
	private String fActionListText		= null;
    private FileSystemDB fFSdb			= new FileSystemDB();

	// Column headers and widths of the action list text dump
	private static final String [] ColHeaders = {"EventName", "Step#", "Node", "Port", "DriverName", "Whileheld",
			"Repeats", "RRstop", "WaitTime"};
	private static final int [] ColWidths = {25, 7, 7, 7, 50, 11, 10, 10, 10};
    
	public boolean convertRoomFileToTemplate (String roomFileName, String templateExtension) {
		if (roomFileName == null || "".equals(roomFileName.trim())) {
			System.err.println("convertRoomFileToTemplate(): No room file name specified.");
			return false;
		}
		// Deserialize the room file.
		if (!deserializeRoomFile(roomFileName)) {
			System.err.println("convertRoomFileToTemplate(): Unable to deserialize room file " + roomFileName);
			return false;
		}
		StringBuffer textBuf = new StringBuffer();
		// Write a header row
		for (int i = 0; i < ColWidths.length; i++) {
			formatNRCDumpLine(i, ColHeaders[i], textBuf);
		}
		Vector actionListEntries = fActionListItems.getActionListCollection();
		if (actionListEntries != null && actionListEntries.size() > 0) {
			Enumeration itemList = actionListEntries.elements(); 
			while (itemList.hasMoreElements()) {
				ActionListEntry entry = (ActionListEntry) itemList.nextElement();
				// Fold button numbers from 40 up to 199 down below 40 in steps of 20
				int buttonNumber = entry.getButtonNumber();
				if (buttonNumber < 200) { // skip 'master' events
					if (buttonNumber >= 40) {
						while (buttonNumber >= 40) {
							buttonNumber -= 20;
						}
					}
				}
				// Get the event name that matches the button number we have.
				String eventName = "";
				Enumeration eventKeys = EventList.keys();
				while (eventKeys.hasMoreElements()) {
					String eventKey = (String)eventKeys.nextElement();
					int eventNumber = EventList.get(eventKey);
					if (eventNumber == buttonNumber) {
						eventName = eventKey; 
						break;
					}
				}
				// Write each line of the dump output. 
				int dumpCol = 0;
				// Column 0 (Event Type)
				formatNRCDumpLine(dumpCol++, eventName, textBuf);
				// Column 1 (Step #)
				formatNRCDumpLine(dumpCol++, Integer.toString(entry.getItemNumber()), textBuf);
				String nrc1142Entry = entry.getNrc1142Entry();
				// Column 2 (Node)
				int nodeIndex = nrc1142Entry.indexOf("NODE="); // 'NODE='
				String node = "";
				if (nodeIndex > 0) {
					node = nrc1142Entry.substring(nodeIndex+5, nodeIndex+7);
				}
				formatNRCDumpLine(dumpCol++, node, textBuf);
				// Column 3 (Port)
				int portIndex = nrc1142Entry.indexOf("PORT="); // 'PORT='
				String port = "";
				if (portIndex > 0) {
					port = nrc1142Entry.substring(portIndex+5, portIndex+7);
				}
				formatNRCDumpLine(dumpCol++, port, textBuf);
				// Column 4 (Driver Name)
				String driverName = "";
				// Use the webview items to get the driver name given
				// the node and port.
				if ("00".equals(node)) { // this is the projector driver
					driverName = getProjectorDriverName();
				} else {
					if (fWebviewItems != null) {
						Enumeration keys = fWebviewItems.keys();
						while (keys.hasMoreElements()) {
							String key = (String)keys.nextElement();
							if (key.equals(node + port)) {
								String value = (String)fWebviewItems.get(key);
								// Drop the first 3 chars from the driver name.
								driverName = value.substring(3);
							}
						}
					}
				}
				formatNRCDumpLine(dumpCol++, driverName, textBuf);
				// Column 5 (Wait-While Held)
				int whileHeldIndex = nrc1142Entry.indexOf("WHIL="); // 'WHIL='
				String whileHeld = whileHeldIndex > 0 ? "yes" : "";
				formatNRCDumpLine(dumpCol++, whileHeld, textBuf);
				// Column 6 (Repetitions)
				int repeatsIndex = nrc1142Entry.indexOf("REPS="); // 'REPS='
				String repeats = "";
				if (repeatsIndex > 0) {
					repeats = nrc1142Entry.substring(repeatsIndex+5, repeatsIndex+7);
				}
				formatNRCDumpLine(dumpCol++, dumpNumberFormat(repeats, 1), textBuf);
				// Column 7 (STOP Repeat-Repeat)
				int rrStopIndex = nrc1142Entry.indexOf("STOP="); // 'STOP='
				String rrStop = rrStopIndex > 0 ? "yes" : "";
				formatNRCDumpLine(dumpCol++, rrStop, textBuf);
				// Column 8 (Time To Wait)
				int waitIndex = nrc1142Entry.indexOf("WAIT="); // 'WAIT='
				String timeToWait = null;
				if (waitIndex > 0) {
					timeToWait = nrc1142Entry.substring(waitIndex+5, waitIndex+7);
				}
				formatNRCDumpLine(dumpCol++, timeToWait == null ? "" : dumpNumberFormat(timeToWait, 10), textBuf);
			}
			fActionListText = textBuf.toString();
			// Write the formatted text to a file next to the room file
			final String roomFileDir = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir);
			fActionListTextFile = roomFileDir + roomFileName 
					 + ".txt";
			// Write the file in a privileged context.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					FileOutputStream out = null;
					try {
						File textFile = new File(fActionListTextFile);
						if (!isInsideDir(new File(roomFileDir), textFile)) {
							System.err.println("convertRoomFileToTemplate(): Action list text file is outside the room file directory: " +
									fActionListTextFile);
							return new Boolean(false);
						}
						out = new FileOutputStream(textFile);
						out.write(fActionListText.getBytes());
					} catch (Exception e) {
						System.err.println("convertRoomFileToTemplate(): Exception caught writing data to action list text file: " +  
								e.toString()); 
						return new Boolean(false);
					} finally {
						if (out != null) {
							try { out.close(); }
							catch (IOException ie) {
								System.err.println("convertRoomFileToTemplate(): IOException caught closing FileOutputStream: " + 
										ie.toString());
							}
						}
					}
					return new Boolean(true);
				}
			});
		}
		// Reset the action list items container
		resetActionListItems();
		// Serialize the room file with the new template given name.
		return serializeRoomFile(roomFileName + templateExtension);
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	// Writes the driver contents to a local file in the device driver directory.
	// The driver file name and its contents are required to have been initialized
	// before calling this method.
	private boolean copyDriverToLocalFile() {
		String localDriverFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir) + 
			fDriverFileName;
		File localDriverFile = new File(localDriverFileName);
		if (fDebug ) {
			System.out.println("Writing local file: " + localDriverFileName );
		}
		PrintWriter localFileWriter = null;
		try {
			localFileWriter = new PrintWriter(new FileOutputStream(localDriverFile));
			localFileWriter.write(fDriverContents);
			localFileWriter.flush();
		} catch (FileNotFoundException fnfe) {
			System.err.println("copyDriverToLocalFile(): FileNotFoundException caught: " + fnfe.toString());
			return false;
		} finally {
			if (localFileWriter != null) {
				try { localFileWriter.close(); } 
				catch (Exception e) {
					System.err.println(
							"saveDeviceDriverFile(): Exception caught closing PrintWriter for writing " +
							"local driver files: " + e.toString());
				}
			}
		}
		return true;
	}
	
	private boolean createEvPowerPollQueryActionListEntry (String command, KeyValuePair driverCodes) {
		// Add a power poll query action list entry for this command.
		int repeats = 0;
		KeyValueClass keyValueClass = (KeyValueClass)driverCodes.value;
		// Parse the nested table to pick up the value for REPEATS
		Vector codeKeyValuePairs = keyValueClass.getKeyValuePairs();
		for (int i = 0; i < codeKeyValuePairs.size(); i++) {
			KeyValuePair codeKeyValuePair = (KeyValuePair)codeKeyValuePairs.elementAt(i); 
			if ("REPEATS".equals(codeKeyValuePair.key)) {
				String codeKeyValue = (String)codeKeyValuePair.value;
				try {
					repeats = Integer.parseInt(codeKeyValue);
				} catch (NumberFormatException nfe) {
					System.err.println("NumberFormatException caught parsing repetitions = " + codeKeyValue);
				}
			}
		}
		// Make a new action to add the entry to the list of actions
	    int buttonNumber = 213;
	    if (fActionListItems == null) {
	    	fActionListItems = new ActionListCollection();
	    }
		fActionListItems.addItem(buttonNumber, "", "00", "00", "RS232", command,
			driverCodes, false, repeats, 0, false, 0);
		return true;
	}
	
	public boolean createProjectorActionListItems () {
		// Add only commands that support the core functions below.
		String [] coreFunctions = kProjectorCoreFunctions;
		if (fDriverValues == null) {
			System.err.println("createProjectorActionListItems: Driver values array not initialized.");
			return false;
		}
		// Collect the default core function keys and their command strings
		// in two parallel vectors.
		Vector<String> defaultCoreFunctKeys = new Vector<String>(); 
		Vector<Object> defaultCoreFunctValues = new Vector<Object>(); 
		for (int i = 0; i < fDriverValues.length; i++) {
			if (fDriverValues[i] != null && ParseProjectorDriver.kLexGrammarTable[i] != null && 
					ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("DEFAULT-CORE-FUNCT")) {
				Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < keyValuePairs.size(); j++) {
					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
					String key = keyValuePair.key;
					boolean functionSupported = false;
					for (int k = 0; k < coreFunctions.length; k++) {
						if (key.equals(coreFunctions[k])) {
							functionSupported = true;
							break;
						}
					}
					if (functionSupported) {
						if (fDebug) {
							System.out.println("Found DEFAULT-CORE-FUNCT key = '" + key + "'");
						}
						Object value = keyValuePair.value;
						if (!(value instanceof String)) {
							System.err.println("getProjectorActionListItems: String value expected for key = '" +
								key + "'.  Unable to parse result.");
						} else {
							defaultCoreFunctKeys.addElement(key);
							defaultCoreFunctValues.addElement(value);
						}
					}
				}
			}
		}
		// Process all commands in the file looking for commands that match the core values above.
		for (int i = 0; i < fDriverValues.length; i++) {
			if (fDriverValues[i] != null && ParseProjectorDriver.kLexGrammarTable[i] != null && 
				(ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("IRCODE") || 
				 ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("RSCODE"))) {
				Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();
				for (int j = 0; j < keyValuePairs.size(); j++) {
					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
					String command = keyValuePair.key;
					boolean functionMatched = false;
					// Compare this command to every collected core function command.
					String coreFunctKey = null;
					for (int k = 0; k < defaultCoreFunctValues.size(); k++) {
						coreFunctKey = (String)defaultCoreFunctKeys.elementAt(k);
						String coreFunctValue = (String)defaultCoreFunctValues.elementAt(k);
						if (command.equals(coreFunctValue)) {
							functionMatched = true;
							break;
						}
					}
					if (functionMatched) {
						// Create an action list item for this driver item
						String port = null;
						String actionType = null;
						if (ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("RSCODE")) {
							port = "00";
							actionType = "RS232";
						} else {
							port = "01";
							actionType = "IR";
						}
						if (!createActionListEntryFromPrjDrv(
							actionType, coreFunctKey, command, -1, keyValuePair, "00", port, 0)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	private boolean createRelayActionListEntry (String indexKey, String command,
			KeyValuePair keyValuePair, String node, String port, int creator) {
		int eventNumber = EventList.getEventNumberForActionKey(indexKey, -1);
	    if (eventNumber < 0) {
	    	System.err.println("createRelayActionListEntry: Unable to retrieve " +
	    			"event number for index key: " + indexKey);
	    	return false;
	    }
		// Make a new action to add the entry to the list of actions
	    int wait = 0;
		KeyValueClass keyValueClass = (KeyValueClass)keyValuePair.value;
		// Parse the nested table to pick up the value for WAIT
		Vector codeKeyValuePairs = keyValueClass.getKeyValuePairs();
		for (int i = 0; i < codeKeyValuePairs.size(); i++) {
			KeyValuePair codeKeyValuePair = (KeyValuePair)codeKeyValuePairs.elementAt(i); 
			if (codeKeyValuePair.value instanceof String) {
				String codeKeyValue = (String)codeKeyValuePair.value;
				if (codeKeyValuePair.key.equals("WAIT")) {
					try {
						wait = Integer.parseInt(codeKeyValue, 16);
					} catch (NumberFormatException nfe) {
						System.err.println("NumberFormatException caught parsing wait time = " + codeKeyValue);
					}
				}
			}
		}
	    if (fActionListItems == null) {
	    	fActionListItems = new ActionListCollection();
	    }
		fActionListItems.addItem(eventNumber, "", node, port, "RELAY", command,
				keyValuePair, false, 0, wait, false, creator);
		return true;
	}
	
	public boolean createRelayActionListItems (String upPort, String upPortString, 
			String dnPort, String dnPortString, boolean autoOnly, int creator) {
		// Create relay entries that raise or lower a projection screen, and
		// entries for the automation on and off events.
		String evScreenUpKey = "EV_SCREEN_UP";
		String evScreenDnKey = "EV_SCREEN_DOWN";
		String evOnAutomationKey = "EV_ON_AUTOMATION";
		String evOffAutomationKey = "EV_OFF_AUTOMATION";

		// Build the close and open relay actions used by all entries.
		KeyValuePair closeKeyValuePair = makeRelayAction(true, 10);
		KeyValuePair openKeyValuePair = makeRelayAction(false, 0);
		boolean statusOk = true;
		// The autoOnly flag being set to true only results in automation entries getting 
		// made.
		if (!autoOnly) {
			if (!createRelayActionListEntry(evScreenUpKey, 
					"OPEN", openKeyValuePair, "00", upPort, creator)) statusOk = false; 
			if (!createRelayActionListEntry(evScreenUpKey, 
					"OPEN", openKeyValuePair, "00", dnPort, creator)) statusOk = false; 
			if (!createRelayActionListEntry(evScreenUpKey, 
					"CLOSE", closeKeyValuePair, "00", upPort, creator)) statusOk = false; 
			if (!createRelayActionListEntry(evScreenUpKey, 
					"OPEN", openKeyValuePair, "00", upPort, creator)) statusOk = false; 

			if (!createRelayActionListEntry(evScreenDnKey, 
					"OPEN", openKeyValuePair, "00", upPort, creator)) statusOk = false; 
			if (!createRelayActionListEntry(evScreenDnKey, 
					"OPEN", openKeyValuePair, "00", dnPort, creator)) statusOk = false; 
			if (!createRelayActionListEntry(evScreenDnKey, 
					"CLOSE", closeKeyValuePair, "00", dnPort, creator)) statusOk = false; 
			if (!createRelayActionListEntry(evScreenDnKey, 
					"OPEN", openKeyValuePair, "00", dnPort, creator)) statusOk = false; 
		}
		// Create automation entries for relays for cases where auto = ON or OFF
		if (!createRelayActionListEntry(evOnAutomationKey, 
				"OPEN", openKeyValuePair, "00", upPort, creator)) statusOk = false; 
		if (!createRelayActionListEntry(evOnAutomationKey, 
				"OPEN", openKeyValuePair, "00", dnPort, creator)) statusOk = false; 
		if (!createRelayActionListEntry(evOnAutomationKey, 
				"CLOSE", closeKeyValuePair, "00", dnPort, creator)) statusOk = false; 
		if (!createRelayActionListEntry(evOnAutomationKey, 
				"OPEN", openKeyValuePair, "00", dnPort, creator)) statusOk = false; 
		
		if (!createRelayActionListEntry(evOffAutomationKey, 
				"OPEN", openKeyValuePair, "00", upPort, creator)) statusOk = false; 
		if (!createRelayActionListEntry(evOffAutomationKey, 
				"OPEN", openKeyValuePair, "00", dnPort, creator)) statusOk = false; 
		if (!createRelayActionListEntry(evOffAutomationKey, 
				"CLOSE", closeKeyValuePair, "00", upPort, creator)) statusOk = false; 
		if (!createRelayActionListEntry(evOffAutomationKey, 
				"OPEN", openKeyValuePair, "00", upPort, creator)) statusOk = false; 

		return statusOk;
	}
		
	private String getDevicesWithCommandType (String CommandType) {
		StringBuffer devices = new StringBuffer();
		for (int i = 0; i < 2; i++) {
			Hashtable driverDb = (i == 0 ? fIrDrivers : fRs232Drivers);
			if (driverDb == null) continue;
			Enumeration driverNames = driverDb.keys();
			while (driverNames.hasMoreElements()){
				String devName = (String)driverNames.nextElement();
				KeyValueClass[] driverTuple = (KeyValueClass[])driverDb.get(devName);
				// Get the user codes key for the device driver data (1 for IR, 4 for RS232)
				int codesIdx = i == 0 ? 1 : 4;
				if (driverTuple.length <= codesIdx) continue;
				Vector driverCodes = driverTuple[codesIdx].getKeyValuePairs();
				boolean foundOne = false;
				int j = 0;
				while (j < driverCodes.size() && ! foundOne) {
					KeyValuePair driverCode = (KeyValuePair)driverCodes.elementAt(j);
					KeyValueClass codesAndFlags = (KeyValueClass)driverCode.value;
					String cmdType = (String)codesAndFlags.getValue("CATEGORY");
					if (cmdType.equals(CommandType)) {
						// Found a device with a command of this type - add to list
						devices.append(devName);
						devices.append("\n");
						foundOne = true;
					}
					j++;
						
				}
			}
		}
		return devices.toString();
	}
	
	// Returns a vector of the command keys of the given device
	// whose category matches the given command type.
	private Vector<String> getCommandsWithCommandType (String deviceName, String CommandType) {
		Vector<String> cmds = new Vector<String>();
		KeyValueClass[] driverTuple = getDriverValuesArrayForDevice (deviceName);
		if (driverTuple == null) return cmds;
		// Get the user codes key for the device driver data 
		int codesIdx = deviceName.endsWith(fFSdb.kRS232DriverExt) ? 4 : 1;
		if (driverTuple.length <= codesIdx) return cmds;
		Vector driverCodes = driverTuple[codesIdx].getKeyValuePairs();
		for (int j = 0; j < driverCodes.size(); j++) {
			KeyValuePair driverCode = (KeyValuePair)driverCodes.elementAt(j);
			KeyValueClass codesAndFlags = (KeyValueClass)driverCode.value;
			String cmdType = (String)codesAndFlags.getValue("CATEGORY");
			if (cmdType.equals(CommandType)) {
				cmds.add(driverCode.key);
			}
		}
		return cmds;
	}
	
	private KeyValueClass[] getDriverValuesArrayForDevice (String deviceName) {
		for (int i = 0; i < 2; i++) {
			Hashtable driverDb = (i == 0 ? fIrDrivers : fRs232Drivers);
			if (driverDb == null) continue;
			Enumeration keys = driverDb.keys();
			while (keys.hasMoreElements()) {
				String dName = (String)keys.nextElement();
				if (deviceName.equals(dName)) {
					return (KeyValueClass[])driverDb.get(dName);
				}
			}
		}
		return null;
	}
}
