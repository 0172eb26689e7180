/*
 * Stand-in for com.ml.api.MetricThreshold of the outside ML library: the highest value the
 * metric reached in its baseline window (see com.ml.Baseline), or -1 when no baseline can be had.
 */
package com.ml.api;

import com.ml.Baseline;

import java.net.Proxy;
import java.util.Collections;
import java.util.List;

public class MetricThreshold {

  public static MetricAggData MetricThresholdmonitor(String checkGraphApiUrl, String fetchApiUrl, String ip,
      String baselineStart, String baselineEnd, String groupId, String graphId, String groupName, String graphName,
      String tierPattern, String testRun, String aggregationMode, boolean useFetchApi, String dateFormat, Proxy proxy,
      Integer timeoutMillis, String tsdbCheckGraphApiUrl, String alertInterface, String hierarchyComponent, String endDate) {
    List<Double> base = Baseline.values(Baseline.request(checkGraphApiUrl, fetchApiUrl, tsdbCheckGraphApiUrl, alertInterface,
        useFetchApi, ip, groupId, graphId, groupName, graphName, tierPattern, testRun, baselineStart, baselineEnd,
        hierarchyComponent), proxy, timeoutMillis);
    MetricAggData aggData = new MetricAggData();
    if (!base.isEmpty())
      aggData.metricAggregatedValue = Collections.max(base);
    return aggData;
  }
}
