package com.dorrerio.autoRca.core;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.CheckgraphApi;

import db.psql.ExecuteQuery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Alerts of the NV metric group (10213).
 */
public class AlertGroup {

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
