package com.elteria;

import com.elteria.parse.GrammarType;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.LexGrammarType;
import com.elteria.parse.ParseDeviceDriver;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.serialize.RoomFileWrapper;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import com.elteria.util.DriverKey;
import com.elteria.util.FileSystemDB;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;

public class SerializationApplet extends JApplet {

  //////////////////////////// projector Driver Items ////////////////////////////
	// this corresponds with the PROJ-DRV values from the .prj file

	// indexed like ParseProjectorDriver.kLexGrammarTable
	public KeyValueClass[] fDriverValues = null;

	// The IR Drivers are stored in a key/value table with the device name
	// ("node - port" ...) used as a key.
	public Hashtable<String, KeyValueClass[]> fIrDrivers = null;

	// The RS232 Drivers are stored in a key/value table with the device name
	// ("node - port" ...) used as a key.
	public Hashtable<String, KeyValueClass[]> fRs232Drivers = null;


	// Status and Control Webview items.
	public Hashtable<String, String> fWebviewItems = null;

	// Bus node map indicating which bus stations/processors are present
	public Hashtable<String, String> fBusNodeItems = null;


	// State table items.

	public Hashtable<String, String> fWordItems = null;

	public Hashtable<String, String> fFlagItems = null;

	public Hashtable<String, String> fByteItems = null;

	public Hashtable<String, String> fStringItems = null;


	// Action List Items.
	//
	public ActionListCollection fActionListItems = null;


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

  private String fDriverFileName = null;
  private String fLocalFileName = null;
  private String fRoomFileName = null;

  private FileSystemDB fFSdb = new FileSystemDB();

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
    Vector<ActionListEntry> absVolEntries = fActionListItems.getEntriesForButton(212);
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
        if (fDriverValues[27] != null) {
          volFloorValue = Integer.parseInt((String)fDriverValues[27].getValueAtIndex(0));
        }
        if (fDriverValues[25] != null) {
          volMuteValue = Integer.parseInt((String)fDriverValues[25].getValueAtIndex(0));
        }
        if (fDriverValues[26] != null) {
          volRangeValue = Integer.parseInt((String)fDriverValues[26].getValueAtIndex(0));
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
      KeyValueClass volItems = rs232DriverValues[2];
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
		Vector irCodes = parseDeviceDriver.gatherCodes(irKeyCode, 1, false, null);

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
		Vector rsCodes = parseDeviceDriver.gatherCodes(rsCommand, 2, false, null);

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

		if (fDriverValues[34] != null) {
			String carrierPeriodString = (String)fDriverValues[34].getValueAtIndex(0);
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

		String contents = getFileContents(fDriverFileName);
		return contents;
	} // getDriverFileContents

	/**
	 * Return whether the given path lies below the given directory.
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

}
