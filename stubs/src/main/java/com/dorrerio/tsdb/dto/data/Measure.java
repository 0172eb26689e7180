/*
 * Stand-in for the measure of the outside TSDB library: a metric group and metric, JSON
 * {"mg": "Group", "mgId": 10, "metricId": 3, "metric": "Metric", "mgType": ..., "mgTypeId": ...}.
 */
package com.dorrerio.tsdb.dto.data;

public class Measure {

  private String mg;
  private int mgId;
  private int metricId;
  private String metric;
  private String mgType;
  private int mgTypeId;

  public String getMg() { return mg; }
  public void setMg(String mg) { this.mg = mg; }
  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
  public int getMetricId() { return metricId; }
  public void setMetricId(int metricId) { this.metricId = metricId; }
  public String getMetric() { return metric; }
  public void setMetric(String metric) { this.metric = metric; }
  public String getMgType() { return mgType; }
  public int getMgTypeId() { return mgTypeId; }
}
