package com.elteria;

import com.elteria.util.CreateStateDeltaThread;
import com.elteria.util.FileSystemDB;
import com.elteria.util.WebviewJSObject;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.JPanel;

//--------------------------------------------------------------------------------
// StateDeltaApplet is an applet sub-class that is used as the hidden interface 
// between this applet and the ControlPoint pages.  This hidden interface class 
// provides methods for establishing an EventServer connection and sending events 
// such at boot, restore, etc.
//--------------------------------------------------------------------------------
public class StateDeltaApplet extends JApplet 
{
	private static final long serialVersionUID = 5005349113261304026L;

    // Member variables
	public boolean fReady = false;           // Flag indicating when an instance of this applet is ready to be used for control point applications.
	private boolean fStandalone = false;     // Flag indicating whether this applet is operating as a standalone application.
	private WebviewJSObject fJsObject = null;   // Java VM WebView communicator routines
	private StateDeltaLogger fLogger = null;      // Instance of logging class for this applet.
	
	private String fStateDeltaHost = null;   // Server address for the NRC delta server.
	private int fStateDeltaPort = 80;        // Port number for the NRC delta server.
	private StateDeltaThread fStateDeltaThread = null;   // Handle for NRC state delta thread.
	private String fRoomFileName = null;     // Room filename from the last configuration download.
	private BlockingQueue<String> fHTTPClientRequestQ = null; // Blocking queue for HTTPClient thread
	private HTTPClientThread fHttpClientThread = null;       // Thread for performing HTTP operations
	
	private String fSourceHost = null;  // Holds temporary host information for threaded operations. 
	private String fFilesToWrite = null;// Holds list of which files to write locally (used during threaded operation)
	private String fConfigFileName = null;// Holds temporary name for config file (used during threaded operation)

	private String fCredentials = null;		// NetSecureGuard username and password
	private String fUserID = null;			// Temp storage for user id during preference setting
	private String fPword = null;			// Temp storage for user password during preference staging
	private FileSystemDB fFSdb = new FileSystemDB(); // Database interface to local file system
	private Vector<String> fFileCollection = null; // Collection of files during upload config operation
	private int fHttpGetReturnCode = 0;			// Return code from HTTP GET method
	
	// Constants
	private static final int kMaxFileCount = 5;  // Maximum number of log files to rotate.
	private static final int kMaxFileSize = 1024*1024; // Maximum size of each log file
	private static final int CMD_TYPE_RS232 = 1;
	private static final int CMD_TYPE_IR = 2;
	private static final int kResetStatsEvid = 235;
	private static final int kEmailStatsEvid = 237;
	private static final int kBulbLifeEvid = 214;
	//Used in parseTestCmdLine
	private static final String hex2match = "[0-9A-Fa-f]{2,2}";
	private static final String hex4match = "[0-9A-Fa-f]{4,4}";
	private static final String boolmatch = "[0-1]{1,1}";
	
	private static final String kNrcConfigFileName = "nrc_cfg.zip";
	

	public StateDeltaApplet()
	{
	    setName("StDeltaApp");
	}

	/** 
	 * Initializes the local file system, logging, the NRC host settings and the HTTP client thread,
	 * then tells JavaScript that the applet is ready.
	 */
	public void init()
	{
		System.out.println("init(): Starting SP Controls webview v" + StateDeltaApplet.class.getPackage().getImplementationVersion());
        
		// Ensure that the local file system has all the required local directories to run properly.
	    try 
		{
  	    	fFSdb.initDB();
		}
	    catch(Exception e)
		{
	    	System.err.println("StateDeltaApplet: fFSdb.initDB() - " + e.toString());
	    	return;
		}		

	    // Create a new logger that logs to the log directory.
	    String filePattern = fFSdb.getLocalDir(FileSystemDB.eDirs.eLogsDir) + "nrc%g.log";

	    FileHandler handler = null;
	    try
	    {
	        handler = new FileHandler(filePattern, kMaxFileSize, kMaxFileCount, true);
	        handler.setFormatter(new SimpleFormatter());      
	    }
	    catch(Exception e){
	        System.err.println("Exception caught initializing FileHandler for logging: " + e.toString());
	        return;
	    }
	    
	    // Use this applet's package name as the logger name.
	    fLogger = new StateDeltaLogger(handler, "com.elteria");
		
		// Obtain the NRC host address.
		fStateDeltaHost = this.getParameter("statedeltahost");
		if(fStateDeltaHost == null )
		{
			fStateDeltaHost = this.getCodeBase().toString();
			
			// Strip the leading "http://" and the trailing character
			fStateDeltaHost = fStateDeltaHost.substring(7, fStateDeltaHost.length() - 1);
		}
		
		if(fStateDeltaHost.endsWith("/"))
			fStateDeltaHost = fStateDeltaHost.substring(0, fStateDeltaHost.length()-1);

		fLogger.logInfo("State delta host: " + fStateDeltaHost);
		
		// Obtain the port number for the NRC host connection.
		String stateDeltaPort = this.getParameter("statedeltaport");
		if( stateDeltaPort == null )
		{
			stateDeltaPort = "80";
		}
		
		try
		{
			fStateDeltaPort = Integer.parseInt(stateDeltaPort);
		}
		catch (NumberFormatException nfe)
		{
		    fLogger.logSevere("NumberFormatException caught parsing port '" + stateDeltaPort + "'.  Must be an integer value.");
		    return;
		}

		if( fStateDeltaPort < 0 || fStateDeltaPort > 65535 )
		{
		    fLogger.logSevere("Invalid port number specified for persistent NRC connection: " + fStateDeltaPort + ".  Must be a value between 0 and 65535.");
		    return;
		}
		
		// No need to create a user interface for this class -- just an empty, zero-sized content pane.
		JPanel mainPanel = new JPanel();
		mainPanel.setBounds(new Rectangle(0, 0, 0, 0));
		this.setSize(0,0);
		this.setContentPane(mainPanel);
		
		fJsObject = new WebviewJSObject();
		
		if (!fJsObject.getJSObject(this))
		    return;
		    
		startHttpClientThread();
	    	    		    
		fReady = true;
		fLogger.logInfo("StateDeltaApplet initialization complete.  host=" + fStateDeltaHost + ":" + fStateDeltaPort);
	
		// Inform JavaScript that this applet is ready for use.
		fJsObject.callJSFunction("appletIsReadyCallback", "StateDeltaApplet");
	}

