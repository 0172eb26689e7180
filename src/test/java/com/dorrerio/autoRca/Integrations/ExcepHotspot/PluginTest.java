/*
 * Exercises Plugin's exception and hotspot paths on the shared RCAProcessTest setup. Each test
 * builds an RcaNode whose key is the metric name, '#', then the vector, and calls a dump method
 * over one spike window. It then checks where the output lands: an in-memory map for exceptions,
 * or an exception_aggregate row for hotspots.
 */
package com.dorrerio.autoRca.Integrations.ExcepHotspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.core.rca.RCAProcessTest;
import com.dorrerio.autoRca.utility.RcaNode;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class PluginTest {

  @Test
  void exceptionNodeGetsTheBackendItWasThrownTowardsFromTheConfiguredMaster() throws Exception {
    RCAProcessTest.setUp();
    // Time-based ids keep each run apart in the shared map and table.
    String id = "PL" + System.currentTimeMillis();
    RcaNode node = new RcaNode("10301_1", "ND Exception Stats:Exceptions Per Sec", "App>app1>SocketTimeoutException",
        new SampleData(3, RCAProcessTest.spike, ""), "ND Exception Stats:Exceptions Per Sec#App>app1>SocketTimeoutException");
    Plugin plugin = new Plugin(RCAProcessTest.constants);

    assertTrue(plugin.dumpExcpDetails(node, RCAProcessTest.spike, RCAProcessTest.spike, RCAProcessTest.IP, "1001", "App", "app1", id));
    // The map is keyed by incident id, '@@' and the node key, and the test expects the backend
    // name PaymentDB for this exception node.
    assertEquals("PaymentDB", Plugin.excpintegrationpointmap.get(id + "@@" + node.key));
    plugin.deleteExceptionIntegrationpointCache(id);
  }

  @Test
  void hotspotAggregateIsRequestedWithoutTheExceptionFlag() throws Exception {
    RCAProcessTest.setUp();
    String id = "PLH" + System.currentTimeMillis();
    RcaNode node = new RcaNode("10302_1", "Thread Hotspot Stats:Hotspot Count", "App>app1", new SampleData(3, RCAProcessTest.spike, ""),
        "Thread Hotspot Stats:Hotspot Count#App>app1");
    new Plugin(RCAProcessTest.constants).dumpHotSpotDetails(node, RCAProcessTest.spike, RCAProcessTest.spike, RCAProcessTest.IP, "1001", "App", "app1", id);

    try (Connection c = DriverManager.getConnection(db.Constants.url(), db.Constants.dbUserName, db.Constants.dbPassWord);
        PreparedStatement ps = c.prepareStatement("SELECT request FROM exception_aggregate WHERE incident_id = ? AND NOT is_exception")) {
      ps.setString(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertFalse(JsonParser.parseString(rs.getString(1)).getAsJsonObject().get("useExcp").getAsBoolean());
      }
    }
  }

  @Test
  void childServerIncidentSharesTheDataOfItsTierIncident() {
    // Example: the server incident id S1T23 yields the tier incident id T23.
    assertEquals("T23", new Plugin().getIncidentId("S1T23"));
  }
}
