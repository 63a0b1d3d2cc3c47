/*
 * Reads a driver definition file character by character, groups each line's characters into typed
 * tokens (unquoted tags, single- and double-quoted strings, comma, equals, brackets), and at each
 * line end hands the token list to parseLexicalLine. That method finds the rule whose textKey
 * equals the line's first token in the caller's LexGrammarType array, checks an optional
 * '[subscript]' and the '=', validates each comma-separated argument by the rule's expectType, and
 * stores it in the KeyValueClass at the same index of the caller's argKeyValue array. Code-string
 * arguments go through gatherCodes, a second state machine that turns one string into a Vector of
 * typed TypeValueClass elements, optionally expanding names from a substitution map held in
 * another argKeyValue slot. Parse diagnostics go through parserDebug, whose error counter decides
 * fileParser's result.
 */
package com.elteria.parse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An instance keeps only the error and warning counters and the last message text; grammar rules,
 * result maps and the token buffer are passed in by the caller on each call, and the counters
 * carry over from one call to the next.
 */
public class ParseDriver {

	// Variable names recognized within the FORMAT command
	private final static String kPowerState = "POW";
	private final static String kSenseInput2 = "SENSE_2";
	private final static String kSenseInput1 = "SENSE_1";
	private final static String kSelectionVar = "SEL";
	private final static String kVolVariable = "VOL";
	//
	private final static int kPowerStateId = 1;
	/**
	 * checkVariableArg returns one of these ids for a recognized &FORMAT variable and -1
	 * otherwise, so every id stays above zero.
	 */
	private final static int kSenseInput2Id = 2;
	private final static int kSenseInput1Id = 3;
	private final static int kSelectionVarId = 4;
	private final static int kVolVariableId = 5;

	// Comment prefix whose remaining line is still passed to the lexer
	private final static String kNRCCommentBackdoor = ";NRC:";

	/**
	 * Raised by parserDebug for parse and program errors; fileParser reports success only while it
	 * is zero, and nothing here resets it, so an error from an earlier file or an earlier
	 * gatherCodes call makes later fileParser calls on the same instance return false.
	 */
	protected int fParseErrors = 0;
	/**
	 * Raised by parserDebug for each kParseWarning message, such as the notice gatherCodes gives
	 * for raw delays.
	 */
	protected int fParseWarnings = 0;

	// Debug error types - Identify the type of error or debug message text
	protected final static int kParseWarning = 1;
	protected final static int kParseError = 2;
	protected final static int kProgramError = 3;
	protected final static int kParseInfo = 4;
	protected final static int kSummaryInfo = 5;
	protected final static int kParseTranslation = 6;
	/**
	 * parserDebug has no prefix case for kParsePrintLine or kParseReset, so their text is printed
	 * bare; fileParser uses kParsePrintLine to echo each source line.
	 */
	protected final static int kParsePrintLine = 7;
	protected final static int kParseReset = 8;

	// Lexical token types
	protected final static int kLexTag = 1;
	protected final static int kLexSingleQuoted = 2;
	protected final static int kLexDoubleQuoted = 3;
	protected final static int kLexComma = 4;
	protected final static int kLexOpenBracket = 5;
	protected final static int kLexCloseBracket = 6;
	protected final static int kLexEqual = 7;
	/**
	 * fileParser never stores an end-of-line token: it triggers parsing of the tokens collected
	 * for that line, which are then cleared.
	 */
	protected final static int kLexEndOfLine = 8;

	// Grammar argument types
	protected final static int kGrammarBoolean = 1;
	/**
	 * These are matched against LexGrammarType.expectType in parseLexicalLine; any other value is
	 * reported as a program error for each argument of the line.
	 */
	protected final static int kGrammarByte = 2;
	protected final static int kGrammarCodeIRTable = 3;
	protected final static int kGrammarCodeKey = 4;
	protected final static int kGrammarCodeRSMatchString = 5;
	protected final static int kGrammarCodeRSTable = 6;
	protected final static int kGrammarDoubleQuote = 7;
	protected final static int kGrammarFlags = 8;
	protected final static int kGrammarSingleQuote = 9;
	protected final static int kGrammarTime = 10;

	// Subscript types
	protected final static int kSubscriptNone = 1;
	/**
	 * Any type other than kSubscriptNone makes parseLexicalLine demand '[' subscript ']' after the
	 * key; kSubscriptAny accepts any unquoted or single-quoted subscript without further checks.
	 */
	protected final static int kSubscriptAny = 2;
	protected final static int kSubscriptEnumerated = 3;
	protected final static int kSubscriptNumeric = 4;
	protected final static int kSubscriptSingleQuoted = 5;

	// Characters recognized by the lexers
	private final static char kChCarriageReturn = 0x0D;
	private final static char kChCloseBracket = 0x5D;
	private final static char kChComma = 0x2C;
	private final static char kChDollarSign = 0x24;
	private final static char kChDoubleQuote = 0x22;
	private final static char kChEqual = 0x3D;
	private final static char kChLineFeed = 0x0A;
	private final static char kChNull = 0x00;
	private final static char kChOpenBracket = 0x5b;
	private final static char kChPercent = 0x25;
	private final static char kChSemicolon = 0x3B;
	private final static char kChSingleQuote = 0x27;
	private final static char kChSpace = 0x20;
	private final static char kChTab = 0x09;

	// Code restrictions for gatherCodes
	public final static int kRestrictIR = 1;
	/**
	 * Passed to gatherCodes as codeType: for instance kRestrictIR refuses quoted text, decimal
	 * bytes and, unless substitution is on, delays; kRestrictRS refuses binary text;
	 * kRestrictPollRS refuses binary text, named tokens, substitutions and delays.
	 */
	public final static int kRestrictRS = 2;
	public final static int kRestrictPollRS = 3;

	// Code types stored by gatherCodes
	public final static int kCodeRSString = 1;
	/**
	 * gatherCodes stores these in TypeValueClass.type of each element it returns; raw 'R' and 'r'
	 * delays are stored as kCodeDelayNormal as well.
	 */
	public final static int kCodeIRString = 2;
	public final static int kCodeRSDecimal = 3;
	public final static int kCodeRSVolBin = 4;
	public final static int kCodeRSVolAsc1 = 5;
	public final static int kCodeRSVolAsc2 = 6;
	public final static int kCodeRSVolAsc3 = 7;
	public final static int kCodeIRLookAhead = 8;
	public final static int kCodeDelayRaw = 9;
	public final static int kCodeRSHex = 10;
	public final static int kCodeDelayNormal = 11;
	public final static int kCodeRSVolHex = 12;
	public final static int kCodeRSVolAsc0 = 13;
	public final static int kCodeIRCoda = 14;
	public final static int kCodeRSCKStart = 15;
	public final static int kCodeRSCKsum1 = 16;
	public final static int kCodeRSCKsum2B = 17;
	public final static int kCodeRSCKsum2L = 18;
	public final static int kCodeRSCKCRC8 = 19;
	public final static int kCodeRSVolBin2 = 20;
	public final static int kCodeRSCKsumXOR = 21;
	public final static int kCodeFormatCmd = 22;

	// Possible tokens starting with ampersand
	private final static String kCodeVolBin = "&VBIN";
	//Possible tokens for volume
	private final static String kCodeVolBin2 = "&VBINX2";
	/**
	 * gatherCodes matches these and the checksum tokens below by exact, case-sensitive comparison
	 * of the whole name, and only when codeType is kRestrictRS; &CODA is matched only for
	 * kRestrictIR.
	 */
	private final static String kCodeVolAsc0 = "&VASC0";
	private final static String kCodeVolAsc1 = "&VASC1";
	private final static String kCodeVolAsc2 = "&VASC2";
	private final static String kCodeVolAsc3 = "&VASC3";
	private final static String kCodeVolHex = "&VHEX";
	//Checksum tokens
	private final static String kCodeCKStart = "&CKSTART";
	private final static String kCodeCKsum1 = "&CKSUM1";
	private final static String kCodeCKsum2B = "&CKSUM2B";
	private final static String kCodeCKsum2L = "&CKSUM2L";
	private final static String kCodeCKsumXOR= "&CKSUMXOR";
	private final static String kCodeCKCRC8 = "&CKCRC8";
	//Look-ahead stop token
	private final static String kCodeLookAheadStop = "&QSTOP";
	//Possible tokens only for IR
	private final static String kCodeCoda = "&CODA";
	//Command to add formatting
	private final static String kCodeFormatTxt = "&FORMAT";

