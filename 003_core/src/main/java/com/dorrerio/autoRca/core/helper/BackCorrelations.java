package com.dorrerio.autoRca.core.helper;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.DataCollect;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.CommonUtility;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;
import com.dorrerio.autoRca.utility.VectorInstance;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionReqDTO;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionResDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import db.psql.ExecuteQuery;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackCorrelations 
{
  private static final Logger logger = LogManager.getLogger(BackCorrelations.class);
  private static String incidentId;

  public static ArrayList<String> getBackCorrelationsByName(String gg, Constants constants, String ip)
  {
    ArrayList<String> res = new ArrayList<>();
    String ggId = null;

    try
    {
      // Builds the lookup key from the first two parts of the name. "Grp:Metric:0:0" gives
      // "Grp:Metric", and a name with no ':' is split on '_', so "Grp_Metric" also gives
      // "Grp:Metric". A name with fewer than two parts throws here and the method returns null.
      if(gg.contains(":"))
        ggId = Constants.nameToid.get(gg.split(":")[0]+":"+gg.split(":")[1]);
      else
        ggId = Constants.nameToid.get(gg.split("_")[0]+":"+gg.split("_")[1]);
      // Keys of the returned map are ids of the form "a_b[_polarity_resource]" and values are the
      // causer names.
      HashMap<String, String> backCorrIdName = BackCorrelations.getBackCorrelationsById(ggId, constants);
      
      for(String id : backCorrIdName.keySet())
      {
        String checkid = id.toLowerCase();
        // Ids mentioning "null" or "undefined" in any case are skipped.
        if (checkid.contains("null")||checkid.contains("undefined")){
        }else{
          String[] chkid = id.split("_");
          String actualid = chkid[0]+"_"+chkid[1];
          // Polarity and resource default to "0". For "10_5_3_1" they become "3" and "1". With
          // only three parts, chkid[3] throws after polarity is already set, so polarity keeps
          // chkid[2] and resource stays "0".
          String polarity = "0"; String resource = "0";
          try{
              if(chkid.length > 2)
              {
              polarity = chkid[2];
              resource = chkid[3];
              }
          }catch(Exception e){
              // do nothing 
          }
              
          String checkname = backCorrIdName.get(id);
          // Produces "name:polarity:resource". getAnomalous splits this back into four ':' parts,
          // so the layout must stay in step.
          String updatedchkname = checkname+":"+polarity+":"+resource;
          res.add(updatedchkname);
        }
          
      }
      
      logger.info("Possible causers for: {} {} ", gg,res.toString());
    }
    catch (Exception e) 
    {
      e.printStackTrace();
      // Any failure yields null rather than an empty list.
      return null;
    }
    return res;
  }

  public static HashMap<String, String> getBackCorrelationsById(String gg, Constants constants)
  {
    // USEAPI selects the source. Either way a failure yields an empty map, so callers cannot tell
    // an error from having no causers.
    if(constants.USEAPI)
    {
      try
      {
        logger.trace("getting causers");
        String json = DataCollect.runApi(gg, constants.BackCorrAPI, constants.systemProxy);
        
        HashMap<String, String> map = CommonUtility.mapJsonToObj(json, HashMap.class);
        return map;
      }
      catch (Exception e)
      {
        return new HashMap<>();
      }
    }
    else
    {
      String json = null;
      
      try
      {
        json = ExecuteQuery.getBackCorrMetricesIdsJson(gg, Constants.confScore);
        logger.trace("Name: {}",gg);
        logger.debug("back correlation: {}", json);
        HashMap<String, String> backcorrmap = CommonUtility.mapJsonToObj(json, HashMap.class);
        return backcorrmap;
      }
      catch(Exception e)
      {
        return new HashMap<>();
      }
    }
  }
  //Method is not used 
  private static ArrayList<String> jsonParserBackCorr(String json) 
  {
    Gson gson = new Gson();
    Type type = new TypeToken<ArrayList<String>>(){}.getType();
    return gson.fromJson(json, type);
  }

  public static String convertTOJSON(Object obj)
  {
    String json = "";
    try
    {
      Gson gson = new GsonBuilder().disableHtmlEscaping().create();
      json = gson.toJson(obj);
    }
    catch(Exception e)
    {
      return json;
    }
    return json;
  }

  public static ArrayList<RcaNode> getCausers(RcaNode node, HashMap<String,String> groupToInstanceMap, long refftime, Referencer referencer,String ip, long cutOffTime,Constants constants, long rcaTime) throws AiopsException
  {
    String metName = node.getMetName();
    String checkkey = "";
    int excpHotspot = 0;
    boolean getCauserNode = false;
    Plugin plugin = new Plugin();
    // Stored so the parallel workers below can take this thread's name. Lookups keyed by thread
    // name, such as MetricCache.dataCache in getTopNmetrics and the "GB" prefix test in
    // getAnomalous, only work on a worker carrying the incident's name.
    incidentId = Thread.currentThread().getName();


    if(constants.pluginconfig.get("BackendExceptionHotspotengine").equals(true))
    {
      String incidentid = Thread.currentThread().getName();
      String actualincidentid = plugin.getIncidentId(incidentid);
      
      excpHotspot = plugin.checkExorHotSpot(node);
      if(excpHotspot == 1)
      {
        getCauserNode = true;
        plugin.dumpExcpDetails(node, referencer.getStartTime(), referencer.getEndTime(), referencer.getIp(), referencer.getTestRun(), referencer.getTier(), referencer.getServer(), actualincidentid);
        
        logger.info("metric contains: {}","Exception stats");
      }
      else if(excpHotspot == 2)
      {
        plugin.dumpHotSpotDetails(node, referencer.getStartTime(), referencer.getEndTime(), referencer.getIp(), referencer.getTestRun(), referencer.getTier(), referencer.getServer(), actualincidentid);
        logger.info("metric contains: {}","Hotspot stats");
      }
      // Key format "incident@@nodeKey". It is read back from Plugin.excpintegrationpointmap when
      // filtering IntegrationPoint causers.
      checkkey = actualincidentid+"@@"+node.key;
    }

    Duration dt_duration = new Duration();
    Gson gson = new Gson();
    // Start and end are both set to the node's sample timestamp, so the window is a single
    // instant.
    String duration_str = "{\"et\": <getEndTime> , \"preset\": \"LIVE5\", \"st\": <getStartTime> ,\"viewBy\": 0}";
    duration_str = duration_str.replace("<getEndTime>", String.valueOf(node.getData().getTimeStampMillis()));
    duration_str = duration_str.replace("<getStartTime>", String.valueOf(node.getData().getTimeStampMillis()));
    dt_duration = gson.fromJson(duration_str, Duration.class);

    Integer dt_tr = Integer.valueOf(referencer.getTestRun());
    String dt_clientid = "Default";
    String dt_appid = "Default";
    // getMetId() must be "group_metric", and the metric part must fit in a Short.
    Short dt_metricid = Short.valueOf(node.getMetId().split("_")[1]);
    String dt_metricgroupid = node.getMetId().split("_")[0];
    String dt_mgname = null;
    dt_mgname = CommonUtility.splitGrpGraphVector(node.getKey(), 0, 0);
    String dt_metricname = null;
    dt_metricname = CommonUtility.splitGrpGraphVector(node.getKey(), 1, 0);
    logger.trace("Node Key(Metric Name): {} | Node GraphName: {} | Metric Name: {}", node.getKey(),dt_mgname,dt_metricname);

    ArrayList<String> causers = new ArrayList<String>();
    
    // Group ids from 1000000 upwards are derived metrics
    if(Integer.valueOf(dt_metricgroupid)>=1000000)
    {
      DerivedViewExpressionReqDTO derivedReqDTO = new DerivedViewExpressionReqDTO();
      short opType = (short)22;
      derivedReqDTO.setOpType(opType);
      derivedReqDTO.setDuration(dt_duration);
      derivedReqDTO.setTr(dt_tr);
      derivedReqDTO.setClientId(dt_clientid);
      derivedReqDTO.setAppId(dt_appid);
      derivedReqDTO.setMetricGroupId(dt_metricgroupid);
      derivedReqDTO.setMetricId(dt_metricid);
      derivedReqDTO.setType((byte)4);
      derivedReqDTO.setMgName(dt_mgname);
      derivedReqDTO.setMetricName(dt_metricname);

      String url = "https://<IP>/node/ALL/DashboardServer/v2/web/dashboard/getDerivedExp";
      
      url = url.replace("<IP>", referencer.getIp());
      String request = convertTOJSON(derivedReqDTO);
      logger.debug("API URL Get Derived Expression: {}\nAPI Request Get Derived Expression: {}", url, request);
      String jsonDerive = OkhttpConnections.sendPostRequest(url, request, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, null);
      logger.debug("API Response Get Derived Expression: {}",jsonDerive);

      DerivedViewExpressionResDTO derivedResDTO = new DerivedViewExpressionResDTO();
      derivedResDTO = gson.fromJson(jsonDerive, DerivedViewExpressionResDTO.class);

      CauseEffectRequestDto customCause = new CauseEffectRequestDto();
      customCause.setAppId(dt_appid);
      customCause.setClientId(dt_clientid);
      customCause.setDuration(dt_duration);
      customCause.setOpType(22);
      SystemInfo dt_systeminfo = new SystemInfo();
      // referencer.getIp() must be "host:port". Without a port, index 1 throws.
      dt_systeminfo.setIp(referencer.getIp().split(":")[0]);
      dt_systeminfo.setPort(Integer.valueOf(referencer.getIp().split(":")[1]));
      dt_systeminfo.setTr(Integer.valueOf(referencer.getTestRun()));
      customCause.setSystemInfo(dt_systeminfo);
      customCause.setTr(dt_tr);

      Measure customMeasure = new Measure();
      ArrayList causer_cus = new ArrayList();
      for (int a = 0; a < derivedResDTO.getMetricExpression().size(); a++)
      {
        for (int b = 0; b < derivedResDTO.getMetricExpression().get(a).getVariable().size(); b++)
        {
          for (int c = 0; c < derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx().length; c++)
          {
            customMeasure.setMg(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMg());
            customMeasure.setMgId(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMgId());
            customMeasure.setMetricIds(Collections.singletonList(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMetricId()));
            customMeasure.setMetric(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMetric());
            customMeasure.setShowTogether(0);
            customMeasure.setMgType(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMgType());
            customMeasure.setMgTypeId(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMgTypeId());

            // Derived causers get polarity and resource 0, so getAnomalous never runs the flatness
            // check for them.
            String nn = customMeasure.getMg() + ":" + customMeasure.getMetric() + ":"+0+":"+0;
            causer_cus.add(nn);
          }
        }
      }
      causers = causer_cus;
      logger.info("Possible causers for derived metric: {}:{} are {}", dt_mgname , dt_metricname, causers);
    }
    else
    {  
      // Rebuilt as "group:metric:0:0". getBackCorrelationsByName keeps only the first two parts
      // for the id lookup.
      metName = dt_mgname + ":" + dt_metricname + ":" + 0 + ":" + 0; 
      logger.info("Processing Causers for metric: {}", metName);
      causers = getBackCorrelationsByName(metName, constants, ip);

      // If no back-correlations are stored, causers are taken from metric classification
      // attributes via the group call and metadata APIs.
      if(causers.size() == 0)
      {
        try
        {
          causers = getAttributebyMetric(constants, ip, node);
          logger.info("Causers found via Supplement Metric: {}", causers);
        }
        catch (JSONException e)
        {
          logger.error("CAUSERS NULL");
          logger.error("{}", e.toString());
          throw new RuntimeException(e);
        }
      }
    }
    
    // Effectively final copies so the lambda below can capture them.
    boolean getCauserNodeTemp = getCauserNode;
    String tempmetName = metName;
    int finalExcpHotspot = excpHotspot;
    String finalCheckKey = checkkey;
    
    logger.info("Going to get anamoly causer using paraller steam for the metrics :{} ", dt_metricname);
    
    ArrayList<RcaNode> res = null;
    try
    {
        // Each causer is evaluated on a common-pool worker. The worker is renamed to the incident
        // id for the duration and restored in finally, because the same worker later runs
        // unrelated tasks.
        res = causers.parallelStream().flatMap(met -> {
            String checkmet = met.toLowerCase();
            logger.trace("checkmet: {}", checkmet);

            // Created per element, so it only carries this worker's original name from set to
            // finally.
            ThreadLocal<String> threadLocal = new ThreadLocal();  
            try{
            threadLocal.set(Thread.currentThread().getName());  
            Thread.currentThread().setName(incidentId);  
            if (checkmet.contains("null")||checkmet.contains("undefined")){
                return Stream.empty();
             }
            ArrayList<PeakMetric> anomalousTxns = new ArrayList<>();
            try{
            anomalousTxns = getAnomalous(met, groupToInstanceMap, node, refftime, ip, cutOffTime,constants,getCauserNodeTemp,rcaTime);
            logger.trace("anomalousTxns: {}",anomalousTxns);
            }catch(Exception e1){
            logger.error(e1.getMessage());
                // A failing causer contributes no nodes and does not stop the others.
                return Stream.empty();
            }
            //writing correaltion values 
            if(anomalousTxns.size() > 0)
            {
                logger.trace("anomalousTxns.size() > 0");
                // getTopNmetrics returns entries in descending weight, so index 0 is the strongest
                // anomaly and is recorded with a positive correlation.
                PeakMetric amet = anomalousTxns.get(0);
                ExecuteQuery.writeCorrelationWeights(amet.grpIdGraphId,amet.grpGraphName, node.getMetId(),node.getMetName(),true);
            }
            else{        
                logger.trace("When Anomalous Transactions is less than zero for metric: {}",met);
                // A negative correlation is written only when this causer string maps to a known
                // id.
                if(Constants.nameToid.get(met) != null)
                ExecuteQuery.writeCorrelationWeights(Constants.nameToid.get(met),met, Constants.nameToid.get(tempmetName),node.getMetName(), false); 
            }   
                    
            return anomalousTxns.stream().map(anomCause -> {
                    RcaNode rcaNode1 = referencer.getRcaNode(referencer, anomCause.grpIdGraphId,anomCause.grpGraphName, anomCause.vector, anomCause.data);
                    
                        if(Boolean.TRUE.equals(constants.pluginconfig.get("BackendExceptionHotspotengine")))
                        {
                            // When the node is an exception hotspot, IntegrationPoint causers are
                            // kept only if their vector contains the integration point the plugin
                            // reported. "NA" or a missing entry keeps every node.
                            if (finalExcpHotspot == 1 && rcaNode1.metName.contains("IntegrationPoint Stats"))
                            {
                                String integrationpoint = Plugin.excpintegrationpointmap.get(finalCheckKey);
                                logger.trace("Node: {} \t anomalous causer node: {} \t integrationpoint from Api: {}", node.getKey(), rcaNode1.getKey(), integrationpoint);
                                if(!"NA".equals(integrationpoint) && integrationpoint !=null)
                                {
                                    if(rcaNode1.vector.contains(integrationpoint))
                                    {
                                        return rcaNode1;
                                    }
                                    else                                        
                                    {
                                        // Null results are removed by the filter below.
                                        return null;
                                    }   
                                }   
                                return rcaNode1;
                            }
                            else
                            {
                                return rcaNode1;
                            }
                        }
                        else
                        {
                            return rcaNode1;
                        }
                    
                }).filter(Objects::nonNull);
    }finally{
       logger.info("reverting thread Name:{} with their originalName:{}",Thread.currentThread().getName(),threadLocal.get());
       Thread.currentThread().setName(threadLocal.get());
       threadLocal.remove();
    }
            
    }).collect(Collectors.toCollection(ArrayList::new));
    
    //remove nodes on timestamp constraint
    ArrayList<String> causerWithAnomaly = new ArrayList<>();
    
    // Drops causers whose sample comes after the RCA time. A cause must not follow its effect.
    Iterator<RcaNode> iterator = res.iterator();
    while(iterator.hasNext()){
        RcaNode currnode = iterator.next();
        long currNodeTime = currnode.getData().getTimeStampMillis();
        if(currNodeTime > rcaTime ){
            iterator.remove();
        }
    }
    
    causerWithAnomaly = new ArrayList<>();
    for(RcaNode rcaNode: res){
        causerWithAnomaly.add(rcaNode.getKey());
    }
       
    logger.info("Causers Found with Anomalies are after removing the node: {}", causerWithAnomaly);
    
    } catch (Exception e) {
        logger.error(" error in aiops ",e);
        e.printStackTrace();
        // After a failure the method returns whatever res held at that point, which is null if the
        // stream did not complete.
        if(causers == null){
            return null;
        }
    }
      return res;	
   }
  
  
  //Finds the anomalous samples of a causer metric near the reference time
  private static ArrayList<PeakMetric> getAnomalous(String MetName, HashMap<String, String> groupToInstanceMap, RcaNode node, long refftime, String ip, long cutOffTime, Constants constants, boolean getCauserNode, long rcaTime) throws AiopsException {

    long timeStamp = node.getData().getTimeStampMillis();
    
    // MetName must have four ':' parts. "Grp:Metric:3:1" gives polarity 3, resource 1 and metName
    // "Grp:Metric".
    String[] mName = MetName.split(":");
    int polarity = Integer.parseInt(mName[2]);
    int resource = Integer.parseInt(mName[3]);
    String metName = mName[0] + ":" + mName[1];
    String metId = Constants.nameToid.get(metName);
    logger.trace("MetName: {}, MetId: {}", metName, metId);
    ArrayList<PeakMetric> anomalies = new ArrayList<>();
    String checkmetId = metId.toLowerCase();
    // Only ids whose text contains "null" or "undefined" short-circuit here.
    if (checkmetId.toLowerCase().contains("null")||checkmetId.toLowerCase().contains("undefined")){
        return anomalies;
    }
      // "NaN" marks a group with no entry in groupToInstanceMap. In that case every vector of the
      // metric is fetched and scanned instead of checking one instance.
      String vector = "NaN";
      String group = CommonUtility.splitGrpGraphVector(metName, 0, 0);
         if(groupToInstanceMap.get(group) != null){
            vector = groupToInstanceMap.get(group);
        }
    
    logger.debug("Anomalous function Vector: {}", vector);
    
      if(vector.equals("NaN")){
        String vectier = ".*";
        String vecserver = ".*";
        String vecinstance = ".*";
        String vecbt = ".*";
        String newnodevec = "";
        // For derived nodes the node vector is reordered into tier>server>instance>rest using the
        // hierarchy levels. With hierarchy "Server>Tier" and vector "S1>T1" it gives
        // "T1>S1>.*>.*". Levels beyond the three named ones are joined in their original order.
        if(Integer.valueOf(node.getMetId().split("_")[0]) >= 1000000)
        {
            HierarchicalComponent hier = new HierarchicalComponent();
            String hComp = null; 
            // ip may arrive with or without a scheme. The master protocol is prefixed only when it
            // is missing.
            if(!ip.contains("https://"))
                hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol")+"://"+ip, null);
            else
                hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), ip, null);
            // The vector must have at least as many '>' levels as the hierarchy string, or the
            // index below throws.
            String[] hcompsplit = hComp.split(">");
            String[] nodevecsplit = node.getVector().split(">");
            for(int a = 0; a<hcompsplit.length;a++)
            {
                if(hcompsplit[a].equals("Tier"))
                {
                    vectier = nodevecsplit[a];
                }
                else if(hcompsplit[a].equals("Server"))
                {
                    vecserver = nodevecsplit[a];
                }
                else if(hcompsplit[a].equals("Instance"))
                {
                    vecinstance = nodevecsplit[a];
                }
                else 
                {
                    if(vecbt.equals(".*"))
                    {
                        vecbt = nodevecsplit[a];
                    }
                    else
                    {
                        vecbt = vecbt + ">" + nodevecsplit[a];
                    }
                }
            }
            newnodevec = vectier + ">" + vecserver + ">" + vecinstance + ">" + vecbt;
            }
          if(newnodevec.isEmpty()){
              newnodevec = node.getVector();
          }
         
           // Window runs from backwardSkipTimeInminutes before to forwardSkipTimeInminutes after
           // the node sample. With 10 and 5 minutes that is 600000 ms before and 300000 ms after.
           HashMap<String, ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metName, metId, VectorInstance.getTierServVec(node.getVector(),">"), TimeMorpher.millisToDate((double)timeStamp - (double)Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), TimeMorpher.millisToDate((double)timeStamp + (double)Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), constants.TestRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface);
		 logger.trace("Get anomalous fucntion going to get vectorsdata: {}",vectorsdata.keySet());
          for (Map.Entry<String, ArrayList<SampleData>> entry : vectorsdata.entrySet()){
            int checkflat = -1;
              // Threads named with the "GB" prefix test every vector. Other threads test only
              // vectors that getTransactionPattern returns unchanged.
              if(Thread.currentThread().getName().startsWith("GB")){
                int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime,constants);
                logger.trace("metName | anomalyindex | polarity | resource: {} {} {} {}", metName, anomalyIndex, polarity, resource);
                // The flatness check runs only when no anomaly was found and polarity is 3 and
                // resource is 1, so at most one of the two branches adds a sample per vector.
                if(anomalyIndex == -1 && polarity == 3 && resource == 1 ){
                    logger.info("going to check the flatness"); 
                    checkflat = Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                    if(checkflat != -1){
                        PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(checkflat));
                        // Samples after rcaTime are never added.
                        if(peakMet.data!=null && (rcaTime >= peakMet.data.getTimeStampMillis()))
                        anomalies.add(peakMet);
                        logger.trace("{} {} is added Anomalous metric resource exhaustion",metName,metId);
                    }
                }
                if(anomalyIndex != -1 && !entry.getValue().isEmpty()){
                  PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(anomalyIndex));
                  if(peakMet.data!=null && (rcaTime >= peakMet.data.getTimeStampMillis()))
                  anomalies.add(peakMet);
                  logger.debug("{} {} is added Anomalous metric in normal",metName,metId);
                }
                
               }else{
                String filteredVector = Helper.getTransactionPattern(entry.getKey(), metName, constants.aggregatedInstances);
                if(filteredVector.equals(entry.getKey())){
                 int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime,constants);
                 logger.trace("metName: {} | anomalyindex: {} | polarity: {} | resource: {}", metName, anomalyIndex, polarity, resource);
                 
                 if(anomalyIndex == -1 && polarity == 3 && resource == 1 ){
                    logger.info("going to check the flatness"); 
                    checkflat = Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                    if(checkflat != -1){
                        PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(checkflat));
                        if(peakMet.data!=null && (rcaTime >= peakMet.data.getTimeStampMillis()))
                        anomalies.add(peakMet);
                        logger.trace("{} {} is added Anomalous metric in resource exhaustion",metName,metId);
                    }
                }
                if(anomalyIndex != -1 && !entry.getValue().isEmpty()){
                  PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(anomalyIndex));
                  if(peakMet.data!=null && (rcaTime >= peakMet.data.getTimeStampMillis()))
                  anomalies.add(peakMet);
                  logger.debug("Added Anomalous metric in normal ");
                }
               
            }
           }
         }
        }
        else{
          // With a known instance, a single nearest-anomaly check is made on that vector.
          PeakMetric nearestAnomaly = Helper.checkAnomaly(metName, vector, refftime, ip, constants,polarity,resource);
          if(nearestAnomaly != null && nearestAnomaly.data.getTimeStampMillis()<= rcaTime )
            anomalies.add(nearestAnomaly);
      }
      if (anomalies.size() > 0){
        // Trims to the top Constants.N_Anomaloustxn by weight.
        return getTopNmetrics(anomalies,ip,rcaTime);
      }	
      
      return anomalies;
    }

  public static ArrayList<PeakMetric> getTopNmetrics(ArrayList<PeakMetric> metrics,String ip,Long refftime)
  {
    // Descending order, so the heaviest anomaly comes first.
    TreeMap<Double, PeakMetric> sortedMap = new TreeMap<Double, PeakMetric>(Collections.reverseOrder());
    for(PeakMetric peakMetric : metrics)
    {
      SampleData data = peakMetric.data;
      
      // Transaction count is read from the cache entry of the current thread name, then by
      // grpGraphName+ip, then by vector. This only resolves on a thread carrying the incident's
      // name.
      double count = Helper.getTxncount((ArrayList<SampleData>)((HashMap)((HashMap)MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData()).get(peakMetric.grpGraphName+ip)).get(peakMetric.vector));
      // Weight is value times transactions. Value 2.5 with 40 transactions gives 100.0.
      double weight = ((SampleData)data).getGraphVal() * count;
      
      // A tie is nudged once by 0.001, so a second 100.0 is stored as 100.001 rather than
      // replacing the first.
      if(sortedMap.containsKey(weight))
        weight += 0.001;
      
      sortedMap.put(weight, peakMetric);
    }
    
    ArrayList<PeakMetric> anomalies = new ArrayList<>();
    
    int count = 0;

    for (Map.Entry<Double, PeakMetric> entry : sortedMap.entrySet()) 
    {
      // The counter advances even for entries rejected by the time check, so only the first N by
      // weight are examined and fewer may be returned.
      if(count >= Constants.N_Anomaloustxn)
      {
        break;
      }
      if(entry.getValue().data.getTimeStampMillis() <= refftime)
      {
        anomalies.add(entry.getValue());
      }
      count++;
    }
    
    return anomalies;
  }
