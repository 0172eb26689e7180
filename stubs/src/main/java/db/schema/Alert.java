/*
 * Stand-in for db.schema.Alert of the outside persistence library: one stored alert occurrence
 * (a row of the alerts table), Gson-serialisable. Times are strings in db.Constants.dateFormat.
 */
package db.schema;

public class Alert {

  private final String id, alertType, status, tier, server, group, graph, severity, pSev, alertTime, incidentId,
      alertValue, threshold, alertMessage, tierIncidentId, ruleName, ip, version, report;
  private final int anomalous, rcaFlag;
  private String gTags;

  public Alert(String id, String alertType, String status, String tier, String server, String group, String graph,
      String severity, String pSev, String alertTime, String incidentId, String alertValue, String threshold,
      String alertMessage, String tierIncidentId, String ruleName, String ip, String version, int anomalous, int rcaFlag) {
    this(id, alertType, status, tier, server, group, graph, severity, pSev, alertTime, incidentId, alertValue, threshold,
        alertMessage, tierIncidentId, ruleName, ip, version, anomalous, rcaFlag, null);
  }

  public Alert(String id, String alertType, String status, String tier, String server, String group, String graph,
      String severity, String pSev, String alertTime, String incidentId, String alertValue, String threshold,
      String alertMessage, String tierIncidentId, String ruleName, String ip, String version, int anomalous, int rcaFlag,
      String report) {
    this.id = id;
    this.alertType = alertType;
    this.status = status;
    this.tier = tier;
    this.server = server;
    this.group = group;
    this.graph = graph;
    this.severity = severity;
    this.pSev = pSev;
    this.alertTime = alertTime;
    this.incidentId = incidentId;
    this.alertValue = alertValue;
    this.threshold = threshold;
    this.alertMessage = alertMessage;
    this.tierIncidentId = tierIncidentId;
    this.ruleName = ruleName;
    this.ip = ip;
    this.version = version;
    this.anomalous = anomalous;
    this.rcaFlag = rcaFlag;
    this.report = report;
  }

  public String getId() { return id; }
  public String getAlertType() { return alertType; }
  public String getStatus() { return status; }
  public String getTier() { return tier; }
  public String getServer() { return server; }
  public String getGroup() { return group; }
  public String getGraph() { return graph; }
  public String getSeverity() { return severity; }
  public String getpSev() { return pSev; }
  public String getAlertTime() { return alertTime; }
  public String getIncidentId() { return incidentId; }
  public String getAlertValue() { return alertValue; }
  public String getThreshold() { return threshold; }
  public String getAlertMessage() { return alertMessage; }
  public String getTierIncidentId() { return tierIncidentId; }
  public String getRuleName() { return ruleName; }
  public String getIp() { return ip; }
  public String getVersion() { return version; }
  public int getAnomalous() { return anomalous; }
  public int getRcaFlag() { return rcaFlag; }
  public String getReport() { return report; }
  /** "k=v,k=v" tags of the alert's subject; null leaves stored tags unchanged on upsert. */
  public String getgTags() { return gTags; }
  public void setgTags(String gTags) { this.gTags = gTags; }
}
