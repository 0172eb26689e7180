package com.dorrerio.autoRca.core.rca;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.ml.OutlierDetector;
import com.ml.Outliers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Finds the outlier in a metric series that lies closest before a reference time, and maps it back
 * to a position in the caller's series.
 */
public class Nearest {
  
  //Returns nearest outlier from refftime
  public Integer getnearestourtliers(ArrayList<SampleData> responsedata , ArrayList<Integer> outliers , long refftime,Long cutOffTime , Integer tWinNrstmin){

    //Filter data within the timestamp range
    ArrayList<Integer> nearestStack = new ArrayList<>();

    // A tWinNrstmin of -1 turns the window off. Any other value is in minutes, so 15 gives 900000
    // ms. A value of 0 admits no outlier, because the distance test is strict.
    int timewindow = -1;
    boolean applyNearestWindow = false;
    if (tWinNrstmin != -1){
      timewindow = tWinNrstmin * 60 * 1000;
      applyNearestWindow = true;
    }
    
    for (int i =0 ; i < outliers.size(); i++){
      long outlierTime = responsedata.get(outliers.get(i)).getTimeStampMillis();
      
      if(applyNearestWindow){
        // Keeps only outliers that fall inside the window, not after refftime and not before
        // cutOffTime. cutOffTime is unboxed only on this branch.
        if(Math.abs(refftime-outlierTime) < timewindow && outlierTime <= refftime && outlierTime >= cutOffTime){
          nearestStack.add(outliers.get(i));
        }
      }else{
        if(outlierTime <= refftime){
          nearestStack.add(outliers.get(i));
        }
      }
      
    }

    //Find nearest to refftime
    
    if(!nearestStack.isEmpty()){
      // The last kept entry is taken as the nearest, so outliers must be in ascending index order.
      // The walk back then returns the first index of that final run of consecutive outliers, so
      // [3,7,8,9] gives 7.
      int res = nearestStack.get(nearestStack.size() - 1);
      int i = nearestStack.size() - 2;
      while(i>=0 && res - nearestStack.get(i) == 1){
        res = nearestStack.get(i);
        i -=1;
      }
      return res;
    }else{
      return -1;
    }

  }