	// Strings that can be an argument of a flag
	protected final static String kFlagUseRepeat = "USEREPEAT";
	protected final static String kFlagUsePrefix = "USEPREFIX";
	protected final static String kFlagUseSuffix = "USESUFFIX";
	protected final static String kFlagInclCont = "INCLUDECONT";
	protected final static String kFlagIsSelection = "IS-SELECTION";
	protected final static String kFlagIsHidden = "IS-HIDDEN";

	protected final static String kFlagPollNone = "None";
	protected final static String kFlagPollSensor = "Sensor";
	protected final static String kFlagPoll232 = "RS232Poll";

	protected final static String kFlagIrSquirt = "IR-Emitter";
	protected final static String kFlagIrWired = "Wired-Serial";
	protected final static String kFlagCarrier = "CARRIER";
	protected final static String kFlagDelayTable = "DELAYTABLE";
	protected final static String kFlagIRDelayTable = "IRDT";
	protected final static String kFlagMinRepeats = "MINREPEATS";


	protected final static String kFlagIsSingleShot = "IS-SINGLESHOT";
	/**
	 * parseLexicalLine compares a code-table flag with CATEGORY, REPEATS, CONTINUE, DELAYTABLE,
	 * CARRIER and MINREPEATS case-sensitively; those take '= value' instead of being looked up in
	 * the grammar's flag list.
	 */
	protected final static String kFlagCategory = "CATEGORY";
	protected final static String kFlagContinue = "CONTINUE";
	protected final static String kFlagRepeat = "REPEATS";

	protected final static String kFlagTrue = "TRUE";
	protected final static String kFlagFalse = "FALSE";

	protected final static String kFlagCTSNormal = "CTS";
	protected final static String kFlagCTSAuxAudio = "AuxAudio";
	protected final static String kFlagCTSLock = "Keylock";

	// RS232 baud rate flags
	protected final static String kFlagRSBaud115200 = "115200";
	protected final static String kFlagRSBaud57600 = "57600";
	protected final static String kFlagRSBaud38400 = "38400";
	protected final static String kFlagRSBaud19200 = "19200";
	protected final static String kFlagRSBaud9600 = "9600";
	protected final static String kFlagRSBaud4800 = "4800";
	protected final static String kFlagRSBaud2400 = "2400";
	protected final static String kFlagRSBaud1200 = "1200";
	protected final static String kFlagRSBaud600 = "600";
	protected final static String kFlagRSBaud300 = "300";

	// RS232 data bits, parity and stop bit flags
	protected final static String kFlagRSBits7 = "7";
	protected final static String kFlagRSBits8 = "8";

	protected final static String kFlagRSParityNone = "N";

	protected final static String kFlagRSParityOdd = "O";
	protected final static String kFlagRSParityEven = "E";
	protected final static String kFlagRSParityMark = "M";
	protected final static String kFlagRSParitySpace = "S";

	protected final static String kFlagRSStop1 = "1";
	protected final static String kFlagRSStop15 = "1.5";
	protected final static String kFlagRSStop2 = "2";
	
	// Index keys into the KeyValueClass
	protected final static String kIdxRepeat = "REPEAT";
	protected final static String kIdxSuffix = "SUFFIX";
	protected final static String kIdxPrefix = "PREFIX";
	protected final static String kIdxPoll = "POLL";
	protected final static String kIdxON = "ON";
	protected final static String kIdxOFF = "OFF";
	protected final static String kIdxVolUp = "VUP";
	protected final static String kIdxVolDn = "VDN";

	/**
	 * Holds the unprefixed text of the latest parserDebug message of any type, so the echo of each
	 * source line and info messages replace an earlier error text too.
	 */
	private StringBuffer lastParseErrorTxt = new StringBuffer();

	/**
	 * Trims and compares ignoring case, so ' vol ' gives kVolVariableId (5); an unknown name gives
	 * -1.
	 */
	public final static int checkVariableArg(String bufString) {
		int foundIt = -1;
		bufString = bufString.trim();

		if (bufString.equalsIgnoreCase(kVolVariable))
			foundIt = kVolVariableId;
		else if (bufString.equalsIgnoreCase(kSelectionVar))
			foundIt = kSelectionVarId;
		else if (bufString.equalsIgnoreCase(kSenseInput1))
			foundIt = kSenseInput1Id;
		else if (bufString.equalsIgnoreCase(kSenseInput2))
			foundIt = kSenseInput2Id;
		else if (bufString.equalsIgnoreCase(kPowerState))
			foundIt = kPowerStateId;
		return foundIt;
	}
	// FORMAT ('arg')
	public final static String checkFormatArg(String bufString) {
		// Strips one pair of enclosing single quotes: '%03d' with its quotes gives %03d, two
		// quotes alone give an empty string, which gatherCodes then rejects, and a lone quote or
		// an inner quote as in 'a'b' gives null.
		bufString = bufString.trim();

		// A single quote within the quotes is not allowed to make the parsing easier
		if (bufString.length() > 1 && bufString.startsWith("'") && bufString.endsWith("'")) {
			bufString = bufString.substring(1,(bufString.length()-1));
			if (bufString.contains("'"))
				bufString = null;
		} else {
			bufString = null;
		}
		return bufString;
	}

	// FORMAT (x,y, offset)
	// Note: OFFSET is optional; length zero is OK
	private static final int kBadOffsetErr = -65535;
	/**
	 * An empty string gives offset 0 and any other text must parse as an int as it stands,
	 * untrimmed, so '2' gives 2 while ' 2' gives kBadOffsetErr; an input of -65535 equals the
	 * sentinel and is treated as bad as well.
	 */
	public static int checkOffsetArg(String bufString) {
		int offset = 0;

		if (bufString.length() == 0)
			return offset;
		try {
			offset = Integer.parseInt(bufString);
		} catch (NumberFormatException nfe) {
			offset = kBadOffsetErr;
		}
		
		return offset;
	}

	/**
	 * StringTokenizer skips empty fields, so VOL,,x gives two tokens, and a comma inside the
	 * quoted format text splits it too; two or three tokens give {variable, format, offset or
	 * empty string}, any other count gives null. Tokens keep their surrounding spaces.
	 */
	public static String[] formatArgTokenize(String bufString) {
		String[] dataString = {null,null,null};

		StringTokenizer strTokens = new StringTokenizer(bufString,",");

		if (strTokens.countTokens() < 2 || strTokens.countTokens() > 3)
			dataString = null;
		else {
			dataString[0] = strTokens.nextToken();
			dataString[1] = strTokens.nextToken();
			dataString[2] = "";
			if (strTokens.hasMoreTokens())
				dataString[2] = strTokens.nextToken();
		}
		return dataString;
	}

	/**
	 * Entries of the Vector are either a String or a String[] of spellings; the result is the
	 * index of a matching entry or -1. A match in a String entry stops the scan, while a match in
	 * a String[] only leaves that array, so a later matching entry replaces the index; callers
	 * test only whether it is negative.
	 */
	protected int findFlag(Vector flagList, String testString) {
		int index = -1;

		for (int i = 0; i < flagList.size(); i++)
			if (flagList.elementAt(i) instanceof String[]) {
				String [] flagArray = (String [])flagList.elementAt(i);
				for (int j = 0; j < flagArray.length; j++) {
					if(flagArray[j].equalsIgnoreCase(testString)) {
						index = i;
						break;
					}
				}
			} else if (flagList.elementAt(i) instanceof String) {
				String flagData = (String)flagList.elementAt(i);
				if (flagData.equalsIgnoreCase(testString)) {
					index = i;
					break;
				}
			}
		return index;
	}

