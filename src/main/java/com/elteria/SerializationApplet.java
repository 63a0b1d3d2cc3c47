package com.elteria;

import com.elteria.parse.GrammarType;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.LexGrammarType;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.util.ActionListCollection;
import com.elteria.util.EventList;
import com.elteria.util.FileSystemDB;
import com.elteria.util.WebviewJSObject;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JPanel;

public class SerializationApplet extends JApplet {

	private static final String kTransportCmdCategory = "Transport";
	private static final String kSelectionCmdCategory = "Selection";
    private static final String kSwitcherNoActionOption = "no action";
    private static final String kOptionIsCustom = "custom";
    private static final String kTCMSelectNoneOption = "none";
    private static final long serialVersionUID = 254816637086676607L;
    /**
     * Entry i is the upper-case hex digit for the value i, so the order must not change.
     */
    private char[] hexCh = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final String[] kProjectorCoreFunctions = {"ON", "OFF"};
    private static final String[] kProjectorHidFunctions = {
            "OFF", "VUP", "VDN", "1", "2", "3", "4"
        };
    private static final String[] kProjectorHidEventFunctions = {
            "_TCM_NW(GUIDE)", "_TCM_ADJ_UP", "_TCM_ADJ_DOWN",
            "_TCM_NE(MENU)", "_TCM_ENTER", "_TCM_ADJ_LEFT", "_TCM_ADJ_RIGHT"
        };
    /**
     * These are row indexes into kVolumeCmdMapping.
     */
    private static int kVolEventKey = 0;
    private static int kVolDriverKey = 1;
    private static int kVolProjKey = 2;
    /**
     * Each row lists the absolute, up and down volume names for one naming scheme. Rows are picked
     * by kVolEventKey, kVolDriverKey and kVolProjKey, so row order must match those indexes.
     */
    private static final String[][] kVolumeCmdMapping = {
            {"VOLUME_ABSOLUTE","VUP","VDN"},
            {"_VOLUME_ABSOLUTE","_VOL_UP","_VOL_DOWN"},
            {"VUP","VUP","VDN"}
    };
    private static final String kDefaultCoreFunctKey = "DEFAULT-CORE-FUNCT";
    private static final String kDefaultHidFunctKey = "DEFAULT-HID-FUNCT";
    private static final String kDeviceBaudRateKey = "BAUD-RATE";
    private static final String kIODowntimeKey = "IO-DOWNTIME";
    private static final String kCancelIODownTimeKey = "IO-CANCEL-DOWNTIME-ON-RX";
    private static final String kProjBaudRateKey = "PROJ-BAUD-RATE";
    private static final String kProjNameKey = "PROJ-NAME";
    private static final String kProjPowerPollMatchAny = "POWER-POLL-MATCH-ANY";
    private static final String kProjPowerPollMatchBytes = "POWER-POLL-MATCH-BYTES";
    private static final String kProjPowerPollThresholdByte = "POWER-POLL-THRESHOLD";
    private static final String kProjPowerPollStartByte = "POWER-POLL-STARTBYTE";
    private static final String kProjPowerPollMaskByte = "POWER-POLL-TESTBYTE-MASK";
    private static final String kProjPowerPollInterval = "POWER-POLL-INTERVAL";
    private static final String kProjPowerPollTimeout = "POWER-POLL-TIMEOUT";
    private static final String kProjPowerPollDefaultCoreFunct = "POLL";
    private static final String kProjPowerPollDuringWarmup = "POWER-POLL-DURING-WARMUP";
    private static final String kProjPowerOnDelay = "POWER-ON-DELAY";
    private static final String kProjWarmupDelay = "WARM-UP-DELAY";
    private static final String kProjDefaultLockout = "DEFAULT-LOCKOUT";
    private static final String kProjPowerPollDuringLockout = "POWER-POLL-DURING-LOCKOUT";
    private static final String kProjPowerLockoutTimeout = "POWER-POLL-LOCKOUT";
    private static final String kRelayOpenCommand = "OPEN";
    private static final String kRelayCloseCommand = "CLOSE";
    private static final String kRelayCode = "RELAYCODE";
    /**
     * Node "00" routes to the projector driver in addActionListEntry and to the screen and lift
     * relay names in getRelayShortName. kNrcRS232Port has the same string but is a separate
     * constant.
     */
    private static final String kNrcNodeNumber = "00";
    private static final String kNrcRS232Port = "00";
    private static final String kNrcIRPort = "01";
    private static final String kRs232PortString = "RS232";
    private static final String kIrPortString = "IR";
    private static final int kNRCDeviceType = 0;
    private static final int kPixieProDeviceType = 1;
    private static final String kNRCProductId = "08";
    private static final String kPixieProProductId = "09";
    private static final String kPuckProductId = "0A";
    private static final String kPowerSenseByteIndex = "00";
    private static final String kPowerPollThresholdIndex = "01";
    private static final String kPowerPollStartByteIndex = "02";
    private static final String kPowerPollTextByteIndex = "03";
    private static final String kVolumeFloorIndex = "08";
    private static final String kVolumeMuteIndex = "09";
    private static final String kVolumeRangeIndex = "0A";
    private static final String kPowerPollMatchAnyIndex = "00";
    private static final String kUseInactivityTimerIndex = "09";
    private static final String kRoomNameIndex = "00";
    private static final String kPowerPollMatchBytesIndex = "01";
    private static final String kPrjDrvName = "26";
    private static final String kPowerPollIntervalIndex = "00";
    private static final String kPowerPollTimeoutIndex = "01";
    private static final String kTimerWarmNoComIdx = "02";
    private static final String kTimerWarmComNoPowerOffIdx = "03";
    private static final String kTimerGoingDnNoComIdx = "04";
    private static final String kTimerGoingDnComNoPowerOnIdx = "05";
    private static final String kInactivityTimeoutIndex = "06";
    private static final String kTimerCosmeticWarmIdx = "07";
    private static final String kTimerPollDuringCoolIdx = "09";
    private static final String kTimerPollDuringWarmIdx = "0A";
    private static final String kPowerSenseNone = "00";
    private static final String kPowerSenseRs232 = "01";
    private static final String kPowerSenseSensor = "02";
    private static final float kDelayTableTickDivisor = 1.6f;
    private static final float kCarrierFreqConversionFactor = 1280000.0f;
    private static final long k100msTickDivisor = 100000L;
    private static final long k29msTickDivisor = 29000L;
    private static final int kMaxDeviceDisplayLength = 25;
    protected static final int kFlagRSBaud128000 = 128000;
    /**
     * This holds 115200, though the name reads 115000.
     */
    protected static final int kFlagRSBaud115000 = 115200;
    protected static final int kFlagRSBaud96000 = 96000;
    protected static final int kFlagRSBaud76800 = 76800;
    protected static final int kFlagRSBaud57600 = 57600;
    protected static final int kFlagRSBaud56000 = 56000;
    protected static final int kFlagRSBaud38400 = 38400;
    protected static final int kFlagRSBaud19200 = 19200;
    protected static final int kFlagRSBaud14400 = 14400;
    protected static final int kFlagRSBaud9600 = 9600;
    protected static final int kFlagRSBaud4800 = 4800;
    protected static final int kFlagRSBaud2400 = 2400;
    protected static final int kFlagRSBaud1200 = 1200;
    protected static final int kFlagRSBits7 = 7;
    protected static final int kFlagRSBits8 = 8;
    protected static final int kFlagRSBits9 = 9;
    protected static final String kFlagRSParityNone = "N";
    protected static final String kFlagRSParityOdd = "O";
    protected static final String kFlagRSParityEven	= "E";
    protected static final String kFlagRSParityMark = "M";
    protected static final String kFlagRSParitySpace = "S";
    protected static final String kFlagRSStop1 = "1";
    protected static final String kFlagRSStop15 = "1.5";
    protected static final String kFlagRSStop2 = "2";

