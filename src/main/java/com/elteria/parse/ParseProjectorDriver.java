/*
 * Reads a projector driver file into an array of keyword values, then checks, completes and
 * converts that array. A static grammar table, built once in the static block, describes each
 * keyword by its text, subscript kind, value type, argument count, flag lists, limits and default,
 * and it shares its indexes with the value array fDriverVal. readAndParsePrjdrvFile hands both
 * arrays to the inherited fileParser, which fills fDriverVal. isDriverValid must run afterwards:
 * it applies defaults, cross-checks code references and, only when no parse error has been
 * counted, resolves code continuations, prunes unused codes and rewrites IR codes into delay-table
 * bytes. fDriverVal is changed in place throughout, and getDriverValues returns that same array.
 */
package com.elteria.parse;

import com.elteria.util.FileSystemDB;

import java.util.Vector;

/**
 * This is the parser for a projector driver file.
 */
public class ParseProjectorDriver extends ParseDriver
{	
	/**
	 * Number of keywords in the grammar table.
	 */
	private static final int kLexGrammarTypes = 75;	
    /**
     * One entry per keyword, indexed by the k... constants below. The static block creates every
     * slot and then sets fields keyword by keyword. Being static, the table is shared by every
     * parser instance, and an entry's index must match the fDriverVal slot that holds that
     * keyword's parsed value.
     */
    public static LexGrammarType[] kLexGrammarTable = new LexGrammarType[kLexGrammarTypes];
    
	/**
	 * Parsed values, one slot per grammar entry; a null slot means the keyword was not found in
	 * the file. fileParser fills it, isDriverValid adds defaults to empty slots and rewrites the
	 * code tables inside it, and getDriverValues hands out this same array.
	 */
	private KeyValueClass[] fDriverVal = new KeyValueClass[kLexGrammarTypes];
	/**
	 * The vector is replaced by a fresh one for each IR code that is rewritten, so its indexes
	 * only have meaning within the code whose DELAYTABLE entry lists them.
	 */
	private Vector<Double> fDelayTable = null; // This vector will contain a list of unique delay values
										       // each of which will be no more than 4 bits in size.
                                               // Each possible index into the delay table can be specified
                                               // in 4 bit fields (1 nibble).  Therefore, the delay table
                                               // can contain no more than 16 items (0-15).  Each element in
                                               // the table is the delay value in microseconds (double).
                                               
	private StringBuffer fCurrentLex = new StringBuffer();			
	
	// Indexes into the grammar table and the driver value array.
	public static final int kProjFileFmt = 0;
	public static final int kProjName = 1;
	public static final int kProjDriverName = 2;
	public static final int kProjDriverRevision = 3;
	public static final int kDriverRevisionText = 4;
	public static final int kProjIR0L = 5;		// Low-side value for timing signal 0
	public static final int kProjIR0H = 6;		// High-side value for timing signal 0
	public static final int kProjIR1L = 7;		// Low-side value for timing signal 1
	public static final int kProjIR1H = 8; 		// High-side value for timing signal 1
	/**
	 * Besides indexing the tables, this index is passed to fileParser as its final argument.
	 */
	public static final int kCodeSubst = 9;
	public static final int kBaudRate = 10;
	/**
	 * kIRCodes and kRSCodes hold the two code tables, keyed by code name. The assignment keywords,
	 * CONTINUE references and deleteUnusedCodes all look codes up in them by that name.
	 */
	public static final int kIRCodes = 11;
	public static final int kRSCodes = 12;
	public static final int kBytesToQueue = 13;
	public static final int kPowerPollInt = 14;
	public static final int kPowerPollTimout = 15;
	public static final int kPowerPollThresh = 16;
	public static final int kPowerPollStartByte = 17;
	public static final int kPowerPollMatchAny = 18;
	public static final int kPowerPollMatchString = 19;
	public static final int kPowerPollMatchMask = 20;
	public static final int kPowerPollInWarmup = 21;
	public static final int kPowerPollInlockout = 22;
	public static final int kPowerPollLockout = 23;
	public static final int kProjUsesAbsoVol = 24;
	public static final int kVolMute = 25;
	public static final int kVolRange = 26;
	public static final int kVolFloor = 27;
	public static final int kIODownTime = 28;
	public static final int kWarmUpDelay = 29;
	public static final int kPowerOnDelay = 30;
	public static final int kIOcancelDowntimeOnRx = 31;
	public static final int kUseIRModulation = 32;
	public static final int kInverLineWhenWired = 33;
	public static final int kCarrierPeriod = 34;
	public static final int kCarrierDutyCycle = 35;
	public static final int kProjMissingThresh = 36;
	public static final int kDefaultCoreFunct = 37;
	public static final int kDefaultSelection = 38;
	public static final int kDefaultHidFunct = 39;
	public static final int kDefaultLockout = 40;
	public static final int kPowerSenseOpt = 41;
	public static final int kIRWiringOptions = 42;
	public static final int kDocProjTerm = 43;
	public static final int kDoc232Wiring = 44;
	public static final int kDocAppNoteName = 45;
	public static final int kDocInstallNotes = 46;
	public static final int kRoomUseShutdownTmr = 47;
	public static final int kRoomShutdownTmr = 48; 
	public static final int kRoomPassiveMode = 49;
	public static final int kRoomLockoutTime = 50;
	public static final int kRoomSelection = 51;
	public static final int kRoomHidFunct = 52;
	public static final int kRoomIRWiringOptSelected = 53;
	public static final int kRoomPowerSenseOptSelected = 54;
	public static final int kRoomCTSAlternateUse = 55;
	public static final int kRoomEnableAuxAudio = 56;
	public static final int kRoomUsePowerOnVol = 57;
	public static final int kRoomPowerOnVol = 58; 
	public static final int kRoomRelayUseAdvanced = 59;
	public static final int kRoomRelay = 60;
	public static final int kRoomAFVPDefeatPreamp = 61;
	public static final int kRoomAFVPDefeatEq = 62;
	public static final int kRoomAFVPsettings = 63;
	public static final int kRoomLegendName = 64;
	public static final int kRoomLegendFont = 65;
	public static final int kRoomLegendGIF = 66;
	public static final int kRoomStickyHiddenOn = 67;
	public static final int kRoomIRPassThru = 68;
	public static final int kRoomPowerOnSelection = 69;
	public static final int kRoomUsePowerOnSelection = 70;
	public static final int kPassiveMode = 71;
    public static final int kDriverFWRequired = 72;
    public static final int kRoomOffPressHold = 73;
    /**
     * The highest index, one below kLexGrammarTypes. A new keyword needs the next index and a
     * larger count, or the static block writes past the end of the table.
     */
    public static final int kDocAppnotePdfName = 74;
    
   /**
    * Return codes of isDriverValid. A format error is kept even when parse errors were also found,
    * because the parse-error code is only used while the result is still kMemDbErrNone.
    */
   private static final int kMemDbErrNone = 0;     
   private static final int kMemDbErrParsingDriverFile = 2;
   private static final int kMemDbErrDriverFormatError = 10;

	// Relay close durations
	private static final String kRelayCloseMaintained = "Maintained";
	/**
	 * Momentary close durations from 100ms to 1.5sec in 100ms steps. With the maintained value
	 * they form the sixteen-entry first flag list of ROOM-RELAY, and the relay defaults in
	 * isDriverValid use the maintained value and the 400ms one.
	 */
	private static final String kRelayCloseMom1 = "100ms";
	private static final String kRelayCloseMom2 = "200ms";
	private static final String kRelayCloseMom3 = "300ms";
	private static final String kRelayCloseMom4 = "400ms";
	private static final String kRelayCloseMom5 = "500ms";
	private static final String kRelayCloseMom6 = "600ms";
	private static final String kRelayCloseMom7 = "700ms";
	private static final String kRelayCloseMom8 = "800ms";
	private static final String kRelayCloseMom9 = "900ms";
	private static final String kRelayCloseMom10 = "1.0sec";
	private static final String kRelayCloseMom11 = "1.1sec";
	private static final String kRelayCloseMom12 = "1.2sec";
	private static final String kRelayCloseMom13 = "1.3sec";
	private static final String kRelayCloseMom14 = "1.4sec";
	private static final String kRelayCloseMom15 = "1.5sec";

	// Relay trigger conditions
	private static final String kRelayTrigOn = "On";
	/**
	 * Trigger names come in pairs of a plain name and the same name prefixed with '~', followed by
	 * eight selection triggers. The list built from them is the second flag list of ROOM-RELAY.
	 */
	private static final String kRelayTrigOff = "Off";
	private static final String kRelayTrigAuxAudio = "AuxAudio";
	private static final String kRelayTrigAuxAudioInv = "~AuxAudio";
	private static final String kRelayTrigAudioActv = "AudioOn";
	private static final String kRelayTrigAudioActvInv = "~AudioOn";
	private static final String kRelayTrigLocked = "Locked";
	private static final String kRelayTrigLockedInv = "~Locked";
	private static final String kRelayTrigProjResp = "ProjResponding";
	private static final String kRelayTrigProjRespInv = "~ProjResponding";
	private static final String kRelayTrigBinary = "Binary";
	private static final String kRelayTrigBinaryInv = "~Binary";
	/**
	 * Selection triggers 0 to 7; the relay defaults in isDriverValid use Selection1 through
	 * Selection4 for relays 4 to 7.
	 */
	private static final String kRelayTrigSel0 = "Selection0";
	private static final String kRelayTrigSel1 = "Selection1";
	private static final String kRelayTrigSel2 = "Selection2";
	private static final String kRelayTrigSel3 = "Selection3";
	private static final String kRelayTrigSel4 = "Selection4";
	private static final String kRelayTrigSel5 = "Selection5";
	private static final String kRelayTrigSel6 = "Selection6";
	private static final String kRelayTrigSel7 = "Selection7";

	/**
	 * Used here only for the driver file extension that readAndParsePrjdrvFile requires.
	 */
	private FileSystemDB fFSdb = new FileSystemDB();
		  
 /************************************************************************
 *                              STATIC BLOCK                             *
 ************************************************************************/

     static
	 {	 
	    // These lists are local to the block but outlive it through the grammar entries that refer
	    // to them. Several entries share one list: the IR wiring flags serve both the global and
	    // the room wiring keywords, and the power sense flags both power sense keywords.
	    Vector<String> irCodeFlags;
	    Vector<String> rsCodeFlags;
	    Vector<String> irWiringFlags;
	    Vector<String[]> irRelayFlags;
	    Vector<String[]> rs232Flags; 
 	    Vector<String> ctsAuxUseFlags;
	    Vector<String> connectorFlags;
	    Vector<String> connectorPins;
	    // Raw vectors because each holds two arrays of different types, a String array of
	    // subscript names followed by a Boolean array of required flags. isDriverValid checks this
	    // exact shape before it uses them.
	    Vector coreFunctionSubscripts;
	    Vector hiddenFunctionSubscripts;
	    
	    // Flags an IR code may carry. INCLUDECONT is read when continuations are resolved.
	    // IS-SELECTION and IS-HIDDEN decide which codes deleteUnusedCodes keeps, and isDriverValid
	    // adds them to IR codes that the selection and hidden assignments refer to.
	    irCodeFlags = new Vector<String>(4);	    
	    irCodeFlags.addElement("USEREPEAT");
	    irCodeFlags.addElement("INCLUDECONT");
 	    irCodeFlags.addElement("IS-SELECTION");
	    irCodeFlags.addElement("IS-HIDDEN");

	    // RS232 codes accept only the selection and hidden flags, the two flags that
	    // deleteUnusedCodes checks to keep a code.
	    rsCodeFlags = new Vector<String>(2);	    
	    rsCodeFlags.addElement("IS-SELECTION");
	    rsCodeFlags.addElement("IS-HIDDEN");
	    
	    // Power sense choices, shared by the global and room keywords. isDriverValid makes sure
	    // None and Sensor appear in the global list even when the file lists neither.
	    Vector<String> rsPollingFlags = new Vector<String>(3);
	    rsPollingFlags.addElement("None");
	    rsPollingFlags.addElement("Sensor");
	    rsPollingFlags.addElement("RS232Poll"); 

	    // When ROOM-IR-WIRING-SELECTED is missing, isDriverValid copies the first value of
	    // IR-WIRING-OPTIONS into it, so the order a file lists these in matters.
	    irWiringFlags = new Vector<String>(2);
	    irWiringFlags.addElement("Wired-Serial");
	    irWiringFlags.addElement("IR-Emitter");

	    // Choices for ROOM-ALTERNATE-CTS-USE, whose default value is the first of them, CTS.
	    ctsAuxUseFlags = new Vector<String>(3);
	    ctsAuxUseFlags.addElement("CTS");
	    ctsAuxUseFlags.addElement("AuxAudio");
	    ctsAuxUseFlags.addElement("Keylock");
	
	    // Index 0 is the maintained setting and indexes 1 to 15 step the momentary close time by
	    // 100ms, so index 4 is 400ms.
	    String[] relayCloseMomFlags = {
	    	kRelayCloseMaintained,
	    	kRelayCloseMom1,
			kRelayCloseMom2,
			kRelayCloseMom3,
			kRelayCloseMom4,
			kRelayCloseMom5,
			kRelayCloseMom6,
			kRelayCloseMom7,
			kRelayCloseMom8,
			kRelayCloseMom9,
			kRelayCloseMom10,
			kRelayCloseMom11,
			kRelayCloseMom12,
			kRelayCloseMom13,
			kRelayCloseMom14,
			kRelayCloseMom15
	    };
	    
	    // Twenty trigger names, the companion list for the second ROOM-RELAY argument.
	    String[] relayTrigFlags = {
	    	kRelayTrigOn,
	    	kRelayTrigOff,
	    	kRelayTrigAuxAudio,
	    	kRelayTrigAuxAudioInv,
	    	kRelayTrigAudioActv,
	    	kRelayTrigAudioActvInv,
	    	kRelayTrigLocked,
	    	kRelayTrigLockedInv,
	    	kRelayTrigProjResp,
	    	kRelayTrigProjRespInv,
			kRelayTrigBinary,
			kRelayTrigBinaryInv,
			kRelayTrigSel0,
			kRelayTrigSel1,
			kRelayTrigSel2,
			kRelayTrigSel3,
			kRelayTrigSel4,
			kRelayTrigSel5,
			kRelayTrigSel6,
			kRelayTrigSel7
	    };
	    
	    // ROOM-RELAY declares two arguments and gets these two lists, close duration first and
	    // trigger second, the same order as the pairs "1" and "2" in the relay defaults built by
	    // isDriverValid.
	    irRelayFlags = new Vector<String[]>(2);
	    irRelayFlags.addElement(relayCloseMomFlags);
	    irRelayFlags.addElement(relayTrigFlags);
	    
	    // Baud rates from fastest to slowest, the first of the four lists given to PROJ-BAUD-RATE,
	    // which declares four arguments.
	    String[] baudFlags = {
		"115200",
		"57600",
		"38400",
		"19200",
		"9600",
		"4800",
		"2400",
		"1200",
		"600",
		"300" };
		
	    // Data bits, parity letters and stop bits complete the four serial settings.
	    String[] bitFlags = {
		"7",
		"8" };
		
	    String[] parityFlags = {
		"N",
		"O",
		"E",
		"M",
		"S" };
		
	    String[] stopFlags = {
		"1",
		"2" };
	    
	    // Rate, bits, parity and stop, in that order, are the four lists the baud rate keyword
	    // holds.
	    rs232Flags = new Vector<String[]>(4);
	    rs232Flags.addElement(baudFlags);
	    rs232Flags.addElement(bitFlags);
	    rs232Flags.addElement(parityFlags);
	    rs232Flags.addElement(stopFlags);
	    
	    // Connector names accepted by DOC-PROJ-232-CONNECTOR, which takes one argument.
	    connectorFlags = new Vector<String>(11);
	    connectorFlags.addElement("DB9F");
	    connectorFlags.addElement("DB9M");
	    connectorFlags.addElement("HDB15M");
	    connectorFlags.addElement("HDB15F");
	    connectorFlags.addElement("MDIN9");
	    connectorFlags.addElement("MDIN8");
	    connectorFlags.addElement("MDIN7");
	    connectorFlags.addElement("MDIN6");
	    connectorFlags.addElement("MDIN5");
	    connectorFlags.addElement("MDIN4");
	    connectorFlags.addElement("MDIN3");
	    
	    // Pin names for DOC-PROJ-232-WIRING: five signal names, pins 1 to 24 and SHELL, thirty in
	    // all, matching the initial capacity.
	    connectorPins = new Vector<String>(30);
	    connectorPins.addElement("RX");
	    connectorPins.addElement("TX");
	    connectorPins.addElement("GND");
	    connectorPins.addElement("RTS");
	    connectorPins.addElement("CTS");
	    connectorPins.addElement("1");
	    connectorPins.addElement("2");
	    connectorPins.addElement("3");
	    connectorPins.addElement("4");
	    connectorPins.addElement("5");
	    connectorPins.addElement("6");
	    connectorPins.addElement("7");
	    connectorPins.addElement("8");
	    connectorPins.addElement("9");
	    connectorPins.addElement("10");
	    connectorPins.addElement("11");
	    connectorPins.addElement("12");
	    connectorPins.addElement("13");
	    connectorPins.addElement("14");
	    connectorPins.addElement("15");
	    connectorPins.addElement("16");
	    connectorPins.addElement("17");
	    connectorPins.addElement("18");
	    connectorPins.addElement("19");
	    connectorPins.addElement("20");
	    connectorPins.addElement("21");
	    connectorPins.addElement("22");
	    connectorPins.addElement("23");
	    connectorPins.addElement("24");
	    connectorPins.addElement("SHELL");
	    
	    // Subscripts allowed in DEFAULT-CORE-FUNCT. REPEAT, PREFIX and SUFFIX are checked
	    // separately against the IR code flags, and they are the three core functions that
	    // deleteUnusedCodes does not count as a use of a code.
	    String[] coreIndexes = { 	"REPEAT",
	    							"PREFIX",
	    							"SUFFIX",
	    							"POLL",
	    							"ON",
	    							"OFF",
	    							"VUP",
	    							"VDN" };

	    // Parallel to coreIndexes: true marks a subscript that must be present once the keyword is
	    // found, so ON, OFF, VUP and VDN are required and REPEAT, PREFIX, SUFFIX and POLL are
	    // optional. Both arrays must keep the same length, or isDriverValid skips the check with a
	    // program error.
	    Boolean[] coreValues = {	new Boolean(false),
	    							new Boolean(false),
	    							new Boolean(false),
	    							new Boolean(false),
	    							new Boolean(true),
	    							new Boolean(true),
	    							new Boolean(true),
	    							new Boolean(true) };

	    coreFunctionSubscripts = new Vector(2);
	    coreFunctionSubscripts.addElement(coreIndexes);  
	    coreFunctionSubscripts.addElement(coreValues);
	    
	    // Subscripts allowed in the two hidden function keywords: three core names and the numbers
	    // 1 to 8.
	    String[] hiddenIndexes = { 	"OFF",
									"VUP",
									"VDN",
									"1",
									"2",
									"3",
									"4",
									"5",
									"6",
									"7",
									"8"};
			        	    								
	    // Every flag is false, so no hidden function subscript is required even though
	    // DEFAULT-HID-FUNCT itself is mandatory.
	    Boolean[] hiddenValues = {	new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false),
									new Boolean(false) };
	    
