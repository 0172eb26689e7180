/*
 * Feeds AlertGroup two batches, and then a third single alert, of response-time and CPU alerts on
 * tier AGT at fixed minutes after T. It checks the incident and tier incident ids it assigns, and
 * the ids it pushes on RCAProcessStack's shared server and tier stacks. Both stacks are locked for
 * the whole test. In finally every pushed id is removed, along with the tier cache entries whose
 * keys begin with "AGT#".
 */
package com.dorrerio.autoRca.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.TierRca.TierLevelCache;
import com.dorrerio.autoRca.utility.Alert_Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.Test;

/** The grouping rules on a tier of its own ("AGT"), the stacks held so no dispatcher takes the ids meanwhile. */
class AlertGroupTest {

  /**
   * Thirty minutes before now, floored to a whole minute. Each alert time is T plus whole minutes,
   * and each batch's current time (T plus 11, 12 or 13 minutes) lies after that batch's alerts.
   */
  private static final long T = System.currentTimeMillis() / 60000 * 60000 - 30 * 60000;

  @Test
  void tierIncidentOnTwoServersActiveBreakOneHitTimeNewIncidentAfterTierAndRequeue() throws Exception {
    Constants constants = new Constants();
    constants.init("config/", "127.0.0.1:18443");
    Alert_Data rt1 = alert("AGT-rt1", "Started", 0, "s1", "AGT>s1>/x", true);
    Alert_Data rt2 = alert("AGT-rt2", "Started", 1, "s2", "AGT>s2>/x", true);
    Alert_Data rt1End = alert("AGT-rt1", "Ended", 2, "s1", "AGT>s1>/x", true);
    Alert_Data cpu2 = alert("AGT-cpu2", "Started", 3, "s2", "AGT>s2", false);
    Alert_Data cpu1 = alert("AGT-cpu1", "Started", 10, "s1", "AGT>s1", false);
    Stack<String> server = RCAProcessStack.ServerRCAProcessStack, tier = RCAProcessStack.TierRCAProcessStack;
    synchronized (server) {
      synchronized (tier) {
        AlertGroup group = new AlertGroup(constants);
        // The batch is given newest first. Expected: both response-time starts share one tier
        // incident, rt1's end joins rt1's incident, and the CPU alerts on s1 and s2 get incidents
        // of their own.
        group.process(new ArrayList<>(List.of(cpu1, cpu2, rt1End, rt2, rt1)), T + 11 * 60000);
        try {
          assertTrue(rt1.tierIncidentId.startsWith("T"));
          assertEquals(rt1.tierIncidentId, rt2.tierIncidentId);
          assertEquals(rt1.incidentId, rt1End.incidentId);
          assertNotEquals(rt1.incidentId, cpu1.incidentId);
          assertNotEquals(rt2.incidentId, cpu2.incidentId);
          // The tier incident is expected on top of the tier stack. Both response-time incidents
          // are expected on the server stack, but cpu1's is not.
          assertEquals(rt1.tierIncidentId, tier.peek());
          assertTrue(server.containsAll(List.of(rt1.incidentId, rt2.incidentId)) && !server.contains(cpu1.incidentId));
          assertEquals(List.of("AGT-rt1", "AGT-rt2"), Helper.getAlertforIncidentID(rt1.tierIncidentId).stream().map(a -> a.aId).toList());
          // Taking the two response-time incidents off the server stack, as a dispatcher would,
          // leaves cpu2's incident there.
          server.removeAll(List.of(rt1.incidentId, rt2.incidentId));
          assertTrue(server.contains(cpu2.incidentId));
          Alert_Data rt2Again = alert("AGT-rt2", "Started", 1, "s2", "AGT>s2>/x", true);
          Alert_Data rt2End = alert("AGT-rt2", "Ended", 12, "s2", "AGT>s2>/x", true);
          // A repeated start of rt2 at minute 1 gets no incident, while its end at minute 12 joins
          // rt2's existing incident.
          group.process(new ArrayList<>(List.of(rt2End, rt2Again)), T + 12 * 60000);
          assertNull(rt2Again.incidentId);
          assertEquals(rt2.incidentId, rt2End.incidentId);
          // After the second batch, cpu1's incident is expected back on the server stack; remove
          // returning true is the check.
          assertTrue(server.remove(cpu1.incidentId));
          Alert_Data rt3 = alert("AGT-rt3", "Started", 13, "s1", "AGT>s1>/y", true);
          // rt3 starts on s1 at minute 13 and is expected to join cpu1's open incident. That
          // incident is pushed again, while rt2's is not.
          group.process(new ArrayList<>(List.of(rt3)), T + 13 * 60000);
          assertEquals(cpu1.incidentId, rt3.incidentId);
          assertTrue(server.contains(cpu1.incidentId) && !server.contains(rt2.incidentId));
        } finally {
          server.removeAll(List.of(rt1.incidentId, rt2.incidentId, cpu1.incidentId, cpu2.incidentId));
          tier.remove(rt1.tierIncidentId);
          TierLevelCache.TierCache.keySet().removeIf(k -> k.startsWith("AGT#"));
        }
      }
    }
  }

  private static Alert_Data alert(String id, String status, int minute, String server, String vector, boolean responseTime) {
    return new Alert_Data(id, "Threshold", 2, status, T + minute * 60000L, "test alert", "AGT", vector, server, "900", "500",
        responseTime ? "Business Transactions" : "System Stats", responseTime ? "Response Time" : "CPU Utilization", "Tier=AGT",
        responseTime ? "Business Transactions_10002" : "System Stats_10001", responseTime ? "Response Time_1" : "CPU Utilization_1",
        0, "test rule", null, null, "0", "127.0.0.1:18443##1001");
  }
}
