/*
 * Stand-in for com.dorrerio.gui.server.external.dto.CheckGraphDataRequestDTO of the outside GUI
 * library: the TSDB check-graph request read from rcaConfig/TsdbRequest.json, JSON
 * {"gTags":{...}, "measure":{mgId, metricId, mg, metric}, "subject":{"tags":[...]}, "testRun", "startTime", "endTime", "token"}.
 */
package com.dorrerio.gui.server.external.dto;

import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.data.Measure;

public class CheckGraphDataRequestDTO {

  private GTagsContext gTags;
  private Measure measure = new Measure();
  private Subject subject = new Subject();
  private int testRun;
  private String startTime;
  private String endTime;
  private String token;

  public void setgTags(GTagsContext gTags) { this.gTags = gTags; }
  public Measure getMeasure() { return measure; }
  public Subject getSubject() { return subject; }
  public void setTestRun(int testRun) { this.testRun = testRun; }
  public void setStartTime(String startTime) { this.startTime = startTime; }
  public void setEndTime(String endTime) { this.endTime = endTime; }
  public void setToken(String token) { this.token = token; }
}