    public boolean fReady = false;		// For watching the init process

    public KeyValueClass[] fDriverValues = null;
    public Hashtable<String, KeyValueClass[]> fIrDrivers = null;
    public Hashtable<String, KeyValueClass[]> fRs232Drivers = null;
    public Hashtable<String, String> fWebviewItems = null;
    public Hashtable<String, String> fBusNodeItems = null;
    public Hashtable<String, String> fWordItems = null;
    public Hashtable<String, String> fFlagItems = null;
    public Hashtable<String, String> fByteItems = null;
    public Hashtable<String, String> fStringItems = null;
    public ActionListCollection fActionListItems = null;

    public Hashtable<String, Hashtable> fDevices = null;
    private int fDevicesSetupState = 0;
    private String fProjectorInputs = null;
    private Hashtable<Integer, String> fProjectorSelections = null;
    private Hashtable<String, Hashtable> fSwitcherSelections = null;
    private Hashtable<Integer, String> fTransportSelections = null;
    private GrammarType[] fIrGrammarTable = null;
    private GrammarType[] fRs232GrammarTable = null;
    private LexGrammarType[] fLexGrammarTable = null;
    private String fVolumeControlDevice = null;
    private boolean fSelectScreenRelays = false;
    private boolean fSelectLiftRelays = false;
    private boolean fRoomFileRequired = false;


