/*
 * Serializable holder with no methods, carrying GrammarType's fields plus three more:
 * isRoomSpecific, keepDuringReload and defaultValue.
 */
package com.elteria.parse;

import java.io.Serializable;
import java.util.Vector;

public class LexGrammarType implements Serializable {
  private static final long serialVersionUID = -6351891867094354975L;
  public String         textKey;
  public int            subscriptValues;
  public Vector         subscriptValuesArray;
  public int            expectType;
  public boolean        isMandatory;
  public boolean        isRoomSpecific;
  public boolean        keepDuringReload;
  public Object         defaultValue;
  public int            numArgs;
  public int[][]        minMaxArray;
  public Vector         flagList;

  /**
   * Leaves every field at its Java default: null, zero or false.
   */
  public LexGrammarType() {
  }

}
