/*
 * Fetches samples through CheckgraphApi, either from the monitoring server on 18443 or from a
 * throwaway local HTTP server. The tests check which vectors come back for each metric name and
 * how a server at its request limit is retried. Constants.init for the node runs once before all
 * tests. Entries put in static maps (alternate hierarchies, master config, data cache, API
 * failures) are removed again in finally. Each test sets its thread name and keys its cache and
 * failure entries by that name.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.AlternateHierarchy;
import com.dorrerio.autoRca.utility.Cache;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class CheckgraphApiTest {

  private static final String CPU = "System Stats:CPU Utilization";
  private static final String PAGE = "Page Performance:Page Load Time";
  private static final String INSTANCE = "Instance Transactions:Response Time";
  private static final String CALLS = "Business Transactions:Calls Per Sec";
  private static final String MISSING = "Missing:Graph";
  private static final String ip = "127.0.0.1:18443";

  @BeforeAll
  static void startStandIn() throws Exception {
    MonitoringServer.start(18443);
    new Constants().init("config/", ip);
  }

  /** Fetches the last 15 minutes of the given "grpId_graphId" -> name entries for the vector. */
  private static CheckgraphApi fetch(String vector, String serverIp, String alertInterface, Map<String, String> metrics) {
    GrpGraphName metricsMap = new GrpGraphName();
    // Each name is added under its "grpId_graphId" id.
    metrics.forEach((id, name) -> metricsMap.addTomaps(name, id));
    long now = System.currentTimeMillis();
    // The window runs from 15 minutes ago to now in Constants.INPUTFORMAT, for test run 1001.
    CheckgraphApi api = new CheckgraphApi(TimeMorpher.millisToDate(now - 15 * 60000, Constants.INPUTFORMAT),
        TimeMorpher.millisToDate(now, Constants.INPUTFORMAT), vector, serverIp, "1001", metricsMap, null, alertInterface, null);
    api.fetchData();
    return api;
  }

  /**
   * Pairs the arguments as id, name, id, name. An odd count throws ArrayIndexOutOfBoundsException
   * on the last id, and the LinkedHashMap keeps the given order.
   */
  private static Map<String, String> entries(String... idsAndNames) {
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < idsAndNames.length; i += 2)
      map.put(idsAndNames[i], idsAndNames[i + 1]);
    return map;
  }

  @Test
  void anAlternateHierarchyServesOnlyItsOwnEntryAndAGroupWithoutHierarchyOnlyItself() {
    Thread.currentThread().setName("C1");
    // Instance Transactions has no App>app1 series, so it is asked again as Web>web2's CPU.
    AlternateHierarchy alt = new Gson().fromJson("{\"group\":\"Instance Transactions_10003\",\"alt_group\":\"System Stats_10001\","
        + "\"alt_graph\":{\"Response Time_1\":\"CPU Utilization_1\"},\"alt_hierarchy\":\"Web>web2\"}", AlternateHierarchy.class);
    // The alternate hierarchy is registered under its group so that the Instance Transactions
    // fetch can find it.
    Constants.alternate_hierarchy_map.put(alt.getGroup(), alt);
    try {
      // Group 30000 is unknown to the server, so it has no hierarchy component.
      CheckgraphApi api = fetch("App>app1", ip, "tsdb", entries("10003_1", INSTANCE, "10002_2", CALLS, "30000_1", MISSING));
      // Instance Transactions is expected to return only the alternate vector Web>web2, while
      // Calls Per Sec keeps App>app1's own child. In the metrics map the alternate CPU id 10001_1
      // takes the place of 10003_1.
      assertEquals(Set.of("Web>web2"), api.getSampleData().get(INSTANCE).keySet());
      assertEquals(Set.of("App>app1>/payment"), api.getSampleData().get(CALLS).keySet());
      assertEquals(Set.of("10001_1", "10002_2", "30000_1"), api.getMetricsMap().grpGraphMap.keySet());
    } finally {
      Constants.alternate_hierarchy_map.remove(alt.getGroup());
    }

    // Without an alternate, the unknown group 30000 sits beside Page Load Time, which still
    // returns only Web>web1.
    CheckgraphApi api = fetch("Web>web1", ip, "tsdb", entries("30000_1", MISSING, "10213_1", PAGE));
    assertEquals(Set.of("Web>web1"), api.getSampleData().get(PAGE).keySet());
  }

  @Test
  void aServerAtItsRequestLimitIsAskedThreeTimesMoreAndItsTimeCountedOnce() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system pick a free port. Each request is counted and answered with status
    // 200 and the request-limit error text.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      requests.incrementAndGet();
      byte[] body = "ERROR: Maximum number of requests reached".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // put returns the previous protocol, which is restored in finally; http matches this plain
    // server.
    String protocol = Constants.masterConfig.put("masterProtocol", "http");
    Thread.currentThread().setName("C2");
    // A fresh cache entry under C2, so the hit time read afterwards comes from this fetch alone.
    MetricCache.dataCache.put("C2", new Cache(new HashMap<>(), System.currentTimeMillis()));
    try {
      long start = System.currentTimeMillis();
      fetch("Web>web1", "127.0.0.1:" + server.getAddress().getPort(), "", Map.of("10001_1", CPU));
      long elapsed = System.currentTimeMillis() - start;
      // The first request and 3 retries, each of them asked again with mode=2.
      assertEquals(8, requests.get());
      // The recorded hit time must not exceed the wall time of the whole fetch, so the retried
      // requests' time is not summed more than once.
      assertTrue(MetricCache.dataCache.get("C2").getApiHitTime() <= elapsed);
    } finally {
      Constants.masterConfig.put("masterProtocol", protocol);
      MetricCache.dataCache.remove("C2");
      // The failed fetch may leave a failure entry under the thread name, so it is cleared as
      // well.
      Constants.apifailurecase.remove("C2");
      server.stop(0);
    }
  }
}
