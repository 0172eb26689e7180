package com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.utility.AiopsException;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.CauserNode;
import com.dorrerio.autoRca.utility.Graph;
import com.dorrerio.autoRca.utility.NodeGraphVal;

import db.psql.ExecuteQuery;
import db.schema.TxnFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will returns the rootTiers and Corresponding RootServers
 *
 */
public class RootierAnalysis
{
  private static final Logger logger = LogManager.getLogger(RootierAnalysis.class);

  String graph = "";
  String Tier, Txn;
  HashSet<String> txnflow = new HashSet<>(); // For every trstCase this will initialize as empty
  HashMap<String, HashSet<String>> parsedGraph = new HashMap<>(); // For every trstCase this will initialize as empty
  HashSet<String> dbFlow = new HashSet<>(); // For every trstCase this will initialize as empty  
  HashMap<String, String> tierIpmap = new HashMap<>(); // For every trstCase this will update 
  HashMap<String, RooTieresult> problematicOverallServers = new HashMap<>(); // For every trstCase this will update 
  HashMap<String, RooTieresult> allprobable = new HashMap<>(); // For every trstCase this will update 
  LinkedList<String> rootTiers = new LinkedList<>(); // For every trstCase this will update 
  HashMap<String, LinkedHashSet<String>> priorityRcaMap = new HashMap<>(); // For every trstCase this will update   
  String tierTxnKey = ""; // For every trstCase this will update 
  Constants constants;

  public RootierAnalysis(String tier, String txn, boolean setGraph, Constants constants)
  {
    this.Tier = tier;
    this.Txn = txn;
    this.constants = constants;
    // With setGraph false, graph stays empty until initialiseGraph is called.
    if(setGraph)
      initialiseGraph(ExecuteQuery.ReadTxnGraph(tier, txn));
  }

  /**
   * will Initialize the graph and tier ipmahap for the class for given trxcase
   * @param readTxnGraph
   */
  public void initialiseGraph(ArrayList<TxnFlow> readTxnGraph)
  {
    // Only the first row is used. An empty list leaves graph empty and tierIpmap unchanged, which
    // sends getRootTiersinTxn to the self-check path.
    if(!readTxnGraph.isEmpty())
    {
      // here in the tier grph its assumed that there is only one entry will return for the specific trxcase
      this.graph = readTxnGraph.get(0).getGraph();
      jsonparser(readTxnGraph.get(0).getTierIpmap());
    }
  }

  /**
   * This method will return the direct caller of the key
   * @param String key : TR#@#TXN
   * @return
   */
  private HashSet<String> graphParser(String key)
  {
    // The whole graph string is parsed again on every call. The sets in parsedGraph absorb the
    // repeated edges. Every comma-separated entry must contain "->", and spaces are removed from
    // both sides.
    String[] edges = this.graph.split(",");
    for (String edge : edges)
    {
      String[] kvp = edge.split("->");
      if(parsedGraph.containsKey(kvp[0].replace(" ", "")))
        parsedGraph.get(kvp[0].replace(" ", "")).add(kvp[1].replace(" ", ""));
      else
      {
        HashSet<String> set = new HashSet<>();
        set.add(kvp[1].replace(" ", ""));
        parsedGraph.put(kvp[0].replace(" ", ""), set);
      }
    }

    // An unknown key gets a new empty set that is not stored in parsedGraph.
    if(parsedGraph.containsKey(key))
      return parsedGraph.get(key);
    else
      return new HashSet<>();
  }

  /**
   * will parse the json sent by the DB to Map to access the Ip with Tier
   * @param tierips
   */
  private void jsonparser(String tierips)
  {
    // Quotes are stripped before splitting, and the braces are removed from each key and value
    // below.
    String[] ips = tierips.replace("\"", "").split(",");
    for (String ip : ips)
    {
      String[] splitter = ip.split(":", 2);
      tierIpmap.put(splitter[0].replace("\"", "").replace("{", "").replace("}", "").trim(), splitter[1].replace("\"", "").replace("}", "").replace("{", "").trim());
    }
    logger.info("Initialize the TierIPMaps: {}, with ips: {}", tierIpmap, ips);
  }

