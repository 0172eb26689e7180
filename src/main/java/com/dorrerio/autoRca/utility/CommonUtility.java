/*
 * Static helpers for root-cause analysis: JSON-to-object mapping that returns null on failure,
 * filling the shared name/id maps in Constants from the database, splitting group/graph/vector
 * names, a NaN/infinity sample check, and building a GTagsContext from the alert table's tag
 * string.
 */
package com.dorrerio.autoRca.utility;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import db.psql.ExecuteQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonUtility {

	private static final Logger logger = LogManager.getLogger(CommonUtility.class);
	
	private static String className = "CommonUtility";

	/**
	 * A new ObjectMapper is built on each call, and JSON properties the target class lacks are
	 * ignored; any exception is logged and null is returned, so callers must check for null.
	 */
	public static <T> T mapJsonToObj(String data, Class<T> valueType) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			return mapper.readValue(data, valueType);
		} catch (JsonParseException e) {
			logger.error("Json parse error-{}", e);
		} catch (JsonMappingException e) {
			logger.error("Json mapping error: {}", e);
		} catch (IOException e) {
			logger.error("IO error while parsing json-{}", e);
		} catch (Exception e) {
			logger.error("Exception while parsing json-{}", e);
		}
		return null;
	}
	
	/**
	 * Keys of the fetched map are ids and values are names, and both directions go into Constants.
	 * Entries are added or overwritten but never cleared, and if two ids share a name, the id
	 * iterated last wins in nameToid. On failure the error is logged and the maps may be only
	 * partly filled.
	 */
	public static synchronized void createGrpNameGraphIdCache() {

		try {
			HashMap<String, String> grpGraphNameId = ExecuteQuery.fetchGrpGraphNameId();
			for (String id : grpGraphNameId.keySet()) {
				Constants.nameToid.put(grpGraphNameId.get(id), id);
				Constants.idToname.put(id, grpGraphNameId.get(id));
			}
		} catch (Exception e) {
			logger.error("Error in caching Group Graph Name & Id: {}", e);
		}
	}
	
	/**
	 * Splits on ':' when the name has one, otherwise on '_', then on '#'; for example "g1:g2#v"
	 * with indexes 1 and 1 gives "g2#v" and then "v". An index past the parts throws.
	 */
	public static String splitGrpGraphVector(String name, int grpGraphIndex, int vectorIndex) {
		String result;
		if (name.contains(":")) {
			result = name.split(":")[grpGraphIndex].split("#")[vectorIndex];
		} else {
			result = name.split("_")[grpGraphIndex].split("#")[vectorIndex];
		}
		return result;
	}
   // check whether graph sample data is NaN or infinite
	public static boolean isEmptyORNaNSample(double graphData) {
		try {
			// A double differs from itself only when it is NaN.
			if (graphData != graphData || Double.isInfinite(graphData)) {
		          return true;
		      } else {
		          return false;
		      }
		} catch (Exception e) {
			logger.error("{} isEmptyORNaNSample. Exception on checking empty graph sample availability: {} {}",
		            	className, e.getMessage(), e);
		    e.printStackTrace();
		}
		return false;
	}
	
	//build GTagsContext from the alert table's gTags for the current thread
	public static GTagsContext getGTagsContext(String threadName) {
		GTagsContext gTagsContext = new GTagsContext();
		String gTags = ExecuteQuery.fetchGTagFromAlertTable(Thread.currentThread().getName());
		logger.trace("gTags: {}", gTags);
		
		// Tags are parsed only when the string holds at least one "key=value" entry. Each
		// comma-separated entry must be "key=value", or indexing [1] throws.
		if(gTags != null && gTags.contains("=")) {
			String[] gTagArray = gTags.split(",");
			
			List<GTag> tagList = new ArrayList<>();
			for(String gTag : gTagArray) {
				String[] gTagKeyVal = gTag.split("=");
				GTag tag = new GTag();
				tag.setKey(gTagKeyVal[0]);
				tag.setValue(gTagKeyVal[1]);
				// Every tag gets mode 1, and the whole list is added to the context as one
				// element; an entry such as "a=1=2" keeps only "1" as its value.
				tag.setMode(Short.parseShort("1"));
				tagList.add(tag);
			}
			gTagsContext.getgTag().add(tagList);
		}
		
		return gTagsContext;
	}
}
