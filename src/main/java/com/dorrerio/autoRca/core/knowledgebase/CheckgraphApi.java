/*
 * Fetches time-series samples for every group/graph id pair in metricsMap.grpGraphMap and stores
 * them in rootCauseResponses under that entry's name, for getSampleData to return. When
 * alertInterface is "tsdb", each entry becomes a JSON request body built from a configured
 * template plus subject tags, which is POSTed and then parsed as a DTO. Otherwise a URL template
 * is filled and sent as a GET, and the JSON is parsed as single-vector or multi-vector depending
 * on whether vector contains ".*". A tsdb response with zero packets may be fetched again for an
 * alternate group/graph from Constants.alternate_hierarchy_map. After the loop, those alternate
 * ids replace the originals in both maps of metricsMap.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.AlternateHierarchy;
import com.dorrerio.autoRca.utility.CommonUtility;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.DataFetchParams;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.gui.server.external.dto.CheckGraphDataRequestDTO;
import com.dorrerio.gui.server.external.dto.CheckGraphDataResponseDTO;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fields read throughout (start_date, end_date, vector, ip, testRun, metricsMap, proxy,
 * alertInterface, hierComponent) are inherited from DataFetchParams. fetchData rewrites vector for
 * the span of one alternate request, because createRequestBody reads that field.
 */
public class CheckgraphApi extends DataFetchParams implements DataFetch {
	
  private static final Logger logger = LogManager.getLogger(CheckgraphApi.class);
  
  /**
   * Outer key is the grpGraphMap value of each fetched entry, and the inner map goes from vector
   * name to parsed samples. A later entry with the same name replaces an earlier one.
   * getSampleData hands out this same map object.
   */
  HashMap<String, HashMap<String, ArrayList<SampleData>>> rootCauseResponses = new HashMap<>();
  
  public CheckgraphApi(String start_date, String end_date, String vector, String ip, String testRun, GrpGraphName metricsMap,Proxy proxy, String alertInterface, String hierComponent) {
    super(start_date, end_date, vector, ip, testRun, metricsMap,proxy,alertInterface, hierComponent);
  }

  public CheckgraphApi(String start_date, String end_date, String vector, String ip, String testRun, GrpGraphName metricsMap, Proxy proxy) {
	super(start_date,end_date,vector,ip,testRun,metricsMap,proxy);
	
  }
  
  public CheckgraphApi() {
  }

