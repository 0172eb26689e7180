package com.dorrerio.autoRca.core.helper;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.DataCollect;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;
import com.dorrerio.autoRca.utility.VectorInstance;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.psql.ExecuteQuery;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds the metrics back-correlated to an anomalous metric and keeps only those that are
 * themselves anomalous near the reference time.
 */
public class BackCorrelations {
	 /**
   * fetch back correlations by metric name.
   * 
   * @param gg
   * @param constants
   * @param ip 
   * @return causers, or null on failure.
   */
  public static ArrayList<String> getBackCorrelationsByName(String gg, Constants constants, String ip){
	
   ArrayList<String> res = new ArrayList<>();
	  try {
		  String id = GrpGraphName.getGrpGraphId(gg, ip,constants.systemProxy);
		  ArrayList<String> backCorrIds = getBackCorrelationsById(id,constants);
		  GrpGraphName grpGraphName = new GrpGraphName();
		  for(String ID:backCorrIds){
			  String checkid = ID.toLowerCase();
			  // The case-insensitive substring test also drops any id that merely contains "null"
			  // or "undefined".
			  if(checkid.contains("null") || checkid.contains("undefined")){
				  continue;
			  }
			  res.add(grpGraphName.getGrpGraphName(ID, ip,constants.systemProxy));
		  }
		  Constants.rcaEngineLogger.debug("Causer for:- " + gg+" {" + res.toString()+"}");
      } catch(Exception e){
    	  e.printStackTrace();
    	  // Null signals failure to callers. An empty list means no causers were found.
    	  return null;
      }
	 return res;
  }
 
  /**
   * fetch correlations by metrice id.
   * 
   * @param gg
   * @param constants
   * @return causers ids.
   */
  public static ArrayList<String> getBackCorrelationsById(String gg,Constants constants){
	  String json = "";

	  if (constants.USEAPI) {
		  try {
			 
			  json = DataCollect.runApi(gg, constants.BackCorrAPI,constants.systemProxy); 
			  // Gson parses an empty reply to null, not to an empty list.
			  return  jsonParserBackCorr(json);
		  } catch (Exception e) {}
	  } else {
		  try {
			  json = ExecuteQuery.getBackCorrMetricesIdsJson(gg,Constants.confScore);
			  return jsonParserBackCorr(json);
		  } catch (Exception e) {}
	  }
	  // Any fetch or parse failure gives an empty list.
	  return new ArrayList<>();
  }

  /**
   *  Parse Back Correlaion json and return metrices ids arrayList
   * @param json
   * @return
   */
  private static ArrayList<String> jsonParserBackCorr(String json){
	  Gson gson = new Gson();
	  // The anonymous TypeToken subclass keeps the generic element type, which erasure would
	  // otherwise lose.
	  Type type =  new TypeToken<ArrayList<String>>(){}.getType();
	  return gson.fromJson(json, type);	  
  }

