/*
 * Stand-in for main.Alerttxn of the outside flow-map builder: asks the monitoring node (GET /txnflow)
 * for the calls reachable from a tier's transaction and stores them as the txn_flow row of that tier
 * and transaction: edges "Tier#@#Txn->Tier2#@#Txn2" comma separated, the tier to node ip map as JSON,
 * and the alert time as the time the map was built for.
 */
package main;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Alerttxn {

  /** tierKey is "tier##node ip:port"; alertTime is epoch millis. */
  public void run(String tierKey, String transaction, String alertTime, String groupId, String graphId) throws Exception {
    String[] key = tierKey.split("##");
    String url = "https://" + key[1] + "/txnflow?tier=" + encode(key[0]) + "&transaction=" + encode(transaction)
        + "&group=" + groupId + "&graph=" + graphId;
    String reply = OkhttpConnections.sendGetRequest(url, 10000, 10000, 10000, null);
    JsonObject flow = reply == null ? null : JsonParser.parseString(reply).getAsJsonObject();
    if (flow == null || !flow.has("calls"))
      throw new IOException("No transaction flow from " + url + ": " + reply);
    ArrayList<String> edges = new ArrayList<>();
    for (JsonElement e : flow.getAsJsonArray("calls")) {
      JsonObject call = e.getAsJsonObject();
      edges.add(node(call.get("from").getAsString()) + "->" + node(call.get("to").getAsString()));
    }
    ExecuteQuery.writeTxnGraph(key[0], transaction, String.join(",", edges), flow.get("tiers").toString(),
        TimeMorpher.millisToDate(Long.parseLong(alertTime), db.Constants.dateFormat));
  }

  private static String node(String vector) {
    return vector.replaceFirst(">", "#@#");
  }

  /** Spaces as %20: the monitoring node reads a '+' as a plus. */
  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
