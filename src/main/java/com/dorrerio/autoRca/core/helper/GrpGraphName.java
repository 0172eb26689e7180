/*
 * Converts between "groupId_graphId" ids and "GroupName:GraphName" names in both directions.
 * Lookups first check the shared static caches Constants.idToname and Constants.nameToid, and on a
 * miss they query the remote API through DataCollect. Results go into two instance maps, one keyed
 * by id and one keyed by name, and also into the static caches. The shorter name overloads split
 * an id string on "_" and pass the parts to the six-argument method.
 */
package com.dorrerio.autoRca.core.helper;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.DataCollect;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Proxy;
import java.util.concurrent.ConcurrentHashMap;

/**
 * converter class for converting grpName + graphName to 
 * grpId + graphId and back
 */
public class GrpGraphName {
    // map<grpid_graphid, grpName + graphName>
    public ConcurrentHashMap<String,String> grpGraphMap;
    
    // map<grpName + graphName, grpid_graphid>
    public ConcurrentHashMap<String,String> grpGraphToIdMap;

    public GrpGraphName() {
        grpGraphMap = new ConcurrentHashMap<>();
        grpGraphToIdMap = new ConcurrentHashMap<>();
    }

    /**
     * Function to run the API for getting group names and graph names
     *  It will first look up the name in Constants.idToname, if not found or invalid,
     *  it will fetch it through the API and cache it.
     * @param groupId
     * @param graphId
     * @param startTimeMillis
     * @param endTimeMillis
     * @param nodeIp
     * @param proxy
     * @return
     */
    public String getGrpGraphName(String groupId, String graphId, String startTimeMillis, String endTimeMillis, String nodeIp, Proxy proxy) {
        // A cached name is used only if checkStr accepts it; otherwise execution falls through to
        // the API call.
        if(Constants.idToname.containsKey(groupId+"_"+graphId))
        {
            if(Constants.idToname.get(groupId+"_"+graphId) !=null){    
            grpGraphToIdMap.put(Constants.idToname.get(groupId+"_"+graphId), groupId + "_" + graphId);
            grpGraphMap.put(groupId + "_" + graphId, Constants.idToname.get(groupId+"_"+graphId));
            String cachedName = grpGraphMap.get(groupId + "_" + graphId);
            if(!checkStr(cachedName)) return cachedName;
            }
        }
      
        String json;

        try {
            // The API response is expected to contain a "metricinfo" object, which
            // jsonParserGrpGraphName reads.
            json = DataCollect.runApi(groupId, graphId, startTimeMillis, endTimeMillis, nodeIp, Constants.GetGraphNameAPI,proxy);
            String grpGraphName = jsonParserGrpGraphName(json);

            String id = groupId + "_" + graphId;
            grpGraphMap.put(id, grpGraphName);

            // The first id stored for a name is kept, while grpGraphMap is always overwritten for
            // this id.
            if(!grpGraphToIdMap.containsKey(grpGraphName)) {
               grpGraphToIdMap.put(grpGraphName, id);
            }
            Constants.idToname.put(id,grpGraphName);
            Constants.nameToid.put(grpGraphName, id);
            return grpGraphName;
        } catch (Exception e) {
            // Any failure in the call or the parse returns "groupId:graphId" without caching it,
            // so a later call tries the API again.
            return groupId+":"+graphId;
        }
    }
    
    public static String getGrpGraphId(String grpGraphName, String nodeIp, Proxy proxy) {
        if(Constants.nameToid.get(grpGraphName) != null)
        {
        	String ID = Constants.nameToid.get(grpGraphName);
        	if(!checkStr(ID)) return ID;
        }
        
        // The name must contain ':'; without it, strs[1] throws ArrayIndexOutOfBoundsException,
        // which is not caught here.
        String[] strs = grpGraphName.split(":");
        String groupName = strs[0];
        String graphName = strs[1];
        String id = DataCollect.runGrpGraphNameToIdApi(groupName, graphName, nodeIp, Constants.GrpGraphNameToIdAPI,proxy);
        // The returned id is cached without a checkStr test.
        Constants.nameToid.put(grpGraphName,id);
        return id;
    }

    public String getGrpGraphName(String group_graph, String TimeMillis, String nodeIp, Proxy proxy) {
        // For example, "12_34" gives groupId "12" and graphId "34"; anything after a second "_" is
        // ignored.
        String strs[] = group_graph.split("_");
        // If format is not groupid_graphid, means id is in kpi format
        if(strs.length < 2) {
        	System.out.println(group_graph);
            return group_graph;
        }

        String groupId = strs[0];
        String graphId = strs[1];
        
        return getGrpGraphName(groupId, graphId, TimeMillis, TimeMillis, nodeIp,proxy);        
     }
    
    public String getGrpGraphName(String group_graph, String nodeIp, Proxy proxy) {
    	  String strs[] = group_graph.split("_");
        // The current time is used as both the start and end of the query window.
        String TimeMillis = String.valueOf(System.currentTimeMillis());
        String groupId = strs[0];
        String graphId = strs[1];
      return getGrpGraphName(groupId, graphId, TimeMillis, TimeMillis, nodeIp,proxy);        
     }

    /**
     * Parse metric info JSON and extract group name and graph name
     *
     * @param json
     * @return groupname+":"+graphname
     */
    private String jsonParserGrpGraphName(String json){
        JsonParser jp = new JsonParser();
        JsonElement jsonElement = jp.parse(json);
        JsonObject jsonObject = (JsonObject) jsonElement;
        JsonObject metricInfoJobj = jsonObject.getAsJsonObject("metricinfo");
        String GroupName = String.valueOf(metricInfoJobj.get("GroupName"));
        String GraphName = String.valueOf(metricInfoJobj.get("GraphName"));
        
        return GroupName.replace("\"","") + ":" + GraphName.replace("\"","") ;
    }
    
    /**
     * Overwrites both directions, without touching the static caches.
     */
    public void addTomaps(String metName, String metId)
    {
        grpGraphMap.put(metId, metName);
        grpGraphToIdMap.put(metName, metId);
    }
    
    /**
     * Returns true (invalid) for null or any value containing "null", "na" or "undefined",
     * ignoring case; for example "Disk:Name" returns true because "name" contains "na".
     */
    public static boolean checkStr(String Data)
    {
    	if(Data == null) return true;
    	String DataLowerCase = Data.toLowerCase();
    	if(DataLowerCase.contains("null") || DataLowerCase.contains("na") || DataLowerCase.contains("undefined")){
			 return true;
		 }
		 else return false;
    }
}
