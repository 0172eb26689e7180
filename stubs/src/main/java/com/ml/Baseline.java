/*
 * Part of the stand-in for the outside ML library (com.ml): the baseline series of a metric,
 * fetched once per request from the check-graph, fetch or TSDB check-graph API it is handed and
 * kept, since a baseline window lies in the past. Every "graphValue" of the reply counts; -1 means
 * no data and is left out. An API that does not answer gives an empty baseline.
 */
package com.ml;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Baseline {

  private static final Map<String, List<Double>> CACHE = new ConcurrentHashMap<>();

  /** The URL of the baseline window and, for the TSDB API, its POST body (else null). */
  public static String[] request(String checkGraphApiUrl, String fetchApiUrl, String tsdbCheckGraphApiUrl,
      String alertInterface, boolean useFetchApi, String ip, String groupId, String graphId, String groupName,
      String graphName, String tierPattern, String testRun, String start, String end, String hierarchyComponent) {
    String host = ip.replaceFirst("^https?://", "");
    if ("tsdb".equalsIgnoreCase(alertInterface) && !useFetchApi) {
      JsonObject measure = new JsonObject();
      measure.addProperty("mgId", Integer.parseInt(groupId));
      measure.addProperty("metricId", Integer.parseInt(graphId));
      measure.addProperty("mg", groupName);
      measure.addProperty("metric", graphName);
      String[] levels = hierarchyComponent.split(">");
      String[] parts = tierPattern.split("\\.\\*", -1);
      JsonArray tags = new JsonArray();
      for (int i = 0; i < levels.length; i++) {
        String value = i == 0 ? parts[0] : i == levels.length - 1 && parts.length > 1 && !parts[1].isEmpty() ? parts[1] : "*";
        JsonObject tag = new JsonObject();
        tag.addProperty("key", levels[i]);
        tag.addProperty("value", value);
        tag.addProperty("mode", "*".equals(value) ? 2 : 1);
        tags.add(tag);
      }
      JsonObject subject = new JsonObject();
      subject.add("tags", tags);
      JsonObject body = new JsonObject();
      body.add("measure", measure);
      body.add("subject", subject);
      body.addProperty("testRun", Integer.parseInt(testRun));
      body.addProperty("startTime", start);
      body.addProperty("endTime", end);
      return new String[] { tsdbCheckGraphApiUrl.replace("<IP>", host), body.toString() };
    }
    String url = useFetchApi ? checkGraphApiUrl.substring(0, checkGraphApiUrl.indexOf("<IP>")) + fetchApiUrl : checkGraphApiUrl;
    url = url.replace("<IP>", host).replace("<groupIdvalue>", groupId).replace("<graphIdvalue>", graphId)
        .replace("<vectorNamevalue>", tierPattern).replace("<RangeStartTime>", start).replace("<RangeEndTime>", end)
        .replace("<TestRun>", testRun).replace(" ", "%20");
    return new String[] { url, null };
  }

  public static boolean isCached(String[] request) {
    return CACHE.containsKey(request[0] + request[1]);
  }

  public static List<Double> values(String[] request, Proxy proxy, Integer timeoutMillis) {
    List<Double> values = CACHE.get(request[0] + request[1]);
    if (values != null)
      return values;
    String reply = request[1] == null
        ? OkhttpConnections.sendGetRequest(request[0], timeoutMillis, timeoutMillis, timeoutMillis, proxy)
        : OkhttpConnections.sendPostRequest(request[0], request[1], timeoutMillis, timeoutMillis, timeoutMillis, proxy);
    values = new ArrayList<>();
    try {
      collect(JsonParser.parseString(reply), values);
    } catch (Exception e) {
      values.clear();
    }
    if (!values.isEmpty())
      CACHE.put(request[0] + request[1], values);
    return values;
  }

  private static void collect(JsonElement element, List<Double> values) {
    if (element.isJsonArray()) {
      element.getAsJsonArray().forEach(e -> collect(e, values));
    } else if (element.isJsonObject()) {
      for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
        if (e.getKey().equals("graphValue") && e.getValue().isJsonPrimitive()) {
          double v = e.getValue().getAsDouble();
          if (v != -1)
            values.add(v);
        } else {
          collect(e.getValue(), values);
        }
      }
    }
  }
}
