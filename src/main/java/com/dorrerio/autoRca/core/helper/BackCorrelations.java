/*
 * Finds the candidate causer metrics of an anomalous RCA node and keeps only those whose own
 * samples show an anomaly near the node's time. Causers come from one of three sources: stored
 * back correlations (read from an API or the database), the measures inside a derived metric's
 * expression for group ids of 1000000 and above, or a fallback that chains the group call and
 * metadata APIs on metrics_classification attributes. Each getCausers overload hands its causers
 * to a matching getAnomalous, which fetches samples through MetricCache, asks Helper for anomaly
 * or flatness indices, and ranks the hits in getTopNmetrics by graph value times transaction
 * count. Correlation weights are written through ExecuteQuery as causers are checked. The current
 * thread name is shared state: it is the incident id, and it keys MetricCache.dataCache and the
 * gTags context.
 */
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

public class BackCorrelations 
{
   private static final Logger logger = LogManager.getLogger(BackCorrelations.class);

  
    static int flag = 0;
    
    /**
     * Get BackCorrelation metrics for a given Metric GroupName
     * @param metName metric group name
     * @param constants constants
     * @param ip system IP
     * @return ArrayList of CauserNode
     */
    public static ArrayList<CauserNode> getBackCorrelationsByName(String metName, Constants constants, String ip) 
    {
      ArrayList<String> res = new ArrayList<>();
      ArrayList<CauserNode> reslist = new ArrayList<>();
        try
        {   
           
                // Only the first two parts of metName form the Constants.nameToid key, joined with
                // ':'. A name without ':' is split on '_' instead, so 'Grp_Met_x' looks up
                // 'Grp:Met'. A name with fewer than two parts throws here, and the catch below
                // turns that into a null return.
                String metId = null;
                if (metName.contains(":"))
                    metId = Constants.nameToid.get(metName.split(":")[0] + ":" + metName.split(":")[1]);
                else
                    metId = Constants.nameToid.get(metName.split("_")[0] + ":" + metName.split("_")[1]);
            
            //find back Correlation of metric
            HashMap<String, String> backCorrIdName = getBackCorrelationsById(metId, constants);
                // Keys are causer ids of the form group_metric, optionally followed by
                // _polarity_resource. Values are the causer names.
                for (String id : backCorrIdName.keySet()) 
                {
                     // The check is made on the lower-cased id, so 'NULL' or 'Undefined' anywhere
                     // in an id also causes the entry to be skipped.
                     String checkid = id.toLowerCase();
                     if(checkid.contains("null")||checkid.contains("undefined"))
                     {
                         continue;
                     }
                     String [] idParts = id.split("_");
                     String actualid = idParts[0]+"_"+idParts[1];
                    
                     // These use the same defaults and the same partial-id behaviour as
                     // getBackCorrelationKeysByName: "0" unless the id carries a third and fourth
                     // part.
                     String polarity = "0";
                     String resource = "0";
                    // The empty catch absorbs the index error thrown when an id has exactly three
                    // parts.
                    try {
                        if(idParts.length > 2)
                        {
                        polarity = idParts[2];
                        resource = idParts[3];
                        }
                    } catch (Exception e) {}
                    
                    String checkname = backCorrIdName.get(id);
                    String updatedchkname = checkname+":"+polarity+":"+resource;
                    // A CauserNode is made only from a name that contains ':'. Its first two parts
                    // become the group and metric names, and polarity and resource come from the
                    // id, not from the name.
                    if(checkname.contains(":"))
                    reslist.add(new CauserNode(checkname.split(":")[0],checkname.split(":")[1],polarity, resource));
                    res.add(updatedchkname);
                  
                }
            logger.info("Possible causers for: {} are {} ", metName, reslist);
            // An empty list means no back correlations were found. getBackCorrelationsById turns
            // its own failures into an empty map, so null comes back only when this method itself
            // throws.
            return reslist;
        } 
        catch (Exception e)
        {
            logger.error("{}", e.getMessage());
            return null;
        }
    }
  /**
   * This does the same lookup as getBackCorrelationsByName but returns flat
   * 'name:polarity:resource' strings, and it also keeps names that have no ':'. For the name
   * 'Grp:Met' under id '10_5_3_1' the entry is 'Grp:Met:3:1'.
   */
  public static ArrayList<String> getBackCorrelationKeysByName(String metName, Constants constants, String ip)
  {
    ArrayList<String> res = new ArrayList<>();
    String metId = null;

    try
    {
      // The name is split the same way as in getBackCorrelationsByName. getCausers passes a
      // 'group:metric:0:0' string, so the ':' branch is taken there.
      if(metName.contains(":"))
        metId = Constants.nameToid.get(metName.split(":")[0]+":"+metName.split(":")[1]);
      else
        metId = Constants.nameToid.get(metName.split("_")[0]+":"+metName.split("_")[1]);
      HashMap<String, String> backCorrIdName = BackCorrelations.getBackCorrelationsById(metId, constants);
      
      for(String id : backCorrIdName.keySet())
      {
        String checkid = id.toLowerCase();
        // Ids that contain null or undefined fall into the empty branch and add nothing.
        if (checkid.contains("null")||checkid.contains("undefined")){
        }else{
          String[] idParts = id.split("_");
          String actualid = idParts[0]+"_"+idParts[1];
          // Polarity and resource default to "0". For "10_5_3_1" they become "3" and "1". With
          // only three parts, idParts[3] throws after polarity is already set, so polarity keeps
          // idParts[2] and resource stays "0".
          String polarity = "0"; String resource = "0";
          try{
              if(idParts.length > 2)
              {
              polarity = idParts[2];
              resource = idParts[3];
              }
          }catch(Exception e){
              // do nothing 
          }
              
          String checkname = backCorrIdName.get(id);
          // The stored name is kept as it is and only polarity and resource are appended. The
          // string overload of getAnomalous later reads parts 2 and 3 of this key back as
          // integers.
          String updatedchkname = checkname+":"+polarity+":"+resource;
          res.add(updatedchkname);
        }
          
      }
      
      logger.info("Possible causers for: {} {} ", metName,res.toString());
    }
    catch (Exception e) 
    {
      // On any failure the stack trace is printed and null is returned. getCausers treats null
      // like an empty list and falls back to the attribute APIs.
      e.printStackTrace();
      return null;
    }
    return res;
  }

