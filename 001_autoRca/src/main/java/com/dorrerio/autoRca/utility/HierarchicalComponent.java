package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.group.GroupDescriptionCtx;
import com.dorrerio.tsdb.dto.group.GroupRequestDTO;
import com.dorrerio.tsdb.dto.group.GroupResponseDTO;
import com.google.gson.Gson;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches group descriptions by group id, refreshed from the group call API when the cache is older
 * than 10 minutes.
 */
public class HierarchicalComponent {

	private static final Logger logger = LogManager.getLogger(HierarchicalComponent.class);
	/**
	 * Static and shared by all instances. The parser writes into this same map, so entries from
	 * earlier fetches stay until overwritten.
	 */
	private static ConcurrentHashMap<String, GroupDescriptionCtx> hierarchicalComponent = new ConcurrentHashMap<>();
	private static long lastModifiedTime = 0;

	/**
	 * @return the hierarchicalComponent
	 */
	public static ConcurrentHashMap<String, GroupDescriptionCtx> getHierarchicalComponent() {
		return hierarchicalComponent;
	}

	public String getHierarchialComponentLevel(String GroupId, int testRun, String Ip, Proxy proxy)
			throws AiopsException {
		String hComp = "";

		logger.trace("Current Time: {}, lastModifiedTime: {}", System.currentTimeMillis(), lastModifiedTime);
		// A cache hit needs both the group id and a fetch within the last 600000 ms (10 minutes).
		if (hierarchicalComponent.containsKey(GroupId)
				&& (System.currentTimeMillis() - lastModifiedTime) <= 10 * 60 * 1000) {
			// If alert generated on same group then hierarchical component will be fetch from cache map
			hComp = hierarchicalComponent.get(GroupId).getHierarchicalComponent();
		} else if (((System.currentTimeMillis() - lastModifiedTime) > 0
				&& (System.currentTimeMillis() - lastModifiedTime) <= 10 * 60 * 1000)) {
			// Within the 10-minute window a missing group is not refetched. hComp is still empty
			// here, so this branch always throws.
			if (hComp.isEmpty()) {
				logger.error("Hierarchical Component is blank for for group: {}", GroupId);
				throw new AiopsException("Hierarchical Component is blank");
			}
		} else {
			// call group call API here
			String groupcallrequestBody = CreateGroupRequestBody(testRun);
			String url = Constants.groupcallAPI.replace("<IP>", Ip);

			String json = "";

			logger.debug("API URL Grpcallrequest: {}" + "\nAPI Request Grpcallrequest: {}", url,
					groupcallrequestBody);
			json = OkhttpConnections.sendPostRequest(url, groupcallrequestBody, Constants.connectionTimeoutinmillis,
					Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
			logger.debug("API Response Grpcallrequest: {}", json);
			// The timestamp is set before parsing, so a failed parse still starts a new 10-minute
			// window.
			lastModifiedTime = System.currentTimeMillis();

			logger.info("lastModifiedTime: {}", lastModifiedTime);

			// parse the response and assign it to concurrenthash map
			hierarchicalComponent = (ConcurrentHashMap<String, GroupDescriptionCtx>) hcomLevelParser(json);

			// Group ids of 1000000 and above are also requested with opType 16. The replace only
			// matches the exact text "opType":4 in the serialized body. A non-numeric GroupId
			// throws NumberFormatException.
			if (Integer.parseInt(GroupId) >= 1000000) {
				groupcallrequestBody = groupcallrequestBody.replace("\"opType\":4", "\"opType\":16");

				logger.debug(
						"API URL Grpcallrequest for Derived Metric: {}" + "\nAPI Request Grpcallrequest for Derived Metric: {}",
						url, groupcallrequestBody);
				json = OkhttpConnections.sendPostRequest(url, groupcallrequestBody, Constants.connectionTimeoutinmillis,
						Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
				logger.debug("API Response Grpcallrequest for Derived Metric: {}", json);
				hierarchicalComponent = (ConcurrentHashMap<String, GroupDescriptionCtx>) hcomLevelParser(json);
			}

			// Expects GroupId to be present in the fetched response.
			hComp = hierarchicalComponent.get(GroupId).getHierarchicalComponent();
			if (hComp.isEmpty()) {
				logger.error("Hierarchical Component is blank for for group: {}", GroupId);
				throw new AiopsException("Hierarchical Component is blank");
			}
		}
		return hComp;
	}

	/**
	 * Keys each description by its mgId as a string. On any parse error the map is returned
	 * unchanged.
	 */
	private Map<String, GroupDescriptionCtx> hcomLevelParser(String json) {
		try {
			Gson gson = new Gson();

			GroupResponseDTO groupResponseDTO = gson.fromJson(json.toString(), GroupResponseDTO.class);

			for (GroupDescriptionCtx desc : groupResponseDTO.getGroup()) {
				String groupid = String.valueOf(desc.getMgId());

				hierarchicalComponent.put(groupid, desc);
			}
		} catch (Exception e) {
			logger.error("{}", e.getMessage());
		}

		return hierarchicalComponent;
	}

	/**
	 * Builds the request from the grouprequestconf template with tr set to the test run.
	 */
	private String CreateGroupRequestBody(int testRun) {
		String requestBody = "";
		String reBody = Constants.grouprequestconf;

		Gson gson = new Gson();
		GroupRequestDTO gDto = gson.fromJson(reBody, GroupRequestDTO.class);

		gDto.setTr(testRun);

		requestBody = jsonify(gDto);
		return requestBody;

	}

	/**
	 * Returns "" if serialization fails.
	 */
	private String jsonify(GroupRequestDTO request) {
		Gson gson = new Gson();
		String json = "";
		try {
			json = gson.toJson(request, GroupRequestDTO.class);
			return json;
		} catch (Exception e) {
			logger.error("Error occur in jsonify GroupRequestDTO: {}", e.getMessage());
		}

		return json;
	}

	/**
	 * Pads the vector with '*' levels until its '>'-separated level count matches hComp. Example:
	 * hComp "Tier>Server>Instance" with vector "T1.*" gives "T1>*>*", and vector "T1>S1" gives
	 * "T1>S1>*". When the counts already match, stars are removed. Empty input returns "".
	 */
	public static String getHierarchicalWiseConversionVector(String hComp, String vector) {

		String actualVector = "";

		String totalvector = "";
		int beforestarlen = 0;
		String afterstarCharcter = "";
		int afterstartlen = 0;
		try {
			if (!vector.equals("") && !hComp.equals("")) {
				int hcLength = hComp.split(">").length;

				// ".*." is replaced first so that both surrounding dots collapse into one star.
				if (vector.contains(".*") && vector.contains(".*.")) {
					vector = vector.replace(".*.", "*");
				} else {
					vector = vector.replace(".*", "*");
				}
				// Trailing empty parts are dropped by split, so "T1*" gives just ["T1"].
				String[] sp = vector.split("\\*");
				int g;
				if (sp.length > 1) {
					afterstarCharcter = sp[sp.length - 1];
					beforestarlen = sp[0].split(">").length;
					if (afterstarCharcter.startsWith(">"))
						afterstarCharcter = afterstarCharcter.substring(1);

					afterstartlen = afterstarCharcter.split(">").length;
				} else {
					beforestarlen = sp[0].split(">").length;
				}

				if ((beforestarlen + afterstartlen) != hcLength) {
					int addstar = (hcLength - (beforestarlen + afterstartlen));

					for (g = 0; g < addstar; g++) {
						if (g == 0) {
							// Avoids a doubled '>' when the prefix already ends with one.
							if (sp[0].lastIndexOf(">") == sp[0].length() - 1)
								actualVector = sp[0] + "*";
							else
								actualVector = sp[0] + ">*";
						} else {
							actualVector = actualVector + ">*";
						}
					}

					if (afterstartlen != 0)
						totalvector = actualVector + ">" + afterstarCharcter;
					else
						totalvector = actualVector;
				} else {
					totalvector = vector.replace("*", "");
				}
			}

		} catch (Exception e) {
			logger.error("Error occur in getting conversion vector : {}", e.getMessage());
		}
		return totalvector;
	}

	/**
	 * Pairs each hierarchy level with the vector part at the same position. "*" gets mode 2 and
	 * anything else mode 1. Example: "Tier>Server" with "T1>*" gives (Tier,T1,1) and (Server,*,2).
	 * Differing level counts give an empty list.
	 */
	public List<SubjectTags> getSubjectWiseTags( String hComp, String convertedvectorpattern) {
		List<SubjectTags> tagsList = new ArrayList<>();
		try {
			String[] hComps = hComp.split(">");
			String[] convVector = convertedvectorpattern.split(">");
			short mode = 1;
			short allmode = 2;
			if (hComps.length == convVector.length) {
				for (int i = 0; i < hComps.length; i++) {
					SubjectTags st = new SubjectTags();
					st.setKey(hComps[i]);
					st.setValue(convVector[i]);
					if (convVector[i].equals("*"))
						st.setMode(allmode);
					else
						st.setMode(mode);
					tagsList.add(st);
				}
			}
		} catch (Exception e) {
			logger.error("Error occur in subjectWiseTags: {}", e.getMessage());
		}
		return tagsList;
	}
}
