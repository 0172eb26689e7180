package com.dorrerio.autoRca.core.helper;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.NodeGraphVal;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.Incident;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared steps of the RCA jobs: alerts to and from the database, the per-incident metric cache,
 * spike and flatness checks on a series, and vector patterns of aggregated instances.
 */
public class Helper {

  private static final Logger logger = LogManager.getLogger(Helper.class);

  /**
   * Parses rcaConfig/AggregatedInstances.conf, a JSON object keyed by metric group name, e.g.
   * {"Business Transactions": {"AggregatedInstance": ".*", "AggregatedTransaction": "Overall.*"}}.
   * An empty file gives an empty map.
   */
  public static HashMap<String, HashMap<String, String>> aggregatedinstanceFileParser(String fileContent) {
    HashMap<String, HashMap<String, String>> aggregated = new Gson().fromJson(fileContent,
        new TypeToken<HashMap<String, HashMap<String, String>>>() {}.getType());
    return aggregated == null ? new HashMap<>() : aggregated;
  }

  /**
   * The stored alerts of an incident ordered by time; a tier incident ("T…") by its tier incident
   * id. The server is the vector's second level. Null when a stored time cannot be read.
   */
  public static ArrayList<Alert_Data> getAlertforIncidentID(String incidentId) {
    ArrayList<Alert_Data> alerts = new ArrayList<>();
    try {
      for (Alert alert : incidentId.startsWith("T") ? ExecuteQuery.getAlertsByTierIncidentId(incidentId) : ExecuteQuery.getAlertsByIncidentId(incidentId)) {
        String[] vector = alert.getServer().split(">");
        Alert_Data alertData = new Alert_Data(alert.getId(), alert.getAlertType(), Integer.valueOf(alert.getSeverity()), alert.getStatus(),
            TimeMorpher.dateToMillis(alert.getAlertTime(), Constants.psqlInputFormat), alert.getAlertMessage(), alert.getTier(), alert.getServer(),
            vector.length > 1 ? vector[1] : alert.getServer(), alert.getAlertValue(), alert.getThreshold(), name(alert.getGroup()), name(alert.getGraph()),
            alert.getgTags(), alert.getGroup(), alert.getGraph(), Integer.valueOf(alert.getpSev()), alert.getRuleName(), alert.getIncidentId(),
            alert.getTierIncidentId(), String.valueOf(alert.getAnomalous()), alert.getIp());
        alertData.rcaFlag = alert.getRcaFlag();
        alertData.report = alert.getReport();
        alerts.add(alertData);
      }
    } catch (ParseException e) {
      logger.error("Alerts of {} not read: {}", incidentId, e.getMessage());
      return null;
    }
    Collections.sort(alerts);
    return alerts;
  }

  /** The name of a "name_id" group or graph. */
  private static String name(String nameId) {
    return nameId.substring(0, nameId.lastIndexOf("_"));
  }

  public static ArrayList<Alert> converttoDbAlerts(ArrayList<Alert_Data> alerts) {
    ArrayList<Alert> alertList = new ArrayList<Alert>();
    for (Alert_Data alert_data : alerts) {
      Alert alert = new Alert(alert_data.aId, alert_data.Alert_Type,
          alert_data.Status, alert_data.Tier,
          alert_data.vName, alert_data.getGroId(),
          alert_data.getGraId(), alert_data.Severity.toString(), 
          alert_data.pSev.toString(),
          TimeMorpher.millisToDate(alert_data.Alert_time.longValue(), Constants.psqlInputFormat),
          alert_data.incidentId, alert_data.Alert_Value, alert_data.Threshold,
          alert_data.Alert_Message, alert_data.tierIncidentId,alert_data.rName,alert_data.Ip,Constants.rcaVersion,
          Integer.parseInt(alert_data.anomalous),alert_data.rcaFlag, alert_data.report);
      alert.setgTags(alert_data.gTags);
      alertList.add(alert);
    }
    return alertList;
  }

