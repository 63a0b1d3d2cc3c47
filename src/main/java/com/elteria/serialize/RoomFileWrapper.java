package com.elteria.serialize;

import com.elteria.parse.GrammarType;
import com.elteria.parse.KeyValueClass;
import com.elteria.parse.LexGrammarType;
import com.elteria.util.ActionListCollection;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Wrapper class for all serializable room data.
 */
public class RoomFileWrapper implements Serializable {

    /**
     * Keep this value when fields change. A stream written under another serialVersionUID fails to
     * load with InvalidClassException. Fields are matched by name, so renaming one loses its saved
     * value, and changing a field's type breaks reading older streams.
     */
    private static final long serialVersionUID = -5863040402953946564L;
    
    // Driver list items:
    private KeyValueClass[] fProjectorDriverElements = null;
   	/**
   	 * Every non-transient field is written with the wrapper. The arrays, the tables and everything
   	 * they hold must be serializable, or writing throws NotSerializableException.
   	 */
   	private LexGrammarType[] fLexGrammarTable = null;
    
    private Hashtable fIrDrivers = null;
    private Hashtable fRs232Drivers = null;
    private GrammarType[] fIrGrammarTable = null;
    private GrammarType[] fRs232GrammarTable = null;

    // Button List items:
	private Hashtable fWebviewItems = null;
	private Hashtable fBusNodeItems = null;
	private Hashtable fWordItems = null;
	private Hashtable fFlagItems = null;
	private Hashtable fByteItems = null;
	private Hashtable fStringItems = null;
	/**
	 * Reading a stream skips field initializers, and the constructor always overwrites this value
	 * with its argument. So the field is null whenever null was passed in or stored in the stream.
	 */
	private ActionListCollection fActionListItems = new ActionListCollection();

    // Drivers headers tree items:
	private Hashtable<String, Hashtable> fDevices = null;
	/**
	 * A field absent from a stream being read gets the Java default: 0 here, false for the relay
	 * flags and null for the object fields.
	 */
	private int fDevicesSetupState = 0;

    private String fProjectorInputs = null;
    private Hashtable fProjectorSelections = null;
    private Hashtable fSwitcherSelections = null;
    private Hashtable fTransportSelections = null;

    private String fVolumeControlDevice = null;
    
    // Relay checkbox states
    private boolean fSelectScreenRelays = false;
    private boolean fSelectLiftRelays = false;

    // Power Sense selections
    private String fSelectedPowerSenseOption = null;

    /**
     * Every argument is stored by reference, without copying or null checks. Later changes the
     * caller makes to these arrays and tables therefore show up in what gets serialized.
     */
    public RoomFileWrapper(KeyValueClass[] projectorDriverElements, LexGrammarType[] lexGrammarTable,
    		Hashtable irDrivers, Hashtable rs232Drivers, GrammarType[] irGrammarTable, GrammarType[] rs232GrammarTable,
    		Hashtable webviewItems, Hashtable busNodeItems, Hashtable wordItems, Hashtable flagItems, 
    		Hashtable byteItems, Hashtable stringItems, ActionListCollection actionListItems,
    		Hashtable<String, Hashtable> devices, int devicesSetupState,
    		String projectorInputs, Hashtable projectorSelections, Hashtable switcherSelections, Hashtable transportSelections,
    		String volumeControlDevice, boolean selectScreenRelays, boolean selectLiftRelays,
    		String selectedPowerSenseOption) {
        this.fProjectorDriverElements = projectorDriverElements;
    	this.fLexGrammarTable = lexGrammarTable;
    	this.fIrDrivers = irDrivers;
    	this.fRs232Drivers = rs232Drivers;
    	this.fIrGrammarTable = irGrammarTable;
    	this.fRs232GrammarTable = rs232GrammarTable;
    	this.fWebviewItems = webviewItems;
    	this.fBusNodeItems = busNodeItems;
    	this.fWordItems = wordItems;
    	this.fFlagItems = flagItems;
    	this.fByteItems = byteItems;
    	this.fStringItems = stringItems;
    	this.fActionListItems = actionListItems;
    	this.fDevices = devices;
    	this.fDevicesSetupState = devicesSetupState;
    	this.fProjectorInputs = projectorInputs;
    	this.fProjectorSelections = projectorSelections;
    	this.fSwitcherSelections = switcherSelections;
    	this.fTransportSelections = transportSelections;
    	this.fVolumeControlDevice = volumeControlDevice;
    	this.fSelectScreenRelays = selectScreenRelays;
    	this.fSelectLiftRelays = selectLiftRelays;
    	this.fSelectedPowerSenseOption = selectedPowerSenseOption;
    }