  /**
   * This method will after iterating through the graph will return the RootTiers in RootTiers List
   * @param refftime : Reference time for which watchzone moved
   * @param alert : Alert data about anomaly
   */
  public void getRootTiersinTxn(Long refftime, Alert_Data alert, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode)
  {
    logger.info("getRootTiersinTxn");
    // Quotes are stripped so the key matches the "tier#@#txn" form produced by graphParser.
    tierTxnKey = Tier.replace("\"", "").trim() + "#@#" + Txn.replace("\"", "").trim(); // TR_Txn of the alert having anomaly
    int currpos = 0;
    
    if(!graph.isEmpty())
    {
      /* Fetching the immediate caller of the anomaly node */
      HashSet<String> flow = graphParser(tierTxnKey); // key set will have a list of txn served by tier 
      logger.debug("flow : {}", flow.toString());
      ArrayList<RooTieresult> problematicServer = isRootTier(flow, refftime, alert, tierTxnKey, true, grpGrphIdVecGraphVal, affectedNode);
      // The traversal is a worklist. Each entry is checked for anomalous callees. If any are
      // found, the entry is replaced by them, and new entries are appended at the tail so they get
      // visited later; the entry that moves into its place is checked next. Entries with no
      // anomalous callee stay in the list as root tiers, and so does an entry met again through a
      // cycle of calls, whose callees were checked before. The list is a field and is not cleared
      // here, so repeated calls accumulate.
      for (int i = 0; i < problematicServer.size(); i++)
      {
        rootTiers.add(problematicServer.get(i).getTR() + "#@#" + problematicServer.get(i).getTXN());
      }
      HashSet<String> checkedTiers = new HashSet<>();
      /* Iterating thorugh the graph in order to fetch the root tiers of a anomaly node */
      while (currpos < rootTiers.size())
      {
        String candidateTier = rootTiers.get(currpos);
        HashSet<String> set = graphParser(candidateTier);
        logger.info("checking the roottier for: {}", set.toString());
        if(!set.isEmpty() && checkedTiers.add(candidateTier))
        {
          ArrayList<RooTieresult> list = isRootTier(set, refftime, alert, candidateTier, true, grpGrphIdVecGraphVal, affectedNode);
          if(list.size() > 0)
          {
            rootTiers.remove(currpos);
            for (int i = 0; i < list.size(); i++)
            {
              // The contains check keeps a tier that is reached through several paths from being
              // queued and checked more than once.
              if(!rootTiers.contains(list.get(i).getTR() + "#@#" + list.get(i).getTXN())) // if rootTiers dont contains the tier and Txn
                rootTiers.add(list.get(i).getTR() + "#@#" + list.get(i).getTXN());
            }
            continue;
          }
        }
        currpos++;
      }
    }
    else // if graph doesn't have any connectivity of tier through txncall, third party or db flow, just checked the alert node metric value 
    {
      logger.info("graph is empty");
    }
    // if rootTiers is Empty
    if(rootTiers.isEmpty())
    {
      HashSet<String> alertTierTxn = new HashSet<>();
      alertTierTxn.add(tierTxnKey);
      // No anomalous root was found. A self edge for the alerted tier is added, and its own metric
      // is checked. Passing addflow as false makes txnflow record only the key, not a "key->key"
      // edge.
      graph = graph + "," + Tier + "#@#" + Txn + "->" + Tier + "#@#" + Txn;
      // Only the part of the alert IP before "##" is used, so the alerted tier can be resolved by
      // tierIpmap lookups.
      tierIpmap.put(Tier.replace("\"", "").trim(), alert.getIp().split("##")[0]);
      // as it is calling itself as root tier fix object is flase so at random it wont add into flow
      logger.info("Fetching the problematicServer for tierMap: {}, alert: {}", tierIpmap, alert.toString());
      ArrayList<RooTieresult> problematicServer = isRootTier(alertTierTxn, refftime, alert, tierTxnKey, false, grpGrphIdVecGraphVal, affectedNode);
      for (int i = 0; i < problematicServer.size(); i++)
      {
        rootTiers.add(problematicServer.get(i).getTR() + "#@#" + problematicServer.get(i).getTXN());
      }
    }
    else
      logger.info("rootTiers is not Empty");

    logger.debug("clear the problematicOverallServers");
    /* Updating the problematicOverallServers, which has a list of 
     * tierTxn whose Value are fluctuating at same time as reference alert but that tierTxn is not the rootTier 
     * eliminating that tierTxn from problematicOverallServers as well*/
    retainRootTiers(rootTiers);
    // This must run after the traversal. parsedGraph is filled only by graphParser calls, so it
    // stays empty when graph was empty.
    setDbFlow();
  }

