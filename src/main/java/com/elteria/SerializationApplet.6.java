package com.elteria;

import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.ParseDeviceDriver;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import com.elteria.util.EventList;
import com.elteria.util.FileSystemDB;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

@SuppressWarnings( "rawtypes" )
public class SerializationApplet extends JApplet {

    /* for converting to hex */
    private char[] hexCh = { '0', '1', '2', '3', '4', '5', '6', '7',
                             '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public KeyValueClass[] fDriverValues = null;
    public Hashtable<String, String> fBusNodeItems = null;
    public Hashtable<String, String> fStringItems = null;
    public ActionListCollection fActionListItems = null;
    public Hashtable<String, Hashtable> fDevices = null;
    private boolean fSelectScreenRelays = false;
    private boolean fSelectLiftRelays = false;
    private boolean fDebug = false;
    /**
     * Stays -1 until getFirmwareUpdateFiles sets it.
     */
    private int fDeviceType = -1;

    private FileSystemDB fFSdb = new FileSystemDB();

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
				        if ((fDeviceType == 0) ? !firmwareUpdates[i].endsWith(fFSdb.kWebviewExt)
				                               : !firmwareUpdates[i].endsWith(fFSdb.kFirmwareExt))
				        {
				            continue;
				        }

				        /* Characters 2 and 3 of the filename hold the product id */
				        String deviceProductId = null;
				        switch (fDeviceType)
				        {
				            case 0:
				                deviceProductId = "08";
				                break;

				            case 1:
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

        // An empty string is returned until the device table has been loaded.
        if (fDevices == null) return(nodeList);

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
        String contents = getFileContents(nrcConfigFileName);
        return(contents);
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
     * as "node/port command". Any other entry shows as "shortName|command". Returns "" when no
     * action list is loaded.
     */
    public
        String
    getPrettyPrintActionListEntries(int buttonNumber)
    {
    	StringBuffer pprintStr = new StringBuffer("");
    	String retStr = null;
    	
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
    	        	pprintStr.append(getShortName(driverName));
    	        	pprintStr.append("|");
    	        	pprintStr.append(command);
    	        }
    	        if(i < entries.size()-1)
    	        	pprintStr.append("\n");
    	    }
    	}
    	
        retStr = pprintStr.toString();
        return(retStr);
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
            Object value = (Object) keyValuePair.value;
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
				    int intValue = 0;
				    float floatValue = 0;
				    try
				    {
				        floatValue = (Float.parseFloat((String) value));
				        intValue = Math.round(floatValue / 100000);
				        return intValue;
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
                    Object value = (Object) keyValuePair.value;
                    if (!(value instanceof String))
                    {
                        System.err.println("getProjectorDriverArrayElements: String value expected for key = '" +
                                           key + "'.  Unable to parse result.");
                        return(null);
                    }

                    /*
					 * And add it to our string buffer.
					 */
                    deviceDriverArrayElements.append((String)value);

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
        char timeStringSuffix = (char) timeString.charAt(timeString.length() - 1);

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
            case 1200:
                baudIndex = getPaddedHexString(0, 2);
                break;

            case 2400:
                baudIndex = getPaddedHexString(1, 2);
                break;

            case 4800:
                baudIndex = getPaddedHexString(2, 2);
                break;

            case 9600:
                baudIndex = getPaddedHexString(3, 2);
                break;

            case 14400:
                baudIndex = getPaddedHexString(4, 2);
                break;

            case 19200:
                baudIndex = getPaddedHexString(5, 2);
                break;

            case 38400:
                baudIndex = getPaddedHexString(6, 2);
                break;

            case 56000:
                baudIndex = getPaddedHexString(7, 2);
                break;

            case 57600:
                baudIndex = getPaddedHexString(8, 2);
                break;

            case 76800:
                baudIndex = getPaddedHexString(9, 2);
                break;

            case 96000:
                baudIndex = getPaddedHexString(10, 2);
                break;

            case 115200:
                baudIndex = getPaddedHexString(11, 2);
                break;

            case 128000:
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
            case 7:
                dataBitsIndex = getPaddedHexString(1, 2);
                break;

            case 8:
                dataBitsIndex = getPaddedHexString(0, 2);
                break;

            case 9:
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

}
