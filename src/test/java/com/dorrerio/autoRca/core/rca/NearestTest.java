/*
 * Runs Nearest.getnearestAnomaly on hand-made CPU series and checks the index it returns. Setup
 * starts the monitoring server, initialises Constants for the node, and registers the CPU metric's
 * name. It also sets a MetricCache window of zero length at REF on thread N1.
 */
package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class NearestTest {

  private static final String ip = "127.0.0.1:18443";
  private static final Constants constants = new Constants();
  /**
   * Now floored to the minute, so every sample time falls on a whole minute.
   */
  private static final long REF = System.currentTimeMillis() / 60000 * 60000;

  @BeforeAll
  static void startStandIn() throws Exception {
    MonitoringServer.start(18443);
    constants.init("config/", ip);
    Constants.idToname.put("10001_1", "System Stats:CPU Utilization");
    Thread.currentThread().setName("N1");
    MetricCache.init(REF, REF);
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
    // The outliers 95, 92 and 97 start at index 7 and run up to the reference sample at index 10,
    // which is back at 22. The lone 90 at index 2 and the 99 after REF are not the answer.
    assertEquals(7, nearest(22, 23, 90, 22, 21, 23, 22, 95, 92, 97, 22, 99));
  }

  @Test
  void findsNoneOnAFlatSeries() {
    // Values stay between 21 and 23 throughout, so no anomaly is found and -1 comes back.
    assertEquals(-1, nearest(22, 23, 22, 22, 21, 23, 22, 22, 23, 22, 22, 21));
  }
}
