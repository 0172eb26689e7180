/*
 * Stand-in for com.dorrerio.tsdb.dto.data.Variable of the outside TSDB library: one variable of
 * an expression, JSON {"gCtx":[{"measure":{...}}, ...]}.
 */
package com.dorrerio.tsdb.dto.data;

public class Variable {

  private GraphCtx[] gCtx;

  public GraphCtx[] getgCtx() { return gCtx; }
}
