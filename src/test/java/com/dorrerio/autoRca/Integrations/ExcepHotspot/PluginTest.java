package com.dorrerio.autoRca.Integrations.ExcepHotspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.core.rca.RCAProcessTest;
import com.dorrerio.autoRca.utility.RcaNode;

import org.junit.jupiter.api.Test;

class PluginTest {

  @Test
  void exceptionNodeGetsTheBackendItWasThrownTowardsFromTheConfiguredMaster() throws Exception {
    RCAProcessTest.setUp();
    String id = "PL" + System.currentTimeMillis();
    RcaNode node = new RcaNode("10301_1", "ND Exception Stats:Exceptions Per Sec", "App>app1>SocketTimeoutException",
        new SampleData(3, RCAProcessTest.spike, ""), "ND Exception Stats:Exceptions Per Sec#App>app1>SocketTimeoutException");
    Plugin plugin = new Plugin(RCAProcessTest.constants);

    assertTrue(plugin.dumpExcpDetails(node, RCAProcessTest.spike, RCAProcessTest.spike, RCAProcessTest.IP, "1001", "App", "app1", id));
    assertEquals("PaymentDB", Plugin.excpintegrationpointmap.get(id + "@@" + node.key));
    plugin.deleteExceptionIntegrationpointCache(id);
  }

  @Test
  void childServerIncidentSharesTheDataOfItsTierIncident() {
    assertEquals("T23", new Plugin().getIncidentId("S1T23"));
  }
}
