/*
 * Reads a driver description file and checks it line by line against a caller-supplied grammar
 * table, storing accepted values in KeyValueClass entries. fileParser runs a character-level lexer
 * that turns each source line into typed tokens and hands every non-empty line to
 * parseLexicalLine. parseLexicalLine matches the first token to a grammar rule, checks any
 * subscript, the '=' and each argument, and records the results in driverVals at the rule's index.
 * Code-string arguments go through gatherCodes, which splits them into typed code elements,
 * applies IR, RS232 or polling restrictions and, for project drivers, splices in substitution
 * text. Every diagnostic passes through parserDebug, which prints it, keeps it as the last message
 * and bumps the shared counters that decide fileParser's result.
 */
package com.elteria.parse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds per-instance parse state: the two counters and the last message text. Nothing in this
 * class clears the counters, so repeated fileParser calls on one instance accumulate errors, and a
 * file parsed after a failed one also returns false.
 */
public class ParseDriver
{
  /**
   * Sentinel returned by checkOffsetArg for text that is not an integer; gatherCodes compares
   * against it to reject a &FORMAT offset.
   */
  private static final int kBadOffsetErr = -65535;
  
  /**
   * Variable names accepted as the first &FORMAT argument; checkVariableArg compares them after
   * trimming and ignoring case.
   */
  private static final String kPowerState        = "POW";
  private static final String kSenseInput2       = "SENSE_2";
  private static final String kSenseInput1       = "SENSE_1";
  private static final String kSelectionVar      = "SEL";
  private static final String kVolVariable       = "VOL";

  /**
   * Ids returned by checkVariableArg for the names above; gatherCodes only tests the result for
   * being negative.
   */
  private static final int kPowerStateId         = 1;
  private static final int kSenseInput2Id        = 2;
  private static final int kSenseInput1Id        = 3;
  private static final int kSelectionVarId       = 4;
  private static final int kVolVariableId        = 5;

  // A comment line consisting of exactly this text ends the comment
  private static final String kNRCCommentBackdoor = ";NRC:";
  
  /**
   * Incremented only by parserDebug: warnings for kParseWarning, errors for both kParseError and
   * kProgramError. fileParser succeeds only while fParseErrors is zero.
   */
  protected int fParseErrors   = 0;
  protected int fParseWarnings = 0;
  
  // Characters
  private static final char kChCarriageReturn  = '\r';
  private static final char kChCloseBracket    = ']';
  private static final char kChComma           = ',';
  private static final char kChDollarSign      = '$';
  private static final char kChDoubleQuote     = '\"';
  private static final char kChEqual           = '=';
  private static final char kChLineFeed        = '\n';
  /**
   * Initial value of fileParser's current and previous characters, so a line feed as the very
   * first character is never taken as the second half of a CR LF pair.
   */
  private static final char kChNull            = (char) 0;
  private static final char kChOpenBracket     = '[';
  private static final char kChPercent         = '%';
  private static final char kChSemicolon       = ';';
  private static final char kChSingleQuote     = '\'';
  private static final char kChSpace           = ' ';
  private static final char kChTab             = '\t';

  /**
   * Values stored in TypeValueClass.type for each element of the vector that gatherCodes returns;
   * they are a separate numbering from the lexer and grammar constants below, which reuse the same
   * small integers in other fields.
   */
  public static final int kCodeRSString       =  1;
  public static final int kCodeIRString       =  2;
  public static final int kCodeRSDecimal      =  3;
  public static final int kCodeRSVolBin       =  4;
  public static final int kCodeRSVolAsc1      =  5;
  public static final int kCodeRSVolAsc2      =  6;
  public static final int kCodeRSVolAsc3      =  7;
  public static final int kCodeIRLookAhead    =  8;
  public static final int kCodeDelayRaw       =  9;
  public static final int kCodeRSHex          = 10;
  public static final int kCodeDelayNormal    = 11;
  public static final int kCodeRSVolHex       = 12;
  public static final int kCodeRSVolAsc0      = 13;
  public static final int kCodeIRCoda         = 14;
  public static final int kCodeRSCKStart      = 15;
  public static final int kCodeRSCKsum1       = 16;
  public static final int kCodeRSCKsum2B      = 17;
  public static final int kCodeRSCKsum2L      = 18;
  public static final int kCodeRSCKCRC8       = 19;
  public static final int kCodeRSVolBin2      = 20;
  public static final int kCodeRSCKsumXOR     = 21;
  public static final int kCodeFormatCmd      = 22;
  
  /**
   * Keyword spellings recognised inside code strings, compared with case-sensitive equals against
   * the whole keyword token. The volume and checksum ones are accepted only under kRestrictRS,
   * &CODA only under kRestrictIR, and &FORMAT, compared ignoring case, only with a parenthesised
   * argument list under kRestrictRS.
   */
  private static final String kCodeVolBin            = "&VBIN";
  private static final String kCodeVolBin2           = "&VBINX2";
  private static final String kCodeVolAsc0           = "&VASC0";
  private static final String kCodeVolAsc1           = "&VASC1";
  private static final String kCodeVolAsc2           = "&VASC2";
  private static final String kCodeVolAsc3           = "&VASC3";
  private static final String kCodeVolHex            = "&VHEX";
  private static final String kCodeCKStart           = "&CKSTART";
  private static final String kCodeCKsum1            = "&CKSUM1";
  private static final String kCodeCKsum2B           = "&CKSUM2B";
  private static final String kCodeCKsum2L           = "&CKSUM2L";
  private static final String kCodeCKsumXOR          = "&CKSUMXOR";
  private static final String kCodeCKCRC8            = "&CKCRC8";
  private static final String kCodeLookAheadStop     = "&QSTOP";
  private static final String kCodeCoda              = "&CODA";
  private static final String kCodeFormatTxt         = "&FORMAT";

  /**
   * Flag spellings for the flag lists of grammar tables. parseLexicalLine names CATEGORY, REPEATS,
   * CONTINUE, DELAYTABLE, CARRIER and MINREPEATS directly to decide which code-table flags take '=
   * value', and compares TRUE and FALSE for boolean arguments.
   */
  protected static final String kFlagUseRepeat       = "USEREPEAT";
  protected static final String kFlagUsePrefix       = "USEPREFIX";
  protected static final String kFlagUseSuffix       = "USESUFFIX";
  protected static final String kFlagInclCont        = "INCLUDECONT";
  protected static final String kFlagIsSelection     = "IS-SELECTION";
  protected static final String kFlagIsHidden        = "IS-HIDDEN";
  protected static final String kFlagPollNone        = "None";
  protected static final String kFlagPollSensor      = "Sensor";
  protected static final String kFlagPoll232         = "RS232Poll";
  protected static final String kFlagIrSquirt        = "IR-Emitter";
  protected static final String kFlagIrWired         = "Wired-Serial";
  protected static final String kFlagCarrier         = "CARRIER";
  protected static final String kFlagDelayTable      = "DELAYTABLE";
  protected static final String kFlagIRDelayTable    = "IRDT";
  protected static final String kFlagMinRepeats      = "MINREPEATS";
  protected static final String kFlagIsSingleShot    = "IS-SINGLESHOT";
  protected static final String kFlagCategory        = "CATEGORY";
  protected static final String kFlagContinue        = "CONTINUE";
  protected static final String kFlagRepeat          = "REPEATS";
  protected static final String kFlagTrue            = "TRUE";
  protected static final String kFlagFalse           = "FALSE";
  protected static final String kFlagCTSNormal       = "CTS";
  protected static final String kFlagCTSAuxAudio     = "AuxAudio";
  protected static final String kFlagCTSLock         = "Keylock";
  protected static final String kFlagRSBaud115200    = "115200";
  protected static final String kFlagRSBaud57600     = "57600";
  protected static final String kFlagRSBaud38400     = "38400";
  protected static final String kFlagRSBaud19200     = "19200";
  protected static final String kFlagRSBaud9600      = "9600";
  protected static final String kFlagRSBaud4800      = "4800";
  protected static final String kFlagRSBaud2400      = "2400";
  protected static final String kFlagRSBaud1200      = "1200";
  protected static final String kFlagRSBaud600       = "600";
  protected static final String kFlagRSBaud300       = "300";
  protected static final String kFlagRSBits7         = "7";
  protected static final String kFlagRSBits8         = "8";
  protected static final String kFlagRSParityNone    = "N";
  protected static final String kFlagRSParityOdd     = "O";
  protected static final String kFlagRSParityEven    = "E";
  protected static final String kFlagRSParityMark    = "M";
  protected static final String kFlagRSParitySpace   = "S";
  protected static final String kFlagRSStop1         = "1";
  protected static final String kFlagRSStop15        = "1.5";
  protected static final String kFlagRSStop2         = "2";

  // Grammar types
  protected static final int kGrammarBoolean         = 1;
  /**
   * Values of LexGrammarType.expectType; parseLexicalLine switches on them to decide how each
   * argument after '=' is checked and stored.
   */
  protected static final int kGrammarByte            = 2;
  protected static final int kGrammarCodeIRTable     = 3;
  protected static final int kGrammarCodeKey         = 4;
  protected static final int kGrammarCodeRSMatchString = 5;
  protected static final int kGrammarCodeRSTable     = 6;
  protected static final int kGrammarDoubleQuote     = 7;
  protected static final int kGrammarFlags           = 8;
  protected static final int kGrammarSingleQuote     = 9;
  protected static final int kGrammarTime            = 10;

