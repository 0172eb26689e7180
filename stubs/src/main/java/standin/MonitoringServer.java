/*
 * Stand-in for the monitoring product's REST API (master and data-centre nodes): one HTTPS server on
 * 127.0.0.1 with a self-signed certificate made by the JDK's keytool at start-up. Every reply is
 * computed from the scenario file (default: resource standin/scenario.json), whose layout is:
 *   groups[{id, name, hierarchy "Tier>Server[>BusinessTransaction]", graphs[{id, name, classification, expression}]}]
 *     (groups with id >= 1000000 are derived; expression lists the "grpId_graphId" they are built from),
 *   series[{metric "grpId_graphId", vector, base, wave, count, spikes[{at, minutes, add}]}],
 *   backCorrelations{"effect grpId_graphId": [cause ids]},
 *   exceptions[{vector "Tier>Server", name, classId, throwingClassId, throwingMethodId, backend, at, minutes}],
 *   alerts[{metric "grpId_graphId", threshold, severity, rule}] (the metric's series with a value per level are watched),
 *   calls[{from "Tier>Transaction", to "Tier>Transaction"}] (the business transactions one calls).
 * POST /extensions/<service> records a JSON body an integration client sends; GET lists those received.
 * Times "at" are minutes relative to the server start; one sample per minute, value = base + wave x
 * sin(2 pi minute / 15) + the spikes active at that minute.
 * Usage: MonitoringServer [port, default 18443] [scenario file].
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringServer {

  private static final Logger logger = LogManager.getLogger(MonitoringServer.class);
  private static final char[] PASS = "standin".toCharArray();
  private static final String YY = "MM/dd/yy HH:mm:ss", YYYY = "MM/dd/yyyy HH:mm:ss";
  private static final String CLASSIFICATION = "metrics_classification";

  private interface Handler { String handle(HttpExchange ex) throws Exception; }

  private final Scenario scenario;
  private final Map<String, JsonArray> received = new HashMap<>();

  private MonitoringServer(Scenario scenario) {
    this.scenario = scenario;
  }

  public static void main(String[] args) throws Exception {
    HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18443, args.length > 1 ? args[1] : null);
    System.out.println("Monitoring stand-in listening on https://127.0.0.1:" + server.getAddress().getPort());
  }

  private static HttpsServer running;
  private static long runningStart;

  /** Starts the server on the default scenario once per JVM; later calls return that server. */
  public static synchronized HttpsServer start(int port) throws Exception {
    if (running == null) {
      Scenario scenario = Scenario.load(null);
      running = serve(port, scenario);
      runningStart = scenario.startMinute * 60000;
    }
    return running;
  }

  /** Epoch millis of the minute the scenario times of the server of start(port) count from. */
  public static synchronized long startMillis() {
    return runningStart;
  }

  public static HttpsServer start(int port, String scenarioFile) throws Exception {
    return serve(port, Scenario.load(scenarioFile));
  }

  private static HttpsServer serve(int port, Scenario scenario) throws Exception {
    MonitoringServer m = new MonitoringServer(scenario);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "standin");
      t.setDaemon(true);
      return t;
    }));
    m.route(server, "/checkgraph", m::checkGraph);
    m.route(server, "/fetch", m::checkGraph);
    m.route(server, "/tsdb/checkgraph", m::tsdbCheckGraph);
    m.route(server, "/metric/name", m::metricName);
    m.route(server, "/metric/id", m::metricId);
    m.route(server, "/backcorr", m::backCorr);
    m.route(server, "/groupcall", m::groupCall);
    m.route(server, "/metadata", m::metadata);
    m.route(server, "/node/ALL/DashboardServer/v2/web/dashboard/getDerivedExp", m::derivedExpression);
    m.route(server, "/prune", m::prune);
    m.route(server, "/exception/stats", m::exceptionStats);
    m.route(server, "/exception/summary", m::exceptionSummary);
    m.route(server, "/alerts", ex -> m.alerts(body(ex), "fromTimeStamp", "toTimeStamp"));
    m.route(server, "/tsdb/alerts", ex -> m.alerts(body(ex), "startTime", "endTime"));
    m.route(server, "/txnflow", m::txnFlow);
    m.route(server, "/extensions/", m::extensions);
    server.start();
    return server;
  }

  /** A key pair made by the JDK's keytool in a temporary keystore, which is deleted once loaded. */
  private static SSLContext sslContext() throws Exception {
    Path dir = Files.createTempDirectory("standin");
    Path file = dir.resolve("standin.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PASS), "-keypass", new String(PASS))
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0)
      throw new IllegalStateException("keytool failed: " + out);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(file)) {
      store.load(in, PASS);
    } finally {
      Files.delete(file);
      Files.delete(dir);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, PASS);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  /** Bad input gets 400: the check-graph error line for GET samples, else a JSON status. */
  private void route(HttpsServer server, String path, Handler handler) {
    server.createContext(path, ex -> {
      String body;
      int code = 200;
      try {
        body = handler.handle(ex);
      } catch (Exception e) {
        String msg = e.toString();
        logger.warn("{} {}: {}", ex.getRequestMethod(), ex.getRequestURI(), msg);
        code = 400;
        if (path.equals("/checkgraph") || path.equals("/fetch")) {
          body = "ERROR: Inputs are not valid: " + msg;
        } else {
          JsonObject status = new JsonObject();
          status.addProperty("code", 400);
          status.addProperty("msg", msg);
          status.addProperty("detailedMsg", msg);
          JsonObject reply = one("status", status);
          reply.addProperty("errorMsg", msg);
          body = reply.toString();
        }
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(code, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    });
  }

  /** CheckGraphAPI and fetchAPI: a ".*" vector is a regex answered as data[]; else one vector's Samples. */
  private String checkGraph(HttpExchange ex) throws Exception {
    Map<String, String> q = query(ex);
    String vector = q.get("vector");
    boolean many = vector.contains(".*");
    Predicate<String> match = many ? Pattern.compile(vector).asMatchPredicate() : vector::equals;
    long from = time(q.get("start")), to = time(q.get("end"));
    JsonArray data = new JsonArray();
    for (Scenario.Series s : scenario.series(q.get("group") + "_" + q.get("graph"), match)) {
      JsonObject v = new JsonObject();
      v.addProperty("vectorName", s.vector);
      v.add("Samples", samples(s, from, to, many ? YY : YYYY, "PacketTime", "graphValue", "count", "Min", "Max"));
      data.add(v);
    }
    if (many)
      return one("data", data).toString();
    return one("Samples", data.isEmpty() ? new JsonArray() : data.get(0).getAsJsonObject().get("Samples")).toString();
  }

  private String tsdbCheckGraph(HttpExchange ex) throws Exception {
    JsonObject req = body(ex);
    JsonObject measure = req.getAsJsonObject("measure");
    Scenario.Group group = scenario.group(measure.get("mgId").getAsInt());
    JsonArray tags = req.getAsJsonObject("subject").getAsJsonArray("tags");
    long from = time(req.get("startTime").getAsString()), to = time(req.get("endTime").getAsString());
    JsonArray sampleData = new JsonArray();
    int packets = 0;
    if (group != null)
      for (Scenario.Series s : scenario.series(group.id + "_" + measure.get("metricId").getAsInt(), v -> tagsMatch(group.hierarchy, v, tags))) {
        JsonObject v = new JsonObject();
        v.addProperty("vecName", s.vector);
        JsonArray data = samples(s, from, to, YY, "packetTime", "graphValue", "count", "min", "max");
        packets += data.size();
        v.add("data", data);
        sampleData.add(v);
      }
    JsonObject reply = new JsonObject();
    reply.addProperty("totalPacket", packets);
    reply.addProperty("errorMsg", packets == 0 ? "No data for the measure and subject in the window" : "");
    reply.add("sampleData", sampleData);
    return reply.toString();
  }

  private String metricName(HttpExchange ex) {
    Map<String, String> q = query(ex);
    Scenario.Group group = scenario.group(Integer.parseInt(q.get("group")));
    Scenario.Graph graph = known(scenario.graph(group, Integer.parseInt(q.get("graph"))), q);
    JsonObject info = new JsonObject();
    info.addProperty("GroupName", group.name);
    info.addProperty("GraphName", graph.name);
    return one("metricinfo", info).toString();
  }

  private String metricId(HttpExchange ex) {
    Map<String, String> q = query(ex);
    Scenario.Group group = scenario.groups.stream().filter(g -> g.name.equals(q.get("groupName"))).findFirst().orElse(null);
    Scenario.Graph graph = known(group == null ? null
        : group.graphs.stream().filter(g -> g.name.equals(q.get("graphName"))).findFirst().orElse(null), q);
    JsonObject info = new JsonObject();
    info.addProperty("GroupId", group.id);
    info.addProperty("GraphId", graph.id);
    return one("metricinfo", info).toString();
  }

  /** Object form: "grpId_graphId" of each cause to its "Group:Graph" name. */
  private String backCorr(HttpExchange ex) {
    JsonObject reply = new JsonObject();
    for (String id : scenario.backCorrelations.getOrDefault(query(ex).get("metric"), List.of())) {
      String[] ids = id.split("_");
      Scenario.Group group = scenario.group(Integer.parseInt(ids[0]));
      reply.addProperty(id, group.name + ":" + scenario.graph(group, Integer.parseInt(ids[1])).name);
    }
    return reply.toString();
  }

  /** opType 16 asks for the derived groups, any other for the plain ones; mgIds, when given, narrow them. */
  private String groupCall(HttpExchange ex) throws Exception {
    JsonObject req = body(ex);
    boolean derived = req.has("opType") && req.get("opType").getAsInt() == 16;
    Set<String> ids = new HashSet<>();
    if (req.has("mgIds") && req.get("mgIds").isJsonArray())
      req.getAsJsonArray("mgIds").forEach(id -> ids.add(id.getAsString()));
    JsonArray groups = new JsonArray();
    for (Scenario.Group g : scenario.groups) {
      if ((g.id >= 1000000) != derived || !ids.isEmpty() && !ids.contains(String.valueOf(g.id)))
        continue;
      JsonArray graphs = new JsonArray();
      JsonArray groupAttr = new JsonArray();
      for (Scenario.Graph graph : g.graphs) {
        JsonArray attr = new JsonArray();
        if (graph.classification != null) {
          JsonObject a = new JsonObject();
          a.addProperty("key", CLASSIFICATION);
          a.addProperty("value", graph.classification);
          attr.add(a);
          if (!groupAttr.contains(a))
            groupAttr.add(a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("metricId", graph.id);
        o.addProperty("metric", graph.name);
        o.add("mAttr", attr);
        graphs.add(o);
      }
      JsonObject o = new JsonObject();
      o.addProperty("mgId", g.id);
      o.addProperty("mg", g.name);
      o.addProperty("hierarchicalComponent", g.hierarchy);
      o.add("mAttr", groupAttr);
      o.add("graph", graphs);
      groups.add(o);
    }
    JsonObject reply = one("status", status("detailedMsg"));
    reply.add("group", groups);
    return reply.toString();
  }

  /** Metrics with one of the asked classifications and a series under the asked subject tags. */
  private String metadata(HttpExchange ex) throws Exception {
    JsonObject grpBy = body(ex).getAsJsonObject("grpBy");
    Set<String> classes = new HashSet<>();
    for (JsonElement e : grpBy.getAsJsonArray("mAttr"))
      if (e.getAsJsonObject().get("key").getAsString().equals(CLASSIFICATION))
        classes.add(e.getAsJsonObject().get("value").getAsString());
    JsonArray tags = grpBy.getAsJsonObject("subject").getAsJsonArray("tags");
    JsonArray grpMetaData = new JsonArray();
    for (Scenario.Group g : scenario.groups) {
      JsonArray mdata = new JsonArray();
      for (Scenario.Graph graph : g.graphs)
        if (classes.contains(graph.classification) && !scenario.series(g.id + "_" + graph.id, v -> tagsMatch(g.hierarchy, v, tags)).isEmpty())
          mdata.add(one("measure", measure(g, graph)));
      if (!mdata.isEmpty()) {
        JsonObject o = new JsonObject();
        o.addProperty("mgId", g.id);
        o.addProperty("mg", g.name);
        o.add("mdata", mdata);
        grpMetaData.add(o);
      }
    }
    JsonObject reply = one("status", status("msg"));
    reply.add("grpMetaData", grpMetaData);
    return reply.toString();
  }

  /** The derived metric's expression: one variable per metric it is built from. */
  private String derivedExpression(HttpExchange ex) throws Exception {
    JsonObject req = body(ex);
    Scenario.Graph graph = known(scenario.graph(scenario.group(req.get("metricGroupId").getAsInt()), req.get("metricId").getAsInt()), req);
    JsonArray variables = new JsonArray();
    for (String id : graph.expression) {
      String[] ids = id.split("_");
      Scenario.Group g = scenario.group(Integer.parseInt(ids[0]));
      JsonObject m = measure(g, scenario.graph(g, Integer.parseInt(ids[1])));
      m.addProperty("mgType", 0);
      m.addProperty("mgTypeId", 0);
      JsonArray gCtx = new JsonArray();
      gCtx.add(one("measure", m));
      variables.add(one("gCtx", gCtx));
    }
    JsonArray expressions = new JsonArray();
    expressions.add(one("variable", variables));
    return one("metricExpression", expressions).toString();
  }

  /** Keeps the roots of which a node in allnode is in a scenario spike at its time stamp. */
  private String prune(HttpExchange ex) throws Exception {
    JsonObject req = body(ex);
    JsonObject nodes = JsonParser.parseString(req.get("allnode").getAsString()).getAsJsonObject().getAsJsonObject("data");
    List<String> kept = new ArrayList<>();
    for (String root : req.get("rootcause").getAsString().split(",\\s*"))
      for (JsonElement e : nodes.asMap().values()) {
        JsonObject n = e.getAsJsonObject();
        if (!kept.contains(root) && root.equals(str(n, "group") + ":" + str(n, "graph")) && inSpike(n))
          kept.add(root);
      }
    JsonObject reply = new JsonObject();
    reply.addProperty("Prediction", String.join(",", kept));
    return reply.toString();
  }

  private boolean inSpike(JsonObject node) {
    long minute;
    try {
      minute = time(str(node, "timeStamp")) / 60000;
    } catch (Exception e) {
      minute = -1;
    }
    for (Scenario.Series s : scenario.series(str(node, "groupId") + "_" + str(node, "graphId"), str(node, "vector")::equals))
      if (minute < 0 ? !s.spikes.isEmpty() : scenario.spikeAt(s, minute))
        return true;
    return false;
  }

  /** The exceptions of one tier>server within the window, by name. */
  private String exceptionStats(HttpExchange ex) throws Exception {
    JsonObject req = body(ex);
    String vector = req.get("tiername").getAsString() + ">" + req.get("servername").getAsString();
    long from = time(req.get("starttime").getAsString()), to = time(req.get("endtime").getAsString());
    JsonObject byName = new JsonObject();
    for (Scenario.ExceptionStat e : scenario.exceptions) {
      if (!e.vector.equals(vector) || minutesIn(e, from, to) == 0)
        continue;
      JsonObject ids = new JsonObject();
      ids.addProperty("exceptionclassid", e.classId);
      ids.addProperty("exceptionthrowingclassid", e.throwingClassId);
      ids.addProperty("exceptionthrowingmethodid", e.throwingMethodId);
      if (!byName.has(e.name))
        byName.add(e.name, new JsonArray());
      byName.getAsJsonArray(e.name).add(ids);
    }
    return one("exception_details", one(vector, byName)).toString();
  }

  /** The backend each matching exception was thrown towards, with its minutes in the window. */
  private String exceptionSummary(HttpExchange ex) throws Exception {
    Map<String, String> q = query(ex);
    long from = time(q.get("start")), to = time(q.get("end"));
    JsonArray details = new JsonArray();
    for (Scenario.ExceptionStat e : scenario.exceptions)
      if (e.vector.equals(q.get("tier") + ">" + q.get("server")) && e.name.equals(q.get("exception"))
          && e.classId.equals(q.get("classId")) && minutesIn(e, from, to) > 0) {
        JsonObject o = new JsonObject();
        o.addProperty("backendname", e.backend);
        o.addProperty("count", minutesIn(e, from, to));
        details.add(o);
      }
    return one("exception_details", details).toString();
  }

  /**
   * The alert feed: each breach of a rule's threshold that is on in the window's minutes, or ends in
   * them, gives a Started event at its first minute and, once the value is back under, an Ended one.
   */
  private String alerts(JsonObject req, String fromKey, String toKey) throws Exception {
    long lo = time(req.get(fromKey).getAsString()) / 60000 + 1, hi = time(req.get(toKey).getAsString()) / 60000;
    JsonArray alerts = new JsonArray();
    for (Scenario.AlertRule rule : scenario.alerts)
      for (Scenario.Series s : scenario.series(rule.metric, v -> v.split(">").length == levels(rule).length))
        for (long m = lo - 1; m <= hi; m++) {
          if (scenario.value(s, m) < rule.threshold)
            continue;
          long b = m, e = m;
          while (b > m - 1440 && scenario.value(s, b - 1) >= rule.threshold)
            b--;
          while (e <= hi && scenario.value(s, e) >= rule.threshold)
            e++;
          alerts.add(alert(rule, s, b, b, "Started"));
          if (e <= hi)
            alerts.add(alert(rule, s, b, e, "Ended"));
          m = e;
        }
    return one("alerts", alerts).toString();
  }

  /** The group's hierarchy levels: only series with a value on each (not the tier totals) raise alerts. */
  private String[] levels(Scenario.AlertRule rule) {
    return scenario.group(Integer.parseInt(rule.metric.split("_")[0])).hierarchy.split(">");
  }

  private JsonObject alert(Scenario.AlertRule rule, Scenario.Series s, long start, long minute, String status) {
    String[] ids = rule.metric.split("_");
    Scenario.Group g = scenario.group(Integer.parseInt(ids[0]));
    Scenario.Graph graph = scenario.graph(g, Integer.parseInt(ids[1]));
    double v = scenario.value(s, minute);
    JsonObject a = measure(g, graph);
    a.addProperty("id", rule.metric + ":" + s.vector + ":" + start);
    a.addProperty("status", status);
    a.addProperty("time", minute * 60000);
    a.addProperty("severity", rule.severity);
    a.addProperty("prevSeverity", status.equals("Started") ? 0 : rule.severity);
    a.addProperty("alertType", "Threshold");
    a.addProperty("ruleName", rule.rule);
    a.addProperty("vector", s.vector);
    a.addProperty("value", String.valueOf(v));
    a.addProperty("threshold", String.valueOf(rule.threshold));
    a.addProperty("message", graph.name + " of " + s.vector + " is " + v + " against threshold " + rule.threshold);
    JsonArray tags = new JsonArray();
    String[] levels = levels(rule), parts = s.vector.split(">");
    for (int i = 0; i < parts.length; i++) {
      JsonObject t = new JsonObject();
      t.addProperty("key", levels[i]);
      t.addProperty("value", parts[i]);
      tags.add(t);
    }
    a.add("tags", tags);
    return a;
  }

  /** The calls reachable from tier>transaction whose callee reports the metric, and the node of each tier. */
  private String txnFlow(HttpExchange ex) {
    Map<String, String> q = query(ex);
    String metric = q.get("group") + "_" + q.get("graph");
    String node = "127.0.0.1:" + ex.getLocalAddress().getPort();
    JsonObject tiers = new JsonObject();
    tiers.addProperty(q.get("tier"), node);
    JsonArray calls = new JsonArray();
    List<String> reached = new ArrayList<>(List.of(q.get("tier") + ">" + q.get("transaction")));
    for (int i = 0; i < reached.size(); i++)
      for (Scenario.Call c : scenario.calls)
        if (c.from.equals(reached.get(i)) && !scenario.series(metric, c.to::equals).isEmpty()) {
          JsonObject call = new JsonObject();
          call.addProperty("from", c.from);
          call.addProperty("to", c.to);
          calls.add(call);
          tiers.addProperty(c.to.split(">")[0], node);
          if (!reached.contains(c.to))
            reached.add(c.to);
        }
    JsonObject reply = one("calls", calls);
    reply.add("tiers", tiers);
    return reply.toString();
  }

  private String extensions(HttpExchange ex) throws Exception {
    String service = ex.getRequestURI().getPath().substring("/extensions/".length());
    synchronized (received) {
      JsonArray list = received.computeIfAbsent(service, s -> new JsonArray());
      if (!ex.getRequestMethod().equals("POST"))
        return list.toString();
      list.add(body(ex));
      return status("msg").toString();
    }
  }

  /** The exception's active minute marks in [from, to], both ends counted: a window of one minute mark holds that minute. */
  private long minutesIn(Scenario.ExceptionStat e, long from, long to) {
    long first = Math.max((from + 59999) / 60000, scenario.startMinute + e.at);
    long last = Math.min(to / 60000, scenario.startMinute + e.at + e.minutes - 1);
    return Math.max(0, last - first + 1);
  }

  /** One sample per minute mark in (from, to]; a window of exactly n minutes gives n samples. */
  private JsonArray samples(Scenario.Series s, long from, long to, String format, String... keys) {
    SimpleDateFormat f = new SimpleDateFormat(format);
    JsonArray list = new JsonArray();
    for (long m = Math.floorDiv(from, 60000) + 1; m <= Math.floorDiv(to, 60000); m++) {
      double v = scenario.value(s, m);
      JsonObject p = new JsonObject();
      p.addProperty(keys[0], f.format(new Date(m * 60000)));
      p.addProperty(keys[1], v);
      p.addProperty(keys[2], s.count);
      p.addProperty(keys[3], v);
      p.addProperty(keys[4], v);
      list.add(p);
    }
    return list;
  }

  /** Each tag on a level of the hierarchy must match: mode 2 as a "*" pattern, else exactly. */
  private static boolean tagsMatch(String hierarchy, String vector, JsonArray tags) {
    List<String> levels = List.of(hierarchy.split(">"));
    String[] parts = vector.split(">");
    for (JsonElement e : tags) {
      JsonObject t = e.getAsJsonObject();
      int i = levels.indexOf(t.get("key").getAsString());
      if (i < 0 || i >= parts.length)
        continue;
      String value = t.get("value").getAsString();
      boolean all = t.has("mode") && t.get("mode").getAsInt() == 2;
      if (all ? !parts[i].matches("\\Q" + value.replace("*", "\\E.*\\Q") + "\\E") : !parts[i].equals(value))
        return false;
    }
    return true;
  }

  private static JsonObject measure(Scenario.Group g, Scenario.Graph graph) {
    JsonObject m = new JsonObject();
    m.addProperty("mgId", g.id);
    m.addProperty("mg", g.name);
    m.addProperty("metricId", graph.id);
    m.addProperty("metric", graph.name);
    return m;
  }

  private static JsonObject status(String msgKey) {
    JsonObject status = new JsonObject();
    status.addProperty("code", 200);
    status.addProperty(msgKey, "OK");
    return status;
  }

  private static <T> T known(T found, Object request) {
    if (found == null)
      throw new IllegalArgumentException("No such metric in the scenario: " + request);
    return found;
  }

  private static JsonObject one(String key, JsonElement value) {
    JsonObject o = new JsonObject();
    o.add(key, value);
    return o;
  }

  private static String str(JsonObject o, String key) {
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
  }

  /** "MM/dd/yy HH:mm:ss" reads both 2- and 4-digit years; digits alone are epoch millis. */
  private static long time(String s) throws Exception {
    if (s.matches("\\d+"))
      return Long.parseLong(s);
    SimpleDateFormat f = new SimpleDateFormat(YY);
    f.setLenient(false);
    return f.parse(s).getTime();
  }

  private static JsonObject body(HttpExchange ex) throws Exception {
    try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
      return JsonParser.parseReader(in).getAsJsonObject();
    }
  }

  /** Query values are percent-decoded; a "+" stays a plus, since vectors are regexes. */
  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null)
      for (String pair : raw.split("&")) {
        int i = pair.indexOf('=');
        if (i > 0)
          q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
      }
    return q;
  }
}
