/*
 * Finds where a metric's sample series turns anomalous or flat near a reference time, and returns
 * that position or -1. Each public method first trims the samples to a window around endDate and
 * turns them into a list of doubles. It then resolves the group graph id and name, builds a
 * 10:00–16:00 baseline window, and asks OutlierDetector for outlier indices. The anomaly methods
 * narrow those indices with getNearestOutliers and map the result back to the caller's full list
 * by timestamp. Both getnearestAnomaly overloads add the detector's API time to the
 * MetricCache.dataCache entry named after the current thread, so that entry must exist before they
 * run.
 */
package com.dorrerio.autoRca.core.rca;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.autoRca.utility.NodeGraphVal;
import com.ml.OutlierDetector;
import com.ml.Outliers;
import com.ml.api.MetricAggData;
import com.ml.api.MetricThreshold;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances carry state between calls, because the ten-argument getnearestAnomaly overwrites the
 * vector field each time it runs.
 */
public class Nearest {

    /**
     * Used by the ten-argument anomaly method and getFlatness; the eight-argument overload logs
     * through Constants.rcaEngineLogger instead.
     */
    private static final Logger logger = LogManager.getLogger(Nearest.class);
    /**
     * Holds the vector passed to the most recent ten-argument getnearestAnomaly call.
     */
    private String vector;
    /**
     * A sample value must be strictly greater than this for the ten-argument getnearestAnomaly to
     * report an anomaly. The same limit decides whether the aggregated-threshold check can discard
     * the outlier.
     */
    double minAnomalyPoint = 4.00; 
    /**
     * Get the index where the last run of consecutive outliers near the reference time starts
     *
     * @param responsedata sample points the outlier indices refer to
     * @param outliers outlier indices
     * @param refftime reference time in milliseconds
     * @param cutOffTime earliest accepted outlier time when the nearest window is applied
     * @param tWinNrstmin nearest window in minutes, -1 to accept every outlier up to the reference time
     * @return index of the outlier, or -1 if none
     */
    public Integer getNearestOutliers(ArrayList<SampleData> responsedata, ArrayList<Integer> outliers, long refftime, Long cutOffTime, Integer tWinNrstmin) {

        // Keeps the outlier indices that pass the time filter, in the order of the outliers list;
        // the walk-back below treats the last entry as the end of the run.
        ArrayList<Integer> nearestStack = new ArrayList<Integer>();
        long outlierTime = -1;

        int timewindow = -1;
        boolean applyNearestWindow = false;
        // A value of -1 turns the window off; otherwise the minutes become milliseconds, e.g. 15
        // gives 900000.
        if (tWinNrstmin != -1) {
            timewindow = tWinNrstmin * 60 * 1000; //In mili-second
            applyNearestWindow = true;
        }


        ArrayList<String> outlier_time = new ArrayList<>();
        String outltime;
        // Each outlier index is looked up in responsedata, so every index must be valid for that
        // list; a bad index throws and is not caught here. The formatted times are collected only
        // for the debug log.
        for (int i = 0; i < outliers.size(); i++) {
            outlierTime = responsedata.get(outliers.get(i)).getTimeStampMillis();
            outltime = epochtodate(outlierTime);
            outlier_time.add(outltime);
            if (applyNearestWindow) {
                logger.debug("outlierTime: {}", outlierTime);
                // Three conditions must all hold: within timewindow of refftime on either side, at
                // most one minute after refftime, and not before cutOffTime. For example, with
                // refftime 10:30, a 15-minute window and cutoff 10:20, only outliers from 10:20 to
                // 10:31 are kept. A null cutOffTime throws NullPointerException on unboxing once
                // an outlier passes the first two checks.
                if (Math.abs(refftime - outlierTime) < timewindow && outlierTime <= refftime + (60 * 1000) && outlierTime >= cutOffTime) {
                    nearestStack.add(outliers.get(i));
                }
            } else {
                // With the window off, every outlier at or before refftime is kept and cutOffTime
                // is not consulted.
                if (outlierTime <= refftime) {
                    nearestStack.add(outliers.get(i));
                }
            }
        }

        logger.debug("timewindow: {}, refftime: {}, cutOffTime: {}, tWinNrstmin: {}, applyNearestWindow: {}, nearestStack: {},outlier_Time: {}", timewindow, refftime, cutOffTime, tWinNrstmin, applyNearestWindow, nearestStack, outlier_time);
        // Walk back from the last outlier while the indices stay consecutive
        if (!nearestStack.isEmpty()) {
            // Starts at the last kept index and steps back while the indices stay consecutive. For
            // example, [3, 7, 8, 9] gives 9, then 8, then 7, and stops at 3, so 7 is returned. A
            // single entry returns itself.
            int res = nearestStack.get(nearestStack.size() - 1);
            for (int i = nearestStack.size() - 2; i >= 0; i--) {
                if (res - nearestStack.get(i) == 1) {
                    res = nearestStack.get(i);
                } else {
                    break;
                }
            }
            return res;
        }
        return -1;
    }