	/** 
	 * @return the projectorDriverElements 
	 */
	public KeyValueClass[] getProjectorDriverElements() {
		// Getters hand out the stored reference itself, so changing the returned array or table
		// changes this wrapper.
		return fProjectorDriverElements;
	}

	/** 
	 * @param projectorDriverElements the projectorDriverElements to set 
	 */
	public void setProjectorDriverElements(KeyValueClass[] projectorDriverElements) {
		this.fProjectorDriverElements = projectorDriverElements;
	}

	/** 
	 * @return the lexGrammarTable 
	 */
	public LexGrammarType[] getLexGrammarTable() {
		return fLexGrammarTable;
	}

	/** 
	 * @param lexGrammarTable the lexGrammarTable to set 
	 */
	public void setLexGrammarTable(LexGrammarType[] lexGrammarTable) {
		this.fLexGrammarTable = lexGrammarTable;
	}

	/** 
	 * @return the irDrivers 
	 */
	public Hashtable getIrDrivers() {
		return fIrDrivers;
	}

	/** 
	 * @param irDrivers the irDrivers to set 
	 */
	public void setIrDrivers(Hashtable irDrivers) {
		this.fIrDrivers = irDrivers;
	}

	/** 
	 * @return the rs232Drivers 
	 */
	public Hashtable getRs232Drivers() {
		return fRs232Drivers;
	}

	/** 
	 * @param rs232Drivers the rs232Drivers to set 
	 */
	public void setRs232Drivers(Hashtable rs232Drivers) {
		this.fRs232Drivers = rs232Drivers;
	}

	/** 
	 * @return the irGrammarTable 
	 */
	public GrammarType[] getIrGrammarTable() {
		return fIrGrammarTable;
	}

	/** 
	 * @param irGrammarTable the irGrammarTable to set 
	 */
	public void setIrGrammarTable(GrammarType[] irGrammarTable) {
		this.fIrGrammarTable = irGrammarTable;
	}

	/** 
	 * @return the rs232GrammarTable 
	 */
	public GrammarType[] getRs232GrammarTable() {
		return fRs232GrammarTable;
	}

	/** 
	 * @param rs232GrammarTable the rs232GrammarTable to set 
	 */
	public void setRs232GrammarTable(GrammarType[] rs232GrammarTable) {
		this.fRs232GrammarTable = rs232GrammarTable;
	}

	/** 
	 * @return the webviewItems 
	 */
	public Hashtable getWebviewItems() {
		return fWebviewItems;
	}

	/** 
	 * @param webviewItems the webviewItems to set 
	 */
	public void setWebviewItems(Hashtable webviewItems) {
		this.fWebviewItems = webviewItems;
	}

	/** 
	 * @return the busNodeItems 
	 */
	public Hashtable getBusNodeItems() {
		return fBusNodeItems;
	}

	/** 
	 * @param busNodeItems the busNodeItems to set 
	 */
	public void setBusNodeItems(Hashtable busNodeItems) {
		this.fBusNodeItems = busNodeItems;
	}

	/** 
	 * @return the wordItems 
	 */
	public Hashtable getWordItems() {
		return fWordItems;
	}

	/** 
	 * @param wordItems the wordItems to set 
	 */
	public void setWordItems(Hashtable wordItems) {
		this.fWordItems = wordItems;
	}

	/** 
	 * @return the flagItems 
	 */
	public Hashtable getFlagItems() {
		return fFlagItems;
	}

	/** 
	 * @param flagItems the flagItems to set 
	 */
	public void setFlagItems(Hashtable flagItems) {
		this.fFlagItems = flagItems;
	}

	/** 
	 * @return the byteItems 
	 */
	public Hashtable getByteItems() {
		return fByteItems;
	}

