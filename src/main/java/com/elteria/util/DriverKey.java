/*
 * Splits a name such as "05 - IR #3: Some Driver" into node, port name and driver name, then maps
 * them to a two-digit port, a port type, an action type and a codes index. Node "00" takes
 * kNRC1142NodeString and accepts only the 232 and IR ports; any other node takes k232IRString for
 * those two ports, or kIR4String for port names that start with "IR ".
 */
package com.elteria.util;

import com.elteria.parse.ParseDeviceDriver;

public class DriverKey
{
	
	private final String kNRC1142NodeString = "PX2-NRC-1142";
	private final String k232IRString = "PX2-PUC-232/IR";
	private final String kIR4String = "PX2-PUC-IR-4";
		
	public String node = null;
	public String port = null;
	public String portTypeString = null;
	public String portNameString = null;
	public String nodeTypeString = null;
	public String driverName = null;

	public int codesIdx = 0;
	public String actionType = null;
	

	// Parses a name of the form "<node> - <port>: <driver>"
	public DriverKey( String deviceDriverName )
	{
		// A name without exactly one ": " and one " - " returns with every field null and codesIdx
		// 0.
		String[] deviceDriverTokens = deviceDriverName.split(": ");
		if (deviceDriverTokens.length != 2)
			return;
		
		String[] nodePortTokens = deviceDriverTokens[0].split(" - ");
		if (nodePortTokens.length != 2)
			return;
		
		node = nodePortTokens[0].trim();
		portNameString = nodePortTokens[1].trim();
		driverName = deviceDriverTokens[1];

		if ("00".equals(node))
		{
			nodeTypeString = kNRC1142NodeString;
			
			if ("232".equals(portNameString))
			{
				portTypeString = "RS232";
				actionType = ActionListEntry.kRs232ActionType;
				codesIdx = ParseDeviceDriver.kRs232RsCode;
				port = "00";
			}
			else if ("IR".equals(portNameString))
			{
				port = "01";
				portTypeString = "IR";
				actionType = ActionListEntry.kIrActionType;
				codesIdx = ParseDeviceDriver.kIrLirCode;
			}
			else
			{
				// An unknown port name returns after node, portNameString and driverName are set,
				// leaving port, portTypeString and actionType null.
				return;
			}
		}
		else	// PX2-PUC-232/IR or PX2-PUC-IR-4
		{
			if ("232".equals(portNameString))
			{
				portTypeString = "RS232";
				actionType = ActionListEntry.kRs232ActionType;
				codesIdx = ParseDeviceDriver.kRs232RsCode;
				nodeTypeString = k232IRString;
				port = "00";
			}
			else if ("IR".equals(portNameString))
			{
				portTypeString = "IR";
				actionType = ActionListEntry.kIrActionType;
				codesIdx = ParseDeviceDriver.kIrLirCode;
				nodeTypeString = k232IRString;
				port = "01";
			}
			else if (portNameString.startsWith("IR "))
			{
				portTypeString = "IR";
				actionType = ActionListEntry.kIrActionType;
				codesIdx = ParseDeviceDriver.kIrLirCode;
				nodeTypeString = kIR4String;
				// "IR #3" maps to port "02": ports count from 00 while the names count from #1.
				if (portNameString.endsWith("#1"))
					port = "00";
				else if (portNameString.endsWith("#2"))
					port = "01";
				else if (portNameString.endsWith("#3"))
					port = "02";
				else if (portNameString.endsWith("#4"))
					port = "03";
				else
					return;
			}
			else
				return;
		}
	}
}
