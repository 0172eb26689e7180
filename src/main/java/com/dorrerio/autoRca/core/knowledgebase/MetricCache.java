/*
 * Keeps fetched metric samples in a per-thread cache and answers sample, vector-name and
 * vector-map lookups from it, fetching on a miss. Each lookup overload probes dataCache by the
 * current thread's name, then by metric name joined with the IP, then by vector. A missing level,
 * or a probe that throws, calls a makeCache overload, which fetches with the pattern tier>.* and
 * merges the result into that thread's Cache. The fetch window always comes from the bounds stored
 * in the Cache, set by init or by the first makeCache on the thread, so init must run first for
 * its widened bounds to apply. getmetricDataAlert fetches without touching the cache, and
 * dataSeparation trims fetched series to 12 samples while recording up to 30 graph values per
 * vector.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.CauserNode;
import com.dorrerio.autoRca.utility.CommonUtility;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.NodeGraphVal;
import com.dorrerio.autoRca.utility.VectorInstance;

import java.net.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MetricCache {
	// Shared by all threads, but each method reads and writes only the entry under the current
	// thread's name, which the logs report as the incident id. Nothing in this class removes an
	// entry, so a thread name keeps its Cache, bounds and data across later calls.
	public static ConcurrentHashMap<String, Cache> dataCache = new ConcurrentHashMap<>(); // {threadName : Cache Object}
	private static final Logger logger = LogManager.getLogger(MetricCache.class);
	
	public MetricCache() {
	}

	/**
	 * Init Method to Initialize Cache
	 */
	public static void init(long firstalertTime, long lastalertTime) {

		// Widens the alert span on both sides by skip settings given in minutes and converted to
		// milliseconds; for example a backward setting of 5 would move the start back by 5 * 60 *
		// 1000 = 300000 ms.
		long boundStartTime = firstalertTime - (long) (Constants.backwardSkipTimeInminutes * 60 * 1000);
		long boundEndTime = lastalertTime + (long) (Constants.forwardSkipTimeInminutes * 60 * 1000);
		// Only the first call for a thread name creates the Cache; later calls on the same name
		// keep the existing bounds and data even when given different alert times.
		if (!dataCache.containsKey(Thread.currentThread().getName())) {
			// it will initialize cache for first alert or a new alert

			dataCache.put(Thread.currentThread().getName(), (new Cache(new HashMap<String, HashMap<String, ArrayList<SampleData>>>(),
					System.currentTimeMillis(), boundStartTime, boundEndTime)));
		}

	}

	/**
	 * Returns the sample data corresponding to a metric,vector,alert from Cache
	 */
	public static ArrayList<SampleData> getData(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode)
			throws AiopsException {
		// Returns one vector's samples for a metric and IP, filling the cache first when the
		// lookup chain breaks. The probe's chained get throws a NullPointerException when the
		// thread entry, the metName+Ip entry or the vector entry is absent, and that exception is
		// what triggers makeCache. A present but empty sample list only prints a message and is
		// returned as it is, with no fetch.
		logger.info("GetData method called for metric: {}, {}",metId,metName);
		ArrayList<SampleData> data = new ArrayList<>();
		GrpGraphName metricsMap = new GrpGraphName();

		try {
			metricsMap.addTomaps(metName, metId);
			
			// Only the tier part of the vector is used for fetching, as tier>.*, so a single fetch
			// can fill the other vectors of the same tier as well as the one asked for.
			VectorInstance vectorInstance = new VectorInstance(vector, ">");

			try {
				if(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).get(vector).isEmpty())
					System.out.println("Key Found but empty rechecking data");
			} catch (Exception e) {
				// An Exception raised while fetching here is inside the outer try, so it ends in
				// the outer catch, which logs it and returns the empty list.
				makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface, grpGrphIdVecGraphVal, affectedNode,null);
			}

			try {
			    logger.debug("ip: {}",Ip);

				// Lookup after any fetch; a metric entry still absent makes get return null, the
				// inner catch logs and returns a fresh empty list, while a present metric without
				// this vector leaves data as the empty list it started as.
				if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).containsKey(vector)) {
					data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).get(vector);
				} else {
					logger.debug("metric data is not present into the cache so data is blank for Thrtead: {}, vector: {}, metName+IP: {}, is Present in DataCache: {}",Thread.currentThread().getName(),vector,(metName+Ip),dataCache.containsKey(Thread.currentThread().getName()));
				}

			} catch (Exception e) {
				logger.error("Metric not found while getting data. MetName: {} | metId: {} | IncidentId: {} | vec: {} | Ip: {}",metName,metId,Thread.currentThread().getName(),vector,Ip);
				logger.error("{}",e.getMessage());
				e.printStackTrace();
				return new ArrayList<>();
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("Exception in getData: {}",e);
		}
		// The list returned is the one held in the cache, not a copy, so a caller that changes it
		// changes the cached samples.
		return data;
	}

	public static ArrayList<SampleData> getData(String metName, String metId, String vector, String startTime, String endTime, 
			String TestRun, String Ip,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,
			boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {
		// Same probe, fetch and lookup as the overload above, but the fetch goes through the
		// makeCache overload that can swap in a test run from machineConfigMap or
		// dcIpmapDebugmode. A failing second lookup is logged to the engine logger and an empty
		// list is returned.
		ArrayList<SampleData> data = new ArrayList<>();

		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);

		VectorInstance vectorInstance = new VectorInstance(vector, ">");

		try {
			if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector).isEmpty()) {
				System.out.println("Key Found but empty rechecking data");
			}
		} catch (Exception e) {
			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip,debugMode,dcIpmapDebugmode,
								usefetchApi,dcIp,machineConfigMap, proxy);
		}

		try {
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

	// return data of specific vector
	public static ArrayList<SampleData> getData(String metName, String metId, String vector,
			String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {


		// Same lookup again, fetching through the makeCache overload that takes alertInterface.
		// That makeCache call sits directly in the catch block, so any exception it throws reaches
		// the caller rather than being logged here.
		ArrayList<SampleData> data = new ArrayList<>();
		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");

		try {

			if (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector)
					.isEmpty()) {
				System.out.println("Key Found but empty rechecking data");
			}

		}

		catch (Exception e) {

			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime,
					endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface);

		}
		try{
		if (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)
				.containsKey(vector)) {

			data = (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)
					.get(vector));

		}
     }catch (Exception e) {
		logger.error("Metric not found while getting data. MetName: {}, metId: {}, IncidentId: {}, vec: {}, Ip: {}", metName, metId, Thread.currentThread().getName(), vector, Ip);
		logger.error("{}", e);
		return new ArrayList<SampleData>();
     }
		
		return data;

	}

	/**
	 * Returns all the vectors associated with a metric from Cache
	 */
	public static Set<String> getVectors(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) throws AiopsException {

		// Returns the cached vector names of a metric and IP that match the requested vector,
		// fetching the tier when nothing matches. In this first pass the requested vector is the
		// regex and each cached key, with "*" widened to ".*", is the text tested; for example a
		// request "T1>.*" matches cached keys "T1>S1" and "T1>S2" and returns both.
		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");
		HashMap<String, ArrayList<SampleData>> filteredData = new HashMap();

		try {
			// check if metric present
			if (!dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).keySet().isEmpty()) {
				HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);
				for (String vec : data.keySet()) {
					String vectorPattern = vec;
					vectorPattern = vectorPattern.replace("*", ".*");	// Replacing Known * with Wildcard *
					if(Pattern.matches(vector, vectorPattern))
					{
						filteredData.put(vec, data.get(vec));
					}	
				}
				// Finding no match throws on purpose so the catch runs makeCache; a metric entry
				// with no vector keys skips the if and reaches the makeCache call after it
				// instead.
				if(filteredData.isEmpty())
				{
					throw new Exception();
				}
				else
				{
					return filteredData.keySet();
				}
			}
			// A fetch that fails here is caught below and attempted a second time from the catch;
			// an exception from that second attempt reaches the caller.
			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface, grpGrphIdVecGraphVal, affectedNode,null);

		} catch (Exception e) {
			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface, grpGrphIdVecGraphVal, affectedNode,null);
		}

		try {
			// check if metric present
			if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip) == null) {
				return new HashSet<String>();
			} else {
				HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);
				// After the fetch the roles swap: each "*" in the requested vector becomes ".*"
				// and cached keys are tested as they stand, so a request "T1>*>I1" becomes
				// "T1>.*>I1" and matches "T1>S1>I1". filteredData is empty here, since the first
				// pass either returned or found nothing.
				vector = vector.replaceAll("\\*", ".*");
				for (String vec : data.keySet()) {
					String vectorPattern = vec;
					if(Pattern.matches(vector, vectorPattern)) {
						filteredData.put(vec, data.get(vec));
					}	
				}
				// Returns the key view of a map built in this call, so removing from the set does
				// not touch the cached data.
				return filteredData.keySet();
			}
		} catch (Exception e) {
			logger.error("Metric not found while getting vectors. MetName: {} | metId: {} | IncidentId: {} | vec: {} | Ip: {} | Error msg: {}",metName,metId,Thread.currentThread().getName(),vector,Ip,e.getMessage());
			return new HashSet<String>();
		}
	}

	public static Set<String> getVectors(String metName, String metId, String vector, String startTime, String endTime, String TestRun,
			String Ip,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {

   

		// Same two-pass matching as the overload above; a missing or empty metric entry and a
		// failed match both fetch through the makeCache overload that applies test-run overrides.
		// Errors in the second pass are logged to the engine logger and give an empty set.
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
					if (Pattern.matches(vector, vectorPattern)) {
						filteredData.put(vec, data.get(vec));
					}
				}
				if (filteredData.isEmpty()) {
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

	// return vectorlist of a specific group vector
	public static Set<String> getVectors(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

		// Same two-pass matching once more, with fetches through the alertInterface overload of
		// makeCache. A fetch failing in the else branch is caught and attempted again from the
		// catch, and a failure there reaches the caller.
		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");
		HashMap<String, ArrayList<SampleData>> filteredData = new HashMap();

		try {

			if (!MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).keySet().isEmpty()) {
				String vec;
				HashMap<String, ArrayList<SampleData>> data = MetricCache.dataCache.get(Thread.currentThread()
						.getName()).getMetricData().get(metName + Ip);

				for (Iterator<String> vectorIterator = data.keySet().iterator(); vectorIterator.hasNext();) {

					vec = vectorIterator.next();
					String vectorPattern = vec;
					vectorPattern = vectorPattern.replace("*", ".*");
					if (Pattern.matches(vector, vectorPattern)) {
						filteredData.put(vec, data.get(vec));

					}
				}

				if (filteredData.isEmpty()) {
						throw new Exception();
				}

				return filteredData.keySet();
			} else {
				makeCache(metricsMap, vectorInstance.getTier() + ">.*",
						startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface);

			}

		}

		catch (Exception e) {

			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime,
					endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface);
		}

		// if we didnt return then we have nothing in the cache
		
		try {

			if (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip) == null)
				return new HashSet<>();

			HashMap<String, ArrayList<SampleData>> data = MetricCache.dataCache.get(Thread.currentThread().getName())
					.getMetricData().get(metName + Ip);
			// Post-fetch pass: the request is widened and cached keys are tested unchanged, as in
			// the other overloads.
			vector = vector.replaceAll("\\*", ".*");

			for (String vec : data.keySet()) {

				String vectorPattern = vec;
				if (Pattern.matches(vector, vectorPattern)) 
					filteredData.put(vec, data.get(vec));
			}

			return filteredData.keySet();
		} catch (Exception e) {

			logger.error("Metric not found while getting vectors. MetName: {}, metId: {}, IncidentId: {}, vec: {}, Ip: {}", metName, metId, Thread.currentThread().getName(), vector, Ip);
			return new HashSet<>();
		}

	}


		/**
		 * Returns All the sample data corresponding to metric,vector,alert from Cache
		 */
		public static HashMap<String, ArrayList<SampleData>> getmetricData(CauserNode mutableMetName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode ,String hierComponent) throws AiopsException {
		
		// Returns every cached vector of a metric that falls under the requested vector, fetching
		// the tier first when the metric entry is missing or empty. The metric name is the node's
		// group and metric names joined by ":", and the node passed in is itself updated from
		// metricsMap, so callers see its names change.
		try {
			//creating metric map
			String metName = mutableMetName.getGrpName() + ":" + mutableMetName.getMetName();
			GrpGraphName metricsMap = new GrpGraphName();
			metricsMap.addTomaps(metName, metId);
			VectorInstance vectorInstance = new VectorInstance(vector, ">");
			String tierPattern = vectorInstance.getTier()+">.*";

			try {
				// Fetches only when the metric entry is missing or empty; a metric that already
				// holds any vectors is not fetched again, even if the requested vector is not
				// among them.
				if((dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)==null || dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).isEmpty()))
					makeCache(metricsMap, tierPattern, startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface, grpGrphIdVecGraphVal,affectedNode,hierComponent);
			}
			catch (Exception e) {
				// A fetch that fails inside the try is attempted once more here; a failure from
				// this call lands in the outer catch and gives an empty map.
				makeCache(metricsMap, tierPattern, startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface, grpGrphIdVecGraphVal,affectedNode,hierComponent);
			}
			
			logger.debug("before mutableMetName: {}, metricMap: {}", mutableMetName, metricsMap.grpGraphMap);
			//setting group name and metric name on basis of metric id 
			String name = metricsMap.grpGraphMap.values().iterator().next();
			if (name.contains(":")) {
				mutableMetName.setMetName(name.split(":")[1]);
				mutableMetName.setGrpName(name.split(":")[0]);
			}

			//checking Cache factor
			HashMap<String, ArrayList<SampleData>> filteredData = new HashMap<String, ArrayList<SampleData>>();
			try {
				// When the metric entry is absent the isEmpty call throws, and the catch below
				// logs it; the map returned is then empty.
				if (!dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).isEmpty() && dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)!=null) {
					logger.debug("getMetricData vector: {}", vector);
					//removing overall while present in vector 
					if(vector.contains("Overall"))
					{vector = vector.split(">")[0];}

					// A vector containing "Overall" has been cut to its first ">" segment, so
					// "T1>Overall" becomes "T1". Appending ".*" and requiring a full match turns
					// the request into a prefix, so "T1" then matches a cached key "T1>S1>I1".
					vector = vector.replaceAll("\\*", ".*");
					Pattern p = Pattern.compile(vector+".*");
					HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);
					logger.debug("VectorData: {}", vector);

					for (String vec : data.keySet()) {

						// For a thread name starting with "GB" on a node marked as IPRCA, with the
						// IPRCA vector config not empty, every vector of the metric is kept
						// without any matching.
						if (!Constants.checkIPRCAVectorconfig.isEmpty() && Thread.currentThread().getName().startsWith("GB") && mutableMetName.isIprcaNode()) {
							filteredData.put(vec, data.get(vec));
							continue;
						}
						String vectorPattern = vec;
						logger.trace("getMetricdata Vectorpattern: {}", vectorPattern);
					   // The cached key, with each "*" turned into ".*", is the text tested, while
					   // the original key is what goes into the result map.
					   vectorPattern = vectorPattern.replaceAll("\\*", ".*");

						Matcher matcher = p.matcher(vectorPattern);

						if(matcher.matches())
						{
							filteredData.put(vec, data.get(vec));
							continue;
						}
						//If metIds are of same type at same InfraClass level
							String key = ((metName.contains(":")) ? metName.split(":")[0] : metName.split("_")[0]) + "_" + metId.split("_")[0];
							logger.debug("key: {}", key);

							if(Constants.alternate_hierarchy_map.containsKey(key)){
								String alt_vector = Constants.alternate_hierarchy_map.get(key).getAlt_hierarchy();

								//substituting placeholders of the alternate hierarchy from vector
 								if(alt_vector.contains("$")) {
									// Placeholders marked by "$" in the alternate hierarchy are
									// filled from the requested vector and hierComponent by
									// substitueValue; a new CheckgraphApi is built for each cached
									// vector that reaches this step.
									logger.debug("alt_vector: {}, hComp: {}, vector: {}", alt_vector, hierComponent, vector);
									CheckgraphApi checkgraphApi = new CheckgraphApi(startTime, endTime, tierPattern, Ip, TestRun, metricsMap, proxy, alertInterface, hierComponent);
									alt_vector = checkgraphApi.substitueValue(vector, alt_vector, hierComponent);
								}
								alt_vector = alt_vector.replaceAll("\\*",".*");

								// The alternate hierarchy is then matched as a prefix in the same
								// way as the requested vector, and a match adds the cached vector
								// to the result.
								Pattern alt_p = Pattern.compile(alt_vector+".*");
								logger.trace("p: {}, getMetricdata Vectorpattern: {}, alt_p: {}", p, vectorPattern, alt_p);
								matcher = alt_p.matcher(vectorPattern);

							if(matcher.matches())
								{
									filteredData.put(vec, data.get(vec));
								}
							}
					}
				}
			}catch(Exception e) {
				logger.info("Metric not found while getting metric data. MetName: {}, metId: {}, IncidentId: {}, vec: {}, Ip: {}, Exceptions: {}",metName,metId,Thread.currentThread().getName(),vector,Ip,e.toString());
			}
			// The map is built in this call, but its lists are the cached ones, so changes to them
			// reach the cache.
			return filteredData;
		}
		catch(Exception e)
		{
			// Failures outside the filtering step, such as a fetch failing in the catch above or
			// an empty grpGraphMap, land here and give an empty map.
			logger.debug("Exception occure in getMetricdata: {}",e);
		}
		return new HashMap<String, ArrayList<SampleData>>();

	}

	public static HashMap<String, ArrayList<SampleData>> getmetricData(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip
			,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {
		
		// Plain prefix lookup with the test-run-aware fetch, no Overall trimming and no alternate
		// hierarchy. Errors, an absent entry after the fetch among them, are logged to the engine
		// logger and return the map as filled up to that point.
		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");

		try {
			if (dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)==null || dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip).isEmpty()) {
				makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp, machineConfigMap,proxy);
			}
		} catch (Exception e) {
			// A fetch that fails in the try is attempted once more here; an exception from this
			// call reaches the caller.
			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime, endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp, machineConfigMap,proxy);
		}

		HashMap<String, ArrayList<SampleData>> filteredData = new HashMap<>();
		try {

			if (!(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)).isEmpty() && dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip)!=null) {
				// The vector, with "*" widened to ".*", plus ".*", works as a regex prefix. Example: "T1>S1"
				// matches the cached key "T1>S1>I1".
				vector = vector.replaceAll("\\*", ".*");
				Pattern p = Pattern.compile(vector+".*");
				HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName+Ip);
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

	public static HashMap<String, ArrayList<SampleData>> getmetricData(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");
		// Same tier>.* pattern as the other overloads, built once and used by both fetch calls.
		String tierPattern = vectorInstance.getTier() + ">" + ".*";


		try {

			if (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip) == null
					|| MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)
							.isEmpty()) {

				makeCache(metricsMap, tierPattern, startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface);

			}

		}

		catch (Exception e) {

			// A fetch that fails in the try is attempted once more here, and a failure from this
			// call reaches the caller.
			makeCache(metricsMap, tierPattern, startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp,machineConfigMap, proxy, alertInterface);

		}
		HashMap<String, ArrayList<SampleData>> filteredData = new HashMap();
		try {
			if (!MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)
					.isEmpty()) {

				if (null == MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData()
						.get(metName + Ip))
					return filteredData;

				logger.trace("getMetricData vector: {}", vector);
				String vec;
				
				// Cuts a vector containing "Overall" to its first ">" segment, so "T1>Overall"
				// becomes "T1" before it is used as a prefix.
				if(vector.contains("Overall"))
					vector = vector.split(">")[0];
				
				// p is compiled after the "*" replacement, so it uses the vector with each "*" widened
				// to ".*", with ".*" appended.
				vector = vector.replaceAll("\\*", ".*");
				Pattern p = Pattern.compile(vector + ".*");

				HashMap<String, ArrayList<SampleData>> data = MetricCache.dataCache.get(Thread.currentThread()
						.getName()).getMetricData().get(metName + Ip);

				for (Iterator<String> vectorIterator = data.keySet().iterator(); vectorIterator.hasNext();) {

					vec = vectorIterator.next();

					// Prefix matching applies only when the IPRCA vector config is empty and the
					// thread name does not start with "GB"; in every other case all cached vectors
					// of the metric are returned, with no node check as in the CauserNode
					// overload.
					if (Constants.checkIPRCAVectorconfig.isEmpty() && !Thread.currentThread().getName().startsWith("GB")) {

						String vectorPattern = vec;
						logger.trace("getMetricdata Vectorpattern: {}", vectorPattern);
						vectorPattern = vectorPattern.replaceAll("\\*", ".*");

						Matcher matcher = p.matcher(vectorPattern);

						if (matcher.matches()) {
							filteredData.put(vec, data.get(vec));
						}
					} else {
						filteredData.put(vec, data.get(vec));
					}
				}
			}
		} catch (Exception e) {
			logger.info("Metric not found while getting metric data. MetName: {}, metId: {}, IncidentId: {}, vec: {}, Ip: {}", metName, metId, Thread.currentThread().getName(), vector, Ip);
		}
		return filteredData;
	}

		/**
		 * Makes Cache for requiredVector Data
		 */
		public static void makeCache(GrpGraphName metricsMap, String Vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode,
				ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface,LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode ,String hierComponent) throws AiopsException {
			// Fetches samples for the vector pattern over the thread's cached window, trims them
			// with dataSeparation and merges them into the thread's Cache. The startTime and
			// endTime arguments set the window only when the thread has no Cache yet; after that
			// the stored bounds are used.
			logger.info("MakeCache method Called");
			
			if (!dataCache.containsKey(Thread.currentThread().getName())) {

				// A parse failure is only logged and leaves this thread without a Cache entry.
				try {
					// it will initialize cache for first alert

					long boundStartTime = TimeMorpher.dateToMillis(startTime, Constants.INPUTFORMAT);
					long boundEndTime = TimeMorpher.dateToMillis(endTime, Constants.INPUTFORMAT);

					dataCache.put(Thread.currentThread().getName(), new Cache(new HashMap<String, HashMap<String, ArrayList<SampleData>>>(), System.currentTimeMillis(), boundStartTime, boundEndTime));
				} catch (Exception e) {
					logger.error("Error in data cache:{}",e.getMessage());
				}
			}
			
			DataFetch dataFetchobj;

			Cache cacheObj = dataCache.get(Thread.currentThread().getName());
			// Bounds are stored as milliseconds and formatted back with the same input format the
			// fetch classes receive.
			String starttime = TimeMorpher.millisToDate(cacheObj.getBoundStartTime(), Constants.INPUTFORMAT);
			String endtime = TimeMorpher.millisToDate(cacheObj.getBoundEndTime(), Constants.INPUTFORMAT);
			if (usefetchApi)
			{
				dataFetchobj = new Fetchapi(starttime, endtime, Vector, Ip, TestRun, metricsMap, proxy);
			} else {
				// On the graph-API path the start may be moved back so the window spans at least
				// 30 minutes; the fetch-API path uses the stored bounds as they are.
				String updatedStarttime = getUpdatedStartTime(starttime,endtime);
				dataFetchobj = new CheckgraphApi(updatedStarttime, endtime, Vector, Ip, TestRun, metricsMap, proxy, alertInterface, hierComponent);
			}
			
			// Exceptions from the fetch are not caught in this method and reach the caller; only
			// the separation and merge below are guarded.
			dataFetchobj.fetchData();
			logger.info("DataFetched ");
			
			try{
				
				if (!dataFetchobj.getSampleData().isEmpty()) {
	
					// Only the trimmed 12-sample series are cached; dataSeparation also writes up
					// to 30 graph values per vector into grpGrphIdVecGraphVal as it goes.
					HashMap<String, HashMap<String, ArrayList<SampleData>>> dataset = dataSeparation(dataFetchobj, metricsMap, grpGrphIdVecGraphVal, affectedNode);
					HashMap<String, HashMap<String, ArrayList<SampleData>>> cacheData = new HashMap<String, HashMap<String, ArrayList<SampleData>>>(); // {metName+Ip : {vector,SampleData}}
					logger.debug("dataCache.containsKey: {},\ndata After seperation of 12 sample: {}",(dataCache.containsKey(Thread.currentThread().getName())),dataset);
	
					if (dataCache.containsKey(Thread.currentThread().getName()))
						cacheData = dataCache.get(Thread.currentThread().getName()).getMetricData();
	
					// updating cacheData where key is metName+Ip and values is map of vector-sampleData	
					for (Map.Entry<String, HashMap<String, ArrayList<SampleData>>> kvp : dataset.entrySet())
					{
						logger.debug("keys: {}, values: {}",kvp.getKey(),kvp.getValue());
						// Metrics that came back with no vectors are skipped, so they never create
						// an empty cache entry and later lookups still treat them as missing.
						if(!kvp.getValue().isEmpty())
						{
	
						// Keys are the dataset key plus the IP, matching the metName+Ip lookups;
						// for an existing key putAll replaces samples of vectors fetched again and
						// keeps the other vectors. Example: key "G1:M1" with IP "IP1" gives
						// "G1:M1IP1".
						if (cacheData.containsKey(kvp.getKey()+ Ip)) {
							HashMap<String, ArrayList<SampleData>> vectorData = cacheData.get(kvp.getKey()+ Ip);
							vectorData.putAll(kvp.getValue());
							cacheData.put(kvp.getKey()+ Ip, vectorData);
						} else
							cacheData.put(kvp.getKey()+Ip, kvp.getValue());
	
						}
					}
					// adding cacheData to Main Cache for Incident
					Cache cache = dataCache.get(Thread.currentThread().getName());
					logger.info("put cachec data for thread: {}",Thread.currentThread().getName());
					cache.setMetricData(cacheData);
					dataCache.put(Thread.currentThread().getName(), cache);
				}

			} catch (Exception e) {
				// Failures in separation or merging are only logged; the method returns normally.
				logger.debug("exception in makeCache: {}",e.toString());
				e.printStackTrace();
			}
		}

	public static void makeCache(GrpGraphName metricsMap, String Vector, String startTime, String endTime, String TestRun, String Ip
			,boolean debugMode,ConcurrentHashMap<String,String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String,MachineConfig> machineConfigMap, Proxy proxy) {
		// Same create-if-absent step as above; a parse failure only prints the stack trace and
		// leaves no Cache for the thread.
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
		String starttime = TimeMorpher.millisToDate(cacheObj.getBoundStartTime(), Constants.INPUTFORMAT);
		String endtime = TimeMorpher.millisToDate(cacheObj.getBoundEndTime(), Constants.INPUTFORMAT);

		// Outside debug mode a machine configured for this IP supplies the test run in place of
		// the one passed in.
		if(!debugMode && machineConfigMap.containsKey(Ip)) {
   
			TestRun = machineConfigMap.get(Ip).getNdTestrun();
		}
		
		// Runs after the test-run lookup, so in debug mode the mapped test run wins. The fetch then
		// goes to dcIp, while the cache keys below keep the requested Ip that the lookups use.
		String fetchIp = Ip;
		if(debugMode && dcIpmapDebugmode.containsKey(Ip)) {
			TestRun = dcIpmapDebugmode.get(Ip);
			fetchIp = dcIp;
		}
		
		
		DataFetch dataFetchobj;
		if(usefetchApi) {
			dataFetchobj =  new Fetchapi(starttime, endtime, Vector, fetchIp, TestRun, metricsMap, proxy);
		}else {
			dataFetchobj =  new CheckgraphApi(starttime, endtime, Vector, fetchIp, TestRun, metricsMap, proxy);
		}
			dataFetchobj.fetchData();

		// The raw fetched samples are merged as they are, with no 12-sample trimming and no graph
		// values recorded.
		HashMap<String, HashMap<String, ArrayList<SampleData>>> dataset = dataFetchobj.getSampleData();

		HashMap<String, HashMap<String, ArrayList<SampleData>>> cacheData = new HashMap<>();
		if (dataCache.containsKey(Thread.currentThread().getName())) {
			cacheData = dataCache.get(Thread.currentThread().getName()).getMetricData();
		}


		// Cached entries are keyed by metric name plus IP; merge new vectors into an existing entry
		for (Map.Entry<String, HashMap<String, ArrayList<SampleData>>> kvp : dataset.entrySet()) {
			// Metrics with no vectors are skipped so no empty entry is stored.
			if (!kvp.getValue().isEmpty()) {
				if (cacheData.containsKey(kvp.getKey()+Ip)) {
					HashMap<String, ArrayList<SampleData>> vectorData = cacheData.get(kvp.getKey()+Ip);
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

	public static void makeCache(GrpGraphName metricsMap, String Vector, String startTime, String endTime,
			String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

		// Creates the thread's Cache from the given times only when none exists, as in the other
		// overloads.
		if (!dataCache.containsKey(Thread.currentThread().getName())) 
		{

			long boundStartTime, boundEndTime;
			try {

				boundStartTime = TimeMorpher.dateToMillis(startTime, Constants.INPUTFORMAT);
				boundEndTime = TimeMorpher.dateToMillis(endTime, Constants.INPUTFORMAT);

				dataCache.put(Thread.currentThread().getName(), new Cache(
						new HashMap<String, HashMap<String, ArrayList<SampleData>>>(), System.currentTimeMillis(),
						boundStartTime, boundEndTime));

			}

			catch (Exception e) {

				e.printStackTrace();

			}
		}
		String starttime;
		String endtime;
		DataFetch dataFetchobj;
		Cache cacheObj = dataCache.get(Thread.currentThread().getName());
		 
		starttime = TimeMorpher.millisToDate(cacheObj.getBoundStartTime(), Constants.INPUTFORMAT);
		endtime = TimeMorpher.millisToDate(cacheObj.getBoundEndTime(), Constants.INPUTFORMAT);

		// Unlike the first overload this neither widens short windows nor trims samples, and
		// CheckgraphApi gets no hierarchy component; exceptions from the fetch reach the caller.
		if (usefetchApi)
			dataFetchobj = new Fetchapi(starttime, endtime, Vector, Ip, TestRun, metricsMap,  proxy);
		else
			dataFetchobj = new CheckgraphApi(starttime, endtime, Vector, Ip, TestRun, metricsMap, proxy, alertInterface, null);


		dataFetchobj.fetchData();

		// Nothing is stored when the fetch returns no metrics.
		if (!dataFetchobj.getSampleData().isEmpty()) {

			HashMap<String, HashMap<String, ArrayList<SampleData>>> dataset = dataFetchobj.getSampleData();
			HashMap<String, HashMap<String, ArrayList<SampleData>>> cacheData = new HashMap<>();

			if (dataCache.containsKey(Thread.currentThread().getName()))
				cacheData = dataCache.get(Thread.currentThread().getName()).getMetricData();

			for (@SuppressWarnings("rawtypes")
			Map.Entry kvp : dataset.entrySet()) {

				if (!((HashMap<String, ArrayList<SampleData>>) kvp.getValue()).isEmpty()) {

					// cached entries are keyed by metric name plus IP; merge into an existing one
					if (cacheData.containsKey((String) kvp.getKey() + Ip)) {

						HashMap<String, ArrayList<SampleData>> vectorData = cacheData.get((String) kvp.getKey() + Ip);
						vectorData.putAll(((HashMap<String, ArrayList<SampleData>>) kvp.getValue()));
						cacheData.put((String) kvp.getKey() + Ip, vectorData);

					} else
						cacheData.put((String) kvp.getKey() + Ip, ((HashMap<String, ArrayList<SampleData>>) kvp.getValue()));
				}
			}

			Cache cache = dataCache.get(Thread.currentThread().getName());
			cache.setMetricData(cacheData);
			dataCache.put(Thread.currentThread().getName(), cache);

		}

	}

		/**
		 * Returns all Data for a Metric thats causing alert
		 */

		public static HashMap<String, ArrayList<SampleData>> getmetricDataAlert(String metName, String id, String vector, String startTime, String endTime, String testRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface)
				throws AiopsException {
		// Fetches directly over the given start and end times without touching the cache, and
		// returns the vector map under metName, or null when nothing was fetched or metName is not
		// a fetched key.
		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, id);
		DataFetch dataFetchobj;
		if (usefetchApi)
		{
			dataFetchobj = new Fetchapi(startTime, endTime, vector, Ip, testRun,metricsMap, proxy);
		} else {
			
			dataFetchobj = new CheckgraphApi(startTime, endTime, vector, Ip, testRun, metricsMap, proxy, alertInterface, null);
		}
		// This log runs before fetchData, so it shows the sample data as it stands before the
		// fetch.
		logger.trace("GET METRIC DATA ALERT: {} are {}", metricsMap, dataFetchobj.getSampleData());
		
		dataFetchobj.fetchData();
		HashMap<String, ArrayList<SampleData>> vectordata = null;
		if (!dataFetchobj.getSampleData().isEmpty())
			vectordata = dataFetchobj.getSampleData().get(metName);
		return vectordata;

	}

	public static HashMap<String, ArrayList<SampleData>> getmetricDataAlert(String metName, String id, String vector, String startTime,
			String endTime, String testRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode,
			boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy) {
		
		// Cache-free fetch with the same test-run overrides as the matching makeCache overload,
		// except that here Ip itself is replaced by dcIp in debug mode, so the fetch goes to dcIp.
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

		// Returns null when metName is not among the fetched keys.
		HashMap<String, ArrayList<SampleData>> vectordata = dataFetchobj.getSampleData().get(metName);

		return vectordata;
	}
		
		/**
		 * Method will separate the 12 samples from 30 samples and will also fill gvs for affected Node
		 */
		
		public static HashMap<String, HashMap<String, ArrayList<SampleData>>> dataSeparation(DataFetch dataFetchobj, GrpGraphName metricsMap, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) 
		{
			// For each metric and vector in the fetched data, keeps the last 12 of at most the
			// first 30 samples for caching, and stores the first 30 graph values in
			// grpGrphIdVecGraphVal under "group:graph#vector". The map passed in is filled in
			// place, and an entry with the same key is overwritten.
			logger.debug("Going to Separate 12 samples from 30 samples for affected Node: {}", affectedNode);

			HashMap<String, HashMap<String, ArrayList<SampleData>>> datasetOftwelveSmp = new HashMap<>();
			try {
				HashMap<String, HashMap<String, ArrayList<SampleData>>> dataSetOfThirtySmp = dataFetchobj.getSampleData();
				
				Iterator<Map.Entry<String, HashMap<String, ArrayList<SampleData>>>> incVectorSampleDataSet = dataSetOfThirtySmp.entrySet().iterator();
				//iterater on incident Vector samples
				while(incVectorSampleDataSet.hasNext()) {

					logger.info("Going to separate sample data graph values for each incident.");

					Map.Entry<String, HashMap<String, ArrayList<SampleData>>> incVectorSampleData = incVectorSampleDataSet.next();

					//setting vector samples map for last 12
					HashMap<String, ArrayList<SampleData>> vectorWith12SampleData = new HashMap<>();

					Iterator<Map.Entry<String, ArrayList<SampleData>>> vectorSampleDataSet = incVectorSampleData.getValue().entrySet().iterator();
					//iterating on vector map of samples
					while(vectorSampleDataSet.hasNext()) 
					{

						logger.info("Going to separate sample data graph values for each vector.");

						Map.Entry<String, ArrayList<SampleData>> vectorSampleData = vectorSampleDataSet.next();

						String vector = vectorSampleData.getKey();
						ArrayList<SampleData> sampleData = vectorSampleData.getValue();

						int startIndex, sampleDataSize;
						if(sampleData.size() != 30){
							logger.debug("Samples are either less than or greater than 30. Hence setting no. of samples as at most 30.");
							sampleDataSize = Math.min(sampleData.size(), 30);
						} else
							sampleDataSize = sampleData.size();

						// Only the first 30 samples count. Examples: 30 samples give indexes 18 to
						// 29; 40 samples also give 18 to 29, so samples from index 30 on are
						// dropped; 5 samples give start 0 and all 5 are kept.
						startIndex = Math.max(sampleDataSize - 12, 0);
						// Copying the sublist keeps the cached list apart from the fetched list.
						ArrayList<SampleData> last12SampleData = new ArrayList<>(sampleData.subList(startIndex, sampleDataSize));
						
						vectorWith12SampleData.put(vector, last12SampleData);
						// Graph values come from the same first 30 samples, in order.
						List<Double> graphValues = sampleData.stream()
    										.limit(30)
											.map(SampleData::getGraphVal)
											.collect(Collectors.toList());
						
						String grpGraphName = null, grpName = null, graphName = null;
						// grpGraphName ends as the value of the last entry iterated, so with one
						// metric in metricsMap it is that metric's name.
						for (Map.Entry<String, String> metIds : metricsMap.grpGraphMap.entrySet()) {
							grpGraphName = metIds.getValue();
						}
						
						grpName = CommonUtility.splitGrpGraphVector(grpGraphName, 0, 0);
						graphName = CommonUtility.splitGrpGraphVector(grpGraphName, 1, 0);
						
						logger.debug("Separating graph value data for node. {}:{}#{}@{} | GRAPH VAL: {} |\n",grpName,
								graphName,vectorSampleData.getKey(),affectedNode, graphValues);
						if(grpGrphIdVecGraphVal.isEmpty()) {
							grpGrphIdVecGraphVal.put(grpName + ":" + graphName + "#" + vectorSampleData.getKey(),
									new NodeGraphVal(graphValues));
						} else 
							grpGrphIdVecGraphVal.put(grpName + ":" + graphName + "#" + vectorSampleData.getKey(),
									new NodeGraphVal(graphValues));
					}

					//datasetOftwelveSmp{key, {vector,{last 12 sample data list}}}
					datasetOftwelveSmp.put(incVectorSampleData.getKey(), vectorWith12SampleData);
					logger.debug("Separated data of twelve samples. datasetOftwelveSmp: {}" + datasetOftwelveSmp);
				}

			}
			catch(Exception e) {
				// An exception stops the whole separation; the map returned then holds only the
				// metrics finished before it.
				logger.error("Error occur while separating 12 samples from 30 sample data. {}",e.getMessage());
			}

			return datasetOftwelveSmp;

		}

		/**
		 * If user configured duration in alert is less then 30 min then we will set start time accordingly
		 */
		public static String getUpdatedStartTime(String starttime, String endtime) {

			// Moves the start so the window spans at least 30 minutes (1800000 ms) ending at
			// endtime, and returns starttime unchanged for longer windows. Example: start 10:00
			// and end 10:10 give a duration of 600000 ms, so the new start is 10:00 minus 30
			// minutes plus 10 minutes, which is 09:40. An end before the start also gives end
			// minus 30 minutes. A parse error is logged and null is returned.
			String updatedStarttime = null;
			try {
				// The start in milliseconds is kept as a string and read back with Long.valueOf
				// below.
				updatedStarttime = String.valueOf(TimeMorpher.dateToMillis(starttime, Constants.INPUTFORMAT));
				long duration = TimeMorpher.dateToMillis(endtime, Constants.INPUTFORMAT) - TimeMorpher.dateToMillis(starttime, Constants.INPUTFORMAT);

				if (duration < (30 * 60 * 1000)) {
					updatedStarttime = TimeMorpher
							.millisToDate((Long.valueOf(updatedStarttime) - ((30 * 60 * 1000)) + duration), Constants.INPUTFORMAT);
				} else
					updatedStarttime = starttime;
			} catch (ParseException e) {
				logger.error("Parse Exception while setting start time. {}", e.toString());
			} catch (Exception e) {
				logger.error("Error while setting start time. {}", e.toString());
			}
			return updatedStarttime;
		}

}
