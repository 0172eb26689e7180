-- Tables of the stand-in for the outside persistence library (db.psql.ExecuteQuery); run once per JVM
-- on the first connection. back_correlations, metric_info, iprca_config and iprca_reference are filled
-- by the user (or by other writers), txn_flow by main.Alerttxn; the rest is written by autoRca.
CREATE TABLE IF NOT EXISTS alerts (
  id text NOT NULL, incident_id text NOT NULL, alert_time timestamp NOT NULL,
  alert_type text, status text, tier text, server text, group_name text, graph_name text, severity text,
  psev text, alert_value text, threshold text, alert_message text, tier_incident_id text, rule_name text,
  ip text, version text, anomalous int, rca_flag int, report text, gtags text,
  PRIMARY KEY (id, incident_id, alert_time));
CREATE INDEX IF NOT EXISTS alerts_tier_incident ON alerts (tier_incident_id);

CREATE TABLE IF NOT EXISTS incidents (
  id text PRIMARY KEY, status text, source text, start_time timestamp, end_time timestamp, root_cause text,
  probable_root_cause text, server text, tier text, all_probable_root_causes text, anomalous int,
  alert_count int, version text, graph text, ip text, rcastatus text, system_generated_roots text,
  ip_rca_map text);

CREATE TABLE IF NOT EXISTS priority_incidents (
  incident_id text PRIMARY KEY, dc text NOT NULL, status int NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS metric_info (
  group_id text NOT NULL, group_name text NOT NULL, graph_id text NOT NULL, graph_name text NOT NULL,
  ip text NOT NULL DEFAULT '', PRIMARY KEY (group_id, graph_id, ip));

-- Causers of an effect metric (ids "grpId_graphId"); names come from metric_info.
CREATE TABLE IF NOT EXISTS back_correlations (
  effect_id text NOT NULL, causer_id text NOT NULL, confidence double precision NOT NULL,
  polarity int NOT NULL DEFAULT 0, resource int NOT NULL DEFAULT 0, PRIMARY KEY (effect_id, causer_id));

CREATE TABLE IF NOT EXISTS correlation_weights (
  causer_id text NOT NULL, effect_id text NOT NULL, causer_name text, effect_name text,
  found int NOT NULL, not_found int NOT NULL, PRIMARY KEY (causer_id, effect_id));

-- root_tier is "tierPattern##machineIp"; pattern NA rows serve the zone-shift lookup.
CREATE TABLE IF NOT EXISTS iprca_config (
  tier text NOT NULL, pattern text NOT NULL, root_tier text NOT NULL, metric text, transaction text,
  PRIMARY KEY (tier, pattern));
CREATE TABLE IF NOT EXISTS iprca_reference (
  pattern text NOT NULL, metric_id text NOT NULL, reference_metric text NOT NULL,
  PRIMARY KEY (pattern, metric_id));
CREATE TABLE IF NOT EXISTS iprca (
  key text PRIMARY KEY, root_tier text, anomalous_server_ids text[], non_anomalous_server_ids text[],
  bottom_server_ids text[]);
CREATE TABLE IF NOT EXISTS iprca_result (
  incident_id text PRIMARY KEY, iprca_key text NOT NULL, root_cause text, anomalous int);

CREATE TABLE IF NOT EXISTS txn_flow (
  tier text NOT NULL, transaction text NOT NULL, graph text, tier_ip_map text, time timestamp,
  PRIMARY KEY (tier, transaction));

CREATE TABLE IF NOT EXISTS exception_aggregate (
  incident_id text NOT NULL, tier text NOT NULL, is_exception boolean NOT NULL, server text, request text,
  response text, PRIMARY KEY (incident_id, tier, is_exception));
CREATE TABLE IF NOT EXISTS exception_detail (
  incident_id text NOT NULL, tier text NOT NULL, server text NOT NULL, exception_name text NOT NULL,
  is_exception boolean NOT NULL, response text, PRIMARY KEY (incident_id, tier, server, exception_name, is_exception));
