/*
 * Stand-in for com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionResDTO of the
 * outside TSDB library: the expressions of a derived metric, JSON {"metricExpression":[...]}.
 */
package com.dorrerio.tsdb.dto.derivedViewExpression;

import com.dorrerio.tsdb.dto.data.MetricExpression;

import java.util.List;

public class DerivedViewExpressionResDTO {

  private List<MetricExpression> metricExpression;

  public List<MetricExpression> getMetricExpression() { return metricExpression; }
}