  @Override
  public void fetchData() throws AiopsException {
    String url = null;
    String jsonResponse = "";
    Map<String, String> alt_Map = new HashMap<>();
    List<String> removeKey = new ArrayList<>();
    if(alertInterface.equalsIgnoreCase("tsdb")){
      for(Map.Entry<String, String> metIds : metricsMap.grpGraphMap.entrySet()) {
        logger.debug("FetchData. GroupGraphId: {}, GroupGraphName: {}", metIds.getKey(), metIds.getValue());
        String[] grpGraphids = metIds.getKey().split("_");
        String grpGraphname[] = null;
        if(metIds.getValue().contains(":")){
            grpGraphname = metIds.getValue().split(":");
            } else if(metIds.getValue().contains("_")){
              grpGraphname = metIds.getValue().split("_");
            }
        logger.info("grpgraphName: {}, \n metIds.getValues: {}",grpGraphname, metIds.getValue());
        // Only <IP> is substituted, so the URL is the same for every entry. The group, graph and
        // vector travel in the POST body.
        url = modifytsdbUrl();
        
        // alternate is false here, so createRequestBody converts vector to the group's
        // hierarchical component before building subject tags.
        CheckGraphDataRequestDTO requestBody = createRequestBody(grpGraphids[0],grpGraphids[1],grpGraphname[0],grpGraphname[1], false);
        // A null request skips this entry. Later entries are still fetched, and the alternate
        // remapping at the end of this method is still applied.
        if(requestBody == null)
          continue;

        String requestJsonify = jsonify(requestBody);
        logger.debug("API URL tsdbCheckGraphAPI in CheckgraphAPI file: {}\nAPI Request tsdbCheckGraphAPI in CheckgraphAPI file: {}", url, requestJsonify);
        // count 0 marks this as an outermost call for sendRequest's timing and retry bookkeeping.
        jsonResponse = sendRequest(url, 0, requestJsonify, alertInterface);
        Gson gson = new Gson();
        CheckGraphDataResponseDTO checkGraphDataResponseDTO = gson.fromJson(jsonResponse, CheckGraphDataResponseDTO.class);
        if(checkGraphDataResponseDTO!=null && checkGraphDataResponseDTO.getTotalPacket() == 0){
          // Alternate entries are keyed by groupName_groupId, and their graphs by
          // graphName_graphId. For example, name "G:M" with ids "5_7" looks up "G_5" and then
          // graph "M_7".
          String key = grpGraphname[0]+"_"+grpGraphids[0];
          logger.debug("vector: {}, Inside the map for : key{}, {}, {}, {}", vector, key, grpGraphids, grpGraphname, Constants.alternate_hierarchy_map);
          logger.debug(" isEmpty: {}, isContainsKey: {}", !Constants.alternate_hierarchy_map.isEmpty(),Constants.alternate_hierarchy_map.containsKey(key));
          try{
          if(!Constants.alternate_hierarchy_map.isEmpty() && Constants.alternate_hierarchy_map.containsKey(key)){
              AlternateHierarchy alternateHierarchy = Constants.alternate_hierarchy_map.get(key);
              String graphKey = grpGraphname[1]+"_"+grpGraphids[1];
              if(alternateHierarchy.getAlt_graph().containsKey(graphKey)){
              // alt_group and alt_graph values are "name_id" strings, with index 0 the name and
              // index 1 the id. A null value leaves that half as it was. The id and name arrays
              // are overwritten in place, so every later line sees the alternate values.
              String grpinfo[] = alternateHierarchy.getAlt_group()!=null ? alternateHierarchy.getAlt_group().split("_") : null;
              String graphInfo[] = alternateHierarchy.getAlt_graph().get(graphKey)!=null ? alternateHierarchy.getAlt_graph().get(graphKey).split("_") : null;
              grpGraphids[0] = grpinfo == null ? grpGraphids[0] : grpinfo[1];
              grpGraphids[1] = graphInfo == null ? grpGraphids[1] : graphInfo[1];
              grpGraphname[0] = grpinfo == null ? grpGraphname[0] : grpinfo[0];
              grpGraphname[1] = graphInfo == null ? grpGraphname[1] : graphInfo[0];
              // The alternate name reuses the separator of the original name, so lookups by name
              // keep one format.
              String alt_grpGraphids = grpGraphids[0]+"_"+grpGraphids[1];
              String alt_grpGraphname = null;
              if(metIds.getValue().contains(":")){
                 alt_grpGraphname = grpGraphname[0]+":"+grpGraphname[1];
              } else if(metIds.getValue().contains("_")){
                  alt_grpGraphname = grpGraphname[0]+"_"+grpGraphname[1];
                }
              
              logger.debug("alt_grpGraphids: {}, grpGraphids: {}, alt_grpGraphname: {}, grpGraphname: {}", alt_grpGraphids, metIds.getKey(),alt_grpGraphname, metIds.getValue());
                
              // A remap is recorded only when the ids actually change. If the ids are the same,
              // both maps stay as they are, even if the alternate names differ.
              if(!metIds.getKey().equals(alt_grpGraphids)){
                alt_Map.put(alt_grpGraphids, alt_grpGraphname);
                removeKey.add(metIds.getKey());
              }    
              // An alternate hierarchy containing "$" is a template filled from the current vector
              // by substitueValue. Any other non-null value replaces vector outright, and a null
              // value keeps it.
              String alt_vec = alternateHierarchy.getAlt_hierarchy();
              String orig_vec = vector;
              if (alt_vec != null && alt_vec.contains("$")) {
                // vector is a field. It is rewritten for this alternate request alone and set back
                // before the request is sent, so later entries keep the original vector. A missing
                // hierComponent is fetched for this alternate group without changing the field.
                String hComp = hierComponent;
                if(hComp == null) {
                  HierarchicalComponent hierarchyHelper = new HierarchicalComponent();
                  // The group id passed here is the alternate group's id when alt_group is set.
                  // The result is used only for this substitution.
                  hComp = hierarchyHelper.getHierarchialComponentLevel(grpinfo == null ? grpGraphids[0] : grpinfo[1], Integer.parseInt(testRun), Constants.masterConfig.get("masterProtocol")+"://"+ip, proxy);
                }
                vector = substitueValue(vector, alt_vec, hComp);
              } else {
                        vector = alternateHierarchy.getAlt_hierarchy() != null
                            ? alternateHierarchy.getAlt_hierarchy() : vector;
                      }
                      requestBody = createRequestBody(grpinfo == null ? grpGraphids[0] : grpinfo[1], graphInfo == null ? grpGraphids[1] : graphInfo[1], grpinfo == null ? grpGraphname[0] : grpinfo[0], graphInfo == null ? grpGraphname[1] : graphInfo[0], true);
                      requestJsonify = jsonify(requestBody);
                logger.debug(
                    "vector: {}\n, jsonResponse before : {}\n "
                    + ",API URL tsdbCheckGraphAPI in CheckgraphAPI file: {}\nAPI Request tsdbCheckGraphAPI in CheckgraphAPI file: {}",
                    vector, jsonResponse, url, requestJsonify);
                vector = orig_vec;
                // The alternate response replaces jsonResponse, so the parser below stores the
                // alternate's samples under the original name metIds.getValue().
                jsonResponse = sendRequest(url, 0, requestJsonify, alertInterface);
                logger.debug("jsonResponse after : {} ", jsonResponse);
              }
            }
          }catch(Exception e){
            // Any failure in the alternate path is only printed. The response already held is
            // still parsed and stored below.
            System.out.println("Exception Occure in CheckGraphAPI "+e);
          }
        }
        // tsdbParser returns an empty map on any failure, so every entry that got a request body
        // gets a map here.
        HashMap<String, ArrayList<SampleData>> responseData = tsdbParser(jsonResponse);
        rootCauseResponses.put(metIds.getValue(), responseData);
      }

  } else{
    for (Map.Entry<String, String> metIds : metricsMap.grpGraphMap.entrySet()) {
      String[] grpGraphids = metIds.getKey().split("_");
      // modifyUrl puts ids, vector, times and test run into the URL itself, so each entry has its
      // own URL.
      url = modifyUrl(grpGraphids[0], grpGraphids[1]);
      logger.debug("API URL checkgraph in CheckgraphAPI file: {}", url);
      jsonResponse = sendRequest(url, 0, "", alertInterface);
      logger.debug("API Response CheckGraph in CheckgraphAPI file: {}", jsonResponse);
      HashMap<String, ArrayList<SampleData>> responseData;
      // if UI send vectorNamePattern=tier1>* then json response data having array of data, so if vector contains .* then need to use another parser
      if (vector.contains(".*")) {
        // The multi-vector parser keys results by each vectorName in the response. The
        // single-vector parser keys its one list by the vector field.
        responseData = parseMultiVector(jsonResponse, url);
        logger.debug("API Response CheckGraph Data when vector contains .*: {}", responseData);
      } else {
        responseData = parseSingleVector(jsonResponse, url);
        logger.debug("API Response CheckGraph Data when vector not contains .*: {}", responseData);
      }
      rootCauseResponses.put(metIds.getValue(), responseData);
    }
  }
    logger.debug("alt_map:{}, remove_key: {} , grpGraphMap: {}, grpGraphToIDMap:{} ", alt_Map,removeKey,metricsMap.grpGraphMap,metricsMap.grpGraphToIdMap);
    // Alternate ids are added to grpGraphMap, and each alternate name is pointed at its new ids in
    // grpGraphToIdMap. The replaced ids are then removed.
    if(alt_Map.size()!=0){
      metricsMap.grpGraphMap.putAll(alt_Map);
      
      alt_Map.forEach((altIds,altName) ->{
        metricsMap.grpGraphToIdMap.put(altName, altIds);
      });
      for(int i=0;i<removeKey.size();i++){
        // Removing from grpGraphMap returns the old name, which is then dropped from
        // grpGraphToIdMap only while it still maps to the old ids, so an alternate of the same
        // name keeps its new entry.
        metricsMap.grpGraphToIdMap.remove(metricsMap.grpGraphMap.remove(removeKey.get(i)), removeKey.get(i));
      }
      logger.debug("grpGraphMap: {}, grpGraphToIDMap:{} ",metricsMap.grpGraphMap,metricsMap.grpGraphToIdMap);
    }
    
  }

  
  /**
   * Starts from Constants.tsdbrequestconf decoded by Gson and sets the current thread's gTags. It
   * then builds subject tags and fills in the measure, test run, times and an empty token. It
   * returns null when the hierarchical component lookup throws or gives an empty string, which
   * makes fetchData skip the entry. Any other exception is logged, and the DTO is returned as
   * filled so far.
   */
  public CheckGraphDataRequestDTO createRequestBody(String groupId,String graphId,String groupname,String graphname, boolean alternate) throws AiopsException{
    CheckGraphDataRequestDTO requestDTO = new CheckGraphDataRequestDTO();
    try {

      String requstconf = Constants.tsdbrequestconf;
      Gson gson = new Gson();
      GTagsContext gTagsContext = CommonUtility.getGTagsContext(Thread.currentThread().getName());
      requestDTO = gson.fromJson(requstconf,CheckGraphDataRequestDTO.class);
      requestDTO.setgTags(gTagsContext);
      HierarchicalComponent hierarchyHelper = new HierarchicalComponent();
      List<SubjectTags> subjectTags = new ArrayList<>();
      // For thread names containing "T" with group 10245 and graph 2, the tags are built directly.
      // Tier takes the part of vector before the first ">", and Business Transactions is "*". The
      // group id and name are swapped, while graphId is kept. Mode is 2 when the value has "*" and
      // 1 otherwise, so "tier1>x" gives Tier "tier1" with mode 1, and BT always has mode 2.
      if(Thread.currentThread().getName().contains("T") && groupId.equals("10245") && graphId.equals("2")){
        SubjectTags tier = new SubjectTags();
        tier.setKey("Tier");
        tier.setValue(vector.split(">")[0]);
        tier.setMode((short) (tier.getValue().contains("*") ? 2 : 1));
        subjectTags.add(tier);

        SubjectTags bt = new SubjectTags();
        bt.setKey("Business Transactions");
        bt.setValue("*");
        bt.setMode((short) (bt.getValue().contains("*") ? 2 : 1));
        subjectTags.add(bt);

        groupId = "10000920";
        groupname = "Business Transactions GroupBy BTs";
        logger.debug("Subject tag for the bt tier rca: {}", subjectTags.toString());
      } else{
        
        String hComp = null;
      	try {
            // The hierarchical component is looked up for every call using the group id, test run
            // and master address. Any exception ends the method with null.
            hComp = hierarchyHelper.getHierarchialComponentLevel(groupId, Integer.parseInt(testRun), Constants.masterConfig.get("masterProtocol")+"://"+ip, proxy);
        } catch (Exception e) {
            logger.error("error in fetching hComp: {}", e);
            return null;
        }
      	
      	if (hComp.isEmpty()) {
          logger.error("Hierarchical Component is blank in CheckGraphAPI file for group: {}", groupId);
          return null;
        }
      	
        String convertedvectorpattern = vector;
        // When alternate is true, fetchData has already prepared vector, so it is used as it
        // stands.
        if(!alternate) {
          convertedvectorpattern = HierarchicalComponent.getHierarchicalWiseConversionVector(hComp, vector);
        }
              
        subjectTags = hierarchyHelper.getSubjectWiseTags(hComp,convertedvectorpattern);
        logger.trace("HierarchicalComponent: {} | GroupId: {} | GraphId: {} | Subject Tags: {} |Original Vector: {} | Converted vector pattern: {}", hComp, groupId, graphId, subjectTags,vector, convertedvectorpattern);
      }
      

      // groupId, graphId and testRun must be numeric. A NumberFormatException goes to the catch
      // below, which returns the DTO with only the fields set before it.
      requestDTO.getMeasure().setMgId(Integer.parseInt(groupId));
      requestDTO.getMeasure().setMetricId(Integer.parseInt(graphId));
      requestDTO.getMeasure().setMg(groupname);
      requestDTO.getMeasure().setMetric(graphname);
      requestDTO.getSubject().setTags(subjectTags);
      requestDTO.setTestRun(Integer.parseInt(testRun));
      requestDTO.setStartTime(start_date);
      requestDTO.setEndTime(end_date);
      requestDTO.setToken("");
      
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("Error while creating tsdb checkgraph Api request body: {}", e.toString());
    }
    
    return requestDTO;
    
  }

