package com.elteria.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two ActionListEntry entries and determines which has significance
 * over the other when sorting: first by button number, then by item number.
 * 
 */
public class ActionListComparator implements Comparator, Serializable {
	/**
	 * This is the version identification for the serialized class
	 */
	private static final long serialVersionUID = -1071829701641460613L;

	@Override
	public int compare(Object obj1, Object obj2) {
		// Orders by button number and then by item number, both ascending. Entries equal in both
		// compare as 0. Objects that are not ActionListEntry throw ClassCastException.
		int result = 0;
		ActionListEntry entry1 = (ActionListEntry) obj1;
		ActionListEntry entry2 = (ActionListEntry) obj2;

		if (entry1.getButtonNumber() > entry2.getButtonNumber()) {
			result = 1;
		} else if (entry1.getButtonNumber() < entry2.getButtonNumber()) {
			result = -1;
		}

		if (result == 0) {
			if (entry1.getItemNumber() > entry2.getItemNumber()) {
				result = 1;
			} else if (entry1.getItemNumber() < entry2.getItemNumber()) {
				result = -1;
			}
		}

		return result;
	}
}
