/*
 * Serializable pair of a public int type and String value, with no methods.
 */
package com.elteria.parse;

import java.io.Serializable;

public class TypeValueClass implements Serializable {
  private static final long serialVersionUID = 5141696828415624198L;
  public int      type;
  public String   value;
}
