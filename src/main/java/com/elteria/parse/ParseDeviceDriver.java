package com.elteria.parse;

import com.elteria.util.FileSystemDB;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * IR and RS232 Device Driver
 * Parsing class.
 */

public class ParseDeviceDriver extends ParseDriver {

    // IR Driver Code file statics
    
    // IR Grammar types
    private static final int kIrGrammarTypes = 2;
    /**
     * Indexed by the kIr* constants. It is filled once in the static initializer and shared by
     * every instance, so a change to an entry affects all parsers.
     */
    public static LexGrammarType [] kIrGrammarTable = new LexGrammarType[kIrGrammarTypes];
    
    // RS232 Grammar types
     private static final int kRs232GrammarTypes = 5;
    /**
     * Indexed by kRs232FileFmt through kRs232RsCode. Adding an entry needs a larger
     * kRs232GrammarTypes and a new index constant.
     */
    public static LexGrammarType [] kRs232GrammarTable = new LexGrammarType[kRs232GrammarTypes];

    // Rs232Driver, IrDriver files
    // Code file types
    // IR .devir Infrared Driver Code file constants
    public static final int kIrFileFmt 	= 0;
    /**
     * IR and RS232 indexes share values starting at 0, so each is valid only against its own
     * table.
     */
    public static final int kIrLirCode = 1;
    
    // RS232 .dev232 RS 232 Driver Code file constants
    public static final int kRs232FileFmt	= 0;
    public static final int kRs232BaudRate	= 1;
    public static final int kRs232Volume	= 2;
    public static final int kRs232InterCode	= 3;
    public static final int kRs232RsCode 	= 4;

