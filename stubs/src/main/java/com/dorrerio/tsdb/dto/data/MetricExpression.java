/*
 * Stand-in for com.dorrerio.tsdb.dto.data.MetricExpression of the outside TSDB library: one
 * expression of a derived metric, JSON {"variable":[...]}.
 */
package com.dorrerio.tsdb.dto.data;

import java.util.List;

public class MetricExpression {

  private List<Variable> variable;

  public List<Variable> getVariable() { return variable; }
}
