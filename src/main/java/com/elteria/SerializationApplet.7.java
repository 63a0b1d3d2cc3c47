package com.elteria;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.ParseDeviceDriver;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.parse.TypeValueClass;
import com.elteria.util.FileSystemDB;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Applet that keeps projector, IR and RS232 driver data and room data in fields. File access runs
 * inside AccessController.doPrivileged and is limited to the local directories FileSystemDB
 * reports. Most setters persist by calling serializeRoomFile.
 */
public class SerializationApplet extends JApplet {

	// Serialized driver file items
	public KeyValueClass []fDriverValues			= null;		// Projector driver items
	/**
	 * Keyed by the hashtableKey passed to loadDeviceDriver. Stays null until a driver parse
	 * succeeds.
	 */
	public Hashtable<String, KeyValueClass []>fIrDrivers	= null;		// IR driver items
	public Hashtable<String, KeyValueClass []>fRs232Drivers	= null;		// RS232 driver items
	
	// Serialized room file items
	public Hashtable<String, String>fBusNodeItems	= null;
	public Hashtable<String, Hashtable>fDevices		= null;
	
	private int fDevicesSetupState		= 0;
	
	private String fProjectorInputs = null;
	private String fSelectedPowerSenseOption = null;
	private boolean fDebug = false;
	
	private FileSystemDB fFSdb = new FileSystemDB();

	/**
	 * True only when the canonical target lies somewhere below baseDir. Because the walk starts at
	 * the target's parent, baseDir itself is rejected. Canonical paths resolve "..", so a name
	 * like "../x" fails. A null or empty base means ".", and any IOException counts as outside.
	 */
	private static boolean isWithinDir( String baseDir, String fullPath ) {
		try {
			String dir = ( baseDir == null || baseDir.length() == 0 ) ? "." : baseDir;
			File base = new File( dir ).getCanonicalFile();
			File target = new File( fullPath ).getCanonicalFile();
			for( File f = target.getParentFile(); f != null; f = f.getParentFile() ) {
				if( f.equals( base ) )
					return true;
			}
			return false;
		} catch( IOException e ) {
			return false;
		}
	}

	/**
	 * The first counter holds at most 255 tenths. The rest is split into DELY lines of up to 255
	 * each for event evNum. For example, 600 gives WAIT=FF, then DELY lines for 255 and 90. Zero
	 * writes a counter of 0 and no DELY lines.
	 */
	private String insertNDelayActions(int evNum, int tenthsOfSec, boolean whileHeld) {
		int remainder = tenthsOfSec;
		StringBuffer delayActionBuffer = new StringBuffer( ",WAIT=" );

		// Load the counter
		if( remainder > 255 ) {
			delayActionBuffer.append( "FF" );
			remainder -= 255;
		} else {
			delayActionBuffer.append( getPaddedHexString( remainder, 2 ) );
			remainder = 0;
		}
		
		// WHIL must follow the WAIT counter and come before any DELY lines.
		if( whileHeld == true )
			delayActionBuffer.append( ",WHIL=1" );
		
		// Do the extra wait if required
		while( remainder > 0 ) {
			delayActionBuffer.append( "\nDELY[" );
			delayActionBuffer.append( getPaddedHexString( evNum, 2 ) );
			delayActionBuffer.append( "]=" );
			if( remainder > 255 ) {
				delayActionBuffer.append( "FF" );
				remainder -= 255;
			} else {
				delayActionBuffer.append( getPaddedHexString( remainder, 2 ) );
				remainder = 0;
			}
		}

		return delayActionBuffer.toString();
	}