  // Index identifiers
  protected static final String kIdxRepeat   = "REPEAT";
  protected static final String kIdxSuffix   = "SUFFIX";
  protected static final String kIdxPrefix   = "PREFIX";
  protected static final String kIdxPoll     = "POLL";
  protected static final String kIdxON       = "ON";
  protected static final String kIdxOFF      = "OFF";
  protected static final String kIdxVolUp    = "VUP";
  protected static final String kIdxVolDn    = "VDN";
  
  // Lexical item types
  protected static final int kLexTag               = 1;
  /**
   * Token types fileParser sets on each TypeValueClass. kLexEndOfLine is never put into the token
   * list; it only triggers the call to parseLexicalLine.
   */
  protected static final int kLexSingleQuoted      = 2;
  protected static final int kLexDoubleQuoted      = 3;
  protected static final int kLexComma             = 4;
  protected static final int kLexOpenBracket       = 5;
  protected static final int kLexCloseBracket      = 6;
  protected static final int kLexEqual             = 7;
  protected static final int kLexEndOfLine         = 8;

  // Defines for parserDebug()
  protected static final int kParseWarning        = 1;
  /**
   * Message kinds for parserDebug. kParsePrintLine and kParseReset fall to its default branch, so
   * they print the text with no prefix and change no counter.
   */
  protected static final int kParseError          = 2;
  protected static final int kProgramError        = 3;
  protected static final int kParseInfo           = 4;
  protected static final int kSummaryInfo         = 5;
  protected static final int kParseTranslation    = 6;
  protected static final int kParsePrintLine      = 7;
  protected static final int kParseReset          = 8;

  // Defines for subscripts in grammar
  protected static final int kSubscriptNone       = 1;
  /**
   * Values of LexGrammarType.subscriptValues. kSubscriptNone means the key takes no brackets; each
   * other value requires '[x]' right after the key and checks x as parseLexicalLine describes.
   */
  protected static final int kSubscriptAny        = 2;
  protected static final int kSubscriptEnumerated = 3;
  protected static final int kSubscriptNumeric    = 4;
  protected static final int kSubscriptSingleQuoted= 5;
  
  /**
   * Passed to gatherCodes as codeType to choose which code elements a string may hold: IR tables,
   * RS232 tables, or RS232 polling match strings.
   */
  public static final int kRestrictIR             = 1;
  public static final int kRestrictRS             = 2;
  public static final int kRestrictPollRS         = 3;
  
  /**
   * Maps a &FORMAT variable name to its id after trimming and ignoring case; " vol " gives 5 and
   * "SENSE_1" gives 3. Any other text, including an empty string, gives -1.
   */
  public static final int checkVariableArg(String arg)
  {
    arg = arg.trim();
    if( arg.equalsIgnoreCase(kVolVariable) )
      return kVolVariableId;
    else if( arg.equalsIgnoreCase(kSelectionVar) )
      return kSelectionVarId;
    else if( arg.equalsIgnoreCase(kSenseInput1) )
      return kSenseInput1Id;
    else if( arg.equalsIgnoreCase(kSenseInput2) )
      return kSenseInput2Id;
    else if( arg.equalsIgnoreCase(kPowerState) )
      return kPowerStateId;
    else
      return -1;
  }
  /**
   * Accepts a format argument only when, after trimming, it is wrapped in single quotes with no
   * other single quote inside, and returns the text between them. "'%02X'" gives "%02X". "''"
   * gives an empty string, which gatherCodes then refuses. "'" and "'a'b'" give null.
   */
  public static final String checkFormatArg(String arg)
  {
    String r = "";
    arg = arg.trim();
    if( arg.length() > 1 && arg.startsWith("'") && arg.endsWith("'") ) {
      r = arg.substring(1, arg.length()-1);
      if( r.contains("'") )
        return null; 
      return r;
    }
    return null;
  }
  /**
   * Returns 0 for an empty offset, the parsed integer otherwise, or kBadOffsetErr when
   * Integer.parseInt throws. The text is not trimmed, so " 3", as left by formatArgTokenize from
   * "VOL,'x', 3", yields kBadOffsetErr.
   */
  public static int checkOffsetArg(String arg)
  {
    int val = 0;
    if( arg.length() == 0 )
      return 0;
    try {
      val = Integer.parseInt(arg);    
      return val;
    } catch(NumberFormatException e) {
      return ParseDriver.kBadOffsetErr;
    }
  }
  /**
   * Splits a &FORMAT argument list on commas into exactly three slots, with the third set to ""
   * when only two parts exist; any other count gives null. "VOL,'%d',2" gives {"VOL", "'%d'",
   * "2"}. StringTokenizer drops empty parts, so "VOL,,'%d'" counts as two tokens, and a comma
   * inside the quoted format is also a split point.
   */
  public static String[] formatArgTokenize(String args) {
    String[] toks = new String[3];
    StringTokenizer st = new StringTokenizer(args.toString(),",");
    if( st.countTokens() >= 2 && st.countTokens() <= 3 ) {
      toks[0]=st.nextToken();
      toks[1]=st.nextToken();
      toks[2]="";
      if( st.hasMoreTokens() )
        toks[2]=st.nextToken();
      return toks;              
    }
    return null;
  }
  
  /**
   * Compares flag, ignoring case, with each entry of flagList. An entry is either one String or a
   * String[] of alternative spellings; entries of any other class never match. Callers only test
   * the result against -1.
   */
  protected int findFlag(Vector flagList, String flag)
  {
    // This routine looks through the list of valid flags to see whether
    // the flag is one of them.  Returns the index of the matching entry
    // or -1.
    
    int index = -1;
    
    // step through each entry
    for (int i = 0; i < flagList.size(); i++)
    {
      // Each entry may hold more than one accepted spelling.
      // If so, then check each word.
      if (flagList.elementAt(i) instanceof String[])
      {
        String[] flagArray = (String[]) flagList.elementAt(i);
        
        for (int j = 0; j < flagArray.length; j++)
        {
          if (flagArray[j].equalsIgnoreCase(flag) == true)
          {
            index = i;
            break;
          }
        }
      }
      else if (flagList.elementAt(i) instanceof String)
      {
        String flagString = (String) flagList.elementAt(i);
        
        if (flagString.equalsIgnoreCase(flag) == true)
        {
          index = i;
          break;
        }
      }
                    
    }
    
    return index;
  }

  /**
   * Builds the "Must be one of" text for error messages by writing every spelling of every entry
   * followed by ", ", the last one included: {"A", {"B","C"}} gives "A, B, C, ". flagColl must not
   * be empty, because lastElement throws on an empty Vector; both callers check the size first.
   */
  protected String flagList(Vector flagColl)
  {
    StringBuffer flagListing = new StringBuffer();
   
    for (int i = 0; i < (flagColl.size() - 1); i++)
    {
      Object flagListElement = flagColl.elementAt(i);
      
      if (flagListElement instanceof String[])
      {
        String[] flagListArray = (String[]) flagListElement;

        for (int j = 0; j < flagListArray.length; j++)
        {
          flagListing.append(flagListArray[j]);
          flagListing.append(", ");
        }
      }
      else if (flagListElement instanceof String)
      {   
        flagListing.append((String) flagListElement);
        flagListing.append(", ");
      }
    }
    
    Object flagListElement = flagColl.lastElement();
    
    if (flagListElement instanceof String[])
    {
      String[] flagListArray = (String[]) flagListElement;

      for (int j = 0; j < flagListArray.length; j++)
      {
        flagListing.append(flagListArray[j]);
        flagListing.append(", ");
      }
    }
    else if (flagListElement instanceof String)
    {   
      flagListing.append((String) flagListElement);
      flagListing.append(", ");
    }
    
    return flagListing.toString();
  }
  
  /**
   * Returns the text of the most recent parserDebug call of any kind. fileParser echoes every
   * source line through parserDebug, so after a whole file this can be the last line read rather
   * than an error.
   */
  public String getLastParseError()
  {
    return lastParseErrorTxt.toString();
  }
  
  // Strings associated with the last parse error
  private StringBuffer lastParseErrorTxt = new StringBuffer();
  
  /**
   * Prints a prefixed message to standard error, counts warnings and errors, and overwrites the
   * stored last message. Every call replaces lastParseErrorTxt, including the kParsePrintLine echo
   * of each source line.
   */
  protected void parserDebug(int errorType, String outputText)
  {
    StringBuffer outputLine = new StringBuffer();
    
    switch (errorType)
    {
      case kParseWarning:
      {
        outputLine.append("Parse warning (W): ");
        fParseWarnings++;
        break;
      }
      case kParseError:
      {
        outputLine.append("Parse error (E): ");
        fParseErrors++;
        break;
      }
      case kProgramError:
      {
        outputLine.append("Program error (P): ");
        fParseErrors++;
        break;
      }
      case kParseInfo:
      {
        outputLine.append("Parse info (I): ");
        break;        
      }
      case kSummaryInfo:
      {
        outputLine.append("Summary info: ");
        break;        
      }
      case kParseTranslation:
      {
        outputLine.append("Parse translation (T): ");
        break;        
      }
      default:
        break;
    } // switch(...)
    
    lastParseErrorTxt.delete(0, lastParseErrorTxt.length());
    lastParseErrorTxt.append(outputText);
    outputLine.append(outputText);
    System.err.println(outputLine);
  }

