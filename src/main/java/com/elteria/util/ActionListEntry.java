/*
 * Holds one action in a button's action list: where it is sent (node, port), its type and command,
 * the parsed driver-code tree, and its hold, repeat and wait settings, plus a creator code taken
 * from the kCreatedBy constants. getCarrierFrequency, getDelayTable and getEmbeddedDriverCodes all
 * read fDriverCodes, expect its value to be a KeyValueClass, and scan its key/value pairs for
 * named keys. Parse problems are logged to standard error and give zero or an empty Vector instead
 * of throwing.
 */
package com.elteria.util;

import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ActionListEntry implements Serializable
{
	
	private static final long serialVersionUID = -5399743480620627841L;
	
	// Possible values for fCreator
	public static final int kCreatedByPrjdrv = 0;
	public static final int kCreatedByDefaultScreen = 1;
	public static final int kCreatedByDefaultLift = 2;
	public static final int kCreatedBySwitchingPage = 3;
	public static final int kCreatedByUser = 4;	

	/**
	 * Compared with equals against fActionType; the carrier and delay-table helpers return early
	 * unless it equals kIrActionType.
	 */
	public static final String kRs232ActionType = "RS232";
	public static final String kIrActionType = "IR";
	public static final String kRelayActionType = "RELAY";
	public static final String kEventActionType = "EVENT";

	private int fButtonNumber = 0;
	private int fItemNumber = 0;
	private String fPrettyEntry = null;
	private String fNode = null;
	private String fPort = null;
	private String fActionType = null;
	private String fCommand = null;
	private KeyValuePair fDriverCodes = null;
	/**
	 * The default pair is fixed by the constructor and has no setters; the custom pair starts as a
	 * copy and is the one that editing changes, so the defaults stay readable.
	 */
	private boolean fDefaultWhileHeld = false;
	private int fDefaultRepetitions = 0;
	private boolean fCustomWhileHeld = false;	
	private int fCustomRepetitions = 0;
	private int fTimeToWait = 0;
	private boolean fRoundRobinStop = false;
	private int fCreator = 0;
	private String fNrc1142Entry = null;

	
	public ActionListEntry(int buttonNumber, int itemNumber,
				String prettyEntry, String node, String port,
				String actionType, String command, KeyValuePair driverCodes,  
				boolean whileHeld, int repeats, int timeToWait,
				boolean rrStop, int creator)
	{
		fButtonNumber = buttonNumber;
		fItemNumber = itemNumber;
		fPrettyEntry = prettyEntry;
		fNode = node;
		fPort = port;
		fActionType = actionType;
		fCommand = command;
		fDriverCodes = driverCodes;
		fDefaultWhileHeld = whileHeld;
		fDefaultRepetitions = repeats;
		fTimeToWait = timeToWait;
		fRoundRobinStop = rrStop;
		fCreator = creator;
		// Store copies to be used for subsequent editing of custom values
		fCustomWhileHeld = whileHeld;
		fCustomRepetitions = repeats;
	}

	public int getButtonNumber()
	{
		return fButtonNumber;
	}
	
	public int getItemNumber()
	{
		return fItemNumber;
	}
	
	public void setItemNumber(int itemNumber)
	{
		fItemNumber = itemNumber;
	}

	public String getPrettyEntry()
	{
		return fPrettyEntry;
	}
	
	public String getNode()
	{
		return fNode;
	}
	
	public void setNode( String node )
	{
		fNode = node;
	}
	
	public String getPort()
	{
		return fPort;
	}
	
	public void setPort( String port )
	{
		fPort = port;
	}
	
	public String getActionType()
	{
		return fActionType;
	}

	public String getCommand()
	{
		return fCommand;
	}
	
	public KeyValuePair getDriverCodes()
	{
		return fDriverCodes;
	}

	public void setDriverCodes( KeyValuePair codes )
	{
		fDriverCodes = codes;
	}
	
	public boolean getDefaultWhileHeld()
	{
		return fDefaultWhileHeld;
	}

	public int getDefaultRepetitions()
	{
		return fDefaultRepetitions;
	}


	public boolean getCustomWhileHeld()
	{
		return fCustomWhileHeld;
	}
	
	public void setCustomWhileHeld( boolean customWhileHeld )
	{
		fCustomWhileHeld = customWhileHeld; 
	}

	public int getCustomRepetitions()
	{
		return fCustomRepetitions;
	}
	
	public void setCustomRepetitions( int reps )
	{
		fCustomRepetitions = reps;
	}
	
	public int getCreator()
	{
		return fCreator;
	}
	
	public void setCreator( int creator )
	{
		fCreator = creator;		
	}
	
	public int getTimeToWait()
	{
		return fTimeToWait;
	}
	
	public void setTimeToWait( int timeToWait )
	{
		fTimeToWait = timeToWait;
	}
	
	public boolean getRoundRobinStop()
	{
		return fRoundRobinStop;
	}
	
	public void setRoundRobinStop( boolean roundRobinStop )
	{
		fRoundRobinStop = roundRobinStop;
	}

	public String getNrc1142Entry()
	{
		return fNrc1142Entry;
	}

	public void setNrc1142Entry( String nrc1142Entry )
	{
		fNrc1142Entry = nrc1142Entry;
	}

	
	/**
	 * Returns the value of the last CARRIER string as a float, because the loop does not stop at a
	 * match; a CARRIER that fails to parse leaves whatever an earlier one set. Non-IR entries, or
	 * no CARRIER string at all, give 0.
	 */
	public float getCarrierFrequency()
	{
		float carrierFrequency = 0;
		if (!kIrActionType.equals( getActionType() ))
		{
			System.err.println("Unable to extract carrier frequency from non-IR commands.");
			return carrierFrequency;
		}
		
		KeyValuePair driverCodes = getDriverCodes();
		// The cast assumes the tree's value is a KeyValueClass; any other type throws
		// ClassCastException.
		KeyValueClass keyValueClass = (KeyValueClass)driverCodes.value;
		Vector codeKeyValuePairs = keyValueClass.getKeyValuePairs();
		for (int i=0; i<codeKeyValuePairs.size(); i++)
		{
			KeyValuePair codeKeyValuePair = (KeyValuePair)codeKeyValuePairs.elementAt(i);
			if (codeKeyValuePair.key.equals("CARRIER") && (codeKeyValuePair.value instanceof String))
			{
				String codeKeyValue = (String) codeKeyValuePair.value;
				try
				{
					carrierFrequency = Float.parseFloat(codeKeyValue);
				}
				catch (NumberFormatException nfe)
				{
					System.err.println("NumberFormatException caught parsing carrier frequency = " + codeKeyValue);
				}
			}
		}

		return carrierFrequency;
	}
	
	
	/**
	 * Builds a Vector of Double delays in microseconds from every DELAYTABLE string, split on
	 * commas, so "10m,2s" gives 10000.0 and 2000000.0. A token that fails to parse still adds 0.0,
	 * which keeps later delays at their positions; StringTokenizer skips empty fields between
	 * commas.
	 */
	public Vector getDelayTable()
	{
		Vector delayTable = new Vector();
		if (!kIrActionType.equals( getActionType() ))
		{
			System.err.println("Unable to extract delay table from non-IR commands.");
			return delayTable;
		}

		KeyValuePair driverCodes = getDriverCodes();
		KeyValueClass keyValueClass = (KeyValueClass)driverCodes.value;
		Vector codeKeyValuePairs = keyValueClass.getKeyValuePairs();
		for (int i=0; i<codeKeyValuePairs.size(); i++)
		{
			KeyValuePair codeKeyValuePair = (KeyValuePair)codeKeyValuePairs.elementAt(i);
			if (codeKeyValuePair.key.equals("DELAYTABLE") && (codeKeyValuePair.value instanceof String))
			{
				String codeKeyValue = (String) codeKeyValuePair.value;
				StringTokenizer delayTableTokenizer = new StringTokenizer(codeKeyValue, ",");
				while (delayTableTokenizer.hasMoreTokens())
				{
					double delayTime = getTimeInMicroSeconds(delayTableTokenizer.nextToken());
					delayTable.addElement(new Double(delayTime));
				}
			}
		}

		return delayTable;
	}

	
	/**
	 * Returns the Vector under the first IRCODE, LIRCODE, RSCODE or RELAYCODE key whose value is a
	 * Vector, and unlike the IR helpers it does not check the action type. The Vector returned is
	 * the one inside the driver-code tree, so changing it changes this entry. A null fDriverCodes
	 * or no match gives a new empty Vector, so callers never get null.
	 */
	public Vector getEmbeddedDriverCodes()
	{
		Vector codes = null;
		
		KeyValuePair driverCodes = getDriverCodes();
		if (driverCodes == null)
		{
			System.err.println("Null driverCodes Object in ActionListEntry for button " + getButtonNumber() + " and item " + getItemNumber());
			return new Vector();
		}

		KeyValueClass keyValueClass = (KeyValueClass)driverCodes.value;
		Vector codeKeyValuePairs = keyValueClass.getKeyValuePairs();
		for (int i=0; i<codeKeyValuePairs.size(); i++)
		{
			KeyValuePair codeKeyValuePair = (KeyValuePair)codeKeyValuePairs.elementAt(i);
			if ( ("IRCODE".equals(codeKeyValuePair.key) || "LIRCODE".equals(codeKeyValuePair.key) || "RSCODE".equals(codeKeyValuePair.key) || "RELAYCODE".equals(codeKeyValuePair.key)) &&
				 (codeKeyValuePair.value instanceof Vector) )
			{
				codes = ((Vector)codeKeyValuePair.value);
				break;
			}
		}
		
		if (codes == null)
			codes = new Vector();
		
		return codes;
	}
	
	/**
	 * Turns a number with a one-character unit suffix, optionally led by D or d, into
	 * microseconds: "D250m" loses its suffix to become "D250", loses the D to become 250, and 'm'
	 * multiplies by 1000 to give 250000. Strings shorter than two characters, numbers that do not
	 * parse and unknown suffixes all log and return 0.
	 */
	private double getTimeInMicroSeconds(String timeString)
	{
		double timeInMicroSeconds = 0;
		if ((timeString == null) || (timeString.length() < 2) )
		{
			System.err.println("getTimeInMicroSeconds: Invalid time string specified: " + timeString + ".  Must contain a numeric time value and a character time suffix.");
			return timeInMicroSeconds;
		}
		
		String timeStringNumeric = timeString.substring(0, timeString.length()-1);
		char timeStringSuffix = timeString.charAt(timeString.length()-1);
		if (timeStringNumeric.startsWith("D") || timeStringNumeric.startsWith("d"))
			timeStringNumeric = timeStringNumeric.substring(1, timeStringNumeric.length());
		
		double timeValue = 0;
		try
		{
			timeValue = Double.parseDouble(timeStringNumeric);
		}
		catch (NumberFormatException nfe)
		{
			System.err.println("getTimeInMicroSeconds: NumberFormatException caught parsing numeric portion of time string: " + timeStringNumeric);
			return timeInMicroSeconds;
		}
		
		// 'u' = microseconds
		// 'm' = milliseconds
		// 's' = seconds
		// 'M' = minutes
		// 'H' = hours

		switch (timeStringSuffix)
		{
			case 'u':
				timeInMicroSeconds = timeValue;
				break;
				
			case 'm':
				timeInMicroSeconds = timeValue * 1000;
				break;
		
			case 's':
				timeInMicroSeconds = timeValue * 1000000;
				break;
		
			case 'M':
				// For example 1.5M gives 1.5 * 1000000 * 60 = 90000000 microseconds.
				timeInMicroSeconds = timeValue * 1000000 * 60;
				break;
		
			case 'H':
				timeInMicroSeconds = timeValue * 1000000 * 60 * 60;
				break;
				
			default:
				System.err.println("getTimeInMicroSeconds: Unknown time string suffix: " + timeStringSuffix);
				break;
		}
		
		return timeInMicroSeconds;
	}		
	
}