	    hiddenFunctionSubscripts = new Vector();
	    hiddenFunctionSubscripts.addElement(hiddenIndexes);  
	    hiddenFunctionSubscripts.addElement(hiddenValues);
	    
	    // Each slot gets a new LexGrammarType first; any field not assigned below keeps that
	    // class's own initial value.
	    for (int i=0; i<kLexGrammarTypes; i++)
	    {
	    	kLexGrammarTable[i] = new LexGrammarType();
	    }

		// Entries follow one pattern: textKey is the keyword as written in the file, then the
		// subscript kind, the expected value type, whether the keyword must appear, whether it is
		// room level, and the argument count, with optional flag lists, limits and default after
		// that.
		kLexGrammarTable[kProjFileFmt].textKey = "PROJ-FILE-FMT";
		kLexGrammarTable[kProjFileFmt].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjFileFmt].expectType = kGrammarByte;
		kLexGrammarTable[kProjFileFmt].isMandatory = true;
		kLexGrammarTable[kProjFileFmt].isRoomSpecific = false;
		kLexGrammarTable[kProjFileFmt].numArgs = 1;
		// The limits are laid out as a row of lower bounds and a row of upper bounds, one column
		// per argument, here 1 and 2. isDriverValid repeats the same 1 to 2 check on the parsed
		// value.
		kLexGrammarTable[kProjFileFmt].minMaxArray = new int[][] { {1}, {2} };

		kLexGrammarTable[kProjName].textKey = "PROJ-NAME";
		kLexGrammarTable[kProjName].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjName].expectType = kGrammarSingleQuote;
		kLexGrammarTable[kProjName].isMandatory = false;
		kLexGrammarTable[kProjName].isRoomSpecific = false;
		kLexGrammarTable[kProjName].numArgs = 1;

		kLexGrammarTable[kProjDriverName].textKey = "PROJ-DRIVER-NAME";
		kLexGrammarTable[kProjDriverName].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjDriverName].expectType = kGrammarSingleQuote;
		kLexGrammarTable[kProjDriverName].isMandatory = false;
		kLexGrammarTable[kProjDriverName].isRoomSpecific = false;
		kLexGrammarTable[kProjDriverName].numArgs = 1;

		kLexGrammarTable[kProjDriverRevision].textKey = "PROJ-DRIVER-REV";
		kLexGrammarTable[kProjDriverRevision].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjDriverRevision].expectType = kGrammarSingleQuote;
		kLexGrammarTable[kProjDriverRevision].isMandatory = false;
		kLexGrammarTable[kProjDriverRevision].isRoomSpecific = false;
		kLexGrammarTable[kProjDriverRevision].numArgs = 1;

		// The four IR timing keywords are mandatory because rewriteNRC1142IRCode reads the first
		// value of each without a null check and builds the two bit patterns from them.
		kLexGrammarTable[kProjIR0L].textKey = "IR-TIME-0L";
		kLexGrammarTable[kProjIR0L].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjIR0L].expectType = kGrammarTime;
		kLexGrammarTable[kProjIR0L].isMandatory = true;
		kLexGrammarTable[kProjIR0L].isRoomSpecific = false;
		kLexGrammarTable[kProjIR0L].numArgs = 1;

		kLexGrammarTable[kProjIR0H].textKey = "IR-TIME-0H";
		kLexGrammarTable[kProjIR0H].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjIR0H].expectType = kGrammarTime;
		kLexGrammarTable[kProjIR0H].isMandatory = true;
		kLexGrammarTable[kProjIR0H].isRoomSpecific = false;
		kLexGrammarTable[kProjIR0H].numArgs = 1;

		kLexGrammarTable[kProjIR1L].textKey = "IR-TIME-1L";
		kLexGrammarTable[kProjIR1L].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjIR1L].expectType = kGrammarTime;
		kLexGrammarTable[kProjIR1L].isMandatory = true;
		kLexGrammarTable[kProjIR1L].isRoomSpecific = false;
		kLexGrammarTable[kProjIR1L].numArgs = 1;

		kLexGrammarTable[kProjIR1H].textKey = "IR-TIME-1H";
		kLexGrammarTable[kProjIR1H].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjIR1H].expectType = kGrammarTime;
		kLexGrammarTable[kProjIR1H].isMandatory = true;
		kLexGrammarTable[kProjIR1H].isRoomSpecific = false;
		kLexGrammarTable[kProjIR1H].numArgs = 1;

		// Accepts any subscript; its index also goes to fileParser as the final argument.
		kLexGrammarTable[kCodeSubst].textKey = "CODE-SUBST";
		kLexGrammarTable[kCodeSubst].subscriptValues = kSubscriptAny;
		kLexGrammarTable[kCodeSubst].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kCodeSubst].isMandatory = false;
		kLexGrammarTable[kCodeSubst].isRoomSpecific = false;
		kLexGrammarTable[kCodeSubst].numArgs = 1;

		// Four arguments, each checked against its own list in rs232Flags.
		kLexGrammarTable[kBaudRate].textKey = "PROJ-BAUD-RATE";
		kLexGrammarTable[kBaudRate].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kBaudRate].expectType = kGrammarFlags;
		kLexGrammarTable[kBaudRate].isMandatory = true;
		kLexGrammarTable[kBaudRate].isRoomSpecific = false;
		kLexGrammarTable[kBaudRate].numArgs = 4;
		kLexGrammarTable[kBaudRate].flagList = rs232Flags;

		// The RS232 code table, keyed by the single-quoted code name. Core, selection and hidden
		// assignments must name a key of this table or of the IR table.
		kLexGrammarTable[kRSCodes].textKey = "RSCODE";
		kLexGrammarTable[kRSCodes].subscriptValues = kSubscriptSingleQuoted;
		kLexGrammarTable[kRSCodes].expectType = kGrammarCodeRSTable;
		kLexGrammarTable[kRSCodes].isMandatory = true;
		kLexGrammarTable[kRSCodes].isRoomSpecific = false;
		kLexGrammarTable[kRSCodes].numArgs = -1;
		kLexGrammarTable[kRSCodes].flagList = rsCodeFlags;

		// The IR code table. It is the only table whose codes are rewritten into delay-table bytes
		// after validation, and its codes are the ones checked for USEREPEAT and INCLUDECONT.
		kLexGrammarTable[kIRCodes].textKey = "IRCODE";
		kLexGrammarTable[kIRCodes].subscriptValues = kSubscriptSingleQuoted;
		kLexGrammarTable[kIRCodes].expectType = kGrammarCodeIRTable;
		kLexGrammarTable[kIRCodes].isMandatory = true;
		kLexGrammarTable[kIRCodes].isRoomSpecific = false;
		kLexGrammarTable[kIRCodes].numArgs = -1;
		kLexGrammarTable[kIRCodes].flagList = irCodeFlags;

		kLexGrammarTable[kPowerPollInt].textKey = "POWER-POLL-INTERVAL";
		kLexGrammarTable[kPowerPollInt].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollInt].expectType = kGrammarTime;
		kLexGrammarTable[kPowerPollInt].isMandatory = true;
		kLexGrammarTable[kPowerPollInt].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollInt].numArgs = 1;

		kLexGrammarTable[kPowerPollTimout].textKey = "POWER-POLL-TIMEOUT";
		kLexGrammarTable[kPowerPollTimout].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollTimout].expectType = kGrammarTime;
		kLexGrammarTable[kPowerPollTimout].isMandatory = true;
		kLexGrammarTable[kPowerPollTimout].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollTimout].numArgs = 1;

		// Optional: when it is missing, isDriverValid points its slot at the DEFAULT-LOCKOUT
		// value.
		kLexGrammarTable[kPowerPollLockout].textKey = "POWER-POLL-LOCKOUT";
		kLexGrammarTable[kPowerPollLockout].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollLockout].expectType = kGrammarTime;
		kLexGrammarTable[kPowerPollLockout].isMandatory = false;
		kLexGrammarTable[kPowerPollLockout].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollLockout].numArgs = 1;

		kLexGrammarTable[kPowerPollThresh].textKey = "POWER-POLL-THRESHOLD";
		kLexGrammarTable[kPowerPollThresh].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollThresh].expectType = kGrammarByte;
		kLexGrammarTable[kPowerPollThresh].isMandatory = true;
		kLexGrammarTable[kPowerPollThresh].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollThresh].numArgs = 1;
		// Lower bound 1, upper bound 50.
		kLexGrammarTable[kPowerPollThresh].minMaxArray = new int[][] { {1}, {50} };

		kLexGrammarTable[kPowerPollStartByte].textKey = "POWER-POLL-STARTBYTE";
		kLexGrammarTable[kPowerPollStartByte].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollStartByte].expectType = kGrammarByte;
		kLexGrammarTable[kPowerPollStartByte].isMandatory = true;
		kLexGrammarTable[kPowerPollStartByte].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollStartByte].numArgs = 1;
		kLexGrammarTable[kPowerPollStartByte].minMaxArray = new int[][] { {1}, {255} };

		kLexGrammarTable[kPowerPollMatchAny].textKey = "POWER-POLL-MATCH-ANY";
		kLexGrammarTable[kPowerPollMatchAny].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollMatchAny].expectType = kGrammarBoolean;
		kLexGrammarTable[kPowerPollMatchAny].isMandatory = true;
		kLexGrammarTable[kPowerPollMatchAny].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollMatchAny].numArgs = 1;

		kLexGrammarTable[kPowerPollMatchString].textKey = "POWER-POLL-MATCH-BYTES";
		kLexGrammarTable[kPowerPollMatchString].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollMatchString].expectType = kGrammarCodeRSMatchString;
		kLexGrammarTable[kPowerPollMatchString].isMandatory = true;
		kLexGrammarTable[kPowerPollMatchString].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollMatchString].numArgs = 1;

		kLexGrammarTable[kPowerPollMatchMask].textKey = "POWER-POLL-TESTBYTE-MASK";
		kLexGrammarTable[kPowerPollMatchMask].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollMatchMask].expectType = kGrammarByte;
		kLexGrammarTable[kPowerPollMatchMask].isMandatory = true;
		kLexGrammarTable[kPowerPollMatchMask].isRoomSpecific = false;
		// Default 255 when the keyword is absent, so leaving it out is not reported even though it
		// is mandatory.
		kLexGrammarTable[kPowerPollMatchMask].defaultValue = new Integer(255);
		kLexGrammarTable[kPowerPollMatchMask].numArgs = 1;
		// new int[1] is a one-element row of zeros, so the range here is 0 to 255; the volume
		// entries below use the same pattern.
		kLexGrammarTable[kPowerPollMatchMask].minMaxArray = new int[][] { new int[1], {255} };

		kLexGrammarTable[kVolMute].textKey = "VOL-MUTE";
		kLexGrammarTable[kVolMute].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kVolMute].expectType = kGrammarByte;
		kLexGrammarTable[kVolMute].isMandatory = true;
		kLexGrammarTable[kVolMute].isRoomSpecific = false;
		kLexGrammarTable[kVolMute].numArgs = 1;
		kLexGrammarTable[kVolMute].minMaxArray = new int[][] { new int[1], {255} };

		kLexGrammarTable[kVolRange].textKey = "VOL-RANGE";
		kLexGrammarTable[kVolRange].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kVolRange].expectType = kGrammarByte;
		kLexGrammarTable[kVolRange].isMandatory = true;
		kLexGrammarTable[kVolRange].isRoomSpecific = false;
		kLexGrammarTable[kVolRange].numArgs = 1;
		kLexGrammarTable[kVolRange].minMaxArray = new int[][] { new int[1], {255} };

		kLexGrammarTable[kVolFloor].textKey = "VOL-FLOOR";
		kLexGrammarTable[kVolFloor].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kVolFloor].expectType = kGrammarByte;
		kLexGrammarTable[kVolFloor].isMandatory = true;
		kLexGrammarTable[kVolFloor].isRoomSpecific = false;
		kLexGrammarTable[kVolFloor].numArgs = 1;
		kLexGrammarTable[kVolFloor].minMaxArray = new int[][] { new int[1], {255} };

		// WARM-UP-DELAY and POWER-ON-DELAY are compared in isDriverValid, which reports an error
		// when the warm-up value is the smaller one.
		kLexGrammarTable[kWarmUpDelay].textKey = "WARM-UP-DELAY";
		kLexGrammarTable[kWarmUpDelay].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kWarmUpDelay].expectType = kGrammarTime;
		kLexGrammarTable[kWarmUpDelay].isMandatory = true;
		kLexGrammarTable[kWarmUpDelay].isRoomSpecific = false;
		kLexGrammarTable[kWarmUpDelay].numArgs = 1;

		kLexGrammarTable[kPowerOnDelay].textKey = "POWER-ON-DELAY";
		kLexGrammarTable[kPowerOnDelay].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerOnDelay].expectType = kGrammarTime;
		kLexGrammarTable[kPowerOnDelay].isMandatory = true;
		kLexGrammarTable[kPowerOnDelay].isRoomSpecific = false;
		kLexGrammarTable[kPowerOnDelay].numArgs = 1;

		// DEFAULT-LOCKOUT also supplies ROOM-PROJ-LOCKOUT and POWER-POLL-LOCKOUT when either of
		// those is missing.
		kLexGrammarTable[kDefaultLockout].textKey = "DEFAULT-LOCKOUT";
		kLexGrammarTable[kDefaultLockout].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kDefaultLockout].expectType = kGrammarTime;
		kLexGrammarTable[kDefaultLockout].isMandatory = true;
		kLexGrammarTable[kDefaultLockout].isRoomSpecific = false;
		kLexGrammarTable[kDefaultLockout].numArgs = 1;

		kLexGrammarTable[kIODownTime].textKey = "IO-DOWNTIME";
		kLexGrammarTable[kIODownTime].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kIODownTime].expectType = kGrammarTime;
		kLexGrammarTable[kIODownTime].isMandatory = true;
		kLexGrammarTable[kIODownTime].isRoomSpecific = false;
		kLexGrammarTable[kIODownTime].numArgs = 1;

		kLexGrammarTable[kIOcancelDowntimeOnRx].textKey = "IO-CANCEL-DOWNTIME-ON-RX";
		kLexGrammarTable[kIOcancelDowntimeOnRx].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kIOcancelDowntimeOnRx].expectType = kGrammarBoolean;
		kLexGrammarTable[kIOcancelDowntimeOnRx].isMandatory = true;
		kLexGrammarTable[kIOcancelDowntimeOnRx].isRoomSpecific = false;
		kLexGrammarTable[kIOcancelDowntimeOnRx].defaultValue = new Boolean(false);
		kLexGrammarTable[kIOcancelDowntimeOnRx].numArgs = 1;

		kLexGrammarTable[kUseIRModulation].textKey = "USE-MODULATION-WHEN-WIRED";
		kLexGrammarTable[kUseIRModulation].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kUseIRModulation].expectType = kGrammarBoolean;
		kLexGrammarTable[kUseIRModulation].isMandatory = true;
		kLexGrammarTable[kUseIRModulation].isRoomSpecific = false;
		kLexGrammarTable[kUseIRModulation].numArgs = 1;

		kLexGrammarTable[kInverLineWhenWired].textKey = "INVERT-LINE-WHEN-WIRED";
		kLexGrammarTable[kInverLineWhenWired].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kInverLineWhenWired].expectType = kGrammarBoolean;
		kLexGrammarTable[kInverLineWhenWired].isMandatory = true;
		kLexGrammarTable[kInverLineWhenWired].isRoomSpecific = false;
		kLexGrammarTable[kInverLineWhenWired].numArgs = 1;

		kLexGrammarTable[kCarrierPeriod].textKey = "CARRIER-PERIOD";
		kLexGrammarTable[kCarrierPeriod].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kCarrierPeriod].expectType = kGrammarTime;
		kLexGrammarTable[kCarrierPeriod].isMandatory = true;
		kLexGrammarTable[kCarrierPeriod].isRoomSpecific = false;
		kLexGrammarTable[kCarrierPeriod].numArgs = 1;

		kLexGrammarTable[kCarrierDutyCycle].textKey = "CARRIER-DUTY-CYCLE";
		kLexGrammarTable[kCarrierDutyCycle].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kCarrierDutyCycle].expectType = kGrammarByte;
		kLexGrammarTable[kCarrierDutyCycle].isMandatory = true;
		kLexGrammarTable[kCarrierDutyCycle].isRoomSpecific = false;
		// Default 50, inside its 1 to 99 range.
		kLexGrammarTable[kCarrierDutyCycle].defaultValue = new Integer(50);
		kLexGrammarTable[kCarrierDutyCycle].numArgs = 1;
		kLexGrammarTable[kCarrierDutyCycle].minMaxArray = new int[][] { {1}, {99} };

		kLexGrammarTable[kProjUsesAbsoVol].textKey = "PROJ-USES-ABSOLUTE-VOL";
		kLexGrammarTable[kProjUsesAbsoVol].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjUsesAbsoVol].expectType = kGrammarBoolean;
		kLexGrammarTable[kProjUsesAbsoVol].isMandatory = true;
		kLexGrammarTable[kProjUsesAbsoVol].isRoomSpecific = false;
		kLexGrammarTable[kProjUsesAbsoVol].numArgs = 1;

		// IR-WIRING-OPTIONS and POWER-SENSE-OPTIONS are global lists whose first value seeds the
		// matching room keyword when that one is missing.
		kLexGrammarTable[kIRWiringOptions].textKey = "IR-WIRING-OPTIONS";
		kLexGrammarTable[kIRWiringOptions].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kIRWiringOptions].expectType = kGrammarFlags;
		kLexGrammarTable[kIRWiringOptions].isMandatory = true;
		kLexGrammarTable[kIRWiringOptions].isRoomSpecific = false;
		kLexGrammarTable[kIRWiringOptions].numArgs = -1;
		kLexGrammarTable[kIRWiringOptions].flagList = irWiringFlags;

		kLexGrammarTable[kPowerSenseOpt].textKey = "POWER-SENSE-OPTIONS";
		kLexGrammarTable[kPowerSenseOpt].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerSenseOpt].expectType = kGrammarFlags;
		kLexGrammarTable[kPowerSenseOpt].isMandatory = true;
		kLexGrammarTable[kPowerSenseOpt].isRoomSpecific = false;
		kLexGrammarTable[kPowerSenseOpt].numArgs = -1;
		kLexGrammarTable[kPowerSenseOpt].flagList = rsPollingFlags;

		kLexGrammarTable[kBytesToQueue].textKey = "BYTES-TO-QUEUE";
		kLexGrammarTable[kBytesToQueue].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kBytesToQueue].expectType = kGrammarByte;
		kLexGrammarTable[kBytesToQueue].isMandatory = true;
		kLexGrammarTable[kBytesToQueue].isRoomSpecific = false;
		kLexGrammarTable[kBytesToQueue].numArgs = 1;
		// Lower bound 1, upper bound 14.
		kLexGrammarTable[kBytesToQueue].minMaxArray = new int[][] { {1}, {14} };

		kLexGrammarTable[kProjMissingThresh].textKey = "PROJ-MISSING-THRESHOLD";
		kLexGrammarTable[kProjMissingThresh].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kProjMissingThresh].expectType = kGrammarByte;
		kLexGrammarTable[kProjMissingThresh].isMandatory = true;
		kLexGrammarTable[kProjMissingThresh].isRoomSpecific = false;
		// Default 5, range 1 to 50.
		kLexGrammarTable[kProjMissingThresh].defaultValue = new Integer(5);
		kLexGrammarTable[kProjMissingThresh].numArgs = 1;
		kLexGrammarTable[kProjMissingThresh].minMaxArray = new int[][] { {1}, {50} };

		// Enumerated subscripts come from subscriptValuesArray, the names-plus-required-flags pair
		// built above; hiddenFunctionSubscripts is shared with ROOM-HID-FUNCT.
		kLexGrammarTable[kDefaultHidFunct].textKey = "DEFAULT-HID-FUNCT";
		kLexGrammarTable[kDefaultHidFunct].subscriptValues = kSubscriptEnumerated;
		kLexGrammarTable[kDefaultHidFunct].subscriptValuesArray = hiddenFunctionSubscripts;
		kLexGrammarTable[kDefaultHidFunct].expectType = kGrammarCodeKey;
		kLexGrammarTable[kDefaultHidFunct].isMandatory = true;
		kLexGrammarTable[kDefaultHidFunct].isRoomSpecific = false;
		kLexGrammarTable[kDefaultHidFunct].numArgs = 1;

		// kGrammarCodeKey values are code names. isDriverValid checks that each non-empty one
		// names an IR or RS232 code, and the subscripts it requires come from coreValues.
		kLexGrammarTable[kDefaultCoreFunct].textKey = "DEFAULT-CORE-FUNCT";
		kLexGrammarTable[kDefaultCoreFunct].subscriptValues = kSubscriptEnumerated;
		kLexGrammarTable[kDefaultCoreFunct].subscriptValuesArray = coreFunctionSubscripts;
		kLexGrammarTable[kDefaultCoreFunct].expectType = kGrammarCodeKey;
		kLexGrammarTable[kDefaultCoreFunct].isMandatory = true;
		kLexGrammarTable[kDefaultCoreFunct].isRoomSpecific = false;
		kLexGrammarTable[kDefaultCoreFunct].numArgs = 1;

		// Numeric subscripts. Each value that names an IR code lacking IS-SELECTION gets that flag
		// added by isDriverValid.
		kLexGrammarTable[kDefaultSelection].textKey = "DEFAULT-SELECTION";
		kLexGrammarTable[kDefaultSelection].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kDefaultSelection].expectType = kGrammarCodeKey;
		kLexGrammarTable[kDefaultSelection].isMandatory = true;
		kLexGrammarTable[kDefaultSelection].isRoomSpecific = false;
		kLexGrammarTable[kDefaultSelection].numArgs = 1;

		// Optional because isDriverValid copies DEFAULT-HID-FUNCT into it when it is missing.
		kLexGrammarTable[kRoomHidFunct].textKey = "ROOM-HID-FUNCT";
		kLexGrammarTable[kRoomHidFunct].subscriptValues = kSubscriptEnumerated;
		kLexGrammarTable[kRoomHidFunct].subscriptValuesArray = hiddenFunctionSubscripts;
		kLexGrammarTable[kRoomHidFunct].expectType = kGrammarCodeKey;
		kLexGrammarTable[kRoomHidFunct].isMandatory = false;
		kLexGrammarTable[kRoomHidFunct].isRoomSpecific = true;
		kLexGrammarTable[kRoomHidFunct].numArgs = 1;

		// Mandatory, but isDriverValid copies DEFAULT-SELECTION into it before the mandatory check
		// runs, so a file with only the default selection passes.
		kLexGrammarTable[kRoomSelection].textKey = "ROOM-SELECTION";
		kLexGrammarTable[kRoomSelection].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kRoomSelection].expectType = kGrammarCodeKey;
		kLexGrammarTable[kRoomSelection].isMandatory = true;
		kLexGrammarTable[kRoomSelection].isRoomSpecific = false;
		kLexGrammarTable[kRoomSelection].numArgs = 1;

		kLexGrammarTable[kDocProjTerm].textKey = "DOC-PROJ-232-CONNECTOR";
		kLexGrammarTable[kDocProjTerm].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kDocProjTerm].expectType = kGrammarFlags;
		kLexGrammarTable[kDocProjTerm].isMandatory = false;
		kLexGrammarTable[kDocProjTerm].isRoomSpecific = false;
		kLexGrammarTable[kDocProjTerm].numArgs = 1;
		kLexGrammarTable[kDocProjTerm].flagList = connectorFlags;

		kLexGrammarTable[kDoc232Wiring].textKey = "DOC-PROJ-232-WIRING";
		kLexGrammarTable[kDoc232Wiring].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kDoc232Wiring].expectType = kGrammarFlags;
		kLexGrammarTable[kDoc232Wiring].isMandatory = false;
		kLexGrammarTable[kDoc232Wiring].isRoomSpecific = false;
		kLexGrammarTable[kDoc232Wiring].numArgs = 1;
		kLexGrammarTable[kDoc232Wiring].flagList = connectorPins;

		kLexGrammarTable[kDocAppNoteName].textKey = "ROOM-USR-NOTE";
		kLexGrammarTable[kDocAppNoteName].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kDocAppNoteName].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kDocAppNoteName].isMandatory = false;
		kLexGrammarTable[kDocAppNoteName].isRoomSpecific = false;
		kLexGrammarTable[kDocAppNoteName].numArgs = 1;

		kLexGrammarTable[kDocInstallNotes].textKey = "DOC-INSTALLATION-NOTE";
		kLexGrammarTable[kDocInstallNotes].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kDocInstallNotes].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kDocInstallNotes].isMandatory = false;
		kLexGrammarTable[kDocInstallNotes].isRoomSpecific = false;
		kLexGrammarTable[kDocInstallNotes].numArgs = 1;

		// Default 85 within 0 to 255.
		kLexGrammarTable[kRoomPowerOnVol].textKey = "ROOM-VOL-POWER-ON-LEVEL";
		kLexGrammarTable[kRoomPowerOnVol].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomPowerOnVol].expectType = kGrammarByte;
		kLexGrammarTable[kRoomPowerOnVol].isMandatory = true;
		kLexGrammarTable[kRoomPowerOnVol].isRoomSpecific = true;
		kLexGrammarTable[kRoomPowerOnVol].defaultValue = new Integer(85);
		kLexGrammarTable[kRoomPowerOnVol].numArgs = 1;
		kLexGrammarTable[kRoomPowerOnVol].minMaxArray = new int[][] { new int[1], {255} };
		kLexGrammarTable[kRoomPowerOnVol].keepDuringReload = true;

		kLexGrammarTable[kRoomRelayUseAdvanced].textKey = "ROOM-RELAY-USE-ADVANCED";
		kLexGrammarTable[kRoomRelayUseAdvanced].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomRelayUseAdvanced].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomRelayUseAdvanced].isMandatory = true;
		kLexGrammarTable[kRoomRelayUseAdvanced].isRoomSpecific = true;
		kLexGrammarTable[kRoomRelayUseAdvanced].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomRelayUseAdvanced].numArgs = 1;
		kLexGrammarTable[kRoomRelayUseAdvanced].keepDuringReload = true;

		// Numeric subscripts name the relay, and each takes a close duration and a trigger from
		// the two lists in irRelayFlags. isDriverValid supplies seven relays when the keyword is
		// absent.
		kLexGrammarTable[kRoomRelay].textKey = "ROOM-RELAY";
		kLexGrammarTable[kRoomRelay].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kRoomRelay].expectType = kGrammarFlags;
		kLexGrammarTable[kRoomRelay].isMandatory = true;
		kLexGrammarTable[kRoomRelay].isRoomSpecific = true;
		kLexGrammarTable[kRoomRelay].numArgs = 2;
		kLexGrammarTable[kRoomRelay].flagList = irRelayFlags;
		kLexGrammarTable[kRoomRelay].keepDuringReload = true;

		// Mandatory, yet isDriverValid fills it from the global option list before the mandatory
		// check when the file leaves it out; the power sense selection below is handled the same
		// way.
		kLexGrammarTable[kRoomIRWiringOptSelected].textKey = "ROOM-IR-WIRING-SELECTED";
		kLexGrammarTable[kRoomIRWiringOptSelected].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomIRWiringOptSelected].expectType = kGrammarFlags;
		kLexGrammarTable[kRoomIRWiringOptSelected].isMandatory = true;
		kLexGrammarTable[kRoomIRWiringOptSelected].isRoomSpecific = true;
		kLexGrammarTable[kRoomIRWiringOptSelected].numArgs = -1;
		kLexGrammarTable[kRoomIRWiringOptSelected].flagList = irWiringFlags;

		kLexGrammarTable[kRoomPowerSenseOptSelected].textKey = "ROOM-POWER-SENSE-SELECTED";
		kLexGrammarTable[kRoomPowerSenseOptSelected].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomPowerSenseOptSelected].expectType = kGrammarFlags;
		kLexGrammarTable[kRoomPowerSenseOptSelected].isMandatory = true;
		kLexGrammarTable[kRoomPowerSenseOptSelected].isRoomSpecific = true;
		kLexGrammarTable[kRoomPowerSenseOptSelected].numArgs = 1;
		kLexGrammarTable[kRoomPowerSenseOptSelected].flagList = rsPollingFlags;

		kLexGrammarTable[kRoomAFVPDefeatPreamp].textKey = "ROOM-AFVP-DEFEAT-PREAMP";
		kLexGrammarTable[kRoomAFVPDefeatPreamp].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomAFVPDefeatPreamp].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomAFVPDefeatPreamp].isMandatory = true;
		kLexGrammarTable[kRoomAFVPDefeatPreamp].isRoomSpecific = true;
		kLexGrammarTable[kRoomAFVPDefeatPreamp].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomAFVPDefeatPreamp].numArgs = 1;
		kLexGrammarTable[kRoomAFVPDefeatPreamp].keepDuringReload = true;

		kLexGrammarTable[kRoomAFVPDefeatEq].textKey = "ROOM-AFVP-DEFEAT-EQ";
		kLexGrammarTable[kRoomAFVPDefeatEq].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomAFVPDefeatEq].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomAFVPDefeatEq].isMandatory = true;
		kLexGrammarTable[kRoomAFVPDefeatEq].isRoomSpecific = true;
		kLexGrammarTable[kRoomAFVPDefeatEq].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomAFVPDefeatEq].numArgs = 1;
		kLexGrammarTable[kRoomAFVPDefeatEq].keepDuringReload = true;

		// Three bytes per numeric subscript with upper bounds 5, 12 and 12 and lower bounds 0.
		// When the keyword is absent isDriverValid creates subscripts 1 to 5, each holding 0, 6
		// and 6.
		kLexGrammarTable[kRoomAFVPsettings].textKey = "ROOM-AFVP-GBT";
		kLexGrammarTable[kRoomAFVPsettings].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kRoomAFVPsettings].expectType = kGrammarByte;
		kLexGrammarTable[kRoomAFVPsettings].isMandatory = true;
		kLexGrammarTable[kRoomAFVPsettings].isRoomSpecific = true;
		kLexGrammarTable[kRoomAFVPsettings].numArgs = 3;
		kLexGrammarTable[kRoomAFVPsettings].minMaxArray = new int[][] { new int[3], {5, 12, 12} };
		kLexGrammarTable[kRoomAFVPsettings].keepDuringReload = true;

		kLexGrammarTable[kRoomLegendName].textKey = "ROOM-LEGEND-NAME";
		kLexGrammarTable[kRoomLegendName].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kRoomLegendName].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kRoomLegendName].isMandatory = false;
		kLexGrammarTable[kRoomLegendName].isRoomSpecific = true;
		kLexGrammarTable[kRoomLegendName].numArgs = 1;
		kLexGrammarTable[kRoomLegendName].keepDuringReload = true;

		kLexGrammarTable[kRoomLegendFont].textKey = "ROOM-LEGEND-FONT";
		kLexGrammarTable[kRoomLegendFont].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kRoomLegendFont].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kRoomLegendFont].isMandatory = false;
		kLexGrammarTable[kRoomLegendFont].isRoomSpecific = true;
		kLexGrammarTable[kRoomLegendFont].numArgs = 1;
		kLexGrammarTable[kRoomLegendFont].keepDuringReload = true;

		kLexGrammarTable[kRoomLegendGIF].textKey = "ROOM-LEGEND-GIF";
		kLexGrammarTable[kRoomLegendGIF].subscriptValues = kSubscriptNumeric;
		kLexGrammarTable[kRoomLegendGIF].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kRoomLegendGIF].isMandatory = false;
		kLexGrammarTable[kRoomLegendGIF].isRoomSpecific = true;
		kLexGrammarTable[kRoomLegendGIF].numArgs = 1;
		kLexGrammarTable[kRoomLegendGIF].keepDuringReload = true;

		kLexGrammarTable[kRoomIRPassThru].textKey = "ROOM-IR-PASSTHRU-ON";
		kLexGrammarTable[kRoomIRPassThru].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomIRPassThru].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomIRPassThru].isMandatory = true;
		kLexGrammarTable[kRoomIRPassThru].isRoomSpecific = true;
		kLexGrammarTable[kRoomIRPassThru].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomIRPassThru].numArgs = 1;
		kLexGrammarTable[kRoomIRPassThru].keepDuringReload = true;

		// A single-quoted subscript with a double-quoted text value.
		kLexGrammarTable[kDriverRevisionText].textKey = "DOC-REV-USER-MESSAGE";
		kLexGrammarTable[kDriverRevisionText].subscriptValues = kSubscriptSingleQuoted;
		kLexGrammarTable[kDriverRevisionText].expectType = kGrammarDoubleQuote;
		kLexGrammarTable[kDriverRevisionText].isMandatory = false;
		kLexGrammarTable[kDriverRevisionText].isRoomSpecific = false;
		kLexGrammarTable[kDriverRevisionText].numArgs = 1;

		kLexGrammarTable[kPowerPollInWarmup].textKey = "POWER-POLL-DURING-WARMUP";
		kLexGrammarTable[kPowerPollInWarmup].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollInWarmup].expectType = kGrammarBoolean;
		kLexGrammarTable[kPowerPollInWarmup].isMandatory = true;
		kLexGrammarTable[kPowerPollInWarmup].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollInWarmup].defaultValue = new Boolean(false);
		kLexGrammarTable[kPowerPollInWarmup].numArgs = 1;

		kLexGrammarTable[kPowerPollInlockout].textKey = "POWER-POLL-DURING-LOCKOUT";
		kLexGrammarTable[kPowerPollInlockout].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPowerPollInlockout].expectType = kGrammarBoolean;
		kLexGrammarTable[kPowerPollInlockout].isMandatory = true;
		kLexGrammarTable[kPowerPollInlockout].isRoomSpecific = false;
		kLexGrammarTable[kPowerPollInlockout].defaultValue = new Boolean(false);
		kLexGrammarTable[kPowerPollInlockout].numArgs = 1;

		kLexGrammarTable[kRoomShutdownTmr].textKey = "ROOM-INACT-SHUTDOWN-TIMER";
		kLexGrammarTable[kRoomShutdownTmr].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomShutdownTmr].expectType = kGrammarTime;
		kLexGrammarTable[kRoomShutdownTmr].isMandatory = true;
		kLexGrammarTable[kRoomShutdownTmr].isRoomSpecific = true;
		// A Long because the default, 7200000000, is beyond int range; like the other defaults it
		// is stored as its decimal text.
		kLexGrammarTable[kRoomShutdownTmr].defaultValue = new Long(7200000000L);
		kLexGrammarTable[kRoomShutdownTmr].numArgs = 1;
		kLexGrammarTable[kRoomShutdownTmr].keepDuringReload = true;

		kLexGrammarTable[kRoomUseShutdownTmr].textKey = "ROOM-USE-INACT-SHUTDOWN-TIMER";
		kLexGrammarTable[kRoomUseShutdownTmr].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomUseShutdownTmr].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomUseShutdownTmr].isMandatory = true;
		kLexGrammarTable[kRoomUseShutdownTmr].isRoomSpecific = true;
		kLexGrammarTable[kRoomUseShutdownTmr].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomUseShutdownTmr].numArgs = 1;
		kLexGrammarTable[kRoomUseShutdownTmr].keepDuringReload = true;

		kLexGrammarTable[kPassiveMode].textKey = "PASSIVE-MODE";
		kLexGrammarTable[kPassiveMode].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kPassiveMode].expectType = kGrammarBoolean;
		kLexGrammarTable[kPassiveMode].isMandatory = false;
		kLexGrammarTable[kPassiveMode].isRoomSpecific = false;
		kLexGrammarTable[kPassiveMode].defaultValue = new Boolean(false);
		kLexGrammarTable[kPassiveMode].numArgs = 1;

		// Mandatory, with no default of its own; isDriverValid fills it from the first
		// DEFAULT-LOCKOUT value when missing.
		kLexGrammarTable[kRoomLockoutTime].textKey = "ROOM-PROJ-LOCKOUT";
		kLexGrammarTable[kRoomLockoutTime].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomLockoutTime].expectType = kGrammarTime;
		kLexGrammarTable[kRoomLockoutTime].isMandatory = true;
		kLexGrammarTable[kRoomLockoutTime].isRoomSpecific = true;
		kLexGrammarTable[kRoomLockoutTime].numArgs = 1;

		kLexGrammarTable[kRoomEnableAuxAudio].textKey = "ROOM-ENABLE-AUX-AUDIO";
		kLexGrammarTable[kRoomEnableAuxAudio].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomEnableAuxAudio].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomEnableAuxAudio].isMandatory = true;
		kLexGrammarTable[kRoomEnableAuxAudio].isRoomSpecific = true;
		kLexGrammarTable[kRoomEnableAuxAudio].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomEnableAuxAudio].numArgs = 1;
		kLexGrammarTable[kRoomEnableAuxAudio].keepDuringReload = true;

		kLexGrammarTable[kRoomStickyHiddenOn].textKey = "ROOM-STICKY-HIDDEN-ON";
		kLexGrammarTable[kRoomStickyHiddenOn].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomStickyHiddenOn].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomStickyHiddenOn].isMandatory = true;
		kLexGrammarTable[kRoomStickyHiddenOn].isRoomSpecific = true;
		kLexGrammarTable[kRoomStickyHiddenOn].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomStickyHiddenOn].numArgs = 1;
		kLexGrammarTable[kRoomStickyHiddenOn].keepDuringReload = true;

		kLexGrammarTable[kRoomCTSAlternateUse].textKey = "ROOM-ALTERNATE-CTS-USE";
		kLexGrammarTable[kRoomCTSAlternateUse].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomCTSAlternateUse].expectType = kGrammarFlags;
		kLexGrammarTable[kRoomCTSAlternateUse].isMandatory = true;
		kLexGrammarTable[kRoomCTSAlternateUse].isRoomSpecific = true;
		// A String default, stored unchanged as the value under key "1".
		kLexGrammarTable[kRoomCTSAlternateUse].defaultValue = "CTS";
		kLexGrammarTable[kRoomCTSAlternateUse].numArgs = 1;
		kLexGrammarTable[kRoomCTSAlternateUse].flagList = ctsAuxUseFlags;
		kLexGrammarTable[kRoomCTSAlternateUse].keepDuringReload = true;

		kLexGrammarTable[kRoomUsePowerOnVol].textKey = "ROOM-USE-POWER-ON-VOL";
		kLexGrammarTable[kRoomUsePowerOnVol].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomUsePowerOnVol].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomUsePowerOnVol].isMandatory = true;
		kLexGrammarTable[kRoomUsePowerOnVol].isRoomSpecific = true;
		kLexGrammarTable[kRoomUsePowerOnVol].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomUsePowerOnVol].numArgs = 1;
		kLexGrammarTable[kRoomUsePowerOnVol].keepDuringReload = true;

		kLexGrammarTable[kRoomUsePowerOnSelection].textKey = "ROOM-USE-POWER-ON-SELECTION";
		kLexGrammarTable[kRoomUsePowerOnSelection].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomUsePowerOnSelection].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomUsePowerOnSelection].isMandatory = true;
		kLexGrammarTable[kRoomUsePowerOnSelection].isRoomSpecific = true;
		kLexGrammarTable[kRoomUsePowerOnSelection].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomUsePowerOnSelection].numArgs = 1;
		kLexGrammarTable[kRoomUsePowerOnSelection].keepDuringReload = true;

		kLexGrammarTable[kRoomPowerOnSelection].textKey = "ROOM-POWER-ON-SELECTION";
		kLexGrammarTable[kRoomPowerOnSelection].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomPowerOnSelection].expectType = kGrammarByte;
		kLexGrammarTable[kRoomPowerOnSelection].isMandatory = true;
		kLexGrammarTable[kRoomPowerOnSelection].isRoomSpecific = true;
		// Default selection 1, allowed range 0 to 8.
		kLexGrammarTable[kRoomPowerOnSelection].defaultValue = new Integer(1);
		kLexGrammarTable[kRoomPowerOnSelection].numArgs = 1;
		kLexGrammarTable[kRoomPowerOnSelection].minMaxArray = new int[][] { new int[1], {8} };
		kLexGrammarTable[kRoomPowerOnSelection].keepDuringReload = true;

		kLexGrammarTable[kDriverFWRequired].textKey = "REQUIRES-FW-VERSION";
		kLexGrammarTable[kDriverFWRequired].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kDriverFWRequired].expectType = kGrammarByte;
		kLexGrammarTable[kDriverFWRequired].isMandatory = false;
		kLexGrammarTable[kDriverFWRequired].isRoomSpecific = false;
		// Two byte arguments, each 0 to 255.
		kLexGrammarTable[kDriverFWRequired].numArgs = 2;
		kLexGrammarTable[kDriverFWRequired].minMaxArray = new int[][] { new int[2], {255, 255} };

		kLexGrammarTable[kRoomOffPressHold].textKey = "ROOM-USE-OFF-PRESS-HOLD";
		kLexGrammarTable[kRoomOffPressHold].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kRoomOffPressHold].expectType = kGrammarBoolean;
		kLexGrammarTable[kRoomOffPressHold].isMandatory = false;
		kLexGrammarTable[kRoomOffPressHold].isRoomSpecific = true;
		kLexGrammarTable[kRoomOffPressHold].defaultValue = new Boolean(false);
		kLexGrammarTable[kRoomOffPressHold].numArgs = 1;
		kLexGrammarTable[kRoomOffPressHold].keepDuringReload = true;

		kLexGrammarTable[kDocAppnotePdfName].textKey = "DOC-APPNOTE-PDF-NAME";
		kLexGrammarTable[kDocAppnotePdfName].subscriptValues = kSubscriptNone;
		kLexGrammarTable[kDocAppnotePdfName].expectType = kGrammarSingleQuote;
		kLexGrammarTable[kDocAppnotePdfName].isMandatory = false;
		kLexGrammarTable[kDocAppnotePdfName].isRoomSpecific = false;
		kLexGrammarTable[kDocAppnotePdfName].numArgs = 1;
    }
				
 /************************************************************************
 *                        PUBLIC METHODS                                  *
 ************************************************************************/


   /**
    * Constructor.
    */
   public ParseProjectorDriver()
   {      
        super();
   } 
	
	/** 
   * Return the driver values object
   */      
  public KeyValueClass[] getDriverValues()
  {
 	// The live array, not a copy: changes made through it change this parser's results, and its
 	// contents are complete only after isDriverValid has run.
 	return fDriverVal;
  } 		
   	    
   /**
    * Call this method to validate the driver object after the parse is complete.
    */
   public int isDriverValid()
   {
  	  // Starts as none and is raised to the format error code, or at the end to the parse error
  	  // code.
  	  int returnCode = kMemDbErrNone;
  	  
  	  // Validate that the file is in a format that can be parsed
  	if (fDriverVal[kProjFileFmt] == null)
  	{
  		// A missing format statement is a format error, and since the keyword is mandatory without
  		// a default the mandatory check below reports it too.
  		parserDebug(kParseError,"Can't find driver file format statement.");
		returnCode = kMemDbErrDriverFormatError;
	}
  	else
  	{
  			int formatType = 0;
  			// The format is the first value of the keyword, read back as text and parsed as an
  			// int.
  			Object value = fDriverVal[kProjFileFmt].getValueAtIndex(0);
  			
  			if (value != null)
  			{
  				try 
  				{
  					// A value that is null or not a number leaves formatType at 0, which fails the
  					// range check below, so a non-numeric format is reported twice: once here and
  					// once as unrecognized.
  					formatType = Integer.parseInt(value.toString());
				}
				catch (NumberFormatException e)
  				{
  					parserDebug(kParseError,"NumberFormatException caught parsing formatType = " + value.toString() );
  				}
  			}
  			
  			// Only formats 1 and 2 are accepted, the same bounds as the grammar entry.
  			if ( (formatType < 1) || (formatType > 2) )
  			{
  				parserDebug(kParseError,"Driver format is unrecognized.");
  				returnCode = kMemDbErrDriverFormatError;
  			}
		}
		
	      // Check for situation where power poll lockout was not found.
	      // It is an optional keyword, so instead of triggering error in
	      // isDriverValid(), assign it the same value as kDefaultLockout
  	 	if (fDriverVal[kPowerPollLockout] == null)
		{
			// The slot receives the same KeyValueClass object as DEFAULT-LOCKOUT, so both keywords
			// read the same pairs afterwards. If DEFAULT-LOCKOUT is missing too, the slot stays
			// null although the message is still logged.
			fDriverVal[kPowerPollLockout] = fDriverVal[kDefaultLockout];
					
			parserDebug(kParseInfo, "Defaulted '" + kLexGrammarTable[kPowerPollLockout].textKey + "' to '" + kLexGrammarTable[kDefaultLockout].textKey + "'");
		}
  	 	
  	 	// If the AF-VP settings weren't found, default each of the 5 entries to 0, 6, 6
  	 	if (fDriverVal[kRoomAFVPsettings] == null)
  	 	{
			// Builds subscripts "1" to "5", each a tuple keyed "1", "2" and "3" with the text
			// values 0, 6 and 6, all inside the limits of ROOM-AFVP-GBT.
			fDriverVal[kRoomAFVPsettings] = new KeyValueClass();
			
			for (int i=1; i<=5; i++)
			{
				KeyValueClass tuple = new KeyValueClass();
				tuple.addPair("1", "0");
				tuple.addPair("2", "6");
				tuple.addPair("3", "6");
				
				fDriverVal[kRoomAFVPsettings].addPair(new Integer(i).toString(), tuple);
			}
		}
		
		// Make sure 'None' and 'Sensor' are among the power sense options
		if (fDriverVal[kPowerSenseOpt] == null)
  	 	{
  	 		// With no options at all the list starts as None alone; the Sensor step below then
  	 		// appends Sensor as "2".
  	 		fDriverVal[kPowerSenseOpt] = new KeyValueClass();
  	 				
  	 		fDriverVal[kPowerSenseOpt].addPair("1", "None");
  	 		parserDebug(kParseInfo, "Added 'None' to '" + kLexGrammarTable[kPowerSenseOpt].textKey + "'");
  	 	}
  	 	else if (! flagExists("None", fDriverVal[kPowerSenseOpt]) )
  	 	{
  	 		// New keys continue the 1-based numbering from the current size. Example: options
  	 		// {"1": "RS232Poll"} gain "2": "None" here and "3": "Sensor" in the next step.
  	 		int pairs = fDriverVal[kPowerSenseOpt].getKeyValuePairs().size();
  	 		fDriverVal[kPowerSenseOpt].addPair(new Integer(pairs + 1).toString(), "None");
  	 		parserDebug(kParseInfo, "Added 'None' to '" + kLexGrammarTable[kPowerSenseOpt].textKey + "'");
  	 	}
		
  	 	if (fDriverVal[kPowerSenseOpt] == null)
  	 	{
  	 		fDriverVal[kPowerSenseOpt] = new KeyValueClass();
  	 				
  	 		fDriverVal[kPowerSenseOpt].addPair("1", "Sensor");
  	 		parserDebug(kParseInfo, "Added 'Sensor' to '" + kLexGrammarTable[kPowerSenseOpt].textKey + "'");
  	 	}
  	 	else if (! flagExists("Sensor", fDriverVal[kPowerSenseOpt]) )
  	 	{
  	 		// Sensor is appended after None, so added defaults always end the list in that order.
  	 		int pairs = fDriverVal[kPowerSenseOpt].getKeyValuePairs().size();
  	 		fDriverVal[kPowerSenseOpt].addPair(new Integer(pairs + 1).toString(), "Sensor");
  	 		parserDebug(kParseInfo, "Added 'Sensor' to '" + kLexGrammarTable[kPowerSenseOpt].textKey + "'");
  	 	}
  	 		
  	 	// If the room power sense selection was not found, assign it the first
  	 	// global power sense option, if the global options are defined.
  	 	if ( (fDriverVal[kRoomPowerSenseOptSelected] == null) && (fDriverVal[kPowerSenseOpt] != null) )
		{
  	 		// The room selection takes the first global option. Example: a file with no power
  	 		// sense lines ends with options None, Sensor and a room selection of None.
  	 		fDriverVal[kRoomPowerSenseOptSelected] = new KeyValueClass();
  	 		fDriverVal[kRoomPowerSenseOptSelected].addPair("1", fDriverVal[kPowerSenseOpt].getValueAtIndex(0));
  	 	}
  	 	
  	 	// Now assign kRoomIRWiringOptSelected (room override wiring options string) using the global
  	 	// kIRWiringOptions string if not defined at the room level 
		 if ( (fDriverVal[kRoomIRWiringOptSelected] == null) && (fDriverVal[kIRWiringOptions] != null) )
		{
  	 		fDriverVal[kRoomIRWiringOptSelected] = new KeyValueClass();
  	 		// Example: global options Wired-Serial, IR-Emitter give the room Wired-Serial.
  	 		fDriverVal[kRoomIRWiringOptSelected].addPair("1", fDriverVal[kIRWiringOptions].getValueAtIndex(0));
  	 	}
  	 	
  	 	// Now add the default relay settings
  	 	if (fDriverVal[kRoomRelay] == null)
  	 	{
  	 		// Seven default relays keyed "1" to "7", each a tuple with the close duration under
  	 		// "1" and the trigger under "2": relay 1 maintained on On, relays 2 and 3 400ms pulses
  	 		// on On and Off, relays 4 to 7 maintained on Selection1 to Selection4.
  	 		fDriverVal[kRoomRelay] = new KeyValueClass();
  	 		
  	 		// For each of 7 relay assignments:
	 		//  <relay index>,	<close duration/maintained>,		<trigger state>
	 		for (int i=1; i<=7; i++)
  	 		{
  	 			KeyValueClass tuple = new KeyValueClass();
  	 			
  	 			switch(i)
  	 			{
  	 				case 1:
  	 				{	 					  	 					
  	 					tuple.addPair("1", kRelayCloseMaintained);
  	 					tuple.addPair("2", kRelayTrigOn);
  	 					
  	 					break;
  	 				}
  	 				case 2:
  	 				{
  	 					tuple.addPair("1", kRelayCloseMom4);
  	 					tuple.addPair("2", kRelayTrigOn); 
  	 					 	 					
  	 					break;
  	 				}
  	 				case 3:
  	 				{
  	 					tuple.addPair("1", kRelayCloseMom4);
  	 					tuple.addPair("2", kRelayTrigOff);
  	 					
  	 					break;
  	 				}
  	 				case 4:
  	 				{
  	 					tuple.addPair("1", kRelayCloseMaintained);
  	 					tuple.addPair("2", kRelayTrigSel1);
  	 					
  	 					break;
  	 				}
  	 				case 5:
  	 				{
  	 					tuple.addPair("1", kRelayCloseMaintained);
  	 					tuple.addPair("2", kRelayTrigSel2);
  	 					
  	 					break;
  	 				}
  	 				case 6:
  	 				{
  	 					tuple.addPair("1", kRelayCloseMaintained);
  	 					tuple.addPair("2", kRelayTrigSel3);
  	 					
  	 					break;
  	 				}
  	 				case 7:
  	 				{
  	 					tuple.addPair("1", kRelayCloseMaintained);
  	 					tuple.addPair("2", kRelayTrigSel4);
  	 					
  	 					break;
  	 				}
  	 				default:
  	 				{
  	 					break;
  	 				}
  	 			}
  	 			
  	 			fDriverVal[kRoomRelay].addPair(new Integer(i).toString(), tuple);
  	 		}
  	 	}
  	 		
  	 	// If there are no room selection assignments but there are default
  	 	// selection assignments, copy the defaults to the room level
  	 	if (fDriverVal[kRoomSelection] == null)
  	 	{
  	 		if (fDriverVal[kDefaultSelection] != null)
  	 	 	{
  	 	 		// The room keyword gets a new KeyValueClass, and each default pair is passed to
  	 	 		// addPair with the same key and value, in the same order.
  	 	 		fDriverVal[kRoomSelection] = new KeyValueClass();
  	 	 		
  	 	 		Vector pairs = fDriverVal[kDefaultSelection].getKeyValuePairs();
  	 	 		
  	 	 		for (int i=0; i < pairs.size(); i++)
  	 	 		{
  	 	 			KeyValuePair pair = (KeyValuePair)pairs.elementAt(i);
  	 	 			
  	 	 			fDriverVal[kRoomSelection].addPair(pair.key, pair.value);
				}
	 		}
  	 	}
  	 	
  	 	// Likewise copy the default hidden function assignments to the room level
  	 	if (fDriverVal[kRoomHidFunct] == null)
  	 	{
  	 		if (fDriverVal[kDefaultHidFunct] != null)
  	 	 	{
  	 	 		// Same copy as for the selection keyword, from the default hidden assignments.
  	 	 		fDriverVal[kRoomHidFunct] = new KeyValueClass();
  	 	 		
  	 	 		Vector pairs = fDriverVal[kDefaultHidFunct].getKeyValuePairs();
  	 	 		
  	 	 		for (int i=0; i < pairs.size(); i++)
  	 	 		{
  	 	 			KeyValuePair pair = (KeyValuePair)pairs.elementAt(i);
  	 	 			
  	 	 			fDriverVal[kRoomHidFunct].addPair(pair.key, pair.value);
				}
	 		}
  	 	}
  	 	
  	 	// If there is no room lockout, default it to the project default 
  	 	if (fDriverVal[kRoomLockoutTime] == null)
  	 	{
  	 		if (fDriverVal[kDefaultLockout] != null)
  	 	 	{
  	 	 		// Only the value of the first DEFAULT-LOCKOUT pair is copied, under key "1".
  	 	 		fDriverVal[kRoomLockoutTime] = new KeyValueClass();
  	 	 		
  					// Copy the first default value to the room lockout
  	 	 		Vector pairs = fDriverVal[kDefaultLockout].getKeyValuePairs();
  	 	 		
  	 	 		KeyValuePair pair = (KeyValuePair)pairs.elementAt(0);
  	 	 			
  	 	 		fDriverVal[kRoomLockoutTime].addPair("1", pair.value);
	 		}
  	 	}
  	 	
  	 	// Apply the default value of every keyword that was not found
  	 	for (int i=0; i<kLexGrammarTable.length; i++)
  	 	{
  	 		// This runs after the specific defaults above and before the mandatory check, so a
  	 		// mandatory keyword that has a defaultValue is never reported as missing. Each default
  	 		// is stored under key "1" as text, the form a parsed value has and its readers expect.
  	 		if ( (fDriverVal[i] == null) && (kLexGrammarTable[i].defaultValue != null) )
  	 		{
  	 			fDriverVal[i] = new KeyValueClass();
  	 			fDriverVal[i].addPair("1", kLexGrammarTable[i].defaultValue.toString());
  	 			parserDebug(kParseInfo, "Keyword '" + kLexGrammarTable[i].textKey + "' defaulted to '" + kLexGrammarTable[i].defaultValue.toString() + "'");
  	 		}
  	 	}
  	 	 		 		 		 		 		 		 			 		 		 		 	 
		 // Now validate that mandatory keywords are present and, if there
	     // are subscripts, look for specific subscripts that must be present.
  	 	 for (int i=0; i<kLexGrammarTable.length; i++)
  	 	 {
  	 		 // A missing mandatory keyword is reported here. For one that is present, only
  	 		 // enumerated subscripts get a further check for required names; other subscript kinds
  	 		 // are not checked.
  	 		 if (kLexGrammarTable[i].isMandatory)
	    	 {
	    		 if (fDriverVal[i] == null)
	    		 {
	    			 parserDebug(kParseError,"Mandatory keyword '" + kLexGrammarTable[i].textKey + "' was not found");
	    		 }
	    		 else // the keyword was found, validate the existence of all subscripts that are required
				 {
	    		 	// For subscript 3, we have to do an additional step.  The second element is an array of Booleans
		  		 	// and we check only those that are true to make sure they are loaded into the KeyValueClass
	    		 	if (kLexGrammarTable[i].subscriptValues == kSubscriptEnumerated)
	    		 	{
	    		 		Vector subscriptCollection = kLexGrammarTable[i].subscriptValuesArray;
	    		 		
	    		 		// The collection must be exactly a String array then a Boolean array of
	    		 		// equal length; any other shape is a program error and this keyword's
	    		 		// subscripts go unchecked instead of failing the file.
	    		 		if (subscriptCollection.size() != 2)
				 		{
							parserDebug(kProgramError,"Invalid size for subscript values collection: " + subscriptCollection.size());
							continue;
				 		}
						
						if (! (subscriptCollection.elementAt(0) instanceof String[]))
				 		{
							parserDebug(kProgramError,"Invalid format for subscript values collection.  First element must be a String array.");
							continue;
				 		}
						
				 		String[] indexes; 
				 		indexes = (String[]) subscriptCollection.elementAt(0); 
				 		
				 		if (! (subscriptCollection.elementAt(1) instanceof Boolean[]))
				 		{
							parserDebug(kProgramError,"Invalid format for subscript values collection.  Second element must be a Boolean array.");
							continue;
				 		}
				 		
				 		Boolean[] requiredFlags; 
				 		requiredFlags = (Boolean[]) subscriptCollection.elementAt(1);
				 		
				 		// Check to be sure we have the same number of items in each array
				 		if (indexes.length != requiredFlags.length)
				 		{
				 			parserDebug(kProgramError,"Lengths of index and flag arrays differ in subscript values collection");
				 			continue;
				 		}
				 		
				 		for (int index=0; index<indexes.length; index++)
				 		{
				 			// If the flag is 'true' then we check to be sure that
				 			// the index value represents a subscript that has been
				 			// loaded in the Vector
				 			if (requiredFlags[index])
				 			{
				 				// getIndex is negative when no pair has that key. Example: a
				 				// DEFAULT-CORE-FUNCT without an ON entry is reported as
				 				// DEFAULT-CORE-FUNCT[ON].
				 				if ( fDriverVal[i].getIndex(indexes[index]) < 0 )
				 				{
				 					parserDebug(kParseError,"Mandatory keyword '" + kLexGrammarTable[i].textKey + "[" + indexes[index] + "]' was not found.");
				 				}
							}
						}
	    		 	}
				 }
    	 	}
  	 	}
  	 	
  	 	// Now be sure that any keywords with expect type 4 (key array) contain
  	 	// only index references that are defined in the IR or RS232 code tables
  	 	for (int i=0; i<kLexGrammarTable.length; i++)
  	 	{
  	 		// The hidden function assignments are not checked here
  	 		if ( (fDriverVal[i] != null) && (i != kRoomHidFunct) && (i != kDefaultHidFunct) )
  	 		{
  	 			// This applies to DEFAULT-CORE-FUNCT, DEFAULT-SELECTION and ROOM-SELECTION, the
  	 			// expectType 4 entries not excluded above. Each non-empty value must name a key in
  	 			// the IR or the RS232 code table. A table that was not parsed holds no key; its
  	 			// keyword is reported missing above.
  	 			if (kLexGrammarTable[i].expectType == kGrammarCodeKey)
  	 			{
					int index=0;
			        Vector pairs = fDriverVal[i].getKeyValuePairs();
						
	    	        while (index < pairs.size())
				    {
    		      		KeyValuePair pair = (KeyValuePair)pairs.elementAt(index);
  		        		// Null and empty values are skipped, so an assignment left blank passes.
  		        		String value = null;
  		        		Object valueObject = pair.value;
  		        		if (valueObject != null)
  			        		value = valueObject.toString(); 
  		        		
  		        		if ( (value != null) && (value.length() > 0) )
  		        		{
  		        			// An error only when the name is in neither table; a table that is
  		        			// missing counts as not containing the name.
  		        			if ( ((fDriverVal[kIRCodes] == null) || (fDriverVal[kIRCodes].getIndex(value) < 0)) &&
  		        				 ((fDriverVal[kRSCodes] == null) || (fDriverVal[kRSCodes].getIndex(value) < 0)) )
  		        			{
  		        				parserDebug(kParseError,"Undefined index '" + value + "' in keyword '" + kLexGrammarTable[i].textKey + "'");
  		        			}
	    		        }
	    		        index++;
    		        }
    		    }
    		}
    	}
  	 		
  	 	// Next, check the IR code flags for use of the REPEAT/PREFIX/SUFFIX codes
  	 	boolean[] anyUsingOptCoreFunct = new boolean[3];
		// With no IR table the scan runs over an empty vector and does nothing.
		Vector codeTableMembers = (fDriverVal[kIRCodes] != null) ? fDriverVal[kIRCodes].getKeyValuePairs() : new Vector();
  	 	
		for (int i=0; i<codeTableMembers.size(); i++)
		{
  		    KeyValuePair codeTableMember = (KeyValuePair) codeTableMembers.elementAt(i);
  		    // Each IR code holds its code and its flags as pairs keyed by flag name
  		    Vector memberFlags = ((KeyValueClass) codeTableMember.value).getKeyValuePairs();
  		    
  		    String memberFlagValue = null;
  		  
  		    for (int j=0; j<memberFlags.size(); j++)
  		    {
  		 	    // Flags are read from the pair keys; only a CONTINUE pair's value is used, as the
  		 	    // name of the code to continue to.
  		 	    memberFlagValue = ((KeyValuePair) memberFlags.elementAt(j)).key;
						
			    String codeRef = null;
			    if ("CONTINUE".equals(memberFlagValue))
  			    {
			 	    codeRef = (String) ((KeyValuePair) memberFlags.elementAt(j)).value;			
  			    }
  			    
  			    // The flags are or-ed across every pair of every code, so one code with a
  			    // USEREPEAT pair is enough to set index 0.
  			    boolean codeTableUseRepeat = "USEREPEAT".equals(memberFlagValue);
  			    boolean codeTableUsePrefix = "USEPREFIX".equals(memberFlagValue);
			 	boolean codeTableUseSuffix = "USESUFFIX".equals(memberFlagValue);
  			    
  			    // Indexes 0, 1 and 2 are REPEAT, PREFIX and SUFFIX
  			    anyUsingOptCoreFunct[0] = anyUsingOptCoreFunct[0] || codeTableUseRepeat;
  			    anyUsingOptCoreFunct[1] = anyUsingOptCoreFunct[1] || codeTableUsePrefix;
  			    anyUsingOptCoreFunct[2] = anyUsingOptCoreFunct[2] || codeTableUseSuffix;
			    
			    // Be sure the continuation code name is a defined code reference within the IR list
			 	if ( (codeRef != null) && (codeRef.length() > 0) )
				{
			 		// Continuation targets are looked up only in the IR table, since this loop
			 		// walks IR codes; a name found only among RS232 codes is reported.
			 		if (fDriverVal[kIRCodes].getIndex(codeRef) < 0)
			 		{
			 			parserDebug(kParseError,"Undefined index '" + codeRef + "' in code '" + codeTableMember.key + "'");
			 		}
				}
  		     }
  	 	} 
  	 	
	    // Same order as anyUsingOptCoreFunct, so subscript[i] matches flag i.
	    String[] subscript =  {"REPEAT", "PREFIX", "SUFFIX"};
	        	
		if ( anyUsingOptCoreFunct[0] || 
			 anyUsingOptCoreFunct[1] ||
			 anyUsingOptCoreFunct[2] )
		{
			// A warning only, so using these codes does not by itself stop the post-processing
			// below.
			parserDebug(kParseWarning,"PREFIX, SUFFIX, and REPEAT codes are deprecated and should probably not be used");
		}
		for (int i=0; i<subscript.length; i++)
	 	{
	 	 		// With no DEFAULT-CORE-FUNCT nothing is checked here; the missing keyword was
	 	 		// already reported by the mandatory check.
	 	 		if (fDriverVal[kDefaultCoreFunct] != null)	 		 		
	 	  	 	{  
					String coreFunctionValue = (String)fDriverVal[kDefaultCoreFunct].getValue(subscript[i]);
					Object value = null;
					// The assigned name must be a key of the IR table; an RS232 code name leaves
					// value null and leads to the error below.
					if ( (coreFunctionValue != null) && (fDriverVal[kIRCodes] != null) )
	  	    	 	{
	  	    	 		value = fDriverVal[kIRCodes].getValue(coreFunctionValue);        	 		 
	  	    	 	}	    	 
	  	    	 	
	  	    	 	if (coreFunctionValue == null)
	  	    	 	{
		        	 	// An unassigned subscript is an error only when some IR code uses the
		        	 	// matching flag. Example: a code with USEREPEAT and no
		        	 	// DEFAULT-CORE-FUNCT[REPEAT] is reported.
		        	 	if (anyUsingOptCoreFunct[i])
		        	 	{
			        	 	parserDebug(kParseError,"'" + kLexGrammarTable[kDefaultCoreFunct].textKey + "[" + subscript[i] + "]' is used and was not found");
		        	 	}
		         	}
					else if (value == null)
		         	{		            		    
		         		parserDebug(kParseError,"'" + kLexGrammarTable[kDefaultCoreFunct].textKey + "[" + subscript[i] + "]' must be an IR code");
			        }
		    	}
		}
		
		// Be sure that code references in the hidden and selection code assignment blocks are defined as either
		// hidden or selection function codes
		int[] functions = { kDefaultHidFunct, kRoomHidFunct, kDefaultSelection, kRoomSelection };
		for (int i=0; i<functions.length; i++)
		{
			// Selection keywords require IS-SELECTION and the hidden keywords IS-HIDDEN.
			String flag = "IS-SELECTION";
			if ( (functions[i] == kDefaultHidFunct) || (functions[i] == kRoomHidFunct) )
			{
				flag = "IS-HIDDEN";
			}
			
			if (fDriverVal[functions[i]] != null)
  	 		{
  	 			int index=0;
			    Vector pairs = fDriverVal[functions[i]].getKeyValuePairs();
						
	            while (index < pairs.size())
		        {
	            	KeyValuePair pair = (KeyValuePair)pairs.elementAt(index);
  	        		String value = null;
  	        		Object valueObject = pair.value;
  	        		if (valueObject != null)
  	        			value = valueObject.toString(); 
  	        		
  	        		if ( (value != null) && (value.length() > 0) )
  	        		{
     	        		// Only IR codes are inspected; a name found only in the RS232 table is
     	        		// left as it is.
     	        		if ( (fDriverVal[kIRCodes] != null) && (fDriverVal[kIRCodes].getIndex(value) >= 0) )
     	        		{
     	        			// Both branches add the missing flag as a Boolean true pair with a
     	        			// warning, which makes deleteUnusedCodes keep the code later on. Codes
     	        			// already flagged and empty values are left alone.
     	        			if ( (((KeyValueClass)fDriverVal[kIRCodes].getValue(value)).getIndex(flag) < 0) && 
     	        				 ( (functions[i] == kDefaultHidFunct) || (functions[i] == kRoomHidFunct) ) )
     	        			{
     	        				parserDebug(kParseWarning,"'" + value + "' is not defined as a '" + flag + "' function.  It will be added.");
			            		KeyValueClass tuple = (KeyValueClass)fDriverVal[kIRCodes].getValue(value);
			            		tuple.addPair(flag, new Boolean(true));
     	        			}
     	        			else if ( (((KeyValueClass)fDriverVal[kIRCodes].getValue(value)).getIndex(flag) < 0) &&
     	        					  ( (functions[i] == kDefaultSelection) || (functions[i] == kRoomSelection) ) )
     	        			{
     	        				parserDebug(kParseWarning,"'" + value + "' is not defined as a '" + flag + "' function.  It will be added.");
			            		KeyValueClass tuple = (KeyValueClass)fDriverVal[kIRCodes].getValue(value);
			            		tuple.addPair(flag, new Boolean(true));
     	        			}
     	        		}
 	        		}
		            index++;
    		   }
			}
		}

		// Runs only when both delays are present. Each is read from its first value and parsed as
		// a double, with -1 marking a value that could not be read, which skips the comparison.
		if ( (fDriverVal[kWarmUpDelay] != null) && (fDriverVal[kPowerOnDelay] != null) )
		{
	  		double warmUpDelay = -1;
	  		String warmUpDelayString = null;
	  		Object warmUpDelayObj = fDriverVal[kWarmUpDelay].getValueAtIndex(0);
	  			
	  		if (warmUpDelayObj != null)
	  		{
	  			warmUpDelayString = warmUpDelayObj.toString();
	  		}
	  			
	  		if (warmUpDelayString != null)
	  		{
	  			try 
	  			{
	  				warmUpDelay = Double.parseDouble(warmUpDelayString);
				}
				catch (NumberFormatException e)
	  			{
	  					parserDebug(kParseError,"NumberFormatException caught parsing warmUpDelay = " + warmUpDelayString );
	  					warmUpDelay = -1;
	  			}
	  		}
	  			
	  		double powerUpDelay = -1;
	  		String powerUpDelayString = null;
	  		Object powerUpDelayObj = fDriverVal[kPowerOnDelay].getValueAtIndex(0);
	  			
	  		if (powerUpDelayObj != null)
	  		{
	  			powerUpDelayString = powerUpDelayObj.toString();
	  		}
	  			
	  		if (powerUpDelayString != null)
	  		{
	  			try 
	  			{
	  				powerUpDelay = Double.parseDouble(powerUpDelayString);
				}
				catch (NumberFormatException e)
	  			{
	  					parserDebug(kParseError,"NumberFormatException caught parsing powerUpDelay = " + powerUpDelayString );
	  					powerUpDelay = -1;
	  			}
	  		}
	  			
	  		if ( (warmUpDelay >= 0) && (powerUpDelay >= 0) )
	  		{
	  			// Example: WARM-UP-DELAY 5 with POWER-ON-DELAY 10 is an error, while equal values
	  			// pass.
	  			if (warmUpDelay < powerUpDelay)
	  			{
	  				parserDebug(kParseError,"Warmup delay is less than power up delay.");		
	  			}
	  		}	
		}
  	 		    	
	    // Runs only when no parse error has been counted. Order matters: continuations are copied
	    // into the codes that refer to them before deleteUnusedCodes can remove a code used only
	    // as a continuation target, and the IR rewrite comes last so appended lexemes and coda
	    // markers are converted with the rest.
	    if (fParseErrors == 0)	
	    {
	    	// No errors were detected during the parse and basic validation
	        // so it is now safe to resolve any code table continuations
	    	dereferenceContinuations();
	    	
	    	// Delete any codes that are neither used as a core function nor
	    	// flagged as a Selection or Hidden function code
	    	deleteUnusedCodes();
			
			// Convert the IR codes to NRC1142 format and prepare the delay table
			rewriteIRCodes();
		}
      	
      	// The summary is printed whether or not the format check passed; the counts come from the
      	// inherited fParseErrors and fParseWarnings.
      	parserDebug(kSummaryInfo,"");
      	parserDebug(kSummaryInfo,"Parse complete.");	
		parserDebug(kSummaryInfo,"\t" + fParseErrors + " errors.");	
		parserDebug(kSummaryInfo,"\t" + fParseWarnings + " warnings.");
		
		// A format error keeps its own code; the generic parse error code is used only when
		// nothing else was set.
		if ( (fParseErrors > 0) && (returnCode == kMemDbErrNone) )
			returnCode = kMemDbErrParsingDriverFile;
	
 	  return returnCode;      
   } 
	
  /**
	* Call this method to parse a projector driver file into the driver values.
	* Returns false if the file does not have the projector driver extension
	* or if the parse fails.
	*/
	public boolean readAndParsePrjdrvFile(String filename)
	{	    	
		// A case-sensitive suffix match on the name as given. On a mismatch the message goes to
		// standard error and nothing is parsed, so fDriverVal keeps whatever it held.
		if (filename.endsWith(fFSdb.kProjDriverExt) == false)
		{
			System.err.println("readAndParsePrjdrvFile: File must be in "+fFSdb.kProjDriverExt+" format in order to be parsed by this method.");		            		    		
		    return false;
		}		
    	
		// fileParser receives the lexeme buffer, the shared grammar table and this parser's value
		// array, which it fills in place, plus the CODE-SUBST index. isDriverValid is still needed
		// afterwards for defaults and code processing.
		return fileParser(filename, fCurrentLex, kLexGrammarTable, fDriverVal, true, kCodeSubst);
   }  
	
 /************************************************************************
 *                         PRIVATE METHODS                                *
 ************************************************************************/
 
  /**
    * This method will search a given KeyValueClass object for a String value
    * equal to the flag provided and return true if a match is found.
    */
  private boolean flagExists(String flag, KeyValueClass tuple)
  {
  	boolean found = false;
  	
  	if (flag == null)
  		return found;
  	
  	// Compares the flag with each String value and ignores the keys; values of other types are
  	// skipped, so a flag stored as another type is not found. A null flag returns false at once.
  	Vector pairs = tuple.getKeyValuePairs();
  	for (int i=0; i<pairs.size(); i++)
  	{
  		KeyValuePair kvpair = (KeyValuePair) pairs.elementAt(i);
  		
  		Object value = kvpair.value;
  		if ( value instanceof String )
  		{
  			if (flag.equals(value))
  			{
  				found = true;
  				break;
  			}
  		}
  	}
  	
  	return found;
  }
    
  /**
	* Returns the name of the code that the code at the given index continues to,
	* looking in the given code table, kIRCodes or kRSCodes.
	* If there is no continuation, an empty string ("") is returned.
	*/
  private String getContinuationItem(int table, int index)
  {
   	  // "" means no continuation, and it is also returned for a negative index.
   	  // dereferenceContinuations relies on this to end a chain whose target is not in the table.
   	  // The table must be present.
   	  String continuationItem = "";
   	  
   	  if (index < 0)
   	  {
   	  	return continuationItem;
   	  }
   	  
  	  KeyValueClass codeTable = fDriverVal[table];
   	  
   	  // The code at that table position is its own KeyValueClass; its first CONTINUE pair, if any,
   	  // gives the target name.
   	  KeyValueClass code = (KeyValueClass)codeTable.getValueAtIndex(index);
   	  
   	  if (code != null)
   	  {
   	  		Vector codePairs = code.getKeyValuePairs();
   	  	
   	  		for (int i=0; i<codePairs.size(); i++)
   	  		{
	   	  		KeyValuePair codePair = (KeyValuePair)codePairs.elementAt(i);
     	  	
    	  		if ("CONTINUE".equals(codePair.key))
    	  		{
    	  			// Found matching continuation code
    	  			continuationItem = (String)codePair.value;
        	  		break;
    	  		}
   	  		}
   	  }	
   	  
   	  return continuationItem;
  }

  /**
   * Returns true if the code table entry's KeyValueClass contains a pair
   * whose key equals the given item.
   */
  private boolean isCodeTableItemAtIndex(KeyValuePair kvPair, String item)
  {
  	boolean foundItemAtIndex = false;
  	
  	if (kvPair == null)
  	{
  		System.err.println("isCodeTableItemAtIndex(): Null KeyValuePair object passed.");
  		return foundItemAtIndex;
  	}
  	
  	// An entry whose value is not a KeyValueClass is reported on standard error and treated as
  	// lacking the item.
  	if (!(kvPair.value instanceof KeyValueClass))
  	{
  		System.err.println("isCodeTableItemAtIndex(): KeyValuePair value is not an instance of KeyValueClass as expected.");
  		return foundItemAtIndex;
  	}
  	
  	KeyValueClass kvClass = (KeyValueClass)kvPair.value;
  	
  	if (kvClass == null)
  	{
  		System.err.println("isCodeTableItemAtIndex(): Embedded KeyValueClass is null.");
  		return foundItemAtIndex;
  	}
  	
  	Vector codeTablePairs = kvClass.getKeyValuePairs();
  	for (int i=0; i<codeTablePairs.size(); i++)
  	{
  		KeyValuePair codeTablePair = (KeyValuePair)codeTablePairs.elementAt(i);
  		// Matching is on keys only, so flags such as IS-HIDDEN or INCLUDECONT count whatever value
  		// they hold; item must not be null.
  		if (item.equals(codeTablePair.key))
  		{
  			foundItemAtIndex = true;
  			break;
  		}
  	}
  	
  	return foundItemAtIndex;
  }
  
  /**
   * Removes the IR and RS232 code table entries that are neither referred to
   * by the default core function assignments (other than REPEAT, PREFIX and
   * SUFFIX) nor flagged as Selection or Hidden function codes.
   */
  private void deleteUnusedCodes()
  {
  		KeyValueClass coreFunctClass = fDriverVal[kDefaultCoreFunct];
  		
  		// Without DEFAULT-CORE-FUNCT the method returns before touching either table, so no code
  		// is removed at all.
  		if (coreFunctClass == null)
  			return;  			
  			
  		Vector coreFunctPairs = coreFunctClass.getKeyValuePairs();
  		Vector<Object> coreFunctKeys = new Vector<Object>();
  		
  		for (int i=0; i<coreFunctPairs.size(); i++)
  		{
  			KeyValuePair coreFunctPair = (KeyValuePair)coreFunctPairs.elementAt(i);
  			
  			// Names assigned to REPEAT, PREFIX or SUFFIX are not collected, so a code referred to
  			// only through them is removed unless it carries a selection or hidden flag; POLL and
  			// the other core names do count.
  			if ("REPEAT".equals(coreFunctPair.key))
				continue;
  			else if ("SUFFIX".equals(coreFunctPair.key))
				continue;
  			else if ("PREFIX".equals(coreFunctPair.key))
				continue;
  			else
  			{
	  			coreFunctKeys.addElement(coreFunctPair.value);
  			}
  		}
  		
  		// Check IR codes and see if a match exists in coreFunctKeys
  		KeyValueClass irKeyValueClass = fDriverVal[kIRCodes];
  		
  		int index = 0;
  		// The pairs vector is fetched again on each pass since entries may be deleted
  		Vector irKeyValuePairs = null;
  		
  		if (irKeyValueClass != null)
  		{
			do
			{				
				irKeyValuePairs = irKeyValueClass.getKeyValuePairs();
  		
				KeyValuePair irKeyValuePair = (KeyValuePair)irKeyValuePairs.elementAt(index);
  		
        		boolean keepCode = false;
				
        		if ( (isCodeTableItemAtIndex(irKeyValuePair, "IS-SELECTION")) ||
        			 (isCodeTableItemAtIndex(irKeyValuePair, "IS-HIDDEN")) )
        		{
        			// This is a selection or hidden function code, keep it.
        			keepCode = true;
        		}
        	
        		// Now search for the code referenced in core function definitions
				if (! keepCode)
        		{
					for (int i=0; i<coreFunctKeys.size(); i++)
        	  		{
        	  			String coreFunctValue = (String)coreFunctKeys.elementAt(i);
        	  			// Code names are compared exactly with the collected core function values.
        	  			if (irKeyValuePair.key.equals(coreFunctValue))
        	  			{
        	  				keepCode = true;
      	  					break;				
        	  			}
        	  		}
        		}
  				if (! keepCode)
        		{
        	  		// Deleting shifts the following entries down one place, so index stays put and
        	  		// the next pass sees the entry that followed. Example: codes A kept, B unused,
        	  		// C kept: index 0 keeps A, index 1 deletes B, index 1 then keeps C, and the
        	  		// loop stops at index 2.
        	  		irKeyValueClass.deletePair(index);
        		}
        		else
        		{
  					// Since we didn't delete the element, the element to be checked
  					// in the next pass is one position increased
  					index++;
  				}
			}
  			while (index < irKeyValuePairs.size());
		}
  		
  		// Check RS232 codes and see if a match exists in coreFunctKeys
  		KeyValueClass rs232KeyValueClass = fDriverVal[kRSCodes];
  		
  		index = 0;
  		Vector rs232KeyValuePairs = null;
  		
  		if (rs232KeyValueClass != null)
  		{
			do
			{				
				// The RS232 table is pruned by the same rules and the same index handling as the
				// IR table.
				rs232KeyValuePairs = rs232KeyValueClass.getKeyValuePairs();
  		
				KeyValuePair rs232KeyValuePair = (KeyValuePair)rs232KeyValuePairs.elementAt(index);
  		
        		boolean keepCode = false;
			
        		if ( (isCodeTableItemAtIndex(rs232KeyValuePair, "IS-SELECTION")) ||
        				 (isCodeTableItemAtIndex(rs232KeyValuePair, "IS-HIDDEN")) )
        		{
        			// This is a selection or hidden function code, keep it.
        			keepCode = true;
        		}        	
        	
        		// Now search for the code referenced in core function definitions
				if (! keepCode)
        		{
					for (int i=0; i<coreFunctKeys.size(); i++)
        	  		{
        	  			String coreFunctValue = (String)coreFunctKeys.elementAt(i);
        	  			if (rs232KeyValuePair.key.equals(coreFunctValue))
        	  			{
        	  				keepCode = true;
      	  					break;				
        	  			}
        	  		}
        		}
  		
        		if (! keepCode)
        		{
        	  		rs232KeyValueClass.deletePair(index);
        		}
        		else
        		{
        			// Since we didn't delete the element, the element to be checked
        			// in the next pass is one position increased
        			index++;
        		}
			}
  			while (index < rs232KeyValuePairs.size());
		}
  }
  
  /**
   * Resolves continuation references in the code tables by appending the
   * lexemes of each continued code to the code that refers to it.
   */
  private void dereferenceContinuations()
  { 
  	// Each hop appends the target's own lex stream, the first lexemes of its first pair's value
  	// as parsed, to the base code's own vector, changing it in place. Example: A continues
  	// to B and B continues to C, so A's stream becomes A, B, C, with a coda marker before B for an
  	// IR code without INCLUDECONT.
  	int index = 0;
  	int continueToIndex = -1;
  	String continuationItem;
  	KeyValuePair irKeyValuePair;
  	boolean includeBaseCodeInRepeats = false;
  	boolean isIR = false;
   	
  	// Handle IR codes first
  	if (fDriverVal[kIRCodes] != null)
  	{		
	    Vector irKeyValuePairs = fDriverVal[kIRCodes].getKeyValuePairs();
	    // Own lexeme counts are taken before any appending, so each hop copies only the target's
	    // own lexemes even if the target already had its continuation appended. Example: with B
	    // before A in the table and A continuing to B to C, B becomes B, C first, yet A still
	    // receives B's own lexemes and then C's, not C twice.
	    int[] ownLexCounts = ownLexCounts(irKeyValuePairs);
  		for (index = 0; index<irKeyValuePairs.size(); index++)
  		{
  			includeBaseCodeInRepeats = false;
  			
  			irKeyValuePair = (KeyValuePair)irKeyValuePairs.elementAt(index);
  			
  			if (isCodeTableItemAtIndex(irKeyValuePair, "INCLUDECONT"))
  			{
  				// No coda marker is added for codes with this flag
  				includeBaseCodeInRepeats = true;  				
  			}
  			
  			// Only codes carrying an IRCODE pair get a coda marker.
  			isIR = isCodeTableItemAtIndex(irKeyValuePair, "IRCODE");
  			
  			// For each item, follow the continuation chain
  			continuationItem = "Something";
  			continueToIndex = index;
  			 
  			while (!("".equals(continuationItem)))
  			{
	  			continuationItem = getContinuationItem(kIRCodes, continueToIndex);
	  			
	  			// An empty name ends the walk through the while condition without appending.
	  			if ("".equals(continuationItem)) 
					continue;
	  			
	  			continueToIndex = fDriverVal[kIRCodes].getIndex(continuationItem);
	  			
	  			// An unknown target leaves a negative index; the next pass then gets an empty name
	  			// from getContinuationItem and the walk ends without appending.
	  			if (continueToIndex < 0)
	  			{
		  			continue;
	  			}
  				
  				// Pull out the value lex stream from the current code table index
  				KeyValueClass irCodeKeyValueClass = (KeyValueClass)irKeyValuePair.value;
  				Vector irCodeValuePairs = irCodeKeyValueClass.getKeyValuePairs();
  				// The lexemes are the value of the code's first pair; appending to this vector
  				// changes the stored code directly.
  				KeyValuePair irCodeValuePair = (KeyValuePair)irCodeValuePairs.elementAt(0);
  				Vector codeTableLexes = (Vector)irCodeValuePair.value;

  				// Add the coda marker (type 14) once before the first continuation of an IR code
  				if (isIR)
  				{
  					if (includeBaseCodeInRepeats == false)
  					{
  						// Setting includeBaseCodeInRepeats after the first marker keeps later hops
  						// of the same chain from adding another.
  						TypeValueClass codaPtrLex = new TypeValueClass();
  						codaPtrLex.type = kCodeIRCoda;
  						codeTableLexes.addElement(codaPtrLex);
  						includeBaseCodeInRepeats = true;
  					}
  				}
  					
  				// Get the value (lex stream) from the referenced index and append it to the 
  				// base code's lex vector.
  				KeyValuePair continuationKeyValuePair = (KeyValuePair)irKeyValuePairs.elementAt(continueToIndex);
	  			KeyValueClass continuationKeyValueClass = (KeyValueClass)continuationKeyValuePair.value;
  				Vector continuationCodeValuePairs = continuationKeyValueClass.getKeyValuePairs();
  				KeyValuePair continuationCodeValuePair = (KeyValuePair)continuationCodeValuePairs.elementAt(0);		  			
  				Vector continuationLexes = (Vector)continuationCodeValuePair.value;
  				
  				// Example: an IR code A with 3 own lexemes, no INCLUDECONT, continuing to B with 2
  				// grows to 3, one coda marker, then 2, six entries in all.
  				codeTableLexes.addAll(continuationLexes.subList(0, ownLexCounts[continueToIndex]));
  				
  				// Write the new lex stream back (overwrites the original stream)	  			
  				irCodeValuePair.value = codeTableLexes;
  				
  				// Write back the modified code KeyValuePair to the KeyValueClass
  				irCodeValuePairs.setElementAt(irCodeValuePair, 0);
	  		}
  		}
  	}
  	
  	// Now handle RS232 codes
  	if (fDriverVal[kRSCodes] != null)
  	{
  		int rsIndex = 0;
  		KeyValuePair rsKeyValuePair;
  		KeyValueClass rsCodeKeyValueClass;
  		
  	    Vector rsKeyValuePairs = fDriverVal[kRSCodes].getKeyValuePairs();
  	    int[] ownLexCounts = ownLexCounts(rsKeyValuePairs);
  		// RS232 continuations follow the same walk but add no coda marker.
  		for (rsIndex = 0; rsIndex<rsKeyValuePairs.size(); rsIndex++)
  		{
  			rsKeyValuePair = (KeyValuePair)rsKeyValuePairs.elementAt(rsIndex);
  			
  			// For each item, follow the continuation chain
  			continuationItem = "Something";
  			continueToIndex = rsIndex;
  			 
  			while (!("".equals(continuationItem)))
  			{
	  			continuationItem = getContinuationItem(kRSCodes, continueToIndex);
	  			
	  			if ("".equals(continuationItem)) 
					continue;
	  			
	  			continueToIndex = fDriverVal[kRSCodes].getIndex(continuationItem);
	  			
	  			if (continueToIndex < 0)
	  			{
		  			continue;
	  			}
  				
  				// Pull out the value lex stream from the current code table index
  				rsCodeKeyValueClass = (KeyValueClass)rsKeyValuePair.value;
  				Vector rsCodeValuePairs = rsCodeKeyValueClass.getKeyValuePairs();
  				KeyValuePair rsCodeValuePair = (KeyValuePair)rsCodeValuePairs.elementAt(0);
  				Vector codeTableLexes = (Vector)rsCodeValuePair.value;
  					
  				// Get the value (lex stream) from the referenced index and append it to the 
  				// base code's lex vector.
	  			KeyValuePair continuationKeyValuePair = (KeyValuePair)rsKeyValuePairs.elementAt(continueToIndex);
	  			KeyValueClass continuationKeyValueClass = (KeyValueClass)continuationKeyValuePair.value;
	  			Vector continuationCodeValuePairs = continuationKeyValueClass.getKeyValuePairs();
	  			KeyValuePair continuationCodeValuePair = (KeyValuePair)continuationCodeValuePairs.elementAt(0);
  				Vector continuationLexes = (Vector)continuationCodeValuePair.value;
  				
  				codeTableLexes.addAll(continuationLexes.subList(0, ownLexCounts[continueToIndex]));
  				
  				// Write the new lex stream back (overwrites the original stream)	  			
  				rsCodeValuePair.value = codeTableLexes;
  				
  				// Write back the modified code KeyValuePair to the KeyValueClass  				
  				rsCodeValuePairs.setElementAt(rsCodeValuePair, 0);
	  		}
  		}
  	}
  }
  
  /**
   * Returns the number of lexemes each code of the table has before any
   * continuation is appended to it.
   */
  private int[] ownLexCounts(Vector codePairs)
  {
  	// One count per table position, in table order, so the result can be indexed with the
  	// positions that getIndex returns.
  	int[] counts = new int[codePairs.size()];
  	for (int i=0; i<counts.length; i++)
  	{
  		// A code written with no arguments has no pairs and so no lexemes
  		Vector code = ((KeyValueClass)((KeyValuePair)codePairs.elementAt(i)).value).getKeyValuePairs();
  		counts[i] = code.isEmpty() ? 0 : ((Vector)((KeyValuePair)code.elementAt(0)).value).size();
  	}
  	return counts;
  }
  
  /**
   * Converts every IR code in the IR code table to NRC1142 format.
   */
  private void rewriteIRCodes()
  {
  	// If there are no IR codes defined, return
  	if (fDriverVal[kIRCodes] == null)
  	{
  		return;
  	}
  	
    Vector irKeyValuePairs = fDriverVal[kIRCodes].getKeyValuePairs();
  	for (int index = 0; index<irKeyValuePairs.size(); index++)
  	{
  		KeyValuePair irKeyValuePair = (KeyValuePair)irKeyValuePairs.elementAt(index);
  		
  		// Codes without an IRCODE pair keep their lexemes and get no DELAYTABLE entry.
  		if (isCodeTableItemAtIndex(irKeyValuePair, "IRCODE"))
  		{
  			rewriteNRC1142IRCode(irKeyValuePair);
  		}
  	}
  }
  
  /**
   * Rewrites the lexemes of one IR code as output bytes whose high and low
   * nibbles are indexes into a freshly built delay table, then adds the
   * delay table to the code as a "DELAYTABLE" entry.
   */
  private void rewriteNRC1142IRCode(KeyValuePair irKeyValuePair)
  {
  	KeyValueClass irKeyValueClass = (KeyValueClass)irKeyValuePair.value;
  	Vector irBodyPairs = irKeyValueClass.getKeyValuePairs();
  	// The code's lexemes are in its first pair, whose value is replaced at the end by the
  	// converted vector; the original vector is only read.
  	KeyValuePair irBodyPair = (KeyValuePair)irBodyPairs.elementAt(0);
  	
	Vector bodyLexes = (Vector)irBodyPair.value;
	
	// A delay lexeme fills the high nibble of a new output byte; a following
	// negative delay fills its low nibble, otherwise the low nibble is a zero delay.
	boolean halfConstructed = false;
	Vector<TypeValueClass> newLexes = new Vector<TypeValueClass>();	// A new Vector for the Lex collection after conversion
	int newUpDownPair = 0;	// The high nibble of the output byte under construction

	// Clear the existing delay table
	fDelayTable =  new Vector<Double>();
	
	// The four timing keywords are read from their first pairs, and the delay table just cleared
	// numbers its entries from 0 for this code alone.
	Vector ir0HKeyValuePairs = fDriverVal[kProjIR0H].getKeyValuePairs();
  	Vector ir0LKeyValuePairs = fDriverVal[kProjIR0L].getKeyValuePairs();
  	Vector ir1HKeyValuePairs = fDriverVal[kProjIR1H].getKeyValuePairs();
  	Vector ir1LKeyValuePairs = fDriverVal[kProjIR1L].getKeyValuePairs();
  	
  	KeyValuePair ir0HPair = (KeyValuePair)ir0HKeyValuePairs.elementAt(0);
  	KeyValuePair ir0LPair = (KeyValuePair)ir0LKeyValuePairs.elementAt(0);
  	KeyValuePair ir1HPair = (KeyValuePair)ir1HKeyValuePairs.elementAt(0);
  	KeyValuePair ir1LPair = (KeyValuePair)ir1LKeyValuePairs.elementAt(0);

  	// Be sure that the timing value in each statement is a valid double
  	double ir0HDelay = 0.; // IR0H
  	double ir0LDelay = 0.; // IR0L
  	double ir1HDelay = 0.; // IR1H
  	double ir1LDelay = 0.; // IR1L
  	
  	try
  	{
	  	// A value that does not parse is reported and left at 0.0, which still takes a table slot;
	  	// since this runs after the fParseErrors check, such an error cannot stop the rewrite.
	  	ir0HDelay = Double.parseDouble((String)ir0HPair.value);
  	}
  	catch (NumberFormatException e)
  	{
  		parserDebug(kParseError, "Invalid IR0H delay value: " + ir0HPair.value);
  	}
  	
  	try
  	{
	  	ir0LDelay = Double.parseDouble((String)ir0LPair.value);
  	}
  	catch (NumberFormatException e)
  	{
  		parserDebug(kParseError, "Invalid IR0L delay value: " + ir0LPair.value);
  	}
  	
  	try
  	{
	  	ir1HDelay = Double.parseDouble((String)ir1HPair.value);
  	}
  	catch (NumberFormatException e)
  	{
  		parserDebug(kParseError, "Invalid IR1H delay value: " + ir1HPair.value);
  	}
  	
  	try
  	{
	  	ir1LDelay = Double.parseDouble((String)ir1LPair.value);
  	}
  	catch (NumberFormatException e)
  	{
  		parserDebug(kParseError, "Invalid IR1L delay value: " + ir1LPair.value);
  	}
  	
  	// The high nibble holds the H index and the low nibble the L index. Example: 0H 500, 0L 1000,
  	// 1H 500, 1L 1500 on an empty table get indexes 0, 1, 0, 2, so pair0 is 0*16+1 = 1 and pair1
  	// is 0*16+2 = 2.
  	int pair0 = ( ( (addDelayTableEntry(ir0HDelay) * 16) + addDelayTableEntry(ir0LDelay) ) );
	int pair1 = ( ( (addDelayTableEntry(ir1HDelay) * 16) + addDelayTableEntry(ir1LDelay) ) );
	
    for (int i=0; i<bodyLexes.size(); i++)
    {
    	TypeValueClass lex = (TypeValueClass)bodyLexes.elementAt(i);
		
    	// Type 11 is a delay element
    	if(lex.type == kCodeDelayNormal)
		{
	    	double delayValue = 0;
	    	try
	    	{
	    		// An unparseable delay is reported and treated as 0.
	    		delayValue = Double.parseDouble(lex.value);
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		parserDebug(kParseError, "Invalid delay value in lex item: " + lex.value);
	    	}
	    	
			// Negative delays complete a byte; zero and positive delays start one.
			if(delayValue < 0)
			{
	    		TypeValueClass newLex = new TypeValueClass();
	    		newLex.type = kCodeRSDecimal;

	    		int newLexValue = 0;
	    		
				if(halfConstructed)
				{
					// Example: after a pending 9000 at index 3 (48), a delay of -4500 added at
					// index 4 emits 48+4 = 52.
					newLexValue = newUpDownPair + addDelayTableEntry(delayValue);	
				}	
				else
				{
					// Without a pending high nibble the byte's high nibble is the index of a zero
					// delay, which adds 0.0 to the table if it is not there yet.
					newLexValue = (addDelayTableEntry(0.0) * 16) + addDelayTableEntry(delayValue);	
				}
	    		
	    		newLex.value = Integer.toString(newLexValue);
	    		newLexes.addElement(newLex);
				newUpDownPair = 0;
				halfConstructed = false;
      		}
			else
			{
				if(halfConstructed)
				{
		    		// A new non-negative delay first flushes the pending byte with a zero-delay
		    		// low nibble.
		    		int newLexValue = newUpDownPair + addDelayTableEntry(0.0);
		    		
		    		TypeValueClass newLex = new TypeValueClass();
		    		newLex.type = kCodeRSDecimal;
		    		newLex.value = Integer.toString(newLexValue);
		    		newLexes.addElement(newLex);	    			    		
				}
			    
				newUpDownPair = (addDelayTableEntry(delayValue) * 16);			    		
				halfConstructed = true;		   
			}	    	
		}
		else
		{
			if(halfConstructed)
			{
				// Any other lexeme flushes a pending byte the same way before it is handled.
				int newLexValue = newUpDownPair + addDelayTableEntry(0.0);
	    		
	    		TypeValueClass newLex = new TypeValueClass();
	    		newLex.type = kCodeRSDecimal;
	    		newLex.value = Integer.toString(newLexValue);	    			    		
	    		newLexes.add(newLex);
					
				newUpDownPair = 0;
				halfConstructed = false;
			}
			
			// Type 2 is a string of '0'/'1' bits, each becoming one timing pair byte
			if(lex.type == kCodeIRString)
			{
				// Each '0' becomes pair0 and any other character pair1. Example: "0110" with the
				// pairs above gives 1, 2, 2, 1.
				for(int j=0; j < lex.value.length(); j++)
				{
					TypeValueClass newLex = new TypeValueClass();
		    		newLex.type = kCodeRSDecimal;
					
					if(lex.value.charAt(j) == '0')
					{
						newLex.value = Integer.toString(pair0);
					}
					else
					{
						newLex.value = Integer.toString(pair1);
					}

					newLexes.addElement(newLex);				
				}
			}
			else if(lex.type == kCodeIRCoda)
			{
				// Coda markers are carried over with an empty value.
				TypeValueClass newLex = new TypeValueClass();
    			newLex.type = kCodeIRCoda;
	    		newLex.value = "";
	    		newLexes.addElement(newLex);					
			}
			else	
			{
				// Any other lexeme type is reported on standard error and left out of the new
				// vector.
				System.err.println("IR code invalid lexical type ("+lex.type+")-"+lex.value);
			}
		}
    }

    if(halfConstructed)
	{
		// A delay still waiting at the end is written with a zero-delay low nibble.
		int newLexValue = newUpDownPair + addDelayTableEntry(0.0);
  		
  		TypeValueClass newLex = new TypeValueClass();
  		newLex.type = kCodeRSDecimal;	    			
  		newLex.value = Integer.toString(newLexValue);
  		newLexes.addElement(newLex);	    			    		
	}     
  	      				         			      	    	
  	irBodyPair.value = newLexes;
  	
  	// Convert the delay table to a comma separated string of microsecond values
    StringBuffer delayTable = new StringBuffer();
    // Entries are written in index order as Double text with a u suffix, comma separated, e.g.
    // 500.0u,1000.0u,1500.0u, so a value's position in the string equals its nibble index.
    for (int i = 0; i < fDelayTable.size(); i++)
    {
   		delayTable.append(fDelayTable.elementAt(i).toString() + "u");
   		if (i < fDelayTable.size() - 1)
   		{
    		delayTable.append(",");
    	}
    }
    
    // Stored on the code itself under the DELAYTABLE key, after its converted lexeme pair.
    irKeyValueClass.addPair("DELAYTABLE", delayTable.toString()); 
  	
  	return;
  }
  
  /**
   * Delay table entries are limited to no more than 16 items.  Every delay
   * value used in an IR code is stored in the fDelayTable Vector.  The index
   * returned is the index into this table of the delay value passed in.
   */
  private int addDelayTableEntry(double delayVal)
  {
  	// The value's magnitude is what gets stored, so -500 and 500 share one slot.
  	int rvIndex = 0;
  	
  	// Make a positive number
  	double delayTimeInMicroSeconds = Math.abs(delayVal);	
  		
  	// Creates the table when called before any rewrite has set one up.
  	if (fDelayTable == null)
    {
    	fDelayTable =  new Vector<Double>();
    }

    for (rvIndex=0; rvIndex < fDelayTable.size(); rvIndex++)
    {
    	double delayTableDelayValue = fDelayTable.elementAt(rvIndex).doubleValue();
    	// Exact double comparison: 500.0 and 500.0000001 take separate slots.
    	if (delayTableDelayValue == delayTimeInMicroSeconds)
    	{
    		// The delay value we're trying to add already exists in the table
    		// Return now with the index of the matching item
    		return rvIndex;
    	}    	
    }
    
	// After a full scan rvIndex equals the table size, so a new value gets the next index.
	// Example: table [500, 1000] and -1500 give index 2. When sixteen entries already exist the
	// value is not stored and an error is reported.
	if(rvIndex > 15)
 	{
 		// Limit number of delay entries to 4 bit indirect addressable max
 		parserDebug(kParseError, "Number of delay table entries exceeded!");
  	}
  	else
  	{
  		fDelayTable.addElement(new Double(delayTimeInMicroSeconds)); 
  	}
  	
	return rvIndex;
  }
  
  /**
   * A usage example of this class.  Running this example from the command line
   * using the file as an argument will load and parse it.
   */
  public static void main(String[] args)
  {
  	if (args.length < 1)
  	{
  		System.err.println("Usage: java ParseProjectorDriver <filename>");
  		System.err.println("\twhere <filename> is the name of the file to be parsed.");
  		
  		return;
  	}
  	
  	ParseProjectorDriver parser = new ParseProjectorDriver();
  	// A false result covers a wrong extension as well as a failed parse.
  	boolean parseResult = parser.readAndParsePrjdrvFile(args[0]);
  	
  	if (parseResult)
  	{
  		System.out.println("Parse successful.  Validating driver file...");

  		// Now perform some additional format validation on the
  		// contents of the parsed file.
  		int validationResult = parser.isDriverValid();  		

  		// Any validation code other than kMemDbErrNone skips the dump.
  		if (validationResult == kMemDbErrNone)
  		{
  			System.out.println("Driver array validated.  Contents:");
  			
  			KeyValueClass[] driverValues = parser.getDriverValues();
  			
  			// Dump the contents of the array
  			for (int i=0; i<driverValues.length; i++)
  			{
  				if (driverValues[i] == null)
  					continue;
  				
	  			Vector keyValuePairs = driverValues[i].getKeyValuePairs();
	  			
	  			for (int j=0; j<keyValuePairs.size(); j++)
	  			{
	  				KeyValuePair keyValuePair = (KeyValuePair) keyValuePairs.elementAt(j);
	  				
	  				String key = keyValuePair.key;
	  				Object value = keyValuePair.value;
	  				
	  				StringBuffer sbResult = new StringBuffer();
	  				sbResult.append("Keyword '");
	  				sbResult.append(kLexGrammarTable[i].textKey);
	  				sbResult.append("', KeyValuePair ");
	  				sbResult.append(j);
	  				sbResult.append(", key = '");
	  				sbResult.append(key);
	  				sbResult.append("', value = ");
	  				
	  				if (value != null)
	  				{
	  					// Three shapes are printed: a nested KeyValueClass such as a code or relay
	  					// tuple, a Vector of lexemes, or any other value through toString.
	  					if (value instanceof KeyValueClass)
	  					{
	  						sbResult.append("<KeyValueClass>:\n");
	  						Vector pairs = ((KeyValueClass)value).getKeyValuePairs();
	  						// pairNumber counts from 1 alongside the 0-based pairIndex.
	  						for (int pairIndex = 0, pairNumber=1; pairIndex < pairs.size(); pairIndex++, pairNumber++)
	  						{
	  							KeyValuePair pair = (KeyValuePair)pairs.elementAt(pairIndex);
	  							sbResult.append("\tPair ");
	  							sbResult.append(pairNumber);
	  							sbResult.append(": key = '");
	  							sbResult.append(pair.key);
	  							sbResult.append("', value = ");
	  							if (pair.value != null)
	  							{
	  								if (pair.value instanceof Vector)
	  								{
	  									sbResult.append("<Vector>: \n");
	  									Vector values = (Vector)pair.value;
	  									for (int valueIndex = 0; valueIndex < values.size(); valueIndex++)
		  								{
	  										Object subValue = values.elementAt(valueIndex);
		  									if (subValue instanceof TypeValueClass)
		  									{
		  										TypeValueClass typeValue = (TypeValueClass)subValue;
			  									sbResult.append("\t\t<TypeValueClass>: Type = '");
			  									sbResult.append(typeValue.type);
			  									sbResult.append("', value = '");
			  									sbResult.append(typeValue.value);
			  									sbResult.append("'\n");
		  									}
		  									else
		  									{
				  								sbResult.append("'");
			  									sbResult.append(subValue.toString());
			  									sbResult.append("'");
		  									}
		  								}
	  								}
	  								else
	  								{
		  								sbResult.append("'");
			  							sbResult.append(pair.value.toString());
			  							sbResult.append("'");
	  								}
	  							}
	  							else
	  							{
	  								sbResult.append("null");
	  							}
		  						sbResult.append("\n");
	  						}
	  					}
	  					else if (value instanceof Vector)
	  					{
	  						sbResult.append("<Vector>: \n");
	  						Vector values = (Vector)value;
	  						for (int valueIndex = 0; valueIndex < values.size(); valueIndex++)
	  						{
		  						Object subValue = values.elementAt(valueIndex);
	  							if (subValue instanceof TypeValueClass)
	  							{
	  								TypeValueClass typeValue = (TypeValueClass)subValue;
		  							sbResult.append("\t<TypeValueClass>: Type = '");
		  							sbResult.append(typeValue.type);
		  							sbResult.append("', value = '");
		  							sbResult.append(typeValue.value);
		  							sbResult.append("'\n");
	  							}
	  							else
	  							{
			  						sbResult.append("'");
		  							sbResult.append(subValue.toString());
		  							sbResult.append("'");
	  							}
	  						}
	  					}
	  					else
	  					{
	  						sbResult.append("'");
	  						sbResult.append(value.toString());
	  						sbResult.append("'");
	  					}
	  				}
	  				else
	  				{
	  					sbResult.append("null");
	  				}
		  				
	  				System.out.println(sbResult.toString());
	  			}
  			}
  		}
  		else
  		{
  			System.err.println("Driver validation failed.  Return code = " + validationResult);
  		}
  	}
  	else
  	{
  		// parseResult is a boolean, so the reported return code here reads false.
  		System.err.println("Parse failed for file '"+args[0]+"'.  Return code = " + parseResult);
  	}
  }
}
