/*
 * Stand-in for obviRel.TriggerMail of the outside mail library (no mail server can be had): composes
 * the RCA mail of an incident (recipients, subject, root cause, alerts, metric data) and writes it as
 * <incident id>_<millis>.eml into the folder named by mailFolder in <config dir>mailConfig/mail.conf,
 * a relative folder being taken from the work directory (the config dir's parent).
 */
package obviRel;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import db.schema.Alert;
import db.schema.Incident;

import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class TriggerMail {

  private final String configDir;

  public TriggerMail(String configDir) {
    this.configDir = configDir;
  }

  public void sendMail(Incident incident, ArrayList<Alert> alerts, boolean serverLevel, HashSet<String> to, HashSet<String> cc,
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricCache, Logger mailLogger,
      ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, Integer timeoutMillis) throws Exception {
    String folder = Utils.extractProperties(configDir + "mailConfig/mail.conf", "=").get("mailFolder");
    Path dir = Paths.get(configDir).toAbsolutePath().getParent().resolve(folder);
    StringBuilder m = new StringBuilder();
    m.append("To: ").append(String.join(", ", to)).append('\n');
    m.append("Cc: ").append(String.join(", ", cc)).append('\n');
    m.append("Subject: [RCA] ").append(serverLevel ? "Server" : "Tier").append(" incident ").append(incident.getId())
        .append(" on ").append(incident.getTier()).append(": root cause ").append(incident.getRootCause()).append("\n\n");
    m.append("Incident: ").append(incident.getId()).append(" (").append(incident.getStatus()).append(", ")
        .append(incident.getRcastatus()).append(")\nTier: ").append(incident.getTier()).append("\nServer: ").append(incident.getServer())
        .append("\nFrom ").append(incident.getStartTime()).append(" to ").append(incident.getEndTime())
        .append("\nRoot cause: ").append(incident.getRootCause())
        .append("\nProbable root causes: ").append(incident.getProbableRootCause()).append("\n\nAlerts (").append(alerts.size()).append("):\n");
    for (Alert a : alerts)
      m.append("  ").append(a.getAlertTime()).append("  ").append(a.getSeverity()).append("  ").append(a.getTier()).append(">")
          .append(a.getServer()).append("  ").append(a.getGroup()).append(":").append(a.getGraph()).append("  value ")
          .append(a.getAlertValue()).append(" threshold ").append(a.getThreshold()).append("  ").append(a.getAlertMessage()).append('\n');
    m.append("\nMetric data:\n");
    for (Map.Entry<String, HashMap<String, ArrayList<SampleData>>> metric : metricCache.getOrDefault(incident.getId(), new HashMap<>()).entrySet())
      for (Map.Entry<String, ArrayList<SampleData>> vector : metric.getValue().entrySet()) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (SampleData s : vector.getValue())
          if (s.getGraphVal() != -1) {
            min = Math.min(min, s.getGraphVal());
            max = Math.max(max, s.getGraphVal());
          }
        m.append("  ").append(metric.getKey()).append("  ").append(vector.getKey()).append(": ").append(vector.getValue().size())
            .append(" samples").append(max < min ? "" : ", min " + min + ", max " + max).append('\n');
      }
    Files.createDirectories(dir);
    Path file = dir.resolve(incident.getId() + "_" + System.currentTimeMillis() + ".eml");
    Files.writeString(file, m, StandardCharsets.UTF_8);
    mailLogger.info("Mail of incident " + incident.getId() + " to " + to + " cc " + cc + " written to " + file);
  }
}
