/*
 * Serializable holder of public fields with no methods, so callers fill and read each field
 * directly.
 */
package com.elteria.parse;

import java.io.Serializable;
import java.util.Vector;

public class GrammarType implements Serializable {
  private static final long serialVersionUID = 1212882044828921259L;
  public String         textKey;
  public int            subscriptValues;
  /**
   * Raw Vector, so element types go unchecked.
   */
  public Vector         subscriptValuesArray;
  public int            expectType;
  public boolean        isMandatory;
  public int            numArgs;
  public int[][]        minMaxArray;
  public Vector         flagList;
}
