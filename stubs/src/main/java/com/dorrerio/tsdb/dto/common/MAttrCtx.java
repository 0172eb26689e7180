/*
 * Stand-in for com.dorrerio.tsdb.dto.common.MAttrCtx of the outside TSDB library: one metric
 * attribute of a group, JSON {key, value, mode}.
 */
package com.dorrerio.tsdb.dto.common;

public class MAttrCtx {

  private String key;
  private String value;
  private short mode;
}
