package com.dorrerio.autoRca.core.rca.TierRca;

import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RooTieresult;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The root-tier analysis of one alert as stored in a tier incident's graph: the root tiers with
 * their anomalous servers, every checked tier, the tier ips, the checked flow edges and the
 * connected part of the transaction flow map.
 */
public class responsetimeDbdata {

  private HashMap<String, RooTieresult> probable;
  private HashMap<String, RooTieresult> allprobable;
  private HashMap<String, String> tierIps;
  private HashSet<String> txnflow;
  private HashSet<String> dbFlow;

  public responsetimeDbdata(HashMap<String, RooTieresult> probable, HashMap<String, RooTieresult> allprobable, HashMap<String, String> tierIps, HashSet<String> txnflow, HashSet<String> dbFlow) {
    this.probable = probable;
    this.allprobable = allprobable;
    this.tierIps = tierIps;
    this.txnflow = txnflow;
    this.dbFlow = dbFlow;
  }
}
