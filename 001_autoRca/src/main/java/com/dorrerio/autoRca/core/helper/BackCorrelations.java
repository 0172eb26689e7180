package com.dorrerio.autoRca.core.helper;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.DataCollect;
import com.dorrerio.autoRca.core.knowledgebase.CheckgraphApi;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.RCA;
import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.CauserNode;
import com.dorrerio.autoRca.utility.CommonUtility;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.autoRca.utility.MutableObject;
import com.dorrerio.autoRca.utility.NodeGraphVal;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;
import com.dorrerio.autoRca.utility.VectorInstance;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.data.MetricExpression;
import com.dorrerio.tsdb.dto.data.Variable;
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
import java.util.LinkedHashMap;
import java.util.List;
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

/**
 * Finds candidate causers of an anomalous metric node, keeping those that show their own anomaly
 * at or before the RCA time.
 */
public class BackCorrelations 
{
   private static final Logger logger = LogManager.getLogger(BackCorrelations.class);

  
    /**
     * Overwritten by each getCausers call and read by that call's worker threads.
     */
    private static String incidentId;
    static int flag = 0;
    
    /**
     * Get BackCorrelation metrics for a given Metric GroupName
     * @param gg metric group name
     * @param constants constants
     * @param ip system IP
     * @return ArrayList of CauserNode
     */
    public static ArrayList<CauserNode> getBackCorrelationsByName(String gg, Constants constants, String ip) 
    {
      ArrayList<String> res = new ArrayList<>();
      ArrayList<CauserNode> reslist = new ArrayList<>();
        try
        {   
           
                String ggId = null;
                // Accepts "group:metric:..." or "group_metric_...", and only the first two parts
                // form the nameToid key. For example, "CPU:Usage:0:0" looks up "CPU:Usage".
                if (gg.contains(":"))
                    ggId = Constants.nameToid.get(gg.split(":")[0] + ":" + gg.split(":")[1]);
                else
                    ggId = Constants.nameToid.get(gg.split("_")[0] + ":" + gg.split("_")[1]);
            
            //find back Correlation of metric
            HashMap<String, String> backCorrIdName = getBackCorrelationsById(ggId, constants);
                // Keys look like "grp_metric", optionally followed by "_polarity_resource". For
                // example, "10_3_1_0" gives polarity "1" and resource "0".
                for (String id : backCorrIdName.keySet()) 
                {
                     String checkid = id.toLowerCase();
                     if(checkid.contains("null")||checkid.contains("undefined"))
                     {
                         continue;
                     }
                     String [] chkid = id.split("_");
                     String actualid = chkid[0]+"_"+chkid[1];
                    
                     String polarity = "0";
                     String resource = "0";
                    // With exactly three parts, reading resource throws and the error is
                    // swallowed, so "10_3_2" keeps polarity "2" and resource "0".
                    try {
                        if(chkid.length > 2)
                        {
                        polarity = chkid[2];
                        resource = chkid[3];
                        }
                    } catch (Exception e) {}
                    
                    String checkname = backCorrIdName.get(id);
                    String updatedchkname = checkname+":"+polarity+":"+resource;
                    // Names without ":" are skipped.
                    if(checkname.contains(":"))
                    reslist.add(new CauserNode(checkname.split(":")[0],checkname.split(":")[1],polarity, resource));
                    res.add(updatedchkname);
                  
                }
            logger.info("Possible causers for: {} are {} ", gg, reslist);
            return reslist;
        } 
        catch (Exception e)
        {
            logger.error("{}", e.getMessage());
            return null;
        }
    }
    
    /**
     * get back correlation map based on metric id
     * @param gg metric id
     * @param constants
     * @return HashMap<String, String> key as metric id and value as metric name
     */
    public static HashMap<String, String> getBackCorrelationsById(String gg, Constants constants) {
   
        // USEAPI picks the back-correlation API over the database query, which is filtered by
        // Constants.confScore. Any failure in either path returns an empty map, which callers see
        // as no causers.
        if(constants.USEAPI)
        {
            try
            {
                String json;
                logger.trace("getting causers");

                json = DataCollect.runApi(gg, constants.BackCorrAPI, constants.systemProxy);
                
                return CommonUtility.mapJsonToObj(json, HashMap.class);
            }
            catch(Exception e)
            {

                return new HashMap<>();
            }
        }
        else
        {
            try
            {
                String json = ExecuteQuery.getBackCorrMetricesIdsJson(gg, Constants.confScore);
            

                logger.trace("Name: {}", gg);
                logger.trace("back correlation: {}", json);
                return CommonUtility.mapJsonToObj(json, HashMap.class);
            }
            catch(Exception e)
            {
                return new HashMap<>();
            }
        }
    }   
    
    private static ArrayList<String> jsonParserBackCorr(String json)
    {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            ArrayList<String> data = gson.fromJson(json, type);
            
            return data;
    }
    
    /**
     * Returns "" when serialization fails.
     */
    public static String convertTOJSON(Object obj)
    {
        String json="" ;
        try
        {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            json =  gson.toJson(obj);
            return json;  
        } 
        catch (Exception e) 
        {
            return "";
        }
    }
    
