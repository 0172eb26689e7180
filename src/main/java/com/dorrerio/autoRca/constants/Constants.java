/*
 * Loads the RCA engine's settings from a tree of property, text and JSON files and exposes them as
 * instance and static fields. init first picks the config root: a per-DC folder under
 * multiDcConfig if one exists for the host part of the ip:port, else the given path. It then calls
 * setProperties to fill the string maps, loadConfiguration, validateDebugConfig for the debug JSON
 * and setProxyConfiguration for an optional proxy. Only after that are the typed fields parsed out
 * of the merged constants map. Static fields are shared by every instance, so each init call
 * overwrites them for all readers, and an error in any required step is thrown out of init.
 */
package com.dorrerio.autoRca.constants;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.utility.AlternateHierarchy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Contains the Configuration parameters for Deducing Root Cause and Analysis
 * of Bottleneck in the infrastructure. The parameters defined in this are set
 * via Properties file, which are also configuration for the same
 * functionality
 *
 */
public class Constants implements Serializable {

  public static final Logger rcaEngineLogger = LogManager.getLogger("rcaEngineLogger");
  public String IncidentdataDir;

  public String MetadataAPI;
  public static String chkgraphApiSID = "aiops";
  public static String nvChkgraphApiSID = "aiops";
  public static int N_AnomalousServers = 3;
  public static String startedStatus = "started";
  public static String DnsName;
  public static String INPUTFORMATyy = "MM/dd/yy HH:mm:ss";
  /**
   * Default of 360000 ms (six minutes), replaced in init by the timeInterval_ms key.
   */
  public double timeInterval_ms = 360000.0;
  /**
   * Both skip windows are replaced in setProperties by metricDataInterval times the configured
   * factor, so these defaults hold only until then.
   */
  public static double backwardSkipTimeInminutes = 10;
  public static double forwardSkipTimeInminutes = 2;
  public double activeBreakTimemin = 4;
  /**
   * 2 * 60 * 1000 = 120000 ms, two minutes, until init reads onehitTime_ms.
   */
  public double onehitTime_ms = 2 * 60 * 1000;
  public static String psqlInputFormat = "yyyy-MM-dd HH:mm:ss";
  public static String INPUTFORMAT = "MM/dd/yyyy HH:mm:ss";
  /**
   * "-1" marks that no start time has been set yet; setProperties turns it into a real timestamp.
   */
  public String fromTimeStamp = "-1";
  public long sleepTime = 120000;
  public Integer tWinNrstmin = -1;
  public static String GetGraphNameAPI;
  public String BackCorrAPI;
  public String TestRun;
  public String API;
  public boolean USEAPI = false;
  public Double mailFrequencyMin = 5.0;
  public int nRcaWorkerThread = 1;
  public boolean reducedNodeEngine = false;
  public String alertInterface;
  public Double resourceThresholdpct;
  public int Nconsecutiveflatnesscheck;
  public long rcaEngineSleepMin = 0;
  public String responseTimeMetricId;
  public String integrationresponseTimeMetricId;
  public static int N_Anomaloustxn = 3;
  public static String GrpGraphNameToIdAPI;
  public static String Average = "avg";
  public int sevFilterPos = 0;
  public boolean usefetchApi = false;
  public static String CheckGraphAPI;
  public static String fetchAPI;
  public static String tsdbalertAPI;
  public static String rtgalertAPI;
  public static String tsdbcheckgraphAPI;
  public static String groupcallAPI;
  public int jumpTimeinMin = 1;
  public static String rcaVersion = "v2";
  public static Double confScore = 50.0;
  public int IncidentHoldwindowmin = 1;
  public long Tierincidentcutofftime = 3;
  public int TierIncidentServCount = 2;
  public String cpuMetric;
  public boolean prunRoots = false;
  public String PruningApi;
  /**
   * Stored in milliseconds, while the config gives seconds: connectionTimeoutinsec=3 becomes 3000.
   */
  public static Integer connectionTimeoutinmillis = 2000;
  public boolean applyAggregation = true;
  public Integer DupperFenceSupport = 3;
  public Integer VupperFenceSupport = 6;
  public Double datapercentageAnomalywindow = 0.8;
  public String integrationTierprefix;
  public String AggregatedServInst;
  public boolean enabledbConnectionPool;
  public static String AggregationApiMode = "3";
  public static String grouprequestconf = "";
  public static String tsdbrequestconf = "";
  public String tsdbalertrequestconf = "";
  /**
   * Holds hours: init multiplies the AggregationApibizzday day count by 24, so 5 becomes 120.
   */
  public Integer AggregationApibizzday;
  public Integer alertEnginelaginmin;
  /**
   * Transient, so Java serialization skips it, and so does Gson's default pretty print. Null means
   * no proxy is configured.
   */
  public transient Proxy systemProxy = null;
  /**
   * Milliseconds. The optional rcaBufferTime key is in seconds, so 90 becomes 90000, and the 60000
   * default stays when the key is absent.
   */
  public long rcaBufferTime = 60000;


