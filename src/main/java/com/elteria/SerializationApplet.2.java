package com.elteria;

import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.TypeValueClass;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import com.elteria.util.EventList;
import com.elteria.util.FileSystemDB;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

public class SerializationApplet extends JApplet {
	
	public KeyValueClass[] fDriverValues = null;
	
	/**
	 * Keyed by "<node> - <port>: <driver name>", where RS232 is written as "232", e.g. "01 - 232:
	 * SHURE.512".
	 */
	public Hashtable<String, KeyValueClass[]> fIrDrivers = null;
	public Hashtable<String, KeyValueClass[]>fRs232Drivers = null;

	public Hashtable<String, String> fWebviewItems = null;
	public Hashtable<String, String> fBusNodeItems = null;
	
	public Hashtable<String, String> fWordItems = null;
	public Hashtable<String, String> fFlagItems = null;
	public Hashtable<String, String> fByteItems = null;
	public Hashtable<String, String> fStringItems = null;
	
	public ActionListCollection fActionListItems = null;
	
	// solution devices
	//	Hashtable of Hastables
	//		Outer key is node + module type, e.g. "01 - PX2-NRC-1142" or "01 - PX2-PUC-IR-4".
	//		Inner key is port, e.g., "RS232" or "IR #1" and inner value is driver name, e.g., "SHURE.512"
	public Hashtable<String, Hashtable> fDevices = null;

	private FileSystemDB fFSdb = new FileSystemDB();
	
	/**
	 * Builds a "CloseRelay" or "OpenRelay" action pair holding a relay code and, if wait is positive,
	 * a WAIT value as two hex digits.
	 */
	private KeyValuePair makeRelayAction(boolean close, int wait)
	{
		TypeValueClass relayTypeValue = new TypeValueClass();
		relayTypeValue.type = 10;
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
			Hashtable module = (Hashtable)fDevices.get(node);
			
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
		
		module = (Hashtable)fDevices.get(node);
		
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
		
		Hashtable module = (Hashtable)fDevices.get(nodeName);
		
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
	   
	   Enumeration WebviewItems = fDevices.keys();
	   // The first key starting with Node wins. Hashtable order is unspecified, so if two keys
	   // share the prefix, either may be chosen.
	   while (WebviewItems.hasMoreElements() && NodeAndTypeStr == null)
	   {
		   String Address = (String)WebviewItems.nextElement();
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
		   AttachedDevs = (Hashtable)fDevices.get(NodeAndTypeStr);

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
				module = (Hashtable)fDevices.get(currentKey);
				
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
		Integer Num = Integer.parseInt(Port);
		
		if (NodeType.equalsIgnoreCase("PX2-PUC-232/IR"))
		{
			switch (Num)
			{
				case 0:
					return "RS232";
				case 1:
					return "IR";
			}
		}
		else if(NodeType.equalsIgnoreCase("PX2-PUC-IR-4"))
		{
			switch (Num)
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
			switch (Num)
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
			switch (Num)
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
			if ((creator == 0) || (creator == 1) ||
				(creator == 2))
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
		String webviewKey = null, PortText = null;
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
		   Enumeration WebviewItems = fDevices.keys();
		   // Same prefix search as in findDriverNameSub: the first key starting with Node is
		   // taken, in unspecified order, and fDevices must be non-null here.
		   while (WebviewItems.hasMoreElements() && webviewKey == null)
		   {
			   String Address = (String)WebviewItems.nextElement();
			   if (Address.startsWith(Node))
			   {
				   webviewKey = Address;
			   }
		   }
		   if (webviewKey == null)
		   {
			   System.err.println("checkDriversForActionListEntryCommand(): node in action list not found.");
			   errFound = true;
		   }
		}
		
		if (!errFound)
		{
		   PortText = getPortNameFromNodePlusTypeAndPort(webviewKey, Port);
		   if (PortText == null)
		   {
			   System.err.println("checkDriversForActionListEntryCommand(): Port not recognized.");
			   errFound = true;
	
		   }
		}
		if (!errFound)
		{
		   Hashtable AttachedDevs = (Hashtable)fDevices.get(webviewKey);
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
		   webviewKey = (Node + " - " +  PortText + ": " + DriverName);
		   
		   // Commands sit at index 1 of an IR driver's values and at index 4 of an RS232 driver's
		   // values; the bounds check below skips drivers with fewer entries without throwing.
		   int DrvValIdx = 1;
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
					   cmdFound = findDriverCmd(actionEntry, fDriverValues[11].getKeyValuePairs(), webviewKey) ||
						 findDriverCmd(actionEntry, fDriverValues[12].getKeyValuePairs(), webviewKey);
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
				   KeyValueClass[] DriverValues = (KeyValueClass[])Drivers.get(webviewKey);
				   if (DriverValues != null)
				   {
					   if (DriverName.endsWith(fFSdb.kRS232DriverExt))
					   {
						   DrvValIdx = 4;
					   }
					   
					   if (DrvValIdx < DriverValues.length && DriverValues[DrvValIdx] != null)
					   {
							cmdFound = findDriverCmd(actionEntry, DriverValues[DrvValIdx].getKeyValuePairs(), webviewKey);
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
			String key = (String)keyValuePair.key;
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
		   final int kExitProjectorControlsButtonNum = 213;
		   fActionListItems.clearActionListEntries(kExitProjectorControlsButtonNum);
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
	   final String kScreenDownWaitTime = "04", kProjectorOnawitTime = "05";
	   final String kInitRelayPulseDur = "09", kValRelayPulseDur = "0A", kRelayWaitTime = "07";
	   
      if (fWordItems != null)
      {
         fWordItems.remove(kProjectorOffWaitTime);
         fWordItems.remove(kProjectorOnawitTime);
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
	// Unlike the other clear methods, this one does not create a missing collection, so
	// fActionListItems must be non-null.
	fActionListItems.clearWhileHeldItems();
	}
	private int convertKHzToTicks(float kHz)
	{
		// 1280000 / kHz, rounded, e.g. 40 kHz gives 32000 and 38 kHz gives 33684. A zero input
		// divides to infinity, which Math.round turns into Integer.MAX_VALUE.
		return Math.round(1280000/kHz);
	}
		
	/*******
	PRINTING ROUTINES follow
	*******/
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

}
