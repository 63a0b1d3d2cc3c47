package com.elteria;

import com.elteria.util.EncryptUtil;
import com.elteria.util.WebviewJSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Listens for state change notifications from the NRC.  When notified, it passes the information to the passed
 * WebviewJSObject object to process and running a JavaScript function to notify the HTML
 */
public class StateDeltaThread extends Thread {
    private EncryptUtil fEncryptUtil=null; // Encryption utility class
    private static final String kWebviewURI="/webview";
    private static final String kNrcPostDataMessage = "Key: data\r\n";

    //Data communication keep alive values
    private static final int kKeepAliveSleepInterval=15000;   // 15 seconds
    private static final int kInitConnectionTimeout=5000;     // 5 seconds
    // Run garbage collection every 20 keep-alive intervals (20 x 15 seconds = 5 minutes).
    private static final int kGarbageCollectionInterval=20;

    private WebviewJSObject fJsObject=null;
    private StateDeltaLogger fLogger=null;
    private String fStateDeltaHost=null;      // Host and port of the NRC
    private int fStateDeltaPort=0;
    private String fCredentials=null;         // "user:password" login credentials
    private BufferedOutputStream fWriter=null;    // Output data stream for writing to the NRC
    private BufferedInputStream fReader=null;     // Incoming data stream from the NRC

    //Variables to track IR Learn data
    private StringBuffer fIrLearnBuffer=new StringBuffer();
    private int fIrLearnCodeLen=0;
    private int fIrLearnCodeRcvd=0;
    private int fIrLearnCodeCoda=0;


    private Socket fStateDeltaSocket=null;            // Incoming data socket from the NRC
    private Thread fKeepAliveThreadSend=null;         // Keeps the TCP connection alive

    private char[] hexCh = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
    private boolean fNRCFirmwareHalt = false;
    private int fKeepAliveCount=0;              // Incremented keep alive counter -> GC every so often.
    private boolean fStandalone=false;          // No page: an unbound WebviewJSObject drops the page calls.


    public StateDeltaThread(WebviewJSObject jsObject, StateDeltaLogger logger, String stateDeltaHost, int stateDeltaPort, String credentials) {
        super();
        this.setName("StDeltaTh");
        fStandalone = (jsObject == null);
        fJsObject = fStandalone ? new WebviewJSObject() : jsObject;
        fLogger = logger;
        fStateDeltaHost = stateDeltaHost;
        fStateDeltaPort = stateDeltaPort;
        fCredentials = credentials;
        fEncryptUtil=new EncryptUtil(fLogger);
    }
    
    //hex2(): Simply returns a two digit hex string for the passed in byte value (as an int for more convenience in some cases)
    private String hex2(int num) {
        // Only the low 8 bits are used: hex2(0x3A) is "3A", hex2(300) is "2C".
        return (hexCh[(num >>> 4) & 0xF] + "" + hexCh[num & 0xF]);   
    }
    
    //hex4(): Simply returns a four digit hex string for the passed in short int value (as an int for more convenience in some cases)
    private String hex4(int num) {
        // Only the low 16 bits are used: hex4(0x1F40) is "1F40".
        return (hexCh[(num >>> 12) & 0xF] + "" + hexCh[(num >>> 8) & 0xF] + "" + hexCh[(num >>> 4) & 0xF] + "" + hexCh[num & 0xF]);
    }
    
    //sendNRCMessage(): Sends a formatted message to the NRC; logs failures with a logSevere message
    synchronized boolean sendNRCMessage(char groupcode, char classcode, String msg, String debugTxt)  {
        // On a null or closed socket this logs and returns false instead of throwing, so every
        // command method reports failure the same way.
        if (fStateDeltaSocket != null && !fStateDeltaSocket.isClosed()) {
            try {
                fWriter.write(0);
                // write(int) keeps only the low 8 bits. Lengths above 65535 and payload chars
                // above 0xFF are cut; 300 chars are sent as 0x2C, 0x01.
                fWriter.write(msg.length() & 0xFF);
                fWriter.write(msg.length() >>> 8);
                fWriter.write(groupcode);
                fWriter.write(classcode);
                for (int i=0; i<msg.length(); i++) {
                    fWriter.write(msg.charAt(i));
                }
                fWriter.flush();
            } catch (IOException ie) {
                fLogger.logSevere("IOException caught sending '" + debugTxt + "' request to the NRC: " + ie.toString());
                return false;
            }
        } else {
            fLogger.logSevere("Socket to NRC not available.  Unable to send '" + debugTxt + "'.");
            return false;
        }
        return true;
    }
    