	private String insertIODowntime(long IODowntime, String prefix, String body, String suffix) {
		// The division is on longs, so it truncates before Math.round sees it. For example, 57999
		// gives 1 and 87000 gives 3.
		int intval = (int)Math.round( IODowntime / 29000 );
				
		// Any positive value under 29000 would otherwise encode as 0, so it is raised to 1.
		if(( IODowntime > 0 ) && ( intval == 0 ))
			intval = 1;
		else if( IODowntime > 255 )
			IODowntime = 255;
		
		StringBuffer ioDownTimeBuffer = new StringBuffer();
		ioDownTimeBuffer.append( prefix );
		ioDownTimeBuffer.append( body );
		ioDownTimeBuffer.append( suffix );
		ioDownTimeBuffer.append( ",IODN=" );
		ioDownTimeBuffer.append( getPaddedHexString( intval, 2 ) );
		return ioDownTimeBuffer.toString();
	}
	
	/**
	 * A repeated bus address overwrites the earlier node type.
	 */
	public boolean loadBusNode( String busAddress, String nodeType ) {
		if( busAddress == null ) {
			System.err.println( "Null bus address specified.  Unable to put node information into the Hashtable." );
			return false;
		}

		if( fBusNodeItems == null )
			fBusNodeItems = new Hashtable<String, String>();

		fBusNodeItems.put( busAddress, nodeType );
		
		return true;
	}
	
	private String fHashtableKey = null;
	private String fDriverFileName = null;
	
