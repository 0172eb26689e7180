package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.DataFetchParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fetches samples for every group/graph pair in metricsMap through the check-graph URL template,
 * one request per pair. Results are keyed by the map's value, then by vector name.
 */
public class CheckgraphApi extends DataFetchParams implements DataFetch{

  
  HashMap<String, HashMap<String, ArrayList<SampleData>>> rootCauseResponses = new HashMap<>();

  public CheckgraphApi(String start_date, String end_date, String vector, String ip, String testRun, GrpGraphName metricsMap, Proxy proxy) {
	super(start_date,end_date,vector,ip,testRun,metricsMap,proxy);
	
  }

  @Override
  public void fetchData() {
    
    for (Map.Entry<String, String> metIds : metricsMap.grpGraphMap.entrySet()) {
      // Keys must have the form groupId_graphId. Only the first two parts after splitting on "_"
      // are used, and a key without "_" throws here.
      String[] grpGraphids = metIds.getKey().split("_");
      String url = modifyUrl(grpGraphids[0], grpGraphids[1]);
      
      String jsonResponse = sendRequest(url,0);
      HashMap<String, ArrayList<SampleData>> responseData = null;
      // A vector containing ".*" asks for many vectors, and the reply carries a "data" array that
      // only Parser reads. A plain vector gets a single "Samples" array, read by parser.
      if(vector.contains(".*")) {
       responseData = Parser(jsonResponse, url);
      }else {
        
        responseData = parser(jsonResponse, url);
      }
      // A failed parse stores an empty map rather than null, so callers can iterate the result
      // without a null check.
      rootCauseResponses.put(metIds.getValue(), responseData);
    }

  }

  @Override
  public HashMap<String, HashMap<String, ArrayList<SampleData>>> getSampleData() {
    return rootCauseResponses;
  }


  /**
   * Fills every placeholder in the template. If a step throws, for example because ip has no
   * machine config entry, the URL is returned with only the earlier placeholders replaced. Spaces
   * become %20 and double quotes are removed after all substitutions.
   */
  public String modifyUrl(String groupId, String graphId) {
    String url = Constants.CheckGraphAPI;
    
    try {
      url = url.replace("<RangeStartTime>", start_date);
      url = url.replace("<RangeEndTime>", end_date);
      url = url.replace("<groupIdvalue>", groupId);
      url = url.replace("<graphIdvalue>", graphId);
      url = url.replace("<vectorNamevalue>", vector);
      url = url.replace("<IP>", Constants.masterConfig.get("masterProtocol")+"://"+ip);
      url = url.replace("<TestRun>", testRun);
      url = url.replace("<accesstoken>",Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken());
      url = url.replace("<SID>",Constants.machineConfigMap.get(ip).getChkgraphApiSID());
      url = url.replace(" ", "%20");
      url = url.replace("\"", "");
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(Thread.currentThread().getName()+", url: "+url);
    }
    if (!Constants.debugMode) {
      // Normal runs request mode=0. sendRequest switches to mode=2 only when the reply reports an
      // error.
      url = url.replace("mode=2", "mode=0");
    }
    return url;
  }