	/**
	 * Joins every flag spelling with ', ' after each one, the last included, for error messages.
	 * lastElement throws on an empty Vector, which both callers rule out by checking the size
	 * first.
	 */
	protected String flagList(Vector flagVector) {
		StringBuffer listBuff = new StringBuffer();

		for (int i = 0; i < flagVector.size()-1; i++)
			if (flagVector.elementAt(i) instanceof String[]) {
				String [] flagArray = (String [])flagVector.elementAt(i);
				for (int j = 0; j < flagArray.length; j++) {
					listBuff.append(flagArray[j]);
					listBuff.append(", ");
				}
			} else if (flagVector.elementAt(i) instanceof String) {
				listBuff.append((String)flagVector.elementAt(i));
				listBuff.append(", ");
			}

		Object lastObj = flagVector.lastElement();
		if (lastObj instanceof String[]) {
			String [] flagArray = (String [])lastObj;
			for (int j = 0; j < flagArray.length; j++) {
				listBuff.append(flagArray[j]);
				listBuff.append(", ");
			}
		} else if (lastObj instanceof String) {
			listBuff.append((String)lastObj);
			listBuff.append(", ");
		}
		return new String(listBuff);
	}

	public String getLastParseError() {
		return lastParseErrorTxt.toString();
	}

	/**
	 * The type picks a prefix and which counter, if any, to raise: warnings raise fParseWarnings,
	 * parse and program errors raise fParseErrors. The message is stored without the prefix and
	 * printed with it to standard error.
	 */
	protected void parserDebug(int errType, String errText) {
		StringBuffer errPrefix = new StringBuffer();
		switch (errType) {
			case kParseWarning:
				errPrefix.append("Parse warning (W): ");
				fParseWarnings++;
				break;
			case kParseError:
				errPrefix.append("Parse error (E): ");
				fParseErrors++;
				break;
			case kProgramError:
				errPrefix.append("Program error (P): ");
				fParseErrors++;
				break;
			case kParseInfo:
				errPrefix.append("Parse info (I): ");
				break;
			case kSummaryInfo:
				errPrefix.append("Summary info: ");
				break;
			case kParseTranslation:
				errPrefix.append("Parse translation (T): ");
				break;
			// Other types are printed without a prefix
		}

		// Save the last message
		lastParseErrorTxt.delete(0, lastParseErrorTxt.length());
		lastParseErrorTxt.append(errText);

		errPrefix.append(errText);
		System.err.println(errPrefix);
	}


	/**
	 * Accepts text that parses as an int from 0 to 255 and returns it unchanged, so '007' comes
	 * back as '007' and '256' as null.
	 */
	protected String validDecimalByte(String bufString) {
		// Length of 1 is the shortest
		if (bufString == null || bufString.length() < 1)
			return null;

		int number = 0;
		try {
			number = Integer.parseInt(bufString);
		} catch (NumberFormatException nfe) {
			return null;
		}

		if (number < 0 || number > 255)
			return null;

		return bufString;
	}


	/**
	 * Accepts a '$' followed by one or two hex digits and returns only the digits: '$0d' gives
	 * '0d', while '$' alone and '$100' give null.
	 */
	protected String validHexByteWithDollarPrefix(String bufString) {
		String resultString = null;

		if (bufString != null && bufString.length() > 1 && bufString.length() < 4 &&
				bufString.charAt(0) == '$') {
			// Validate the data after the dollar sign
			resultString = validHexString(bufString.substring(1,bufString.length()));
		}

		return resultString;
	}


