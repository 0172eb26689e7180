/*
 * Runs server-level root cause analysis for one incident's alerts. It records each alert's metric,
 * sorts the alerts, and hangs first-level causer nodes under a root node held in a Referencer. It
 * then expands those causers depth-first through BackCorrelations. Non-"GB" incidents may then
 * pass through an integration-point (IP RCA) check that can end server analysis early. Otherwise
 * the causer graph is turned into an adjacency list, display roots and an anomaly flag, and
 * written as an Incident, with optional pruning, mail and stats. The static rcaTime and the
 * inherited cache, processingStatus, processIncidentId and constants are shared across these
 * steps.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.Integrations.Mail.MailTriggerThread;
import com.dorrerio.autoRca.Integrations.NodeReduction.ParseReduction;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.AlertGroup;
import com.dorrerio.autoRca.core.GraphRCA;
import com.dorrerio.autoRca.core.helper.BackCorrelations;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.RCAProcess;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.CauserNode;
import com.dorrerio.autoRca.utility.DbRca;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.Incident;
import db.schema.IprcaConfig;
import db.schema.MetricInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCA extends RCAProcess {

	private static final Logger logger = LogManager.getLogger(RCA.class);

	/**
	 * Static, so it is shared by every RCA instance and thread; rca() sets it to the node time
	 * plus constants.rcaBufferTime just before each rcaUtil call, and getCausers receives it from
	 * there.
	 */
	private static long rcaTime;

	/**
	 * Hands the alert cache, status, process id and constants to RCAProcess; the cache,
	 * processingStatus, processIncidentId and constants fields used below are inherited from it.
	 */
	public RCA(ArrayList<Alert_Data> cache, int processingStatus, String processIncidentId, Constants constants)
	{
		super(cache, processingStatus, processIncidentId, constants);
	}

	/**
	 * Runs the analysis on the inherited cache with database writes on and a fresh, empty
	 * integration-entry map; the returned Incident is discarded.
	 */
	public void triggerRCA() throws AiopsException {
		 triggerRCA(cache, true, new HashMap<String, RcaNode>());
	}

	/**
	 * Drives the whole analysis and returns the Incident it built. With updateDb false nothing is
	 * written to the incident tables by the main path, though metric info and alerts are still
	 * upserted. integrationEntriesMap is read and extended by checkForIPRCA, so reusing one map
	 * across calls shares integration-point results between incidents.
	 */
	public Incident triggerRCA(ArrayList<Alert_Data> alerts, boolean updateDb, HashMap<String, RcaNode> integrationEntriesMap) throws AiopsException {
		logger.trace("starting RCA.java");
		logger.trace("ALERTS: {}", alerts);
		Integer metricCount = 0;

		// An empty batch returns a blank Incident before the thread is renamed or anything is
		// written.
		if(alerts.size() == 0) {
			return new Incident();
		}

		// The thread name is swapped to the incident id for the run and restored before each later
		// return.
		String prevThreadname = Thread.currentThread().getName();
		Long Rca_startTime = System.currentTimeMillis();

		// Only a dry run (updateDb false) for a process id not starting with "S" is named after
		// the tier incident id.
		if (!updateDb && !processIncidentId.startsWith("S"))
			Thread.currentThread().setName(alerts.get(0).tierIncidentId);
		else
			Thread.currentThread().setName(alerts.get(0).incidentId);

		Boolean nvflag = false;
		// Each alert's metric is stored first. The group id is split at its last "_" and the graph
		// id at "_", so "Web_10213" gives "10213" and "Web". The ip field is read as
		// "address##testRun", and only the address part is kept.
		for (Alert_Data alertData : alerts) {
			MetricInfo metric = new MetricInfo(alertData.getGroId().substring(alertData.getGroId().lastIndexOf("_")+1), alertData.getGroId().substring(0,alertData.getGroId().lastIndexOf("_")), alertData.getGraId().split("_")[1], alertData.getGraId().split("_")[0], alertData.getIp().split("##")[0]);
			ArrayList met = new ArrayList<>();
			met.add(metric);
			ExecuteQuery.writeMetricInfo(met);

			// Alerts of group 10213 get an NV report. A non-blank report marks the alert anomalous
			// with rcaFlag 0. The alert is upserted at once, and processingStatus is overwritten
			// with 2, which later stops the processingStatus == 1 branch.
			if (alertData.getGroId().split("_")[1].equals("10213")) {
				nvflag = true;
				String report = AlertGroup.getNVReportData(alertData.incidentId, alertData.getIp(), alertData.vName, alertData.Alert_time, alertData.getGraId().split("_")[0]);
				if (report != null && !report.trim().isEmpty()) {
					alertData.anomalous = "1";
					alertData.rcaFlag = 0;											  
				}
				alertData.report = report;
				ArrayList<Alert_Data> nvAlerts = new ArrayList<>();
				nvAlerts.add(alertData);
				ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(nvAlerts));
				processingStatus = 2;
				ExecuteQuery.updatePriorityIncidentId(alertData.incidentId, processingStatus);
			}
		}
		// After sorting, the first and last alerts are taken as the window's start and end times
		// and give the tier, server and incident id.
		Collections.sort(alerts);
		String Tier = alerts.get(0).Tier;
		String Server = alerts.get(0).Server;
		String incidentId = alerts.get(0).incidentId;
		// Resets the API-failure marker for this incident; the status check after the graph is
		// built reads it back with get(...).equals, so this put must come first.
		Constants.apifailurecase.put(incidentId, "false");
		logger.trace("init metric cahce");
		// The metric cache window must be set before any MetricCache.getData call in node
		// building.
		MetricCache.init(alerts.get(0).Alert_time, alerts.get(alerts.size() - 1).Alert_time);
		// The test run is the part after "##" in the first alert's ip; an ip without "##" throws
		// here.
		constants.TestRun = alerts.get(0).getIp().split("##")[1];
		logger.info("Setting testRun from the alert: {}",constants.TestRun);
		Referencer referencer = initializeReferencer(alerts.get(0).Alert_time, alerts.get(alerts.size() - 1).Alert_time, Tier, Server, alerts.get(0).getIp().split("##")[0]);
		referencer.setTestRun(alerts.get(0).getIp().split("##")[1]);
		double graphVal=-1;
		// Only "GB" incidents carry a root value, parsed from the first alert's Alert_Value;
		// others use -1.
		if(incidentId.contains("GB")){
			graphVal=Double.parseDouble(alerts.get(0).Alert_Value);
			logger.info("graphVals of iprca: {}", graphVal );
		}
		// The root must exist before getRCANodes, because 10101 and custom alert nodes copy the
		// root's value and timestamp.
		referencer.root = referencer.getRcaNode(referencer, incidentId,"root", Tier+ ">" + Server,new SampleData(graphVal,alerts.get(0).Alert_time,TimeMorpher.millisToDate(alerts.get(alerts.size() - 1).Alert_time, Constants.INPUTFORMAT)));
		logger.trace("setting root ");
		Incident incidentdb = new Incident();

		logger.trace("getting firstlevelnodes");
		ArrayList<RcaNode> firstLevelRCANodes = getRCANodes(referencer, alerts);
		/* add for report */
		ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alerts));
		// With no anomalous first-level node, started alerts are used directly as nodes and the
		// referencer is marked non-anomalous, which later widens the IP RCA metric set.
		if(firstLevelRCANodes.isEmpty()) {
			logger.info("First Level RCA Node is empty. Hence, referencer anomalous is set to false.");
			firstLevelRCANodes = getRCANonContinuousNodes(referencer, alerts);
			referencer.anomalous = false;			
		}else{
			logger.info("First Level RCA Node is not empty. Hence, referencer anomalous is set to true.");
			referencer.anomalous = true;
		}
		referencer.root.setCausers(firstLevelRCANodes);
		referencer = rca(referencer, referencer.root.getCausers());

		// rca() returns null when BackCorrelations gives null for a first-level node. The incident
		// is then stored as "TierLevel" with anomalous -3, and its times and count are taken from
		// the inherited cache, not the alerts argument.
		if (referencer == null) {
			incidentdb.setId(incidentId);
			incidentdb.setStatus("TierLevel");
			incidentdb.setStartTime(TimeMorpher.millisToDate(cache.get(0).Alert_time, Constants.psqlInputFormat));
			incidentdb.setEndTime(TimeMorpher.millisToDate(cache.get(cache.size() - 1).Alert_time, Constants.psqlInputFormat));
			incidentdb.setServer(Server);
			incidentdb.setTier(Tier);
			incidentdb.setAlertCount(cache.size());
			incidentdb.setAnomalous(-3);
			incidentdb.setIp(cache.get(0).getIp().split("##")[0]);
			incidentdb.setVersion(Constants.rcaVersion);
			ExecuteQuery.updateIncidents(incidentdb);
			Thread.currentThread().setName(prevThreadname);
			return incidentdb;
		}

		// Marking the root explored keeps it from being expanded again.
		referencer.root.setExplored(true);

		boolean incidentConverted = false;
		// "GB" incidents skip the IP RCA check. A true result means a tier incident was found and
		// the referencer cleared, so the graph step below is skipped and the blank incidentdb is
		// returned.
		if(!incidentId.contains("GB")){
			logger.trace("Going to check for IPRCA");
			incidentConverted = checkForIPRCA(referencer, incidentId, alerts, incidentdb, integrationEntriesMap, Rca_startTime);
		}	
		HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> chckGraphcache = new HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>>();

		if (!incidentConverted) {

			Gson gson = new Gson();
			GraphRCA graphRCA = new GraphRCA();

			HashMap<String, ArrayList<String>> adjList = new HashMap<>();

			// The adjacency list comes from the node-reduction parser when reducedNodeEngine is
			// set, else from the raw node mapper; both feed the same root search.
			if (constants.reducedNodeEngine) {
				adjList = ParseReduction.ParseNodeMapper(referencer);
			} else {
				adjList = graphRCA.getGraphAdj(referencer.rcaNodeMapper);
			}
			logger.trace("adjList: {}", adjList);
			ArrayList<String> roots = GraphRCA.getRoot(adjList);
			logger.trace("Roots: {}", roots);
			DbRca dbRca = graphRCA.getGraphNodes(referencer.rcaNodeMapper);
			HashMap<String, RcaNode> rcaNodeReMap = graphRCA.getRcaNodeMapperHashasKey(referencer.rcaNodeMapper);

			// Roots become display names. A "GB" key with more than two "##" parts shows its
			// second part after the integration prefix, so "GB1##Pay##x" gives "<prefix> Pay";
			// shorter "GB" keys show "Integration Tier". Any failure here is printed and leaves
			// the set partly filled.
			HashSet<String> rootsunique = new HashSet<String>();
			try {
				for (int i = 0; i < roots.size(); i++) {
					RcaNode rcaNode = rcaNodeReMap.get(roots.get(i));
					if (rcaNode.getKey().startsWith("GB")) {
						String[] iprcaKey = rcaNode.getKey().split("##");
						String iprcaVector = "Integration Tier";
						if (iprcaKey.length > 2) {
							iprcaVector = iprcaKey[1];
						}
						rootsunique.add(constants.integrationTierprefix + " " + iprcaVector);
					} else {
						rootsunique.add(rcaNode.getMetName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Exception in Roots of Incident Graph");
			}

			// rootSize counts down so ", " follows every name but the last: {A, B, C} gives "A, B,
			// C". HashSet order is unspecified, so the order of names can differ between runs.
			StringBuilder rootSb = new StringBuilder();
			int rootSize = rootsunique.size();
			for (String root : rootsunique) {
				rootSb.append(root);
				if (rootSize > 1) {
					rootSb.append(", ");
				}
				rootSize--;
			}
			String probableRootCauses = gson.toJson(dbRca);
			logger.trace("Probable Root Causes: {}", probableRootCauses);
			String AllProbableRootCauses = "";
			String Status = "ServerLevel";
			int anom = 0;
			// Anomaly is 1 for an anomalous referencer unless the incident is "GB" with no display
			// roots.
			if (referencer.anomalous) {
				if (incidentId.startsWith("GB") && !probableRootCauses.isEmpty() && !rootSb.toString().isEmpty()) {
					logger.trace("Incident ID Starts with GB");
					anom = 1;
				} else if (!incidentId.startsWith("GB")) {
					logger.trace("Incident ID not Starts with GB");
					anom = 1;
				}
			}
			logger.trace("Anomaly: {}", anom);
			List<String> sysGeneratedrootCause = new ArrayList<String>();
			// Pruning runs only when prunRoots is on and there are display roots; otherwise the
			// list stays empty.
			if (constants.prunRoots && !rootSb.toString().isEmpty())
				sysGeneratedrootCause = getPrunedroots(incidentId, rootSb.toString(), probableRootCauses, alerts.get(0).getIp().split("##")[0]);
			// The IP RCA map is taken from the current incidentdb here because incidentdb is
			// replaced by a new Incident below.
			HashMap<String, HashSet<String>> ipRcaMap = incidentdb.getIpRcaMap();
			// No anomaly and no roots: a graph without edges is reported as "No anomaly found."
			// Otherwise anomaly is raised to 1 and roots are named from the keys getRootWithMaxVal
			// returns.
			if (anom == 0 && rootSb.toString().isEmpty()) { // if anomaly is 0 && roots are also empty
				if (adjListNotContainsValues(adjList)) {
					logger.info("Anomaly is Zero.");
					rootSb.append("No anomaly found.");
				} else {
					anom = 1;
					logger.info("Alert Anomaly is 0 and Roots is Empty.");
					String rootNodeStr = getRootWithMaxVal(adjList);
					logger.trace("rootNodeStr: {}", rootNodeStr);
					if (!rootNodeStr.contains(",")) {
						// Each key from getRootWithMaxVal must exist in dbRca's data, which is
						// built from the same node mapper.
						String group = dbRca.getData().get(rootNodeStr).getGroup();
						String graph = dbRca.getData().get(rootNodeStr).getGraph();
						rootSb.append(group + ":" + graph);
					} else {
						// iterate all root nodes combine it
						String[] rootNodeKeys = rootNodeStr.split(",");
						for (String rootNodeKey : rootNodeKeys) {
							String group = dbRca.getData().get(rootNodeKey).getGroup();
							String graph = dbRca.getData().get(rootNodeKey).getGraph();
							logger.info("Alert Anomaly is 0, roots are blank but probable root cause are present. Group: {}, Graph: {}", group, graph);
							if (rootSb.length() > 0)
								rootSb.append(", ");
							rootSb.append(group + ":" + graph);
						}
					}
				}
			}  else if (anom == 1 && rootSb.toString().isEmpty()) { // if anomaly is 1 && roots are blank
				if (adjListNotContainsValues(adjList)) {
					logger.info("Anomaly is One, Roots are blank, and AdjList not contains value. Setting Incident Anomaly as zero.");
					anom = 0;
				}
				logger.info("Anomaly is {} and Roots is Empty.", anom);
				String rootNodeStr = getRootWithMaxVal(adjList);
				logger.trace("rootNodeStr: {}", rootNodeStr);
				if (!rootNodeStr.contains(",")) {
					String group = dbRca.getData().get(rootNodeStr).getGroup();
					String graph = dbRca.getData().get(rootNodeStr).getGraph();
					rootSb.append(group + ":" + graph);
				} else {
					// iterate all root nodes combine it
					String[] rootNodeKeys = rootNodeStr.split(",");
					for (String rootNodeKey : rootNodeKeys) {
						String group = dbRca.getData().get(rootNodeKey).getGroup();
						String graph = dbRca.getData().get(rootNodeKey).getGraph();
						logger.trace("When Anomaly is 1 and roots are blank. Group: {}, Graph: {}", group, graph);
						if (rootSb.length() > 0)
							rootSb.append(", ");
						rootSb.append(group + ":" + graph);

					}
				}
			} else { // roots are non blank
				// Any non-empty root text forces anomaly to 1, whatever the referencer said.
				logger.info("Roots are not blank. Hence setting anomaly as 1.");
				anom = 1;
			}

			// Status is "ServerLevel", all-probable causes stay empty, and the adjacency list is
			// stored as JSON with the address before "##".
			incidentdb = new Incident(incidentId, Status, "",
					TimeMorpher.millisToDate(alerts.get(0).Alert_time, Constants.psqlInputFormat),
					TimeMorpher.millisToDate(alerts.get(alerts.size() - 1).Alert_time, Constants.psqlInputFormat),
					rootSb.toString(), probableRootCauses, Server, Tier, AllProbableRootCauses, anom, alerts.size(),
					Constants.rcaVersion, gson.toJson(adjList), alerts.get(0).getIp().split("##")[0]);

			if(Constants.apifailurecase.get(incidentId).equals("true")){
				logger.info("Completed[Apifailure]");
				incidentdb.setRcastatus("Completed[Apifailure]");
			}else{
				logger.info("Completed");
				incidentdb.setRcastatus("Completed");
			}			
			incidentdb.setSystemGeneratedRoots(sysGeneratedrootCause);
			incidentdb.setIpRcaMap(ipRcaMap);
			logger.trace("Incidentdb Root: {}", incidentdb.getRoot());

			if (updateDb) {
				try {
					ExecuteQuery.updateIncidents(incidentdb);

					// For "S" process ids, every cached alert is reset to rcaFlag 0 and upserted.
					// The root cause is handed on only while processingStatus is still 1, that is,
					// not set to 2 by a 10213 alert.
					if (processIncidentId.startsWith("S")) {
						for (Alert_Data alert : cache)
							alert.setRcaFlag(0);
						ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(cache));

						if (processingStatus == 1) {
							Helper.getRootcause(processIncidentId, incidentdb, constants.integrationTierprefix);
						}
					}
					// writetoCache returns graph data keyed by incident id, which feeds the mail
					// and the metric count below.
					chckGraphcache = Helper.writetoCache(incidentId);

					// Mail is sent only for ids not starting with "S" or "GB", when no stored
					// alert of the incident has rcaFlag 1 and anomaly is 1.
					if (!processIncidentId.startsWith("S") && !processIncidentId.startsWith("GB")) {
						ArrayList<Alert> dbCache = ExecuteQuery.getAlertsByIncidentId(incidentId);
						boolean sendMail = true;
						for (Alert alertData : dbCache) {
							if (alertData.getRcaFlag() == 1) {
								sendMail = false;
							}
						}
						if (sendMail && anom == 1) {
							logger.info("Mail triggered for : {}", incidentdb.getId());
							MailTriggerThread mailTriggerThread = new MailTriggerThread(cache, incidentdb, adjList, true, chckGraphcache, constants.mailFrequencyMin, constants.configFilesPath, constants.systemProxy, constants.sysConfig.get("workDir"),Constants.machineConfigMap);
							mailTriggerThread.triggerMail();
						}
					}
					// After counting, the graph cache and the global IP RCA vector map filled by
					// iprcaCauser are cleared for the next run.
					metricCount += Helper.getMetricCount(chckGraphcache.get(incidentId));
					chckGraphcache.clear();
					Constants.checkIPRCAVectorconfig.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Helper.dumpRcaStats(incidentId, incidentdb.getStartTime(), System.currentTimeMillis() - Rca_startTime, metricCount);
				Plugin plugin = new Plugin();
				plugin.deleteExceptionIntegrationpointCache(incidentId);
			}
		}
		// "GB" incidents are also written as IP RCA results, whether or not updateDb was set.
		if(incidentId.startsWith("GB")){
			ExecuteQuery.updateIPRCA(incidentdb);
		}
		Thread.currentThread().setName(prevThreadname);
		return incidentdb;
	}



	/**
	 * True when every adjacency list is empty, including for an empty map, meaning the graph has
	 * no edges.
	 */
	private Boolean adjListNotContainsValues(HashMap<String, ArrayList<String>> adjList) {
		for (String key : adjList.keySet()) {
			if(!adjList.get(key).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks keys in HashMap order and appends a key each time its list size beats the running
	 * maximum. The result therefore holds every key that set a new maximum: sizes A=1, B=3, C=2 in
	 * that order give "A,B". When every list is empty, all keys are listed; an empty map gives "".
	 */
	private String getRootWithMaxVal(HashMap<String, ArrayList<String>> adjList) {
		int valLen = 0;
		int maxValLen = 0;
		StringBuilder rootNode = new StringBuilder();
		int keys = 0;
		int emptyKeyCount = 0;
		for (String key : adjList.keySet()) {
			keys++;
			valLen = adjList.get(key).size();
			if (valLen > maxValLen) {
				maxValLen = valLen;
				rootNode.append(key).append(",");
			}
			if (valLen == 0)
				emptyKeyCount++;
		}

		if (keys == emptyKeyCount)
			for (String key : adjList.keySet()) {
				rootNode.append(key).append(",");
			}

		String rootNodeStr = rootNode.toString();
		if (rootNodeStr.length() > 0)
			rootNodeStr = rootNodeStr.substring(0, rootNodeStr.length() - 1); // remove last comma
		return rootNodeStr;
	}

	/**
	 * Posts incident, root text, node JSON and address as a JSON map to constants.PruningApi and
	 * splits the reply's "Prediction" string on commas. Any connection, parse or missing-field
	 * failure is logged and yields an empty list. A successful result is a fixed-size list from
	 * Arrays.asList.
	 */
	private List<String> getPrunedroots(String incidentId, String rootCause, String probableRootCauses, String Ip) 
	{
		HashMap<String, String> jsonMap = new HashMap<String, String>();
		List<String> prunedRoots = new ArrayList<String>();
		jsonMap.put("incident", incidentId);
		jsonMap.put("rootcause", rootCause);
		jsonMap.put("allnode", probableRootCauses);
		jsonMap.put("ip", Ip);


		Gson gson = new Gson();
		String postJson = gson.toJson(jsonMap);
		try {
			String json = Connection.sendhttpPostrequest(constants.PruningApi, postJson, Constants.connectionTimeoutinmillis);
			JsonParser jp = new JsonParser();
			JsonElement jsonElement = jp.parse(json);
			JsonObject jobj = jsonElement.getAsJsonObject();
			prunedRoots = Arrays.asList(jobj.get("Prediction").getAsString().split(","));
		} catch (Exception e) {
			logger.error("Pruning error in incident id: {}", incidentId);
			e.printStackTrace();
		}
		return prunedRoots;
	}

	/*
	 * Builds nodes for started alerts, using the sampled value at the alert time
	 */
	private ArrayList<RcaNode> getRCANonContinuousNodes(Referencer referencer, ArrayList<Alert_Data> alerts) throws AiopsException {
		// Alerts whose status is not started are marked rcaFlag -2 and get no node; names come
		// from the static id-to-name map.
		ArrayList<RcaNode> rcaNodes = new ArrayList<RcaNode>();
		GrpGraphName grpGraphName = new GrpGraphName();
		for (Alert_Data alert : alerts) {
			if (alert.getStatus().equalsIgnoreCase(Constants.startedStatus)) {
				String metName=Constants.idToname.get(alert.getId());
				logger.trace("metName: {}",metName);
				rcaNodes.add(referencer.getRcaNode(referencer, alert.getId(), metName, alert.getVector(), getAlertSampleData(alert, metName)));
			} else
				alert.setRcaFlag(-2);
		}
		return rcaNodes;
	}

	private SampleData getAlertSampleData(Alert_Data alert, String metName) throws AiopsException {
		// The fetch window runs from backwardSkipTimeInminutes before the alert to
		// forwardSkipTimeInminutes after it; with a backward value of 5 it starts 300000 ms
		// earlier.
		String time = TimeMorpher.millisToDate(alert.Alert_time , Constants.INPUTFORMAT);
		String startTime = TimeMorpher.millisToDate(alert.Alert_time - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0 , Constants.INPUTFORMAT);
		String endTime = TimeMorpher.millisToDate(alert.Alert_time + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0 , Constants.INPUTFORMAT);

		ArrayList<SampleData> dataList = MetricCache.getData(metName, alert.getId(), alert.vName, startTime, endTime, constants.TestRun, alert.getIp().split("##")[0], Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface);
		Double graphVal = -1.0;
		// Only a sample whose millis equal the alert time counts, and the last such sample wins;
		// with none, the value stays -1.0.
		for (SampleData data : dataList) {
			if (data.getTimeStampMillis() == alert.Alert_time.longValue()){
				graphVal = data.getGraphVal();
			}
		}
		return new SampleData(graphVal, alert.Alert_time, time);
	}

	/**
	 * Expands each unexplored first-level node in turn. A null from rcaUtil aborts the whole
	 * analysis and makes triggerRCA store a tier-level incident.
	 */
	private Referencer rca(Referencer referencer, ArrayList<RcaNode> causers) throws AiopsException {
		for (RcaNode rcaNode : causers) {

			if (rcaNode.isExplored()) {
				continue;
			}

			HashMap<String, String> groupToInstanceMap = new HashMap<>();

			boolean instanceAdded = referencer.setGrpToInstance(groupToInstanceMap, rcaNode);

			/*
			 * Getting cutoff time of previous nearest minute of rcaNode from current time
			 */
			long cutOffTime = -1;
			// With tWinNrstmin of 10, a node at time T gets a cutoff of T minus 600000 ms; -1
			// leaves the cutoff at -1.
			if (constants.tWinNrstmin != -1) {
				cutOffTime = rcaNode.data.getTimeStampMillis() - (constants.tWinNrstmin * 60 * 1000);
			}

			long startTime = System.currentTimeMillis();
			logger.info("Going to find the rca :{}", startTime);
			Date date = new Date(rcaNode.data.getTimeStampMillis());
			date.setTime(date.getTime() + constants.rcaBufferTime);
			rcaTime = date.getTime();
			referencer = rcaUtil(referencer, rcaNode, groupToInstanceMap, rcaNode.data.getTimeStampMillis(), referencer.ip, cutOffTime);
			long endTime = System.currentTimeMillis();
			logger.info("rca Done:{}", endTime);
			logger.info("total time taken by the rca :{}", endTime - startTime);

			if (referencer == null)
				return null;

			// The group-to-instance entry added for this node is removed after its subtree, so it
			// does not leak into the next first-level node.
			if (instanceAdded)
				referencer.removegrpToInstance(rcaNode, groupToInstanceMap);
		}
		return referencer;
	}

	/**
	 * Depth-first expansion. An explored node returns at once, which stops repeat visits and
	 * cycles through shared nodes. The node is marked explored right after its causers are set,
	 * before recursing. Only a null at the top call reaches rca, since results of the recursive
	 * calls are not checked.
	 */
	private Referencer rcaUtil(Referencer referencer, RcaNode node, HashMap<String, String> groupToInstanceMap, long refftime, String Ip, long cutOffTime) throws AiopsException {

		if (node.isExplored())
			return referencer;

		ArrayList<RcaNode> causers = BackCorrelations.getCausers(node, groupToInstanceMap, refftime, referencer, Ip, cutOffTime, constants, rcaTime);
		if (causers == null) {
			return null;
		}
		node.setCausers(causers);
		node.setExplored(true);

		for (RcaNode rcaNode : causers) {
			// The entry is pushed before recursing and popped after, so the map reflects only the
			// current path from the first-level node.
			boolean instanceAdded = referencer.setGrpToInstance(groupToInstanceMap, rcaNode);
			rcaUtil(referencer, rcaNode, groupToInstanceMap, rcaNode.getData().getTimeStampMillis(), referencer.ip, cutOffTime);
			if (instanceAdded)
				referencer.removegrpToInstance(rcaNode, groupToInstanceMap);
		}

		return referencer;
	}

	/**
	 * Builds first-level nodes after the alerts are added to the check-graph cache. Ids containing
	 * 10101 are checked before status and copy the root's data. Started custom alerts use their
	 * own Alert_Value at the root's time. Other started alerts go through checkIfAnomalous, and
	 * non-started alerts get rcaFlag -2. Every node is marked anomalous "1".
	 */
	public ArrayList<RcaNode> getRCANodes(Referencer referencer, ArrayList<Alert_Data> alerts) throws AiopsException {
		ArrayList<RcaNode> rcaNodes = new ArrayList<>();
		referencer.addToCheckGraphCache(alerts,constants, new LinkedHashMap<>(), null);
		for (Alert_Data alert : alerts) {
			if(alert.getId().contains("10101")){
				GrpGraphName grpgrphDetails = new GrpGraphName();
				String metName=Constants.idToname.get(alert.getId());
				SampleData sampleData = new SampleData(referencer.root.data.getGraphVal(), referencer.root.data.getTimeStampMillis(), referencer.root.data.getTimeStampStr());
				RcaNode node = referencer.getRcaNode(referencer, alert.getId(), metName, alert.getVector(), sampleData);
				rcaNodes.add(node);
				alert.setAnomalous("1");
				continue;
			}

			if (alert.getStatus().toLowerCase().equalsIgnoreCase(Constants.startedStatus)) {
				if (alert.Alert_Message.toLowerCase().contains("custom")) {
					GrpGraphName grpgrphDetails = new GrpGraphName();
					String metName = grpgrphDetails.getGrpGraphName(alert.getId(), alert.getIp().split("##")[0], constants.systemProxy);
					SampleData sampleData = new SampleData(Double.parseDouble(alert.Alert_Value), referencer.root.data.getTimeStampMillis(), referencer.root.data.getTimeStampStr());
					RcaNode node = referencer.getRcaNode(referencer, alert.getId(), metName, alert.getVector(), sampleData);
					rcaNodes.add(node);
					alert.setAnomalous("1");
					continue;
				}
				boolean anomalous = checkIfAnomalous(referencer, alert, rcaNodes);
				if (anomalous)
					alert.setAnomalous("1");
				else
					alert.setAnomalous("0");
			} else
				alert.setRcaFlag(-2);

		}
		return rcaNodes;
	}

	/**
	 * Appends nodes for the alert's anomalies to rcaNodes and returns whether any anomaly was
	 * found.
	 */
	private boolean checkIfAnomalous(Referencer referencer, Alert_Data alert, ArrayList<RcaNode> rcaNodes) throws AiopsException {
		GrpGraphName grpGraphName = new GrpGraphName();
		String vector = alert.getVector();
		String metId = alert.getId();
		String metName = grpGraphName.getGrpGraphName(metId, alert.getIp().split("##")[0], constants.systemProxy);
		ArrayList<PeakMetric> anomalies = new ArrayList<>();
		// The group name is the part of the group:graph name before ":", used to look up the
		// aggregated transaction configured for that group.
		String groupName = alert.getGrpGraphName().split(":")[0];
		String filteredVector = Helper.getTransactionPattern(alert.getVector(), alert.getGrpGraphName(), constants.aggregatedInstances);
		String transaction = "";

		if (constants.aggregatedInstances.containsKey(groupName))
			transaction = constants.aggregatedInstances.get(groupName).get("AggregatedTransaction").replace(".*", "");

		// A vector changed by the transaction filter counts as aggregated. Without a nearest
		// anomaly on the alert's own vector, nothing is added.
		if (!filteredVector.equals(alert.getVector())) { // check for vector is aggregated or not
			PeakMetric nearestAnomaly = checkAnomalyonAlert(metName, vector, alert.Alert_time, alert.getIp().split("##")[0]);
			if (nearestAnomaly != null) {
				if (transaction.isEmpty() || transaction.equals(".*") || !alert.getVector().contains(transaction))
					// if aggrgated txn is blank then directly add nearest node to graph
					// if alert txn not contains aggrgated txn
					anomalies.add(nearestAnomaly);
				else {
					// When the alert vector holds the aggregated transaction, the transaction is
					// swapped for ".*" to fetch sibling vectors: "T>S>All" with transaction "All"
					// becomes "T>S>.*". Vectors still containing the transaction are skipped, and
					// the nearest anomaly is used only if no sibling has one.
					String txnpatternVector = alert.getVector().replace(transaction, ".*");

					// fetch all vector of metric
					ArrayList<String> vectors = new ArrayList<>(MetricCache.getVectors(metName, metId, txnpatternVector, TimeMorpher.millisToDate(alert.Alert_time - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0 , Constants.INPUTFORMAT), TimeMorpher.millisToDate(alert.Alert_time + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0 , Constants.INPUTFORMAT), constants.TestRun, alert.getIp().split("##")[0], Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface));

					// iterate all vector and find anomaly in that vectors
					for (String vec : vectors) {
						if (vec.contains(transaction)) continue;
						PeakMetric peakMet = checkAnomalyonAlert(metName, vec, alert.Alert_time, alert.getIp().split("##")[0]);
						if (peakMet != null)
							anomalies.add(peakMet);
					}
					if (anomalies.size() == 0) // if anomalies.size == 0 then added nearest anomaly node
						anomalies.add(nearestAnomaly);
				}
			}
		} else {
			PeakMetric nearestAnomaly = checkAnomalyonAlert(metName, vector, alert.Alert_time , alert.getIp().split("##")[0]);
			if (nearestAnomaly != null)
				anomalies.add(nearestAnomaly);
		}

		// create rcanode from anomaly and store in the referencer
		rcaNodes.addAll(rcaNodesFromAnomalies(referencer, anomalies, alert.Alert_time, alert.getIp().split("##")[0]));

		if (anomalies.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Delegates to Helper.checkAnomaly with both trailing arguments 0; a null result means no
	 * anomaly near that time.
	 */
	private PeakMetric checkAnomalyonAlert(String metName, String vector, long timeStamp, String ip) {
		return Helper.checkAnomaly(metName, vector, timeStamp, ip, constants, 0, 0);
	}

	/**
	 * Ranks anomalies by transaction count over the alert window times the anomaly value, highest
	 * first, and keeps at most N_Anomaloustxn. Weights 50, 50 and 20 become 50.001, 50 and 20, so
	 * with a limit of 2 the second 50 is kept and 20 is dropped.
	 */
	private ArrayList<RcaNode> rcaNodesFromAnomalies(Referencer referencer, ArrayList<PeakMetric> anomalies, Long timeStamp, String ip) throws AiopsException {
		TreeMap<Double, PeakMetric> anomaliesByWeight = new TreeMap<>(Collections.reverseOrder());

		for (int i = 0; i < anomalies.size(); i++) {
			PeakMetric peakMetric = anomalies.get(i);
			ArrayList<SampleData> graphValues = MetricCache.getData(peakMetric.grpGraphName, peakMetric.grpIdGraphId, peakMetric.vector,
					TimeMorpher.millisToDate(timeStamp - (Constants.backwardSkipTimeInminutes * 60.0 * 1000.0) , Constants.INPUTFORMAT),
					TimeMorpher.millisToDate(timeStamp + (Constants.forwardSkipTimeInminutes * 60.0 * 1000.0) , Constants.INPUTFORMAT),
					constants.TestRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface);
			Double weight = Helper.getTxncount(graphValues);
			weight *= anomalies.get(i).data.getGraphVal();
			// A clash is nudged by 0.001 until the weight is free, so no earlier entry is replaced.
			while (anomaliesByWeight.containsKey(weight))
				weight += 0.001;
			anomaliesByWeight.put(weight, anomalies.get(i));
		}
		ArrayList<RcaNode> nodes = new ArrayList<>();
		int count = 0;
		for (Map.Entry<Double, PeakMetric> entry : anomaliesByWeight.entrySet()) {
			if (count >= Constants.N_Anomaloustxn)
				break;
			nodes.add(referencer.getRcaNode(referencer, entry.getValue().grpIdGraphId, entry.getValue().grpGraphName, entry.getValue().vector, entry.getValue().data));
			count++;
		}
		return nodes;
	}

	/**
	 * The referencer is cleared before its window, tier, server and address are set.
	 */
	private Referencer initializeReferencer(long starttime, long endTime, String Tier, String Server, String Ip) {
		Referencer referencer = new Referencer();
		referencer.clearAll();
		referencer.startTime = starttime;
		referencer.endTime = endTime;
		referencer.Tier = Tier;
		referencer.Server = Server;
		referencer.ip = Ip;
		return referencer;
	}

	/**
	 * Returns true only when a tier incident is detected, after clearing the referencer. Otherwise
	 * it may attach IP RCA result nodes to integration-point nodes and returns false.
	 */
	public boolean checkForIPRCA(Referencer referencer, String incidentId, ArrayList<Alert_Data> alerts, Incident incidentdb, HashMap<String,RcaNode> integrationptEntriesMap, Long Rca_startTime) throws AiopsException  {
		HashMap<String,RcaNode> integrationPts = new HashMap<>();
		boolean httpIntegrationpt = false;
		boolean isTierIncident = false;
		RCABeyondServer rcaBeyondServer = new RCABeyondServer();
		// For a non-anomalous referencer the extra metric ids are added to constants.iprcaMapping
		// itself, so they stay in that set after this call.
		if (!referencer.anomalous) {
			logger.info("nonanomalousiprcaMapping adding to iprcamapping: {}", constants.nonanomalousiprcaMapping.toString());
			for(String nonipMetrics : constants.nonanomalousiprcaMapping) {
				constants.iprcaMapping.add(nonipMetrics);
			}			
		}
		
		// Integration points are mapper nodes whose metric id is in the mapping; a last vector
		// part containing "http" marks the flow check.
		for(Map.Entry<String,RcaNode> entry : referencer.rcaNodeMapper.entrySet()) {
			if(constants.iprcaMapping.contains(entry.getValue().getMetId())) {
				String[] vectorSplit = entry.getValue().vector.split(">");
				if(vectorSplit[vectorSplit.length-1].toLowerCase().contains("http")) {
					httpIntegrationpt = true;
				}
				logger.info("added: {}", entry.getKey(), " for IP RCA");
				integrationPts.put(entry.getKey(), entry.getValue());
			}
		}
		logger.info("httpIntegrationpt: {}, integrationPts: {}", httpIntegrationpt, integrationPts.size());
		// The tier-flow check needs an http point, an id not starting with "S" or "T", and both
		// response-time first-level nodes and started response-time alerts.
		if (httpIntegrationpt && !incidentId.startsWith("S") && !incidentId.startsWith("T")) {
			ArrayList<RcaNode> firstLvlnodes=findAffectedNode(referencer);
			ArrayList<Alert_Data> btAlerts= findBTAlerts(alerts);
			if(btAlerts != null && !btAlerts.isEmpty()) {
				if (firstLvlnodes != null && !firstLvlnodes.isEmpty()) {
					isTierIncident = rcaBeyondServer.analyzeFlow(btAlerts, Rca_startTime, constants);

					if (isTierIncident) {
						referencer.clearAll();
						return true;
					}
				} else {
					System.out.println("first level nodes not found");
				}
			}else{
				System.out.println("null in first level nodes");
			}
		}

		if (!integrationPts.isEmpty() && !isTierIncident) {
			int count = 1;
			for (Map.Entry<String, RcaNode> integrationPt : integrationPts.entrySet()) {
				try {
					PeakMetric peakMetric = new PeakMetric(integrationPt.getValue().getMetId(),
							integrationPt.getValue().getMetName(), integrationPt.getValue().getVector(),
							integrationPt.getValue().getData());	
					String vectorSplit[] = integrationPt.getValue().getVector().split(">");
					// Points are keyed by metric name and the first and last vector parts, so
					// instances sharing these reuse one IP RCA result from
					// integrationptEntriesMap.
					String integrationEntryKey = integrationPt.getValue().getMetName() + "," + vectorSplit[0] + ">" + vectorSplit[vectorSplit.length - 1];
					if (!integrationptEntriesMap.containsKey(integrationEntryKey)) {
						logger.info("Started rca beyond IP RCA. intergrationEntryKey || count: {} || {}", integrationEntryKey, count);
						// Result ids are "I<count>##incidentId". A null id decrements count before
						// the loop increments it, so the number is reused: if I1 succeeds and I2
						// fails, the next point tries I2 again.
						String id = rcaBeyondServer.IP_RCA(peakMetric, "I"+count+"##"+incidentId, incidentdb, constants);
						logger.info("iprca id: ",id);
						if (id != null) {
							logger.info("id is not null: {}",id);
							// The result node is appended to the point's causers and registered
							// under its id, so the graph and roots built later include it.
							ArrayList<RcaNode> causers = referencer.rcaNodeMapper.get(integrationPt.getKey()).getCausers();
							RcaNode rcaNode = new RcaNode(integrationPt.getValue().getMetId(), integrationPt.getValue().getMetName(), "NA", integrationPt.getValue().getData(), id);
							causers.add(rcaNode);
							integrationPt.getValue().setCausers(causers);
							referencer.rcaNodeMapper.put(id, rcaNode);
							referencer.rcaNodeMapper.put(integrationPt.getKey(), integrationPt.getValue());
							integrationptEntriesMap.put(integrationEntryKey, rcaNode);
							logger.info("added integra");
						} else
							count--;
					} else {
						// A point already analysed gets the cached result node as a causer instead
						// of a new IP RCA run.
						ArrayList<RcaNode> causers = referencer.rcaNodeMapper.get(integrationPt.getKey()).getCausers();
						RcaNode node = integrationptEntriesMap.get(integrationEntryKey);
						causers.add(node);
						integrationPt.getValue().setCausers(causers);
						referencer.rcaNodeMapper.put(integrationPt.getKey(), integrationPt.getValue());
						referencer.rcaNodeMapper.put(node.getKey(), node);

					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
				count++;
			}
		} 
		return false;
	}

	/**
	 * For an integration-point node (metric in iprcaMapping, fourth vector level holding an IP-RCA
	 * pattern), the configured metric of the root tier as one more causer, under the configured
	 * transaction of that tier; null for other nodes.
	 */
	public CauserNode iprcaCauser(Referencer referencer, Constants constants, RcaNode node) {
		String[] vectorSplit = node.getVector().split(">");
		// Needs the metric in the mapping and at least four vector parts, since the fourth part is
		// matched against the patterns.
		if (!constants.iprcaMapping.contains(node.getMetId()) || vectorSplit.length < 4)
			return null;
		// The first pattern that has a root-tier config and is found, ignoring case, in the fourth
		// vector part decides the causer.
		for (String pattern : ExecuteQuery.getAllIPRCAPattern()) {
			IprcaConfig config = ExecuteQuery.getRootTierIPRCA(vectorSplit[0], pattern);
			if (config == null || !vectorSplit[3].toLowerCase().contains(pattern.toLowerCase()))
				continue;
			// The configured metric's group:graph name is split at ":" into the causer's group and
			// graph names.
			String[] metNameParts = new GrpGraphName().getGrpGraphName(config.getMetric(), referencer.getIp(), constants.systemProxy).split(":");
			CauserNode causer = new CauserNode(metNameParts[0], metNameParts[1], "0", "0");
			causer.setGrpId(config.getMetric().split("_")[0]);
			// The vector is the root tier before "##", the aggregated server-instance marker and
			// the configured transaction; it is also recorded by node key in a global map that
			// triggerRCA clears after each run.
			causer.setVector(config.getRootTier().split("##")[0] + ">" + constants.AggregatedServInst + ">" + config.getTransaction());
			Constants.checkIPRCAVectorconfig.put(node.getKey(), causer.getVector());
			return causer;
		}
		return null;
	}

	/**
	 * Collects the root's first-level causers whose metric is the configured response-time metric;
	 * the root must already have causers set.
	 */
	public ArrayList<RcaNode> findAffectedNode(Referencer referencer) {
		ArrayList<RcaNode> rcaNodes=referencer.root.getCausers();
		ArrayList<RcaNode> btNodes = new ArrayList<>();
		for(RcaNode rcaNode:rcaNodes) {
			if(rcaNode.getMetId().equals(constants.responseTimeMetricId)) {
				btNodes.add(rcaNode);
			}
			
		}
		return btNodes;
		
	}
	
	
	/**
	 * Collects started alerts on the configured response-time metric, matching status
	 * case-insensitively.
	 */
	public ArrayList<Alert_Data> findBTAlerts(ArrayList<Alert_Data> alerts) {
		ArrayList<Alert_Data> btAlerts = new ArrayList<>();
		for (int i=0; i < alerts.size(); i++) {
			Alert_Data alert_data = alerts.get(i);
			if (alert_data.getId().equals(constants.responseTimeMetricId) && alert_data.Status.equalsIgnoreCase(Constants.startedStatus)) {
				btAlerts.add(alert_data);
			}
		}
		return btAlerts;
	}

	
	/**
	 * Formats the epoch millis as "dd/MM/yyyy HH:mm:ss"; only the Asia/Calcutta formatting is
	 * returned, as it overwrites the UTC one.
	 */
	private String epochtodate(long referenceTime) {
		Date date = new Date(referenceTime);
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		String formatted = format.format(date);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
		formatted = format.format(date);
		return formatted;
	}
}