  /**
   * A copy of the constants by serialization; static fields stay shared and the proxy, which
   * cannot be serialized, is shared too.
   */
  public static Object deepCopyv1(Constants constants) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(constants);
      Constants copy = (Constants) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      copy.systemProxy = constants.systemProxy;
      return copy;
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("Constants not copied", e);
    }
  }

  /** Drops the metric caches made longer ago than the interval (milliseconds). */
  public static void CheckOldEntriesinCache(double cacheRefreshtimeInterval) {
    MetricCache.dataCache.entrySet().removeIf(entry -> System.currentTimeMillis() - entry.getValue().getEntryTimeStamp() > cacheRefreshtimeInterval);
  }

  /** Takes the incident's metric cache out of MetricCache.dataCache: {incidentId: metric data}, empty when none. */
  public static HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> writetoCache(String incidentId) {
    HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData = new HashMap<>();
    Cache cache = MetricCache.dataCache.remove(incidentId);
    if (cache != null)
      metricData.put(incidentId, cache.getMetricData());
    return metricData;
  }

  /** As writetoCache(incidentId), and keeps the data as JSON in incidentDataDir/incidentId.json. */
  public static HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> writetoCache(String incidentId, String incidentDataDir) {
    HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData = writetoCache(incidentId);
    File file = new File(incidentDataDir, incidentId + ".json");
    file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file)) {
      new Gson().toJson(metricData, out);
    } catch (IOException e) {
      logger.error("Metric data of {} not written: {}", incidentId, e.getMessage());
    }
    return metricData;
  }

  /** The number of series in an incident's metric data; 0 for none. */
  public static int getMetricCount(HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData) {
    int count = 0;
    if (metricData != null)
      for (HashMap<String, ArrayList<SampleData>> vectors : metricData.values())
        count += vectors.size();
    return count;
  }

  public static void dumpRcaStats(String incidentId, String startTime, long rcaDuration, int metricCount) {
    logger.info("RCA stats: incident {} | start {} | duration {} ms | series {}", incidentId, startTime, rcaDuration, metricCount);
  }

  /** The distinct root causes of the anomalous child server incidents of a tier incident, ", "-joined. */
  public static String getRootcause(ArrayList<Incident> childIncidents, String integrationTierprefix) {
    LinkedHashSet<String> roots = new LinkedHashSet<>();
    for (Incident child : childIncidents)
      if (child.getAnomalous() == 1 && child.getRootCause() != null && !child.getRootCause().isEmpty())
        roots.addAll(Arrays.asList(child.getRootCause().split(", ")));
    return String.join(", ", roots);
  }

  /** After a re-run of the child server incident "S<n><tierIncidentId>", sets its tier incident's root cause anew. */
  public static void getRootcause(String processIncidentId, Incident incidentdb, String integrationTierprefix) {
    Incident tierIncident = ExecuteQuery.getIncident(processIncidentId.substring(processIncidentId.indexOf("T")));
    if (tierIncident == null)
      return;
    tierIncident.setRootCause(getRootcause(ExecuteQuery.getServersOfTierIncident(tierIncident.getId()), integrationTierprefix));
    ExecuteQuery.updateIncidents(tierIncident);
  }

  /**
   * The vector with each level after the tier that matches its group's AggregatedInstance or
   * AggregatedTransaction pattern (".*" meaning none) replaced by ".*"; a concrete vector comes
   * back unchanged.
   */
  public static String getTransactionPattern(String vector, String grpGraphName, ConcurrentHashMap<String, HashMap<String, String>> aggregatedInstances) {
    HashMap<String, String> aggregated = aggregatedInstances.get(grpGraphName.split(":")[0]);
    if (aggregated == null)
      return vector;
    String[] levels = vector.split(">");
    for (int i = 1; i < levels.length; i++)
      for (String pattern : aggregated.values())
        if (!pattern.equals(".*") && levels[i].matches(pattern))
          levels[i] = ".*";
    return String.join(">", levels);
  }

  /** getTransactionPattern for a metric given by name ("group:graph") or id ("grpId_graphId"). */
  public static String getVectorPattern(String vector, String metNameOrId, ConcurrentHashMap<String, HashMap<String, String>> aggregatedInstances) {
    return getTransactionPattern(vector, metNameOrId.contains(":") ? metNameOrId : Constants.idToname.getOrDefault(metNameOrId, metNameOrId), aggregatedInstances);
  }

  /** The tier without its colour (one of tierColors it contains) and the colour, "#@#"-joined; "tier#@#" for none. */
  public static String removeColortier(String tier, Set<String> tierColors) {
    for (String color : tierColors)
      if (tier.contains(color))
        return tier.replace(color, "") + "#@#" + color;
    return tier + "#@#";
  }

  /** Index in data of the spike nearest before refftime, or -1. */
  public static int getNearestAnomalyIndex(ArrayList<SampleData> data, long refftime, String grpGraph, String vector, String ip, long cutOffTime, Constants constants) {
    return new Nearest().getnearestAnomaly(data, grpGraph, vector, TimeMorpher.millisToDate(refftime, Constants.INPUTFORMAT), ip, constants, refftime, cutOffTime);
  }

  public static int getNearestAnomalyIndex(ArrayList<SampleData> data, long refftime, String grpGraph, String vector, String ip, long cutOffTime, Constants constants,
      LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) {
    return new Nearest().getnearestAnomaly(data, grpGraph, vector, TimeMorpher.millisToDate(refftime, Constants.INPUTFORMAT), ip, constants, refftime, cutOffTime, grpGrphIdVecGraphVal, affectedNode);
  }

  /** Index in data where a flat run at the resource threshold starts near refftime, or -1. */
  public static int checkFlattness(ArrayList<SampleData> data, long refftime, String grpGraph, String vector, String ip, long cutOffTime, Constants constants) {
    int index = new Nearest().getFlatness(data, grpGraph, vector, TimeMorpher.millisToDate(refftime, Constants.INPUTFORMAT), ip, constants, refftime, cutOffTime);
    if (index == -1)
      return -1;
    // getFlatness counts in the points of its window around refftime (to the second)
    long time = refftime / 1000 * 1000;
    ArrayList<SampleData> window = new ArrayList<>();
    for (SampleData sample : data)
      if (sample.getTimeStampMillis() >= (long) (time - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0) && sample.getTimeStampMillis() <= (long) (time + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0))
        window.add(sample);
    return data.indexOf(window.get(index));
  }

  public static PeakMetric checkAnomaly(String metName, String vector, long timeStamp, String ip, Constants constants) {
    return checkAnomaly(metName, vector, timeStamp, ip, constants, 0, 0);
  }

  public static PeakMetric checkAnomaly(String metName, String vector, long timeStamp, String ip, Constants constants, int polarity, int resource) {
    return checkAnomaly(metName, vector, timeStamp, ip, constants, polarity, resource, null, null);
  }

  /**
   * The spike of the metric's vector nearest before timeStamp, or for a resource metric (polarity
   * 3, resource 1) without one the start of a flat run; null when neither is found.
   */
  public static PeakMetric checkAnomaly(String metName, String vector, long timeStamp, String ip, Constants constants, int polarity, int resource,
      LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) {
    logger.debug("metName: {}",metName);
    ArrayList<SampleData> dataList;
    String grpGraphId;
    try {
      dataList = MetricCache.getData(metName, Constants.nameToid.get(metName), vector,
          TimeMorpher.millisToDate(timeStamp - (Constants.backwardSkipTimeInminutes * 60.0 * 1000.0) , Constants.INPUTFORMAT),
          TimeMorpher.millisToDate(timeStamp + (Constants.forwardSkipTimeInminutes * 60.0 * 1000.0) , Constants.INPUTFORMAT),
          constants.TestRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface);
      grpGraphId = Constants.nameToid.get(metName);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    int index = -1;
    /*
     * Getting cutoff time of previous nearest minute from current time
     */
    long cutOffTime = -1;
    if (constants.tWinNrstmin != -1) {
      cutOffTime = timeStamp - (constants.tWinNrstmin * 60 * 1000);
    }
    if (!dataList.isEmpty()) {
      // An empty series or an index of -1 means no anomaly. The cut-off follows the same
      // rule as in rca.
      index = grpGrphIdVecGraphVal == null ? getNearestAnomalyIndex(dataList, timeStamp, grpGraphId, vector, ip, cutOffTime, constants)
          : getNearestAnomalyIndex(dataList, timeStamp, grpGraphId, vector, ip, cutOffTime, constants, grpGrphIdVecGraphVal, affectedNode);
      if (index == -1 && polarity == 3 && resource == 1)
        index = checkFlattness(dataList, timeStamp, grpGraphId, vector, ip, cutOffTime, constants);
    }
    if (index != -1)
      return new PeakMetric(grpGraphId, metName, vector, dataList.get(index));
    else
      return null;
  }

  /** The transactions of a series: the sum of its sample counts. */
  public static double getTxncount(ArrayList<SampleData> data) {
    double count = 0;
    for (SampleData sample : data)
      count += sample.getCount();
    return count;
  }

  /**
   * The vectors of the alert's metric under its vector (pattern) with a spike nearest before
   * alertTime, heaviest first as BackCorrelations.getTopNmetrics ranks them.
   */
  public static LinkedHashMap<String, PeakMetric> topNimpactedtransactions(Alert_Data alert, long alertTime, Constants constants) {
    String ip = alert.getIp().split("##")[0];
    ArrayList<PeakMetric> anomalies = new ArrayList<>();
    for (Map.Entry<String, ArrayList<SampleData>> vector : MetricCache.getmetricData(alert.getGrpGraphName(), alert.getId(), alert.vName,
        TimeMorpher.millisToDate(alertTime - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT),
        TimeMorpher.millisToDate(alertTime + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), constants.TestRun, ip,
        Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface).entrySet()) {
      int index = getNearestAnomalyIndex(vector.getValue(), alertTime, alert.getId(), vector.getKey(), ip, -1, constants);
      if (index != -1)
        anomalies.add(new PeakMetric(alert.getId(), alert.getGrpGraphName(), vector.getKey(), vector.getValue().get(index)));
    }
    LinkedHashMap<String, PeakMetric> top = new LinkedHashMap<>();
    for (PeakMetric peak : BackCorrelations.getTopNmetrics(anomalies, ip, alertTime))
      top.put(peak.vector, peak);
    return top;
  }
}
