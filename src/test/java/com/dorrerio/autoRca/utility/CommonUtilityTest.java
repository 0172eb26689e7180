/*
 * Stores one alert with a single tag and checks that CommonUtility.getGTagsContext returns that
 * tag for the incident as one list holding one key/value pair.
 */
package com.dorrerio.autoRca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.tsdb.dto.common.GTag;

import db.psql.ExecuteQuery;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommonUtilityTest {

  @BeforeAll
  static void setUp() throws Exception {
    new Constants().init("config/", "127.0.0.1:18443");
  }

  /** The incident's alert carries one tag, which the intake stores as "key=value" with no comma. */
  @Test
  void aSingleTagOfTheIncidentsAlertsIsInTheTagContext() {
    String id = "CU" + System.currentTimeMillis();
    ArrayList<Alert_Data> alerts = new ArrayList<>();
    // "Tier=Web" is the alert's tag string, expected back as key "Tier" and value "Web".
    alerts.add(new Alert_Data(id + "-cpu", "Capacity", 3, "Started", System.currentTimeMillis(), "CPU high", "Web", "Web>web1", "web1",
        "90", "70", null, null, "Tier=Web", "System Stats_10001", "CPU Utilization_1", 2, "High CPU", id, "", "0", "127.0.0.1:18443##1001"));
    ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alerts));
    String name = Thread.currentThread().getName();
    // The lookup runs with the thread named after the incident id. The old name is restored in
    // finally so later tests on this JUnit thread keep theirs.
    Thread.currentThread().setName(id);
    try {
      List<List<GTag>> tags = CommonUtility.getGTagsContext(id).getgTag();
      assertEquals(1, tags.size());
      assertEquals(1, tags.get(0).size());
      assertEquals("Tier", tags.get(0).get(0).getKey());
      assertEquals("Web", tags.get(0).get(0).getValue());
    } finally {
      Thread.currentThread().setName(name);
    }
  }
}
