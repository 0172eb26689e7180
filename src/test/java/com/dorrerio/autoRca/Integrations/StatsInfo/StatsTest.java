/*
 * Checks that per-node stats and the combined status map end up as JSON files under
 * ActiveNodeConfig in the given directory. Each node's stats file is created and then updated with
 * an exception type and stack trace. A last call with an empty node name writes the status map.
 * The assertions read the files back with Gson and compare them as maps.
 */
package com.dorrerio.autoRca.Integrations.StatsInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

class StatsTest {

  @Test
  void writesNodeAndActiveStatusFiles(@TempDir Path dir) throws Exception {
    String cfg = dir + "/";
    // The node key has the form host:port|testrun, but the expected file name keeps only the host,
    // so this node is read back from nodeInfo_127.0.0.1.json.
    Stats.CreateStatsFile(cfg, "127.0.0.1:18443|1001");
    Stats.updateStatsInfo("127.0.0.1:18443|1001", "", "", cfg);
    Stats.CreateStatsFile(cfg, "127.0.0.2:18443|1002");
    Stats.updateStatsInfo("127.0.0.2:18443|1002", "java.lang.Exception", "at Main", cfg);
    // The status map is keyed by host:port without the test run, and activenodeStatus.json is
    // expected to hold it unchanged.
    HashMap<String, String> status = new HashMap<>(Map.of("127.0.0.1:18443", "running", "127.0.0.2:18443", "stopped"));
    Stats.CreateStatsFile(cfg, "");
    Stats.updateActiveStatsInfo(cfg, status);

    assertEquals(Map.of("node", "127.0.0.1", "status", "running", "exceptionType", "", "stackTrace", ""),
        read(dir.resolve("ActiveNodeConfig/nodeInfo_127.0.0.1.json")));
    assertEquals(Map.of("node", "127.0.0.2", "status", "stopped", "exceptionType", "java.lang.Exception", "stackTrace", "at Main"),
        read(dir.resolve("ActiveNodeConfig/nodeInfo_127.0.0.2.json")));
    // Map equality ignores the implementation, so the map Gson returns equals this HashMap when
    // the keys and string values match.
    assertEquals(status, read(dir.resolve("ActiveNodeConfig/activenodeStatus.json")));
  }

  private static Map<?, ?> read(Path file) throws Exception {
    return new Gson().fromJson(Files.readString(file), Map.class);
  }
}
