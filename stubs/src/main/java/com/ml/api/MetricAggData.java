/*
 * Stand-in for com.ml.api.MetricAggData of the outside ML library: the baseline level of a
 * metric, -1 when unknown.
 */
package com.ml.api;

public class MetricAggData {

  double metricAggregatedValue = -1;

  public double getMetricAggregatedValue() { return metricAggregatedValue; }
}
