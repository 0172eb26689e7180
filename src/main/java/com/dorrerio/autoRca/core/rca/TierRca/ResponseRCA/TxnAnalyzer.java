package com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.rca.TierRca.TierCacheAlertData;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.NodeGraphVal;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the root-tier analysis of one response-time alert of a tier incident along the transaction
 * flow map of its tier and transaction, then finds the anomalous servers of the root tiers. The
 * metric data goes to the MetricCache entry of the current thread.
 */
public class TxnAnalyzer
{
  private static final Logger logger = LogManager.getLogger(TxnAnalyzer.class);

  String incidentId;
  TierCacheAlertData tierData;
  Constants constants;

  public TxnAnalyzer(String incidentId, int processingStatus, TierCacheAlertData tierData, Constants constants)
  {
    this.incidentId = incidentId;
    this.tierData = tierData;
    this.constants = constants;
  }

  public HashMap<String, RootierAnalysis> doAnalyze(Alert_Data alert, long refftime)
  {
    return doAnalyze(alert, refftime, new LinkedHashMap<String, NodeGraphVal>(), null);
  }

  /**
   * @param refftime reference time of the anomaly, -1 to take the alert time plus jumpTimeinMin
   * @return the analysis keyed by "tier#@#txn" of the alert, empty when no root tier is anomalous
   */
  public HashMap<String, RootierAnalysis> doAnalyze(Alert_Data alert, long refftime, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode)
  {
    if(refftime == -1)
      refftime = alert.Alert_time + constants.jumpTimeinMin * 60 * 1000L;
    String[] btname = alert.vName.split(">");
    RootierAnalysis analysis = new RootierAnalysis(alert.Tier, btname[btname.length - 1].trim(), true, constants);
    analysis.getRootTiersinTxn(refftime, alert, grpGrphIdVecGraphVal, affectedNode);
    HashMap<String, RootierAnalysis> output = new HashMap<>();
    if(analysis.getProblematicOverallServers().isEmpty())
    {
      logger.info("Incident id: {}. No anomalous root tier for alert: {}", incidentId, alert.aId);
      return output;
    }
    analysis.getproblematicservers(refftime, incidentId, alert, tierData.getUniqueServers(), grpGrphIdVecGraphVal, affectedNode);
    output.put(analysis.tierTxnKey, analysis);
    return output;
  }
}