	/** 
	 * @param byteItems the byteItems to set 
	 */
	public void setByteItems(Hashtable byteItems) {
		this.fByteItems = byteItems;
	}

	/** 
	 * @return the stringItems 
	 */
	public Hashtable getStringItems() {
		return fStringItems;
	}

	/** 
	 * @param stringItems the stringItems to set 
	 */
	public void setStringItems(Hashtable stringItems) {
		this.fStringItems = stringItems;
	}

	/** 
	 * @return the actionListItems 
	 */
	public ActionListCollection getActionListItems() {
		return fActionListItems;
	}

	/** 
	 * @param actionListItems the actionListItems to set 
	 */
	public void setActionListItems(ActionListCollection actionListItems) {
		this.fActionListItems = actionListItems;
	}

	/** 
	 * @return the devices 
	 */
	public Hashtable<String, Hashtable> getDevices() {
		return fDevices;
	}

	/** 
	 * @param devices the devices to set 
	 */
	public void setDevices(Hashtable<String, Hashtable> devices) {
		this.fDevices = devices;
	}

    /** 
     * @return the devicesSetupState 
     */
    public int getDevicesSetupState() {
        return fDevicesSetupState;
    }

    /** 
     * @param devicesSetupState the devicesSetupState to set 
     */
    public void setDevicesSetupState(int devicesSetupState) {
        // Any int is accepted without a range check.
        this.fDevicesSetupState = devicesSetupState;
    }

	/** 
	 * @return the projectorInputs 
	 */
	public String getProjectorInputs() {
		return fProjectorInputs;
	}

	/** 
	 * @param projectorInputs the projectorInputs to set 
	 */
	public void setProjectorInputs(String projectorInputs) {
		this.fProjectorInputs = projectorInputs;
	}

	/** 
	 * @return the projectorSelections 
	 */
	public Hashtable getProjectorSelections() {
		return fProjectorSelections;
	}

	/** 
	 * @param projectorSelections the projectorSelections to set 
	 */
	public void setProjectorSelections(Hashtable projectorSelections) {
		this.fProjectorSelections = projectorSelections;
	}

	/** 
	 * @return the switcherSelections 
	 */
	public Hashtable getSwitcherSelections() {
		return fSwitcherSelections;
	}

	/** 
	 * @param switcherSelections the switcherSelections to set 
	 */
	public void setSwitcherSelections(Hashtable switcherSelections) {
		this.fSwitcherSelections = switcherSelections;
	}

	/** 
	 * @return the transportSelections 
	 */
	public Hashtable getTransportSelections() {
		return fTransportSelections;
	}

	/** 
	 * @param transportSelections the transportSelections to set 
	 */
	public void setTransportSelections(Hashtable transportSelections) {
		this.fTransportSelections = transportSelections;
	}

    /** 
     * @return the volumeControlDevice 
     */
    public String getVolumeControlDevice() {
        return fVolumeControlDevice;
    }

    /** 
     * @param volumeControlDevice the volumeControlDevice to set 
     */
    public void setVolumeControlDevice(String volumeControlDevice) {
        this.fVolumeControlDevice = volumeControlDevice;
    }

	/** 
	 * @return the SelectScreenRelays 
	 */
	public boolean getSelectScreenRelays() {
		return fSelectScreenRelays;
	}

	/** 
	 * @param selectScreenRelays the selectScreenRelays to set 
	 */
	public void setSelectScreenRelays(boolean selectScreenRelays) {
        this.fSelectScreenRelays = selectScreenRelays;
	}

	/** 
	 * @return the SelectLiftRelays 
	 */
	public boolean getSelectLiftRelays() {
		return fSelectLiftRelays;
	}

	/** 
	 * @param selectLiftRelays the selectLiftRelays to set 
	 */
	public void setSelectLiftRelays(boolean selectLiftRelays) {
        this.fSelectLiftRelays = selectLiftRelays;
	}
	
	/**
	 * Null unless an option was passed to the constructor or set here.
	 */
	public String getSelectedPowerSenseOption() {
		return fSelectedPowerSenseOption;
	}
	
	public void setSelectedPowerSenseOption(String selectedPowerSenseOption) {
		this.fSelectedPowerSenseOption = selectedPowerSenseOption;
	}



}