	 /**
   * fetch back correlations by metric name.
   * 
   * @param metName
   * @param constants
   * @param ip 
   * @return causers, or null on failure.
   */
  public static ArrayList<String> getBackCorrelationNamesByName(String metName, Constants constants, String ip){
	
   ArrayList<String> res = new ArrayList<>();
	  try {
		  // Unlike the two lookups above, the id comes from GrpGraphName using the IP and the
		  // system proxy rather than from Constants.nameToid. The correlation store is expected to
		  // return a JSON array of ids rather than an id-to-name map.
		  String id = GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy);
		  ArrayList<String> backCorrIds = getBackCorrelationIdListById(id,constants);
		  GrpGraphName grpGraphName = new GrpGraphName();
		  for(String causerId:backCorrIds){
			  String checkid = causerId.toLowerCase();
			  if(checkid.contains("null") || checkid.contains("undefined")){
				  continue;
			  }
			  // Each remaining id is turned back into a name with one getGrpGraphName call, so res
			  // keeps the order of the ids that survive the filter.
			  res.add(grpGraphName.getGrpGraphName(causerId, ip,constants.systemProxy));
		  }
		  Constants.rcaEngineLogger.debug("Causer for:- " + metName+" {" + res.toString()+"}");
      } catch(Exception e){
    	  e.printStackTrace();
    	  return null;
      }
	 return res;
  }
    
    /**
     * get back correlation map based on metric id
     * @param metId metric id
     * @param constants
     * @return HashMap<String, String> key as metric id and value as metric name
     */
    public static HashMap<String, String> getBackCorrelationsById(String metId, Constants constants) {
   
        // constants.USEAPI picks the source. When it is set, the JSON comes from
        // DataCollect.runApi with constants.BackCorrAPI. Otherwise it comes from the database
        // through ExecuteQuery, which is given Constants.confScore. Either way the JSON is mapped
        // onto a raw HashMap.
        if(constants.USEAPI)
        {
            try
            {
                String json;
                logger.trace("getting causers");

                json = DataCollect.runApi(metId, constants.BackCorrAPI, constants.systemProxy);
                
                return CommonUtility.mapJsonToObj(json, HashMap.class);
            }
            catch(Exception e)
            {

                // Any failure yields an empty map, so callers see no causers rather than an
                // exception.
                return new HashMap<>();
            }
        }
        else
        {
            try
            {
                String json = ExecuteQuery.getBackCorrMetricesIdsJson(metId, Constants.confScore);
            

                logger.trace("Name: {}", metId);
                logger.trace("back correlation: {}", json);
                return CommonUtility.mapJsonToObj(json, HashMap.class);
            }
            catch(Exception e)
            {
                // The database branch falls back to an empty map in the same way.
                return new HashMap<>();
            }
        }
    }   

  /**
   * fetch correlations by metrice id.
   * 
   * @param metId
   * @param constants
   * @return causers ids.
   */
  public static ArrayList<String> getBackCorrelationIdListById(String metId,Constants constants){
	  // The source is chosen as in getBackCorrelationsById, but here the JSON must be an array of
	  // id strings.
	  String json = "";

	  if (constants.USEAPI) {
		  try {
			 
			  json = DataCollect.runApi(metId, constants.BackCorrAPI,constants.systemProxy); 
			  return  jsonParserBackCorr(json);
		  } catch (Exception e) {}
	  } else {
		  try {
			  json = ExecuteQuery.getBackCorrMetricesIdsJson(metId,Constants.confScore);
			  return jsonParserBackCorr(json);
		  } catch (Exception e) {}
	  }
	  // The method reaches this line only when the chosen branch threw.
	  return new ArrayList<>();
  }
    
    /**
     * The TypeToken keeps the ArrayList<String> element type for Gson. Gson returns null for null
     * or empty input, so a caller can receive null instead of an empty list.
     */
    private static ArrayList<String> jsonParserBackCorr(String json)
    {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            return gson.fromJson(json, type);
    }
    
    /**
     * HTML escaping is turned off, so characters such as <, >, & and = are written literally into
     * the request body. Any serialization failure returns an empty string.
     */
    public static String convertTOJSON(Object obj)
    {
        try
        {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            return gson.toJson(obj);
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
        // The method builds the causer list for node, adds the IPRCA causer from rca if there is
        // one, and checks every causer for anomalies in parallel. It returns the causer RcaNodes
        // whose sample time is not after rcaTime. The plugin step runs first, and its outcome
        // decides later whether 'IntegrationPoint Stats' causers are narrowed to one integration
        // point.
        String metName = node.getMetName();
        String checkkey = "";
        int excpHotspot = 0;
        
        
        boolean getCauserNode = false;
        Plugin plugin = new Plugin(constants);
        // The caller's thread name serves as the incident id. It is kept in a local so the parallel
        // workers below adopt this call's id.
        String incidentId = Thread.currentThread().getName();
        
        // Boolean.parseBoolean returns false for a missing key and ignores case, so the plugin
        // branch runs only when the configured value reads 'true'.
        if(Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine")))
        {
            String actualincidentid = plugin.getIncidentId(incidentId);
            // A result of 1 dumps exception details and sets getCauserNode, and a result of 2
            // dumps hotspot details. Other values do neither, but checkkey is still set whenever
            // the plugin is enabled.
            excpHotspot = plugin.checkExorHotSpot(node);
                       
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
            // Plugin.excpintegrationpointmap is read with this 'incident@@nodeKey' key during
            // filtering. When the plugin is off, the key stays empty.
            checkkey = actualincidentid+"@@"+node.key;
        }
        

             // The Duration for the derived-expression request is built by substituting into a
             // JSON template and parsing it with Gson. Start and end are both the node's sample
             // time, so a timestamp of 1000 gives "et": 1000 and "st": 1000.
             Duration dt_duration = new Duration();
            Gson gson = new Gson();
            String duration_str = "{\"et\": <getEndTime> , \"preset\": \"LIVE5\", \"st\": <getStartTime> ,\"viewBy\": 0}";
            duration_str = duration_str.replace("<getEndTime>", String.valueOf(node.getData().getTimeStampMillis()));
            duration_str = duration_str.replace("<getStartTime>", String.valueOf(node.getData().getTimeStampMillis()));
            dt_duration = gson.fromJson(duration_str, Duration.class);
            // A test run that is not numeric throws NumberFormatException. This step is outside
            // any try, so the exception leaves the method.
            Integer dt_tr = Integer.valueOf(referencer.getTestRun()); 
            String dt_clientid = "Default";
            String dt_appid = "Default";
            // node.getMetId() has the form 'groupId_metricId'. For '10105_3', the metric id 3
            // becomes a Short and '10105' stays a string. A metric id outside the short range
            // throws.
            Short dt_metricid = Short.valueOf(node.getMetId().split("_")[1]);
            String dt_metricgroupid = node.getMetId().split("_")[0] ;
            
             logger.info("Node Key: {}",node.getKey());
            // Parts 0 and 1 of the node key serve as the metric group name and the metric name,
            // both in the derived request and in the rebuilt causer name below.
            String dt_mgname = CommonUtility.splitGrpGraphVector(node.getKey(), 0, 0);
            
             String dt_metricname = CommonUtility.splitGrpGraphVector(node.getKey(), 1, 0);
                            
            logger.trace("Node Key(Metric Name): {} | Node GraphName: {} | Metric Name: {}", node.getKey(), dt_mgname, dt_metricname);
        
        ArrayList<String> causers = new ArrayList<>();
        ArrayList<CauserNode> causersList = new ArrayList<>();
        
        // check that the node have derived metric or not 
        if (Integer.valueOf(dt_metricgroupid) >= 1000000)
        {
            //Derived Metric 
            DerivedViewExpressionReqDTO derivedReqDTO = new DerivedViewExpressionReqDTO();
            // For a derived metric, the causers are the measures its expression is built from.
            // This request asks the dashboard server for the expression of this group and metric,
            // and each gCtx measure in the reply becomes a causer with polarity and resource "0".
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
                    
        // referencer.getIp() is placed as the host of an https URL. It must be 'host:port', which
        // the system-info split below also relies on.
        String url = "https://<IP>/node/ALL/DashboardServer/v2/web/dashboard/getDerivedExp";
        url = url.replace("<IP>", referencer.getIp());
        String request = convertTOJSON(derivedReqDTO);
        logger.debug( "API URL Get Derived Expression: {}\nAPI Request Get Derived Expression: {}", url, request);
       
        // Constants.connectionTimeoutinmillis is passed three times and null is passed last. The
        // group call and metadata posts instead pass 0, 0 and constants.systemProxy.
        String jsonDerive = OkhttpConnections.sendPostRequest(url, request, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, null);
        logger.debug("API Response Get Derived Expression: {}", jsonDerive);
        // If the reply does not parse, or has no metric expression, the loops below throw. No try
        // covers this branch, so the exception leaves getCausers.
        DerivedViewExpressionResDTO derivedResDTO = gson.fromJson(jsonDerive,DerivedViewExpressionResDTO.class);
        CauseEffectRequestDto customCause = new CauseEffectRequestDto();
        customCause.setAppId(dt_appid);
        customCause.setClientId(dt_clientid);
        customCause.setDuration(dt_duration);
        customCause.setOpType(22);
        
        SystemInfo dt_systeminfo = new SystemInfo();
        // The part of referencer.getIp() after the first ':' goes through Integer.valueOf, so an
        // IP without a numeric port throws here.
        dt_systeminfo.setIp(referencer.getIp().split(":")[0]);
        dt_systeminfo.setPort(Integer.valueOf(referencer.getIp().split(":")[1]));
        dt_systeminfo.setTr(Integer.valueOf(referencer.getTestRun()));
        customCause.setSystemInfo(dt_systeminfo);
        customCause.setTr(dt_tr);
        // A single Measure is refilled for every gCtx entry. The key and the CauserNode read its
        // values at the time they are built, so each causer gets its own group and metric names.
        Measure customMeasure = new Measure();
        ArrayList causer_cus = new ArrayList<>();
        // The loops walk expressions, then each expression's variables, then each variable's gCtx
        // array. An expression with two variables that each have one gCtx entry yields two
        // causers.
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
               // The ':0:0' suffix puts these in the 'group:metric:polarity:resource' form. With
               // polarity 0, getAnomalous never takes its flatness path for derived causers.
               String causerKey = customMeasure.getMg()+":"+customMeasure.getMetric()+":"+0+":"+0;
                causersList.add(new CauserNode(customMeasure.getMg(), customMeasure.getMetric(), "0", "0"));
               causer_cus.add(causerKey);
                  }
                
            }
             
        }
        // From here on, causers matters only for the null check in the catch block. The parallel
        // stage reads causersList.
        causers = causer_cus; 
        logger.info("Possible causers for derived metric: {}:{} are {} and causerList: {}", dt_mgname, dt_metricname, causers, causersList);
        }
        else
        {
            // The lookup uses names taken from the node key, not node.getMetName(). The ':' form
            // makes getBackCorrelationsByName take its ':' split.
            metName = dt_mgname+":"+dt_metricname+":"+ 0+":"+ 0;
            logger.info("Processing Causers for metric: {}", metName);

             causersList = getBackCorrelationsByName(metName, constants, ip);
            
            // When no back correlation exists or the lookup fails, metrics of related classification
            // from the metadata API are used instead. A JSON failure there is rethrown and ends this
            // call.
            if (causersList == null || causersList.size() == 0)
            {
                try {
                    // getAttributebyMetric returns an empty list when the group call yields no
                    // classification attributes. In that case only the IPRCA causer, if any, is
                    // checked.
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
         // rca.iprcaCauser may supply one more causer. It is marked with setIprcaNode(true) before
         // it joins the list.
         CauserNode ip_causer = rca.iprcaCauser(referencer,constants,node);
         if (ip_causer!=null)
         {
            ip_causer.setIprcaNode(true);
            try
            {
                // A vector containing '$' is passed through CheckgraphApi.substitueValue together
                // with node.vector and the hierarchy levels of the causer's group. Other vectors
                // are kept as they are. A failure here is printed and the causer is still added.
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
        // Lambdas may only capture effectively final locals. excpHotspot, checkkey and getCauserNode
        // are reassigned above, so fixed copies are taken here.
        boolean getCauserNodeTemp = getCauserNode;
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
        	
        // This must be set before the parallel stage, because getAnomalous passes
        // node.getHierComponent() on to MetricCache.getmetricData.
        node.setHierComponent(hComp);
        logger.info("Going to get anamoly causer using paraller steam for the metrics hComp: {} , causerList.lenght(): {}",hComp,causersList.size());
        ArrayList<RcaNode> res = null;
        try
        {
            // Each causer is flat-mapped to zero or more RcaNodes on parallel-stream workers.
            // Collecting into an ArrayList keeps the causer order in the result, even though the
            // causers are processed concurrently.
            res =  causersList.parallelStream().flatMap(met -> 
            {

            // The four parts are lower-cased so that the null and undefined check below ignores
            // case.
            String checkmet = (met.getGrpName() +":"+met.getMetName()+":"+met.getPolarity()+":"+met.getResource()).toLowerCase();
            logger.trace("checkmet: {}, met: {}", checkmet, met);
                // Each worker saves its own name in a fresh ThreadLocal, takes the incident id as
                // its name for this causer, and restores the saved name in finally. State read by
                // thread name, such as MetricCache.dataCache in getTopNmetrics and the 'GB' prefix
                // test in getAnomalous, then sees the incident id.
                ThreadLocal threadLocal = new ThreadLocal();
                try
                {   
                    threadLocal.set(Thread.currentThread().getName());
                    Thread.currentThread().setName(incidentId);
                    if ((checkmet.contains("null")||checkmet.contains("undefined")))
                    {
                        return Stream.empty();
                    }                           
                   
                    ArrayList<PeakMetric> anomalousTxns = new ArrayList<PeakMetric>();
                 
                    // An exception from getAnomalous drops only this causer. The other causers go
                    // on.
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
                 
                    
                    // Only the first peak is recorded as a positive correlation, even when several
                    // peaks are returned.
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

                        // A causer whose 'group:metric' name is unknown to Constants.nameToid gets
                        // no negative weight.
                        String causerName = met.getGrpName() + ":" + met.getMetName();
                        if(Constants.nameToid.get(causerName)!=null) {
                            ExecuteQuery.writeCorrelationWeights(Constants.nameToid.get(causerName), causerName, node.getMetId(), node.getMetName(), false);
                        }
                    }
                    // Return  filtered RCA nodes from given anomalousTxns
                    
                    return anomalousTxns.stream().map(anomCause -> 
                    {
                        // This map runs lazily when flatMap drains the returned stream. That
                        // happens after the finally block below has restored the worker's original
                        // name, so getRcaNode runs under that name.
                        RcaNode rcaNode1 = referencer.getRcaNode(referencer, anomCause.grpIdGraphId, anomCause.grpGraphName, anomCause.vector, anomCause.data);
                        if(Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine")))
                        {
                            // Narrowing applies only to exception stats (finalExcpHotspot 1) and
                            // 'IntegrationPoint Stats' causers. If a recorded integration point
                            // other than 'NA' exists, only nodes whose vector contains it are kept
                            // and the rest become null and are filtered out. With no record, or
                            // with 'NA', all of them pass.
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
                    logger.trace("reverting thread Name:{} with their originalName:{}",Thread.currentThread().getName(),threadLocal.get());
                    // The cast is needed because this ThreadLocal is raw.
                    Thread.currentThread().setName((String) threadLocal.get()); // reverting thread Name
                    threadLocal.remove();
                }
            }).filter(Objects::nonNull) // Remove null values if present
            .collect(Collectors.toCollection(ArrayList::new)); 
            
            ArrayList<String> causerWithAnomaly = new ArrayList<>();
            
            // Nodes stamped later than rcaTime are removed here, on top of the rcaTime checks
            // already made in getAnomalous and getTopNmetrics.
            Iterator<RcaNode> iterator = res.iterator();
            while (iterator.hasNext()) {
                RcaNode currnode = iterator.next();
                long currNodeTime = currnode.getData().getTimeStampMillis();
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
            // If the stream itself threw, res is still null and null is returned. If a later step
            // threw, the list built so far is returned.
            logger.error(" error in aiops ", e);
            if (causers == null)
                return null;
            return res;
        }
    }

  /**
   * This variant works on 'group:metric:polarity:resource' strings instead of CauserNodes. It adds
   * no IPRCA causer and sets no hierarchy component on node, but otherwise follows the same steps
   * as the overload above.
   */
  public static ArrayList<RcaNode> getCausers(RcaNode node, HashMap<String,String> groupToInstanceMap, long refftime, Referencer referencer,String ip, long cutOffTime,Constants constants, long rcaTime) throws AiopsException
  {
    String metName = node.getMetName();
    String checkkey = "";
    int excpHotspot = 0;
    boolean getCauserNode = false;
    Plugin plugin = new Plugin(constants);
    String incidentId = Thread.currentThread().getName();


    // The plugin step matches the other overload: 1 means exception stats, 2 means hotspot stats,
    // and checkkey is 'incident@@nodeKey'.
    if(Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine")))
    {
      String actualincidentid = plugin.getIncidentId(incidentId);
      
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
      checkkey = actualincidentid+"@@"+node.key;
    }

    // As in the other overload, start and end are both the node's sample timestamp.
    Duration dt_duration = new Duration();
    Gson gson = new Gson();
    String duration_str = "{\"et\": <getEndTime> , \"preset\": \"LIVE5\", \"st\": <getStartTime> ,\"viewBy\": 0}";
    duration_str = duration_str.replace("<getEndTime>", String.valueOf(node.getData().getTimeStampMillis()));
    duration_str = duration_str.replace("<getStartTime>", String.valueOf(node.getData().getTimeStampMillis()));
    dt_duration = gson.fromJson(duration_str, Duration.class);

    Integer dt_tr = Integer.valueOf(referencer.getTestRun());
    String dt_clientid = "Default";
    String dt_appid = "Default";
    Short dt_metricid = Short.valueOf(node.getMetId().split("_")[1]);
    String dt_metricgroupid = node.getMetId().split("_")[0];
    String dt_mgname = CommonUtility.splitGrpGraphVector(node.getKey(), 0, 0);
    String dt_metricname = CommonUtility.splitGrpGraphVector(node.getKey(), 1, 0);
    logger.trace("Node Key(Metric Name): {} | Node GraphName: {} | Metric Name: {}", node.getKey(),dt_mgname,dt_metricname);

    ArrayList<String> causers = new ArrayList<String>();
    
    // Group ids from 1000000 upwards are derived metrics
    if(Integer.valueOf(dt_metricgroupid)>=1000000)
    {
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

      // referencer.getIp() must be 'host:port'. It becomes the URL host here and is split on ':'
      // for SystemInfo below.
      String url = "https://<IP>/node/ALL/DashboardServer/v2/web/dashboard/getDerivedExp";
      
      url = url.replace("<IP>", referencer.getIp());
      String request = convertTOJSON(derivedReqDTO);
      logger.debug("API URL Get Derived Expression: {}\nAPI Request Get Derived Expression: {}", url, request);
      // As above, a reply that cannot be parsed makes the loops throw outside any try.
      String jsonDerive = OkhttpConnections.sendPostRequest(url, request, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, null);
      logger.debug("API Response Get Derived Expression: {}",jsonDerive);

      DerivedViewExpressionResDTO derivedResDTO = gson.fromJson(jsonDerive, DerivedViewExpressionResDTO.class);

      CauseEffectRequestDto customCause = new CauseEffectRequestDto();
      customCause.setAppId(dt_appid);
      customCause.setClientId(dt_clientid);
      customCause.setDuration(dt_duration);
      customCause.setOpType(22);
      SystemInfo dt_systeminfo = new SystemInfo();
      dt_systeminfo.setIp(referencer.getIp().split(":")[0]);
      dt_systeminfo.setPort(Integer.valueOf(referencer.getIp().split(":")[1]));
      dt_systeminfo.setTr(Integer.valueOf(referencer.getTestRun()));
      customCause.setSystemInfo(dt_systeminfo);
      customCause.setTr(dt_tr);

      Measure customMeasure = new Measure();
      // The list is raw so that it can be assigned to causers directly.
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

            // Derived causers get polarity 0 and resource 0, so getAnomalous parses them but skips
            // the flatness check.
            String causerKey = customMeasure.getMg() + ":" + customMeasure.getMetric() + ":"+0+":"+0;
            causer_cus.add(causerKey);
          }
        }
      }
      causers = causer_cus;
      logger.info("Possible causers for derived metric: {}:{} are {}", dt_mgname , dt_metricname, causers);
    }
    else
    {  
      // Rebuilt as "group:metric:0:0". getBackCorrelationKeysByName keeps only the first two parts
      // for the id lookup.
      metName = dt_mgname + ":" + dt_metricname + ":" + 0 + ":" + 0; 
      logger.info("Processing Causers for metric: {}", metName);
      // null or an empty list here, including after a failed lookup, leads into the attribute
      // fallback.
      causers = getBackCorrelationKeysByName(metName, constants, ip);

      // If no back-correlations are stored or the lookup fails, causers are taken from metric
      // classification attributes via the group call and metadata APIs.
      if(causers == null || causers.size() == 0)
      {
        try
        {
          // getAttributeKeysByMetric returns keys in the same 'mg:metric:0:0' form.
          causers = getAttributeKeysByMetric(constants, ip, node);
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
    
    boolean getCauserNodeTemp = getCauserNode;
    int finalExcpHotspot = excpHotspot;
    String finalCheckKey = checkkey;
    
    logger.info("Going to get anamoly causer using paraller steam for the metrics :{} ", dt_metricname);
    
    ArrayList<RcaNode> res = null;
    try
    {
        // Each key is checked concurrently. As in the other overload, the worker renames itself to
        // incidentId and restores its name in finally.
        res = causers.parallelStream().flatMap(met -> {
            String checkmet = met.toLowerCase();
            logger.trace("checkmet: {}", checkmet);

            // A fresh ThreadLocal per key only holds the worker's original name until finally.
            ThreadLocal<String> threadLocal = new ThreadLocal();  
            try{
            threadLocal.set(Thread.currentThread().getName());  
            Thread.currentThread().setName(incidentId);  
            if (checkmet.contains("null")||checkmet.contains("undefined")){
                return Stream.empty();
             }
            ArrayList<PeakMetric> anomalousTxns = new ArrayList<>();
            try{
            // A key with fewer than four ':' parts, or one whose name is unknown to nameToid,
            // makes getAnomalous throw. The catch turns that into an empty result for this key
            // alone.
            anomalousTxns = getAnomalous(met, groupToInstanceMap, node, refftime, ip, cutOffTime,constants,getCauserNodeTemp,rcaTime);
            logger.trace("anomalousTxns: {}",anomalousTxns);
            }catch(Exception e1){
            logger.error(e1.getMessage());
                return Stream.empty();
            }
            //writing correaltion values 
            if(anomalousTxns.size() > 0)
            {
                logger.trace("anomalousTxns.size() > 0");
                PeakMetric amet = anomalousTxns.get(0);
                // The positive weight uses the ids and name of the first peak only.
                ExecuteQuery.writeCorrelationWeights(amet.grpIdGraphId,amet.grpGraphName, node.getMetId(),node.getMetName(),true);
            }
            else{        
                logger.trace("When Anomalous Transactions is less than zero for metric: {}",met);
                // A negative correlation is written only when this causer's "group:metric" name maps
                // to a known id.
                String causerName = met.split(":")[0] + ":" + met.split(":")[1];
                if(Constants.nameToid.get(causerName) != null)
                ExecuteQuery.writeCorrelationWeights(Constants.nameToid.get(causerName),causerName, node.getMetId(),node.getMetName(), false); 
            }   
                    
            // This map is lazy as well. It runs after finally has restored the worker's name.
            return anomalousTxns.stream().map(anomCause -> {
                    RcaNode rcaNode1 = referencer.getRcaNode(referencer, anomCause.grpIdGraphId,anomCause.grpGraphName, anomCause.vector, anomCause.data);
                    
                        if(Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine")))
                        {
                            // The narrowing rule is the same as above, written as one condition:
                            // exception stats plus an 'IntegrationPoint Stats' node, kept only
                            // when its vector contains a recorded integration point other than
                            // 'NA'.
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
    
    // Peaks later than rcaTime are dropped here, even though getAnomalous already filters most of
    // them.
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
        // After a failure, res is returned as it stands, which is null if the stream threw. Null
        // is returned directly only when causers is null.
        logger.error(" error in aiops ",e);
        e.printStackTrace();
        if(causers == null){
            return null;
        }
    }
      return res;	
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
			  // This variant is sequential. Causer names come from getBackCorrelationNamesByName
			  // and are checked one by one on the calling thread. It applies no rcaTime filtering
			  // and has no derived or fallback path.
			  String metName = node.getMetName();
			  int excpHotspot = 0;
			  boolean getCauserNode = false;
			  Plugin plugin = new Plugin(constants);
			  String checkkey = "";
			  // The incident id is read from the thread name only inside this branch, and checkkey
			  // is set only here.
			  if (Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine"))) {
				  // get incidentId
				  String incidentid = Thread.currentThread().getName();
				  String actualincidentid = plugin.getIncidentId(incidentid);
				  excpHotspot = plugin.checkExorHotSpot(node);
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
				  checkkey = actualincidentid+"@@"+node.key;
				 
			  }
			  // getBackCorrelationNamesByName returns null on failure. The loop below then throws
			  // inside the try, and the catch returns null.
			  ArrayList<String> causers = getBackCorrelationNamesByName(metName, constants,ip);
			  ArrayList<RcaNode> res = new ArrayList<>();

			  try {
				  for (String met : causers) {
					  String checkmet = met.toLowerCase();
					  if(checkmet.contains("null") || checkmet.contains("undefined")){
						  continue;
					  }

					  // This uses the name-based getAnomalous, which resolves ids through
					  // GrpGraphName and has no flatness check.
					  ArrayList<PeakMetric> anomalousTxns = getAnomalous(met, groupToInstanceMap, node, refftime, ip, cutOffTime, constants,getCauserNode);
					  // A peak writes a positive weight for the ids of the first peak. With no
					  // peak, both ids are resolved through GrpGraphName (the causer from met, the
					  // effect from node's metName) and a negative weight is written.
					  if (anomalousTxns.size() > 0) {
						  PeakMetric amet = anomalousTxns.get(0);
						  //write correlation weight
						  ExecuteQuery.writeCorrelationWeights(amet.grpIdGraphId, amet.grpGraphName, node.getMetId(), node.getMetName(), true);
					  } else {
						  //write correlation weight without a causer
						  ExecuteQuery.writeCorrelationWeights(GrpGraphName.getGrpGraphId(met, ip,constants.systemProxy), met, GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy), node.getMetName(), false);
					  }

					  // The narrowing rule is the same as in the parallel overloads, but passing
					  // nodes are appended to res directly instead of being filtered out as nulls.
					  for (PeakMetric anomCause: anomalousTxns) {
						  RcaNode rcaNode = referencer.getRcaNode(referencer, anomCause.grpIdGraphId, anomCause.grpGraphName, anomCause.vector, anomCause.data);
						  if (Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine"))) {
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
				  // An exception part way through keeps the nodes added so far and returns them.
				  return res;
			  } catch (Exception ex) {
				  ex.printStackTrace();
				  if (causers == null)
					  return null;
			  }

			  return res;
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
            // The method finds anomalous samples of one causer near the effect node's time. If
            // groupToInstanceMap names an instance for the causer's group, only that vector is
            // examined through Helper.checkAnomaly. Otherwise MetricCache supplies samples for
            // every matching vector in a window around the node's time, and each vector is checked
            // with Helper.getNearestAnomalyIndex. Hits later than rcaTime are dropped and the rest
            // are ranked by getTopNmetrics.
            long timeStamp = node.getData().getTimeStampMillis();
            // Polarity and resource must be integer strings. CauserNodes from the derived and
            // fallback paths in this class carry "0", so for them the flatness check is never
            // reached.
            int polarity    = Integer.parseInt(metNode.getPolarity());
            int resource    = Integer.parseInt(metNode.getResource());

            String metName  = metNode.getGrpName() + ":" + metNode.getMetName();
            MutableObject<String> metricGrpGrphName = new MutableObject<>(metName);
            String metId    = Constants.nameToid.get(metName);

            // A known id 'group_metric' is split and stored back on metNode. For '10105_3', the
            // metric id becomes '3' and the group id '10105'.
            if (metId != null && metId.contains("_"))
            {
                metNode.setMetId(metId.split("_")[1]);
                metNode.setGrpId(metId.split("_")[0]);
            }
            logger.trace("MetName: {}, MetId: {}", metName, metId);
            ArrayList<PeakMetric> anomalies = new ArrayList<>();
            // A metric unknown to nameToid returns an empty list before any data is fetched.
            if(metId == null || "undefined".equals(metId.toLowerCase()) || "null".equals(metId.toLowerCase()))
            {
                return anomalies;
            }
            
            
            // Get vector instance from groupToInstancemap
            String vector = "NaN";
            // Only the group part of the causer is looked up, so all metrics of a group share one
            // chosen instance. 'NaN' stands for no chosen instance.
            String group = metNode.getGrpName();
            if(groupToInstanceMap.get(group) != null)
            {
                vector = groupToInstanceMap.get(group);
            }
            
            logger.debug("Anomalous function Vector: {}", vector);
            // If causer doesnt have any vector instance when checkes for aggregated instances
            if (vector.equals("NaN"))
            {
                // Each level starts at '.*' and keeps that value when the hierarchy string does
                // not name it.
                String vectier = ".*";
                String vecserver = ".*";
                String vecinstance = ".*";
                String vecbt = ".*";
                String newnodevec = "";
                // For a derived effect node (group id 1000000 or more), the node vector is
                // rearranged into Tier>Server>Instance>rest by level name. For example, hierarchy
                // 'Tier>Page>Server' with vector 't1>home>s1' gives 't1>s1>.*>home'. Levels after
                // the first non-standard one are joined with '>'. A vector with fewer parts than
                // the hierarchy throws, and the outer catch returns an empty list.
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
                    // newnodevec is taken from metNode's vector when that is set, else from its
                    // parent vector. Otherwise the effect node's vector is used and stored on
                    // metNode as its parent vector.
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
                // forwardSkipTimeInminutes after it, formatted with Constants.INPUTFORMAT. With
                // both set to 10 and a timestamp t, the window is t-600000 ms to t+600000 ms. The
                // fetch is given metNode itself, the graph values and node's hierarchy component.
                HashMap<String, ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metNode, metId, VectorInstance.getTierServVec(newnodevec,">"), TimeMorpher.millisToDate(timeStamp - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), TimeMorpher.millisToDate(timeStamp + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), constants.TestRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface,  grpGrphIdVecGraphVal, affectedNode, node.getHierComponent());
                //Get updated metricGroupName
                metName = metricGrpGrphName.getData();
                metId = Constants.nameToid.get(metName);
                
                logger.trace("Get anomalous fucntion going to get vectorsdata: {}, metId: .{}.", vectorsdata.keySet(), metId);
                //Iterate the vectorsdata to check anomaly for each vector instance
                for (Map.Entry<String, ArrayList<SampleData>> entry : vectorsdata.entrySet()) 
                {
                    int checkflat = -1;
                    // The thread name is the incident id set by getCausers. Names starting with
                    // 'GB' check every returned vector. Other names first require
                    // Helper.getTransactionPattern to return the vector unchanged under
                    // constants.aggregatedInstances, and skip vectors it rewrites.
                    if (Thread.currentThread().getName().startsWith("GB")) 
                    {
                        int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants, grpGrphIdVecGraphVal, affectedNode);
                        
                        logger.trace("metName | anomalyindex | polarity | resource: {} {} {} {}", metName, anomalyIndex, polarity, resource);
                        
                        // When no anomaly is found and the causer has polarity 3 and resource 1,
                        // Helper.checkFlattness may still return a sample index. The sample at
                        // that index is kept as a peak.
                        if (anomalyIndex == -1 && polarity == 3 && resource==1) 
                        {
                            logger.info("going to check the flatness");
                            checkflat=Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                            if(checkflat != -1)
                            {
                                PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(checkflat));
                                // A peak without data, or one later than rcaTime, is not added.
                                if(peakMet.data != null && rcaTime >= peakMet.data.getTimeStampMillis())
                                {
                                   anomalies.add(peakMet);
                                }
                                logger.trace("{} {} is added Anomalous metric resource exhaustion", metName, metId);
                            } 
                        }
                        // The isEmpty test guards the get call, so an index reported for an empty
                        // series is ignored.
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
                // Only a peak at or before rcaTime is kept. A non-null peak must carry data,
                // because its timestamp is read here.
                if (nearestAnomaly != null && nearestAnomaly.data.getTimeStampMillis() <= rcaTime)
                    anomalies.add(nearestAnomaly);
            }

            // Ranking happens only when there is something to rank, and it also drops peaks later
            // than rcaTime.
            if (anomalies.size() > 0)   // Get top n metrics from anomalies
                return getTopNmetrics(anomalies, ip,rcaTime);
            else
                return anomalies;
        }
        catch(Exception e)
        {
            // Any failure, from a bad polarity string to a missing cache entry in getTopNmetrics,
            // gives an empty list, so one faulty causer drops only itself.
            e.printStackTrace();
            logger.debug("exception : {}", e);
            return new ArrayList<>();
        }
    }

  //Finds the anomalous samples of a causer metric near the reference time
  private static ArrayList<PeakMetric> getAnomalous(String causerKey, HashMap<String, String> groupToInstanceMap, RcaNode node, long refftime, String ip, long cutOffTime, Constants constants, boolean getCauserNode, long rcaTime) throws AiopsException {

    long timeStamp = node.getData().getTimeStampMillis();
    
    // causerKey must have four ':' parts. "Grp:Metric:3:1" gives polarity 3, resource 1 and metName
    // "Grp:Metric".
    String[] keyParts = causerKey.split(":");
    // Non-numeric parts throw NumberFormatException. This method has no catch, so the exception
    // reaches the catch around its call in getCausers.
    int polarity = Integer.parseInt(keyParts[2]);
    int resource = Integer.parseInt(keyParts[3]);
    String metName = keyParts[0] + ":" + keyParts[1];
    String metId = Constants.nameToid.get(metName);
    logger.trace("MetName: {}, MetId: {}", metName, metId);
    ArrayList<PeakMetric> anomalies = new ArrayList<>();
    // metId is null when nameToid lacks metName. toLowerCase then throws, and that is handled by
    // the caller's catch as above.
    String checkmetId = metId.toLowerCase();
    if (checkmetId.contains("null")||checkmetId.contains("undefined")){
        return anomalies;
    }
      String vector = "NaN";
      // The group is part 0 of 'group:metric' as split by splitGrpGraphVector.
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
        // The derived-node rearrangement into Tier>Server>Instance>rest is the same as in the
        // CauserNode overload.
        if(Integer.valueOf(node.getMetId().split("_")[0]) >= 1000000)
        {
            HierarchicalComponent hier = new HierarchicalComponent();
            String hComp = null; 
            if(!ip.contains("https://"))
                hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol")+"://"+ip, null);
            else
                hComp = hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), ip, null);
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
          // Unlike the CauserNode overload, the effect node's vector is used only when no
          // rearrangement took place, which is the case for non-derived nodes.
          if(newnodevec.isEmpty()){
              newnodevec = node.getVector();
          }
         
           // This fetch passes the metric name rather than a CauserNode, and no graph values or
           // hierarchy component.
           HashMap<String, ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metName, metId, VectorInstance.getTierServVec(newnodevec,">"), TimeMorpher.millisToDate(timeStamp - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), TimeMorpher.millisToDate(timeStamp + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), constants.TestRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface);
		 logger.trace("Get anomalous fucntion going to get vectorsdata: {}",vectorsdata.keySet());
          for (Map.Entry<String, ArrayList<SampleData>> entry : vectorsdata.entrySet()){
            int checkflat = -1;
              // The split on the 'GB' prefix of the thread name, the flatness check and the
              // rcaTime limit match the CauserNode overload.
              if(Thread.currentThread().getName().startsWith("GB")){
                int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime,constants);
                logger.trace("metName | anomalyindex | polarity | resource: {} {} {} {}", metName, anomalyIndex, polarity, resource);
                if(anomalyIndex == -1 && polarity == 3 && resource == 1 ){
                    logger.info("going to check the flatness"); 
                    checkflat = Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                    if(checkflat != -1){
                        PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(checkflat));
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
          // Only one vector is checked here, and its peak is kept only if it is not later than
          // rcaTime.
          PeakMetric nearestAnomaly = Helper.checkAnomaly(metName, vector, refftime, ip, constants,polarity,resource);
          if(nearestAnomaly != null && nearestAnomaly.data.getTimeStampMillis()<= rcaTime )
            anomalies.add(nearestAnomaly);
      }
      // getTopNmetrics also drops peaks later than rcaTime.
      if (anomalies.size() > 0){
        return getTopNmetrics(anomalies,ip,rcaTime);
      }	
      
      return anomalies;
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
      // The id comes from GrpGraphName rather than nameToid. This overload has no flatness check
      // and no rcaTime filter, and it fetches over the effect node's own vector.
      long timeStamp = node.getData().getTimeStampMillis();
      String metId = GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy);
      ArrayList<PeakMetric> anomalies = new ArrayList<>();
      String checkmetId = metId.toLowerCase();
      if(checkmetId.contains("null") || checkmetId.contains("undefined")){
    	  return anomalies;
      }

      String vector = "NaN";
      String group;
      // A name containing '_' is split on '_', so 'Grp_Met' gives the group 'Grp'. Otherwise
      // 'Grp:Met' gives 'Grp'.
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
          
          // The window is the same as in the other overloads, but this fetch takes fewer arguments
          // and no alert interface.
          HashMap<String,ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metName, metId, VectorInstance.getTierServVec(node.getVector(),">"), 
          						TimeMorpher.millisToDate(timeStamp - Constants.backwardSkipTimeInminutes*60.0*1000.0, Constants.INPUTFORMAT), 
          						TimeMorpher.millisToDate(timeStamp + Constants.forwardSkipTimeInminutes*60.0*1000.0, Constants.INPUTFORMAT), constants.TestRun, ip,
          						Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp,Constants.machineConfigMap,constants.systemProxy); 
          for(Map.Entry<String,ArrayList<SampleData>> entry: vectorsdata.entrySet()) {
        	  String filteredVector = Helper.getTransactionPattern(entry.getKey(), metName, constants.aggregatedInstances);
              if(filteredVector.equals(entry.getKey())) {
            	  
            	  int anomalyIndex = Helper.getNearestAnomalyIndex(
                          entry.getValue(), 
                          refftime, metName, entry.getKey(), ip, cutOffTime, constants);
                  
                  // Only the nearest anomaly index is kept. Resource flatness is not considered
                  // here.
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
      // Ranking uses the overload without a time limit.
      if(anomalies.size() > 0)
      return getTopNmetrics(anomalies, ip);
      return anomalies;
  }
  
    /**
     * Method to get top n metrics from given list of PeakMetrics
     * @param metrics List of PeakMetric
     * @param ip system IP
     * @return List of peakmetric containing top n peak metrics
     */
    public static ArrayList<PeakMetric> getTopNmetrics(ArrayList<PeakMetric> metrics, String ip, Long refftime)
    {
        // The TreeMap in reverse order keeps weights descending, so iteration starts with the
        // heaviest peak.
        TreeMap<Double, PeakMetric> sortedMap = new TreeMap<>(Collections.reverseOrder());
                
        for (PeakMetric peakMetric : metrics) 
        {
            logger.debug("BackCorrelation getTopNmetrics: {}", peakMetric);
            // The transaction count is read from this thread's MetricCache entry, keyed by thread
            // name, then by grpGraphName with ip appended with no separator, then by vector. It
            // must therefore run under the thread name used when the cache was filled, and a
            // missing entry at any level throws NullPointerException.
            SampleData data = peakMetric.data;
            // Calculate weights for each peakMetric
            double count = Helper.getTxncount(MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(peakMetric.grpGraphName+ip).get(peakMetric.vector));
            double weight = data.getGraphVal() * count;
            // TreeMap keys must be unique, so a metric whose weight is taken is shifted by 0.001
            // until it is free and sorts just ahead of the earlier ones. For example, a graph value
            // of 5 with a count of 4 gives 20, a second 20 becomes 20.001 and a third 20.002.
            while (sortedMap.containsKey(weight)) {
                weight = weight + 0.001;
            }
            sortedMap.put(weight, peakMetric);
        }

        ArrayList<PeakMetric> anomalies = new ArrayList<>();
        
        
        // count tracks entries examined, not entries kept. A peak later than refftime still uses
        // up one of the Constants.N_Anomaloustxn slots. With N equal to 3 and weights 30, 20, 10
        // and 5 where the 20 is late, the result holds 30 and 10.
        int count = 0;
        logger.debug("sortedMap: {}", sortedMap);
        // Get only Top N vector instance of given metrics
        for (Map.Entry<Double, PeakMetric> entry : sortedMap.entrySet()) 
        {
            if (count >= Constants.N_Anomaloustxn) 
            {
                break;
            }
            // Callers pass rcaTime as refftime, so this is the final time limit on causer peaks.
            if(entry.getValue().data.getTimeStampMillis() <= refftime)
                anomalies.add(entry.getValue());
           
            count++;
        }
        logger.debug("anomalies data in anomalies: {}", anomalies);   
        return anomalies;
    }

  //Sorts a list of peak metrics on the basis of weight of transactions
  public static ArrayList<PeakMetric> getTopNmetrics(ArrayList<PeakMetric> metrics, String ip) {
      // The weights and the tie nudging are computed as in the overload above, with no time limit.
      TreeMap<Double, PeakMetric> sortedMap = new TreeMap<Double, PeakMetric>(Collections.reverseOrder());
      for (PeakMetric peakMetric : metrics) {
          //sort on basis of throughput and transactions completed in the
          //sample window
          SampleData data = peakMetric.data;
          // The cache lookup keyed by thread name is the same, so a missing cache entry throws
          // here as well.
          double count = Helper.getTxncount(MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(peakMetric.grpGraphName+ip).get(peakMetric.vector));
         
          double weight = data.getGraphVal() * count;

          // On a tie the weight is nudged by 0.001 until it is free, so peaks with equal weight all
          // survive, and each nudged one ranks above the earlier ones.
          while(sortedMap.containsKey(weight)) {
            weight += 0.001;
          }

          sortedMap.put(weight, peakMetric);
      }
      ArrayList<PeakMetric> anomalies = new ArrayList<>();
      // The first Constants.N_Anomaloustxn entries by descending weight are returned. If that
      // constant is 0 or less, the result is empty.
      int count  = 0;
      for(Map.Entry<Double, PeakMetric> entry : sortedMap.entrySet()) {
          if(count >= Constants.N_Anomaloustxn)
              break;

          anomalies.add(entry.getValue());
          count++;
      }
      return anomalies;
  }

    public static ArrayList<CauserNode> getAttributebyMetric(Constants constants, String ip, RcaNode node) throws JSONException, AiopsException {
        // This is a two-step fallback. The group call returns the metrics_classification
        // attributes of node's metric. getMetaDataReq turns them into related classifications, and
        // the metadata API lists the metrics that carry them. Each listed measure becomes a
        // CauserNode with polarity and resource "0".
        JSONObject grpCallReq = new JSONObject();
        JSONObject metaDataReq = new JSONObject();
        ArrayList causers = new ArrayList<>();
        ArrayList<CauserNode> causersNode = new ArrayList<>();
       grpCallReq = getGroupCallReq(constants, ip, node);
        
        System.out.println(grpCallReq.toString());
        // The group call goes to constants.dcIp, while the metadata call below goes to ip. Both
        // URLs use the protocol from constants.sysConfig, and each API template must contain an
        // '<IP>' placeholder.
        String url = Constants.groupcallAPI;
        url = url.replace("<IP>", constants.dcIp);
        url = constants.sysConfig.get("protocol") + "://" + url;
        logger.debug("API URL GroupCall: {}\nAPI Request GroupCall: {}", url, grpCallReq);
        String json = OkhttpConnections.sendPostRequest(url, grpCallReq.toString(), Constants.connectionTimeoutinmillis, 0, 0,constants.systemProxy);
        JSONObject grpCallRes = new JSONObject(json);
        logger.debug("API Response GroupCall: {}", grpCallRes);
        metaDataReq = getMetaDataReq(grpCallRes, constants, ip, node);
        // An empty request means no classification attributes matched, so the metadata API is not
        // called and an empty list is returned.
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
        // The status is read first but only logged after parsing. A non-200 status still returns
        // whatever grpMetaData held. A response missing status, grpMetaData, mdata or measure
        // throws JSONException, which getCausers rethrows as RuntimeException.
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

//Gets the causers of a metric in stages from the group call and metadata APIs
  public static ArrayList<String> getAttributeKeysByMetric(Constants constants, String ip, RcaNode node) throws JSONException, AiopsException
  {
    //Calling GroupCallAPI and MetadataAPI
    
    JSONObject grpCallReq = new JSONObject();
    // This makes the same two API calls as getAttributebyMetric, but returns 'mg:metric:0:0' keys
    // for the string overloads of getCausers and getAnomalous. It behaves the same way on empty
    // attributes and on a non-200 status.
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
    url = url.replace("<IP>", constants.dcIp);
    url = constants.sysConfig.get("protocol") + "://" + url;
    logger.debug("API URL GroupCall: {}\nAPI Request GroupCall: {}", url, grpCallReq);
    json = OkhttpConnections.sendPostRequest(url, grpCallReq.toString(), Constants.connectionTimeoutinmillis, 0, 0, constants.systemProxy);
    grpCallRes = new JSONObject(json);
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
    metaDataResJson = new JSONObject(metaDataResStr);
    logger.debug("API Response Metadata: {}", metaDataResJson);

    // As above, a bad status is logged after the lists are read, and the causers found are still
    // returned.
    int status = ((JSONObject) metaDataResJson.get("status")).getInt("code");

    JSONArray grpMetaData = (JSONArray)metaDataResJson.get("grpMetaData");

    //Iterate thorugh
     for(int i = 0;i < grpMetaData.length(); i++) {
      JSONArray mdata = (JSONArray)((JSONObject) grpMetaData.get(i)).get("mdata");
        for(int j = 0 ; j < mdata.length();j ++){
        JSONObject measure = (JSONObject)((JSONObject) mdata.get(j)).get("measure");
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

    public static JSONObject getGroupCallReq(Constants constants, String ip, RcaNode node) throws AiopsException {
        // The request asks only for node's metric group, which is the part of metId before '_'. It
        // carries opType 4, the Default client and app, empty cctx fields and the window from
        // getDuration. A JSONException is wrapped in RuntimeException.
        JSONObject grpCallReq = new JSONObject();
        JSONObject duration = new JSONObject();
        JSONObject cctx = new JSONObject();        try {
            cctx.put("cck", "");
            cctx.put("pk", "");
            cctx.put("u", "");
            cctx.put("prodType", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        HierarchicalComponent hier = new HierarchicalComponent();
        hier.getHierarchialComponentLevel(node.metId.split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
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
            // org.json turns the singleton collection into a one-element JSON array.
            grpCallReq.put("mgIds", Collections.singleton(node.metId.split("_")[0]));
        } 
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return grpCallReq;
    }

    public static JSONObject getMetaDataReq(JSONObject grpCallRes, Constants constants, String ip, RcaNode node) throws AiopsException {
        // This builds the metadata query from the group call response. It groups by node's
        // hierarchy tags, filters on the related classification attributes, and adds the thread's
        // gTags when there are any.
        ArrayList<String> attrlist = new ArrayList<>();
        JSONObject duration = new JSONObject();
        JSONObject metaDataReq = new JSONObject();
        ArrayList<JSONObject> mAttr = new ArrayList<>();
        JSONObject grpBy = new JSONObject();
        JSONArray tags = new JSONArray();
        JSONObject metricSetToLookup = new JSONObject();
        
        attrlist= getAttrList(grpCallRes, constants, ip, node);
        
        // An empty JSONObject is returned when there are no attributes. Callers test for that with
        // length() == 0.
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
            // The empty ArrayList and the singleton flag set are serialized by org.json as JSON
            // arrays.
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
            HierarchicalComponent hier = new HierarchicalComponent();
            // Each hierarchy level name is paired with the node vector part at the same position.
            // 'Tier>Server' with vector 't1>s1' gives the tags Tier=t1 and Server=s1, both with
            // mode 1. A vector with fewer parts throws an index error, which is not caught here.
            String hComp =hier.getHierarchialComponentLevel(node.getMetId().split("_")[0], Integer.parseInt(constants.TestRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
            String[] hcompsplit = hComp.split(">");
            for (int i = 0; i < hcompsplit.length; i++){
            JSONObject sub = new JSONObject();
                sub.put("key", hcompsplit[i]);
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
                    // The context is looked up by the current thread's name. Only its first tag
                    // set is sent as gTags.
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
        // The window starts at constants.fromTimeStamp, parsed with Constants.INPUTFORMAT, and
        // ends 120000 ms (two minutes) later. The per-node Duration in getCausers instead has
        // equal start and end. A parse failure becomes RuntimeException.
        Long startMillis = new Long(0);
        Long endMillis = new Long(0);
        JSONObject duration = new JSONObject();
        try {
            startMillis = TimeMorpher.dateToMillis(constants.fromTimeStamp, Constants.INPUTFORMAT);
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
        // The method collects the metrics_classification values of node's metric. A non-200 status
        // logs detailedMsg and yields an empty list. Fields missing from the response throw
        // RuntimeException.
        ArrayList<String> attrlist = new ArrayList<>();
        try {
            int status = ((JSONObject) groupCallRes.get("status")).getInt("code");
            if (status != 200) {
                logger.error("Error in getting attributes from groupcallAPI: {}", ((JSONObject) groupCallRes.get("status")).get("detailedMsg"));
            } else {
                JSONArray groups = groupCallRes.getJSONArray("group");
                for (int i = 0; i < groups.length(); i++) {
                    // mgId and metricId are compared as strings through String.valueOf, so a
                    // numeric 10105 matches the '10105' taken from node.metId.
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
        // Each classification is mapped to the classifications used in the metadata filter. Load,
        // resource and response add 'base load'. Resource, response and error add 'load' and
        // 'resource'. Response also adds 'error'. Matching ignores case, and 'base load' or any
        // other value adds nothing. For ['response'] the result is base load, load, resource and
        // error.
        ArrayList<JSONObject> mAttr = new ArrayList<>();
        for (int i = 0; i < attrlist.size(); i++) 
        {
            JSONObject attr = new JSONObject();
            try {
                // Entries equal to 'base load' skip every block, including the log line.
                if (!attrlist.get(i).equalsIgnoreCase("base load"))    
                {
                if (attrlist.get(i).equalsIgnoreCase("load") || attrlist.get(i).equalsIgnoreCase("resource") || attrlist.get(i).equalsIgnoreCase("response"))
                {
                    attr.put("key", "metrics_classification");
                    attr.put("value", "base load");
                    attr.put("mode", 0);
                    // JSONObject.similar compares contents, so an attribute already added for an
                    // earlier classification is not repeated. ['load', 'resource'] gives base
                    // load, load and resource, with base load listed once.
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

    public static JSONObject getGroupCallResponse(Constants constants, String ip, RcaNode node) 
    {
        // This sends the same group call as getAttributebyMetric and returns the parsed response.
        // Any failure in building, sending or parsing is logged and returns null.
        JSONObject grpCallReq;
        JSONObject grpCallRes = null;
        try 
        {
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