  /**
   * Accepts a base-10 value from 0 to 255 and returns the input string unchanged, so leading zeros
   * survive: "007" gives "007". "256" and "" give null. gatherCodes only passes runs of digits
   * here.
   */
  protected String validDecimalByte(String decimalString)
  {
    if ((decimalString == null) || (decimalString.length() < 1))
    {
      return null;
    }
    
    int decimalValue = 0;
    
    try
    {
      decimalValue = Integer.parseInt(decimalString);
    }
    catch (NumberFormatException nfe)
    {
      return null;
    }
    
    if ((decimalValue >= 0) && (decimalValue <= 255))
    {
      return decimalString;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Accepts '$' followed by one or two hex digits and returns the digits without the '$', in their
   * original case: "$0d" gives "0d", while "$", "$1FF" and "0D" give null. The returned text is
   * what gatherCodes stores as a kCodeRSHex value.
   */
  protected String validHexByteWithDollarPrefix(String hexString)
  {
    String validatedHexString = null;
    
    // The length limit of 2 to 3 includes the '$', so this test alone caps the value at $FF.
    if ((hexString == null) || (hexString.length() <= 1) || (hexString.length() >= 4) ||
        (hexString.charAt(0) != kChDollarSign))
    {
      return null;
    }
    
    validatedHexString = validHexString(hexString.substring(1, hexString.length()));
    
    return validatedHexString;
  }
  
  /**
   * Returns the string itself when every character is 0-9 or A-F in either case, otherwise null;
   * null and empty input also give null. No length limit applies here.
   */
  protected String validHexString(String hexString)
  {
    if ((hexString == null) || (hexString.length() < 1))
    {
      return null;
    }

    for (int i = 0; i < hexString.length(); i++)
    {
      char hexDigit = hexString.charAt(i);
      
      switch (java.lang.Character.toUpperCase(hexDigit))
      {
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
        {
          break;
        }
        default:
        {
          return null;
        }
      }
    }
    
    return hexString;
  }

  /**
   * Parses an integer with an optional radix prefix: '%' for binary, '$' for hexadecimal, none for
   * decimal. "$10" gives 16, "%101" gives 5 and "42" gives 42. Long.parseLong also accepts a
   * leading minus sign, so "-3" gives -3.
   */
  protected Long validNumber(String numString)
  {
    if ((numString == null) || (numString.length() < 1))
    {
      return null;
    }
    
    char numStringPrefix = numString.charAt(0);
    int radix = 10;
    
    switch (numStringPrefix)
    {
      case kChPercent:   // Binary
      {
        radix = 2;
        numString = numString.substring(1);
        break;
      }
      case kChDollarSign:  // Hexadecimal
      {
        radix = 16;
        numString = numString.substring(1);
        break;
      }
      default:
        break;
    } // switch(...)
    
    // A bare prefix such as "$" ends here with null and no log line, instead of reaching
    // Long.parseLong as an empty string.
    if (numString.length() < 1)
    {
      return null;
    }
    
    long longValue = 0;
    
    try
    {
      longValue = Long.parseLong(numString, radix);
    }
    catch (NumberFormatException nfe)
    {
      // Printed directly rather than through parserDebug, so this does not count as a parse error;
      // callers report their own message.
      System.err.println("validNumber: NumberFormatException caught parsing " +
        numString + " with radix " + radix);
      return null;
    }
    
    return (new Long(longValue));
  }
  
  /**
   * Converts a time with a one-letter unit to microseconds as a string: u, m (milliseconds), s, M
   * (minutes), H (hours). "1.5s" gives "1500000.0"; "1H" gives "3.6E9", since Double.toString uses
   * exponent form from 10^7 up. An optional D or d, or R or r of a raw code, before the number is
   * dropped.
   */
  protected String validTime(String timeString)
  {
    // Both a number and the unit letter are required; "5" alone and "" give null.
    if ((timeString == null) || (timeString.length() < 2))
    {
      return null;
    }
    
    // The last character is the unit and everything before it is the number, so "250m" splits into
    // "250" and 'm'. The unit test below is case-sensitive.
    String timeStringNumeric = timeString.substring(0, timeString.length()-1);
    char timeStringSuffix = timeString.charAt(timeString.length() - 1);
    
    // Strip an optional 'D', 'd', 'R' or 'r' from the front of the numeric portion
    if ((timeStringNumeric.startsWith("D")) || (timeStringNumeric.startsWith("d")) ||
        (timeStringNumeric.startsWith("R")) || (timeStringNumeric.startsWith("r")))
    {
      timeStringNumeric = timeStringNumeric.substring(1);
    }
    
    double timeValue = 0;
    
    try
    {
      // gatherCodes builds "d-" for a lowercase d, so "d5m" arrives as "d-5m"; the 'd' is stripped
      // above and "-5" parses to -5.0, giving -5000.0. "D5m" gives 5000.0.
      timeValue = Double.parseDouble(timeStringNumeric);
    }
    catch (NumberFormatException nfe)
    {
      System.err.println("validTime: NumberFormatException caught parsing " +
        timeStringNumeric);
      return null;
    }

    double timeInMicroSeconds = 0.0;

    switch (timeStringSuffix)
    {
      case 'u':
      {
        timeInMicroSeconds = timeValue;
        break;
      }
      case 'm':
      {
        timeInMicroSeconds = timeValue * 1000;
        break;
      }
      case 's':
      {
        timeInMicroSeconds = timeValue * 1E6;
        break;
      }
      case 'M':
      {
        timeInMicroSeconds = timeValue * 1E6 * 60.0;
        break;
      }
      case 'H':
      {
        timeInMicroSeconds = timeValue * 1E6 * 60.0 * 60.0;
        break;
      }
      default:
      {
        // Printed only to standard error and not counted; callers report the failure themselves.
        System.err.println("validTime: Unknown time string suffix: " + timeStringSuffix);
        return null;
      }
    }
    
    return (new Double(timeInMicroSeconds).toString());
  }
  
  /**
   * Reads filename byte by byte through a lexer state machine, splitting each line into
   * TypeValueClass tokens and calling parseLexicalLine once per non-empty line. fCurrentLex is the
   * caller's buffer for the token being built and is cleared after each token. Returns false when
   * the file cannot be opened or read, or when fParseErrors is non-zero at the end, which includes
   * errors from earlier calls on this instance. Each byte is cast straight to a char.
   */
  protected boolean fileParser(String filename, StringBuffer fCurrentLex,
      LexGrammarType[] grammarTable, KeyValueClass[] driverVals,
      boolean isProjDriver, int subsIdx)
  {
    FileInputStream in = null;
    
    try
    {
      in = new FileInputStream(filename);
    }
    catch (FileNotFoundException fnfe)
    {
      System.err.println("readAndParsePrjdrvFile: FileNotFoundException caught opening " +
        "FileInputStream for " + filename + ": " + fnfe.toString());
      return false;
    }
    
    // Lexer states
    final int kInWhitespace        = 1;
    // Lexer states. A state change with skipRead set hands the same character to the new state on
    // the next pass instead of reading a new one.
    final int kInLex               = 2;
    final int kInSingleQuote       = 3;
    final int kInDoubleQuote       = 4;
    final int kInComment           = 5;
    final int kInDelimiter         = 6;

    int lexState = kInWhitespace;
    int lineNumber = 1;
    int currentType = 0;
    // When true, the next pass reuses ch. The loop condition also tests it, so a character still
    // pending after end of file is handled.
    boolean skipRead = false;
    StringBuffer lineListing = new StringBuffer();
    TypeValueClass lexItem = null;
    Vector<TypeValueClass> lexItems = new Vector<TypeValueClass>();
    
    int readCh = 0;
    char ch = kChNull;
    char lastCh = kChNull;
    
    // Start state machine to read and parse file
    while ((readCh != -1) || (skipRead == true))
    {
      if (skipRead == false)
      {
        // lastCh lets a CR LF pair count as a single line break.
        lastCh = ch;

        try
        {
          readCh = in.read();
        }
        catch (IOException ie)
        {
          System.err.println("readAndParsePrjdrvFile: IOException caught reading driver file: " + ie.toString());
          try
          {
            in.close();
          }
          catch (IOException closeIe)
          {
            // The read error is already reported
          }
          return false;
        }
        
        ch = (char) readCh;
        // A line ends at LF or CR, and only once for CR LF, because an LF right after a CR is
        // skipped here. The finished line is echoed through parserDebug before the character is
        // lexed, and line-break characters are never added to lineListing.
        if ((ch == kChLineFeed) || (ch == kChCarriageReturn))
        {
          if ((lastCh != kChCarriageReturn) || (ch != kChLineFeed))
          {
            parserDebug(kParsePrintLine, lineListing.toString());
            lineNumber++;
            lineListing.delete(0, lineListing.length());
          }
        }
        else
        {
          lineListing.append(ch);
        }
        // The end of the file ends its last line as a line feed does
        if (readCh == -1)
        {
          // Substituting a line feed flushes the last token and line when the file does not end
          // with a line break; skipRead then keeps the loop running for the kInDelimiter pass that
          // emits the end of line.
          ch = kChLineFeed;
        }
      }
      
      // Cleared before the state step, so only a state that sets it again gets the character a
      // second time.
      skipRead = false;
      
      // Example: "KEY[1] = 'abc', TRUE" yields tag KEY, '[', tag 1, ']', '=', single-quoted abc,
      // ',' and tag TRUE, and the end of line then sends those eight tokens to parseLexicalLine.
      switch (lexState)
      {
        case kInWhitespace:
        {
          // Look for the first non-whitespace character

          switch (ch)
          {
            case kChSpace:
            case kChTab:
            {
              // Continue in whitespace
              lexState = kInWhitespace;
              break;
            }
            case kChCarriageReturn:
            case kChLineFeed:
            case kChOpenBracket:
            case kChCloseBracket:
            case kChComma:
            case kChEqual:
            {
              // Delimiters require their own processing state
              skipRead = true;
              // kInDelimiter must see this same character to build its token, hence skipRead.
              lexState = kInDelimiter;
              break;
            }
            case kChSingleQuote:
            {
              lexState = kInSingleQuote;
              break;
            }
            case kChDoubleQuote:
            {
              lexState = kInDoubleQuote;
              break;
            }
            case kChSemicolon:
            {
              // Comment to the end of the line
              lexState = kInComment;
              break;
            }
            default:
            {
              // Potentially the start of a lex
              skipRead = true;
              // The first character of a token is not appended here; kInLex appends it when it
              // sees the character again.
              lexState = kInLex;
              break;
            }
          }
          
          break;
        }
        case kInLex:
        {
          // Best guess is we are looking at a lex and we will pick up 
          // more of it as we go. A lex terminates with a whitespace,
          // delimiter, or comment.
          
          switch (ch)
          {
            case kChSpace:
            case kChTab:
            {
              // A lex terminator
              currentType = kLexTag;
              lexState = kInWhitespace;
              break;
            }
            case kChCarriageReturn:
            case kChLineFeed:
            case kChOpenBracket:
            case kChCloseBracket:
            case kChComma:
            case kChEqual:
            {
              // A lex terminator and delimiter.  Leave the
              // delimiter for further processing
              currentType = kLexTag;
              skipRead = true;
              lexState = kInDelimiter;
              break;
            }
            case kChSingleQuote:
            {
              // A lex terminator and start of a single quote language element
              currentType = kLexTag;
              lexState = kInSingleQuote;
              break;
            }
            case kChDoubleQuote:
            {
              // A lex terminator and start of a double quote language element
              currentType = kLexTag;
              lexState = kInDoubleQuote;
              break;
            }
            case kChSemicolon:
            {
              // A lex terminator and start of a comment
              currentType = kLexTag;
              lexState = kInComment;
              break;
            }
            default:
            {
              // Any character other than whitespace, delimiters, quotes and ';' extends the token,
              // so "$1F" or "&VBIN" stays one tag.
              fCurrentLex.append(ch);
              break;
            }
          }

          break;
        }
        case kInSingleQuote:
        {
          // Looking for the end of the single quote language element
          // until a quote or end of the line.
          
          switch (ch)
          {
            case kChLineFeed:
            case kChCarriageReturn:
            {
              // Unintentional end of line.
              currentType = kLexSingleQuoted;
              // The partial text is still emitted as a quoted token and the line still goes to
              // parseLexicalLine; only the error count records the missing quote.
              parserDebug(kParseError, "Single quote not terminated");
              
              // Watch for a situation where a valid single quote language element
              // is immediately followed by a end of line
              lexState = kInDelimiter;
              skipRead = true;
              break;
            }
            // Quote characters are never part of the value, and '' yields a quoted token with an
            // empty value. There is no escape, so a single-quoted value cannot contain a single
            // quote.
            case kChSingleQuote:
            {
              // Termination of quote
              lexState = kInWhitespace;
              currentType = kLexSingleQuoted;
              break;
            }
            default:
            {
              fCurrentLex.append(ch);
              break;
            }
          }
          
          break;
        }
        case kInDoubleQuote:
        {
          switch (ch)
          {
            case kChLineFeed:
            case kChCarriageReturn:
            {
              // Unintentional end of line.
              currentType = kLexDoubleQuoted;
              parserDebug(kParseError, "Double quote not terminated");
              
              // Watch for a situation where a valid double quote language element
              // is immediately followed by a end of line
              lexState = kInDelimiter;
              skipRead = true;
              break;
            }
            case kChDoubleQuote:
            {
              // Termination of quote
              lexState = kInWhitespace;
              currentType = kLexDoubleQuoted;
              break;
            }
            default:
            {
              fCurrentLex.append(ch);
              break;
            }
          }
          
          break;
        }
        // Everything from ';' to the line break is ignored, except that each character triggers
        // the marker test below. That test compares the whole line read so far, so it only matches
        // when ';NRC:' starts in the first column. The character after the marker goes to
        // kInDelimiter, whose append keeps a non-delimiter character as the start of the next
        // token, so ";NRC:KEY = 1" parses as "KEY = 1".
        case kInComment:
        {
          // Look for the end of line
          
          if ((lineListing.length() == kNRCCommentBackdoor.length()) &&
              (lineListing.toString().equalsIgnoreCase(kNRCCommentBackdoor)))
          {
            // Found the marker. Parse the rest of the line as usual.
            lexState = kInDelimiter;
          } 
          else
          {
            // The line break is handed to kInDelimiter so the end of line is still emitted for the
            // comment line.
            switch (ch)
            {
              case kChLineFeed:
              case kChCarriageReturn:
              {
                skipRead = true;
                lexState = kInDelimiter;
                break;
              }
            }
          }          
          break;
        }
        // Turns the current character into a one-character token whose value is the character
        // itself; parseLexicalLine compares these values with "[", "]", "=" and ",". A character
        // without a delimiter type, reachable after the ';NRC:' marker, stays in fCurrentLex with
        // no token emitted, so it becomes the first character of the next tag.
        case kInDelimiter:
        {
          // We've come across one of comma = or line delimitter characters
          // Or the tail end of an quoted language element or the closure
          // of a comment.
          
          switch (ch)
          {
            case kChCarriageReturn:
            case kChLineFeed:
            {
              currentType = kLexEndOfLine;
              break;
            }
            case kChOpenBracket:
            {
              currentType = kLexOpenBracket;
              break;
            }
            case kChCloseBracket:
            {
              currentType = kLexCloseBracket;
              break;
            }
            case kChComma:
            {
              currentType = kLexComma;
              break;
            }
            case kChEqual:
            {
              currentType = kLexEqual;
              break;
            }
            default:
            {
              break;
            }
          }
          
          // Resetting before the append drops any text left from the previous token.
          fCurrentLex.delete(0, fCurrentLex.length());
          fCurrentLex.append(ch);
          lexState = kInWhitespace;
          break;
        }
        default:
        {
          break;
        }
      }
      
      // A non-zero currentType means a token ended during this pass; a state that ends a token and
      // meets a delimiter sets skipRead, so the delimiter's own token comes on the next pass.
      if (currentType > 0)
      {
        if (currentType != kLexEndOfLine)
        {
          lexItem = new TypeValueClass();
          lexItem.type = currentType;
          lexItem.value = fCurrentLex.toString();
          lexItems.addElement(lexItem);
        }
        else
        {
          // Send the tokenized line for parsing
          if (lexItems.size() > 0)
          {
            // Lines holding only whitespace or a comment produce no tokens and are skipped.
            // parseLexicalLine removes tokens from the vector as it consumes them, and the vector
            // is cleared afterwards either way.
            parseLexicalLine(lexItems, grammarTable, driverVals, isProjDriver, subsIdx);
            lexItems.removeAllElements();
          }
        }
        
        fCurrentLex.delete(0, fCurrentLex.length());
        currentType = 0;
      }
    }
    
    try
    {
      in.close();
    }
    catch (IOException ie)
    {
      System.err.println("readAndParsePrjdrvFile: IOException caught closing driver file: " + ie.toString());
    }
    
    // Warnings do not affect the result, only errors.
    if (fParseErrors == 0)
      return true;
    else
      return false;
  }
  
  /**
   * Checks one tokenized line against its grammar rule and stores its values. Errors are reported
   * through parserDebug and, except for an unknown grammar type, stop work on the line, leaving
   * values already stored in place. driverVals is indexed by the rule's position in grammarTable,
   * so it must be at least as long as grammarTable. Tokens are removed from lexItems as they are
   * consumed.
   */
  private void parseLexicalLine(Vector lexItems, LexGrammarType[] grammarTable, KeyValueClass[] driverVals, boolean isProjDriver, int substKey)
  {
    // We have a a collection of language elements in a Vector that represent
    // a precise line of parsed information from the ASCII file.  We can now
    // break out specific rules about the format of this line.
    
    String currentKeyword = ((TypeValueClass) lexItems.elementAt(0)).value;
    // The first token is taken as the key whatever its token type, so a line starting with '=' or
    // with a quoted string is looked up too.
    lexItems.removeElementAt(0);
    
    // currentKeyword has to be in the grammar table somewhere or it is not
    // recognized is not intepreted
    int grammarRuleIndex = findGrammarRule(currentKeyword, grammarTable);
    
    // Rules are found by exact, case-sensitive text through findGrammarRule.
    if (grammarRuleIndex < 0)
    {
      parserDebug(kParseError, "Unrecognized key: '" + currentKeyword + "'");
      return;
    }
    
    // Get the table entry and see if it already exists in this ParseDriver object
    if (driverVals[grammarRuleIndex] == null)
    {
      // driverVals entries are created on first use, so the slot of a rule with no line in the
      // file stays null.
      driverVals[grammarRuleIndex] = new KeyValueClass();
    }
    KeyValueClass thisTuple = driverVals[grammarRuleIndex];
    // For subscripted rules with more than one argument, thisTuple is later swapped for a child
    // tuple, while parentTuple keeps the rule's own entry.
    KeyValueClass parentTuple = driverVals[grammarRuleIndex]; // Needed for subscripted values
    
    // Start picking off major elements in the line and begin checking them
    String subscript = "";
    
    // A numArgs of 1 stores the argument under the subscript, and -1 allows any count including
    // none. Positive values cap the count; 0 or below imposes no cap in the loop below.
    int expectedArgs = grammarTable[grammarRuleIndex].numArgs;
    Vector subscriptRules = grammarTable[grammarRuleIndex].subscriptValuesArray;
    int[][] minMaxArray = grammarTable[grammarRuleIndex].minMaxArray;
    int subscriptType = grammarTable[grammarRuleIndex].subscriptValues;

    // After the key, a subscripted line must have the three tokens '[', a tag or single-quoted
    // text, and ']'.
    if (subscriptType != kSubscriptNone)
    {
      // If it presents itself, then it better have subscripts or it is an error
      if (lexItems.size() < 3)
      {
        parserDebug(kParseError, "Key must have subscripts: '" + currentKeyword + "'");
        return;          
      }
      
      // Check out the subscripts
      if ((!"[".equals(((TypeValueClass) lexItems.elementAt(0)).value)) ||
          (!"]".equals(((TypeValueClass) lexItems.elementAt(2)).value)))
      {
        parserDebug(kParseError, "Key must have subscripts: '" + currentKeyword + "'");
        return;                    
      }
      
      // Verify the subscripted type
      if ((((TypeValueClass) lexItems.elementAt(1)).type != kLexSingleQuoted) &&
          (((TypeValueClass) lexItems.elementAt(1)).type != kLexTag))
      {
        parserDebug(kParseError, "Key must have subscripts: '" + currentKeyword + "'");
        return;
      }
      
      // The subscript's token type is not kept, so 'ON' and ON give the same text.
      subscript = ((TypeValueClass) lexItems.elementAt(1)).value;
      
      switch (subscriptType)
      {
        case kSubscriptSingleQuoted:
        {
          if(((TypeValueClass) lexItems.elementAt(1)).type != kLexSingleQuoted)
          {
            parserDebug(kParseError, "Subscript must be quoted");
            return;
          }
          break;
        }
        
        case kSubscriptAny:
        {
          // No extra verification necessary
          break;
        }
        
        case kSubscriptEnumerated:
        {
          // Get the enumerated subscripts for this grammar rule and then
          // look for a match
          boolean subscriptDefined = false;
          
          // Only String[] entries of subscriptValuesArray are searched, and the match is
          // case-sensitive, so "on" does not match "ON".
          for (int i = 0; i < subscriptRules.size(); i++)
          {
            if (subscriptRules.elementAt(i) instanceof String[])
            {
              String[] subscriptArray = (String[]) subscriptRules.elementAt(i);
              
              for (int j = 0; j < subscriptArray.length; j++)
              {
                if (subscript.equals(subscriptArray[j]) == true)
                {
                  // Success
                  subscriptDefined = true;
                  break;
                }
              }
            }
            
            if (subscriptDefined == true)
            {
              break;
            }
          }
          
          if (subscriptDefined == false)
          {
            parserDebug(kParseError, "Subscript not defined");
            return;            
          } 
          break;
        }
        
        case kSubscriptNumeric:
        {
          // Just verify the subscript is a number
          try
          {
            // Integer.parseInt accepts a sign, so "-1" passes. The original text, not the parsed
            // number, becomes the key later on.
            Integer.parseInt(subscript);
          }
          catch (NumberFormatException nfe)
          {
            parserDebug(kParseError, "Subscript must be numeric");
            return;
          }
          break;
        }
        default:
        {
          break;
        }
      }
      
      // The three subscript tokens were checked above, so these removals leave the '=' at the
      // front.
      lexItems.removeElementAt(0);  // '['
      lexItems.removeElementAt(0);  // subscript arg
      lexItems.removeElementAt(0);  // ']'
      
      // If the expected number of arguments for this key is more that 1,
      // then it is an array of tuples.  Create a new tuple for this
      // array nodule
      if (expectedArgs != 1)
      {
        // Example: with numArgs 3, "X[2] = 1,2,3" adds a child tuple under "2" in the rule's entry
        // and stores "1", "2" and "3" in the child under keys "1", "2" and "3". A second X[2] line
        // is refused when addUniquePair on the parent returns false.
        thisTuple = new KeyValueClass();
        if (parentTuple.addUniquePair(subscript, thisTuple) == false)
        {
          parserDebug(kParseError, "Already parsed an occurence of " + currentKeyword + " " + subscript);
          return;          
        } 
      }    
    }
    
    // May be at the end of line
    if (lexItems.size() < 1)
    {
      // empty line?
      parserDebug(kParseError, "Arguments not found");
      return;
    }
    
    // If the next language element isn't an eqaul then it is an
    // error
    if (!"=".equals(((TypeValueClass) lexItems.elementAt(0)).value))
    {
      parserDebug(kParseError, "Expecting an '='");
      return;
    }
    
    // Discard that language element
    lexItems.removeElementAt(0);
    
    // Verify that we are not at the end of line
    if ((lexItems.size() < 1) && (expectedArgs != -1))
    {
      // With expectedArgs -1, "KEY =" is accepted and stores nothing.
      parserDebug(kParseError, "Insufficient number of arguments");
      return;
    }
    
    // Verify the arguments
    int grammarType = grammarTable[grammarRuleIndex].expectType;
    // The flag list serves both plain flags on code tables and kGrammarFlags arguments.
    Vector validFlagList = grammarTable[grammarRuleIndex].flagList;
    // argCount is the 1-based position of the current argument. It selects the minMaxArray column
    // and forms the key for multi-argument rules.
    int argCount = 1;
    
    // Each pass consumes one argument, or the three tokens of a 'flag = value' pair, and then one
    // comma.
    while (lexItems.size() > 0)
    {
      // Hold down on excess number of arguments
      if (((expectedArgs > 0) && (argCount > expectedArgs)))
      {
        // The cap is tested before each argument, so with expectedArgs 2, "1,2,3" fails once
        // argCount reaches 3.
        parserDebug(kParseError, "Too many arguments");
        return;
      }
      
      int lexItemType = ((TypeValueClass) lexItems.elementAt(0)).type;
      String lexItemValue = ((TypeValueClass) lexItems.elementAt(0)).value;
      boolean valid = false;
      String errString = null;
      
      switch (grammarType)
      {
        case kGrammarBoolean:
        case kGrammarByte:
        case kGrammarCodeKey:
        case kGrammarDoubleQuote:
        case kGrammarSingleQuote:
        case kGrammarTime:
        {
          switch (grammarType)
          {
            case kGrammarBoolean:
            {
              // The spelling is stored as written, so "true" stays lower case. A quoted 'TRUE' is
              // refused because only tag tokens pass.
              valid = (((kFlagTrue.equalsIgnoreCase(lexItemValue)) || (kFlagFalse.equalsIgnoreCase(lexItemValue))) &&
                  (lexItemType == kLexTag));
              errString = "Expected TRUE or FALSE";
              break;
            }
            case kGrammarByte:
            {
              // Example: "$10" decodes to 16, and "16" is what gets stored. The range check reads
              // column argCount-1, row 0 for the minimum and row 1 for the maximum, so minMaxArray
              // needs a column for each argument position that can be reached.
              Long decodedNumber = validNumber(lexItemValue);
              valid = ((decodedNumber != null) && (lexItemType == kLexTag));
              errString = "Expecting a number";
              if (valid == true)
              {
                // Force the lexItemValue to be the parsed value for translations like $10 to 16
                lexItemValue = decodedNumber.toString();
                
                // Check min/max range since this is the last chance
                int intValue = decodedNumber.intValue();
                if ((intValue < minMaxArray[0][argCount - 1]) || (intValue > minMaxArray[1][argCount -1]))
                {
                  valid = false;
                  errString = "Expecting a number between " + minMaxArray[0][argCount - 1] + " and " + minMaxArray[1][argCount - 1];
                }
              }
              break;
            }
            case kGrammarCodeKey:
            case kGrammarSingleQuote:
            {
              // Code keys are checked like any single-quoted argument here.
              valid = (lexItemType == kLexSingleQuoted);
              errString = "Expecting a single quoted string";
              break;
            }
            case kGrammarDoubleQuote:
            {
              valid = (lexItemType == kLexDoubleQuoted);
              errString = "Expecting a double quoted string";
              break;
            }
            case kGrammarTime:
            {
              valid = false;

              if (lexItemType == kLexTag)
              {
                // The stored value becomes microseconds: "250m" is stored as "250000.0".
                lexItemValue = validTime(lexItemValue);
              }

              // A quoted token is no time
              valid = (lexItemType == kLexTag) && (lexItemValue != null);
              errString = "Expecting a time";
              break;
            }
            default:
            {
              break;
            }
          }
          
          // Report an invalid argument
          if (valid == false)
          {
            parserDebug(kParseError, errString);
            return;
          }
          
          // Add the parameter to a unique pool.  If the key already exists then we have two
          // keys with the same value and that is an error
          
          String tupleKey = null;
          
          // expectedArgs 1 uses the subscript as the key, which is "" for unsubscripted rules, so
          // all such lines share one key. Other rules key by argument position: "1", "2" and so
          // on.
          if (expectedArgs == 1)
          {
            tupleKey = subscript;
          }
          else
          {
            tupleKey = (new Integer(argCount)).toString();
          }
          
          if (thisTuple.addUniquePair(tupleKey, lexItemValue) == false)
          {
            parserDebug(kParseError, "Already parsed an occurence of " + currentKeyword + " " + subscript);
            return;
          }
          break;
        }
        case kGrammarCodeIRTable:
        case kGrammarCodeRSMatchString:
        case kGrammarCodeRSTable:
        {
          // The first argument holds the codes, the rest are flags
          if (argCount == 1)
          {
            // Only the first argument is a code string; later arguments are flags stored in the
            // same tuple.
            Vector codes;
            
            switch (grammarType)
            {
              case kGrammarCodeIRTable:
              {
                // substKey names the driverVals slot that holds the substitution table. A value of
                // 0 or less means none, so slot 0 cannot serve as that table.
                codes = gatherCodes(lexItemValue, kRestrictIR, isProjDriver,
                    (substKey > 0) ? driverVals[substKey] : null);
                break;
              }
              case kGrammarCodeRSMatchString:
              {
                codes = gatherCodes(lexItemValue, kRestrictPollRS, isProjDriver,
                    (substKey > 0) ? driverVals[substKey] : null);
                break;
              }
              case kGrammarCodeRSTable:
              {
                codes = gatherCodes(lexItemValue, kRestrictRS, isProjDriver,
                    (substKey > 0) ? driverVals[substKey] : null);
                break;
              }
              default:
              {
                codes = new Vector<TypeValueClass>();
                break;
              }
            }
            
            // The code vector is stored under the key text itself, not under the subscript.
            if (thisTuple.addUniquePair(currentKeyword, codes) == false)
            {
              parserDebug(kParseError, "Already added string");
              return;
            }
            break;
          }
          
          // A polling match string takes its code string and nothing else.
          if (grammarType == kGrammarCodeRSMatchString)
          {
            parserDebug(kParseError, "Too many arguments");
            return;
          }
          
          String flag = lexItemValue;
          String flagVal = kFlagTrue;
          
          if ((grammarType == kGrammarCodeIRTable) || (grammarType == kGrammarCodeRSTable))
          {
            // Valued flags are CATEGORY and REPEATS always, CONTINUE only in project drivers, and
            // DELAYTABLE, CARRIER and MINREPEATS only outside them. Every other flag is a plain
            // flag stored as "TRUE". These spelling tests are case-sensitive, so "repeats" is
            // handled as a plain flag and looked up in the flag list.
            if (!flag.equals(kFlagCategory) && !flag.equals(kFlagRepeat) &&
                (!flag.equals(kFlagContinue) || !isProjDriver) &&
                (!flag.equals(kFlagDelayTable) || isProjDriver) &&
                (!flag.equals(kFlagCarrier) || isProjDriver) &&
                (!flag.equals(kFlagMinRepeats) || isProjDriver))
            {
              // A plain flag; look through the list for it
              if ((validFlagList == null) || (validFlagList.size() < 1))
              {
                parserDebug(kProgramError, "Cannot find flag rules for " + currentKeyword);
                return;
              }
              
              int flagIndex = findFlag(validFlagList, flag);
              
              if (flagIndex < 0)
              {
                parserDebug(kParseError, "Invalid flag '" + flag + "'.  Must be one of " + flagList(validFlagList));
                return;
              }
            }
            else
            {
              // A flag with a value: flag = value
              lexItems.removeElementAt(0);
              // The flag token is dropped just above and the '=' below. The value token is left
              // for the common removal after the switch, so a pair takes a single argument
              // position. Example: ", REPEATS = 3, USEPREFIX" stores REPEATS as "3" and USEPREFIX
              // as "TRUE".
              if (lexItems.size() < 1)
              {
                parserDebug(kProgramError, "Expecting an = after '" + flag + "'");
                return;
              }
              lexItemType = ((TypeValueClass) lexItems.elementAt(0)).type;
              lexItemValue = ((TypeValueClass) lexItems.elementAt(0)).value;
              
              if (!"=".equals(lexItemValue))
              {
                parserDebug(kProgramError, "Expecting an = after '" + flag + "'");
                return;
              }
              
              lexItems.removeElementAt(0);
              if (lexItems.size() < 1)
              {
                parserDebug(kParseError, "Expecting a value after '" + flag + "'");
                return;
              }
              lexItemType = ((TypeValueClass) lexItems.elementAt(0)).type;
              lexItemValue = ((TypeValueClass) lexItems.elementAt(0)).value;
              
              // A project CONTINUE needs a single-quoted value, a non-project CATEGORY needs a
              // tag, and REPEATS must parse as a long. These are reported as program errors, but
              // they count as errors all the same.
              if (isProjDriver && kFlagContinue.equals(flag) && (lexItemType != kLexSingleQuoted))
              {
                parserDebug(kProgramError, "Expecting single quoted string after '" + flag + "'");
                return;
              }
              
              if (!isProjDriver && kFlagCategory.equals(flag) && (lexItemType != kLexTag))
              {
                parserDebug(kProgramError, "Expecting category value after '" + flag + "'");
                return;
              }
              
              if (kFlagRepeat.equals(flag))
              {
                try
                {
                  Long.parseLong(lexItemValue);
                }
                catch (NumberFormatException nfe)
                {
                  parserDebug(kProgramError, "Expecting a number after '" + flag + "'");
                  return;
                }
              }
              
              // The value is stored as written; the REPEATS parse above only validates it.
              flagVal = lexItemValue;
            }
          }
          
          // A flag already present in this tuple makes addUniquePair return false and is refused.
          if (thisTuple.addUniquePair(flag, flagVal) == false)
          {
            parserDebug(kParseError, "Already parsed an occurence of " + flag);
            return;
          }
          break;
        }
        case kGrammarFlags:
        {
          // Look through the list for that flag
          String flag = lexItemValue;

          if ((validFlagList == null) || (validFlagList.size() < 1))
          {
            parserDebug(kProgramError, "Cannot find flag rules for " + currentKeyword);
            return;
          }

          int flagIndex = findFlag(validFlagList, flag);
          
          if (flagIndex < 0)
          {
            parserDebug(kParseError, "Invalid flag '" + flag + "'.  Must be one of " + flagList(validFlagList));
            return;
          }
          else
          {
            String tupleKey;
            
            if (expectedArgs == 1)
            {
              tupleKey = subscript;
            }
            else
            {
              // Long here and Integer in the other branch produce the same text: "1", "2" and so
              // on.
              tupleKey = (new Long(argCount)).toString();
            }
            
            // The flag is stored in the spelling used in the file, not the list's spelling.
            if (thisTuple.addUniquePair(tupleKey, flag) == false)
            {
              parserDebug(kParseError, "Already parsed an occurence of " + flag);
              return;
            }
          }
          break;
        }
        default:
        {
          // This case does not return, so the token is still consumed and later arguments are
          // checked too.
          parserDebug(kProgramError, "Unknown grammar type");
          break;
        }
      }
      
      // Discard this value
      lexItems.removeElementAt(0);
      
      // After an argument, the remaining tokens must be empty or begin with ',' followed by more.
      // "1," leaves only ',' and "1 2" leaves only "2", and both are reported here. "1 2 3" leaves
      // two tokens and fails the comma test below.
      if (lexItems.size() == 1)
      {
        // This means that there is an extraneous delimitter or argument
        parserDebug(kParseError, "Delimiter or argument at end of line");
        return;
      }
      
      // Discard the comma if there is one
      if (lexItems.size() > 0)
      {
        if (!",".equals(((TypeValueClass) lexItems.elementAt(0)).value))
        {
          parserDebug(kParseError, "Expecting a comma");
          return;
        }
        else
        {
          lexItems.removeElementAt(0);
        }
      }
      
      argCount++;
    }     
  }
  
  /**************************************************************************************************/
  /**
      Find the index into the grammar table for the keywordText argument.
      This is a linear search through the list looking for a match.
  */
  private static int findGrammarRule(String keywordText, LexGrammarType[] grammarTable)
  {
    // Returns the first rule whose textKey equals the key exactly, so a later duplicate key in the
    // table is never found.
    for (int i = 0; i < grammarTable.length; i++)
    {
        if (keywordText.equals(grammarTable[i].textKey) == true)
        {
            return i;
        }
    }
    
    return -1;
  }

  /**
   * Splits a code string such as "$0D,'PWR',13" into TypeValueClass elements in order; under
   * kRestrictRS that gives kCodeRSHex "0D", kCodeRSString "PWR" and kCodeRSDecimal "13". Returns
   * an empty vector for null or empty input, and null after any reported error. Elements must be
   * separated by commas, with optional whitespace.
   */
  public Vector gatherCodes(String source, int codeType, boolean isProjDriver, KeyValueClass substitutions)
  {
    Vector<TypeValueClass> codes = new Vector<TypeValueClass>();

    // The state numbers double as element kinds: when an element ends, currentLexType is set to
    // the state that read it, and the translation switch below uses the same constants.
    final int kExpectLex           = 1;
    final int kInSingleQuote       = 2;
    final int kInBinary            = 3;
    final int kInHex               = 4;
    final int kInDecimal           = 5; 
    final int kInKeyword           = 6;
    final int kInDelayHigh         = 7;
    final int kInRawHigh           = 8;
    final int kExpectComma         = 9;
    final int kInDelayLow          = 10;
    final int kInRawLow            = 11;
    final int kInKeywordArgs       = 12;
        
    // Splits a comma separated code string into typed code elements.
    // codeType is one of kRestrictIR, kRestrictRS or kRestrictPollRS and
    // decides which elements are allowed.  For project drivers, unknown
    // keywords are replaced by their substitution text and parsed again.

    if ((source == null) || ("".equals(source) == true))
    {
      // Nothing to do
      return codes;
    }
    
    int lexErr = 0;
    int i = 0;
    int parseState = kExpectLex;
    // Index of the last comma seen, 0 while there is none. A comma can only be read after an
    // element, so 0 is never a real comma position.
    int lastCommaPos = 0;
    // Last substitution text used. If it is non-empty at the end, at least one expansion was made
    // and the expanded source is logged.
    String substString = "";
    
    StringBuffer currentLex = new StringBuffer();
    StringBuffer keywordArgs = new StringBuffer();
    int currentLexType = 0; 
    // As in fileParser, set to read source.charAt(i) again in the new state; it is cleared every
    // pass, so a character is reused at most once.
    boolean skipRead = false;
    
    // A trailing space lets the final element terminate
    source = source + " ";
    
    // The scan moves one index at a time; a substitution rewrites source and moves i back.
    while ((i < source.length()) && (lexErr == 0))
    {
      char ch = source.charAt(i);
      // cUpper makes hex digits and keyword letters case-insensitive; the delay and raw prefixes
      // below test ch, so their case matters.
      char cUpper = Character.toUpperCase(ch);
      
      switch (parseState)
      {
        case kExpectLex:
        {
          switch (ch)
          {
            case kChSingleQuote:
            {
              parseState = kInSingleQuote;
              break;
            }
            case kChComma:
            {
              parserDebug(kParseError, "Not expecting a comma in the string");
              return null;
            }
            case kChSpace:
            case kChTab:
            {
              parseState = kExpectLex;
              break;
            }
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
            {
              // A leading digit always starts a decimal, so a substitution keyword cannot begin
              // with a digit.
              parseState = kInDecimal;
              currentLex.append(ch);
              break;
            }
            // 'R', 'r', 'D' and 'd' always start a raw code or a delay, so a keyword beginning
            // with one of these letters cannot be used; "DX" fails with the time-unit error.
            case 'R':
            {
              parseState = kInRawHigh;
              currentLex.append(ch);
              break;
            }
            case 'r':
            {
              parseState = kInRawLow;
              currentLex.append(ch);
              break;
            }
            case 'D':
            {
              parseState = kInDelayHigh;
              currentLex.append(ch);
              break; 
            }
            case 'd':
            {
              parseState = kInDelayLow;
              currentLex.append(ch);
              // The '-' makes a lowercase d a negative delay: "d5m" becomes "d-5m", which
              // validTime turns into -5000.0 microseconds.
              currentLex.append('-');
              break; 
            }
            case kChDollarSign:
            {
              parseState = kInHex;
              currentLex.append(ch);
              break;
            }
            // The '%' is not kept, so a binary element's value is just its digits: "%1010" gives
            // "1010".
            case kChPercent:
            {
              parseState = kInBinary;
              break;
            }
            default:
            {
              // Any other first character, such as '&' or a letter, starts a keyword and is kept
              // as its first character.
              parseState = kInKeyword;
              currentLex.append(ch);
              break;
            }       
          }
          
          break;
        }
        
        case kInSingleQuote:
        {
          switch (ch)
          {
            case kChSingleQuote:
            {
              // The quotes are dropped and there is no escape, so the value cannot contain a
              // single quote. A missing closing quote is caught after the loop.
              currentLexType = parseState;
              parseState = kExpectComma;
              break;
            }
            default:
            {
              currentLex.append(ch);
              break;
            }
          }
          
          break;
        }
        
        case kInBinary:
        {
          switch (ch)
          {
            case '0':
            case '1':
            {
              currentLex.append(ch);
              break;
            }
            default:
            {
              // The ending character is not consumed; it is read again in kExpectComma, which
              // accepts only whitespace or a comma, so "%10$" fails there.
              currentLexType = parseState;
              parseState = kExpectComma;
              skipRead = true;
              break;
            }
          }
          
          break;
        }
        
        case kInHex:
        {
          // The number of digits is not limited here; validHexByteWithDollarPrefix later allows at
          // most two.
          if (((cUpper >= '0') && (cUpper <= '9')) || ((cUpper >= 'A') && (cUpper <= 'F')))
          {
            currentLex.append(ch);
          }
          else
          {
            currentLexType = parseState;
            parseState = kExpectComma;
            skipRead = true;
          }
          break;
        }
        
        case kInDecimal:
        {
          if ((ch >= '0') && (ch <= '9'))
          {
            currentLex.append(ch);
          }
          else
          {
            currentLexType = parseState;
            parseState = kExpectComma;
            skipRead = true;
          }
          break;
        }
        
        case kInKeyword:
        { 
          // Keyword characters are letters, digits, '&' and '_' in either case; '(' switches to
          // collecting an argument list, as in "&FORMAT(VOL,'%d')".
          if ((cUpper >= '0') && (cUpper <= '9')  ||
              (cUpper >= 'A') && (cUpper <= 'Z') ||
              (cUpper == '&') ||
              (cUpper == '_') )
          {
            currentLex.append(ch);
          }
          else if (ch == '(') // for keywords that have parameter lists
          {
            keywordArgs.delete(0, keywordArgs.length());
            parseState = kInKeywordArgs;
          }          
          else
          {
            currentLexType = parseState;
            parseState = kExpectComma;
            skipRead = true;
          }
          break;
        }
        
        case kInDelayHigh:
        case kInRawHigh:
        case kInDelayLow:
        case kInRawLow:
        {
          // Digits and '.' form the number. Only a lowercase m, u or s ends it and is kept, so
          // validTime's M and H units cannot be reached from a code string. "D1.5s" gives
          // 1500000.0.
          if (((cUpper >= '0') && (cUpper <= '9')) || (ch == '.'))
          {
            currentLex.append(ch);
          }
          else if ((ch == 'm') || (ch == 'u') || (ch == 's'))
          {
            currentLex.append(ch);
            currentLexType = parseState;
            parseState = kExpectComma;
          }
          else
          {
            // The error is reported here, yet the element still goes to translation, where
            // validTime rejects the missing unit and a second error ends the scan. The offending
            // character is consumed.
            currentLexType = parseState;
            parseState = kExpectComma;  // error
            parserDebug(kParseError, "Expecting a 'm', 'u', or 's' terminating the time in the string");
          }
          break;
        }
        
        // Whitespace, including line breaks inside a quoted argument, may follow an element before
        // its comma.
        case kExpectComma:
        {
          switch (ch)
          {
            case kChLineFeed:
            case kChCarriageReturn:
            case kChSpace:
            case kChTab:
            {
              parseState = kExpectComma;
              break;
            }

            case kChComma:
            {
              parseState = kExpectLex;
              // mark comma position
              lastCommaPos = i;
              // i is the comma's index, after which a later substitution inserts its text.
              break;
            }
            default:
            {
              parserDebug(kParseError, "Expecting a comma in the string");
              return null;
            }
          }
          
          break;
        }
        
        // Everything up to ')' is kept as is, spaces and quotes included, and nesting is not
        // tracked: the first ')' ends the list, even one inside a quoted format.
        case kInKeywordArgs:
        {
          if (ch == ')') // Terminates the args
          {
            currentLexType = parseState;
            parseState = kExpectComma;
          }
          else
          {
            keywordArgs.append(ch);
          }
          break;
        }
        
        default:
        {
          break;
        }
      }
      
      // Once an element has ended, it is checked against codeType and translated before the scan
      // goes on.
      if (currentLexType > 0)
      {
        // Do translations
        TypeValueClass code = new TypeValueClass();
        
        switch (currentLexType)
        {
          case kInSingleQuote:
          {
            // String
            if (codeType == kRestrictIR)
            {
              // IR code strings cannot hold quoted text; RS232 and polling strings store it as
              // kCodeRSString.
              parserDebug(kParseError, "Single quoted strings are not allowable in IR codes");
              return null;
            }
            else
            {
              code.type = kCodeRSString;
              code.value = currentLex.toString();
              codes.addElement(code);
            }
            break;
          }
          
          // Binary digits are allowed for IR only and become kCodeIRString holding the digit text.
          case kInBinary:
          {
            if ((codeType == kRestrictRS) || (codeType == kRestrictPollRS))
            {
              parserDebug(kParseError, "Binary strings are not allowable in RS232 codes");
              return null;
            }
            else
            {
              // We only have one format for IR.  
              code.type = kCodeIRString;
              code.value = currentLex.toString();
              codes.addElement(code);
            }
            
            break;
          }
          
          case kInHex:
          {
            // Hex bytes are allowed under every codeType.
            code.type = kCodeRSHex;
            code.value = validHexByteWithDollarPrefix(currentLex.toString());
            if (code.value == null)
            {
              parserDebug(kParseError, "Hex values must be between $0 and $FF");
              return null;
            }
            
            codes.addElement(code);
            break;
          }
          
          case kInDecimal:
          {
            // Decimal bytes are allowed in RS232 and polling strings only and must lie between 0
            // and 255; the value keeps its digits as written.
            if (codeType == kRestrictIR)
            {
              parserDebug(kParseError, "Decimal values are not allowed in IR codes");
              return null;
            }
            else
            {
              code.type = kCodeRSDecimal;
              code.value = validDecimalByte(currentLex.toString());
              if (code.value == null)
              {
                parserDebug(kParseError, "Decimal values must be between 0 and 255");
                return null;
              }
              
              codes.addElement(code);
            }

            break;
          }
          
          case kInKeyword:
          {
            // Rule: Match strings are pure in the sense that they don't 
            //       have keywords for codes
            if (codeType == kRestrictPollRS)
            {
              // Polling match strings refuse every keyword, built-in or not, before any of the
              // checks below.
              parserDebug(kParseError, "Substitutions are not allowed in polling Match codes");
              return null;
            }
            
            // Volume value codes
            if (codeType == kRestrictRS && kCodeVolBin.equals(currentLex.toString()))
            {
              // Each built-in keyword element stores its own spelling as its value; only the type
              // tells them apart.
              code.type = kCodeRSVolBin;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeVolHex.equals(currentLex.toString()))
            {
              code.type = kCodeRSVolHex;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeVolAsc0.equals(currentLex.toString()))
            {
              code.type = kCodeRSVolAsc0;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeVolAsc1.equals(currentLex.toString()))
            {
              code.type = kCodeRSVolAsc1;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeVolAsc2.equals(currentLex.toString()))
            {
              code.type = kCodeRSVolAsc2;
              code.value = currentLex.toString();
              codes.addElement(code);               
              break;
            }
            
            if (codeType == kRestrictRS && kCodeVolAsc3.equals(currentLex.toString()))
            {
              code.type = kCodeRSVolAsc3;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeVolBin2.equals(currentLex.toString()))
            {
              code.type = kCodeRSVolBin2;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            // Checksum codes
            if (codeType == kRestrictRS && kCodeCKStart.equals(currentLex.toString()))
            {
              code.type = kCodeRSCKStart;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeCKsum1.equals(currentLex.toString()))
            {
              code.type = kCodeRSCKsum1;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeCKsum2B.equals(currentLex.toString()))
            {
              code.type = kCodeRSCKsum2B;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeCKsum2L.equals(currentLex.toString()))
            {
              code.type = kCodeRSCKsum2L;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeCKsumXOR.equals(currentLex.toString()))
            {
              code.type = kCodeRSCKsumXOR;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            if (codeType == kRestrictRS && kCodeCKCRC8.equals(currentLex.toString()))
            {
              code.type = kCodeRSCKCRC8;
              code.value = currentLex.toString();
              codes.addElement(code);
              break;
            }
            
            // Coda for IR codes
            if (codeType == kRestrictIR && kCodeCoda.equals(currentLex.toString()))
            {
              // &CODA is built in for IR only; in an RS232 string it goes to the substitution
              // lookup like any other word.
              code.type = kCodeIRCoda;
              code.value = currentLex.toString();
              codes.addElement(code);  
              break;
            }
            
            // Without a project driver and a substitution table, any word that is not built in is
            // an error.
            if (isProjDriver && (substitutions != null))
            {
              // Deal with keyword substitution
              substString = (String) substitutions.getValue(currentLex.toString());
              // An empty expansion is treated as missing. The table's values are cast to String.
              if ((substString != null) && ("".equals(substString) == false))
              {
                // Put the keyword expansion back onto the string to parse
                if(lastCommaPos == 0) { // no previous commands, so keyword at start of string
                  // No comma has been seen yet, so the keyword started the string. The source
                  // becomes the expansion followed by the keyword's terminator and the rest of the
                  // text, and the scan restarts at index 0 in kExpectLex.
                  source = substString + source.substring(i, source.length());
                  i = 0; // start at the beginning
                  skipRead=true;  // Redo this character
                  parseState = kExpectLex; // continue parsing
                }
                else { // start the keyword substitution at the comma
                  // Example: in "$01,VOLUP,$02 " with VOLUP mapped to "$10,$11", the keyword ends
                  // at index 9 and the last comma is at 3. The source becomes "$01,$10,$11,$02 "
                  // and i goes back to 3, where the unchanged kExpectComma state reads that comma
                  // and goes on with "$10". The "$01" element already emitted stays, and keywords
                  // inside an expansion are expanded the same way.
                  source = source.substring(0, lastCommaPos+1)+substString + source.substring(i, source.length());
                  i = lastCommaPos;  // scoot us back before the keyword
                  skipRead=true;
                }
              }
              else
              {
                parserDebug(kParseError, "Substitution code not found '" + currentLex.toString() + "'");
                return null;
              }
            }
            else
            {
              parserDebug(kProgramError, "Unrecognized symbol starting with '" + currentLex.toString() + "'");
              return null;
            }
            break;
          }
          
          // Raw codes add a warning and fall through to the delay handling, so they also become
          // kCodeDelayNormal elements.
          case kInRawHigh:
          case kInRawLow:
          {
            parserDebug(kParseWarning, "Raw codes are deprecated.  They will still be used, however.");
            // Raw codes are handled as delays
          }
          case kInDelayHigh:
          case kInDelayLow:
          {
            // Delays are refused in polling strings and, outside project drivers, in IR strings;
            // RS232 strings always allow them.
            if (codeType == kRestrictPollRS)
            {
              parserDebug(kParseError, "Delays are not allowable in polling Match codes");
              return null;
            }
            
            if ((codeType == kRestrictIR) && (isProjDriver == false))
            {
              parserDebug(kParseError, "Delays are not allowed in IR codes");
              return null;
            }
            
            code.type = kCodeDelayNormal;
            // The value is the delay in microseconds as validTime formats it: "D100m" gives
            // "100000.0".
            code.value = validTime(currentLex.toString());
            if (code.value == null)
            {
              parserDebug(kParseError, "Invalid delay time: " + currentLex.toString());
              return null;
            }
            
            codes.addElement(code);
            break;
          }
          
          case kInKeywordArgs:
          {
            // An argument list is valid only on &FORMAT in an RS232 string; any other word
            // followed by '(' is an error, even in a project driver.
            if ((codeType == kRestrictRS) && (kCodeFormatTxt.equalsIgnoreCase(currentLex.toString())))
            {
              // Expect a tokenized string of arguments containing (var,'fmt'[,offset])
              String[] fmtArgs = formatArgTokenize(keywordArgs.toString());
              if (fmtArgs == null) {
                parserDebug(kProgramError, "Format command requires 2-3 arguments (var,'fmt'[,offset]) '" + currentLex.toString()
                    + "(" + keywordArgs.toString() + ")" + "'");
                return null;
              }
              else if (checkVariableArg(fmtArgs[0]) < 0) {
                // The variable list in the message comes from the same constants that
                // checkVariableArg tests.
                parserDebug(kProgramError, "Unrecognized " + ParseDriver.kCodeFormatTxt + " variable. ' must be among " +
                    ParseDriver.kVolVariable + ", " +
                    ParseDriver.kSelectionVar + ", " +
                    ParseDriver.kSenseInput1 + ", " +
                    ParseDriver.kSenseInput2 + ", " +
                    ParseDriver.kPowerState + ", ");
                return null;
              }
              else if ((checkFormatArg(fmtArgs[1]) == null) || (checkFormatArg(fmtArgs[1]).length() == 0)) {
                // Both null and an empty format, as produced by "''", are refused.
                parserDebug(kProgramError, "Unrecognized " + ParseDriver.kCodeFormatTxt + " argument. ' must be a single quoted string item.");
                return null;
              }
              else if (checkOffsetArg(fmtArgs[2]) == kBadOffsetErr) {
                parserDebug(kProgramError, "Unrecognized " + ParseDriver.kCodeFormatTxt + " offset. ' must be blank or a numeric value.");
                return null;
              }
              else {
                code.type = kCodeFormatCmd;
                // Example: "&FORMAT(VOL,'%d',2)" stores "VOL,'%d',2" exactly as written; the
                // checks above only validated it.
                code.value = keywordArgs.toString();  // comma-separated argument list without parentheses
                codes.addElement(code);
              }
            }
            else
            {
              parserDebug(kProgramError, "Unrecognized symbol starting with '" + currentLex.toString() + "(" + keywordArgs.toString() + ")" + "'");
              return null;
            }            
            break;
          }
          
          default:
          {
            parserDebug(kProgramError, "Unexpected lexical type in string");
            return null;
          }
        }
        
        // Clearing the type marks that no element is pending. keywordArgs is cleared instead when
        // the next '(' is seen.
        currentLex.delete(0, currentLex.length());
        currentLexType = 0;     
      }
      
      // The index does not advance when the new state must read the current character again, or
      // after a substitution has reset i.
      if (!skipRead) {
        i++;
      }
      skipRead = false; // we only want to skip 0 or 1, not 2
    }
    
    // The logged source is the fully expanded string, including the appended trailing space.
    if (substString.length() > 0)
    {
      parserDebug(kParseInfo, "Substitutions made '" + source + "'");
    }
    
    // Ending in a quote or an argument list leaves that element unfinished
    if ((parseState == kInSingleQuote) || (parseState == kInKeywordArgs))
    {
      // A missing ')' or closing quote leaves the scan in that state at the end, because the
      // appended space is absorbed into the unfinished element.
      parserDebug(kParseError, "Quote or parenthesis not terminated in the string");
      return null;
    }
    
    // A trailing comma leaves the parser expecting another element
    if ((parseState == kExpectLex) && (codes.size() > 0))
    {
      // After a trailing comma the scan is still waiting for an element. A string of only
      // whitespace also ends in kExpectLex, but it has no codes and returns an empty vector.
      parserDebug(kParseError, "Expecting another element");
      return null;
    }	

    return codes;
  }
}