  /**
   * Returns the response body, or "" when the first request fails or returns null. count holds the
   * number of "ERROR: Maximum" retries already made for this URL.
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
      // Each retry waits 1 s and stops once count reaches 3. The recursive call also retries on
      // its own, starting from the count passed in.
      while (Pattern.matches(".*ERROR: Maximum.*", json) && count < 3) {

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        count++;
        json = sendRequest(url, count);
      }
      Long endTime = System.currentTimeMillis();
      // The elapsed time, including the error retry and the sleeps, is added to the thread's
      // apiHitTime. This happens only if MetricCache already holds an entry for this thread.
      if (MetricCache.dataCache.containsKey(Thread.currentThread().getName())) {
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
   * Reads a single-vector reply. One bad sample drops the whole list, because the map entry is
   * written only after the loop finishes. Min and Max may arrive as quoted strings, so quotes are
   * stripped before parsing.
   */
  private HashMap<String, ArrayList<SampleData>> parser(String json, String url) {
    HashMap<String, ArrayList<SampleData>> response = new HashMap<>();
    try {
      JsonParser jp = new JsonParser();
      JsonObject JSON = (JsonObject) jp.parse(json);
      JsonArray jsonArray = (JsonArray) JSON.get("Samples");

      ArrayList<SampleData> graphValueList = new ArrayList<>();
      for (int i = 0; i < jsonArray.size(); i++) {
        
        JsonElement jo = jsonArray.get(i);
        JsonObject packet = (JsonObject) jo;
        String time = packet.get("PacketTime").getAsString(); 
        Double val = packet.get("graphValue").getAsDouble();
        long millis = TimeMorpher.dateToMillis(time, Constants.INPUTFORMAT);
        double count = packet.get("count").getAsDouble();
        double min = Double.parseDouble(String.valueOf(packet.get("Min")).replace("\"", ""));
        double max = Double.parseDouble(String.valueOf(packet.get("Max")).replace("\"", ""));
        // Formatting the parsed millis again normalises the time string to INPUTFORMAT.
        String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT);

        SampleData sampleData = new SampleData(val, millis, StringDate,count,min,max);
        graphValueList.add(sampleData);
        

      }
      response.put(vector, graphValueList);

    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Error in graphData parsing."+"incident id"+Thread.currentThread().getName()+" url: "+url);
    }

    return response;

  }

  /**
   * Reads a multi-vector reply. Each vector's list is stored as soon as it completes, so an
   * exception part-way returns the vectors parsed so far.
   */
  private HashMap<String, ArrayList<SampleData>> Parser(String json, String url) {
    HashMap<String, ArrayList<SampleData>> responseData = new HashMap<>();
    try {
      JsonParser jp = new JsonParser();
      JsonElement jsonElement = jp.parse(json);
      JsonObject jsonObject = (JsonObject) jsonElement;
      JsonArray jsonArray = jsonObject.getAsJsonArray("data");
      for (int i = 0; i < jsonArray.size(); i++) {
        JsonObject jsonObject1 = (JsonObject) jsonArray.get(i);
        JsonArray jsonArray1 = jsonObject1.getAsJsonArray("Samples");
        // String.valueOf on a JsonElement yields JSON text, quotes included, hence the replace.
        String vectorName = String.valueOf(jsonObject1.get("vectorName")).replace("\"", "");
        ArrayList<SampleData> graphValueList = new ArrayList<>();

        for (int j = 0; j < jsonArray1.size(); j++) {
          JsonObject jsonObj = (JsonObject) jsonArray1.get(j);

          // Quotes are not stripped here, so graphValue must be a JSON number.
          double graphValue = Double.parseDouble(String.valueOf(jsonObj.get("graphValue")));
          String packetTime = String.valueOf(jsonObj.get("PacketTime"));
          double min = Double.parseDouble(String.valueOf(jsonObj.get("Min")).replace("\"", ""));
          double max = Double.parseDouble(String.valueOf(jsonObj.get("Max")).replace("\"", ""));
          double count = Double.parseDouble(String.valueOf(jsonObj.get("count")).replace("\"", ""));
          // Times in this format use INPUTFORMATyy and are rendered back in INPUTFORMAT, so both
          // parsers produce the same date text.
          long millis = TimeMorpher.dateToMillis(packetTime.replace("\"", ""), Constants.INPUTFORMATyy);
          String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT);
          SampleData sampleData = new SampleData(graphValue,millis,StringDate,count,min,max);
          graphValueList.add(sampleData);

        }
        responseData.put(vectorName, graphValueList);
      }

    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Error in graphData parsing."+"incident id"+Thread.currentThread().getName()+" "+" url: "+url);
    }

    return responseData;
  }

 

}
