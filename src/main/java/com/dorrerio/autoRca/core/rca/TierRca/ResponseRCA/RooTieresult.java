package com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One checked tier/transaction (TR, TXN) or, in rootServers, one server under it: the vector,
 * "value,date[,refftime]" of its anomaly (empty if none), the anomaly index (-1 if none) and the
 * reference time. A server result carries its child incident id and the alert it was found for.
 */
public class RooTieresult {

  private String TR;
  private String TXN;
  private String vector;
  private String alertVal;
  private int anomalyIndex;
  private String refftime;
  private String incidentId;
  private String alertId;
  private HashMap<String, HashSet<String>> ipRcaMap;
  public ArrayList<RooTieresult> rootServers = new ArrayList<>();

  public RooTieresult(String TR, String TXN, String vector, String alertVal, int anomalyIndex, String refftime) {
    this.TR = TR;
    this.TXN = TXN;
    this.vector = vector;
    this.alertVal = alertVal;
    this.anomalyIndex = anomalyIndex;
    this.refftime = refftime;
  }

  public RooTieresult(String TR, String TXN, String vector, String alertVal, int anomalyIndex, String incidentId, String refftime, String alertId) {
    this(TR, TXN, vector, alertVal, anomalyIndex, refftime);
    this.incidentId = incidentId;
    this.alertId = alertId;
  }

  public String getTR() {
    return TR;
  }

  public String getTXN() {
    return TXN;
  }

  public String getVector() {
    return vector;
  }

  public String getAlertVal() {
    return alertVal;
  }

  public int getAnomalyIndex() {
    return anomalyIndex;
  }

  public String getRefftime() {
    return refftime;
  }

  public String getIncidentId() {
    return incidentId;
  }

  public String getAlertId() {
    return alertId;
  }

  public ArrayList<RooTieresult> getRootServers() {
    return rootServers;
  }

  public void setIpRcaMap(HashMap<String, HashSet<String>> ipRcaMap) {
    this.ipRcaMap = ipRcaMap;
  }

  @Override
  public String toString() {
    return TR + "#@#" + TXN + "|" + vector + "|" + alertVal + "|" + anomalyIndex + "|" + refftime + "|" + incidentId + "|" + rootServers;
  }
}
