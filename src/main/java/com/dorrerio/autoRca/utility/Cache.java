/*
 * Holds one snapshot of metric samples, as a map from outer string key to inner string key to a
 * list of SampleData, together with the time it was stored. The constructors fix the bound start
 * and end times, which have no setters. The map and the entry time can be replaced later, and the
 * API hit time can be recorded separately.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cache class is used to store the metric data with entry timeStamp
 * and bounds of start & end time
 */

public class Cache {
  /**
   * The map is stored by reference, so changes the caller makes to it later show through
   * getMetricData.
   */
  private HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData;
  private long entryTimeStamp;
  /**
   * Stays 0 until setApiHitTime is called, because neither constructor sets it.
   */
  private long apiHitTime = 0;
  private long boundStartTime;
  private long boundEndTime;
  
  /**
   * Leaves both bounds at 0, and since they have no setters they stay 0 for this instance.
   */
  public Cache(HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData, long entryTimeStamp) {
    this.metricData = metricData;
    this.entryTimeStamp = entryTimeStamp;
  }
  
  public Cache(HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData, long entryTimeStamp, long boundStartTime, long boundEndTime) {
    this.metricData = metricData;
    this.entryTimeStamp = entryTimeStamp;
    this.boundStartTime = boundStartTime;
    this.boundEndTime = boundEndTime;
  }

  public HashMap<String, HashMap<String, ArrayList<SampleData>>> getMetricData() {
    return metricData;
  }

  public void setMetricData(HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData) {
    this.metricData = metricData;
  }

  public long getEntryTimeStamp() {
    return entryTimeStamp;
  }

  public void setEntryTimeStamp(long entryTimeStamp) {
    this.entryTimeStamp = entryTimeStamp;
  }

  public long getApiHitTime() {
    return apiHitTime;
  }
  
  public long getBoundStartTime() {
    return boundStartTime;
  }
  
  public long getBoundEndTime() {
    return boundEndTime;
  }

  public void setApiHitTime(long apiHitTime) {
    this.apiHitTime = apiHitTime;
  }
}
