/*
 * Unit checks of three Helper functions. The first turns aggregated instance or transaction names
 * in a vector into regex patterns. The second counts flat samples in a series around a reference
 * time. The third joins server incidents' root causes into a tier root cause.
 */
package com.dorrerio.autoRca.core.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.rca.RCAProcessTest;

import db.schema.Incident;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class HelperTest {

  @Test
  void aggregatedTransactionsAndInstancesBecomePatternsConcreteVectorsStay() {
    ConcurrentHashMap<String, HashMap<String, String>> aggregated = new ConcurrentHashMap<>(Map.of("Business Transactions",
        new HashMap<>(Map.of("AggregatedInstance", "Overall", "AggregatedTransaction", "All.*"))));
    // With "All.*" as the aggregated-transaction pattern, AllTransactions at the transaction level
    // becomes ".*". The aggregated instance "Overall" becomes ".*" too. A concrete vector, or a
    // metric outside Business Transactions, is returned as given.
    assertEquals("Web>web1>.*", Helper.getTransactionPattern("Web>web1>AllTransactions", "Business Transactions:Response Time", aggregated));
    assertEquals("Web>.*>/checkout", Helper.getTransactionPattern("Web>Overall>/checkout", "Business Transactions:Response Time", aggregated));
    assertEquals("Web>web1>/checkout", Helper.getTransactionPattern("Web>web1>/checkout", "Business Transactions:Response Time", aggregated));
    assertEquals("Web>web1>AllTransactions", Helper.getTransactionPattern("Web>web1>AllTransactions", "System Stats:CPU Utilization", aggregated));
  }

  @Test
  void flatnessIndexCountsInTheWholeSeries() throws Exception {
    RCAProcessTest.setUp();
    // Maps the metric id to its name in the static map, because the check is given only the id.
    Constants.idToname.put("10001_1", "System Stats:CPU Utilization");
    long ref = RCAProcessTest.spike;
    ArrayList<SampleData> series = new ArrayList<>();
    // Four runs of five samples, one a minute. Index 15 falls on ref, so five samples lie at or
    // after it, and the expected count spans the whole series rather than only the 15 samples
    // before ref.
    double[] values = {9, 9, 9, 9, 9, 1, 1, 1, 1, 1, 8, 8, 8, 8, 8, 1, 1, 1, 1, 1};
    for (int i = 0; i < values.length; i++) {
      long t = ref + (i - 15) * 60000L;
      series.add(new SampleData(values[i], t, TimeMorpher.millisToDate(t, Constants.INPUTFORMAT)));
    }
    assertEquals(10, Helper.checkFlattness(series, ref, "10001_1", "Web>web1", RCAProcessTest.IP, -1, RCAProcessTest.constants));
  }

  @Test
  void tierRootCauseListsTheAnomalousServersRootsOnce() {
    ArrayList<Incident> servers = new ArrayList<>(List.of(
        new Incident("S1T9", "ServerLevel", "", null, null, "System Stats:CPU Utilization, Integration App", "", "web1", "Web", "", 1, 1, "v2", "", ""),
        new Incident("S2T9", "ServerLevel", "", null, null, "No anomaly found.", "", "web2", "Web", "", 0, 1, "v2", "", ""),
        new Incident("S3T9", "ServerLevel", "", null, null, "Integration App", "", "web3", "Web", "", 1, 1, "v2", "", "")));
    // The expected cause lists each root once: web3's Integration App already appears in web1's
    // list, and web2's no-anomaly text is left out.
    assertEquals("System Stats:CPU Utilization, Integration App", Helper.getRootcause(servers, "Integration"));
  }
}
