/*
 * Holds one measure as plain mutable state: group and metric names, the group's id and type, a
 * show-together flag and a list of metric ids; every field can be set, but only mg and metric can
 * be read back.
 */
package com.dorrerio.autoRca.core.helper;

import java.util.List;

/**
 * A measure of a derived metric's expression: metric group and metric, with their ids and types.
 */
public class Measure {

  private String mg;
  private int mgId;
  private List<Integer> metricIds;
  private String metric;
  private int showTogether;
  private String mgType;
  private int mgTypeId;

  public String getMg() {
    return mg;
  }

  public void setMg(String mg) {
    this.mg = mg;
  }

  public void setMgId(int mgId) {
    this.mgId = mgId;
  }

  /**
   * The caller's list is stored itself, not copied, so later changes to it show through here.
   */
  public void setMetricIds(List<Integer> metricIds) {
    this.metricIds = metricIds;
  }

  public String getMetric() {
    return metric;
  }

  public void setMetric(String metric) {
    this.metric = metric;
  }

  public void setShowTogether(int showTogether) {
    this.showTogether = showTogether;
  }

  public void setMgType(String mgType) {
    this.mgType = mgType;
  }

  public void setMgTypeId(int mgTypeId) {
    this.mgTypeId = mgTypeId;
  }
}