    /* Node communication commands start here */
    
    // Sends a command to the NRC to set the NRC logger's log level
    // Valid values are 0 through 4
    
    public boolean setLogLevel(int level) {
        // Only 0 through 4 are sent. Anything else is logged and returns false without touching
        // the socket.
        String levelCode;
        switch (level) {
            case 0: levelCode = "0"; break;
            case 1: levelCode = "1"; break;
            case 2: levelCode = "2"; break;
            case 3: levelCode = "3"; break;
            case 4: levelCode = "4"; break;
            default: fLogger.logWarning("Invalid log level '" + level + "'.  Unable to set.");
                return false;
        }
        return sendNRCMessage('A', 'l', levelCode, "Log Level");
    }
    
    public boolean sendEvent(int evid, char keystate) {
        // The event id must fit one byte and the key state must be 'd', 's' or 'u'. Id 10 with 'd'
        // sends "0Ad".
        if (evid < 0 || evid > 0xff) {
            fLogger.logSevere("Invalid eventID '" + evid + "'.  Unable to set.");
            return false;
        } else {
            switch(keystate) {
                case 'd':   // Fall through for d, s, and u key states
                case 's':
                case 'u':
                    break;
                default:
                    fLogger.logWarning("Invalid keystate '" + keystate + "'.  Unable to set.");
                    return false;
            }
        }
        return sendNRCMessage('K', 'b', hex2(evid) + keystate, "Key Event");
    }
    
    public boolean IdentifyNode(int identBusID, boolean start) {
        // The bus id goes through hex2, so only its low byte is sent.
        return sendNRCMessage('=', (start ? 'I' : 'i'), hex2(identBusID), "Bus Identify");
    }
    
    public boolean StartIrLearn(int MPbusID, int node, int port) {
        return sendNRCMessage('=', 'L', hex2(MPbusID) + hex2(node) + hex2(port), "Start IR Learn");
    }
    
    public boolean StopIrLearn() {
        return sendNRCMessage('=', 'l', "", "Stop IR Learn");
    }
    
    public boolean sendRelayTestCmd(int node, int port, boolean close) {
        
        if (!sendNRCMessage('r', 'x', hex2(node) + hex2(port) + (close ? "1" : "0"),
                        "sendRelayTestCmd")) {
            return false;
        }
        return true;
    }
    
    public boolean sendIRTestCmd(String node, String port, String carrier, String codaPtr, String reps, String delaytable, 
            String msgData, String whileheld) {
        String msgHdr = node + port + carrier + codaPtr + reps + whileheld;
        int dataPtr = 0;
        int chunkLen = 0;
        if (!sendNRCMessage('I', 'H', msgHdr, "sendIRTestCmd: Header")) {
            return false;
        }
        if (!sendNRCMessage('I', 'T', delaytable, "sendIRTestCmd: DelayTable")) {
            return false;
        }
        while(dataPtr < msgData.length()) {
            // The data goes in chunks of at most 64 chars; 130 chars are sent as 64, 64 and 2.
            chunkLen = ((msgData.length() - dataPtr) > 64) ? 64 : (msgData.length() - dataPtr);
            if (!sendNRCMessage('I', 'D', msgData.substring(dataPtr, dataPtr+chunkLen), "sendIRTestCmd: dblock")) {
                return false;
            }
            dataPtr += chunkLen;
        }

        // The finish frame carries half the data length; 130 chars give hex2(65) = "41". hex2
        // keeps only the low byte, so 512 or more chars wrap.
        if (!sendNRCMessage('I', 'F', hex2(msgData.length()/2), "sendIRTestCmd: finish")) {
            return false;
        }
        return true;
    }
    
    public boolean sendRS232TestCmd(String node, String port, String portSpeed, String parity, String stopBits, String numBits, String cancelIODnTime, 
            String reps, String IOdowntime, 
            String msgData, String whileheld) {
        String msgHdr = node + port + portSpeed + parity + stopBits + numBits + cancelIODnTime + reps + IOdowntime + whileheld;
        int dataPtr = 0;
        int chunkLen = 0;
        if (!sendNRCMessage('R', 'H', msgHdr, "sendRSTestCmd: Header")) {
            return false;
        }
        while(dataPtr < msgData.length()) {
            chunkLen = ((msgData.length() - dataPtr) > 64) ? 64 : (msgData.length() - dataPtr);
            if (!sendNRCMessage('R', 'D', msgData.substring(dataPtr, dataPtr+chunkLen), "sendRSTestCmd: dblock")) {
                return false;
            }
            dataPtr += chunkLen;
        }

        // Same rule as the IR finish frame: half the data length, low byte only.
        if (!sendNRCMessage('R', 'F', hex2(msgData.length()/2), "sendRSTestCmd: finish")) {
            return false;
        }
        return true;
    }

