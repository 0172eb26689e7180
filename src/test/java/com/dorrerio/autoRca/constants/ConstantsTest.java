package com.dorrerio.autoRca.constants;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConstantsTest {

  @Test
  void initReadsTheShippedConfig() throws Exception {
    Constants c = new Constants();
    // init takes the config directory with a trailing slash and the node as host:port.
    c.init("config/", "127.0.0.1:18443");

    assertAll("node and URL templates",
        () -> assertEquals("1001", c.TestRun),
        () -> assertEquals("https://127.0.0.1:18443/alerts", c.alertConfig.get("ALERTURL")),
        () -> assertEquals("1001", c.alertConfig.get("testRun")),
        () -> assertEquals("https://127.0.0.1:18443/tsdb/alerts", Constants.tsdbalertAPI),
        () -> assertEquals("<IP>/groupcall", Constants.groupcallAPI),
        () -> assertEquals("<IP>/metadata", c.MetadataAPI),
        () -> assertEquals("https://127.0.0.1:18443/prune", c.PruningApi));
    assertAll("settings",
        () -> assertEquals("10002_1", c.responseTimeMetricId),
        () -> assertEquals("10001_1", c.cpuMetric),
        () -> assertEquals("rtg", c.alertInterface),
        () -> assertEquals(10000, Constants.connectionTimeoutinmillis),
        () -> assertEquals(1, c.rcaEngineSleepMin),
        () -> assertEquals("logs/incidentData", c.IncidentdataDir),
        () -> assertEquals("{}", c.causeAffectChanceFactorFile),
        () -> assertFalse(Constants.debugMode));
    assertAll("machines, master and proxy",
        () -> assertEquals("1001", Constants.machineConfigMap.get("127.0.0.1:18443").getNdTestrun()),
        () -> assertEquals(Map.of("masterName", "127.0.0.1", "masterTomcatPort", "18443", "masterProtocol", "https"),
            Constants.masterConfig),
        () -> assertNull(c.systemProxy));
  }

  /** A node that hostRCAMon.conf does not list makes init fail (a missing key: MainTest). */
  @Test
  void initFailsOnAnUnlistedNode() {
    // Any exception type passes; the test only pins that init does not complete for a node missing
    // from the list.
    assertThrows(Exception.class, () -> new Constants().init("config/", "127.0.0.2:18443"));
  }
}
