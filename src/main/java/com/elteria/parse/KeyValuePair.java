/*
 * Serializable pair of a public String key and an untyped value.
 */
package com.elteria.parse;

import java.io.Serializable;

public class KeyValuePair implements Serializable {
  private static final long serialVersionUID = 7613214733613462134L;
  public String key;
  public Object value;
}
