package com.elteria;

import com.elteria.parse.GrammarType;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.LexGrammarType;
import com.elteria.parse.ParseDeviceDriver;
import com.elteria.parse.ParseDriver;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.parse.TypeValueClass;
import com.elteria.serialize.RoomFileWrapper;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import com.elteria.util.DriverCodeDescriptor;
import com.elteria.util.DriverKey;
import com.elteria.util.EventList;
import com.elteria.util.FileSystemDB;
import com.elteria.util.WebviewJSObject;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JPanel;

/**
 * Class SerializationApplet.  Items from the room files are stored in the
 * Hashtables of this applet so that the current values are accessible
 * to any other room file.  The action list entries collected here are
 * formatted as NRC config lines.
 *
 * Applet that keeps projector, IR and RS232 driver data and room data in fields. File access runs
 * inside AccessController.doPrivileged and is limited to the local directories FileSystemDB
 * reports. Most setters persist by calling serializeRoomFile.
 *
 * Applet that turns parsed projector driver values into numbered configuration items, held in
 * string tables keyed by two-character hex indexes such as "00", "0A" and "26", plus an action
 * list and a device map.
 *
 * Builds and reads action-list entries for transport banks, input selection and volume. An empty
 * driver key always stands for the projector's own driver in fDriverValues.
 */
@SuppressWarnings( "rawtypes" )
public class SerializationApplet extends JApplet {

	private static final String kTransportCmdCategory = "Transport";
	private static final String kSelectionCmdCategory = "Selection";
    private static final String kSwitcherNoActionOption = "no action";
    private static final String kOptionIsCustom = "custom";
    private static final String kTCMSelectNoneOption = "none";
    private static final long serialVersionUID = 254816637086676607L;
    /**
     * For converting to hex: entry i is the upper-case hex digit for the value i, so the order
     * must not change.
     */
    private char[] hexCh = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    // Core functions supported in the room file.
    // When creating the action list entries, values will only be taken from the
    // default-core-funct section that match these core functions.
    private static final String[] kProjectorCoreFunctions = {"ON", "OFF"};
    /**
     * Both tables have seven entries.
     */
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
     * Rows are event keys, driver command names and projector command names. Columns are absolute,
     * up and down.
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
    protected static final int kFlagRSBaud115200 = 115200;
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

    //////////////////////////// projector Driver Items ////////////////////////////
    // this corresponds with the PROJ-DRV values from the .prj file
    // indexed like ParseProjectorDriver.kLexGrammarTable
    // Serialized driver file items
    public KeyValueClass[] fDriverValues = null;		// Projector driver items
    /**
     * IR driver items. Keyed by "<node> - <port>: <driver name>", where RS232 is written as "232",
     * e.g. "01 - 232: SHURE.512".
     * The IR Drivers are stored in a key/value table with the device name
     * ("node - port" ...) used as a key.
     * Keyed by the hashtableKey passed to loadDeviceDriver. Stays null until a driver parse
     * succeeds.
     */
    public Hashtable<String, KeyValueClass[]> fIrDrivers = null;
    // The RS232 Drivers are stored in a key/value table with the device name
    // ("node - port" ...) used as a key.
    public Hashtable<String, KeyValueClass[]> fRs232Drivers = null;		// RS232 driver items
    // hashtables for each item class
    /**
     * A hashtable to hold all parsed and serialized WEBVIEW items.
     * Status and Control Webview items.
     */
    public Hashtable<String, String> fWebviewItems = null;
    // Serialized room file items
    /**
     * A hashtable to hold all parsed and serialized BUS NODE items.
     * Bus node map indicating which bus stations/processors are present
     */
    public Hashtable<String, String> fBusNodeItems = null;
    // State table items.
    /**
     * A hashtable to hold all parsed and serialized WORD items.
     */
    public Hashtable<String, String> fWordItems = null;
    /**
     * A hashtable to hold all parsed and serialized FLAG items.
     */
    public Hashtable<String, String> fFlagItems = null;
    /**
     * A hashtable to hold all parsed and serialized BYTE items.
     */
    public Hashtable<String, String> fByteItems = null;
    /**
     * A hashtable to hold all parsed and serialized STRING items.
     */
    public Hashtable<String, String> fStringItems = null;
    // Action List Items.
    //
    /**
     * An ActionListCollection populated as ActionListEntries are added.
     */
    public ActionListCollection fActionListItems = null;

    // solution devices
    //	Hashtable of Hastables
    //		Outer key is node + module type, e.g. "01 - PX2-NRC-1142" or "01 - PX2-PUC-IR-4".
    //		Inner key is port, e.g., "RS232" or "IR #1" and inner value is driver name, e.g., "SHURE.512"
    // Setup page device and port assignments.
    //
    // The key starts with the two digit node number; each entry is a table
    // mapping a port to the name of the driver file assigned to it.
    public Hashtable<String, Hashtable> fDevices = null;
    // State of the Setup page.
    private int fDevicesSetupState = 0;
    // The projector inputs selected by the user.
    private String fProjectorInputs = null;
    // Projector message selections.
    private Hashtable<Integer, String> fProjectorSelections = null;
    // Switcher message selections, keyed by the switcher's handle.
    private Hashtable<String, Hashtable> fSwitcherSelections = null;
    // Transport message selections.
    private Hashtable<Integer, String> fTransportSelections = null;
    // Parse Trees to hold IR and RS232 Grammar pieces
    // GrammarType elements
    private GrammarType[] fIrGrammarTable = null;
    private GrammarType[] fRs232GrammarTable = null;
    // LexGrammar elements
    private LexGrammarType[] fLexGrammarTable = null;
    // Volume Control Device and Port identifiers
    private String fVolumeControlDevice = null;
    // Whether the user selected the screen relay function.
    private boolean fSelectScreenRelays = false;
    // Whether the user selected the lift relay function.
    private boolean fSelectLiftRelays = false;
    // Represents boolean flag which determines whether or not a
    // room file is required for deserialization.
    // This variable is set in deserializeRoomFile()
    // and accessed in the privileged block therein.
    private boolean fRoomFileRequired = false;


    // Represents the selected PowerSense option, if any.
    private String fSelectedPowerSenseOption = null;

    /* For communicating between this java applet and Javascript */
    private WebviewJSObject fJso = null;

    /* Turn fDebug on to see debug messages. */
    private boolean fDebug = false;

