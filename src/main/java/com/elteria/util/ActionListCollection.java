package com.elteria.util;

import com.elteria.parse.KeyValuePair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * \addtogroup utilities SP U2 Utilities
 */

/** @{ */

/**
 * ActionListCollection contains all of the action list items in the system.
 */
public class ActionListCollection implements Serializable {
    /**
     * This is the version identification for the serialized class
     */
    private static final long serialVersionUID = -2370416687615359461L;

    /**
     * This is the list of action list entries
     */
    private Vector<ActionListEntry> fActionListEntries = null;

    /**
     * This is the default constructor for the ActionListCollection class.
     */
    public ActionListCollection() {
        // Entries are kept sorted by button number, then item number. The renumbering and
        // while-held passes below depend on that order.
        fActionListEntries = new Vector<ActionListEntry>();
    }

    /**
     * This convenience method appends a new entry to the end of the action
     * list of the specified button.
     * 
     * @param buttonNumber
     * @param prettyEntry
     * @param node
     * @param port
     * @param actionType
     * @param command
     * @param driverCodes
     * @param whileHeld
     * @param repeats
     * @param wait
     * @param rrStop
     * @param creator
     */
    public void addItem(int buttonNumber, String prettyEntry, String node,
            String port, String actionType, String command,
            KeyValuePair driverCodes, boolean whileHeld, int repeats, int wait,
            boolean rrStop, int creator) {
        // The count doubles as the last item number. That holds only while a button's items are
        // numbered 1 to n without gaps.
        int itemCount = getItemCount(buttonNumber);

        ActionListEntry actionListEntry = new ActionListEntry(buttonNumber,
                itemCount + 1, prettyEntry, node, port, actionType, command,
                driverCodes, whileHeld, repeats, wait, rrStop, creator);

        fActionListEntries.addElement(actionListEntry);
        // Re-sorting after every insert keeps the collection ordered by button, then item.
        sortCollection();
    }

    /**
     * This method creates a new ActionListEntry and adds it to the list
     * in the order based on it's button number and item number.
     * 
     * @param buttonNumber
     * @param itemNumber
     * @param prettyEntry
     * @param node
     * @param port
     * @param actionType
     * @param command
     * @param driverCodes
     * @param whileHeld
     * @param repeats
     * @param wait
     * @param rrStop
     * @param creator
     * @param overWrite
     */
    public void addItem(int buttonNumber, int itemNumber, String prettyEntry,
            String node, String port, String actionType, String command,
            KeyValuePair driverCodes, boolean whileHeld, int repeats, int wait,
            boolean rrStop, int creator, boolean overWrite) {
        // Item numbers start at 1. Zero means "append" here and serves as a temporary marker in
        // the move methods.
        int itemCount = getItemCount(buttonNumber);
        boolean newItem = false;

        // an item number of zero appends the item to the end of the list

        if (itemNumber == 0) {
            newItem = true;
            // With three existing items for the button, the new entry becomes item 4.
            itemNumber = itemCount + 1;
        }

        if (!newItem) {
            if (overWrite) {
                for (int i = 0; i < fActionListEntries.size(); i++) {
                    ActionListEntry entry = fActionListEntries.elementAt(i);

                    if (buttonNumber == entry.getButtonNumber()) {
                        int entryItemNumber = entry.getItemNumber();

                        if (itemNumber == entryItemNumber) {
                            fActionListEntries.removeElementAt(i);
                        }
                    }
                }
            } else {
                // shift the following items down to make room for the new one

                for (int i = 0; i < fActionListEntries.size(); i++) {
                    ActionListEntry entry = fActionListEntries.elementAt(i);

                    if (buttonNumber == entry.getButtonNumber()) {
                        int entryItemNumber = entry.getItemNumber();

                        // Inserting at item 2 when items 1 to 3 exist renumbers 2 and 3 to 3 and
                        // 4, leaving 2 free for the new entry.
                        if (entryItemNumber >= itemNumber) {
                            entry.setItemNumber(entryItemNumber + 1);
                            fActionListEntries.setElementAt(entry, i);
                        }
                    }
                }
            }
        }

        ActionListEntry actionListEntry = new ActionListEntry(buttonNumber,
                itemNumber, prettyEntry, node, port, actionType, command,
                driverCodes, whileHeld, repeats, wait, rrStop, creator);

        fActionListEntries.addElement(actionListEntry);
        sortCollection();
    }

