/*
 * Runs Main end to end against the monitoring server started on port 18443 and a PostgreSQL
 * database on localhost, each test on its own copy of config/. One test appends a timestamp just
 * before the CPU alert to hostDetails.conf. Another removes a config key so the node is stopped. A
 * third writes a debug config that replays a CSV alert history shifted onto the same start time.
 * Results are checked in the ActiveNodeConfig status files and by polling the alerts and incidents
 * tables. Static state in Main and Constants is reset in finally blocks.
 */
package com.dorrerio.autoRca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MonitoringServer;

/**
 * Main on a copy of config/: scenario alerts, live or replayed, become incidents with a root cause.
 * Runs last: Main's threads never end, and their RCAs would share the static caches of later tests.
 */
@Order(Integer.MAX_VALUE)
class MainTest {

  private static final String NODE = "127.0.0.1:18443|1001";
  /**
   * Start time of the CPU alert in the alert history CSV, in epoch ms. The debug config shifts
   * replayed times by cpuStart minus this value, so the replayed alert is expected at cpuStart.
   */
  private static final long CSV_CPU_START = 321098400000L;
  private static long cpuStart;

  @BeforeAll
  static void server() throws Exception {
    MonitoringServer.start(18443);
    // Fourteen minutes before the monitoring server started; the CPU alert polled for below is
    // expected to start at this instant.
    cpuStart = MonitoringServer.startMillis() - 14 * 60000;
  }

  @Test
  void feedAlertBecomesIncidentWithRootCauseAndNodeIsRunning(@TempDir Path dir) throws Exception {
    String config = copyConfig(dir);
    // The timestamp is one minute before cpuStart, in local time, in the form MM/dd/yyyy_HH:mm:ss.
    // The leading newline keeps it from joining the file's last line.
    Files.writeString(dir.resolve("sysConfig/hostDetails.conf"), "\ntimestamp="
        + new SimpleDateFormat("MM/dd/yyyy_HH:mm:ss").format(new Date(cpuStart - 60000)) + "\n", StandardOpenOption.APPEND);
    try {
      Main.main(new String[] { config });
      // The feed alert's id is metric id, vector and start minute, so a cpuStart of 1,200,000 ms
      // gives the id "10001_1:Web>web1:20".
      assertTrue(rootCause("10001_1:Web>web1:" + cpuStart / 60000).contains("CPU Utilization"));
      assertEquals("running", read(dir.resolve("ActiveNodeConfig/nodeInfo_127.0.0.1.json")).get("status"));
      assertEquals(Map.of("127.0.0.1:18443", "running"), read(dir.resolve("ActiveNodeConfig/activenodeStatus.json")));
    } finally {
      // Drops the node from Main's static map so the next test's main call does not find it still
      // registered.
      Main.runningNodes.remove(NODE);
    }
  }

  /** A config without one of its keys fails the node's init: the node is stopped, and main retries it once and returns. */
  @Test
  void nodeWithAMissingConfigKeyIsStoppedAndMainReturns(@TempDir Path dir) throws Exception {
    String config = copyConfig(dir);
    Path file = dir.resolve("rcaConfig/ConstantsFile.txt");
    // Without this key Constants.init fails for the node, as ConstantsTest also relies on.
    Files.writeString(file, Files.readString(file).replace("cacheRefreshtimeIntervalinhour=1", ""));
    try {
      Main.main(new String[] { config });
      assertEquals("stopped", read(dir.resolve("ActiveNodeConfig/nodeInfo_127.0.0.1.json")).get("status"));
      assertEquals(Map.of("127.0.0.1:18443", "stopped"), read(dir.resolve("ActiveNodeConfig/activenodeStatus.json")));
    } finally {
      // Clears Main's static retry and status bookkeeping that the stopped node left behind.
      Main.removingrunningnode.remove(NODE);
      Main.activenodestatus.clear();
    }
  }

  @Test
  void debugModeReplaysTheAlertHistory(@TempDir Path dir) throws Exception {
    String config = copyConfig(dir);
    // CavEpochDiffms moves the CSV times onto cpuStart. TestRun and DcMapping tie the replayed
    // rows to this node's test run 1001.
    Files.writeString(dir.resolve("rcaConfig/DebugModeConfig.json"), "{\"DebugMode\": true, \"AlertHistory\": [{"
        + "\"AlertHistorycsvpath\": \"data/alertHistory.csv\", \"CavEpochDiffms\": " + (cpuStart - CSV_CPU_START)
        + ", \"TestRun\": \"1001\"}], \"DcMapping\": [{\"127.0.0.1:18443\": \"1001\"}], \"DebugModeAlertTime\": \"\"}");
    // In debug mode main runs on a daemon thread that is never joined, so the test can poll the
    // database while the replay goes on.
    Thread main = new Thread(() -> {
      try {
        Main.main(new String[] { config });
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    main.setDaemon(true);
    main.start();
    try {
      assertTrue(rootCause("dbg-cpu-1").contains("CPU Utilization"));
    } finally {
      // Debug mode is a static flag, so it is reset here for the tests that run afterwards.
      Constants.debugMode = false;
      Main.runningNodes.remove(NODE);
    }
  }

  private static String copyConfig(Path dir) throws Exception {
    try (Stream<Path> files = Files.walk(Path.of("config"))) {
      // Files.walk yields each directory before its contents, so copying a directory creates it
      // empty before its files arrive. ActiveNodeConfig is skipped so that no status files exist
      // at the start. REPLACE_EXISTING is needed for config/ itself, which maps onto the temp
      // directory that already exists.
      for (Path f : (Iterable<Path>) files::iterator)
        if (!f.toString().contains("ActiveNodeConfig"))
          Files.copy(f, dir.resolve(Path.of("config").relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    return dir + "/";
  }

  /** The root cause of the incident of the CPU alert that started at cpuStart, once RCA wrote one (4 min at most). */
  private static String rootCause(String alertId) throws Exception {
    // The join accepts an incident whose id is the alert's incident id, or that id prefixed with
    // "TI". Only rows whose rcastatus begins with Completed count.
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/autorca", "autorca", "autorca");
        PreparedStatement ps = c.prepareStatement("SELECT i.root_cause FROM alerts a JOIN incidents i ON i.id IN"
            + " (a.incident_id, 'TI' || a.incident_id) WHERE a.id = ? AND a.alert_time = ? AND i.rcastatus LIKE 'Completed%'")) {
      ps.setString(1, alertId);
      ps.setTimestamp(2, new Timestamp(cpuStart));
      // Polls every 2 s for up to 240 s. An SQLException counts as "not yet", since the tables may
      // not exist before Main has run.
      for (long end = System.currentTimeMillis() + 240000; System.currentTimeMillis() < end; Thread.sleep(2000))
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next())
            return rs.getString(1);
        } catch (SQLException tablesNotYetMade) {
        }
    }
    // Returned instead of throwing, so the caller's contains check fails with this text.
    return "no incident with a completed RCA";
  }

  private static Map<?, ?> read(Path file) throws Exception {
    return new Gson().fromJson(Files.readString(file), Map.class);
  }
}
