/*
 * Stand-in for com.ml.OutlierDetector of the outside ML library. Spikes: the values above the
 * upper fence Q3 + k*IQR of the baseline fetched for the metric (k = dUpperFenceSupport); when no
 * baseline can be had, the window itself is the baseline (k = vUpperFenceSupport). A window with
 * a smaller share of data points than dataPercentageAnomalyWindow has no outliers. Flatness: the
 * points of runs of at least nConsecutiveFlatnessCheck values at or above resourceThresholdPct.
 */
package com.ml;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutlierDetector {

  public Outliers findOutliers(String checkGraphApiUrl, String fetchApiUrl, String ip, String groupId, String graphId,
      String groupName, String graphName, String tierPattern, String testRun, String baselineStart, String baselineEnd,
      String aggregationMode, ArrayList<Double> values, ArrayList<Double> baseline, Integer dUpperFenceSupport,
      Integer vUpperFenceSupport, Double dataPercentageAnomalyWindow, boolean applyAggregation, boolean useFetchApi,
      String dateFormat, Proxy proxy, Integer timeoutMillis) {
    return findOutliers(checkGraphApiUrl, fetchApiUrl, ip, groupId, graphId, groupName, graphName, tierPattern, testRun,
        baselineStart, baselineEnd, aggregationMode, values, baseline, dUpperFenceSupport, vUpperFenceSupport,
        dataPercentageAnomalyWindow, applyAggregation, useFetchApi, dateFormat, proxy, timeoutMillis, null, null, null);
  }

  public Outliers findOutliers(String checkGraphApiUrl, String fetchApiUrl, String ip, String groupId, String graphId,
      String groupName, String graphName, String tierPattern, String testRun, String baselineStart, String baselineEnd,
      String aggregationMode, ArrayList<Double> values, ArrayList<Double> baseline, Integer dUpperFenceSupport,
      Integer vUpperFenceSupport, Double dataPercentageAnomalyWindow, boolean applyAggregation, boolean useFetchApi,
      String dateFormat, Proxy proxy, Integer timeoutMillis, String tsdbCheckGraphApiUrl, String alertInterface,
      String hierarchyComponent) {
    long start = System.currentTimeMillis();
    boolean cacheHit = false;
    List<Double> base = baseline;
    if (base == null) {
      String[] request = Baseline.request(checkGraphApiUrl, fetchApiUrl, tsdbCheckGraphApiUrl, alertInterface, useFetchApi,
          ip, groupId, graphId, groupName, graphName, tierPattern, testRun, baselineStart, baselineEnd, hierarchyComponent);
      cacheHit = Baseline.isCached(request);
      base = Baseline.values(request, proxy, timeoutMillis);
    }
    long apiTime = cacheHit ? 0 : System.currentTimeMillis() - start;
    List<Double> data = withData(values);
    double aggregated = applyAggregation && !base.isEmpty() ? base.stream().mapToDouble(Double::doubleValue).average().getAsDouble() : -1;
    double fence = base.isEmpty() ? upperFence(data, vUpperFenceSupport) : upperFence(base, dUpperFenceSupport);
    List<Integer> indices = new ArrayList<>();
    if (!values.isEmpty() && data.size() >= dataPercentageAnomalyWindow * values.size()) {
      for (int i = 0; i < values.size(); i++) {
        if (hasData(values.get(i)) && values.get(i) > fence)
          indices.add(i);
      }
    }
    return new Outliers(indices, aggregated, cacheHit, tierPattern, apiTime);
  }

  public Outliers findOutliers(String checkGraphApiUrl, String fetchApiUrl, String ip, String groupId, String graphId,
      String groupName, String graphName, String tierPattern, String testRun, String baselineStart, String baselineEnd,
      String aggregationMode, ArrayList<Double> values, ArrayList<Double> baseline, Integer dUpperFenceSupport,
      Integer vUpperFenceSupport, Double dataPercentageAnomalyWindow, boolean applyAggregation, boolean useFetchApi,
      String dateFormat, Proxy proxy, Integer timeoutMillis, String tsdbCheckGraphApiUrl, String alertInterface,
      String hierarchyComponent, Double resourceThresholdPct, int nConsecutiveFlatnessCheck) {
    List<Integer> indices = new ArrayList<>();
    int runStart = 0;
    for (int i = 0; i <= values.size(); i++) {
      if (i < values.size() && hasData(values.get(i)) && values.get(i) >= resourceThresholdPct)
        continue;
      if (i - runStart >= nConsecutiveFlatnessCheck) {
        for (int j = runStart; j < i; j++)
          indices.add(j);
      }
      runStart = i + 1;
    }
    return new Outliers(indices, -1, false, tierPattern, 0);
  }

  private static boolean hasData(Double value) {
    return value != null && value != -1 && !value.isNaN();
  }

  private static List<Double> withData(List<Double> values) {
    List<Double> data = new ArrayList<>();
    for (Double v : values) {
      if (hasData(v))
        data.add(v);
    }
    return data;
  }

  /** Q3 + k * (Q3 - Q1), quartiles by linear interpolation; no fence for an empty series. */
  private static double upperFence(List<Double> series, int k) {
    if (series.isEmpty())
      return Double.MAX_VALUE;
    List<Double> sorted = new ArrayList<>(series);
    Collections.sort(sorted);
    double q1 = quantile(sorted, 0.25);
    double q3 = quantile(sorted, 0.75);
    return q3 + k * (q3 - q1);
  }

  private static double quantile(List<Double> sorted, double q) {
    double pos = q * (sorted.size() - 1);
    int lo = (int) Math.floor(pos);
    int hi = (int) Math.ceil(pos);
    return sorted.get(lo) + (pos - lo) * (sorted.get(hi) - sorted.get(lo));
  }
}
