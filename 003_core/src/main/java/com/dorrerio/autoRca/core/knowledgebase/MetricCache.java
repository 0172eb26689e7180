package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.VectorInstance;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-thread store of fetched metric samples. The current thread's name is the cache key and is
 * logged as the incident id, so threads with the same name share one cache.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MetricCache {

	private static final Logger logger = LogManager.getLogger(MetricCache.class);
	

	// Thread name maps to a Cache whose metric data is keyed by metric name plus IP, then by
	// vector name.
	public static ConcurrentHashMap<String, Cache> dataCache = new ConcurrentHashMap<String, Cache>();
	
	public MetricCache() {
	}

	 public static void init(long firstalertTime, long lastalertTime ) {
		 	
			// Skip settings are in minutes and may be fractional, so they are converted to
			// milliseconds. For example, 5 minutes is 300000 ms, and a first alert at T gives a
			// start bound of T - 300000.
			long backwardSkip =  (long) ((Constants.backwardSkipTimeInminutes * 60.0) * 1000);
			long boundStartTime = 0, boundEndTime = 0;
	       	boundStartTime = firstalertTime - backwardSkip;  
	       	boundEndTime =  lastalertTime + (long) ((Constants.forwardSkipTimeInminutes * 60.0) * 1000);
			
			// The window is fixed by the first call for a thread. Later calls with other alert
			// times leave the existing bounds as they are.
			if(!dataCache.containsKey(Thread.currentThread().getName())) {
				dataCache.put(Thread.currentThread().getName(), new Cache(
						new HashMap<String, HashMap<String, ArrayList<SampleData>>>(), System.currentTimeMillis(), boundStartTime, boundEndTime));
			}

			return;
		}

	// return data of specific vector
	public static ArrayList<SampleData> getData(String metName, String metId, String vector,
			String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {


		ArrayList<SampleData> data = new ArrayList<>();
		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");

		try {

			// This is a presence probe. A missing thread cache, metric key or vector throws, and
			// the catch fetches the whole tier. A vector that is present but has an empty list is
			// not fetched again.
			if (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector)
					.isEmpty()) {
				System.out.println("Key Found but empty rechecking data");
			}

		}

		catch (Exception e) {

			makeCache(metricsMap, vectorInstance.getTier() + ">.*", startTime,
					endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface);

		}
		// If the fetch did not supply the metric, the lookup throws and an empty list is returned.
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

	// return vectorlist of a specific group vector
	public static Set<String> getVectors(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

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

					vec = (String) vectorIterator.next();
					String vectorPattern = vec;
					vectorPattern = vectorPattern.replace("*", ".*");
					// The requested vector is the regex here, matched against the cached key after
					// its "*" becomes ".*".
					if (Pattern.matches(vector, vectorPattern)) {
						filteredData.put(vec, data.get(vec));

					}
				}

				// When nothing matches, this throws so the catch below fetches the tier and
				// matches again.
				if (filteredData.isEmpty()) {
						throw new Exception();
				}

				// The returned key set is a view of filteredData.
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
			// After a fetch, "*" is widened in the requested vector, the opposite of the first
			// pass.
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

	public static HashMap<String, ArrayList<SampleData>> getmetricData(String metName, String metId, String vector, String startTime, String endTime, String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, metId);
		VectorInstance vectorInstance = new VectorInstance(vector, ">");
		String ve = "";

		ve = vectorInstance.getTier() + ">" + ".*";

		try {

			// A missing or empty metric entry triggers a fetch of every vector in the tier.
			if (MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip) == null
					|| MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)
							.isEmpty()) {

				makeCache(metricsMap, ve, startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp, machineConfigMap, proxy, alertInterface);

			}

		}

		catch (Exception e) {

			makeCache(metricsMap, ve, startTime, endTime, TestRun, Ip, debugMode, dcIpmapDebugmode, usefetchApi, dcIp,machineConfigMap, proxy, alertInterface);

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
				
				// An "Overall" vector is cut to the part before its first ">", so its prefix
				// pattern matches every vector under it.
				if(vector.contains("Overall"))
					vector = vector.split(">")[0];
				
				// p is compiled before the "*" replacement below, so it uses the vector as given,
				// with ".*" appended.
				Pattern p = Pattern.compile(vector + ".*");

				HashMap<String, ArrayList<SampleData>> data = MetricCache.dataCache.get(Thread.currentThread()
						.getName()).getMetricData().get(metName + Ip);
				vector = vector.replaceAll("\\*", ".*");

				for (Iterator<String> vectorIterator = data.keySet().iterator(); vectorIterator.hasNext();) {

					vec = (String) vectorIterator.next();

					// Prefix filtering applies only when checkIPRCAVectorconfig is empty and the
					// thread name does not start with "GB". Otherwise every vector of the metric
					// is returned.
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
			// Failures are only logged, so the caller gets whatever was collected, possibly an
			// empty map.
			logger.info("Metric not found while getting metric data. MetName: {}, metId: {}, IncidentId: {}, vec: {}, Ip: {}", metName, metId, Thread.currentThread().getName(), vector, Ip);
		}
		return filteredData;
	}

	public static void makeCache(GrpGraphName metricsMap, String Vector, String startTime, String endTime,
			String TestRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

		// A cache made here takes its bounds from this call's times. When init already ran, its
		// bounds win.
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
		 
		// The fetch always uses the cache's bound window, not the startTime and endTime passed in.
		starttime = TimeMorpher.millisToDate(cacheObj.getBoundStartTime(), Constants.INPUTFORMAT);
		endtime = TimeMorpher.millisToDate(cacheObj.getBoundEndTime(), Constants.INPUTFORMAT);

		if (usefetchApi)
			dataFetchobj = new Fetchapi(starttime, endtime, Vector, Ip, TestRun, metricsMap,  proxy);
		else
			dataFetchobj = new CheckgraphApi(starttime, endtime, Vector, Ip, TestRun, metricsMap, proxy, alertInterface);


		dataFetchobj.fetchData();

		// An empty fetch leaves the cache unchanged, so the next lookup will fetch again.
		if (!dataFetchobj.getSampleData().isEmpty()) {

			HashMap<String, HashMap<String, ArrayList<SampleData>>> dataset = dataFetchobj.getSampleData();
			HashMap<String, HashMap<String, ArrayList<SampleData>>> cacheData = new HashMap<>();

			if (dataCache.containsKey(Thread.currentThread().getName()))
				cacheData = dataCache.get(Thread.currentThread().getName()).getMetricData();

			for (@SuppressWarnings("rawtypes")
			Map.Entry kvp : dataset.entrySet()) {

				// Metrics with no vectors are skipped. Entries stored here always hold at least
				// one vector.
				if (!((HashMap<String, ArrayList<SampleData>>) kvp.getValue()).isEmpty()) {

					// cached entries are keyed by metric name plus IP; merge into an existing one
					if (cacheData.containsKey((String) kvp.getKey() + Ip)) {

						HashMap<String, ArrayList<SampleData>> vectorData = cacheData.get((String) kvp.getKey() + Ip);
						// Vectors fetched again replace the cached lists of the same name, and
						// other vectors are kept.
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

	// Bypasses the cache entirely. It fetches only the given vector and time range, and nothing is
	// stored.
	public static HashMap<String, ArrayList<SampleData>> getmetricDataAlert(String metName, String id, String vector,
			String startTime, String endTime, String testRun, String Ip, boolean debugMode, ConcurrentHashMap<String, String> dcIpmapDebugmode, boolean usefetchApi, String dcIp, ConcurrentHashMap<String, MachineConfig> machineConfigMap, Proxy proxy, String alertInterface) throws AiopsException {

		GrpGraphName metricsMap = new GrpGraphName();
		metricsMap.addTomaps(metName, id);

		DataFetch dataFetchobj;

		if (usefetchApi)
			dataFetchobj = new Fetchapi(startTime, endTime, vector, Ip, testRun, metricsMap,  proxy);
		else
			dataFetchobj = new CheckgraphApi(startTime, endTime, vector, Ip, testRun, metricsMap, proxy, alertInterface);


		dataFetchobj.fetchData();
		HashMap<String, ArrayList<SampleData>> vectordata = null;

		if (!dataFetchobj.getSampleData().isEmpty()) {

			// Keyed by metric name alone, without the IP. Returns null when nothing was fetched or
			// the metric is absent.
			vectordata = (HashMap<String, ArrayList<SampleData>>) dataFetchobj.getSampleData().get(metName);

		}

		return vectordata;

	}

}
