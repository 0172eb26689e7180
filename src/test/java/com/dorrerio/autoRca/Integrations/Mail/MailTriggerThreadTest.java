package com.dorrerio.autoRca.Integrations.Mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import db.schema.Incident;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class MailTriggerThreadTest {

  @Test
  void anomalousIncidentIsMailedOnceAndPostedToEnabledServices() throws Exception {
    HttpsServer server = MonitoringServer.start(18443);
    try {
      Constants.GetGraphNameAPI = "<IP>/metric/name?group=<groupIdvalue>&graph=<graphIdvalue>&node=<NodeIp>";
      Constants.masterConfig.putAll(Map.of("masterProtocol", "https", "masterName", "127.0.0.1", "masterTomcatPort", "18443"));
      String id = "I" + System.currentTimeMillis();
      long t = System.currentTimeMillis() - 120000;
      ArrayList<Alert_Data> alerts = new ArrayList<>();
      alerts.add(new Alert_Data("7", "Capacity", 2, "Started", t, "CPU high", "Web", "Web>web1", "web1", "85", "80", "System Stats",
          "CPU Utilization", "", "System Stats_10001", "CPU Utilization_1", 1, "cpu rule", id, "T1", "1", "127.0.0.1:18443##web1"));
      Incident incident = new Incident(id, "ServerLevel", "", TimeMorpher.millisToDate(t, Constants.psqlInputFormat),
          TimeMorpher.millisToDate(t, Constants.psqlInputFormat), "System Stats:CPU Utilization", "", "web1", "Web", "", 1, 1,
          Constants.rcaVersion, "{}", "127.0.0.1:18443");
      incident.setRcastatus("Completed");
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metrics = new HashMap<>();
      HashMap<String, ArrayList<SampleData>> vectors = new HashMap<>();
      vectors.put("Web>web1", new ArrayList<>(List.of(new SampleData(30, t, ""), new SampleData(85, t + 60000, ""))));
      metrics.put(id, new HashMap<>(Map.of("System Stats:CPU Utilization127.0.0.1", vectors)));

      for (int i = 0; i < 2; i++) {
        MailTriggerThread mail = new MailTriggerThread(alerts, incident, new HashMap<>(), true, metrics, 5.0, "config/", null, ".", Constants.machineConfigMap);
        mail.triggerMail();
        mail.join();
      }

      File[] mails = new File("logs/mails").listFiles((d, n) -> n.startsWith(id + "_"));
      assertEquals(1, mails.length);
      List<String> text = Files.readAllLines(mails[0].toPath());
      assertTrue(text.get(0).contains("rca-team@example.com") && text.get(0).contains("web-oncall@example.com"), text.get(0));
      assertTrue(text.get(1).contains("web-dev@example.com") && text.get(1).contains("infra@example.com"), text.get(1));
      assertTrue(text.contains("Root cause: System Stats:CPU Utilization"), String.join("\n", text));
      for (String service : List.of("slack", "microsoftteams", "pagerduty", "servicenow", "ciscospark")) {
        JsonArray got = JsonParser.parseString(OkhttpConnections.sendGetRequest("https://127.0.0.1:18443/extensions/" + service, 2000, 2000, 2000, null)).getAsJsonArray();
        boolean enabled = !service.equals("servicenow") && !service.equals("ciscospark");
        assertEquals(enabled ? 1 : 0, got.size(), service);
        if (enabled)
          assertEquals(id, got.get(0).getAsJsonObject().get("id").getAsString());
      }
    } finally {
      server.stop(0);
    }
  }
}