    public boolean addNode(int nodeNum, int nodeType) {
        return sendNRCMessage('=', '+', hex2(nodeType) + hex2(nodeNum), "bus node add");
    }

    public boolean probeServer(char serverType, String hostAddr) {
        return sendNRCMessage('S', serverType, hostAddr, "probe server");
    }

    public boolean deleteNode(int busAddress) {
        return sendNRCMessage('=', '-', hex2(busAddress), "bus node delete");
    }

    public boolean setLampHours(int hrs) {
        return sendNRCMessage('A', 'H', hex4(hrs), "set lamp hours");
    }

    public boolean startBusFWUpgrade(int busAddress, String filename) {
        fLogger.logInfo("Firmware Upgrade starting @" + busAddress +
                        " with file " + filename);
        return sendNRCMessage('=', 'F', hex2(busAddress) + filename, "firmware upgrade");
    }

    public boolean sendNRCFWBlock(int blockID, String blockTxt) {
        // Block id -1 starts an upgrade and clears any halt. Blocks 0 and 1 are refused while
        // halted, and any other id is refused without sending.
        if (blockID == -1) {
            fNRCFirmwareHalt = false;
            return sendNRCMessage('N', 's', blockTxt, "NRC FW upgrade Start");
        } else if (fNRCFirmwareHalt) {
            return false;
        } else if (blockID == 0) {
            return sendNRCMessage('N', 'l', blockTxt, "NRC FW upgrade lowblock");
        } else if (blockID == 1) {
            return sendNRCMessage('N', 'h', blockTxt, "NRC FW upgrade highblock");
        } else {
            return false;
        }
    }

    public boolean IrLearnSession(boolean startSession, int fromBusID, int toBusID, int toPortID) {
        fLogger.logInfo("IR Learning " + (startSession ? "Start" : "Stop"));
        
        return sendNRCMessage('=', (startSession ? 'L' : 'l'),
                hex2(fromBusID) + hex2(toBusID) + hex2(toPortID),
                "IR Learn Session");
    }
    
    /* Node communication commands stop here */
    
    //closeConnection(): Cleanly closes the Socket connection to the NRC
    public void closeConnection() {
        // Disable the keep alive thread
        if (fKeepAliveThreadSend != null && fKeepAliveThreadSend.isAlive()) {
            // The keep-alive thread is stopped and joined first, so it cannot write while the
            // streams and socket are closed below.
            fKeepAliveThreadSend.interrupt();
            try {
                fKeepAliveThreadSend.join();
            } catch (InterruptedException ie) {
                fLogger.logInfo("InterruptedException caught waiting for keep-alive thread to die: " + ie.toString());
            }
        }

        fLogger.logInfo("Done listening for state delta information from the NRC.");
        
        // Try to close the socket connection to the NRC
        if (fStateDeltaSocket != null && fStateDeltaSocket.isConnected() && !fStateDeltaSocket.isClosed()) {
            try {
                // The 'A','c' close message must go out before the writer is closed.
                sendNRCMessage('A', 'c', "", "Close Connection");
                if (fWriter != null) { fWriter.close(); }
                if (fReader != null) { fReader.close(); }
                fStateDeltaSocket.close();
            } catch (IOException ie) {
                fLogger.logSevere("IOException caught closing state delta socket: " + ie.toString());
            }
        }
    }
    