  /**
   * Value is in milliseconds.
   */
  public long getRcaBufferTime() {
    return rcaBufferTime;
  }

  public void setRcaBufferTime(long rcaBufferTime) {
    this.rcaBufferTime = rcaBufferTime;
  }

  /* * Caching Constants important startpoint
   * DcTestrun - IP_PORT|TestRun from sysConfig/hostRCAMon.conf
   * aggregatedInstances - aggregated serviceInstances from rcaConfig/AggregatedInstances.conf
   * constants - Constants from the rcaConfig/ConstantsFile.txt, rcaConfig/APIFile.conf and rcaConfig/ContantMetricIds.txt
   * sysConfig - host details from sysConfig/hostDetails.conf
   * pluginconfig - NFs from the rcaConfig/ExcepHotspot.conf
   * alertConfig - Alert Retriever details from the rcaConfig/AlertRetriever.conf
   * tierColors - Tiers colors from the rcaConfig/TierColor.conf
   * */
  public final ConcurrentHashMap<String, String> DcTestrun = new ConcurrentHashMap<String, String>();
  public final ConcurrentHashMap<String, HashMap<String, String>> aggregatedInstances = new ConcurrentHashMap<String, HashMap<String, String>>();
  /**
   * Filled from three files in turn. On a duplicate key the file loaded later wins.
   */
  public final ConcurrentHashMap<String, String> constants = new ConcurrentHashMap<String, String>();
  public final ConcurrentHashMap<String, String> sysConfig = new ConcurrentHashMap<String, String>();
  public final ConcurrentHashMap<String, String> pluginconfig = new ConcurrentHashMap<String, String>();
  public final ConcurrentHashMap<String, String> alertConfig = new ConcurrentHashMap<String, String>();
  public Set<String> tierColors = ConcurrentHashMap.newKeySet();
  public static ConcurrentHashMap<String, String> idToname = new ConcurrentHashMap<>();
  public static ConcurrentHashMap<String, String> nameToid = new ConcurrentHashMap<>();
  /**
   * Default of one hour in ms. init replaces it with cacheRefreshtimeIntervalinhour times
   * 3,600,000, so 2 gives 7,200,000.
   */
  public Double cacheRefreshtimeInterval = 3600000 * 1.0;


  public String configFilesPath;
  public String dcIp;
  public static boolean debugMode = false; //flag for file path switch. false for debug mode off and true for debug mode on
  public static String debugModeAlertTime;
  public final HashSet<String> debugFileName = new HashSet<>();
  public String CurrentDebugFileName;

  /**
   * Keyed by the AlertHistorycsvpath text exactly as written in DebugModeConfig.json; the value is
   * that entry's CavEpochDiffms.
   */
  public final ConcurrentHashMap<String, Long> alertFileNametocavEpoch = new ConcurrentHashMap<>();
  public final ConcurrentHashMap<String, String> alertEpochtoTestrun = new ConcurrentHashMap<>();
  /**
   * Keyed by the same path after it is resolved under workDir as a File, with the same epoch
   * difference as its value.
   */
  public final ConcurrentHashMap<File, Long> alertHistorycsvMap = new ConcurrentHashMap<>();
  /**
   * Flattened from every object in the DcMapping array of DebugModeConfig.json.
   */
  public final ConcurrentHashMap<String, String> dcIpmapDebugmode = new ConcurrentHashMap<>();
  /**
   * Static and shared, keyed by each key under machineSpecificConfig in MachineCredentials.json.
   */
  public final static ConcurrentHashMap<String, MachineConfig> machineConfigMap = new ConcurrentHashMap<>();
  public static HashMap<String, String> checkIPRCAVectorconfig = new HashMap<>();
  public final Set<String> iprcaMapping = ConcurrentHashMap.newKeySet();
  /**
   * Either read from masterdcinf.conf or, if that fails, filled with this DC's own host, port,
   * test run and protocol.
   */
  public final static ConcurrentHashMap<String, String> masterConfig = new ConcurrentHashMap<>();
  public static HashMap<String, String> apifailurecase = new HashMap<>();
  public final Set<String> AllTransactionPatternsCheckIprca = ConcurrentHashMap.newKeySet();
  public final Set<String> nonanomalousiprcaMapping = ConcurrentHashMap.newKeySet();
  public static String nvRcaReportPath = "/tmp";
  public String causeAffectChanceFactorFile;