    /* Static initializer for the kIrGrammarTable and 
     * kRs232GrammarTable.
     */
    static {
   	 // Prepare the IR Grammar Table 
   	 String[] irCodeFlagList = {"CARRIER", "DELAYTABLE",  "MINREPEATS", "IS-SINGLESHOT", "CATEGORY"};
   	 String[] rsCodeFlagList = {"REPEATS", "CATEGORY"};
   	 // Allowed values for the four BAUD-RATE arguments. baudRateFlags keeps them in the order
   	 // baud, data bits, parity, stop bits.
   	 String[] baudRates = { "115200",  "57600", "38400", "19200",   "9600", "4800", "2400", "1200",  "600", "300" };
		String[] dataBits  = { "7", "8" };
		String[] parityBits= { "N", "O", "E", "M", "S" }; // (None, Odd, Even, Mark, Space)
		String[] stopBits  = { "1", "1.5", "2" };  

    	Vector<String> irCodeFlags = new Vector<String>(irCodeFlagList.length);
   	for (int i=0; i<irCodeFlagList.length; i++) {
		irCodeFlags.addElement(irCodeFlagList[i]);
   	}
    Vector<String> rsCodeFlags = new Vector<String>(rsCodeFlagList.length);
   	for (int i=0; i<rsCodeFlagList.length; i++) {
 		rsCodeFlags.addElement(rsCodeFlagList[i]);
   	} 
    Vector<String[]> baudRateFlags = new Vector<String[]>(4);
   	baudRateFlags.addElement(baudRates);
   	baudRateFlags.addElement(dataBits);
   	baudRateFlags.addElement(parityBits);
   	baudRateFlags.addElement(stopBits);
    	
		// IRDEV code file design         
    	for (int i=0; i<kIrGrammarTable.length; i++) kIrGrammarTable[i] = new LexGrammarType();
		// #Infrared file format version
		kIrGrammarTable[kIrFileFmt].textKey="IR-FILE-FMT";
		// Subscript size - no of values
		kIrGrammarTable[kIrFileFmt].subscriptValues=kSubscriptNone;
		// Numeric code
		kIrGrammarTable[kIrFileFmt].expectType=kGrammarByte;	
		// Processing is mandatory
		kIrGrammarTable[kIrFileFmt].isMandatory=true;
		// Number of parameters - all are required
		// They must follow the subscript size in the
		// same order as they appear in this class.
		kIrGrammarTable[kIrFileFmt].numArgs=1;
		// minMaxArray
		kIrGrammarTable[kIrFileFmt].minMaxArray = new int[][] { { 1 },   { 1 } };// min=1, max=1

		// #LIRCODE ircommand[1]: ircommand [2] : ircommand [3]... 
		kIrGrammarTable[kIrLirCode].textKey="LIRCODE";
		// Subscript size - no of values
		kIrGrammarTable[kIrLirCode].subscriptValues=kSubscriptSingleQuoted;
		// keyword or name
		kIrGrammarTable[kIrLirCode].expectType=kGrammarCodeIRTable; 
		// Must have at least one derivative, the following exclusively (one-required):
		// a. keyword/name name
		// b. (Can loop up to 5 times)? keyword/name ':' numeric ',' keyword/pause ',' (keyword/microCode keyword/microCode | nil-void or null-value flag)
		kIrGrammarTable[kIrLirCode].isMandatory=true;
		kIrGrammarTable[kIrLirCode].numArgs=-1;
		// This flagList holds String elements, while BAUD-RATE's holds String[] arrays, so code
		// reading flagList must handle both element types.
		kIrGrammarTable[kIrLirCode].flagList=irCodeFlags;
		
		// Prepare the RS 232 Grammar Table
        for (int i=0; i<kRs232GrammarTable.length;i++) kRs232GrammarTable[i] = new LexGrammarType();
		// #RS232 file format version
		kRs232GrammarTable[kRs232FileFmt].textKey="RS232-FILE-FMT";
		// Subscript size - no of values
		kRs232GrammarTable[kRs232FileFmt].subscriptValues=kSubscriptNone;
		// Numeric code
		kRs232GrammarTable[kRs232FileFmt].expectType=kGrammarByte;	
		// Processing is mandatory
		kRs232GrammarTable[kRs232FileFmt].isMandatory=true;
		// Number of parameters - all are required
		// They must follow the subscript size in the
		// same order as they appear in this class.
		kRs232GrammarTable[kRs232FileFmt].numArgs=1;
		// minMaxArray
		kRs232GrammarTable[kRs232FileFmt].minMaxArray = new int[][] { { 1 },   { 1 } };// min=1, max=1
		
		// Baud rate, values could have format .. [ xxx , yyy | , zz ,sss.ee | ]
		kRs232GrammarTable[kRs232BaudRate].textKey="BAUD-RATE";
		// Subscript size - no of values
		kRs232GrammarTable[kRs232BaudRate].subscriptValues=kSubscriptNone;
		// special code
		kRs232GrammarTable[kRs232BaudRate].expectType=kGrammarFlags;
		// Processing is mandatory
		kRs232GrammarTable[kRs232BaudRate].isMandatory=true;
		// Number of parameters - all are required
		// They must follow the subscript size in the
		// same order as they appear in this class.
		kRs232GrammarTable[kRs232BaudRate].numArgs=4;
		kRs232GrammarTable[kRs232BaudRate].flagList=baudRateFlags;
		
		// Volume range floor
		kRs232GrammarTable[kRs232Volume].textKey="VOL-MUTE-RANGE-FLOOR";
		// Subscript size - no of values
		kRs232GrammarTable[kRs232Volume].subscriptValues=kSubscriptNone;
		// Numeric code
		kRs232GrammarTable[kRs232Volume].expectType=kGrammarByte;	
		// Processing is optional
		kRs232GrammarTable[kRs232Volume].isMandatory=false;
		// Number of parameters - all are required
		// They must follow the subscript size in the
		// same order as they appear in this class.
		kRs232GrammarTable[kRs232Volume].numArgs=3;
		// minMaxArray
		int []volumeMins = { 0,0,0 };  // Min
		// One min and one max per argument, matching numArgs=3. Each argument is limited to
		// 0..255.
		int []volumeMaxes = { 255,255,255 }; // Max
		kRs232GrammarTable[kRs232Volume].minMaxArray = new int[][] { volumeMins,  volumeMaxes };// min=0, max=255;
		
		// IO Downtime
		kRs232GrammarTable[kRs232InterCode].textKey="IO-DOWNTIME";
		// Subscript size - no of values
		kRs232GrammarTable[kRs232InterCode].subscriptValues=kSubscriptNone;
		kRs232GrammarTable[kRs232InterCode].expectType=kGrammarTime;	
		// Processing is mandatory
		kRs232GrammarTable[kRs232InterCode].isMandatory=true;
		// Number of parameters - all are required
		// They must follow the subscript size in the
		// same order as they appear in this class.
		kRs232GrammarTable[kRs232InterCode].numArgs=1;
		
		// #RSCODE rscommand:cmdname [1]: rscommand : cmdname [2] : rscommand... 
		kRs232GrammarTable[kRs232RsCode].textKey="RSCODE";
		// Subscript size - no of values
		kRs232GrammarTable[kRs232RsCode].subscriptValues=kSubscriptSingleQuoted;
		// keyword, text
		kRs232GrammarTable[kRs232RsCode].expectType=kGrammarCodeRSTable;
		// Must have at least one derivative, the following exclusively (one-required):
		// a. keyword/name name
		// b. (Can loop up to 5 times)? keyword/name ':' keyword/text ',' numeric
		kRs232GrammarTable[kRs232RsCode].isMandatory=true;
		kRs232GrammarTable[kRs232RsCode].numArgs=-1;
		kRs232GrammarTable[kRs232RsCode].flagList=rsCodeFlags;

    } // Static initializer
   