  /**
   * Obtain 'n' most anomalous causers
   * 
   * @param node
   * @param groupToInstanceMap
   * @param refftime
   * @param referencer
   * @param ip 
   * @param cutOffTime 
   * @param constants
   * @return arraylist of rcanodes
   */
	  public static ArrayList<RcaNode> getCausers(RcaNode node, HashMap<String, String> groupToInstanceMap,
			  long refftime, Referencer referencer, String ip, long cutOffTime, Constants constants) {
			  String metName = node.getMetName();
			  int excpHotspot = 0;
			  boolean getCauserNode = false;
			  Plugin plugin = new Plugin();
			  String checkkey = "";
			  if (constants.pluginconfig.get("BackendExceptionHotspotengine").equals(true)) {
				  // get incidentId
				  String incidentid = Thread.currentThread().getName();
				  String actualincidentid = plugin.getIncidentId(incidentid);
				  excpHotspot = plugin.checkExorHotSpot(node);
				  // 1 marks exception stats and 2 marks hotspot stats. Only 1 sets getCauserNode.
				  if (excpHotspot == 1) {
					  getCauserNode = true;
					  // get details from Api
					  plugin.dumpExcpDetails(node, referencer.getStartTime(), referencer.getEndTime(), referencer.getIp(),
							  referencer.getTestRun(), referencer.getTier(), referencer.getServer(), actualincidentid);
					  Constants.rcaEngineLogger.debug("metric contains:- Exception stats");
				  } else if (excpHotspot == 2) {
					  plugin.dumpHotSpotDetails(node, referencer.getStartTime(), referencer.getEndTime(), referencer.getIp(),
							  referencer.getTestRun(), referencer.getTier(), referencer.getServer(), actualincidentid);
					  Constants.rcaEngineLogger.debug("metric contains:- Hotspot stats");
				  }
				  // This key must match the one the plugin used when it filled
				  // excpintegrationpointmap.
				  checkkey = actualincidentid+"@@"+node.key;
				 
			  }
			  ArrayList<String> causers = getBackCorrelationsByName(metName, constants,ip);
			  ArrayList<RcaNode> res = new ArrayList<>();

			  try {
				  for (String met : causers) {
					  String checkmet = met.toLowerCase();
					  if(checkmet.toLowerCase().contains("null") || checkmet.toLowerCase().contains("undefined")){
						  continue;
					  }

					  ArrayList<PeakMetric> anomalousTxns = getAnomalous(met, groupToInstanceMap, node, refftime, ip, cutOffTime, constants,getCauserNode);
					  // The first peak is the heaviest one from getTopNmetrics. With no peak, the
					  // link is still recorded, flagged false.
					  if (anomalousTxns.size() > 0) {
						  PeakMetric amet = anomalousTxns.get(0);
						  //write correlation weight
						  ExecuteQuery.writeCorrelationWeights(amet.grpIdGraphId, amet.grpGraphName, node.getMetId(), node.getMetName(), true);
					  } else {
						  //write correlation weight without a causer
						  ExecuteQuery.writeCorrelationWeights(GrpGraphName.getGrpGraphId(met, ip,constants.systemProxy), met, GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy), node.getMetName(), false);
					  }

					  for (PeakMetric anomCause: anomalousTxns) {
						  RcaNode rcaNode = referencer.getRcaNode(referencer, anomCause.grpIdGraphId, anomCause.grpGraphName, anomCause.vector, anomCause.data);
						  if (constants.pluginconfig.get("BackendExceptionHotspotengine").equals(true)) {
							  // For exception stats, an "IntegrationPoint Stats" causer is kept
							  // only if its vector contains the integration point reported for
							  // this incident and node. When that value is "NA" or null, every
							  // such causer is kept.
							  if (excpHotspot == 1 && rcaNode.metName.contains("IntegrationPoint Stats")) {
								  String integrationpoint = Plugin.excpintegrationpointmap.get(checkkey);
								  Constants.rcaEngineLogger.debug("Node :- " + node.getKey() + "\t anomalous causer node :-" + rcaNode.getKey() + "\t integrationpoint from Api" + integrationpoint);
								  if (!"NA".equals(integrationpoint) && integrationpoint != null) {
									  if (rcaNode.vector.contains(integrationpoint)) {
										  res.add(rcaNode);
									  }
								  } else
									  res.add(rcaNode);
							  } else
								  res.add(rcaNode);
						  } else
							  res.add(rcaNode);
					  }
				  }
				  return res;
			  } catch (Exception ex) {
				  ex.printStackTrace();
				  // A null causer list gives null. Any other failure returns the causers gathered
				  // so far.
				  if (causers == null)
					  return null;
			  }