  @Override
  public HashMap<String, HashMap<String, ArrayList<SampleData>>> getSampleData() {
    return rootCauseResponses;
  }

  /**
   * Fills the placeholders of Constants.CheckGraphAPI, then turns spaces into %20 and drops double
   * quotes, so quotes inside vector are removed too. A null value makes String.replace throw, and
   * the URL is returned with the substitutions done before it. Outside debug mode, "mode=2"
   * becomes "mode=0", and sendRequest switches back to mode=2 on an error response.
   */
  public String modifyUrl(String groupId, String graphId) {
    String url;
    url = Constants.CheckGraphAPI;
    try {
      url = url.replace("<RangeStartTime>", start_date);
      url = url.replace("<RangeEndTime>", end_date);
      url = url.replace("<groupIdvalue>", groupId);
      url = url.replace("<graphIdvalue>", graphId);
      url = url.replace("<vectorNamevalue>", vector);
      url = url.replace("<IP>", Constants.masterConfig.get("masterProtocol")+"://"+ip);
      url = url.replace("<TestRun>", testRun);
      url = url.replace("<accesstoken>", "");
      url = url.replace("<SID>", Constants.chkgraphApiSID);
      url = url.replace(" ", "%20");
      url = url.replace("\"", "");
    } catch (Exception e) {
      logger.error("{}", e.getMessage());
      System.out.println(Thread.currentThread().getName() + ", url: " + url);
    }

    if (!Constants.debugMode) {
      url = url.replace("mode=2", "mode=0");
    }
    return url;
  }
  