  public static String alternateHierarchyPAth;
  /**
   * Keyed by each hierarchy's group. It is static, so later init calls add to it or replace
   * entries rather than starting empty.
   */
  public static HashMap<String, AlternateHierarchy> alternate_hierarchy_map = new HashMap<>();

  /**
   * IP must be "host:port". constantFilePath must end with a separator, because file names such as
   * "rcaConfig/..." are appended to it directly. The call order below matters: each step reads
   * maps or fields that an earlier one filled.
   */
  public void init(String constantFilePath, String IP) throws Exception {
    try {

      // Only the host part picks the per-DC folder: "host:8080" selects multiDcConfig/host/config/
      // when that folder exists.
      String[] ipPort = IP.split(":");
      if (new File(constantFilePath + "multiDcConfig" + File.separator + ipPort[0]).exists())
        configFilesPath = constantFilePath + File.separator + "multiDcConfig" + File.separator + ipPort[0] + File.separator + "config" + File.separator;
      else
        configFilesPath = constantFilePath;

      // The trimmed value is the key looked up in hostRCAMon.conf and the source of API.
      dcIp = IP.trim();
      // Must run before the next line, which reads workDir from the sysConfig map that
      // setProperties fills.
      setProperties();
      loadConfiguration(sysConfig.get("workDir"));
      validateDebugConfig();
      // Read from constantFilePath, not from configFilesPath, so every DC uses the same proxy
      // file.
      systemProxy = setProxyConfiguration(constantFilePath);//proxy setting from ProxySettings.conf

      // Every key read from here on must be present and well formed. A missing key or a bad number
      // throws, and the outer catch prints it and throws it on, so init fails.
      alertEnginelaginmin = Integer.parseInt(constants.get("alertEnginelaginmin"));
      activeBreakTimemin = Double.parseDouble(constants.get("activeBreakTimemin"));
      BackCorrAPI = constants.get("BackCorrAPI");
      MetadataAPI = constants.get("MetadataAPI");
      GetGraphNameAPI = constants.get("GetGraphNameAPI");
      GrpGraphNameToIdAPI = constants.get("GrpGraphNameToIdAPI");
      // The port comes from tomcatPort in hostDetails.conf, loaded by setProperties.
      DnsName = "rca-host.example:" + sysConfig.get("tomcatPort");
      CheckGraphAPI = constants.get("CheckGraphAPI");
      tsdbcheckgraphAPI = constants.get("tsdbcheckgraphAPI");
      groupcallAPI = constants.get("groupcallAPI");
      fetchAPI = constants.get("fetchAPI");
      N_AnomalousServers = Integer.parseInt(constants.get("N_AnomalousServers"));
      N_Anomaloustxn = Integer.parseInt(constants.get("N_Anomaloustxn"));
      timeInterval_ms = Double.parseDouble(constants.get("timeInterval_ms"));
      onehitTime_ms = Double.parseDouble(constants.get("onehitTime_ms"));
      sleepTime = Long.parseLong(constants.get("sleepTime_ms"));
      // The config key is confidenceScore, while the field is the static confScore.
      confScore = Double.parseDouble(constants.get("confidenceScore"));
      tWinNrstmin = Integer.parseInt(constants.get("tWinNrstmin"));
      mailFrequencyMin = Double.parseDouble(constants.get("mailFrequencyMin"));
      nRcaWorkerThread = Integer.parseInt(constants.get("nRcaWorkerThread"));
      reducedNodeEngine = Boolean.parseBoolean(constants.get("reducedNodeEngine"));
      alertInterface = constants.get("alertInterface");
      resourceThresholdpct = Double.parseDouble(constants.get("resourceThresholdpct"));
      Nconsecutiveflatnesscheck = Integer.parseInt(constants.get("Nconsecutiveflatnesscheck"));
      rcaEngineSleepMin = Long.parseLong(constants.get("rcaEngineSleepMin"));
      sevFilterPos = Integer.parseInt(constants.get("sevFilterPos"));
      usefetchApi = Boolean.parseBoolean(constants.get("usefetchApi"));
      jumpTimeinMin = Integer.parseInt(constants.get("jumpTimeinMin"));
      Tierincidentcutofftime = Long.parseLong(constants.get("Tierincidentcutofftime"));
      IncidentHoldwindowmin = Integer.parseInt(constants.get("IncidentHoldwindowmin"));
      TierIncidentServCount = Integer.parseInt(constants.get("TierIncidentServCount"));
      cpuMetric = constants.get("cpuMetricId");
      responseTimeMetricId = constants.get("responseTimeMetricId");
      integrationresponseTimeMetricId = constants.get("integrationresponseTimeMetricId");
      prunRoots = Boolean.parseBoolean(constants.get("prunRoots"));
      PruningApi = constants.get("PruningAPI");
      IncidentdataDir = constants.get("IncidentdataDir");
      // Seconds to milliseconds: 2 becomes 2000.
      connectionTimeoutinmillis = Integer.parseInt(constants.get("connectionTimeoutinsec")) * 1000;
      applyAggregation = Boolean.parseBoolean(constants.get("applyAggregation"));
      DupperFenceSupport = Integer.parseInt(constants.get("DupperFenceSupport"));
      VupperFenceSupport = Integer.parseInt(constants.get("VupperFenceSupport"));
      datapercentageAnomalywindow = Double.parseDouble(constants.get("datapercentageAnomalywindow"));
      integrationTierprefix = constants.get("integrationTierprefix");
      AggregatedServInst = constants.get("AggregatedServInst");
      enabledbConnectionPool = Boolean.parseBoolean(constants.get("enabledbConnectionPool"));
      USEAPI = Boolean.parseBoolean(constants.get("USEAPI"));
      // Days to hours: 3 becomes 72.
      AggregationApibizzday = Integer.parseInt(constants.get("AggregationApibizzday")) * 24;
      // Hours to milliseconds: 0.5 becomes 1,800,000.
      cacheRefreshtimeInterval = Double.parseDouble(constants.get("cacheRefreshtimeIntervalinhour")) * 60 * 60 * 1000;
      // Kept as JSON text and read from the root path, not the per-DC folder.
      causeAffectChanceFactorFile = Utils.readFileasJson(constantFilePath + "rcaConfig/CauseAffectChanceFactor.json").toString();

      // The one optional key in this block; it is checked for null before parsing.
      if (constants.get("rcaBufferTime") != null)
        rcaBufferTime = Long.parseLong(constants.get("rcaBufferTime")) * 1000;

      // batchSize, minIdle and poolSize must parse as integers or init fails. The new object is
      // kept in no field here.
      @SuppressWarnings("unused")
      final db.Constants dbConstant = new db.Constants(sysConfig.get("dbName"), sysConfig.get("dbUserName"), sysConfig.get("dbPassWord"),
          enabledbConnectionPool, psqlInputFormat, Integer.parseInt(constants.get("batchSize")), Integer
          .parseInt(constants.get("minIdle")),Integer
          .parseInt(constants.get("poolSize")), true);
      // This inner try keeps hierarchy errors local: they are printed and init goes on. A missing
      // file gives an empty array, so nothing is added.
      try {
        alternateHierarchyPAth = constantFilePath;
        JsonArray hierarchies = readFileasJson(alternateHierarchyPAth + "rcaConfig/alternate_Hierachy.json");
        if (hierarchies.size() != 0) {
          // Each element is cast to JsonObject. A non-object throws, the inner catch handles it,
          // and the entries added before it stay in the map.
          for (Object element : hierarchies) {
            JsonObject jsonObject = (JsonObject) element;
            AlternateHierarchy alternateHierarchy = new Gson().fromJson(jsonObject.toString(), AlternateHierarchy.class);
            // On a duplicate group the later element replaces the earlier one.
            alternate_hierarchy_map.put(alternateHierarchy.getGroup(), alternateHierarchy);
          }
        }
      } catch (Exception e) {
        System.out.println("error while initializing the alt_map " + e.toString());
      }
      // Built last, from the root path. The reference is not stored.
      new Cav.ML.Utility.Constants(constantFilePath);
    } catch (Exception e) {
      // Printed, then thrown again, so the caller sees the failure.
      System.out.println("error while initializing the configuration " + e.toString());
      throw e;
    }
  }

