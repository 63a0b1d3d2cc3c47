package com.elteria;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.ParseDriver;
import com.elteria.parse.TypeValueClass;
import com.elteria.util.ActionListCollection;
import com.elteria.util.ActionListEntry;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Class SerializationApplet.  Items from the room files are stored in the 
 * Hashtables of this applet so that the current values are accessible 
 * to any other room file.  The action list entries collected here are 
 * formatted as NRC config lines.
 */
public class SerializationApplet extends JApplet 
{
    // hashtables for each item class

    /**
     * A hashtable to hold all parsed and serialized WEBVIEW items.
     */
    public Hashtable<String, String> fWebviewItems = null;

    /**
     * A hashtable to hold all parsed and serialized BUS NODE items.
     */
    public Hashtable<String, String> fBusNodeItems = null;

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

    /**
     * An ActionListCollection populated as ActionListEntries are added.
     */
    public ActionListCollection fActionListItems = null;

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
                        entry.getTimeToWait(), false));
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
                    // An unknown type still falls through to the newline below, so it leaves an
                    // empty line in the output.
                    System.err.println("Unknown action type: \"" + actionType + "\".  Unable "
                        + "to add to collection.");
                }
                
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
                dtEntry = (int)Math.round(delayTimeInMicroseconds / 1.6f);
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
                case 3:
                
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
                    
                case 10:
                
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
                    
                case 14:
                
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
                case 3:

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
                    
                case 10:
                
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
                case 1:
                    // ascii text is written quoted, not converted to hex
                    rs232Body.append("'");
                    rs232Body.append(code.value);
                    rs232Body.append("'");
                    break;
				
                case 3:
                case 10:
                    try
                    {
                        // type 3 values are decimal, type 10 values are hex
                        codeValue = (code.type == 3) ? 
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
					
                case 4:
                    rs232Body.append("1B,56");
                    break;
				
                case 5:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(1, 2));
                    break;
				
                case 6:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(2, 2));
                    break;
				
                case 7:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(3, 2));
                    break;
				
                case 11:
				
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
                    int delayTime = (int)Math.abs(Math.round(rawDelayValue / 29000.0));
					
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
					
                case 12:
                    rs232Body.append("1B,48");
                    break;
				
                case 13:
                    rs232Body.append("1B,57,");
                    rs232Body.append(getPaddedHexString(0, 2));
                    break;
				
                case 15:
                    rs232Body.append("1B,53");
                    break;
				
                case 16:
                    rs232Body.append("1B,43,40");
                    break;
				
                case 17:
                    rs232Body.append("1B,43,80");
                    break;
				
                case 18:
                    rs232Body.append("1B,43,00");
                    break;
				
                case 19:
                    rs232Body.append("1B,43,41");
                    break;
				
                case 20:
                    rs232Body.append("1B,76");
                    break;
				
                case 21:
                    rs232Body.append("1B,43,02");
                    break;
				
                case 22:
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
} // SerializationApplet class