    /**
     * Get causers for given node
     * @param node
     * @param referencer
     * @return
     * @throws AiopsException
     */
    public static ArrayList<RcaNode> getCausers(RcaNode node, HashMap<String, String> groupToInstanceMap, long refftime, Referencer referencer, String ip, long cutOffTime, Constants constants,long rcaTime,LinkedHashMap<String,NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode, RCA rca) throws AiopsException 
    {
        String metName = node.getMetName();
        String checkkey = "";
        int excpHotspot = 0;
        
        
        boolean getCauserNode = false;
        Plugin plugin = new Plugin();
        // The caller's thread name serves as the incident id. It is kept in a static field so the
        // parallel workers below can adopt it.
        incidentId = Thread.currentThread().getName();
        
        if(constants.pluginconfig.get("BackendExceptionHotspotengine").equals(true))
        {
            String incidentid = Thread.currentThread().getName();
            String actualincidentid = plugin.getIncidentId(incidentid);
            excpHotspot = plugin.checkExorHotSpot(node);
                       
            // 1 marks exception stats and 2 marks hotspot stats. Only the exception case sets
            // getCauserNode, which is passed on to getAnomalous.
            if(excpHotspot == 1)
            {
               getCauserNode = true;
               plugin.dumpExcpDetails(node, referencer.getStartTime(), referencer.getEndTime(), referencer.getIp(), referencer.getTestRun(), referencer.getTier(), referencer.getServer(), actualincidentid);
               logger.info("metric contains: Exception stats");
               
            }
            else if(excpHotspot == 2)
            {
                plugin.dumpHotSpotDetails(node, referencer.getStartTime(), referencer.getEndTime(), referencer.getIp(), referencer.getTestRun(), referencer.getTier(), referencer.getServer(), actualincidentid);
               logger.info("metric contains: Hotspot stats");
                
            }
            // This is the same key later used to read Plugin.excpintegrationpointmap.
            checkkey = actualincidentid+"@@"+node.key;
        }
        

             Duration dt_duration = new Duration();
            Gson gson = new Gson();
            // st and et are both the node's timestamp, so the derived-expression request covers a
            // single point.
            String duration_str = "{\"et\": <getEndTime> , \"preset\": \"LIVE5\", \"st\": <getStartTime> ,\"viewBy\": 0}";
            duration_str = duration_str.replace("<getEndTime>", String.valueOf(node.getData().getTimeStampMillis()));
            duration_str = duration_str.replace("<getStartTime>", String.valueOf(node.getData().getTimeStampMillis()));
            dt_duration = gson.fromJson(duration_str, Duration.class);
            Integer dt_tr = Integer.valueOf(referencer.getTestRun()); 
            String dt_clientid = "Default";
            String dt_appid = "Default";
            // The metric id has the form "groupId_metricId", and the metric part must fit in a
            // Short.
            Short dt_metricid = Short.valueOf(node.getMetId().split("_")[1]);
            String dt_metricgroupid = node.getMetId().split("_")[0] ;
            String dt_mgname = null;
            
             logger.info("Node Key: {}",node.getKey());
            dt_mgname = CommonUtility.splitGrpGraphVector(node.getKey(), 0, 0);
            
             String dt_metricname = null;
             dt_metricname = CommonUtility.splitGrpGraphVector(node.getKey(), 1, 0);
                            
            logger.trace("Node Key(Metric Name): {} | Node GraphName: {} | Metric Name: {}", node.getKey(), dt_mgname, dt_metricname);
        
        ArrayList<String> causers = new ArrayList<>();
        ArrayList<CauserNode> causersList = new ArrayList<>();
        
        // check that the node have derived metric or not 
        if (Integer.valueOf(dt_metricgroupid) >= 1000000)
        {
            //Derived Metric 
            DerivedViewExpressionReqDTO derivedReqDTO = new DerivedViewExpressionReqDTO();
            short opType = 22;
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
        logger.debug( "API URL Get Derived Expression: {}\nAPI Request Get Derived Expression: {}", url, request);
       
        String jsonDerive = OkhttpConnections.sendPostRequest(url, request, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, null);
        logger.debug("API Response Get Derived Expression: {}", jsonDerive);
        DerivedViewExpressionResDTO derivedResDTO = new DerivedViewExpressionResDTO();
        derivedResDTO = gson.fromJson(jsonDerive,DerivedViewExpressionResDTO.class);
        CauseEffectRequestDto customCause = new CauseEffectRequestDto();
        customCause.setAppId(dt_appid);
        customCause.setClientId(dt_clientid);
        customCause.setDuration(dt_duration);
        customCause.setOpType(22);
        
        SystemInfo dt_systeminfo = new SystemInfo();
        // referencer.getIp() must be "host:port", because the port is parsed as an integer.
        dt_systeminfo.setIp(referencer.getIp().split(":")[0]);
        dt_systeminfo.setPort(Integer.valueOf(referencer.getIp().split(":")[1]));
        dt_systeminfo.setTr(Integer.valueOf(referencer.getTestRun()));
        customCause.setSystemInfo(dt_systeminfo);
        customCause.setTr(dt_tr);
        Measure customMeasure = new Measure();
        ArrayList causer_cus = new ArrayList<>();
        // Every measure in every variable of every expression becomes a causer with polarity and
        // resource "0". customMeasure is reused, but each CauserNode is built from its values at
        // that moment.
        for(int a = 0;a < derivedResDTO.getMetricExpression().size();a++)
        {
             for(int b =0; b < derivedResDTO.getMetricExpression().get(a).getVariable().size();b++)
             {
                  for(int c = 0; c< derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx().length;c++)
                  {
               customMeasure.setMg(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMg());
               customMeasure.setMgId(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMgId());
               customMeasure.setMetricIds(Collections.singletonList(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMetricId()));
               customMeasure.setMetric(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMetric());
               customMeasure.setShowTogether(0);
               customMeasure.setMgType(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMgType());
               customMeasure.setMgTypeId(derivedResDTO.getMetricExpression().get(a).getVariable().get(b).getgCtx()[c].getMeasure().getMgTypeId());
               String nn = customMeasure.getMg()+":"+customMeasure.getMetric()+":"+0+":"+0;
                causersList.add(new CauserNode(customMeasure.getMg(), customMeasure.getMetric(), "0", "0"));
               causer_cus.add(nn);
                  }
                
            }
             
        }
        causers = causer_cus; 
        logger.info("Possible causers for derived metric: {}:{} are {} and causerList: {}", dt_mgname, dt_metricname, causers, causersList);
        }
        else
        {
            // Back correlations are looked up by "group:metric:0:0", and only the first two parts
            // form the key.
            metName = dt_mgname+":"+dt_metricname+":"+ 0+":"+ 0;
            logger.info("Processing Causers for metric: {}", metName);

             causersList = getBackCorrelationsByName(metName, constants, ip);
            
            // When no back correlation exists, metrics of related classification from the metadata
            // API are used instead. A JSON failure there is rethrown and ends this call.
            if (causersList.size() == 0)
            {
                try {
                    causersList = getAttributebyMetric( constants, ip, node);
                    logger.info("Causers list found via Supplement Metric: {}", causersList);
                } catch (JSONException e) {
                    logger.error("Error occur while finding causers found via Supplement Metric.");
                    logger.error("{}", e.getMessage());
                    throw new RuntimeException(e);
                }
            }
 
        }
        

        HierarchicalComponent hier = new HierarchicalComponent();
        
         logger.debug("causer_list of size: {} before adding IPRCA causers for causer: {}",causersList.size(),node.toString());
         // The IP-RCA causer is appended after the others. A "$" in its vector marks placeholders,
         // which are filled from this node's vector using the hierarchy of the causer's group.
         CauserNode ip_causer = rca.iprcaCauser(referencer,constants,node);
         if (ip_causer!=null)
         {
            ip_causer.setIprcaNode(true);
            try
            {
                if(ip_causer.getVector().contains("$"))
                {
                    String hieraricalComponent = hier.getHierarchialComponentLevel(ip_causer.getGrpId(), Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
                    CheckgraphApi checkgraphApi = new CheckgraphApi();
                    ip_causer.setVector(checkgraphApi.substitueValue(node.vector, ip_causer.getVector(), hieraricalComponent));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            causersList.add(ip_causer);
            logger.debug("causer_list of size: {} after adding IPRCA causer:{}  ",causersList.size(),ip_causer.toString());
         }
        
            
        
        logger.debug("causer_list of size: {} after adding IPRCA causer:{}  ",causersList.size(),ip_causer);
        // Lambdas may only capture effectively final locals. excpHotspot, checkkey, getCauserNode
        // and metName are reassigned above, so fixed copies are taken here.
        boolean getCauserNodeTemp = getCauserNode;
        String tempmetName = metName; 
        int finalExcpHotspot = excpHotspot;
        String finalCheckKey = checkkey;
        logger.info("Going to get anamoly causer using paraller steam for the metrics :{} ,node.vector: {} ",dt_metricname,node.getVector());       
        String hComp =null;
        if(!ip.contains("https://"))
        {
            hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
        }
        else
        {
            hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), ip, null);
        }
        	
        // This is stored on the node because getAnomalous passes it on to MetricCache.
        node.setHierComponent(hComp);
        logger.info("Going to get anamoly causer using paraller steam for the metrics hComp: {} , causerList.lenght(): {}",hComp,causersList.size());
        ArrayList<RcaNode> res = null;
        try
        {
            res =  causersList.parallelStream().flatMap(met -> 
            {

            String checkmet = (met.getGrpName() +":"+met.getMetName()+":"+met.getPolarity()+":"+met.getResource()).toLowerCase();
            logger.trace("checkmet: {}, met: {}", checkmet, met);
                ThreadLocal threadLocal = new ThreadLocal();
                try
                {   
                    threadLocal.set(Thread.currentThread().getName());
                    // Worker threads of the parallel stream take the incident id as their name,
                    // because code reached from here looks up per-incident state by thread name:
                    // MetricCache.dataCache in getTopNmetrics, the gTags context in
                    // getMetaDataReq, and the "GB" prefix test in getAnomalous.
                    Thread.currentThread().setName(incidentId);
                    // Causers whose key contains "null" or "undefined" yield nothing.
                    if ((checkmet.contains("null")||checkmet.contains("undefined")))
                    {
                        return Stream.empty();
                    }                           
                   
                    ArrayList<PeakMetric> anomalousTxns = new ArrayList<PeakMetric>();
                 
                    try
                    {
                        // Get the anomalousTxns from getAnomalous function
                        anomalousTxns = getAnomalous(met, groupToInstanceMap, node, refftime, ip, cutOffTime, constants, getCauserNodeTemp, rcaTime, grpGrphIdVecGraphVal, affectedNode); 
                               
                        logger.trace("anomalousTxns: {}", anomalousTxns);
                    }
                    catch (Exception e1)
                    {
                        logger.error( e1.getMessage());
                        return Stream.empty();
                    }
                 
                    
                    if(anomalousTxns.size()>0)
                    {
                        logger.trace("anomalousTxns.size() > 0");
                        PeakMetric amet = anomalousTxns.get(0);
                        // Save correlation history for metrics
                        ExecuteQuery.writeCorrelationWeights(amet.grpIdGraphId, amet.grpGraphName, node.getMetId(), node.getMetName(), true);
                    }
                    else
                    {
                        logger.trace("When Anomalous Transactions is less than zero for metric: {}", met);

                        if(Constants.nameToid.get(checkmet)!=null) {
                            ExecuteQuery.writeCorrelationWeights(Constants.nameToid.get(checkmet), checkmet, Constants.nameToid.get(tempmetName), node.getMetName(), false);
                        }
                    }
                    // Return  filtered RCA nodes from given anomalousTxns
                    
                    return anomalousTxns.stream().map(anomCause -> 
                    {
                        RcaNode rcaNode1 = referencer.getRcaNode(referencer, anomCause.grpIdGraphId, anomCause.grpGraphName, anomCause.vector, anomCause.data);
                        if(Boolean.TRUE.equals(constants.pluginconfig.get("BackendExceptionHotspotengine")))
                        {
                            // For an exception-stats node, IntegrationPoint Stats causers are kept
                            // only when their vector contains the integration point recorded under
                            // finalCheckKey. An "NA" or missing entry keeps them all, and other
                            // causers pass unchanged.
                            if(finalExcpHotspot == 1 )
                            {
                                if(rcaNode1.metName.contains("IntegrationPoint Stats"))//actual metric list Exception HotSpot
                                {
                                     String integrationpoint = Plugin.excpintegrationpointmap.get(finalCheckKey);
                                    logger.trace("Node: {} \t anomalous causer node: {} \t integrationpoint from Api: {}", node.getKey(), rcaNode1.getKey(), integrationpoint);
                                    if ("NA".equals(integrationpoint)||integrationpoint==null )
                                    {
                                        return rcaNode1;
                                    }
                                    else
                                    {
                                         if(rcaNode1.vector.contains(integrationpoint))    
                                     {
                                        return rcaNode1;
                                     }
                                  
                                    }
                                    
                                    
                                    return null;
                                    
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
                        }
                        else
                        {
                            return rcaNode1;
                        }
                       
                        
                    }).filter(Objects::nonNull);
                }
                finally {
                    logger.trace("reverting thread Name:{} with their originalName:{}",Thread.currentThread().getName(),(String) threadLocal.get());
                    // The original name is put back so the pooled thread does not carry this
                    // incident's name into other work. This runs when the lambda returns, which is
                    // before flatMap drains the stream built above, so the mapping in that stream
                    // runs under the restored name.
                    Thread.currentThread().setName((String) threadLocal.get()); // reverting thread Name
                    threadLocal.remove();
                }
            }).filter(Objects::nonNull) // Remove null values if present
            .collect(Collectors.toCollection(ArrayList::new)); 
            
            ArrayList<String> causerWithAnomaly = new ArrayList<>();
            
            Iterator<RcaNode> iterator = res.iterator();
            while (iterator.hasNext()) {
                RcaNode currnode = iterator.next();
                long currNodeTime = currnode.getData().getTimeStampMillis();
                // Causers whose anomaly comes after rcaTime are dropped.
                if (currNodeTime > rcaTime) {
                    iterator.remove();
                }
            }
            logger.trace("grpGrphIdVecGraphVal: {}", grpGrphIdVecGraphVal);
            
            for (RcaNode rcaNode : res) 
            {
              causerWithAnomaly.add(rcaNode.getKey());
            }
            logger.info("Causers Found with Anomalies after removing the node are: {}", causerWithAnomaly);
            return res;
        }   
        catch (Exception e) 
        {
            logger.error(" error in aiops ", e);
            if (causers == null)
                return null;
            return res;
        }
    }

    /**
     * Get anomalous causers for the given metricNode
     * @param metNode metric node
     * @param groupToInstanceMap HashMap containing group name and instance
     * @param node RCA node
     * @param refftime 
     * @param ip system ip
     * @param cutOffTime cut off timme for metric
     * @param constants constants
     * @return
     * @throws AiopsException
     */
    private static ArrayList<PeakMetric> getAnomalous(CauserNode metNode, HashMap<String, String> groupToInstanceMap, RcaNode node, long refftime, String ip, long cutOffTime, Constants constants,boolean getCauserNode, long rcaTime,LinkedHashMap<String,NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) throws AiopsException 
    {
        try
        {
            long timeStamp = node.getData().getTimeStampMillis();
            // Polarity and resource must be integer strings. A parse failure lands in the outer
            // catch and yields no anomalies.
            int polarity    = Integer.parseInt(metNode.getPolarity());
            int resource    = Integer.parseInt(metNode.getResource());

            String metName  = metNode.getGrpName() + ":" + metNode.getMetName();
            MutableObject<String> metricGrpGrphName = new MutableObject<>(metName);
            String metId    = Constants.nameToid.get(metName);

            // An id of the form "group_metric" gives the causer its ids. For example, "10_3" sets
            // grpId "10" and metId "3".
            if (metId != null && metId.contains("_"))
            {
                metNode.setMetId(metId.split("_")[1]);
                metNode.setGrpId(metId.split("_")[0]);
            }
            logger.trace("MetName: {}, MetId: {}", metName, metId);
            ArrayList<PeakMetric> anomalies = new ArrayList<>();
            // With no id for the name, no data can be fetched, so the causer yields nothing.
            if(metId == null || "undefined".equals(metId.toLowerCase()) || "null".equals(metId.toLowerCase()))
            {
                return anomalies;
            }
            
            
            // Get vector instance from groupToInstancemap
            String vector = "NaN";
            String group = metNode.getGrpName();
            if(groupToInstanceMap.get(group) != null)
            {
                vector = groupToInstanceMap.get(group);
            }
            
            logger.debug("Anomalous function Vector: {}", vector);
            // If causer doesnt have any vector instance when checkes for aggregated instances
            if (vector.equals("NaN"))
            {
                String vectier = ".*";
                String vecserver = ".*";
                String vecinstance = ".*";
                String vecbt = ".*";
                String newnodevec = "";
                // A derived node's hierarchy levels named Tier, Server and Instance are picked out
                // by position, and every other level is joined into the last part. For example,
                // "Tier>Server>Instance>Page" with "T1>S1>I1>home" gives "T1>S1>I1>home", and
                // "Tier>Page>Action" with "T1>home>click" gives "T1>.*>.*>home>click".
                if(Integer.valueOf(node.getMetId().split("_")[0]) >= 1000000)
                {   
                     HierarchicalComponent hier = new HierarchicalComponent();
                     String hComp =null;
                     if(!ip.contains("https://"))
                     {
                        hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
                     }
                     else
                     {
                         hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), ip, null);
                     }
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
                         else if(vecbt.equals(".*"))
                         {
                             vecbt = nodevecsplit[a];
                         }
                         else
                         {
                             vecbt = vecbt+">"+nodevecsplit[a];
                         }
                     }  
                    newnodevec = vectier+">"+vecserver+">"+vecinstance+">"+vecbt;
                }
                try
                {
                    logger.debug("metNode.getVector(): {},metNode.getParentVector() :{} , metNode: {}",metNode.getVector(),metNode.getParentVector(), metNode);
                    // The vector for the lookup is chosen in this order: the causer's own vector,
                    // then its parent vector, then the affected node's vector. The last is also
                    // stored as the parent for the next call on this causer.
                    if (metNode.getVector()!=null && !metNode.getVector().isEmpty())
                    {
                        newnodevec = metNode.getVector();
                    }
                    else
                    {
                        logger.info(" vector is null " );
                        if (metNode.getParentVector() != null && !metNode.getParentVector().isEmpty())
                            newnodevec = metNode.getParentVector();
                        else 
                        {
                            newnodevec = node.getVector();
                            metNode.setParentVector(newnodevec);
                            
                        }

                    }
                }catch(Exception e)
                {
                    logger.debug("Exception occure duing fetching the node vector: {}", e);
                }
                logger.debug("node.getVector(): {}, newnodevec: {}, VectorInstance.getTierServVec(node.getVector): {}", node.getVector(), newnodevec, VectorInstance.getTierServVec(node.getVector(),">"));
                // The window runs from backwardSkipTimeInminutes before the node timestamp to
                // forwardSkipTimeInminutes after it. With 10 and 5 at timestamp T, it runs from
                // T−600000 ms to T+300000 ms.
                HashMap<String, ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metNode, metId, VectorInstance.getTierServVec(newnodevec,">"), TimeMorpher.millisToDate(timeStamp - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), TimeMorpher.millisToDate(timeStamp + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), constants.TestRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface,  grpGrphIdVecGraphVal, affectedNode, node.getHierComponent());
                //Get updated metricGroupName
                metName = metricGrpGrphName.getData();
                metId = Constants.nameToid.get(metName);
                
                logger.trace("Get anomalous fucntion going to get vectorsdata: {}, metId: .{}.", vectorsdata.keySet(), metId);
                //Iterate the vectorsdata to check anomaly for each vector instance
                for (Map.Entry<String, ArrayList<SampleData>> entry : vectorsdata.entrySet()) 
                {
                    int checkflat = -1;
                    // Threads whose name starts with "GB" test every vector instance returned.
                    // Other threads test only instances whose key is its own transaction pattern
                    // under aggregatedInstances.
                    if (Thread.currentThread().getName().startsWith("GB")) 
                    {
                        int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants, grpGrphIdVecGraphVal, affectedNode);
                        
                        logger.trace("metName | anomalyindex | polarity | resource: {} {} {} {}", metName, anomalyIndex, polarity, resource);
                        
                        // A resource metric (polarity 3, resource 1) with no spike is checked for
                        // flatness instead, and a flat stretch is taken as resource exhaustion.
                        if (anomalyIndex == -1 && polarity == 3 && resource==1) 
                        {
                            logger.info("going to check the flatness");
                            checkflat=Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                            if(checkflat != -1)
                            {
                                PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(checkflat));
                                // Points after rcaTime are not kept, so a causer never postdates
                                // the time under analysis.
                                if(peakMet.data != null && rcaTime >= peakMet.data.getTimeStampMillis())
                                {
                                   anomalies.add(peakMet);
                                }
                                logger.trace("{} {} is added Anomalous metric resource exhaustion", metName, metId);
                            } 
                        }
                        // The flatness path runs only when anomalyIndex is -1, so a vector adds at
                        // most one point here.
                        if (anomalyIndex != -1 && !entry.getValue().isEmpty()) 
                        {
                            PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(anomalyIndex));
                            if(peakMet.data != null && rcaTime >= peakMet.data.getTimeStampMillis())
                            {
                                anomalies.add(peakMet);
                            }
                            logger.debug("{} {} is added Anomalous metric in normal", metName, metId);
                        }
                    }
                    else
                    {
                        String filteredVector = Helper.getTransactionPattern(entry.getKey(), metName, constants.aggregatedInstances);
                        if (filteredVector.equals(entry.getKey())) 
                        {
                            // Check anomaly for each vector
                            int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants, grpGrphIdVecGraphVal, affectedNode);

                            logger.trace("metName: {} | anomalyindex: {} | polarity: {} | resource: {}", metName, anomalyIndex, polarity, resource);
                            // If anomaly index not found and metric is resource metric then check for its flatness
                            if (anomalyIndex == -1 && polarity == 3 && resource == 1) // NO Anomalies detected
                            {
                                logger.info("going to check the flatness");
                                checkflat = Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                                if (checkflat != -1) 
                                {
                                    PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(checkflat));
                                    if(peakMet.data != null && rcaTime >= peakMet.data.getTimeStampMillis())
                                    {
                                        anomalies.add(peakMet);
                                    }
                                    logger.trace("{} {} is added Anomalous metric in resource exhaustion", metName, metId);
                                }
                            }
                            // If anomaly index for a given vector is found, add it to anomalies
                            if (anomalyIndex != -1 && !entry.getValue().isEmpty()) 
                            {
                                PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(anomalyIndex));
                                if(peakMet.data != null && rcaTime >= peakMet.data.getTimeStampMillis())
                                {
                                    anomalies.add(peakMet);
                                }
                                logger.debug("Added Anomalous metric in normal : .{}.", metId);
                            }
                        }
                    }
                }
            }
            else
            {
                // If selected causers having any vector instance
                PeakMetric nearestAnomaly = Helper.checkAnomaly(metName, vector, refftime, ip, constants, polarity, resource,grpGrphIdVecGraphVal,affectedNode);
                if (nearestAnomaly != null && nearestAnomaly.data.getTimeStampMillis() <= rcaTime)
                    anomalies.add(nearestAnomaly);
            }

            // Anomalies are trimmed to the top N by weight.
            if (anomalies.size() > 0)   // Get top n metrics from anomalies
                return getTopNmetrics(anomalies, ip,rcaTime);
            else
                return anomalies;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.debug("exception : {}", e);
            return new ArrayList<>();
        }
    }
  
    /**
     * Method to get top n metrics from given list of PeakMetrics
     * @param metrics List of PeakMetric
     * @param ip system IP
     * @return List of peakmetric containing top n peak metrics
     */
    public static ArrayList<PeakMetric> getTopNmetrics(ArrayList<PeakMetric> metrics, String ip, Long refftime)
    {
        // Reverse order puts the heaviest weight first.
        TreeMap<Double, PeakMetric> sortedMap = new TreeMap<>(Collections.reverseOrder());
                
        for (PeakMetric peakMetric : metrics) 
        {
            logger.debug("BackCorrelation getTopNmetrics: {}", peakMetric);
            SampleData data = peakMetric.data;
            // Calculate weights for each peakMetric
            double count = Helper.getTxncount((ArrayList) ( (HashMap) MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(peakMetric.grpGraphName+ip)).get(peakMetric.vector));
            double weight = data.getGraphVal() * count;
            // TreeMap keys must be unique, so a second metric with the same weight is shifted by
            // 0.001 and sorts just ahead of the first. For example, a graph value of 5 with a
            // count of 4 gives 20, and a second 20 becomes 20.001.
            if (sortedMap.containsKey(weight)) {
                weight = weight + 0.001;
            }
            sortedMap.put(weight, peakMetric);
        }

        ArrayList<PeakMetric> anomalies = new ArrayList<>();
        
        
        int count = 0;
        logger.debug("sortedMap: {}", sortedMap);
        // Get only Top N vector instance of given metrics
        for (Map.Entry<Double, PeakMetric> entry : sortedMap.entrySet()) 
        {
            if (count >= Constants.N_Anomaloustxn) 
            {
                break;
            }
            if(entry.getValue().data.getTimeStampMillis() <= refftime)
                anomalies.add(entry.getValue());
           
            count++;
        }
        logger.debug("anomalies data in anomalies: {}", anomalies);   
        return anomalies;
    }

    /**
     * Finds causers through classification. The group call gives this metric's
     * metrics_classification values, and the metadata call lists metrics carrying the related
     * classifications. Each becomes a CauserNode with polarity and resource "0".
     */
    public static ArrayList<CauserNode> getAttributebyMetric(Constants constants, String ip, RcaNode node) throws JSONException, AiopsException {
        JSONObject grpCallReq = new JSONObject();
        JSONObject metaDataReq = new JSONObject();
        ArrayList causers = new ArrayList<>();
        ArrayList<CauserNode> causersNode = new ArrayList<>();
       grpCallReq = getGroupCallReq(constants, ip, node);
        
        System.out.println(grpCallReq.toString());
        String url = Constants.groupcallAPI;
        // The group call goes to dcIp, while the metadata call goes to ip.
        url = url.replace("<IP>", constants.dcIp);
        url = constants.sysConfig.get("protocol") + "://" + url;
        logger.debug("API URL GroupCall: {}\nAPI Request GroupCall: {}", url, grpCallReq);
        String json = OkhttpConnections.sendPostRequest(url, grpCallReq.toString(), Constants.connectionTimeoutinmillis, 0, 0,constants.systemProxy);
        JSONObject grpCallRes = new JSONObject(json);
        logger.debug("API Response GroupCall: {}", grpCallRes);
        metaDataReq = getMetaDataReq(grpCallRes, constants, ip, node);
        // With no classification for this metric, there is nothing to look up, so an empty list is
        // returned.
        if (metaDataReq.length() == 0)
        {
            logger.trace("Metadata Request is blank.");
            return causersNode;
        }
        String metaDataApiUrl = constants.MetadataAPI;
        metaDataApiUrl = metaDataApiUrl.replace("<IP>", ip) ;
        metaDataApiUrl = constants.sysConfig.get("protocol") + "://" + metaDataApiUrl;
        logger.debug("API URL Metadata: {}\nAPI Request Metadata: {}", metaDataApiUrl, metaDataReq);
        String metaDataResStr = OkhttpConnections.sendPostRequest(metaDataApiUrl, metaDataReq.toString(), Constants.connectionTimeoutinmillis, 0, 0, constants.systemProxy);
        JSONObject metaDataResJson = new JSONObject(metaDataResStr);
        logger.debug("API Response Metadata: {}", metaDataResJson);
        // A non-200 status is only logged after the loop. grpMetaData is still read, and any
        // entries in it are returned.
        int status = ((JSONObject) metaDataResJson.get("status")).getInt("code");
        JSONArray grpMetaData = (JSONArray) metaDataResJson.get("grpMetaData");
        for (int i = 0; i < grpMetaData.length(); i++) {
            JSONArray mdata = (JSONArray) ((JSONObject) grpMetaData.get(i)).get("mdata");
            for (int j = 0; j < mdata.length(); j++) {
                JSONObject measure = (JSONObject) ((JSONObject) mdata.get(j)).get("measure");
                String cause = measure.getString("mg") + ":" + measure.getString("metric") + ":0:0";
                causersNode.add(new CauserNode(measure.getString("mg"), measure.getString("metric"), "0", "0"));
                causers.add(cause); 
            }
        }
        if (status != 200)
        {
            logger.error("Error in getting causers from metadataAPI: {}", ((JSONObject) metaDataResJson.get("status")).get("msg"));
        }
        return causersNode;
    }

    /**
     * The request asks for the node's group id only, over the window from getDuration.
     */
    public static JSONObject getGroupCallReq(Constants constants, String ip, RcaNode node) throws AiopsException {
        JSONObject grpCallReq = new JSONObject();
        JSONObject duration = new JSONObject();
        Long startMillis = new Long(0);
        Long endMillis = new Long(0);
        JSONObject cctx = new JSONObject();        try {
            cctx.put("cck", "");
            cctx.put("pk", "");
            cctx.put("u", "");
            cctx.put("prodType", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        HierarchicalComponent hcomp = new HierarchicalComponent();
        hcomp.getHierarchialComponentLevel(node.metId.split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
        try{
             duration = getDuration(constants);
            grpCallReq.put("duration", duration);
            grpCallReq.put("opType", 4);
            grpCallReq.put("clientId", "Default");
            grpCallReq.put("appId", "Default");
            grpCallReq.put("reqMetrics", 1);
            grpCallReq.put("attr", JSONObject.NULL);
            grpCallReq.put("cctx", cctx);
            grpCallReq.put("tr", constants.TestRun);
            grpCallReq.put("selVector", JSONObject.NULL);
            grpCallReq.put("mgIds", Collections.singleton(node.metId.split("_")[0]));
        } 
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return grpCallReq;
    }

    public static JSONObject getMetaDataReq(JSONObject grpCallRes, Constants constants, String ip, RcaNode node) throws AiopsException {
        ArrayList<String> attrlist = new ArrayList<>();
        JSONObject duration = new JSONObject();
        JSONObject metaDataReq = new JSONObject();
        ArrayList<JSONObject> mAttr = new ArrayList<>();
        JSONObject grpBy = new JSONObject();
        JSONArray tags = new JSONArray();
        JSONObject metricSetToLookup = new JSONObject();
        
        // An empty object tells the caller there are no attributes.
        attrlist= getAttrList(grpCallRes, constants, ip, node);
        
        if (attrlist.isEmpty())
        {
            logger.info("Attribute List is blank for provided Group and Metric.");
            return metaDataReq;
        }
        
        JSONObject cctx = new JSONObject();        try {
            cctx.put("cck", "");
            cctx.put("pk", "");
            cctx.put("u", "");
            cctx.put("prodType", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            duration = getDuration(constants);
            metaDataReq.put("duration", duration);
            metricSetToLookup.put("catalogueName", "NA");
            metricSetToLookup.put("indicesInfo",new ArrayList());
            metaDataReq.put("metricSetToLookup", metricSetToLookup );
            metaDataReq.put("flags", Collections.singleton(4));
            metaDataReq.put("etag", "version_for_etag_provided_by_tsdb");
            metaDataReq.put("tr", constants.TestRun);
            metaDataReq.put("cctx", cctx);
            metaDataReq.put("appId", "Default");
            metaDataReq.put("clientId", "Default");
            metaDataReq.put("opType", 7);
            metaDataReq.put("ft", JSONObject.NULL);
            metaDataReq.put("limit", 100);
            HierarchicalComponent hcomp = new HierarchicalComponent();
            String hComp =hcomp.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
            String[] Hcomp = hComp.split(">");
            // Each hierarchy level is paired with the vector part at the same position, so the
            // node vector needs at least as many '>' parts. For example, "Tier>Server" with
            // "T1>S1" gives the tags Tier=T1 and Server=S1, both with mode 1.
            for (int i = 0; i < Hcomp.length; i++){
            JSONObject sub = new JSONObject();
                sub.put("key", Hcomp[i]);
                sub.put("value", node.vector.split(">")[i]);
                sub.put("mode", 1);
            tags.put(sub);
            }
            JSONObject subject = new JSONObject();

                subject.put("tags", tags);
            grpBy.put("subject", subject);
            mAttr = getMetricAttr(attrlist);
            grpBy.put("mAttr", mAttr);
                 GTagsContext  gTagsContext = new GTagsContext();
                    // If a gTags context exists for this thread, add its tags to the request
                 if (CommonUtility.getGTagsContext(Thread.currentThread().getName()) != null && CommonUtility.getGTagsContext(Thread.currentThread().getName()).getgTag().size() != 0) 
                {
                    gTagsContext = CommonUtility.getGTagsContext(Thread.currentThread().getName());
                    logger.debug("gTagsContext: {} | tag: {}", gTagsContext, gTagsContext.getgTag().get(0));
                    JSONArray gTagJsonArray = new JSONArray();
                // this is for the dynamic gTags
                    for (GTag gTag : gTagsContext.getgTag().get(0))
                    {
                        JSONObject gTagObject = new JSONObject();

                        gTagObject.put("key", gTag.getKey());
                        gTagObject.put("value", gTag.getValue());
                        gTagObject.put("mode", gTag.getMode());

                        gTagJsonArray.put(gTagObject);
                    }

                    // Add the gTags JSON array to grpBy object
                    grpBy.put("gTags", gTagJsonArray);
                    logger.debug("gTagsContext: {} | gTagJsonArray: {}", gTagsContext.getgTag(), gTagJsonArray);
                }
            metaDataReq.put("grpBy", grpBy);
            
        } catch (JSONException e) {
            logger.error("metadataReq ERROR: {}", e);
            throw new RuntimeException(e);
        }
        return metaDataReq;
    }

    public static JSONObject getDuration(Constants constants) {
        Long startMillis = new Long(0);
        Long endMillis = new Long(0);
        JSONObject duration = new JSONObject();
        try {
            startMillis = TimeMorpher.dateToMillis(constants.fromTimeStamp, Constants.INPUTFORMAT);
            // This is a fixed two-minute window, ending 120000 ms after fromTimeStamp.
            endMillis = startMillis + 120000;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            duration.put("st", startMillis);
            duration.put("et", endMillis);
            duration.put("preset", "LIVE5");
            duration.put("viewBy", 0);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return duration;
    }

    public static ArrayList<String> getAttrList(JSONObject groupCallRes, Constants constants, String ip, RcaNode node) {
        ArrayList<String> attrlist = new ArrayList<>();
        try {
            int status = ((JSONObject) groupCallRes.get("status")).getInt("code");
            if (status != 200) {
                logger.error("Error in getting attributes from groupcallAPI: {}", ((JSONObject) groupCallRes.get("status")).get("detailedMsg"));
            } else {
                JSONArray groups = groupCallRes.getJSONArray("group");
                for (int i = 0; i < groups.length(); i++) {
                    // Matches the group and metric ids from node.metId ("group_metric") and keeps
                    // the values of metrics_classification attributes. A non-200 status yields an
                    // empty list.
                    if (String.valueOf(((JSONObject) groups.get(i)).get("mgId")).equals(node.metId.split("_")[0])) {
                        JSONArray graphs = ((JSONObject) groups.get(i)).getJSONArray("graph");
                        for (int j = 0; j < graphs.length(); j++) {

                            if (String.valueOf(((JSONObject) graphs.get(j)).get("metricId")).equals(node.metId.split("_")[1])) {

                                JSONArray attr = ((JSONObject) graphs.get(j)).getJSONArray("mAttr");
                                for (int k = 0; k < attr.length(); k++) {
                                    if (((JSONObject) attr.get(k)).get("key").equals("metrics_classification")) {
                                        attrlist.add(((JSONObject) attr.get(k)).getString("value"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            logger.info("Attribute List: {}", attrlist);
            return attrlist;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static ArrayList<JSONObject> getMetricAttr(ArrayList<String> attrlist) 
    {
        ArrayList<JSONObject> mAttr = new ArrayList<>();
        for (int i = 0; i < attrlist.size(); i++) 
        {
            JSONObject attr = new JSONObject();
            try {
                // Maps each classification to the classifications of likely causes. load gives
                // base load; resource gives base load, load and resource; response gives those
                // plus error; error gives load and resource; base load gives none. similar() keeps
                // each value once, so ["response","error"] yields four entries.
                if (!attrlist.get(i).equalsIgnoreCase("base load"))    
                {
                if (attrlist.get(i).equalsIgnoreCase("load") || attrlist.get(i).equalsIgnoreCase("resource") || attrlist.get(i).equalsIgnoreCase("response"))
                {
                    attr.put("key", "metrics_classification");
                    attr.put("value", "base load");
                    attr.put("mode", 0);
                    if (mAttr.stream().noneMatch(attr::similar))
                        mAttr.add(attr);
                }
                if (attrlist.get(i).equalsIgnoreCase("resource") || attrlist.get(i).equalsIgnoreCase("response") || attrlist.get(i).equalsIgnoreCase("error"))
                {
                    attr = new JSONObject();
                    attr.put("key", "metrics_classification");
                    attr.put("value", "load");
                    attr.put("mode", 0);
                    if (mAttr.stream().noneMatch(attr::similar))
                        mAttr.add(attr);

                    attr = new JSONObject();
                    attr.put("key", "metrics_classification");
                    attr.put("value", "resource");
                    attr.put("mode", 0);
                    if (mAttr.stream().noneMatch(attr::similar))
                        mAttr.add(attr);
                }
                if (attrlist.get(i).equalsIgnoreCase("response"))
                {
                    attr = new JSONObject();
                    attr.put("key", "metrics_classification");
                    attr.put("value", "error");
                    attr.put("mode", 0);
                    if (mAttr.stream().noneMatch(attr::similar))
                         mAttr.add(attr);
                }
                logger.info("Metric Attribute: {}", mAttr);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return mAttr;
    }

    /**
     * Returns null when the call or the parse fails.
     */
    public static JSONObject getGroupCallResponse(Constants constants, String ip, RcaNode node) 
    {
        JSONObject grpCallReq;
        JSONObject grpCallRes = null;
        try 
        {
            grpCallReq = new JSONObject();
           
            grpCallReq = getGroupCallReq(constants, ip, node);
            String url = Constants.groupcallAPI;
            url = url.replace("<IP>", constants.dcIp);
            url = constants.sysConfig.get("protocol") + "://" + url;
            logger.debug("API URL GroupCall: {}\nAPI Request GroupCall: {}", url, grpCallReq);
            String json = OkhttpConnections.sendPostRequest(url, grpCallReq.toString(), Constants.connectionTimeoutinmillis, 0, 0,constants.systemProxy);
            grpCallRes = new JSONObject(json);
            logger.debug("API Response GroupCall: {}", grpCallRes);
        }
        catch (JSONException e) 
        {
            logger.error("Error occur while getting group call response: {}", e);
        }
        catch (Exception e)
        {
            logger.error("Error occur while getting group call response: {}", e);
        }
        return grpCallRes;
    }

}
