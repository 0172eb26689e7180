/*
 * Runs the RCAProcessStack dispatcher on the database that RCAProcessTest sets up. Each test
 * stores a started alert, its incident and a status-0 priority row, then starts the dispatcher.
 * One test waits for the row to reach status 2 and checks the root cause that was written. The
 * other holds the incident's alerts and checks that only one RCA is waiting. After each test
 * rcaEngineSleepMin is set to Long.MAX_VALUE / 60000, the largest minute count whose millisecond
 * value still fits in a long.
 */
package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;

import db.psql.ExecuteQuery;
import db.schema.Incident;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RCAProcessStackTest {

  @BeforeAll
  static void setUp() throws Exception {
    RCAProcessTest.setUp();
  }

  /** The dispatchers' RCAs may still run after the tests: waits for 1 s without one. */
  @AfterAll
  static void awaitRequeuedRcas() throws InterruptedException {
    // quietSince is reset whenever any thread has an RCAProcess frame on its stack. The loop ends
    // after 1 s with none, or at the 60 s deadline.
    long deadline = System.currentTimeMillis() + 60000, quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
      if (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getClassName().equals(RCAProcess.class.getName())))
        quietSince = System.currentTimeMillis();
    }
  }

  /** Stores a started alert of a new incident, the incident and its priority row in status 0; returns the incident id. */
  private static String storePriorityRow(String prefix) throws Exception {
    // The time suffix makes each id differ from rows left by earlier runs.
    String id = prefix + System.currentTimeMillis();
    RCAProcessTest.storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high");
    ExecuteQuery.writeIncidents(new ArrayList<>(List.of(new Incident(id, "ServerLevel", "", null, null, "", "", "web1", "Web", "", 0, 1, "v2", "", "127.0.0.1:18443"))));
    RCAProcessTest.sql("INSERT INTO priority_incidents (incident_id, dc, status) VALUES (?, ?, 0)", id, RCAProcessTest.IP);
    return id;
  }

  /** Starts the node's dispatcher on the constants, as Main does. */
  private static void startDispatcher(Constants c) {
    Thread dispatcher = new Thread(new RCAProcessStack(c), "RcaProcessStack#" + RCAProcessTest.IP + "|1001");
    // A daemon thread, so the dispatcher does not keep the JVM running after the tests.
    dispatcher.setDaemon(true);
    dispatcher.start();
  }

  @Test
  void priorityRowIsPickedUpReanalysedAndMarkedDone() throws Exception {
    String id = storePriorityRow("RS");

    // A sleep of zero minutes lets the dispatcher go round its loop without waiting.
    RCAProcessTest.constants.rcaEngineSleepMin = 0;
    startDispatcher(RCAProcessTest.constants);
    long deadline = System.currentTimeMillis() + 120000;
    // Polls every 200 ms, for up to 120 s, until the row is listed in status 2.
    while (ExecuteQuery.getPriorityIncidentId(RCAProcessTest.IP, 2).stream().noneMatch(p -> p.getIncidentId().equals(id)) && System.currentTimeMillis() < deadline)
      Thread.sleep(200);
    RCAProcessTest.constants.rcaEngineSleepMin = Long.MAX_VALUE / 60000;
    // The priority row is deleted before the assertions so a failure does not leave it for later
    // dispatchers.
    ExecuteQuery.deletePriorityIncidnetId(id);

    assertTrue(System.currentTimeMillis() < deadline, "priority row not done");
    Incident incident = ExecuteQuery.getIncident(id);
    assertEquals("System Stats:CPU Utilization", incident.getRootCause());
    assertEquals(1, incident.getAnomalous());
  }

  /** While the RCA of a priority row is under way (its alerts held), the dispatcher, with free workers, does not start it again. */
  @Test
  void priorityRowIsNotDispatchedAgainWhileItsRcaRuns() throws Exception {
    String id = storePriorityRow("RSH");

    // A deep copy, so the sleep and worker settings do not change the constants the other tests
    // share.
    Constants c = (Constants) Helper.deepCopyv1(RCAProcessTest.constants);
    c.rcaEngineSleepMin = 0;
    c.nRcaWorkerThread = 3;
    // The alerts stay held while this connection is open; try-with-resources releases them when
    // the block ends.
    try (Connection lock = RCAProcessTest.lockAlerts(id)) {
      startDispatcher(c);
      RCAProcessTest.waitingRcas();
      Thread.sleep(1000);
      // The first call's result is ignored. After another second, with three free workers, exactly
      // one RCA is still expected to be waiting.
      assertEquals(1, RCAProcessTest.waitingRcas());
    } finally {
      c.rcaEngineSleepMin = Long.MAX_VALUE / 60000;
      ExecuteQuery.deletePriorityIncidnetId(id);
    }
  }
}
