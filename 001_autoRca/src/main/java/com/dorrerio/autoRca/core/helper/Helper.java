package com.dorrerio.autoRca.core.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class Helper {

  /**
   * Parses rcaConfig/AggregatedInstances.conf, a JSON object keyed by metric group name, e.g.
   * {"Business Transactions": {"AggregatedInstance": ".*", "AggregatedTransaction": "Overall.*"}}.
   * An empty file gives an empty map.
   */
  public static HashMap<String, HashMap<String, String>> aggregatedinstanceFileParser(String fileContent) {
    HashMap<String, HashMap<String, String>> aggregated = new Gson().fromJson(fileContent,
        new TypeToken<HashMap<String, HashMap<String, String>>>() {}.getType());
    return aggregated == null ? new HashMap<>() : aggregated;
  }
}
