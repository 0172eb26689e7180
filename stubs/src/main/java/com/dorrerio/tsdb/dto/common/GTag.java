/*
 * Stand-in for com.dorrerio.tsdb.dto.common.GTag of the outside TSDB library: one global tag,
 * JSON {key, value, mode}.
 */
package com.dorrerio.tsdb.dto.common;

public class GTag {

  private String key;
  private String value;
  private short mode;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public short getMode() { return mode; }
  public void setMode(short mode) { this.mode = mode; }
}
