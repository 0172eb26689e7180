/*
 * Runs root cause analysis past a server for a configured integration point, and tier-level
 * transaction-flow analysis of response-time alerts. IP_RCA matches a peak entry's transaction to
 * a configured pattern and finds the configured root tier. It collects candidate vectors through
 * getMetToVectorsMap, then writes one GB server incident with a custom alert per vector and runs
 * RCA on each. The anomalous, non-anomalous and budget-skipped ids go to the IPRCA table and to
 * the parent incident's IP map; a rerun with the same root tier and parent id first deletes the
 * earlier rows. analyzeFlow runs flow analysis on unprocessed started response-time alerts, and
 * updateIncidentindb stores the result, moves the metric cache entry to the "TI" id and may send
 * mail.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RootierAnalysis;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.TxnAnalyzer;
import com.dorrerio.autoRca.core.rca.TierRca.TierCacheAlertData;
import com.dorrerio.autoRca.core.rca.TierRca.TierRCA;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.IPRCA;
import db.schema.Incident;
import db.schema.IprcaConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Has no fields; every method works through static database, cache and constants helpers, so an
 * instance carries nothing between calls.
 */
public class RCABeyondServer
{

    /**
     * Returns the GB key under which the server incidents were stored. Returns null when no
     * pattern matches, when no root tier is configured, or when any step after the old-entry
     * cleanup throws. The entry vector must split on ">" into at least four parts, with the tier
     * first and the transaction fourth.
     */
    public String IP_RCA(PeakMetric integrationPointEntry,String parentIncidentId, 
                                                              Incident incidentdb,Constants constants) 
    {
        HashSet<String> beyondRCAPattern = getIPRCAPatterns();
        String[] splitVector = integrationPointEntry.vector.split(">");
        String tier = splitVector[0];
        // Needs the helper's result to contain "#@#", or index 1 does not exist; the -1 limit
        // keeps an empty trailing color as an element instead of dropping it.
        String[] colorSplitter = Helper.removeColortier(tier,constants.tierColors).split("#@#", -1);
        tier = colorSplitter[0];
        String color = colorSplitter[1];
        
        String transaction = splitVector[3].toLowerCase();
        // Match is by lowercased substring, so a transaction "/api/login/v2" matches a pattern
        // "LOGIN", and the pattern is returned as stored.
        String pattern = getMatchingPattern(transaction,beyondRCAPattern);
        if(pattern == null)
        {
            Constants.rcaEngineLogger.trace("No pattern found for transaction: "+transaction);
            return null;
        }
        String metricReference = getReferenceMet(pattern,integrationPointEntry.grpIdGraphId);
        IprcaConfig configObj = getRootTier(tier,pattern);
        if(configObj == null)
        {
            Constants.rcaEngineLogger.trace("No roottier found for tier: "+tier+" and pattern: "+pattern);
            return null;
        }
        String rootTier = configObj.getRootTier();
        String metric = configObj.getMetric();
        String restVector = configObj.getTransaction();
        // The analysis time is shifted forward by jumpTimeinMin minutes; with a jump of 2 it is
        // the peak timestamp plus 120000 ms.
        long time = integrationPointEntry.data.getTimeStampMillis()+ constants.jumpTimeinMin * 60 * 1000;
        // Turns config wildcards into regex-like segments before the "##" split, e.g.
        // "app-*-web##m1" becomes "app-.*.-web##m1", so the root tier is "app-.*.-web".
        rootTier = rootTier.replace("*", ".*.");
        // The config root tier must contain "##". The part after it is the machine id used for
        // lookups and stored on the GB incidents, and with the test run on their alerts.
        String[] rootTierParts = rootTier.split("##");
        rootTier = rootTierParts[0]; 
        String machineId = rootTierParts[1];   // this is to be kept in  machine IP in incident
        String startTime = TimeMorpher.millisToDate(time - 240000L, Constants.INPUTFORMAT).replace("\"", ""); // 4 min before Alert time
        // The window end is the raw peak timestamp, without the jump that was added to time.
        String endTime = TimeMorpher.millisToDate(integrationPointEntry.data.getTimeStampMillis(), Constants.INPUTFORMAT);
        // Built from the root tier and parent id only, so a rerun for the same pair gets the same
        // key and the cleanup below replaces the earlier results.
        String beyondRCAkey = getBeyondRCAKey(rootTier, parentIncidentId);
        deleteAllEntriesIfAlreadyExist(beyondRCAkey); // delete if there is any with the same key before inserting
        try
        {
            // Incident ids are empty here and set per vector in the loop; the vector "T>S" only
            // gives the alert a placeholder server "S".
            Alert_Data customAlert = getCustomAlert(metricReference, "", time,rootTier,"T>S",String.valueOf(integrationPointEntry.data.getGraphVal()),
                                                    machineId,"",constants.systemProxy);
            // getMetToVectorsMap reads this combined value through getIp for its metric name and
            // id lookups.
            customAlert.Ip = machineId + "##" + constants.TestRun;
            //get anomalous servers
           
            LinkedHashSet<String> allVectors;
            // For a reference starting with "10101" the metric from the root-tier config is used
            // to find vectors; otherwise the reference metric itself is used.
            if (metricReference.startsWith("10101")){
                allVectors = getMetToVectorsMap(rootTier, restVector, metric, startTime, 
                                                      endTime, machineId, customAlert, constants); 
            }
            else{
                allVectors = getMetToVectorsMap(rootTier, restVector, metricReference, startTime,
                                                                      endTime, machineId, customAlert,constants); 
            }
            HashSet<String> anomalousServersIds = new HashSet<String>();
            HashSet<String> nonAnomalousServerIds = new HashSet<String>();
            // Starts at 1, so the first vector's incident id is built with "GBS1".
            int count = 1;
            HashMap<String,HashSet<String>> incidentdbIpRcaMap = incidentdb.getIpRcaMap();
            HashSet<String> bottomMservers = new HashSet<String> ();
            int servCount = 0;
            // The same customAlert object is changed on every pass, so each incident and alert is
            // written from its state before the next vector overwrites it.
            for(String vector:allVectors)
            {
                String incidentId = getIncidentId(beyondRCAkey,count++);
                customAlert.incidentId = incidentId;
                customAlert.vName = vector; // full vector
                String[] vectorSplit = vector.split(">");
                customAlert.Tier = vectorSplit[0];
                // A vector with no ">" leaves Server at its previous value, which is "S" or the
                // server of the vector before.
                if(vectorSplit.length >= 2){
                    customAlert.Server = vector.split(">")[1];  
                }
                // Stays -2 when RCA is skipped for the budget or throws, and such ids are counted
                // as non-anomalous.
                int anom = -2;
                ArrayList<Alert_Data> finishedCache = new ArrayList<Alert_Data>();
                finishedCache.add(customAlert);
                try 
                {
                    addGBIncidentAndAlerts(finishedCache, incidentId,machineId);
                    
                    // Only servers that turn out anomalous raise servCount, so non-anomalous
                    // servers do not use up the N_AnomalousServers budget (-1: all servers). Once the
                    // budget is reached, later vectors skip RCA and are kept as bottom servers.
                    if(Constants.N_AnomalousServers == -1 || servCount < Constants.N_AnomalousServers){
						RCA rca = new RCA(finishedCache, -1, incidentId, constants);
						Incident incidentresult = rca.triggerRCA(finishedCache, true, new HashMap<String, RcaNode>());
						// A server counts as anomalous only when both the probable and the actual
						// root cause lists are non-empty.
						if(incidentresult.getProbableRootCause().isEmpty() || 
								incidentresult.getRootCause().isEmpty()){
							anom = 0;
						}
						else{
							anom = 1;
							servCount++;
						}
					}
					else{
						// These ids also go to the non-anomalous set below because anom is still
						// -2, so the cleanup of a later rerun deletes their rows too.
						bottomMservers.add(incidentId);
					}
                }
                catch (Exception e) {
                    
                    e.printStackTrace();
                }
                HashSet<String> entries = new HashSet<String>();
                if(anom == 1){
                    anomalousServersIds.add(incidentId);
                }
                else{
                    nonAnomalousServerIds.add(incidentId);
                }
                
                // Appends to the set already stored for this root tier, so ids from other parent
                // runs with the same root tier stay in the map.
                if(incidentdbIpRcaMap.containsKey(rootTier)){
                   entries =  incidentdbIpRcaMap.get(rootTier);
                }
                entries.add(incidentId);
                incidentdbIpRcaMap.put(rootTier, entries);
            }
            incidentdb.setIpRcaMap(incidentdbIpRcaMap);
            insertIntoTable(beyondRCAkey, rootTier,anomalousServersIds,nonAnomalousServerIds,bottomMservers);
        }
        catch (Exception e) {
            
            e.printStackTrace();
            return null;
        }
        return beyondRCAkey;
    }


    
    /**
     * Returns the vectors to analyze, in insertion order. For a metric other than the CPU metric,
     * only vectors with a nearby anomaly are kept, found through the most impacted transactions.
     * For the CPU metric, every vector matching the root tier pattern is returned. Returns an
     * empty set if a name given with ":" cannot be turned into an id.
     */
    private LinkedHashSet<String> getMetToVectorsMap(String rootTier, String vectoraddon,String met,String startTime,
                                            String endTime,String Ip,Alert_Data customAlert, Constants constants) 
    {
        GrpGraphName grpGraphName = new GrpGraphName();
        String metricName = "";
        String metId = "";
        // A metric given with "_" is taken as an id and its name is looked up; one given with ":"
        // is taken as a name and its id is looked up. Any other form leaves both empty.
        if(met.contains("_")){
            metId = met;
            metricName = grpGraphName.getGrpGraphName(met,customAlert.getIp(),constants.systemProxy);
        }
        else if(met.contains(":")){
            metricName = met;
            try {
                metId = GrpGraphName.getGrpGraphId(met,customAlert.getIp(),constants.systemProxy);              
            } 
            catch (Exception e) {
                
                e.printStackTrace();
                return new LinkedHashSet<String>();
            }
        }
        if (!metId.equals(constants.cpuMetric)){
        
        LinkedHashSet<String> anomalousVectors = new LinkedHashSet<String>();
        // The alert vector feeds topNimpactedtransactions below; metrics not starting with "10101"
        // get the aggregated server instance inserted between tier and transaction.
        if(!metId.startsWith("10101")){
            customAlert.vName = rootTier + ">"+ constants.AggregatedServInst+ ">"+vectoraddon;
        }
        else{
        	 customAlert.vName = rootTier + ">" +vectoraddon;
        }
        long cutOffTime = -1;
        // With tWinNrstmin 5 the cutoff is Alert_time minus 300000 ms; -1 turns the cutoff off.
        if (constants.tWinNrstmin != -1)
        {
          cutOffTime = (customAlert.Alert_time - constants.tWinNrstmin * 60 * 1000);
        }
        //get top most impacted transactions
        LinkedHashSet<String> anomalousTxns = new LinkedHashSet<String>(Helper.topNimpactedtransactions(customAlert,
                                                                        customAlert.Alert_time,constants).keySet());
        for(String txn : anomalousTxns)
        {
        	String[] tierSplitter = txn.split(">");
        	// Queries one pattern per impacted transaction from its first and last parts; a
        	// transaction "app>srv>login" gives "app>.*login".
        	HashMap<String,ArrayList<SampleData>> vectors =MetricCache.getmetricData(metricName,metId,tierSplitter[0]+">.*"
                        +tierSplitter[tierSplitter.length-1],startTime,endTime, 
                                                                         constants.TestRun, Ip, Constants.debugMode,constants.dcIpmapDebugmode,
                                                                         constants.usefetchApi, constants.dcIp,Constants.machineConfigMap,constants.systemProxy);   
            for(Map.Entry<String,ArrayList<SampleData>> kVp : vectors.entrySet()){
                String vecPattern = Helper.getVectorPattern(kVp.getKey(), metId, constants.aggregatedInstances);
                Integer index = Helper.getNearestAnomalyIndex(kVp.getValue(), customAlert.Alert_time, metId, kVp.getKey(), Ip, cutOffTime,constants);
                if(index != -1)
                {
                    // Keeps a vector only if it equals its own normalized pattern and does not
                    // name the aggregated instance in any letter case.
                    if(kVp.getKey().equals(vecPattern) && !(kVp.getKey().toLowerCase().contains(constants.AggregatedServInst.toLowerCase()))){
                        anomalousVectors.add(kVp.getKey());
                    }
                }
            }
        }      
        return anomalousVectors;
        }
        String vector = rootTier;
        // For root tier "app-.*.-web", addon "login" gives "app-.*.-web.*>login" and addon ".*"
        // gives "app-.*.-web.*".
        if (! vectoraddon.equals(".*"))
            vector += ".*"+">"+vectoraddon;
        else
            vector += vectoraddon;
        ArrayList<String> vectors = new ArrayList<>(MetricCache.getVectors(metricName, metId, vector, startTime, endTime,
                    constants.TestRun,Ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp,
                    Constants.machineConfigMap, constants.systemProxy));  
        return new LinkedHashSet<String>(vectors);
    }
    /**
     * Removes the alerts and incident of every server id stored under the key, then the IPRCA row
     * itself; nothing happens when no row exists.
     */
    private void deleteAllEntriesIfAlreadyExist(String beyondRCAkey) 
    {
        IPRCA iprca = ExecuteQuery.getIPRCA(beyondRCAkey);
        if(iprca != null)
        {
            for (String anom : iprca.getAnomalous_serverIds())
            {
                ExecuteQuery.deleteAlerts(anom);
                ExecuteQuery.deleteIncident(anom);
            }
            for (String nonAnom : iprca.getNonAnomalous_serverIds())
            {
                ExecuteQuery.deleteAlerts(nonAnom);
                ExecuteQuery.deleteIncident(nonAnom);
            }
            ExecuteQuery.deleteIPRCA(beyondRCAkey);
        }
    }
    /**
     * Stores the id sets as lists, with the bottom servers passed as a set.
     */
    private void insertIntoTable(String beyondRCAkey, String rootTier, HashSet<String> anomalousServersIds,
                                       HashSet<String> nonAnomalousServerIds,HashSet<String> bottomMservers) 
    {
        ExecuteQuery.insertIntoIPRCA(new IPRCA(beyondRCAkey,rootTier,new ArrayList<String>(anomalousServersIds),
                                new ArrayList<String>(nonAnomalousServerIds),bottomMservers));
    }

