/*
 * Stand-in for com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionReqDTO of the
 * outside TSDB library: the request for the expression of a derived metric.
 */
package com.dorrerio.tsdb.dto.derivedViewExpression;

import com.dorrerio.tsdb.dto.common.Duration;

public class DerivedViewExpressionReqDTO {

  private short opType;
  private Duration duration;
  private Integer tr;
  private String clientId;
  private String appId;
  private String metricGroupId;
  private Short metricId;
  private byte type;
  private String mgName;
  private String metricName;

  public void setOpType(short opType) { this.opType = opType; }
  public void setDuration(Duration duration) { this.duration = duration; }
  public void setTr(Integer tr) { this.tr = tr; }
  public void setClientId(String clientId) { this.clientId = clientId; }
  public void setAppId(String appId) { this.appId = appId; }
  public void setMetricGroupId(String metricGroupId) { this.metricGroupId = metricGroupId; }
  public void setMetricId(Short metricId) { this.metricId = metricId; }
  public void setType(byte type) { this.type = type; }
  public void setMgName(String mgName) { this.mgName = mgName; }
  public void setMetricName(String metricName) { this.metricName = metricName; }
}
