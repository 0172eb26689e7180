/*
 * Polls the alert API in a loop, turns each reply into Alert_Data records and passes them to one
 * long-lived AlertGroup. Each poll reads the window from constants.fromTimeStamp to the computed
 * end and then moves constants.fromTimeStamp forward. The next poll therefore starts where the
 * last one ended.
 */
package com.dorrerio.autoRca.core;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.AlertRetrive;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.RetrivealertRTG;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.StringJoiner;

/**
 * The alert intake of one node: every sleepTime it reads the alerts from fromTimeStamp on, at most
 * timeInterval_ms and up to alertEnginelaginmin before now, from the alert API (tsdbalertAPI when
 * alertInterface is tsdb, else ALERTURL), hands them to AlertGroup and moves fromTimeStamp on.
 */
public class AlertGetter implements Runnable {

	private static final Logger logger = LogManager.getLogger(AlertGetter.class);

	private final Constants constants;

	public AlertGetter(Constants constants) {
		this.constants = constants;
	}

	@Override
	public void run() {
		// Created once outside the loop, so open incidents and their started sets persist across
		// polls.
		AlertGroup alertGroup = new AlertGroup(constants);
		while (true) {
			try {
				long from = TimeMorpher.dateToMillis(constants.fromTimeStamp, Constants.INPUTFORMAT);
				// For example, if from is 10:00:00, timeInterval_ms is 300000, the lag is 2
				// minutes and it is now 10:04:00, then to is min(10:05:00, 10:02:00), which is
				// 10:02:00.
				long to = Math.min(from + (long) constants.timeInterval_ms, System.currentTimeMillis() - constants.alertEnginelaginmin * 60000L);
				String toTimeStamp = TimeMorpher.millisToDate(to, Constants.INPUTFORMAT);
				// When the lag leaves the end at or before from, this poll reads nothing.
				if (to > from) {
					alertGroup.process(getAlerts(constants.fromTimeStamp, toTimeStamp), to);
					// This runs only after process returns, so a failed read or parse leaves
					// fromTimeStamp unchanged and the same window is read again next poll.
					constants.fromTimeStamp = toTimeStamp;
				}
			} catch (Exception e) {
				logger.error("Alerts from {} not read: {}", constants.fromTimeStamp, e.toString());
			}
			try {
				Thread.sleep(constants.sleepTime);
			} catch (InterruptedException e) {
				// Interruption during the sleep is the only way out of the loop.
				return;
			}
		}
	}

	private ArrayList<Alert_Data> getAlerts(String from, String to) {
		String url, body;
		if ("tsdb".equalsIgnoreCase(constants.alertInterface)) {
			// The configured request is parsed again on each call, so the added times never pile
			// up on a shared object.
			JsonObject request = JsonParser.parseString(constants.tsdbalertrequestconf).getAsJsonObject();
			request.addProperty("startTime", from);
			request.addProperty("endTime", to);
			url = Constants.tsdbalertAPI;
			body = request.toString();
		} else {
			AlertRetrive request = new RetrivealertRTG();
			url = constants.alertConfig.get("ALERTURL");
			request.init(constants.alertConfig, url, constants.tsdbalertrequestconf);
			request.setFromTimeStamp(from);
			request.setToTimeStamp(to);
			body = request.jsonify();
		}
		String reply = OkhttpConnections.sendPostRequest(url, body, Constants.connectionTimeoutinmillis,
				Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, constants.systemProxy);
		ArrayList<Alert_Data> alerts = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("alerts")) {
			JsonObject alert = element.getAsJsonObject();
			// Gives the tier and server, for example "T1>S1>I1" gives T1 and S1. A vector without
			// '>' throws and fails the whole batch.
			String[] vector = alert.get("vector").getAsString().split(">");
			StringJoiner gTags = new StringJoiner(",");
			for (JsonElement tag : alert.getAsJsonArray("tags"))
				gTags.add(tag.getAsJsonObject().get("key").getAsString() + "=" + tag.getAsJsonObject().get("value").getAsString());
			// The last argument joins dcIp and TestRun with "##", and AlertGroup splits on that
			// later.
			alerts.add(new Alert_Data(str(alert, "id"), str(alert, "alertType"), alert.get("severity").getAsInt(), str(alert, "status"),
					alert.get("time").getAsLong(), str(alert, "message"), vector[0], str(alert, "vector"), vector[1], str(alert, "value"),
					str(alert, "threshold"), str(alert, "mg"), str(alert, "metric"), gTags.toString(), str(alert, "mg") + "_" + str(alert, "mgId"),
					str(alert, "metric") + "_" + str(alert, "metricId"), alert.get("prevSeverity").getAsInt(), str(alert, "ruleName"), null, null,
					"0", constants.dcIp + "##" + constants.TestRun));
		}
		return alerts;
	}

	private static String str(JsonObject o, String key) {
		// A missing key makes get return null and throws here, so the whole poll fails.
		return o.get(key).getAsString();
	}
}