    private HashSet<String> getIPRCAPatterns() 
    {
        return ExecuteQuery.getAllIPRCAPattern();
    }


    /**
     * Builds a started capacity alert with rcaFlag 0. Group and graph are made by pairing the
     * parts of the name looked up for the reference with the parts of the reference id. For
     * example, a reference "12_34" named "Grp:Gph" gives group "Grp_12" and graph "Gph_34". Both
     * the name and the reference need two parts or indexing fails.
     */
    private Alert_Data getCustomAlert(String metricReference, String incidentid, long time,String rootTier,String vector,String graphVal,
                                      String machineId, String tierIncidentid,Proxy systemProxy ) 
    {
        GrpGraphName gg = new GrpGraphName();
        String[] grpGraphName = gg.getGrpGraphName(metricReference,machineId,systemProxy).split(":");
        String[] grpGraphId = metricReference.split("_");
        Alert_Data ad= new Alert_Data("-","Capacity",Integer.valueOf(-1) ,"Started",Long.valueOf(time),"SCA_GB : Custom Alert",
                                      rootTier,vector,vector.split(">")[1],
                                      graphVal,"-","-","-","-",grpGraphName[0]+"_"+grpGraphId[0],grpGraphName[1]+"_"+grpGraphId[1],
                                      Integer.valueOf(-1) ,"Custom Alert : Anomalous Behaviour",incidentid,tierIncidentid,"-2",machineId);
        ad.setRcaFlag(0);
        return ad;
    }

