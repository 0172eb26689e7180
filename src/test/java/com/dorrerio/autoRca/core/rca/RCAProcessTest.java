package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.Incident;
import db.schema.MetricInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

/** Server RCA of incidents of the stand-in's scenario, stored as the alert intake stores them. */
public class RCAProcessTest {

  public static final String IP = "127.0.0.1:18443";
  public static final Constants constants = new Constants();
  /** The first minute of the /checkout response-time spike on Web>web1 (the CPU spike began 4 minutes earlier). */
  public static long spike;

  @BeforeAll
  public static void setUp() throws Exception {
    MonitoringServer.start(18443);
    constants.init("config/", IP);
    spike = MonitoringServer.startMillis() - 10 * 60000;
    ExecuteQuery.writeMetricInfo(new ArrayList<>(List.of(new MetricInfo("10001", "System Stats", "1", "CPU Utilization", IP),
        new MetricInfo("10002", "Business Transactions", "2", "Calls Per Sec", IP))));
    sql("INSERT INTO back_correlations VALUES ('10002_1', '10001_1', 90, 0, 0), ('10002_1', '10002_2', 80, 0, 0) ON CONFLICT DO NOTHING");
  }

  public static void sql(String statement, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(db.Constants.url(), db.Constants.dbUserName, db.Constants.dbPassWord);
        PreparedStatement ps = c.prepareStatement(statement)) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** Stores a started alert of the incident at the spike, as the intake does, and reads the incident back as RCAProcessStack does. */
  public static ArrayList<Alert_Data> storeAlert(String incidentId, String group, String graph, String vector, String value, String message) {
    ArrayList<Alert_Data> alerts = new ArrayList<>();
    alerts.add(new Alert_Data(incidentId + "-" + graph, "Capacity", 2, "Started", spike, message, vector.split(">")[0], vector, vector.split(">")[1],
        value, "500", null, null, null, group, graph, 2, "rule", incidentId, "", "0", IP + "##1001"));
    ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alerts));
    return Helper.getAlertforIncidentID(incidentId);
  }

  @Test
  void serverRcaNamesTheCpuSpikeAsRootOfTheResponseTimeIncident() {
    String id = "RP" + System.currentTimeMillis();
    new RCAProcess(storeAlert(id, "Business Transactions_10002", "Response Time_1", "Web>web1>/checkout", "900", "Response time high"),
        -1, id, constants).run();

    Incident incident = ExecuteQuery.getIncident(id);
    assertEquals("System Stats:CPU Utilization", incident.getRootCause());
    assertEquals(1, incident.getAnomalous());
    assertEquals("ServerLevel", incident.getStatus());
  }
}
