package com.dorrerio.autoRca.core;

import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.Alert_Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The alert intake in debug mode: replays once each alert-history CSV of DebugModeConfig.json
 * through AlertGroup, from DebugModeAlertTime on. A CSV has a header line, then one alert a line
 * in the columns aId, Alert_Type, Severity, Status, Alert_time, Alert_Message, Tier, vName, Server,
 * Alert_Value, Threshold, groname, grpname, gTags, groId, graId, pSev, rName, Ip (host:port);
 * Alert_time is in the product's epoch, CavEpochDiffms before the Unix one.
 */
public class DebugModeAlertProcess implements Runnable {

	private static final Logger logger = LogManager.getLogger(DebugModeAlertProcess.class);

	private final Constants constants;

	public DebugModeAlertProcess(Constants constants) {
		this.constants = constants;
	}

	@Override
	public void run() {
		AlertGroup alertGroup = new AlertGroup(constants);
		for (String file : new TreeSet<>(constants.debugFileName)) {
			constants.CurrentDebugFileName = file;
			try {
				long start = Constants.debugModeAlertTime.isEmpty() ? 0 : TimeMorpher.dateToMillis(Constants.debugModeAlertTime, Constants.INPUTFORMAT);
				List<String> lines = Files.readAllLines(new File(constants.sysConfig.get("workDir") + File.separator + file).toPath());
				ArrayList<Alert_Data> alerts = new ArrayList<>();
				for (String line : lines.subList(1, lines.size())) {
					String[] c = line.replaceAll(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", "\u0000").replace("\"", "").split("\u0000", -1);
					long time = Long.parseLong(c[4]) + constants.alertFileNametocavEpoch.get(file);
					if (time >= start)
						alerts.add(new Alert_Data(c[0], c[1], Integer.valueOf(c[2]), c[3], time, c[5], c[6], c[7], c[8], c[9], c[10], c[11],
								c[12], c[13], c[14], c[15], Integer.valueOf(c[16]), c[17], null, null, "0", c[18] + "##" + constants.alertEpochtoTestrun.get(file)));
				}
				if (alerts.isEmpty())
					continue;
				Collections.sort(alerts);
				constants.fromTimeStamp = TimeMorpher.millisToDate(alerts.get(alerts.size() - 1).Alert_time, Constants.INPUTFORMAT);
				alertGroup.process(alerts, Long.MAX_VALUE);
				logger.info("Replayed {} alerts of {}", alerts.size(), file);
			} catch (Exception e) {
				logger.error("Alert history {} not replayed: {}", file, e.toString());
			}
		}
	}
}