	/**
	 * The key and path go into fields because the anonymous action reads them from there.
	 */
	public boolean loadDeviceDriver( String hashtableKey, String driverFileName ) {
		
		fHashtableKey = hashtableKey;
		fDriverFileName = fFSdb.getLocalDir( FileSystemDB.eDirs.eDevDriverDir ) + driverFileName;
		
		// doPrivileged lets the file read use this code's own permissions, whatever code is
		// calling.
		Boolean response = ( Boolean )AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
		
				// The path is checked before anything is opened or parsed.
				if( !isWithinDir( fFSdb.getLocalDir( FileSystemDB.eDirs.eDevDriverDir ), fDriverFileName ) ) {
					System.err.println( "Driver file name is outside of the driver directory: " + fDriverFileName );
					return new Boolean( false );
				}

				ParseDeviceDriver parseDeviceDriver = new ParseDeviceDriver();
				// The parser gets the current tables. The fields are reassigned only when the
				// parse succeeds, so a failed load leaves them pointing at what they held before.
				parseDeviceDriver.setIrDrivers( fIrDrivers );
				parseDeviceDriver.setRs232Drivers( fRs232Drivers );

				boolean result = parseDeviceDriver.readAndParseDriverFile( fHashtableKey, fDriverFileName );
				if( result == true ) {
					fIrDrivers = parseDeviceDriver.getIrDrivers();
					fRs232Drivers = parseDeviceDriver.getRs232Drivers();
				}
				return new Boolean( result );
			}
		});
		return response.booleanValue();
	}
	
	/**
	 * Nothing is printed if the room file cannot be deserialized. After that, each driver group
	 * that is null is reported on its own, and the other groups still print.
	 */
	public void printDeviceDriverArray( String roomFileName ) {
		
		if( !deserializeRoomFile( roomFileName ) ) {
			System.err.println( "Deserialization of device driver array failed." );
			return;
		}
		
		// Extract the projector driver array
		if( fDriverValues == null ) {
			System.err.println( "Unable to extract projector driver values array from deserialized device driver file." );
		} else {
			
			System.out.println( "\n\n*** Projector driver file ***\n\n" );
			printKeyValueClassItems(fDriverValues);
		}
		
		
		// Extract the RS-232 drivers
		if( fRs232Drivers != null ) {
			
			// Hashtable enumeration order is unspecified, so drivers print in no fixed order.
			Enumeration rs232Keys = fRs232Drivers.keys();
			while( rs232Keys.hasMoreElements() ) {
				
				String key = ( String )rs232Keys.nextElement();
				KeyValueClass rs232DriverValues[] = fRs232Drivers.get( key );

				System.out.println( "\n\n*** RS232 driver file " + key + " ***\n\n" );
				printKeyValueClassItems( rs232DriverValues );
			}

		} else {
			System.err.println( "Unable to extract RS232 driver values array from deserialized device driver file." );
		}
		
		
		// Extract the IR drivers
		if( fIrDrivers != null ) {
			Enumeration irKeys = fIrDrivers.keys();
			while( irKeys.hasMoreElements() ) {
				
				String key = ( String )irKeys.nextElement();
				KeyValueClass irDriverValues[] = fIrDrivers.get( key );

				System.out.println( "\n\n*** IR driver file " + key + " ***\n\n" );
				printKeyValueClassItems( irDriverValues );
			}

			
		} else {
			System.err.println( "Unable to extract IR driver values array from deserialized device driver file." );
		}
		
	}
	
	/**
	 * Null entries are skipped. A nested KeyValueClass is expanded one level, and so are Vectors
	 * of TypeValueClass inside it. Anything deeper prints through toString. Outer pairs are
	 * numbered from 0 and inner pairs from 1.
	 */
	private void printKeyValueClassItems( KeyValueClass[] driverValues ) {
		
		// Process each of the KeyValueClass items
		for( int i = 0; i < driverValues.length; i++ ) {
			
			if( driverValues[ i ] == null )
				continue;
			
			Vector keyValuePairs = driverValues[ i ].getKeyValuePairs();
			
			// Process each of the KeyValuePair items
			for( int j = 0; j < keyValuePairs.size(); j++ ) {
				
				KeyValuePair keyValuePair = ( KeyValuePair )keyValuePairs.elementAt( j );
				String key = keyValuePair.key;
				Object value = keyValuePair.value;
				
				StringBuffer sbResult = new StringBuffer();
				sbResult.append( "KeyValuePair " );
				sbResult.append( j );
				sbResult.append( ", key = '" );
				sbResult.append( key );
				sbResult.append( "', value = " );
				
				if( value != null ) {
					if( value instanceof KeyValueClass ) {
						
						KeyValueClass subKeyValueClass = ( KeyValueClass )value;
						sbResult.append( "<KeyValueClass>:\n" );
						
						Vector pairs = subKeyValueClass.getKeyValuePairs();
						
						for( int k = 0, l = 1; k < pairs.size(); k++, l++ ) {
							
							KeyValuePair pair = ( KeyValuePair )pairs.elementAt( k );
							sbResult.append( "\tPair " );
							sbResult.append( l );
							sbResult.append( ": key = '" );
							sbResult.append( pair.key );
							sbResult.append( "', value = " );
							
							if( pair.value != null ) {
								if( pair.value instanceof Vector ) {
									sbResult.append( "<Vector>: \n" );
									
									Vector values = ( Vector )pair.value;
									
									for( int m = 0; m < values.size(); m++ ) {
										
										Object subValue = values.elementAt( m );
										if( subValue instanceof TypeValueClass ) {
											TypeValueClass typeValue = ( TypeValueClass )subValue;
											
											sbResult.append( "\t\t<TypeValueClass>: Type = '" );
											sbResult.append( typeValue.type );
											sbResult.append( "', value = '" );
											sbResult.append( typeValue.value );
											sbResult.append( "'\n" );
											
										} else {
											sbResult.append( "'" );
											sbResult.append( subValue.toString() );
											sbResult.append( "'" );
											
										}
									}
								} else {
									sbResult.append( "'" );
									sbResult.append( pair.value.toString() );
									sbResult.append( "'" );
								}
							} else {
								sbResult.append( "null" );
							}
							sbResult.append( "\n" );
						}
						
					} else if( value instanceof Vector ) {
						
						sbResult.append( "<Vector>: \n" );
						
						Vector values = ( Vector )value;
						
						for( int m = 0; m < values.size(); m++ ) {
							
							Object subValue = values.elementAt( m );
							if( subValue instanceof TypeValueClass ) {
								TypeValueClass typeValue = ( TypeValueClass )subValue;
								sbResult.append( "\t<TypeValueClass>: Type = '" );
								sbResult.append( typeValue.type );
								sbResult.append( "', value = '" );
								sbResult.append( typeValue.value );
								sbResult.append( "'\n" );
								
							} else {
								sbResult.append( "'" );
								sbResult.append( subValue.toString() );
								sbResult.append( "'" );
							}
						}
						
					} else {
						// Plain value
						sbResult.append( "'" );
						sbResult.append( value.toString() );
						sbResult.append( "'" );
					}
				} else {
					sbResult.append( "null" );
				}
				
				System.out.println( sbResult.toString() );
			}
		}
		
	}
	
	public boolean resetBusAddress( String decimalBusAddress, String paddedBusAddress, String nodeType, String nodeName, String roomFileName ) {
		
		if( decimalBusAddress == null || paddedBusAddress == null || nodeType == null || nodeName == null ) {
			System.err.println( "resetBusAddress(): Null input parameters passed." );
			return false;
		}
		
		// Delete the devices Hashtables having the same address as the passed in bus address
		if( fDevices == null )
			fDevices = new Hashtable<String, Hashtable>();
		
		// Removal is by prefix: every device key that starts with paddedBusAddress is dropped.
		// Removing while walking is allowed here because Hashtable's keys() enumeration is not
		// fail-fast.
		Enumeration keys = fDevices.keys();
		while( keys.hasMoreElements() ) {
			String key = ( String )keys.nextElement();
			if( key.startsWith( paddedBusAddress ) )
				fDevices.remove( key );
		}
		
		// Now add a new device Hashtable for the new device
		fDevices.put( nodeName, new Hashtable() );
		
		// Add the new node to the bus node items
		fBusNodeItems.put( decimalBusAddress, nodeType );
		
		// Serialize the room file
		return serializeRoomFile( roomFileName );
	}
	
	private String fRoomFileName = null;
	
	public boolean roomFileExists( String roomFileName ) {
		
		// The path is kept in a field for the privileged action to read.
		fRoomFileName = fFSdb.getLocalDir( FileSystemDB.eDirs.eRoomFileDir ) + roomFileName;
		
		Boolean response = ( Boolean )AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
				// A path outside the room directory reports false, the same as a missing file.
				if( !isWithinDir( fFSdb.getLocalDir( FileSystemDB.eDirs.eRoomFileDir ), fRoomFileName ) )
					return new Boolean( false );
				File roomFile = new File( fRoomFileName );
				return new Boolean( roomFile.exists() );
			}
		});
		return response.booleanValue();
	}

	private String fDriverContents = null;
	
	/**
	 * The caller gets the string "OK" or "FAILED", never an exception.
	 */
	public String saveDeviceDriverFile( String fileName, String fileContents ) {
		
		fDriverFileName = fileName;
		fDriverContents = fileContents;

		Boolean response = ( Boolean )AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
				String driverDir = fFSdb.getLocalDir( FileSystemDB.eDirs.eDevDriverDir );
				// A null name is rejected before it is joined to the directory.
				if( fDriverFileName == null || !isWithinDir( driverDir, driverDir + fDriverFileName ) ) {
					System.err.println( "Driver file name is outside of the driver directory: " + fDriverFileName );
					return new Boolean( false );
				}
				return new Boolean( copyDriverToLocalFile() );
			}
		});
		
		if( response.booleanValue() )
			return "OK";
		else
			return "FAILED";
	}
	
	public boolean setDeviceDriverArrayElement( String element, String value, String roomFileName ) {
		
		if( fDebug ) {
			System.out.println( "setDeviceDriverArrayElement: Element = '" + element + "'" );
			System.out.println( "setDeviceDriverArrayElement: Value = " + value + "'" );
		}
		
		// Ensure we have a driver array to work on
		if( fDriverValues == null ) {
			System.err.println( "Projector driver values array has not been properly deserialized from the NRC cache.  Unable to proceed." );
			return false;
		}

		if( ParseProjectorDriver.kLexGrammarTable == null ) {
			System.err.println( "Lexical grammar table has not been properly deserialized from the NRC cache.  Unable to proceed." );
			return false;
		}
		
		// Find the element we want to set within the KeyValueClass array
		// and create a new KeyValuePair.  This KeyValuePair replaces the pairs of
		// the appropriate KeyValueClass entry in the fDriverValues array.
		for( int i = 0; i < fDriverValues.length; i++ ) {
			
			if( fDriverValues[ i ] == null )
				continue;
			
			// fDriverValues and kLexGrammarTable are parallel: entry i of one describes entry i of
			// the other.
			if( ParseProjectorDriver.kLexGrammarTable[ i ] == null )
				continue;
			
			String keyWord = ParseProjectorDriver.kLexGrammarTable[ i ].textKey;
			
			// The first entry whose keyword matches wins.
			if( keyWord.equals( element ) ) {
				
				// Found the element.  Create the new KeyValuePair and set it as the fDriverValues array entry's pairs
				Vector<KeyValuePair> keyValuePairs = new Vector<KeyValuePair>( 1 );
				KeyValuePair keyValuePair = new KeyValuePair();
				// All existing pairs for the element are replaced by this single pair, keyed "1".
				keyValuePair.key = new Integer( 1 ).toString();
				keyValuePair.value = value;
				keyValuePairs.add( keyValuePair );
				fDriverValues[ i ].setKeyValuePairs( keyValuePairs );
				
				// The in-memory change stays even if writing the room file fails.
				boolean result = serializeRoomFile( roomFileName );
				if( fDebug )
					printDeviceDriverArray( roomFileName );
					
				return result;
			}
		}
		
		System.err.println( "Element '" + element + "' was not found in the driver values array.  Unable to set value." );
		return false;
	}
	
	public boolean setDevicesSetupState( int devicesSetupState, String roomFileName ) {
		// The state is kept in memory even when serialization fails.
		fDevicesSetupState = devicesSetupState;
		return serializeRoomFile( roomFileName );
	}
	
	public String getProjectorInputs() {
		return fProjectorInputs;
	}
	
	public String getSelectedPowerSenseOption() {
		return fSelectedPowerSenseOption;
	}
	
	/**
	 * Both tables have seven entries.
	 */
	private static final String[] kProjectorHidFunctions = { "OFF", "VUP", "VDN", "1", "2", "3", "4" };
	private static final String[] kProjectorHidEventFunctions = { "_TCM_NW(GUIDE)", "_TCM_ADJ_UP", "_TCM_ADJ_DOWN", "_TCM_NE(MENU)", "_TCM_ENTER", "_TCM_ADJ_LEFT", "_TCM_ADJ_RIGHT" };

	public boolean setHiddenFunctions() {
		
		/*
		 * See if the default hidden functions have been set.  If they have, then we will
		 * create the IR and RS232 actions associated with them.
		 */
		
		// Ensure we have a driver array to work on
		if( fDriverValues == null ) {
			System.err.println( "setHiddenFunctions: Driver values array not initialized." );
			return false;
		}

		if( ParseProjectorDriver.kLexGrammarTable == null ) {
			System.err.println( "setHiddenFunctions: Lex grammar table array not initialized." );
			return false;
		}
		
		// Check for an existing entry for DEFAULT-HID-FUNCT, which would indicate that default
		// hidden functions have been set.
		Vector<String> defaultHidFunctKeys = new Vector<String>();
		Vector<Object> defaultHidFunctValues = new Vector<Object>();
		for( int i = 0; i < fDriverValues.length; i++ ) {
			
			if( fDriverValues[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "DEFAULT-HID-FUNCT" ) ) {
				
				Vector keyValuePairs = fDriverValues[ i ].getKeyValuePairs();
				
				for( int j = 0; j < keyValuePairs.size(); j++ ) {
					
					KeyValuePair keyValuePair = ( KeyValuePair )keyValuePairs.elementAt( j );
					String key = keyValuePair.key;
					
					// See if this is a function that we support as a hidden function
					boolean functionSupported = false;
					// Only keys in kProjectorHidFunctions are collected. Others are ignored
					// silently.
					for( int k = 0; k < kProjectorHidFunctions.length; k++ ) {
						if( key.equals( kProjectorHidFunctions[ k ] ) ) {
							functionSupported = true;
							break;
						}
					}
					
					// Is this a function we support for hidden functions?
					if( functionSupported ) {
					
						if( fDebug )
							System.out.println( "Found DEFAULT-HID-FUNCT key = '" + key + "'" );
					
						// Save the key and value for DEFAULT-HID-FUNCT
						Object value = keyValuePair.value;
						// Values that are not Strings are logged and left out, so the collected
						// lists stay the same length.
						if( value instanceof String == false ) {
							System.err.println( "setHiddenFunctions: String value expected for key = '" + key + "'.  Unable to parse result." );
						} else {
							defaultHidFunctKeys.addElement( key );
							defaultHidFunctValues.addElement( value );
						}
					}
				}
			}
		}
		
		// Create actions for the RS232 and IR commands named in defaultHidFunctValues
		for( int i = 0; i < fDriverValues.length; i++ ) {
			
			if( fDriverValues[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ] == null )
				continue;
			
			if( ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "IRCODE" ) || 
				ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "RSCODE" ) ) {
				
				Vector keyValuePairs = fDriverValues[ i ].getKeyValuePairs();
				
				for( int j = 0; j < keyValuePairs.size(); j++ ) {
					
					KeyValuePair keyValuePair = ( KeyValuePair )keyValuePairs.elementAt( j );
					String command = keyValuePair.key;
					boolean functionMatched = false;
					String hidFunctKey = null;
					// The event name is picked by position in the collected values. The k-th
					// collected value gets kProjectorHidEventFunctions[k], whichever key it came
					// from. hidFunctKey is read only after a match, so a leftover value from a
					// failed search is never used.
					for( int k = 0; k < defaultHidFunctValues.size(); k++ ) {
						hidFunctKey = kProjectorHidEventFunctions[ k ];
						String hidFunctValue = ( String )defaultHidFunctValues.elementAt( k );
						if( command.equals( hidFunctValue ) ) {
							functionMatched = true;
							break;
						}
					}
					
					if( functionMatched ) {
					
						// Create the IR or RS232 action
						String port = null;
						String actionType = null;
						// RSCODE commands go out on port "00" and IR commands on port "01".
						if( ParseProjectorDriver.kLexGrammarTable[ i ].textKey.equals( "RSCODE" ) ) {
							port = "00";
							actionType = "RS232";
						} else {
							port = "01";
							actionType = "IR";
						}
						
						// The first failed action stops the method. Actions already created stay.
						if( !createActionListEntryFromPrjDrv( actionType, hidFunctKey, command, 0, keyValuePair, "00", port, 0 ) )
							return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public boolean setInactivityTimerSettings( String inactivityTime, boolean useInactivityTimer ) {

		// Parse the inactivity time value
		int intValue = 0;
		float floatValue = 0;
		try {
			floatValue = Float.parseFloat( inactivityTime );
			// Math.round on a float rounds half up, so "12.5" gives 13.
			intValue = Math.round( floatValue );
		} catch( NumberFormatException nfe ) {
			System.err.println( "NumberFormatException caught parsing inactivity time value of " + inactivityTime );
			return false;
		}

		setWordItemForIndex( "06", hex4( intValue ) );
		
		if( useInactivityTimer )
			setFlagItemForIndex( "09", "1" );
		else
			setFlagItemForIndex( "09", "0" );
		
		return true;
	}

}