			  return res;
		  }

  /**
   * Function to return anomalous transactions for a metric
   * 
   * @param metName
   * @param groupToInstanceMap 
   * @param node
   * @param refftime
   * @param ip 
   * @param cutOffTime 
   * @param constants
   * @param getCauserNode
   * @return
   */
  private static ArrayList<PeakMetric> getAnomalous(String metName, HashMap<String, String> groupToInstanceMap, RcaNode node,
          long refftime, String ip, Long cutOffTime, Constants constants, boolean getCauserNode) {
      long timeStamp = node.getData().getTimeStampMillis();
      String metId = GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy);
      ArrayList<PeakMetric> anomalies = new ArrayList<>();
      String checkmetId = metId.toLowerCase();
      if(checkmetId.toLowerCase().contains("null") || checkmetId.toLowerCase().contains("undefined")){
    	  return anomalies;
      }

      // "NaN" marks that no instance is mapped for this group, so all instances are scanned.
      String vector = "NaN";
      String group;
      // The group is the prefix before the first "_", or else before the first ":". For example,
      // "Tier_X:Avg" gives "Tier" and "Trans:Avg" gives "Trans".
      if(metName.contains("_"))
      {
        group = metName.split("_")[0]; 
      } else {
       group = metName.split(":")[0];
      }

      if(groupToInstanceMap.get(group)!= null) {
          vector = groupToInstanceMap.get(group);
      }

      if(vector.equals("NaN")) {
          
          // Fetch window around the node's sample time. For example, 5 minutes back is 5*60*1000 =
          // 300000 ms before timeStamp.
          HashMap<String,ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metName, metId, VectorInstance.getTierServVec(node.getVector(),">"), 
          						TimeMorpher.millisToDate(timeStamp - Constants.backwardSkipTimeInminutes*60.0*1000.0, Constants.INPUTFORMAT), 
          						TimeMorpher.millisToDate(timeStamp + Constants.forwardSkipTimeInminutes*60.0*1000.0, Constants.INPUTFORMAT), constants.TestRun, ip,
          						Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp,Constants.machineConfigMap,constants.systemProxy); 
          for(Map.Entry<String,ArrayList<SampleData>> entry: vectorsdata.entrySet()) {
        	  String filteredVector = Helper.getTransactionPattern(entry.getKey(), metName, constants.aggregatedInstances);
              // Only instances that the transaction pattern leaves unchanged are checked for
              // anomalies.
              if(filteredVector.equals(entry.getKey())) {
            	  
            	  int anomalyIndex = Helper.getNearestAnomalyIndex(
                          entry.getValue(), 
                          refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                  
                  if(anomalyIndex != -1) {
                	  if(!entry.getValue().isEmpty()){
                      PeakMetric peakMet = new PeakMetric(metId,metName, entry.getKey(), entry.getValue().get(anomalyIndex));
                      anomalies.add(peakMet);
                	  }
                  }
              }  
          }
      } else {
         
         // check if anomaly is in this specific transaction else return blank array
     	PeakMetric nearestAnomaly = Helper.checkAnomaly(metName,vector, refftime, ip,constants);
             if(nearestAnomaly != null){
                 anomalies.add(nearestAnomaly);
             }  
      } 
      if(anomalies.size() > 0)
      return getTopNmetrics(anomalies, ip);
      return anomalies;
  }

  //Sorts a list of peak metrics on the basis of weight of transactions
  public static ArrayList<PeakMetric> getTopNmetrics(ArrayList<PeakMetric> metrics, String ip) {
      // Descending keys put the heaviest peak first, so the first Constants.N_Anomaloustxn entries
      // are the top ones.
      TreeMap<Double, PeakMetric> sortedMap = new TreeMap<Double, PeakMetric>(Collections.reverseOrder());
      for (PeakMetric peakMetric : metrics) {
          //sort on basis of throughput and transactions completed in the
          //sample window
          SampleData data = peakMetric.data;
          // The count comes from the per-thread metric cache, keyed by thread name, then
          // grpGraphName+ip, then vector, so the data must already be cached for this thread.
          double count = Helper.getTxncount((ArrayList)((HashMap) MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(peakMetric.grpGraphName+ip)).get(peakMetric.vector));
         
          // Ranks a peak by its graph value times the transaction count in the sample window, e.g.
          // 20 × 50 = 1000.
          double weight = data.getGraphVal() * count;

          // Only one 0.001 nudge is applied on a tie, so two peaks with equal weight both survive,
          // and the nudged one ranks above the other.
          if(sortedMap.containsKey(weight)) {
            weight += 0.001;
          }

          sortedMap.put(weight, peakMetric);
      }
      ArrayList<PeakMetric> anomalies = new ArrayList<>();
      int count  = 0;
      for(Map.Entry<Double, PeakMetric> entry : sortedMap.entrySet()) {
          if(count >= Constants.N_Anomaloustxn)
              break;

          anomalies.add(entry.getValue());
          count++;
      }
      return anomalies;
  }

}
