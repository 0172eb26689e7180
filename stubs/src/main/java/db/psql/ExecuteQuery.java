/*
 * Stand-in for db.psql.ExecuteQuery of the outside persistence library: autoRca's reads and writes on
 * PostgreSQL with the settings of db.Constants, through a HikariCP pool when enabled. The tables
 * (db/schema.sql beside this class) are created on the first connection. SQL errors are logged and
 * give empty results, except where a caller handles them (writeAlerts, writeIncidents).
 */
package db.psql;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import db.Constants;
import db.schema.Alert;
import db.schema.IPRCA;
import db.schema.Incident;
import db.schema.IprcaConfig;
import db.schema.MetricInfo;
import db.schema.PriorityIncidentID;
import db.schema.TxnFlow;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.postgresql.ds.PGSimpleDataSource;

import javax.sql.DataSource;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecuteQuery {

  private static final Logger logger = LogManager.getLogger(ExecuteQuery.class);
  private static final Gson gson = new Gson();
  private static DataSource source;

  private static final String ALERT_COLS = "id, alert_type, status, tier, server, group_name, graph_name, severity, psev,"
      + " alert_time, incident_id, alert_value, threshold, alert_message, tier_incident_id, rule_name, ip, version,"
      + " anomalous, rca_flag, report, gtags";
  private static final String ALERT_INSERT = "INSERT INTO alerts (" + ALERT_COLS + ") VALUES (" + marks(22) + ")";
  private static final String INCIDENT_COLS = "id, status, source, start_time, end_time, root_cause, probable_root_cause,"
      + " server, tier, all_probable_root_causes, anomalous, alert_count, version, graph, ip, rcastatus,"
      + " system_generated_roots, ip_rca_map";
  private static final String INCIDENT_INSERT = "INSERT INTO incidents (" + INCIDENT_COLS + ") VALUES (" + marks(18) + ")";
  private static final String ALERT_UPSERT = ALERT_INSERT + " ON CONFLICT (id, incident_id, alert_time) DO UPDATE SET "
      + assignments(ALERT_COLS, "").replace("gtags = EXCLUDED.gtags", "gtags = COALESCE(EXCLUDED.gtags, alerts.gtags)");
  private static final String INCIDENT_UPSERT = INCIDENT_INSERT + " ON CONFLICT (id) DO UPDATE SET "
      + assignments(INCIDENT_COLS, "source");
  // Server-level child incidents of a tier incident are named "S<n><tierIncidentId>".
  private static final String CHILD_OF = "%1$s ~ '^S[0-9]' AND ltrim(substr(%1$s, 2), '0123456789') = ?";

  private interface Row<T> {
    T read(ResultSet rs) throws SQLException;
  }

  private static String marks(int n) {
    return String.join(", ", Collections.nCopies(n, "?"));
  }

  /** "col = EXCLUDED.col, ..." for the columns except the key "id" and the one named. */
  private static String assignments(String cols, String keep) {
    StringBuilder set = new StringBuilder();
    for (String col : cols.split(", "))
      if (!col.equals("id") && !col.equals(keep))
        set.append(set.length() == 0 ? "" : ", ").append(col).append(" = EXCLUDED.").append(col);
    return set.toString();
  }

  private static synchronized DataSource source() throws SQLException {
    if (source == null) {
      DataSource ds;
      if (Constants.enableDbConnectionPool) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(Constants.url());
        config.setUsername(Constants.dbUserName);
        config.setPassword(Constants.dbPassWord);
        config.setMaximumPoolSize(Constants.poolSize);
        config.setMinimumIdle(Constants.minIdle);
        try {
          ds = new HikariDataSource(config);
        } catch (RuntimeException e) {
          throw new SQLException("connection pool not started", e);
        }
      } else {
        PGSimpleDataSource simple = new PGSimpleDataSource();
        simple.setURL(Constants.url());
        simple.setUser(Constants.dbUserName);
        simple.setPassword(Constants.dbPassWord);
        ds = simple;
      }
      try (Connection c = ds.getConnection(); Statement st = c.createStatement();
          InputStream in = ExecuteQuery.class.getResourceAsStream("/db/schema.sql")) {
        st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (java.io.IOException e) {
        throw new SQLException("db/schema.sql not readable", e);
      }
      source = ds;
    }
    return source;
  }

  private static void bind(Connection c, PreparedStatement ps, Object[] args) throws SQLException {
    for (int i = 0; i < args.length; i++) {
      Object a = args[i];
      ps.setObject(i + 1, a instanceof Collection ? c.createArrayOf("text", ((Collection<?>) a).toArray()) : a);
    }
  }

  private static void exec(String sql, Object... args) throws SQLException {
    try (Connection c = source().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      bind(c, ps, args);
      ps.executeUpdate();
    }
  }

  private static void update(String sql, Object... args) {
    try {
      exec(sql, args);
    } catch (SQLException e) {
      logger.error("DB update failed: {} : {}", sql, e.getMessage());
    }
  }

  private static void batch(String sql, List<Object[]> rows) throws SQLException {
    try (Connection c = source().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      int n = 0;
      for (Object[] row : rows) {
        bind(c, ps, row);
        ps.addBatch();
        if (++n % Math.max(1, Constants.batchSize) == 0)
          ps.executeBatch();
      }
      ps.executeBatch();
    }
  }

  private static <T> ArrayList<T> query(String sql, Row<T> row, Object... args) {
    ArrayList<T> out = new ArrayList<>();
    try (Connection c = source().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      bind(c, ps, args);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          out.add(row.read(rs));
      }
    } catch (SQLException e) {
      logger.error("DB query failed: {} : {}", sql, e.getMessage());
    }
    return out;
  }

  private static <T> T first(ArrayList<T> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }

  private static Timestamp ts(String time) throws SQLException {
    try {
      return time == null || time.isEmpty() ? null : new Timestamp(new SimpleDateFormat(Constants.dateFormat).parse(time).getTime());
    } catch (ParseException e) {
      throw new SQLException("time not in " + Constants.dateFormat + ": " + time, e);
    }
  }

  private static String time(ResultSet rs, String column) throws SQLException {
    Timestamp t = rs.getTimestamp(column);
    return t == null ? null : new SimpleDateFormat(Constants.dateFormat).format(t);
  }

  private static ArrayList<String> list(ResultSet rs, String column) throws SQLException {
    Array a = rs.getArray(column);
    return a == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList((String[]) a.getArray()));
  }

  // ---- alerts ----

  private static List<Object[]> alertRows(ArrayList<Alert> alerts) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    for (Alert a : alerts)
      rows.add(new Object[] { a.getId(), a.getAlertType(), a.getStatus(), a.getTier(), a.getServer(), a.getGroup(),
          a.getGraph(), a.getSeverity(), a.getpSev(), ts(a.getAlertTime()), a.getIncidentId(), a.getAlertValue(),
          a.getThreshold(), a.getAlertMessage(), a.getTierIncidentId(), a.getRuleName(), a.getIp(), a.getVersion(),
          a.getAnomalous(), a.getRcaFlag(), a.getReport(), a.getgTags() });
    return rows;
  }

  private static Alert alert(ResultSet rs) throws SQLException {
    Alert a = new Alert(rs.getString("id"), rs.getString("alert_type"), rs.getString("status"), rs.getString("tier"),
        rs.getString("server"), rs.getString("group_name"), rs.getString("graph_name"), rs.getString("severity"),
        rs.getString("psev"), time(rs, "alert_time"), rs.getString("incident_id"), rs.getString("alert_value"),
        rs.getString("threshold"), rs.getString("alert_message"), rs.getString("tier_incident_id"),
        rs.getString("rule_name"), rs.getString("ip"), rs.getString("version"), rs.getInt("anomalous"),
        rs.getInt("rca_flag"), rs.getString("report"));
    a.setgTags(rs.getString("gtags"));
    return a;
  }

  /** Inserts the alerts, or updates every field of an alert already stored (same id, incident and time). */
  public static void upsertAlerts(ArrayList<Alert> alerts) {
    try {
      batch(ALERT_UPSERT, alertRows(alerts));
    } catch (SQLException e) {
      logger.error("upsertAlerts failed: {}", e.getMessage());
    }
  }

  public static void writeAlerts(ArrayList<Alert> alerts) throws SQLException {
    batch(ALERT_INSERT, alertRows(alerts));
  }

  public static ArrayList<Alert> getAlertsByIncidentId(String incidentId) {
    return query("SELECT * FROM alerts WHERE incident_id = ? ORDER BY alert_time", ExecuteQuery::alert, incidentId);
  }

  public static ArrayList<Alert> getAlertsByTierIncidentId(String tierIncidentId) {
    return query("SELECT * FROM alerts WHERE tier_incident_id = ? ORDER BY alert_time", ExecuteQuery::alert, tierIncidentId);
  }

  public static void deleteAlerts(String incidentId) {
    update("DELETE FROM alerts WHERE incident_id = ?", incidentId);
  }

  /** The tier incident proved false: its alerts no longer belong to it (they stay with their server incidents). */
  public static void removeFalseTierIncidentAlerts(String tierIncidentId) {
    update("UPDATE alerts SET tier_incident_id = '' WHERE tier_incident_id = ?", tierIncidentId);
  }

  /** Distinct "k=v" gTags of the alerts of a server or tier incident, comma separated; null when none. */
  public static String fetchGTagFromAlertTable(String incidentId) {
    return first(query("SELECT string_agg(DISTINCT t, ',') FROM alerts, unnest(string_to_array(gtags, ',')) t"
        + " WHERE (incident_id = ? OR tier_incident_id = ?) AND t <> ''", rs -> rs.getString(1), incidentId, incidentId));
  }

  // ---- incidents ----

  private static Object[] incidentRow(Incident i) throws SQLException {
    return new Object[] { i.getId(), i.getStatus(), i.getSource(), ts(i.getStartTime()), ts(i.getEndTime()),
        i.getRootCause(), i.getProbableRootCause(), i.getServer(), i.getTier(), i.getAllProbableRootCauses(),
        i.getAnomalous(), i.getAlertCount(), i.getVersion(), i.getGraph(), i.getIp(), i.getRcastatus(),
        gson.toJson(i.getSystemGeneratedRoots()), gson.toJson(i.getIpRcaMap()) };
  }

  private static Incident incident(ResultSet rs) throws SQLException {
    Incident i = new Incident(rs.getString("id"), rs.getString("status"), rs.getString("source"),
        time(rs, "start_time"), time(rs, "end_time"), rs.getString("root_cause"), rs.getString("probable_root_cause"),
        rs.getString("server"), rs.getString("tier"), rs.getString("all_probable_root_causes"), rs.getInt("anomalous"),
        rs.getInt("alert_count"), rs.getString("version"), rs.getString("graph"), rs.getString("ip"),
        gson.fromJson(rs.getString("system_generated_roots"), new TypeToken<List<String>>() {}.getType()));
    i.setRcastatus(rs.getString("rcastatus"));
    HashMap<String, HashSet<String>> ipRcaMap = gson.fromJson(rs.getString("ip_rca_map"),
        new TypeToken<HashMap<String, HashSet<String>>>() {}.getType());
    if (ipRcaMap != null)
      i.setIpRcaMap(ipRcaMap);
    return i;
  }

  /** Inserts new incidents; throws when one is already stored. */
  public static void writeIncidents(ArrayList<Incident> incidents) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    for (Incident i : incidents)
      rows.add(incidentRow(i));
    batch(INCIDENT_INSERT, rows);
  }

  /** Stores the incident's current fields, inserting it when absent; the source alert set on insert is kept. */
  public static void updateIncidents(Incident incident) {
    try {
      exec(INCIDENT_UPSERT, incidentRow(incident));
    } catch (SQLException e) {
      logger.error("updateIncidents failed for {}: {}", incident.getId(), e.getMessage());
    }
  }

  public static Incident getIncident(String incidentId) {
    return first(query("SELECT * FROM incidents WHERE id = ?", ExecuteQuery::incident, incidentId));
  }

  public static void deleteIncident(String incidentId) {
    update("DELETE FROM incidents WHERE id = ?", incidentId);
  }

  /** Deletes the server-level child incidents of a tier incident and their custom alerts. */
  public static void deleteIncidentsTierLevel(String tierIncidentId) {
    update("DELETE FROM alerts WHERE " + String.format(CHILD_OF, "incident_id"), tierIncidentId);
    update("DELETE FROM incidents WHERE " + String.format(CHILD_OF, "id"), tierIncidentId);
  }

  public static ArrayList<Incident> getServersOfTierIncident(String tierIncidentId) {
    return query("SELECT * FROM incidents WHERE " + String.format(CHILD_OF, "id") + " ORDER BY id",
        ExecuteQuery::incident, tierIncidentId);
  }

  /** Renames incidents, old id to new id. */
  public static void updateIncidentIds(HashMap<String, String> ids) {
    for (Map.Entry<String, String> id : ids.entrySet())
      update("UPDATE incidents SET id = ? WHERE id = ?", id.getValue(), id.getKey());
  }

  /** Records the alert an incident was raised from (stored with the incident). */
  public static void addSource(Incident incident, String alertId) {
    incident.setSource(alertId);
    update("UPDATE incidents SET source = ? WHERE id = ?", alertId, incident.getId());
  }

  /** Stores the result of a GBS incident under its IP-RCA key (GB##rootTier##incident). */
  public static void updateIPRCA(Incident incident) {
    update("INSERT INTO iprca_result (incident_id, iprca_key, root_cause, anomalous) VALUES (?, ?, ?, ?)"
        + " ON CONFLICT (incident_id) DO UPDATE SET iprca_key = EXCLUDED.iprca_key, root_cause = EXCLUDED.root_cause,"
        + " anomalous = EXCLUDED.anomalous", incident.getId(), incident.getId().replaceAll("GBS\\d+", "GB"),
        incident.getRootCause(), incident.getAnomalous());
  }

  // ---- priority (re-RCA requests) ----

  public static ArrayList<PriorityIncidentID> getPriorityIncidentId(String dc, int status) {
    return query("SELECT incident_id FROM priority_incidents WHERE dc = ? AND status = ?",
        rs -> new PriorityIncidentID(rs.getString(1)), dc, status);
  }

  public static void updatePriorityIncidentId(String incidentId, int status) {
    update("UPDATE priority_incidents SET status = ? WHERE incident_id = ?", status, incidentId);
  }

  public static void deletePriorityIncidnetId(String incidentId) {
    update("DELETE FROM priority_incidents WHERE incident_id = ?", incidentId);
  }

  // ---- metric names ----

  public static void writeMetricInfo(ArrayList<MetricInfo> metrics) {
    List<Object[]> rows = new ArrayList<>();
    for (MetricInfo m : metrics)
      rows.add(new Object[] { m.getGroupId(), m.getGroupName(), m.getGraphId(), m.getGraphName(), m.getIp() });
    try {
      batch("INSERT INTO metric_info (group_id, group_name, graph_id, graph_name, ip) VALUES (?, ?, ?, ?, ?)"
          + " ON CONFLICT (group_id, graph_id, ip) DO UPDATE SET group_name = EXCLUDED.group_name,"
          + " graph_name = EXCLUDED.graph_name", rows);
    } catch (SQLException e) {
      logger.error("writeMetricInfo failed: {}", e.getMessage());
    }
  }

  /** Pairs {"grpId_graphId", "Group:Graph"} of all known metrics. */
  private static ArrayList<String[]> metricNames() {
    return query("SELECT DISTINCT group_id || '_' || graph_id, group_name || ':' || graph_name FROM metric_info",
        rs -> new String[] { rs.getString(1), rs.getString(2) });
  }

  public static HashMap<String, String> fetchGrpGraphNameId() {
    HashMap<String, String> idToName = new HashMap<>();
    for (String[] m : metricNames())
      idToName.put(m[0], m[1]);
    return idToName;
  }

  public static ConcurrentHashMap<String, String> getCustomMetricsIdtoName() {
    return new ConcurrentHashMap<>(fetchGrpGraphNameId());
  }

  public static ConcurrentHashMap<String, String> getCustomMetricsNametoId() {
    ConcurrentHashMap<String, String> nameToId = new ConcurrentHashMap<>();
    for (String[] m : metricNames())
      nameToId.put(m[1], m[0]);
    return nameToId;
  }

  // ---- back-correlation knowledge base ----

  /**
   * Causers of a metric with at least the given confidence, as the back-correlation API replies:
   * {"grpId_graphId_polarity_resource": "Group:Graph"}. Causers without a name in metric_info are left out.
   */
  public static String getBackCorrMetricesIdsJson(String metricId, Double confScore) {
    Map<String, String> causers = new LinkedHashMap<>();
    for (String[] c : query("SELECT b.causer_id || '_' || b.polarity || '_' || b.resource, m.name FROM back_correlations b"
        + " JOIN (SELECT DISTINCT group_id || '_' || graph_id AS id, group_name || ':' || graph_name AS name"
        + " FROM metric_info) m ON m.id = b.causer_id WHERE b.effect_id = ? AND b.confidence >= ?"
        + " ORDER BY b.confidence DESC", rs -> new String[] { rs.getString(1), rs.getString(2) }, metricId, confScore))
      causers.put(c[0], c[1]);
    return gson.toJson(causers);
  }

  /** Counts whether the causer showed an anomaly before the effect (found) or not. */
  public static void writeCorrelationWeights(String causerId, String causerName, String effectId, String effectName,
      boolean found) {
    update("INSERT INTO correlation_weights (causer_id, effect_id, causer_name, effect_name, found, not_found)"
        + " VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (causer_id, effect_id) DO UPDATE SET causer_name = EXCLUDED.causer_name,"
        + " effect_name = EXCLUDED.effect_name, found = correlation_weights.found + EXCLUDED.found,"
        + " not_found = correlation_weights.not_found + EXCLUDED.not_found",
        causerId, effectId, causerName, effectName, found ? 1 : 0, found ? 0 : 1);
  }

  // ---- IP-RCA (beyond server) ----

  /** Transaction patterns that start an IP-RCA (pattern NA only serves the zone-shift lookup). */
  public static HashSet<String> getAllIPRCAPattern() {
    return new HashSet<>(query("SELECT DISTINCT pattern FROM iprca_config WHERE pattern <> 'NA'", rs -> rs.getString(1)));
  }

  public static String getIPRCAReferenceMet(String pattern, String grpIdGraphId) {
    return first(query("SELECT reference_metric FROM iprca_reference WHERE pattern = ? AND metric_id = ?",
        rs -> rs.getString(1), pattern, grpIdGraphId));
  }

  public static IprcaConfig getRootTierIPRCA(String tier, String pattern) {
    return first(query("SELECT root_tier, metric, transaction FROM iprca_config WHERE tier = ? AND pattern = ?",
        rs -> new IprcaConfig(rs.getString(1), rs.getString(2), rs.getString(3)), tier, pattern));
  }

  public static IPRCA getIPRCA(String key) {
    return first(query("SELECT * FROM iprca WHERE key = ?", rs -> new IPRCA(rs.getString("key"), rs.getString("root_tier"),
        list(rs, "anomalous_server_ids"), list(rs, "non_anomalous_server_ids"),
        new HashSet<>(list(rs, "bottom_server_ids"))), key));
  }

  public static void insertIntoIPRCA(IPRCA iprca) {
    update("INSERT INTO iprca (key, root_tier, anomalous_server_ids, non_anomalous_server_ids, bottom_server_ids)"
        + " VALUES (?, ?, ?, ?, ?)", iprca.getKey(), iprca.getRootTier(), iprca.getAnomalous_serverIds(),
        iprca.getNonAnomalous_serverIds(), iprca.getBottom_serverIds());
  }

  public static void deleteIPRCA(String key) {
    update("DELETE FROM iprca WHERE key = ?", key);
    update("DELETE FROM iprca_result WHERE iprca_key = ?", key);
  }

  // ---- transaction flow map ----

  public static ArrayList<TxnFlow> ReadTxnGraph(String tier, String transaction) {
    return query("SELECT graph, tier_ip_map, time FROM txn_flow WHERE tier = ? AND transaction = ?",
        rs -> new TxnFlow(rs.getString("graph"), rs.getString("tier_ip_map"), time(rs, "time")), tier, transaction);
  }

  /** Stores the flow map of a tier and transaction, replacing the one stored before. */
  public static void writeTxnGraph(String tier, String transaction, String graph, String tierIpmap, String time) throws SQLException {
    exec("INSERT INTO txn_flow (tier, transaction, graph, tier_ip_map, time) VALUES (?, ?, ?, ?, ?) ON CONFLICT (tier, transaction)"
        + " DO UPDATE SET graph = EXCLUDED.graph, tier_ip_map = EXCLUDED.tier_ip_map, time = EXCLUDED.time",
        tier, transaction, graph, tierIpmap, ts(time));
  }

  // ---- exception and hotspot plugin (isException false = hotspot) ----

  public static int checkAggregateDataindb(String incidentId, String tier, boolean isException) {
    return query("SELECT count(*) FROM exception_aggregate WHERE incident_id = ? AND tier = ? AND is_exception = ?",
        rs -> rs.getInt(1), incidentId, tier, isException).stream().findFirst().orElse(0);
  }

  public static void storeAggregateDataindb(String incidentId, String tier, String server, String responseJson,
      String machine, String requestJson, boolean isException) {
    update("INSERT INTO exception_aggregate (incident_id, tier, is_exception, server, request, response)"
        + " VALUES (?, ?, ?, ?, ?, ?)", incidentId, tier, isException, server, requestJson, responseJson);
  }

  public static String fetchAggregateDetails(String incidentId, String tier, boolean isException) {
    return first(query("SELECT response FROM exception_aggregate WHERE incident_id = ? AND tier = ? AND is_exception = ?",
        rs -> rs.getString(1), incidentId, tier, isException));
  }

  public static int checkindividualResponsefromDB(String incidentId, String tier, String server, String exceptionName,
      String machine, boolean isException) {
    return query("SELECT count(*) FROM exception_detail WHERE incident_id = ? AND tier = ? AND server = ?"
        + " AND exception_name = ? AND is_exception = ?", rs -> rs.getInt(1), incidentId, tier, server, exceptionName,
        isException).stream().findFirst().orElse(0);
  }

  public static void storeDetailedDataindb(String responseJson, String tier, String server, String exceptionName,
      String machine, String incidentId, boolean isException) {
    update("INSERT INTO exception_detail (incident_id, tier, server, exception_name, is_exception, response)"
        + " VALUES (?, ?, ?, ?, ?, ?)", incidentId, tier, server, exceptionName, isException, responseJson);
  }
}
