/*
 * Holds per-server root-cause analysis state: a group-to-instances map, a time window, a root
 * node, and a cache of RcaNode objects keyed by metric name and vector. addToCheckGraphCache
 * builds a metric list from the alerts. It then asks MetricCache to fill a cache for the first
 * alert's server over the window widened by the skip constants. getRcaNode reuses cached nodes and
 * replaces one whenever an earlier sample arrives for its key. clearAll resets the state so one
 * instance can be reused.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.autoRca.utility.NodeGraphVal;
import com.dorrerio.autoRca.utility.RcaNode;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Referencer
{
  private static final Logger logger = LogManager.getLogger(Referencer.class);

  /**
   * In this class the map is only created, cleared and handed out by its getter.
   */
  protected ConcurrentHashMap<String, ArrayList<String>> groupToInstanceMapper;

  
  /**
   * Epoch milliseconds: the constructor leaves both at 0, while clearAll sets them to -1.
   */
  protected long startTime;
  protected long endTime;
  protected RcaNode root;


  /**
   * Keyed by "metName#vector", filled and replaced only through getRcaNode.
   */
  protected ConcurrentHashMap<String, RcaNode> rcaNodeMapper;

  protected String Tier;
  protected String Server;
  protected String ip;
  protected boolean anomalous;
  protected String TestRun;


  public Referencer()
  {
    groupToInstanceMapper = new ConcurrentHashMap<String, ArrayList<String>>();
    this.root = null;
    this.rcaNodeMapper = new ConcurrentHashMap<String, RcaNode>();
    this.anomalous = false;
  }
  

  /**
   * Tier, Server, ip and TestRun survive a reset and must be overwritten separately.
   */
  public void clearAll()
  {
    groupToInstanceMapper.clear();
    startTime = -1;
    endTime = -1;
    rcaNodeMapper.clear();
    root = null;
    anomalous = false;
  }
  /**
   * Reads Tier, Server and ip from alerts.get(0), so an empty list throws. That ip must also
   * contain "##", since index 1 of its split is passed on.
   */
  public void addToCheckGraphCache(ArrayList<Alert_Data> alerts, Constants inputValues,LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal,String affectedNode) throws AiopsException
  {
    GrpGraphName metricsList = getMetricList(alerts, inputValues.systemProxy);
    
    
    // The window is widened on both sides: if backwardSkipTimeInminutes were 5, the start passed
    // on would be startTime - 300000 ms.
    logger.trace("addToCheckGraphCache: startTime: {} | endtime: {}",TimeMorpher.millisToDate(startTime - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), TimeMorpher.millisToDate(endTime + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT));
    // "Tier>Server.*" selects every metric under that server
    MetricCache.makeCache(metricsList, alerts.get(0).Tier + ">" + alerts.get(0).Server+".*", TimeMorpher.millisToDate(startTime - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), TimeMorpher.millisToDate(endTime + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), alerts.get(0).getIp().split("##")[1], ip, Constants.debugMode,inputValues.dcIpmapDebugmode,inputValues.usefetchApi,inputValues.dcIp,Constants.machineConfigMap,inputValues.systemProxy,inputValues.alertInterface,grpGrphIdVecGraphVal,affectedNode,null);
  }
  
  
  private GrpGraphName getMetricList(ArrayList<Alert_Data> alerts, Proxy systemProxy) 
  {
    GrpGraphName grpGraphName = new GrpGraphName();

    for (Alert_Data alert : alerts)
    {
      Constants.idToname.get(alert.getId());
    }
    return grpGraphName;
  }

  /**
   * Stores the vector of rcaNode under its group (the part of the metric name before ':').
   * Returns false if the group already has a vector stored.
   */
  public boolean setGrpToInstance(HashMap<String,String> groupToInstanceMap, RcaNode rcaNode)
  {
    // A name such as "cpu:util" gives group "cpu"; a name with no ':' is its own group.
    String group = rcaNode.getMetName().split(":")[0];
    // With duplicates the first vector stored for a group wins, and later nodes of that group are
    // rejected until removegrpToInstance clears it.
    if (groupToInstanceMap.get(group) != null)
    {
      return false;
    }
    groupToInstanceMap.put(group, rcaNode.getVector());
    return true;
  }
  
  /**
   * Removes the entry for the group of rcaNode (the part of the metric name before ':').
   */
  public void removegrpToInstance(RcaNode rcaNode,HashMap<String,String> groupToInstanceMap)
  {
    String group = rcaNode.getMetName().split(":")[0];
    groupToInstanceMap.remove(group);
  }

  /**
   * Returns the node stored in referencer under the key "metName#vector", creating it if absent.
   * 
   * If the stored node is later than sampleData, it is replaced by a new node that keeps only
   * the causers not later than sampleData's timestamp.
   */
  public RcaNode getRcaNode(Referencer referencer,String id,String metName, String vector, SampleData sampleData)
  {
    // For metName "cpu:util" and vector "host1" the key is "cpu:util#host1".
    String key = metName + "#" + vector;
    if (referencer.rcaNodeMapper.get(key) == null)
    {
      // A freshly built node carries sampleData, so its timestamp equals the sample's and the
      // replacement branch below does not fire for it.
      referencer.rcaNodeMapper.put(key,new RcaNode(id,metName, vector, sampleData, key));
    }
    if (referencer.rcaNodeMapper.containsKey(key))
    {
      RcaNode prevNode = (referencer.rcaNodeMapper.get(key));
      // Only a strictly earlier sample replaces the node; an equal or later sample leaves the
      // stored node and its data untouched.
      if (prevNode.data.getTimeStampMillis() > sampleData.getTimeStampMillis())
      {
        ArrayList<RcaNode> keptCausers = new ArrayList<RcaNode>();
        for (RcaNode causer : prevNode.getCausers())
        {
          // Keeps causers at or before the new sample's timestamp. The hierarchical-component map
          // is keyed by the group id, the part of metId before "_".
          if (causer.data.getTimeStampMillis() <= sampleData.getTimeStampMillis())
          {
            logger.trace("Setting hcomp for MetId: {}, HCOMP: {}",causer.getMetId(),HierarchicalComponent.getHierarchicalComponent().get(causer.getMetId().split("_")[0]).getHierarchicalComponent());
            // The kept causer object is modified in place and shared between the old and new node.
            causer.sethComp(HierarchicalComponent.getHierarchicalComponent().get(causer.getMetId().split("_")[0]).getHierarchicalComponent());
            
            keptCausers.add(causer);
          }
        }
        RcaNode newRcaNode = new RcaNode(id,metName, vector, sampleData, key);
        newRcaNode.setCausers(keptCausers);
        // The explored flag carries over, so a replaced node is not treated as unvisited.
        newRcaNode.setExplored(prevNode.isExplored());
        referencer.rcaNodeMapper.put(key,newRcaNode);
      }
    }
    return referencer.rcaNodeMapper.get(key);
  }


  /**
   * Returns the field itself, so changes made by callers act on this Referencer's state.
   */
  public ConcurrentHashMap<String, ArrayList<String>> getGroupToInstanceMapper()
  {
    return groupToInstanceMapper;
  }


  public long getStartTime()
  {
    return startTime;
  }


  public long getEndTime()
  {
    return endTime;
  }


  public RcaNode getRoot()
  {
    return root;
  }



  public ConcurrentHashMap<String, RcaNode> getRcaNodeMapper()
  {
    return rcaNodeMapper;
  }



  public String getTier()
  {
    return Tier;
  }



  public String getServer()
  {
    return Server;
  }



  public String getIp()
  {
    return ip;
  }



  public boolean isAnomalous()
  {
    return anomalous;
  }



  public String getTestRun()
  {
    return TestRun;
  }



  public void setTestRun(String testRun)
  {
    TestRun = testRun;
  }
}
