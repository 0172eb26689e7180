package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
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

//    Map of String groupId and GroupDescriptionCtx as value
  private static ConcurrentHashMap<String, GroupDescriptionCtx> hierarchicalComponent = new ConcurrentHashMap<>();
  /**
   * This is static, so it is shared by all instances together with the map.
   */
  private static long lastModifiedTime = 0;

  public static ConcurrentHashMap<String, GroupDescriptionCtx> getHierarchicalComponent() {
    return hierarchicalComponent;
  }

  /**
   * Return the Hierarchical component level of the given group. The group data is fetched from the server when the
   * cache was never filled or is older than 10 mins; a group missing from a fresh cache is reported as blank, but a
   * derived one (id 1000000 or above), which a plain group's fetch leaves out, is fetched.
   * 
   * @param GroupId
   * @param groupTestId
   * @param Ip
   * @param proxy
   * @throws AiopsException if the Hierarchical component is blank
   */
  public String getHierarchialComponentLevel(String GroupId, int groupTestId, String Ip, Proxy proxy)
      throws AiopsException {
    String hComp = "";
    logger.trace("Current Time: {}, lastModifiedTime: {}", System.currentTimeMillis(), lastModifiedTime);

    // The 10-minute (600000 ms) freshness applies to the whole map, not to each group. Because
    // lastModifiedTime starts at 0, the first call always goes to the else branch and fetches.
    if (hierarchicalComponent.containsKey(GroupId) && System.currentTimeMillis() - lastModifiedTime <= 600000) {
      hComp = hierarchicalComponent.get(GroupId).getHierarchicalComponent();
    } else if (System.currentTimeMillis() - lastModifiedTime > 0
        && System.currentTimeMillis() - lastModifiedTime <= 600000 && Integer.parseInt(GroupId) < 1000000) {

      // A plain group missing from a map fetched less than 10 minutes ago is not refetched (a
      // derived one is, as a plain group's fetch leaves them out). hComp is still blank here, so
      // this always throws.
      if (hComp.isEmpty()) {
        logger.error("Hierarchical Component is blank for group: {}", GroupId);
        throw new AiopsException("Hierarchical Component is blank");
      }
    } else {
      grpCallResponse(GroupId, groupTestId, Ip, proxy);
      hComp = hierarchicalComponent.containsKey(GroupId) ? hierarchicalComponent.get(GroupId).getHierarchicalComponent() : "";
      if (hComp.isEmpty()) {
        logger.error("Hierarchical Component is blank for group: {}", GroupId);
        throw new AiopsException("Hierarchical Component is blank");
      }
    }
    return hComp;
  }
  
  /**
   * Converting string response into object and parsing it to map of groupid as string and GroupDescriptionCtx as value
   * @param json
   */
  private Map<String, GroupDescriptionCtx> hcomLevelParser(String json)
  {
    try {
      
      Gson gson = new Gson();
      GroupResponseDTO groupResponseDTO = gson.fromJson(json, GroupResponseDTO.class);
      for (GroupDescriptionCtx desc : groupResponseDTO.getGroup()) {
        String groupid = String.valueOf(desc.getMgId());
        // Entries are keyed by mgId as text and only ever added or replaced, never removed.
        hierarchicalComponent.put(groupid, desc);
      }
    }
    catch (Exception e)
    {
      // Entries put before a parse failure stay in the map, but the cache no longer counts as fresh.
      lastModifiedTime = 0;
      logger.error("{}", e.getMessage());
    }
    // This returns the same static map, so the assignments in grpCallResponse keep the same
    // instance.
    return hierarchicalComponent;
  }
  

  /**
   * Creating body with groupTestId.
   * @param groupTestId
   */
  private String createGroupRequestBody(int groupTestId) {
    String reBody = Constants.grouprequestconf;
    Gson gson = new Gson();
    // The request starts from the configured template, and only tr is overwritten with the test
    // id.
    GroupRequestDTO gDto = gson.fromJson(reBody, GroupRequestDTO.class);
    gDto.setTr(groupTestId);
    return jsonify(gDto);

  }
  /**
   * Converting GroupRequestDTO Object into json.
   * @param request GroupRequestDTO
   */
  private String jsonify(GroupRequestDTO request) {
    Gson gson = new Gson();
    String json = "";
    try {
      json = gson.toJson(request, GroupRequestDTO.class);
    } catch (Exception e) {
      logger.error("Error occur in jsonify GroupRequestDTO: {}", e.getMessage());
    }

    return json;
  }
  
  /**
   * This function return total vector
   * 
   * @param hComp        It contains hierarchical component to find the total number of component
   * @param vector       It contains total merge subject
   */
  public static String getHierarchicalWiseConversionVector(String hComp, String vector) {
    String actualVector = "";
    String totalvector = "";
    int beforestarlen = 0;
    int afterstartlen = 0;

    try {
      if (vector.equals("") == false && hComp.equals("") == false) {
        // Worked example: hComp "Tier>Server>Instance>Page" (4 levels) and vector "T1>.*>P1"
        // become "T1>*>P1". That gives 1 level before the star and 1 after, so 2 stars are added,
        // giving "T1>*>*>P1".
        int hcLength = hComp.split(">").length;
        // A ".*." between dot-separated parts collapses to a single "*", so "a.*.b" becomes "a*b".
        if (vector.contains(".*") && vector.contains(".*.")) {
          vector = vector.replace(".*.", "*");
        } else {
          vector = vector.replace(".*", "*");
        }
        String[] sp = vector.split("\\*");
        String afterstarCharcter = "";
        if (sp.length > 1) {
          afterstarCharcter = sp[sp.length - 1];
          // split drops trailing empty strings, so "T1>" counts as 1 level, not 2, and an empty
          // prefix counts as none.
          beforestarlen = sp[0].isEmpty() ? 0 : sp[0].split(">").length;
          if (afterstarCharcter.startsWith(">")) {
            afterstarCharcter = afterstarCharcter.substring(1);
          }
          afterstartlen = afterstarCharcter.split(">").length;
        } else {
          beforestarlen = sp[0].split(">").length;
        }
        if (beforestarlen + afterstartlen != hcLength) {
          int addstar = hcLength - (beforestarlen + afterstartlen);
          for (int g = 0; g < addstar; g++) {
            if (g == 0) {
              if (sp[0].lastIndexOf(">") == sp[0].length() - 1) { // if it end with ">"
                actualVector = sp[0] + "*";
              }
              else
                actualVector = sp[0] + ">*";
            } else
              actualVector = actualVector + ">*";
          }
          // With nothing after the star, the result is the prefix followed by the added stars
          // only.
          if (afterstartlen != 0)
            totalvector = actualVector + ">" + afterstarCharcter;
          else
            totalvector = actualVector;
        } else
          totalvector = vector.replace("*", "");
      }
    }catch (Exception e) {
      logger.error("Error occur in getting conversion vector : {}", e.getMessage());
    }
    return totalvector;
  }

  /**
   * It return list of SubjectTags.
   * SubjectTags contain the key value and mode(mode = 1 ---> subject value needed as it is..... mode = 2 ---> all subject values)
   * @param hComp                   It a hierarchical component to find the length
   * @param convertedvectorpattern  It contains after conversion of total vector to new vector with "*"
   */
  public List<SubjectTags> getSubjectWiseTags(String hComp, String convertedvectorpattern) {
    List<SubjectTags> tagsList = new ArrayList<>();
    try {
      String[] hComps = hComp.split(">");
      String[] convVector = convertedvectorpattern.split(">");
      short mode = 1;
      short allmode = 2;
      // If the level counts differ, an empty list is returned. A "*" segment gets mode 2 and any
      // other segment mode 1.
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

  /**
   * This function return object of MAttribute And It will call another function to get group On Hierarchical Based
   * 
   * @param GroupId
   * @param groupTestId
   * @param Ip
   * @param proxy
   */
  public List<MAttrCtx> getGroupMAttribute(String GroupId, int groupTestId, String Ip, Proxy proxy) {
    List<MAttrCtx> groupMAttr = new ArrayList<>();
    logger.trace("Current Time: {}, lastModifiedTime: {}", System.currentTimeMillis(), lastModifiedTime);

    if (hierarchicalComponent.containsKey(GroupId) && System.currentTimeMillis() - lastModifiedTime <= 600000) {
      groupMAttr = hierarchicalComponent.get(GroupId).getmAttr();
    } else if (System.currentTimeMillis() - lastModifiedTime > 0
        && System.currentTimeMillis() - lastModifiedTime <= 600000 && Integer.parseInt(GroupId) < 1000000) {

      // Unlike the hierarchical-component lookup, a plain group missing from a fresh map only logs
      // and returns an empty list.
      if (groupMAttr.isEmpty()) {
        logger.error("MAttribute is blank for for group: {}", GroupId);
      }
    } else {
      grpCallResponse(GroupId, groupTestId, Ip, proxy);
      groupMAttr = hierarchicalComponent.containsKey(GroupId) ? hierarchicalComponent.get(GroupId).getmAttr() : groupMAttr;
      if (groupMAttr.isEmpty()) {
        logger.error("MAttribute is blank for for group: {}", GroupId);
      }
    }
    return groupMAttr;
  }

  /**
   * This function call the groupcall API And it will fill hierarchical component values on ConcurrentHashMap.
   * 
   * @param GroupId
   * @param groupTestId
   * @param Ip
   * @param proxy
   */
  public void grpCallResponse(String GroupId, int groupTestId, String Ip, Proxy proxy) {
    String groupcallrequestBody = createGroupRequestBody(groupTestId);
    String ip = "";
    String url = "";
    // Only the part before the first '#' is put into the URL's <IP> placeholder.
    if (Ip.contains("#")) {
      int hashIndex = Ip.indexOf('#');
      ip = hashIndex != -1 ? Ip.substring(0, hashIndex) : Ip;
      url = Constants.groupcallAPI.replace("<IP>", ip);
    } else {
      url = Constants.groupcallAPI.replace("<IP>", Ip);
    }
  
    logger.debug("API URL Grpcallrequest: {}\nAPI Request Grpcallrequest: {}", url, groupcallrequestBody);
    String json = OkhttpConnections.sendPostRequest(url, groupcallrequestBody, Constants.connectionTimeoutinmillis,
        Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
    
    logger.debug("API Response Grpcallrequest: {}", json);
    
    // The time is stamped before parsing; a response that fails to parse clears it again, so the
    // next call fetches anew.
    lastModifiedTime = System.currentTimeMillis();
    logger.info("lastModifiedTime: {}", lastModifiedTime);
    hierarchicalComponent = (ConcurrentHashMap<String, GroupDescriptionCtx>) hcomLevelParser(json);
    // Group ids at or above 1000000 get a second request whose opType is switched from 4 to 16.
    // Its groups are added to the same map. A non-numeric GroupId throws NumberFormatException
    // here, after the first response has already been cached.
    if(Integer.parseInt(GroupId) >= 1000000) { 
      // This only matches because Gson writes compact JSON with no space after the colon. If the
      // template's opType is not 4, the body is sent unchanged.
      groupcallrequestBody = groupcallrequestBody.replace("\"opType\":4", "\"opType\":16");
      logger.debug("API URL Grpcallrequest for Derived Metric: {}\nAPI Request Grpcallrequest for Derived Metric: {}", url, groupcallrequestBody);
      json = OkhttpConnections.sendPostRequest(url, groupcallrequestBody, Constants.connectionTimeoutinmillis,
          Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
      
      logger.debug("API Response Grpcallrequest for Derived Metric: {}", json);
      hierarchicalComponent = (ConcurrentHashMap<String, GroupDescriptionCtx>) hcomLevelParser(json);
    }
  }
}
