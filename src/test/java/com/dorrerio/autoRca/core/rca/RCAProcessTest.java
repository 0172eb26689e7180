package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import Cav.ML.Utility.Utils;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.Incident;
import db.schema.MetricInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

/** Server RCA of incidents of the stand-in's scenario, stored as the alert intake stores them. */
public class RCAProcessTest {

  public static final String IP = "127.0.0.1:18443";
  public static final Constants constants = new Constants();
  /** The first minute of the /checkout response-time spike on Web>web1 (the CPU spike began 4 minutes earlier). */
  public static long spike;

  @BeforeAll
  public static void setUp() throws Exception {
    MonitoringServer.start(18443);
    constants.init("config/", IP);
    spike = MonitoringServer.startMillis() - 10 * 60000;
    ExecuteQuery.writeMetricInfo(new ArrayList<>(List.of(new MetricInfo("10001", "System Stats", "1", "CPU Utilization", IP),
        new MetricInfo("10002", "Business Transactions", "2", "Calls Per Sec", IP))));
    sql("INSERT INTO back_correlations VALUES ('10002_1', '10001_1', 90, 0, 0), ('10002_1', '10002_2', 80, 0, 0) ON CONFLICT DO NOTHING");
  }

  public static void sql(String statement, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(db.Constants.url(), db.Constants.dbUserName, db.Constants.dbPassWord);
        PreparedStatement ps = c.prepareStatement(statement)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** The not-found count of a causer and effect in the correlation weights, 0 without a row. */
  static int notFound(String causerId, String effectId) throws Exception {
    try (Connection c = DriverManager.getConnection(db.Constants.url(), db.Constants.dbUserName, db.Constants.dbPassWord);
        PreparedStatement ps = c.prepareStatement("SELECT not_found FROM correlation_weights WHERE causer_id = ? AND effect_id = ?")) {
      ps.setString(1, causerId);
      ps.setString(2, effectId);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getInt(1) : 0;
      }
    }
  }

