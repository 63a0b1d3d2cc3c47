/*
 * Maps remote-control and automation event names to the integer event ids sent to a controller,
 * and maps ids back to display names. A static block fills an ordered table of EventDescriptor
 * entries, then copies each entry's lookup name and id into a hash that only keys() reads.
 * Name-to-id and id-to-name lookups scan the table in insertion order and return the first match.
 * Names beginning with "_TCM_" mark events in a repeating block, and the bank helpers add 20 per
 * bank to those ids.
 */
package com.elteria.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventList {

    /**
     * Ids are plain ints. Only ids registered in the static table below can be found by get or
     * humanReadableEvents.
     */
    public static final int kEV_POWER_ON_BUTTON = 0x00;
    public static final int kEV_POWER_TOGGLE = 0x01;
    public static final int kEV_POWER_OFF_BUTTON = 0x02;
    public static final int kEV_VOLUME_UP = 0x03;
    public static final int kEV_VOLUME_DOWN = 0x04;
    public static final int kEV_SCREEN_UP = 0x05;
    public static final int kEV_SCREEN_DOWN = 0x06;

    /**
     * Selection ids run contiguously from 8 to 15, so selection n has id kEV_SELECTION_1 + n - 1;
     * for example, selection 5 is 8 + 4 = 12 (0x0c).
     */
    public static final int kEV_SELECTION_1 = 0x08;
    public static final int kEV_SELECTION_2 = 0x09;
    public static final int kEV_SELECTION_3 = 0x0a;
    public static final int kEV_SELECTION_4 = 0x0b;
    public static final int kEV_SELECTION_5 = 0x0c;
    public static final int kEV_SELECTION_6 = 0x0d;
    public static final int kEV_SELECTION_7 = 0x0e;
    public static final int kEV_SELECTION_8 = 0x0f;

    /**
     * Auxiliary ids 16 to 19 sit just below the first TCM id (20), so adding a bank offset never
     * applies to them.
     */
    public static final int kEV_AUXILIARY_1 = 0x10;
    public static final int kEV_AUXILIARY_2 = 0x11;
    public static final int kEV_AUXILIARY_3 = 0x12;
    public static final int kEV_AUXILIARY_4 = 0x13;

    //these are relative to each TCM block- so block 0 is 20-37 and block 1 is 40-57
    public static final int kEV_TCM_NW = 0x14;
    /**
     * The NW..SE ids are 20..23 in bank 0. Each bank above 0 adds kTCMblockSize (20), so
     * kEV_TCM_NE (21) becomes 41 in bank 1.
     */
    public static final int kEV_TCM_NE = 0x15;
    public static final int kEV_TCM_SW = 0x16;
    public static final int kEV_TCM_SE = 0x17;
    public static final int kEV_TCM_ADJ_UP = 0x18;
    public static final int kEV_TCM_ADJ_RIGHT = 0x19;
    public static final int kEV_TCM_ADJ_DOWN = 0x1a;
    public static final int kEV_TCM_ADJ_LEFT = 0x1b;

    /**
     * kEV_TCM_ENTER (0x25 = 37) equals kTCMblockEnd, so it is the last id in a TCM block.
     */
    public static final int kEV_TCM_PLAY = 0x1c;
    public static final int kEV_TCM_REWIND = 0x1d;
    public static final int kEV_TCM_FAST_FWD = 0x1e;
    public static final int kEV_TCM_STOP = 0x1f;
    public static final int kEV_TCM_PREVIOUS = 0x20;
    public static final int kEV_TCM_NEXT = 0x21;
    public static final int kEV_TCM_PAUSE = 0x22;
    public static final int kEV_TCM_CHANNEL_UP = 0x23;
    public static final int kEV_TCM_CHANNEL_DN = 0x24;
    public static final int kEV_TCM_ENTER = 0x25;

    /**
     * Id 39 lies outside the 20..37 TCM block, and its table name "MODE_SWITCH" lacks the "_TCM_"
     * prefix, so no bank offset is ever added to it.
     */
    public static final int kEV_MODE_SWITCH = 0x27;

    //automation events
    public static final int kEV_ON_AUTOMATION = 0xC8;
    /**
     * Automation ids start at 0xC8 (200). None of their table names carry the "_TCM_" prefix, so
     * the bank arithmetic leaves them unchanged.
     */
    public static final int kEV_OFF_AUTOMATION = 0xC9;
    public static final int kEV_STARTUP = 0xCA;
    public static final int kEV_CUSTOM_LIST1 = 0xCB;
    public static final int kEV_CUSTOM_LIST2 = 0xCC;
    public static final int kEV_CUSTOM_LIST3 = 0xCD;
    public static final int kEV_CUSTOM_LIST4 = 0xCE;
    public static final int kEV_CUSTOM_LIST5 = 0xCF;
    public static final int kEV_CUSTOM_LIST6 = 0xD0;
    public static final int kEV_CUSTOM_LIST7 = 0xD1;
    public static final int kEV_CUSTOM_LIST8 = 0xD2;
    public static final int kEV_CUSTOM_LIST9 = 0xD3;
    public static final int kEV_VOLUME_ABSOLUTE = 0xD4;
    public static final int kEV_POWER_POLL_QRY = 0xD5;
    public static final int kEV_BULB_LIFE_QRY = 0xD6;
    public static final int kEV_TEST_CMD = 0xD7;
    public static final int kEV_SENSE1_OPEN = 0xD8;
    public static final int kEV_SENSE1_CLOSE = 0xD9;
    public static final int kEV_SENSE2_OPEN = 0xDA;
    public static final int kEV_SENSE2_CLOSE = 0xDB;
    public static final int kEV_BUTTON_EMAIL = 0xDD;
    public static final int kEV_BUTTON_EMERGENCY = 0xDE;
    public static final int kEV_AUX_AUDIO_TOGGLE = 0xE2;
    public static final int kEV_AUX_AUDIO_ON = 0xE3;
    public static final int kEV_AUX_AUDIO_OFF = 0xE4;
    public static final int kEV_SET_LOGLEVEL = 0xE5;
    public static final int kEV_PANEL_LOCK = 0xE6;
    public static final int kEV_PANEL_UNLOCK = 0xE7;
    public static final int kEV_IR_LEARN = 0xE8;
    public static final int kEV_MANDATORY_OFF = 0xE9; //"EV_SYSTEM_OFF"
    public static final int kEV_MANDATORY_ON = 0xEA; //"EV_SYSTEM_ON"
    public static final int kEV_RESET_STATS = 0xEB;
    public static final int kEV_IDENTIFY = 0xEC;
    public static final int kEV_EMAIL_STATS = 0xED;
    public static final int kEV_SET_LAMP_HRS = 0xEE;
    public static final int kEV_SYSTEM_RESET = 0xEF;


    /**
     * Size is the distance between the first ids of consecutive banks. Start (20) equals
     * kEV_TCM_NW and end (37) equals kEV_TCM_ENTER, and the end is inclusive. Bank 1 therefore
     * spans 20 + 20 = 40 to 37 + 20 = 57.
     */
    public static final int kTCMblockSize = 0x14;
    public static final int kTCMblockStart = 0x14;
    public static final int kTCMblockEnd = 0x25;


    /**
     * Insertion order matters because get and humanReadableEvents scan from index 0 and return the
     * first entry that matches.
     */
    private static Vector< EventDescriptor > kEventListTable = new Vector< EventDescriptor >();
    /**
     * Maps each lookup name to its id as an Integer. It is filled only after the table is complete
     * and is read only by keys().
     */
    private static Hashtable< String, Integer > kEvHash = new Hashtable< String, Integer >();

    static {
        // Each entry binds the lookup name that get compares against, the full name that
        // humanReadableEvents returns, and the id. Lookups use exact, case-sensitive
        // String.equals.
        kEventListTable.add( new EventDescriptor("ON", "EV_POWER_ON_BUTTON", kEV_POWER_ON_BUTTON ) );
        kEventListTable.add( new EventDescriptor("TOGGLE", "EV_POWER_TOGGLE", kEV_POWER_TOGGLE) );
        kEventListTable.add( new EventDescriptor("OFF", "EV_POWER_OFF_BUTTON", kEV_POWER_OFF_BUTTON) );
        kEventListTable.add( new EventDescriptor("VUP", "EV_VOLUME_UP", kEV_VOLUME_UP) );
        kEventListTable.add( new EventDescriptor("VDN", "EV_VOLUME_DOWN", kEV_VOLUME_DOWN) );
        kEventListTable.add( new EventDescriptor("EV_SCREEN_UP", "EV_SCREEN_UP", kEV_SCREEN_UP) );
        kEventListTable.add( new EventDescriptor("EV_SCREEN_DOWN", "EV_SCREEN_DOWN", kEV_SCREEN_DOWN) );
        kEventListTable.add( new EventDescriptor("SEL1", "EV_SELECTION_1", kEV_SELECTION_1) );
        kEventListTable.add( new EventDescriptor("SEL2", "EV_SELECTION_2", kEV_SELECTION_2) );
        kEventListTable.add( new EventDescriptor("SEL3", "EV_SELECTION_3", kEV_SELECTION_3) );
        kEventListTable.add( new EventDescriptor("SEL4", "EV_SELECTION_4", kEV_SELECTION_4) );
        kEventListTable.add( new EventDescriptor("SEL5", "EV_SELECTION_5", kEV_SELECTION_5) );
        kEventListTable.add( new EventDescriptor("SEL6", "EV_SELECTION_6", kEV_SELECTION_6) );
        kEventListTable.add( new EventDescriptor("SEL7", "EV_SELECTION_7", kEV_SELECTION_7) );
        kEventListTable.add( new EventDescriptor("SEL8", "EV_SELECTION_8", kEV_SELECTION_8) );
        kEventListTable.add( new EventDescriptor("AUX1", "EV_AUXILIARY_1", kEV_AUXILIARY_1) );
        kEventListTable.add( new EventDescriptor("AUX2", "EV_AUXILIARY_2", kEV_AUXILIARY_2) );
        kEventListTable.add( new EventDescriptor("AUX3", "EV_AUXILIARY_3", kEV_AUXILIARY_3) );
        kEventListTable.add( new EventDescriptor("AUX4", "EV_AUXILIARY_4", kEV_AUXILIARY_4) );
        // TCM button events always start with _TCM.
        kEventListTable.add( new EventDescriptor("_TCM_NW(GUIDE)", "EV_TCM_NW", kEV_TCM_NW) );
        kEventListTable.add( new EventDescriptor("_TCM_NE(MENU)", "EV_TCM_NE", kEV_TCM_NE) );
        kEventListTable.add( new EventDescriptor("_TCM_SW(DISPLAY)", "EV_TCM_SW", kEV_TCM_SW) );
        kEventListTable.add( new EventDescriptor("_TCM_SE(EXIT)", "EV_TCM_SE", kEV_TCM_SE) );
        kEventListTable.add( new EventDescriptor("_TCM_ADJ_UP", "EV_TCM_ADJ_UP", kEV_TCM_ADJ_UP) );
        kEventListTable.add( new EventDescriptor("_TCM_ADJ_RIGHT", "EV_TCM_ADJ_RIGHT", kEV_TCM_ADJ_RIGHT) );
        kEventListTable.add( new EventDescriptor("_TCM_ADJ_DOWN", "EV_TCM_ADJ_DOWN", kEV_TCM_ADJ_DOWN) );
        kEventListTable.add( new EventDescriptor("_TCM_ADJ_LEFT", "EV_TCM_ADJ_LEFT", kEV_TCM_ADJ_LEFT) );
        kEventListTable.add( new EventDescriptor("_TCM_PLAY", "EV_TCM_PLAY", kEV_TCM_PLAY) );
        kEventListTable.add( new EventDescriptor("_TCM_REWIND", "EV_TCM_REWIND", kEV_TCM_REWIND) );
        kEventListTable.add( new EventDescriptor("_TCM_FAST_FWD", "EV_TCM_FAST_FWD", kEV_TCM_FAST_FWD) );
        kEventListTable.add( new EventDescriptor("_TCM_STOP", "EV_TCM_STOP", kEV_TCM_STOP) );
        kEventListTable.add( new EventDescriptor("_TCM_PREVIOUS", "EV_TCM_PREVIOUS", kEV_TCM_PREVIOUS) );
        kEventListTable.add( new EventDescriptor("_TCM_NEXT", "EV_TCM_NEXT", kEV_TCM_NEXT) );
        kEventListTable.add( new EventDescriptor("_TCM_PAUSE", "EV_TCM_PAUSE", kEV_TCM_PAUSE) );
        kEventListTable.add( new EventDescriptor("_TCM_CHANNEL_UP", "EV_TCM_CHANNEL_UP", kEV_TCM_CHANNEL_UP) );
        kEventListTable.add( new EventDescriptor("_TCM_CHANNEL_DN", "EV_TCM_CHANNEL_DN", kEV_TCM_CHANNEL_DN) );
        kEventListTable.add( new EventDescriptor("_TCM_ENTER", "EV_TCM_ENTER", kEV_TCM_ENTER) );

        // This entry follows the TCM entries in the table, but its name has no "_TCM_" prefix, so
        // it keeps id 39 in every bank.
        kEventListTable.add( new EventDescriptor("MODE_SWITCH", "EV_MODE_SWITCH", kEV_MODE_SWITCH) );
        // end of TCM button events

        // Automation events
        kEventListTable.add( new EventDescriptor("EV_ON_AUTOMATION", "EV_ON_AUTOMATION", kEV_ON_AUTOMATION) );
        kEventListTable.add( new EventDescriptor("EV_OFF_AUTOMATION", "EV_OFF_AUTOMATION", kEV_OFF_AUTOMATION) );
        kEventListTable.add( new EventDescriptor("EV_STARTUP", "EV_STARTUP", kEV_STARTUP) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST1", "EV_CUSTOM_LIST1", kEV_CUSTOM_LIST1) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST2", "EV_CUSTOM_LIST2", kEV_CUSTOM_LIST2) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST3", "EV_CUSTOM_LIST3", kEV_CUSTOM_LIST3) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST4", "EV_CUSTOM_LIST4", kEV_CUSTOM_LIST4) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST5", "EV_CUSTOM_LIST5", kEV_CUSTOM_LIST5) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST6", "EV_CUSTOM_LIST6", kEV_CUSTOM_LIST6) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST7", "EV_CUSTOM_LIST7", kEV_CUSTOM_LIST7) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST8", "EV_CUSTOM_LIST8", kEV_CUSTOM_LIST8) );
        kEventListTable.add( new EventDescriptor("CUSTOM_LIST9", "EV_CUSTOM_LIST9", kEV_CUSTOM_LIST9) );
        kEventListTable.add( new EventDescriptor("VOLUME_ABSOLUTE", "EV_VOLUME_ABSOLUTE", kEV_VOLUME_ABSOLUTE) );
        kEventListTable.add( new EventDescriptor("POWER_POLL_QRY", "EV_POWER_POLL_QRY", kEV_POWER_POLL_QRY) );
        kEventListTable.add( new EventDescriptor("BULB_LIFE_QRY", "EV_BULB_LIFE_QRY", kEV_BULB_LIFE_QRY) );
        kEventListTable.add( new EventDescriptor("TEST_CMD", "EV_TEST_CMD", kEV_TEST_CMD) );
        kEventListTable.add( new EventDescriptor("SENSE1_OPEN", "EV_SENSE1_OPEN", kEV_SENSE1_OPEN) );
        kEventListTable.add( new EventDescriptor("SENSE1_CLOSE", "EV_SENSE1_CLOSE", kEV_SENSE1_CLOSE) );
        kEventListTable.add( new EventDescriptor("SENSE2_OPEN", "EV_SENSE2_OPEN", kEV_SENSE2_OPEN) );
        kEventListTable.add( new EventDescriptor("SENSE2_CLOSE", "EV_SENSE2_CLOSE", kEV_SENSE2_CLOSE) );

        kEventListTable.add( new EventDescriptor("PANEL_LOCK", "EV_PANEL_LOCK", kEV_PANEL_LOCK) );
        kEventListTable.add( new EventDescriptor("PANEL_UNLOCK", "EV_PANEL_UNLOCK", kEV_PANEL_UNLOCK) );
        kEventListTable.add( new EventDescriptor("IR_LEARN", "EV_IR_LEARN", kEV_IR_LEARN) );
        // These lookup names differ from the constant names. The ids are kEV_MANDATORY_OFF and
        // kEV_MANDATORY_ON, but callers must pass "SYSTEM_OFF" and "SYSTEM_ON".
        kEventListTable.add( new EventDescriptor("SYSTEM_OFF", "EV_SYSTEM_OFF", kEV_MANDATORY_OFF) );
        kEventListTable.add( new EventDescriptor("SYSTEM_ON", "EV_SYSTEM_ON", kEV_MANDATORY_ON) );

        kEventListTable.add( new EventDescriptor("RESET_STATS", "EV_RESET_STATS", kEV_RESET_STATS) );
        kEventListTable.add( new EventDescriptor("EMAIL_STATS", "EV_EMAIL_STATS", kEV_EMAIL_STATS) );
        kEventListTable.add( new EventDescriptor("IDENTIFY", "EV_IDENTIFY", kEV_IDENTIFY) );

        kEventListTable.add( new EventDescriptor("AUX_AUDIO_TOGGLE", "EV_AUX_AUDIO_TOGGLE", kEV_AUX_AUDIO_TOGGLE) );
        kEventListTable.add( new EventDescriptor("AUX_AUDIO_ON", "EV_AUX_AUDIO_ON", kEV_AUX_AUDIO_ON) );
        kEventListTable.add( new EventDescriptor("AUX_AUDIO_OFF", "EV_AUX_AUDIO_OFF", kEV_AUX_AUDIO_OFF) );

        kEventListTable.add( new EventDescriptor("BUTTON_EMAIL", "EV_BUTTON_EMAIL", kEV_BUTTON_EMAIL) );
        // Callers must pass "EMERGENCY_EMAIL" to get kEV_BUTTON_EMERGENCY (0xDE).
        kEventListTable.add( new EventDescriptor("EMERGENCY_EMAIL", "EV_EMERGENCY_EMAIL", kEV_BUTTON_EMERGENCY) );

        kEventListTable.add( new EventDescriptor("SET_LOGLEVEL", "EV_SET_LOGLEVEL", kEV_SET_LOGLEVEL) );

        kEventListTable.add( new EventDescriptor("SET_LAMP_HRS", "EV_SET_LAMP_HRS", kEV_SET_LAMP_HRS) );
        kEventListTable.add( new EventDescriptor("SYSTEM_RESET", "EV_SYSTEM_RESET", kEV_SYSTEM_RESET) );

        // This loop runs after every add, so the hash covers the whole table. If a name appeared
        // twice, Hashtable.put would keep the later id while get would still return the earlier
        // one.
        for ( int i = 0; i < kEventListTable.size(); i++ ) {
            kEvHash.put(kEventListTable.elementAt(i).evName, new Integer(kEventListTable.elementAt(i).evId) );
        }
        // end of hard-coded list
    }  // end of static init

    /**
     * Negative banks are clamped to 0. For example, bank 2 gives 20 + 20 * 2 = 60, and bank -3
     * gives 20.
     */
    public static int tcmStartIdx( int bankNum ) {
        return kTCMblockStart + kTCMblockSize * ((bankNum > 0)?bankNum:0);
    }

    /**
     * The result is the inclusive last id of the bank, with negative banks clamped to 0. Bank 2
     * gives 37 + 40 = 77, which pairs with tcmStartIdx(2) = 60.
     */
    public static int tcmEndIdx( int bankNum ) {
        return kTCMblockEnd + kTCMblockSize * ((bankNum > 0)?bankNum:0);
    }

    /**
     * Returns -1 when evStr lacks the "_TCM_" prefix or is not a table name. Otherwise it returns
     * the block-0 id shifted by the bank.
     */
    public static int tcmEventToButtonIdx( String evStr, int bankNum ) {
        // evStr must be non-null, because startsWith is called on it before any lookup.
        if ( !evStr.startsWith("_TCM_") ) {
            return -1;
        }
        int evId = get(evStr);
        if ( evId < 0 ) {
            return -1;
        }
        // bankNum is multiplied as given, without the clamp used by the index helpers. For
        // example, "_TCM_PLAY" (28) in bank 1 gives 20 + 28 = 48, inside
        // tcmStartIdx(1)..tcmEndIdx(1).
        return ((bankNum * kTCMblockSize) + evId);
    }

    /**
     * The enumeration follows Hashtable order, not table order, and yields each registered lookup
     * name once.
     */
    public static Enumeration<String> keys() {
        return kEvHash.keys();
    }

    /**
     * Does a linear scan from the first entry and returns the id of the first exact,
     * case-sensitive name match. It returns -1 when nothing matches, which cannot collide with a
     * real id because every registered id is 0 or more.
     */
    public static int get( String evName ) {
        for ( int i = 0; i < kEventListTable.size(); i++ ) {
            if ( kEventListTable.elementAt(i).evName.equals(evName) ) {
                return kEventListTable.elementAt(i).evId;
            }
        }
        return -1;
    }

    public static String humanReadableEvents( String evNum ) {
        try {
            // The input is read as hexadecimal: "1c" parses to 28, which selects the full name of
            // the kEV_TCM_PLAY entry. Integer.parseInt throws NumberFormatException on null or
            // non-hex text, and that case becomes "bad EventID".
            int evid = Integer.parseInt(evNum,16);
            return humanReadableEvents( evid );
        }
        catch ( NumberFormatException e ) {
            return "bad EventID";
        }
    }

    /**
     * Matches the raw id only. A bank-shifted TCM id such as 48 has no table entry and returns
     * "invalid EventID", as does any id not registered, such as 7.
     */
    public static String humanReadableEvents( int evNum ) {
        for ( int i = 0; i < kEventListTable.size(); i++ ) {
            if ( kEventListTable.elementAt(i).evId == evNum ) {
                return kEventListTable.elementAt(i).evFullName;
            }
        }
        return "invalid EventID";
    }

/**
 * getEventNumberForActionKey
 * given a string ActionKey name, return the event number to transmit
 * in a command. A TCM event number is offset by kTCMblockSize for each bank
 * above bank 0; negative banks are treated as bank 0.
 * @param actionKey
 * @param tcmBank
 * @return eventNumber to be transmitted to the controller, or -1 if the
 * actionKey is not a known event.
 */
public static int getEventNumberForActionKey(String actionKey, int tcmBank) {

    // Uses get, so actionKey must match a table lookup name exactly. For example, "_TCM_NW" alone
    // returns -1, because the entry is named "_TCM_NW(GUIDE)".
    int eventNumber = get(actionKey);
    if ( eventNumber < 0 ) {
        // the actionKey didn't translate to a known event.
        return -1;
    }

    // The bank offset applies to TCM events only. For example, "_TCM_ENTER" (37) in bank 2
    // becomes 77, while "VUP" (3) stays 3 in any bank.
    if ( actionKey.startsWith("_TCM_") )
        eventNumber += kTCMblockSize * ((tcmBank > 0)?tcmBank:0);
    // Non-TCM ids come back unchanged, and TCM ids come back shifted by 20 per positive bank.
    return eventNumber;
}
} // end of class EventList
