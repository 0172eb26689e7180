/*
 * Stand-in for com.ml.Outliers of the outside ML library: the result of OutlierDetector.findOutliers.
 */
package com.ml;

import java.util.List;

public class Outliers {

  private final List<Integer> indices;
  private final double aggregatedValue;
  private final boolean cacheHit;
  private final String aggregationVector;
  private final long apiTime;

  Outliers(List<Integer> indices, double aggregatedValue, boolean cacheHit, String aggregationVector, long apiTime) {
    this.indices = indices;
    this.aggregatedValue = aggregatedValue;
    this.cacheHit = cacheHit;
    this.aggregationVector = aggregationVector;
    this.apiTime = apiTime;
  }

  /** Ascending positions in the values handed to the detector. */
  public List<Integer> getIndices() { return indices; }
  /** Mean of the baseline when one was fetched and aggregation is on, else -1. */
  public double getAggregatedValue() { return aggregatedValue; }
  public boolean getCacheHit() { return cacheHit; }
  public String getAggregationVector() { return aggregationVector; }
  /** Milliseconds spent fetching the baseline. */
  public long getApiTime() { return apiTime; }
}