	public void start()
	{
	    // Start the application.
		super.start();

		fLogger.logInfo("StateDeltaApplet.start() called.");		
		
	}
	
	public void stop()
	{
		stopHttpClientThread();
	    fLogger.close();
		fLogger.logInfo("StateDeltaApplet stopped");
	}

	//
	// checkNRCConfiguration -
	//    Send an HTTP request to check if the nrc_cfg.zip exists on the NRC host
	//
	public boolean checkNRCConfiguration() {
		 return (Boolean)AccessController.doPrivileged( new PrivilegedAction<Object>() {
			 
	        public Object run() {
	    		StringBuffer contentBuffer = new StringBuffer();
				int retCode;
	    		if(fHttpClientThread != null && fHttpClientThread.isAlive())
	    		{
			        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpHEAD, contentBuffer, kNrcConfigFileName);
			        return new Boolean(retCode == HTTPClientThread.httpRequestOK); 
	    		}
	    		else
	    		{
	    			fLogger.logSevere("checkNRCConfiguration: HttpClientThread is not alive.");
	    			return new Boolean(false);
	    		}
	        }
	    } );
	}

	private void stopHttpClientThread() {
        AccessController.doPrivileged( new PrivilegedAction<Object>() {
	        public Object run() {
				if(fHttpClientThread != null && fHttpClientThread.isAlive()) {

				    fHttpClientThread.interrupt();

					try {
						fHttpClientThread.join();	// wait for thread to die
					}
					catch(InterruptedException ie) {
					    fLogger.logInfo("InterruptedException caught waiting for HTTPClientThread to die: " + ie.toString());
					}
				}
				if (fStateDeltaThread != null && fStateDeltaThread.isAlive()) {
					fStateDeltaThread.closeConnection();
					
					try {
					    fStateDeltaThread.join();
					}
					catch (InterruptedException ie) {
					    fLogger.logInfo("InterruptedException caught waiting for StateDeltaThread to die: " + ie.toString());
					}
				}
				return null;
	        }
	    });
	}
	
	//
	// copyNRCConfiguration -
	//    Get the configuration file from the given NRC host and put it on this NRC host
	//
	public boolean copyNRCConfiguration(String credentials, String nrcHost, String configFileName) {
		credentials = getSavedCreds(credentials);

		fCredentials = credentials;
	    fSourceHost = nrcHost;
	    fConfigFileName = configFileName;
		
	    return (Boolean)AccessController.doPrivileged( new PrivilegedAction<Object>() {
	        public Object run() {
		        StringBuffer contentBuffer = new StringBuffer();
				int retCode;
		        
	    		if(fHttpClientThread != null && fHttpClientThread.isAlive())
	    		{
			        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpGET, null, contentBuffer,
			        		fConfigFileName, 
			        		fSourceHost,
			        		0, false, true);
			        if (retCode != HTTPClientThread.httpRequestOK) {
						fLogger.logSevere("HTTPClientThread GET for " + fConfigFileName + " returned error code = " + retCode);
				        return new Boolean(false);
			        }
			        else {
				        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpPUT, fCredentials, contentBuffer, fConfigFileName);
				        if (retCode != HTTPClientThread.httpRequestOK) {
							fLogger.logSevere("HTTPClientThread PUT for " + fConfigFileName + " returned error code = " + retCode);
					        return new Boolean(false);
				        }
				        else {
					        return new Boolean(true); 
				        }
			        }
	        	}
	        	else {
	    			fLogger.logSevere("copyNRCConfiguration: HttpClientThread is not alive.");
	    			return new Boolean(false);
	        	}
	        }
	    } );
	}
	
	//
	// openStateDeltaConnection -
	//    Create the state delta thread and open the connection with the NRC host. 
	//
	public void openStateDeltaConnection(String credentials) {
		Integer retry = 0;
		
		if (fStateDeltaThread != null && fStateDeltaThread.isAlive()) {
			return;
		}
		
		fCredentials = getSavedCreds(credentials);

		CreateStateDeltaThread createStateDeltaThread = new CreateStateDeltaThread(fJsObject,  fLogger, fStateDeltaHost, fStateDeltaPort, fCredentials);
		fStateDeltaThread = (StateDeltaThread) AccessController.doPrivileged(createStateDeltaThread);
		while (fHttpClientThread == null)
		{
			retry++;
			fLogger.logInfo("fHttpClientThread Thread retry " + retry);

			if (retry > 10) {
				fLogger.logSevere("fHttpClientThread never initialized");
			    return;
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		fHttpClientThread.setStateDeltaThread(fStateDeltaThread);
	}
	

	// Check to see if the StateDeltaThread is active.
	// There is a possible timing condition here: the StateDeltaThread could die between the check
	//  for "isLive" and actually making the request.
	private boolean isThreadLive(String debugText)
	{
		if (fStateDeltaThread != null && fStateDeltaThread.isAlive())
			return true;
		else
		{
			fLogger.logWarning("StateDeltaThread is not active.  Cannot send request to " + debugText + ".");
			return false;
		}
	}
	
	//
	// addNode - 
	//    Send the add node request to the NRC host
	//
	public boolean addNode(String nodeNum, String nodeType)
	{
		// Check to see if state delta thread is active.
		if (isThreadLive("addNode") == false)
			return false;
		
		int nodeTypeVal = 0;
		int nodeNumVal = 0;
		
		try
		{
			nodeTypeVal = Integer.parseInt(nodeType, 16);  // convert nodetype from ascii hex to int
			nodeNumVal = Integer.parseInt(nodeNum, 16);    // convert nodenum from ascii hex to int
		}
		catch (NumberFormatException nfe)
		{
		    fLogger.logSevere("NumberFormatException caught parsing " + nodeType);
			return false;                                   // Cannot convert node type or number -- do nothing.
		}
		
		return fStateDeltaThread.addNode(nodeNumVal, nodeTypeVal);		
	}
	
	//
	// deleteNode -
	//    Send the delete node request to the NRC host
	//
	public boolean deleteNode(String busAddress)
	{
		// Check to see if state delta thread is active.
		if (isThreadLive("deleteNode") == false)
			return false;
		
		int busAddressVal = 0;
		
		try
		{
			busAddressVal = Integer.parseInt(busAddress);  
		}
		catch (NumberFormatException nfe)
		{
		    fLogger.logSevere("NumberFormatException caught parsing " + busAddress);
			return false;                                   // Cannot convert bus address -- do nothing.
		}
		
		return fStateDeltaThread.deleteNode(busAddressVal);		
	}
	
    // getSavedCreds - if only a user id is given, append the password saved in the user preferences.
    private String getSavedCreds(String credentials) {
        
        String[] credParts = credentials.split(":");
		
		if(credParts.length == 1) {
			
			fUserID = credParts[0];
	        AccessController.doPrivileged( new PrivilegedAction<Object>() {
		        public Object run() {
		        	Preferences userprefs = Preferences.userNodeForPackage(StateDeltaApplet.class);
					fPword = userprefs.get(fUserID, "");
					return null;
		        }
		    });
		 	
		    credentials = credentials + ":" + fPword;
		}
    	return credentials;
    }

    //
	// getAuth -
	//    Send a user id and password to the NRC host and request a 'getauth'.
	//    Returns the page content on success, "1" if authorization failed, or "ERROR".
	//
	public String getAuth(String loginUrl, String credentials) {
		
		final StringBuffer contentBuffer = new StringBuffer();

		if(fHttpClientThread != null && fHttpClientThread.isAlive())
		{
	    	final PrivilegedAction<Object> action = new PrivilegedAction<Object>() {
	            public String run() {
	   				int retCode;
	   				retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpGET, credentials, contentBuffer, "httpd?action=getauth");
	   				
	   		        if (retCode != HTTPClientThread.httpRequestOK) {
	   					fLogger.logSevere("getAuth: HTTPClientThread.httpRequest() returned error code = " + retCode);
	   			        return "ERROR";
	   		        }
	   		        else {
	   		        	if(contentBuffer.toString().equals("FAILED\r\n")) {     // Authorization failed, get rid of invalid authorization
	   	   		        	retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpGET, credentials, contentBuffer, "httpd?action=authoff");	   			        		
	   			        	return "1"; // Success, but authorization failed.
	   		        	}
	   		        	else {
					    	fCredentials = credentials;		//Only save login info if successful.

	   		    			String[] credParts = fCredentials.split(":", 2);
	   		    	        Preferences userprefs = Preferences.userNodeForPackage(StateDeltaApplet.class);
	   		    			userprefs.put(credParts[0], credParts[1]);
						}
	   		        }
	   		        return null; // Success and authorization succeeded.
	            } 
	    	};
	     		
	        String authResult = (String)AccessController.doPrivileged(action);		
	                    
	        if (authResult == null) {
	        	return contentBuffer.toString();
	        }
	        else {
	        	return authResult;
	        }
        }
    	else {
			fLogger.logSevere("getAuth: HttpClientThread is not alive.");
			return "ERROR";
    	}
		
	}

	//
	// httpPut -
	//    Send a HTTP PUT request to the NRC host
	//
	public boolean httpPut(String putUrl, String credentials, String content) {
		final String creds = getSavedCreds(credentials);

	    if(fHttpClientThread != null && fHttpClientThread.isAlive())
	    {
			Boolean response = (Boolean)AccessController.doPrivileged( new PrivilegedAction<Object>() {
		        final StringBuffer contentBuffer = new StringBuffer(content);
		        int retCode;
		        
		        public Object run() {
			        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpPUT, creds, contentBuffer, putUrl);
			        if (retCode != HTTPClientThread.httpRequestOK) {
						fLogger.logSevere("httpPut: HTTPClientThread.httpRequest() returned error code = " + retCode);
				        return new Boolean(false);
			        }
			        else {
				        return new Boolean(true); 
			        }
		        }
		    } );		
			return response.booleanValue();
		}
		else {
			fLogger.logSevere("httpPut: HttpClientThread is not alive.");
			return false;
		}
	}
	
	//
	// setLogLevel - change the log level through the state delta thread.
	//
	public boolean setLogLevel(int level) {
		// Check to see if state delta thread is active.
		if (isThreadLive("setLogLevel") == false)
			return false;
		
		return fStateDeltaThread.setLogLevel(level);
	}
	
	//
	// sendEvent -
	//    send an event to the NRC host
	//
	public boolean sendEvent(int evid, String keystate) {
		return sendEvent(evid, keystate.charAt(0));
	}
	public boolean sendEvent(int evid, char keystate) {
		// Check to see if state delta thread is active.
		if (isThreadLive("sendEvent") == false)
			return false;
		
		return fStateDeltaThread.sendEvent(evid, keystate);
	}
	
	/// bulb life
	public boolean sendBulbQuery() {
		// Check to see if state delta thread is active.
		if (isThreadLive("sendBulbQuery") == false)
			return false;
		return fStateDeltaThread.sendEvent(kBulbLifeEvid, 's');
	}

	
	//
    // IR Learning Start/Stop
	//
	public boolean IrLearnStart(String MPBusID, String IRDevBusID, String IRDevport) {
		// Check to see if state delta thread is active.
		if (isThreadLive("IrLearnStart") == false)
			return false;
		
		int fromBusID = 0;
		int toBusID = 0;
		int toPortID = 0;
		
		try
		{
			fromBusID = Integer.parseInt(MPBusID, 10);  // convert Bus ID  from string to int
			toBusID   = Integer.parseInt(IRDevBusID, 10);
			toPortID  = Integer.parseInt(IRDevport, 10);
		}
		catch (NumberFormatException nfe)
		{
		    fLogger.logSevere("NumberFormatException caught parsing IR Learning arguments.");
			return false;                                   // Cannot convert arguments -- do nothing.
		}
		
    	return fStateDeltaThread.IrLearnSession(true, fromBusID, toBusID, toPortID);
	}

	public boolean IrLearnStop() {
		// Check to see if state delta thread is active.
		if (isThreadLive("IrLearnStop") == false)
			return false;
		
    	return fStateDeltaThread.IrLearnSession(false, 0, 0, 0);
	}

    //
	// Reset statistics, and email diag stats
	//
	public boolean resetStats() {
		// Check to see if state delta thread is active.
		if (isThreadLive("resetStats") == false)
			return false;
		
		return fStateDeltaThread.sendEvent(kResetStatsEvid, 'd');
	}
	public boolean emailStats() {
		// Check to see if state delta thread is active.
		if (isThreadLive("emailStats") == false)
			return false;
		
		return fStateDeltaThread.sendEvent(kEmailStatsEvid, 'd');
	}
    //
	// Input lamp hours
	//
	public boolean setLampHours(int lamphrs) {
    	// Check to see if state delta thread is active.
		if (isThreadLive("setLampHours") == false)
			return false;
		
		return fStateDeltaThread.setLampHours(lamphrs);
	}	
	
    //
    // Identify Node Start/Stop
	//
	private boolean IdentifyNode(String MPBusID, boolean start) {
		// Check to see if state delta thread is active.
		if (isThreadLive("IdentifyNode") == false)
			return false;
		
		int identBusID = 0;
		
		try
		{
			identBusID = Integer.parseInt(MPBusID, 10);  // convert Bus ID  from string to int
		}
		catch (NumberFormatException nfe)
		{
		    fLogger.logSevere("NumberFormatException caught Identify Node .");
			return false;                                   // Cannot convert bus id -- do nothing.
		}
		
    	return fStateDeltaThread.IdentifyNode(identBusID, start);
	}

	public boolean IdentifyNodeStart(String MPBusID) {
		return IdentifyNode(MPBusID, true);
	}

	public boolean probeDNSServer(String hostAddr) {
		if (isThreadLive("probeDNSServer") == false)
			return false;
		
    	return fStateDeltaThread.probeServer('D', hostAddr);
	}

	public boolean probeTimeServer(String hostAddr) {
		if (isThreadLive("probeTimeServer") == false)
			return false;
		
    	return fStateDeltaThread.probeServer('T', hostAddr);
	}

	public boolean probeMailServer(String hostAddr) {
		if (isThreadLive("probeMailServer") == false)
			return false;
		
    	return fStateDeltaThread.probeServer('M', hostAddr);
	}
	
	public boolean testMailRecipients(String rcptList) {
		if (isThreadLive("testMailRecipients") == false)
			return false;
		
    	return fStateDeltaThread.probeServer('R', rcptList);
	}

	public boolean IdentifyNodeStop(String MPBusID) {
		return IdentifyNode(MPBusID, false);
	}

    //
	// startHttpClientThread -
	//    Start the HTTPClientThread.
	//
    private void startHttpClientThread() {
    	
    	fHTTPClientRequestQ = new LinkedBlockingQueue<String>(10);
    	
        AccessController.doPrivileged( new PrivilegedAction<Object>() {
	        public Object run() {

            	fHttpClientThread = new HTTPClientThread(fStateDeltaHost, fHTTPClientRequestQ, fLogger);
            	fHttpClientThread.start();
	        	return null;
	        }
	    });
    	
    	fLogger.logInfo("HttpClientThread started.");
    }
    //
  	// firmwareUpgradeStart -
  	//    Start the upgrade for the specified boot device from the specified firmware file.
  	//
      public boolean firmwareUpgradeStart(int busID, String fn, String credentials) {
		credentials = getSavedCreds(credentials);

    	if (fHttpClientThread != null && fHttpClientThread.isAlive()) {
	      	StringBuffer QRequest = new StringBuffer();
	    	// Format of the request string:
	    	//  --> UPGRADE'<firmware-path>'<bus-id>'<credentials-string>
	    	QRequest.append("UPGRADE");			               // UPGRADE op
	    	QRequest.append("'");			                   // delimiter
	    	QRequest.append(fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir) + fn);      // firmware path
	    	QRequest.append("'");			                   // delimiter
	    	QRequest.append(busID);			                   // boot device bus id
	    	QRequest.append("'");			                   // delimiter
	    	QRequest.append(credentials);                      // netsecureguard credentials
	
	    	// Place firmware upgrade request on the HTTP client request queue (possible blocking operation).
	    	try	{
	    		fHTTPClientRequestQ.put(QRequest.toString());
	    		return true;
	    	}
	    	catch(InterruptedException e)
	    	{
	    		fLogger.logSevere("firmwareUpgradeStart: InterruptedException caught placing message onto request queue: " + e.toString());
				return false;
	    	}
    	}
    	else {
			fLogger.logSevere("firmwareUpgradeStart: HttpClientThread is not alive.");
			return false;
    	}
  	}
 
  	// setNRCRelayState() - Send event to put the given NRC Control port into the given state.
    public boolean setNRCRelayState(int busID, int port, boolean close)
    {
		// Check to see if state delta thread is active.
		if (isThreadLive("setNRCRelayState") == false)
			return false;
    	return fStateDeltaThread.sendRelayTestCmd(busID, port, close);
    }
      
  	// parseTestCmdLine() - parses a test command line and sends the matching
    // test command (either an IR code or an RS232 string).
    public boolean parseTestCmdLine(String cmdLine)
    {
    	int			cmdType			= 0;
    	String		node            = "00"; // All Hex numbers appear as strings without '0x'
    	String		port			= "00";
    	String 		whileheld		= "0";  
    	String 		msgData			= "";	// either serial bytes to send or codal index + delay table
    	
    	// RS232 data members.
    	String 		IOdowntime		= "00";
    	String      CancelIODnTime  = "0";    // Bool: does HALF DUPLEX quick send flag cancel RX the RX Down Time?
    	String 		portSpeed		= "00";
    	String 		parity			= "00";
    	String		stopBits		= "00";
    	String		numBits			= "00"; // All Hex numbers appear as strings without '0x'
    	
    	// IR Repeat is used in both IR and RS232
		String		reps			= "00";
               	
    	//IR data members.
    	String 		codaPtr			= "00";
    	String 		carrier			= "00";
    	String 		delayTable		= "";
    	//Data is in msgData
    	
    	// Other local vars:
    	String		quotedContents	= "";  // chars inside set of matching quotes found by find()
    	String      hexStr          = "";  // hex string rep of decimal value of individual char
    	boolean		inSingleQ		= false;

    	    	    	
    	String typedLine = cmdLine;		// the message data keeps its case
    	cmdLine = cmdLine.toUpperCase();
		   
		// Parse out the command type
    	if (cmdLine.startsWith("ACTI"))
    		cmdType = CMD_TYPE_IR;
    	else
    	{
    		if (cmdLine.startsWith("ACT2"))
    			cmdType = CMD_TYPE_RS232;
    		else
    		{
    			fLogger.logSevere("parseTestCmdLine: cannot determine test command type.");
				return false;
    		}
    	}
	
		// Find the Action Event number
		Pattern pattern = Pattern.compile("\\["+ hex2match+"\\]=");
		Matcher match = pattern.matcher(cmdLine);
		if (!match.find()) {
    		fLogger.logSevere("parseTestCmdLine: cannot find event number.");
			return false;
    	}							
		// Extract the message data	
    	Pattern msgDataptrn = Pattern.compile("=\"[^\"]*");
    	match = msgDataptrn.matcher(typedLine);	
    	if( match.find() ) {
    		// Make a string of the disposition. Either chars inside a pair of "'", or a  
    		// comma separated list of 2-digit hex values
    		quotedContents = typedLine.substring(match.start()+2, match.end()); // strip off delimiters
    		
    		// convert the chars inside the twin "'" chars to hex pairs and insert them in msgData;
    		// hex pairs outside the single quotes are copied as they are
    		inSingleQ = false;
			while (quotedContents.length() > 0){
    			if (inSingleQ) { // Look for end of single quotes
    				if (quotedContents.charAt(0) == '\'') {
    					inSingleQ = false;
    					quotedContents = quotedContents.substring(1);
    					if (quotedContents.length() > 0) {
    						if (quotedContents.charAt(0) == ',') // flush trailing comma
    							quotedContents = quotedContents.substring(1);
    					}
    				}
    				else {
            			hexStr = Integer.toHexString(quotedContents.charAt(0)).toUpperCase();
            			if (hexStr.length() < 2)
            				hexStr = "0" + hexStr;
            			msgData = msgData+hexStr;
            			quotedContents = quotedContents.substring(1);
            		}
    			}
    			else { 
    				// No single quotes, just hex comma separated or start single quote
        			if (quotedContents.charAt(0) == '\'') {
        				inSingleQ = true;
        				quotedContents = quotedContents.substring(1);
        			}
        			else {
        				int commaPtr = quotedContents.indexOf(",");
        				if (commaPtr == 2) { // hex pair copied as is
        					msgData = msgData+quotedContents.substring(0, commaPtr);
            				quotedContents = quotedContents.substring(commaPtr+1);
    					}
        				else	
        					if (commaPtr == -1 && quotedContents.length() == 2) {
        						// Got last pair -- done
        						msgData = msgData + quotedContents;
        						quotedContents = "";
        					}
        					else {
        						fLogger.logSevere("parseTestCmdLine: Message has non-hexidecimal characters.");
								return false;
        					}
            	    }
    			} // End of no single quotes
    		} // End of while quotedContents.length() > 0
    		
    		// Check that all message data chars are of the correct type
    		pattern = Pattern.compile("[^0-9A-Fa-f]");
			match = pattern.matcher(msgData);
			if(match.find() || msgData.length() %2 !=0) {
				fLogger.logSevere("parseTestCmdLine: message has non-hexidecimal characters.");
				return false;
			}
    	} 
    	else {
			fLogger.logSevere("parseTestCmdLine: Cant find message data string.");
			return false;
    	}
    	
    	// Look for: NODE=, PORT=, REPS=, BAUD=, PAIR =, NBIT=, SBIT =, IODN=, CANC=, WHIL=, CODA=, CARR=
    	pattern = Pattern.compile("NODE="+ hex2match);
		match = pattern.matcher(cmdLine);
		if(match.find())
			node = cmdLine.substring(match.start()+5, match.end());
		// All IO tests need a port spec
    	pattern = Pattern.compile("PORT="+ hex2match);
		match = pattern.matcher(cmdLine);
		if(match.find())
			port = cmdLine.substring(match.start()+5, match.end());
    	pattern = Pattern.compile("REPS="+ hex2match);
		match = pattern.matcher(cmdLine);
		if(match.find())
			reps = cmdLine.substring(match.start()+5, match.end());
    	pattern = Pattern.compile("WHIL="+ boolmatch);
		match = pattern.matcher(cmdLine);
		if(match.find())
			whileheld = cmdLine.substring(match.start()+5, match.end());
		if (cmdType == CMD_TYPE_RS232) {
			pattern = Pattern.compile("NBIT="+ hex2match);
			match = pattern.matcher(cmdLine);
			if(match.find())
				numBits = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("SBIT="+ hex2match);
			match = pattern.matcher(cmdLine);
			if(match.find())
				stopBits = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("PAIR="+ hex2match);
			match = pattern.matcher(cmdLine);
			if(match.find())
				parity = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("BAUD="+ hex2match);
			match = pattern.matcher(cmdLine);
			if(match.find())
				portSpeed = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("IODN="+ hex2match);
			match = pattern.matcher(cmdLine);
			if(match.find())
				IOdowntime = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("CANC="+ boolmatch);
			match = pattern.matcher(cmdLine);
			if(match.find())
				CancelIODnTime = cmdLine.substring(match.start()+5, match.end());
	
			// Issue the NRC RS232 Test event
	    	// Check to see if state delta thread is active.
			if (isThreadLive("parseTestCmdLine") == false)
				return false;
			return fStateDeltaThread.sendRS232TestCmd(node,port,portSpeed,parity,stopBits,numBits,
			   	   	     	     	     	     	  CancelIODnTime,reps,IOdowntime,msgData,whileheld);
		}
		else if (cmdType == CMD_TYPE_IR){
			pattern = Pattern.compile("CODA="+ hex2match);
			match = pattern.matcher(cmdLine);
			if(match.find())
				codaPtr = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("CARR="+ hex4match); // Carrier -- 4 hex digits
			match = pattern.matcher(cmdLine);
			if(match.find())
				carrier = cmdLine.substring(match.start()+5, match.end());
			pattern = Pattern.compile("IRDT=\"[^\"]*");
			match = pattern.matcher(cmdLine);
			if( match.find() )
				delayTable = cmdLine.substring(match.start()+6, match.end());
			else {
				fLogger.logSevere("StateDeltaThread: no delay table found.");
				return false;
			}
	    	// Make sure there are no non-hex chars in delay table, other than comma separators
	    	delayTable = delayTable.replaceAll(",","");
			// Check that all chars are of the correct type
			pattern = Pattern.compile("[^0-9A-Fa-f]");
			match = pattern.matcher(delayTable);
			if(match.find() || delayTable.length() %4 !=0) {
				fLogger.logSevere("parseTestCmdLine: message has non-hexidecimal characters.");
				return false;
			}
			// Issue the NRC IR Test event
	    	// Check to see if state delta thread is active.
			if (isThreadLive("parseTestCmdLine") == false)
				return false;
			return fStateDeltaThread.sendIRTestCmd(node,port,carrier,codaPtr,reps,delayTable,	
				   	   	 	   	 	   	 	   msgData,whileheld);
		}
		else
			return false;
    }
    
    // getRoomFileName() - Return the filename for the current room file
    public String getRoomFileName() {
		return fRoomFileName;
    }

    // isInsideDir() - Check that the given file name resolves to a location within the given directory
    private static boolean isInsideDir(String dirPath, String fileName) throws IOException {
    	File baseDir = new File(dirPath).getCanonicalFile();
    	File target = new File(dirPath + fileName).getCanonicalFile();
    	return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
    }
    
    //
    // readNRCConfiguration -
    //    Download the NRC configuration archive and extract its files locally.
    //    Returns the list of files that differ locally and need user confirmation, "none", or "false" on error.
    //
    public String readNRCConfiguration(String nrcHost, String filesToWrite) {
	    fSourceHost = nrcHost;
	    fFilesToWrite = filesToWrite;
	    
	    String response = (String)AccessController.doPrivileged( new PrivilegedAction<Object>() {
	        public Object run() {
	    		StringBuffer contentBuffer = new StringBuffer();
	    		StringBuffer askUserFileList = new StringBuffer("");
	    		String[] userWriteFileList = fFilesToWrite.split(";");
	    		int retCode;
	    		
	    		if(fHttpClientThread != null && fHttpClientThread.isAlive())
	    		{
	    			if(fSourceHost == null || "".equals(fSourceHost) || "local".equals(fSourceHost))
	    			{
				        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpGET, contentBuffer, kNrcConfigFileName);
	    			}
	    			else
	    			{
				        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpGET, null, contentBuffer, 
				        		kNrcConfigFileName,
				        		fSourceHost,
				        		0, false, true);
	    			}
			        if (retCode != HTTPClientThread.httpRequestOK) {
						fLogger.logSevere("HTTPClientThread.httpRequest() returned error code = " + retCode);
				        return "false";
			        }
			        
					String configFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir) + kNrcConfigFileName;
					File   configFile = new File(configFileName);
					if (configFile.exists() && !configFile.delete()) {
						fLogger.logSevere("readNRCConfiguration: Temporary NRC configuration file " + configFileName + " already exists locally and was unable to delete.  Please delete this file manually and try again.");
						return "false";
					}
					// Write the downloaded ZIP archive to a temporary local file.
					OutputStreamWriter writer = null;
					try {
						writer = new OutputStreamWriter(new FileOutputStream(configFile),"ISO8859_1");
						writer.write(contentBuffer.toString());
						writer.flush();
					}
					catch(Exception e) {
						fLogger.logSevere("readNRCConfiguration: Exception caught writing temporary configuration file: " + e.toString());
						return "false";
					}
					finally {
						if (writer != null) {
							try {
								writer.close();
							}
							catch(IOException ie) {
								fLogger.logSevere("IOException caught closing output stream for temporary configuration file: " + ie.toString());
							}
						}
					}
					
					ZipInputStream zipIn = null;
					try { 
						zipIn = new ZipInputStream(new FileInputStream(configFileName));

			    		ZipEntry zipEntry;
			    		while ((zipEntry = zipIn.getNextEntry()) != null)
			    		{
			    			int	i;
			    			boolean isRoomFile = false;
			    			String filePath = "";
			    			StringBuffer zipContents = new StringBuffer();
			               	
			               	// Read one file at a time
			               	while( (i = zipIn.read()) != -1 ) {
			               		zipContents.append((char)i);
			               	}
			    			String fileName = zipEntry.getName();
			    			long zipModifiedDate = zipEntry.getTime();
			    			
			    			if(fileName.endsWith(fFSdb.kIRDriverExt) || fileName.endsWith(fFSdb.kRS232DriverExt)) {
			    				filePath = fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir);
			    			}
			    			else if(fileName.endsWith(fFSdb.kProjDriverExt)) {
			    				filePath = fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir);
			    			}
			    			else {
			    				filePath = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir);
			    				isRoomFile = true;
			    			}
			    			if (!isInsideDir(filePath, fileName)) {
			    				fLogger.logWarning("readNRCConfiguration: Skipping archive entry outside of its local directory: " + fileName);
			    				continue;
			    			}
			    			if (isRoomFile) {
			    				fRoomFileName = fileName;
			    			}
		    				File localFile = new File(filePath + fileName);
			    			
		    				boolean writeFileNow = false;
		    				boolean askUser = false;

		    				if (!fFilesToWrite.equals("")) {
			    				for (int k = 0; k < userWriteFileList.length && !writeFileNow; k++)
			    				{
			    					if (fileName.equals(userWriteFileList[k]))
			    					{
			    		               	writeFileNow = true;
			    					}
			    				}
		    				}
		    				else
		    				{
		    					if (isRoomFile || !localFile.exists())
		    					{
		    		               	writeFileNow = true;
		    					}
		    					else
		    					{  // File may exist, but may be different
		    						if (zipContents.length() != localFile.length())
		    						{
		    							askUser = true;
		    						}
		    						else if (localFile.lastModified() != zipModifiedDate)
		    						{  // We'll have to verify the contents
		    			    			FileInputStream localIn = new FileInputStream(localFile);
		    			    			i = 0;
		    			    			while (i < zipContents.length() && !askUser)
		    			    			{
		    			    				int localByte = localIn.read();
		    			    				if (localByte != zipContents.charAt(i))
		    			    				{
		    			    					askUser = true;
		    			    				}
		    			    				i++;
		    			    			}
		    			    			localIn.close();
		    						}
		    					}
		    				}
		    				
		    				if (askUser)
		    				{
		    					askUserFileList.append(fileName).append(";");
		    				}
		    				else
		    				{
		               	
			               		if (writeFileNow) {
			               			// Keep the existing local file as a backup before writing the new one.
     			    				if (localFile.exists())
    			    				{
    			    					File backupFile = new File(filePath + fileName + ".bak");
    			    					if (backupFile.exists())
    			    					{
    			    						backupFile.delete();
    			    					}
    			    					File newBackupFile = new File(filePath + fileName + ".bak");
			    		               	localFile.renameTo(newBackupFile);
    			    				}
		    			        	File outFilePath = new File(filePath + fileName);
		    		               	FileOutputStream out = new FileOutputStream(outFilePath);
		    		               	for (i = 0; i < zipContents.length(); i++)
		    		               	{
		    		               		out.write(zipContents.charAt(i));
		    		               	}
		    		               	out.close();
		    		               	outFilePath.setLastModified(zipModifiedDate);
			               		}
			               		else {
									fLogger.logInfo(localFile.getName() + " already exists locally.  No need to write");
			               		}
		    				}
			    		}
					}
					catch(Exception e) {
						fLogger.logSevere("Exception caught in readNRCConfiguration: " + e.toString());
				        return "false";
					}
					finally {
						if (zipIn != null) {
							try {
								zipIn.close();
							}
							catch(IOException ie) {
								fLogger.logWarning("readNRCConfiguration: Exception caught closing ZipInputStream: " + ie.toString());
							}
						}
						if (!configFile.delete()) {
							fLogger.logWarning("readNRCConfiguration: Unable to delete temporary configuration file.");
						}
					}
			        return askUserFileList.toString();
				}
	    		else {
					fLogger.logSevere("readNRCConfiguration: HttpClientThread is not alive.");
					return "false";
	    		}
	        }
	    } );
	    return (response.length() > 0) ? response : "none";
	}

    //
    // uploadNRCConfiguration -
    //    Upload the current room files to the room box
    //
    public boolean uploadNRCConfiguration(String fileList) {
    	if(fileList == null || "".equals(fileList.trim())) {
    		fLogger.logSevere("uploadNRCConfiguration: Null or empty file list specified.");
	        return false;
    	}
	    	
	    fLogger.logInfo("uploadNRCConfiguration: Received fileList: " + fileList);
    	
    	// Build vector of filenames to put into the archive
   		StringTokenizer fileTokenizer = new StringTokenizer(fileList, ";");
   		fFileCollection = new Vector<String>(fileTokenizer.countTokens());
   		while(fileTokenizer.hasMoreElements())
   			fFileCollection.addElement(fileTokenizer.nextToken());
   		
   		// Sort the file list so duplicates are adjacent and can be skipped
   		Collections.sort(fFileCollection);
   		
	    return (Boolean)AccessController.doPrivileged( new PrivilegedAction<Object>() {
	        public Object run() {
			
				// Create ZIP archive.
				String configFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir) + kNrcConfigFileName;
				ZipOutputStream out = null;
				try {
		           	out = new ZipOutputStream(new FileOutputStream(configFileName));
		           	
					Enumeration<String> fileEnum = fFileCollection.elements();
					String lastfn = "";
					
					while(fileEnum.hasMoreElements())
					{
						String fileName = fileEnum.nextElement();
						
						if (!fileName.equals(lastfn))		//skip duplicates
						{
			    			int	i;
			    			String filePath = "";
			    			
							if(fileName.endsWith(fFSdb.kIRDriverExt) || fileName.endsWith(fFSdb.kRS232DriverExt)) {
								filePath = fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir);
							}
							else if(fileName.endsWith(fFSdb.kProjDriverExt)) {
								filePath = fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir);
							}
							else {
								filePath = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir);
							}
							
							if (!isInsideDir(filePath, fileName)) {
								fLogger.logWarning("uploadNRCConfiguration: Skipping file outside of its local directory: " + fileName);
				    			lastfn = fileName;
								continue;
							}
							
			    			ZipEntry entry = new ZipEntry(fileName);
			    			
			    			File localFile = new File(filePath + fileName);
			    			FileInputStream in = new FileInputStream(localFile);
			               	entry.setTime(localFile.lastModified());			     
			    			out.putNextEntry(entry);	// after setTime: this writes the entry's header
						
			               	while( (i = in.read()) != -1 ) {
			               		out.write(i);			
			               	}
			               	out.closeEntry();
			               	in.close();
						}
		    			lastfn = fileName;
					}
				}
				catch(Exception e) {
					fLogger.logSevere("Exception caught in uploadNRCConfiguration: " + e.toString());
					return new Boolean(false);
				}
				finally {
					if (out != null) {
						try {
							out.close();
						}
						catch(IOException ie) {
							fLogger.logWarning("IOException caught closing ZipOutputStream: " + ie.toString());
						}
					}
				}
				
				// We're done filling the ZIP archive.  Read the archive contents as a string and immediately delete the file.
				String contents = "";
				File configFile = new File(configFileName);
				int    configFileSize = (int)configFile.length();
				byte [] buf = new byte[configFileSize];
				DataInputStream dataIn = null;
				
				try {
			    	dataIn = new DataInputStream(new FileInputStream(configFile));
			
			        dataIn.readFully(buf);
			        contents = new String(buf, "ISO8859_1");
				}
				catch(Exception e) {
					fLogger.logSevere("Exception caught reading from local ZIP archive: " + e.toString());
				}
				finally {
			        if (dataIn != null) {
				    	try {
							dataIn.close();
						}
						catch(IOException ie) {
							fLogger.logWarning("IOException caught closing local ZIP archive input stream" + ie.toString());
						}
					}
					if (!configFile.delete()) {
						fLogger.logWarning("Unable to delete temporary configuration file.");
					}
				}
	        	
				// Upload the file contents to the room box as an HTTP PUT operation.
	    		StringBuffer contentBuffer = new StringBuffer(contents);
	    		int retCode;
	    		if(fHttpClientThread != null && fHttpClientThread.isAlive())
	    		{
			        retCode = fHttpClientThread.httpRequest(HTTPClientThread.httpPUT, fCredentials, contentBuffer, kNrcConfigFileName);
			        if (retCode != HTTPClientThread.httpRequestOK) {
						fLogger.logSevere("HTTPClientThread.httpRequest() returned error code = " + retCode);
				        return new Boolean(false);
			        }
			        else {
				        return new Boolean(true); 
			        }
				}
				else {
					fLogger.logSevere("uploadNRCConfiguration: HttpClientThread is not alive.");
					return new Boolean(false);
				}
			}
		} );		
    }
}
