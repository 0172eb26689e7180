/*
 * Drives tier-level RCA through RCAProcess and checks the stored tier incidents, their
 * server-level children and the transaction flow maps; TxnAnalyzer and Graph are also called
 * directly. Setup starts MonitoringServer on 18443, loads the config and sets t five minutes
 * before the server's start. It also writes metric info for response time and CPU. alert builds a
 * started alert whose server incident is its id plus "inc", grouped under the given tier incident.
 * runRca clears earlier rows for the ids and runs the RCA to completion. Tests that change static
 * Constants fields, constants settings or shared caches put them back in finally blocks.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.RCAProcess;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RootierAnalysis;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.TxnAnalyzer;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.Graph;

import db.psql.ExecuteQuery;
import db.schema.Incident;
import db.schema.MetricInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class TierRCATest {

  /**
   * Each is "group:graph"; alert splits it at ':', so RT gives group "Business Transactions_10002"
   * and graph "Response Time_1".
   */
  private static final String RT = "Business Transactions_10002:Response Time_1", CPU = "System Stats_10001:CPU Utilization_1";
  private static final Constants constants = new Constants();
  /** Five minutes before the scenario's start: inside the /checkout, /payment and web1 CPU spikes. */
  private static long t;

  @BeforeAll
  static void setUp() throws Exception {
    MonitoringServer.start(18443);
    constants.init("config/", "127.0.0.1:18443");
    t = MonitoringServer.startMillis() - 5 * 60000;
    ArrayList<MetricInfo> metrics = new ArrayList<>();
    metrics.add(new MetricInfo("10002", "Business Transactions", "1", "Response Time", "127.0.0.1:18443"));
    metrics.add(new MetricInfo("10001", "System Stats", "1", "CPU Utilization", "127.0.0.1:18443"));
    ExecuteQuery.writeMetricInfo(metrics);
  }

  /** A started alert of a server incident (id + "inc") grouped into the tier incident. */
  private static Alert_Data alert(String id, String tierIncidentId, String vector, String metric, long time) {
    // "Web>web1>/checkout" gives tier v[0] "Web" and server v[1] "web1". A vector of one level, or
    // a metric without ':', throws ArrayIndexOutOfBoundsException.
    String[] v = vector.split(">"), m = metric.split(":");
    return new Alert_Data(id, "Capacity", 3, "Started", time, "above threshold", v[0], vector, v[1], "900", "500", null, null,
        null, m[0], m[1], 3, "rule", id + "inc", tierIncidentId, "0", "127.0.0.1:18443##1001");
  }

  /** Stores the alerts as the intake does and runs the incident's RCA on a pool-like thread. */
  private static void runRca(String tierIncidentId, Alert_Data... alerts) throws Exception {
    // The tests reuse fixed ids such as "TRT1", so the tier incident, its tier-level children and
    // the alerts of each server incident are deleted before storing, and a new run starts from
    // none of them.
    ExecuteQuery.deleteIncidentsTierLevel(tierIncidentId);
    ExecuteQuery.deleteIncident(tierIncidentId);
    for (Alert_Data a : alerts)
      ExecuteQuery.deleteAlerts(a.incidentId);
    ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(new ArrayList<>(List.of(alerts))));
    // join waits for the whole RCA, so the assertions read its final writes. It has no timeout, so
    // a hung RCA hangs the test.
    Thread worker = new Thread(new RCAProcess(Helper.getAlertforIncidentID(tierIncidentId), -1, tierIncidentId, constants), "pool-1-thread-1");
    worker.start();
    worker.join();
  }

  @Test
  void responseTimeIncidentRebuildsAStaleFlowMapAndFindsTheCalledTier() throws Exception {
    // The flow map is stored dated two days before t and points to "Old#@#/gone". Each edge is
    // "tier#@#transaction->tier#@#transaction".
    ExecuteQuery.writeTxnGraph("Web", "/checkout", "Web#@#/checkout->Old#@#/gone", "{\"Web\":\"127.0.0.1:18443\"}",
        TimeMorpher.millisToDate(t - 2 * 24 * 3600000L, Constants.psqlInputFormat));
    runRca("TRT1", alert("TRT1a", "TRT1", "Web>web1>/checkout", RT, t - 60000), alert("TRT1b", "TRT1", "Web>web2>/checkout", RT, t));

    // The stored map has been replaced by the current call of /checkout to App /payment.
    assertEquals("Web#@#/checkout->App#@#/payment", ExecuteQuery.ReadTxnGraph("Web", "/checkout").get(0).getGraph());
    Incident tier = ExecuteQuery.getIncident("TRT1");
    assertEquals("TierLevel", tier.getStatus());
    assertEquals(1, tier.getAnomalous());
    assertTrue(tier.getProbableRootCause().contains("App\\u003e/payment"), tier.getProbableRootCause());
    List<String> children = ExecuteQuery.getServersOfTierIncident("TRT1").stream().map(Incident::getId).toList();
    // Exactly one server-level child, "S1" plus the tier incident id, and its alert is on the
    // called tier's server, not on Web.
    assertEquals(List.of("S1TRT1"), children);
    assertEquals("App>app1>/payment", ExecuteQuery.getAlertsByIncidentId("S1TRT1").get(0).getServer());
  }

  @Test
  void responseTimeIncidentFollowsTheCallsToTheLastAnomalousTierAndKeepsTheAllServersSetting() throws Exception {
    // Shop /buy calls Web* /checkout (the Web tier of any colour), which calls Web /checkout, which calls App /payment.
    ExecuteQuery.writeTxnGraph("Shop", "/buy", "Shop#@#/buy->Web*#@#/checkout,Web*#@#/checkout->Web#@#/checkout,Web#@#/checkout->App#@#/payment",
        "{\"Web*\":\"127.0.0.1:18443\",\"Web\":\"127.0.0.1:18443\",\"App\":\"127.0.0.1:18443\"}", TimeMorpher.millisToDate(t, Constants.psqlInputFormat));
    int nServers = Constants.N_AnomalousServers;
    Constants.N_AnomalousServers = -1;
    try {
      runRca("TRT6", alert("TRT6a", "TRT6", "Shop>shop1>/buy", RT, t - 60000), alert("TRT6b", "TRT6", "Shop>shop2>/buy", RT, t));
      // The run itself must leave the all-servers value -1 as it found it.
      assertEquals(-1, Constants.N_AnomalousServers);
    } finally {
      Constants.N_AnomalousServers = nServers;
    }

    Incident tier = ExecuteQuery.getIncident("TRT6");
    // Web /checkout lies between Shop and App in the flow, but only the last tier, App /payment,
    // is named.
    assertTrue(tier.getProbableRootCause().contains("App\\u003e/payment") && !tier.getProbableRootCause().contains("Web\\u003e/checkout"),
        tier.getProbableRootCause());
    assertEquals("App>app1>/payment", ExecuteQuery.getAlertsByIncidentId("S1TRT6").get(0).getServer());
  }

  /** Runs the RCA while the intake still holds the incident open, so that it is analysed again after the (here empty) hold window. */
  private static void runHeldRca(String tierIncidentId, Alert_Data... alerts) throws Exception {
    // The key comes from the first alert only. A hold window of 0 makes the second analysis come
    // at once; both settings are restored in finally.
    String key = TierCacheAlertData.getCachekey(alerts[0]);
    TierLevelCache.TierCache.put(key, new TierCacheAlertData(new ArrayList<>(List.of(alerts))));
    int holdMin = constants.IncidentHoldwindowmin;
    constants.IncidentHoldwindowmin = 0;
    try {
      runRca(tierIncidentId, alerts);
    } finally {
      constants.IncidentHoldwindowmin = holdMin;
      TierLevelCache.TierCache.remove(key);
    }
  }

  @Test
  void metricIncidentAnalysedAgainWithNothingNewKeepsItsResultsAndIsCompleted() throws Exception {
    // Two CPU alerts on web1 and web2 are held and analysed again with nothing new, and the
    // incident still ends Completed.
    runHeldRca("TRT7", alert("TRT7a", "TRT7", "Web>web1", CPU, t - 60000), alert("TRT7b", "TRT7", "Web>web2", CPU, t));
    assertEquals("Completed", ExecuteQuery.getIncident("TRT7").getRcastatus());

    // One server: the tier outlier of the first pass is kept when the second pass finds no other one.
    constants.aggregatedInstances.put("System Stats", new HashMap<>(Map.of("AggregatedInstance", "Overall")));
    try {
      runHeldRca("TRT8", alert("TRT8a", "TRT8", "Web>web1", CPU, t));
    } finally {
      // The aggregated instance for System Stats is added only for this one-server run and removed
      // here, so later tests see the config as loaded.
      constants.aggregatedInstances.remove("System Stats");
    }
    Incident tier = ExecuteQuery.getIncident("TRT8");
    assertEquals("TierLevel", tier.getStatus());
    assertEquals(1, tier.getAnomalous());
    assertEquals("Completed", tier.getRcastatus());
  }

  @Test
  void metricIncidentOnEnoughServersRunsServerRcaPerAlert() throws Exception {
    // The two alerts are on different servers a minute apart. The stored graph has one entry per
    // alert id, one per server RCA.
    runRca("TRT2", alert("TRT2a", "TRT2", "Web>web1", CPU, t - 60000), alert("TRT2b", "TRT2", "Web>web2", CPU, t));

    Incident tier = ExecuteQuery.getIncident("TRT2");
    assertEquals("TierLevel", tier.getStatus());
    // The server field joins the servers with ", "; it is compared as a set, so their order does
    // not matter.
    assertEquals(Set.of("web1", "web2"), Set.of(tier.getServer().split(", ")));
    assertTrue(tier.getGraph().contains("\"TRT2a\":{") && tier.getGraph().contains("\"TRT2b\":{"), tier.getGraph());
  }

  @Test
  void metricIncidentOfOneServerWithoutTierOutlierIsRemoved() throws Exception {
    runRca("TRT3", alert("TRT3a", "TRT3", "Web>web1", CPU, t));

    // With one server and no tier outlier, the tier incident is deleted and the alert's tier
    // incident id is set to "". The alert stays under its server incident "TRT3ainc".
    assertNull(ExecuteQuery.getIncident("TRT3"));
    assertEquals("", ExecuteQuery.getAlertsByIncidentId("TRT3ainc").get(0).getTierIncidentId());
  }

  @Test
  void noAnalysisIsReturnedWhenNoTierOfTheFlowIsAnomalous() throws Exception {
    Alert_Data home = alert("TRT4a", "TRT4", "Web>web2>/home", RT, t);
    AtomicReference<HashMap<String, RootierAnalysis>> out = new AtomicReference<>();
    // The static id-to-name map is swapped for the custom metrics map only while the thread runs,
    // and restored after join.
    ConcurrentHashMap<String, String> idToname = Constants.idToname;
    Constants.idToname = ExecuteQuery.getCustomMetricsIdtoName();
    // The thread and the incident are both named TRT4. The MetricCache entry under that name is
    // removed afterwards so later tests do not read it.
    Thread worker = new Thread(() -> out.set(new TxnAnalyzer("TRT4", -1, new TierCacheAlertData(new ArrayList<>(List.of(home))), constants)
        .doAnalyze(home, -1L)), "TRT4");
    worker.start();
    worker.join();
    Constants.idToname = idToname;
    MetricCache.dataCache.remove("TRT4");
    // An empty map, not null, is the result when nothing is found.
    assertEquals(Map.of(), out.get());
  }

  @Test
  void connectedComponentFollowsCallsBothWaysAndNoFurther() {
    HashMap<String, HashSet<String>> flow = new HashMap<>();
    flow.put("Web#@#/checkout", new HashSet<>(Set.of("App#@#/payment")));
    flow.put("Mobile#@#/buy", new HashSet<>(Set.of("App#@#/payment")));
    flow.put("Batch#@#/report", new HashSet<>(Set.of("DB#@#/query")));
    // /checkout and /buy both call /payment, so from /checkout the component reaches /buy by
    // following an edge backwards. Batch /report and DB /query share no node with them and stay
    // out.
    assertEquals(Set.of("Web#@#/checkout", "App#@#/payment", "Mobile#@#/buy"), new Graph(flow).getconnectedComponent("Web#@#/checkout"));
  }
}