    /**
     * Renders epoch milliseconds as dd/MM/yyyy HH:mm:ss in the Asia/Calcutta zone, for log
     * messages only. A new formatter is built on every call, so no SimpleDateFormat instance is
     * shared between threads.
     */
    private String epochtodate(long referenceTime) {
        Date date = new Date(referenceTime);
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        String formatted = format.format(date);

        return formatted;
    }

    /**
     * Returns, in input order, the samples whose timestamps fall in the inclusive range from
     * endDate minus backwardSkipTimeInminutes to endDate plus forwardSkipTimeInminutes. For
     * example, with endDate 12:00, 30 minutes back and 5 forward, the range is 11:30 to 12:05. If
     * endDate does not parse with Constants.INPUTFORMAT, the stack trace is printed and an empty
     * list comes back.
     */
    private ArrayList<SampleData> getsampleDataforWindow(ArrayList<SampleData> list, String endDate) {

        SimpleDateFormat sdf = new SimpleDateFormat(Constants.INPUTFORMAT);
        ArrayList<SampleData> sampleData = new ArrayList<SampleData>();
        try {

            Date date = sdf.parse(endDate);

            // The minute offsets are converted with double arithmetic and then truncated to long
            // milliseconds.
            long starttime = (long) (date.getTime() - (Constants.backwardSkipTimeInminutes * 60.0 * 1000.0));
            long endtime = (long) (date.getTime() + (Constants.forwardSkipTimeInminutes * 60.0 * 1000.0));
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getTimeStampMillis() >= starttime && list.get(i).getTimeStampMillis() <= endtime) {
                    sampleData.add(list.get(i));
                }
            }

            logger.debug("startTime: {}, endTime: {}, sampleData: {}, endDate: {}", starttime, endtime, sampleData, endDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sampleData;
    }