  public String modifytsdbUrl(){
    String url=Constants.tsdbcheckgraphAPI;
    try{
      logger.debug("url: {}",url);
      url = url.replace("<IP>", Constants.masterConfig.get("masterProtocol")+"://"+ip);
      logger.debug("Thread.currentThread().getName(): {}, Modifiedurl: {}",Thread.currentThread().getName(),url);

    }catch (Exception e) {
      logger.error("{}", e.getMessage());
      System.out.println(Thread.currentThread().getName()+", url: "+url);
    }
    return url;
  }

  /**
   * tsdb requests are POSTed with the body, and all others are GETs whose body argument is unused.
   * A null response goes to the catch, which logs the trace, flags apifailurecase for this thread
   * and returns null, since json was already set to null.
   */
  public String sendRequest(String url, int count, String requestBody, String alertInterface) {
    String json = "";

    try {
      Long startTime = System.currentTimeMillis();
      if(alertInterface.equalsIgnoreCase("tsdb")){
          json = OkhttpConnections.sendPostRequest(url, requestBody, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis,proxy);
      } else{
         json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis,  Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
      }

      // response will be null in case of fail to connect or fail to get response.
      if (json == null) {
        throw new Exception();
      }else if(!alertInterface.equalsIgnoreCase("tsdb")){
        // Pattern.matches needs the whole response to match, and "." does not cross line breaks,
        // so only a single-line body can pass this test. The mode=2 retry happens once, and its
        // result is the one checked for "ERROR: Maximum" below.
        if ((Pattern.matches(".*ERROR.*", json) || Pattern.matches(".*Error.*", json))
            && (!Pattern.matches(".*Inputs are not valid.*", json))
            && (!Pattern.matches(".*No matching graphs found based on vector pattern.*", json))) {
          if (!Constants.debugMode) {
            url = url.replace("mode=0", "mode=2");
            json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis,  Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
          }
        }
        // An overload error is retried after a 1 s sleep. count is passed into the recursive call,
        // which makes the next retry, so at most 3 retries are made in all.
        if (Pattern.matches(".*ERROR: Maximum.*", json) && count < 3) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            logger.error("{}", e.getMessage());
          }
          count++;
          // The recursive call gets the URL, which may already have been switched to mode=2, so
          // each retry sends that form.
          json = sendRequest(url, count, requestBody, alertInterface);
        }

        // Only the call that has reached count 3 with an overload error still present flags the
        // failure. For example, calls 0→1→2→3 each see the error, and the innermost call sets the
        // flag.
        if (count >= 3 && Pattern.matches(".*ERROR: Maximum.*", json))
          Constants.apifailurecase.put(Thread.currentThread().getName(), "true");
      }