    private String fSelectedPowerSenseOption = null;

    /* For communicating between this java applet and Javascript */
    private WebviewJSObject fJso = null;

    /* Turn fDebug on to see debug messages. */
    private boolean fDebug = false;

    private int fDeviceType = -1;
    private String fDriverFileName = null;
    private String fDriverContents = null;
    private String fLocalFileName = null;
    private String fHashtableKey = null;
    private String fRoomFileName = null;
    private String fActionListTextFile = null;
    private String fActionListText = null;
    private FileSystemDB fFSdb = new FileSystemDB();


    /**
     * init()
     *
     * Initializes the file system database and the Javascript bridge,
     * then reports readiness to the page.
     */
    public void init() {
        // If the database cannot be initialized, or the Javascript bridge cannot be obtained, init
        // returns early. fReady then stays false and appletIsReadyCallback is never called.
        try {
            fFSdb.initDB();
        } catch (Exception e) {
            System.err.println("SerializationApplet: fFSdb.initDB() - " + e.toString());
            return;
        }
        fJso = new WebviewJSObject();
        if (!fJso.getJSObject(this))
            return;
        fJso.appletReadyNotify("setSerializationInitFlag");
        try {
            JPanel mainPanel = new JPanel();
            // The applet draws nothing, so both the panel and the applet are sized to zero.
            mainPanel.setBounds(new Rectangle(0, 0, 0, 0));
            this.setSize(0, 0);
            this.setContentPane(mainPanel);
            if (fDebug)
              System.out.println("SerializationApplet initialization complete.");
            // fReady is set before the callback, so the page already sees the applet as ready when
            // appletIsReadyCallback runs.
            fReady = true;
            fJso.callJSFunction("appletIsReadyCallback", "SerializationApplet");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start()
     */
    public void start() {
        super.start();
        if (fDebug)
            System.out.println("SerializationApplet.start() called.");
    }

    /**
     * stop()
     */
    public void stop() {
        super.stop();
        System.out.println("SerializationApplet.stop() called.");
    }

    /**
     * moveActionListEntryDown(int, int)
     *
     * @param deviceNodeNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     */
    public void moveActionListEntryDown(int deviceNodeNumber, int itemNumber) {
        // This requires fActionListItems to exist. It is created by the first add or by
        // resetActionListItems.
        fActionListItems.moveItemDown(deviceNodeNumber, itemNumber);
    }

    /**
     * moveActionListEntryUp(int, int)
     *
     * @param deviceNodeNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     */
    public void moveActionListEntryUp(int deviceNodeNumber, int itemNumber) {
        // This requires fActionListItems to exist. It is created by the first add or by
        // resetActionListItems.
        fActionListItems.moveItemUp(deviceNodeNumber, itemNumber);
    }

    /**
     * addActionListEntry(int, int, String, String, String, String, String, boolean, boolean, int, int)
     *
     * @param deviceNodeNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     * @param node - The node of the device drivers to look up and/or the PRJDRV to set.
     * @param portNumber - The port number to output the code.
     * @param portString - The string for hardware connection type: RS232 or IR.
     * @param actionType - The type of action.
     * @param command - For RS-232 or IP devices, this is the command name to look up in a driver.
     *                  For PRJDRV, this is the command name to find in the projector driver.
     * @param whileHeld - If true, keep sending the code as long as the button is held.
     * @param rrStop - If true, send stop to device on button release.
     * @param repeats - number of times to repeat the action
     * @param wait - delay after action before next action
     *
     * @return true if action succeeded.
     */
    public boolean addActionListEntry(int deviceNodeNumber,
                                      int itemNumber,
                                      String node,
                                      String portNumber,
                                      String portString,
                                      String actionType,
                                      String command,
                                      boolean whileHeld,
                                      boolean rrStop,
                                      int repeats,
                                      int wait) {

        // Check for a "PRJDRV" for the node number.
        if (kNrcNodeNumber.equals(node)) {
            // Node kNrcNodeNumber ("00") takes its commands from the projector driver in
            // fDriverValues instead of a per-device driver. portString is not passed on this path.
            return addActionListEntryForPrjdrv(
                                               deviceNodeNumber,
                                               itemNumber,
                                               node,
                                               portNumber,
                                               actionType,
                                               command,
                                               whileHeld,
                                               rrStop,
                                               repeats,
                                               wait);
        } else {
            return addActionListEntryForDevice(
                                               deviceNodeNumber,
                                               itemNumber,
                                               node,
                                               portNumber,
                                               portString,
                                               actionType,
                                               command,
                                               whileHeld,
                                               rrStop,
                                               repeats,
                                               wait);
        }
    }

    /**
     * addActionListEntryForDevice(int, int, String, String, String, String, String, boolean, boolean, int, int)
     *
     * @param deviceNodeNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     * @param node - The node of the device drivers to look up.
     * @param portNumber - The port number to output the code.
     * @param portString - The string for hardware connection type: RS232 or IR.
     * @param actionType - The type of action.
     * @param command - The command name to look up in the device driver, or a relay command.
     * @param whileHeld - If true, keep sending the code as long as the button is held.
     * @param rrStop - If true, send stop to device on button release.
     * @param repeats - number of times to repeat the action
     * @param wait - delay after action before next action
     *
     * @return true if action succeeded.
     */
    private boolean addActionListEntryForDevice(int deviceNodeNumber,
    		int itemNumber,
    		String node,
    		String portNumber,
    		String portString,
    		String actionType,
    		String command,
    		boolean whileHeld,
    		boolean rrStop,
    		int repeats,
    		int wait) {

    	// A null or empty command is rejected before any lookup, so a relay action cannot be built
    	// without a name either.
    	if ((command == null)
    			|| "".equals(command)) {
    		System.err.println("addActionListEntryForDevice(): Command name not specified.  Unable to create action list entry.");
    		return false;
    	}

    	// Without a device name there is no driver to search and no relay fallback.
    	String deviceName = getDeviceNameForNodeAndPort(node, portString);
    	if (deviceName == null) {
    		System.err.println("addActionListEntryForDevice(): Unable to retrieve device name for node = " + node + " and port = " + portString);
    		return false;
    	}
    	KeyValuePair driverCodes = null;

    	// Get the driver values array for the device.
    	KeyValueClass[] driverValues = getDriverValuesArrayForDevice(deviceName);

    	// The relay fallback is taken only when the device has no driver values at all. A device
    	// whose driver lacks OPEN or CLOSE fails below instead.
    	if (driverValues != null) {
    		// Search this array and nested arrays for driver commands for the command name.
    		for (int i=0; i<driverValues.length; i++) {
    			if (driverValues[i] != null) {
    				Vector keyValuePairs = driverValues[i].getKeyValuePairs();

    				for (int j=0; j<keyValuePairs.size(); j++) {
    					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
    					String key = keyValuePair.key;

    					// The break ends only this array's scan and later arrays are still
    					// searched. A command defined in more than one array therefore resolves to
    					// the last match.
    					if (key.equals(command)) {
    						driverCodes = keyValuePair;
    						break;
    					}
    				}
    			}
    		}
    	} else {
    		// Couldn't retrieve driver file.  Could be a relay.
    		if (kRelayOpenCommand.equals(command) || kRelayCloseCommand.equals(command)) {
    			boolean isClose = kRelayCloseCommand.equals(command);
    			driverCodes = makeRelayAction(isClose, wait);
    		} else {
    			// We couldn't get the driver and we're not asking for a relay.  Bomb out.
    			System.err.println("addActionListEntryForDevice(): Unable to locate driver values array for device " + deviceName);
    			return false;
    		}
    	}

    	// Reached when a driver exists but none of its arrays holds the command. Nothing is added
    	// in that case.
    	if (driverCodes == null) {
    		System.err.println("addActionListEntryForDevice(): Unable to locate driver codes for command name "
    				+ command + " in driver file for device " + deviceName);
    		return false;
    	}

    	if (fActionListItems == null) {
    		// The collection is created on first use, so adds work without a prior reset.
    		fActionListItems = new ActionListCollection();
    	}

    	fActionListItems.addItem(deviceNodeNumber,
    			itemNumber,
    			"",     // indexKey
    			node,
    			portNumber,
    			actionType,
    			command,
    			driverCodes,
    			whileHeld,
    			repeats,
    			wait,
    			rrStop,
    			4, true);

    	return true;
    }


    /**
     * addActionListEntryForPrjdrv(int, int, String, String, String, String, boolean, boolean, int, int)
     *
     * @param deviceNodeNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     * @param node - The node of the PRJDRV to set.
     * @param port - The port number to output the code.
     * @param actionType - The type of action.
     * @param command - The command name to find in the projector driver, or a relay command.
     * @param whileHeld - If true, keep sending the code as long as the button is held.
     * @param rrStop - If true, send stop to device on button release.
     * @param repeats - number of times to repeat the action
     * @param wait - delay after action before next action
     *
     * @returns true if successful.
     */
    private boolean addActionListEntryForPrjdrv(int deviceNodeNumber,
    		int itemNumber,
    		String node,
    		String port,
    		String actionType,
    		String command,
    		boolean whileHeld,
    		boolean rrStop,
    		int repeats,
    		int wait) {

    	if (fDriverValues == null) {
    		System.err.println("addActionListEntryForPrjdrv: Driver values array not initialized.");
    		return false;
    	}

    	KeyValuePair commandKeyValuePair = null;

    	// fDriverValues is indexed in step with ParseProjectorDriver.kLexGrammarTable, so slot i
    	// holds the section parsed by grammar entry i. Only the IRCODE and RSCODE sections are
    	// searched for the command.
    	for (int i=0; i<fDriverValues.length; i++) {
    		if (fDriverValues[i] != null
    				&& ParseProjectorDriver.kLexGrammarTable[i] != null
    				&& (ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("IRCODE") || ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("RSCODE"))) {
    			Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();

    			for (int j=0; j<keyValuePairs.size(); j++) {
    				KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
    				String key = keyValuePair.key;

    				// The break leaves only the inner loop and the outer loop keeps scanning. If
    				// several sections hold the command, the last one found is used.
    				if (key.equals(command)) {
    					commandKeyValuePair = keyValuePair;
    					break;
    				}
    			}
    		}
    	}

    	// Here the relay fallback applies whenever the command is absent from the IRCODE and
    	// RSCODE sections, even though a projector driver is loaded.
    	if (commandKeyValuePair == null) {
    		if (kRelayOpenCommand.equals(command) || kRelayCloseCommand.equals(command)) {
    			boolean isClose = kRelayCloseCommand.equals(command);
    			commandKeyValuePair = makeRelayAction(isClose, wait);
    		} else {
    			// We couldn't get the driver and we're not asking for a relay.  Bomb out.
    			System.err.println("Unable to retrieve data for command = " + command + " from the projector driver file." );
    			return false;
    		}
    	}

    	if (fActionListItems == null) {
    		fActionListItems = new ActionListCollection();
    	}

    	fActionListItems.addItem(deviceNodeNumber,
    			itemNumber,
    			"",     // indexKey
    			node,
    			port,
    			actionType,
    			command,
    			commandKeyValuePair,
    			whileHeld,
    			repeats,
    			wait,
    			rrStop,
    			4, true);

    	return true;
    }

    /**
     * addSystemEventActionListEntry(int, int, int, String, int)
     *
     * @param deviceNodeNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     * @param indexKey - the number of the event; stored as its hex representation.
     * @param command - unused.
     * @param wait - delay after action before next action
     */
    public boolean addSystemEventActionListEntry(int deviceNodeNumber,
    		int itemNumber,
    		int indexKey,
    		String command,
    		int wait) {

    	if (fActionListItems == null) {
    		fActionListItems = new ActionListCollection();
    	}

    	// The event number is carried in the command field, formatted by hex2, and the command
    	// argument is not used. Node, port and driver codes are empty, with 0 repeats and no
    	// while-held.
    	fActionListItems.addItem(deviceNodeNumber,
    			itemNumber,
    			"",		// indexKey
    			"",
    			"",
    			"EVENT",
    			hex2(indexKey),
    			null,
    			false,
    			0,
    			wait,
    			false,
    			4, true);

    	return true;
    }

 
    /**
     * getActionListItemCount
     *
     * @returns Number of ActionListItem objects in this ActionListCollection object
     */
    public int getActionListItemCount() {
        int itemCount = 0;

        // With no collection yet, the count is 0.
        if (fActionListItems != null) {
            itemCount = fActionListItems.getItemCount();
        }

        return itemCount;
    }

    /**
     * getActionListItemCount
     *
     * @returns Number of ActionListItem objects in this ActionListCollection object
     * for the given creator
     */
    public int getActionListItemCount(int creator) {
        int itemCount = 0;

        if (fActionListItems != null) {
            itemCount = fActionListItems.getItemCountForCreator(creator);
        }

        return itemCount;
    }

    /**
     * createActionListEntry(String, String, String, int, KeyValuePair, String, String, int)
     *
     * Derives repeats, while-held, wait and stop settings from the driver codes.
     *
     * @param indexKey - The key to the index
     * @param actionType - The type of action
     * @param command - The command to send to the device.
     * @param tcmBank - The bank used to look up the event number
     * @param driverCodes - The pair for the driver's codes
     * @param node - The number of the node to send the command to
     * @param port - The port number to output the code
     * @param creator - type of ActionListItem
     *
     * @returns true if successful.
     */
    private boolean createActionListEntry( String indexKey,
            String actionType,
            String command,
            int tcmBank,
            KeyValuePair driverCodes,
            String node,
            String port,
            int creator) {
        boolean result = false;
        int repeats = 0;
        boolean whileHeld = false;
        boolean isSingleShotFound = false;
        boolean isIR = false;
        boolean rrStop = false;
        int wait = 0;
        // driverCodes.value must be a KeyValueClass, or this cast throws.
        KeyValueClass keyValueClass = (KeyValueClass) driverCodes.value;
        Vector codeKeyValuePairs = keyValueClass.getKeyValuePairs();

        for (int i = 0; i < codeKeyValuePairs.size(); ++i) {
            KeyValuePair codeKeyValuePair =
                    (KeyValuePair) codeKeyValuePairs.elementAt(i);
            // Only plain String values are read here. Nested entries are skipped.
            if (codeKeyValuePair.value instanceof String) {
                String codeKeyValue = (String) codeKeyValuePair.value;
                // REPEATS and MINREPEATS set the same count, so whichever comes later in the code
                // list wins.
                if (codeKeyValuePair.key.equals("REPEATS")
                        || codeKeyValuePair.key.equals("MINREPEATS")) {
                    try {
                        repeats = Integer.parseInt(codeKeyValue);
                    } catch (NumberFormatException nfe) {
                        System.err.println(
                                "NumberFormatException caught parsing repetitions = "
                                + codeKeyValue
                                );
                    }
                } else if (codeKeyValuePair.key.equals("CARRIER")) {
                    isIR = true;
                } else if (codeKeyValuePair.key.equals("WAIT"))
                {
                    try {
                        // WAIT is read as hexadecimal, so "0A" gives 10 and "100" gives 256, while
                        // REPEATS above is decimal. A value that fails to parse leaves the earlier
                        // value, or 0 if there was none.
                        wait = Integer.parseInt(codeKeyValue, 16);
                    } catch (NumberFormatException nfe) {
                        System.err.println(
                                "NumberFormatException caught parsing wait time = "
                                + codeKeyValue
                                );
                    }
                } else if (codeKeyValuePair.key.equals("WHILEHELD"))
                {
                    whileHeld = "1".equals(codeKeyValue);
                } else if (codeKeyValuePair.key.equals("IS-SINGLESHOT")) {
                    isSingleShotFound = true;
                } else if (codeKeyValuePair.key.equals("STOP")) {
                    rrStop = "1".equals(codeKeyValue);
                }
            }
        }

        // An IR code (one with a CARRIER key) repeats while held unless the driver marks it
        // IS-SINGLESHOT, and any WHILEHELD value is ignored for IR. For other codes a repeat count
        // of 0 means none was given, so it becomes one send repeated while held, which also
        // overrides WHILEHELD=0.
        if (isIR) {
            whileHeld = !isSingleShotFound;
        } else if (repeats == 0) {
            repeats = 1;
            whileHeld = true;
        }
        result = createActionListEntry(
                indexKey,
                actionType,
                command,
                tcmBank,
                driverCodes,
                repeats,
                whileHeld,
                node,
                port,
        		wait,
        		rrStop,
                creator);
        return result;
    }

    /**
     * createActionListEntryFromPrjDrv(String, String, String, int, KeyValuePair, String, String, int)
     *
     * @param actionType - The type of action
     * @param indexKey - The key to the index
     * @param command - The command to send to the projector driver.
     * @param tcmBank - The bank used to look up the event number
     * @param driverCodes - The pair for the driver's codes
     * @param node - The number of the node to send the command to
     * @param port - The port number to output the code
     * @param creator - type of ActionListItem
     *
     * @returns true if successful.
     */
    private boolean createActionListEntryFromPrjDrv( String actionType,
            String indexKey,
            String command,
            int tcmBank,
            KeyValuePair driverCodes,
            String node,
            String port,
            int creator) {
        // Unlike createActionListEntry, this takes actionType before indexKey, so callers must
        // pass them in this order. For projector driver codes the wait is always 0 and
        // stop-on-release is always off. Only REPEATS is read.
        boolean result = false;
        final int wait = 0;
        KeyValueClass keyValueClass = (KeyValueClass) driverCodes.value;
        int repeats = 0;
        Object repsStr = keyValueClass.getValue("REPEATS");
        if (repsStr != null) {
            try {
                repeats = Integer.parseInt((String) repsStr);
            } catch (NumberFormatException nfe) {
                System.err.println(
                        "NumberFormatException caught parsing REPEATS="
                        + (String) repsStr
                        );
            }
        }

        boolean whileHeld = false;
        // This follows the same rule as non-IR device codes: a missing REPEATS, or REPEATS=0,
        // means one send repeated while held.
        if (repeats==0) {
            repeats = 1;
            whileHeld = true;
        }

        result = createActionListEntry(
                indexKey,
                actionType,
                command,
                tcmBank,
                driverCodes,
                repeats,
                whileHeld,
                node,
                port,
                wait,
                false,
                creator);

        return result;
}

    /**
     * createActionListEntry(String, String, String, int, KeyValuePair, int, boolean, String, String, int, boolean, int)
     *
     * @param indexKey - The key to the index
     * @param actionType - The type of action
     * @param command - The command to send to the device.
     * @param tcmBank - The bank used to look up the event number
     * @param driverCodes - The pair for the driver's codes
     * @param repetitions - The number of times the command is sent
     * @param whileHeld - Flag for holding down the command while key is down
     * @param node - The number of the node to send the command to
     * @param port - The port number to output the code
     * @param waitTime - delay after action before next action
     * @param rrStop - Flag for sending a stop on release.
     * @param creator - type of ActionListItem
     *
     * @returns true if successful.
     */
    private boolean createActionListEntry(String indexKey,
            String actionType,
            String command,
            int tcmBank,
            KeyValuePair driverCodes,
            int repetitions,
            boolean whileHeld,
            String node,
            String port,
            int waitTime,
            boolean rrStop,
            int creator) {
    	// A negative event number means the index key has no event in this bank. Nothing is added
    	// then and the call returns false.
    	int eventNumber = EventList.getEventNumberForActionKey(indexKey, tcmBank);
    	if (eventNumber < 0) {
    		System.err.println("createActionListEntry: Unable to retrieve event number for index key: " + indexKey);
    		return false;
    	}

    	if (fActionListItems == null) {
    		fActionListItems = new ActionListCollection();
    	}

    	fActionListItems.addItem(eventNumber,
    			"",
    			node,
    			port,
    			actionType,
    			command,
    			driverCodes,
    			whileHeld,
    			repetitions,
        		waitTime,
    			rrStop,
    			creator);

    	return true;
    }

    /**
     * removeActionListEntry
     *
     * @param actionNumber - The number of the action list for the menu.
     * @param itemNumber - The item number of the action item.
     */
    public void removeActionListEntry( int actionNumber, int itemNumber) {
        // This requires fActionListItems to exist. It is created by the first add or by
        // resetActionListItems.
        fActionListItems.removeItem(actionNumber, itemNumber);
    }

    /**
     * resetActionListItems()
     *
     * resets the list of items.
     */
    public void resetActionListItems() {
        // Replacing the collection drops every item added so far, so item counts return to 0.
        fActionListItems = new ActionListCollection();
    }


    private String getRelayShortName(String node, String port) { 
    	Integer portNum = 0;
		Integer NodeNum = 0;
    	try {
    		// The port is zero-based and is shown one-based. Port "2" on node "00" gives "(0)
    		// Relay Scrn Up", and port "0" on node "05" gives "(5) Relay #1". If the port fails to
    		// parse, the node is never parsed and both stay 0. If the node fails after a good
    		// port, the port is kept.
    		portNum = Integer.parseInt(port) + 1;
    		NodeNum = Integer.parseInt(node);
    	} catch (Exception e) {
    		// Keep the defaults if the numbers can't be parsed.
    	}
   	
    	String retval = "("+NodeNum.toString()+") Relay "; 		
    	if (kNrcNodeNumber.equals(node)) {
    		switch (portNum) {
    		case 3:
    			return retval+"Scrn Up";
    		case 4:
    			return retval+"Scrn Dn";
    		case 5:
    			return retval+"Lift Up";
    		case 6:
    			return retval+"Lift Dn";
    		// Relays on node "00" outside shown ports 3 to 6 get only the prefix, with no number
    		// after it.
    		default:
    			return retval;
    		}
    	} else {
    		return retval+'#'+portNum.toString();
    	}
    }

}