    /**
     * Returns the index in value of the sample where the last consecutive outlier run near
     * refftimeStamp starts, or -1. It drops the outlier when its value is at or below
     * minAnomalyPoint. It also drops it when the value is above that limit and the aggregated
     * threshold is at least the value. On success it copies the node's graph values into
     * grpGrphIdVecGraphVal, a map the caller owns. Any exception gives -1.
     */
    public int getnearestAnomaly(ArrayList<SampleData> value, String grpgrph, String vector, String endDate, String ip, Constants constants, long refftimeStamp, Long cutOffTime, LinkedHashMap<String, NodeGraphVal> grpGrphIdVecGraphVal, String affectedNode) {

        try {
            logger.info("Going to getNearest Anomaly for value: {}", value);
            this.vector = vector;
            if (value != null && !value.isEmpty()) {
                logger.info("value is not null");

                OutlierDetector detector = new OutlierDetector();
                ArrayList<SampleData> graphVals = getsampleDataforWindow(value, endDate);

                ArrayList<Double> doubleList = responsetoDoubleList(graphVals);    //Variable to store the values of the graph
                // These start empty so the catch block's log still has a value when resolution
                // fails early.
                String grpgrphId = "";
                String grpgrphName = "";
                try {
                    // A group graph containing ':' is taken as a name and one containing '_' as an
                    // id; the other form comes from the static nameToid or idToname map. A missing
                    // map entry, or a string with neither separator, makes a later split or names
                    // access throw. The inner catch handles that, and the method returns -1.
                    if (grpgrph.contains(":")) {
                        grpgrphName = grpgrph;
                        grpgrphId = Constants.nameToid.get(grpgrph);
                    } else if (grpgrph.contains("_")) {
                        grpgrphId = grpgrph;
                        grpgrphName = Constants.idToname.get(grpgrph);
                    }

                    // The findOutliers call reads ids[0], ids[1], names[0] and names[1], so each
                    // form must split into at least two parts or an ArrayIndexOutOfBoundsException
                    // is caught below.
                    String[] ids = grpgrphId.split("_");
                    String[] names = null;
                    if (grpgrphName.contains(":")) {
                        names = grpgrphName.split(":");
                    } else if (grpgrphName.contains("_")) {
                        names = grpgrphName.split("_");
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat(Constants.INPUTFORMAT);
                    int anomalyindex = -1;

                    // The baseline window moves endDate back by AggregationApibizzday hours and
                    // then uses 10:00 to 16:00 of that day, in the JVM's default time zone. For
                    // example, with 24 hours and endDate at 09:00, the window is the previous day
                    // from 10:00 to 16:00.
                    Date date = sdf.parse(endDate);
                    long millis = date.getTime() - ((60 * 60 * 1000) * constants.AggregationApibizzday);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(millis);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);

                    calendar.set(Calendar.HOUR_OF_DAY, 10);

                    String start = sdf.format(calendar.getTime());

                    calendar.set(Calendar.HOUR_OF_DAY, 16);
                    String end = sdf.format(calendar.getTime());


                    // The tier pattern is the first '>'-separated part plus ".*". When the vector
                    // has exactly four parts, the fourth is appended, so "T>S>I>X" gives "T.*X".
                    String[] vectorArr = vector.split(">");
                    String testrun = constants.TestRun;
                    String tier = vectorArr[0] + ".*";

                    if (vectorArr.length == 4) {
                        tier += vectorArr[3];
                    }

                    // Both URLs take the masterProtocol prefix; the access token placeholder is
                    // replaced with an empty string and the SID placeholder with chkgraphApiSID.
                    String tsdbCheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + Constants.tsdbcheckgraphAPI;
                    String CheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + Constants.CheckGraphAPI.replace("<accesstoken>", "").replace("<SID>", Constants.chkgraphApiSID);
                    HierarchicalComponent hierarchyHelper = new HierarchicalComponent();
                    String hComp = null;

                    if (!ip.contains("https://")) {
                        hComp = hierarchyHelper.getHierarchialComponentLevel(ids[0], Integer.parseInt(testrun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
                    } else {
                        hComp = hierarchyHelper.getHierarchialComponentLevel(ids[0], Integer.parseInt(testrun), ip, null);
                    }

                    logger.debug("CheckGraphAPI: {},doubleList: {}", CheckGraphAPI, doubleList);

                    // The returned indices are used as positions in graphVals, which lines up with
                    // doubleList because doubleList was built from graphVals in the same order.
                    Outliers outliers = detector.findOutliers(CheckGraphAPI, Constants.fetchAPI, ip, ids[0], ids[1], names[0], names[1], tier, testrun, start, end, Constants.AggregationApiMode, doubleList, null, constants.DupperFenceSupport, constants.VupperFenceSupport, constants.datapercentageAnomalywindow, constants.applyAggregation, constants.usefetchApi, Constants.INPUTFORMAT, constants.systemProxy, Constants.connectionTimeoutinmillis, tsdbCheckGraphAPI, constants.alertInterface, hComp);
                    // An entry for the current thread name must already exist in the cache. If it
                    // does not, the exception is caught below and the method returns -1.
                    long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
                    // Adds this call's detector API time to the cumulative time stored for the
                    // current thread.
                    MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime((long) (prevTime + outliers.getApiTime()));
                    anomalyindex = getNearestOutliers(graphVals, (ArrayList<Integer>) outliers.getIndices(), refftimeStamp, cutOffTime, constants.tWinNrstmin);

                    MetricAggData aggData = new MetricAggData();
                    logger.debug("anomalyindex: {}, outliers.getIndices(): {}, graphVals: {}", anomalyindex, outliers.getIndices(), graphVals);
                    // When an outlier is kept, the aggregated threshold for the same metric and
                    // baseline window is fetched. If the sample is above minAnomalyPoint and the
                    // aggregate is at least the sample, the anomaly is dropped. For example, a
                    // sample of 12.0 with an aggregate of 15.0 gives -1, while an aggregate of
                    // 10.0 keeps it.
                    if (anomalyindex > -1) {
                        aggData = MetricThreshold.MetricThresholdmonitor(CheckGraphAPI, Constants.fetchAPI, ip, start, end, ids[0], ids[1], names[0], names[1], tier, testrun, Constants.AggregationApiMode, constants.usefetchApi, Constants.INPUTFORMAT, constants.systemProxy, Constants.connectionTimeoutinmillis, tsdbCheckGraphAPI, constants.alertInterface, hComp, endDate);
                        logger.debug("minAnomalyPoint: {},aggData.getMetricAggregatedValue(): {}, doubleList.get(anomalyindex): {}", minAnomalyPoint, aggData.getMetricAggregatedValue(), doubleList.get(anomalyindex));
                        if (anomalyindex > -1 && graphVals.get(anomalyindex).getGraphVal() > minAnomalyPoint && aggData.getMetricAggregatedValue() >= doubleList.get(anomalyindex)) {
                            anomalyindex = -1;
                        }
                    }

                    logger.debug("GrpGraphName: {}, Vector: {}, Graph Vals: {}, Anomaly index: {}, ApiThreshold: {}, aggData.getMetricAggregatedValue(): {}", grpgrphName, vector, doubleList.toString(), anomalyindex, outliers.getAggregatedValue());

                    // Used only for the time range in the log lines; when tWinNrstmin is -1 it
                    // becomes -60000.
                    int timewindow = constants.tWinNrstmin * 60 * 1000;
                    // Reporting also needs the sample to exceed minAnomalyPoint, so a surviving
                    // outlier with value 3.0 goes to the "no anomalies" branch and yields -1.
                    if (anomalyindex > -1 && graphVals.get(anomalyindex).getGraphVal() > minAnomalyPoint) {
                        logger.debug("graphVals.get(anomalyindex).getGraphVal(): {}", graphVals.get(anomalyindex).getGraphVal());

                        // The aggregation details are logged only when the detector did not serve
                        // the result from its cache and returned an aggregated value other than
                        // -1.
                        if (!outliers.getCacheHit() && outliers.getAggregatedValue() != -1) {
                            logger.info("Metric: {}:{} | Agg. vector: {} | Agg. Value: {}", names[0], names[1], outliers.getAggregationVector(), outliers.getAggregatedValue());
                        }

                        logger.debug("GRAPH VALUES: {} | Affected Node: {}", graphVals, affectedNode);
                        logger.debug("Anomaly found for GraphName: {}, Vector: {}, within time range: [{},{}] at time stamp: {}"
                                , grpgrphName, vector, epochtodate(refftimeStamp - timewindow), epochtodate(refftimeStamp), epochtodate(graphVals.get(anomalyindex).getTimeStampMillis()));
                        logger.debug("Node to Update. {}:{}#{}", names[0], names[1], vector);
                        // These lookups feed debug logs only; they are wrapped so a failure here
                        // cannot stop the anomaly from being returned.
                        try {
                            logger.debug("grpGrphIdVecGraphVal.contains: {}, grpGrphIdVecGraphVal: {}", grpGrphIdVecGraphVal.containsKey(names[0] + ":" + names[1] + "#" + vector), grpGrphIdVecGraphVal.toString());
                            logger.debug("grpGrphIdVecGraphVal.contains: {}", grpGrphIdVecGraphVal.get(names[0] + ":" + names[1] + "#" + vector));
                        } catch (Exception e) {
                            logger.debug("error::::::: {}", e.toString());
                        }

                        // When the key "name0:name1#vector" holds non-empty graph values, they are
                        // wrapped in a new NodeGraphVal under the same key plus "@affectedNode". A
                        // value already stored under that key is replaced.
                        if (grpGrphIdVecGraphVal.containsKey(names[0] + ":" + names[1] + "#" + vector) && !grpGrphIdVecGraphVal.get(names[0] + ":" + names[1] + "#" + vector).getGraphValues().isEmpty()) {
                            logger.debug("Added Graph values for Node: {}:{}#{} | affected Node: {}", names[0], names[1], vector, affectedNode);
                            grpGrphIdVecGraphVal.put(names[0] + ":" + names[1] + "#" + vector + "@" + affectedNode, new NodeGraphVal(grpGrphIdVecGraphVal.get(names[0] + ":" + names[1] + "#" + vector).getGraphValues()));
                        }

                        // anomalyindex refers to the windowed graphVals, so the caller's index is
                        // found by matching the timestamp in the full list. The first equal
                        // timestamp wins.
                        for (int i = 0; i < value.size(); i++) {
                            if (value.get(i).getTimeStampMillis() == graphVals.get(anomalyindex).getTimeStampMillis()) {
                                return i;
                            }
                        }
                    } else {
                        logger.debug("No anomalies found for GraphName: {}, Vector: {}, within time range: [{},{}]"
                                , grpgrphName, vector, epochtodate(refftimeStamp - timewindow), epochtodate(refftimeStamp));
                    }

                } catch (Exception e) {
                    // Logs the context and falls through to return -1. The outer catch returns -1
                    // for failures outside this block.
                    logger.error("Exception in Spike Detection. Ip: {}, vector: {}, GrpGraphId: {}, endDate: {}", ip, vector, grpgrphId, endDate);
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            logger.debug("Exception in Neareset : {}", e.toString());
            e.printStackTrace();
            return -1;
        }
        // Reached when value is null or empty, when no anomaly survives the checks, or when an
        // exception was caught in the inner block.
        return -1;
    }

    /**
     * Runs the same nearest-outlier detection but skips the minAnomalyPoint and
     * aggregated-threshold checks and leaves every map unchanged. It resolves ids and names
     * through GrpGraphName instead of the static maps. It may replace the test run per ip, builds
     * the URL from that ip's machine config, and logs to rcaEngineLogger.
     */
    public int getnearestAnomaly(ArrayList<SampleData> value, String grpgrph, String vector, String endDate, String ip, Constants constants, long refftimeStamp,Long cutOffTime) {

        // Returns -1 before any work for null or empty input. The windowing and conversion below
        // run outside the try block.
        if(value == null || value.isEmpty())
            return -1;

        OutlierDetector detector = new OutlierDetector();
        ArrayList<SampleData> graphVals = getsampleDataforWindow(value , endDate);

        ArrayList<Double> doubleList = responsetoDoubleList(graphVals);
        String grpgrphId = "";
        String grpgrphName = "";

        try{
            GrpGraphName grpGraphNameobj = new GrpGraphName();
            //Get grpGraph Id or Name
            if(grpgrph.contains(":")){
                grpgrphName = grpgrph;
                // Resolving the id goes through the static getGrpGraphId, while resolving the name
                // goes through the instance method.
                grpgrphId = GrpGraphName.getGrpGraphId(grpgrph ,ip , constants.systemProxy);
            }else if(grpgrph.contains("_")){
              grpgrphId = grpgrph;
              grpgrphName = grpGraphNameobj.getGrpGraphName(grpgrph, ip , constants.systemProxy);
            }

            String[] ids = grpgrphId.split("_");
            // Names are split only on ':' here, whereas the other two methods also accept '_'.
            String[] names = grpgrphName.split(":");

            SimpleDateFormat sdf=new SimpleDateFormat(Constants.INPUTFORMAT);
            int anomalyindex = -1;
            Date date = sdf.parse(endDate);

            long millis = date.getTime()-(3600*1000*constants.AggregationApibizzday);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            calendar.set(Calendar.MILLISECOND , 0);
            calendar.set(Calendar.SECOND , 0);
            calendar.set(Calendar.MINUTE , 0);
            calendar.set(Calendar.HOUR_OF_DAY , 0);

            calendar.set(Calendar.HOUR_OF_DAY , 10);
            String start = sdf.format(calendar.getTime());

            calendar.set(Calendar.HOUR_OF_DAY , 16);
            String end = sdf.format(calendar.getTime());

            String[] vectorArr = vector.split(">");
            String testrun = constants.TestRun;
            String tier = vectorArr[0] + ".*";

            if(vectorArr.length == 4){
                tier += vectorArr[3];
            }

            // Outside debug mode, a test run registered for this ip in DcTestrun replaces
            // constants.TestRun.
            if(!Constants.debugMode){
                if(constants.DcTestrun.containsKey(ip)){
                    testrun = constants.DcTestrun.get(ip);
                }
            }

            // machineConfigMap must contain ip; a missing entry throws NullPointerException, which
            // the catch turns into -1.
            String CheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + Constants.CheckGraphAPI.replace("<accesstoken>", Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken())
                            .replace("<SID>", Constants.machineConfigMap.get(ip).getChkgraphApiSID());

            // This overload passes no TSDB URL, alert interface or hierarchy component, unlike the
            // call in the ten-argument method.
            Outliers outliers = detector.findOutliers(CheckGraphAPI, Constants.fetchAPI, ip, ids[0], ids[1], names[0] , names[1] ,
                    tier , testrun, start , end , Constants.AggregationApiMode, doubleList, null, constants.DupperFenceSupport , constants.VupperFenceSupport , constants.datapercentageAnomalywindow, constants.applyAggregation, constants.usefetchApi, Constants.INPUTFORMAT, constants.systemProxy,
                    Constants.connectionTimeoutinmillis);

            // The current thread's name must have an entry in dataCache.
            long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
            MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime((long) (prevTime + outliers.getApiTime()));

            anomalyindex = getNearestOutliers(graphVals, (ArrayList<Integer>) outliers.getIndices(),refftimeStamp ,cutOffTime , constants.tWinNrstmin);

            Constants.rcaEngineLogger.debug("GrpGraphName:- " + grpgrphName + ", Vector:- " + vector + ", Graph Vals:{" + doubleList.toString() + "}" +", Anomaly index:- " + anomalyindex + ", ApiThreshold:- " + outliers.getAggregatedValue());

            if(anomalyindex > -1){

                if(!outliers.getCacheHit() && outliers.getAggregatedValue() != -1){
                    Constants.rcaEngineLogger.debug("Metric: " + names[0] + ":" + names[1] + " Agg. vector: " + outliers.getAggregationVector() + " Agg. Value: " + outliers.getAggregatedValue());
                }

                // Maps the windowed index back to value by the first matching timestamp, as in the
                // ten-argument method.
                for(int i=0 ; i < value.size() ; i++){
                    if(value.get(i).getTimeStampMillis() == graphVals.get(anomalyindex).getTimeStampMillis()){
                        return i;
                    }
                }
            }
            
        }catch(Exception e){
            Constants.rcaEngineLogger.error("Exception in Spike Detection.Ip= " + ip + " vector= " + vector + " GrpGraphId= " + grpgrphId + " endDate= " + endDate);
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * This function used to get the info about flatness metri w.r.t given time
     *
     * @param value: it is arraylist of point
     * @param grpgrph: group graph
     * @param vector: vector
     * @param endDate: endDate
     * @param ip
     * @param constants
     * @return
     */
    public int getFlatness(ArrayList<SampleData> value, String grpgrph, String vector, String endDate, String ip, Constants constants, long refftimeStamp, Long cutOffTime) {
        // The result is taken straight from the flatness-aware detector call and is a position in
        // the windowed graphVals, not in value. It is neither narrowed by getNearestOutliers nor
        // added to MetricCache.
        if (value != null && !value.isEmpty()) {


            /*
             * To check if it shows flatness
             */
            OutlierDetector detector = new OutlierDetector();
            ArrayList<SampleData> graphVals = getsampleDataforWindow(value, endDate);    //Variable to store the values of the graph
            ArrayList<Double> doubleList = responsetoDoubleList(graphVals);
            logger.debug("graphVals: {}, doubleList: {}, value: {}, endDate: {}", graphVals, doubleList, value, endDate);
            String grpgrphId = "";
            String grpgrphName = "";
            try {
                if (grpgrph.contains(":")) {
                    grpgrphName = grpgrph;
                    // Uses the same static-map resolution as the ten-argument getnearestAnomaly,
                    // with the same failure modes handled by the catch below.
                    grpgrphId = Constants.nameToid.get(grpgrph);
                } else if (grpgrph.contains("_")) {
                    grpgrphId = grpgrph;
                    grpgrphName = Constants.idToname.get(grpgrph);
                }

                String[] ids = grpgrphId.split("_");
                String[] names = null;
                if (grpgrphName.contains(":")) {
                    names = grpgrphName.split(":");
                } else if (grpgrphName.contains("_")) {
                    names = grpgrphName.split("_");
                }

                SimpleDateFormat sdf = new SimpleDateFormat(Constants.INPUTFORMAT);
                int anomalyindex = -1;

                Date date = sdf.parse(endDate);
                long millis = date.getTime() - ((60 * 60 * 1000) * constants.AggregationApibizzday);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);

                calendar.set(Calendar.HOUR_OF_DAY, 10);

                String start = sdf.format(calendar.getTime());

                calendar.set(Calendar.HOUR_OF_DAY, 16);
                String end = sdf.format(calendar.getTime());

                String[] vectorArr = vector.split(">");
                String testrun = constants.TestRun;
                String tier = vectorArr[0] + ".*";

                if (vectorArr.length == 4) {
                    tier += vectorArr[3];
                }

                String tsdbCheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + Constants.tsdbcheckgraphAPI;
                String CheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + Constants.CheckGraphAPI.replace("<accesstoken>", "").replace("<SID>", Constants.chkgraphApiSID);

                HierarchicalComponent hierarchyHelper = new HierarchicalComponent();
                String hComp = null;

                if (!ip.contains("https://")) {
                    hComp = hierarchyHelper.getHierarchialComponentLevel(ids[0], Integer.parseInt(testrun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
                } else {
                    hComp = hierarchyHelper.getHierarchialComponentLevel(ids[0], Integer.parseInt(testrun), ip, null);
                }
                // The two extra arguments, resourceThresholdpct and Nconsecutiveflatnesscheck,
                // select the detector overload used for the flatness check.
                Outliers outliers = detector.findOutliers(CheckGraphAPI, Constants.fetchAPI, ip, ids[0], ids[1], names[0], names[1], tier, testrun, start, end, Constants.AggregationApiMode, doubleList, null, constants.DupperFenceSupport, constants.VupperFenceSupport, constants.datapercentageAnomalywindow, constants.applyAggregation, constants.usefetchApi, Constants.INPUTFORMAT, constants.systemProxy, Constants.connectionTimeoutinmillis, tsdbCheckGraphAPI, constants.alertInterface, hComp, constants.resourceThresholdpct, constants.Nconsecutiveflatnesscheck);

                logger.info("Outlier Indices: {}", outliers.getIndices());
                // Takes the first reported index, so indices [5, 6, 7] give 5, and an empty list
                // gives -1.
                if (outliers.getIndices().size() == 0) {
                    anomalyindex = -1;
                } else {
                    anomalyindex = (Integer) outliers.getIndices().get(0);
                }

                return anomalyindex;
            } catch (Exception e) {
                logger.error("issue in checking in Flatness of Metric: {}", grpgrphName);
                e.printStackTrace();
            }

        }
        // Reached for null or empty input, or after an exception has been logged.
        return -1;
    }

    /**
     * Function used to get the Double list of values
     *
     * @param graphVals graph values
     * @return double List
     */
    private ArrayList<Double> responsetoDoubleList(ArrayList<SampleData> graphVals) {

        // Builds one entry per sample in the same order, so position i here matches position i in
        // graphVals.
        ArrayList<Double> doubles = new ArrayList<Double>();

        for (SampleData data : graphVals) {

            doubles.add(data.getGraphVal());
        }

        return doubles;
    }
}
