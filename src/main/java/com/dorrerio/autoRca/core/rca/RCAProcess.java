/*
 * Runs one root-cause analysis job for a single incident on a worker thread. `run` reloads the
 * static metric id/name maps and then routes the work. Ids starting with "T" that have alerts go
 * to TierRCA; all others are filtered and handed to RCA. Afterwards it releases the shared maps,
 * checks the age of entries in `MetricCache.dataCache` and writes the incident's cached data to
 * disk. Last, it takes a priority id out of `RCAProcessStack.PriorityRunning` so
 * `fillPriorityStack` can queue it again.
 */
package com.dorrerio.autoRca.core.rca;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.RCA;
import com.dorrerio.autoRca.core.rca.TierRca.TierRCA;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RCAProcess implements Runnable{

  /**
   * Alerts for the incident; when null, all analysis and cache work is skipped and only the
   * closing priority bookkeeping runs.
   */
  public ArrayList<Alert_Data> cache;
  /**
   * 1 means a priority re-run and -1 an ordinary run from the stacks; a failed re-run sets it to
   * 0, which skips the final update to status 2 but still clears `PriorityRunning`.
   */
  public int processingStatus;
  public String processIncidentId;
  public Constants constants;
  /** Runs under way; the last one to end swaps in the empty lookup maps. */
  private static int runningRcas = 0;
  
  
  public RCAProcess(ArrayList<Alert_Data> cache , int processingStatus , String processIncidentId ,  Constants constants ) {
    this.constants = constants;
    this.cache = cache;
    this.processingStatus = processingStatus;
    this.processIncidentId = processIncidentId;
  }


  @Override
  public void run() {
    //Run rca algorithm
    
    Constants.rcaEngineLogger.debug("Datacache size: " + MetricCache.dataCache.keySet().toString());
    Constants.rcaEngineLogger.debug("IdtoName cache size: " + Constants.idToname.keySet().toString());
    Constants.rcaEngineLogger.debug("NameToId cache size: " + Constants.nameToid.keySet().toString());

    Constants.rcaEngineLogger.debug("Free Memory to JVM: " + Runtime.getRuntime().freeMemory());
    Constants.rcaEngineLogger.debug("Max. Memory to JVM: " + Runtime.getRuntime().maxMemory());
    if(cache !=null) {
      // idToname and nameToid are static, so each run reloads them here, and the last run still
      // under way swaps in empty maps when done. Runs on other pool threads see the same maps.
      synchronized (RCAProcess.class) {
        runningRcas++;
      }
      Constants.idToname = ExecuteQuery.getCustomMetricsIdtoName();
      Constants.nameToid = ExecuteQuery.getCustomMetricsNametoId();
      if (processIncidentId.startsWith("T") && !cache.isEmpty()){

        TierRCA tierRCA = new TierRCA();

        try{
          Constants.rcaEngineLogger.info("Started Tier rca: " + processIncidentId);
          //Deep copy
          Constants tiercons = (Constants) Helper.deepCopyv1(constants);
          // `TestRun` is the second "##"-separated field of the first alert's ip, so "a##b" gives
          // "b"; an ip without "##" throws, and the catch below handles it.
          tiercons.TestRun = cache.get(0).getIp().split("##")[1];
          tierRCA.triggerRca(cache, processIncidentId, processingStatus, tiercons);
        }catch (Exception e){
          e.printStackTrace();
          // A failed re-run keeps its row in status 0, so it is run again.
          if(processingStatus == 1){
            processingStatus = 0;
          }
        }

      } else {
        // Alerts already flagged 1 are dropped; the rest are reset to flag 0 and kept, and any
        // kept `vName` containing ".*" marks the vector invalid.
        ArrayList<Alert_Data> filteredCache = new ArrayList<>();
        boolean validVector = true;
        for(Alert_Data alertData : cache){
          if(alertData.getRcaFlag() != 1){
            alertData.setRcaFlag(0);
            filteredCache.add(alertData);
            if(alertData.vName.contains(".*")){
              validVector = false;
            }
          }
        }

        // A re-run goes ahead even when `filteredCache` is empty or the vector is invalid; those
        // checks gate only ordinary runs.
        if(processingStatus == 1){
          Constants.rcaEngineLogger.info("Re-rca of the ServerLevel rca == " + processIncidentId);
          //Deep copy
          Constants servercons = (Constants) Helper.deepCopyv1(constants);
          RCA rca = new RCA(filteredCache, processingStatus, processIncidentId, servercons);
          try{
            // Kept alerts are upserted before analysis, so a failed upsert skips both `triggerRCA`
            // and the status update.
            ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(filteredCache));
            rca.triggerRCA();
            // Marks the priority row as done (2); the closing block repeats this whenever the
            // status is still 1.
            ExecuteQuery.updatePriorityIncidentId(processIncidentId, 2);
          }catch (Exception e){
            e.printStackTrace();
            // A failed re-run keeps its row in status 0, so it is run again.
            processingStatus = 0;
          }

        }else if(!filteredCache.isEmpty() && validVector){
          Constants.rcaEngineLogger.info("Started server rca: " + processIncidentId);
          //Deep copy
          Constants servercons = (Constants) Helper.deepCopyv1(constants);
          RCA rca = new RCA(filteredCache, processingStatus, processIncidentId, servercons);
          try{
            ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(filteredCache));
            rca.triggerRCA();
          }catch (Exception e){
            e.printStackTrace();
          }

        }else {

          Constants.rcaEngineLogger.info("Cannot start rca for " + processIncidentId + " valid vector: " + validVector + " filtered cache size: " + filteredCache.size());
        }
      }

      synchronized (RCAProcess.class) {
        // Decrement and swap share one lock, so the maps are emptied only after the last
        // concurrent run has finished with them.
        if (--runningRcas == 0) {
          Constants.idToname = new ConcurrentHashMap<>();
          Constants.nameToid = new ConcurrentHashMap<>();
        }
      }

      // With more than one incident cached, `CheckOldEntriesinCache` is run with
      // `cacheRefreshtimeInterval`.
      if(MetricCache.dataCache.size() > 1){

        Constants.rcaEngineLogger.debug("Datacache size exceeding limit. ID: " + MetricCache.dataCache.keySet().toString());
        Helper.CheckOldEntriesinCache(constants.cacheRefreshtimeInterval);
      }

      emptyCache(processIncidentId);
    }
    
    //If priority update status
    if(processingStatus == 1){
      try{
        ExecuteQuery.updatePriorityIncidentId(processIncidentId, 2);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
    // A priority run (0 after a failure) lets fillPriorityStack queue its id again.
    if(processingStatus >= 0){
      RCAProcessStack.PriorityRunning.remove(processIncidentId);
    }
  }


  /**
   * Writes the incident's cached data to `IncidentdataDir` only when `dataCache` holds an entry
   * for the id.
   */
  public void emptyCache (String processIncidentId){
    if(MetricCache.dataCache.containsKey(processIncidentId)){
      Helper.writetoCache(processIncidentId, constants.IncidentdataDir);

    }
  }
  
}