    private void formatFWUpgradeString(String fwProgress) {
        // The payload is 5 chars: 2 hex digits of bus id, 2 hex digits of percent, and one raw
        // status char. "0A64" plus a zero char gives "Upgrade success on node 10". Non-hex digits
        // make parseInt throw, which ends the read loop.
        int busID = Integer.parseInt(fwProgress.substring(0, 2), 16);
        int pct = Integer.parseInt(fwProgress.substring(2,4), 16);
        char status = fwProgress.charAt(4);
        boolean err = false;
        String msg = "";

        // Status 0 is the raw zero char, not '0'; '0' means a bad CRC. Any status other than 0 or
        // '+' halts further NRC firmware blocks.
        if (status != 0 && status != '+') {
            fNRCFirmwareHalt = true;
            err = true;
        }

        switch (status) {
            case 0: {
                if (pct < 100) {
                    msg = "Upgrading";
                } else {
                    msg = "Upgrade success";
                }
                break;
            }
            case 1: msg = "BOOTLOAD_BAD_CHECKSUM"; break;
            case 2: msg = "BOOTLOAD_BAD_BLOCK_NUMBER"; break;
            case 3: msg = "BOOTLOAD_PMOK_WRITE_FAILURE"; break;
            case 4: msg = "BOOTLOAD_BLOCK_WRITE_FAILURE"; break;
            case 5: msg = "BOOTLOAD_COMM_FAILURE"; break;
            case 6: msg = "BOOTLOAD_NO_REPLY_FROM_DEVICE"; break;
            case 0xf: msg = "BOOTLOAD_UNKNOWN_ERROR"; break;
            case 0x10: msg = "BOOTLOAD_NO_ACK"; break;
            case 0x20: msg = "BOOTLOAD_FILE_READ_ERROR"; break;

            case '+': msg = "Starting upgrade"; break;
            case '0': msg = "BOOTLOAD_BAD_CRC"; break;
            case 'C': msg = "NRC_STATUS_RESP_BAD_FILE_CRC"; break;
            case 'F': msg = "NRC_STATUS_RESP_BAD_FILEOP"; break;
            case 'c': msg = "NRC_STATUS_BLOCK_CRC"; break;
            case 'f': msg = "BOOTLOAD_BAD_FILE"; break;
            case 'i': msg = "BOOTLOAD_BAD_BUSID"; break;
            case 'n': msg = "NRC_STATUS_RESP_BAD_BLOCKNUM"; break;
            case 'p': msg = "Upgrade already in progress"; break;
            case 'r': msg = "NRC_STATUS_RESOURCE_ERR"; break;
            default: msg = "BOOTLOAD_UNKNOWN_RESPONSE"; break;
        }

      msg += " on node " + Integer.toString(busID);

        sendUpdateProgressMsg(pct, busID, err, msg);
    }
    
    void sendUpdateProgressMsg(int progPct, int busID, boolean err, String msg) {
        StringBuffer replyMsg = new StringBuffer();
        // The reply is the error flag, hex2(pct), hex2(busID), then text. With no error, 50 % and
        // bus 10 it reads "0320AUpgrading on node 10".
        if (err) { replyMsg.append("1"); } else { replyMsg.append("0"); }
        replyMsg.append(hex2(progPct));
        replyMsg.append(hex2(busID));
        replyMsg.append(msg);
        fJsObject.callJSFunction("UpgradeFirmwareProgress", replyMsg.toString());
    }

    public void sendWebviewUpdateProgress(int progPct, String msg) {
        // Same layout as sendUpdateProgressMsg, always flagged as no error, with bus id 0.
        StringBuffer replyMsg = new StringBuffer("0");
        replyMsg.append(hex2(progPct));
        replyMsg.append(hex2(0));
        replyMsg.append(msg);
        fJsObject.callJSFunction("UpgradeFirmwareProgress", replyMsg.toString());
    }
    
