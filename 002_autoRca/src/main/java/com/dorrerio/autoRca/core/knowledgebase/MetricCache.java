package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.VectorInstance;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-thread cache of metric samples. The outer key is the thread name, which the logs report as
 * the incident id. Inside, data is keyed by metric name plus IP, then by vector.
 */
public class MetricCache {

  public static ConcurrentHashMap<String, Cache> dataCache = new ConcurrentHashMap<>();

  public static void init(long firstalertTime, long lastalertTime) {
    // The bounds widen the alert window by the skip minutes. Example: backwardSkip 5 min = 300000
    // ms, so a first alert at 1000000 gives boundStartTime 700000.
    long backwardSkip = (long) (Constants.backwardSkipTimeInminutes * 60.0 * 1000.0);
    long boundStartTime = firstalertTime - backwardSkip;
    long boundEndTime = lastalertTime + (long) (Constants.forwardSkipTimeInminutes * 60.0 * 1000.0);
    // Only the first call on a thread creates the entry. Later calls keep the existing bounds and
    // data.
    if (!dataCache.containsKey(Thread.currentThread().getName())) { // First Incident
      dataCache.put(Thread.currentThread().getName(),
          new Cache(new HashMap<>(), System.currentTimeMillis(), boundStartTime, boundEndTime));
    }
  }

