package com.dorrerio.autoRca.core;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.CheckgraphApi;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.TierRca.TierCacheAlertData;
import com.dorrerio.autoRca.core.rca.TierRca.TierLevelCache;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.Incident;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Groups the alerts of the intake into incidents, stores them and queues them for RCA. A server
 * incident takes the alerts of one tier>server while one of them is started or for
 * activeBreakTimemin after; it is queued onehitTime_ms after its first alert, and again, once a
 * poll, when a Started alert joins it after that. Once a tier incident has taken one of its
 * alerts, the server's later Started alerts open a new server incident, while the old one keeps
 * the Ended alerts of its Started ones until it closes. Started alerts of
 * one tier and metric on TierIncidentServCount servers within Tierincidentcutofftime minutes make
 * a tier incident "T...", open in TierLevelCache for that time.
 */
public class AlertGroup {

	private static final Logger logger = LogManager.getLogger(AlertGroup.class);
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	private final Constants constants;
	private final HashMap<String, ServerIncident> open = new HashMap<>();

	private static class ServerIncident {
		final String id = String.valueOf(lastId.incrementAndGet());
		final ArrayList<Alert_Data> alerts = new ArrayList<>();
		final HashSet<String> started = new HashSet<>();
		boolean queued;
	}

	public AlertGroup(Constants constants) {
		this.constants = constants;
	}

	/** Handles the alerts read up to engineTime, alerts already taken being skipped. */
	public void process(ArrayList<Alert_Data> alerts, long engineTime) {
		Collections.sort(alerts);
		long cutoff = constants.Tierincidentcutofftime * 60000;
		ArrayList<Alert_Data> fresh = new ArrayList<>();
		ArrayList<Incident> incidents = new ArrayList<>();
		ArrayList<ServerIncident> created = new ArrayList<>();
		ArrayList<String> serverQueue = new ArrayList<>(), tierQueue = new ArrayList<>();
		for (Alert_Data alert : alerts) {
			due(alert.Alert_time, serverQueue);
			boolean started = alert.Status.equalsIgnoreCase(Constants.startedStatus);
			ServerIncident incident = open.get(alert.Tier + ">" + alert.Server);
			if (!started)
				incident = open.values().stream().filter(i -> i.started.contains(alert.aId)).findFirst().orElse(incident);
			if (alert.Severity < constants.sevFilterPos || incident == null && !started || open.values().stream()
					.anyMatch(i -> i.alerts.stream().anyMatch(a -> a.aId.equals(alert.aId) && a.Alert_time.equals(alert.Alert_time))))
				continue;
			if (incident == null || started && incident.alerts.stream().anyMatch(a -> a.tierIncidentId != null)) {
				if (incident != null)
					open.put(incident.id, incident);
				incident = new ServerIncident();
				open.put(alert.Tier + ">" + alert.Server, incident);
				created.add(incident);
			}
			alert.incidentId = incident.id;
			incident.alerts.add(alert);
			fresh.add(alert);
			if (!started) {
				incident.started.remove(alert.aId);
				continue;
			}
			incident.started.add(alert.aId);
			if (incident.queued && !serverQueue.contains(incident.id))
				serverQueue.add(incident.id);
			String key = TierCacheAlertData.getCachekey(alert);
			TierCacheAlertData tier = TierLevelCache.TierCache.get(key);
			if (tier == null || alert.Alert_time - tier.getAlertCache().get(0).Alert_time > cutoff) {
				tier = new TierCacheAlertData(new ArrayList<>());
				TierLevelCache.TierCache.put(key, tier);
			}
			tier.getAlertCache().add(alert);
			String tierId = tier.getAlertCache().get(0).tierIncidentId;
			if (tierId == null && tier.getUniqueServers().size() >= constants.TierIncidentServCount) {
				tierId = "T" + lastId.incrementAndGet();
				for (Alert_Data member : tier.getAlertCache()) {
					member.tierIncidentId = tierId;
					if (!fresh.contains(member))
						fresh.add(member);
				}
				incidents.add(incident(tierId, "TierLevel", tier.getAlertCache(), tier.getUniqueServers().toString()));
				tierQueue.add(tierId);
			}
			alert.tierIncidentId = tierId;
		}
		due(engineTime, serverQueue);
		TierLevelCache.TierCache.values().removeIf(tier -> engineTime - tier.getAlertCache().get(0).Alert_time > cutoff);
		for (ServerIncident incident : created)
			incidents.add(incident(incident.id, "ServerLevel", incident.alerts, incident.alerts.get(0).Server));
		try {
			ExecuteQuery.writeIncidents(incidents);
		} catch (Exception e) {
			logger.error("Incidents not stored: {}", e.toString());
		}
		ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(fresh));
		for (String id : serverQueue)
			RCAProcessStack.ServerRCAProcessStack.push(id);
		for (String id : tierQueue)
			RCAProcessStack.TierRCAProcessStack.push(id);
		logger.info("{} alerts taken, server incidents queued {}, tier incidents queued {}", fresh.size(), serverQueue, tierQueue);
	}

	/** Queues the open server incidents due at time, and closes those past their active break. */
	private void due(long time, ArrayList<String> queue) {
		for (Iterator<ServerIncident> it = open.values().iterator(); it.hasNext();) {
			ServerIncident incident = it.next();
			boolean closed = incident.started.isEmpty()
					&& time - incident.alerts.get(incident.alerts.size() - 1).Alert_time >= constants.activeBreakTimemin * 60000;
			if (!incident.queued && (closed || time - incident.alerts.get(0).Alert_time >= constants.onehitTime_ms)) {
				queue.add(incident.id);
				incident.queued = true;
			}
			if (closed)
				it.remove();
		}
	}

	private static Incident incident(String id, String status, ArrayList<Alert_Data> alerts, String server) {
		Alert_Data first = alerts.get(0);
		return new Incident(id, status, first.aId, TimeMorpher.millisToDate(first.Alert_time, Constants.psqlInputFormat),
				TimeMorpher.millisToDate(alerts.get(alerts.size() - 1).Alert_time, Constants.psqlInputFormat), "", "", server,
				first.Tier, "", 0, alerts.size(), Constants.rcaVersion, "", first.getIp().split("##")[0]);
	}

	/**
	 * The NV report of an alert: the samples of its graph for its vector over the RCA window around
	 * the alert, fetched from the NV node of the alert's machine, one "time value" line each; ""
	 * when the machine has no NV node or the graph is not known.
	 */
	public static String getNVReportData(String incidentId, String ip, String vName, Long alertTime, String graphName) {
		MachineConfig machine = Constants.machineConfigMap.get(ip.split("##")[0]);
		GrpGraphName metric = new GrpGraphName();
		ExecuteQuery.fetchGrpGraphNameId().forEach((id, name) -> {
			if (id.startsWith("10213_") && name.endsWith(":" + graphName))
				metric.addTomaps(name, id);
		});
		if (machine == null || metric.grpGraphMap.isEmpty())
			return "";
		CheckgraphApi nv = new CheckgraphApi(TimeMorpher.millisToDate(alertTime - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT),
				TimeMorpher.millisToDate(alertTime + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), vName, machine.getNvip(),
				machine.getNvTestrun(), metric, null);
		nv.fetchData();
		StringBuilder report = new StringBuilder();
		for (HashMap<String, ArrayList<SampleData>> vectors : nv.getSampleData().values())
			for (SampleData sample : vectors.getOrDefault(vName, new ArrayList<>()))
				report.append(sample.getTimeStampStr()).append(' ').append(sample.getGraphVal()).append('\n');
		return report.toString();
	}
}
