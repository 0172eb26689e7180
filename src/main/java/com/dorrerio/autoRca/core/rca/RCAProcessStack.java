/*
 * Runs a single endless dispatcher loop that drains three static stacks of incident ids into a
 * fixed pool of `nRcaWorkerThread` threads, each task being an RCAProcess. When all stacks are
 * empty it sleeps `rcaEngineSleepMin` minutes and refills the priority stack from database rows in
 * status 0. Each pass dispatches every priority id (status 1), then every tier id, then a single
 * server id (status -1). Priority ids are recorded in `PriorityRunning` before dispatch, and
 * RCAProcess removes them when its run ends.
 */
package com.dorrerio.autoRca.core.rca;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.PriorityIncidentID;

import java.util.ArrayList;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RCAProcessStack implements  Runnable{

  /**
   * Static and shared; this class only pops from the server and tier stacks and pushes only to
   * `PriorityStack`.
   */
  public static Stack<String> ServerRCAProcessStack = new Stack<String>();
  public static Stack<String> TierRCAProcessStack = new Stack<>();
  public static Stack<String> PriorityStack = new Stack<>();
  /** Priority incidents dispatched whose run has not ended; fillPriorityStack skips them. */
  public static Set<String> PriorityRunning = ConcurrentHashMap.newKeySet();

  Constants constants;

  public RCAProcessStack(Constants config) {
    this.constants = config;
  }

  @Override
  public void run() {

    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(constants.nRcaWorkerThread);


    while (true){
      try {

        //Sleep if empty else process
        while (TierRCAProcessStack.isEmpty() && PriorityStack.isEmpty() && ServerRCAProcessStack.isEmpty()){
          try {
            Thread.sleep(constants.rcaEngineSleepMin * 60L * 1000L);

            if(PriorityStack.isEmpty()){
              fillPriorityStack();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        if(PriorityStack.isEmpty()){
          fillPriorityStack();
        }
        // Waits in 1 s steps while more than `nRcaWorkerThread` tasks sit in the pool queue; with
        // 4 workers, dispatch resumes once 4 or fewer are queued.
        while (executor.getQueue().size() > constants.nRcaWorkerThread){
          //Sleep untill a thread is free
          try {
            Thread.sleep( 1 * 1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        while (PriorityStack.size() > 0){

          // A priority id is taken out of the other stacks so it is not also run as an ordinary
          // job; `Stack.remove(Object)` drops only the first occurrence.
          String processIncidentId = PriorityStack.pop();
          //Remove from other stack
          if(ServerRCAProcessStack.contains(processIncidentId)){
            ServerRCAProcessStack.remove(processIncidentId);
          }
          if(TierRCAProcessStack.contains(processIncidentId)){
            TierRCAProcessStack.remove(processIncidentId);
          }
          int processingStatus = 1;
          ArrayList<Alert_Data> incident = Helper.getAlertforIncidentID(processIncidentId);
          Constants cons = (Constants)Helper.deepCopyv1(constants);

          try{
            // Recorded before `execute`, so a refill while the task is still queued does not push
            // the same id again.
            PriorityRunning.add(processIncidentId);
            executor.execute(new RCAProcess(incident, processingStatus, processIncidentId, cons));
          }catch (Exception e){
            e.printStackTrace();
          }
          Helper.CheckOldEntriesinCache(cons.cacheRefreshtimeInterval);

        }

        while (!TierRCAProcessStack.isEmpty()){
          String processIncidentId = TierRCAProcessStack.pop();
          int processingStatus = -1;
          ArrayList<Alert_Data> incident = Helper.getAlertforIncidentID(processIncidentId);
          Constants tiercons = (Constants) Helper.deepCopyv1(constants);


          executor.execute(new RCAProcess(incident, processingStatus, processIncidentId, tiercons));
          Helper.CheckOldEntriesinCache(tiercons.cacheRefreshtimeInterval);
        }


        // Only one server id is dispatched per pass, so priority and tier ids are checked again
        // before each further server job.
        if(!ServerRCAProcessStack.isEmpty()){

          String processIncidentId = ServerRCAProcessStack.pop();

          int processingStatus = -1;
          ArrayList<Alert_Data> incident = Helper.getAlertforIncidentID(processIncidentId);
          Constants servercons = (Constants) Helper.deepCopyv1(constants);


          executor.execute(new RCAProcess(incident, processingStatus, processIncidentId, servercons));
          Helper.CheckOldEntriesinCache(servercons.cacheRefreshtimeInterval);
        }




      }catch (Exception e){
        e.printStackTrace();
      }



    }

  }

  /**
   * A query exception is printed and leaves the list empty, so nothing is pushed.
   */
  private void fillPriorityStack(){
    ArrayList<PriorityIncidentID> priorityIncidentIds = new ArrayList<>();
    try {
      // Fetches priority incidents in status 0. A null result pushes nothing, and an incident
      // whose priority run is still under way is not pushed again.
      priorityIncidentIds = ExecuteQuery.getPriorityIncidentId(constants.API, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (priorityIncidentIds != null){

      for (PriorityIncidentID pid : priorityIncidentIds){
        if (!PriorityRunning.contains(pid.getIncidentId())){
          PriorityStack.push(pid.getIncidentId());
        }
      }
    }
  }
}