  /**
   * Keeps samples from backwardSkipTimeInminutes before endDate to forwardSkipTimeInminutes after
   * it, with both ends inclusive. If endDate does not parse, the result is empty.
   */
  private ArrayList<SampleData> getsampleDataforWindow(ArrayList<SampleData> list, String endDate) {

    SimpleDateFormat sdf=new SimpleDateFormat(Constants.INPUTFORMAT);
    ArrayList<SampleData> sampleData=new ArrayList<>();
    try {

      Date date = sdf.parse(endDate);
      long starttime= (long) (date.getTime()-Constants.backwardSkipTimeInminutes*60*1000);
      long endtime=(long) (date.getTime()+Constants.forwardSkipTimeInminutes*60*1000);

      for(int i=0;i<list.size();i++){

        if(list.get(i).getTimeStampMillis()>= starttime && list.get(i).getTimeStampMillis()<=endtime){
          sampleData.add(list.get(i));
          
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    
    return sampleData;
  }


  /**
   * Returns a position in value, or -1 when there is no anomaly or any step throws. Outlier
   * indices point into the windowed graphVals, not into value.
   */
  public int getnearestAnomaly(ArrayList<SampleData> value, String grpgrph, String vector, String endDate, String ip, Constants constants, long refftimeStamp,Long cutOffTime) {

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
        grpgrphId = GrpGraphName.getGrpGraphId(grpgrph ,ip , constants.systemProxy);
      }else if(grpgrph.contains("_")){
       grpgrphId = grpgrph;
       grpgrphName = grpGraphNameobj.getGrpGraphName(grpgrph, ip , constants.systemProxy);
      }

      String[] ids = grpgrphId.split("_");
      String[] names = grpgrphName.split(":");

      SimpleDateFormat sdf=new SimpleDateFormat(Constants.INPUTFORMAT);
      Date date = null;
      int anomalyindex = -1;
      date = sdf.parse(endDate);

      // The baseline day is endDate minus AggregationApibizzday hours, cut back to midnight and
      // queried from 10:00 to 16:00 in the default time zone.
      long millis = date.getTime()-(3600*1000*constants.AggregationApibizzday);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(millis);
      calendar.set(Calendar.MILLISECOND , 0);
      calendar.set(Calendar.SECOND , 0);
      calendar.set(Calendar.MINUTE , 0);
      calendar.set(Calendar.HOUR_OF_DAY , 0);

      sdf.format(calendar.getTime());
      calendar.set(Calendar.HOUR_OF_DAY , 10);
      String start = sdf.format(calendar.getTime());

      calendar.set(Calendar.HOUR_OF_DAY , 16);
      String end = sdf.format(calendar.getTime());

      String[] vectorArr = vector.split(">");
      String testrun = constants.TestRun;
      // The tier pattern is the first vector part plus '.*', with the fourth part added when there
      // are four, so a>b>c>d gives a.*d.
      String tier = vectorArr[0] + ".*";

      if(vectorArr.length == 4){
        tier += vectorArr[3];
      }

      if(!Constants.debugMode){
        if(constants.DcTestrun.containsKey(ip)){
          testrun = constants.DcTestrun.get(ip);
        }
      }

      String CheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + Constants.CheckGraphAPI.replace("<accesstoken>", Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken())
              .replace("<SID>", Constants.machineConfigMap.get(ip).getChkgraphApiSID());

      Outliers outliers = detector.findOutliers(CheckGraphAPI, Constants.fetchAPI, ip, ids[0], ids[1], names[0] , names[1] ,
          tier , testrun, start , end , Constants.AggregationApiMode, doubleList, null, constants.DupperFenceSupport , constants.VupperFenceSupport , constants.datapercentageAnomalywindow, constants.applyAggregation, constants.usefetchApi, Constants.INPUTFORMAT, constants.systemProxy,
          Constants.connectionTimeoutinmillis);

      anomalyindex = getnearestourtliers(graphVals, (ArrayList<Integer>) outliers.getIndices(),refftimeStamp ,cutOffTime , constants.tWinNrstmin);

      Constants.rcaEngineLogger.debug("GrpGraphName:- " + grpgrphName + ", Vector:- " + vector + ", Graph Vals:{" + doubleList.toString() + "}" +", Anomaly index:- " + anomalyindex + ", ApiThreshold:- " + outliers.getAggregatedValue());

      if(anomalyindex > -1){

        if(!outliers.getCacheHit() && outliers.getAggregatedValue() != -1){
          Constants.rcaEngineLogger.debug("Metric: " + names[0] + ":" + names[1] + " Agg. vector: " + outliers.getAggregationVector() + " Agg. Value: " + outliers.getAggregatedValue());
        }

        // Maps the window index back to value by timestamp. The first match wins, and no match
        // falls through to -1.
        for(int i=0 ; i < value.size() ; i++){
          if(value.get(i).getTimeStampMillis() == graphVals.get(anomalyindex).getTimeStampMillis()){
            return i;
          }
        }
      }

      // Reached only when no index was returned above. The current thread's name must have an
      // entry in dataCache.
      long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
      MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime((long) (prevTime + outliers.getApiTime()));;
      
    }catch(Exception e){
      Constants.rcaEngineLogger.error("Exception in Spike Detection.Ip= " + ip + " vector= " + vector + " GrpGraphId= " + grpgrphId + " endDate= " + endDate);
      e.printStackTrace();
    }

    return -1;
  }


  private ArrayList<Double> responsetoDoubleList(ArrayList<SampleData> graphVals) {

    ArrayList<Double> doubles=new ArrayList<>();
    Iterator<SampleData> iter=graphVals.iterator();
    while(iter.hasNext()){
      SampleData data=iter.next();
      doubles.add(data.getGraphVal());
    }
    return doubles;
  }
}
