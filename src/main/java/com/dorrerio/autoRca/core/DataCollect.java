/*
 * Fills placeholders in master-server GET API templates with the master's protocol, host and
 * Tomcat port from Constants.masterConfig plus caller values, then sends the request through
 * OkhttpConnections using the shared timeout for all three timeout arguments and the given proxy.
 * The raw response body is returned, or an empty string after the exception is logged. The
 * name-to-id path also parses the JSON reply into a "groupId_graphId" string.
 */
package com.dorrerio.autoRca.core;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.constants.Constants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;

public class DataCollect {

	/**
	 * Only the <IP> and <GroupGraphIdVal> placeholders are replaced here.
	 */
	private static String LoadData(String BackCorrAPI, String grpGraphId,Proxy proxy) {
		BackCorrAPI = BackCorrAPI.replace("<IP>",Constants.masterConfig.get("masterProtocol") + "://" + Constants.masterConfig.get("masterName") + ":" + Constants.masterConfig.get("masterTomcatPort"));
		BackCorrAPI = BackCorrAPI.replace("<GroupGraphIdVal>", grpGraphId);
		// Runs after substitution, so spaces inside caller values become %20 and double quotes in
		// them are dropped; no other characters are URL-encoded.
		BackCorrAPI = BackCorrAPI.replace(" ", "%20").replace("\"", "");
		// Stays empty when the request throws, so callers receive "" instead of an exception.
		String json = "";
		try {
			json = OkhttpConnections.sendGetRequest(BackCorrAPI, Constants.connectionTimeoutinmillis,Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis,proxy);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter px = new PrintWriter(sw);
			e.printStackTrace(px);
			// The logged message includes the full substituted URL, so the failing request can be
			// matched to its parameters.
			Utils.logEvents(sw.toString(), "Exception in BackCorrelationApi: " + BackCorrAPI);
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

	private static String LoadData(String GetGraphNameAPI,String startTime, String endTime, String groupId, String graphId, String nodeIp,Proxy proxy) {
		GetGraphNameAPI = GetGraphNameAPI.replace("<IP>",Constants.masterConfig.get("masterProtocol") + "://" + Constants.masterConfig.get("masterName") + ":" + Constants.masterConfig.get("masterTomcatPort"));
		GetGraphNameAPI = GetGraphNameAPI.replace("<groupIdvalue>", groupId);
		GetGraphNameAPI = GetGraphNameAPI.replace("<graphIdvalue>", graphId);
		GetGraphNameAPI = GetGraphNameAPI.replace("<NodeIp>", nodeIp);
		GetGraphNameAPI = GetGraphNameAPI.replace(" ", "%20").replace("\"", "");

		String json = "";
		try {
			json = OkhttpConnections.sendGetRequest(GetGraphNameAPI, Constants.connectionTimeoutinmillis,Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis,proxy);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter px = new PrintWriter(sw);
			e.printStackTrace(px);
			Utils.logEvents(sw.toString(), "Exception in GetGraphNameAPI: " + GetGraphNameAPI);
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
	 * The grpGraphId and template arguments are passed to LoadData in swapped order.
	 */
	public static String runApi(String grpGraphId, String BackCorrAPI,Proxy proxy) {
		return LoadData(BackCorrAPI, grpGraphId,proxy);
	}

	public static String runApi(String groupId, String graphId, String startTime, String endTime, String nodeIp,String GetGraphNameAPI, Proxy proxy) {
		return LoadData(GetGraphNameAPI, startTime, endTime, groupId,graphId, nodeIp,proxy);
	}

	/**
	 * If the request fails, the empty body makes the parser throw internally, and the method
	 * returns "".
	 */
	public static String runGrpGraphNameToIdApi(String groupName, String graphName, String nodeIp,String GrpGraphNameToIdAPI, Proxy proxy) {
		String jsonResponse = LoadGrpGraphIdData(GrpGraphNameToIdAPI, groupName,graphName, nodeIp,proxy);
		return grpGraphNameToIdParser(jsonResponse);
	}

	/**
	 * Parser for parsing json coming from grpGraphNameToId called api
	 */
	private static String grpGraphNameToIdParser(String jsonResponse) {
		// Any failure, such as a non-object reply or a missing "metricinfo", is caught and yields
		// "".
		try {
			JsonParser jp = new JsonParser();
			JsonElement jsonElement = jp.parse(jsonResponse);
			JsonObject jsonObject = (JsonObject) jsonElement;
			JsonObject metricInfoJobj = jsonObject.getAsJsonObject("metricinfo");
			// String.valueOf gives the JSON text of the element, with quotes for strings, and
			// "null" if the key is absent. For example,
			// {"metricinfo":{"GroupId":"12","GraphId":3}} yields "12_3", while a missing GraphId
			// yields "12_null".
			String GroupId = String.valueOf(metricInfoJobj.get("GroupId"));
			String GraphId = String.valueOf(metricInfoJobj.get("GraphId"));
			return GroupId.replace("\"", "") + "_" + GraphId.replace("\"", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
/**
 * Reads GroupId and GraphId from the top-level object instead of from a nested "metricinfo"
 * object. It produces the same "groupId_graphId" format and returns "" on failure.
 */
private static String grpGraphNameToIdParserv1(String jsonResponse) {
		
		try {
			
			JsonParser jp = new JsonParser();
			JsonElement jsonElement = jp.parse(jsonResponse);
			JsonObject jsonObject = (JsonObject) jsonElement;
			String groupId = String.valueOf(jsonObject.get("GroupId"));
			String graphId = String.valueOf(jsonObject.get("GraphId"));
			
			return groupId.replace("\"", "") + "_" + graphId.replace("\"", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String LoadGrpGraphIdData(String GrpGraphNameToIdAPI, String groupName, String graphName, String nodeIp,Proxy proxy) {
		// The group and graph names are inserted raw and only get the space and quote handling
		// applied further down.
		GrpGraphNameToIdAPI = GrpGraphNameToIdAPI.replace("<IP>",Constants.masterConfig.get("masterProtocol") + "://" + Constants.masterConfig.get("masterName") + ":" + Constants.masterConfig.get("masterTomcatPort"));
		GrpGraphNameToIdAPI = GrpGraphNameToIdAPI.replace("<GroupNameValue>", groupName);
		GrpGraphNameToIdAPI = GrpGraphNameToIdAPI.replace("<GraphNameValue>", graphName);
		GrpGraphNameToIdAPI = GrpGraphNameToIdAPI.replace("<NodeIp>", nodeIp);
		GrpGraphNameToIdAPI = GrpGraphNameToIdAPI.replace(" ", "%20").replace("\"", "");

		String json = "";
		try {
			json = OkhttpConnections.sendGetRequest(GrpGraphNameToIdAPI, Constants.connectionTimeoutinmillis,Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis,proxy);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter px = new PrintWriter(sw);
			e.printStackTrace(px);
			Utils.logEvents(sw.toString(), "Exception in GrpGraphNameToIdAPI: " + GrpGraphNameToIdAPI);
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
}
