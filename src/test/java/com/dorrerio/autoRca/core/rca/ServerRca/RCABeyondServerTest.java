/*
 * Runs server RCA on alerts whose vector passes through an integration point and checks what the
 * run stores beyond the server: an IP-RCA record with a server incident on the root tier, or a
 * tier incident. Setup reuses RCAProcessTest's setup, so both classes share its static constants
 * and the server on port 18443. It then registers 10002_2 as an integration-point metric and adds
 * iprca_config and iprca_reference rows. tearDown removes the mapping so other classes sharing
 * those constants do not see it. Incident ids carry the current time, so each run writes fresh
 * rows.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.rca.RCAProcess;
import com.dorrerio.autoRca.core.rca.RCAProcessTest;

import db.psql.ExecuteQuery;
import db.schema.IPRCA;
import db.schema.Incident;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Integration points: metric 10002_2 (drill-down), with the IP-RCA pattern "payment-service" leading from Web to App. */
class RCABeyondServerTest {

  @BeforeAll
  static void setUp() throws Exception {
    // This must run first: it sets RCAProcessTest.constants and spike, which the mapping below and
    // storeAlert depend on.
    RCAProcessTest.setUp();
    RCAProcessTest.constants.iprcaMapping.add("10002_2");
    RCAProcessTest.sql("INSERT INTO iprca_config VALUES ('Web', 'payment-service', 'App##127.0.0.1:18443', '10001_1', '.*') ON CONFLICT DO NOTHING");
    RCAProcessTest.sql("INSERT INTO iprca_reference VALUES ('payment-service', '10002_2', '10001_1') ON CONFLICT DO NOTHING");
  }

  @AfterAll
  static void tearDown() {
    RCAProcessTest.constants.iprcaMapping.remove("10002_2");
  }

  /** With N_AnomalousServers -1 (all servers), the root tier's server is analysed. */
  @Test
  void integrationPointIsFollowedToItsRootTier() {
    String id = "RB" + System.currentTimeMillis();
    // N_AnomalousServers is static and shared, so it is saved here and restored in finally even if
    // the run throws.
    int servers = Constants.N_AnomalousServers;
    Constants.N_AnomalousServers = -1;
    try {
      new RCAProcess(RCAProcessTest.storeAlert(id, "Business Transactions_10002", "Calls Per Sec_2", "Web>web1>/checkout>payment-service", "12",
          "Custom alert"), -1, id, RCAProcessTest.constants).run();
    } finally {
      Constants.N_AnomalousServers = servers;
    }

    // The ids are built from the incident id. For id "RB5" the server incident is
    // "GBS1##App##I1##RB5" and the IP-RCA key is "GB##App##I1##RB5".
    String gbs = "GBS1##App##I1##" + id;
    IPRCA iprca = ExecuteQuery.getIPRCA("GB##App##I1##" + id);
    assertEquals("App", iprca.getRootTier());
    assertTrue(iprca.getAnomalous_serverIds().contains(gbs), iprca.getAnomalous_serverIds().toString());
    assertEquals("app1", ExecuteQuery.getIncident(gbs).getServer());
    assertEquals("Integration App", ExecuteQuery.getIncident(id).getRootCause());
  }

  @Test
  void httpIntegrationPointWithResponseTimeAlertsMakesATierIncident() {
    String id = "RB" + System.currentTimeMillis();
    // This alert's return is dropped. The next call stores a second alert under the same incident
    // id and reads both back, so the RCA sees the http integration point and the response-time
    // alert together. Their alert ids differ because each ends in its own graph name.
    RCAProcessTest.storeAlert(id, "Business Transactions_10002", "Calls Per Sec_2", "Web>web1>/checkout>http://app1/payment", "12", "Custom alert");
    new RCAProcess(RCAProcessTest.storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900",
        "Response time high"), -1, id, RCAProcessTest.constants).run();

    // The tier incident's id is the server incident's id with "TI" in front.
    Incident tier = ExecuteQuery.getIncident("TI" + id);
    assertEquals("TierLevel", tier.getStatus());
    assertEquals(1, tier.getAnomalous());
  }
}