      Long endTime = System.currentTimeMillis();
      // The outermost call (count 0) adds its elapsed time, which includes its retries, to the
      // thread's cumulative API time. Nothing is recorded if the thread has no cache entry.
      if (count == 0 && MetricCache.dataCache.containsKey(Thread.currentThread().getName())) {
        long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
        MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime(prevTime+endTime-startTime);
      }
      
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      Utils.logEvents(sw.toString(), "Exception in CheckgraphApi: " + url);
      Constants.apifailurecase.put(Thread.currentThread().getName(), "true");
      try {
        sw.flush();
        sw.close();
        px.flush();
        px.close();
      } catch (Exception exception) {
        logger.error("{}", e.getMessage());
      }
    }
    return json;

  }

  /**
   * This GET-only form follows the same error and overload retries, but it never sets
   * apifailurecase. It returns null when the connection returns null.
   */
  public String sendRequest(String url,int count) {
    String json = "";
    try {
      Long startTime = System.currentTimeMillis();
     
      json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis,proxy);
      
      if(json==null){
        throw new Exception();
      }
      // On a server error outside debug mode, retry once with mode=2
      if ((Pattern.matches(".*ERROR.*", json) || Pattern.matches(".*Error.*", json)) && !Pattern.matches(".*Inputs are not valid.*", json) && !Pattern.matches(".*No matching graphs found based on vector pattern.*", json) && !Constants.debugMode) {
        url = url.replace("mode=0", "mode=2");
        json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis,proxy);
      }
      // Each retry waits 1 s and stops once count reaches 3. The recursive call makes the next
      // retry, starting from the count passed in.
      if (Pattern.matches(".*ERROR: Maximum.*", json) && count < 3) {

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        count++;
        json = sendRequest(url, count);
      }
      Long endTime = System.currentTimeMillis();
      // The outermost call (count 0) adds its elapsed time, including the error retry, the
      // nested retries and the sleeps, to the thread's apiHitTime. This happens only if
      // MetricCache already holds an entry for this thread.
      if (count == 0 && MetricCache.dataCache.containsKey(Thread.currentThread().getName())) {
        long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
        MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime(prevTime + (endTime - startTime));        
      }
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      Utils.logEvents(sw.toString(),"Exception in CheckgraphApi: "+url);
      try {
        sw.flush();
        sw.close();

        px.flush();
        px.close();
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
    return json;
  }

  /**
   * Single-vector response. Results are put into the map only after every sample parses, so one
   * bad sample leaves the map empty; the error is logged.
   */
  private HashMap<String, ArrayList<SampleData>> parseSingleVector(String json,String url) {
    HashMap<String, ArrayList<SampleData>> response = new HashMap<>();
    try {
      JsonParser jp = new JsonParser();
      // Expects an object with a "Samples" array. PacketTime is read in Constants.INPUTFORMAT, and
      // converting to millis and back rewrites the date string in that same format.
      JsonObject root = (JsonObject) jp.parse(json);
      JsonArray jsonArray = (JsonArray) root.get("Samples");
      ArrayList<SampleData> graphValueList = new ArrayList<>();

      for (int i = 0; i < jsonArray.size(); i++) {
        JsonObject packet = (JsonObject) jsonArray.get(i);
        String time = packet.get("PacketTime").getAsString();
        Double val = packet.get("graphValue").getAsDouble();
        long millis = TimeMorpher.dateToMillis(time, Constants.INPUTFORMAT);
        double count = packet.get("count").getAsDouble();
        // Min and Max may be JSON numbers or quoted strings. The element's JSON text has its
        // quotes removed before parsing, so the quoted text "12.5" becomes 12.5.
        double min = Double.parseDouble(String.valueOf(packet.get("Min")).replace("\"", ""));
        double max = Double.parseDouble(String.valueOf(packet.get("Max")).replace("\"", ""));
        String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT);
        SampleData sampleData = new SampleData(val, millis, StringDate,count,min,max);
        graphValueList.add(sampleData);

      }
      response.put(vector, graphValueList);
    } catch (Exception e) {
      logger.error("Error while parsing checkgraph response of {}: {}", url, e.toString());
    }

    return response;
  }
  
  /**
   * Multi-vector response, keyed by each entry's vectorName. On an exception, which is logged, the
   * vectors finished before it are kept.
   */
  HashMap<String, ArrayList<SampleData>> parseMultiVector(String json,String url) {
    HashMap<String, ArrayList<SampleData>> responseData = new HashMap<>();

      try {
        JsonParser jp = new JsonParser();
        JsonElement jsonElement = jp.parse(json);
        JsonObject jsonObject = (JsonObject) jsonElement;

        // Extract the "data" array
        JsonArray jsonArray = jsonObject.getAsJsonArray("data");

        // Iterate over the "data" array
        for (int i = 0; i < jsonArray.size(); i++) {
          JsonObject vectorEntry = (JsonObject) jsonArray.get(i);

          // Extract "Samples" array
          JsonArray samples = vectorEntry.getAsJsonArray("Samples");
          // A missing vectorName turns into the key "null". A repeated name replaces the earlier
          // vector's list.
          String vectorName = String.valueOf(vectorEntry.get("vectorName")).replace("\"", "");

          ArrayList<SampleData> graphValueList = new ArrayList<>();

          // Iterate over "Samples" array
          for (int j = 0; j < samples.size(); j++) {
            JsonObject jsonObj = (JsonObject) samples.get(j);
            // graphValue is parsed from its JSON text with the quotes left in, so it must be a
            // bare number. PacketTime is read in INPUTFORMATyy but stored formatted in
            // INPUTFORMAT.
            double graphValue = Double.parseDouble(String.valueOf(jsonObj.get("graphValue")));
            String packetTime = String.valueOf(jsonObj.get("PacketTime"));
            double min = Double.parseDouble(String.valueOf(jsonObj.get("Min")).replace("\"", ""));
            double max = Double.parseDouble(String.valueOf(jsonObj.get("Max")).replace("\"", ""));
            double count = Double.parseDouble(String.valueOf(jsonObj.get("count")).replace("\"", ""));
            long millis = TimeMorpher.dateToMillis(packetTime.replace("\"", ""), Constants.INPUTFORMATyy);
            String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT);
            SampleData sampleData = new SampleData(graphValue, millis, StringDate, count, min, max);
            graphValueList.add(sampleData);

          }
          responseData.put(vectorName, graphValueList);
        }

      } catch (Exception e) {
        logger.error("Error while parsing checkgraph response of {}: {}", url, e.toString());
      }
      return responseData;
  }
  
  /**
   * Decodes the DTO and keys each sample set by its vector name. Times are parsed and formatted in
   * INPUTFORMATyy. Missing sample data logs the server's error message and throws into the catch,
   * which returns the map as filled so far, which is empty in that case.
   */
  private HashMap<String, ArrayList<SampleData>> tsdbParser(String jsonResponse){
    HashMap<String, ArrayList<SampleData>> responseData = new HashMap<>();

    try{
      Gson gson = new Gson();
      CheckGraphDataResponseDTO checkGraphDataResponseDTO = gson.fromJson(jsonResponse, CheckGraphDataResponseDTO.class);
      logger.debug("API Response tsdbCheckGraphAPI in CheckgraphAPI file: {}", checkGraphDataResponseDTO);
      if (checkGraphDataResponseDTO.getSampleData() == null) {
        logger.error("Error while fetching tsdb checkgraph api data in AutoRca: {}", checkGraphDataResponseDTO.getErrorMsg());
        throw new Exception();
      }
      for (int i = 0; i < checkGraphDataResponseDTO.getSampleData().length; i++) {
        ArrayList<SampleData> graphValueList = new ArrayList<>();
        String vectorName = checkGraphDataResponseDTO.getSampleData()[i].getVecName();
        for(int j = 0; j < checkGraphDataResponseDTO.getSampleData()[i].getData().length; j++){
          String time = checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getPacketTime();
          Double val = checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getGraphValue();
          long millis = TimeMorpher.dateToMillis(time, Constants.INPUTFORMATyy);
          double count = checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getCount();
          double min = Double.parseDouble(String.valueOf(checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getMin()));
          double max = Double.parseDouble(String.valueOf(checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getMax()));
          String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMATyy);
          SampleData sampleData = new SampleData(val, millis, StringDate,count,min,max);
          graphValueList.add(sampleData);
        }
        responseData.put(vectorName, graphValueList);        
      }

    } catch (Exception e) {
      logger.error("{}", e.toString());
    }
    return responseData;
  }
  
  /**
   * Serializes the request with Gson. The empty string is returned only if serialization throws.
   */
  public String jsonify(CheckGraphDataRequestDTO request){
    Gson gson = new Gson();
    String json = "";
    try {
      
      json = gson.toJson(request, CheckGraphDataRequestDTO.class);
      return json;
    } catch (Exception e) {
      logger.error("{}", e.getMessage());
    }
    return json;
  }
  
  /**
   * Fills a ">"-separated template in which each "$name" part takes the vector part at the same
   * position that name has in hComp. A vector part containing ".*" becomes "*", and an unmatched
   * name or one past the vector's end also becomes "*". For example, vector "t1>s1>i1", hComp
   * "Tier>Server>Instance" and template "$Tier>X>$Instance" give "t1>X>i1". With vector "t1>s1"
   * the last part becomes "*".
   */
  public  String substitueValue(String vector,String subVector,String hComp){
    logger.debug("vector: {}, subVector: {}, hComp: {}", vector, subVector, hComp);
    String resp = vector;
    if(subVector==null)
    return resp;
    String hierarchyVec[];
    String subVec[];
    String vec[];
    // A null or "$"-free template returns the vector unchanged, not the template, and so does an
    // empty hComp.
    if(subVector.contains("$")){
          subVec = subVector.split(">");
          if(subVector.equals("")||hComp.equals(""))
            return resp;
          else
            hierarchyVec = hComp.split(">");
          vec = vector.split(">");
          for(int i=0;i<subVec.length;i++){
            if(subVec[i].contains("$")){
              for(int j=0;j<hierarchyVec.length;j++){
                if(("$"+hierarchyVec[j]).equals(subVec[i])){
                  if(vec.length>j){
                  subVec[i]= vec[j].contains(".*") ? "*" : vec[j];
                  }
                  break;
                }
              }
            if(subVec[i].contains("$"))
              subVec[i] = "*" ;
          }
          }
          resp = Stream.of(subVec).collect(Collectors.joining(">"));
    }
    return resp;
  }
  
}
