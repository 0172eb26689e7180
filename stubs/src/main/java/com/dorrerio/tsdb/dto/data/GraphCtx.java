/*
 * Stand-in for the graph context element of com.dorrerio.tsdb.dto.data.Variable of the outside
 * TSDB library, JSON {"measure":{...}}.
 */
package com.dorrerio.tsdb.dto.data;

public class GraphCtx {

  private Measure measure;

  public Measure getMeasure() { return measure; }
}
