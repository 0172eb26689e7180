/*
 * Carries the inputs for one data fetch: a date range, vector, IP, test run, a GrpGraphName
 * metrics map and a network Proxy, plus an alert interface and hier component that only the longer
 * constructor sets. The nine-argument constructor delegates to the seven-argument one, then adds
 * the last two fields.
 */
package com.dorrerio.autoRca.utility;

import com.dorrerio.autoRca.core.helper.GrpGraphName;

import java.net.Proxy;

/**
 * Holds request inputs exactly as given. No argument is checked or parsed, so dates stay strings
 * and any field may be null.
 */
public class DataFetchParams {
  
  /**
   * Fields are protected so subclasses read them directly. Setters change this instance in place.
   */
  protected String start_date;//Start Date
  protected String end_date;//End Date
  protected String vector;
  protected String ip;//IP Address
  protected String testRun;
  protected GrpGraphName metricsMap;
  protected Proxy proxy;
  /**
   * Starts as the empty string, so the no-argument and seven-argument constructors leave it ""
   * rather than null, while the nine-argument one overwrites it, even with null.
   */
  protected String alertInterface = "";
  protected String hierComponent;

  /**
   * Leaves every field null except alertInterface.
   */
  public DataFetchParams() {
  }

  public DataFetchParams(String start_date, String end_date, String vector, String ip, String testRun,
      GrpGraphName metricsMap, Proxy proxy, String alertInterface, String hierComponent) {
    // The seven-argument constructor and field initializers run first, so the two assignments
    // below replace their results.
    this(start_date, end_date, vector, ip, testRun, metricsMap, proxy);
    this.alertInterface = alertInterface;
    this.hierComponent = hierComponent;
  }

  public DataFetchParams(String start_date, String end_date, String vector, String ip, String testRun,
      GrpGraphName metricsMap, Proxy proxy) {
    super();
    this.start_date = start_date;
    this.end_date = end_date;
    this.vector = vector;
    this.ip = ip;
    this.testRun = testRun;
    // Holds the caller's object by reference, so later changes to it show here.
    this.metricsMap = metricsMap;
    this.proxy = proxy;
  }

  public String getStart_date() {
    return start_date;
  }

  public void setStart_date(String start_date) {
    this.start_date = start_date;
  }

  public String getEnd_date() {
    return end_date;
  }

  public void setEnd_date(String end_date) {
    this.end_date = end_date;
  }

  public String getVector() {
    return vector;
  }

  public void setVector(String vector) {
    this.vector = vector;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getTestRun() {
    return testRun;
  }

  public void setTestRun(String testRun) {
    this.testRun = testRun;
  }

  public GrpGraphName getMetricsMap() {
    return metricsMap;
  }

  public void setMetricsMap(GrpGraphName metricsMap) {
    this.metricsMap = metricsMap;
  }

  public Proxy getProxy() {
    return proxy;
  }

  public void setProxy(Proxy proxy) {
    this.proxy = proxy;
  }

  
 
}