    /**
     * With root tier "app-.*.-web" and parent "INC1" the key is "GB##app-web##INC1"; leftover "*"
     * and doubled dashes are removed too.
     */
    private String getBeyondRCAKey(String rootTier, String incidentId)
    {
        // The rootTier here is in representation of multiple machines, so replace the name
        rootTier = rootTier.replace("-.*.-","-").replace("*", "").replace("--", "-").trim();
        return "GB"+"##"+rootTier+"##"+incidentId;
    }

    private String getReferenceMet(String pattern, String grpIdGraphId) 
    {
        return ExecuteQuery.getIPRCAReferenceMet(pattern, grpIdGraphId);
    }

    private IprcaConfig getRootTier(String tier, String pattern) 
    {
        return ExecuteQuery.getRootTierIPRCA(tier, pattern);
    }

    /**
     * HashSet iteration order is unspecified, so when several patterns match, which one is
     * returned is not fixed.
     */
    private String getMatchingPattern(String transaction, HashSet<String> beyondRCAPatterns) 
    {
        if(beyondRCAPatterns == null || beyondRCAPatterns.isEmpty())
            return null;
        for (String pat : beyondRCAPatterns)
        {
            if(transaction.contains(pat.toLowerCase()))
                return pat;
        }
        return null;
    }

