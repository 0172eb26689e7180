/*
 * Stand-in for com.dorrerio.tsdb.dto.common.Duration of the outside TSDB library: a time window,
 * JSON {"st": ms, "et": ms, "preset": "LIVE5", "viewBy": 0}.
 */
package com.dorrerio.tsdb.dto.common;

public class Duration {

  private long st;
  private long et;
  private String preset;
  private int viewBy;
}
