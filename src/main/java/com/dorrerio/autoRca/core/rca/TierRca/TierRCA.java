/*
 * Runs root cause analysis for a tier-level incident built from a list of alerts, choosing a
 * response-time path or a metric path by the first alert's metric id. Each path either searches
 * the tier for an outlier with a nearest-anomaly search or, when enough distinct servers alerted,
 * uses the alerts directly, then runs a transaction analyzer or per-server RCA. Results become a
 * TierLevel Incident holding probable root causes as JSON, which is written through ExecuteQuery,
 * cached and mailed when anomalous; a metric incident with no result is deleted. The instance
 * keeps a metric count, an all-aborted flag and API-failure markers across calls, and triggerRca
 * sets the constants field that the other methods read.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.Integrations.Mail.MailTriggerThread;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.ServerRca.RCA;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RooTieresult;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RootierAnalysis;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.TxnAnalyzer;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.NodeGraphVal;
import com.dorrerio.autoRca.utility.RcaNode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.Incident;
import db.schema.TxnFlow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map.Entry;

import main.Alerttxn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierRCA 
{
 
  private static final Logger logger = LogManager.getLogger(TierRCA.class);
  /**
   * Sum of metric counts read from the incident's cached metric data, added after each stored
   * result and reported through dumpRcaStats.
   */
  private Integer metricCount=0;
  /**
   * Becomes true when server RCAs ran and every one ended as Aborted, and it is never reset on
   * this instance. While it is true, updateRCAinDb and updateIncident skip setting Rcastatus.
   */
  private boolean allServerLevelRcaStatusAborted=false;
  /**
   * Holds one "true" or "false" entry per server RCA result. A single "true", which comes from a
   * Completed[Apifailure] status, makes the final status Completed[Apifailure].
   */
  private ArrayList<String> apifails=new ArrayList<String>();
     
  /**
   * Passed to the metric fetch, the nearest-anomaly search and the transaction analyzer by every
   * call below; this class only hands it on.
   */
  LinkedHashMap<String,NodeGraphVal> grpGrphIdVecGraphVal=new LinkedHashMap<String,NodeGraphVal>();
  /**
   * Starts null and is passed unchanged to the same calls as the map above.
   */
  String affectedNode=null;
  public Constants constants;
  /**
   * Entry point. cache must hold at least one alert: the first alert supplies the tier incident
   * id, tier, IP and metric id, and the last one supplies the end of the metric cache span.
   */
  public void triggerRca(ArrayList<Alert_Data> cache,String IncidentId,int processingId,Constants constants) throws Exception
  {
    // Stored first because every helper below reads its thresholds and ids from this field.
    this.constants=constants;
    
    Long Rca_startTime=System.currentTimeMillis();

    String prevThreadname=Thread.currentThread().getName();
    // The thread is renamed to the tier incident id so that getName calls below report the
    // incident. The caller's name is restored before the method returns normally.
    Thread.currentThread().setName(cache.get(0).tierIncidentId);
    HashMap<String, Incident> rcaOut=new HashMap<String, Incident>();
    
    TierCacheAlertData tierData=new TierCacheAlertData(cache);
    
    // Resets the shared API-failure marker for this tier incident before any analysis runs.
    Constants.apifailurecase.put(cache.get(0).tierIncidentId, "false");

    // Primes the metric cache for the span from the first alert's time to the last alert's time.
    MetricCache.init(cache.get(0).Alert_time, cache.get(cache.size()-1).Alert_time);
    
    boolean responseTimeIncident=false;
    // The response-time path is chosen only when the first alert's id contains the configured
    // response-time metric id; every other incident takes the metric path.
    if(cache.get(0).getId().contains(constants.responseTimeMetricId))
    {
    responseTimeIncident=true;  
    }
    logger.info("responseTimeIncident: {}",responseTimeIncident);
    // processingId 1 marks a re-run. Earlier tier-level rows for the incident are deleted first so
    // new results do not mix with old ones; a failed delete is only printed.
    if(processingId==1)
    {
      try {
        logger.debug("Incident id: {}. Removing data of previous IncidentId due to Re-Rca", IncidentId);
          //delete previous CA data within the same mincident id
         ExecuteQuery.deleteIncidentsTierLevel(IncidentId);   
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if(responseTimeIncident)
    {
      logger.info("responseTimeIncident: {}",responseTimeIncident);
      // The transaction is the last ">" segment of the vector name, e.g. "Tier>Server>Login" gives
      // "Login".
      String[] btname = cache.get(0).vName.split(">");
      String transaction=btname[btname.length-1].trim();
      ArrayList<TxnFlow> readTxnGraph = ExecuteQuery
              .ReadTxnGraph(cache.get(0).Tier, transaction);
      // With no stored flow map for this tier and transaction, Alerttxn runs with a tier key of
      // tier plus "##" plus the IP prefix, the alert time, and the second "_" part of the group id
      // and the graph id.
      if(readTxnGraph.isEmpty())
      {
        logger.info("No flowmap graph prsent for tier: {}",cache.get(0).Tier);
        Alerttxn txn = new Alerttxn();
        String tierKey= cache.get(0).Tier+"##"+cache.get(0).Ip.split("##", 0)[0] ;
        logger.info("start time : {}",cache.get(0).Alert_time.toString());
        txn.run(tierKey, transaction, cache.get(0).Alert_time.toString(), cache.get(0).getGroId().split("_")[1], cache.get(0).getGraId().split("_")[1]);
      }
      else
      {
      Long txntime=TimeMorpher.dateToMillis(readTxnGraph.get(0).getTime(),"yyyy-MM-dd HH:mm:ss");
      logger.debug("txnTime: {}",txntime);
      // A stored flow map is rebuilt when it is older than txnCache days. For example, txnCache
      // "2" allows 2*24*3600*1000 = 172,800,000 ms before the alert time.
      if(cache.get(0).Alert_time-txntime > Long.parseLong(constants.constants.get("txnCache"))*24*3600*1000)
      {
        Alerttxn txn = new Alerttxn();
    
        logger.info("Transaction flow map out of date");
        String tierKey= cache.get(0).Tier+"##"+cache.get(0).Ip.split("##", 0)[0] ;
        txn.run(tierKey, transaction, cache.get(0).Alert_time.toString(), cache.get(0).getGroId().split("_")[1], cache.get(0).getGraId().split("_")[1]);
      }
      }
      // analyzedAlerts is shared by both passes so the second pass skips any alert the first one
      // already used.
      HashMap<String, RootierAnalysis> analysisOutput=new HashMap<String, RootierAnalysis>();
      String alertId=null;
      HashSet<String> analyzedAlerts=new HashSet<String>();
     alertId = ResponseTimeAnalysis(tierData, IncidentId, analysisOutput, alertId, analyzedAlerts,grpGrphIdVecGraphVal,affectedNode);
     
      // When the tier cache still holds this incident under the same key with the same first alert
      // id, the thread waits IncidentHoldwindowmin minutes, reloads the incident's alerts and
      // analyses again.
      if(TierLevelCache.TierCache.containsKey(tierData.getCachekey()) && TierLevelCache.TierCache.get(tierData.getCachekey()).getAlertCache().get(0).aId.equals(tierData.getAlertCache().get(0).aId))
      {
        try 
        {
          Thread.sleep(constants.IncidentHoldwindowmin*60*1000);
        } 
        catch (Exception e) 
        {       
          e.printStackTrace();
        }
        ArrayList<Alert_Data> incidentcache=Helper.getAlertforIncidentID(IncidentId);
        tierData=new TierCacheAlertData(incidentcache);
        // The first pass's alertId is passed in and kept when this pass picks no new reference
        // alert. This pass's output is merged into the same analysisOutput.
        alertId= ResponseTimeAnalysis(tierData, IncidentId, analysisOutput, alertId, analyzedAlerts,grpGrphIdVecGraphVal,affectedNode);
      } 
      logger.info("responsetimeincidentid alertID: {}",alertId);
      // A result is stored only when a reference alert was chosen and the analyzer produced
      // output; otherwise an empty result is written.
      if(alertId!=null && ! analysisOutput.isEmpty())
      {
        HashSet<String> incindentIds=new HashSet<String>(); 
        incindentIds.add(IncidentId);
        Long alertTime=0L;
        // Finds the alert time of the chosen reference alert. If several alerts share its aId the
        // last one wins, and 0 remains when none match.
        for(Alert_Data alertData:tierData.getAlertCache())
        {
          if(alertData.aId.equals(alertId))
            alertTime=alertData.Alert_time;
        }
        try
        {
          // A missing cache entry throws here and is only printed, which leaves metricCount
          // unchanged.
          metricCount= metricCount+Helper.getMetricCount(MetricCache.dataCache.get(IncidentId).getMetricData());
        } 
        catch (Exception e) {
          e.printStackTrace();
        }
        logger.info("Update data into DB");
        // updateRCAinDb writes response-time results itself. After that, the alerts are upserted
        // with their anomalous flags, and the metric data returned by Helper.writetoCache is
        // reused for the mail.
        Incident incidentdb= updateRCAinDb(analysisOutput,tierData.getAlertCache(),tierData.getUniqueServers().toString(),incindentIds,constants.responseTimeMetricId,alertTime);
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData = Helper.writetoCache(IncidentId);
        // Mail is sent only for an anomalous incident, and updateRCAinDb marks an incident
        // anomalous only when it recorded a probable root cause.
        if(incidentdb.getAnomalous()==1)
        {
          logger.info("Triggered mail for the Tier alert for incident Id: {}",Thread.currentThread().getName());
          triggerMail(metricData,tierData.getAlertCache(),incidentdb);
        }
        Long Rca_endTime=System.currentTimeMillis();
        Helper.dumpRcaStats(IncidentId,incidentdb.getStartTime(),Rca_endTime-Rca_startTime,metricCount);
        // Clears the exception integration cache kept for this incident once the results are
        // stored.
        Plugin plugin = new Plugin();
        plugin.deleteExceptionIntegrationpointCache(IncidentId);
      }
      else
      {
        logger.debug("Incident id: {}. No issue found on analysis.", IncidentId);
        // Even with no result, an incident with anomalous 0 and empty causes is written, because
        // the response-time metric id makes updateRCAinDb update the database.
        updateRCAinDb(new HashMap<String,RootierAnalysis>(),tierData.getAlertCache(),tierData.getUniqueServers().toString(),new HashSet<String>(),constants.responseTimeMetricId,0L);
        Helper.writetoCache(IncidentId);
      }
    }
    else
    {
      // tierLevel carries the MetricAnalysis result: false for server-level results, true for a
      // tier outlier, and null when nothing was found.
      Boolean tierLevel=false;
    tierLevel=	MetricAnalysis(tierData,IncidentId,rcaOut,tierLevel,grpGrphIdVecGraphVal,affectedNode);
      if(TierLevelCache.TierCache.containsKey(tierData.getCachekey()) && TierLevelCache.TierCache.get(tierData.getCachekey()).getAlertCache().get(0).aId.equals(tierData.getAlertCache().get(0).aId))
      {
          try 
          {
            Thread.sleep(constants.IncidentHoldwindowmin*60*1000);
          } 
          catch (Exception e) 
          {
            e.printStackTrace();
          }
        ArrayList<Alert_Data> incidentcache= Helper.getAlertforIncidentID(IncidentId);
        tierData=new TierCacheAlertData(incidentcache);
        // MetricAnalysis unboxes this value in its tier branch, so a null from the first pass is
        // reset to false before it is passed again.
        if(tierLevel==null)
          tierLevel=false;
          tierLevel=	MetricAnalysis(tierData,IncidentId,rcaOut,tierLevel,grpGrphIdVecGraphVal,affectedNode);
      }
      // A null tierLevel means no pass found an outlier on the tier (a tier result of the first
      // pass keeps it true), so the incident is deleted.
      if(!rcaOut.isEmpty() && tierLevel!=null)
      { 
        int anomalous = 0;
        String rootcause="";
        // Keeps the highest anomalous value over all results. rootcause ends as the root cause of
        // the last entry visited, in HashMap order.
        for(Entry<String,Incident> rcaOutput:rcaOut.entrySet()) 
        {
         rootcause = rcaOutput.getValue().getRootCause();
          if(rcaOutput.getValue().getAnomalous()>anomalous)
          {  
            anomalous = rcaOutput.getValue().getAnomalous();
          }
        }
         // updateIncident builds the tier incident from the per-alert results and writes it
         // together with the alerts.
         Incident incidentdb = updateIncident(rcaOut,tierData.getAlertCache(),rootcause,anomalous,tierData.getUniqueServers(),tierLevel);
      try 
      {
        metricCount= metricCount+Helper.getMetricCount(MetricCache.dataCache.get(IncidentId).getMetricData());        
      } 
      catch (Exception e) 
      {
        e.printStackTrace();
      }
         HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> cacheData = Helper.writetoCache(IncidentId);
         long Rca_endTime = System.currentTimeMillis();
         // The stats use the first alert's time as the incident start.
         Helper.dumpRcaStats(IncidentId,
             TimeMorpher.millisToDate(tierData.getAlertCache().get(0).Alert_time, Constants.psqlInputFormat), Rca_endTime - Rca_startTime, metricCount);
         Plugin plugin = new Plugin();
         plugin.deleteExceptionIntegrationpointCache(IncidentId);
         if (incidentdb.getAnomalous() == 1) {
           logger.info("Triggered mail for tier alert 323 incidentid: {}", Thread.currentThread().getName());
           triggerMail(cacheData, tierData.getAlertCache(), incidentdb);
         }
      }
      else
      {
        // With no metric result, the incident's false alerts, tier rows, incident row and priority
        // entry are deleted. Its cached metric data and exception cache are dropped only when a
        // cache entry exists.
        logger.debug("No rca found for Id: {} ...Deleting..", tierData.getAlertCache().get(0).tierIncidentId);
        ExecuteQuery.removeFalseTierIncidentAlerts(tierData.getAlertCache().get(0).tierIncidentId);
        ExecuteQuery.deleteIncidentsTierLevel(tierData.getAlertCache().get(0).tierIncidentId);               
        ExecuteQuery.deleteIncident(tierData.getAlertCache().get(0).tierIncidentId);
        ExecuteQuery.deletePriorityIncidnetId(tierData.getAlertCache().get(0).tierIncidentId);
        if(MetricCache.dataCache.containsKey(tierData.getAlertCache().get(0).tierIncidentId))
        {
          MetricCache.dataCache.remove(tierData.getAlertCache().get(0).tierIncidentId);  
          Plugin plugin = new Plugin();
          plugin.deleteExceptionIntegrationpointCache(tierData.getAlertCache().get(0).tierIncidentId);
          logger.debug("Removing incident id: {} from cache(Not a tierlevel Issue).", tierData.getAlertCache().get(0).tierIncidentId);  
        }
      }
    }
    logger.info("Reverting Thread name As Rca is completed for incident: {}",Thread.currentThread().getName());
    // Restores the thread name saved at the start.
    Thread.currentThread().setName(prevThreadname);
  }  
  
  /**
   * Find the Reference alerts and then Perform the Analysis on that(For Response time Incident)
   * @param tierData
   * @param IncidentId
   * @param analysisOutput
   * @param alertId
   * @param analyzedAlerts
   * @param grpGrphIdVecGraphVal
   * @param affectedNode
   * @return
   * @throws AiopsException
   */
  public String  ResponseTimeAnalysis(TierCacheAlertData tierData,String IncidentId,HashMap<String,RootierAnalysis>analysisOutput,String alertId,HashSet<String> analyzedAlerts,LinkedHashMap<String,NodeGraphVal> grpGrphIdVecGraphVal,String affectedNode) throws AiopsException
  {
    // The branch depends on the count of distinct alerting servers compared with
    // TierIncidentServCount. At or above that count, the newest started alert becomes the
    // reference without any outlier search.
    logger.info("tierData.getUniqueServers.size: {}",tierData.getUniqueServers().size());
    //if fewer servers than TierIncidentServCount then look for an outlier on the tier
    if(tierData.getUniqueServers().size()<constants.TierIncidentServCount)
    {
      logger.info("size of tierdataunique server: {} is less then size of TierIncidentServerCount: {}",tierData.getUniqueServers().size(),constants.TierIncidentServCount); 
      int index=-1;
      boolean tierlevelIssue=false;
      long refftimeStamp=-1;
      // Alerts are scanned from newest to oldest. The first started alert not yet analysed that
      // has an outlier on the tier becomes the reference, and its outlier time is passed to the
      // analyzer.
      for(int i=tierData.getAlertCache().size()-1;i>=0;i--)
      {  
        if(tierData.getAlertCache().get(i).getStatus().equalsIgnoreCase("started") && !analyzedAlerts.contains(tierData.getAlertCache().get(i).aId))
        {
          refftimeStamp=findOutlieronTier(tierData.getAlertCache().get(i));
          logger.info("refftimeStamp: {}",refftimeStamp);
          if(refftimeStamp > -1)
          {
            index = i;
            tierlevelIssue=true;
            tierData.getAlertCache().get(i).setAnomalous("1");
            alertId=tierData.getAlertCache().get(i).aId;
            break;
          }
        }
      }
      logger.info("tierlevelIssue: {}",tierlevelIssue);
      if(tierlevelIssue)
      {	  
        // Marks the tier data as handled at tier level and takes its incidents off the server RCA
        // stack. Then the alerts, including the anomalous flag just set, are upserted.
        tierData.setRcaflagTierlevel();
        removeidfromServerStack(tierData.getAlertCache());
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        logger.debug("Analyser the txn for tierdata: {}",tierData);
        TxnAnalyzer txnAnalyzer = new TxnAnalyzer(IncidentId,-1,tierData,constants);
        // index is always set when tierlevelIssue is true, so this lookup stays in range.
        HashMap<String, RootierAnalysis> Output = txnAnalyzer.doAnalyze(tierData.getAlertCache().get(index), refftimeStamp,grpGrphIdVecGraphVal,affectedNode);
       
        if(Output != null)
        {
          analysisOutput.putAll(Output);
        }
        // Recorded even when the analyzer returns null, so the same alert is not analysed again in
        // the second pass.
        analyzedAlerts.add(tierData.getAlertCache().get(index).aId);
      }
    }
    else
    {
      logger.info("size of tierdataunique server: {} is greater then size of TierIncidentServerCount: {}",tierData.getUniqueServers().size(),constants.TierIncidentServCount); 
      Alert_Data alert = getReferenceAlert(tierData.getAlertCache());
      // The rca flag is set even when no usable reference alert is found.
      tierData.setRcaflagTierlevel();
      // A reference alert already analysed in the first pass is skipped, and alertId keeps its
      // earlier value.
      if(alert != null && !analyzedAlerts.contains(alert.aId))
      {
        alert.setAnomalous("1");
        removeidfromServerStack(tierData.getAlertCache());
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        logger.debug("Analyser the txn for tierdata: {}",tierData.toString());  
        TxnAnalyzer txnAnalyzer = new TxnAnalyzer(IncidentId,-1,tierData,constants);
        // Here -1 is passed as the reference time instead of an outlier time.
        HashMap<String, RootierAnalysis> Output = txnAnalyzer.doAnalyze(alert, -1,grpGrphIdVecGraphVal,affectedNode);
        logger.info("analysis done for the rootTier for grpGrphIdVecGraphVal: {}, affectedNode: {}",grpGrphIdVecGraphVal,affectedNode); 
        if(Output != null)
        {  
          analysisOutput.putAll(Output);
        }
          analyzedAlerts.add(alert.aId);
          alertId=alert.aId;
      }
      else
      {
        logger.info("Incident id: {}. No anomalous alert was found for response time tier Level Incident", IncidentId);
      }
    }
    // Returns the chosen alert's aId, or the alertId passed in when no alert was chosen.
    return alertId;

  }
  
  
  /**
   * Analyses a metric tier incident. With enough servers, server level RCA is run for every started alert;
   * otherwise an outlier is searched on the tier and, if found, the tier level analysis is stored.
   * @param tierData
   * @param IncidentId
   * @param rcaOut
   * @param tierLevelinOverall
   * @param grpGrphIdVecGraphVal
   * @param affectedNode
   * @return false for server level analysis, true for tier level analysis, null if no outlier was found
   * @throws AiopsException 
   */
  public  Boolean MetricAnalysis(TierCacheAlertData tierData,String IncidentId,HashMap<String, Incident> rcaOut,Boolean tierLevelinOverall,LinkedHashMap<String,NodeGraphVal> grpGrphIdVecGraphVal,String affectedNode) throws AiopsException 
  {    
    // Filled only by the tier branch; the server branch keeps its results in rcaOut instead.
    HashMap<String, RootierAnalysis> analysisOutput=new HashMap<String, RootierAnalysis>();
  if(tierData.getUniqueServers().size()>=constants.TierIncidentServCount)
  {
    
      //run server level RCA for every started alert not analysed yet
          tierData.setRcaflagTierlevel();
      ArrayList<Alert_Data> alertData=tierData.getAlertCache();
      // The alerts' incidents are taken off the server RCA stack before this method runs RCA for
      // each alert itself.
      removeidfromServerStack(tierData.getAlertCache());
      ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alertData));
      HashMap<String, RcaNode> integrationEntriesMap = new HashMap<String, RcaNode>();
      ArrayList<String> checkrcaStatus=new ArrayList<String>();
      int count=0;
      for(Alert_Data alert:alertData) 
      {
        // rcaOut is keyed by alert aId, so alerts that already have a result from the first pass
        // are not analysed again.
        if(alert.getStatus().equalsIgnoreCase("started") && !rcaOut.containsKey(alert.aId) )
        {
          ArrayList<Alert_Data> alertcache = new ArrayList<Alert_Data>();
          alertcache.add(alert);
          // Each started alert gets its own single-alert RCA, and all of these runs share
          // integrationEntriesMap.
          RCA rca = new RCA(alertcache, -1,IncidentId,constants);
          try
          {
            Incident rcaoutput=rca.triggerRCA(alertcache, false,integrationEntriesMap);
            logger.debug("INCIDENT MetricAnalysis: {}",rcaoutput);
            rcaOut.put(alert.aId, rcaoutput);
            String rcastatus=rcaoutput.getRcastatus();
            checkrcaStatus.add(rcastatus);
            // Counts aborted runs for the all-aborted check below; every finished run also adds
            // one API-failure marker.
            if(rcastatus.equals("Aborted"))
              count=count+1;
              if(rcastatus.equals("Completed[Apifailure]"))
              {
                apifails.add("true");
              }
              else
              {
                apifails.add("false");
              }
              // Any finished server RCA makes the result server level (false). If none ran, the
              // incoming value is returned unchanged.
              tierLevelinOverall=false;
          }
          catch (Exception e)
          {
            // A failing RCA is only printed and leaves no rcaOut entry, so the alert can be tried
            // again in the second pass.
            e.printStackTrace();
          }
        }
      }
      // The all-aborted flag is set only when server RCAs ran and every one of them was aborted.
      if(!checkrcaStatus.isEmpty() && count==checkrcaStatus.size())
      {
       allServerLevelRcaStatusAborted=true; 
      }
    }
    else
    {
      int index=-1;
      long refftimeStamp=-1;
      // Uses the same newest-first outlier search as ResponseTimeAnalysis, but skips alerts
      // already in rcaOut.
      for(int i=tierData.getAlertCache().size()-1;i>=0;i--)
      {
        if(tierData.getAlertCache().get(i).getStatus().equalsIgnoreCase("started") && !rcaOut.containsKey(tierData.getAlertCache().get(i).aId))
        {
          refftimeStamp=findOutlieronTier(tierData.getAlertCache().get(i));
          if(refftimeStamp > -1)
          {
            index = i;
            tierLevelinOverall=true;
            tierData.getAlertCache().get(i).setAnomalous("1");
            break;
          }
        }
      }
      if(index!=-1)
      {
        tierData.setRcaflagTierlevel();
        removeidfromServerStack(tierData.getAlertCache());
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        TxnAnalyzer txnAnalyzer = new TxnAnalyzer(IncidentId,-1,tierData,constants);
        // The analyzer output is stored at once through updateRCAinDb with the outlier alert's
        // metric id and time. Unless that id equals the response-time id, the incident is returned
        // without being written and is kept in rcaOut under the alert's aId.
        analysisOutput = txnAnalyzer.doAnalyze(tierData.getAlertCache().get(index), refftimeStamp,grpGrphIdVecGraphVal,affectedNode);
        HashSet<String> incindentIds=new HashSet<String>(); 
        incindentIds.add(IncidentId);
        Incident incidentdb= updateRCAinDb(analysisOutput,tierData.getAlertCache(),tierData.getUniqueServers().toString(),incindentIds,tierData.getAlertCache().get(index).getId(),tierData.getAlertCache().get(index).Alert_time);
        rcaOut.put(tierData.getAlertCache().get(index).aId, incidentdb);
      }
      else if(!tierLevelinOverall)
      {
        // No outlier found on the tier, now or on the first pass. The caller treats null as "no
        // tier RCA".
        return null;  
      }
      }
  // Reached with false after server RCA, or with true after a tier outlier found in this pass or
  // the first one.
  return tierLevelinOverall;
  } 
    
  /**
   * Returns the newest alert whose status matches Constants.startedStatus, ignoring case, or null
   * when no alert does.
   */
  private Alert_Data getReferenceAlert(ArrayList<Alert_Data> alerts) 
  {
    for(int i=alerts.size()-1;i>=0;i--)
    {
      if(alerts.get(i).getStatus().toLowerCase().equalsIgnoreCase(Constants.startedStatus))
      {
        return alerts.get(i);
      }
    }  
    return null;
  }    
  
  
  /** 
   * Finding ref time(outlier time) using nearest analysis. 
   * @param alert
   * @return -1 if no such point found to consider it unhealthy else it return ref time
   * @throws AiopsException 
   */
  
  private long findOutlieronTier(Alert_Data alert) throws AiopsException
  {    
    // The search window runs from backwardSkipTimeInminutes before the alert time to
    // forwardSkipTimeInminutes after it.
    String startTime=TimeMorpher.millisToDate(alert.Alert_time - ((Constants.backwardSkipTimeInminutes)*60*1000),Constants.INPUTFORMAT);
    String endTime=TimeMorpher.millisToDate(alert.Alert_time + (Constants.forwardSkipTimeInminutes)*60*1000,Constants.INPUTFORMAT);
    String vectorsplit[]=alert.vName.split(">");
    // Keeps only the first and last vector parts, e.g. "A>B>C" becomes "A>C".
    String vector=vectorsplit[0]+">"+vectorsplit[vectorsplit.length-1];
    String group = alert.getGrpGraphName().split(":")[0];
    boolean isaggregatedInstance=false;
    // The group counts as aggregated only when its configured AggregatedInstance pattern is
    // something other than ".*".
    for(Entry<String, HashMap<String,String>> aggregatedInstance:constants.aggregatedInstances.entrySet())
    {
      if(group.equals(aggregatedInstance.getKey()))
      {
        if(!(aggregatedInstance.getValue().get("AggregatedInstance").equals(".*")))
        {
          isaggregatedInstance=true;
        }
      } 
    }
    logger.info("findOutlieronTier vector: {}, group: {}, isaggregatedInstance: {}",vector,group,isaggregatedInstance);
    // Only aggregated groups are searched. Every other alert returns -1, which means no tier
    // outlier.
    if(isaggregatedInstance)
    {  
    String gGraphName=alert.getGrpGraphName();  
    String id=alert.getId();
    // The alert IP is split on "##": the part after it is the suffix and the part before it is the
    // prefix.
    String ipSuffix=alert.getIp().split("##")[1];
    String ipPrefix=alert.getIp().split("##")[0];
    
    ArrayList<SampleData> graphvalues=MetricCache.getData(gGraphName,id, vector,startTime,endTime,ipSuffix,ipPrefix,Constants.debugMode,constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface,grpGrphIdVecGraphVal,affectedNode);
    if(graphvalues.isEmpty())
    {
       return -1; 
    }
    else
    {
      long cutOffTime=-1;
      // A tWinNrstmin of -1 means no cutoff. Otherwise the cutoff is that many minutes before the
      // alert time, e.g. 30 gives Alert_time minus 1,800,000 ms.
      if(constants.tWinNrstmin!=-1)
      {    
        cutOffTime=alert.Alert_time-(constants.tWinNrstmin*60*1000);
      }
      Nearest Nearestpeak= new Nearest();
      // The returned value is used as an index into graphvalues, with -1 meaning no anomaly.
      int index = Nearestpeak.getnearestAnomaly(graphvalues, alert.getId(), vector, endTime, alert.getIp().split("##")[0],constants,alert.Alert_time,cutOffTime,grpGrphIdVecGraphVal,affectedNode);
      if(index!=-1)
      {
        // For example, an anomaly at sample time T with jumpTimeinMin 5 returns T + 300,000 ms.
        long millis=graphvalues.get(index).getTimeStampMillis();
        //jumptime to consider if still issue comes and get a stable refrerence point instead of coming anomaly repeatedly
        millis=millis+constants.jumpTimeinMin*60*1000;    
        return millis;
      }
      else
      {
        //perform RCA by creating dummy outlier at starttime
        if(alert.vName.contains(constants.AggregatedServInst))
        {
        // Without a nearest anomaly, only a vector containing the aggregated server instance name
        // gets a reference at alert time plus the jump time; other vectors fall through to -1.
        logger.debug("index is -1: {}",alert.Alert_time+(constants.jumpTimeinMin*60*1000));  
        return alert.Alert_time+(constants.jumpTimeinMin*60*1000);
        }
      }  
    }
    }
    return -1;
  }
  

  
  /**
   * Turns transaction analyzer results into a TierLevel Incident. For each result it queues server
   * RCA on the problematic servers, then records probable and all-probable causes as JSON. The
   * incident is written only for the response-time metric id, and null is returned when building
   * it throws.
   */
  public Incident updateRCAinDb(HashMap<String,RootierAnalysis> rootAnalysis,ArrayList<Alert_Data> alertCache,String servers,HashSet<String> incindentIds,String metricId,Long alertTime)
  {
    Incident incidentdb=null;
    try 
    {
        HashMap<String,String> probablerootcauses=new HashMap<String,String>();
        HashMap<String,String> allProbablerootcauses=new HashMap<String, String>();
        //used for the priority based RCA
        HashMap<String,LinkedHashSet<String>> priorityRcalist=new HashMap<String,LinkedHashSet<String>>();
        
        boolean probableBool=false;
        HashMap<String, responsetimeDbdata> dbData=new HashMap<String, responsetimeDbdata>();
        HashMap<String, RcaNode> integrationEntryMap = new HashMap<String, RcaNode>();
        //used in case of the Loop around the servers, so that we will not rca for the server which we already done
        HashSet<String> uniqServers=new HashSet<String>();
        ArrayList<String> rcaStatus=new ArrayList<String>();
        int count=0;
        for(Entry<String, RootierAnalysis> resultSet:rootAnalysis.entrySet())
        {
          HashMap<String, RooTieresult> probable=resultSet.getValue().getProblematicOverallServers();
          HashMap<String, RooTieresult> allprobable= resultSet.getValue().getAllprobable();
          HashMap<String, String> tierIps=resultSet.getValue().getTierIpmap();
          //below we will be getting the priority and rcalist
          HashMap<String,LinkedHashSet<String>> priorityMap =resultSet.getValue().getPriorityRcaMap();
          priorityRcalist.putAll(priorityMap);
          
          //Queue to rca
          logger.info("queuing the server rca");
          // Custom alerts are generated for the result's root servers, using the first alert's IP
          // suffix as test run, and server RCA is queued on them. uniqServers is shared across
          // results, so the main pass skips servers already analysed for an earlier result.
          HashMap<String, Incident>  serverRca = queueTorca(getAlerts(resultSet.getValue(),metricId,alertTime,alertCache.get(0).getIp().split("##")[1]),priorityMap,incindentIds,integrationEntryMap,uniqServers);
          logger.info("counting the rca with the Aborted status"); 
          for(Entry<String, Incident> kVp:serverRca.entrySet())
          {
            // serverRca keys come from the priority map, and each key is expected to exist in
            // probable, whose entry receives the server RCA's IP map.
            if(!kVp.getValue().getIpRcaMap().isEmpty())
            {
              probable.get(kVp.getKey()).setIpRcaMap(kVp.getValue().getIpRcaMap()); 
            }
            if(kVp.getValue().getRcastatus().equals("Aborted"))
            {
              count=count+1;
            }
            rcaStatus.add(kVp.getValue().getRcastatus());
            if(kVp.getValue().getRcastatus().equals("Completed[Apifailure]"))
            {
              apifails.add("true");
            }
            else
            {
              apifails.add("false");
            }
          }
          responsetimeDbdata responseData= new responsetimeDbdata(probable,allprobable,tierIps,resultSet.getValue().getTxnflow(),resultSet.getValue().getDbFlow());
          dbData.put(resultSet.getKey(), responseData);
          logger.trace("DB DataSet: {}",dbData);
          
          logger.info("count of AbortedRCA: {}, probable size: {}, allprobable size: {}",count,probable.size(),allprobable.size());
          for(Entry<String, RooTieresult> entry:probable.entrySet())
          {
            try 
            {
              logger.debug("putting data into ProbableRootCauses");
              String value[]=entry.getValue().getAlertVal().split(",");
              // Each probable cause maps its vector to refftime$alertTime$anomalyIndex$tierIp. The
              // alert time is the second comma field of getAlertVal with quotes removed, reparsed
              // from INPUTFORMATyy into INPUTFORMAT; a parse failure skips that entry.
              probablerootcauses.put(entry.getValue().getVector(),entry.getValue().getRefftime()+"$"+TimeMorpher.millisToDate(TimeMorpher.dateToMillis(value[1].replace("\"",""),Constants.INPUTFORMATyy),Constants.INPUTFORMAT)+"$"+entry.getValue().getAnomalyIndex()+"$"+tierIps.get(entry.getValue().getTR()));    
              probableBool=true;
            }
            catch (ParseException e)
            {
              e.printStackTrace();
            }
          }
          
          logger.debug(" probablerootcause after insert data is: {}",probablerootcauses.toString());
          for(Entry<String, RooTieresult> entry:allprobable.entrySet())
          {
            String tier=entry.getValue().getTR();
            // All-probable entries use the shorter form refftime$anomalyIndex$tierIp, without the
            // alert time.
            allProbablerootcauses.put(entry.getValue().getVector(), entry.getValue().getRefftime()+"$"+entry.getValue().getAnomalyIndex()+"$"+tierIps.get(tier));
          }
      }
      // Same rule as in MetricAnalysis: the all-aborted flag is set only when server RCAs ran and
      // every one of them was aborted.
      if(!rcaStatus.isEmpty() && count==rcaStatus.size()) 
      {
       allServerLevelRcaStatusAborted=true; 
      }
      Gson gsonobj=new Gson();
      Dbdata dbResult=null;
      // The first Dbdata argument is true only for the response-time metric id.
      if(metricId.equals(constants.responseTimeMetricId))
      { 
        dbResult=new Dbdata(true, dbData, new HashMap<String,Incident>(), true);  
      }
     else
     {
       dbResult =new Dbdata(false,dbData,new HashMap<String,Incident>(), true);
      }
      
      int anomalous=0;
      // The first alert's group graph id and name are always added, but they are serialised only
      // when a probable cause was found.
      probablerootcauses.put("GroupGraphId",alertCache.get(0).getId());
      probablerootcauses.put("GroupGraphName",alertCache.get(0).getGrpGraphName());
      
      // Built with anomalous 0 and empty root causes; the start time is the first alert's time and
      // the end time is the last alert's time.
      incidentdb =new Incident(alertCache.get(0).tierIncidentId,"TierLevel","", TimeMorpher.millisToDate(alertCache.get(0).Alert_time,Constants.psqlInputFormat), TimeMorpher.millisToDate(alertCache.get(alertCache.size()-1).Alert_time,Constants.psqlInputFormat),"" ,"",servers.replace("[","").replace("]","").trim(),alertCache.get(0).Tier, "", anomalous, alertCache.size(),Constants.rcaVersion,"",alertCache.get(0).getIp().split("##")[0],null);
      logger.debug("probabaleBool: {}, allServerLevelRcaStatusAborted: {}",probableBool,allServerLevelRcaStatusAborted);
      if(probableBool)
      {  
        
        Thread.currentThread().setName(alertCache.get(0).tierIncidentId);
        // The root cause is derived from the server incidents stored under this tier incident,
        // using the integration tier prefix.
        ArrayList<Incident> childIncident=ExecuteQuery.getServersOfTierIncident(alertCache.get(0).tierIncidentId);
        String rootcause=Helper.getRootcause(childIncident,constants.integrationTierprefix);
        incidentdb.setRootCause(rootcause);
        incidentdb.setProbableRootCause(gsonobj.toJson(probablerootcauses));
        incidentdb.setAllProbableRootCauses(gsonobj.toJson(allProbablerootcauses));
        anomalous=1;
        incidentdb.setAnomalous(anomalous);
        incidentdb.setGraph(gsonobj.toJson(dbResult));
        // Rcastatus is set only when not every server RCA aborted. Any API-failure marker on this
        // instance gives Completed[Apifailure].
        if(! allServerLevelRcaStatusAborted)
        {
          if(!apifails.contains("true"))
           incidentdb.setRcastatus("Completed"); 
          else
           incidentdb.setRcastatus("Completed[Apifailure]");
        }
      }
       // Only the response-time path writes here; the metric path keeps the returned incident in
       // rcaOut for updateIncident.
       if(metricId.equalsIgnoreCase(constants.responseTimeMetricId))
       {
        try {
         ExecuteQuery.updateIncidents(incidentdb);
        } catch (Exception e) {
          e.printStackTrace();
        }
       }

    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
     return incidentdb;
  }
  
  /**
   * Builds the final TierLevel incident from all per-alert results, using tierLevel to pick the
   * layout, then upserts the alerts and writes the incident. tierLevel must not be null because it
   * is unboxed here.
   */
  private Incident updateIncident(HashMap<String, Incident> rcaOut, ArrayList<Alert_Data> alertData, String rootcause,Integer anomalous, HashSet<String> uniqueServers,Boolean tierLevel)
  {
    Gson gsonobj = new Gson();
    // All per-alert incidents go into the graph JSON for either layout.
    Dbdata dbdata = new Dbdata(false, new HashMap<String,responsetimeDbdata>(), rcaOut, tierLevel);
    Incident incidentdb;
    if(tierLevel)
    {
      HashMap<String,String> probableRootcause=new HashMap<String,String>();
      String AllprobableRootcause="";
      JsonParser jp=new JsonParser();
      try 
      {
        // For a tier result, causes are copied from the first entry visited that has both cause
        // fields non-empty. Its probable JSON object is flattened into string values, and its
        // all-probable text is kept as it is.
        for(Entry<String, Incident> incidentRca:rcaOut.entrySet())
        {
          if(!incidentRca.getValue().getProbableRootCause().isEmpty() && !incidentRca.getValue().getAllProbableRootCauses().isEmpty())
          {
            String probableJson=incidentRca.getValue().getProbableRootCause();
            JsonObject probableCauses= jp.parse(probableJson).getAsJsonObject();
            for(Entry<String,JsonElement> jele: probableCauses.entrySet())
            {
              probableRootcause.put(jele.getKey(), jele.getValue().getAsString());
            }
            AllprobableRootcause=incidentRca.getValue().getAllProbableRootCauses().trim();
            break;
          }
        }
      } 
      catch (Exception e) 
      {
        e.printStackTrace();
      }
      
       // The group graph id and name overwrite any keys of the same name copied above.
       probableRootcause.put("GroupGraphId",alertData.get(0).getId());
       probableRootcause.put("GroupGraphName",alertData.get(0).getGrpGraphName());

       incidentdb =new Incident(alertData.get(0).tierIncidentId,"TierLevel","", TimeMorpher.millisToDate(alertData.get(0).Alert_time,Constants.psqlInputFormat), TimeMorpher.millisToDate(alertData.get(alertData.size()-1).Alert_time,Constants.psqlInputFormat),rootcause.replace("[","").replace("]","").trim() ,gsonobj.toJson(probableRootcause),uniqueServers.toString().replace("[","").replace("]","").trim(),alertData.get(0).Tier, AllprobableRootcause, anomalous, alertData.size(),Constants.rcaVersion,gsonobj.toJson(dbdata),alertData.get(0).getIp().split("##")[0],null);
     }
    else
    {
      // Server-level results keep empty probable causes and carry only the root cause and the
      // graph.
      incidentdb =new Incident(alertData.get(0).tierIncidentId,"TierLevel","", TimeMorpher.millisToDate(alertData.get(0).Alert_time,Constants.psqlInputFormat), TimeMorpher.millisToDate(alertData.get(alertData.size()-1).Alert_time,Constants.psqlInputFormat),rootcause.replace("[","").replace("]","").trim() ,"",uniqueServers.toString().replace("[","").replace("]","").trim(),alertData.get(0).Tier, "", anomalous, alertData.size(),Constants.rcaVersion,gsonobj.toJson(dbdata),alertData.get(0).getIp().split("##")[0],null);
    }
    // Uses the same status rule as updateRCAinDb.
    if(! allServerLevelRcaStatusAborted)
    {
      if(!apifails.contains("true"))
       incidentdb.setRcastatus("Completed"); 
      else
       incidentdb.setRcastatus("Completed[Apifailure]");
    }
    
    try 
    {
      ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alertData));
      ExecuteQuery.updateIncidents(incidentdb);
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    return incidentdb;
  }
  
  /**
   * Apply the prioriety RPM status Nodes and Queue to the serverRCA based on the Incident Number N(-1(ALL),N(number)(First N from the list))
   * @param alerts
   * @param rcaservers
   * @param incindentIds
   * @param integrationEntriesMap
   * @return
   */
  private HashMap<String, Incident> queueTorca(ArrayList<Alert> alerts,HashMap<String,LinkedHashSet<String>> rcaservers,HashSet<String> incindentIds,HashMap<String, RcaNode> integrationEntriesMap,HashSet<String> uniqServers)
  {
    logger.debug("Create Queur of Server level RCA for TierIncident: {}",Thread.currentThread().getName());
    // No custom alerts means no server RCA and an empty result.
    if(alerts.isEmpty())
    {
      return new HashMap<String, Incident>();  
    }
    ArrayList<Incident> inc=new ArrayList<Incident>();
    HashMap<String, Incident> serverRca=new HashMap<String, Incident>();
    for(Alert alert:alerts)
    {
      // One placeholder ServerLevel incident per custom alert, with anomalous -2 and alert count
      // 1, is written before any RCA runs.
      Incident incidentInstance=new Incident();
      incidentInstance.setId(alert.getIncidentId());
      incidentInstance.setStatus("ServerLevel");
      incidentInstance.setStartTime(alert.getAlertTime());
      incidentInstance.setEndTime(alert.getAlertTime());
      // The server is the second ">" part when there is one, e.g. "Tier>Srv1>x" gives "Srv1";
      // otherwise the whole value is used.
      String[] server= alert.getServer().split(">");
      if(server.length>=2)
      {
        incidentInstance.setServer(server[1]);
      }
      else
      {
        incidentInstance.setServer(alert.getServer());
      }
      incidentInstance.setIp(alert.getIp().split("##")[0]);
      incidentInstance.setVersion(Constants.rcaVersion);
      incidentInstance.setTier(alert.getTier());
      incidentInstance.setAlertCount(1);
      incidentInstance.setAnomalous(-2);
      ExecuteQuery.addSource(incidentInstance, alert.getId());
      inc.add(incidentInstance);
    }
    try 
    {
       ExecuteQuery.writeIncidents(inc);
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    int nAnomalousServers=Constants.N_AnomalousServers;
    if(nAnomalousServers==-1)
    {
     // The "all" setting (-1) is replaced by a limit for this call only. For example, 3 entries in
     // rcaservers give a limit of 4 RCAs per entry; the shared setting stays -1.
     nAnomalousServers=rcaservers.size()+1; 
    }
    logger.info("Size of the serverRCA is : {}",rcaservers.size());
    // For each root tier entry, incident ids are taken in their stored order until the limit of
    // triggered RCAs. Each id's alerts are reloaded, and RCA runs only for a server not yet in
    // uniqServers.
    for(Entry<String, LinkedHashSet<String>> rootTierEntry:rcaservers.entrySet())
    {
      int count=0;
      boolean rcaTriggered=false;
      for(String incidentid:rootTierEntry.getValue())
      {
        if(count>=nAnomalousServers)
        {
          break;
        }
        // Every id visited is added to incindentIds, even when no RCA runs for it.
        incindentIds.add(incidentid);
        String server;
        try 
        {
          ArrayList<Alert_Data> cache= Helper.getAlertforIncidentID(incidentid);
          server=cache.get(0).Server;
          String[] vector=server.split(">");
          if(vector.length>1)
            server=vector[1];
          if(!uniqServers.contains(server))
          {
          logger.info("Triggering RCA with the data from tier RCA for the server not present in the uniqServers list");         
          RCA rca = new RCA(cache, -2,incidentid,constants);
          // Results are keyed by the root tier entry, so a later RCA for the same entry replaces
          // the earlier one.
          serverRca.put(rootTierEntry.getKey(), rca.triggerRCA(cache,true,integrationEntriesMap));
          count=count+1;
          uniqServers.add(server);
          rcaTriggered=true;
          }     
        }
        catch (Exception e)
        {
          e.printStackTrace();
        } 
      }
      // If every server of the entry was already analysed, up to two RCAs run on its first ids
      // without the uniqServers check. count is still 0 here because it grows only when an RCA is
      // triggered.
      if(!rcaTriggered)
      {
      for(String incidentid:rootTierEntry.getValue())
      {
        if(count>=2)
        {
          break;
        }
        incindentIds.add(incidentid);
        String server;
        try 
        {
          ArrayList<Alert_Data> cache= Helper.getAlertforIncidentID(incidentid);
          server=cache.get(0).Server;
          String[] vector=server.split(">");
          if(vector.length>1)
            server=vector[1];
          logger.info("Triggering RCA with the data from tier RCA if noPendingIds: {}",rcaTriggered);  
          RCA rca = new RCA(cache, -2,incidentid,constants);
          serverRca.put(rootTierEntry.getKey(), rca.triggerRCA(cache,true,integrationEntriesMap));
          count=count+1;
          uniqServers.add(server);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        } 
      }}
    }
    // Returns at most one Incident per root tier entry.
    return serverRca;
  }
  
  /**
   * Creates one custom Capacity alert per root server of each problematic entry, writes the
   * alerts, and returns them even when the write fails.
   */
  private ArrayList<Alert> getAlerts(RootierAnalysis rootTierAnalysis,String metricId,Long alertTime,String testRun)
  {
    ArrayList<Alert> alerts= new ArrayList<Alert>();
    int count=1;
    HashMap<String, RooTieresult> problematicservers= rootTierAnalysis.getProblematicOverallServers();
    HashMap<String, String> tierips= rootTierAnalysis.getTierIpmap();
    for(Entry<String, RooTieresult> kvp:problematicservers.entrySet())
    {
      String tier=kvp.getValue().getTR();
      for(RooTieresult causingServs:kvp.getValue().getRootServers())
      {
        String vector[]=causingServs.getVector().split(">");
        String alertanomaly[]=causingServs.getAlertVal().split(",");
        String[] metricIdSplit = metricId.split("_");
      // Group and graph names come from Constants.idToname under the first two "_" parts of
      // metricId. For example, metricId "10_20_5" looks up "10_20", and a name "Grp:Graph" yields
      // group id "Grp_10" and graph id "Graph_20".
      String[] groupGraphName=Constants.idToname.get(metricIdSplit[0]+"_"+metricIdSplit[1]).split(":");
      try
      {
      // Ids are numbered 1cId, 2cId and so on, followed by the root server's alert id. The IP is
      // the tier's IP plus "##" plus testRun, and the first comma field of the alert value is
      // passed along.
      alerts.add(new Alert(count+"cId"+causingServs.getAlertId(), "Capacity", "Started", vector[0], causingServs.getVector(), groupGraphName[0]+"_"+metricIdSplit[0],groupGraphName[1]+"_"+metricIdSplit[1], "3", "3", TimeMorpher.millisToDate(alertTime,Constants.psqlInputFormat), causingServs.getIncidentId(), alertanomaly[0], "NA", "CA : Custom Generated Alert", "", "Custom Alert : Anomalous Behaviour",tierips.get(tier)+"##"+testRun,Constants.rcaVersion,1,-2,null));
      count=count+1;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }  
     try 
     {
       ExecuteQuery.writeAlerts(alerts);
     } 
     catch (Exception e) 
     {
       // A failed write is logged with the stack trace and the comma-joined incident ids of the
       // alerts.
       StringWriter sw = new StringWriter();
       PrintWriter px = new PrintWriter(sw);
       e.printStackTrace(px);
       String ids = "";
       for(Alert al:alerts)
       {
         ids=ids+al.getIncidentId()+",";
       }
       Utils.logEvents(sw.toString(), "Exception in inserting custom Alerts."+("Id: "+ids));
       try 
       {
           sw.flush();
           sw.close();
           px.flush();
           px.close();
       }catch (Exception ie) {ie.printStackTrace();}
       
     }
    return alerts;
  }
  
  /**
   * Hands the incident, its alerts and the metric data to MailTriggerThread, with the mail
   * frequency, config path, proxy and work directory taken from constants; any failure is only
   * printed.
   */
  public void triggerMail(HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> chckGraphcache,ArrayList<Alert_Data> alertCache,Incident incidentdb) 
  {
    try 
    {
      logger.info("Mail triggered for : {}",incidentdb.getId());
      double mailFrequency = constants.mailFrequencyMin;
      String configFilesPath = constants.configFilesPath;
      Proxy systemProxy = constants.systemProxy;
      String workDir = constants.sysConfig.get("workDir");
      MailTriggerThread mailTriggerThread = new MailTriggerThread(alertCache, incidentdb, false, chckGraphcache, mailFrequency, configFilesPath, systemProxy, workDir,Constants.machineConfigMap);
      mailTriggerThread.triggerMail();
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Takes each alert's incident id off the shared static ServerRCAProcessStack when it is present.
   */
  private void removeidfromServerStack(ArrayList<Alert_Data> alertCache)
  {
    for(Alert_Data alert:alertCache)
    {
      if(RCAProcessStack.ServerRCAProcessStack.contains(alert.incidentId))
      {
        logger.debug("Remover the Incident {} from the ServerRCA Process Stack",alert.incidentId);  
        RCAProcessStack.ServerRCAProcessStack.remove(alert.incidentId);
      }
    }
  }

}
