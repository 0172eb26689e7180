package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class NearestTest {

  private static HttpsServer server;
  private static String ip;
  private static final Constants constants = new Constants();
  private static final long REF = System.currentTimeMillis() / 60000 * 60000;

  @BeforeAll
  static void startStandIn() throws Exception {
    server = MonitoringServer.start(0);
    ip = "127.0.0.1:" + server.getAddress().getPort();
    Constants.masterConfig.put("masterProtocol", "https");
    Constants.CheckGraphAPI = "<IP>/checkgraph?group=<groupIdvalue>&graph=<graphIdvalue>&vector=<vectorNamevalue>"
        + "&start=<RangeStartTime>&end=<RangeEndTime>&testRun=<TestRun>&token=<accesstoken>&sid=<SID>&mode=2";
    Constants.groupcallAPI = "<IP>/groupcall";
    Constants.grouprequestconf = "{\"opType\":4}";
    Constants.idToname.put("10001_1", "System Stats:CPU Utilization");
    constants.TestRun = "1001";
    constants.AggregationApibizzday = 24;
    constants.alertInterface = "";
    Thread.currentThread().setName("N1");
    MetricCache.init(REF, REF);
  }

  @AfterAll
  static void stopStandIn() {
    server.stop(0);
  }

  /** One sample a minute; the one at index 10 is at the reference time. */
  private static int nearest(double... values) {
    ArrayList<SampleData> series = new ArrayList<>();
    for (int i = 0; i < values.length; i++) {
      long t = REF + (i - 10) * 60000L;
      series.add(new SampleData(values[i], t, TimeMorpher.millisToDate(t, Constants.INPUTFORMAT)));
    }
    return new Nearest().getnearestAnomaly(series, "10001_1", "Web>web1", TimeMorpher.millisToDate(REF, Constants.INPUTFORMAT),
        ip, constants, REF, 0L, new LinkedHashMap<>(), "Web>web1");
  }

  @Test
  void findsTheStartOfTheLastRunOfOutliersBeforeTheReferenceTime() {
    assertEquals(7, nearest(22, 23, 90, 22, 21, 23, 22, 95, 92, 97, 22, 99));
  }

  @Test
  void findsNoneOnAFlatSeries() {
    assertEquals(-1, nearest(22, 23, 22, 22, 21, 23, 22, 22, 23, 22, 22, 21));
  }
}
