/*
 * Stand-in for com.dorrerio.tsdb.dto.common.SubjectTags of the outside TSDB library: one level of
 * a subject, JSON {key, value, mode}; mode 1 asks for the value as it is, 2 for all values.
 */
package com.dorrerio.tsdb.dto.common;

public class SubjectTags {

  private String key;
  private String value;
  private short mode;

  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public void setMode(short mode) { this.mode = mode; }

  @Override
  public String toString() {
    return key + "=" + value + "(" + mode + ")";
  }
}
