/*
 * Reads samples through MetricCache's getData and getmetricData overloads against the monitoring
 * server on 18443. Each test runs on a thread named after its incident, so it gets its own cache
 * entry, and MetricCache.init sets the window before each read. The tests check several
 * behaviours. A read of one server caches the whole tier, and a second read returns the cached
 * list itself. Debug mode resolves a machine name through dcMapping, and a short fetch is trimmed
 * to its newest samples. A * level in a vector matches every name at that level.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.CauserNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class MetricCacheTest {

  private static final String CPU = "System Stats:CPU Utilization";
  private static final String RT = "Business Transactions:Response Time";
  private static final String ip = "127.0.0.1:18443";

  @BeforeAll
  static void startStandIn() throws Exception {
    MonitoringServer.start(18443);
    new Constants().init("config/", ip);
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
    // Asking for Web>web1 caches both servers of the tier.
    assertEquals(Set.of("Web>web1", "Web>web2"), cachedVectors("I1"));
    // assertSame shows the second read returns the very list the first one cached, not a newly
    // fetched one.
    assertSame(first, read("I1", ""));
  }

  @Test
  void fetchesTheTierThroughTheTsdbPost() {
    // With the "tsdb" interface the read goes through the TSDB post and caches both servers as
    // well.
    assertFalse(read("I2", "tsdb").isEmpty());
    assertEquals(Set.of("Web>web1", "Web>web2"), cachedVectors("I2"));
  }

  @Test
  void debugModeServesTheMappedMachineFromTheCache() {
    Thread.currentThread().setName("I3");
    long now = System.currentTimeMillis();
    MetricCache.init(now - 5 * 60000, now);
    ConcurrentHashMap<String, String> dcMapping = new ConcurrentHashMap<>(Map.of("web1host", "1001"));
    // Debug mode is on, and web1host is passed where the other reads pass the address; the real
    // address comes in a later argument. dcMapping ties web1host to test run 1001.
    ArrayList<SampleData> first = MetricCache.getData(CPU, "10001_1", "Web>web1", "", "", "1001", "web1host", true, dcMapping,
        false, ip, Constants.machineConfigMap, null);
    assertFalse(first.isEmpty());
    assertSame(first, MetricCache.getData(CPU, "10001_1", "Web>web1", "", "", "1001", "web1host", true, dcMapping, false, ip,
        Constants.machineConfigMap, null));
  }

  @Test
  void keepsTheNewestTwelveOfAFetchShorterThanThirtySamples() {
    Thread.currentThread().setName("I4");
    long now = System.currentTimeMillis();
    MetricCache.init(now - 5 * 60000, now);
    // the fetch API path asks for the cache's 17-minute window as it is
    ArrayList<SampleData> data = MetricCache.getData(CPU, "10001_1", "Web>web1", "", "", "1001", ip, false,
        new ConcurrentHashMap<>(), true, null, Constants.machineConfigMap, null, "", new LinkedHashMap<>(), "Web>web1");
    assertEquals(12, data.size());
  }

  @Test
  void aStarLevelInTheVectorMatchesEveryNameAtThatLevel() {
    // Each of the three overloads runs on a new thread name after a fresh init, so none of them
    // reads another's cache entry.
    Set<String> expected = Set.of("Web>web1>/checkout", "Web>web2>/checkout");
    long now = System.currentTimeMillis();
    Thread.currentThread().setName("I5");
    MetricCache.init(now - 5 * 60000, now);
    assertEquals(expected, MetricCache.getmetricData(RT, "10002_1", "Web>*>/checkout", "", "", "1001", ip, false,
        new ConcurrentHashMap<>(), false, null, Constants.machineConfigMap, null).keySet());
    Thread.currentThread().setName("I6");
    MetricCache.init(now - 5 * 60000, now);
    assertEquals(expected, MetricCache.getmetricData(RT, "10002_1", "Web>*>/checkout", "", "", "1001", ip, false,
        new ConcurrentHashMap<>(), false, null, Constants.machineConfigMap, null, "").keySet());
    Thread.currentThread().setName("I7");
    MetricCache.init(now - 5 * 60000, now);
    assertEquals(expected, MetricCache.getmetricData(new CauserNode("Business Transactions", "Response Time", "1", "0"),
        "10002_1", "Web>*>/checkout", "", "", "1001", ip, false, new ConcurrentHashMap<>(), false, null,
        Constants.machineConfigMap, null, "", new LinkedHashMap<>(), "Web>web1", null).keySet());
  }
}