  /**
   * Host, Port and ProxyType must all be in ProxySettings.conf. A missing key throws out of init
   * rather than returning null.
   */
  private Proxy setProxyConfiguration(String constantFilePath) throws Exception {
    HashMap<String, String> proxySettings = Utils.extractProperties(constantFilePath + "sysConfig" + File.separator + "ProxySettings.conf", "=");
    // A "-" in any of the three fields means no proxy.
    if (proxySettings.get("Host").equals("-") || proxySettings.get("Port").equals("-") || proxySettings.get("ProxyType").equals("-")) {
      return null;
    }
    // An empty value in any of the three fields also means no proxy.
    if (proxySettings.get("Host").isEmpty() || proxySettings.get("Port").isEmpty() || proxySettings.get("ProxyType").isEmpty()) {
      return null;
    } else {
      Proxy.Type proxyType;
      // The type match ignores case: "socks" gives SOCKS.
      if (proxySettings.get("ProxyType").equalsIgnoreCase("SOCKS")) {
        proxyType = Proxy.Type.SOCKS;
      } else if (proxySettings.get("ProxyType").equalsIgnoreCase("DIRECT")) {
        proxyType = Proxy.Type.DIRECT;
      } else {
        // Any other value, "HTTP" included, falls back to an HTTP proxy. For example
        // ProxyType=http with Port=3128 gives an HTTP proxy on port 3128.
        proxyType = Proxy.Type.HTTP;
      }
      // Port must parse as an int, or this throws.
      InetSocketAddress inetSocketAddress = new InetSocketAddress(proxySettings.get("Host"), Integer.parseInt(proxySettings.get("Port")));
      return new Proxy(proxyType, inetSocketAddress);
    }
  }

