package com.dorrerio.autoRca.core.knowledgebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class MetricCacheTest {

  private static final String CPU = "System Stats:CPU Utilization";
  private static HttpsServer server;
  private static String ip;

  @BeforeAll
  static void startStandIn() throws Exception {
    server = MonitoringServer.start(0);
    ip = "127.0.0.1:" + server.getAddress().getPort();
    Constants.masterConfig.put("masterProtocol", "https");
    Constants.CheckGraphAPI = "<IP>/checkgraph?group=<groupIdvalue>&graph=<graphIdvalue>&vector=<vectorNamevalue>"
        + "&start=<RangeStartTime>&end=<RangeEndTime>&testRun=<TestRun>&token=<accesstoken>&sid=<SID>&mode=2";
    Constants.tsdbcheckgraphAPI = "<IP>/tsdb/checkgraph";
    Constants.groupcallAPI = "<IP>/groupcall";
    Constants.grouprequestconf = "{\"opType\":4}";
    Constants.tsdbrequestconf = "{\"measure\":{},\"subject\":{}}";
    new db.Constants("autorca", "autorca", "autorca", false, Constants.psqlInputFormat, 100, 1, 2, true);
  }

  @AfterAll
  static void stopStandIn() {
    server.stop(0);
  }

  /** Reads Web>web1 of the last 15 minutes on a thread named after the incident. */
  private static ArrayList<SampleData> read(String incident, String alertInterface) {
    Thread.currentThread().setName(incident);
    long now = System.currentTimeMillis();
    MetricCache.init(now - 5 * 60000, now);
    return MetricCache.getData(CPU, "10001_1", "Web>web1", "", "", "1001", ip, false, new ConcurrentHashMap<>(), false,
        null, Constants.machineConfigMap, null, alertInterface);
  }

  private static Set<String> cachedVectors(String incident) {
    return MetricCache.dataCache.get(incident).getMetricData().get(CPU + ip).keySet();
  }

  @Test
  void fetchesTheTierThroughCheckGraphAndServesTheSecondReadFromTheCache() {
    ArrayList<SampleData> first = read("I1", "");
    assertFalse(first.isEmpty());
    assertEquals(Set.of("Web>web1", "Web>web2"), cachedVectors("I1"));
    assertSame(first, read("I1", ""));
  }

  @Test
  void fetchesTheTierThroughTheTsdbPost() {
    assertFalse(read("I2", "tsdb").isEmpty());
    assertEquals(Set.of("Web>web1", "Web>web2"), cachedVectors("I2"));
  }
}
