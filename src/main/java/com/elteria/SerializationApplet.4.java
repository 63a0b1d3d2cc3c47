package com.elteria;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import com.elteria.util.DriverCodeDescriptor;
import com.elteria.util.DriverKey;
import com.elteria.util.EventList;
import com.elteria.util.FileSystemDB;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Builds and reads action-list entries for transport banks, input selection and volume. An empty
 * driver key always stands for the projector's own driver in fDriverValues.
 */
public class SerializationApplet extends JApplet
{
	private static int		kVolEventKey		= 0;
	private static int		kVolDriverKey		= 1;
	private static int		kVolProjKey			= 2;
	/**
	 * Rows are event keys, driver command names and projector command names. Columns are absolute,
	 * up and down.
	 */
	private final static String[][]kVolumeCmdMapping = {
		{"VOLUME_ABSOLUTE",		"VUP",		"VDN",		},
		{"_VOLUME_ABSOLUTE",	"_VOL_UP",	"_VOL_DOWN",},
		{"VUP",					"VUP",		"VDN"		},
		};

	public KeyValueClass[]					fDriverValues					= null;
	public Hashtable<String,KeyValueClass[]>	fIrDrivers						= null;
	public Hashtable<String,KeyValueClass[]>	fRs232Drivers					= null;
	public ActionListCollection				fActionListItems				= null;
	private String							fProjectorInputs				= null;

	private FileSystemDB					fFSdb							= new FileSystemDB();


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
				if (fDriverValues[37] == null)
					return(null);
				cmdName = (String) fDriverValues[37].getValue(cmd);
				if (cmdName == null)
					return(null);
			}

			//Go looking for it
			for (int i = 0; i < 2; i++)
			{
				int codeIdx = (i == 0) ? 12 : 11;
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
			KeyValueClass codes = driver[(dK.actionType == "RS232") ? 4 : 1];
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

				String transportDriverKey = findDriverKeyFromNodePort(String.format("%02d",node), String.format("%02d",port));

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
						driverCmdsBitMask |= (1 << (button-20));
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
				if (createActionListEntry(cmdName, dK.actionType, cmdName, selectionInputNumber, driverCode, dK.node, dK.port, 3) == false)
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

		Vector<String> swCommands = new Vector<String>();
		swCommands = getCommandsWithCommandType(deviceName, "Selection");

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
								  3) == false)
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
			int codesIdx = (i == 0) ? 12 : 11;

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
						String port = (codesIdx == 12) ? "00" : "01";
						String actionType = (codesIdx == 12) ? "RS232" :  "IR";

						if (createActionListEntryFromPrjDrv(actionType,
															selectionInputKey,
															command,
															-1,
															keyValuePair,
															"00",
															port,
															3) == false)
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
			if (fDriverValues[24] != null)
			{
				String absVolFlag = (String)fDriverValues[24].getValueAtIndex(0);
				useAbsVol = absVolFlag.equalsIgnoreCase("True");
			}
		}
		else if (switcherDevice.endsWith(fFSdb.kRS232DriverExt))
		{
			// driver controlled volume
			if (fDriverValues[12] != null)
			{
				DriverKey dK = new DriverKey(switcherDevice);
				if (dK.driverName != null)
				{
					KeyValueClass[] rs232DriverValues = fRs232Drivers.get(switcherDevice);
					if (rs232DriverValues != null)
					{
						KeyValueClass  absvolPresent = rs232DriverValues[2];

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
		fActionListItems.clearActionListEntries(3);
		fActionListItems.clearActionListEntries(4);
		fActionListItems.clearActionListEntries(212);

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
							 3) == false)
			{
				return(false);
			}
		}

		return(true);
	}
}