  /**
   * Needs configFilesPath and dcIp to be set already, which init does before calling it.
   */
  public void setProperties() throws Exception {
    constants.putAll(
        Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "ConstantsFile.txt",
            "="));

    // APIFile.conf is merged after ConstantsFile.txt, so its values win on shared keys.
    constants.putAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "APIFile.conf",
        "="));
    sysConfig.putAll(
        Utils.extractProperties(configFilesPath + "sysConfig" + File.separator + "hostDetails.conf",
            "="));
    pluginconfig.putAll(Utils.extractProperties(
        configFilesPath + "rcaConfig" + File.separator + "ExcepHotspot.conf",
        "="));

    // API holds ip:port and is later put in place of every <IP> placeholder.
    API = dcIp;


    // Split on an escaped pipe, so each line maps an ip:port to its test run.
    DcTestrun.putAll(
        Utils.extractProperties(configFilesPath + "sysConfig" + File.separator + "hostRCAMon.conf",
            "\\|"));

    // dcIp (ip:port) must be a key in hostRCAMon.conf. Otherwise the rest of the setup is skipped,
    // and init fails.
    if (!DcTestrun.containsKey(dcIp))
      throw new Exception();


    // A valid value looks like MM/dd/yyyy_HH:mm:ss. The underscore becomes a space, which gives
    // the INPUTFORMAT layout.
    fromTimeStamp = sysConfig.get("timestamp");
    try {
      Pattern DATE_PATTERN = Pattern.compile("^\\d{2}/\\d{2}/\\d{4}_\\d{2}:\\d{2}:\\d{2}");
      // A null timestamp makes matcher throw, and the catch treats it like a bad format: it falls
      // back to "-1".
      if (!DATE_PATTERN.matcher(fromTimeStamp).matches()) {
        throw new Exception();
      }
      fromTimeStamp = fromTimeStamp.replace("_", " ");
    } catch (Exception e) {
      fromTimeStamp = "-1";
    }
    // no valid start timestamp configured: start five minutes back from now
    if (fromTimeStamp.equals("-1")) {
      // Formatted with INPUTFORMAT, the same layout a parsed config timestamp ends up in.
      fromTimeStamp = TimeMorpher.millisToDate((System.currentTimeMillis() - 5 * 60 * 1000), INPUTFORMAT);
    }

    iprcaMapping.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "DrillDownMetrices.txt"));
    AllTransactionPatternsCheckIprca.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "AllTransactionPatternsCheckIprca.txt"));
    nonanomalousiprcaMapping.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "nonanomalousiprcacheckMetric.txt"));

    // Never null here, because the containsKey check above already threw if the key was absent.
    TestRun = DcTestrun.get(dcIp);
    alertConfig.putAll(Utils.extractProperties(
        configFilesPath + "rcaConfig" + File.separator + "AlertRetriever.conf",
        "="));
    // ALERTURL must be in AlertRetriever.conf, or the replace call throws.
    alertConfig.put("ALERTURL", alertConfig.get("ALERTURL").replace("<IP>", API));
    alertConfig.put("testRun", TestRun);
    // tsdbalertAPI must exist among the constants loaded above, with <IP> filled in the same way.
    tsdbalertAPI = constants.get("tsdbalertAPI").replace("<IP>", API);
    tierColors.addAll(Utils.extractProperties(
        configFilesPath + "rcaConfig" + File.separator + "TierColor.conf"
    ));

    aggregatedInstances.putAll(Helper.aggregatedinstanceFileParser(
        Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "AggregatedInstances.conf", "")));

    // Loaded last, so metric ids override the same keys from the earlier two files.
    constants.putAll(Utils.extractProperties(
        configFilesPath + "rcaConfig" + File.separator + "ContantMetricIds.txt",
        "="));
    // A minute count equal to the data interval times the factor: interval 1 and factor 2 give
    // 2.0. The constants keys are spelled with lowercase "inminutes".
    forwardSkipTimeInminutes = Double.parseDouble(sysConfig.get("metricDataInterval")) * Double.parseDouble(constants.get("forwardSkipTimeinminutes"));
    backwardSkipTimeInminutes = Double.parseDouble(sysConfig.get("metricDataInterval")) * Double.parseDouble(constants.get("backwardSkipTimeinminutes"));

    // Only read here; it is parsed inside the try below, so a bad file leads to the fallback.
    String machineConfig = Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "MachineCredentials.json", "");

    grouprequestconf = Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "GroupRequest.json", "");
    tsdbrequestconf = Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "TsdbRequest.json", "");
    tsdbalertrequestconf = Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "tsdbalertRequest.json", "");

    // Any missing field in a machine entry, or a failure reading masterdcinf.conf, lands in the
    // catch. Machine entries added before that point stay in the map.
    try {
      JsonParser jp = new JsonParser();
      JsonObject jObj = jp.parse(machineConfig).getAsJsonObject();
      JsonObject config = jObj.get("machineSpecificConfig").getAsJsonObject();

      for (Map.Entry<String, JsonElement> kVp : config.entrySet()) {
        JsonObject entryObject = kVp.getValue().getAsJsonObject();
        MachineConfig machine = new MachineConfig(kVp.getKey(),
            entryObject.get("chkgraphApiAccessToken").getAsString(),
            entryObject.get("chkgraphApiSID").getAsString(), entryObject.get("nvip").getAsString(),
            entryObject.get("nvTestrun").getAsString(),
            entryObject.get("nvChkgraphApiAccessToken").getAsString(),
            entryObject.get("nvChkgraphApiSID").getAsString());
        // ndTestrun is set through the setter after construction, so it is just as required as the
        // constructor fields.
        machine.setNdTestrun(entryObject.get("ndTestrun").getAsString());
        machineConfigMap.put(kVp.getKey(), machine);

      }
      masterConfig.putAll(Utils.extractProperties(
          configFilesPath + "fpgConfig" + File.separator + "masterdcinf.conf",
          "="));
    } catch (Exception e) {
      // Fallback makes this DC its own master: "host:8080" gives masterName host and
      // masterTomcatPort 8080. Test run and protocol come from hostDetails.conf.
      String[] dcIpSplit = dcIp.split(":");
      masterConfig.put("masterName", dcIpSplit[0]);
      masterConfig.put("masterTomcatPort", dcIpSplit[1]);
      masterConfig.put("masterTestRun", sysConfig.get("testRun"));
      masterConfig.put("masterProtocol",  sysConfig.get("protocol"));
    }
  }


  /**
   * Builds the log file paths under the given work directory.
   */

  public void loadConfiguration(String workDir) throws Exception {
    Properties props = new Properties();
    // Needs dcIp to be set. Only its host part goes into the file names, so "host:8080" gives
    // Mail_Rcatool_host.log.
    String ip = dcIp.split(":")[0];

    String rcalogFile = workDir + File.separator + "logs" + File.separator + "rcalogs" + File.separator + "Rcatool.log";
    String MailLogFile = workDir + File.separator + "logs" + File.separator + "maillogs"
        + File.separator + "Mail_Rcatool_" + ip + ".log";
    String EventLogFile = workDir + File.separator + "logs" + File.separator + "EventLogs"
        + File.separator + "Events_Rcatool_" + ip + ".log";
    String ServiceLogFile = workDir + File.separator + "logs" + File.separator + "ServiceLogs"
        + File.separator + "Services_Rcatool_" + ip + ".log";
  }

  /**
   * DebugModeConfig.json must hold DebugMode, AlertHistory, DcMapping and DebugModeAlertTime. A
   * missing key throws, and so does an empty object at the next step.
   */
  private void validateDebugConfig() throws Exception {
    JsonObject jsonObject = Utils.readFileasJson(configFilesPath + "rcaConfig" + File.separator + "DebugModeConfig.json");
    if (jsonObject.entrySet().isEmpty()) {
      throw new Exception();
    }
    debugMode = jsonObject.get("DebugMode").getAsBoolean();
    JsonArray csvArray = jsonObject.get("AlertHistory").getAsJsonArray();

    // The inner loop runs once for each non-empty field of an element and writes the same entries
    // each time. An element whose fields are all empty adds nothing.
    for (JsonElement ele : csvArray) {
      for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) {

        if (!kVp.getValue().getAsString().isEmpty()) {
          // Resolved against workDir, so the sysConfig map must already be filled by
          // setProperties.
          File alertHistorycsv = new File(sysConfig.get("workDir") + File.separator + ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString());
          Long cavEpochDiff = ele.getAsJsonObject().get("CavEpochDiffms").getAsLong();
          alertHistorycsvMap.put(alertHistorycsv, cavEpochDiff);
          alertFileNametocavEpoch.put(ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString(), cavEpochDiff);
          alertEpochtoTestrun.put(ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString(), ele.getAsJsonObject().get("TestRun").getAsString());
          debugFileName.add(ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString());
        }
      }
    }
    JsonArray dcMapArray = jsonObject.get("DcMapping").getAsJsonArray();

    // All key/value pairs of all objects go into one map; on a duplicate key the later one wins.
    for (JsonElement ele : dcMapArray) {
      for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) {
        dcIpmapDebugmode.put(kVp.getKey(), kVp.getValue().getAsString());
      }
    }
    debugModeAlertTime = jsonObject.get("DebugModeAlertTime").getAsString();
  }

  /**
   * Serializes the given configuration as pretty-printed JSON.
   *
   * @param runningNode,     node Name.
   * @param initializeConfig constants.
   */
  public String printInitializeProperty(String runningNode,
      Constants initializeConfig) {
    // Stays empty when serialization throws, so callers get "" and not an exception.
    String configObject = "";
    try {
      Gson g = new GsonBuilder().setPrettyPrinting().create();
      // Gson skips static and transient fields by default, so the output holds the instance fields
      // and maps but not systemProxy or the static API strings.
      configObject = g.toJson(initializeConfig);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return configObject;
  }

  /**
   * Missing file gives an empty array. An existing file must hold a JSON array at top level, or
   * getAsJsonArray throws to the caller.
   */
  public static JsonArray readFileasJson(String fileName) throws Exception {
    JsonArray config = null;
    File configFile = new File(fileName);
    if (!configFile.exists())
      return new JsonArray();
    FileInputStream inputStream = new FileInputStream(configFile);
    byte[] data = new byte[inputStream.available()];
    @SuppressWarnings("unused")
    int bytesRead = inputStream.read(data);
    inputStream.close();
    // Decoded with the platform's default charset.
    String configData = new String(data);

    config = new JsonParser().parse(configData).getAsJsonArray();

    if (config == null)
      config = new JsonArray();

    return config;
  }
}
