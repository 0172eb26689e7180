/*
 * Stand-in for db.schema.Incident of the outside persistence library: one stored incident (a row of
 * the incidents table), Gson-serialisable. Times are strings in db.Constants.dateFormat. An incident
 * whose RCA never completed reads "Aborted"; ipRcaMap maps a root tier to its GBS incident ids.
 */
package db.schema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Incident {

  private String id, status, source = "", startTime, endTime, rootCause = "", probableRootCause = "", server, tier,
      allProbableRootCauses = "", version, graph, ip, rcastatus = "Aborted";
  private int anomalous, alertCount;
  private List<String> systemGeneratedRoots;
  private HashMap<String, HashSet<String>> ipRcaMap = new HashMap<>();

  public Incident() {
  }

  public Incident(String id, String status, String source, String startTime, String endTime, String rootCause,
      String probableRootCause, String server, String tier, String allProbableRootCauses, int anomalous, int alertCount,
      String version, String graph, String ip) {
    this.id = id;
    this.status = status;
    this.source = source;
    this.startTime = startTime;
    this.endTime = endTime;
    this.rootCause = rootCause;
    this.probableRootCause = probableRootCause;
    this.server = server;
    this.tier = tier;
    this.allProbableRootCauses = allProbableRootCauses;
    this.anomalous = anomalous;
    this.alertCount = alertCount;
    this.version = version;
    this.graph = graph;
    this.ip = ip;
  }

  public Incident(String id, String status, String source, String startTime, String endTime, String rootCause,
      String probableRootCause, String server, String tier, String allProbableRootCauses, int anomalous, int alertCount,
      String version, String graph, String ip, List<String> systemGeneratedRoots) {
    this(id, status, source, startTime, endTime, rootCause, probableRootCause, server, tier, allProbableRootCauses,
        anomalous, alertCount, version, graph, ip);
    this.systemGeneratedRoots = systemGeneratedRoots;
  }

  public String getId() { return id; }
  public String getStatus() { return status; }
  public String getSource() { return source; }
  public String getStartTime() { return startTime; }
  public String getEndTime() { return endTime; }
  public String getRootCause() { return rootCause; }
  public String getRoot() { return rootCause; }
  public String getProbableRootCause() { return probableRootCause; }
  public String getServer() { return server; }
  public String getTier() { return tier; }
  public String getAllProbableRootCauses() { return allProbableRootCauses; }
  public int getAnomalous() { return anomalous; }
  public int getAlertCount() { return alertCount; }
  public String getVersion() { return version; }
  public String getGraph() { return graph; }
  public String getIp() { return ip; }
  public String getRcastatus() { return rcastatus; }
  public List<String> getSystemGeneratedRoots() { return systemGeneratedRoots; }
  public HashMap<String, HashSet<String>> getIpRcaMap() { return ipRcaMap; }

  public void setId(String id) { this.id = id; }
  public void setStatus(String status) { this.status = status; }
  public void setSource(String source) { this.source = source; }
  public void setStartTime(String startTime) { this.startTime = startTime; }
  public void setEndTime(String endTime) { this.endTime = endTime; }
  public void setRootCause(String rootCause) { this.rootCause = rootCause; }
  public void setProbableRootCause(String probableRootCause) { this.probableRootCause = probableRootCause; }
  public void setServer(String server) { this.server = server; }
  public void setTier(String tier) { this.tier = tier; }
  public void setAllProbableRootCauses(String allProbableRootCauses) { this.allProbableRootCauses = allProbableRootCauses; }
  public void setAnomalous(int anomalous) { this.anomalous = anomalous; }
  public void setAlertCount(int alertCount) { this.alertCount = alertCount; }
  public void setVersion(String version) { this.version = version; }
  public void setGraph(String graph) { this.graph = graph; }
  public void setIp(String ip) { this.ip = ip; }
  public void setRcastatus(String rcastatus) { this.rcastatus = rcastatus; }
  public void setSystemGeneratedRoots(List<String> systemGeneratedRoots) { this.systemGeneratedRoots = systemGeneratedRoots; }
  public void setIpRcaMap(HashMap<String, HashSet<String>> ipRcaMap) { this.ipRcaMap = ipRcaMap; }

  @Override
  public String toString() {
    return "Incident[" + id + ", " + status + ", anomalous " + anomalous + ", root " + rootCause + ", " + rcastatus + "]";
  }
}