    //processMessage(): Based on the Group/Data Class information passed in, a specific WebviewJSObject method is called with
    // the received data passed as parameters.
	// THIS FUNCTION IS THE HEART OF THE JAVASCRIPT/JAVA API.
    public void processMessage(int msgId, StringBuffer message) {
        switch(msgId) {
            case 'I' * 256 + '1':
            case 'I' * 256 + '2':
            case 'I' * 256 + '3':
            case 'I' * 256 + '4':
            case 'I' * 256 + '5':
            case 'I' * 256 + '6':
            case 'I' * 256 + '7':
            case 'I' * 256 + '8': { // $I1-$I8: Data pairs from IRLearn
                // Lengths up to 64 are accepted, unlike the delay table, which must be exactly 64.
                if (message.length() > 64) {
                    fLogger.logWarning("Invalid message length for IrLearn data pair line received " + message.length() + " bytes.  Expected 64.");
                } else {

                    // Each 2 chars form one entry, so a line holds up to 32; an odd trailing char
                    // is ignored. With 3 entries and coda 2 the buffer gets "$01,$02,&CODA,$03".
                    for(int j=0;j<message.length()/2;j++) {
						// Add the coda comma when we get to the coda
		                if ((fIrLearnCodeCoda>0) && (fIrLearnCodeRcvd==fIrLearnCodeCoda)) {
							fIrLearnBuffer.append("&CODA,");
		                }

						// Add the $, comma, and data char
		                fIrLearnBuffer.append("$");
		                fIrLearnBuffer.append(message.substring(j*2,j*2+2));
						fIrLearnCodeRcvd++;
						if (fIrLearnCodeRcvd<fIrLearnCodeLen) {
			                fIrLearnBuffer.append(",");
						}
					}
                }
                break;
            }
            case 'I' * 256 + 'D': { // $ID: Delay table from IRLearn
                if (message.length() != 64) {
                    fLogger.logWarning("Invalid message length for IrLearn Delay Table received " + message.length() + " bytes.  Expected 64.");
                } else {
                    // The delay table is only appended and sent once every expected data entry has
                    // arrived.
                    if ( fIrLearnCodeLen != fIrLearnCodeRcvd ) {
                        fLogger.logWarning("Full IrLearn data pairs not received.");
                    } else {
                        fIrLearnBuffer.append("\r\nDELTABLE=");

                        // 64 chars give 16 four-digit entries, and commas go between entries only.
                        // 0xFFFF becomes 0.
                        for (int j=0;j<message.length()/4;j++) {
                            long delayVal = Integer.parseInt(message.substring(j*4,j*4+4), 16);
        					// Entry 0x0064 (100) becomes 1600 and is written "160.0u". Entry
        					// 0x1000 becomes 65536 and is written "6.5536m".
        					delayVal = (delayVal==0xffff) ? 0 : delayVal*16; // unit*(16 nS)

        					if (delayVal<10000)
        					{
        						fIrLearnBuffer.append((float)delayVal/10.0f);
        						fIrLearnBuffer.append("u");
        					}
        				    else if (delayVal<10000000)
        	    				{
        		    				fIrLearnBuffer.append((float)delayVal/10000.0f);
        			    			fIrLearnBuffer.append("m");
        				    	}
        					else
        					{
        						fIrLearnBuffer.append((float)delayVal/10000000.0f);
        						fIrLearnBuffer.append("s");
        					}
							// Next Delay Table entry?
							if (j<15) fIrLearnBuffer.append(",");					
                        }

                        fJsObject.callJSFunction("parseLearnedIRCommand",fIrLearnBuffer.toString() );
                        fLogger.logInfo("StateDeltaThread: IRLearnedCode " + fIrLearnBuffer.toString() );
                    }
                }
                break;
            }
            case 'I' * 256 + 'H': { // $IH: Header for IRLearn
                if (message.length() != 22) {
                    fLogger.logWarning("Invalid message length for IrLearn Header received " + message.length() + " bytes.  Expected 22.");
                } else {
                    //
                    // Decompose the IR Learn message and convert to ASCII

					fIrLearnBuffer.delete(0, fIrLearnBuffer.length());

						fIrLearnBuffer.append("FWVER=");
							fIrLearnBuffer.append(message.substring(0,4));
							fIrLearnBuffer.append("\r\n");
						fIrLearnBuffer.append("CODEVER=");
							fIrLearnBuffer.append(message.substring(4,8));
							fIrLearnBuffer.append("\r\n");
					// message.substring(8,10) holds the number of data pairs to follow
					fIrLearnCodeCoda = Integer.parseInt(message.substring(10,12),16);
					// The carrier frequency is 1280000000 / period; period 0x7D00 (32000) gives
					// 40000, shown as FREQ=40.0. Zero is mapped to 0 to avoid dividing by zero.
					int carrierPeriod=Integer.parseInt(message.substring(12,16),16);
					int carrierFreq = (carrierPeriod==0) ? 0 : 1280000000/carrierPeriod;
						fIrLearnBuffer.append("FREQ=");
							fIrLearnBuffer.append((float)carrierFreq/1000.0f);
							fIrLearnBuffer.append("\r\n");
						fIrLearnBuffer.append("REPS=");
							fIrLearnBuffer.append(Integer.parseInt(message.substring(16,18),16));
							fIrLearnBuffer.append("\r\n");
						fIrLearnBuffer.append("BUTTON=");
							fIrLearnBuffer.append(Integer.parseInt(message.substring(18,20),16));
							fIrLearnBuffer.append("\r\n");
						fIrLearnBuffer.append("SINGLESHOT=");
							fIrLearnBuffer.append((message.charAt(21)=='0') ? "1" : "0");
							fIrLearnBuffer.append("\r\n");
						fIrLearnBuffer.append("DATA=");

					// The expected entry count and the received count are reset only after the
					// header is fully written. The data lines use them to place commas and the
					// coda.
					fIrLearnCodeLen = Integer.parseInt(message.substring(8,10),16);
					fIrLearnCodeRcvd = 0;
                }
                break;
            }

            case 'W' * 256 + 'S': { //System Status (group/class data);
                if (message.length() != 84) {
                    fLogger.logWarning("Invalid message length for master system status.  Received " + message.length() + " bytes.  Expected 84.");
                } else {
                    fJsObject.callJSFunction("processSystemStatus", message.toString());
                }
                break;
            }
            case 'W' * 256 + 'D': { //Bus Update Report (group/class data);
                if (message.length() != 21) {
                    fLogger.logWarning("Invalid message length for bus node delta report.  Received " + message.length() + " bytes.  Expected 21.");
                } else {
                    fJsObject.callJSFunction("populateNodeCollection", message.toString());
                }
                break;
            }
            case 'W' * 256 + 'P': { //Puck Status (group/class data)
                if (message.length() != 68) {
                    fLogger.logWarning("Invalid message length for puck status.  Received " + message.length() + " bytes.  Expected 68.");
                } else {
                    fJsObject.callJSFunction("setPuckCurStatus", message.toString());
                }
                break;
            }
            case 'W' * 256 + 'B': { //Update Button States Feedback Block
                if (message.length() != 71) {
                    fLogger.logWarning("Invalid message length for button feedback state.  Received " + message.length() + " bytes.  Expected 71.");
                } else {
                    fJsObject.callJSFunction("processButtonState", message.toString());
                }
                break;
            }
            case 'W' * 256 + 'R': { //Receive RS232 Test Response (group/class data);
                // The first 4 chars pass through unchanged. Each later char becomes two hex digits
                // and a space, so chars 0x41, 0x0D add "41 0D ".
                String RS232Message = message.substring(0,4);
                for(int j=4;j<message.length();j++){
                    RS232Message = RS232Message + hex2(message.charAt(j)) + " ";
                }
                fJsObject.callJSFunction("processRS232Reply",RS232Message);
                break;
            }
            case 'L' * 256 + 0x02:
            case 'L' * 256 + 0x03:
            case 'L' * 256 + 0x04:
            case 'L' * 256 + 0x05:
            case 'L' * 256 + 0x06:
            case 'L' * 256 + 0x07:
            case 'L' * 256 + 0x08:
            case 'L' * 256 + 0x09:
            case 'L' * 256 + 0x0A:
            case 'L' * 256 + 0x0B:
            case 'L' * 256 + 0x0C:
            case 'L' * 256 + 0x0D:
            case 'L' * 256 + 0x0E:
            case 'L' * 256 + 0x0F:
            case 'L' * 256 + 0x10:
            case 'L' * 256 + 0x11:
            case 'L' * 256 + 0x12:
            case 'L' * 256 + 0x13:
            case 'L' * 256 + 0x14:
            case 'L' * 256 + 0x15: { //Label strings (text), class byte is passed along as the label type;
                // The class byte is prefixed as two hex digits: class 0x05 with "Zone" sends
                // "05Zone".
                fJsObject.callJSFunction("setLabelStrings",hex2(msgId & 0xff) + message.toString());
                break;
            }
            case 'A' * 256 + 'm': { //Log message (ASCII text);
                fJsObject.callJSFunction("displayLogMessage", message.toString());
                break;
            }
            case 'W' * 256 + 'F': { //Bus update firmware ID response (group/class data);
                if (message.length() != 5) {
                    fLogger.logWarning("Invalid message length for bus firmware upgrade.  Received " + message.length() + " bytes.  Expected 5.");
                } else {
                    formatFWUpgradeString(message.toString());
                }
                break;
            }
            case 'L' * 256 + '#': { //Active sheet state
                fJsObject.callJSFunction("setActiveSections",message.toString());
                break;
            }
            case 'A' * 256 + 'v': { //NRC vitals
                if (message.length() != 32) {
                    fLogger.logWarning("Invalid message length for NRC Vitals.  Received " + message.length() + " bytes.  Expected 32.");
                } else {
                    fJsObject.callJSFunction("setNRCVitals", message.toString());
                }
                break;
            }
            case 'S' * 256 + 'D':
            case 'S' * 256 + 'M':
            case 'S' * 256 + 'R':
            case 'S' * 256 + 'T': { //Server Status (group/class data);
                if (message.length() != 1) { // Only one byte of response allowed.
                    fLogger.logWarning("Invalid message length for server tests.  Received " + message.length() + " bytes.  Expected 1.");
                } else {
                    // The class char itself is prefixed: 'S','T' with payload "1" sends "T1".
                    fJsObject.callJSFunction("setServerStatus", (char)(msgId & 0xff) + message.toString());
                }
                break;
            }
            // Only reached if an 'x','x' frame carries a payload; empty ones are dropped in run().
            case 'x' * 256 + 'x': { //Keep alive; nothing to do.
                break;
            }

            default: {
            	fLogger.logWarning("StateDeltaThread: Unknown message group/class");
            }

        } // end of switch data class
    } // end of processMessage

    
    // startKeepaliveThread(): This thread constantly sends an empty message to the NRC simply to keep the connection alive.  
    private void startKeepaliveThread() {
        fKeepAliveThreadSend = new Thread() {
            public void run() { 
                try {
                    this.setName("StDeltaKAlive");
                    // The first keep-alive goes out after half an interval (7.5 s), then one every
                    // 15 s. The loop ends as soon as a send fails or the socket closes.
                    Thread.sleep(kKeepAliveSleepInterval/2);
                    while (fStateDeltaSocket.isConnected() && !fStateDeltaSocket.isClosed() &&
                           sendNRCMessage('x', 'x', "", "Keep Alive")) {
                        Thread.sleep(kKeepAliveSleepInterval);
                        // The counter advances once per interval, so 20 intervals is a GC every 5
                        // minutes. Only this thread touches fKeepAliveCount.
                        if (++fKeepAliveCount >= kGarbageCollectionInterval) {
                            fKeepAliveCount = 0;
                            System.gc();
                        }
                    }
                } catch (InterruptedException ie) {
                    fLogger.logInfo("Keep-alive thread interrupted.");
                } catch (Exception e) {
                    fLogger.logSevere("Exception caught in keep-alive thread: " + e.toString());
                }
            }
        };
        fKeepAliveThreadSend.start();
    }