   //This logs alerts and creates one incident for one GB object.
  public void addGBIncidentAndAlerts(ArrayList<Alert_Data> finishedCache, String incidentId,String machineId) {
    // Alerts are written before the incident and even when the list is empty; the incident is only
    // built for a non-empty list.
    Incident incidentInstance = new Incident();
    insertAlertsInDB(finishedCache,incidentId, machineId);
    // Quotes are stripped from tier and server, and the incident spans from the first alert's time
    // to the last one's.
    if (finishedCache.size() > 0) {
      String Tier = finishedCache.get(0).Tier.replace("\"", "");
      String Server = finishedCache.get(0).Server.replace("\"", "");
      incidentInstance.setId(incidentId);
      incidentInstance.setStatus("ServerLevel");
      incidentInstance.setStartTime(TimeMorpher.millisToDate(finishedCache.get(0).Alert_time.longValue(), Constants.psqlInputFormat));
      incidentInstance.setEndTime(TimeMorpher.millisToDate(finishedCache.get(finishedCache.size() - 1).Alert_time.longValue(),Constants.psqlInputFormat));
      incidentInstance.setServer(Server);
      incidentInstance.setTier(Tier);
      incidentInstance.setAlertCount(finishedCache.size());
      incidentInstance.setAnomalous(-1);
      incidentInstance.setIp(machineId);
      incidentInstance.setVersion(Constants.rcaVersion);
      ArrayList<Incident> inc = new ArrayList<Incident>();
      inc.add(incidentInstance);
      try {
        // Any write failure is treated as an existing incident and answered with an update; a
        // failed update is only printed.
        ExecuteQuery.writeIncidents(inc);
      } catch (Exception e) {
        try {
          Constants.rcaEngineLogger.warn("Duplicate GB Incident! Updating data..." + incidentId+"");
          ExecuteQuery.updateIncidents(incidentInstance);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Writes each alert on its own, so one failed insert is logged with its incident id and does not
   * stop the others.
   */
  public void insertAlertsInDB(ArrayList<Alert_Data> alerts, String incidentId, String machineId){
    for (Alert_Data alert_data : alerts) {
      ArrayList<Alert> alertList = Helper.converttoDbAlerts(new ArrayList<Alert_Data>(Collections.singletonList(alert_data)));
      try {
        ExecuteQuery.writeAlerts(alertList);
      } catch (Exception e) {
        e.printStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter px = new PrintWriter(sw);
        e.printStackTrace(px);
        String ids="";
        for(Alert al:alertList)
          ids+=al.getIncidentId()+",";
        Utils.logEvents(sw.toString(), "Exception in inserting custom GBAlerts."+"Id: "+ids );
        try {
          sw.flush();
          sw.close();
          px.flush();
          px.close();
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    }
  }

    


    private String getIncidentId(String gbKey,int count) 
    {
        return gbKey.replace("GB","GBS"+count);
    }

	/**
	 * Returns true only when flow analysis produced output and the tier incident was stored as
	 * anomalous or normal. btAlerts must be non-empty, since its first alert gives the incident
	 * id, and it is sorted in place.
	 */
	public boolean analyzeFlow(ArrayList<Alert_Data> btAlerts, Long Rca_startTime, Constants constants) {
		String incidentId = btAlerts.get(0).incidentId;
		HashSet<String> anomalousAlertids = new HashSet<String>();
		HashMap<String, RootierAnalysis> rcaOutput = new HashMap<String, RootierAnalysis>();
		// The thread carries the "TI" id while the analyzers run.
		Thread.currentThread().setName("TI"+incidentId);
		Collections.sort(btAlerts);
		for(Alert_Data alert_data: btAlerts){
			// Only started response-time alerts not yet processed (rcaFlag other than 1) are
			// analyzed, each as a single-alert cache.
			if(alert_data.getId().equals(constants.responseTimeMetricId) && alert_data.Status.equalsIgnoreCase("Started") && alert_data.rcaFlag!=1){
				alert_data.tierIncidentId = "TI"+incidentId;
				anomalousAlertids.add(alert_data.aId);
				ArrayList<Alert_Data> alertData = new ArrayList<Alert_Data>();
				alertData.add(alert_data);
				TierCacheAlertData tierCacheAlertData = new TierCacheAlertData(alertData);
		        TxnAnalyzer analyzer = new TxnAnalyzer("TI"+incidentId, -1 ,tierCacheAlertData, constants);
				HashMap<String,RootierAnalysis> txnflowAnalysis = analyzer.doAnalyze(alert_data, -1L);
				// Results are merged by key, so a later alert's result replaces an earlier one
				// with the same root tier key.
				rcaOutput.putAll(txnflowAnalysis);
			}
		}
		// Restores the thread name to the plain incident id by dropping "TI".
		Thread.currentThread().setName(("TI"+incidentId).replace("TI",""));
		if(!rcaOutput.isEmpty()){
			return updateIncidentindb(rcaOutput,"TI"+incidentId,btAlerts,anomalousAlertids, Rca_startTime,
					constants.responseTimeMetricId, constants.IncidentdataDir, constants);
		}
		else
		{
			// With no result, only the "TI" cache entry is dropped; the plain incident's entry is
			// left in place.
			if(MetricCache.dataCache.containsKey("TI"+incidentId))
			{
				Constants.rcaEngineLogger.info("No RootTier found in Http integration Analysis for incidentId: "+incidentId);
				MetricCache.dataCache.remove("TI"+incidentId);
				Constants.rcaEngineLogger.info("Removing incident id: "+incidentId+" from cache(No RootTier found).");
			}
			return false;
		}
	}

	/**
	 * Tags unprocessed alerts with the tier incident id and marks the analyzed ones anomalous. It
	 * stores the tier RCA and, when the stored incident is not negative, moves the metric cache to
	 * the tier id, writes it out, dumps stats and mails on anomaly. A negative result removes the
	 * tier cache entries and returns false.
	 */
	private boolean updateIncidentindb(HashMap<String, RootierAnalysis> rcaOutput, String tierIncidentId,
			ArrayList<Alert_Data> btAlerts, HashSet<String> anomalousAlertids, Long Rca_startTime,
			String responseTimeMetricId, String incidentDataDir, Constants constants) {
		int metriccount=0;
		HashMap<String,String> map = new HashMap<String,String>();
		// Maps the plain incident id to its "TI" form for updateIncidentIds, e.g. "123" to
		// "TI123".
		map.put(tierIncidentId.replace("TI",""), tierIncidentId);
		ArrayList<Alert_Data> alertcache = new ArrayList<Alert_Data>();
		Long alertTime = -1L;
		for(Alert_Data alert_data : btAlerts){
			if (alert_data.rcaFlag!=1){
				alert_data.tierIncidentId = tierIncidentId;
				if(anomalousAlertids.contains(alert_data.aId)){
					alert_data.rcaFlag = 1;
					alert_data.anomalous = "1";
					// Alerts were sorted, so alertTime ends as the time of the last anomalous
					// alert in that order.
					alertTime = alert_data.Alert_time;
					alertcache.add(alert_data);
				}
			}
		}
		// All alerts are upserted, including those already processed or not analyzed, so their
		// tier id changes are saved too.
		ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(btAlerts));
		ExecuteQuery.updateIncidentIds(map);
		TierRCA tierRCAobj = new TierRCA();
		tierRCAobj.constants = constants;
		// Uses the first anomalous alert's server; get(0) needs at least one alert to have passed
		// the filter above.
		Incident incidentdb = tierRCAobj.updateRCAinDb(rcaOutput,alertcache,alertcache.get(0).Server,
				new HashSet<String>(),responseTimeMetricId , alertTime);
		// Both 0 and 1 count as stored; only a negative anomalous value takes the cleanup path
		// below.
		if (incidentdb.getAnomalous() >= 0){
			if(MetricCache.dataCache.containsKey(tierIncidentId.replace("TI", "")))
			{
				Cache cache = MetricCache.dataCache.get(tierIncidentId.replace("TI", ""));
				HashMap<String,HashMap<String,ArrayList<SampleData>>> cacheData = cache.getMetricData();
				// The tier entry's metric data is merged over the plain entry's, so on a shared
				// key the tier data wins, and the result is re-keyed under the tier id.
				cacheData.putAll(MetricCache.dataCache.get(tierIncidentId).getMetricData());
				cache.setMetricData(cacheData);
				MetricCache.dataCache.remove(tierIncidentId.replace("TI", ""));
				MetricCache.dataCache.put(tierIncidentId, cache);
				Constants.rcaEngineLogger.info("Removing incident id: "+tierIncidentId.replace("TI","")+" from cache(Incident converted to tierLevel).");
			}
			HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData = 
					Helper.writetoCache(tierIncidentId,incidentDataDir);
			metriccount+=Helper.getMetricCount(metricData.get(tierIncidentId));
			Helper.dumpRcaStats(tierIncidentId, incidentdb.getStartTime(), 
					System.currentTimeMillis()-Rca_startTime, metriccount);
			// Mail is sent only for an anomalous tier incident, not for a normal one.
			if(incidentdb.getAnomalous() == 1)
				tierRCAobj.triggerMail(metricData,alertcache,incidentdb);
			return true;
		}
		// Also clears the exception integration-point cache kept under the tier id.
		if(MetricCache.dataCache.containsKey(tierIncidentId)){
			MetricCache.dataCache.remove(tierIncidentId);
			Plugin plugin = new Plugin();
			plugin.deleteExceptionIntegrationpointCache(tierIncidentId);
			Constants.rcaEngineLogger.info("Removing incident id: "+tierIncidentId.replace("TI", "")+" from cache(Incident non-anomalous while analyzing tierLevel).");
		}
		return false;
	}
}
