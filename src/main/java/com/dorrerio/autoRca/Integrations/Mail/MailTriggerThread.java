package com.dorrerio.autoRca.Integrations.Mail;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.SendInfoToApi;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.schema.Incident;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the RCA mail of an incident on its own thread through SendInfoToApi.sendMail, at most once
 * per mailFrequencyMin minutes for the same incident id.
 */
public class MailTriggerThread extends Thread {

  private static final Logger logger = LogManager.getLogger(MailTriggerThread.class);
  /** incident id to the time its last mail was triggered */
  private static final HashMap<String, Long> lastMailMillis = new HashMap<>();

  private final ArrayList<Alert_Data> alerts;
  private final Incident incident;
  private final boolean serverFlag;
  private final HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricCache;
  private final double mailFrequencyMin;
  private final String configFilesPath;
  private final Proxy proxy;
  private final String workDir;
  private final ConcurrentHashMap<String, MachineConfig> machineConfigMap;

  /** Server RCA: adjList is the RCA graph, which the mail does not use. */
  public MailTriggerThread(ArrayList<Alert_Data> alerts, Incident incident, HashMap<String, ArrayList<String>> adjList, boolean serverFlag,
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricCache, double mailFrequencyMin, String configFilesPath,
      Proxy proxy, String workDir, ConcurrentHashMap<String, MachineConfig> machineConfigMap) {
    this(alerts, incident, serverFlag, metricCache, mailFrequencyMin, configFilesPath, proxy, workDir, machineConfigMap);
  }

  public MailTriggerThread(ArrayList<Alert_Data> alerts, Incident incident, boolean serverFlag,
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricCache, double mailFrequencyMin, String configFilesPath,
      Proxy proxy, String workDir, ConcurrentHashMap<String, MachineConfig> machineConfigMap) {
    super("MailTrigger-" + incident.getId());
    this.alerts = alerts;
    this.incident = incident;
    this.serverFlag = serverFlag;
    this.metricCache = metricCache;
    this.mailFrequencyMin = mailFrequencyMin;
    this.configFilesPath = configFilesPath;
    this.proxy = proxy;
    this.workDir = workDir;
    this.machineConfigMap = machineConfigMap;
  }

  /** Starts the mail unless one for this incident was triggered less than mailFrequencyMin minutes ago. */
  public void triggerMail() {
    long now = System.currentTimeMillis();
    synchronized (lastMailMillis) {
      Long last = lastMailMillis.get(incident.getId());
      if (last != null && now - last < mailFrequencyMin * 60000) {
        logger.info("Mail for {} skipped: last one {} ms ago", incident.getId(), now - last);
        return;
      }
      lastMailMillis.put(incident.getId(), now);
    }
    start();
  }

  @Override
  public void run() {
    new SendInfoToApi().sendMail(alerts, incident, serverFlag, metricCache, configFilesPath, proxy, workDir, machineConfigMap);
  }
}