    /**
     * This method removes all of the action list entries for a specified button
     * number
     * 
     * @param buttonNumber
     */
    public void clearActionListEntries(int buttonNumber) {
        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);

            if (buttonNumber == entry.getButtonNumber()) {
                fActionListEntries.removeElementAt(i);
                // Step back because the removal shifted the next entry into this index.
                i--;
            }
        }
    }

    /**
     * This method remove all of the action list entries for a specified
     * creator.
     * 
     * @param creator
     *            The creator of the ActionListEntry.
     */
    public void clearActionListEntriesForCreator(int creator) {
        // Removes the creator's entries, then renumbers what remains so each button's items run
        // from 1 again.
        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);

            if (creator == entry.getCreator()) {
                fActionListEntries.removeElementAt(i);
                i--;
            }
        }

        // renumber the remaining items of each button starting at one

        ActionListEntry previousEntry = null;
        ActionListEntry currentEntry = null;

        int previousButtonNumber = -1;
        int itemNumber = 1;

        // This relies on the list being sorted by button, because a change of button resets the
        // counter to 1. Each entry's number is written one step late, once the next entry shows
        // whether the button changed. For example, buttons 5, 5, 7 get items 1, 2, 1.
        for (int i = 0; i < fActionListEntries.size(); i++) {
            if (previousEntry != null) {
                previousEntry.setItemNumber(itemNumber);
            }

            currentEntry = fActionListEntries.elementAt(i);
            int currentButtonNumber = currentEntry.getButtonNumber();

            if (previousButtonNumber == currentButtonNumber) {
                itemNumber++;
            } else {
                itemNumber = 1;
            }

            previousEntry = currentEntry;
            previousButtonNumber = currentButtonNumber;
        }

        // The last entry is numbered here. On an empty list currentEntry stays null and nothing is
        // written.
        if (currentEntry != null) {
            currentEntry.setItemNumber(itemNumber);
        }
    }

    /**
     * This method clears the while held flag of every action except the last
     * one for each of the buttons.
     */
    public void clearWhileHeldItems() {
        ActionListEntry previousEntry = null;

        int previousButtonNumber = -1;

        // Only neighbouring entries of the same button are compared, so this needs the sorted
        // order. The last entry of each button keeps its flag and every earlier one is cleared.
        Enumeration itemList = fActionListEntries.elements();

        while (itemList.hasMoreElements()) {
            ActionListEntry currentEntry = (ActionListEntry) itemList
                    .nextElement();
            int currentButtonNumber = currentEntry.getButtonNumber();

            if (previousButtonNumber == currentButtonNumber) {
                previousEntry.setCustomWhileHeld(false);
            }

            previousEntry = currentEntry;
            previousButtonNumber = currentButtonNumber;
        }
    }

    /**
     * This method returns the vector of action list entries.
     * 
     * @return the vector of action list entries
     */
    public Vector getActionListCollection() {
        // Returns the live vector. Changes made by the caller alter this collection, and later
        // sorts reorder what the caller holds.
        return fActionListEntries;
    }

    /**
     * This method constructs the action list information string for a button,
     * one line per item with the fields separated by '|'.
     * 
     * @param buttonNumber
     *            The button number.
     * 
     * @return The edit action list information for a specified button.
     */
    public String getEditActionListInformation(int buttonNumber) {
        // Each line reads item|node|port|whileHeld|wait|rrStop|repetitions|command. Lines are
        // joined with "\n" without a trailing newline, and a button with no entries gives an empty
        // string.
        StringBuffer editActionListInfoBuffer = new StringBuffer();
        Enumeration itemList = fActionListEntries.elements();
        boolean firstElement = true;

        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            if (entry.getButtonNumber() == buttonNumber) {
                if (firstElement) {
                    firstElement = false;
                } else {
                    editActionListInfoBuffer.append("\n");
                }

                editActionListInfoBuffer.append(entry.getItemNumber());
                editActionListInfoBuffer.append("|");
                editActionListInfoBuffer.append(entry.getNode());
                editActionListInfoBuffer.append("|");
                editActionListInfoBuffer.append(entry.getPort());
                editActionListInfoBuffer.append("|");
                editActionListInfoBuffer.append(entry.getCustomWhileHeld());
                editActionListInfoBuffer.append("|");
                editActionListInfoBuffer.append(entry.getTimeToWait());
                editActionListInfoBuffer.append("|");
                editActionListInfoBuffer.append(entry.getRoundRobinStop());
                editActionListInfoBuffer.append("|");
                editActionListInfoBuffer.append(entry.getCustomRepetitions());
                editActionListInfoBuffer.append("|");
                // A command with an empty node is passed through EventList.humanReadableEvents. A
                // command with a node is written as stored.
                editActionListInfoBuffer
                        .append(entry.getNode().equals("") ? EventList
                                .humanReadableEvents(entry.getCommand()) : entry
                                .getCommand());
            }
        }

        return editActionListInfoBuffer.toString();
    }

    /**
     * This method returns the number of action list items in the collection.
     * 
     * @return the number of action list items
     */
    public int getItemCount() {
        return fActionListEntries.size();
    }

    /**
     * This method returns the number of action list items for a specified
     * button number
     */
    private int getItemCount(int buttonNumber) {
        int itemCount = 0;
        Enumeration itemList = fActionListEntries.elements();

        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            if (buttonNumber == entry.getButtonNumber()) {
                itemCount++;
            }
        }

        return itemCount;
    }

    /**
     * This method returns the number of items for a specified creator.
     * 
     * @param creator
     *            The creator of the ActionListEntry.
     * 
     * @return The number of ActionListEntry items for the specified creator.
     */
    public int getItemCountForCreator(int creator) {
        int itemCount = 0;
        Enumeration itemList = fActionListEntries.elements();

        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            if (creator == entry.getCreator()) {
                itemCount++;
            }
        }

        return itemCount;
    }

    public Vector<ActionListEntry> getEntriesForButton(int buttonNumber) {
        // The new vector holds the same entry objects in list order. Edits to those entries show
        // in the collection, but adding to or removing from this vector does not.
        Vector<ActionListEntry> entries = new Vector<ActionListEntry>();
        Enumeration itemList = fActionListEntries.elements();
        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();
            if (entry.getButtonNumber() == buttonNumber) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * This method removes all of the action list items in the transport bank
     * that match the provided bank number.
     * 
     * @param bankNumber
     *            The transport bank number.
     */
    public void clearTransportBank(int bankNumber) {
        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);
            int button = entry.getButtonNumber();
            // Both bounds from EventList are inclusive.
            if ((button >= EventList.tcmStartIdx(bankNumber))
                    && (button <= EventList.tcmEndIdx(bankNumber))) {
                fActionListEntries.removeElementAt(i);
                // Step back because the removal shifted the next entry into this index.
                i--;
            }
        }
    }

    /**
     * This method determines what the universal node, port, and button
     * configuration is for the specified transport bank.
     * 
     * @param bankNumber
     *            The transport bank number.
     * 
     * @return The node, port, and button configuration for the transport bank,
     *         0 if there is none and -1 if the bank is not uniform.
     */
    public int getTransportBankNodePortAndCmds(int bankNumber) {
        // Each bit of keyBitMap marks one button of the bank that uses the shared node and port.
        int keyBitMap = 0;
        String node = "";
        String port = "";
        Enumeration itemList = fActionListEntries.elements();
        
        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();
            int button = entry.getButtonNumber();

            if ((button >= EventList.tcmStartIdx(bankNumber))
                    && (button <= EventList.tcmEndIdx(bankNumber))) {
                String actionNode = entry.getNode();
                String actionPort = entry.getPort();

                // Entries without a node or port are skipped, so they neither set nor break
                // uniformity.
                if (("".equals(actionNode)) || ("".equals(actionPort))) {
                    continue;
                }

                // The first complete entry fixes the node and port that every later entry must
                // match.
                if ("".equals(node)) {
                    node = actionNode;
                    port = actionPort;
                }

                // Each entry must also carry the command that EventList maps back to its own
                // button. Any mismatch makes the bank non-uniform and returns -1 at once.
                if (((node.equals(actionNode)) && (port.equals(actionPort)))
                        && EventList.tcmEventToButtonIdx(entry.getCommand(),
                                bankNumber) == button) {
                    // The bit position is the button's offset from (bankNumber + 1) * 20. For bank
                    // 0, button 23 sets bit 3, value 8. Offsets outside 0 to 31 do not give a
                    // distinct bit in an int.
                    keyBitMap |= (1 << (button - (((bankNumber + 1) * EventList.kTCMblockSize))));
                } else {
                    return -1;
                }
            }
        }

        // No matching entries, or only entries lacking node or port, give 0.
        if (keyBitMap == 0) {
            return 0;
        }

        try {
            // The layout is keyBitMap << 8, plus node << 3, plus port. Node 2, port 5 and bitmap 8
            // give 2048 + 16 + 5 = 2069. The fields stay separate only while port is below 8 and
            // node below 32.
            int retValue = (Integer.valueOf(node, 16).intValue() << 3)
                    + Integer.valueOf(port).intValue();
            retValue += (keyBitMap << 8);
            return retValue;
        } catch (NumberFormatException nfe) {
            // a non-numeric node or port is treated as no configuration
        }

        return 0;
    }

    /**
     * This method returns the switching commands that are used by the action
     * list of a button for any of the given node and port combinations.
     * 
     * @param buttonNumber
     * @param nodePortKeys
     * @param switchingCmds
     * @return the switching commands found in the action list
     */
    public Vector<String> findUsedCommandsInActlist(int buttonNumber,
            Vector<DriverKey> nodePortKeys, Vector<String> switchingCmds) {
        // A command is added once for each matching node/port pair and each equal switching
        // command. Duplicates in the inputs therefore give duplicates in the result.
        Vector<String> usedSwCommands = new Vector<String>();
        Enumeration itemList = fActionListEntries.elements();
        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            if (entry.getButtonNumber() == buttonNumber) {

                for (int i = 0; i < nodePortKeys.size(); i++) {
                    if (nodePortKeys.get(i).node.equals(entry.getNode())
                            && nodePortKeys.get(i).port.equals(entry.getPort())) {
                        for (int j = 0; j < switchingCmds.size(); j++) {
                            if (switchingCmds.get(j).equals(entry.getCommand())) {
                                usedSwCommands.add(entry.getCommand());
                            }
                        }
                    }
                }
            }
        }

        return usedSwCommands;
    }

    /**
     * This method removes the switching commands for any of the given node and
     * port combinations from the action list of a button.
     * 
     * @param buttonNumber
     * @param nodePortKeys
     * @param switchingCmds
     */
    public void clearSwitchingActions(int buttonNumber,
            Vector<DriverKey> nodePortKeys, Vector<String> switchingCmds) {
        entries:
        for (int e = 0; e < fActionListEntries.size(); e++) {
            ActionListEntry entry = fActionListEntries.elementAt(e);

            if (entry.getButtonNumber() == buttonNumber) {

                for (int i = 0; i < nodePortKeys.size(); i++) {

                    if (nodePortKeys.get(i).node.equals(entry.getNode())
                            && nodePortKeys.get(i).port.equals(entry.getPort())) {
                        for (int j = 0; j < switchingCmds.size(); j++) {
                            if (switchingCmds.get(j).equals(entry.getCommand())) {
                                fActionListEntries.removeElementAt(e);
                                // Step back and go on with the next entry, so a duplicate in
                                // either list does not remove the entry's neighbour.
                                e--;
                                continue entries;
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * This method determines if there are entries for a button number
     * 
     * @param buttonNumber
     * 
     * @return <b>true</b> if the button has at least one entry otherwise
     *         <b>false</b>.
     */
    public boolean hasEntriesForButtonNumber(int buttonNumber) {
        boolean hasEntries = false;
        Enumeration itemList = fActionListEntries.elements();

        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            if (entry.getButtonNumber() == buttonNumber) {
                hasEntries = true;
                break;
            }
        }

        return hasEntries;
    }

    /**
     * This method determines if a button has an entry for a specified command.
     * 
     * @param commandName
     *            The command name to search for.
     * @param buttonNumber
     *            The button number that will have its action list searched.
     * 
     * @return <b>true</b> if the button has an entry for the specified command
     *         otherwise <b>false</b>.
     */
    public boolean hasEntry(String commandName, int buttonNumber) {
        boolean hasEntries = false;

        // A null command name returns false without scanning.
        if (commandName != null) {
            Enumeration itemList = fActionListEntries.elements();

            while (itemList.hasMoreElements()) {
                ActionListEntry entry = (ActionListEntry) itemList
                        .nextElement();
                if (entry.getButtonNumber() == buttonNumber) {
                    if (commandName.equals(entry.getCommand())) {
                        hasEntries = true;
                        break;
                    }
                }
            }
        }

        return hasEntries;
    }

    /**
     * This method moves an action list item down one level based on the button
     * number and the item number.
     * 
     * @param buttonNumber
     * @param itemNumber
     */
    public void moveItemDown(int buttonNumber, int itemNumber) {
        // Swaps item n with item n + 1 in three passes. The successor is parked at 0 so the two
        // entries are never confused in the middle of the swap, which needs zero to be unused as
        // an item number.
        boolean isLastItem = true;

        // find out if this is the last item

        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);

            if (buttonNumber == entry.getButtonNumber()) {
                // Any higher-numbered item of the button means there is something to swap with.
                // Otherwise the list is left unchanged.
                if (entry.getItemNumber() > itemNumber) {
                    isLastItem = false;
                    break;
                }
            }
        }

        // if it is the last item in the list then there is nothing to do

        if (!isLastItem) {

            // set the item number of the next item in the list to zero

            for (int i = 0; i < fActionListEntries.size(); i++) {
                ActionListEntry entry = fActionListEntries.elementAt(i);

                if (buttonNumber == entry.getButtonNumber()) {
                    if (entry.getItemNumber() == (itemNumber + 1)) {
                        entry.setItemNumber(0);
                        fActionListEntries.setElementAt(entry, i);
                        break;
                    }
                }
            }

            // add one to the item number in the current action list item

            for (int i = 0; i < fActionListEntries.size(); i++) {
                ActionListEntry entry = fActionListEntries.elementAt(i);

                if (buttonNumber == entry.getButtonNumber()) {
                    if (entry.getItemNumber() == itemNumber) {
                        entry.setItemNumber(itemNumber + 1);
                        fActionListEntries.setElementAt(entry, i);
                        break;
                    }
                }
            }

            // subtract one from the item number of the next action list item
            // put this item at the right level in the list

            for (int i = 0; i < fActionListEntries.size(); i++) {
                ActionListEntry entry = fActionListEntries.elementAt(i);

                if (buttonNumber == entry.getButtonNumber()) {
                    if (entry.getItemNumber() == 0) {
                        entry.setItemNumber(itemNumber);
                        fActionListEntries.setElementAt(entry, i);
                        break;
                    }
                }
            }

            // now that we are done, let's sort the list so we see the move

            sortCollection();
        }
    }

    /**
     * This method moves an action list item up one level based on the button
     * number and the item number.
     * 
     * @param buttonNumber
     * @param itemNumber
     */
    public void moveItemUp(int buttonNumber, int itemNumber) {
        // Swaps item n with item n - 1 in three passes, parking the predecessor at 0 just as
        // moveItemDown does.
        boolean isFirstItem = true;

        // find out if this is the first item

        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);

            if (buttonNumber == entry.getButtonNumber()) {
                // Any lower-numbered item of the button means there is something to swap with.
                // Otherwise the list is left unchanged.
                if (entry.getItemNumber() < itemNumber) {
                    isFirstItem = false;
                    break;
                }
            }
        }

        // if it is the first item in the list then there is nothing to do

        if (!isFirstItem) {

            // set the item number of the previous item in the list to zero

            for (int i = 0; i < fActionListEntries.size(); i++) {
                ActionListEntry entry = fActionListEntries.elementAt(i);

                if (buttonNumber == entry.getButtonNumber()) {
                    if (entry.getItemNumber() == (itemNumber - 1)) {
                        entry.setItemNumber(0);
                        fActionListEntries.setElementAt(entry, i);
                        break;
                    }
                }
            }

            // subtract one from the item number of the current action list item

            for (int i = 0; i < fActionListEntries.size(); i++) {
                ActionListEntry entry = fActionListEntries.elementAt(i);

                if (buttonNumber == entry.getButtonNumber()) {
                    if (entry.getItemNumber() == itemNumber) {
                        entry.setItemNumber(itemNumber - 1);
                        fActionListEntries.setElementAt(entry, i);
                        break;
                    }
                }
            }

            // add one to the item number of the previous action list item to
            // put it at the right level. Now that we are done, let's sort the
            // list so we see the move

            for (int i = 0; i < fActionListEntries.size(); i++) {
                ActionListEntry entry = fActionListEntries.elementAt(i);

                if (buttonNumber == entry.getButtonNumber()) {
                    if (entry.getItemNumber() == 0) {
                        // The parked entry takes the vacated number. Moving item 3 up makes it 2,
                        // and the old 2 becomes 3.
                        entry.setItemNumber(itemNumber);
                        fActionListEntries.setElementAt(entry, i);
                        break;
                    }
                }
            }

            sortCollection();
        }
    }

    /**
     * This method prints the collection to the screen
     */
    public void printCollection() {
        StringBuffer buffer = new StringBuffer(
                "Contents of ActionListCollection:\n\n");
        Enumeration itemList = fActionListEntries.elements();

        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            buffer.append("Button number: ");
            buffer.append(entry.getButtonNumber());
            buffer.append("\nItem number: ");
            buffer.append(entry.getItemNumber());
            buffer.append("\nPretty Entry: ");
            buffer.append(entry.getPrettyEntry());
            buffer.append("\nNode: ");
            buffer.append(entry.getNode());
            buffer.append("\nPort: ");
            buffer.append(entry.getPort());
            buffer.append("\nAction Type: ");
            buffer.append(entry.getActionType());
            buffer.append("\nCommand: ");
            buffer.append(entry.getCommand());
            buffer.append("\nCreator: ");
            buffer.append(entry.getCreator());
            buffer.append("\n\n");
        }

        // Writes to standard output. While-held, wait, repetitions, round robin stop and driver
        // codes are not included.
        System.out.println(buffer.toString());
    }

    /**
     * This method removes an item from the list based on the button number and
     * the item number
     * 
     * @param buttonNumber
     * @param itemNumber
     */
    public void removeItem(int buttonNumber, int itemNumber) {
        // Removes every entry with that number and shifts the button's later items down by one so
        // the numbering stays gapless. Removing 2 from items 1 to 4 leaves 1 to 3.
        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);

            if (buttonNumber == entry.getButtonNumber()) {
                int entryItemNumber = entry.getItemNumber();

                if (itemNumber == entryItemNumber) {
                    fActionListEntries.removeElementAt(i);
                    // Step back because the removal shifted the next entry into this index.
                    i--;
                } else if (entryItemNumber > itemNumber) {
                    entry.setItemNumber(entryItemNumber - 1);
                    fActionListEntries.setElementAt(entry, i);
                }
            }
        }
    }

    /**
     * This method sets the vector of action list entries
     * 
     * @param actionListEntries
     */
    public void setActionListCollection(
            Vector<ActionListEntry> actionListEntries) {
        // Stores the given vector itself, not a copy. It is not sorted here, so the
        // order-dependent methods expect it already sorted by button and item.
        fActionListEntries = actionListEntries;
    }

    /**
     * This method uses a comparator to sort the action list. The button numbers
     * are always sequential. The item numbers are then ordered based on the
     * button number.
     */
    private void sortCollection() {
        // Sorts an array copy and then refills the same Vector, so references obtained earlier see
        // the new order. Arrays.sort on objects is stable, so entries with equal button and item
        // keep their relative order.
        Object[] actionListEntryArray = fActionListEntries.toArray();

        Arrays.sort(actionListEntryArray, new ActionListComparator());

        fActionListEntries.removeAllElements();

        for (int i = 0; i < actionListEntryArray.length; i++) {
            fActionListEntries
                    .addElement((ActionListEntry) actionListEntryArray[i]);
        }
    }

    /**
     * This method updates the driver information based on the button number and
     * item number.
     */
    public void updateItem(int buttonNumber, int itemNumber,
            KeyValuePair driverCodes) {
        // Every entry matching both the button and the item gets the new driver codes. No match
        // leaves the list unchanged.
        for (int i = 0; i < fActionListEntries.size(); i++) {
            ActionListEntry entry = fActionListEntries.elementAt(i);

            if (buttonNumber == entry.getButtonNumber()) {
                int entryItemNumber = entry.getItemNumber();

                if (itemNumber == entryItemNumber) {
                    entry.setDriverCodes(driverCodes);
                    fActionListEntries.setElementAt(entry, i);
                }
            }
        }
    }

    /**
     * This method validates that only the last item in the action list of a
     * button is a while held item.
     * 
     * @param buttonNumber
     * 
     * @return <b>true</b> if the while held items are valid otherwise
     *         <b>false</b>.
     */
    public boolean validateWhileHeldItems(int buttonNumber) {
        // Works on a sorted copy, so the check holds even if the stored list is out of order.
        Vector<ActionListEntry> validationEntries = new Vector<ActionListEntry>();

        Enumeration itemList = fActionListEntries.elements();

        while (itemList.hasMoreElements()) {
            ActionListEntry entry = (ActionListEntry) itemList.nextElement();

            if (entry.getButtonNumber() == buttonNumber) {
                validationEntries.addElement(entry);
            }
        }

        // Zero or one entry is always valid.
        if (validationEntries.size() < 2) {
            return true;
        }

        Object[] validationEntryArray = validationEntries.toArray();

        Arrays.sort(validationEntryArray, new ActionListComparator());

        // The last entry in item order may be while held. Any earlier while-held entry fails the
        // check.
        for (int i = 0; i < (validationEntryArray.length - 1); i++) {
            ActionListEntry entry = (ActionListEntry) validationEntryArray[i];

            if (entry.getCustomWhileHeld()) {
                return false;
            }
        }

        return true;
    }
}
/** @} */