//Gets the causers of a metric in stages from the group call and metadata APIs
  public static ArrayList<String> getAttributebyMetric(Constants constants, String ip, RcaNode node) throws JSONException, AiopsException
  {
    //Calling GroupCallAPI and MetadataAPI
    
    JSONObject grpCallReq = new JSONObject();
    JSONObject metaDataReq = new JSONObject();
    JSONObject grpCallRes = new JSONObject();
    JSONObject metaDataResJson = new JSONObject();
    ArrayList causers = new ArrayList<String>();
    //Preparing GroupCallAPI request
    grpCallReq = getGroupCallReq(constants,ip,node);
    System.out.println(grpCallReq.toString());
    String json;
    //Calling GroupCallAPI
    String url = Constants.groupcallAPI;
    // The group call goes to dcIp, while the metadata call below goes to ip.
    url = url.replace("<IP>", constants.dcIp);
    url = constants.sysConfig.get("protocol") + "://" + url;
    logger.debug("API URL GroupCall: {}\nAPI Request GroupCall: {}", url, grpCallReq);
    json = OkhttpConnections.sendPostRequest(url, grpCallReq.toString(), Constants.connectionTimeoutinmillis, 0, 0, constants.systemProxy);
    JSONObject grpCallJson = new JSONObject(json);//convert string to jsonobject
    grpCallRes = grpCallJson;
    logger.debug("API Response GroupCall: {}", grpCallRes);
    System.out.println(grpCallRes.toString());
    //Preparing MetadataAPI Request after getting GroupCallAPI response
    metaDataReq = getMetaDataReq(grpCallRes,constants,ip,node);
    //Calling Metadatapi with Metadatareq
    if(metaDataReq.length() == 0 ){
        logger.trace("Metadata Request is blank.");
        return causers;        
    }
    String metaDataApiUrl = constants.MetadataAPI;
    metaDataApiUrl = metaDataApiUrl.replace("<IP>", ip);
    metaDataApiUrl = constants.sysConfig.get("protocol") + "://" + metaDataApiUrl;

    logger.debug("API URL Metadata: {}\nAPI Request Metadata: {}", metaDataApiUrl, metaDataReq);

    String metaDataResStr = OkhttpConnections.sendPostRequest(metaDataApiUrl, metaDataReq.toString(), Constants.connectionTimeoutinmillis, 0, 0, constants.systemProxy);
    JSONObject metaDataResStrJson = new JSONObject(metaDataResStr);
    metaDataResJson = metaDataResStrJson;
    logger.debug("API Response Metadata: {}", metaDataResJson);

    // Status is read first but only logged after parsing. Causers in grpMetaData are collected
    // regardless of the code, and a missing grpMetaData throws JSONException.
    int status = ((JSONObject) metaDataResJson.get("status")).getInt("code");

    JSONArray grpMetaData = (JSONArray)metaDataResJson.get("grpMetaData");

    //Iterate thorugh
     for(int i = 0;i < grpMetaData.length(); i++) {
      JSONArray mdata = (JSONArray)((JSONObject) grpMetaData.get(i)).get("mdata");
        for(int j = 0 ; j < mdata.length();j ++){
        JSONObject measure = (JSONObject)((JSONObject) mdata.get(j)).get("measure");
        // Metadata causers get polarity and resource 0, the same as derived ones.
        String cause = measure.getString("mg") + ":"+ measure.getString("metric") + ":" +0+":"+0;
        causers.add(cause);
        }
      }
    if(status != 200)
    {
      logger.error("Error in getting causers from metadataAPI: {}", ((JSONObject) metaDataResJson.get("status")).get("msg"));
    }
    return causers;
  }

  public static JSONObject getGroupCallReq(Constants constants, String ip, RcaNode node) throws AiopsException
  {
    JSONObject grpCallReq = new JSONObject();
    JSONObject duration = new JSONObject();
    Long startMillis = new Long(0);
    Long endMillis = new Long(0);
    JSONObject cctx = new JSONObject();
    try
    {
      cctx.put("cck", "");
      cctx.put("pk", "");
      cctx.put("u", "");
      cctx.put("prodType", "");
    }
    catch(JSONException e)
    {
      throw new RuntimeException(e);
    }
    //0 - Tier, 1 - Server, 2 -Instance, 3,4..- BT, n
    HierarchicalComponent hcomp = new HierarchicalComponent();
    hcomp.getHierarchialComponentLevel(node.metId.split("_")[0], Integer.parseInt(constants.TestRun),Constants.masterConfig.get("masterProtocol")+"://"+ip, null);
    try
    {
      duration = getDuration(constants);
      grpCallReq.put("duration", duration);
      grpCallReq.put("opType", 4);
      grpCallReq.put("clientId", "Default");
      grpCallReq.put("appId","Default");
      grpCallReq.put("reqMetrics",1);
      grpCallReq.put("attr", JSONObject.NULL);
      grpCallReq.put("cctx", cctx);
      grpCallReq.put("tr", constants.TestRun);
      grpCallReq.put("selVector", JSONObject.NULL);
      // Requests only the node's own metric group.
      grpCallReq.put("mgIds", Collections.singleton(node.metId.split("_")[0]));
    }
    catch(JSONException e)
    {
      throw new RuntimeException(e);
    }
    return grpCallReq;
  }

  public static JSONObject getMetaDataReq(JSONObject grpCallRes,Constants constants, String ip, RcaNode node) throws AiopsException
  {
    ArrayList<String> attrlist = new ArrayList<String>();
    JSONObject duration = new JSONObject();
    JSONObject metaDataReq = new JSONObject();
    ArrayList<JSONObject> mAttr = new ArrayList<>();
    JSONObject grpBy = new JSONObject();
    JSONArray tags = new JSONArray();
    JSONObject metricSetToLookup = new JSONObject();
    attrlist = getAttrList(grpCallRes,constants,ip,node);
    // The empty object signals the caller to stop. getAttributebyMetric tests its length.
    if(attrlist.isEmpty())
    {
      logger.info("Attribute List is blank for provided Group and Metric.");
      return metaDataReq;
    }
    JSONObject cctx = new JSONObject();
    try
    {
      cctx.put("cck", "");
      cctx.put("pk", "");
      cctx.put("u", "");
      cctx.put("prodType", "");
    }
    catch(JSONException e)
    {
      throw new RuntimeException(e);
    }
    try
    {
      duration = getDuration(constants);
      metaDataReq.put("duration", duration);
      metricSetToLookup.put("catalogueName", "NA");
      metricSetToLookup.put("indicesInfo", new ArrayList());
      metaDataReq.put("metricSetToLookup",metricSetToLookup);
      metaDataReq.put("flags", Collections.singleton(4));
      metaDataReq.put("etag", "version_for_etag_provided_by_tsdb");
      metaDataReq.put("tr", constants.TestRun);
      metaDataReq.put("cctx", cctx);
      metaDataReq.put("appId", "Default");
      metaDataReq.put("clientId","Default");
      metaDataReq.put("opType",7);
      metaDataReq.put("ft",JSONObject.NULL);
      metaDataReq.put("limit",100);
      HierarchicalComponent hcomp = new HierarchicalComponent();
      String hComp = hcomp.getHierarchialComponentLevel(node.getMetId().split("_")[0],Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol")+"://"+ip, null);
      //tier>server>instance
      String[] Hcomp = hComp.split(">");
        for(int i = 0 ; i < Hcomp.length ; i++){
               JSONObject sub = new JSONObject();
                sub.put("key", Hcomp[i]);
                sub.put("value", node.vector.split(">")[i]);
                sub.put("mode", 1);
                tags.put(sub);
       }
      JSONObject subject = new JSONObject();
      subject.put("tags",tags);
      grpBy.put("subject", subject);
      mAttr = getMetricAttr(attrlist);
      grpBy.put("mAttr", mAttr);
      JSONObject gTag = new JSONObject();
      ArrayList<ArrayList<Object>> gTagArr = new ArrayList<>();
      // gTag holds a single empty list.
      gTagArr.add(new ArrayList());
      gTag.put("gTag", gTagArr);
      grpBy.put("gTags",gTag);
      metaDataReq.put("grpBy",grpBy);
      System.out.println(metaDataReq);
    }
    catch(JSONException e)
    {
      logger.error("metadataReq ERROR: {}", e);
      throw new RuntimeException(e);
    }
    return metaDataReq;
  }

  public static JSONObject getDuration(Constants constants)
  {
    Long startMillis = new Long(0);
    Long endMillis = new Long(0);
    JSONObject duration = new JSONObject();

    try
    {
      startMillis = TimeMorpher.dateToMillis(constants.fromTimeStamp, Constants.INPUTFORMAT);
      // Fixed two-minute window from fromTimeStamp: 120000 ms.
      endMillis = startMillis + 120000L;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
    try
    {
      duration.put("st", startMillis);
      duration.put("et", endMillis);
      duration.put("preset", "LIVE5");
      duration.put("viewBy", 0);
    }
    catch(JSONException e)
    {
      throw new RuntimeException(e);
    }

    return duration;
  
  }

  public static ArrayList<String> getAttrList(JSONObject groupCallRes, Constants constants, String ip, RcaNode node)
  {
    ArrayList<String> attrlist = new ArrayList<String>();
    try
    { 
      // A non-200 status is logged and yields an empty list, which ends the metadata stage.
      int status = ((JSONObject) groupCallRes.get("status")).getInt("code");
      if(status != 200)
      {
        logger.error("Error in getting attributes from groupcallAPI: {}", ((JSONObject) groupCallRes.get("status")).get("detailedMsg"));
      }
      else
      {
        JSONArray groups = groupCallRes.getJSONArray("group");
        for(int i = 0; i< groups.length(); i++)
        {
          // String.valueOf lets a numeric or string mgId match the group part of metId.
          if(String.valueOf(((JSONObject) groups.get(i)).get("mgId")).equals(node.metId.split("_")[0]) )
          {
            JSONArray graphs = ((JSONObject)groups.get(i)).getJSONArray("graph");
            for(int j = 0; j<graphs.length();j++)
            {
              if(String.valueOf(((JSONObject)graphs.get(j)).get("metricId")).equals(node.getMetId().split("_")[1]))
              {
				        JSONArray attr = ((JSONObject)graphs.get(j)).getJSONArray("mAttr");
                for(int k = 0; k<attr.length();k++)
                {
                  // Only "metrics_classification" values are kept, from the graph whose metricId
                  // matches the node's metric.
                  if(((JSONObject)attr.get(k)).get("key").equals("metrics_classification"))
                  {
                    attrlist.add(((JSONObject)attr.get(k)).getString("value"));
                  }
                } 
              } 
            }
          }
        }
      }
      logger.info("Attribute List: {}", attrlist);
    }
    catch(JSONException e)
    {
      throw new RuntimeException(e);
    }
        return attrlist;
  }

  public static ArrayList<JSONObject> getMetricAttr(ArrayList<String> attrlist)
  {
    ArrayList<JSONObject> mAttr = new ArrayList<>();
    for(int i = 0;i < attrlist.size(); i++)
    {
      JSONObject attr = new JSONObject();
      try{
      // Maps each classification of the effect to the classifications searched for causes. load
      // gives base load. resource gives base load, load and resource. response also adds error.
      // error gives load and resource. base load gives nothing. All matching ignores case.
      if(!attrlist.get(i).equalsIgnoreCase("base load"))
      {
        if(attrlist.get(i).equalsIgnoreCase("load")||attrlist.get(i).equalsIgnoreCase("resource")||attrlist.get(i).equalsIgnoreCase("response") )
        {
          attr.put("key", "metrics_classification");
          attr.put("value", "base load");
          attr.put("mode", 0);
          if(!mAttr.contains(attr))
            mAttr.add(attr);
        }
        if(attrlist.get(i).equalsIgnoreCase("resource")||attrlist.get(i).equalsIgnoreCase("response")||attrlist.get(i).equalsIgnoreCase("error"))
        {
          attr = new JSONObject();
          attr.put("key", "metrics_classification");
          attr.put("value", "load");
          attr.put("mode", 0);
          if(!mAttr.contains(attr))
            mAttr.add(attr);
          attr = new JSONObject();
          attr.put("key", "metrics_classification");
          attr.put("value", "resource");
          attr.put("mode", 0);
          if(!mAttr.contains(attr))
            mAttr.add(attr);
        }
        if(attrlist.get(i).equalsIgnoreCase("response"))
        {
          attr = new JSONObject();
          attr.put("key", "metrics_classification");
          attr.put("value", "error");
          attr.put("mode", 0);
          if(!mAttr.contains(attr))
            mAttr.add(attr);
        }
        logger.info("Metric Attribute: {}", mAttr);
      }
      }catch(JSONException e)
      {
        throw new RuntimeException(e);
      }
    }
    
    return mAttr;  
  }
}