  /** Holds the incident's alert rows until the returned connection closes: an RCA of the incident waits in its upsertAlerts. */
  public static Connection lockAlerts(String incidentId) throws Exception {
    Connection c = DriverManager.getConnection(db.Constants.url(), db.Constants.dbUserName, db.Constants.dbPassWord);
    c.setAutoCommit(false);
    try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM alerts WHERE incident_id = ? FOR UPDATE")) {
      ps.setString(1, incidentId);
      ps.executeQuery().close();
    }
    return c;
  }

  /** The RCAs waiting in upsertAlerts, once at least one does (10 s at most). */
  public static long waitingRcas() throws InterruptedException {
    long n = 0;
    for (long end = System.currentTimeMillis() + 10000; n == 0 && System.currentTimeMillis() < end; Thread.sleep(100))
      n = Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("upsertAlerts"))
          && Arrays.stream(s).anyMatch(f -> f.getClassName().equals(RCAProcess.class.getName()))).count();
    return n;
  }

  /** Stores a started alert of the incident at the spike, as the intake does, and reads the incident back as RCAProcessStack does. */
  public static ArrayList<Alert_Data> storeAlert(String incidentId, String group, String graph, String vector, String value, String message) {
    ArrayList<Alert_Data> alerts = new ArrayList<>();
    alerts.add(new Alert_Data(incidentId + "-" + graph, "Capacity", 2, "Started", spike, message, vector.split(">")[0], vector, vector.split(">")[1],
        value, "500", null, null, null, group, graph, 2, "rule", incidentId, "", "0", IP + "##1001"));
    ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alerts));
    return Helper.getAlertforIncidentID(incidentId);
  }

  /** CPU is the root of the response-time incident; Calls Per Sec, a stored causer with no spike, has its miss counted. */
  @Test
  void serverRcaNamesTheCpuSpikeAsRootOfTheResponseTimeIncident() throws Exception {
    int before = notFound("10002_2", "10002_1");
    String id = "RP" + System.currentTimeMillis();
    new RCAProcess(storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high"),
        -1, id, constants).run();

    Incident incident = ExecuteQuery.getIncident(id);
    assertEquals("System Stats:CPU Utilization", incident.getRootCause());
    assertEquals(1, incident.getAnomalous());
    assertEquals("ServerLevel", incident.getStatus());
    assertTrue(notFound("10002_2", "10002_1") > before);
  }

  /** A back-correlation API that does not answer leaves the causers to the classifications, as when none are stored. */
  @Test
  void unansweredBackCorrelationLookupFallsBackToClassifications() {
    Constants c = (Constants) Helper.deepCopyv1(constants);
    c.USEAPI = true;
    c.BackCorrAPI = "https://127.0.0.1:1/backcorr?metric=<GroupGraphIdVal>";
    String id = "RPB" + System.currentTimeMillis();
    new RCAProcess(storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high"), -1, id, c).run();

    assertEquals("System Stats:CPU Utilization", ExecuteQuery.getIncident(id).getRootCause());
  }

  /** A run that ends while another is under way leaves the metric lookup maps loaded for it. */
  @Test
  void lookupMapsStayLoadedWhileAnotherRcaIsUnderWay() throws Exception {
    String held = "RPH" + System.currentTimeMillis(), other = "RPO" + System.currentTimeMillis();
    Thread first = new Thread(new RCAProcess(storeAlert(held, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900",
        "Response time high"), -1, held, constants));
    try (Connection lock = lockAlerts(held)) {
      first.start();
      assertEquals(1, waitingRcas());
      new RCAProcess(storeAlert(other, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high"),
          -1, other, constants).run();

      assertFalse(Constants.idToname.isEmpty());
      assertFalse(Constants.nameToid.isEmpty());
    }
    first.join(60000);
    assertEquals("System Stats:CPU Utilization", ExecuteQuery.getIncident(held).getRootCause());
  }

  /** CPU's causers come from the stand-in's back-correlations (USEAPI): by classification CPU causes itself and is no root. */
  @Test
  void prunedRootsAreStoredAsTheSystemGeneratedRoots() {
    Constants c = (Constants) Helper.deepCopyv1(constants);
    c.prunRoots = true;
    c.USEAPI = true;
    String id = "RPP" + System.currentTimeMillis();
    new RCAProcess(storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high"), -1, id, c).run();

    assertEquals(List.of("System Stats:CPU Utilization"), ExecuteQuery.getIncident(id).getSystemGeneratedRoots());
  }

  /** The instances jvm1 and jvm2 of /checkout, both causers of its response time, become one node of the reduced graph. */
  @Test
  void reducedGraphMergesTheInstancesOfATransaction() throws Exception {
    ExecuteQuery.writeMetricInfo(new ArrayList<>(List.of(new MetricInfo("10003", "Instance Transactions", "1", "Response Time", IP))));
    Constants c = (Constants) Helper.deepCopyv1(constants);
    c.reducedNodeEngine = true;
    c.USEAPI = true;
    String id = "RPR" + System.currentTimeMillis();
    new RCAProcess(storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high"), -1, id, c).run();

    Incident incident = ExecuteQuery.getIncident(id);
    String merged = Utils.generateMD5Hash("Instance Transactions:Response Time#Web>web1>/checkout");
    JsonObject graph = JsonParser.parseString(incident.getGraph()).getAsJsonObject();
    assertTrue(graph.has(merged) && graph.size() == 3, incident.getGraph());
    assertEquals(2, JsonParser.parseString(incident.getProbableRootCause()).getAsJsonObject().getAsJsonObject("data")
        .getAsJsonObject(merged).getAsJsonArray("multiInstanceKeyList").size());
    assertEquals("System Stats:CPU Utilization", incident.getRootCause());
  }

  @Test
  void nvAlertGetsItsReportAndIsAnomalous() {
    String id = "RPN" + System.currentTimeMillis();
    new RCAProcess(storeAlert(id, "Page Performance_10213", "Page Load Time_1", "Web>web1", "5200", "Page load slow"), -1, id, constants).run();

    Alert alert = ExecuteQuery.getAlertsByIncidentId(id).get(0);
    assertFalse(alert.getReport().isEmpty());
    assertEquals(1, alert.getAnomalous());
  }

  /**
   * The /checkout instances and page load time on web1 spike in the same minute, and each is taken as its own and the other's
   * causer: the graph has edges but no root, and its busiest nodes stand in, listed as roots are. The jvm1 alert is anomalous;
   * the calls-per-sec alert, whose causers are the instances, is not.
   */
  @Test
  void nodesStandingInForAMissingRootAreListedAsRoots() throws Exception {
    ExecuteQuery.writeMetricInfo(new ArrayList<>(List.of(new MetricInfo("10003", "Instance Transactions", "1", "Response Time", IP),
        new MetricInfo("10213", "Page Performance", "1", "Page Load Time", IP))));
    sql("INSERT INTO back_correlations VALUES ('10003_1', '10003_1', 90, 0, 0), ('10003_1', '10213_1', 90, 0, 0),"
        + " ('10213_1', '10003_1', 90, 0, 0), ('10002_2', '10003_1', 90, 0, 0) ON CONFLICT DO NOTHING");
    try {
      String jvm = "RPJ" + System.currentTimeMillis();
      new RCAProcess(storeAlert(jvm, "Instance Transactions_10003", "Response Time_1", "Web>web1>/checkout>jvm1", "860",
          "Response time high"), -1, jvm, constants).run();
      String calls = "RPL" + System.currentTimeMillis();
      new RCAProcess(storeAlert(calls, "Business Transactions_10002", "Calls Per Sec_2", "Web>web1>/checkout", "5", "Calls low"),
          -1, calls, constants).run();

      assertEquals(1, ExecuteQuery.getAlertsByIncidentId(jvm).get(0).getAnomalous());
      assertEquals(0, ExecuteQuery.getAlertsByIncidentId(calls).get(0).getAnomalous());
      for (String id : List.of(jvm, calls)) {
        assertEquals("Page Performance:Page Load Time, Instance Transactions:Response Time", ExecuteQuery.getIncident(id).getRootCause());
        assertEquals(1, ExecuteQuery.getIncident(id).getAnomalous());
      }
    } finally {
      sql("DELETE FROM back_correlations WHERE (effect_id, causer_id) IN (('10003_1', '10003_1'), ('10003_1', '10213_1'),"
          + " ('10213_1', '10003_1'), ('10002_2', '10003_1'))");
    }
  }
}