    // run(): Primary loop to exercise state delta data reading.
    public void run() {
        boolean nrcConnectionRefused = false;  // Signals that connectionRefused HTML should be substituted;
        boolean nrcConnectionNotAuth = false;  // signalls that noauth HTML should be substituted.
        boolean socketClosed = false;         // closeConnection() already called.
        try {
            char ch=0;
            int msgOffset=0;
            int msgLength=0;
            int msgGroup=0;
            int msgClass=0;
            int httpReplyCode=0;
            boolean inMessage=false;
            StringBuffer msgBuffer=new StringBuffer();

            
            // The socket and streams are created here on this thread, so command calls made before
            // then find no socket and return false.
            fStateDeltaSocket = new Socket(fStateDeltaHost, fStateDeltaPort);
            fStateDeltaSocket.setTcpNoDelay(true);
            // This 5 second limit covers only the HTTP-style handshake in processHeaders.
            fStateDeltaSocket.setSoTimeout(kInitConnectionTimeout); // Set time out for receiving NRC response to connection request.
            // Set reader and writer for socket.
            fReader = new BufferedInputStream(fStateDeltaSocket.getInputStream());
            fWriter = new BufferedOutputStream(fStateDeltaSocket.getOutputStream());

            fLogger.logInfo("Initializing connection to the NRC V1.0b. ("+
            		        (fStandalone ? "standalone" : "normal") + ")");

            // The text after the first colon becomes the password. Without a colon,
            // authParts[1] throws, and the generic handler logs it and closes.
            String[] authParts = fCredentials.split(":", 2);
            httpReplyCode=fEncryptUtil.processHeaders(fReader,fWriter,authParts[0],authParts[1],
            		                      kWebviewURI,"POST",fStateDeltaHost,kNrcPostDataMessage,true);
            switch(httpReplyCode) {
	            // The keep-alive starts only after a 202, so it never writes during the handshake.
	            case 202: { // POST worked as expected.
		            // Start the keep-alive sender thread.
			        startKeepaliveThread();

			        // Notify page that connection was successful.
                    fJsObject.callJSFunction("getConnectionStatusMarkup", "true");

			        //Go into loop to look for group/class sent messages from the NRC
			        msgBuffer.delete(0, msgBuffer.length()); //Clear out the content position 0 through the end of the buffer
			        msgOffset=0;
			        // The timeout goes from 5 to 15 seconds. Any read that waits longer throws
			        // SocketTimeoutException, which ends run() and closes the connection.
			        fStateDeltaSocket.setSoTimeout(kKeepAliveSleepInterval); // once in this loop, timeout becomes keep alive trigger.
			        // read() returns 0..255 or -1; casting to char maps -1 to 0xFFFF, which no
			        // data byte can produce, so the comparison detects end of stream.
			        while (((ch = (char)fReader.read()) != (char)-1) && fStateDeltaSocket.isConnected()  && !fStateDeltaSocket.isClosed()) {
			            // A frame is 0, length low byte, length high byte, group, class, then
			            // payload. A zero byte starts a frame only between frames; inside a frame
			            // it is payload data.
			            if (ch == 0 && !inMessage) {  // This is the 0 code sent from the NRC to signify a new message is coming
			                msgOffset=0;
			                msgLength=0;
			                msgGroup=0;
			                msgClass=0;
			                msgBuffer.delete(0, msgBuffer.length()); //Clear out the content position 0 through the end of the buffer
			                inMessage = true;
			            } else if (inMessage) {
			                msgOffset++;
			                if (msgOffset==1) {
			                	msgLength = ch;
			                } else if (msgOffset==2) {
			                	// The length is little-endian: bytes 0x54, 0x00 give 84.
			                	msgLength += ch*256;
			                } else if (msgOffset==3) {
			                	msgGroup = ch;
			                } else if (msgOffset==4) {
			                	msgClass = ch;
			                	// A zero-length frame ends after its class byte and never reaches
			                	// processMessage, so payload-free 'x','x' keep-alives are dropped
			                	// here.
			                	if (msgLength==0) {
			                		inMessage = false;  // disjunctive message with no payload.
			                	}
			                } else {
			                    msgBuffer.append(ch); // Append the current binary-received char to the message;
			                    // Check to see if we've received the full message yet.
				                if (msgBuffer.length()==msgLength) {
			                        //Received a success message from the NRC
			                        processMessage((msgGroup*256)+msgClass,msgBuffer);
				                	inMessage = false;
				                }
			                }
			            }
			        }
			        // If we've gotten here, the -1 byte must have been received from the stream, signifying end.  Close the connection.
	            	break; // SUCCESS: Break out of switch and into normal close of connection.
	            }
	            case 593: { // Too many connections
	            	nrcConnectionRefused = true;
	            	throw(new IOException("Webview connections exhausted in NRC."));
	            }
	            case 401: { // Authentication failed
	            	nrcConnectionNotAuth = true;
	            	throw(new IOException("Webview authentication failed in NRC."));
	            }
	            case -1: {  // NRC returned no http header
	            	throw(new IOException("Webview connections no hdr response."));
	            }
	            case -2: { // NRC returned a bad http header
	            	throw(new IOException("Webview connections bad hdr response."));
	            }
	            // Any other response code ends without an exception and reports "false" to the
	            // page.
	            default: {  // NRC returned bad response code
	            	break; // Break out of switch and into normal close of connection.
	            }
	        }
		} catch(ConnectException ce) {
            fLogger.logSevere("StateDeltaThread.run(): Connection Timed out.");
		} catch(SocketTimeoutException ste) {
            fLogger.logSevere("StateDeltaThread.run(): Socket Timed out.");
		} catch (SocketException se) {
	    	/* CLOSING BY USER PROPER*/
	        if (se.toString().indexOf("socket closed") != -1) {
                fLogger.logInfo("StateDeltaThread.run(): Socket closed.");
                // Close connection early. Further calls to this fcn. are unnecessary.
                socketClosed=true;
	        }
	    	/* CLOSING BY SYSTEM NRC PROPER*/
	        else {
                fLogger.logSevere("StateDeltaThread.run(): SocketException caught: " + se.toString());
	        }
		} catch (Exception e) {
            fLogger.logSevere("StateDeltaThread.run(): Exception caught: " + e.toString());
		} finally {  // Disconnect from the NRC and notify the page that the connection was closed.
		    // A SocketException whose text contains "socket closed" means the socket was already
		    // closed, so closeConnection() is skipped.
		    if (!socketClosed)
                closeConnection();
            // Refused outranks noauth. Both flags are set just before their IOException, which the
            // generic handler catches, so the finally block still sees them.
            if ( nrcConnectionRefused ) { // Connection refused by the NRC.
	            fJsObject.callJSFunction("getConnectionStatusMarkup", "refused");
            } else if ( nrcConnectionNotAuth ) { // Connection not authorized by the NRC.
	            fJsObject.callJSFunction("getConnectionStatusMarkup", "noauth");
            } else {
	            fJsObject.callJSFunction("getConnectionStatusMarkup", "false");
            }
		}
	}
}
