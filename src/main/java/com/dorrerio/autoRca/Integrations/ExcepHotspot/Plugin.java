/*
 * Gathers exception and hotspot statistics for an RCA node from the master server and caches the
 * results in the database by incident and tier. dumpExcpDetails reuses stored aggregate data or
 * builds a body with createRequestBody and PUTs it to the configured endpoint. It stores the
 * reply, then uses checkExceptionPresentornot to look for the node's exception under its
 * "tier>server" entry. When found and not yet stored, getIndividualExcepDetails fetches a
 * per-exception summary, fetchIntegrationpoint records its backend name in the shared static map,
 * and the summary is stored. dumpHotSpotDetails performs only the aggregate step, with useExcp
 * false.
 */
package com.dorrerio.autoRca.Integrations.ExcepHotspot;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.RcaNode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Plugin 
{
	/**
	 * Shared by all instances. Keys are the incident id, "@@" and the node key. Values are a
	 * backend name or "NA". deleteExceptionIntegrationpointCache removes entries by incident.
	 */
	public static ConcurrentHashMap<String,String> excpintegrationpointmap = new ConcurrentHashMap<>();
	private Constants constants;

	public Plugin() {
	}

	public Plugin(Constants constants) {
		this.constants = constants;
	}
	
	/**
	 * Returns whether the node's exception appears in the aggregate response. The exception is the
	 * last ">" segment of the vector. The result is false when fetching or storing the aggregate
	 * throws.
	 */
	public boolean dumpExcpDetails(RcaNode rcaNode, long startTime, long endTime,String ip,String testrun, String tier,String server,String incidentid) {

		boolean ispresent = false;
		String excpRequestJson = "";
		String responseJson = "";
		String []vecs = rcaNode.vector.split(">");
		String exceptionname = vecs[vecs.length - 1];
		// A result of 0 means no aggregate exception data is stored for this incident and tier, so
		// it is fetched. Otherwise the stored response is reused and no request is sent.
		int indb = ExecuteQuery.checkAggregateDataindb(incidentid,tier,true);
		Constants.rcaEngineLogger.info("rcaNode :-- " + rcaNode.getKey() + " data is already present in DB ");
		if(indb  == 0)
		{
			excpRequestJson = createRequestBody(startTime, endTime, ip,tier, server, true,testrun);
			try {
			    // The <IP> placeholder becomes the master's name and Tomcat port, and the scheme
			    // comes from the protocol setting.
			    String URL = constants.sysConfig.get("protocol") + "://" + constants.pluginconfig.get("getExceptionAndHotspotStats").replace("<IP>", Constants.masterConfig.get("masterName")+":"+Constants.masterConfig.get("masterTomcatPort"));
				responseJson = Connection.sendhttpPutrequest(URL, excpRequestJson,constants.systemProxy, Constants.connectionTimeoutinmillis);
				// The raw response is stored before it is checked, so later calls for the same
				// incident and tier read it from the database.
				ExecuteQuery.storeAggregateDataindb(incidentid, tier, server,responseJson, "", excpRequestJson, true);	
	    		Constants.rcaEngineLogger.info("aggregated exception data dumped in db");
				ispresent = checkExceptionPresentornot(responseJson, rcaNode.vector);
				Constants.rcaEngineLogger.info("incidentid :-- " + incidentid + " tier :--" + tier + " server :--" + server + " exception data stored in db");
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			responseJson = ExecuteQuery.fetchAggregateDetails(incidentid, tier, true);
			ispresent = checkExceptionPresentornot(responseJson, rcaNode.vector);			
		}
		if(ispresent)
		{
		   	 // The summary is fetched only once per incident, tier, server and exception name.
		   	 // When it is already stored, the integration-point map is not updated either.
		   	 int individualexceptionstatusindb = ExecuteQuery.checkindividualResponsefromDB(incidentid, tier, server, exceptionname, "", true);
		   	 if(individualexceptionstatusindb  == 0)
		   	 {
			   	 String individualresponse = getIndividualExcepDetails(responseJson, rcaNode.vector,testrun,ip,startTime,endTime);
			   	 fetchIntegrationpoint(individualresponse, rcaNode.vector,incidentid, rcaNode );
			   	 ExecuteQuery.storeDetailedDataindb(individualresponse, tier, server, exceptionname, "", incidentid, true);
		   	 }
		}
		else
		{
			// Absent exceptions are recorded as "NA", so the node still gets a map entry.
			String key = incidentid + "@@" + rcaNode.key;
			excpintegrationpointmap.put(key, "NA");
		}
		return ispresent;
	}
	
    /**
     * Reads backendname from the first element of the summary's exception_details array into the
     * shared map. An empty array records "NA", and a null or empty response leaves the map
     * untouched. Only the backendname read is inside the try.
     */
    private void fetchIntegrationpoint(String responseJson,String vector,String incidentid, RcaNode rcanode)
    {
    	String key = incidentid + "@@" + rcanode.key;
    	if(responseJson != null && !responseJson.isEmpty())
    	{
	       JsonParser jp = new JsonParser();
	       JsonObject jobj = jp.parse(responseJson).getAsJsonObject();
	       JsonArray jarr = jobj.get("exception_details").getAsJsonArray();
	       if(jarr.size() != 0)
	       {
		       try
		       {
			        String backendname = jarr.get(0).getAsJsonObject().get("backendname").getAsString();
			        excpintegrationpointmap.put(key, backendname);
		       }catch (Exception e) {
		    	  e.printStackTrace();
		       }
	       }
	       else
	       {
	    	   excpintegrationpointmap.put(key, "NA");
	       }
    	}
    }
	
	/**
	 * Takes the first entry listed for the exception under exception_details > "tier>server". Its
	 * class, throwing-class and throwing-method ids and the formatted times fill the summary URL
	 * template, which is then sent as a GET. Any failure is printed and "" is returned.
	 */
	public String getIndividualExcepDetails(String responseJson,String vector,String testrun, String ip, long starttime, long endtime)
	{
		String response = "";
		String []vecs = vector.split(">");
		String exceptionname = vecs[vecs.length - 1];
		String str_starttime = Cav.ML.Utility.TimeMorpher.millisToDate(starttime, "MM/dd/yy HH:mm:ss");
	    String str_endtime = Cav.ML.Utility.TimeMorpher.millisToDate(endtime, "MM/dd/yy HH:mm:ss");

		// With the vector "a>b>X", tiername is "a", servername is "b" and exceptionname is "X".
		// The vector needs at least two segments.
		String tiername = vecs[0];
		String servername = vecs[1];
		try
		{
			 JsonParser jsonParser = new JsonParser();
		     JsonObject jobj = jsonParser.parse(responseJson).getAsJsonObject();
		     JsonObject expobj = jobj.get("exception_details").getAsJsonObject();
		     String tierserverkey = vecs[0] + ">" +vecs[1];
		     JsonObject vectorobj = expobj.get(tierserverkey).getAsJsonObject();
			  JsonArray jarr = vectorobj.get(exceptionname).getAsJsonArray();
			  String expid = jarr.get(0).getAsJsonObject().get("exceptionclassid").getAsString();
			  String throwingclassid = jarr.get(0).getAsJsonObject().get("exceptionthrowingclassid").getAsString();
			  String throwingmethodid = jarr.get(0).getAsJsonObject().get("exceptionthrowingmethodid").getAsString();
		      String URL = constants.sysConfig.get("protocol") + "://" + constants.pluginconfig.get("getExceptionStatsSummary").replace("<IP>", Constants.masterConfig.get("masterName")+":"+Constants.masterConfig.get("masterTomcatPort")).replace("<TestRun>", testrun).replace("<machineIP>", ip).replace("<tiername>", tiername).replace("<servername>", servername).replace("<ExceptionName>", exceptionname).replace("<exceptionClassId>", expid).replace("<throwingMethodId>", throwingmethodid).replace("<throwingClassId>", throwingclassid).replace("<Starttime>", str_starttime).replace("<Endtime>", str_endtime);
		      response = OkhttpConnections.sendGetRequest(URL, Constants.connectionTimeoutinmillis, 0, 0,constants.systemProxy);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * A null or empty response gives false. Only the "tier>server" lookup is inside the try, so a
	 * missing entry there also gives false.
	 */
	public boolean checkExceptionPresentornot(String responseJson,String vector)
	{
		boolean present = false;
		if(responseJson != null && !responseJson.isEmpty())
		{
			JsonParser jsonParser = new JsonParser();
		    JsonObject jobj = jsonParser.parse(responseJson).getAsJsonObject();
		     JsonObject expobj = jobj.get("exception_details").getAsJsonObject();
		     String []vecs = vector.split(">");
		     String tierserverkey = vecs[0] + ">" +vecs[1];
		     try
		     {
			     JsonObject vectorobj = expobj.get(tierserverkey).getAsJsonObject();
			     present = vectorobj.has(vecs[vecs.length -1]);
		     } catch(Exception e)
		     {
		    	 e.printStackTrace();
		     }
		}
		return present;
	}

	/**
	 * Both times use MM/dd/yy HH:mm:ss. useExcp is true for the exception request and false for
	 * the hotspot request, and both go to the same endpoint.
	 */
	public String createRequestBody(long startTime, long endTime, String ip, String tier, String server, boolean useExcp, String testrun) 
	{
		JsonObject jsonObj = new JsonObject();

		jsonObj.addProperty("starttime", Cav.ML.Utility.TimeMorpher.millisToDate(startTime, "MM/dd/yy HH:mm:ss"));
		jsonObj.addProperty("endtime", Cav.ML.Utility.TimeMorpher.millisToDate(endTime, "MM/dd/yy HH:mm:ss"));
		jsonObj.addProperty("testrun", testrun);
		jsonObj.addProperty("tiername", tier);
		jsonObj.addProperty("servername", server);
		jsonObj.addProperty("machineip",ip);
		jsonObj.addProperty("useExcp", useExcp);

		return new Gson().toJson(jsonObj);
	}
	
	/**
	 * The exception check runs first, so a metric name containing both texts gives 1. A name
	 * containing neither gives 0.
	 */
	public int checkExorHotSpot(RcaNode node)
	{
		int metricType = 0;
		String metName = node.metName;
		if(metName.contains("ND Exception Stats"))
		{
			metricType = 1;
		}
		else if(metName.contains("Thread Hotspot Stats"))
		{
			metricType = 2;
		}
		return metricType;
	}
	
	/**
	 * Keys are matched by substring, so any key containing the derived id is removed. Removing
	 * during the loop is allowed because ConcurrentHashMap iterators are weakly consistent.
	 */
	public void deleteExceptionIntegrationpointCache(String incidentId)
	{
		String id = getIncidentId(incidentId);
		for(Map.Entry<String, String> entry : excpintegrationpointmap.entrySet())
		{
			if(entry.getKey().contains(id))
			{
				excpintegrationpointmap.remove(entry.getKey());
			}
		}
	}
	
	/**
	 * "S…" keeps the tier incident id, the text from the first "T" onward; for example, "S1T23"
	 * gives "T23". It throws if there is no "T". "I…" takes the part after the first "##" and throws if "##" is
	 * absent. Other ids are returned unchanged.
	 */
	public String getIncidentId(String incidentid)
	{
		String actualincidentid = "";
		if(incidentid.startsWith("S"))
		{
			 int ind = incidentid.indexOf("T");
			 actualincidentid = incidentid.substring(ind);
		}
		else if(incidentid.startsWith("I"))
		{
			actualincidentid = incidentid.split("##")[1];
		}
		else
		{
			actualincidentid = incidentid;
		}
		return actualincidentid;
	}
	
	/**
	 * Fetches and stores aggregate hotspot data only when none is stored for the incident and
	 * tier. It returns nothing, does not inspect the response, and only prints failures.
	 */
	public void dumpHotSpotDetails(RcaNode rcaNode, long startTime, long endTime,String ip,String testrun, String tier,String server,String incidentid) 
	{
		 String hotRequestJson = "";
		 String responseJson = "";
		String []vecs = rcaNode.vector.split(">");               
		 int indb = ExecuteQuery.checkAggregateDataindb(incidentid,tier,false);
		 Constants.rcaEngineLogger.info("hotspot data already present in db");
		 if(indb == 0 )
		 {
			hotRequestJson = createRequestBody(startTime, endTime, ip,tier, server, false,testrun);
			try {
				  String URL = constants.sysConfig.get("protocol") + "://" + constants.pluginconfig.get("getExceptionAndHotspotStats").replace("<IP>", Constants.masterConfig.get("masterName")+":"+Constants.masterConfig.get("masterTomcatPort"));
				responseJson = Connection.sendhttpPutrequest(URL,hotRequestJson,constants.systemProxy, Constants.connectionTimeoutinmillis);
				ExecuteQuery.storeAggregateDataindb(incidentid, tier, server, responseJson, "", hotRequestJson, false);
				Constants.rcaEngineLogger.info("incidentid :-- " + incidentid + " tier :--" + tier + " server :--" + server + " hotspot data stored in db");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		 }
	}
}