  /**
   * Returns the cached samples for one vector. A miss fetches the whole tier (tier + ">.*") so
   * that sibling vectors are cached by the same request.
   */
  public static ArrayList<SampleData> getData(String metName, String metId, String vector, String startTime, String endTime, 
      String TestRun, String Ip,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,
      boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {
    ArrayList<SampleData> data = new ArrayList<>();

    GrpGraphName metricsMap = new GrpGraphName();
    metricsMap.addTomaps(metName, metId);

    VectorInstance vectorInstance = new VectorInstance(vector, ">");

    try {
      // A missing thread entry, metric or vector throws NullPointerException here. That exception
      // is the cache-miss signal. An empty list that is present is not fetched again.
      if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector).isEmpty()) {
        System.out.println("Key Found but empty rechecking data");
      }
    } catch (Exception e) {
      makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip,debugMode,dcIpmapDebugmode,
                usefetchApi,dcIp,machineConfigMap, proxy);
    }

    try {
      // If the vector is still absent after fetching, an empty list is returned.
      if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).containsKey(vector)) {
        data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector);
      }
      return data;

    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Metric not found: IncidentId= " + Thread.currentThread().getName() + " ,vec= " + vector
          + " ,MetName= " + metName + " ,metId= " + metId+" ,Ip= "+Ip);

    }
    return new ArrayList<>();

  }

  /**
   * Returns the names of cached vectors matching the given pattern. The tier is fetched when
   * nothing is cached or nothing matches.
   */
  public static Set<String> getVectors(String metName, String metId, String vector, String startTime, String endTime, String TestRun,
      String Ip,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {

   

    GrpGraphName metricsMap = new GrpGraphName();
    metricsMap.addTomaps(metName, metId);

    VectorInstance vectorInstance = new VectorInstance(vector, ">");
    HashMap<String, ArrayList<SampleData>> filteredData = new HashMap<>();
    try {
      if (!dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).keySet().isEmpty()) {
        HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);

        for (String vec : data.keySet()) {
          String vectorPattern = vec;
          vectorPattern = vectorPattern.replace("*", ".*");
          // vector is the regex here. The cached name, with "*" expanded to ".*", is the text
          // being matched.
          if (Pattern.matches(vector, vectorPattern)) {
            filteredData.put(vec, data.get(vec));
          }
        }
        if (filteredData.isEmpty()) {
          // No match forces the catch below to fetch the tier again.
          throw new Exception();
        }
        return filteredData.keySet();
      }

      else {
        
        makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap, proxy);
      }

    } catch (Exception e) {

      makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap, proxy);
    }


    try {
      if(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)==null) {
        return new HashSet<>();
      }
      HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);
      // In the second pass "*" in the requested vector is expanded instead, and it is matched
      // against the raw cached names.
      vector = vector.replaceAll("\\*", ".*");

      for (String vec : data.keySet()) {
        String vectorPattern = vec;
        if (Pattern.matches(vector, vectorPattern)) {
          filteredData.put(vec, data.get(vec));
        }
      }
      return filteredData.keySet();


    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Metric not found: IncidentId= " + Thread.currentThread().getName() + " ,vec= " + vector
          + " ,MetName= " + metName + " ,metId= " + metId+" ,Ip= "+Ip);

    }
    return new HashSet<>();

  }

  public static HashMap<String, ArrayList<SampleData>> getmetricData(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip
      ,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {
    
    GrpGraphName metricsMap = new GrpGraphName();
    metricsMap.addTomaps(metName, metId);
    VectorInstance vectorInstance = new VectorInstance(vector, ">");

    try {
      if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)==null || dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).isEmpty()) {
        makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp, machineConfigMap,proxy);
      }
    } catch (Exception e) {
      makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp, machineConfigMap,proxy);
    }

    HashMap<String, ArrayList<SampleData>> filteredData = new HashMap<>();
    try {

      // A null entry throws on isEmpty and reaches the catch, so the method returns an empty map.
      if (!(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)).isEmpty() && dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)!=null) {
        // The vector as given, plus ".*", works as a regex prefix. Example: "T1>S1" matches the
        // cached key "T1>S1>I1".
        Pattern p = Pattern.compile(vector+".*");
        HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);
        vector = vector.replaceAll("\\*", ".*");
        for (String vec : data.keySet()) {
          String vectorPattern = vec;
          vectorPattern = vectorPattern.replaceAll("\\*", ".*");
          Matcher matcher = p.matcher(vectorPattern);
          if (matcher.matches()) {
            filteredData.put(vec, data.get(vec));
          }
        }
      }

    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Metric not found: IncidentId= " + Thread.currentThread().getName() + " ,vec= " + vector
          + " ,MetName= " + metName + " ,metId= " + metId+" ,Ip= "+Ip);

    }
    return filteredData;


  }

  /**
   * Fetches data for the vector pattern and merges it into this thread's cache. If no entry exists
   * it is created from startTime and endTime. An existing entry's bounds take precedence over
   * those arguments.
   */
  public static void makeCache(GrpGraphName metricsMap, String Vector, String startTime, String endTime, String TestRun, String Ip
      ,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {
    if (!dataCache.containsKey(Thread.currentThread().getName())) {
      try {
        long boundStartTime = TimeMorpher.dateToMillis(startTime, Constants.INPUTFORMAT);
        long boundEndTime = TimeMorpher.dateToMillis(endTime, Constants.INPUTFORMAT);
        dataCache.put(Thread.currentThread().getName(), new Cache(new HashMap<>(), System.currentTimeMillis(),
            boundStartTime, boundEndTime));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Cache cacheObj = dataCache.get(Thread.currentThread().getName());
    // Every fetch for this thread covers the stored bounds, so repeated calls request the same
    // window.
    String starttime = TimeMorpher.millisToDate(cacheObj.getBoundStartTime(), Constants.INPUTFORMAT);
    String endtime = TimeMorpher.millisToDate(cacheObj.getBoundEndTime(), Constants.INPUTFORMAT);

    if(!debugMode && machineConfigMap.containsKey(Ip)) {
   
      TestRun = machineConfigMap.get(Ip).getNdTestrun();
    }
    
    // Runs after the test-run lookup, so in debug mode the mapped test run wins. From here Ip is
    // dcIp, and dcIp is also the suffix used on the cache keys below.
    if(debugMode && dcIpmapDebugmode.containsKey(Ip)) {
      TestRun = dcIpmapDebugmode.get(Ip);
      Ip = dcIp;
    }
    
    
    DataFetch dataFetchobj;
    if(usefetchApi) {
      dataFetchobj =  new Fetchapi(starttime, endtime, Vector, Ip, TestRun, metricsMap, proxy);
    }else {
      dataFetchobj =  new CheckgraphApi(starttime, endtime, Vector, Ip, TestRun, metricsMap, proxy);
    }
      dataFetchobj.fetchData();

    HashMap<String, HashMap<String, ArrayList<SampleData>>> dataset = dataFetchobj.getSampleData();

    HashMap<String, HashMap<String, ArrayList<SampleData>>> cacheData = new HashMap<>();
    if (dataCache.containsKey(Thread.currentThread().getName())) {
      cacheData = dataCache.get(Thread.currentThread().getName()).getMetricData();
    }


    // Cached entries are keyed by metric name plus IP; merge new vectors into an existing entry
    for (Map.Entry<String, HashMap<String, ArrayList<SampleData>>> kvp : dataset.entrySet()) {
      // Empty results are not cached, so a later lookup misses again and triggers another fetch.
      if (!kvp.getValue().isEmpty()) {
        if (cacheData.containsKey(kvp.getKey()+Ip)) {
          HashMap<String, ArrayList<SampleData>> vectorData = cacheData.get(kvp.getKey()+Ip);
          // Vectors fetched again replace their cached lists, and other vectors already cached
          // under this key are kept.
          vectorData.putAll(kvp.getValue());
          cacheData.put(kvp.getKey()+Ip, vectorData);
        } else {
          cacheData.put(kvp.getKey()+Ip, kvp.getValue());
        }
      }
    }

    Cache cache = dataCache.get(Thread.currentThread().getName());
    cache.setMetricData(cacheData);
    dataCache.put(Thread.currentThread().getName(), cache);

  }

  /**
   * Fetches the given window directly and never reads or writes the cache. Returns null when the
   * fetched data has no entry for metName.
   */
  public static HashMap<String, ArrayList<SampleData>> getmetricDataAlert(String metName, String id, String vector, String startTime,
      String endTime, String testRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode,
      boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy) {
    
    GrpGraphName metricsMap = new GrpGraphName();
    metricsMap.addTomaps(metName, id);

    if(!debugMode && machineConfigMap.containsKey(Ip)) {
      
      testRun = machineConfigMap.get(Ip).getNdTestrun();
    }
    
    if(debugMode && dcIpmapDebugmode.containsKey(Ip)) {
      testRun = dcIpmapDebugmode.get(Ip);
      Ip = dcIp;
    }
    
    DataFetch dataFetchobj;
    if(usefetchApi) {
      dataFetchobj =  new Fetchapi(startTime, endTime, vector, Ip, testRun, metricsMap, proxy);
    }else {
      dataFetchobj =  new CheckgraphApi(startTime, endTime, vector, Ip, testRun, metricsMap, proxy);
    }
      dataFetchobj.fetchData();

    HashMap<String, ArrayList<SampleData>> vectordata = dataFetchobj.getSampleData().get(metName);

    return vectordata;
  }
}