    // Parser state
    private StringBuffer        fCurrentLex = new StringBuffer();   
    
    /**
     * Replaced on every parse. After a success it is the same array stored in the driver table, so
     * a change through either reference shows in both.
     */
    KeyValueClass[] fDriverValues = null;	// Wrapper object
    private Hashtable<String, KeyValueClass[]>  fRs232Drivers = null;
    private Hashtable<String, KeyValueClass[]>  fIrDrivers = null;
    
    private FileSystemDB fFSdb = new FileSystemDB();
    
    /**
     * Returns the IR driver key value object.
     * 
     */    
    public Hashtable getIrDrivers() { return fIrDrivers; }
    /**
     * Returns the RS232 driver key value object.
     * 
     */
    public Hashtable getRs232Drivers() { return fRs232Drivers; }
    
    /**
     * Sets the IR driver key value object.
     * 
     */    
    public void setIrDrivers(Hashtable<String, KeyValueClass[]>  irDrivers) { fIrDrivers = irDrivers; }
    /**
     * Sets the RS232 driver key value object.
     * 
     */
    public void setRs232Drivers(Hashtable<String, KeyValueClass[]>  rs232Drivers) { fRs232Drivers = rs232Drivers;}

    
	/**
	 * Parses a RS232 or IR driver file and loads
	 * the data into a KeyValueClass.
	 */
   public boolean readAndParseDriverFile(String key, String fileName) {
       // Check File type
    	boolean dev232Format = fileName.endsWith(fFSdb.kRS232DriverExt);
    	// Suffix match with String.endsWith, which is case-sensitive. The RS232 extension is
    	// tested first.
    	boolean devIrFormat = fileName.endsWith(fFSdb.kIRDriverExt);
    	
    	int grammarTypes = 0;
        if (dev232Format == true) {
        	grammarTypes = kRs232GrammarTypes;
        } else if (devIrFormat == true) {
        	grammarTypes = kIrGrammarTypes;
        } else {
            System.err.println("readAndParseDriverFile: File must be in .dev232 or .devir format in order to be parsed by this method.");
            return false;
        }
        
        // One KeyValueClass slot per grammar entry, sized to the table passed to fileParser.
        fDriverValues = new KeyValueClass[grammarTypes];
                
        // On failure the driver table keeps any earlier entry for key, but fDriverValues already
        // points at the new array.
        if (fileParser(fileName,fCurrentLex,(dev232Format)? kRs232GrammarTable:kIrGrammarTable,  fDriverValues,false,0) == false) {
        	return false;
        } else {	
               // Hashtable rejects null keys, so a null key throws NullPointerException here,
               // after a successful parse.
               if (dev232Format == true) {
            	   // Tables are created on the first successful parse. Their getters return null
            	   // until then unless a table was set from outside.
            	   if (fRs232Drivers == null) {
            		   fRs232Drivers = new Hashtable<String, KeyValueClass[]>();
            	   }
            	   
            	   // A successful parse always replaces any driver stored under key.
            	   if (fRs232Drivers.get(key)!=null) {
              		   fRs232Drivers.remove(key);
            	   }
            	   fRs232Drivers.put(key, fDriverValues);
               } else {
            	   if (fIrDrivers == null) {
            		   fIrDrivers = new Hashtable<String, KeyValueClass[]>();
            	   }
            	   
            	   if (fIrDrivers.get(key)!=null) {
              		   fIrDrivers.remove(key);
            	   }  
            	   fIrDrivers.put(key, fDriverValues);
               }
        }
        
    	return true;
    }
}