  /**
   * Will Update the problematicOverallServer Map 
   * based on the rootTiers list so that list or tierTxn in proBOverallserver and roottier are same
   * @param list ,
   */
  public void retainRootTiers(LinkedList<String> list)
  {
    // Keys are collected first and removed afterwards, because removing while iterating entrySet
    // would throw ConcurrentModificationException.
    HashSet<String> removekeys = new HashSet<>();
    for (Entry<String, RooTieresult> kvp : problematicOverallServers.entrySet())
    {
      if(!list.contains(kvp.getKey()))
        removekeys.add(kvp.getKey());
    }

    // remove those key which are not the rootTiers
    for (String s : removekeys)
    {
      problematicOverallServers.remove(s);
    }
  }

  /**
   * To check if there is any counter part for incased TRTxn jo upr type se graph niklega uske neeche time lenge or usme serach krenge ki konsi Tr_Txn aur anomaly aa ri he uske aas paas 
   * @param String TrTxn : List of TR#@#Txn appearing in single flow
   * @param Long reftime : Time for which we wants to check if after this time, TR#@#TXN is anomalous
   * @param Alert_Data alert
   * @param String Txnkey 
   * @param boolean addflow
   * @param LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal
   * @param affectedNode
   * @return
   */
  private ArrayList<RooTieresult> isRootTier(HashSet<String> TrTxn, Long reftime, Alert_Data alert, String Txnkey, boolean addflow, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode)
  {
    // will be iterating through all the tuple of tier and txn to check 
    logger.info("checking for root Tier side for every txn of size: {}", TrTxn.size());

    ArrayList<RooTieresult> rooTieresults = new ArrayList<>();
    String testRun = constants.TestRun;
    
    // For every Tier Txn for the given Reference alert time check for its neighbour TR to have anomaly 
    for (String parent : TrTxn)
    {
      logger.debug("vhrvk roottier for txn: {}", parent);
      String ip; // ip whose data we want to fetch
      // Each candidate has its own try block, so a failure skips only that candidate. That
      // candidate also gets no txnflow entry, because the flow is added at the end of the try.
      try
      {
        boolean zoneShiftPriority = false;
        String candidatesplit[] = parent.split("#@#"); // this will be one tuple of Tr and Txn
        String[] colorSplitter = Helper.removeColortier(alert.Tier, constants.tierColors).split("#@#");
        logger.info("colorSplitter: {}",colorSplitter);

        // if tier has a color tag tied to it assign it to tierColor string
        String color = "";

        if(colorSplitter.length > 1)
          color = colorSplitter[1];
        
        // replace the wildcard in the tier with the color tag of the alert
        String tier = candidatesplit[0];
        // A "*" in the candidate tier is replaced by the alert's color tag. With no tag the "*" is
        // simply removed. For example, "T*" with color "Blue" gives the vector "T Blue>txn"
        // without the space.
        String vector = tier.replace("*", color)+ ">" + candidatesplit[1];
        
        logger.debug("constant: {},candidatespilit: {}, vector: {}", constants.AggregatedServInst, candidatesplit, vector);

        String[] vectorSplit = vector.split(">");
        
        // The window spans the alert time minus the backward minutes to the alert time plus the
        // forward minutes. A value of 15 would give 15 * 60 * 1000 = 900000 ms.
        String startTime = TimeMorpher.millisToDate(alert.Alert_time - Constants.backwardSkipTimeInminutes * 60.0 * 1000, Constants.INPUTFORMAT);
        String endTime = TimeMorpher.millisToDate(alert.Alert_time + Constants.forwardSkipTimeInminutes * 60.0 * 1000, Constants.INPUTFORMAT);
        ip = tierIpmap.get(candidatesplit[0]);
        
        logger.debug("ip: {}, candidatesplict[0]: {}, tierIpmap: {}", ip, candidatesplit[0], tierIpmap);
        // checking for debug mode
        if(Constants.debugMode && constants.dcIpmapDebugmode.containsKey(ip))
        {
          testRun = constants.dcIpmapDebugmode.get(ip);
          ip = constants.dcIp;
        }

        // Why TR is tier and ip is coming from the TierIp map, as the alert are mostly coming from the JVM pool and here we need the ip of the parent instead of the pool node so the machine map could return the tdms path accordingly,
        String rootTier = null;
        try
        {
          logger.debug("Going to fetch transaction ip and tier for txn vectorsplit[0]: {}",vectorSplit[0]);
          // will fetch ip and tier, of vectorsplit[0] which is txn, if having any manipulation in zoneshift or hop txn
          String[] TierIp = ExecuteQuery.getRootTierIPRCA(vectorSplit[0], "NA").getRootTier().split("##");
          logger.debug("ip and tier from db: {}", TierIp);
          rootTier = TierIp[0];
          ip = TierIp[1];
        }
        catch (Exception e)
        {
          logger.info("No entry found for tier: {}",vectorSplit[0]);
        }

        // The zone shift applies only when the candidate tier, after color substitution, is
        // exactly the alerted tier.
        if((rootTier != null) && (alert.Tier.equals(vectorSplit[0])))
        {

          vector = vector.replace(vectorSplit[0], rootTier);
          zoneShiftPriority = true;
        }

        String actualgrpGrphname = "";

        logger.debug("\nalert: {}", alert.toString());
        String grpGrphName = Constants.idToname.get(alert.getId());
        logger.info("grpGraphName from Constant: {}", grpGrphName);
  
        // if interface variable is tsdb then fetch groupname and metric name from alert bcz in tsdb group ID changes every time 
        if(constants.alertInterface.equalsIgnoreCase("tsdb"))
        {
          actualgrpGrphname = alert.getGroId().split("_")[0] + ":" + alert.getGraId().split("_")[0];
          
          grpGrphName = actualgrpGrphname;
          logger.info("grpGraphName from alert: {}", actualgrpGrphname);
          logger.info("alert.getGroname: {}, alert.getGrpname: {}", alert.getGroname(), alert.getGrpname());
        }


        ArrayList<SampleData> graphvalues = MetricCache.getData(grpGrphName, alert.getId(), vector, startTime, endTime, testRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface, grpGrphIdVecGraphVal, affectedNode);
        logger.info("zoneShiftPriority: {},  \n GraphValues : {}", zoneShiftPriority, graphvalues);

        // The vector was rerouted to the tier from the database. If that tier shows no traffic at
        // all, the original tier name is restored and the data is fetched again.
        if(zoneShiftPriority)
        {
          boolean noTraffic = chekTrafficStatus(graphvalues);
          if(noTraffic)
          {
            logger.debug("vector: {}, vectorSplict: {}", vector, vectorSplit);
            vector = vector.replace(rootTier, vectorSplit[0]);
            graphvalues = MetricCache.getData(grpGrphName, alert.getId(), vector, startTime, endTime, testRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface, grpGrphIdVecGraphVal, affectedNode);
            logger.info("Override the graph Value with the: {}, vector: {}",graphvalues, vector);
          }
        }

        //Calling Method to find the anomaly Index for TierTxn
        int outlierIndex = findOutliers(graphvalues, alert.getId(), vector, endTime, ip, testRun, Constants.AggregationApiMode, reftime, -1, grpGrphIdVecGraphVal, affectedNode);
        logger.info("outlierIndex: {}", outlierIndex);
        // adding it into the roottiers
        if(outlierIndex != -1)
        {
          String val = graphvalues.get(outlierIndex).getGraphVal() + "," + TimeMorpher.millisToDate(graphvalues.get(outlierIndex).getTimeStampMillis(), Constants.INPUTFORMATyy);
          RooTieresult result = new RooTieresult(candidatesplit[0].replace("\"", "").trim(), candidatesplit[1].replace("\"", "").trim(), vector.replace("\"", "").trim(), val, outlierIndex, TimeMorpher.millisToDate(reftime.longValue(), Constants.INPUTFORMAT));
          logger.debug("adding RootTier Result into root Tier: {}", result);
          rooTieresults.add(result);
          problematicOverallServers.put(candidatesplit[0].replace("\"", "").trim() + "#@#" + candidatesplit[1].replace("\"", "").trim(), result);
          allprobable.put(candidatesplit[0].replace("\"", "").trim() + "#@#" + candidatesplit[1].replace("\"", "").trim(), result);
        }
        else
        {
          RooTieresult result = new RooTieresult(candidatesplit[0].replace("\"", "").trim(), candidatesplit[1].replace("\"", "").trim(), vector.replace("\"", "").trim(), "", -1, TimeMorpher.millisToDate(reftime.longValue(), Constants.INPUTFORMAT));
          allprobable.put(candidatesplit[0].replace("\"", "").trim() + "#@#" + candidatesplit[1].replace("\"", "").trim(), result);
        }
        
        if(addflow)
          txnflow.add(Txnkey + "->" + parent);
        else
          txnflow.add(Txnkey);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    logger.debug("rootTieResult : {}", rooTieresults);
    return rooTieresults;
  }

  /**
   * Checking for the reference Tier, metric is having 0 traffic
   * @param graphvalue
   * @return
   */
  private boolean chekTrafficStatus(ArrayList<SampleData> graphvalue)
  {
    int noTrafficCount = 0;
    for (int i = 0; i < graphvalue.size(); i++)
    {
      // A sample counts as no traffic only when its count is 0 and its value is -1. An empty
      // series also returns true, because 0 equals the size.
      if(graphvalue.get(i).getCount() == 0 && graphvalue.get(i).getGraphVal() == -1)
        noTrafficCount+=1;
    }
    
    if(noTrafficCount == graphvalue.size())
      return true;
    
    return false;
  }

  /**
   * will update the outlier index and value if find any anomaly
   * @param value graph time series
   * @param grpgrphid group graph Id
   * @param vector graph vectors
   * @param endDate endDate of Api call
   * @param ip ip of the tier for which we check
   * @param refftimeStamp reference time 
   * @param alertTime 
   * @param grpGrphIdVecGraphVal
   * @param affectedNode
   * @return
   */
  private int findOutliers(ArrayList<SampleData> value, String grpgrphid, String vector, String endDate, String ip, String testrun, String mode, long refftimeStamp, long alertTime, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode)
  {
    Nearest Nearestpeak = new Nearest();
    long cutOffTime = -1;

    // if tWinNrstmin is not -1
    if(constants.tWinNrstmin != -1)
      cutOffTime = refftimeStamp - (constants.tWinNrstmin * 60 * 1000);

    int index = Nearestpeak.getnearestAnomaly(value, grpgrphid, vector, endDate, ip, constants, refftimeStamp, cutOffTime, grpGrphIdVecGraphVal, affectedNode);

    // if we didn't get any nearest anomaly in the particular time window in the function call before, we need to check, at the alert point value if it grater than 0 then assign index to the point
    if(index == -1 && alertTime != -1)
    {
      for (int i = 0; i < value.size(); i++)
      {
        if(value.get(i).getTimeStampMillis() == alertTime && value.get(i).getGraphVal() > 0)
          return i;
      }
    }

    return index;
  }

  /**
   * will fetch vector which we needed to calculate the RCA with the vector direcly connected
   * @param refftime : Reference time for which watchzone moved
   * @param RCAincidentId : incident Id for the servers
   * @param alert : Alert data about anomaly
   * @param uniqServers : unique servers for which we need to check the metric having anomaly
   * @param grpGrphIdVecGraphVal, 
   * @param affectedNode of the alerted tier in custom-grp case
   * @return
   * @throws AiopsException
   */
  protected HashMap<String, RooTieresult> getproblematicservers(Long refftime, String RCAincidentId, Alert_Data alert, HashSet<String> uniqServers, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) throws AiopsException
  {
    // This is a shallow copy. rootTierResult below is the same object held in
    // problematicOverallServers, so the rootServers added here are visible through both maps.
    HashMap<String, RooTieresult> rootCause = new HashMap<>(problematicOverallServers);
    logger.info("checking the problematicservers of rootCause.keys: {},\n of size {}",rootCause.keySet(),problematicOverallServers.size());
    int count = 1;
    String testRun = constants.TestRun;
    // For Every combination of TierTxn we will fectch the vectors which has direct connection with the alert served by Tier
    for (Entry<String, RooTieresult> resultSet : problematicOverallServers.entrySet())
    {
      // Reverse order puts the highest metric value first. Equal values overwrite each other, so
      // only the last server with a given value keeps its id in the priority list, although all of
      // them stay in rootServers.
      TreeMap<Double, String> priorityRcalist = new TreeMap<>(Collections.reverseOrder());
      //Calling API in order to build a vector whose Txn are same as resultSet but with any server.
      String startTime = TimeMorpher.millisToDate(alert.Alert_time - Constants.backwardSkipTimeInminutes * 60.0 * 1000, Constants.INPUTFORMAT);
      // Unlike isRootTier, this window ends at the alert time rather than extending forward.
      String endTime = TimeMorpher.millisToDate(alert.Alert_time.longValue(), Constants.INPUTFORMAT);
      
      String tier = resultSet.getValue().getVector().split(">")[0]; // Tr
      // The middle segment ".*" matches any server, so one fetch returns a series per server of
      // this tier and transaction.
      String newvector = tier + ">.*>" + resultSet.getValue().getTXN(); // tier as given in alert and server as * and txn of that tier
      
      String[] grpgraphId = alert.getId().split("_");
      String actualgrpGraphname = "";

      String grpGrphName = Constants.idToname.get(grpgraphId[0] + "_" + grpgraphId[1]);
      
      // if interface variable is tsdb then fetch groupname and metric name from alert bcz in tsdb group ID changes every time 
      if(constants.alertInterface.equalsIgnoreCase("tsdb") && alert.getGroname() != null && alert.getGroname().length() != 0 && alert.getGrpname() != null && alert.getGrpname().length() != 0)
      {
        System.out.println("grpname " + alert.getGroname() + ":" + alert.getGrpname());
        actualgrpGraphname = alert.getGroname() + ":" + alert.getGrpname();
        grpGrphName = actualgrpGraphname;
      }
      
      String ip = tierIpmap.get(resultSet.getValue().getTR());
      
      // checking for debug mode
      if(Constants.debugMode && constants.dcIpmapDebugmode.containsKey(ip))
      {
        testRun = constants.dcIpmapDebugmode.get(ip);
        ip = constants.dcIp;
      }
      
      HashMap<String, ArrayList<SampleData>> data;

      CauserNode causerNode = new CauserNode();
      System.out.println("grpgraphname: {}" + grpGrphName);
      
      if(grpGrphName.contains(":"))
      {
        causerNode.setGrpName(grpGrphName.split(":")[0]);
        causerNode.setMetName(grpGrphName.split(":")[1]);
      }
      
      logger.debug("convert metric information: {}, into object: {}",grpGrphName, causerNode);
      
      data = MetricCache.getmetricData(causerNode, alert.getId(), newvector, startTime, endTime, testRun, ip, Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface, grpGrphIdVecGraphVal, affectedNode, null);

      for (Entry<String, ArrayList<SampleData>> datakvp : data.entrySet())
      {
        // Only series whose key survives the pattern filter unchanged are checked for outliers.
        String filteredVector = Helper.getVectorPattern(datakvp.getKey(), alert.getGrpGraphName(), constants.aggregatedInstances);
        String Server = datakvp.getKey().split(">")[1];
        if(filteredVector.equals(datakvp.getKey()))
        {
          int index;
          // Only servers in uniqServers get the fallback that accepts a positive value exactly at
          // the alert time. All other servers need a nearest anomaly.
          if(uniqServers.contains(Server))
          {
            index = findOutliers(datakvp.getValue(), alert.getId(), datakvp.getKey(), endTime, tierIpmap.get(resultSet.getValue().getTR()), constants.TestRun, Constants.AggregationApiMode, refftime, alert.Alert_time,grpGrphIdVecGraphVal, affectedNode);
          }
          else
          {
            index = findOutliers(datakvp.getValue(), alert.getId(), datakvp.getKey(), endTime, tierIpmap.get(resultSet.getValue().getTR()), constants.TestRun, Constants.AggregationApiMode, refftime, -1,grpGrphIdVecGraphVal, affectedNode);
          }
          if(index != -1)
          {
            RooTieresult rootTierResult = rootCause.get(resultSet.getKey());
            String vectorSplit[] = datakvp.getKey().split(">");
            String val = datakvp.getValue().get(index).getGraphVal() + "," + TimeMorpher.millisToDate(datakvp.getValue().get(index).getTimeStampMillis(), Constants.INPUTFORMATyy) + "," + refftime;
            // count runs across every tier/transaction entry of this call, so ids such as "S3"
            // plus the incident id are unique within one call.
            RooTieresult result = new RooTieresult(vectorSplit[0], vectorSplit[vectorSplit.length - 1].replace("\"", "").trim(), datakvp.getKey().replace("\"", "").trim(), val, index, "S" + (count) + RCAincidentId, TimeMorpher.millisToDate(refftime.longValue(), Constants.INPUTFORMAT), alert.aId);
            rootTierResult.rootServers.add(result);
            rootCause.put(resultSet.getKey(), rootTierResult);

            priorityRcalist.put(datakvp.getValue().get(index).getGraphVal(), "S" + (count) + RCAincidentId);
            count++;
          }
        }
      }

      LinkedHashSet<String> incidentIds = new LinkedHashSet<>();
      for (Entry<Double, String> kVp : priorityRcalist.entrySet())
      {
        incidentIds.add(kVp.getValue());
      }

      priorityRcaMap.put(resultSet.getKey(), incidentIds);
    }
    return rootCause;
  }

  public HashSet<String> getTxnflow()
  {
    return txnflow;
  }

  public HashMap<String, String> getTierIpmap()
  {
    return tierIpmap;
  }

  public HashMap<String, RooTieresult> getProblematicOverallServers()
  {
    return problematicOverallServers;
  }

  public HashMap<String, RooTieresult> getAllprobable()
  {
    return allprobable;
  }

  public HashMap<String, LinkedHashSet<String>> getPriorityRcaMap()
  {
    return priorityRcaMap;
  }

  public HashMap<String, HashSet<String>> getParsedGraph()
  {
    return parsedGraph;
  }

  public HashSet<String> getDbFlow()
  {
    return dbFlow;
  }

  public void setDbFlow()
  {
    logger.info("Setting the dbFlow");
    Graph graphObj = new Graph(parsedGraph);
    dbFlow = graphObj.getconnectedComponent(tierTxnKey);
  }
}