	/**
	 * Returns the text unchanged, case kept, when every character is a hex digit of either case;
	 * the continue inside the switch moves on to the next character, and any other character
	 * returns null.
	 */
	protected String validHexString(String bufString) {
		// Length of 1 is the shortest
		if (bufString == null || bufString.length() < 1)
			return null;

		char chData = 0;
		for (int i = 0; i < bufString.length(); i++) {
			chData = Character.toUpperCase(bufString.charAt(i));
			switch(chData) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						continue;
					default:
						return null;
			}
		}
		return bufString;
	}


	/**
	 * A leading '$' selects radix 16 and '%' radix 2, so '$1F' gives 31, '%101' gives 5 and '12'
	 * gives 12; a bare prefix, a non-digit or a value outside the long range gives null.
	 */
	protected Long validNumber(String bufString) {
		// Length of 1 is the shortest
		if (bufString == null || bufString.length() < 1)
			return null;

		// A '$' prefix marks hex, a '%' prefix marks binary
		int radix = 10;
		switch (bufString.charAt(0)) {
			case '$':
				radix = 16;
				bufString = bufString.substring(1);
				break;
			case '%':
				radix = 2;
				bufString = bufString.substring(1);
				break;
			default:
				break;
		}

		if (bufString.length() < 1)
			return null;

		long number = 0;
		try {
			number = Long.parseLong(bufString, radix);
		} catch (NumberFormatException nfe) {
			System.err.println("validNumber: NumberFormatException caught parsing " + bufString + " with radix " + radix);
			return null;
		}

		return new Long(number);
	}


	/**
	 * The last character is the unit, u, m, s, M or H, and an optional leading D or d, or R or r
	 * of a raw delay, is dropped.
	 * The result is microseconds as a Double string: "1.5s" gives "1500000.0", and "2M" gives
	 * 120000000, printed as "1.2E8".
	 */
	protected String validTime(String bufString) {
		// Length of 2 is the shortest
		if (bufString == null || bufString.length() < 2)
			return null;

		/***** Validate time string *****/
		// Get the string components -- number and units
		String numString = bufString.substring(0,(bufString.length() - 1));
		// The unit is case-sensitive: 'm' is milliseconds while 'M' is minutes.
		char timeType = bufString.charAt((bufString.length() - 1));

		// Only the first character is checked, so 'd-5m' becomes '-5' before parsing; this is how
		// gatherCodes' lowercase 'd' delays come out negative.
		if (numString.startsWith("D") || numString.startsWith("d") || numString.startsWith("R") || numString.startsWith("r"))
			numString = numString.substring(1);

		double dNumData = 0;
		try {
			dNumData = Double.parseDouble(numString);
		} catch (NumberFormatException nfe) {
			System.err.println("validTime: NumberFormatException caught parsing " + numString);
			return null;
		}

		double microSeconds = 0;
		// '250m' gives 250 * 1000 = 250000.0 and '40u' stays 40.0; Double.toString switches to
		// exponent form from 10^7 upward.
		switch (timeType) {
			case 'u':
				microSeconds = dNumData;
				break;
			case 'm':
				microSeconds = dNumData*1000;
				break;
			case 's':
				microSeconds = dNumData*1000000;
				break;
			case 'M':
				microSeconds = dNumData*1000000*60;
				break;
			case 'H':
				microSeconds = dNumData*1000000*60*60;
				break;
			default:
				System.err.println("validTime: Unknown time string suffix: " + timeType);
				return null;
		}

		return (new Double(microSeconds)).toString();
	}


	/**
	 * Lexes the named file with the state machine below and parses each line as it ends; currToken
	 * is the caller's scratch buffer and is changed, lexGrammar and argKeyValue are parallel
	 * arrays whose results land in argKeyValue, and useSubstitution and substIndex are passed on
	 * to gatherCodes. It returns false if the file can't be opened or read, and otherwise true
	 * only when fParseErrors is still zero.
	 */
	protected boolean fileParser(String filename, StringBuffer currToken,
			LexGrammarType [] lexGrammar, KeyValueClass [] argKeyValue,
			boolean useSubstitution, int substIndex) {

		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(filename);
		} catch (FileNotFoundException fnfe) {
			System.err.println("readAndParsePrjdrvFile: FileNotFoundException caught opening FileInputStream for " +
					filename + ": " + fnfe.toString());
			return false;
		}

		// previousCh lets a CR followed by LF count as a single line end.
		char ch = kChNull;
		char previousCh = kChNull;
		int chInt = 0;

		// States: 1 between tokens, 2 unquoted tag, 3 inside single quotes, 4 inside double
		// quotes, 5 comment, 6 delimiter or line end to be emitted.
		int fileState = 1; // Lexical analysis starting state
		int lineNumber = 1;
		int tokenType = 0;
		// Set when a state hands the current character to the next state unread; it also keeps the
		// loop running after the end of the file until the synthetic line feed has produced its
		// end-of-line token.
		boolean reReadChar = false;

		// Holds the current line's text read so far; it is echoed at each line end, and state 5
		// uses it to spot the ';NRC:' prefix.
		StringBuffer debugBuff = new StringBuffer();
		TypeValueClass newReturnItem = null;
		// Tokens of the current line, each a TypeValueClass holding the lexical type and text.
		Vector lexArgs = new Vector();

		// Parse the prjdrv file one character at a time
		while (chInt != -1 || reReadChar) {

			// If the current character hasn't been re-tested, read from the file
			if (!reReadChar) {
				previousCh = ch;
				try {
					chInt = fileIn.read();
				} catch (IOException ioe) {
					System.err.println("readAndParsePrjdrvFile: IOException caught reading driver file: " + ioe.toString());
					try {
						fileIn.close();
					} catch (IOException closeIoe) {
						// The read error is already reported
					}
					return false;
				}
				ch = (char)chInt;

				// At a line end, send the finished line to the debug output
				if (ch == '\n' || ch == '\r') {
					// If CR LF is found, skip over the LF
					if (!(previousCh == '\r' && ch == '\n')) {
						// For CR LF, the CR echoes and counts the line and the LF is skipped here,
						// but the LF still reaches the state machine and yields a second
						// end-of-line token, which does nothing because the token list is already
						// empty.
						parserDebug(kParsePrintLine, debugBuff.toString());
						lineNumber++;
						// Clear the line
						debugBuff.delete(0, debugBuff.length());
					}
				} else {
					// Save the character in case the line is sent to a debugging mechanism
					debugBuff.append(ch);
				}
				// The end of the file ends its last line as a line feed does
				if (chInt == -1)
					ch = kChLineFeed;
			}

			// Reset the flag so the char isn't re-read
			reReadChar = false;

			switch (fileState) {

				// Start of lexical analysis state
				case 1:
					// Ignore spaces and tabs
					switch (ch) {
						case kChSpace:
						case kChTab:
							fileState = 1;
							break;
						// Delimiters and line ends are re-read in state 6, which turns them into
						// tokens of their own.
						case kChCarriageReturn:
						case kChLineFeed:
						case kChComma:
						case kChEqual:
						case kChOpenBracket:
						case kChCloseBracket:
							reReadChar = true;
							fileState = 6;
							break;
						case kChSingleQuote:
							fileState = 3;
							break;
						case kChDoubleQuote:
							fileState = 4;
							break;
						case kChSemicolon:
							fileState = 5;
							break;
						// The first tag character is re-read so that state 2 appends it.
						default:
							//  If an unquoted string, save the characters
							reReadChar = true;
							fileState = 2;
							break;
					}
					break; // #1 - Start of lexical analysis


				// Collection of characters until a delimiter is reached
				case 2:
					// The end of a tag sets tokenType so the tag is stored after this switch,
					// before state 6 clears currToken for a delimiter; a quote or ';' right after
					// a tag, as in KEY'x', also ends it.
					switch (ch) {
						case kChSpace:
						case kChTab:
							tokenType = kLexTag;
							fileState = 1;
							break;
						case kChComma:
						case kChEqual:
						case kChOpenBracket:
						case kChCloseBracket:
							tokenType = kLexTag;
							reReadChar = true;
							fileState = 6;
							break;
						case kChCarriageReturn:
						case kChLineFeed:
							tokenType = kLexTag;
							reReadChar = true;
							fileState = 6;
							break;
						case kChSingleQuote:
							tokenType = kLexTag;
							fileState = 3;
							break;
						case kChDoubleQuote:
							tokenType = kLexTag;
							fileState = 4;
							break;
						case kChSemicolon:
							tokenType = kLexTag;
							fileState = 5;
							break;
						default:
							// Every other character, '$', '%', '&' and '(' included, belongs to
							// the tag; because commas end a tag, a code string with several
							// comma-separated elements reaches gatherCodes whole only when quoted.
							currToken.append(ch);
							break;
					}
					break; // #2 - Collection of un-quoted strings


				// Single quoted string slurping
				case 3:
					// The quote characters are dropped and there is no escape, so a single quote
					// can't appear inside a single-quoted token.
					switch (ch) {
						case kChSingleQuote:
							tokenType = kLexSingleQuoted;
							fileState = 1;
							break;
						case kChCarriageReturn:
						case kChLineFeed:
							tokenType = kLexSingleQuoted;
							reReadChar = true;
							fileState = 6;
							// The unterminated text is still stored as a token and the line is
							// still parsed.
							parserDebug(kParseError, "Single quote not terminated");
							break;
						default:
							currToken.append(ch);
							break;
					}
					break; // #3 - Single quoted


				// Double quoted string slurping
				case 4:
					switch (ch) {
						case kChDoubleQuote:
							tokenType = kLexDoubleQuoted;
							fileState = 1;
							break;
						case kChCarriageReturn:
						case kChLineFeed:
							tokenType = kLexDoubleQuoted;
							reReadChar = true;
							fileState = 6;
							parserDebug(kParseError, "Double quote not terminated");
							break;
						default:
							currToken.append(ch);
							break;
					}
					break; // #4 - Double quoted string


				// Semi-colon: either a comment or a ';NRC:' line whose rest is still parsed
				case 5:
					// Check for the special comment prefix on the current line
					if (debugBuff.length() == kNRCCommentBackdoor.length() &&
							debugBuff.toString().equalsIgnoreCase(kNRCCommentBackdoor)) {
						// debugBuff holds the whole line read so far, so this matches only when
						// ';NRC:' starts the line with no leading space, in any case. The
						// character after the colon then enters state 6 without a token type and
						// stays in currToken as the first character of the next tag, so the key
						// must follow the colon directly.
						fileState = 6;
						break;
					}
					
					// Otherwise, skip the comment until the end of the line
					switch (ch) {
						// A line end closes the comment and is re-read in state 6 to emit the
						// end-of-line token.
						case kChCarriageReturn:
						case kChLineFeed:
							reReadChar = true;
							fileState = 6;
							break;
						default:
							// Skip over everything else
							break;
					}
					break; // #5 - Comment


				// Start of lexical tokens
				case 6:

					// Set the current lexical token from the previous character val
					switch (ch) {
						case kChLineFeed:
						case kChCarriageReturn:
							tokenType = kLexEndOfLine;
							break;
						case kChComma:
							tokenType = kLexComma;
							break;
						case kChEqual:
							tokenType = kLexEqual;
							break;
						case kChOpenBracket:
							tokenType = kLexOpenBracket;
							break;
						case kChCloseBracket:
							tokenType = kLexCloseBracket;
							break;
					}
					// Store the current character
					currToken.delete(0,currToken.length());
					// The stored token value is the delimiter itself, such as ',' or '=', which is
					// what parseLexicalLine compares against.
					currToken.append(ch);
					// Send us to a state to read in the token
					fileState = 1;
					break;
			}  // End Switch -- File State Machine

//
// Store the lexical tokens, or parse the line at its end
//
			if (tokenType > 0) {
				if (tokenType != kLexEndOfLine) {
					// Lexical return structure
					newReturnItem = new TypeValueClass();
					newReturnItem.type = tokenType;
					newReturnItem.value = currToken.toString();
					lexArgs.addElement(newReturnItem);
				} else if (lexArgs.size() > 0) {
					// Blank and comment-only lines leave lexArgs empty and are skipped; a parse
					// error ends only the current line, since the list is cleared either way.
					parseLexicalLine(lexArgs, lexGrammar, argKeyValue, useSubstitution, substIndex);
					// Don't forget to clear the lexArgs vector!
					lexArgs.removeAllElements();
				}

				currToken.delete(0,currToken.length());
				tokenType = 0;
			}
		}
		try {
			fileIn.close();
		} catch (IOException ioe) {
			System.err.println("readAndParsePrjdrvFile: IOException caught closing driver file: " + ioe.toString());
		}
		// fParseErrors counts every error since the instance was made, not only this file's.
		return (fParseErrors == 0) ? true : false;
	}


	/**
	 * Consumes lexArgs from the front in the order key, optional '[' subscript ']', '=', then
	 * arguments separated by commas, storing into argKeyValue at the key's grammar index. On the
	 * first error it reports and returns, keeping whatever this line already stored. With no
	 * subscript and numArgs 1, KEY = TRUE stores TRUE under an empty key; with numArgs 2, KEY = 1,
	 * 2 stores 1 under '1' and 2 under '2'.
	 */
	private void parseLexicalLine(Vector lexArgs, LexGrammarType [] lexGrammar, KeyValueClass [] argKeyValue,
			boolean useSubstitution, int substIndex) {

		// The first element is always the key
		String firstElement = ((TypeValueClass)lexArgs.elementAt(0)).value;
		lexArgs.removeElementAt(0);
		// Next element(s) is/are either a subscript or an '='

		// Find the key from the grammar
		int grammarIndex = findGrammarRule(firstElement, lexGrammar);
		if (grammarIndex < 0) {
			parserDebug(kParseError,"Unrecognized key: '" + firstElement + "'");
			return;
		}

		// This line from the drvr file can have many elements
		if (argKeyValue[grammarIndex] == null)
			argKeyValue[grammarIndex] = new KeyValueClass();

		// Initialize...
 		KeyValueClass currKeyValue = argKeyValue[grammarIndex];
		// finalKeyValue stays the key's own map, while currKeyValue may be swapped below for a
		// nested map per subscript.
		KeyValueClass finalKeyValue = argKeyValue[grammarIndex]; // To be used in special cases

		String actionData = "";
		// numArgs 1 stores the single value under the subscript; -1 allows nothing after '='; a
		// positive value caps the argument count; 0 sets no cap but still needs one argument.
		int numArgs = lexGrammar[grammarIndex].numArgs;
		Vector subscriptArray = lexGrammar[grammarIndex].subscriptValuesArray;
		// minMaxArray[0][i] and minMaxArray[1][i] bound argument i + 1 when the rule expects
		// kGrammarByte.
		int [][] minmaxArray = lexGrammar[grammarIndex].minMaxArray;

		// Keys with subscripts: '[' subscript ']' follows the key
		int subscriptType = lexGrammar[grammarIndex].subscriptValues;
		switch (subscriptType) {

			// Nothing
			case kSubscriptNone:
				break;

			// For KEY[ON] = ..., lexArgs now starts '[', 'ON', ']', '=', so elements 0 to 2 are
			// checked here and removed once the subscript passes its type's test.
			default:
				{
					// Make sure that a subscript is being passed
					if (lexArgs.size() < 3) {
						parserDebug(kParseError,"Key must have subscripts: '" + firstElement + "'");
						return;
					}
					if (!"[".equals(((TypeValueClass)lexArgs.elementAt(0)).value) ||
							!"]".equals(((TypeValueClass)lexArgs.elementAt(2)).value)) {
						parserDebug(kParseError,"Key must have subscripts: '" + firstElement + "'");
						return;
					}
					if (((TypeValueClass)lexArgs.elementAt(1)).type != kLexSingleQuoted &&
							((TypeValueClass)lexArgs.elementAt(1)).type != kLexTag) {
						parserDebug(kParseError,"Key must have subscripts: '" + firstElement + "'");
						return;
					}

					// Retrieve the subscript
					actionData = ((TypeValueClass)lexArgs.elementAt(1)).value;

					// Check for validity -- single-quoted should have quotes
					boolean differentSubscript = false;
					int arrayIdx = 0;
					switch (subscriptType) {
						// Only String[] entries of subscriptValuesArray are searched,
						// case-sensitively; a plain String entry never matches.
						case kSubscriptEnumerated:
							// Check for defined subscripts
							differentSubscript = true;
							for (arrayIdx = 0; arrayIdx < subscriptArray.size(); arrayIdx++) {
								String [] testArray = {};
								if (subscriptArray.elementAt(arrayIdx) instanceof String[]) {
									testArray = (String [])subscriptArray.elementAt(arrayIdx);
									for (int arrayIdx2 = 0; arrayIdx2 < testArray.length; arrayIdx2++) {
										if (actionData.equals(testArray[arrayIdx2])) {
											differentSubscript = false;
											break;
										}
									}
								}
							}
							if (differentSubscript) {
								parserDebug(kParseError,"Subscript not defined");
								return;
							}
							break;

						case kSubscriptNumeric:
							// Check for numeric format
							try {
								// Any int text passes, so '07' and '-1' are accepted and kept as
								// written.
								Integer.parseInt(actionData);
							} catch (NumberFormatException nfe) {
								differentSubscript = true;
							}
							if (differentSubscript) {
								parserDebug(kParseError,"Subscript must be numeric");
								return;
							}
							break;

						case kSubscriptSingleQuoted:
							// Check for anything in single quotes
							if (((TypeValueClass)lexArgs.elementAt(1)).type != kLexSingleQuoted) {
								parserDebug(kParseError,"Subscript must be quoted");
								return;
							}
							break;
					}

					lexArgs.removeElementAt(0);
					lexArgs.removeElementAt(0);
					lexArgs.removeElementAt(0);

					// Check looped tags
					if (numArgs != 1) {
						// With more than one argument per key, each subscript gets its own nested
						// map stored under the subscript, and a later line repeating the same
						// subscript is an error.
						currKeyValue = new KeyValueClass();
						if (!finalKeyValue.addUniquePair(actionData,currKeyValue)) {
							parserDebug(kParseError,("Already parsed an occurence of " + firstElement) + " " + actionData);
							return;
						}
					}
				}
				break;
		}

		if (lexArgs.size() < 1) {
			parserDebug(kParseError,"Arguments not found");
			return;
		}
		if (!"=".equals(((TypeValueClass)lexArgs.elementAt(0)).value)) {
			parserDebug(kParseError,"Expecting an '='");
			return;
		}


		lexArgs.removeElementAt(0);
		if (lexArgs.size() < 1 && numArgs != -1) {
			parserDebug(kParseError,"Insufficient number of arguments");
			return;
		}

		// Process all arguments
		int expectedType = lexGrammar[grammarIndex].expectType;

		Vector currGrammarFlags = lexGrammar[grammarIndex].flagList;
		// argCount numbers the arguments from 1; it picks the minMaxArray column and, when numArgs
		// isn't 1, the storage key.
		int argCount = 1;
		while (lexArgs.size() > 0) {

			// Check for too many arguments
			if (numArgs > 0 && argCount > numArgs) {
				parserDebug(kParseError,"Too many arguments");
				return;
			}

			// Next datastring is (should be in all cases) described by the current grammar object
			int currTokenType = ((TypeValueClass)lexArgs.elementAt(0)).type;
			String currTokenStr = ((TypeValueClass)lexArgs.elementAt(0)).value;

			boolean typeOK = false;
			String parseErrorString = null;

			// Beginning of functional switch statement
			switch (expectedType) {

				// Just keys with string values
				case kGrammarSingleQuote:
				case kGrammarCodeKey:
				case kGrammarDoubleQuote:
				case kGrammarBoolean:
				case kGrammarByte:
				case kGrammarTime:
					{
						switch (expectedType) {
							case kGrammarBoolean:
								// TRUE and FALSE match ignoring case but must be unquoted, and the
								// text is stored as written.
								if (("TRUE".equalsIgnoreCase(currTokenStr) ||
										 "FALSE".equalsIgnoreCase(currTokenStr)) &&
										currTokenType == kLexTag) {
									typeOK = true;
								}
								parseErrorString = "Expected TRUE or FALSE";
								break;

							case kGrammarByte:
								Long lData = null;
								// validNumber also accepts '$' hex and '%' binary; the stored text
								// is the decimal value, so '$1F' is stored as '31'.
								if ((lData = validNumber(currTokenStr)) != null &&
										currTokenType == kLexTag) {
									typeOK = true;
								}
								parseErrorString = "Expecting a number";

								// Bounds checking:
								if (typeOK) {
									currTokenStr = lData.toString();
									int iData = lData.intValue();
									if (iData < minmaxArray[0][(argCount - 1)] ||
											iData > minmaxArray[1][(argCount - 1)]) {
										typeOK = false;
										parseErrorString = "Expecting a number between " +
												minmaxArray[0][(argCount - 1)] + " and " +
												minmaxArray[1][(argCount - 1)];
									}

								}
								break;

							case kGrammarTime:
								// Only unquoted tokens are converted to a time; a quoted one is no time
								if (currTokenType == kLexTag)
									currTokenStr = validTime(currTokenStr);
								if (currTokenType == kLexTag && currTokenStr != null)
									typeOK = true;
								parseErrorString = "Expecting a time";
								break;

							case kGrammarSingleQuote:
							case kGrammarCodeKey:
								if (currTokenType == kLexSingleQuoted)
									typeOK = true;
								parseErrorString = "Expecting a single quoted string";
								break;

							case kGrammarDoubleQuote:
								if (currTokenType == kLexDoubleQuoted)
									typeOK = true;
								parseErrorString = "Expecting a double quoted string";
								break;
						}

						// Check for parse error
						if (!typeOK) {
							parserDebug(kParseError,parseErrorString);
							return;
						}

						// Store the Key/Value
						String actionStr = null;
						// The storage key is the subscript, or an empty string with no subscript,
						// when numArgs is 1, and otherwise the argument position '1', '2' and so
						// on; a second line with the same key and subscript therefore fails below.
						if (numArgs == 1)
							actionStr = actionData;
						else
							actionStr = (new Integer(argCount)).toString();

						if (!currKeyValue.addUniquePair(actionStr, currTokenStr)) {
							parserDebug(kParseError,("Already parsed an occurence of " + firstElement) + " " + actionData);
							return;
						}
					}
					break;

				// The flag must match an entry of the rule's flag list ignoring case, and is
				// stored as written.
				case kGrammarFlags:
					{
						// Argument is a list of flags
						String flagTag = currTokenStr;

						if (currGrammarFlags == null || currGrammarFlags.size() < 1) {
							parserDebug(kProgramError,"Cannot find flag rules for " + firstElement);
							return;
						}

						if (findFlag(currGrammarFlags, flagTag) < 0) {
							parserDebug(kParseError,"Invalid flag '" + flagTag + "'.  " +
									"Must be one of " + flagList(currGrammarFlags));
							return;
						}

						String actionStr = null;
						if (numArgs == 1)
							actionStr = actionData;
						else
							actionStr = (new Long(argCount)).toString();

						// add this flag to the keyList
						if (!currKeyValue.addUniquePair(actionStr, flagTag)) {
							parserDebug(kParseError,("Already parsed an occurence of " + flagTag));
							return;
						}
					}
					break;

				// The first argument is the code string; later arguments are flags
				case kGrammarCodeRSTable:
				case kGrammarCodeIRTable:
				case kGrammarCodeRSMatchString:
					{
						// The first argument is the code string itself, turned into a Vector by
						// gatherCodes with the restriction that fits the rule and stored under the
						// key's own name; gatherCodes returns null after reporting an error.
						if (argCount == 1) {

							// Check validity
							Vector finalVector = null;
							switch (expectedType) {
								case kGrammarCodeRSTable:
									// A substIndex of 0 or less means no map, so no substitution
									// can happen.
									finalVector = gatherCodes(currTokenStr, kRestrictRS, useSubstitution,
										(substIndex > 0) ? argKeyValue[substIndex] : null);
									break;

								case kGrammarCodeIRTable:
									finalVector = gatherCodes(currTokenStr, kRestrictIR, useSubstitution,
										(substIndex > 0) ? argKeyValue[substIndex] : null);
									break;

								case kGrammarCodeRSMatchString:
									finalVector = gatherCodes(currTokenStr, kRestrictPollRS, useSubstitution,
									(substIndex > 0) ? argKeyValue[substIndex] : null);
									break;

								default:
									finalVector = new Vector();
									break;
							}

							// Only one of each!!
							if (!currKeyValue.addUniquePair(firstElement, finalVector)) {
								parserDebug(kParseError,"Already added string");
								return;
							}
						} else {
							// Match strings take no flags
							if (expectedType == kGrammarCodeRSMatchString) {
								parserDebug(kParseError,"Too many arguments");
								return;
							}

							String flagTag = currTokenStr;
							// A plain flag is stored with the value TRUE.
							String flagStrValue = "TRUE";

							// CATEGORY and REPEATS always take '= value'; CONTINUE does only with
							// substitution on, and DELAYTABLE, CARRIER and MINREPEATS only with it
							// off. For example, ..., REPEATS = 3 stores 3 under REPEATS.
							if (expectedType == kGrammarCodeIRTable || expectedType == kGrammarCodeRSTable) {
								// These flags take an '=' and a value instead of being checked
								// against the grammar's flag list
								if (flagTag.equals(kFlagCategory) ||
										flagTag.equals(kFlagRepeat) ||
										(flagTag.equals(kFlagContinue) && useSubstitution) ||
										(flagTag.equals(kFlagDelayTable) && !useSubstitution) ||
										(flagTag.equals(kFlagCarrier) && !useSubstitution) ||
										(flagTag.equals(kFlagMinRepeats) && !useSubstitution)) {

									// Removes the flag name and then the '='; the value stays at
									// the front and is removed by the common step after the
									// switch.
									lexArgs.removeElementAt(0);

									// Get the '=' sign
									if (lexArgs.size() < 1 || !"=".equals(((TypeValueClass)lexArgs.elementAt(0)).value)) {
										parserDebug(kProgramError,"Expecting an = after '" + flagTag + "'");
										return;
									}

									// Grab the arg or check for an error
									lexArgs.removeElementAt(0);
									if (lexArgs.size() < 1) {
										parserDebug(kParseError,"Expecting a value after '" + flagTag + "'");
										return;
									}
									int valueType = ((TypeValueClass)lexArgs.elementAt(0)).type;
									String valueString = ((TypeValueClass)lexArgs.elementAt(0)).value;

									// CONTINUE needs a single-quoted value with substitution on,
									// CATEGORY an unquoted value with it off, and REPEATS text
									// that parses as a long; DELAYTABLE, CARRIER and MINREPEATS
									// take any token.
									if (useSubstitution && flagTag.equals(kFlagContinue) && valueType != kLexSingleQuoted) {
											parserDebug(kProgramError,"Expecting single quoted string after '" + flagTag + "'");
											return;
									} else if (!useSubstitution && flagTag.equals(kFlagCategory) && valueType != kLexTag) {
											parserDebug(kProgramError,"Expecting category value after '" + flagTag + "'");
											return;
									} else if (flagTag.equals(kFlagRepeat)) {
										try {
											Long.parseLong(valueString);
										} catch (NumberFormatException nfe) {
											parserDebug(kProgramError,"Expecting a number after '" + flagTag + "'");
											return;
										}
									}
									flagStrValue = valueString;
								} else {
									// Every other flag must be in the rule's flag list.
									if (currGrammarFlags == null || currGrammarFlags.size() < 1) {
										parserDebug(kProgramError,"Cannot find flag rules for " + firstElement);
										return;
									}

									if (findFlag(currGrammarFlags, flagTag) < 0) {
										parserDebug(kParseError,"Invalid flag '" + flagTag + "'.  " +
												"Must be one of " + flagList(currGrammarFlags));
										return;
									}
								}
							}

							// add this flag to the keyList
							if (!currKeyValue.addUniquePair(flagTag, flagStrValue)) {
								parserDebug(kParseError,("Already parsed an occurence of " + flagTag));
								return;
							}
						}
					}
					break;

				// There is no return here, so the message repeats for each remaining argument.
				default:
					parserDebug(kProgramError,"Unknown grammar type");
					break;
			}

			// Common code -- should always be removed
			lexArgs.removeElementAt(0);

			// One token left after an argument means something came without a separator: KEY = 1,
			// leaves ',' and KEY = 1 2 leaves '2', both reported here.
			if (lexArgs.size() == 1) {
				parserDebug(kParseError,"Delimiter or argument at end of line");
				return;
			}

			// Next element (should be a comma)
			if (lexArgs.size() > 0) {
				if (!",".equals(((TypeValueClass)lexArgs.elementAt(0)).value)) {
					parserDebug(kParseError,"Expecting a comma");
					return;
				}
				lexArgs.removeElementAt(0);
			}

			argCount++;

		}
		return;
	}


	// Find the first element of the grammar array that contains a matching key
	private static int findGrammarRule(String currKey, LexGrammarType [] lexGrammar) {
		// Exact, case-sensitive match on textKey; the first matching rule wins.
		int index = -1;
		for (int i = 0; i < lexGrammar.length; i++) {
			if (currKey.equals(lexGrammar[i].textKey)) {
				index = i;
				break;
			}
		}
		return index;
	}


	/**
	 * Splits a code string into comma-separated elements, each stored as a TypeValueClass with a
	 * kCode type and checked against codeType: quoted text, %binary, $hex, decimal, delays, named
	 * & tokens, &FORMAT(...) and, with useSubstitution and a map, names replaced by their mapped
	 * text and rescanned. It returns an empty Vector for null or empty input and null after
	 * reporting the first error.
	 */
	public Vector gatherCodes(String value, int codeType, boolean useSubstitution,
			KeyValueClass substitutions) {
		// States: 1 start of an element, 2 quoted text, 3 binary, 4 hex, 5 decimal, 6 name, 7 'D',
		// 8 'R', 10 'd' and 11 'r' delays, 9 after an element waiting for a comma, 12 inside
		// parentheses.
		int state = 1;
		// A finished element sets prevState to the state that collected it; the block after the
		// switch converts strBuff by that state and then resets prevState to 0.
		int prevState = 0;
		char ch = 0;
		int index = 0;
		Vector codes = new Vector();
		boolean quit = false;
		// When set, index is not advanced, so the character that ended an element is examined
		// again in state 9, or scanning restarts at a spliced substitution.
		boolean backup = false;

		if (value == null || "".equals(value)) {
			return codes;
		}

		StringBuffer strBuff;
		// Text between '(' and ')' of the latest name with arguments.
		StringBuffer patternArgsBuf = new StringBuffer();

		// Remember the location of the last comma
		int lastComma = 0;
		// Last substitution made
		String replacementItem = "";

		strBuff = new StringBuffer();

		backup = false;

		// Validate the string as you go..
		String stringData = value + " ";
		// stringData is the value plus one space, so the last element is ended by that space as by
		// any other delimiter: '$0D' finishes in state 4 when the space arrives.
		while (index < stringData.length() && quit == false) {

			ch = stringData.charAt(index);
			char testChar = Character.toUpperCase(ch);

			switch(state) {

				case 1:
					// The first character chooses the element kind, so a name can't start with a
					// digit, 'D', 'R', 'd' or 'r'; such text is read as a number or delay and
					// rejected.
					switch(ch) {
						case kChSpace:
						case kChTab:
							state = 1;
							break;
						case kChSingleQuote:
							state = 2;
							break;
						case kChPercent:
							state = 3;
							break;
						case kChDollarSign:
							state = 4;
							strBuff.append(ch);
							break;
						case kChComma:
							parserDebug(kParseError,"Not expecting a comma in the string");
							return null;
						case 'r':
							state = 11;
							strBuff.append(ch);
							break;
						// A lowercase 'd' also appends '-', so 'd5m' becomes 'd-5m' and validTime
						// returns -5000.0.
						case 'd':
							state = 10;
							strBuff.append(ch);
							ch = '-';
							strBuff.append(ch);
							break;
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							state = 5;
							strBuff.append(ch);
							break;
						case 'R':
							state = 8;
							strBuff.append(ch);
							break;
						case 'D':
							state = 7;
							strBuff.append(ch);
							break;
						default:
							state = 6;
							strBuff.append(ch);
							break;
					}
					break; // 1 - Start State


				// De-quote strings
				case 2:
					// Everything up to the next single quote is kept, commas and spaces included;
					// the quotes are dropped, so 'AB' yields AB.
					switch(ch) {
						case kChSingleQuote:
							prevState = state;
							state = 9;
							break;
						default:
							strBuff.append(ch);
							break;
					}
					break; // 2 - String


				// Binary -- ignore other values
				case 3:
					// '%1011' keeps 1011; the first other character ends the element and is
					// re-read, so '%102' fails at the '2' in state 9.
					switch(ch) {
						case '0':
						case '1':
							strBuff.append(ch);
							break;
						default:
							// End
							prevState = state;
							state = 9;
							backup = true;
							break;
					}
					break; // 3 - Binary-Ignore


				// The '$' was stored, so strBuff holds text such as '$0D' for
				// validHexByteWithDollarPrefix.
				case 4:
					if ((testChar >= '0' && testChar <= '9') ||
							(testChar >= 'A' && testChar <= 'F')) {
						strBuff.append(ch);
					} else {
						prevState = state;
						state = 9;
						backup = true;
						break;
					}
					break; // 4 - Hex


				// Decimal
				case 5:
					// The first non-digit ends the number and is re-read in state 9.
					if (ch >= '0' && ch <= '9') {
						strBuff.append(ch);
					} else {
						prevState = state;
						state = 9;
						backup = true;
						break;
					}
					break; // 5 - Decimal


				// Letters of either case, digits, '&' and '_' form the name; each branch ends in a
				// break, so nothing falls through to the delay states.
				case 6: // Generic data
					if ((testChar >= '0' && testChar <= '9') ||
							(testChar >= 'A' && testChar <= 'Z') || testChar == '&' || testChar == '_') {
						strBuff.append(ch);
						break;
					} else if (ch == '(') {
						// A '(' keeps the name in strBuff and starts a fresh argument buffer.
						if( patternArgsBuf.length() > 0 )
							patternArgsBuf.delete(0, patternArgsBuf.length());
						state = 12;
						break;
					} else {
						prevState = state;
						state = 9;
						backup = true;
						break;
					}


				case 7:
				case 8:
				case 10:
				case 11:
					// Digits and '.' build the number; an 'm', 'u' or 's' is kept and ends the
					// delay, so the 'M' and 'H' units of validTime can't be written here.
					if ((testChar >= '0' && testChar <= '9') || ch == '.') {
						strBuff.append(ch);
					} else if (ch == 'm' || ch == 'u' || ch == 's') {
						strBuff.append(ch);
						prevState = state;
						state = 9;
					} else {
						// Any other character is consumed, and the text without a unit then fails
						// validTime as well, reporting a second error.
						prevState = state;
						state = 9;
						parserDebug(kParseError,"Expecting a 'm', 'u', or 's' terminating the time in the string");
					}
					break; // 7 - Time


				// lastComma remembers the comma before the current element, for splicing
				// substitutions.
				case 9: // Between elements, waiting for a comma
					switch(ch) {
						case kChComma:
							state = 1;
							lastComma = index;
							break;
						case kChLineFeed:
						case kChCarriageReturn:
						case kChSpace:
						case kChTab:
							state = 9;
							break;
						default:
							parserDebug(kParseError,"Expecting a comma in the string");
							return null;
					}
					break; // 9 - Intermediate state


				// The first ')' closes the list even inside a nested one; a missing ')' is caught
				// after the loop.
				case 12: // inside parentheses
					if( ch == ')' ) {
						prevState = state;
						state = 9;
					}
					else
						patternArgsBuf.append(ch);
					break;


				default:
					// Already validated
					break;
			}




			// Store the lexical token, if necessary
			if (prevState > 0) {

				// Valid string
				switch (prevState) {
					// Quoted text becomes an RS string and is refused for IR.
					case 2:
						// Enclosed single quoted string -- de-quote the string
						if (codeType == kRestrictIR) {
							parserDebug(kParseError,"Single quoted strings are not allowable in IR codes");
							return null;
						}
						TypeValueClass newReturnItem = new TypeValueClass();
						newReturnItem.type = kCodeRSString;
						newReturnItem.value = strBuff.toString();
						codes.addElement(newReturnItem);
						break;

					// Binary text is allowed only for IR codes.
					case 3:
						if (codeType == kRestrictRS || codeType == kRestrictPollRS) {
							parserDebug(kParseError,"Binary strings are not allowable in RS232 codes");
							return null;
						}
						newReturnItem = new TypeValueClass();
						newReturnItem.type = kCodeIRString;
						newReturnItem.value = strBuff.toString();
						codes.addElement(newReturnItem);
						break;

					case 4:
						newReturnItem = new TypeValueClass();
						newReturnItem.type = kCodeRSHex;
						// The stored value drops the '$': '$0D' is stored as '0D'; '$' alone or
						// three hex digits are refused.
						newReturnItem.value = validHexByteWithDollarPrefix(strBuff.toString());
						if (newReturnItem.value == null) {
							parserDebug(kParseError,"Hex values must be between $0 and $FF");
							return null;
						}
						codes.addElement(newReturnItem);
						break;

					case 5:
						if (codeType == kRestrictIR) {
							parserDebug(kParseError,"Decimal values are not allowed in IR codes");
							return null;
						}
						newReturnItem = new TypeValueClass();
						newReturnItem.type = kCodeRSDecimal;
						// Stored as typed, so '013' stays '013'.
						newReturnItem.value = validDecimalByte(strBuff.toString());
						if (newReturnItem.value == null) {
							parserDebug(kParseError,"Decimal values must be between 0 and 255");
							return null;
						}
						codes.addElement(newReturnItem);
						break;

					// Generic code: ampersand tokens or substitutions
					case 6:
						{
							// Polling match strings refuse every name, the & tokens included;
							// otherwise a name must equal one of the tokens allowed for codeType,
							// or else it is looked up as a substitution when that is enabled.
							if (codeType == kRestrictPollRS) {
								parserDebug(kParseError,"Substitutions are not allowed in polling Match codes");
								return null;
							} else if( codeType == kRestrictRS && kCodeVolBin.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolBin;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeVolHex.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolHex;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeVolAsc0.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolAsc0;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeVolAsc1.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolAsc1;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeVolAsc2.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolAsc2;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeVolAsc3.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolAsc3;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeVolBin2.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSVolBin2;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictIR && kCodeCoda.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeIRCoda;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeCKStart.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSCKStart;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeCKsum1.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSCKsum1;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeCKsum2B.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSCKsum2B;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeCKsum2L.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSCKsum2L;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeCKsumXOR.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSCKsumXOR;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if( codeType == kRestrictRS && kCodeCKCRC8.equals(strBuff.toString()) ) {
								newReturnItem = new TypeValueClass();
								newReturnItem.type = kCodeRSCKCRC8;
								newReturnItem.value = strBuff.toString();
								codes.addElement(newReturnItem);
							} else if (useSubstitution && substitutions != null) {
								// Must be a substitution
								replacementItem = (String)substitutions.getValue(strBuff.toString());
								if (replacementItem == null || "".equals(replacementItem)) {
									parserDebug(kParseError,"Substitution code not found '" + strBuff.toString() + "'");
									return null;
								}

								// Found the substitution -- splice it into the string and rescan from there
								if (lastComma == 0) {
									// With no comma seen yet the name is the first element:
									// POWER,$0D plus the trailing space, at the comma (index 5),
									// becomes the mapped text followed by ',$0D ', and scanning
									// restarts at index 0 in state 1, so the replacement is parsed
									// as ordinary elements and its own names are expanded in turn.
									stringData = replacementItem + stringData.substring(index,stringData.length());
									index = 0;
									// Set to state=1 to avoid sending it back to the calling routine
									backup = true;
									state = 1;
								} else {
									// Otherwise the text up to and including the last comma is
									// kept, the mapped text follows, then the rest from the
									// current character; index goes back to that comma, which
									// state 9 reads to start the first replaced element.
									stringData = stringData.substring(0, (lastComma + 1)) + replacementItem
											+ stringData.substring(index, stringData.length());
									index = lastComma;
									backup = true;
								}
							} else {
								parserDebug(kProgramError,"Unrecognized symbol starting with '" + strBuff.toString() + "'");
								return null;
							}
						}
						break;

					// Generic code with arguments in parentheses
					case 12:
						// Unlike the & tokens, &FORMAT matches ignoring case, and only for RS
						// codes.
						if( codeType == kRestrictRS && kCodeFormatTxt.equalsIgnoreCase(strBuff.toString()) ) {
							// Check the validity of the arguments
							String[] dataParts = formatArgTokenize(patternArgsBuf.toString());
							if (dataParts == null) {
								parserDebug(kProgramError,"Format command requires 2-3 arguments (var,'fmt'[,offset]) '" + strBuff.toString() + "(" + patternArgsBuf.toString() + ")'");
								return null;
							}

							if( checkVariableArg(dataParts[0]) < 0 ) {
								parserDebug(kProgramError,"Unrecognized &FORMAT variable. ' must be among " + 
									"VOL, SEL, SENSE_1, SENSE_2, POW, ");
								return null;
							}
							String formatArg = checkFormatArg(dataParts[1]);
							if( formatArg == null || formatArg.length() == 0 ) {
								parserDebug(kProgramError,"Unrecognized &FORMAT argument. ' must be a single quoted string item.");
								return null;
							}
							if( checkOffsetArg(dataParts[2]) == kBadOffsetErr ) {
								parserDebug(kProgramError,"Unrecognized &FORMAT offset. ' must be blank or a numeric value.");
								return null;
							}

							// Otherwise, all valid.
							newReturnItem = new TypeValueClass();
							newReturnItem.type = kCodeFormatCmd;
							// The stored value is the raw argument text: for &FORMAT(VOL,'%03d',1)
							// it is VOL,'%03d',1.
							newReturnItem.value = new String(patternArgsBuf);
							codes.addElement(newReturnItem);
						} else {
							parserDebug(kProgramError,"Unrecognized symbol starting with '" + strBuff.toString() + "(" + patternArgsBuf.toString() + ")'");
							return null;
						}
						break;

					// Raw delays warn and then fall through to the same checks as 'D' and 'd'
					// delays.
					case 8:
					case 11:
						parserDebug(kParseWarning, "Raw codes are deprecated.  They will still be used, however.");
					case 7:
					case 10:
						// Delays are refused in polling match strings, and in IR codes unless
						// substitution is on.
						if (codeType == kRestrictPollRS) {
							parserDebug(kParseError,"Delays are not allowable in polling Match codes");
							return null;
						} else if (codeType == kRestrictIR && !useSubstitution) {
							parserDebug(kParseError,"Delays are not allowed in IR codes");
							return null;
						}
						// Now, validate the time string
						newReturnItem = new TypeValueClass();
						newReturnItem.type = kCodeDelayNormal;
						// The stored value is microseconds from validTime, so 'D100m' is stored as
						// 100000.0.
						newReturnItem.value = validTime(strBuff.toString());
						if (newReturnItem.value == null) {
							parserDebug(kParseError,"Invalid delay time: " + strBuff.toString());
							return null;
						}
						codes.addElement(newReturnItem);
						break;

					default:
						parserDebug(kProgramError,"Unexpected lexical type in string");
						return null;
				}
				// Clear the debug buffer and reset the prevState value
				strBuff.delete(0,strBuff.length());
				prevState = 0;

			}

			if (backup) {
				backup = false;
			} else {
				index++;
			}


		}

		// Notify substitutions made
		if (replacementItem.length() > 0) {
			// Reports the fully expanded string once if any substitution was made.
			parserDebug(kParseInfo,"Substitutions made '" + stringData + "'");
		}

		// Ending in a quote or an argument list leaves that element unfinished
		if (state == 2 || state == 12) {
			parserDebug(kParseError,"Quote or parenthesis not terminated in the string");
			return null;
		}

		// Ending in state 1 with elements already stored means the text ended after a comma, as in
		// '$0D,'; blank input also ends in state 1 but with no elements, and returns an empty
		// Vector.
		if (state == 1 && codes.size() > 0) {
			parserDebug(kParseError,"Expecting another element");
			return null;
		}

		return codes;
	}


}