    /**
     * Stays -1 until getFirmwareUpdateFiles sets it.
     */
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
    			ActionListEntry.kCreatedByUser, true);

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
    			ActionListEntry.kCreatedByUser, true);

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
    			ActionListEntry.kCreatedByUser, true);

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
        return createActionListEntry(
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
                        + repsStr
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

        return createActionListEntry(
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
		Integer nodeNum = 0;
    	try {
    		// The port is zero-based and is shown one-based. Port "2" on node "00" gives "(0)
    		// Relay Scrn Up", and port "0" on node "05" gives "(5) Relay #1". If the port fails to
    		// parse, the node is never parsed and both stay 0. If the node fails after a good
    		// port, the port is kept.
    		portNum = Integer.parseInt(port) + 1;
    		nodeNum = Integer.parseInt(node, 16);
    	} catch (Exception e) {
    		// Keep the defaults if the numbers can't be parsed.
    	}
   	
    	String retval = "("+nodeNum.toString()+") Relay "; 		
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

	
	/**
	 * Builds a "CloseRelay" or "OpenRelay" action pair holding a relay code and, if wait is positive,
	 * a WAIT value as two hex digits.
	 */
	private KeyValuePair makeRelayAction(boolean close, int wait)
	{
		TypeValueClass relayTypeValue = new TypeValueClass();
		relayTypeValue.type = ParseDriver.kCodeRSHex;
		relayTypeValue.value = close ? "01" : "00";
		
		Vector<TypeValueClass> relayCodes = new Vector<>();
		relayCodes.addElement(relayTypeValue);
		
		KeyValueClass relayClass = new KeyValueClass();
		relayClass.addPair("RELAYCODE", relayCodes);
		if (wait > 0)
		{
			relayClass.addPair("WAIT", hex2(wait));
		}
		
		KeyValuePair kvp = new KeyValuePair();
		kvp.key = close ? "CloseRelay" : "OpenRelay";
		kvp.value = relayClass;
		return kvp;
	}
	
	// getDeviceList() - returns one line per device: <node>;<port>;<driver name>\n
	
	public String getDeviceList()
	{
		StringBuffer devicesBuffer;
		
		if ( fDevices == null )
		{
			return "";
		}
		
		devicesBuffer = new StringBuffer();
			
		// Lines come out in Hashtable order, which is unspecified.
		Enumeration nodes_enumeration = fDevices.keys();
		
		while ( nodes_enumeration.hasMoreElements() )
		{
			// Get the node key (bus and module information).
			String node = (String)nodes_enumeration.nextElement();
			
			// Get the ports attached to this node.
			Hashtable module = fDevices.get(node);
			
			if ( module == null )
			{
				continue;
			}
			
			Enumeration modules_enumeration = module.keys();
			
			while ( modules_enumeration.hasMoreElements() )
			{
				// Get the port name, e.g., RS232, .
				String port = (String)modules_enumeration.nextElement();
			
				// Get the driver name, e.g., "SHURE.512".
				String driver = (String)module.get(port);
				
				// Add device entry to devices string - looks like <node>;<port>;<driver name>\n
				devicesBuffer.append(node).append(";").append(port).append(";").append(driver).append("\n");
			}
		}
		return devicesBuffer.toString();
	}
	
	public void addDevice (String node, String port, String driverName)
	{
		Hashtable module = null;
		
		if ( fDevices == null )
		{
			fDevices = new Hashtable();
		}
		
		module = fDevices.get(node);
		
		if ( module == null )
		{
			module = new Hashtable();
		}
		
		module.put(port, driverName);
		// Storing the module again only matters when it was newly created above; an existing one
		// is already in fDevices.
		fDevices.put(node, module);
	}

	/**
	 * Empties the port table of every node whose key starts with the specified bus address.
	 * @param busAddress
	 */
	public void clearDevicesForBusAddress(String busAddress)
	{
		if (fDevices != null && busAddress != null)
		{
			Enumeration keysEnum = fDevices.keys();
			while (keysEnum.hasMoreElements())
			{
				String key = (String)keysEnum.nextElement();
				if (key.startsWith(busAddress))
				{
					// The node key is kept with an empty port table rather than removed, so prefix
					// searches still find the module type while getDeviceList prints nothing for
					// it.
					fDevices.put(key, new Hashtable<>());
				}
			}
		}
	}

	/**
	 * Method for clearing the "devices", webview items and bus node entries for the specified node.
	 * @param nodeName
	 */
	public boolean clearDevicesForNode(String nodeName)
	{		
		if (nodeName == null || nodeName.length() < 2)
		{
			System.err.println("clearDevicesForNode(): Invalid node name specified: " + nodeName);
			return false;
		}
		
		String busAddr = nodeName.substring(0, 2);
		
		Enumeration keysEnum;
		String key;
		
		if (fDevices != null)
		{
			// Iterate through list of devices and remove "devices" for the node.  Note all devices are 
			// identified by bus address (i.e., room xx address), node number and module type.
			keysEnum = fDevices.keys();
			while (keysEnum.hasMoreElements())
			{
				key = (String)keysEnum.nextElement();
				if (key.startsWith(busAddr))
				{
					fDevices.remove(key);
				}
			}
		}
		
		if (fWebviewItems != null)
		{	
			// Iterate through webview list and remove items for the specified node.  
			keysEnum = fWebviewItems.keys();
			while (keysEnum.hasMoreElements())
			{
				key = (String)keysEnum.nextElement();
				if (key.startsWith(busAddr))
				{
					fWebviewItems.remove(key);
				}
			}
		}
		
		if (fBusNodeItems != null)
		{
			// Iterate through bus node list and remove node information for the node.  Convert bus
			// address to decimal first to find.
			int decimalBusAddr = 0;
			try
			{
				// Bus node keys are decimal, so the two-character hex address is converted first,
				// e.g. "1A" becomes 26 and the key "26" is removed.
				decimalBusAddr = Integer.parseInt(busAddr, 16);
			} 
			catch (final NumberFormatException nfe) 
			{
				System.err.println("clearDevicesForNode(): NumberFormatException caught parsing bus address = "
				   + busAddr + ".  Unable to remove from room file collection.");
				// Device and webview entries removed above stay removed; only the bus node entry
				// is left in place on this failure.
				return false;
			}
			
			keysEnum = fBusNodeItems.keys();
			while (keysEnum.hasMoreElements())
			{
				key = (String)keysEnum.nextElement();
				if (key.equals(Integer.toString(decimalBusAddr)))
				{
					fBusNodeItems.remove(key);
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Method for clearing the device for a node/port pairing.
	 * @param nodeName
	 * @param portName
	 * @param portNumber The port number used in the webview key.
	 */
	public void clearDeviceForNodeAndPort(String nodeName, String portName, String portNumber)
	{
		if (fDevices == null)
		{
			// Nothing to remove.
			return;
		}
		
		Hashtable module = fDevices.get(nodeName);
		
		if (module == null)
		{
			// Nothing to remove.
			return;
		}
		
		if (portName != null)
		{
			module.remove(portName);
		}
		
		if (fWebviewItems != null)
		{	
			// The webview key is the first two characters of the node name followed by the port number.
			String device_webview_key = nodeName.substring(0,2) + portNumber;
			fWebviewItems.remove(device_webview_key);
		}
	}
	private String findDriverNameFromNodePort(String Node, String Port)
	{
		return findDriverNameSub(Node, Port, false);
	}
	private String findDriverKeyFromNodePort(String Node, String Port)
	{
		// Node "00" never has a driver key; an empty string is returned.
		if (Node.equals("00"))
		{
			return ""; // Internal relays have their own special entry
		}
		else
		{
			return findDriverNameSub(Node, Port, true);
		}
	}
	// Helper function for above two functions
	private String findDriverNameSub(String Node, String Port, boolean ForKey)
	{
	   // Need to identify the node type in use from the device list.
	   String NodeAndTypeStr = null;
	   String PortText = null;
	   String DriverName = null;
	   Hashtable AttachedDevs;
	   
	   Enumeration deviceKeys = fDevices.keys();
	   // The first key starting with Node wins. Hashtable order is unspecified, so if two keys
	   // share the prefix, either may be chosen.
	   while (deviceKeys.hasMoreElements() && NodeAndTypeStr == null)
	   {
		   String Address = (String)deviceKeys.nextElement();
		   if (Address.startsWith(Node))
		   {
			   NodeAndTypeStr = Address;
		   }
	   }
	   if (NodeAndTypeStr == null)
	   {
		   System.err.println("findDriverNameFromNodePort(): node in action list not found.");
		   return null;
	   }

	   PortText = getPortNameFromNodePlusTypeAndPort(NodeAndTypeStr, Port);
	   
	   if (PortText == null)
	   {
		   System.err.println("findDriverNameFromNodePort(): Port not recognized.");
		   return null;

	   }
	   if (PortText.startsWith("Relay"))
	   {
		   // Relays have no driver entry, so a name is built instead, e.g. node "01", port text
		   // "Relay #1" gives "(01)Relay #1", and the key becomes "01 - Relay #1: (01)Relay #1".
		   DriverName = "(" + Node + ")" + PortText; // Internal relays have their own special entry
	   }
	   else
	   {
		   // At this point, we should have a NodeAndTypeStr and a Port that matches one we have, so we can 
		   // just look up the driver name
		   AttachedDevs = fDevices.get(NodeAndTypeStr);

		   // Hashtable holds no null values, so a module found through a key is non-null; a port
		   // with no driver gives a null name, which appears as "null" in the key string.
		   DriverName = (String)AttachedDevs.get(PortText);
	   }
	   if (ForKey)
	   {
		   if (PortText.equals("RS232"))
		   {
			   PortText = "232";
		   }
		   return(Node + " - " +  PortText + ": " + DriverName);
		   
	   }
	   else
	   {
		   return(DriverName);
	   }
	}
	
	/**
	 * Retrieves devices for the specified node name and port.  The device string is formatted as follows:
	 * <node> - <port>: <driver name>, e.g., 01 - 232: XANTECH.10-82S
	 * @param nodeName
	 * @param port
	 * @return The device string, or null if there are no devices.
	 */
	private String getDeviceNameForNodeAndPort(String nodeName, String port)
	{
		if (fDevices == null)
		{
			return null;
		}
		
		StringBuffer retval = new StringBuffer();
		
		retval.append(nodeName);
		retval.append(" - ");
		if ("RS232".equals(port))
		{
			retval.append("232");
		}
		else
		{
			retval.append(port);
		}
		retval.append(": ");
		
		// Search for the specified node.
		String currentKey;
		String currentNode;
		Hashtable module;
		Enumeration nodes_enumeration = fDevices.keys();
		while ( nodes_enumeration.hasMoreElements() )
		{
			currentKey = (String)nodes_enumeration.nextElement();
			// Matches on the first two characters of each key, so every module on the node is
			// scanned, and matching drivers from several modules would be appended one after
			// another.
			currentNode = currentKey.substring(0, 2);
			
			if (currentNode.equals(nodeName))
			{
				module = fDevices.get(currentKey);
				
				if ( module == null )
				{
					// No devices.
					return null;
				}
				
				Enumeration modules_enumeration = module.keys();
				while ( modules_enumeration.hasMoreElements() )
				{
					// Get the port name, e.g., RS232, .
					String currentPort = (String)modules_enumeration.nextElement();
					
					if (currentPort.equals(port))
					{
						retval.append((String)module.get(currentPort));
					}
				}
			}
		}
		
		// When no port matches, the string ends after ": " with no driver name; null is returned
		// only when fDevices is null or the matching module table is null.
		return retval.toString();
	}
	
	

	/*
	 * Returns the port name for the given node key and port number, or null if the module type
	 * or port number is not recognized.
	 */
	private String getPortNameFromNodePlusTypeAndPort(String NodeKey, String Port)
	{
		// Skips the five characters of "nn - ", e.g. "01 - PX2-NRC-1142" gives "PX2-NRC-1142".
		// Port is parsed as a decimal number, and a non-numeric port throws NumberFormatException.
		String NodeType = NodeKey.substring(5); // Module type follows the "nn - " prefix
		Integer portNum = Integer.parseInt(Port);
		
		if (NodeType.equalsIgnoreCase("PX2-PUC-232/IR"))
		{
			switch (portNum)
			{
				case 0:
					return "RS232";
				case 1:
					return "IR";
			}
		}
		else if(NodeType.equalsIgnoreCase("PX2-PUC-IR-4"))
		{
			switch (portNum)
			{
				case 0:
					return "IR #1";
				case 1:
					return "IR #2";
				case 2:
					return "IR #3";
				case 3:
					return "IR #4";
			}
		}
		else if (NodeType.equalsIgnoreCase("PX2-PUC-REL-4"))
		{
			switch (portNum)
			{
				case 0:
					return "Relay #1";
				case 1:
					return "Relay #2";
				case 2:
					return "Relay #3";
				case 3:
					return "Relay #4";
			}
		}
		else if(NodeType.equalsIgnoreCase("PX2-NRC-1142"))
		{
			switch (portNum)
			{
				case 0:
					return "RS232";
				case 1:
					return "IR";
				case 2:
					return "Relay #1";
				case 3:
					return "Relay #2";
				case 4:
					return "Relay #3";
				case 5:
					return "Relay #4";
			}
		}
		// Else no match found
		return null;
	}
	
	/**
	 * Method for verifying action list entries specify devices installed in the SP solution.
	 */
	public void updateActionListEntries() 
	{
		if (fActionListItems == null)
		{
			return;
		}
		
		final Vector alItems = fActionListItems.getActionListCollection();
		
		System.out.println("updateActionListEntries(): Found " + alItems.size() + " action list entries.");

		ActionListEntry alEntry;
		String actionType;
		int creator;
		boolean entryDeleted = false;
		for (int index = 0; index < alItems.size(); index++)
		{
			alEntry = (ActionListEntry)alItems.elementAt(index);
			creator = alEntry.getCreator();
			
			// Entries with creator 0, 1 or 2, or with an EVENT or RELAY action type, are never
			// checked or deleted.
			if ((creator == ActionListEntry.kCreatedByPrjdrv) || (creator == ActionListEntry.kCreatedByDefaultScreen) ||
				(creator == ActionListEntry.kCreatedByDefaultLift))
			{
				System.out.println("Skipping entry for command '" + alEntry.getCommand() + 
					"' with creator " + creator);
			}
			else
			{
				actionType = alEntry.getActionType();
				if (("EVENT".equals(actionType)) || ("RELAY".equals(actionType)))
				{
					System.out.println("Skipping entry for command '" + alEntry.getCommand() + 
						"' with action type " + actionType);
				}
				else
				{
					entryDeleted = checkDriversForActionListEntryCommand(alEntry);
					if (entryDeleted)
					{
						// Entry was deleted from the list.  Decrement the index by 1 to reflect
						// the list has shifted.
						index--;
					}
				}
			}
		}
		
	}
	
	/**
	 * Method used exclusively by updateActionListEntries (above) for verifying an action list entry.
	 * @param actionEntry The action list entry.
	 * @return boolean True if the entry was deleted from the action list.
	 */
	private boolean checkDriversForActionListEntryCommand(ActionListEntry actionEntry)
	{
		// Return value indicating whether the action list entry has been deleted.
		boolean retval = false;
		boolean cmdFound = false, errFound = false;

		String Node = actionEntry.getNode(); // As stored in the DEVICES array
		String Port = actionEntry.getPort(); // As stored in the DEVICES array
		String ActionType = actionEntry.getActionType();
		String deviceKey = null, PortText = null;
		String DriverName = null;

		// Entries other than RS232 or IR are kept, never deleted.
		if( (!ActionType.equals("RS232")) && (!ActionType.equals("IR")) )
		{
			System.err.println("checkDriversForActionListEntryCommand(): Cmd is not IR or 232...skipping");
			return false;
		}
		
		String Command = actionEntry.getCommand();
		if (Command == null || "".equals(Command))
		{
			System.err.println("checkDriversForActionListEntryCommand(): Null or empty command defined for action list entry.  Cannot retrieve driver information.");
			errFound = true;
		}
		if (!errFound)
		{
		   // Need to identify the node type in use from the device list.
		   Enumeration deviceKeys = fDevices.keys();
		   // Same prefix search as in findDriverNameSub: the first key starting with Node is
		   // taken, in unspecified order, and fDevices must be non-null here.
		   while (deviceKeys.hasMoreElements() && deviceKey == null)
		   {
			   String Address = (String)deviceKeys.nextElement();
			   if (Address.startsWith(Node))
			   {
				   deviceKey = Address;
			   }
		   }
		   if (deviceKey == null)
		   {
			   System.err.println("checkDriversForActionListEntryCommand(): node in action list not found.");
			   errFound = true;
		   }
		}
		
		if (!errFound)
		{
		   PortText = getPortNameFromNodePlusTypeAndPort(deviceKey, Port);
		   if (PortText == null)
		   {
			   System.err.println("checkDriversForActionListEntryCommand(): Port not recognized.");
			   errFound = true;
	
		   }
		}
		if (!errFound)
		{
		   Hashtable AttachedDevs = fDevices.get(deviceKey);
		   DriverName = (String)AttachedDevs.get(PortText);
	
			if (DriverName == null)
			{
				System.err.println("checkDriversForActionListEntryCommand(): Driver not attached to port.");
				errFound = true;
	
			}
		}
		if (!errFound)
		{
		   if (PortText.equals("RS232"))
		   {
			   PortText = "232";
		   }
		   // This must match the keys of fIrDrivers and fRs232Drivers exactly, e.g. "01 - 232:
		   // SHURE.512".
		   deviceKey = (Node + " - " +  PortText + ": " + DriverName);
		   
		   // Commands sit at index 1 of an IR driver's values and at index 4 of an RS232 driver's
		   // values; the bounds check below skips drivers with fewer entries without throwing.
		   int DrvValIdx = ParseDeviceDriver.kIrLirCode;
		   if (Node.equals("00"))
		   {
			   if (fDriverValues == null)
			   {
				   System.err.println("checkDriversForActionListEntryCommand(): Driver values array not initialized.");
			   }
			   else
			   {
					   // Node "00" is looked up in fDriverValues[11] and then [12], so the array
					   // must hold at least 13 entries with both slots non-null.
					   cmdFound = findDriverCmd(actionEntry, fDriverValues[ParseProjectorDriver.kIRCodes].getKeyValuePairs(), deviceKey) ||
						 findDriverCmd(actionEntry, fDriverValues[ParseProjectorDriver.kRSCodes].getKeyValuePairs(), deviceKey);
			   }
		   }
		   else
		   {
			   Hashtable Drivers = DriverName.endsWith(fFSdb.kRS232DriverExt) ? fRs232Drivers : fIrDrivers;
			   if (Drivers == null)
			   {
				   System.err.println("checkDriversForActionListEntryCommand(): Drivers Hashtable is null.  Unable to extract driver information.");
			   }
			   else
			   {
				   KeyValueClass[] DriverValues = (KeyValueClass[])Drivers.get(deviceKey);
				   if (DriverValues != null)
				   {
					   if (DriverName.endsWith(fFSdb.kRS232DriverExt))
					   {
						   DrvValIdx = ParseDeviceDriver.kRs232RsCode;
					   }
					   
					   if (DrvValIdx < DriverValues.length && DriverValues[DrvValIdx] != null)
					   {
							cmdFound = findDriverCmd(actionEntry, DriverValues[DrvValIdx].getKeyValuePairs(), deviceKey);
					   }
				   }
			   }
		   }
		}
		// Any earlier failure also ends here and deletes the entry: a missing node, an
		// unrecognized port, no driver on the port, a null driver table or a null fDriverValues
		// all leave cmdFound false, so the entry is removed rather than kept.
		if (cmdFound && !errFound)
		{
			retval = false;
		}
		else
		{
			retval = true;
			System.out.println("checkDriversForActionListEntryCommand(): " + 
							   "***DELETE*** Action list command '" + 
								actionEntry.getCommand() + 
								"' was not found and will be deleted.");
			fActionListItems.removeItem(actionEntry.getButtonNumber(), actionEntry.getItemNumber());
		}
		
		
		return retval;
	}
	
	private boolean findDriverCmd(ActionListEntry actionEntry, Vector codes, String drvFileName)
	{
		for (int j = 0; j < codes.size(); j++)
		{
			KeyValuePair keyValuePair = (KeyValuePair)codes.elementAt(j);
			String key = keyValuePair.key;
			if (key.equals(actionEntry.getCommand()))
			{
				System.out.println("checkDriversForActionListEntryCommand(): " + 
							"***UPDATE*** Action list command '" + 
							actionEntry.getCommand() + 
							"' was found in device driver file " +
							drvFileName + " and will be updated.");
				// Only the first driver pair whose key equals the command is used.
				fActionListItems.updateItem(actionEntry.getButtonNumber(), actionEntry.getItemNumber(), keyValuePair);
								
				return true;	
			}
		}
		return false;
	}

	/**
	 * Clears action list entries for the specified range of button numbers.
	 * @param lowButtonNumber
	 * @param highButtonNumber
	 * @return True if successful.
	 */
	public boolean clearActionListEntries(int lowButtonNumber, int highButtonNumber, String fileName)
	{
		if (fActionListItems != null)
		{
			// The range is inclusive; when low is greater than high nothing is cleared, but the
			// room file is still written.
			for (int buttonNumber = lowButtonNumber; buttonNumber <= highButtonNumber; buttonNumber++)
			{
				fActionListItems.clearActionListEntries(buttonNumber);
			}
		}
		else
		{
			fActionListItems = new ActionListCollection();
		}
	
		return serializeRoomFile(fileName);
	}
	
	/**
	 * Clears the action list for the specified button number.
	 * @param buttonNumber
	 * @param fileName - The room file to write the action list to.
	 */
	public boolean clearActionListEntries(int buttonNumber, String fileName)
	{
		if (fActionListItems == null)
		{
			fActionListItems = new ActionListCollection();
		}
		else
		{
			fActionListItems.clearActionListEntries(buttonNumber);
		}
		return serializeRoomFile(fileName);
	}
	
	/**
	 * Clears action list entries for the specified event key.
	 * @param eventKey
	 * @param tcmBank
	 * @param fileName
	 * @return True if successful.
	 */
	public boolean clearActionListEntries(String eventKey, int tcmBank, String fileName)
	{
		int buttonNum = EventList.getEventNumberForActionKey(eventKey, tcmBank);
		// A negative number means the event key was not found; nothing is cleared or written.
		if (buttonNum < 0)
		{
			System.err.println("Unable to retrieve button number for event key " + eventKey +
							   ".  Action list items not deleted.");
			return false;
		}
		
		return clearActionListEntries(buttonNum, fileName);
	}
	
	/**
	 * Clears action list entries for the specified creator value.
	 * @param creator  The creator flag as an int.
	 */
	public void clearActionListEntriesForCreator(int creator)
	{
		if (fActionListItems == null)
		{
			fActionListItems = new ActionListCollection();
		}
		else
		{
			fActionListItems.clearActionListEntriesForCreator(creator);
		}
	}
	
	/**
	 * Drops the webview and bus node collections.
	 */
	public void clearBusInformation()
	{
		fWebviewItems = null;
		fBusNodeItems = null;
	}
	
	/*
	 * Drops the IR and RS232 driver tables.
	 */
	public void clearDriverArrays()
	{
		fIrDrivers = null;
		fRs232Drivers = null;
	}
	
	// Drops all room settings except the driver values and writes the room file.
	public boolean clearNRC1142Settings(String fileName)
	{
		// fDriverValues, fIrDrivers and fRs232Drivers are kept.
		fWebviewItems = null;
		fBusNodeItems = null;
		fWordItems = null;
		fFlagItems = null;
		fByteItems = null;
		fStringItems = null;
		fActionListItems = null;
		fDevices = null;	
		
		return serializeRoomFile(fileName);

	}
	public void clearPowerPollParms()
	{
		final String kProjectorItem = "00";
		final String kProjectorPollItem = "01";
		
		if (fByteItems != null)
		{
			// The same key strings name different items in each table, so every table is cleared
			// separately.
			fByteItems.remove(kProjectorItem);
			fByteItems.remove(kProjectorPollItem);
			fByteItems.remove("02");
			fByteItems.remove("03");
		}
		
		if (fFlagItems != null)
		{
		   fFlagItems.remove(kProjectorItem);
		}
		
		if (fStringItems != null)
			fStringItems.remove(kProjectorPollItem);
			
		if (fWordItems != null)
		{
			fWordItems.remove(kProjectorItem);
			fWordItems.remove(kProjectorPollItem);
		}
		
		if (fActionListItems != null)
		{
		   fActionListItems.clearActionListEntries(EventList.kEV_POWER_POLL_QRY);
		}
	}
	
	// Removes the projector, screen and relay timing words.
	private void clearProjectorTimingParms()
	{
	   /*
	      * Projector "off wait" time"                0x02
	      * Screen "up wait" time"                    0x03
	      * Projector "on wait" time"                 0x05
	      * Screen "down wait" time"                  0x04
	      * Initial relay pulse duration              0x09
	      * Subsequent relay pulse duration           0x0A
	      * Relay pulse wait duration                 0x07
	    */
	   final String kProjectorOffWaitTime = "02", kScreenUpWaitTime = "03";
	   final String kScreenDownWaitTime = "04", kProjectorOnWaitTime = "05";
	   final String kInitRelayPulseDur = "09", kValRelayPulseDur = "0A", kRelayWaitTime = "07";
	   
      if (fWordItems != null)
      {
         fWordItems.remove(kProjectorOffWaitTime);
         fWordItems.remove(kProjectorOnWaitTime);
         fWordItems.remove(kScreenDownWaitTime);
         fWordItems.remove(kRelayWaitTime);
         fWordItems.remove(kInitRelayPulseDur);
         fWordItems.remove(kValRelayPulseDur);
         fWordItems.remove(kScreenUpWaitTime);
      }
	}
	
	/**
	 * Clears all room file items and writes the emptied room file.
	 * @param fileName
	 * @return boolean true if the room file was written.
	 */
	public boolean clearRoomFile(String fileName)
	{
		clearRoomFileItems();
		return (serializeRoomFile(fileName));
	}
	public void clearRoomFileItems()
	{
		fDriverValues = null;
		fIrDrivers = null;
		fRs232Drivers = null;
		fWebviewItems = null;
		fBusNodeItems = null;
		fWordItems = null;
		fFlagItems = null;
		fByteItems = null;
		fStringItems = null;
		fActionListItems = null;
		fDevices = null;
		
		setSelectLiftRelays(false);
		setSelectScreenRelays(false);
	}
	
	/**
	 *  wrapper to clear While Held items
	 */
	
	public void clearWhileHeldItems()
	{
	// Like the other clear methods, this one creates a missing collection.
	if (fActionListItems == null)
		fActionListItems = new ActionListCollection();
	else
		fActionListItems.clearWhileHeldItems();
	}
	private int convertKHzToTicks(float kHz)
	{
		// 1280000 / kHz, rounded, e.g. 40 kHz gives 32000 and 38 kHz gives 33684. A zero input
		// divides to infinity, which Math.round turns into Integer.MAX_VALUE.
		return Math.round(kCarrierFreqConversionFactor/kHz);
	}
		
	/*******
	PRINTING ROUTINES follow
	*******/
	// Column headers and widths of the action list text dump
	private static final String[] ColHeaders = {"EventName", "Step#", "Node", "Port", "DriverName", "Whileheld", "Repeats", "RRstop", "WaitTime"};
	private static final int[] ColWidths = {25,7,7,7,50, 11, 10, 10, 10};
	private static String lastEvName = "";
	/*******
	 * Formats an individual column of data in the nrc device cmd dump.
	 * @param ColNum The column number for the field.  0 based array, 0 = eventName
	 * @param inText The plain text to be formatted out.
	 * @param sb The buffer to put the output in.
	 *******/
	private void formatNRCDumpLine(int ColNum, String inText, StringBuffer sb)
	{
		int i;
		int w = ColWidths[ColNum];
		// Text is cut to two less than the column width, so at least two spaces always separate
		// columns, e.g. width 7 allows 5 characters.
		String truncText = inText.substring(0,(inText.length() > w-2 ? w-2 : inText.length()));
		if (ColNum == 0)
		{
			// lastEvName is static, so the repeat check carries over between calls and between
			// instances. A new event name is preceded by a blank line, and repeated names print as
			// blanks.
			if (!lastEvName.equals(truncText))
			{
				sb.append("\r\n"); // New event name.  Put in blank line
				lastEvName = truncText;
			}
			else
			{
				truncText = ""; // Clear all but first event name in list
			}
		}
		sb.append(truncText);
		for (i = 0; i < w - truncText.length(); i++)
		{
			sb.append(" ");
		}
		if (ColNum == ColWidths.length-1)
		{
			sb.append("\r\n"); // New line after last column
		}
	}
	/*******
	 * Takes a hex number expected to fit in an integer and returns a formatted string representation 
	 * in decimal, appropriate to the divisor. Does NOT align the decimal point or deal with exponents.
	 * @param hexStr
	 * @param divisor
	 * @return The decimal representation, or "0" if hexStr cannot be parsed.
	 *******/
	private String dumpNumberFormat(String hexStr, int divisor)
	{
		int num = 0;
		try
		{
			// Values above 7FFFFFFF do not fit an int and, like any other bad input, yield "0".
			// For example, "0A" with divisor 10 gives "1.0", and "FF" with divisor 1 gives "255".
			num = Integer.parseInt(hexStr, 16);
		}
		catch (Exception e)
		{
			num = 0; // Leave val as zero
		}
		if (divisor != 1)
		{
			return Float.toString((float) num/divisor);
		}
		return Integer.toString(num);
	}



    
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
		// Give each entry its NRC line, which the columns below are read from.
		getActionListEntries();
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
								String value = fWebviewItems.get(key);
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
			// PrintWriter hides write errors, so they are asked for here.
			if (localFileWriter.checkError())
				return false;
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
	    int buttonNumber = EventList.kEV_POWER_POLL_QRY;
	    if (fActionListItems == null) {
	    	fActionListItems = new ActionListCollection();
	    }
		fActionListItems.addItem(buttonNumber, "", "00", "00", "RS232", command,
			driverCodes, false, repeats, 0, false, ActionListEntry.kCreatedByPrjdrv);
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
						coreFunctKey = defaultCoreFunctKeys.elementAt(k);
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
							actionType, coreFunctKey, command, -1, keyValuePair, "00", port, ActionListEntry.kCreatedByPrjdrv)) {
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
				int codesIdx = i == 0 ? ParseDeviceDriver.kIrLirCode : ParseDeviceDriver.kRs232RsCode;
				if (driverTuple.length <= codesIdx) continue;
				Vector driverCodes = driverTuple[codesIdx].getKeyValuePairs();
				boolean foundOne = false;
				int j = 0;
				while (j < driverCodes.size() && ! foundOne) {
					KeyValuePair driverCode = (KeyValuePair)driverCodes.elementAt(j);
					KeyValueClass codesAndFlags = (KeyValueClass)driverCode.value;
					String cmdType = (String)codesAndFlags.getValue("CATEGORY");
					// CATEGORY is optional, so a command without one is compared the null-safe way.
					if (CommandType.equals(cmdType)) {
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
		int codesIdx = deviceName.endsWith(fFSdb.kRS232DriverExt) ? ParseDeviceDriver.kRs232RsCode : ParseDeviceDriver.kIrLirCode;
		if (driverTuple.length <= codesIdx) return cmds;
		Vector driverCodes = driverTuple[codesIdx].getKeyValuePairs();
		for (int j = 0; j < driverCodes.size(); j++) {
			KeyValuePair driverCode = (KeyValuePair)driverCodes.elementAt(j);
			KeyValueClass codesAndFlags = (KeyValueClass)driverCode.value;
			String cmdType = (String)codesAndFlags.getValue("CATEGORY");
			if (CommandType.equals(cmdType)) {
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




	private DriverCodeDescriptor findCmdInDriverDb(String driverKey, String cmd, boolean derefCoreFunct)
	{
		String cmdName = cmd;
		DriverCodeDescriptor desc = new DriverCodeDescriptor();

		if ("".equals(driverKey))
		{
			if (derefCoreFunct == true)
			{
				// Index 37 maps core function names to this driver's command names. A missing
				// table or unmapped name gives null.
				if (fDriverValues[ParseProjectorDriver.kDefaultCoreFunct] == null)
					return(null);
				cmdName = (String) fDriverValues[ParseProjectorDriver.kDefaultCoreFunct].getValue(cmd);
				if (cmdName == null)
					return(null);
			}

			//Go looking for it
			for (int i = 0; i < 2; i++)
			{
				int codeIdx = (i == 0) ? ParseProjectorDriver.kRSCodes : ParseProjectorDriver.kIRCodes;
				KeyValuePair driverCode = driverCodePair(fDriverValues[codeIdx], cmdName);

				if (driverCode != null)
				{
					desc.cmdName		= cmdName;
					desc.node			= "00"; //projector always on node 0
					desc.port			= (i == 0) ? "00" : "01";
					desc.actionType		= (i == 0) ? "RS232" : "IR";
					desc.driverCode		= driverCode;
					return(desc);
				}
			}
		}
		else
		{
			DriverKey dK = new DriverKey(driverKey);

			if (dK.driverName == null)
			{
				System.err.println("findCmdInDriverDb() - can't parse driverKey " + driverKey);
				return(null);
			}

			// Selects the RS232 table only for an RS232 key. All other keys use the IR drivers.
			Hashtable<String,KeyValueClass[]> driverDb = (dK.actionType == "RS232") ? fRs232Drivers : fIrDrivers;
			if (driverDb == null)
			{
				System.err.println("findCmdInDriverDb() - DriverDb is empty for ActType=" + dK.actionType + " in " + driverKey);
				return(null);
			}

			KeyValueClass[] driver = driverDb.get(driverKey);
			if (driver == null)
			{
				System.err.println("findCmdInDriverDb() - can't find driver in DB " + driverKey);
				return(null);
			}

			// RS232 driver arrays keep their codes at index 4, IR ones at index 1.
			KeyValueClass codes = driver[(dK.actionType == "RS232") ? ParseDeviceDriver.kRs232RsCode : ParseDeviceDriver.kIrLirCode];
			if (codes == null)
			{
				System.err.println("findCmdInDriverDb() - can't find codes of ActType= " + dK.actionType + " in " + driverKey);
				return(null);
			}

			KeyValuePair driverCode = driverCodePair(codes, cmdName);
			if (driverCode != null)
			{
				desc.cmdName		= cmdName;
				desc.node			= dK.node;
				desc.port			= dK.port;
				desc.actionType		= dK.actionType;
				desc.driverCode		= driverCode;
				return(desc);
			}
		}

		return(null);
	}

	/**
	 * Returns null when the code table is null or lacks the command.
	 */
	private KeyValuePair driverCodePair(KeyValueClass drvCodes, String cmdName)
	{
		if (drvCodes != null)
		{
			int codeIdx = drvCodes.getIndex(cmdName);
			if (codeIdx >= 0)
			{
				return((KeyValuePair)drvCodes.getKeyValuePairs().elementAt(codeIdx));
			}
		}
		return(null);
	}

	public String getTransportDevicesAndSelection(int bankNumber)
	{
		String[] TCMDevices = getDevicesWithCommandType("Transport").split("\n");

		int selectedDriver = -1;
		boolean isCustom = false;
		boolean isPartial = false;
		StringBuffer retStr = new StringBuffer("");

		if (fActionListItems != null)
		{
			int TCMBitmask = fActionListItems.getTransportBankNodePortAndCmds(bankNumber);
			// -1 marks a bank that can't be tied to one driver. 0 means the bank is empty, so
			// nothing is preselected.
			if (TCMBitmask == -1)
			{
				isCustom = true;
			}
			else if (TCMBitmask > 0)
			{
				// Bits 0-2 hold the port, bits 3-7 the node and bits 8 and up the populated-key
				// mask. For example, 0x50A gives node 1, port 2 and populated keys 5.
				int node = ((TCMBitmask & 0xf8) >> 3);
				int port = (TCMBitmask & 0x07);
				int populatedKeys = (TCMBitmask >> 8);

				String transportDriverKey = findDriverKeyFromNodePort(String.format("%02X",node), String.format("%02d",port));

				for (int i=0; i<TCMDevices.length; i++)
				{
					if (TCMDevices[i].equals(transportDriverKey))
					{
						selectedDriver = i;
						break;
					}
				}

				Vector<String> TCMCommands = getCommandsWithCommandType(transportDriverKey, "Transport");

				int driverCmdsBitMask = 0;

				for (int i=0; i<TCMCommands.size(); i++)
				{
					int button = EventList.tcmEventToButtonIdx(TCMCommands.get(i), 0);
					if (button >= 0)
						driverCmdsBitMask |= (1 << (button-EventList.kTCMblockStart));
				}

				if (driverCmdsBitMask != populatedKeys)
				{
					// this is a partial TCM Bank
					isPartial = true;
				}
			}
		}

		int selectedIdx=0;

		retStr.append("none");
		retStr.append("\n");

		for (int i=0; i<TCMDevices.length; i++)
		{
			retStr.append(TCMDevices[i]);
			retStr.append("\n");
		}

		if (isCustom)
		{
			retStr.append("custom");
			retStr.append("\n");
			// Index 0 is "none" and devices take 1..length, so length+1 points at the extra line
			// just appended. With 3 devices, "custom" is index 4.
			selectedIdx = TCMDevices.length + 1;
		}
		else if (selectedDriver >= 0)
		{
			if (isPartial)
			{
				retStr.append("(Partial) ");
				retStr.append(TCMDevices[selectedDriver]);
				retStr.append("\n");
				selectedIdx = TCMDevices.length + 1;
			}
			else
			{
				selectedIdx = selectedDriver+1;
			}
		}

		// The first line of the result is the selected index. The lines after it are the choices
		// that index counts into.
		retStr.insert(0, String.valueOf(selectedIdx)+ "\n");

		return(retStr.toString());
	}


	public boolean createTcmActionListItems(String tcmDeviceSelection, int selectionInputNumber)
	{
		// The bank is cleared first, so "none" leaves it empty. A false return after this point
		// keeps the clear and any entries already added.
		this.fActionListItems.clearTransportBank(selectionInputNumber);

		if ("none".equals(tcmDeviceSelection))
			return(true);

		DriverKey dK = new DriverKey(tcmDeviceSelection);
		if (dK.driverName == null)
		{
			System.err.println("Unable to to parse driver key from  " + tcmDeviceSelection);
			return(false);
		}

		KeyValueClass[] tcmDriverValues = getDriverValuesArrayForDevice(tcmDeviceSelection);
		if (tcmDriverValues == null)
		{
			System.err.println ("Unable to locate driver values array for device " + tcmDeviceSelection +
								".  Cannot retrieve switcher commands.");
			return(false);
		}

		// This guards the codesIdx lookup below against a short driver array.
		if (tcmDriverValues.length <= dK.codesIdx)
			return(false);

		//
		// Parse command strings.
		//
		Vector driverCodes = tcmDriverValues[dK.codesIdx].getKeyValuePairs();
		for (int j = 0; j < driverCodes.size(); j++)
		{
			KeyValuePair	driverCode		= (KeyValuePair)driverCodes.elementAt(j);
			String			cmdName			= driverCode.key;
			KeyValueClass	codesAndFlags	= (KeyValueClass)driverCode.value;
			String			category		= (String)codesAndFlags.getValue("CATEGORY");

			// Only commands whose CATEGORY is "Transport" become bank entries.
			if ("Transport".equals(category) == true)
			{
				if (createActionListEntry(cmdName, dK.actionType, cmdName, selectionInputNumber, driverCode, dK.node, dK.port, ActionListEntry.kCreatedBySwitchingPage) == false)
					return(false);
			}
		}

		return(true);
	}


	public String getSwitcherCommandsAndSelection(String switcherDevice, int inputNumber)
	{
		StringBuffer switcherCmdAndSelection = new StringBuffer();
		Vector<String> usedSwCommands = new Vector<String>();
		Vector<String> swCommands = new Vector<String>();
		Vector<DriverKey> dKs = new Vector<DriverKey>();

		// An empty device name means the projector. Its commands come from the semicolon-separated
		// fProjectorInputs and are checked on node 00, RS232 port 00 and IR port 01.
		if (switcherDevice.equals(""))
		{
			DriverKey NRC232port = new DriverKey("");
			NRC232port.node = "00";
			NRC232port.port = "00";
			DriverKey NRCIRport = new DriverKey("");
			NRCIRport.node = "00";
			NRCIRport.port = "01";
			dKs.add(NRC232port);
			dKs.add(NRCIRport);

			String[] swCmds = fProjectorInputs.split(";");
			for (int i = 0; i<swCmds.length; i++)
				swCommands.add(swCmds[i]);
		}
		else
		{
			dKs.add(new DriverKey(switcherDevice));
			swCommands = getCommandsWithCommandType(switcherDevice, "Selection");
			if (swCommands.size() == 0)
			{
				System.err.println ("Unable to locate driver values array for device " + switcherDevice +
						".  Cannot retrieve switcher commands.");
				return("");
			}
		}

		String selectionInputKey = new StringBuilder("SEL").append(inputNumber).toString();
        int eventNumber = EventList.getEventNumberForActionKey(selectionInputKey, -1);

        usedSwCommands = fActionListItems.findUsedCommandsInActlist(eventNumber, dKs, swCommands);

		int selected = 0;

		switcherCmdAndSelection.append("no action");
		switcherCmdAndSelection.append("\n");

		//Build the list
		for (int i = 0; i < swCommands.size(); i++)
		{
			switcherCmdAndSelection.append(swCommands.get(i));
			switcherCmdAndSelection.append("\n");
		}

		if (usedSwCommands.size() != 0)
		{
			// More than one used command for this input can't be shown as a single choice, so a
			// "custom" line is added after the command list.
			if (usedSwCommands.size() > 1)
			{
				switcherCmdAndSelection.append("custom");
				switcherCmdAndSelection.append("\n");
				selected = swCommands.size() + 1;
			}
			else
			{
				// If the used command isn't in the list, indexOf gives -1 and the selection falls
				// back to 0, "no action".
				selected = swCommands.indexOf(usedSwCommands.get(0)) + 1;
			}
		}


		switcherCmdAndSelection.insert(0, String.valueOf(selected)+ "\n");

		return(switcherCmdAndSelection.toString());
	}

	public boolean createSwitcherActionList(String deviceName, String commandName, int selectionInputNumber)
	{
		String selectionInputKey = new StringBuilder("SEL").append(selectionInputNumber).toString();
		int eventNumber = EventList.getEventNumberForActionKey(selectionInputKey, -1);

		DriverKey dK = new DriverKey(deviceName);
		if (dK.driverName == null)
		{
			System.err.println("Unable to to parse driver key from  " + deviceName);
			return(false);
		}

		Vector<DriverKey> dKs = new Vector<DriverKey>();
		dKs.add(dK);

		Vector<String> swCommands = getCommandsWithCommandType(deviceName, "Selection");

		//Remove all commands for this input for this device
		fActionListItems.clearSwitchingActions(eventNumber, dKs, swCommands);

		// Existing switching actions for this device are already cleared, so an empty choice just
		// leaves the input without one.
		if ( (commandName == null) ||
			 ("".equals(commandName)) ||
			 ("no action".equals(commandName)))
		{
			return(true);
		}

		DriverCodeDescriptor codeDesc = findCmdInDriverDb(deviceName, commandName, false);

		if (codeDesc == null)
		{
			System.err.println("Unable to locate driver values array for device " + deviceName + ".  Cannot retrieve switcher commands.");
			return(false);
		}

		if (createActionListEntry(selectionInputKey,
								  codeDesc.actionType,
								  codeDesc.cmdName,
								  -1,
								  codeDesc.driverCode,
								  codeDesc.node,
								  codeDesc.port,
								  ActionListEntry.kCreatedBySwitchingPage) == false)
		{
			return(false);
		}

		return(true);
	}

	public String getSwitcherDevices()
	{
		return(getDevicesWithCommandType("Selection"));
	}


	public boolean createProjectorSelectionActionList(String selectionName, int selectionInputNumber)
	{
		if (fDriverValues == null)
		{
			System.err.println("getProjectorSelectionActionList: Driver values array not initialized.");
			return(false);
		}

		String selectionInputKey = new StringBuilder("SEL").append(selectionInputNumber).toString();
		int eventNumber = EventList.getEventNumberForActionKey(selectionInputKey, -1);

		Vector<String> swCommands = new Vector<String>();
		Vector<DriverKey> dKs = new Vector<DriverKey>();
		DriverKey NRC232port = new DriverKey("");
		NRC232port.node = "00";
		NRC232port.port = "00";
		DriverKey NRCIRport = new DriverKey("");
		NRCIRport.node = "00";
		NRCIRport.port = "01";
		dKs.add(NRC232port);
		dKs.add(NRCIRport);

		String[] swCmds = fProjectorInputs.split(";");
		for (int i = 0; i<swCmds.length; i++)
			swCommands.add(swCmds[i]);

		//Remove all commands for this input for this device
		fActionListItems.clearSwitchingActions(eventNumber, dKs, swCommands);

		//
		// Parse command strings.
		//
		for (int i = 0; i < 2; i++)
		{
			int codesIdx = (i == 0) ? ParseProjectorDriver.kRSCodes : ParseProjectorDriver.kIRCodes;

			if (fDriverValues[codesIdx] != null)
			{
				Vector keyValuePairs = fDriverValues[codesIdx].getKeyValuePairs();
				for (int j = 0; j < keyValuePairs.size(); j++)
				{
					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
					String command = keyValuePair.key;

					// Both tables are scanned. A name present in both RS232 and IR codes produces
					// two entries.
					if (command.equals(selectionName))
					{
						String port = (codesIdx == ParseProjectorDriver.kRSCodes) ? "00" : "01";
						String actionType = (codesIdx == ParseProjectorDriver.kRSCodes) ? "RS232" :  "IR";

						if (createActionListEntryFromPrjDrv(actionType,
															selectionInputKey,
															command,
															-1,
															keyValuePair,
															"00",
															port,
															ActionListEntry.kCreatedBySwitchingPage) == false)
						{
							return(false);
						}
					}
				}
			}
		}

		return(true);
	}


	public boolean setProjectorInputs(String projectorInputs, String roomFileName)
	{
		// The inputs are stored before the room file is written, so they stay set even when
		// serialization fails.
		fProjectorInputs = projectorInputs;
		return serializeRoomFile(roomFileName);
	}


	public boolean hasVolumeControlCommands(String switcherDevice)
	{
		for (int i=0; i<=2; i++)
		{
			// Any one of the three volume commands is enough. Projector names are resolved through
			// the core-function table first.
			DriverCodeDescriptor desc = findCmdInDriverDb(switcherDevice, (switcherDevice.equals("") ? kVolumeCmdMapping[kVolProjKey][i] : kVolumeCmdMapping[kVolDriverKey][i]), true);
			if (desc != null)
				return(true);
		}

		return(false);
	}


	public String getVolumeControlDevice()
	{
		String volCtlNode = null;
		String volCtlPort = null;

		Vector<ActionListEntry> usedEntries = new Vector<ActionListEntry>();

		for (int i=0; i<=2; i++)
		{
			Vector<ActionListEntry> volEntries = fActionListItems.getEntriesForButton(EventList.get(kVolumeCmdMapping[kVolEventKey][i]));
			if (volEntries.size() == 1)
			{
				if (volCtlNode == null)
				{
					volCtlNode = volEntries.elementAt(0).getNode();
					volCtlPort = volEntries.elementAt(0).getPort();
				}
				else if ( (volCtlNode.equals(volEntries.elementAt(0).getNode())==false) ||
						  (volCtlPort.equals(volEntries.elementAt(0).getPort())==false) )
				{
					// must use the same Node/Port for volume control
					return("custom");
				}

				// this command is used
				usedEntries.add(volEntries.elementAt(0));
			}
			else if (volEntries.size() > 1)
			{
				// too many commands for this event
				return("custom");
			}
			else
			{
				// no command
				usedEntries.add(null);
			}
		}

		// No event had exactly one entry, so no volume control is set up.
		if (volCtlNode == null)
		{
			// no volume control commands used
			return("none");
		}

		String volCtlDriver = findDriverKeyFromNodePort(volCtlNode, volCtlPort);
		if (volCtlDriver == null)
		{
			// can't find device so assume none
			return("none");
		}

		Vector<DriverCodeDescriptor> volCmds = getVolumeEntries(volCtlDriver);

		// Each slot the current driver would produce must match the recorded entry on node, port
		// and command. A slot filled on only one side makes the setup "custom".
		for (int i=0; i<=2; i++)
		{
			DriverCodeDescriptor	desc = volCmds.elementAt(i);
			ActionListEntry			act  = usedEntries.elementAt(i);

			if (desc == null && act == null)
				continue;

			if (desc != null && act != null)
			{
				if ( (desc.node.equals(act.getNode())==false)  ||
					 (desc.port.equals(act.getPort())==false)  ||
					 (desc.cmdName.equals(act.getCommand())==false))
				{
					return("custom");
				}
			}
			else
			{
				return("custom");
			}
		}

		return(volCtlDriver);
	}

	private Vector<DriverCodeDescriptor> getVolumeEntries(String switcherDevice)
	{
		boolean useAbsVol = false;

		// Check for Absolute volume capability
		if ("".equals(switcherDevice))
		{
			// projector controlled volume
			if (fDriverValues[ParseProjectorDriver.kProjUsesAbsoVol] != null)
			{
				String absVolFlag = (String)fDriverValues[ParseProjectorDriver.kProjUsesAbsoVol].getValueAtIndex(0);
				useAbsVol = absVolFlag.equalsIgnoreCase("True");
			}
		}
		else if (switcherDevice.endsWith(fFSdb.kRS232DriverExt))
		{
			// driver controlled volume
			if (fRs232Drivers != null)
			{
				DriverKey dK = new DriverKey(switcherDevice);
				if (dK.driverName != null)
				{
					KeyValueClass[] rs232DriverValues = fRs232Drivers.get(switcherDevice);
					if (rs232DriverValues != null)
					{
						KeyValueClass  absvolPresent = rs232DriverValues[ParseDeviceDriver.kRs232Volume];

						if (absvolPresent != null)
						{
							useAbsVol = (findCmdInDriverDb(switcherDevice, kVolumeCmdMapping[kVolDriverKey][0], false) != null);
						}
					}
				}
			}
		}

		// The result always has three slots (absolute, up, down) in kVolumeCmdMapping column
		// order. A slot is null when the command isn't found.
		Vector<DriverCodeDescriptor> volCmds = new Vector<DriverCodeDescriptor>();

		for (int i=0; i<=2; i++)
		{
			volCmds.add(findCmdInDriverDb(switcherDevice, (switcherDevice.equals("") ? kVolumeCmdMapping[kVolProjKey][i] : kVolumeCmdMapping[kVolDriverKey][i]), true));
		}

		if (useAbsVol == false)
		{
			volCmds.setElementAt(null, 0);
		}
		else
		{
			// copy VOLUME_ABSOLUTE into VUP/VDN
			volCmds.setElementAt(volCmds.elementAt(0), 1);
			volCmds.setElementAt(volCmds.elementAt(0), 2);
		}

		return(volCmds);
	}

	public boolean createVolumeActionListItems(String switcherDevice)
	{
		// Events 3, 4 and 212 are cleared before the null check. A null device still removes
		// existing volume actions before returning false.
		fActionListItems.clearActionListEntries(EventList.kEV_VOLUME_UP);
		fActionListItems.clearActionListEntries(EventList.kEV_VOLUME_DOWN);
		fActionListItems.clearActionListEntries(EventList.kEV_VOLUME_ABSOLUTE);

		if (switcherDevice == null)
		{
			System.err.println("createVolumeActionListItems(): No switcher device name specified.");
			return(false);
		}

		Vector<DriverCodeDescriptor> volCmds = getVolumeEntries(switcherDevice);

		for (int i=0; i<=2; i++)
		{
			if (volCmds.elementAt(i) == null)
				continue;

			if (createActionListEntry(kVolumeCmdMapping[kVolEventKey][i],
							 volCmds.elementAt(i).actionType,
							 volCmds.elementAt(i).cmdName,
							 -1,
							 volCmds.elementAt(i).driverCode,
							 volCmds.elementAt(i).node,
							 volCmds.elementAt(i).port,
							 ActionListEntry.kCreatedBySwitchingPage) == false)
			{
				return(false);
			}
		}

		return(true);
	}



  public boolean setVolumeAbsoluteItems() {
    int volFloorValue = 0;
    int volMuteValue = 0;
    int volRangeValue = 0;

    // remove the absolute volume entries from the fByteItems Hashtable
    if (fByteItems != null) {
      fByteItems.remove("08");
      fByteItems.remove("09");
      fByteItems.remove("0A");
    }

    // if there are no Absolute Volume actionlist items, done
    Vector<ActionListEntry> absVolEntries = fActionListItems.getEntriesForButton(EventList.kEV_VOLUME_ABSOLUTE);
    if (absVolEntries.size() == 0) {
      return true;
    }

    String volCtlNode = absVolEntries.get(0).getNode();
    String volCtlPort = absVolEntries.get(0).getPort();

    // find the volume driver
    String volCtlDriver = findDriverKeyFromNodePort(volCtlNode, volCtlPort);
    if (volCtlDriver == null) {
      System.err.println("can't find driver at that node/port");
      return false;
    }

    if ("".equals(volCtlDriver)) {
      // volume is controlled via the projector driver
      try {
        if (fDriverValues[ParseProjectorDriver.kVolFloor] != null) {
          volFloorValue = Integer.parseInt((String)fDriverValues[ParseProjectorDriver.kVolFloor].getValueAtIndex(0));
        }
        if (fDriverValues[ParseProjectorDriver.kVolMute] != null) {
          volMuteValue = Integer.parseInt((String)fDriverValues[ParseProjectorDriver.kVolMute].getValueAtIndex(0));
        }
        if (fDriverValues[ParseProjectorDriver.kVolRange] != null) {
          volRangeValue = Integer.parseInt((String)fDriverValues[ParseProjectorDriver.kVolRange].getValueAtIndex(0));
        }
      } catch (NumberFormatException nfe) {
        System.err.println("NumberFormatException caught parsing Absolute volume parms");
        return false;
      }
    } else {
      // only RS232 drivers carry absolute volume parameters
      if (!volCtlDriver.toUpperCase().endsWith(fFSdb.kRS232DriverExt.toUpperCase())) {
        return true;
      }

      DriverKey dK = new DriverKey(volCtlDriver);
      if (dK.driverName == null) {
        System.err.println("driver key not found in Absolute volume parms");
        return false;
      }

      // look for the named driver in the rs232 driver table
      KeyValueClass[] rs232DriverValues = fRs232Drivers.get(volCtlDriver);
      if (rs232DriverValues == null) {
        System.err.println("driver not found in Absolute volume parms");
        return false;
      }

      // get the VOL-MUTE, VOL-RANGE and VOL-FLOOR parameters
      KeyValueClass volItems = rs232DriverValues[ParseDeviceDriver.kRs232Volume];
      if (volItems == null) {
        System.err.println("Absolute volume parms not found.");
        return false;
      }

      // validate
      Vector muteRangeFloor = volItems.getKeyValuePairs();
      if (muteRangeFloor.size() != 3) {
        System.err.println("Invalid driver values for VOL-MUTE-RANGE-FLOOR parameter.  Expected 3 values, found " + muteRangeFloor.size());
        return false;
      }

      // set the volume items
      try {
        volMuteValue = Integer.parseInt((String)volItems.getValueAtIndex(0));
        volRangeValue = Integer.parseInt((String)volItems.getValueAtIndex(1));
        volFloorValue = Integer.parseInt((String)volItems.getValueAtIndex(2));
      } catch (NumberFormatException nfe) {
        System.err.println("NumberFormatException caught parsing Absolute volume parms");
        return false;
      }

    }

    setByteItemForIndex("08", hex2(volFloorValue));
    setByteItemForIndex("09", hex2(volMuteValue));
    setByteItemForIndex("0A", hex2(volRangeValue));

    return true;
  }


	//////////////////////////// Serialization/Deserialization methods ////////////////////////////


  /**
   * Serialize user modifiable data defined above to room file
   * roomFileName = name of the room file in the room file directory
   **/
  public boolean serializeRoomFile(String roomFileName) {

    // Add the room file directory to the roomFileName
    fRoomFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir) + roomFileName;

    if (!isWithinDir(fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir), fRoomFileName)) {
      System.err.println("Room file " + roomFileName + " is outside the room file directory.");
      return false;
    }

    Boolean response = (Boolean)AccessController.doPrivileged(
      new PrivilegedAction<Object>() {
        public Object run() {
          ObjectOutputStream objectOutputStream = null;
          try {
            // see if room file exists or not
            File roomFile = new File(fRoomFileName);
            if (!roomFile.exists()) {
              // the parent directory is not created here
              String roomFilePath = roomFile.getParent();
              new File(roomFilePath);
            }

            objectOutputStream = new ObjectOutputStream(new FileOutputStream(roomFile));
            objectOutputStream.writeObject(new RoomFileWrapper(fDriverValues,
            fLexGrammarTable,
            fIrDrivers,
            fRs232Drivers,
            fIrGrammarTable,
            fRs232GrammarTable,
            fWebviewItems,
            fBusNodeItems,
            fWordItems,
            fFlagItems,
            fByteItems,
            fStringItems,
            fActionListItems,
            fDevices,
            fDevicesSetupState,
            fProjectorInputs,
            fProjectorSelections,
            fSwitcherSelections,
            fTransportSelections,
            fVolumeControlDevice,
            fSelectScreenRelays,
            fSelectLiftRelays,
            fSelectedPowerSenseOption));
          } catch (Exception e) {
            System.err.println("Exception caught: " + e.toString());
            return new Boolean(false);
          } finally {
            if (objectOutputStream != null)
            try {
              objectOutputStream.close();
            } catch (IOException ie) {
              System.err.println("IOException caught closing ObjectOutputStream: " + ie.toString());
            }
          }

          return new Boolean(true);
        }
      });

      return response.booleanValue();
    }  // serializeRoomFile


	/**
	 * Deserialize room file data
	 **/
	public boolean deserializeRoomFile(String roomFileName) {
		return deserializeRoomFile(roomFileName, true);
	} // deserializeRoomFile

	public boolean deserializeRoomFile(String roomFileName, boolean roomFileRequired) {

		// store room file required flag
		fRoomFileRequired = roomFileRequired;

    // Add the room file directory to the roomFileName
    fRoomFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir) + roomFileName;

    if (!isWithinDir(fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir), fRoomFileName)) {
      System.err.println("Room file " + roomFileName + " is outside the room file directory.");
      return false;
    }

		Boolean response = (Boolean)AccessController.doPrivileged(
			new PrivilegedAction<Object>() {
				public Object run() {
					    ObjectInputStream objectInputStream = null;

						try {
            // see if room file exists or not
            File roomFile = new File(fRoomFileName);
            if (!roomFile.exists()) {
              // see if a room file is really required for this operation
              if (fRoomFileRequired) {
                // room file required for this operation but does not yet exist
                System.err.println("Room file " + fRoomFileName + " does not exist.");
					      return new Boolean(false);
              } else {
                // room file not required for this operation
                return new Boolean(true);
              }
            }

            objectInputStream = new ObjectInputStream(new FileInputStream(roomFile));

            // perform deserialization
            RoomFileWrapper wrapper = (RoomFileWrapper)objectInputStream.readObject();

            // extract values
            fDriverValues = wrapper.getProjectorDriverElements();
            fIrDrivers = wrapper.getIrDrivers();
            fRs232Drivers = wrapper.getRs232Drivers();
            fWebviewItems = wrapper.getWebviewItems();
            fBusNodeItems = wrapper.getBusNodeItems();
            fWordItems = wrapper.getWordItems();
            fFlagItems = wrapper.getFlagItems();
            fByteItems = wrapper.getByteItems();
            fStringItems = wrapper.getStringItems();
            fActionListItems = wrapper.getActionListItems();
            fDevices = wrapper.getDevices();
            fDevicesSetupState = wrapper.getDevicesSetupState();
            fProjectorInputs = wrapper.getProjectorInputs();
            fVolumeControlDevice = wrapper.getVolumeControlDevice();
            fSelectScreenRelays = wrapper.getSelectScreenRelays();
            fSelectLiftRelays = wrapper.getSelectLiftRelays();
            fSelectedPowerSenseOption = wrapper.getSelectedPowerSenseOption();
            fLexGrammarTable = wrapper.getLexGrammarTable();
            fIrGrammarTable = wrapper.getIrGrammarTable();
            fRs232GrammarTable = wrapper.getRs232GrammarTable();
            fProjectorSelections = wrapper.getProjectorSelections();
            fSwitcherSelections = wrapper.getSwitcherSelections();
            fTransportSelections = wrapper.getTransportSelections();

					} catch (Exception e) {
						System.err.println("Exception caught: " + e.toString());
						return new Boolean(false);
          } finally {
            if (objectInputStream != null)
            try {
              objectInputStream.close();
            }
            catch (IOException ie) {
              System.err.println("IOException caught closing ObjectInputStream: " + ie.toString());
            }
          }

					return new Boolean(true);
				}
			});

		return response.booleanValue();
	} // deserializeRoomFile


	//////////////////////////// Property retrieval methods ////////////////////////////
  /**
   * Return the projector name as retrieved from the projector driver.
   **/
	public String getProjectorName() {
		String projectorName = null;

		// find the element containing the projector name
		for (int i = 0; i < fDriverValues.length; i++) {
			if (fDriverValues[i] != null) {
				if (ParseProjectorDriver.kLexGrammarTable[i] != null &&
					ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("PROJ-NAME")) {

					Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();
					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(0);
					String key = keyValuePair.key;
					Object value = keyValuePair.value;

					// the result should be a String.
					if (value instanceof String) {
						projectorName = (String)value;
						return projectorName;
					} else {
						System.err.println("getProjectorName: String value expected for key = '" + key + "'.  Unable to parse result.");
					}
				}
			}
		}

		return projectorName;
	} // getProjectorName

  /**
   * Return the items within a given room file table.
   **/
	private String getRoomFileItems(Hashtable roomFileTable) {
		StringBuffer itemsBuffer = new StringBuffer();

		if (roomFileTable != null) {
			Enumeration keys = roomFileTable.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String roomFileItem = (String)roomFileTable.get(key);

				itemsBuffer.append(key);
				itemsBuffer.append("=");
				itemsBuffer.append(roomFileItem);
				itemsBuffer.append("\n");
			}
		}

		return itemsBuffer.toString();
	} // getRoomFileItems


	//////////////////////////// Generation/Formatting Methods ////////////////////////////


  /**
   * Return the hex string representation of IR code.
   **/
	public String formatIRCommand(String irKeyCode, int node,
          								int port, int minCodaReps,
          								float carrierFreq, String delayTableStr, boolean whileHeld) {

		// Return raw or non-raw code value.
		ParseDeviceDriver parseDeviceDriver = new ParseDeviceDriver();
		Vector irCodes = parseDeviceDriver.gatherCodes(irKeyCode, ParseDriver.kRestrictIR, false, null);

		if (irCodes == null)
			return "";

    // generate delay table from the comma separated delay times.

    Vector delayTable = new Vector();
    StringTokenizer delayTableTokenizer = new StringTokenizer(delayTableStr, ",");

    while (delayTableTokenizer.hasMoreTokens()) {
      double delayTime = getTimeInMicroSeconds(delayTableTokenizer.nextToken());
      delayTable.addElement(new Double(delayTime));
    }

		return writeNRCConfigForIRActions(irCodes, 0,
																			getPaddedHexString(node, 2),
																			getPaddedHexString(port, 2),
																			minCodaReps, carrierFreq,
																			delayTable, whileHeld,
																			false, 0);
	} // formatIRCommand

	/**
	 * Return the hex string of each element in the specified serial command.
	 **/
	public String formatRs232Command(String rsCommand, int node, int port,
          								int baud, int databits,
          								String parity,  String stopBits,
          								float IODowntimeSecs, int repetitions) {

		// Return formatted rs232 code.
		ParseDeviceDriver parseDeviceDriver = new ParseDeviceDriver();
		Vector rsCodes = parseDeviceDriver.gatherCodes(rsCommand, ParseDriver.kRestrictRS, false, null);

		if (rsCodes == null)
			return "";

		// delay between I/O's in microseconds
		long IODowntime = Math.round(IODowntimeSecs * 1000000F);

		return writeNRCConfigForRSActions(rsCodes, 0,
																			getPaddedHexString(node, 2),
																			getPaddedHexString(port, 2),
																			baud, databits, parity, stopBits,
																			IODowntime, repetitions,
																			false, false, 0, false);
	} // formatRs232Command

	private float getCarrierFreqFromPrjdrv() {
		// Extract carrier freq from driver.

		float carrierFreq = 0.0f;

		if (fDriverValues[ParseProjectorDriver.kCarrierPeriod] != null) {
			String carrierPeriodString = (String)fDriverValues[ParseProjectorDriver.kCarrierPeriod].getValueAtIndex(0);
			float carrierPeriod = 0.0f;

			try {
				carrierPeriod = Float.parseFloat(carrierPeriodString);
			} catch (NumberFormatException nfe) {
				System.err.println("NumberFormatException caught parsing carrier frequency = " + carrierPeriodString);
			}

      if (carrierPeriod > 0.0) {
        carrierFreq = (1 / carrierPeriod) * 1000;
      }

		}

		return carrierFreq;
	} // getCarrierFreqFromPrjdrv

	public int getDevicesSetupState() {
		return fDevicesSetupState;
	}

	/**
	 * Return the command names from the IR or RS232 driver at the given bus address and port
	 **/
	public String getDriverCommands(String busAddress, String port) {
		StringBuffer driverCommandBuffer = new StringBuffer();

		String matchKey = busAddress + " - " + port;

		// Extract driver values.
		KeyValueClass[] driverValues = null;

		if ("00".equals(busAddress)) {
			// get the IRCODE or RSCODE out of the prj drivers

			String commandTextKey = null;
			if ("IR".equals(port)) {
				commandTextKey = "IRCODE";
			} else {
				commandTextKey = "RSCODE";
			}

			// create a vector to hold any IRCODE or RSCODE driver elements
			Vector<KeyValueClass> drivers = new Vector<>();

			// loop thru the fDriverValues looking for codes
			for (int i = 0; i < fDriverValues.length; i++) {
				if (fDriverValues[i] != null) {
					// look for the key type
					if (ParseProjectorDriver.kLexGrammarTable[i] != null &&
						ParseProjectorDriver.kLexGrammarTable[i].textKey.equals(commandTextKey)) {
						drivers.addElement(fDriverValues[i]);
					}
				}
			}

			if (drivers.size() > 0) {
				// we found codes - make the array
				driverValues = new KeyValueClass[drivers.size()];

				for (int i = 0; i < drivers.size(); i++) {
					driverValues[i] = drivers.elementAt(i);
				}
			}

		} else {
			// it's not node 0
			if (driverValues == null) {
				if (fIrDrivers != null) {
					Enumeration irKeys = fIrDrivers.keys();
					while (irKeys.hasMoreElements()) {
						String irDeviceName = (String)irKeys.nextElement();
						if (irDeviceName.startsWith(matchKey)) {
							driverValues = fIrDrivers.get(irDeviceName);
							break;
						}
					}
				}
			}

			// If none were found in the IR drivers,
			// look in the RS232 table.
			if (driverValues == null) {
				if (fRs232Drivers != null) {
					Enumeration rsKeys = fRs232Drivers.keys();
					while (rsKeys.hasMoreElements()) {
						String rs232DeviceName = (String)rsKeys.nextElement();
						if (rs232DeviceName.startsWith(matchKey)) {
							driverValues = fRs232Drivers.get(rs232DeviceName);
							break;
						}
					}
				}
			}
		}

		// Build the command table
		if (driverValues != null) {
			for (int i = 0; i < driverValues.length; i++) {
				if (driverValues[i] != null) {
					Vector keyValuePairs = driverValues[i].getKeyValuePairs();
					for (int j = 0; j < keyValuePairs.size(); j++) {
						KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
						String key = keyValuePair.key;

						if (key != null && !"".equals(key.trim()) && keyValuePair.value instanceof KeyValueClass) {
							driverCommandBuffer.append(key);
							driverCommandBuffer.append("\n");
						}
					}
				}
			}
		}
		return driverCommandBuffer.toString();
	} // getDriverCommands

	public String getDriverFileContents(String driverFileName) {
		fDriverFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir) + driverFileName;

		if (!isWithinDir(fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir), fDriverFileName)) {
			System.err.println("Driver file '" + driverFileName + "' is outside the driver directory.  Unable to retrieve contents.");
			return null;
		}

		return getFileContents(fDriverFileName);
	} // getDriverFileContents

	/**
	 * Return whether the given path lies below the given directory.
	 * True only when the canonical target lies somewhere below baseDir. Because the walk starts at
	 * the target's parent, baseDir itself is rejected. Canonical paths resolve "..", so a name
	 * like "../x" fails. A null or empty base means ".", and any IOException counts as outside.
	 **/
	private boolean isWithinDir(final String baseDir, final String path) {
		Boolean inside = AccessController.doPrivileged(
			new PrivilegedAction<Boolean>() {
				public Boolean run() {
					try {
						File base = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
						File target = new File(path).getCanonicalFile();
						for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
							if (f.equals(base)) {
								return Boolean.TRUE;
							}
						}
					} catch (IOException ie) {
						System.err.println("IOException caught resolving path: " + ie.toString());
					}
					return Boolean.FALSE;
				}
			});

		return inside.booleanValue();
	} // isWithinDir

	public String getDriverFileName(String busAddress, String port) {
		String driverFileName = "";

		if (fDevices != null) {
			Enumeration nodes = fDevices.keys();
			while (nodes.hasMoreElements()) {
				String currentNode = (String)nodes.nextElement();
				String currentNodeNumber = currentNode.substring(0, 2);

				if (busAddress.equals(currentNodeNumber)) {
					// Found the correct node.  Now find the correct port.
					Hashtable portsTable = fDevices.get(currentNode);

					if (portsTable == null) {
						break;
					} else {
						// Find correct port in portsTable.
						Enumeration ports = portsTable.keys();
						while (ports.hasMoreElements()) {
							String currentPort = (String)ports.nextElement();
							if (port.equals(currentPort)) {
								driverFileName = (String)portsTable.get(currentPort);
								break;
							}
						}
					}
				}
			}
		}

		return driverFileName;
	} // getDriverFileName

	public String getEditActionListInformation(int buttonNumber) {
		if (fActionListItems == null) {
			return "";
		}

		return fActionListItems.getEditActionListInformation(buttonNumber);
	} // getEditActionListInformation

	private String getFileContents(String fileName) {
		fLocalFileName = fileName;

		String contents = (String)AccessController.doPrivileged(
			new PrivilegedAction<Object>() {
				public Object run() {
					File localFile = new File(fLocalFileName);
					if (!localFile.exists()) {
						System.err.println("Local file '" + fLocalFileName + "' does not exist.  Unable to retrieve contents.");
						return null;
					}

					if (!localFile.canRead()) {
						System.err.println("Cannot read local file '" + fLocalFileName + "'");
						return null;
					}

					if (!localFile.isFile()) {
						System.err.println("Local file '" + fLocalFileName + "' is not a file.  Unable to retrieve contents.");
						return null;
					}

					StringBuffer sbContents = new StringBuffer();
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(localFile));
						String line = null;
						while ((line = reader.readLine()) != null) {
							sbContents.append(line);
							sbContents.append("\n");
						}
					} catch (Exception e) {
						System.err.println("Exception caught reading local file: " + e.toString());
						return null;
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException ie) {
								// nothing more to do
							}
						}
					}

					return sbContents.toString();
				}
			}
																										  );

		return contents;
	} // getFileContents




    public
        String
    getFirmwareUpdateFiles(int deviceType)
    {
        // Stored in a field because the anonymous PrivilegedAction below reads it. Each call
        // overwrites the previous type.
        fDeviceType = deviceType;

		// Listing the firmware directory runs inside doPrivileged so the applet's own permissions,
		// not those of the calling page script, decide file access.
		String firmwareUpdates = (String)AccessController.doPrivileged(
			new PrivilegedAction()
			{
				public Object run()
				{
				    /*
				    * Build a newline delimited list of filenames, one for each firmware
				    * update contained in the firmware directory.  If there are no
				    * firmware updates present, then a zero length string will be
				    * returned.
				    */
				    StringBuffer firmwareUpdateBuffer = new StringBuffer();
    				
				    File firmwareDir = new File (fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir));
				    if (firmwareDir == null)
				    {
				        System.err.println("Firmware directory '" + fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir) + "' " +
				                           "does not exist.");
				        return firmwareUpdateBuffer.toString();
				    }
    					
				    if (!firmwareDir.canRead())
				    {
				        System.err.println("Firmware directory '" + fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir) + "' " +
				                           "cannot be read.");
				        return firmwareUpdateBuffer.toString();
				    }

				    String [] firmwareUpdates = firmwareDir.list();
				    for (int i = 0; i < firmwareUpdates.length; i++)
				    {
				        /* Make sure this filename is long enough for us to check for file extension and device type */
				        if (firmwareUpdates[i].length() < 11)
				        {
				            System.err.println("Invalid firmware update filename '" +
				                                firmwareUpdates[i] + "'.  " +
				                                "Must have a length of at least 11 characters.");
				            continue;
				        }

				        /* Double check the file extension; device type 0 uses the webview extension */
				        if ((fDeviceType == kNRCDeviceType) ? !firmwareUpdates[i].endsWith(fFSdb.kWebviewExt)
				                               : !firmwareUpdates[i].endsWith(fFSdb.kFirmwareExt))
				        {
				            continue;
				        }

				        /* Characters 2 and 3 of the filename hold the product id */
				        String deviceProductId = null;
				        switch (fDeviceType)
				        {
				            case kNRCDeviceType:
				                deviceProductId = "08";
				                break;

				            case kPixieProDeviceType:
				                deviceProductId = "09";
				                break;
				                
				            default:
				                deviceProductId = "0A";
				        }
    					
				        String productId = firmwareUpdates[i].substring(2, 4);
				        if (productId.equals(deviceProductId))
				        {
				            firmwareUpdateBuffer.append(firmwareUpdates[i]);
				            firmwareUpdateBuffer.append("\n");
				        }
				    }
				    // Each matching filename is followed by "\n", so a non-empty result always
				    // ends with a newline.
				    return firmwareUpdateBuffer.toString();
				}
			}
		);

		return firmwareUpdates;    
    }

    /**
     * Entries in driverValues line up by index with ParseDeviceDriver.kRs232GrammarTable. Only the
     * first value of an IO-DOWNTIME entry is read. It is rounded to the nearest whole number, so
     * "2.5" gives 3. If several entries match, the last parsable one wins, and 0 is returned when
     * none does.
     */
    private long getIODowntimeFromDriverValues(KeyValueClass[] driverValues)
    {
        long ioDowntime = 0;        /* Default value */

        if (driverValues == null) return ioDowntime;

        for (int i = 0; i < driverValues.length; i++)
        {
            if ((driverValues[i] == null) || (ParseDeviceDriver.kRs232GrammarTable[i] == null))
                continue;

            /* Is this 'IO-DOWNTIME?' */
            if (ParseDeviceDriver.kRs232GrammarTable[i].textKey.equals("IO-DOWNTIME"))
            {
                /* Get the list of key value pairs associated with it */
                Vector keyValuePairs = driverValues[i].getKeyValuePairs();

                /* Get the 1st entry */
                KeyValuePair pair = (KeyValuePair) keyValuePairs.elementAt(0);

                String value = (String) pair.value;
                double ioDowntimeDouble = 0.0;

                try
                {
                    ioDowntimeDouble = (Double.parseDouble(value));

                    ioDowntime = Math.round(ioDowntimeDouble);
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println("NumberFormatException caught parsing IO-DOWNTIME = " + value);
                }
            }
        }

        return ioDowntime;
    }

    
    /**
     * True as soon as any IO-CANCEL-DOWNTIME-ON-RX entry has a first value of "True" in any letter
     * case. A missing entry or an invalid value counts as false.
     */
    private boolean getCancelDownTimeOnRX()
    {
        for (int i = 0; i < fDriverValues.length; i++)
        {
            if ((fDriverValues[i] == null) || (ParseProjectorDriver.kLexGrammarTable[i] == null))
                continue;
            
            if (ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("IO-CANCEL-DOWNTIME-ON-RX"))
            {
                Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();
                int setting = getPrjDrvElement("IO-CANCEL-DOWNTIME-ON-RX", keyValuePairs, true);
            	if(setting == 1)
            		return true;
            }
        }
        return false;
    }
        
    /**
     * Same as getIODowntimeFromDriverValues, but for fDriverValues indexed by
     * ParseProjectorDriver.kLexGrammarTable. fDriverValues must be non-null here.
     */
    private long getIODowntimeFromPrjdrv()
    {
        long ioDowntime = 0;        /* Default value */

        for (int i = 0; i < fDriverValues.length; i++)
        {
            if ((fDriverValues[i] == null) || (ParseProjectorDriver.kLexGrammarTable[i] == null))
                continue;

            /* Is this 'IO-DOWNTIME?' */
            if (ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("IO-DOWNTIME"))
            {
                /* Get the list of key value pairs associated with it */
                Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();

                /* Get the 1st entry */
                KeyValuePair pair = (KeyValuePair) keyValuePairs.elementAt(0);

                String value = (String) pair.value;
                double ioDowntimeDouble = 0.0;

                try
                {
                    ioDowntimeDouble = (Double.parseDouble(value));

                    ioDowntime = Math.round(ioDowntimeDouble);
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println("NumberFormatException caught parsing IO-DOWNTIME = " + value);
                }
            }
        }

        return ioDowntime;
    }

    /**
     * Each entry is written as "node;info" followed by "\n", including the last one. Order follows
     * Hashtable enumeration and is not sorted.
     */
    public
        String
    getNodeList ()
    {
        /*
        * Build a newline delimited list of "node;info" entries for the nodes present in this
        * device file.  If there are no nodes present, then a zero length string will be returned.
        */
        String nodeList = "";

        // An empty string is returned until the bus node table has been loaded.
        if (fBusNodeItems == null) return(nodeList);

        StringBuffer nodeBuffer = new StringBuffer();

        /* Walk through the bus node hash table */
        Enumeration nodes = fBusNodeItems.keys();
        while (nodes.hasMoreElements())
        {
            String node = (String) nodes.nextElement();
            String nodeInfo = fBusNodeItems.get(node);
            nodeBuffer.append(node);
            nodeBuffer.append(";");
            nodeBuffer.append(nodeInfo);
            nodeBuffer.append("\n");
        }

        nodeList = nodeBuffer.toString();

        return(nodeList);
    }

    public
        String
    getNrcConfigFileContents(String nrcConfigFileName)
    {
        return(getFileContents(nrcConfigFileName));
    }

    /**
     * Left-pads the uppercase hex form with zeros but never truncates. For example, (10, 2) gives
     * "0A" and (300, 2) gives "12C". Negative input yields all 8 two's-complement digits.
     */
    private
        String
    getPaddedHexString(int decimalValue, int paddedLength)
    {
        StringBuffer buffer = new StringBuffer();

        String hexString = Integer.toHexString(decimalValue);

        for (int i = 0; i < (paddedLength - hexString.length()); i++)
        {
        	buffer.append("0");            	
        }
        buffer.append(hexString.toUpperCase());

        return(buffer.toString());
    }

    /**
     * Produces one line per action, with no newline after the last. An entry with an empty node is
     * a trigger and shows as "Trigger|events". An entry whose node/port has no known driver shows
     * as "node/port command". A relay entry shows as "relayShortName|command", and any other entry
     * as "shortName|command". Returns "" when no action list is loaded.
     */
    public
        String
    getPrettyPrintActionListEntries(int buttonNumber)
    {
    	StringBuffer pprintStr = new StringBuffer("");
    	
    	if (fActionListItems != null)
    	{
    	    Vector<ActionListEntry> entries = fActionListItems.getEntriesForButton(buttonNumber);    	    
    	    for (int i=0; i<entries.size(); ++i)
    	    {
    	    	String driverName = null;
    	    	ActionListEntry entry = entries.get(i);
    	    	String node = entry.getNode();
    	    	String port = entry.getPort();
    	    	String command = entry.getCommand();

    	        if(node.equals(""))
    	        {
    	        	pprintStr.append("Trigger|");
    	        	pprintStr.append(EventList.humanReadableEvents(command));
    	        }
    	        else if ((driverName = findDriverNameFromNodePort(node, port)) == null)
    	        {
    	        	pprintStr.append(node + "/" + port + " " + command);
    	        }
    	        else
    	        {
    	        	pprintStr.append("RELAY".equals(entry.getActionType()) ? getRelayShortName(node, port) : getShortName(driverName));
    	        	pprintStr.append("|");
    	        	pprintStr.append(command);
    	        }
    	        if(i < entries.size()-1)
    	        	pprintStr.append("\n");
    	    }
    	}
    	
        return(pprintStr.toString());
    }

    /**
     * Returns 1/0 for a case-insensitive "True"/"False" when isBool is set, otherwise the value
     * divided by 100000 and rounded. Returns -1 for an empty vector, a non-String value or an
     * unparsable value.
     */
    private
    	int getPrjDrvElement(String textKey, Vector keyValuePairs, boolean isBool){

    	/* Only the first key value pair is examined; every path below returns */
        for (int j = 0; j < keyValuePairs.size(); j++)
        {
            KeyValuePair keyValuePair = (KeyValuePair) keyValuePairs.elementAt(j);

            /* Only support String values for this method call */
            Object value = keyValuePair.value;
            if (!(value instanceof String))
            {
                System.err.println(textKey + " value must be an instance of String.  " +
                                   "Instead, found an instance of " +
                                   value.getClass().getName());
                return -1;
            }

            // test for True or False here then convert to 1 and 0
            if (isBool)
            {
            	if ("True".equalsIgnoreCase((String)value))
            		return 1; 
            	if ("False".equalsIgnoreCase((String)value))
            		return 0;
            	System.err.println("invalid boolean caught parsing " + textKey + " value of " + value);
            	return -1;
            } else {
				    // scale the numeric value down by 100000 and round it
				    float floatValue = 0;
				    try
				    {
				        floatValue = (Float.parseFloat((String) value));
				        return Math.round(floatValue / k100msTickDivisor);
				    }
				    catch (NumberFormatException nfe)
				    {
				        System.err.println("NumberFormatException caught parsing " + textKey + " value of " + value);
				        return -1;
				    }
            }
        } 
        
        // Only reached when the vector is empty.
        return -1;
    }
    
    /**
     * The room file is deserialized first, then the first grammar keyword equal to element is
     * found. Its values are joined with delim and no trailing delimiter, so "a", "b" with ","
     * gives "a,b". A keyword with no values gives "". Returns null if deserialization fails, the
     * keyword is not found, or any value is not a String.
     */
    public
        String
    getProjectorDriverArrayElements(String element, String delim, String roomFileName)
    {
        if (!deserializeRoomFile(roomFileName))
        {
            System.err.println("Deserialization of device driver array failed.");
            return(null);
        }

        if (fDriverValues == null)
        {
            System.err.println("Unable to extract driver values array from deserialized device driver file.");
            return(null);
        }

        if (ParseProjectorDriver.kLexGrammarTable == null)
        {
            System.err.println("Unable to extract lexical grammar table from deserialized device driver file.");
            return(null);
        }

        // Index i in fDriverValues and in kLexGrammarTable refer to the same keyword.
        for (int i = 0; i < fDriverValues.length; i++)
        {
            if ((fDriverValues[i] == null) || (ParseProjectorDriver.kLexGrammarTable[i] == null))
                continue;

            String keyWord = ParseProjectorDriver.kLexGrammarTable[i].textKey;

            /* Is this the key word we're looking for? */
            if (keyWord.equals(element))
            {
                /* Yes it is.  Get the list of key value pairs associated with it */
                Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();

                StringBuffer deviceDriverArrayElements = new StringBuffer();

                /* Walk through this set of key value data pairs and extract them */
                for (int j = 0; j < keyValuePairs.size(); j++)
                {
                    KeyValuePair keyValuePair = (KeyValuePair) keyValuePairs.elementAt(j);

                    String key = keyValuePair.key;
                    if (fDebug) System.out.println("Checking key = '" + key + "'");

                    /* Only support String values for this method call */
                    Object value = keyValuePair.value;
                    if (!(value instanceof String))
                    {
                        System.err.println("getProjectorDriverArrayElements: String value expected for key = '" +
                                           key + "'.  Unable to parse result.");
                        return(null);
                    }

                    /*
					 * And add it to our string buffer.
					 */
                    deviceDriverArrayElements.append(value);

                    if (j < (keyValuePairs.size() - 1))
                    {
                        deviceDriverArrayElements.append(delim);
                    }
                }

                return(deviceDriverArrayElements.toString());
            }
        }

        System.err.println("getProjectorDriverArrayElements: Unable to locate element '" + element +
                           "' in the deserialized device driver array.");
        return(null);
    }

    /**
     * Returns the RS232 port's driver for a node key whose first two characters are "00", or "" if
     * there is none. Every key must have at least two characters, or substring throws.
     */
    public
        String
    getProjectorDriverName()
    {
        String projectorDriverName = "";

        /* Walk through the device tree looking for node 00 running an RS232 driver */
        if (fDevices == null) return(projectorDriverName);

        Enumeration nodes = fDevices.keys();

        String currentNode = null;
        String currentNodeNumber = null;

        while (nodes.hasMoreElements())
        {
            currentNode = (String)nodes.nextElement();
            currentNodeNumber = currentNode.substring(0, 2);

            if(!"00".equals(currentNodeNumber))
            {
            	continue;
            }
            
            Hashtable portsTable = fDevices.get(currentNode);
            
            if (portsTable == null) return(projectorDriverName);
            
            Enumeration ports = portsTable.keys();
            while(ports.hasMoreElements())
            {
            	String currentPort = (String)ports.nextElement();
            	
                if (!(("RS232").equals(currentPort)))
                {
                	continue;
                }
                projectorDriverName = (String)portsTable.get(currentPort);
                // This break leaves only the port loop. A later "00..." node key can still replace
                // the name found here.
                break;
            }
        }

        return(projectorDriverName);
    }

    /**
     * The room name is stored under key "00" of the string table. "" is returned when either the
     * table or that key is absent.
     */
    public
        String
    getRoomName()
    {
        /*
        * Return the room name contained in this room file
        */
        if (fStringItems == null) return("");

        String roomName = fStringItems.get("00");

        if (roomName == null) return("");

        return(roomName);
    }

    /**
     * A BAUD-RATE entry counts only when it has exactly 4 values, copied in stored order. Returns
     * null when no valid entry exists, and a later valid entry replaces an earlier one.
     */
    private String [] getRs232ParmsFromDriverValues(KeyValueClass[] driverValues)
    {
        String[] rs232Parms = null;             /* Default value */

        if (driverValues == null) return rs232Parms;

        for (int i = 0; i < driverValues.length; i++)
        {
            if ((driverValues[i] == null) || (ParseDeviceDriver.kRs232GrammarTable[i] == null))
                continue;

            /* Is this the RS232 parameter set? */
            if (ParseDeviceDriver.kRs232GrammarTable[i].textKey.equals("BAUD-RATE"))
            {
                /* Get the list of key value pairs associated with it */
                Vector keyValuePairs = driverValues[i].getKeyValuePairs();

                /* The size tells us how many RS232 parameters to grab */
                int rs232ParmCount = keyValuePairs.size();
                if (rs232ParmCount != 4)
                {
                    System.err.println("Invalid number of RS232 parameters.  Found " +
                                       rs232ParmCount + ", expected 4.");
                    continue;
                }

                rs232Parms = new String[rs232ParmCount];

                /* Walk through this set of key value data pairs and extract them */
                for (int j = 0; j < rs232ParmCount; j++)
                {
                    KeyValuePair keyValuePair = (KeyValuePair) keyValuePairs.elementAt(j);
                    rs232Parms[j] = (String) keyValuePair.value;
                }
            }
        }

        return rs232Parms;
    }


    /**
     * Unlike getRs232ParmsFromDriverValues, this always returns a 4-element array. Its elements
     * stay null when no PROJ-BAUD-RATE entry has exactly 4 values.
     */
    private String [] getRs232ParmsFromPrjdrv()
    {
        String[] rs232Parameters = new String[4];

        for (int i = 0; i < fDriverValues.length; i++)
        {
            if ((fDriverValues[i] == null) || (ParseProjectorDriver.kLexGrammarTable[i] == null))
                continue;

            /* Is this the RS232 parameter set? */
            if (ParseProjectorDriver.kLexGrammarTable[i].textKey.equals("PROJ-BAUD-RATE"))
            {
                /* Get the list of key value pairs associated with it */
                Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();

                /* The size tells us how many RS232 parameters to grab */
                int rs232ParmCount = keyValuePairs.size();
                if (rs232ParmCount != 4)
                {
                    System.err.println("Invalid number of RS232 parameters.  Found " +
                                       rs232ParmCount + ", expected 4.");
                    continue;
                }

                /* Walk through this set of key value data pairs and extract them */
                for (int j = 0; j < rs232ParmCount; j++)
                {
                    KeyValuePair keyValuePair = (KeyValuePair) keyValuePairs.elementAt(j);
                    rs232Parameters[j] = (String) keyValuePair.value;
                }
            }
        }

        return rs232Parameters;
    }

    public
        boolean
    getSelectLiftRelays()
    {
        return(fSelectLiftRelays);
    }

    public
        boolean
    getSelectScreenRelays()
    {
        return(fSelectScreenRelays);
    }

    /**
     * The last character is a case-sensitive unit suffix ('m' is milliseconds, 'M' is minutes) and
     * an optional leading D or d is dropped. For example, "D1.5s" gives 1,500,000 and "2M" gives
     * 120,000,000. Any invalid input gives 0.0.
     */
    private
        double
    getTimeInMicroSeconds(String timeString)
    {
        double timeInMicroSeconds = 0.0;

        if ((timeString == null) || (timeString.length() < 2))
        {
            System.err.println("getTimeInMicroSeconds: Invalid time string specified: " +
                                timeString + ".  Must contain a numeric time value and a " +
                                "character time suffix.");
            return(timeInMicroSeconds);
        }

        String timeStringNumeric = timeString.substring(0, (timeString.length() - 1));
        char timeStringSuffix = timeString.charAt(timeString.length() - 1);

        /*
        * Chop off the 'D for delay' prefix.
        */
        if ((timeStringNumeric.startsWith("D")) || (timeStringNumeric.startsWith("d")))
        {
            timeStringNumeric = timeStringNumeric.substring(1, timeStringNumeric.length());
        }

        double timeValue = 0.0;
        try
        {
            timeValue = (Double.parseDouble(timeStringNumeric));
        }
        catch (NumberFormatException nfe)
        {
            /* Couldn't parse the numeric portion of the time string */
            System.err.println("getTimeInMicroSeconds: NumberFormatException caught parsing numeric portion of time string: " +
                               timeStringNumeric);
            return(timeInMicroSeconds);
        }

        switch (timeStringSuffix)
        {
            case 's':
                timeInMicroSeconds = timeValue * (1000.0 * 1000.0);
                break;

            case 'm':
                timeInMicroSeconds = timeValue * (1000.0);
                break;

            case 'u':
                timeInMicroSeconds = timeValue;
                break;

            case 'M':
                timeInMicroSeconds = timeValue * (1000.0 * 1000.0 * 60.0);
                break;

            case 'H':
                timeInMicroSeconds = timeValue * (1000.0 * 1000.0 * 60.0 * 60.0);
                break;

            // An unknown suffix is only logged, so the method returns 0.0 even though the number
            // parsed.
            default:
                System.err.println("getTimeInMicroSeconds: Unknown time string suffix: " + timeStringSuffix);
        }

        return(timeInMicroSeconds);
    }

    /**
     * False whenever no action list is loaded.
     */
    public
        boolean
    hasActionListEntriesForButtonNumber(int buttonNumber)
    {
        if (fActionListItems != null)
        {
            return(fActionListItems.hasEntriesForButtonNumber(buttonNumber));
        }

        return(false);
    }

    /**
     * Uses only the low 8 bits, so 0x1AB gives "AB". The unsigned shift keeps negative input in
     * range of hexCh.
     */
    private
        String
    hex2(int num)
    {
        return new StringBuilder()
            .append(hexCh[(num >>> 4) & 0xF])
            .append(hexCh[num & 0xF])
            .toString();
    }

    /**
     * Uses only the low 16 bits, always as four digits, so 255 gives "00FF".
     */
    private
        String
    hex4(int num)
    {
        return new StringBuilder()
            .append(hexCh[(num >>> 12) & 0xF])
            .append(hexCh[(num >>> 8) & 0xF])
            .append(hexCh[(num >>> 4) & 0xF])
            .append(hexCh[num & 0xF])
            .toString();
    }

    /**
     * Maps the 13 supported rates to the indexes "00" through "0C" in ascending rate order. An
     * exact match is required, and any other rate falls back to "00" (1200).
     */
    private
        String
    humanBaudToIndex(int baud)
    {
        String baudIndex = null;

        switch (baud)
        {
            case kFlagRSBaud1200:
                baudIndex = getPaddedHexString(0, 2);
                break;

            case kFlagRSBaud2400:
                baudIndex = getPaddedHexString(1, 2);
                break;

            case kFlagRSBaud4800:
                baudIndex = getPaddedHexString(2, 2);
                break;

            case kFlagRSBaud9600:
                baudIndex = getPaddedHexString(3, 2);
                break;

            case kFlagRSBaud14400:
                baudIndex = getPaddedHexString(4, 2);
                break;

            case kFlagRSBaud19200:
                baudIndex = getPaddedHexString(5, 2);
                break;

            case kFlagRSBaud38400:
                baudIndex = getPaddedHexString(6, 2);
                break;

            case kFlagRSBaud56000:
                baudIndex = getPaddedHexString(7, 2);
                break;

            case kFlagRSBaud57600:
                baudIndex = getPaddedHexString(8, 2);
                break;

            case kFlagRSBaud76800:
                baudIndex = getPaddedHexString(9, 2);
                break;

            case kFlagRSBaud96000:
                baudIndex = getPaddedHexString(10, 2);
                break;

            case kFlagRSBaud115200:
                baudIndex = getPaddedHexString(11, 2);
                break;

            case kFlagRSBaud128000:
                baudIndex = getPaddedHexString(12, 2);
                break;

            default:
                System.err.println("Unknown baud rate: " + baud);
                /* Use a default of 1200 */
                baudIndex = getPaddedHexString(0, 2);
                break;
        }

        return(baudIndex);
    }

    /**
     * The index order does not follow the bit count: 8 is "00", 7 is "01" and 9 is "02". An
     * unknown value falls back to "00", the same as 8.
     */
    private
        String
    humanDataBitsToIndex(int dataBits)
    {
        String dataBitsIndex = null;

        switch (dataBits)
        {
            case kFlagRSBits7:
                dataBitsIndex = getPaddedHexString(1, 2);
                break;

            case kFlagRSBits8:
                dataBitsIndex = getPaddedHexString(0, 2);
                break;

            case kFlagRSBits9:
                dataBitsIndex = getPaddedHexString(2, 2);
                break;

            default:
                System.err.println("Unknown data bits value: " + dataBits);
                dataBitsIndex = getPaddedHexString(0, 2);
                break;
        }

        return(dataBitsIndex);
    }

    /**
     * Matching is exact and case-sensitive, and an unknown letter falls back to "00", the same as
     * "N". parity must not be null, since equals is called on it.
     */
    private
        String
    humanParityToIndex(String parity)
    {
        String parityIndex = null;

        if (parity.equals("N"))
        {
            parityIndex = getPaddedHexString(0, 2);
        }
        else if (parity.equals("M"))
        {
            parityIndex = getPaddedHexString(1, 2);
        }
        else if (parity.equals("S"))
        {
            parityIndex = getPaddedHexString(2, 2);
        }
        else if (parity.equals("E"))
        {
            parityIndex = getPaddedHexString(3, 2);
        }
        else if (parity.equals("O"))
        {
            parityIndex = getPaddedHexString(4, 2);
        }
        else
        {
            System.err.println("Unknown parity value: " + parity);
            parityIndex = getPaddedHexString(0, 2);
        }

        return(parityIndex);
    }

    /**
     * "1" is "00", "1.5" is "01" and "2" is "02". Forms such as "1.0" or "2.0" are unknown and
     * fall back to "00". A null value is tolerated because the constant is the receiver.
     */
    private
        String
    humanStopBitsToIndex(String stopBits)
    {
        String stopBitsIndex = null;

        if ("1".equals(stopBits))
        {
            stopBitsIndex = getPaddedHexString(0, 2);
        }
        else if ("1.5".equals(stopBits))
        {
            stopBitsIndex = getPaddedHexString(1, 2);
        }
        else if ("2".equals(stopBits))
        {
            stopBitsIndex = getPaddedHexString(2, 2);
        }
        else
        {
            System.err.println("Unknown stop bits value: " + stopBits);
            stopBitsIndex = getPaddedHexString(0, 2);
        }

        return(stopBitsIndex);
    }




	/**
	 * The first counter holds at most 255 tenths. The rest is split into DELY lines of up to 255
	 * each for event evNum. For example, 600 gives WAIT=FF, then DELY lines for 255 and 90. Zero
	 * writes a counter of 0 and no DELY lines.
	 */
	private String insertNDelayActions(int evNum, int tenthsOfSec, boolean whileHeld) {
		int remainder = tenthsOfSec;
		StringBuffer delayActionBuffer = new StringBuffer( ",WAIT=" );

		// Load the counter
		if( remainder > 255 ) {
			delayActionBuffer.append( "FF" );
			remainder -= 255;
		} else {
			delayActionBuffer.append( getPaddedHexString( remainder, 2 ) );
			remainder = 0;
		}
		
		// WHIL must follow the WAIT counter and come before any DELY lines.
		if( whileHeld == true )
			delayActionBuffer.append( ",WHIL=1" );
		
		// Do the extra wait if required
		while( remainder > 0 ) {
			delayActionBuffer.append( "\nDELY[" );
			delayActionBuffer.append( getPaddedHexString( evNum, 2 ) );
			delayActionBuffer.append( "]=" );
			if( remainder > 255 ) {
				delayActionBuffer.append( "FF" );
				remainder -= 255;
			} else {
				delayActionBuffer.append( getPaddedHexString( remainder, 2 ) );
				remainder = 0;
			}
		}

		return delayActionBuffer.toString();
	}

	private String insertIODowntime(long IODowntime, String prefix, String body, String suffix) {
		// The division is on longs, so it truncates before Math.round sees it. For example, 57999
		// gives 1 and 87000 gives 3.
		int intval = (int)Math.round( IODowntime / k29msTickDivisor );
				
		// Any positive value under 29000 would otherwise encode as 0, so it is raised to 1, and the
		// count is clamped to 255, the largest that fits IODN's two hex digits.
		if(( IODowntime > 0 ) && ( intval == 0 ))
			intval = 1;
		else if( intval > 255 )
			intval = 255;
		
		StringBuffer ioDownTimeBuffer = new StringBuffer();
		ioDownTimeBuffer.append( prefix );
		ioDownTimeBuffer.append( body );
		ioDownTimeBuffer.append( suffix );
		ioDownTimeBuffer.append( ",IODN=" );
		ioDownTimeBuffer.append( getPaddedHexString( intval, 2 ) );
		return ioDownTimeBuffer.toString();
	}
	
	/**
	 * A repeated bus address overwrites the earlier node type.
	 */
	public boolean loadBusNode( String busAddress, String nodeType ) {
		if( busAddress == null ) {
			System.err.println( "Null bus address specified.  Unable to put node information into the Hashtable." );
			return false;
		}

		if( fBusNodeItems == null )
			fBusNodeItems = new Hashtable<String, String>();

		fBusNodeItems.put( busAddress, nodeType );
		
		return true;
	}
	
	/**
	 * The key and path go into fields because the anonymous action reads them from there.
	 */
	public boolean loadDeviceDriver( String hashtableKey, String driverFileName ) {
		
		fHashtableKey = hashtableKey;
		fDriverFileName = fFSdb.getLocalDir( FileSystemDB.eDirs.eDevDriverDir ) + driverFileName;
		
		// doPrivileged lets the file read use this code's own permissions, whatever code is
		// calling.
		Boolean response = ( Boolean )AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
		
				// The path is checked before anything is opened or parsed.
				if( !isWithinDir( fFSdb.getLocalDir( FileSystemDB.eDirs.eDevDriverDir ), fDriverFileName ) ) {
					System.err.println( "Driver file name is outside of the driver directory: " + fDriverFileName );
					return new Boolean( false );
				}

				ParseDeviceDriver parseDeviceDriver = new ParseDeviceDriver();
				// The parser gets the current tables. The fields are reassigned only when the
				// parse succeeds, so a failed load leaves them pointing at what they held before.
				parseDeviceDriver.setIrDrivers( fIrDrivers );
				parseDeviceDriver.setRs232Drivers( fRs232Drivers );

				boolean result = parseDeviceDriver.readAndParseDriverFile( fHashtableKey, fDriverFileName );
				if( result == true ) {
					fIrDrivers = parseDeviceDriver.getIrDrivers();
					fRs232Drivers = parseDeviceDriver.getRs232Drivers();
				}
				return new Boolean( result );
			}
		});
		return response.booleanValue();
	}
	
	/**
	 * Nothing is printed if the room file cannot be deserialized. After that, each driver group
	 * that is null is reported on its own, and the other groups still print.
	 */
	public void printDeviceDriverArray( String roomFileName ) {
		
		if( !deserializeRoomFile( roomFileName ) ) {
			System.err.println( "Deserialization of device driver array failed." );
			return;
		}
		
		// Extract the projector driver array
		if( fDriverValues == null ) {
			System.err.println( "Unable to extract projector driver values array from deserialized device driver file." );
		} else {
			
			System.out.println( "\n\n*** Projector driver file ***\n\n" );
			printKeyValueClassItems(fDriverValues);
		}
		
		
		// Extract the RS-232 drivers
		if( fRs232Drivers != null ) {
			
			// Hashtable enumeration order is unspecified, so drivers print in no fixed order.
			Enumeration rs232Keys = fRs232Drivers.keys();
			while( rs232Keys.hasMoreElements() ) {
				
				String key = ( String )rs232Keys.nextElement();
				KeyValueClass rs232DriverValues[] = fRs232Drivers.get( key );

				System.out.println( "\n\n*** RS232 driver file " + key + " ***\n\n" );
				printKeyValueClassItems( rs232DriverValues );
			}

		} else {
			System.err.println( "Unable to extract RS232 driver values array from deserialized device driver file." );
		}
		
		
		// Extract the IR drivers
		if( fIrDrivers != null ) {
			Enumeration irKeys = fIrDrivers.keys();
			while( irKeys.hasMoreElements() ) {
				
				String key = ( String )irKeys.nextElement();
				KeyValueClass irDriverValues[] = fIrDrivers.get( key );

				System.out.println( "\n\n*** IR driver file " + key + " ***\n\n" );
				printKeyValueClassItems( irDriverValues );
			}

			
		} else {
			System.err.println( "Unable to extract IR driver values array from deserialized device driver file." );
		}
		
	}
	
	/**
	 * Null entries are skipped. A nested KeyValueClass is expanded one level, and so are Vectors
	 * of TypeValueClass inside it. Anything deeper prints through toString. Outer pairs are
	 * numbered from 0 and inner pairs from 1.
	 */
	private void printKeyValueClassItems( KeyValueClass[] driverValues ) {
		
		// Process each of the KeyValueClass items
		for( int i = 0; i < driverValues.length; i++ ) {
			
			if( driverValues[ i ] == null )
				continue;
			
			Vector keyValuePairs = driverValues[ i ].getKeyValuePairs();
			
			// Process each of the KeyValuePair items
			for( int j = 0; j < keyValuePairs.size(); j++ ) {
				
				KeyValuePair keyValuePair = ( KeyValuePair )keyValuePairs.elementAt( j );
				String key = keyValuePair.key;
				Object value = keyValuePair.value;
				
				StringBuffer sbResult = new StringBuffer();
				sbResult.append( "KeyValuePair " );
				sbResult.append( j );
				sbResult.append( ", key = '" );
				sbResult.append( key );
				sbResult.append( "', value = " );
				
				if( value != null ) {
					if( value instanceof KeyValueClass ) {
						
						KeyValueClass subKeyValueClass = ( KeyValueClass )value;
						sbResult.append( "<KeyValueClass>:\n" );
						
						Vector pairs = subKeyValueClass.getKeyValuePairs();
						
						for( int k = 0, l = 1; k < pairs.size(); k++, l++ ) {
							
							KeyValuePair pair = ( KeyValuePair )pairs.elementAt( k );
							sbResult.append( "\tPair " );
							sbResult.append( l );
							sbResult.append( ": key = '" );
							sbResult.append( pair.key );
							sbResult.append( "', value = " );
							
							if( pair.value != null ) {
								if( pair.value instanceof Vector ) {
									sbResult.append( "<Vector>: \n" );
									
									Vector values = ( Vector )pair.value;
									
									for( int m = 0; m < values.size(); m++ ) {
										
										Object subValue = values.elementAt( m );
										if( subValue instanceof TypeValueClass ) {
											TypeValueClass typeValue = ( TypeValueClass )subValue;
											
											sbResult.append( "\t\t<TypeValueClass>: Type = '" );
											sbResult.append( typeValue.type );
											sbResult.append( "', value = '" );
											sbResult.append( typeValue.value );
											sbResult.append( "'\n" );
											
										} else {
											sbResult.append( "'" );
											sbResult.append( subValue.toString() );
											sbResult.append( "'" );
											
										}
									}
								} else {
									sbResult.append( "'" );
									sbResult.append( pair.value.toString() );
									sbResult.append( "'" );
								}
							} else {
								sbResult.append( "null" );
							}
							sbResult.append( "\n" );
						}
						
					} else if( value instanceof Vector ) {
						
						sbResult.append( "<Vector>: \n" );
						
						Vector values = ( Vector )value;
						
						for( int m = 0; m < values.size(); m++ ) {
							
							Object subValue = values.elementAt( m );
							if( subValue instanceof TypeValueClass ) {
								TypeValueClass typeValue = ( TypeValueClass )subValue;
								sbResult.append( "\t<TypeValueClass>: Type = '" );
								sbResult.append( typeValue.type );
								sbResult.append( "', value = '" );
								sbResult.append( typeValue.value );
								sbResult.append( "'\n" );
								
							} else {
								sbResult.append( "'" );
								sbResult.append( subValue.toString() );
								sbResult.append( "'" );
							}
						}
						
					} else {
						// Plain value
						sbResult.append( "'" );
						sbResult.append( value.toString() );
						sbResult.append( "'" );
					}
				} else {
					sbResult.append( "null" );
				}
				
				System.out.println( sbResult.toString() );
			}
		}
		
	}
	
	public boolean resetBusAddress( String decimalBusAddress, String paddedBusAddress, String nodeType, String nodeName, String roomFileName ) {
		
		if( decimalBusAddress == null || paddedBusAddress == null || nodeType == null || nodeName == null ) {
			System.err.println( "resetBusAddress(): Null input parameters passed." );
			return false;
		}
		
		// Delete the devices Hashtables having the same address as the passed in bus address
		if( fDevices == null )
			fDevices = new Hashtable<String, Hashtable>();
		
		// Removal is by prefix: every device key that starts with paddedBusAddress is dropped.
		// Removing while walking is allowed here because Hashtable's keys() enumeration is not
		// fail-fast.
		Enumeration keys = fDevices.keys();
		while( keys.hasMoreElements() ) {
			String key = ( String )keys.nextElement();
			if( key.startsWith( paddedBusAddress ) )
				fDevices.remove( key );
		}
		
		// Now add a new device Hashtable for the new device
		fDevices.put( nodeName, new Hashtable() );
		
		// Add the new node to the bus node items
		if( fBusNodeItems == null )
			fBusNodeItems = new Hashtable<String, String>();
		fBusNodeItems.put( decimalBusAddress, nodeType );
		
		// Serialize the room file
		return serializeRoomFile( roomFileName );
	}
	
	public boolean roomFileExists( String roomFileName ) {
		
		// The path is kept in a field for the privileged action to read.
		fRoomFileName = fFSdb.getLocalDir( FileSystemDB.eDirs.eRoomFileDir ) + roomFileName;
		
		Boolean response = ( Boolean )AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
				// A path outside the room directory reports false, the same as a missing file.
				if( !isWithinDir( fFSdb.getLocalDir( FileSystemDB.eDirs.eRoomFileDir ), fRoomFileName ) )
					return new Boolean( false );
				File roomFile = new File( fRoomFileName );
				return new Boolean( roomFile.exists() );
			}
		});
		return response.booleanValue();
	}
	
	/**
	 * The caller gets the string "OK" or "FAILED", never an exception.
	 */
	public String saveDeviceDriverFile( String fileName, String fileContents ) {
		
		fDriverFileName = fileName;
		fDriverContents = fileContents;

		Boolean response = ( Boolean )AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
				String driverDir = fFSdb.getLocalDir( FileSystemDB.eDirs.eDevDriverDir );
				// A null name is rejected before it is joined to the directory.
				if( fDriverFileName == null || !isWithinDir( driverDir, driverDir + fDriverFileName ) ) {
					System.err.println( "Driver file name is outside of the driver directory: " + fDriverFileName );
					return new Boolean( false );
				}
				return new Boolean( copyDriverToLocalFile() );
			}
		});
		
		if( response.booleanValue() )
			return "OK";
		else
			return "FAILED";
	}
	
	public boolean setDeviceDriverArrayElement( String element, String value, String roomFileName ) {
		
		if( fDebug ) {
			System.out.println( "setDeviceDriverArrayElement: Element = '" + element + "'" );
			System.out.println( "setDeviceDriverArrayElement: Value = " + value + "'" );
		}
		
		// Ensure we have a driver array to work on
		if( fDriverValues == null ) {
			System.err.println( "Projector driver values array has not been properly deserialized from the NRC cache.  Unable to proceed." );
			return false;
		}

		if( ParseProjectorDriver.kLexGrammarTable == null ) {
			System.err.println( "Lexical grammar table has not been properly deserialized from the NRC cache.  Unable to proceed." );
			return false;
		}
		
		// Find the element we want to set within the KeyValueClass array
		// and create a new KeyValuePair.  This KeyValuePair replaces the pairs of
		// the appropriate KeyValueClass entry in the fDriverValues array.
		for( int i = 0; i < fDriverValues.length; i++ ) {
			
			if( fDriverValues[ i ] == null )
				continue;
			
			// fDriverValues and kLexGrammarTable are parallel: entry i of one describes entry i of
			// the other.
			if( ParseProjectorDriver.kLexGrammarTable[ i ] == null )
				continue;
			
			String keyWord = ParseProjectorDriver.kLexGrammarTable[ i ].textKey;
			
			// The first entry whose keyword matches wins.
			if( keyWord.equals( element ) ) {
				
				// Found the element.  Create the new KeyValuePair and set it as the fDriverValues array entry's pairs
				Vector<KeyValuePair> keyValuePairs = new Vector<KeyValuePair>( 1 );
				KeyValuePair keyValuePair = new KeyValuePair();
				// All existing pairs for the element are replaced by this single pair, keyed "1".
				keyValuePair.key = new Integer( 1 ).toString();
				keyValuePair.value = value;
				keyValuePairs.add( keyValuePair );
				fDriverValues[ i ].setKeyValuePairs( keyValuePairs );
				
				// The in-memory change stays even if writing the room file fails.
				boolean result = serializeRoomFile( roomFileName );
				if( fDebug )
					printDeviceDriverArray( roomFileName );
					
				return result;
			}
		}
		
		System.err.println( "Element '" + element + "' was not found in the driver values array.  Unable to set value." );
		return false;
	}
	
	public boolean setDevicesSetupState( int devicesSetupState, String roomFileName ) {
		// The state is kept in memory even when serialization fails.
		fDevicesSetupState = devicesSetupState;
		return serializeRoomFile( roomFileName );
	}
	
	public String getProjectorInputs() {
		return fProjectorInputs;
	}
	
	public String getSelectedPowerSenseOption() {
		return fSelectedPowerSenseOption;
	}

	public boolean setHiddenFunctions() {
		
		/*
		 * See if the default hidden functions have been set.  If they have, then we will
		 * create the IR and RS232 actions associated with them.
		 */
		
		// Ensure we have a driver array to work on
		if( fDriverValues == null ) {
			System.err.println( "setHiddenFunctions: Driver values array not initialized." );
			return false;
		}

		if( ParseProjectorDriver.kLexGrammarTable == null ) {
			System.err.println( "setHiddenFunctions: Lex grammar table array not initialized." );
			return false;
		}
		
		// Check for an existing entry for DEFAULT-HID-FUNCT, which would indicate that default
		// hidden functions have been set.
		Vector<String> defaultHidFunctKeys = new Vector<String>();
		Vector<Object> defaultHidFunctValues = new Vector<Object>();
		for( int i = 0; i < fDriverValues.length; i++ ) {
			
			if( fDriverValues[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "DEFAULT-HID-FUNCT" ) ) {
				
				Vector keyValuePairs = fDriverValues[ i ].getKeyValuePairs();
				
				for( int j = 0; j < keyValuePairs.size(); j++ ) {
					
					KeyValuePair keyValuePair = ( KeyValuePair )keyValuePairs.elementAt( j );
					String key = keyValuePair.key;
					
					// See if this is a function that we support as a hidden function
					boolean functionSupported = false;
					// Only keys in kProjectorHidFunctions are collected. Others are ignored
					// silently.
					for( int k = 0; k < kProjectorHidFunctions.length; k++ ) {
						if( key.equals( kProjectorHidFunctions[ k ] ) ) {
							functionSupported = true;
							break;
						}
					}
					
					// Is this a function we support for hidden functions?
					if( functionSupported ) {
					
						if( fDebug )
							System.out.println( "Found DEFAULT-HID-FUNCT key = '" + key + "'" );
					
						// Save the key and value for DEFAULT-HID-FUNCT
						Object value = keyValuePair.value;
						// Values that are not Strings are logged and left out, so the collected
						// lists stay the same length.
						if( value instanceof String == false ) {
							System.err.println( "setHiddenFunctions: String value expected for key = '" + key + "'.  Unable to parse result." );
						} else {
							defaultHidFunctKeys.addElement( key );
							defaultHidFunctValues.addElement( value );
						}
					}
				}
			}
		}
		
		// Create actions for the RS232 and IR commands named in defaultHidFunctValues
		for( int i = 0; i < fDriverValues.length; i++ ) {
			
			if( fDriverValues[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "IRCODE" ) || 
				ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "RSCODE" ) ) {
				
				Vector keyValuePairs = fDriverValues[ i ].getKeyValuePairs();
				
				for( int j = 0; j < keyValuePairs.size(); j++ ) {
					
					KeyValuePair keyValuePair = ( KeyValuePair )keyValuePairs.elementAt( j );
					String command = keyValuePair.key;
					boolean functionMatched = false;
					String hidFunctKey = null;
					// The event belongs to the value's key: kProjectorHidFunctions[n] maps to
					// kProjectorHidEventFunctions[n]. hidFunctKey is read only after a match, so a
					// leftover value from a failed search is never used.
					for( int k = 0; k < defaultHidFunctValues.size(); k++ ) {
						hidFunctKey = kProjectorHidEventFunctions[ Arrays.asList( kProjectorHidFunctions ).indexOf( defaultHidFunctKeys.elementAt( k ) ) ];
						String hidFunctValue = ( String )defaultHidFunctValues.elementAt( k );
						if( command.equals( hidFunctValue ) ) {
							functionMatched = true;
							break;
						}
					}
					
					if( functionMatched ) {
					
						// Create the IR or RS232 action
						String port = null;
						String actionType = null;
						// RSCODE commands go out on port "00" and IR commands on port "01".
						if( ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "RSCODE" ) ) {
							port = "00";
							actionType = "RS232";
						} else {
							port = "01";
							actionType = "IR";
						}
						
						// The first failed action stops the method. Actions already created stay.
						if( !createActionListEntryFromPrjDrv( actionType, hidFunctKey, command, 0, keyValuePair, "00", port, ActionListEntry.kCreatedByPrjdrv ) )
							return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public boolean setInactivityTimerSettings( String inactivityTime, boolean useInactivityTimer ) {

		// Parse the inactivity time value
		int intValue = 0;
		float floatValue = 0;
		try {
			floatValue = Float.parseFloat( inactivityTime );
			// Math.round on a float rounds half up, so "12.5" gives 13.
			intValue = Math.round( floatValue );
		} catch( NumberFormatException nfe ) {
			System.err.println( "NumberFormatException caught parsing inactivity time value of " + inactivityTime );
			return false;
		}

		setWordItemForIndex( "06", hex4( intValue ) );
		
		if( useInactivityTimer )
			setFlagItemForIndex( "09", "1" );
		else
			setFlagItemForIndex( "09", "0" );
		
		return true;
	}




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
						case ParseDriver.kCodeRSString:
							matchBytesStr.append("'")
							  .append(typeValueClass.value)
							  .append("'");
							break;
						case ParseDriver.kCodeRSDecimal:
						case ParseDriver.kCodeRSHex:
							try {
								// Type 3 is read as decimal and type 10 as hex, so "255" and "FF"
								// both give 255.
								if (typeValueClass.type == ParseDriver.kCodeRSDecimal)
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
					int testByteMaskInt = 0;
					try {
						testByteMaskInt = Integer.parseInt((String) value);
					}
					catch (NumberFormatException nfe) {
						System.err.println("NumberFormatException caught parsing POWER-POLL-TESTBYTE-MASK value of "+value);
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
					int pollIntervalInt = 0;
					float pollIntervalFloat = 0;
					try {
						pollIntervalFloat = Float.parseFloat((String) value);
						// Scale the parsed value down by 100000 and round
						// it to its integer equivalent.
						pollIntervalInt = (int)
						Math.round((pollIntervalFloat/k100msTickDivisor));
					}
					catch (NumberFormatException nfe) {
						System.err.println(
							"NumberFormatException caught parsing POWER-POLL-INTERVAL value of " +
							value);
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
					int pollTimeoutInt = 0;
					float pollTimeoutFloat = 0;
					try {
						pollTimeoutFloat =
							Float.parseFloat((String) value);
						// Scale the parsed value down by 100000 and round
						// it to its integer equivalent.
						pollTimeoutInt = (int)
							Math.round((pollTimeoutFloat/k100msTickDivisor));
					}
					catch (NumberFormatException nfe) {
						System.err.println(
							"NumberFormatException caught parsing POWER-POLL-TIMEOUT value of " +
							value);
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
		// The options are spelled as the driver declares them and DeviceDriverTree hands them to
		// the page. The literal is on the left, so a null option compares safely and falls through
		// to "00" along with any unknown value.
		if ("RS232Poll".equals(powerSenseOption))
			setByteItemForIndex("00", "01");
		else if ("Sensor".equals(powerSenseOption))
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
		if (result.length() > kMaxDeviceDisplayLength)
			result = result.substring(0,kMaxDeviceDisplayLength);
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
						ParseDriver.kRestrictIR,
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
						ParseDriver.kRestrictRS,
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
				String value = fWebviewItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fBusNodeItems != null) {
			System.out.println("\n\n*** Bus Node Items ***\n\n");
			Enumeration keys = fBusNodeItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = fBusNodeItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fWordItems != null) {
			System.out.println("\n\n*** Word Items ***\n\n");
			Enumeration keys = fWordItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = fWordItems.get(key);
				System.out.println(key + "=" + value);
		}
		}
		if (fFlagItems != null) {
			System.out.println("\n\n*** Flag Items ***\n\n");
			Enumeration keys = fFlagItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = fFlagItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fByteItems != null) {
			System.out.println("\n\n*** Byte Items ***\n\n");
			Enumeration keys = fByteItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = fByteItems.get(key);
				System.out.println(key + "=" + value);
			}
		}
		if (fStringItems != null) {
			System.out.println("\n\n*** String Items ***\n\n");
			Enumeration keys = fStringItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = fStringItems.get(key);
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
				Hashtable deviceNames = fDevices.get(nodeName);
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



    /**
     * Get a BUS NODE item by index in the bus node hashtable.
     *
     * @param index The index of the item to retrieve.  If the given index is "0",
     * "00" is returned without a lookup.
     *
     * @return The item at the given index, or an empty string if the index is 
     * not present in the table.
     */
    public String getBusNodeItemForIndex(String index)
    {
        // Only the exact string "0" is short-circuited; "00", " 0" and other spellings go through
        // the table lookup like any other index.
        if ("0".equals(index))
            return "00";
        
        String busNodeItem = null;
        
        if (fBusNodeItems != null)
            busNodeItem = fBusNodeItems.get(index);

        // A missing table and a missing key both give "", so a caller cannot tell an unset index
        // from one stored with an empty value.
        return (busNodeItem == null) ? "" : busNodeItem;
    } // getBusNodeItemForIndex

    /**
     * Store a BUS NODE item in the bus node hashtable
     *
     * @param index The index of the item to store.
     *
     * @param value The value of the item to store.
     */
    public void setBusNodesItemForIndex(String index, String value)
    {
        // Each table stays null until its first store, which is why every getter checks for null
        // before looking up.
        if (fBusNodeItems == null)
            fBusNodeItems = new Hashtable<String, String>();

        // Hashtable rejects null keys and values with a NullPointerException, so index and value
        // must both be non-null; storing an existing index replaces its value.
        fBusNodeItems.put(index, value);
    } // setBusNodesItemForIndex

    /**
     * Return all BUS NODE items collected so far, as formatted by getRoomFileItems.
     *
     * @return  All BUS NODE items collected so far.
     */
    public String getBusNodeItems()
    {
        // The table may still be null here if no BUS NODE item has been stored yet.
        return getRoomFileItems(fBusNodeItems);
    } // getBusNodeItems()

    /**
     * Store a WEBVIEW item in the webview hashtable
     * 
     * @param index the index of the webview
     * @param value the value of the item to store
     */
    public void setWebviewItemForIndex(String index, String value)
    {
        if (fWebviewItems == null)
            fWebviewItems = new Hashtable<String, String>();
        
        fWebviewItems.put(index, value);
    }
    
    /**
     * Get a WEBVIEW item by index in the webview hashtable.
     * 
     * @param index The index of the item to retrieve
     * 
     * @return The item at the given index, or an empty string if the index is 
     * not present in the table.
     */
    public String getWebviewItemForIndex(String index)
    {
        String webviewItem = null;
        
        if (fWebviewItems != null)
            webviewItem = fWebviewItems.get(index);
        
        return (webviewItem == null) ? "" : webviewItem;
    }
    
    /**
     * Return all webview items collected so far, as formatted by getRoomFileItems.
     *
     * @return  All webview items collected so far.
     */
    public String getWebviewItems()
    {
        return getRoomFileItems(fWebviewItems);
    }
    
    /**
     * Store a STRING item in the string hashtable
     *
     * @param index The index of the item to store.
     *
     * @param value The value of the item to store.
     */
    public void setStringItemForIndex(String index, String value)
    {
        if (fStringItems == null)
            fStringItems = new Hashtable<String, String>();

        fStringItems.put(index, value);
    } // setStringItemForIndex

    /**
     * Get a STRING item by index in the string hashtable.
     *
     * @param index The index of the item to retrieve.
     *
     * @return The item at the given index, or an empty string if the index is 
     * not present in the table.
     */
    public String getStringItemForIndex(String index)
    {
        String stringItem = null;
        
        if (fStringItems != null)
            stringItem = fStringItems.get(index);

        return (stringItem == null) ? "" : stringItem;
    } // getStringItemForIndex
            
    /**
     * Return all STRING items collected so far, as formatted by getRoomFileItems.
     *
     * @return  All STRING items collected so far.
     */
    public String getStringItems()
    {
        return getRoomFileItems(fStringItems);
    } // getStringItems

    /**
     * Store a WORD item in the word hashtable
     *
     * @param index The index of the item to store.
     *
     * @param value The value of the item to store.
     */
    public void setWordItemForIndex(String index, String value)
    {
        if (fWordItems == null)
            fWordItems = new Hashtable<String, String>();
        
        fWordItems.put(index, value);
    } // setWordItemForIndex

    /**
     * Get a WORD item by index in the word hashtable.
     *
     * @param index The index of the item to retrieve.
     *
     * @return The item at the given index, or an empty string if the index is 
     * not present in the table.
     */
    public String getWordItemForIndex(String index)
    {
        String wordItem = null;
        
        if (fWordItems != null)
            wordItem = fWordItems.get(index);

        return (wordItem == null) ? "" : wordItem;
    } // getWordItemForIndex

    /**
     * Return all WORD items collected so far, as formatted by getRoomFileItems.
     *
     * @return  All WORD items collected so far.
     */
    public String getWordItems()
    {
        return getRoomFileItems(fWordItems);
    } // getWordItems

    /**
     * Store a FLAG item in the flag hashtable
     *
     * @param index The index of the item to store.
     *
     * @param value The value of the item to store.
     */
    public void setFlagItemForIndex(String index, String value)
    {
        if (fFlagItems == null)
            fFlagItems = new Hashtable<String, String>();

        fFlagItems.put(index, value);
    } // setFlagItemForIndex

    /**
     * Get a FLAG item by index in the flag hashtable.
     *
     * @param index The index of the item to retrieve.
     *
     * @return The item at the given index, or an empty string if the index is 
     * not present in the table.
     */
    public String getFlagItemForIndex(String index)
    {
        String flagItem = null;
        
        if (fFlagItems != null)
            flagItem = fFlagItems.get(index);

        return (flagItem == null) ? "" : flagItem;
    } // getFlagItemForIndex
        
    /**
     * Return all FLAG items collected so far, as formatted by getRoomFileItems.
     *
     * @return  All FLAG items collected so far.
     */
    public String getFlagItems()
    {
        return getRoomFileItems(fFlagItems);
    } // getFlagItems

    /**
     * Return all BYTE items collected so far, as formatted by getRoomFileItems.
     *
     * @return  All BYTE items collected so far.
     */
    public String getByteItems()
    {
        return getRoomFileItems(fByteItems);
    } // getByteItems

    /**
     * Store a BYTE item in the byte hashtable
     *
     * @param index The index of the item to store.
     *
     * @param value The value of the item to store.
     */
    public void setByteItemForIndex(String index, String value)
    {
        if (fByteItems == null)
            fByteItems = new Hashtable<String, String>();

        fByteItems.put(index, value);
    } // setByteItemForIndex

    /**
     * Get a BYTE item by index in the byte hashtable.
     *
     * @param index The index of the item to retrieve.
     *
     * @return The item at the given index, or an empty string if the index is 
     * not present in the table.
     */
    public String getByteItemForIndex(String index)
    {
        String byteItem = null;
        
        if (fByteItems != null)
            byteItem = fByteItems.get(index);

        return (byteItem == null) ? "" : byteItem;
    } // getByteItemForIndex

    /**
     * Get a line-separated list of all action list entries.  All entries are 
     * processed as one of RS232, IR, RELAY, or SYSTEM EVENT commands.
     * Returns an empty string if there are no action list entries.
     */
    public String getActionListEntries()
    {
        StringBuffer entryBuffer = new StringBuffer();
        
        if (fActionListItems != null)
        {
            // Entries are written in collection order, one per line, each line ending in "\n".
            Vector entries = fActionListItems.getActionListCollection();
            
            for (int i = 0; i < entries.size(); i++)
            {
                // based on the action type for this action list entry, we'll 
                // format and return a different string
                
                ActionListEntry entry = (ActionListEntry)entries.elementAt(i);
                String actionType = entry.getActionType();
                int lineStart = entryBuffer.length();
                // an entry skipped below keeps an empty line, which convertRoomFileToTemplate reads
                entry.setNrc1142Entry("");
                
                if ("RS232".equals(actionType))
                {
                    String [] rs232Parms = null;
                    // Stays 0 unless the prjdrv or driver lookup supplies a value.
                    long ioDowntime = 0;
                    
                    // if the node is "00", then the params needed for this command 
                    // will be in prjdrv.  Otherwise, they come from the driver 
                    // of the device on that node
                    if ("00".equals(entry.getNode()))
                    {    
                        rs232Parms = getRs232ParmsFromPrjdrv();
                        ioDowntime = getIODowntimeFromPrjdrv();
                    }
                    else
                    {
                        String deviceName = getDeviceNameForNodeAndPort(entry.getNode(), "RS232");
                        KeyValueClass [] driverValues = getDriverValuesArrayForDevice(deviceName);
                        rs232Parms = getRs232ParmsFromDriverValues(driverValues);
                        ioDowntime = getIODowntimeFromDriverValues(driverValues);
                    }
                    
                    // log if there's a problem, and don't add anything if that's true
                    if ((rs232Parms == null) || (rs232Parms.length != 4))
                    {
                        System.err.println("Unable to retrieve rs232Parameters for action list entry with event number " +
                            entry.getButtonNumber() + " and item number " + entry.getItemNumber() + ".  Skipping entry.");

                        continue;
                    } // there's a problem with rs232 params
                    
                    // convert the params to int values
                    int baud = 0;
                    int dataBits = 0;
                    
                    try
                    {
                        // A non-numeric baud or data-bits value also skips the whole entry, again
                        // with no newline written.
                        baud = Integer.parseInt(rs232Parms[0]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        System.err.println("Invalid baud rate parameter: " + rs232Parms[0] +
                            ".  Must be an integer value.");
                        
                        continue;
                    }
                    
                    try
                    {
                        dataBits = Integer.parseInt(rs232Parms[1]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        System.err.println("Invalid data bits parameter: " + rs232Parms[1] +
                            ".  Must be an integer value.");
                        
                        continue;
                    }
                    
                    // the rest are in human form
                    String parity = rs232Parms[2];
                    String stopBits = rs232Parms[3];
                            
                    // the ActionListEntry has all of the information needed to format a line
                    entryBuffer.append(writeNRCConfigForRSActions(
                        entry.getEmbeddedDriverCodes(), entry.getButtonNumber(),
                        entry.getNode(), entry.getPort(), baud, dataBits, parity, 
                        stopBits, ioDowntime, entry.getCustomRepetitions(),
                        entry.getCustomWhileHeld(), entry.getRoundRobinStop(),
                        entry.getTimeToWait(), "00".equals(entry.getNode()) && getCancelDownTimeOnRX()));
                }
                else if ("IR".equals(actionType))
                {
                    // A node of "00" takes the carrier frequency from prjdrv; any other node uses
                    // the value carried by the entry.
                    float carrierFrequency = 0;
                    
                    // if the node is "00", then the carrier frequency will be in prjdrv
                    if ("00".equals(entry.getNode()))
                        carrierFrequency = getCarrierFreqFromPrjdrv();
                    else
                        carrierFrequency = entry.getCarrierFrequency();
                        
                    // the ActionListEntry has all of the information needed to format a line
                    entryBuffer.append(writeNRCConfigForIRActions(
                        entry.getEmbeddedDriverCodes(), entry.getButtonNumber(), 
                        entry.getNode(), entry.getPort(), entry.getCustomRepetitions(),
                        carrierFrequency, entry.getDelayTable(), entry.getCustomWhileHeld(),
                        entry.getRoundRobinStop(), entry.getTimeToWait()));                    
                }
                else if ("RELAY".equals(actionType))
                {
                    // the ActionListEntry has all of the information needed to format a line
                    entryBuffer.append(writeNRCConfigForRelayActions(
                        entry.getEmbeddedDriverCodes(), entry.getButtonNumber(), 
                        entry.getNode(), entry.getPort(), entry.getTimeToWait(),
                        entry.getRoundRobinStop(), entry.getCustomWhileHeld()));
                }
                else if ("EVENT".equals(actionType))
                {
                    // the ActionListEntry has all of the information needed to format a line
                    entryBuffer.append(writeNRCConfigForSystemEventActions(
                        entry.getButtonNumber(), entry.getCommand(), entry.getTimeToWait()));
                }
                else
                {
                    // An unknown type is skipped like a bad RS232 entry, with no line in the output.
                    System.err.println("Unknown action type: \"" + actionType + "\".  Unable "
                        + "to add to collection.");
                    continue;
                }
                
                // the entry keeps its own line, which convertRoomFileToTemplate reads back
                entry.setNrc1142Entry(entryBuffer.substring(lineStart));

                // append a newline to the end of each line
                entryBuffer.append("\n");
            } // looping through action list entries   
        } // there is an action list

        // Returns "" when there is no collection or it has no entries.
        return entryBuffer.toString();
    } // getActionListEntries
        
    /**
     * Take the data passed from the ActionListEntry class and format it as an 
     * NRC ACTI config line.
     *
     * @return a string containing an NRC config line for an IR code.
     */
    private String writeNRCConfigForIRActions(Vector codes, int evNum, String node, 
        String port, int minCodaReps, float carrierFreq, Vector delayTable, 
        boolean whileHeld, boolean RRStop, int wait)
    {
        // start of the ACTI line
        StringBuffer actionListPrefix = new StringBuffer();
        // Line layout: ACTI[ev]="codes",CODA=cc,NODE=n,PORT=p,REPS=rr,CARR=cccc,IRDT="16
        // delays"[,STOP=1], then the delay actions.
        actionListPrefix.append("ACTI[");
        actionListPrefix.append(getPaddedHexString(evNum, 2));
        // The quote opened here is closed at the start of the CODA field once the packed codes are
        // in place.
        actionListPrefix.append("]=\"");
 
        // parameters going into the ACTI line
        StringBuffer actionListParms = new StringBuffer();
        // The parameters start with a comma because they go straight after the CODA value.
        actionListParms.append(",NODE=");
        actionListParms.append(node);
        actionListParms.append(",PORT=");
        actionListParms.append(port);
        actionListParms.append(",REPS=");
        // REPS is always written for IR, even when it is 0.
        actionListParms.append(getPaddedHexString(minCodaReps, 2));
        actionListParms.append(",CARR=");
        
        // convert carrier freq to ticks
        actionListParms.append(
            getPaddedHexString(
            (carrierFreq > 0) ? convertKHzToTicks(carrierFreq) : 0, 4));
        actionListParms.append(",IRDT=\"");
            
        // the delay table is always written with 16 entries
        int dtEntry = 0;

        // Exactly 16 values are always written: shorter tables are padded with 0 and entries past
        // the sixteenth are dropped.
        for (int i = 0; i < 16; i++)
        {
            // pad the delay table with zeros up to 16 items
            if (i >= delayTable.size())
            {
                dtEntry = 0;
            }
            else
            {
                // Delay table elements must be Double; any other element type throws
                // ClassCastException here.
                double delayTimeInMicroseconds = ((Double)delayTable.elementAt(i)).doubleValue();

                // convert the value to units of 1.6 microseconds
                dtEntry = (int)Math.round(delayTimeInMicroseconds / kDelayTableTickDivisor);
            }
            
            // An oversized value is only logged; it is still written below, so the field can be
            // longer than four digits. 65535 units is about 104856 microseconds.
            if (dtEntry > 65535) 
                System.err.println("Delay value exceeded!");
                
            // write the delay value as a hex string
            actionListParms.append(getPaddedHexString(dtEntry, 4));
            
            // Commas go between the 16 values, with none after the last.
            if (i < 15)
                actionListParms.append(",");
        } // writing delay values

        actionListParms.append("\"");

        if (RRStop)
		  actionListParms.append(",STOP=1");
        
        StringBuffer packedString = new StringBuffer();
        int codaPtr = 0;
        boolean firstCode = true;
        
        for (int i = 0; i < codes.size(); i++)
        {
            TypeValueClass code = (TypeValueClass)codes.elementAt(i);
            
            // Type 3 holds a decimal value written as two hex digits, type 10 holds text copied as
            // is, and type 14 marks the coda position; other types write nothing.
            switch (code.type)
            {
                case ParseDriver.kCodeRSDecimal:
                
                    // convert the value to an int so we can pad it
                    int codeValue = 0;

                    // An empty, null or unparsable type 3 value is written as 0.
                    if (code.value != null && !"".equals(code.value))
                    {
                        try
                        {
                            codeValue = Integer.parseInt(code.value);
                        }
                        catch (NumberFormatException nfe)
                        {
                            System.err.println("Can't convert code value to an int: " +
                                nfe.toString());
                        }
                    }

                    // we need to append a "," if this isn't the first code to be processed
                    if (firstCode)
                        firstCode = false;
                    else
                        packedString.append(",");
                    
                    packedString.append(getPaddedHexString(codeValue, 2));
                    
                    break;
                    
                case ParseDriver.kCodeRSHex:
                
                    // we need to append a "," if this isn't the first code to be processed
                    if (firstCode)
                        firstCode = false;
                    else
                        packedString.append(",");
                        
                    // write a leading 0 if it's a single digit code
                    if (code.value.length() == 1)
                        packedString.append("0");
                        
                    packedString.append(code.value);

                    break;
                    
                case ParseDriver.kCodeIRCoda:
                
                    // a coda marker at position 0 leaves codaPtr at 0
                    if (i > 0)
                        codaPtr = i;
                    
                    break;
                    
                default:
                    break;
            } // switch TypeValueClass type
        } // for codes in vector
                
        StringBuffer nrcConfigLine = new StringBuffer();
        nrcConfigLine.append(actionListPrefix.toString());
        nrcConfigLine.append(packedString.toString());
        // Closes the quote opened in the prefix, so the codes are the only quoted part before
        // CODA.
        nrcConfigLine.append("\",CODA=");
        nrcConfigLine.append(getPaddedHexString(codaPtr, 2));
        nrcConfigLine.append(actionListParms.toString());

        nrcConfigLine.append(insertNDelayActions(evNum, wait, whileHeld));

        return nrcConfigLine.toString();
    } // writeNRCConfigForIRActions
        
    private String writeNRCConfigForRelayActions(Vector codes, int evNum, String node, 
        String port, int wait, boolean RRStop, boolean whileHeld)
    {
        StringBuffer actionListPrefix = new StringBuffer();
        // ACTR lines have no quotes: ACTR[ev]=codes,NODE=n,PORT=p[,STOP=1], then the delay
        // actions.
        actionListPrefix.append("ACTR[");
        actionListPrefix.append(getPaddedHexString(evNum, 2));
        actionListPrefix.append("]=");
        
        // parameters going into the ACTR line
        StringBuffer actionListParms = new StringBuffer();
        actionListParms.append(",NODE=");
        actionListParms.append(node);
        actionListParms.append(",PORT=");
        actionListParms.append(port);

        StringBuffer packedString = new StringBuffer();
        boolean firstCode = true;
        
        for (int i = 0; i < codes.size(); i++)
        {
            TypeValueClass code = (TypeValueClass)codes.elementAt(i);
            
            switch (code.type)
            {
                case ParseDriver.kCodeRSDecimal:

                    // convert the value to an int so we can pad it
                    int codeValue = 0;
                    
                    if (code.value != null && !"".equals(code.value))
                    {
                        try
                        {
                            codeValue = Integer.parseInt(code.value);
                        }
                        catch (NumberFormatException nfe)
                        {
                            System.err.println("Can't convert code value to an int: " +
                                nfe.toString());
                        }
                    }

                    // we need to append a "," if this isn't the first code to be processed
                    if (firstCode)
                        firstCode = false;
                    else
                        packedString.append(",");

                    packedString.append(getPaddedHexString(codeValue, 2));
                    break;
                    
                case ParseDriver.kCodeRSHex:
                
                    // we need to append a "," if this isn't the first code to be processed
                    if (firstCode)
                        firstCode = false;
                    else
                        packedString.append(",");

                    // Unlike the IR writer, a one-character type 10 value gets no leading 0 here.
                    packedString.append(code.value);
                    break;
                
                default:
                    // Unknown types are logged here but write nothing, and no separator is added
                    // for them.
                    System.err.println("Unknown code type passed: " + code.type);
                    break;
            } // switch TypeValueClass type
        } // for codes in vector

        StringBuffer nrcConfigLine = new StringBuffer();
        nrcConfigLine.append(actionListPrefix.toString());
        nrcConfigLine.append(packedString.toString());
        nrcConfigLine.append(actionListParms.toString());            

        if (RRStop)
            nrcConfigLine.append(",STOP=1");

        nrcConfigLine.append(insertNDelayActions(evNum, wait, whileHeld));
        
        return nrcConfigLine.toString();
    } // writeNRCConfigForRelayActions
        
    // Formats an ACT2 (RS232) config line.  The prefix, body and parameters are 
    // combined by insertIODowntime, and the optional flags and delay actions are 
    // appended after that.
    private String writeNRCConfigForRSActions(Vector codes, int evNum, String node, String port, 
        int baud, int databits, String parity, String stopBits, long IODowntime, 
        int repetitions, boolean whileHeld, boolean RRStop, int wait, 
        boolean cancelIODtOnRx)
    {
        StringBuffer actionListPrefix = new StringBuffer();
        actionListPrefix.append("ACT2[");
        actionListPrefix.append(getPaddedHexString(evNum, 2));
        // The quote opened here is closed by the leading quote of the parameters, so the body must
        // be placed between prefix and parameters.
        actionListPrefix.append("]=\"");
        
        // parameters going into the ACT2 line
        StringBuffer actionListParms = new StringBuffer();
        actionListParms.append("\",NODE=");
        actionListParms.append(node);
        actionListParms.append(",PORT=");
        actionListParms.append(port);
        actionListParms.append(",BAUD=");
        actionListParms.append(humanBaudToIndex(baud));
        actionListParms.append(",NBIT=");
        actionListParms.append(humanDataBitsToIndex(databits));
        actionListParms.append(",PAIR=");
        actionListParms.append(humanParityToIndex(parity));
        actionListParms.append(",SBIT=");
        actionListParms.append(humanStopBitsToIndex(stopBits));
        
        // REPS is written only for positive repetitions, unlike IR where it is always present.
        if (repetitions > 0)
        {
            actionListParms.append(",REPS=");
            actionListParms.append(getPaddedHexString(repetitions, 2));
        }
        
        StringBuffer rs232Body = new StringBuffer();
        
        for (int i = 0; i < codes.size(); i++)
        {
            TypeValueClass code = (TypeValueClass)codes.elementAt(i);
            
            // A comma is written before every code after the first, even for types that then write
            // nothing, such as unknown types or values that fail to parse.
            if (i > 0)
                rs232Body.append(",");
			
            int codeValue = 0;
			
            switch (code.type)
            {
                // Type 1 text is placed between single quotes as is; a quote inside the value is
                // not escaped.
                case ParseDriver.kCodeRSString:
                    // ascii text is written quoted, not converted to hex
                    rs232Body.append("'");
                    rs232Body.append(code.value);
                    rs232Body.append("'");
                    break;
				
                case ParseDriver.kCodeRSDecimal:
                case ParseDriver.kCodeRSHex:
                    try
                    {
                        // type 3 values are decimal, type 10 values are hex
                        codeValue = (code.type == ParseDriver.kCodeRSDecimal) ? 
                            Integer.parseInt(code.value) :
                            Integer.parseInt(code.value, 16);

                        // now write the hex value to the string
                        rs232Body.append(getPaddedHexString(codeValue, 2));
                        
                        // and, if this is an ESC, it is written twice
                        if (codeValue == 27)
                            rs232Body.append(",1B");
                    }
                    catch(NumberFormatException nfe)
                    {
                        System.err.println("NumberFormatException caught parsing code value " + code.value);
                    }
					
                    break;
					
                case ParseDriver.kCodeRSVolBin:
                    rs232Body.append("1B,56");
                    break;
				
                case ParseDriver.kCodeRSVolAsc1:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(1, 2));
                    break;
				
                case ParseDriver.kCodeRSVolAsc2:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(2, 2));
                    break;
				
                case ParseDriver.kCodeRSVolAsc3:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(3, 2));
                    break;
				
                case ParseDriver.kCodeDelayNormal:
				
                    // check to see that we got a valid number
                    double rawDelayValue = 0;
					
                    try
                    {
                        rawDelayValue = Double.parseDouble(code.value);
                    }
                    catch(NumberFormatException nfe)
                    {
                        System.err.println("NumberFormatException caught parsing delay value: " +
                            code.value);
                    }
					
                    // The value is divided by 29000 and rounded; the sign is dropped. For example
                    // 100000 gives round(3.45) = 3, and -58000 gives 2.
                    int delayTime = (int)Math.abs(Math.round(rawDelayValue / k29msTickDivisor));
					
                    // a nonzero delay never rounds down to 0
                    if (rawDelayValue != 0 && delayTime == 0)
                    {
                        delayTime = 1;
                    }
					
                    // delays longer than 255 are split into several delay commands
                    do
                    {
                        rs232Body.append("1B,44,");
					
                        if (delayTime > 255)
                        {
                            rs232Body.append("FF,");
                            delayTime -= 255;
                        }
                        else
                        {
                            rs232Body.append(getPaddedHexString(delayTime, 2));
                            delayTime = 0;
                        }
                    }
                    while (delayTime > 0);

                    break;
					
                case ParseDriver.kCodeRSVolHex:
                    rs232Body.append("1B,48");
                    break;
				
                case ParseDriver.kCodeRSVolAsc0:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(0, 2));
                    break;
				
                case ParseDriver.kCodeRSCKStart:
                    rs232Body.append("1B,53");
                    break;
				
                case ParseDriver.kCodeRSCKsum1:
                    rs232Body.append("1B,43,40");
                    break;
				
                case ParseDriver.kCodeRSCKsum2B:
                    rs232Body.append("1B,43,80");
                    break;
				
                case ParseDriver.kCodeRSCKsum2L:
                    rs232Body.append("1B,43,00");
                    break;
				
                case ParseDriver.kCodeRSCKCRC8:
                    rs232Body.append("1B,43,41");
                    break;
				
                case ParseDriver.kCodeRSVolBin2:
                    rs232Body.append("1B,76");
                    break;
				
                case ParseDriver.kCodeRSCKsumXOR:
                    rs232Body.append("1B,43,02");
                    break;
				
                case ParseDriver.kCodeFormatCmd:
                    rs232Body.append("1B,46,");
                    // The value must tokenize into at least three parts, read as variable [0],
                    // format [1] and offset [2]; fewer tokens throw
                    // ArrayIndexOutOfBoundsException.
                    String [] tokens = ParseDriver.formatArgTokenize(code.value);
                    rs232Body.append(getPaddedHexString(ParseDriver.checkVariableArg(tokens[0]), 2));
					
                    int offsetVal = ParseDriver.checkOffsetArg(tokens[2]);
					
                    // negative offsets are written as 16-bit two's complement
                    if (offsetVal < 0)
                    {
                        // For example -2 becomes 65534 (FFFE). Offsets below -65536 or above 65535
                        // are not range-checked.
                        offsetVal = 65536 + offsetVal;
                    }

                    // the offset is written low byte first
                    String hexOffset = getPaddedHexString(offsetVal, 4);
                    rs232Body.append(",");
                    rs232Body.append(hexOffset.substring(2,4));
                    rs232Body.append(",");
                    rs232Body.append(hexOffset.substring(0,2));
                    rs232Body.append(",'");
                    rs232Body.append(ParseDriver.checkFormatArg(tokens[1]));
                    // The quoted format is followed by a 00 byte.
                    rs232Body.append("',00");
                    break;
				
                default:
                    break;
            } // switch TypeValueClass type
        } // for codes in vector

        StringBuffer nrcConfigLine = new StringBuffer();            
        
        // insertIODowntime receives prefix, body and parameters separately and combines them.
        // CANC, STOP and the delay actions below are appended after that result, in this order.
        nrcConfigLine.append(
            insertIODowntime(IODowntime, actionListPrefix.toString(),
            rs232Body.toString(), actionListParms.toString()));
                
        if (cancelIODtOnRx)
            nrcConfigLine.append(",CANC=1");
            
		if (RRStop)
            nrcConfigLine.append(",STOP=1");
        
        nrcConfigLine.append(insertNDelayActions(evNum, wait, whileHeld));
        
        return nrcConfigLine.toString();
    } // writeNRCConfigForRSActions
           
    private String writeNRCConfigForSystemEventActions(int buttonNumber, String command,
            int wait)
    {
        StringBuffer actionListBuffer = new StringBuffer();
        
        actionListBuffer.append("ACTE[");
        actionListBuffer.append(getPaddedHexString(buttonNumber, 2));
        actionListBuffer.append("]=");
        // The command text goes in as is, unquoted, and the delay actions are always added with
        // whileHeld false.
        actionListBuffer.append(command);
        actionListBuffer.append(insertNDelayActions(buttonNumber, wait, false));
        
        return actionListBuffer.toString();
    } // writeNRCConfigForSystemEventActions

}
